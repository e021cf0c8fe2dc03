package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.MuxRouting;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** A sweep measured through the ISX3 panel (Create, select the setup, Measure) against the simulator's model. */
class SweepMeasurementTest {

	@Test
	void measuredSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			// one logarithmic block 100 Hz .. 100 kHz, 4 points, typed into the setup dialog's table
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			JTable table = (JTable) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JTable));
			ProgramDriver.onEdt(() -> {
				Object[] row = {"100", "100k", "4", "LOG", MuxRouting.getPrecisionNames()[0]};
				for (int i = 0; i < row.length; i++) {
					table.setValueAt(row[i], 0, i);
				}
				return null;
			});
			ProgramDriver.press(dialog, "ok");
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				return null;
			});
			JToggleButton measure = program.window.getDeviceView().getToggleButton();
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			FrequencySpectrum spectrum = ProgramDriver.waitFor(() -> {
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof FrequencySpectrum) {
						return (FrequencySpectrum) ((DefaultMutableTreeNode) node).getUserObject();
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			ProgramDriver.waitFor(() -> MainController.streamer == null);
			double[] f = spectrum.getFrequencies();
			assertEquals(4, f.length, "the points of the setup");
			for (int i = 0; i < f.length; i++) {
				double w = 2 * Math.PI * f[i];
				// R100 + (R1k | C100n)
				double d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
				double re = 100 + 1e3 / d, im = -1e3 * w * 1e3 * 100e-9 / d;
				assertEquals(Math.hypot(re, im), spectrum.getAbsoluteValues()[i], 1e-3 * Math.hypot(re, im), "|Z| at " + f[i]);
				assertEquals(Math.toDegrees(Math.atan2(im, re)), spectrum.getPhaseDegrees()[i], 0.1, "phase at " + f[i]);
			}
		}
	}
}
