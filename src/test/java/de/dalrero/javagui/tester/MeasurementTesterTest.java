package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import org.junit.jupiter.api.Test;

/**
 * The ISX-3 tester opened from the Test menu checks the device's log LUT against log2 over the
 * simulator's answers.
 */
class MeasurementTesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-3 MeasurementTester"), "Check LogLut");
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}
}
