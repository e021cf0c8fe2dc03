/*
 * Drives the running program through the data tree's context menu and checks what two of its
 * actions produce. Each test fills and selects tree nodes on the event thread and picks a menu
 * entry by its text. It then waits for the result: a new plot window holding the quotient of two
 * spectra, or the Statistics frame, whose values it copies and reads back from the clipboard.
 */
package de.dalrero.javagui.menu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;

/**
 * The tree's context menu: "divide spectra" plots |Z1/Z2| of the two selected spectra, "show
 * statistics panel" the statistics of the selected signal.
 */
class DataTreeAnalysisTest {

	@Test
	void divideSpectraPlotsTheQuotient() throws Exception {
		try (ProgramDriver program = new ProgramDriver(-1)) {
			DataTree tree = program.window.getDeviceView().getData();
			FrequencySpectrum z1 = spectrum("Z1", 200, -100);
			FrequencySpectrum z2 = spectrum("Z2", 100, 0);
			ProgramDriver.onEdt(() -> {
				program.controller.setViewMode(2); // View > advanced: the menu offers divide
				tree.addObject(z1, "");
				tree.addObject(z2, "");
				// Selects every node holding a spectrum, here Z1 and Z2, because divide works on
				// the two spectra selected.
				tree.setSelectionPaths(tree.allDescendants(tree.rootNode).stream().filter(n -> n.getUserObject() instanceof FrequencySpectrum)
						.map(n -> new TreePath(((DefaultMutableTreeNode) n).getPath())).toArray(TreePath[]::new));
				return null;
			});
			// Counts the plot windows open before the action, so that the wait below treats a
			// larger count as the quotient's window having appeared.
			int plots = program.controller.getPlotterWindows().size();
			ProgramDriver.treeMenu(tree, "divide spectra");
			// Yields null until a new plot window exists, then the first signal of its first
			// plotter.
			Signal quotient = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > plots
					? (Signal) program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals().get(0) : null);
			assertEquals(3, quotient.getY().length);
			// Z1/Z2 = (200 - 100i)/100 = 2 - i at each of the three frequencies, so every point is
			// |2 - i| = hypot(2, 1), about 2.236.
			assertArrayEquals(new double[] {Math.hypot(2, 1), Math.hypot(2, 1), Math.hypot(2, 1)}, quotient.getY(), 1e-9);
		}
	}

	@Test
	void statisticsPanelShowsTheSelectedSignal() throws Exception {
		try (ProgramDriver program = new ProgramDriver(-1)) {
			DataTree tree = program.window.getDeviceView().getData();
			// Four samples with mean (1 + 2 + 3 + 6)/4 = 3 and largest deviation |6 - 3| = 3,
			// which the assertions below expect.
			Signal signal = new Signal(new double[] {0, 1, 2, 3}, new double[] {1, 2, 3, 6}, "sig");
			ProgramDriver.onEdt(() -> {
				tree.addObject(signal, "");
				DefaultMutableTreeNode node = tree.allDescendants(tree.rootNode).stream().filter(n -> n.getUserObject() == signal).findFirst().get();
				tree.setSelectionPath(new TreePath(node.getPath()));
				return null;
			});
			ProgramDriver.treeMenu(tree, "show statistics panel");
			JInternalFrame frame = ProgramDriver.waitFor(() -> (JInternalFrame) ProgramDriver.find(program.window,
					c -> c instanceof JInternalFrame && "Statistics".equals(((JInternalFrame) c).getTitle()) && c.isShowing()));
			// the panel's "copy Values" (right click on the signal's panel) copies count, mean, std dev,
			// max dev and rel. std dev as they are drawn
			JComponent signalPanel = ProgramDriver.onEdt(() -> {
				JComponent panel = (JComponent) ProgramDriver.find(frame, c -> c instanceof SignalStatsPanel.SignalPanel);
				// Paints once into an offscreen image so the panel holds drawn values before they
				// are copied.
				panel.paint(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
				return panel;
			});
			ProgramDriver.contextMenu(signalPanel, 5, 5, "copy Values");
			String values = ProgramDriver.waitFor(() -> {
				Object copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				// Only text starting with the count 4 and a tab is accepted, so older clipboard
				// content is not taken for this copy.
				return String.valueOf(copied).startsWith("4\t") ? (String) copied : null;
			});
			String[] columns = values.split("\t");
			// The columns are count, mean, std dev, max dev and rel. std dev, so index 1 is the
			// mean and index 3 the max dev.
			assertEquals(3.0, Double.parseDouble(columns[1]), 1e-12, "mean");
			assertEquals(3.0, Double.parseDouble(columns[3]), 1e-12, "max dev");
			// iconified for longer than its repaint period and shown again, the panel still follows
			// the signal as it grows
			ProgramDriver.onEdt(() -> {
				frame.setIcon(true);
				return null;
			});
			Thread.sleep(3000);
			ProgramDriver.onEdt(() -> {
				frame.setIcon(false);
				return null;
			});
			// The signal grows only after the frame is shown again, which is the case this part
			// checks.
			ProgramDriver.waitFor(signalPanel::isShowing);
			Thread.sleep(500);
			// Adds a fifth sample; the 3 s sleep gives the panel time to repaint before it is
			// copied again.
			signal.addSample(4, 3);
			Thread.sleep(3000);
			// Empties the clipboard so the wait below accepts only text from the new copy.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
			ProgramDriver.contextMenu(signalPanel, 5, 5, "copy Values");
			String grown = ProgramDriver.waitFor(() -> {
				Object copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				return String.valueOf(copied).isEmpty() ? null : (String) copied;
			});
			assertEquals("5", grown.split("\t")[0], "value count");
		}
	}

	/**
	 * Builds a spectrum of three equal points re + i·im at 10, 100 and 1000, whose name and single
	 * sub-channel are both the given name.
	 */
	static FrequencySpectrum spectrum(String name, double re, double im) {
		FrequencySpectrum spectrum = new FrequencySpectrum(new double[] {re, re, re}, new double[] {im, im, im}, new double[] {10, 100, 1000});
		spectrum.setName(name);
		spectrum.setSubChannels(new String[] {name});
		return spectrum;
	}
}
