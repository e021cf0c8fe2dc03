package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The potentiostat panels: "create setup" makes a DC setup of two potentiostatic rows (0.5 V and
 * 1 V for 1 s, a value every 0.1 s) as the user types it, the setup selected in the tree is
 * measured, and its DC data reach the tree as the model gives them (I = U / R). With those data
 * selected, the next setup's cells are edited with a double-click and the setup is made.
 */
class PgEisPanelTest {

	@Test
	void epcosSetupIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epcos", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.01");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertTrue(program.controller.getConnection().getHandler() instanceof EpcosDevice);
			ProgramDriver.press(program.window, "create setup");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			List<JTable> tables = tables(dialog);
			// the impedance line gives the Epcos run its frequencies; without its scale it is refused
			typeRow(tables.get(3), 0, "1", "100", "Hz", "10", "kHz", "5", null, "1", "10", "0", 0);
			typeDcRows(tables.get(1), 2);
			ProgramDriver.press(dialog, "CH1");
			ProgramDriver.press(dialog, "ok");
			Window refused = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Configuration Error"));
			assertEquals("Incorrect Settings", ((JOptionPane) ProgramDriver.find(refused, c -> c instanceof JOptionPane)).getMessage());
			ProgramDriver.press(refused, "OK");
			typeRow(tables.get(3), 0, "1", "100", "Hz", "10", "kHz", "5", 1);
			ProgramDriver.press(dialog, "ok");
			assertModelData(program, measure(program), 1000);
			// with the measured data selected, a treatment cell of the next setup is edited and the setup made
			DataTree tree = program.window.getDeviceView().getData();
			assertTrue(ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(tree.rootNode.getLastLeaf().getPath()));
				return tree.selectedObject() instanceof Matrix;
			}));
			ProgramDriver.press(program.window, "create setup");
			Dialog next = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			tables = tables(next);
			typeRow(tables.get(3), 0, "1", "100", "Hz", "10", "kHz", "5", 1, "1", "10", "0", 0);
			typeDcRows(tables.get(1), 2);
			JTable treatment = tables.get(1);
			Rectangle cell = ProgramDriver.onEdt(() -> {
				Rectangle r = treatment.getCellRect(0, 5, true);
				r.translate(treatment.getLocationOnScreen().x, treatment.getLocationOnScreen().y);
				return r;
			});
			Robot robot = new Robot();
			robot.mouseMove((int) cell.getCenterX(), (int) cell.getCenterY());
			for (int click = 0; click < 2; click++) {
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			}
			robot.waitForIdle();
			ProgramDriver.waitFor(treatment::isEditing);
			ProgramDriver.press(next, "CH1");
			ProgramDriver.press(next, "ok");
			ProgramDriver.waitFor(() -> Collections.list(tree.rootNode.depthFirstEnumeration()).stream()
					.filter(n -> ((DefaultMutableTreeNode) n).getUserObject() instanceof PgStatSetup).count() == 2);
		}
	}

	/**
	 * PGSTAT: Measure without a setup selected asks for one and is released; a row without its time is refused;
	 * channels 1 and 2 are grouped (master 1 with its slave) in the channel pane and the master
	 * channel measures.
	 */
	@Test
	void pgStatGroupIsMeasured(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			SwingUtilities.invokeLater(program.window.getDeviceView().getToggleButton()::doClick);
			Window ask = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Measurement"));
			assertEquals("Please select a setup for measurement.", ((JOptionPane) ProgramDriver.find(ask, c -> c instanceof JOptionPane)).getMessage());
			ProgramDriver.press(ask, "OK");
			// the toggle is released with the message
			ProgramDriver.waitFor(() -> !program.window.getDeviceView().getToggleButton().isSelected());
			ProgramDriver.press(program.window, "create setup");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			JFXPanel pane = (JFXPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JFXPanel && ((JFXPanel) c).getScene() != null));
			JTable treatment = tables(dialog).get(1);
			typeDcRows(treatment, 3);
			typeRow(treatment, 0, 3, 1, 1, new double[] {0.5}, "V", "");
			// a click on the circle of master 1, then of its slave 2
			clickChannel(pane, 1);
			clickChannel(pane, 2);
			ProgramDriver.press(dialog, "ok");
			Window refused = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Configuration Error"));
			assertEquals("Incorrect Settings", ((JOptionPane) ProgramDriver.find(refused, c -> c instanceof JOptionPane)).getMessage());
			ProgramDriver.press(refused, "OK");
			typeRow(treatment, 0, 3, 1, 1, new double[] {0.5}, "V", "1");
			ProgramDriver.press(dialog, "ok");
			PgStatSetup setup = measure(program);
			assertEquals(3, setup.getChannels());
			// the group of master 1 holds channel 2
			assertArrayEquals(new int[] {1, 2}, Arrays.copyOf(setup.getMasterSlaveCombinations().get(0), 2));
			assertModelData(program, setup, 1000);
			plotsTheRunAndLoads(program, dir);
			// saved and loaded back, the setup keeps its blocks (with their electrode config)
			File file = dir.resolve("group.setup").toFile();
			program.controller.saveSetup(file.toString(), setup);
			SwingUtilities.invokeLater(() -> program.controller.addFiles(new File[] {file}));
			DataTree tree = program.window.getDeviceView().getData();
			PgStatSetup loaded = ProgramDriver.waitFor(() -> Collections.list(tree.rootNode.depthFirstEnumeration()).stream()
					.map(n -> ((DefaultMutableTreeNode) n).getUserObject()).filter(o -> o instanceof PgStatSetup && o != setup)
					.map(o -> (PgStatSetup) o).findFirst().orElse(null));
			assertEquals(setup.getPhaseBlockCount(1), loaded.getPhaseBlockCount(1));
			for (int block = 0; block < setup.getPhaseBlockCount(1); block++) {
				assertArrayEquals(setup.getBlock(1, block), loaded.getBlock(1, block));
			}
			unitEditorsOfEachTable(program);
		}
	}

	/**
	 * Each phase table has its own unit editors: a current mode in one table leaves the voltage
	 * units of the same row in another, and a row inserted with "+" moves the rows below with theirs.
	 */
	private static void unitEditorsOfEachTable(ProgramDriver program) throws Exception {
		ProgramDriver.press(program.window, "create setup");
		Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
		List<JTable> phases = tables(dialog);
		typeRow(phases.get(0), 0, 2);
		typeRow(phases.get(2), 0, 1);
		assertEquals(List.of("mV", "V"), unitChoices(phases.get(0), 0));
		assertEquals(List.of("µA", "mA", "A"), unitChoices(phases.get(2), 0));
		ProgramDriver.onEdt(() -> {
			phases.get(0).clearSelection();
			ProgramDriver.components(dialog, JButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		assertEquals(List.of("mV", "V"), unitChoices(phases.get(0), 1));
		ProgramDriver.onEdt(() -> {
			dialog.dispose();
			return null;
		});
	}

	/** The units the editor of a row's set value unit offers, as a click on the cell opens it. */
	private static List<String> unitChoices(JTable table, int row) throws Exception {
		return ProgramDriver.onEdt(() -> {
			table.editCellAt(row, table.convertColumnIndexToView(4));
			JComboBox<?> box = (JComboBox<?>) table.getEditorComponent();
			List<String> units = IntStream.range(0, box.getItemCount()).mapToObj(i -> (String) box.getItemAt(i)).toList();
			table.getCellEditor().cancelCellEditing();
			return units;
		});
	}

	/**
	 * An ISX-5 with two Epcos modules: its slot setup (slot 1 set, slot 2 copied from it) is measured
	 * as a slot group, each module on the model of its slot (I = U / R); the module held at its
	 * current limit (10 mA, reached by 1 V on 75 Ohm) says so in its status area.
	 */
	@Test
	void epcosSlotGroupIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0003-001C-0000-003A-0000-0000-001C-0000-003A-0000-0000",
				"--port", "0", "--search-port", "0", "--model", "1=R1k", "--model", "2=R75", "--time-scale", "0.01");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertEquals(MeasurementPanel2.class, program.window.getDeviceView().getClass());
			ProgramDriver.press(program.window, "create setup");
			Dialog slots = ProgramDriver.waitFor(() -> ProgramDriver.dialog("ISX5 setup configuration"));
			ProgramDriver.press(slots, "set");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			typeRow(tables(dialog).get(3), 0, "1", "100", "Hz", "10", "kHz", "5", 1, "1", "10", "0", 0);
			typeDcRows(tables(dialog).get(1), 2);
			ProgramDriver.press(dialog, "CH1");
			ProgramDriver.press(dialog, "ok");
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			SwingUtilities.invokeLater(ProgramDriver.components(slots, JButton.class).stream().filter(b -> "copy from".equals(b.getText())).toList().get(1)::doClick);
			ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Copy Setup from other slot")), "OK");
			ProgramDriver.press(slots, "ok");
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.waitFor(() -> tree.rootNode.getChildCount() == 1);
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				program.window.getDeviceView().getToggleButton().doClick();
				return null;
			});
			ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Message")), "OK");
			List<Matrix> data = new ArrayList<>();
			for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
				if (((DefaultMutableTreeNode) node).getUserObject() instanceof Matrix) {
					data.add((Matrix) ((DefaultMutableTreeNode) node).getUserObject());
				}
			}
			assertEquals(2, data.size());
			for (int module = 0; module < 2; module++) {
				assertEquals(20, data.get(module).getRowCount());
				for (int row = 0; row < 20; row++) {
					// a value every 0.1 s since the start, over both steps
					assertEquals(100 * (row + 1), data.get(module).getValue(row, 0), 1);
					// 0.5 V and 1 V; on 75 Ohm the second row holds 10 mA (0.75 V)
					assertEquals(row < 10 ? 0.5 : module == 0 ? 1.0 : 0.75, data.get(module).getValue(row, 2), 0.01);
					assertEquals(data.get(module).getValue(row, 2) / (module == 0 ? 1000 : 75), data.get(module).getValue(row, 3), 0.005 * data.get(module).getValue(row, 3));
				}
			}
			List<JTextArea> status = ProgramDriver.components(program.window, JTextArea.class);
			assertEquals("", status.get(0).getText());
			assertTrue(status.get(1).getText().contains(MathDspUtils.formatTimeSpan(1.1, 1, 1) + " | Ch 1 entered DC compliance range: Step 2"), status.get(1).getText());
		}
	}

	/**
	 * The run's DC matrix (Time [ms], Step, Voltage, Current ...): a double-click plots its columns over
	 * the time, shift its voltage, ctrl its current, and "add new plotter - I-V diagram" its
	 * current over its voltage. "load" skips a ".meas" file that is none and opens the plot grid
	 * selected with it, as "Save Plottergrid" saved it.
	 */
	private static void plotsTheRunAndLoads(ProgramDriver program, Path dir) throws Exception {
		DataTree tree = program.window.getDeviceView().getData();
		DefaultMutableTreeNode node = ProgramDriver.onEdt(() -> Collections.list(tree.rootNode.depthFirstEnumeration()).stream()
				.map(n -> (DefaultMutableTreeNode) n).filter(n -> n.getUserObject() instanceof Matrix).findFirst().get());
		Matrix data = (Matrix) node.getUserObject();
		int[][] plotted = {IntStream.range(1, data.columnCount()).toArray(), {2}, {3}, {3}};
		int[] modifiers = {0, InputEvent.SHIFT_DOWN_MASK, InputEvent.CTRL_DOWN_MASK, -1};
		for (int k = 0; k < plotted.length; k++) {
			int modifier = modifiers[k];
			int windows = program.controller.getPlotterWindows().size();
			Rectangle row = ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(node.getPath()));
				return tree.getPathBounds(tree.getSelectionPath());
			});
			if (modifier < 0) {
				ProgramDriver.treeMenu(tree, "add new plotter - I-V diagram");
			} else {
				SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						modifier | InputEvent.BUTTON1_DOWN_MASK, row.x + 5, row.y + 5, 2, false, MouseEvent.BUTTON1)));
			}
			List<?> signals = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows
					? program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals() : null);
			assertEquals(plotted[k].length, signals.size());
			for (int i = 0; i < signals.size(); i++) {
				assertArrayEquals(data.getColumn(modifier < 0 ? 2 : 0), ((Signal) signals.get(i)).getX());
				assertArrayEquals(data.getColumn(plotted[k][i]), ((Signal) signals.get(i)).getY());
			}
		}
		// a grid of the desktop's menu, saved by its "Save Plottergrid"
		ProgramDriver.onEdt(() -> {
			ProgramDriver.menuItem(program.window.getDesktop().getComponentPopupMenu(), "12").doClick();
			return null;
		});
		JMenuItem save = (JMenuItem) ProgramDriver.waitFor(() -> ProgramDriver.find(program.window,
				c -> c instanceof JMenuItem && "Save Plottergrid".equals(((JMenuItem) c).getToolTipText())));
		SwingUtilities.invokeLater(save::doClick);
		File grid = dir.resolve("two.grid").toFile();
		choose(grid);
		ProgramDriver.waitFor(() -> grid.length() > 0);
		File meas = dir.resolve("none.meas").toFile();
		Files.writeString(meas.toPath(), "no measurement");
		ProgramDriver.press(program.window, "load");
		choose(meas, grid);
		ProgramDriver.waitFor(() -> ProgramDriver.components(program.window.getDesktop(), JInternalFrame.class).stream()
				.filter(f -> "Plottergrid".equals(f.getTitle())).count() == 2);
		assertTrue(ProgramDriver.onEdt(() -> Collections.list(tree.rootNode.depthFirstEnumeration()).stream()
				.allMatch(n -> ((DefaultMutableTreeNode) n).getUserObject() != null)));
	}

	/** Selects the files in the file chooser that shows, and approves them. */
	private static void choose(File... files) throws Exception {
		JFileChooser chooser = (JFileChooser) ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				Component c = w.isShowing() ? ProgramDriver.find(w, x -> x instanceof JFileChooser) : null;
				if (c != null) {
					return c;
				}
			}
			return null;
		});
		ProgramDriver.onEdt(() -> {
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
			return null;
		});
	}

	/** Clicks with the mouse where the channel pane shows the channel's number, once it is laid out. */
	private static void clickChannel(JFXPanel pane, int channel) throws Exception {
		Bounds at = null;
		for (long end = System.currentTimeMillis() + 20000; at == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			FutureTask<Bounds> number = new FutureTask<>(() -> {
				for (Node n : pane.getScene().getRoot().lookupAll(".label")) {
					if (((Label) n).getText().equals(Integer.toString(channel)) && n.getLayoutBounds().getWidth() > 0) {
						return n.localToScreen(n.getLayoutBounds());
					}
				}
				return null;
			});
			Platform.runLater(number);
			at = number.get(20, TimeUnit.SECONDS);
		}
		Robot robot = new Robot();
		robot.mouseMove((int) at.getCenterX(), (int) at.getCenterY());
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	private static List<JTable> tables(Container c) throws Exception {
		List<JTable> found = new ArrayList<>();
		ProgramDriver.onEdt(() -> {
			collect(c, found);
			return null;
		});
		return found;
	}

	private static void collect(Container c, List<JTable> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable) {
				found.add((JTable) child);
			} else if (child instanceof Container) {
				collect((Container) child, found);
			}
		}
	}

	/** Types the cells of a table row, as the user fills them. */
	private static void typeRow(JTable table, int row, Object... cells) throws Exception {
		ProgramDriver.onEdt(() -> {
			for (int i = 0; i < cells.length; i++) {
				table.setValueAt(cells[i], row, i);
			}
			return null;
		});
	}

	/** Two rows of a phase table: the mode, current range 1, function 1, 0.5 V and 1 V for 1 s, limit 10 mA, a value every 0.1 s. */
	private static void typeDcRows(JTable table, int mode) throws Exception {
		for (int row = 0; row < 2; row++) {
			typeRow(table, row, mode, 1, 1, new double[] {0.5 * (row + 1)}, "V", "1", "s", 0, "0", "V", "0", "1", "10", "mA", "0.1", "s");
		}
	}

	/** Selects the created setup and measures; the run ends by itself after its setup and releases the toggle. Returns the setup. */
	private static PgStatSetup measure(ProgramDriver program) throws Exception {
		DataTree tree = program.window.getDeviceView().getData();
		DefaultMutableTreeNode node = ProgramDriver.waitFor(() -> {
			for (Object n : Collections.list(tree.rootNode.depthFirstEnumeration())) {
				if (((DefaultMutableTreeNode) n).getUserObject() instanceof PgStatSetup) {
					return (DefaultMutableTreeNode) n;
				}
			}
			return null;
		});
		ProgramDriver.onEdt(() -> {
			tree.setSelectionPath(new TreePath(node.getPath()));
			return null;
		});
		ProgramDriver.onEdt(() -> {
			program.window.getDeviceView().getToggleButton().doClick();
			return null;
		});
		ProgramDriver.waitFor(() -> !program.window.getDeviceView().getToggleButton().isSelected());
		return (PgStatSetup) node.getUserObject();
	}

	/** The DC data in the tree: 10 values of each row, the set voltage and I = U / R. */
	private static void assertModelData(ProgramDriver program, PgStatSetup setup, double resistance) throws Exception {
		DataTree tree = program.window.getDeviceView().getData();
		Matrix data = ProgramDriver.waitFor(() -> {
			for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
				if (((DefaultMutableTreeNode) node).getUserObject() instanceof Matrix) {
					return (Matrix) ((DefaultMutableTreeNode) node).getUserObject();
				}
			}
			return null;
		});
		ProgramDriver.waitFor(() -> MainController.streamer == null || !MainController.streamer.isAlive());
		assertEquals(20, data.getRowCount());
		for (int row = 0; row < data.getRowCount(); row++) {
			// a value every 100 ms since the start, over both steps
			assertEquals(100 * (row + 1), data.getValue(row, 0), 1);
			assertEquals(row < 10 ? 0.5 : 1.0, data.getValue(row, 2), 0.01);
			assertEquals(data.getValue(row, 2) / resistance, data.getValue(row, 3), 0.005 * data.getValue(row, 3));
		}
	}
}
