package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The ISX-5 test panel opened from the Test menu against the simulator: it plots the temperatures of
 * slot 1 and reads back the MAC address it sets, its sync signal test reads the levels the slots and
 * the backplane drive, and its internal mux test plots |Z| of the model on each channel.
 */
class TestPanelTest {

	@Test
	void slotTemperatureIsPlottedAndMacAddressReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0001-000B-0059-0059-0059-0200",
				"--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			Window panel = TesterWindows.window("ISX-5v2 TestPanel");
			ProgramDriver.press(panel, "Read SlotTemp");
			Window slots = TesterWindows.window("SlotSelect");
			((JCheckBox) ProgramDriver.waitFor(() -> ProgramDriver.find(slots, c -> c instanceof JCheckBox))).setSelected(true);
			ProgramDriver.press(slots, "OK");
			Signal temperature = ProgramDriver.waitFor(() -> {
				for (PlotterWindow w : program.controller.getPlotterWindows()) {
					for (Object s : w.getPlotters().get(0).getSignals()) {
						if ("Temp-ADC2 Slot#1".equals(((Signal) s).getName()) && ((Signal) s).getLength() > 0) {
							return (Signal) s;
						}
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				((JToggleButton) ProgramDriver.find(panel, c -> c instanceof JToggleButton && "Read SlotTemp".equals(((JToggleButton) c).getText()))).setSelected(false);
				return null;
			});
			assertEquals(31.5, temperature.getY()[0], 1e-6);

			// slot 1 is still selected: the address is the master's (the simulator's from the hardware id)
			assertEquals("02 00 00 11 01 02", setMacAddress(panel, "A5"));
			assertEquals("02 00 00 11 01 A5", setMacAddress(panel, null));
		}
	}

	@Test
	void syncSignalTestPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "syncSignal Test");
			Window result = TesterWindows.window("Message");
			// slot 1: tested, lines A and B driven low, (unused), A high, B high, answered, backplane's line high
			List<Boolean> passed = ProgramDriver.onEdt(() -> ProgramDriver.components(result, JCheckBox.class).stream().map(JCheckBox::isSelected).collect(Collectors.toList()));
			assertEquals(Arrays.asList(true, true, false, true, true, true, true), passed);
		}
	}

	@Test
	void internalMuxTestPlotsTheModelOnEachChannel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0", "--point-ms", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "InternalMux-Test");
			ProgramDriver.press(TesterWindows.window("Message"), "OK");
			Window slots = TesterWindows.window("SlotSelect");
			((JCheckBox) ProgramDriver.waitFor(() -> ProgramDriver.find(slots, c -> c instanceof JCheckBox))).setSelected(true);
			ProgramDriver.press(slots, "OK");
			// |Z| at the first point (10 kHz) of each channel's averaged spectra
			Signal channels = ProgramDriver.waitFor(() -> {
				for (PlotterWindow w : program.controller.getPlotterWindows()) {
					for (Object plotter : w.getPlotters()) {
						for (Object s : ((Plotter) plotter).getSignals()) {
							if ("Slot#1".equals(((Signal) s).getName()) && ((Signal) s).getY()[15] != 0) {
								return (Signal) s;
							}
						}
					}
				}
				return null;
			});
			double w = 2 * Math.PI * 10000, d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
			double z = Math.hypot(100 + 1e3 / d, 1e3 * w * 1e3 * 100e-9 / d);
			for (double y : channels.getY()) {
				assertEquals(z, y, 1e-3 * z);
			}
		}
	}

	/**
	 * Presses "set MacAddress" and returns the address shown; with a last byte the address is
	 * changed to it and set, else the dialog is cancelled.
	 */
	private static String setMacAddress(Window panel, String lastByte) throws Exception {
		ProgramDriver.press(panel, "set MacAddress");
		Window dialog = TesterWindows.window("MacAddress");
		List<JTextField> fields = ProgramDriver.onEdt(() -> ProgramDriver.components(dialog, JTextField.class));
		String shown = fields.stream().map(JTextField::getText).collect(Collectors.joining(" "));
		if (lastByte != null) {
			ProgramDriver.onEdt(() -> {
				fields.get(5).setText(lastByte);
				return null;
			});
		}
		ProgramDriver.press(dialog, lastByte != null ? "OK" : "Cancel");
		ProgramDriver.waitFor(() -> !dialog.isShowing());
		return shown;
	}
}
