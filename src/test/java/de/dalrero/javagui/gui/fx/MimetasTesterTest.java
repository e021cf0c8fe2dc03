package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The plate tester, opened from the plate window's start button menu, runs its test adapter test on
 * a device whose contact board is the test adapter (code 100): one sweep over all 132 channels,
 * repeated, after which the analyzer holds the measured |Z| of every channel. Its ADC frequency
 * Test then fills the seven plot windows it opens and leaves the data tree's nodes in place; with a
 * single repeat it keeps that spectrum.
 */
class MimetasTesterTest {

	@Test
	void testAdapterRunAndAdcFrequencyTest(@TempDir Path save) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "100", "--point-ms", "0.1");
				ProgramDriver program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort())) {
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			program.controller.getAutoSaveFlags()[0] = true;
			// the developer menu of the start button opens the tester
			FxTestUtil.onFx(startMenu("Plate tester...")::fire);
			Node testAdapter = waitFor(() -> fx(() -> {
				Stage s = stage("Mimetas new Tester");
				return s == null ? null : s.getScene().getRoot().lookup("#bTestadapter");
			}));
			Platform.runLater(() -> testAdapter.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null)));
			// the test's dialog: the default number of measurements (5)
			Button ok = waitFor(() -> fx(() -> {
				Stage s = stage("Acmelab Initial Device Test");
				return s == null ? null : (Button) ((DialogPane) s.getScene().getRoot()).lookupButton(ButtonType.OK);
			}));
			FxTestUtil.onFx(ok::fire);

			// when the run ends the tester closes its wait dialog and has the analyzer evaluate the run:
			// |Z| at the first frequency (1 kHz) of the simulator's model R100+(R1k|C100n), on all 132
			// channels of the adapter
			waitFor(() -> fx(() -> stage("Acmelab Initial Device Test") == null));
			Analyzer analyzer = waitFor(() -> ((MeasurementPanel6) program.controller.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer());
			double wrc = 2 * Math.PI * 1000 * 1000 * 100e-9;
			double expected = Math.hypot(100 + 1000 / (1 + wrc * wrc), 1000 * wrc / (1 + wrc * wrc));
			waitFor(() -> analyzer.rawValues != null && analyzer.rawValues.length == 132
					&& Arrays.stream(analyzer.rawValues).allMatch(r -> r[0] > 0));
			for (int c = 0; c < 132; c++) {
				assertEquals(expected, analyzer.rawValues[c][0], expected * 1e-3, "channel " + (c + 1));
			}

			ToggleButton adc = waitFor(() -> fx(() -> (ToggleButton) stage("Mimetas new Tester").getScene().getRoot().lookupAll(".toggle-button").stream()
					.filter(b -> "ADC frequency Test".equals(((ToggleButton) b).getText())).findFirst().orElse(null)));
			DefaultMutableTreeNode root = program.controller.getMainWindow().getDeviceView().getData().rootNode;
			List<TreeNode> tree = waitFor(() -> Collections.list(root.children()));
			int windows = adcFrequencyTest(program, adc, "3");
			// the main window the test shows holds the panel with the data tree
			assertTrue(ProgramDriver.onEdt(() -> program.controller.getMainWindow().getDeviceView().getData().isShowing()));
			// a point per sample count at the first ADC rate: |Z|, phase and real part of the model
			// at 1 kHz, with no spread
			double re = 100 + 1000 / (1 + wrc * wrc);
			double im = -1000 * wrc / (1 + wrc * wrc);
			double[] values = {expected, 0, 0, Math.toDegrees(Math.atan2(im, re)), 0, re, 0};
			String[] captions = {"AbsMean", "AbsRelSD", "AbsSD", "PhaseMean", "PhaseSD", "RealMean", "RealSD"};
			for (int i = 0; i < captions.length; i++) {
				BasePlotter p = program.controller.getPlotterWindows().get(windows + i).getPlotters().get(0);
				assertTrue(p.getCaption().startsWith(captions[i] + " "), p.getCaption());
				Signal s = (Signal) p.getSignals().get(0);
				assertEquals(2, s.getLength());
				for (double y : s.getY()) {
					assertEquals(values[i], y, Math.abs(values[i]) * 1e-3 + 1e-6, captions[i]);
				}
			}
			assertEquals(tree, Collections.list(root.children()).subList(0, tree.size()));

			int single = adcFrequencyTest(program, adc, "1");
			Signal absMean = (Signal) program.controller.getPlotterWindows().get(single).getPlotters().get(0).getSignals().get(0);
			assertEquals(2, absMean.getLength());
			assertEquals(expected, absMean.getY()[1], expected * 1e-3);
		}
	}

	/**
	 * Runs the ADC frequency Test with this repeat count (amplitude 0.1 V, 1 kHz, sample counts 2000
	 * and 4000) until its seven plot windows show the first ADC rate, then stops it; returns the index
	 * of its first window.
	 */
	private static int adcFrequencyTest(ProgramDriver program, ToggleButton adc, String repeat) throws Exception {
		int windows = program.controller.getPlotterWindows().size();
		Platform.runLater(adc::fire);
		DialogPane settings = waitFor(() -> fx(() -> stage("Acmelab Initial Device Test") == null ? null
				: (DialogPane) stage("Acmelab Initial Device Test").getScene().getRoot()));
		FxTestUtil.onFx(() -> {
			// repeat, amplitude (V), frequency (Hz); sample min., max., steps
			String[] values = {repeat, "0.1", "1k", "2000", "4000", "2"};
			for (Node n : ((GridPane) settings.getContent()).getChildren()) {
				if (n instanceof TextField) {
					((TextField) n).setText(values[GridPane.getRowIndex(n) / 2 * 3 + GridPane.getColumnIndex(n)]);
				}
			}
			((Button) settings.lookupButton(ButtonType.OK)).fire();
		});
		waitFor(() -> program.controller.getPlotterWindows().size() == windows + 7
				&& !program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals().isEmpty());
		FxTestUtil.onFx(adc::fire);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("adcFrequencyTest")));
		return windows;
	}

	/** Right-clicks the start button of the plate window and returns the item with this text of its menu. */
	static MenuItem startMenu(String text) throws Exception {
		Node start = waitFor(() -> fx(() -> {
			for (Window w : Window.getWindows()) {
				Node n = w instanceof Stage && w.isShowing() ? w.getScene().getRoot().lookup("#bStartMeasurement") : null;
				if (n != null && n.isVisible()) {
					return n;
				}
			}
			return null;
		}));
		FxTestUtil.onFx(() -> {
			Bounds b = start.localToScreen(start.getBoundsInLocal());
			start.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1, b.getMinX() + 1, b.getMinY() + 1, false, null));
		});
		return waitFor(() -> fx(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ContextMenu && w.isShowing()) {
					return ((ContextMenu) w).getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElse(null);
				}
			}
			return null;
		}));
	}

	private static Stage stage(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}

	private static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
