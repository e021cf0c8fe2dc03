package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The ECX2 handler takes the device's status frames itself: the setup commands the streamer sends
 * are acknowledged. A setup made in the setup editor measures the current of each channel at the
 * potential of its module.
 */
class Ecx2AcknowledgeTest {

	@Test
	void setupCommandsAreAcknowledged() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "ecx2", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertTrue(program.controller.getConnection().getHandler() instanceof VoltammetryDevice);
			MeasurementSetupECX2_32 setup = new MeasurementSetupECX2_32();
			setup.setChannels(1, new int[] {1, 2, 255, 255});
			setup.setModeAndParams(1, 1, new double[] {0.5});
			assertTrue(program.controller.getCommLink().sendCommand(VoltammetryDevice.buildChannelCommand(false, 1, setup.getChannels(1))), "channels");
			assertTrue(program.controller.getCommLink().sendCommand(
					VoltammetryDevice.buildSetParamsCommand(false, 1, setup.getMode(1), setup.getParams(1))), "mode and parameters");
		}
	}

	@Test
	void runMeasuresTheCurrentOfEachChannel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "ecx2", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--model", "33=R2k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// constant potential: 0.5 V on module 1, 0.25 V on module 2; all 32 channels of each;
			// the U-I signals of both modules go into the tree under the setup, which shows them
			List<DefaultMutableTreeNode> nodes = signals(measure(program, "0.5", "0.25"));
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.waitFor(() -> nodes.stream().allMatch(node -> tree.getRowForPath(new TreePath(node.getPath())) >= 0));
			for (DefaultMutableTreeNode node : nodes) {
				Signal s = (Signal) node.getUserObject();
				boolean module1 = s.getName().startsWith("Module1_");
				double ohm = !module1 && s.getName().equals("Module2_Ch1") ? 2000 : 1000;
				assertTrue(s.getLength() > 0, s.getName());
				assertEquals(module1 ? 0.5 : 0.25, s.getX()[0], 1e-6, s.getName());
				assertEquals((module1 ? 0.5 : 0.25) / ohm, s.getY()[0], 1e-9, s.getName());
			}
		}
	}

	/**
	 * A run with channels on both modules opens a plot window with a plot for each module: module 1's
	 * signals in the first, module 2's in the second, each titled with its module and mode.
	 */
	@Test
	void runPlotsEachModuleInItsOwnPlot() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "ecx2", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			int windows = program.controller.getPlotterWindows().size();
			measure(program, "0.5", "0.25");
			List<de.dalrero.mathdsp.plotter.BasePlotter> plots = ProgramDriver.onEdt(() -> program.controller.getPlotterWindows().get(windows).getPlotters());
			assertEquals(2, plots.size());
			for (int module = 1; module <= 2; module++) {
				de.dalrero.mathdsp.plotter.BasePlotter plot = plots.get(module - 1);
				assertEquals(32, plot.getSignals().size(), "module " + module);
				for (Object s : plot.getSignals()) {
					assertTrue(((Signal) s).getName().startsWith("Module" + module + "_"), ((Signal) s).getName());
				}
				assertTrue(plot.getCaption().startsWith("Module " + module + ": "), plot.getCaption());
			}
		}
	}

	/** "open new Plotter in" a plot window adds a plot of each selected signal there. */
	@Test
	void selectedSignalsOpenInAPlotWindow() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "ecx2", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			List<DefaultMutableTreeNode> nodes = signals(measure(program));
			// a double-click on a signal opens a plot window with it
			int windows = program.controller.getPlotterWindows().size();
			Rectangle first = ProgramDriver.onEdt(() -> {
				TreePath path = new TreePath(nodes.get(0).getPath());
				tree.scrollPathToVisible(path);
				return tree.getPathBounds(path);
			});
			SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					first.x + 5, first.y + 5, 2, false, MouseEvent.BUTTON1)));
			ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() == windows + 1);
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPaths(new TreePath[] {new TreePath(nodes.get(1).getPath()), new TreePath(nodes.get(2).getPath())});
				return null;
			});
			Rectangle row = ProgramDriver.onEdt(() -> tree.getPathBounds(tree.getSelectionPath()));
			JPopupMenu menu = ProgramDriver.popupMenu(tree, row.x + 5, row.y + 5);
			ProgramDriver.onEdt(() -> {
				for (MenuElement e : menu.getSubElements()) {
					if (e instanceof JMenu && "open new Plotter in".equals(((JMenu) e).getText())) {
						((JMenu) e).getItem(windows).doClick();
					}
				}
				return null;
			});
			List<?> plots = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().get(windows).getPlotters().size() == 3
					? program.controller.getPlotterWindows().get(windows).getPlotters() : null);
			for (int i = 1; i <= 2; i++) {
				assertEquals(List.of(nodes.get(i).getUserObject()), ((de.dalrero.mathdsp.plotter.BasePlotter) plots.get(i)).getSignals());
			}
		}
	}

	/**
	 * Creates a setup in the setup editor, with these parameters of the modules in order (none: as
	 * shown), measures a second with it and returns its node once the run has ended with its signals in.
	 */
	private static DefaultMutableTreeNode measure(ProgramDriver program, String... params) throws Exception {
		ProgramDriver.press(program.window.getDeviceView(), "create setup");
		Dialog editor = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
		ProgramDriver.onEdt(() -> {
			// the parameter fields of the modules, in order (the search collects them and goes on)
			List<JTextField> fields = new java.util.ArrayList<>();
			ProgramDriver.find(editor, c -> c instanceof JTextField && "0.0".equals(((JTextField) c).getText()) && !fields.add((JTextField) c));
			for (int i = 0; i < params.length; i++) {
				fields.get(i).setText(params[i]);
			}
			return null;
		});
		ProgramDriver.press(editor, "ok");
		DataTree tree = program.window.getDeviceView().getData();
		DefaultMutableTreeNode setup = ProgramDriver.waitFor(() -> Collections.list(tree.rootNode.children()).stream()
				.map(n -> (DefaultMutableTreeNode) n).filter(n -> n.getUserObject() instanceof MeasurementSetupECX2_32).findFirst().orElse(null));
		JToggleButton start = program.window.getDeviceView().getToggleButton();
		ProgramDriver.onEdt(() -> {
			tree.setSelectionPath(new TreePath(setup.getPath()));
			start.doClick();
			return null;
		});
		Thread.sleep(1000);
		ProgramDriver.onEdt(() -> {
			start.doClick();
			return null;
		});
		ProgramDriver.waitFor(() -> signals(setup).size() == 64 && !start.isSelected());
		return setup;
	}

	/** The nodes of the signals under the node. */
	private static List<DefaultMutableTreeNode> signals(DefaultMutableTreeNode node) {
		List<DefaultMutableTreeNode> found = new java.util.ArrayList<>();
		for (Object n : Collections.list(node.depthFirstEnumeration())) {
			if (((DefaultMutableTreeNode) n).getUserObject() instanceof Signal) {
				found.add((DefaultMutableTreeNode) n);
			}
		}
		return found;
	}
}
