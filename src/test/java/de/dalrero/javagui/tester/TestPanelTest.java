package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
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

	/**
	 * Presses "set MacAddress" and returns the address shown; with a last byte the address is
	 * changed to it and set, else the dialog is cancelled.
	 */
	private static String setMacAddress(Window panel, String lastByte) throws Exception {
		ProgramDriver.press(panel, "set MacAddress");
		Window dialog = TesterWindows.window("MacAddress");
		List<JTextField> fields = ProgramDriver.onEdt(() -> components(dialog, JTextField.class));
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

	/** The components of this type under c, in layout order. */
	static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}
}
