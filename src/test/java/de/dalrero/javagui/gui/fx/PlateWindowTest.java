package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;
import static de.dalrero.javagui.gui.fx.FxTestUtil.fx;
import static de.dalrero.javagui.gui.fx.FxTestUtil.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.mathdsp.utility.selectionpanelsfx.BoardSelectionPanel;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The plate reader's program opens the plate window; a queue of one measurement on the four chips the
 * user clicks on the contact board (the third without cells: R50|C100p, the fourth with a series resistance
 * above its cell resistance: R300+(R100|C1u)) runs against the simulator, its
 * spectra are saved and the analyzer shows them. Its menus then show a chart, group channels, fit the
 * electrode model (the cell charts), show the selected chips' TEER and open the post-compensation's
 * chooser.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlateWindowTest {

	/** |Z| at the first frequency (1 kHz) of the simulator's default model R100+(R1k|C100n): medium and cell layer */
	static final double EXPECTED;
	static {
		double wrc = 2 * Math.PI * 1000 * 1000 * 100e-9;
		EXPECTED = Math.hypot(100 + 1000 / (1 + wrc * wrc), 1000 * wrc / (1 + wrc * wrc));
	}

	InstrumentSimulator sim;
	ProgramDriver program;
	MeasurementWindowMimetasController window;
	Analyzer analyzer;

	@BeforeAll
	void runsAShortQueue(@TempDir Path save) throws Exception {
		sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "2",
				"--model", "3=R50|C100p", "--model", "4=R300+(R100|C1u)");
		program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort());
		window = waitFor(() -> {
			MeasurementWindowMimetasController c = MeasurementWindowMimetasController.instanceHolder.get();
			return c != null && c.mainWindow != null && c.getSelectedMeasurement() != null
					&& c.getSelectedMeasurement().getPlateSelectionPanel() != null ? c : null;
		});
		program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
		program.controller.getAutoSaveFlags()[0] = true;

		onFx(() -> {
			window.tfExperimentName.setText("exp");
			window.tfPlateName.setText("plate");
			// the user clicks the first four chips of the board
			BoardSelectionPanel board = (BoardSelectionPanel) window.getSelectedMeasurement().getPlateSelectionPanel();
			board.getChannelButton(0).fire();
			board.getChannelButton(1).fire();
			board.getChannelButton(2).fire();
			board.getChannelButton(3).fire();
			window.bStartMeasurement.fire();
		});
		analyzer = waitFor(() -> window.getMainWindow().getDataAnalyzer());
		// the analyzer's pane is built on its own thread and then shown in the window
		waitFor(() -> analyzer.rootPane != null && analyzer.rootPane.getParent() != null);
		waitFor(() -> analyzer.rawValues != null && analyzer.rawValues[0][0] > 0 && analyzer.rawValues[1][0] > 0 && analyzer.rawValues[2][0] > 0 && analyzer.rawValues[3][0] > 0);
		waitFor(() -> MainController.streamer == null || MainController.streamer.getState()[0] == 2
				|| MainController.streamer.getState()[0] == -1);
	}

	@AfterAll
	void close() throws Exception {
		program.close();
		sim.close();
	}

	@Test
	@Order(1)
	void measuresTheClickedChips() {
		assertEquals(EXPECTED, analyzer.rawValues[0][0], EXPECTED * 1e-3);
		assertEquals(EXPECTED, analyzer.rawValues[1][0], EXPECTED * 1e-3);
		assertEquals(50, analyzer.rawValues[2][0], 50 * 1e-3);
		assertEquals(-1.0, analyzer.rawValues[4][0]);
	}

	/**
	 * The measurement log lists the plate's temperatures under its header: the board's one sensor (the
	 * simulator's 25 degrees) as T1, no value for the sensors it doesn't have.
	 */
	@Test
	@Order(1)
	void logsTheTemperature() throws Exception {
		Path log = Path.of(MathDspUtils.mimetasDataDir, "logfile_Mimetas.log");
		String header = "  timepoint, T1, T2, T3, T4, T5, T6, T7";
		String[] row = waitFor(() -> {
			String text = Files.readString(log);
			List<String> lines = text.substring(text.lastIndexOf("Startup")).lines().toList();
			int at = lines.indexOf(header);
			// the first row under the header (the run logs its own lines, with one space, in between)
			return at < 0 ? null : lines.stream().skip(at + 1).filter(l -> l.matches("  \\d.*")).findFirst().map(l -> l.trim().split(", ")).orElse(null);
		});
		assertEquals(8, row.length);
		assertEquals(25.0, Double.parseDouble(row[1]), 1e-3);
		for (int i = 2; i < 8; i++) {
			assertEquals(Double.NaN, Double.parseDouble(row[i]));
		}
	}

	/** Data tab, View ▸ Impedance spectrum: the chart shows below the chart choice, its first point |Z| at 1 kHz. */
	@Test
	@Order(2)
	void showsTheChosenChart() throws Exception {
		onFx(() -> {
			window.tpMain.getSelectionModel().select(window.tData);
			check("Impedance spectrum");
		});
		XYChart<?, ?> chart = analyzer.impedanceChart;
		waitFor(() -> fx(() -> chart.getData().size() == 4));
		// laid out in the chart area
		waitFor(() -> fx(() -> chart.getParent() == analyzer.chartContainer && chart.getWidth() > 0));
		XYChart.Data<?, ?> first = fx(() -> chart.getData().get(0).getData().get(0));
		assertEquals(3.0, ((Number) first.getXValue()).doubleValue(), 1e-9);
		assertEquals(EXPECTED, ((Number) first.getYValue()).doubleValue(), EXPECTED * 1e-3);
	}

	/** Analysis ▸ Group selected channels, the analyzer's first task: a group with its bars and average chart. */
	@Test
	@Order(3)
	void groupsTheSelectedChannels() throws Exception {
		onFx(() -> {
			for (int c = 0; c < 2; c++) {
				click(analyzer.channelLabels[c], true);
			}
			item("Group selected channels").fire();
		});
		waitFor(() -> fx(() -> analyzer.dataTree.getRoot().getChildren().size() == 1 && !analyzer.progressWindow.isShowing()));
		// the group's mean TEER bar, shown, and its average chart (mean, mean ± std)
		XYChart<?, ?> bars = analyzer.barGraphPanel.getStackedBarChart();
		double teer = analyzer.teerDefault[0][0];
		assertEquals(teer, fx(() -> ((Number) bars.getData().get(0).getData().get(0).getYValue()).doubleValue()), teer * 1e-3);
		assertSame(bars, fx(analyzer.chartChoiceBox::getValue));
		assertEquals(3, fx(() -> analyzer.displayedCharts.get(analyzer.displayedCharts.size() - 1).getData().size()));
	}

	/**
	 * The "Fine fit" switch, View ▸ Cell capacitance and ▸ Cell characteristic frequency: the electrode
	 * model's fit gives the grid the TEER of the model's 1 kOhm, the charts its 100 nF per electrode
	 * area and 1 / (2π · 1 kOhm · 100 nF), those of the fourth chip its 1 uF and 1 / (2π · 100 Ohm · 1 uF); the
	 * chip without cells has no cell layer.
	 */
	@Test
	@Order(4)
	void fineFitFillsTheCellCharts() throws Exception {
		onFx(() -> {
			Node fine = analyzer.rootPane.lookupAll(".label").stream().filter(n -> "Fine fit".equals(((Label) n).getText())).findFirst().get();
			List<Node> row = fine.getParent().getChildrenUnmodifiable();
			click(row.get(row.indexOf(fine) - 1), false);
			check("Cell capacitance");
			check("Cell characteristic frequency");
		});
		waitFor(() -> fx(() -> analyzer.analysisTask instanceof TeerEstimationTask && analyzer.analysisTask.isDone()));
		assertEquals("7.20", fx(analyzer.channelLabels[0]::getText));
		XYChart<Number, Number> capacitance = analyzer.cellCapacitanceChart, frequency = analyzer.cellFrequencyChart;
		waitFor(() -> fx(() -> capacitance.getData().size() == 4 && frequency.getData().size() == 4));
		double c = 100e-9 / Analyzer.electrodeArea, f = 1 / (2 * Math.PI * 1000 * 100e-9);
		for (int i = 0; i < 2; i++) {
			int channel = i;
			assertEquals(c, fx(() -> capacitance.getData().get(channel).getData().get(0).getYValue().doubleValue()), c * 1e-2);
			assertEquals(f, fx(() -> frequency.getData().get(channel).getData().get(0).getYValue().doubleValue()), f * 1e-2);
		}
		assertEquals("0.72", fx(analyzer.channelLabels[3]::getText));
		assertEquals(1e-6 / Analyzer.electrodeArea, fx(() -> capacitance.getData().get(3).getData().get(0).getYValue().doubleValue()), 1e-8 / Analyzer.electrodeArea);
		assertEquals(f, fx(() -> frequency.getData().get(3).getData().get(0).getYValue().doubleValue()), f * 1e-2);
		// the chip without cells: no cell layer
		assertEquals(List.of(true, true), fx(() -> List.of(capacitance.getData().get(2).getData().isEmpty(), frequency.getData().get(2).getData().isEmpty())));
	}

	/** The chart "TEER (selected)", Ctrl+click on the two chips: a bar of the grid's TEER for each. */
	@Test
	@Order(5)
	void showsTheSelectedChannelsTeer() throws Exception {
		XYChart<String, Number> bars = analyzer.barGraphPanel.getBarChart();
		onFx(() -> {
			analyzer.chartChoiceBox.setValue(bars);
			click(analyzer.channelLabels[0], true);
			click(analyzer.channelLabels[1], true);
		});
		waitFor(() -> fx(() -> bars.getData().get(0).getData().size() == 2));
		double teer = 1000 * Analyzer.electrodeArea;
		for (int i = 0; i < 2; i++) {
			int channel = i;
			double bar = fx(() -> bars.getData().get(0).getData().get(channel).getYValue().doubleValue());
			assertEquals(teer, bar, teer * 1e-2);
			assertEquals(fx(analyzer.channelLabels[i]::getText), analyzer.decimalFormat.format(bar));
		}
	}

	/**
	 * Analysis ▸ Post compensation..., select: the chooser of the setup files opens (with the default
	 * empty save location it starts in the file system's root). It is native and stays open on the FX
	 * thread, so this runs last.
	 */
	@Test
	@Order(6)
	void opensTheSetupChooser() throws Exception {
		program.controller.getSaveDirectories()[0] = "";
		onFx(() -> item("Post compensation...").fire());
		Button select = waitFor(() -> fx(() -> {
			Stage s = FxTestUtil.stage("Set Post-Compensation Data");
			return s == null ? null : (Button) s.getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> "select".equals(((Button) n).getText())).findFirst().orElse(null);
		}));
		Thread fxThread = fx(Thread::currentThread);
		onFx(select::fire);
		waitFor(() -> Arrays.stream(fxThread.getStackTrace())
				.anyMatch(e -> FileChooser.class.getName().equals(e.getClassName()) && "showOpenDialog".equals(e.getMethodName())));
	}

	/** The analyzer's menu item with this text. */
	private MenuItem item(String text) {
		for (Menu menu : ((MenuBar) analyzer.rootPane.lookup(".menu-bar")).getMenus()) {
			for (MenuItem i : menu.getItems()) {
				if (text.equals(i.getText())) {
					return i;
				}
			}
		}
		throw new AssertionError(text);
	}

	/** A user's click on the node, with Ctrl held or not. */
	private static void click(Node node, boolean control) {
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, control, false, false, true,
				false, false, true, false, true, null));
	}

	/** Clicks a check item of the analyzer's menus. */
	private void check(String text) {
		CheckMenuItem i = (CheckMenuItem) item(text);
		i.setSelected(!i.isSelected());
		i.fire();
	}
}
