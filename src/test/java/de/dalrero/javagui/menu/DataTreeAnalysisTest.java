package de.dalrero.javagui.menu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;

/** "divide spectra" from the tree's context menu plots |Z1/Z2| of the two selected spectra. */
class DataTreeAnalysisTest {

	@Test
	void divideSpectraPlotsTheQuotient() throws Exception {
		try (ProgramDriver program = new ProgramDriver(-1)) {
			DataTree tree = program.window.getDeviceView().getData();
			FrequencySpectrum z1 = spectrum("Z1", 200, -100);
			FrequencySpectrum z2 = spectrum("Z2", 100, 0);
			Rectangle row = ProgramDriver.onEdt(() -> {
				program.controller.setViewMode(2); // View > advanced: the menu offers divide
				tree.addObject(z1, "");
				tree.addObject(z2, "");
				TreePath[] paths = tree.allDescendants(tree.rootNode).stream().filter(n -> n.getUserObject() instanceof FrequencySpectrum)
						.map(n -> new TreePath(((DefaultMutableTreeNode) n).getPath())).toArray(TreePath[]::new);
				tree.expandPath(paths[0].getParentPath());
				tree.setSelectionPaths(paths);
				return tree.getPathBounds(paths[0]);
			});
			int plots = program.controller.getPlotterWindows().size();
			ProgramDriver.onEdt(() -> {
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
				return null;
			});
			JPopupMenu menu = ProgramDriver.waitFor(() -> (JPopupMenu) ProgramDriver.find(program.window.getLayeredPane(), c -> c instanceof JPopupMenu && c.isShowing()));
			ProgramDriver.press(menu, "divide spectra");
			Signal quotient = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > plots
					? (Signal) program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals().get(0) : null);
			assertEquals(3, quotient.getY().length);
			assertArrayEquals(new double[] {Math.hypot(2, 1), Math.hypot(2, 1), Math.hypot(2, 1)}, quotient.getY(), 1e-9);
		}
	}

	static FrequencySpectrum spectrum(String name, double re, double im) {
		FrequencySpectrum spectrum = new FrequencySpectrum(new double[] {re, re, re}, new double[] {im, im, im}, new double[] {10, 100, 1000});
		spectrum.setName(name);
		spectrum.setSubChannels(new String[] {name});
		return spectrum;
	}
}
