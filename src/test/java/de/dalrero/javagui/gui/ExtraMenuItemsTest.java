package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Device items of the Extra menu against the simulator: the ISX3's offset reaches the device and
 * its electrode array plotter shows the measured channels of a mux setup, the EIT system's output mode
 * is read back from the device, a potentiostat's front-end settings open and are sent, and the NTC
 * dialogs (Temp Config) of a potentiostat and of an ISX-5's sensor module read back what is set and
 * monitor the temperature.
 */
class ExtraMenuItemsTest {

	@Test
	void offsetReachesTheDevice() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			click(program, "Offset");
			Dialog input = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Input"));
			ProgramDriver.onEdt(() -> {
				((JTextField) ProgramDriver.find(input, c -> c instanceof JTextField)).setText("0.25");
				return null;
			});
			ProgramDriver.press(input, "OK");
			ProgramDriver.waitFor(() -> sim.getOffset() == 0.25);
		}
	}

	@Test
	void electrodeArrayPlotterShowsTheMuxMeasurements() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--mux", "9:32,9:32", "--model", "R10", "--model", "1=R100", "--model", "25=R1k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			// a mux channel for each of the 56 electrodes of the plotter's default signature: the
			// neighbours 1-2 .. 31-32, then 1-3 .. 25-27
			String[][] channels = new String[56][];
			for (int i = 0; i < channels.length; i++) {
				int c = i < 31 ? i + 1 : i - 30;
				channels[i] = new String[] {Integer.toString(c), Integer.toString(i < 31 ? c + 1 : c + 2)};
			}
			ProgramDriver.chooseMuxChannels(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")), channels);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			program.measureSpectra(tree, 56);
			click(program, "Electrode Array Image Plotter");
			Dialog plotter = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Electrode Array Image Plotter"));
			ProgramDriver.press(plotter, "Measure");
			SurfacePlot plot = (SurfacePlot) ProgramDriver.waitFor(() -> ProgramDriver.find(plotter, c -> c instanceof SurfacePlot));
			// row 1 of the signature "xoxoxoxox" holds the first four channels, the last row the
			// last four: |Z| of each channel's C electrode
			ProgramDriver.waitFor(() -> Math.abs(plot.data.getValue(9, 8) - 1000) < 0.1);
			ProgramDriver.press(plotter, "Measure");
			assertEquals(100, plot.data.getValue(1, 2), 0.1);
			assertEquals(10, plot.data.getValue(1, 4), 0.1);
		}
	}

	@Test
	void outputModeIsReadBackFromTheDevice() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertEquals("Impedance", chooseOutputMode(program, "Sample Count"));
			assertEquals("Sample Count", chooseOutputMode(program, "Impedance"));
		}
	}

	/** Extra ▸ Switch output mode: returns the mode the dialog offers first, and chooses another. */
	private static String chooseOutputMode(ProgramDriver program, String mode) throws Exception {
		click(program, "Switch output mode");
		Dialog selection = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Mode Selection"));
		String shown = ProgramDriver.onEdt(() -> {
			JComboBox<?> modes = (JComboBox<?>) ProgramDriver.find(selection, c -> c instanceof JComboBox);
			String active = (String) modes.getSelectedItem();
			modes.setSelectedItem(mode);
			return active;
		});
		ProgramDriver.press(selection, "OK");
		ProgramDriver.waitFor(() -> !selection.isShowing());
		return shown;
	}

	@Test
	void frontendSettingsAreSent() throws Exception {
		// a potentiostat with a basic front end (second extra id 0x68)
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "polypot", "--id", "01-001F-0100-0A09-02-008D-0068",
				"--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			click(program, "Set Frontend settings");
			Dialog settings = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Device frontend settings"));
			ProgramDriver.press(settings, "ok");
			ProgramDriver.waitFor(() -> !settings.isShowing());
		}
	}

	@Test
	void ntcSettingsAndMonitorOfThePotentiostat() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "aspgstat", "--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			click(program, "Temp Config");
			Dialog ntc = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Temperature"));
			// beta, ref, Tn, temperature (NTC Config), temperature (NTC Monitor)
			List<JTextField> fields = ProgramDriver.onEdt(() -> ProgramDriver.components(ntc, JTextField.class));
			String[] set = {"3950.0", "10000.0", "298.15"};
			ProgramDriver.onEdt(() -> {
				for (int i = 0; i < set.length; i++) {
					fields.get(i).setText(set[i]);
				}
				return null;
			});
			ProgramDriver.press(ntc, "set");
			ProgramDriver.onEdt(() -> {
				fields.forEach(f -> f.setText(""));
				return null;
			});
			ProgramDriver.press(ntc, "get");
			ProgramDriver.waitFor(() -> !fields.get(3).getText().isEmpty());
			assertEquals(List.of("3950.0", "10000.0", "298.15", "31.5"), ProgramDriver.onEdt(() -> fields.subList(0, 4).stream().map(JTextField::getText).toList()));
			// the monitor polls the temperature into its field and plot
			ProgramDriver.press(ntc, "Start");
			assertEquals("31.5", ProgramDriver.waitFor(() -> fields.get(4).getText().isEmpty() ? null : fields.get(4).getText()));
			ProgramDriver.press(ntc, "Stop");
			// started again at once with a period of 2 s, then paused and resumed at once: one
			// monitor polls, so the samples plotted after the resume lie a period apart
			ProgramDriver.onEdt(() -> {
				((JSpinner) ProgramDriver.find(ntc, c -> c instanceof JSpinner)).setValue(2);
				return null;
			});
			ProgramDriver.press(ntc, "Start");
			Signal samples = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						Signal s = (Signal) ((PlotWindow) w).getActivePlotter().getSignals().get(0);
						return s.getLength() > 0 ? s : null;
					}
				}
				return null;
			});
			ProgramDriver.press(ntc, "Pause");
			ProgramDriver.press(ntc, "Resume");
			int resumed = ProgramDriver.onEdt(samples::getLength);
			ProgramDriver.waitFor(() -> samples.getLength() >= resumed + 3);
			double[] t = ProgramDriver.onEdt(samples::getX);
			for (int i = resumed + 1; i < resumed + 3; i++) {
				assertTrue(t[i] - t[i - 1] > 1000, "samples " + (t[i - 1] / 1000) + " s and " + (t[i] / 1000) + " s of one monitor");
			}
			ProgramDriver.press(ntc, "Stop");
		}
	}

	@Test
	void ntcMonitorOfTheIsx5SensorModule() throws Exception {
		// an ISX-5 with an ISX-3 in slot 1 and a PcM1909 (0x24) in slot 2
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--id",
				"01-0011-0100-0A0A-02-0000-0000-0000-0003-000B-0059-0059-0059-0200-0024-0000-0000-0000-0000",
				"--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			click(program, "Temp Config");
			Dialog config = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Temp Config"));
			ProgramDriver.press(config, "start");
			// NTC 1's monitor field (the fifth field of the window) and its signal in the plot
			JTextField monitor = ProgramDriver.onEdt(() -> ProgramDriver.components(config, JTextField.class).get(4));
			assertEquals("31.5", ProgramDriver.waitFor(() -> monitor.getText().isEmpty() ? null : monitor.getText()));
			ProgramDriver.press(config, "stop");
		}
	}

	private static void click(ProgramDriver program, String item) throws Exception {
		SwingUtilities.invokeLater(ProgramDriver.menuItem(program.window.getJMenuBar(), item)::doClick);
	}
}
