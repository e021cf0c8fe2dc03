package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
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
 * slot 1 (the FE temperature in one window) and reads back the MAC address it sets, its sync signal test reads the levels the slots and
 * the backplane drive, its mux test sums up the ports answered No, its DAC compensation nulls the
 * front end's offset, its internal mux test plots |Z| of the model on each channel, and its long
 * time test sweeps four slots of eight, also one point at a time with phase sync.
 */
class TestPanelTest {

	@Test
	void slotTemperatureIsPlottedAndMacAddressReadBack() throws Exception {
		// The temperature given here is the 31.5 asserted below.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0001-000B-0059-0059-0059-0200",
				"--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			Window panel = TesterWindows.window("ISX-5v2 TestPanel");
			ProgramDriver.press(panel, "Read SlotTemp");
			selectSlot1();
			// A plot window and its signal can exist before any value arrives, so only a named
			// signal with at least one value is taken.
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
			// The button is a toggle: reading goes on until it is released.
			release(panel, "Read SlotTemp");
			assertEquals(31.5, temperature.getY()[0], 1e-6);

			// Read Slot FeTemp plots the FE temperature of slot 1 in the one plot window it opens
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.press(panel, "Read Slot FeTemp");
			selectSlot1();
			ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows
					&& ((Signal) program.controller.getPlotterWindows().get(windows).getPlotters().get(0).getSignals().get(0)).getLength() > 0);
			release(panel, "Read Slot FeTemp");
			// Exactly one more window: a second plot window would fail here.
			assertEquals(windows + 1, program.controller.getPlotterWindows().size());

			// slot 1 is still selected: the address is the master's (the simulator's from the hardware id)
			assertEquals("02 00 00 11 01 02", setMacAddress(panel, "A5"));
			assertEquals("02 00 00 11 01 A5", setMacAddress(panel, null));
		}
	}

	@Test
	void syncSignalMuxAndDacCompensationTestsPass() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0", "--point-ms", "5", "--offset", "0.02");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "syncSignal Test");
			Window result = TesterWindows.window("Message");
			// slot 1: tested, lines A and B driven low, (unused), A high, B high, answered, backplane's line high
			List<Boolean> passed = ProgramDriver.onEdt(() -> ProgramDriver.components(result, JCheckBox.class).stream().map(JCheckBox::isSelected).collect(Collectors.toList()));
			// One flag per check box, in the order of the comment above.
			assertEquals(Arrays.asList(true, true, false, true, true, true, true), passed);
			ProgramDriver.press(result, "OK");

			// MuxTest, answered No at C-Port 5, R-Port 5, W-Port 3 and WS-Port 12: its summary names them
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "MuxTest");
			selectSlot1();
			answer("Check C-Ports", "OK");
			String[] ports = {"C", "R", "W", "WS"};
			// The channel answered No on each port, in the order of ports; every other channel is
			// answered Yes.
			int[] no = {5, 5, 3, 12};
			for (int p = 0; p < ports.length; p++) {
				for (int channel = 1; channel <= 32; channel++) {
					answer("Check " + ports[p] + "-Port: " + channel, channel == no[p] ? "No" : "Yes");
				}
				// The texts must match the dialogs' messages exactly; only the last port's dialog
				// is answered Yes, the others OK.
				answer(p < 3 ? ports[p] + "-Ports ckeck complete.\nChecking " + ports[p + 1] + "-Ports now." : "WS-Ports ckeck complete.", p < 3 ? "OK" : "Yes");
			}
			assertEquals("MuxTest complete.\nC-Port#5\nR-Port#5\nW-Port#3\nWS-Port#12\n", TesterWindows.message(TesterWindows.optionDialog(m -> String.valueOf(m).startsWith("MuxTest"))));
			ProgramDriver.press(TesterWindows.optionDialog(m -> String.valueOf(m).startsWith("MuxTest")), "OK");

			// DacCompensation on slot 1 nulls the front end's offset (--offset 20 mV) with the INA
			// offset: the gain step then reads the -0.9 V it sets, and the DDS step ends it
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "DacCompensation");
			selectSlot1();
			answer("DacCompensation: INA\nShort: R-WS\non Slot 1", "OK");
			answer("DacCompensation: DDS\nShort: C-R & WS-GND\non Slot 1", "OK");
			// The plot is read only after the compensation thread is gone, so its values are
			// final.
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("dacCompensationThread")));
			PlotWindow plot = (PlotWindow) ProgramDriver.waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof PlotWindow && w.isShowing()).findFirst().orElse(null));
			// The second plotter holds the gain step's value.
			Signal value = (Signal) plot.getPlotters().get(1).getSignals().get(0);
			assertEquals(1, value.getLength());
			assertEquals(-0.9, value.getYAt(0), 1e-6);
		}
	}

	@Test
	void internalMuxTestPlotsTheModelOnEachChannel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0", "--point-ms", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-5v2 TestPanel"), "InternalMux-Test");
			ProgramDriver.press(TesterWindows.window("Message"), "OK");
			selectSlot1();
			// |Z| at the first point (10 kHz) of each channel's averaged spectra
			Signal channels = ProgramDriver.waitFor(() -> {
				for (PlotterWindow w : program.controller.getPlotterWindows()) {
					for (Object plotter : w.getPlotters()) {
						for (Object s : ((Plotter) plotter).getSignals()) {
							// The signal exists before its values; a non-zero value at index 15 is
							// what the wait takes as complete before every value is asserted.
							if ("Slot#1".equals(((Signal) s).getName()) && ((Signal) s).getY()[15] != 0) {
								return (Signal) s;
							}
						}
					}
				}
				return null;
			});
			// |Z| of 100 ohm in series with 1 kOhm parallel to 100 nF. At 10 kHz, w*R*C is about
			// 6.283 and d about 40.48, giving about 124.7 real and 155.2 imaginary, so |Z| is
			// about 199.1.
			double w = 2 * Math.PI * 10000, d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
			double z = Math.hypot(100 + 1e3 / d, 1e3 * w * 1e3 * 100e-9 / d);
			for (double y : channels.getY()) {
				// The tolerance is 0.1 % of |Z|.
				assertEquals(z, y, 1e-3 * z);
			}
		}
	}

	/**
	 * LongTimeTest-TEst on an ISX-5 of eight ISX-3 modules (the README's id): its first round
	 * sweeps slots 2, 4, 6 and 8 (indices 1, 3, 5, 7) and plots each slot's |Z| of the model.
	 */
	@Test
	void longTimeTestPlotsTheFourSlotsSweeps() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-00FF" + "-000B-0059-0059-0059-0200".repeat(8),
				"--port", "0", "--search-port", "0", "--point-ms", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			Window panel = TesterWindows.window("ISX-5v2 TestPanel");
			ProgramDriver.press(panel, "LongTimeTest-TEst");
			Window dialog = TesterWindows.window("Long Time Test");
			// Each field is found by the default text it shows, so a changed default breaks the
			// lookup.
			ProgramDriver.onEdt(() -> {
				// fmax, amplitude and repeat; the first round is 51 points from fmin to fmax
				for (String[] edit : new String[][] {{"10M", "100k"}, {"500.0", "100"}, {"10", "2"}}) {
					((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField && edit[0].equals(((JTextField) c).getText()))).setText(edit[1]);
				}
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			// released once the first round streams: the test ends after that round
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("StreamerISX5")));
			// The second press releases the toggle; the test ends once the round it is in is done.
			ProgramDriver.press(panel, "LongTimeTest-TEst");
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("LongTimeTestThread")));
			List<Object> signals = ProgramDriver.onEdt(() -> program.controller.getPlotterWindows().get(program.controller.getPlotterWindows().size() - 1).getPlotters().get(1).getSignals());
			// Sorted names: each of the four appears twice.
			assertEquals(Arrays.asList("0_0", "0_0", "0_1", "0_1", "0_2", "0_2", "0_3", "0_3"), signals.stream().map(x -> ((Signal) x).getName()).sorted().collect(Collectors.toList()));
			for (Object signal : signals) {
				double[] f = ((Signal) signal).getX(), z = ((Signal) signal).getY();
				assertEquals(51, f.length);
				for (int i = 0; i < f.length; i++) {
					// The same model formula as in the internal mux test, at each swept frequency.
					double w = 2 * Math.PI * f[i], d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
					assertEquals(Math.hypot(100 + 1e3 / d, 1e3 * w * 1e3 * 100e-9 / d), z[i], 1e-3 * z[i]);
				}
			}
		}
	}

	/**
	 * LongTimeTest-TEst with its defaults of one step and phase sync, fmin, fmax and the sync time
	 * fixed: the rounds after the first sweep one point, with and without phase sync.
	 */
	@Test
	void longTimeTestSweepsOnePointWithPhaseSync() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-00FF" + "-000B-0059-0059-0059-0200".repeat(8),
				"--port", "0", "--search-port", "0", "--point-ms", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			Window panel = TesterWindows.window("ISX-5v2 TestPanel");
			ProgramDriver.press(panel, "LongTimeTest-TEst");
			Window dialog = TesterWindows.window("Long Time Test");
			ProgramDriver.onEdt(() -> {
				for (String[] edit : new String[][] {{"10M", "200k"}, {"10", "1"}}) {
					((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField && edit[0].equals(((JTextField) c).getText()))).setText(edit[1]);
				}
				// Every check box in the dialog is ticked.
				ProgramDriver.components(dialog, JCheckBox.class).forEach(box -> box.setSelected(true));
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			// round 4 plotted: the thread has lived through the rounds before it
			ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().stream().flatMap(w -> w.getPlotters().stream())
					.flatMap(p -> p.getSignals().stream()).anyMatch(x -> "4_0".equals(((Signal) x).getName())));
			ProgramDriver.press(panel, "LongTimeTest-TEst");
			// The test waits for the thread to end, so it does not outlive the simulator closed
			// after the block.
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("LongTimeTestThread")));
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
				// The sixth field holds the last byte; this relies on the dialog showing six
				// fields in order.
				fields.get(5).setText(lastByte);
				return null;
			});
		}
		ProgramDriver.press(dialog, lastByte != null ? "OK" : "Cancel");
		// Waiting until the dialog is gone keeps the next press from finding it still showing.
		ProgramDriver.waitFor(() -> !dialog.isShowing());
		return shown;
	}

	/** Ticks slot 1 in the slot selection and presses OK. */
	private static void selectSlot1() throws Exception {
		Window slots = TesterWindows.window("SlotSelect");
		((JCheckBox) ProgramDriver.waitFor(() -> ProgramDriver.find(slots, c -> c instanceof JCheckBox))).setSelected(true);
		ProgramDriver.press(slots, "OK");
	}

	/** Releases the panel's toggle button with this text. */
	private static void release(Window panel, String text) throws Exception {
		ProgramDriver.onEdt(() -> {
			((JToggleButton) ProgramDriver.find(panel, c -> c instanceof JToggleButton && text.equals(((JToggleButton) c).getText()))).setSelected(false);
			return null;
		});
	}

	/** Presses the button of the dialog that shows this message. */
	private static void answer(String message, String button) throws Exception {
		// The message must equal the text in full.
		ProgramDriver.press(TesterWindows.optionDialog(message::equals), button);
	}
}
