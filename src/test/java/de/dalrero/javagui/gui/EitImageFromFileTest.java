package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * Two EIT frames of 16 electrodes are loaded from .eit files into the tree of the program connected
 * to the simulated EIT system; with Extra > EIT Image Plotter open, one is set as reference and the
 * other shown as EIT image: a time-difference image is reconstructed from the shipped recon data.
 */
class EitImageFromFileTest {

	@Test
	void showsTheReconstructedImageOfAFrame(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator simulator = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(simulator.getPort())) {
			MeasurementSetup3 setup = setup(program);
			File reference = frame(setup, "reference", 0, dir);
			File changed = frame(setup, "changed", 1, dir);
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.onEdt(() -> {
				program.controller.addFiles(new File[] {reference, changed});
				return null;
			});
			SwingUtilities.invokeLater(() -> new EitDataAnalyzerWindow(program.controller)); // Extra > EIT Image Plotter
			Dialog analyzer = ProgramDriver.waitFor(() -> ProgramDriver.dialog("EIT Image Plotter"));
			contextMenu(tree, "reference", "set as reference for time-diff imaging");
			contextMenu(tree, "changed", "show EIT image");
			float[][] image = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					Component panel = w.isShowing() ? ProgramDriver.find(w, c -> c instanceof ImagePanel) : null;
					if (panel != null && ((ImagePanel) panel).getPixelData() != null) {
						return ((ImagePanel) panel).getPixelData();
					}
				}
				return null;
			});
			assertEquals(32, image.length); // the pixels of recon/ReconRect.bin
			float max = 0;
			for (float[] row : image) {
				for (float v : row) {
					max = Math.max(max, Math.abs(v));
				}
			}
			assertTrue(max > 0);
			ProgramDriver.onEdt(() -> {
				analyzer.dispatchEvent(new WindowEvent(analyzer, WindowEvent.WINDOW_CLOSING)); // ends its update thread
				return null;
			});
		}
	}

	/**
	 * Extra > Time Data Mode, rate 1000, burst 1 s, channel 1: the simulated ADC averages 479 of its
	 * samples for each value (a rate of 1000.3 Hz) while the direct current of 1 mA flows in at
	 * electrode 1 and out at 2 of the ring of four model links (1100 Ohm at DC); after a second the
	 * 1000 values of channel 1, 0.375 x 1100 Ohm x 1 mA each, go into the tree.
	 */
	@Test
	void timeDataModeRecordsTheAveragedChannel() throws Exception {
		try (InstrumentSimulator simulator = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(simulator.getPort())) {
			JMenuItem item = ProgramDriver.waitFor(() -> ProgramDriver.menuItem(program.window.getJMenuBar(), "Time Data Mode"));
			SwingUtilities.invokeLater(item::doClick);
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Time Data Mode"));
			ProgramDriver.onEdt(() -> {
				((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField && "4000".equals(((JTextField) c).getText()))).setText("1000");
				((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField && "0".equals(((JTextField) c).getText()))).setText("1");
				return null;
			});
			ProgramDriver.press(dialog, "start");
			DataTree tree = program.window.getDeviceView().getData();
			Signal channel = ProgramDriver.waitFor(() -> tree.allDescendants(tree.rootNode).stream()
					.map(DefaultMutableTreeNode::getUserObject).filter(o -> o instanceof Signal).map(o -> (Signal) o).findFirst().orElse(null));
			assertEquals("1", channel.getName());
			assertTrue(channel.getLength() >= 1000, "values: " + channel.getLength());
			for (double v : channel.getY()) {
				assertEquals(0.4125, v, 1e-4);
			}
			assertEquals(999 * 1000 / (11.5e6 / 24 / 479), channel.getX()[999], 1e-4); // ms, from the rate sent as float
		}
	}

	/**
	 * Extra > Voltage Difference Plotter with a frame selected in the tree: "Abs & Phase Plot" and an
	 * injection of its menu plot the magnitudes of the table's pairs (the ring 1-2 ... 16-1,
	 * electrodes numbered from 1) of that injection.
	 */
	@Test
	void plotsTheVoltageDifferencesOfTheRingPairs(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator simulator = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0",
				"--search-port", "0");
				ProgramDriver program = new ProgramDriver(simulator.getPort())) {
			File changed = frame(setup(program), "changed", 1, dir);
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.onEdt(() -> {
				program.controller.addFiles(new File[] {changed});
				return null;
			});
			DefaultMutableTreeNode node = ProgramDriver.waitFor(() -> tree.allDescendants(tree.rootNode).stream()
					.filter(n -> n.getUserObject() instanceof EitData).findFirst().orElse(null));
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(node.getPath()));
				ProgramDriver.menuItem(program.window.getJMenuBar(), "Voltage Difference Plotter").doClick();
				return null;
			});
			Dialog plotter = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Voltage Difference Plotter"));
			Component button = ProgramDriver.waitFor(() -> ProgramDriver.find(plotter, c -> c instanceof JButton && "Abs & Phase Plot".equals(((JButton) c).getText())));
			SwingUtilities.invokeLater(() -> button.dispatchEvent(
					new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			JPopupMenu menu = ProgramDriver.waitFor(EitImageFromFileTest::popup);
			ProgramDriver.press(menu, "1->2");
			java.util.List<?> signals = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows
					? program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals() : null);
			assertEquals(16, signals.size());
			for (Object o : signals) {
				Signal signal = (Signal) o;
				// "U(a,b)": |V(a) - V(b)| of injection 1, with the voltages of frame()
				String[] pair = signal.toString().replaceAll("[^0-9,]", "").split(",");
				double a = voltage(0, Integer.parseInt(pair[0]) - 1, 1), b = voltage(0, Integer.parseInt(pair[1]) - 1, 1);
				assertEquals(Math.abs(a - b), signal.getY()[0], 1e-6, signal.toString());
			}
		}
	}

	/**
	 * Extra > Voltage Monitor with a setup and the folder of two stored frames selected: a pair of
	 * the table is plotted from the two frames, and opening a second voltage plot gives that plot
	 * the frames while the first keeps its two samples. A Time-Difference plot asked for before
	 * any frame gave a reference is refused.
	 */
	@Test
	void aSecondVoltagePlotLeavesTheFirstAsItIs(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator simulator = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0",
				"--search-port", "0");
				ProgramDriver program = new ProgramDriver(simulator.getPort())) {
			MeasurementSetup3 setup = setup(program);
			File reference = frame(setup, "reference", 0, dir);
			File changed = frame(setup, "changed", 1, dir);
			program.controller.saveSetup(dir.resolve("EIT").toString(), setup);
			DataTree tree = program.window.getDeviceView().getData();
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.onEdt(() -> {
				program.controller.addFiles(new File[] {dir.resolve("EIT.setup").toFile(), reference, changed});
				DefaultMutableTreeNode setupNode = tree.allDescendants(tree.rootNode).stream()
						.filter(n -> n.getUserObject() instanceof MeasurementSetup3).findFirst().get();
				DefaultMutableTreeNode frame = tree.allDescendants(tree.rootNode).stream()
						.filter(n -> n.getUserObject() instanceof EitData).findFirst().get();
				tree.setSelectionPaths(new TreePath[] {new TreePath(setupNode.getPath()), new TreePath(((DefaultMutableTreeNode) frame.getParent()).getPath())});
				ProgramDriver.menuItem(program.window.getJMenuBar(), "Voltage Monitor").doClick();
				return null;
			});
			Dialog monitor = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Voltage Monitor"));
			ProgramDriver.onEdt(() -> {
				// injection 1 -> 2, voltage+ 1, voltage- 4
				ProgramDriver.components(monitor, JComboBox.class).stream().filter(b -> Integer.valueOf(1).equals(b.getItemAt(0)))
						.skip(1).findFirst().get().setSelectedItem(Integer.valueOf(4));
				return null;
			});
			ProgramDriver.press(monitor, "add");
			// Time-Difference before any frame was plotted has no reference yet: it says so and opens no plot
			ProgramDriver.press(monitor, "Time-Difference");
			ProgramDriver.press(monitor, "Open Voltage Plot");
			Dialog refused = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Configuration error"));
			assertEquals("<html>No reference data set yet</html>", ((JOptionPane) ProgramDriver.find(refused, c -> c instanceof JOptionPane)).getMessage());
			ProgramDriver.press(refused, "OK");
			assertEquals(windows, program.controller.getPlotterWindows().size());
			ProgramDriver.press(monitor, "Absolute");
			ProgramDriver.press(monitor, "Open Voltage Plot");
			ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows);
			ProgramDriver.press(monitor, "Open Voltage Plot");
			List<?> signals = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows + 1
					? program.controller.getPlotterWindows().get(windows).getPlotters().get(0).getSignals() : null);
			assertEquals(1, signals.size());
			assertEquals(2, ((Signal) signals.get(0)).getLength());
			assertEquals(2, ((Signal) program.controller.getPlotterWindows().get(windows + 1).getPlotters().get(0).getSignals().get(0)).getLength());
		}
	}

	/**
	 * A frame whose header carries a comment line (counted in the header's line count, as writeFile
	 * counts it) loads into the tree with its comment and its voltages.
	 */
	@Test
	void loadsAFrameWithAComment(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator simulator = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(simulator.getPort())) {
			File file = frame(setup(program), "commented", 0, dir);
			List<String> lines = Files.readAllLines(file.toPath());
			int header = Integer.parseInt(lines.get(0));
			lines.add(header, "Comment: agar phantom");
			lines.set(0, Integer.toString(header + 1));
			Files.write(file.toPath(), lines);
			DataTree tree = program.window.getDeviceView().getData();
			EitData eit = ProgramDriver.onEdt(() -> {
				program.controller.addFiles(new File[] {file});
				return (EitData) tree.allDescendants(tree.rootNode).stream().map(DefaultMutableTreeNode::getUserObject)
						.filter(o -> o instanceof EitData).findFirst().get();
			});
			assertEquals("agar phantom", eit.getComment());
			assertEquals(16, eit.getSpecs().length);
			assertEquals(voltage(0, 3, 0), eit.getSpec(0, 3).getReal()[0], 1e-9);
		}
	}

	/** The setup of the frames: 16 electrodes, one frequency. */
	private static MeasurementSetup3 setup(ProgramDriver program) throws Exception {
		MeasurementSetup3 setup = new MeasurementSetup3(program.controller.getConnection().getHandler(), 0, -1, "EIT",
				new int[][] {{-1}, {-1}}, 1, 1, 0, 0, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		setup.addBlock(10000, 10000, 1, 0, 10, 1, 1, 0, 0, 0);
		setup.setMeasureMode(MeasurementSetup3.MeasureMode.SINGLE_ENDED);
		setup.setBoundary(MeasurementSetup3.Boundary.INTERNAL);
		setup.setSwitchType(MeasurementSetup3.SwitchType.REED_RELAY);
		return setup;
	}

	/** Voltage of injection i at electrode j (both from 0) of a frame: the changed one is lower on electrodes 5 and 6. */
	private static double voltage(int i, int j, double change) {
		return Math.cos(2 * Math.PI * (j - i) / 16) - (j == 4 || j == 5 ? 0.1 * change : 0);
	}

	/** A frame written by the program's own writer; the changed one has a lower voltage on electrodes 5 and 6. */
	static File frame(MeasurementSetup3 setup, String label, double change, Path dir) throws Exception {
		EitData eit = new EitData(16, setup);
		eit.setLabel(label);
		FrequencySpectrum[][] specs = new FrequencySpectrum[16][16];
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				specs[i][j] = new FrequencySpectrum(new double[] {voltage(i, j, change)}, new double[] {0}, new double[] {10000});
			}
		}
		eit.setSpecs(specs);
		File file = dir.resolve(label + ".eit").toFile();
		eit.save(file.toString());
		return file;
	}

	static void contextMenu(DataTree tree, String label, String item) throws Exception {
		Rectangle row = ProgramDriver.onEdt(() -> {
			DefaultMutableTreeNode node = tree.allDescendants(tree.rootNode).stream()
					.filter(n -> n.getUserObject() instanceof EitData && label.equals(n.getUserObject().toString())).findFirst().get();
			TreePath path = new TreePath(node.getPath());
			tree.expandPath(path.getParentPath());
			tree.setSelectionPath(path);
			return tree.getPathBounds(path);
		});
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(
				new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu menu = ProgramDriver.waitFor(EitImageFromFileTest::popup);
		ProgramDriver.press(menu, item);
		ProgramDriver.onEdt(() -> {
			menu.setVisible(false); // after the click: a click from code leaves the menu open
			return null;
		});
	}

	/** The popup menu showing, or null. */
	static JPopupMenu popup() {
		for (Window w : Window.getWindows()) {
			Component c = w.isShowing() ? ProgramDriver.find(w, x -> x instanceof JPopupMenu && x.isVisible()) : null;
			if (c != null) {
				return (JPopupMenu) c;
			}
		}
		return null;
	}
}
