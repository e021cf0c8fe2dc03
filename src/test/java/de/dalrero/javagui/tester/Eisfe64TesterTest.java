package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The EISfe64 tester opened from the Test menu checks the device's log LUT against log2 over the
 * simulator's answers.
 */
class Eisfe64TesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eis64", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Eisfe64ch1907 Test");
			TesterWindows.click(TesterWindows.window("EISfe64ch1907 Tester"), "bLogLut");
			Window lut = TesterWindows.window("test LogLut");
			ProgramDriver.onEdt(() -> {
				((JToggleButton) ProgramDriver.find(lut, c -> c instanceof JToggleButton && "check".equals(((JToggleButton) c).getText()))).doClick();
				return null;
			});
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}
}
