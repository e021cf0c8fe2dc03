package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** A slot sweep measured through the ISX5 panel (create setup, set slot 1, measure) against the simulator's model. */
class Isx5MeasurementTest {

	@Test
	void slotSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window.getDeviceView(), "create setup");
			Dialog slots = ProgramDriver.waitFor(() -> ProgramDriver.dialog("ISX5 setup configuration"));
			ProgramDriver.press(slots, "set");
			// one logarithmic block 100 Hz .. 100 kHz, 4 points for slot 1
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
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.press(slots, "ok");
			ProgramDriver.waitFor(() -> tree.rootNode.getChildCount() == 1);
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				return null;
			});
			JToggleButton measure = program.window.getDeviceView().getToggleButton();
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			DefaultMutableTreeNode node = ProgramDriver.waitFor(() -> {
				for (Object n : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) n).getUserObject() instanceof FrequencySpectrum) {
						return (DefaultMutableTreeNode) n;
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			ProgramDriver.waitFor(() -> MainController.streamer == null);
			// under the setup and its slot
			assertEquals(MeasurementSetup5.class, ((DefaultMutableTreeNode) node.getPath()[1]).getUserObject().getClass());
			FrequencySpectrum spectrum = (FrequencySpectrum) node.getUserObject();
			double[] f = spectrum.getFrequencies();
			assertEquals(4, f.length, "the points of the setup");
			for (int i = 0; i < f.length; i++) {
				double w = 2 * Math.PI * f[i];
				// R100 + (R1k | C100n)
				double d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
				double re = 100 + 1e3 / d, im = -1e3 * w * 1e3 * 100e-9 / d;
				assertEquals(Math.hypot(re, im), spectrum.getAbsoluteValues()[i], 1e-3 * Math.hypot(re, im), "|Z| at " + f[i]);
			}
		}
	}
}
