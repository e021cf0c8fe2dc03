package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The stimulator module tester, opened from the Test menu ("XChPgStat Test") with a PolyPot
 * connected, sets the repeat count and reads it back from the simulator.
 */
class StimulatorModulTesterTest {

	@Test
	void repeatCountIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "polypot", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			Window window = TesterWindows.window("StimulatorModul Tester");
			TextField count = (TextField) TesterWindows.node(window, "tfRepeatCount");
			TesterWindows.fx(() -> {
				count.setText("7");
				return null;
			});
			TesterWindows.click(window, "bSetRepeatCount");
			TesterWindows.fx(() -> {
				count.setText("0");
				return null;
			});
			TesterWindows.click(window, "bGetRepeatCount");
			assertEquals("7", TesterWindows.fx(count::getText));
		}
	}
}
