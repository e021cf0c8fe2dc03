package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

/**
 * The Nacs tester opened from the Test menu switches the output mode and shows it again as the
 * simulator reads it back.
 */
class NacsTesterTest {

	@Test
	void outputModeIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "nacs", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Nacs Test");
			Window tester = TesterWindows.window("Nacs Tester");
			TesterWindows.click(tester, "bSwitchOutput");
			Parent dialog = TesterWindows.stageRoot("Mode Selection");
			ComboBox<?> modes = TesterWindows.nodes(dialog, ComboBox.class).get(0);
			Button ok = TesterWindows.nodes(dialog, Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
			TesterWindows.fx(() -> {
				modes.getSelectionModel().select(2);
				ok.fire();
				return null;
			});
			TesterWindows.click(tester, "bSwitchOutput");
			Parent again = TesterWindows.stageRoot("Mode Selection");
			ComboBox<?> shown = TesterWindows.nodes(again, ComboBox.class).get(0);
			Button cancel = TesterWindows.nodes(again, Button.class).stream().filter(b -> "Cancel".equals(b.getText())).findFirst().get();
			int selected = TesterWindows.fx(() -> {
				cancel.fire();
				return shown.getSelectionModel().getSelectedIndex();
			});
			assertEquals(2, selected);
		}
	}
}
