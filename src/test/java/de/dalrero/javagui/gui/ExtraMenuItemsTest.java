package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * Device items of the Extra menu against the simulator: the ISX3's offset reaches the device and
 * its electrode array plotter shows the MUX measurements of a setup, the EIT system's output mode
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
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
			MeasurementSetup2 setup = ProgramDriver.waitFor(() -> tree.setups().length == 1 ? tree.setups()[0] : null);
			// a spectrum of each of the 56 electrodes of the plotter's default signature, |Z| = 1 + channel
			ProgramDriver.onEdt(() -> {
				for (int channel = 0; channel < 56; channel++) {
					tree.addSpectrumToSetupChannel(new FrequencySpectrum(new double[] {1 + channel}, new double[] {0}, new double[] {1000}),
							"MUX " + (channel + 1), setup);
				}
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				return null;
			});
			click(program, "Electrode Array Image Plotter");
			Dialog plotter = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Electrode Array Image Plotter"));
			ProgramDriver.press(plotter, "Measure");
			SurfacePlot plot = (SurfacePlot) ProgramDriver.waitFor(() -> ProgramDriver.find(plotter, c -> c instanceof SurfacePlot));
			// row 1 of the signature "xoxoxoxox" holds the first four electrodes, row 2 the next nine,
			// and the last row the last four
			ProgramDriver.waitFor(() -> plot.data.getValue(9, 8) == 56);
			ProgramDriver.press(plotter, "Measure");
			assertEquals(1, plot.data.getValue(1, 2));
			assertEquals(4, plot.data.getValue(1, 8));
			assertEquals(5, plot.data.getValue(2, 1));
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
