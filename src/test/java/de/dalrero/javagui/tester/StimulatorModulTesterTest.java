package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.tester.SimulatorLink;
import de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx;

import java.awt.Window;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The stimulator module tester (DeviceTesterFx on a PolyPot device) sets the repeat count and
 * reads it back from the simulator.
 */
class StimulatorModulTesterTest {

	@Test
	void repeatCountIsReadBack() throws Exception {
		FxGui.getInstance();
		try (SimulatorLink sim = new SimulatorLink("--device", "polypot")) {
			new DeviceTesterFx(sim.link, sim.device, new String[] {sim.device.getFirmwareInfo().toString()});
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
			window.dispose();
		}
	}
}
