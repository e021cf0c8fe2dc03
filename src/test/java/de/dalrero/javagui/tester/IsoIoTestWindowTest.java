package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * The Iso I/O test, opened from the ISX-3 tester, passes on the simulator's test adapter, which
 * wires the outputs of each port back to the inputs.
 */
class IsoIoTestWindowTest {

	@Test
	void isoIoTestPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-3 MeasurementTester"), "IsoIo Test");
			// The start button is looked up in the stage titled "ISO IO Tests".
			TesterWindows.click(TesterWindows.stageNode("ISO IO Tests", "startButton"));
			Label result = (Label) TesterWindows.stageNode("ISO IO Tests", "resultDisplay");
			// The wait ends only on "Pass" or "Fail", so an interim text cannot end it. The
			// assertion then demands "Pass".
			assertEquals("Pass", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> result.getText().matches("Pass|Fail") ? result.getText() : null)));
		}
	}
}
