package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import org.junit.jupiter.api.Test;

/**
 * The EpiX tester opened from the Test menu checks the log LUT of the stack's ISX-3 (commands
 * forwarded through the base unit) against log2 over the simulator's answers.
 */
class EpiXTesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		// EpiX base unit: extra id 42 gives two MEA stacks, ids 47.. the ISX-3 of the stack
		StringBuilder id = new StringBuilder("01-0033-0100-0A11-02");
		for (int i = 0; i < 53; i++) {
			id.append(String.format("-%04X", i == 42 ? 3 : i == 47 ? 0x0B : i == 48 ? 1 : i > 48 && i < 52 ? 0x59 : 0));
		}
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", id.toString(), "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			ProgramDriver.press(TesterWindows.window("EpiX Tester"), "checkLogLUT ISX-3");
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}
}
