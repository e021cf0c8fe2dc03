package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The Nacs tester opened from the Test menu switches the output mode and shows it again as the
 * simulator reads it back, and sends the device id typed.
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

			// "Set Device ID" (serial 0x0042, delivered 0x0A0C) sends the id with the board's two PCB ids
			TesterWindows.click(tester, "bSetDeviceID");
			Parent ids = TesterWindows.stageRoot("change device ID");
			List<TextField> fields = TesterWindows.nodes(ids, TextField.class);
			Button set = TesterWindows.nodes(ids, Button.class).stream().filter(b -> "set device ID".equals(b.getText())).findFirst().get();
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				TesterWindows.fx(() -> {
					fields.get(0).setText("0x0042");
					fields.get(1).setText("0x0A0C");
					set.fire();
					((Button) ((DialogPane) ids).lookupButton(ButtonType.CANCEL)).fire();
					return null;
				});
				ProgramDriver.waitFor(() -> printed.toString().contains("Out: DF 13 11 01 55 66 77 02 01 00 31 00 42 0A 0C 01 00 4D 00 4E 00 DF"));
			} finally {
				System.setOut(out);
			}
		}
	}
}
