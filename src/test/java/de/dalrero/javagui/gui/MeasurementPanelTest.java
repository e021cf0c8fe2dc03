package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simple view of the ISX3 panel against the simulator: a generated sweep is measured and
 * plotted live, then compensated with the device's internal open, short and load standards, also
 * after the compensated setup was saved and loaded back; the advanced view compensates the setup
 * selected in the tree, made with "Create".
 */
class MeasurementPanelTest {

	private static final String MODEL = "R100+(R1k|C100n)";

	@Test
	void generatedSweepIsPlottedAndCompensated(@TempDir File folder) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", MODEL);
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			ProgramDriver.onEdt(() -> {
				// View ▸ simple shows the sweep panel with "Generate Setup"
				JMenu view = (JMenu) ProgramDriver.find(program.window.getJMenuBar(), x -> x instanceof JMenu && "View".equals(((JMenu) x).getText()));
				for (int i = 0; i < view.getItemCount(); i++) {
					if ("simple".equals(view.getItem(i).getText())) {
						view.getItem(i).doClick();
					}
				}
				// start, stop and steps are the first text fields of the sweep panel
				java.util.List<JTextField> fields = new java.util.ArrayList<JTextField>();
				for (Component c : ProgramDriver.find(panel, x -> x instanceof JButton && "Generate Setup".equals(((JButton) x).getText())).getParent().getComponents()) {
					if (c.getClass() == JTextField.class) {
						fields.add((JTextField) c);
					}
				}
				fields.get(0).setText("100");
				fields.get(1).setText("100k");
				fields.get(2).setText("4");
				return null;
			});
			ProgramDriver.press(panel, "Generate Setup");
			ProgramDriver.waitFor(panel::getMeasurementSetup);
			checkPlot(program, panel, MODEL);

			// Compensate with the generated setup's compensation, Internal: the device switches its
			// short, load (10 kOhm) and open standards in turn, with no prompt
			ProgramDriver.press(panel, "Compensate");
			ProgramDriver.waitFor(() -> !panel.getCompensateButton().isSelected() && panel.getMeasurementSetup().isConfigured());
			assertEquals(1e4, panel.getMeasurementSetup().getCalibration().getLoadSpec().getAbsoluteValues()[0], 1, "the internal load");
			checkPlot(program, panel, MODEL);

			// the compensation is saved with the setup: loaded back and measured in the advanced
			// view (the setup selected in the tree), it still applies
			File file = new File(folder, "compensated.setup");
			program.controller.saveSetup(file.toString(), panel.getMeasurementSetup());
			DataTree tree = panel.getData();
			SwingUtilities.invokeLater(() -> program.controller.addFiles(new File[] {file}));
			DefaultMutableTreeNode loaded = ProgramDriver.waitFor(() -> {
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof MeasurementSetup2) {
						return (DefaultMutableTreeNode) node;
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				ProgramDriver.menuItem(program.window.getJMenuBar(), "advanced").doClick();
				tree.setSelectionPath(new TreePath(loaded.getPath()));
				return null;
			});
			checkPlot(program, panel, MODEL);
		}
	}

	/**
	 * The advanced view compensates the setup selected in the data tree, made with "Create": it
	 * carries no compensation yet and takes the internal one, with no prompt; the spectra measured
	 * with it are those of the model.
	 */
	@Test
	void advancedViewCompensatesTheSelectedSetup() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", MODEL);
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			DataTree tree = panel.getData();
			ProgramDriver.press(program.window, "Create");
			ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
			MeasurementSetup2 setup = ProgramDriver.waitFor(() -> tree.setups().length == 1 ? tree.setups()[0] : null);
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				return null;
			});
			ProgramDriver.press(panel, "Compensate");
			ProgramDriver.waitFor(() -> !panel.getCompensateButton().isSelected() && setup.isConfigured());
			assertEquals(1e4, setup.getCalibration().getLoadSpec().getAbsoluteValues()[0], 1, "the internal load");
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}

	/**
	 * A setup compensated with external standards waits for the user to connect each one; cancel
	 * in the compensation window while it waits for the short ends the compensation: confirming
	 * the prompt still open measures no standard and asks for none.
	 */
	@Test
	void cancelWhileWaitingForAStandardEndsTheCompensation(@TempDir File folder) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", MODEL);
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			DataTree tree = panel.getData();
			ProgramDriver.press(program.window, "Create");
			ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
			MeasurementSetup2 created = ProgramDriver.waitFor(() -> tree.setups().length == 1 ? tree.setups()[0] : null);
			// its file as the program writes it with the external compensation (BNC port), not yet
			// measured
			File file = new File(folder, "external.setup");
			program.controller.saveSetup(file.toString(), created);
			String text = Files.readString(file.toPath());
			Files.writeString(file.toPath(), text.substring(0, text.length() - 1) + "CalData:\nExternal;\nnull\nnull\nnull\nnull\n\n");
			SwingUtilities.invokeLater(() -> program.controller.addFiles(new File[] {file}));
			DefaultMutableTreeNode loaded = ProgramDriver.waitFor(() -> {
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					Object setup = ((DefaultMutableTreeNode) node).getUserObject();
					if (setup instanceof MeasurementSetup2 && setup != created) {
						return (DefaultMutableTreeNode) node;
					}
				}
				return null;
			});
			MeasurementSetup2 setup = (MeasurementSetup2) loaded.getUserObject();
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(loaded.getPath()));
				return null;
			});
			ProgramDriver.press(panel, "Compensate");
			Dialog prompt = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Input"));
			assertEquals("Connect the SHORT", ProgramDriver.onEdt(() -> ((JOptionPane) ProgramDriver.find(prompt, c -> c instanceof JOptionPane)).getMessage()));
			JInternalFrame window = (JInternalFrame) ProgramDriver.waitFor(() -> ProgramDriver.find(program.window,
					c -> c instanceof JInternalFrame && "Compensation".equals(((JInternalFrame) c).getTitle())));
			ProgramDriver.press(window, "cancel");
			ProgramDriver.waitFor(() -> !window.isShowing());
			ProgramDriver.press(prompt, "OK");
			ProgramDriver.waitFor(() -> !panel.getCompensateButton().isSelected() || nextPrompt(prompt) != null);
			assertNull(ProgramDriver.onEdt(() -> nextPrompt(prompt)), "no prompt for the next standard");
			assertFalse(ProgramDriver.onEdt(() -> panel.getCompensateButton().isSelected()), "the compensation ended");
			assertNull(setup.getCalibration().getLoadSpec(), "no standard measured");
		}
	}

	/** The message of a showing input prompt other than this one, or null. */
	private static Object nextPrompt(Dialog prompt) {
		Dialog d = ProgramDriver.dialog("Input");
		return d == null || d == prompt ? null : ((JOptionPane) ProgramDriver.find(d, c -> c instanceof JOptionPane)).getMessage();
	}

	/** Measures until the new plot window shows a sweep and compares its |Z| with the model. */
	private static void checkPlot(ProgramDriver program, MeasurementPanel panel, String model) throws Exception {
		int windows = program.controller.getPlotterWindows().size();
		ProgramDriver.press(panel, "Measure");
		Signal plotted = ProgramDriver.waitFor(() -> {
			if (program.controller.getPlotterWindows().size() == windows) {
				return null;
			}
			BasePlotter plotter = program.controller.getPlotterWindows().lastElement().getPlotters().get(0);
			return plotter.getSignals().isEmpty() ? null : (Signal) plotter.getSignals().get(0);
		});
		ProgramDriver.press(panel, "Measure");
		ProgramDriver.waitFor(() -> MainController.streamer == null);
		assertEquals(4, plotted.getX().length, "the points of the generated setup");
		for (int i = 0; i < plotted.getX().length; i++) {
			double[] z = new ImpedanceModel(model).impedance(plotted.getX()[i]);
			double expected = Math.hypot(z[0], z[1]);
			assertEquals(expected, plotted.getY()[i], 1e-3 * expected, model + ": |Z| at " + plotted.getX()[i]);
		}
	}
}
