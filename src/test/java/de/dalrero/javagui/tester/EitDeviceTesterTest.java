package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The EIT tester opened from the Test menu writes a MAC address and shows it again as the
 * simulator reads it back. The tester connects a link of its own: releasing its connect button
 * leaves the program's link answering.
 */
class EitDeviceTesterTest {

	@Test
	void macAddressIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "EIT Test");
			Window tester = TesterWindows.window("AcmetecEitDeviceTester");
			// the tester's own connect: the IP dialog, prefilled from the program's settings
			ProgramDriver.press(tester, "connect");
			ProgramDriver.press(TesterWindows.window("IP address and port"), "OK");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof javax.swing.JButton && "Set Mac Address".equals(((javax.swing.JButton) c).getText()) && c.isEnabled()));
			ProgramDriver.press(tester, "Set Mac Address");
			Window dialog = TesterWindows.window("MacAddress");
			String[] mac = {"1A", "2B", "3C", "4D", "5E", "6F"};
			ProgramDriver.onEdt(() -> {
				List<JTextField> fields = fields(dialog);
				for (int i = 0; i < 6; i++) {
					fields.get(i).setText(mac[i]);
				}
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.press(tester, "Set Mac Address");
			Window again = TesterWindows.window("MacAddress");
			List<String> shown = ProgramDriver.onEdt(() -> {
				List<String> texts = new ArrayList<>();
				for (JTextField f : fields(again)) {
					texts.add(f.getText());
				}
				return texts;
			});
			ProgramDriver.press(again, "Cancel");
			assertEquals(List.of(mac), shown);
			ProgramDriver.press(tester, "connect");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof javax.swing.JButton && "Set Mac Address".equals(((javax.swing.JButton) c).getText()) && !c.isEnabled()));
			assertTrue(program.controller.getCommLink().sendCommand(CommandFactory.connect()));
		}
	}

	private static List<JTextField> fields(Window dialog) {
		List<JTextField> fields = new ArrayList<>();
		ProgramDriver.find(dialog, c -> {
			if (c instanceof JTextField) {
				fields.add((JTextField) c);
			}
			return false;
		});
		return fields;
	}
}
