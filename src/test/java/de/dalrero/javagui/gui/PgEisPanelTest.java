package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.simulator.InstrumentSimulator;

import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * An EPCOS device opens the PGEIS panel; a potentiostatic setup selected in its tree is measured
 * and its DC data reach the tree as the model gives them (I = U / R).
 */
class PgEisPanelTest {

	@Test
	void epcosSetupIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epcos", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.01");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertTrue(program.controller.getConnection().getHandler() instanceof EpcosDevice);
			MeasurementPanel2 panel = (MeasurementPanel2) program.window.getDeviceView();
			PgStatSetup setup = new PgStatSetup();
			setup.setChannels(1);
			// an impedance line (the EPCOS streamer needs its frequencies) and a potentiostatic block
			// without spectra: 0.5 V for 1 s, a value every 0.1 s
			setup.addImpedanceLine(100, 10000, 5, 1, 1, 0.01, 0, 0, 0);
			setup.addPgStatBlock(0, 2, 1, 1, new double[] {0.5}, 1000, 0, 0, 0, 0, 0.1, 0.1);
			DataTree tree = panel.getData();
			ProgramDriver.onEdt(() -> {
				tree.addSetup(setup);
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() == setup) {
						tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
					}
				}
				return null;
			});
			SwingUtilities.invokeLater(panel.getToggleButton()::doClick);
			ProgramDriver.waitFor(() -> MainController.streamer != null && MainController.streamer.getState()[0] == 1);
			// the run takes 10 ms at this time scale; the user stops the measurement after it
			Thread.sleep(1000);
			SwingUtilities.invokeLater(panel.getToggleButton()::doClick);
			Matrix data = ProgramDriver.waitFor(() -> {
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof Matrix) {
						return (Matrix) ((DefaultMutableTreeNode) node).getUserObject();
					}
				}
				return null;
			});
			ProgramDriver.waitFor(() -> MainController.streamer == null || !MainController.streamer.isAlive());
			assertEquals(10, data.getRowCount());
			for (int row = 0; row < data.getRowCount(); row++) {
				assertEquals(0.5, data.getValue(row, 2), 0.01);
				assertEquals(data.getValue(row, 2) / 1000, data.getValue(row, 3), 1e-5);
			}
		}
	}
}
