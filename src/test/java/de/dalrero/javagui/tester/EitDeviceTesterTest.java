package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.hardware.tester.DeviceTester;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The EIT tester opened from the Test menu writes a MAC address and shows it again as the
 * simulator reads it back. The tester connects a link of its own: releasing its connect button
 * leaves the program's link answering. The tester's own start measures the precision test.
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

	/**
	 * The precision test of the tester's own start (with its test buttons) measures the adjacent
	 * pattern on electrodes 1 to 16 of the simulated ring phantom twice; the simulator computes the
	 * same frame each time, so each of the 16 x 13 voltage differences has a relative standard
	 * deviation of 0 at the tester's 100 kHz.
	 */
	@Test
	void precisionTestOfTheSimulatedPhantom() throws Exception {
		// one front end: the 16 channels the tester's own device counts
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			ProgramDriver.pointSettingsAt(MathDspUtils.dalreroDataDir, sim.getPort());
			new Thread(() -> DeviceTester.main(new String[] {"3.1416"})).start();
			Dialog choice = ProgramDriver.waitFor(() -> ProgramDriver.dialog("connection type"));
			JComboBox<?> types = (JComboBox<?>) ProgramDriver.waitFor(() -> ProgramDriver.find(choice, c -> c instanceof JComboBox));
			SwingUtilities.invokeAndWait(() -> types.setSelectedItem("Ethernet"));
			ProgramDriver.press(choice, "OK");
			Window tester = TesterWindows.window("AcmetecEitDeviceTester");
			try {
				ProgramDriver.press(tester, "connect");
				ProgramDriver.press(TesterWindows.window("IP address and port"), "OK");
				ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Precision Test".equals(((JToggleButton) c).getText()) && c.isEnabled()));
				ProgramDriver.press(tester, "Precision Test");
				Window result = TesterWindows.window("Precision Test (2 frames)");
				String message = TesterWindows.message(result);
				ProgramDriver.press(result, "OK");
				Signal relStd = ProgramDriver.waitFor(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof PlotWindow && w.isShowing() && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()) {
							return (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
						}
					}
					return null;
				});
				assertEquals(208, relStd.getLength());
				assertEquals(0.0, relStd.getMaxY());
				// frequency (the device's sampling of 100 kHz), rel. SD max and mean (%)
				String[] row = message.split("\n")[1].split("\t");
				assertEquals(1e5, Double.parseDouble(row[0]), 1.0, message);
				assertEquals(List.of("0.0000", "0.0000"), List.of(row[1], row[2]), message);
			} finally {
				ProgramDriver.press(tester, "connect");
				ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "connect".equals(((JToggleButton) c).getText()) && !((JToggleButton) c).isSelected()));
				ProgramDriver.onEdt(() -> {
					for (Window w : Window.getWindows()) {
						w.dispose();
					}
					return null;
				});
			}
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
