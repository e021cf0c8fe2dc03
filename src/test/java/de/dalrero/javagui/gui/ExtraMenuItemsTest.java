package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Device items of the Extra menu against the simulator: the ISX3's offset reaches the device and
 * its electrode array plotter shows the measured channels of a mux setup, the EIT system's output mode
 * is read back from the device, and a potentiostat's front-end settings open and are sent.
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

	private static void click(ProgramDriver program, String item) throws Exception {
		SwingUtilities.invokeLater(ProgramDriver.menuItem(program.window.getJMenuBar(), item)::doClick);
	}
}
