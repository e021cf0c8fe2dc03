package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The PcM1909 tester opened from the Test menu writes the beta of NTC sensor 1 and reads it back
 * from the simulator.
 */
class PcM1909TesterTest {

	@Test
	void ntcBetaIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pcm1909", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "PcM1909 Test");
			TesterWindows.click(TesterWindows.window("PcM1909 Tester"), "bNTC");
			Parent dialog = TesterWindows.stageRoot("NTC parameter");
			TextField beta = TesterWindows.nodes(dialog, TextField.class).get(0);
			List<Button> buttons = TesterWindows.nodes(dialog, Button.class);
			buttons.removeIf(b -> !b.getText().matches("set|get"));
			TesterWindows.fx(() -> {
				beta.setText("3450.0");
				buttons.get(0).fire();
				return null;
			});
			Thread.sleep(500);
			TesterWindows.fx(() -> {
				beta.setText("0.0");
				buttons.get(1).fire();
				return null;
			});
			assertEquals("3450.0", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> "0.0".equals(beta.getText()) ? null : beta.getText())));
		}
	}
}
