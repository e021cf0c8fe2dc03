package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.GridSelectionPanel;
import de.dalrero.mathdsp.utility.fx.GridSelectionPanel.ContactBoardType;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow1ContactBoard2307SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3Lane32CombinedSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3PO2405SelectionPanelFx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Analysis of the plate data of one experiment: a grid with one label per channel of the contact
 * board, the spectra of every measurement slot read from the experiment's data folder, the TEER
 * fit per channel and time point, charts, channel groups, noise statistics, post-compensation and
 * the Excel/XML export. The plate window creates it ({@link MimetasMainWindow#initDataAnalyzer})
 * and shows the pane of {@link #createAnalyzerPane}; every finished measurement is announced by
 * {@link #notifyMeasurement(int)}.
 */
public final class Analyzer {

	/** Compensation of the shown spectra (set by the plate window's compensation switch). */
	public enum CompensationMode {
		None, Compensated, PostCompensated
	}

	/* ---------------- settings shared by all analyzers ---------------- */

	/** Icon of the plot windows opened from the analyzer. */
	static ImageIcon windowIcon = loadIcon("icons/MimetasLogoIcon.png");
	/** Settings the plot windows are initialised with. */
	static AppSettings plotSettings = new AppSettings();
	/** Debug output in the plot windows. */
	static boolean debugEnabled = false;
	/** Electrode area in cm², TEER [Ω·cm²] = Rteer [Ω] · electrodeArea. */
	static double electrodeArea = 0.0072;
	/** Upper frequency in Hz of the points used for the electrode model fit. */
	static double freqCutFitting = 1.0e6;
	/** Frequency in Hz below which the cell layer dominates; lower bound of the TEER fit. */
	static double teerFrequencyConstraint = 10.0;
	/** Cut-off frequency in Hz of the compensation when no other value is given. */
	static double defaultCutoff = 1.0e6;
	/** Spectra of the last transfer function compensation: [0] transfer function, [1] capacitance. */
	static FrequencySpectrum[] transferCache = new FrequencySpectrum[2];
	/** Compensation by the bank transfer functions in the label context menu. */
	static boolean compensationEnabled = false;
	/** The bottom channel of a chip serves as compensation data of the top channel. */
	static boolean useBottomChannelAsCompensation = false;
	/** Keeps the setup panel / bottom panel visible in project mode. */
	static boolean keepPanelVisible = false;
	static boolean keepBottomPanel = false;
	/** Column titles of the Excel export. */
	static String[] labelSet = { "Channel", "Rteer [Ohm]", "Rser [Ohm]", "Ql", "Qpar", "R²", "Est. error", "Rteer noise",
			"MeanRelStd [%]", "MaxRelSd [%]", "MeanStd", "MaxStd" };
	/** Range of the TEER values of the last estimation (colour scale). */
	static double minTeer = 0.0;
	static double maxTeer = 1.0;
	/** Range of the spectrum slider in percent of the frequency points. */
	static final double DEFAULT_RANGE_START = 0.0;
	static final double DEFAULT_RANGE_END = 100.0;
	/** Nominal resistors of the test adapter, repeated along each of its rows. */
	private static final double[] TEST_ADAPTER_RESISTORS = { 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000 };

	/* ---------------- owner and data ---------------- */

	final MainController mainController;
	final MeasurementSetupExperiment experimentSetup;
	/**
	 * Null unless the device view is a MeasurementPanel6. getStage then returns null, and the
	 * progress window gets no icons.
	 */
	MimetasMainWindow mainWindow;
	AbstractMeasurePanel measurementPanel;
	/**
	 * Relative spectrum paths are resolved against this folder. While it is null, nothing is
	 * entered or counted as measured.
	 */
	String dataDir;
	public String dataName;
	String sessionName;
	String exportFilePath;
	String outputPath;
	String spectrumFileName;
	/**
	 * Reference for the hours on the time axis. It is set by the first entered measurement.
	 */
	Date setupSavedTime;
	/** Relative spectrum file per measurement slot and channel, null when not measured. */
	String[][] fileNames;
	/** Spectrum indices {queue, setup, repeat} per measurement slot. */
	int[][] measurementIndices;
	/** Measurement slots of each time point (one repeat of a queue). */
	int[][] timepointMeasurements;
	/** Measured time points and their column in the result matrices. */
	int[] timepoints = new int[0];
	/**
	 * Kept equal to timepoints. Slider position k shows time point timepointIndices[k].
	 */
	int[] timepointIndices = new int[0];
	/** Time points with the channel ids present at each. */
	int[][] timeSeries = new int[0][];
	int[][] previousTimeSeries = new int[0][];
	/** Setup index (within its queue) that measures each channel. */
	int[] channelIds;
	boolean useTimepointIndex = true;
	int channelCount;
	int[][] channelNumbers;
	OrganoPlateSelectionPanelBase organoPlateBoard;
	Device device;
	/** Compensation transfer functions of the contact board (index 0: whole board). */
	RationalTransferFunction[] boards = new RationalTransferFunction[1];
	RationalTransferFunction[] bankTransferFunctions = new RationalTransferFunction[1];
	int[] channelBanks;
	/**
	 * Overwritten by currentTimepoint with the shown time point. It stays -1 until the first
	 * refresh.
	 */
	int selectedBank = -1;
	boolean useBankSettings = false;
	MeasurementSetupExperiment[] postCompSetups;
	FrequencySpectrum[][] postCompSpectra;
	CompensationMode compensationMode = CompensationMode.None;

	/* results [channel][time point] */
	double[][] teerMatrix, qlMatrix, qParMatrix, rSerMatrix, teerValues, rawValues;
	double[][] teerA, teerB, teerC, teerDefault;
	double[] fitFlags, paramA0, paramA1, paramA2, paramB0, paramB1, paramB2;
	/**
	 * Value range the colour sliders select from. In auto colour mode, refresh sets it.
	 */
	double colorMin = 0.0, colorMax = 1.0;
	/**
	 * Spectrum range in percent of the frequency points, taken from the range sliders.
	 */
	double rangeStart = DEFAULT_RANGE_START, rangeEnd = DEFAULT_RANGE_END;
	boolean quickFitActive = true;
	boolean showRawData = false;
	boolean quickTeerView;
	boolean onlyShowQuickTeer;
	boolean measuring;
	boolean running;
	boolean enabled = true;

	/* groups */
	int groupCount = 1;
	int selectedGroup = -1;
	ArrayList<double[][]> groupResults = new ArrayList<>();
	int[][] groupSettings = new int[0][];
	int[][] groupChannelIds = new int[0][];
	int[] channelOverrides;
	boolean newProject = false;
	Vector[][] dataVectors;

	/* setup selection */
	ComboBox<String> timelapseComboBox, measurementComboBox, repeatComboBox;
	boolean repeatDisabled = false;
	int setupIndex = -1;
	int maxSetups;
	Object[] newProjectSetups = new Object[0];
	Object[] setupLists = new Object[0];
	CheckMenuItem showRepeatsMenuItem, cmPreviousProject;

	/* view */
	final DecimalFormat decimalFormat = new DecimalFormat("0.00");
	final DecimalFormat valueFormat = new DecimalFormat("0.###E0");
	AnchorPane rootPane;
	GridSelectionPanel gridSelection;
	Label[] channelLabels;
	/**
	 * Indexed [row][column]. Holds the 1-based channel number, or 0 for an empty cell.
	 */
	int[][] coordsToChannel;
	int[] rowIndices, columnIndices;
	GridSelectionPanel.DragAnchor lastCell;
	ObservableSet<Label> hoverSelection = FXCollections.observableSet();
	BarGraphPanel barGraphPanel;
	ChoiceBox<XYChart> chartChoiceBox;
	ObservableList<XYChart> displayedCharts = FXCollections.observableArrayList();
	VBox chartContainer;
	LineChart<Number, Number> impedanceChart, impedanceSelectedChart, teerTimeChart, teerSelectedTimeChart,
			teerAveragedTimeChart, cellCapacitanceChart, cellFrequencyChart;
	Slider lowerSlider, upperSlider, colorMinSlider, colorMaxSlider, timeSlider;
	int sliderMax;
	CheckBox fullRangeCheckBox, autoColorCheckBox;
	RadioButton teerRadioA, teerRadioB, teerRadioC;
	ToggleGroup parameterTable;
	ToggleSwitch stackedSwitch;
	TextField inputField;
	Label statusLabel;
	String idleText = "Ready";
	public Button showResultsButton;
	TreeView dataTree;
	Node controlPanel, bottomPanel, setupPanel;
	Stage progressWindow;
	/**
	 * currentState is idleState or the task that is running.
	 */
	Object currentState, idleState = "idle";
	Task<?> analysisTask;
	Label[] labelsTemperature;
	Label lbStartTime, lbEndTime;
	/** Columns of the temperature log: time point and seven sensors. */
	static int temperatureColumns = 8;
	int temperatureOptions = temperatureColumns;

	/**
	 * @param mainController the program's controller
	 * @param experimentSetup the experiment whose data is analysed
	 * @param onlyQuickTeer only the quick TEER values are shown (no fine fit)
	 */
	public Analyzer(MainController mainController, MeasurementSetupExperiment experimentSetup, boolean onlyQuickTeer) {
		this.mainController = mainController;
		this.experimentSetup = experimentSetup;
		this.onlyShowQuickTeer = onlyQuickTeer;
		this.quickFitActive = true;
		this.currentState = idleState;
		if (mainController != null && mainController.getMainWindow() != null) {
			// The measurement panel is read once here. A later change in the main window is not
			// followed.
			measurementPanel = mainController.getMainWindow().getDeviceView();
			if (measurementPanel instanceof MeasurementPanel6) {
				mainWindow = ((MeasurementPanel6) measurementPanel).getMeasurementWindow();
			}
		}
		if (experimentSetup != null && experimentSetup.getTimeStampPath() != null) {
			// Prefers the experiment's time-stamped folder, then the first save directory. With
			// neither, dataDir stays null.
			dataDir = experimentSetup.getTimeStampPath();
		} else if (mainController != null) {
			dataDir = mainController.getSaveDirectories()[0];
		}
	}

	private static ImageIcon loadIcon(String path) {
		java.net.URL url = Analyzer.class.getResource("/de/dalrero/javagui/" + path);
		// A missing resource gives an empty icon whose image is null. startTask checks for that
		// before using it.
		return url == null ? new ImageIcon() : new ImageIcon(url);
	}

	/* ================= pane ================= */

	/**
	 * Builds the analyzer's pane.
	 *
	 * @param measLabels label of every measurement slot
	 * @param dataFileNames relative spectrum file per slot and channel (filled as data arrives)
	 * @param measurementTabIndices slots of every queue and setup, one per repeat
	 * @param settings the program's settings (plot windows)
	 * @param appInfo the program's version line
	 * @param experiment the experiment
	 * @param experimentIndex index of the experiment
	 * @param setupCollectionIndex index of the setup collection of the plate
	 * @param plateIndex index of the plate
	 * @param hardware the connected device, null without one
	 * @return the pane
	 */
	public final AnchorPane createAnalyzerPane(String[] measLabels, String[][] dataFileNames,
			Vector<Integer>[][] measurementTabIndices, AppSettings settings, String appInfo,
			MeasurementSetupExperiment experiment, int experimentIndex, int setupCollectionIndex, int plateIndex,
			Device hardware) {
		// plotSettings is static, so non-null settings here apply to every analyzer. Null keeps
		// the current ones.
		if (settings != null) plotSettings = settings;
		this.device = hardware;
		this.fileNames = dataFileNames;
		// The channel count comes from slot 0, so every slot row must be as long. No slots means
		// no channels.
		this.channelCount = dataFileNames.length > 0 ? dataFileNames[0].length : 0;
		MeasurementSetupCollection collection = experiment.getPlate(experimentIndex).getSetup(setupCollectionIndex);
		// buildIndices must run first: allocateResults sizes the result matrices by the time
		// points it builds.
		buildIndices(measLabels.length, measurementTabIndices, collection);
		allocateResults();
		if (organoPlateBoard == null) organoPlateBoard = getContactBoardPanel();

		// channel grid
		gridSelection = new GridSelectionPanel();
		// A fresh set is installed first, so the listener below sits on the set that is actually
		// used.
		gridSelection.setSelectedLabels(FXCollections.observableSet());
		// the charts of the selected channels follow the selection (made on the FX thread)
		gridSelection.getSelectedLabels().addListener((SetChangeListener<Label>) change -> updateCharts());
		int[] xCoord = new int[channelCount], yCoord = new int[channelCount];
		int columns = 1, rows = 1;
		for (int i = 0; i < channelCount; i++) {
			// boards without fixed positions (channelX 0) are laid out in columns of 11
			xCoord[i] = organoPlateBoard != null && organoPlateBoard.channelX(i) > 0 ? organoPlateBoard.channelX(i) : i / 11 + 1;
			yCoord[i] = organoPlateBoard != null && organoPlateBoard.channelY(i) > 0 ? organoPlateBoard.channelY(i) : i % 11 + 1;
			// Channel index 25 without a fixed position lands in column 25 / 11 + 1 = 3 and row 25
			// % 11 + 1 = 4, which is cell D3.
			columns = Math.max(columns, xCoord[i]);
			rows = Math.max(rows, yCoord[i]);
		}
		// Sized by the largest coordinates. When two channels share a cell, coordsToChannel holds
		// the later one.
		coordsToChannel = new int[rows][columns];
		rowIndices = new int[channelCount];
		columnIndices = new int[channelCount];
		for (int i = 0; i < channelCount; i++) {
			// Stored 1-based so that 0 can mark an empty cell.
			coordsToChannel[yCoord[i] - 1][xCoord[i] - 1] = i + 1;
			rowIndices[i] = yCoord[i];
			columnIndices[i] = xCoord[i];
		}
		String[] xLabels = new String[columns], yLabels = new String[rows];
		for (int i = 0; i < columns; i++) xLabels[i] = String.valueOf(i + 1);
		// Rows are lettered A to Z and then wrap, so row 27 is labelled A again.
		for (int i = 0; i < rows; i++) yLabels[i] = String.valueOf((char) ('A' + i % 26));
		gridSelection.setXLabels(xLabels);
		gridSelection.setYLabels(yLabels);
		// This name also heads each channel's folder in spectrumPath, so it must match the folders
		// on disk.
		gridSelection.setContactBoardName(organoPlateBoard != null ? organoPlateBoard.toString() : "ORGANO PLATE TESTADAPTER");
		gridSelection.setCoordsToChannel(coordsToChannel);
		GridPane grid = gridSelection.buildGrid(organoPlateBoard, channelCount, xCoord, yCoord, contactBoardType(organoPlateBoard));
		lastCell = gridSelection.getLastCell();
		channelLabels = gridSelection.getLabels();
		for (int i = 0; i < channelLabels.length; i++) {
			// The index is the 0-based channel. refreshResults installs the same handlers again
			// after the noise view has replaced them.
			channelLabels[i].setOnMouseClicked(new LabelClickHandler(this, channelLabels[i], i));
			channelLabels[i].setMaxWidth(Double.MAX_VALUE);
		}

		// menus
		MenuBar menuBar = new MenuBar();
		Menu mView = new Menu("View");
		CheckMenuItem cmImpedance = new CheckMenuItem("Impedance spectrum");
		cmImpedance.setOnAction(new ImpedanceChartToggleHandler(this, cmImpedance));
		CheckMenuItem cmImpedanceSelected = new CheckMenuItem("Impedance spectrum (selected)");
		cmImpedanceSelected.setOnAction(new SelectedImpedanceChartToggleHandler(this, cmImpedanceSelected));
		CheckMenuItem cmLineChartTEER = new CheckMenuItem("Time curve of TEER");
		cmLineChartTEER.setOnAction(new TeerTimeChartToggleHandler(this, cmLineChartTEER));
		CheckMenuItem cmLineChartTEERAverage = new CheckMenuItem("Time curve of averaged TEER");
		cmLineChartTEERAverage.setOnAction(new LineChartToggleHandler(this, cmLineChartTEERAverage));
		CheckMenuItem cmCapacitance = new CheckMenuItem("Cell capacitance");
		cmCapacitance.setOnAction(new CellCapacitanceChartToggleHandler(this, cmCapacitance));
		CheckMenuItem cmFrequency = new CheckMenuItem("Cell characteristic frequency");
		cmFrequency.setOnAction(new CellFrequencyChartToggleHandler(this, cmFrequency));
		CheckMenuItem cmStacked = new CheckMenuItem("Averaged TEER (groups)");
		cmStacked.setOnAction(new StackedBarChartToggleHandler(this, cmStacked));
		mView.getItems().addAll(cmImpedance, cmImpedanceSelected, cmLineChartTEER, cmLineChartTEERAverage, cmCapacitance,
				cmFrequency, cmStacked);
		Menu mProject = new Menu("Project");
		showRepeatsMenuItem = new CheckMenuItem("Show repeats");
		cmPreviousProject = new CheckMenuItem("Previous project");
		CheckMenuItem cmNewProject = new CheckMenuItem("New project");
		showRepeatsMenuItem.setOnAction(new RepeatsToggleHandler(this, cmNewProject));
		cmNewProject.setOnAction(new NewProjectToggleHandler(this, cmNewProject));
		mProject.getItems().addAll(showRepeatsMenuItem, cmNewProject, cmPreviousProject);
		Menu mAnalysis = new Menu("Analysis");
		RadioMenuItem miNyquist = new RadioMenuItem("Nyquist plot");
		RadioMenuItem miBode = new RadioMenuItem("Bode plot");
		RadioMenuItem miBar = new RadioMenuItem("Bar chart");
		RadioMenuItem miBatch = new RadioMenuItem("Batch TEER logging");
		MenuItem miPostComp = new MenuItem("Post compensation...");
		miPostComp.setOnAction(e -> FxGui.runLater(new PostCompensationDialog(this, miNyquist, miBode, miBar, miBatch, channelCount)));
		MenuItem miEstimate = new MenuItem("Estimate TEER");
		miEstimate.setOnAction(e -> refreshResults());
		MenuItem miNoise = new MenuItem("Noise analysis");
		MenuItem miExport = new MenuItem("Export...");
		MenuItem miGroup = new MenuItem("Group selected channels");
		miGroup.setOnAction(e -> groupSelection(true));
		mAnalysis.getItems().addAll(miEstimate, miNoise, miGroup, miExport, miPostComp, miNyquist, miBode, miBar, miBatch);
		menuBar.getMenus().addAll(mView, mProject, mAnalysis);

		// setup selection
		ArrayList<ArrayList<MeasurementSetup2>> sequences = collection.getSetupSequences();
		ArrayList<Object> setupList = new ArrayList<>(sequences);
		ArrayList<Object> repeatList = new ArrayList<>(collection.getQueues());
		ObservableList<String> queueItems = FXCollections.observableArrayList();
		for (int i = 0; i < sequences.size(); i++) queueItems.add("Timelapse " + (i + 1));
		ObservableList<String> setupItems = FXCollections.observableArrayList();
		ObservableList<String> repeatItems = FXCollections.observableArrayList();
		timelapseComboBox = new ComboBox<>(queueItems);
		measurementComboBox = new ComboBox<>(setupItems);
		repeatComboBox = new ComboBox<>(repeatItems);
		setupLists = setupList.toArray();
		// Only the first sequence's setups are offered for a new project. There are none when
		// there are no sequences.
		newProjectSetups = sequences.isEmpty() ? new Object[0] : sequences.get(0).toArray();
		// maxSetups counts the sequences, not the setups inside them.
		maxSetups = setupLists.length;
		timelapseComboBox.valueProperty().addListener(new TimelapseSelectionListener(this, setupList, repeatList, setupItems, repeatItems, collection));
		measurementComboBox.valueProperty().addListener(new SequenceRepeatListener(this, collection));
		repeatComboBox.valueProperty().addListener(new SequenceRepeatListener(this, collection));
		measurementComboBox.getSelectionModel().selectedIndexProperty().addListener(new SequenceIndexListener(this));
		showResultsButton = new Button("Show results");
		showResultsButton.setOnAction(e -> refreshResults());
		statusLabel = new Label(idleText);
		HBox setupBar = new HBox(5, new Label("Timelapse"), timelapseComboBox, new Label("Measurement"), measurementComboBox,
				new Label("Repeat"), repeatComboBox, showResultsButton, statusLabel);
		setupBar.setPadding(new Insets(3));
		setupPanel = setupBar;

		// charts
		barGraphPanel = new BarGraphPanel(this);
		// The accessible text is the chart's name in the choice box converter below, so every
		// chart put in displayedCharts needs one.
		barGraphPanel.getBarChart().setAccessibleText("TEER (selected)");
		barGraphPanel.getStackedBarChart().setAccessibleText("Averaged TEER (groups)");
		// the groups' average and standard deviation bars
		barGraphPanel.getStackedBarChart().getData().addAll(new XYChart.Series<>(), new XYChart.Series<>());
		// the selected channels' bars
		barGraphPanel.getBarChart().getData().add(new XYChart.Series<>());
		impedanceChart = createLineChart("Impedance spectrum", "f [Hz]", "|Z| [\u2126]");
		impedanceSelectedChart = createLineChart("Impedance spectrum (selected)", "f [Hz]", "|Z| [\u2126]");
		teerTimeChart = createLineChart("Time curve of TEER", "t [h]", "TEER [\u2126\u00b7cm\u00b2]");
		teerSelectedTimeChart = createLineChart("Time curve of TEER (selected)", "t [h]", "TEER [\u2126\u00b7cm\u00b2]");
		teerAveragedTimeChart = createLineChart("Time curve of averaged TEER", "t [h]", "TEER [\u2126\u00b7cm\u00b2]");
		cellCapacitanceChart = createLineChart("Cell capacitance", "t [h]", "Ql");
		cellFrequencyChart = createLineChart("Cell characteristic frequency", "t [h]", "f [Hz]");
		displayedCharts.add(barGraphPanel.getBarChart());
		// chooses the shown chart among the displayed ones by name; ChartSwapListener puts it below
		chartChoiceBox = new ChoiceBox<>(displayedCharts);
		chartChoiceBox.setConverter(new StringConverter<XYChart>() {
			@Override
			public String toString(XYChart chart) {
				return chart == null ? "" : chart.getAccessibleText();
			}

			@Override
			public XYChart fromString(String name) {
				return null;
			}
		});
		Label chartTitle = new Label("TEER (Selected)");
		chartContainer = new VBox(5, chartTitle, chartChoiceBox);
		chartChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChartSwapListener(this, chartTitle));
		// The chart is selected after the listener is added, so ChartSwapListener also sees the
		// first chart.
		chartChoiceBox.getSelectionModel().select(barGraphPanel.getBarChart());

		// group tree
		dataTree = new TreeView<>(new TreeItem<Object>("Groups"));
		dataTree.setShowRoot(true);
		dataTree.getRoot().setExpanded(true);
		dataTree.getSelectionModel().selectedItemProperty().addListener(new TreeSelectionLogger(this));
		// Only changes to the root's direct children reach this listener, not changes deeper in
		// the tree.
		dataTree.getRoot().getChildren().addListener(new TreeRemovalLogger(this));
		dataTree.setOnMouseClicked(new TreeDoubleClickHandler(this, dataTree));
		dataTree.setOnKeyPressed(new DeleteKeyHandler(this, dataTree));
		stackedSwitch = new ToggleSwitch();
		controlPanel = new VBox(5, new Label("Groups"), dataTree, new HBox(5, new Label("Bars"), stackedSwitch));

		// bottom: spectrum range, colour range, time point, TEER source, fit mode
		boolean[] updating = { false };
		// The sliders run from 0 to 100 percent. The one-element array is a flag that both range
		// listeners share, which a plain local boolean could not be.
		lowerSlider = new Slider(0, 100, DEFAULT_RANGE_START);
		upperSlider = new Slider(0, 100, DEFAULT_RANGE_END);
		lowerSlider.valueProperty().addListener(new RangeSliderListener(this, updating, 1.0));
		upperSlider.valueProperty().addListener(new RangeSliderListener(this, updating, 1.0));
		fullRangeCheckBox = new CheckBox("Full range");
		fullRangeCheckBox.selectedProperty().addListener(new FullRangeCheckListener(this));
		colorMinSlider = new Slider(0, 100, 0);
		colorMaxSlider = new Slider(0, 100, 100);
		// Moving either colour slider redraws labels and charts at once. No refit runs.
		colorMinSlider.valueProperty().addListener((o, a, b) -> refresh());
		colorMaxSlider.valueProperty().addListener((o, a, b) -> refresh());
		autoColorCheckBox = new CheckBox("Auto colour");
		autoColorCheckBox.setSelected(true);
		// Max 1 is only a start value. notifyMeasurement sets it to the number of measured time
		// points minus one.
		timeSlider = new Slider(0, 1, 0);
		timeSlider.setMajorTickUnit(1);
		timeSlider.setSnapToTicks(true);
		timeSlider.valueProperty().addListener((o, a, b) -> setTimepoint(b.intValue()));
		ToggleGroup tgTeer = new ToggleGroup();
		teerRadioA = new RadioButton("Rteer");
		teerRadioB = new RadioButton("Quick TEER");
		teerRadioC = new RadioButton("|Z| at fmin");
		RadioButton teerRadioDefault = new RadioButton("TEER");
		for (RadioButton rb : new RadioButton[] { teerRadioDefault, teerRadioA, teerRadioB, teerRadioC }) {
			rb.setToggleGroup(tgTeer);
			rb.setOnAction(e -> refresh());
		}
		// TEER (teerDefault) is the source until another radio button is chosen. shownValue falls
		// back to it.
		teerRadioDefault.setSelected(true);
		parameterTable = tgTeer;
		ToggleSwitch fitSwitch = new ToggleSwitch();
		Label quickFitLabel = new Label("Quick fit"), fineFitLabel = new Label("Fine fit");
		fitSwitch.switchedOnProperty().addListener(new FitModeSwitchListener(this, quickFitLabel, fineFitLabel));
		// With only quick TEER, the fit mode can't be switched.
		fitSwitch.setDisable(onlyShowQuickTeer);
		inputField = new TextField();
		inputField.setPromptText("Data name");
		inputField.focusedProperty().addListener(new InputFieldFocusListener(this));

		// noise statistics of the selected measurement slots
		ToggleGroup tgNoise = new ToggleGroup();
		// These arrays are shared with NoiseAnalysisTask and the label updaters. Before any
		// analysis they hold 0.0, so AbsDev then shows 0.00Ω.
		double[] meanRelStd = new double[channelCount], maxRelStd = new double[channelCount],
				absDev = new double[channelCount], phaseSd = new double[channelCount];
		double[] limits = new double[channelCount];
		// A limit of 2.0 for every channel, used by the MaxRelStd and PhaseSd colouring.
		Arrays.fill(limits, 2.0);
		Vector<Integer> channelOrder = new Vector<>();
		// The order starts as the identity, so values[i] belongs to channel i.
		for (int i = 0; i < channelCount; i++) channelOrder.add(i);
		RadioButton rbMeanRel = new RadioButton("MeanRelStd");
		RadioButton rbMaxRel = new RadioButton("MaxRelStd");
		RadioButton rbAbsDev = new RadioButton("AbsDev");
		RadioButton rbPhase = new RadioButton("PhaseSd");
		// noiseSlot() is read when the button is pressed, so it gives the first measured slot at
		// that moment.
		rbMeanRel.setOnAction(e -> FxGui.runLater(new MeanRelStdLabelUpdater(this, channelLabels, noiseSlot(), meanRelStd, channelOrder)));
		rbMaxRel.setOnAction(e -> FxGui.runLater(new MaxRelStdLabelUpdater(this, channelLabels, noiseSlot(), maxRelStd, channelOrder, limits)));
		rbAbsDev.setOnAction(e -> FxGui.runLater(new AbsDevLabelUpdater(this, channelLabels, noiseSlot(), absDev, channelOrder)));
		rbPhase.setOnAction(e -> FxGui.runLater(new PhaseSdLabelUpdater(this, channelLabels, noiseSlot(), phaseSd, channelOrder, limits)));
		for (RadioButton rb : new RadioButton[] { rbMeanRel, rbMaxRel, rbAbsDev, rbPhase }) rb.setToggleGroup(tgNoise);
		rbMeanRel.setSelected(true);
		miNoise.setOnAction(e -> {
			List<Integer> slots = measuredSlots();
			// Noise statistics need at least two measured slots. With fewer, only the message is
			// shown.
			if (slots.size() < 2) {
				FxGui.runLater(new MoreDataRequiredMessage(this));
				return;
			}
			// Starts at the first measured slot and covers all of them, in slot order.
			NoiseAnalysisTask noise = new NoiseAnalysisTask(this, slots.get(0), slots.size(), slots, compensationMode != CompensationMode.None,
					false, defaultCutoff, 0.0, 0.0, meanRelStd, channelOrder, maxRelStd, absDev, phaseSd, tgNoise,
					experimentSetup, dataName != null ? dataName : "Noise", 28);
			startTask(noise);
			// in the noise view a click on a channel plots its spectra of these slots
			for (Label l : channelLabels) {
				l.setOnMouseClicked(new CompensatedNoisePlotHandler(this, slots.size(), slots, compensationMode != CompensationMode.None, false, defaultCutoff, 0.0, 0.0));
			}
		});
		// Export also takes the measured slots at click time, not those of the last noise
		// analysis.
		miExport.setOnAction(e -> FxGui.runLater(new NoiseExportRunnable(this, getStage(), experimentSetup, measuredSlots(), channelOrder,
				dataName != null ? dataName : "Analysis", defaultCutoff, compensationMode != CompensationMode.None, false, 28, 0.0,
				meanRelStd, maxRelStd, absDev, phaseSd)));

		HBox rangeBox = new HBox(5, new Label("Range"), lowerSlider, upperSlider, fullRangeCheckBox, new Label("Colour"),
				colorMinSlider, colorMaxSlider, autoColorCheckBox);
		HBox sourceBox = new HBox(5, new Label("Time point"), timeSlider, teerRadioDefault, teerRadioA, teerRadioB, teerRadioC,
				quickFitLabel, fitSwitch, fineFitLabel, inputField);
		HBox noiseBox = new HBox(5, new Label("Noise"), rbMeanRel, rbMaxRel, rbAbsDev, rbPhase);
		bottomPanel = new VBox(3, rangeBox, sourceBox, noiseBox);
		((VBox) bottomPanel).setPadding(new Insets(3));

		SplitPane center = new SplitPane(controlPanel, grid, chartContainer);
		center.setOrientation(Orientation.HORIZONTAL);
		// Dividers sit at 15 % and 60 % of the width: groups, grid, charts.
		center.setDividerPositions(0.15, 0.6);
		VBox.setVgrow(chartContainer, Priority.ALWAYS);
		BorderPane border = new BorderPane(center, new VBox(menuBar, setupBar), null, bottomPanel, null);
		rootPane = new AnchorPane(border);
		AnchorPane.setTopAnchor(border, 0.0);
		AnchorPane.setBottomAnchor(border, 0.0);
		AnchorPane.setLeftAnchor(border, 0.0);
		AnchorPane.setRightAnchor(border, 0.0);
		rootPane.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			// Each added label fires the selection listener, which redraws the charts.
			if (GridSelectionPanel.SELECT_ALL_KEYS.match(e)) gridSelection.getSelectedLabels().addAll(Arrays.asList(channelLabels));
		});
		// Choosing the first timelapse fires its listener once, after all controls exist.
		if (!queueItems.isEmpty()) timelapseComboBox.getSelectionModel().select(0);
		// Slots whose files already exist, as in a reopened experiment, are entered now. This
		// comes last so the time slider exists for notifyMeasurement to update.
		for (int m = 0; m < fileNames.length; m++) {
			if (isMeasured(m)) notifyMeasurement(m);
		}
		return rootPane;
	}

	private static LineChart<Number, Number> createLineChart(String name, String xLabel, String yLabel) {
		NumberAxis x = new NumberAxis();
		NumberAxis y = new NumberAxis();
		x.setLabel(xLabel);
		y.setLabel(yLabel);
		// The axes follow the data instead of reaching down to 0, so curves far from zero use the
		// full height.
		x.setForceZeroInRange(false);
		y.setForceZeroInRange(false);
		LineChart<Number, Number> chart = new LineChart<>(x, y);
		chart.setAccessibleText(name);
		// Animation is off because the charts are cleared and refilled on every refresh.
		chart.setAnimated(false);
		chart.setCreateSymbols(true);
		return chart;
	}

	private static ContactBoardType contactBoardType(OrganoPlateSelectionPanelBase panel) {
		if (panel instanceof OrganoPlate3LaneContactBoard1704SelectionPanelFx) return ContactBoardType.ORGANO_PLATE3LANE1704;
		if (panel instanceof OrganoPlate3LaneContactBoard6405SelectionPanelFx) return ContactBoardType.ORGANO_PLATE3LANE6405;
		if (panel instanceof OrganoPlateUniflow3Lane32CombinedSelectionPanelFx) return ContactBoardType.ORGANO_PLATE_UNIFLOW3LANE32COMBINED;
		if (panel instanceof OrganoPlateUniflow1ContactBoard2307SelectionPanelFx) return ContactBoardType.ORGANO_PLATE_UNIFLOW1_2307;
		if (panel instanceof OrganoPlateUniflow3PO2405SelectionPanelFx) return ContactBoardType.ORGANO_PLATE_UNIFLOW3PO_2405;
		// instanceof is false for null, so null reaches this check. Any other board falls through
		// to the 2-lane type.
		if (panel == null) return ContactBoardType.ORGANO_PLATE_TEST_ADAPTER;
		return ContactBoardType.ORGANO_PLATE2LANE1701;
	}

	/** Spectrum indices of every slot, its time point, and the setup measuring each channel. */
	private void buildIndices(int slotCount, Vector<Integer>[][] slotsByQueue, MeasurementSetupCollection collection) {
		measurementIndices = new int[slotCount][];
		ArrayList<int[]> points = new ArrayList<>();
		for (int q = 0; q < slotsByQueue.length; q++) {
			// The repeat count comes from the first setup's vector. Every setup of a queue needs
			// at least that many entries, or get(r) throws.
			int repeats = slotsByQueue[q].length == 0 ? 0 : slotsByQueue[q][0].size();
			for (int r = 0; r < repeats; r++) {
				int[] slots = new int[slotsByQueue[q].length];
				for (int s = 0; s < slotsByQueue[q].length; s++) {
					int slot = slotsByQueue[q][s].get(r);
					// Slots not listed here keep a null entry, and isMeasured treats them as
					// unmeasured.
					measurementIndices[slot] = new int[] { q, s, r };
					slots[s] = slot;
				}
				// One time point per queue and repeat, queue by queue. Queues with 3 and 2 repeats
				// give time points 0-2 and 3-4.
				points.add(slots);
			}
		}
		timepointMeasurements = points.toArray(new int[0][]);
		// All zero, so spectrumPath adds no setup offset until channelIds is changed.
		channelIds = new int[channelCount];
		channelNumbers = new int[slotCount][channelCount];
		for (int m = 0; m < slotCount; m++) {
			for (int c = 0; c < channelCount; c++) channelNumbers[m][c] = c + 1;
		}
	}

	private void allocateResults() {
		// At least one column, so [channel][0] exists before any time point is known.
		int tp = Math.max(1, timepointMeasurements.length);
		teerMatrix = new double[channelCount][tp];
		qlMatrix = new double[channelCount][tp];
		qParMatrix = new double[channelCount][tp];
		rSerMatrix = new double[channelCount][tp];
		teerValues = new double[channelCount][tp];
		rawValues = new double[channelCount][tp];
		teerA = new double[channelCount][tp];
		teerB = new double[channelCount][tp];
		teerC = new double[channelCount][tp];
		teerDefault = new double[channelCount][tp];
		for (double[][] m : new double[][][] { teerMatrix, teerA, teerB, teerC, teerDefault, rawValues }) {
			// -1 marks "no data": labels then show No Data and the charts skip the value. Ql, Qpar
			// and Rser stay 0, and the charts skip values of 0 or below.
			for (double[] row : m) Arrays.fill(row, -1);
		}
		fitFlags = new double[channelCount];
		paramA0 = new double[channelCount];
		paramA1 = new double[channelCount];
		paramA2 = new double[channelCount];
		paramB0 = new double[channelCount];
		paramB1 = new double[channelCount];
		paramB2 = new double[channelCount];
		channelBanks = new int[channelCount];
		channelOverrides = new int[channelCount];
		dataVectors = new Vector[1][1];
		dataVectors[0][0] = new Vector<>();
	}

	/* ================= data ================= */

	/** Channel folder name: the caption of the contact board, or the 1-based channel number. */
	final String channelName(int channelIndex) {
		if (organoPlateBoard != null) return organoPlateBoard.channelLabel(channelIndex);
		return String.valueOf(channelIndex + 1);
	}

	/** Label of a channel group (the tree shows "Group n"). */
	final String groupLabel(int groupIndex) {
		return "Group " + (groupIndex + 1);
	}

	/** Relative path of the spectrum of a slot and channel (the file need not exist yet). */
	private String spectrumPath(int slot, int channel) {
		// Cloned so that the channel's setup offset doesn't change measurementIndices.
		int[] indices = measurementIndices[slot].clone();
		// For example, indices {0, 2, 1} with channelIds[c] = 3 name setup 5 of queue 0, repeat 1.
		if (useTimepointIndex) indices[1] = indices[1] + channelIds[channel];
		String folder = gridSelection.getContactBoardName() + " " + channelName(channel) + File.separator;
		// The file name comes from MeasurementSetupCollection, given the indices and the absolute
		// folder.
		return folder + MeasurementSetupCollection.getSpectrumFileName(indices, dataDir + File.separator + folder);
	}

	private boolean isMeasured(int slot) {
		if (dataDir == null || measurementIndices[slot] == null) return false;
		for (int c = 0; c < channelCount; c++) {
			// One existing channel file marks the whole slot as measured.
			if (new File(dataDir + File.separator + spectrumPath(slot, c)).exists()) return true;
		}
		return false;
	}

	private List<Integer> measuredSlots() {
		List<Integer> slots = new ArrayList<>();
		for (int m = 0; m < fileNames.length; m++) {
			for (int c = 0; c < channelCount; c++) {
				if (fileNames[m][c] != null) {
					// break adds each slot only once, however many channels have files.
					slots.add(m);
					break;
				}
			}
		}
		return slots;
	}

	private int noiseSlot() {
		List<Integer> slots = measuredSlots();
		// Returns 0 when nothing is measured yet.
		return slots.isEmpty() ? 0 : slots.get(0);
	}

	private int timepointOf(int slot) {
		for (int t = 0; t < timepointMeasurements.length; t++) {
			for (int s : timepointMeasurements[t]) if (s == slot) return t;
		}
		// A slot in no time point maps to 0, so its results land in the first column.
		return 0;
	}

	/**
	 * A measurement slot has finished: its spectrum files are entered, the channels are fitted and
	 * the labels refreshed.
	 */
	public final void notifyMeasurement(int measNo) {
		// the run's folder is known once its measurement has started
		if (experimentSetup != null && experimentSetup.getTimeStampPath() != null) dataDir = experimentSetup.getTimeStampPath();
		// Out-of-range slots and a missing folder are ignored without a message.
		if (fileNames == null || measNo < 0 || measNo >= fileNames.length || dataDir == null) return;
		// The first entered measurement sets the zero of the time axis. Spectra dated earlier get
		// negative hours.
		if (setupSavedTime == null) setupSavedTime = new Date();
		for (int c = 0; c < channelCount; c++) {
			String rel = spectrumPath(measNo, c);
			// Only existing files are entered. Once made, an entry is not cleared here.
			if (new File(dataDir + File.separator + rel).exists()) fileNames[measNo][c] = rel;
		}
		int tp = timepointOf(measNo);
		ArrayList<Integer> points = new ArrayList<>();
		for (int t = 0; t < timepointMeasurements.length; t++) {
			for (int s : timepointMeasurements[t]) {
				if (fileNames[s][0] != null || isAnyFile(s)) {
					points.add(t);
					break;
				}
			}
		}
		// Ascending indices of the time points that have at least one file.
		timepoints = points.stream().mapToInt(Integer::intValue).toArray();
		timepointIndices = timepoints.clone();
		timeSeries = new int[timepoints.length][];
		for (int k = 0; k < timepoints.length; k++) {
			timeSeries[k] = new int[channelCount];
			for (int c = 0; c < channelCount; c++) timeSeries[k][c] = c + 1;
		}
		// Only the given slot is evaluated, for every channel, on the calling thread.
		for (int c = 0; c < channelCount; c++) evaluateChannel(c, tp, measNo);
		if (timeSlider != null) {
			// FX controls are changed only on the FX thread, hence runLater.
			FxGui.runLater(() -> {
				sliderMax = Math.max(0, timepoints.length - 1);
				timeSlider.setMax(sliderMax);
				// The slider jumps to the new slot's time point. With timepoints {0, 2, 3} and tp
				// 2, that is position 1.
				timeSlider.setValue(timepoints.length == 0 ? 0 : indexOfTimepoint(tp));
				refresh();
			});
		}
	}

	private boolean isAnyFile(int slot) {
		for (int c = 0; c < channelCount; c++) if (fileNames[slot][c] != null) return true;
		return false;
	}

	private int indexOfTimepoint(int tp) {
		for (int k = 0; k < timepoints.length; k++) if (timepoints[k] == tp) return k;
		return 0;
	}

	/** Reads the spectrum of a channel, fits the electrode model and stores the results at tp. */
	private void evaluateChannel(int c, int tp, int slot) {
		// A channel without a file keeps its earlier results.
		if (fileNames[slot][c] == null) return;
		try {
			// Only the first spectrum in the file is used. Post-compensation runs before the
			// transfer function compensation.
			FrequencySpectrum spec = postCompensate(FrequencySpectrum.readSpectra(dataDir + File.separator + fileNames[slot][c])[0], c);
			// boards[0] is divided out in Compensated and PostCompensated mode alike.
			spec = compensateSpectrum(spec, defaultCutoff, compensationMode == CompensationMode.None ? null : boards[0]);
			Complex[] z = spec.phasors;
			double[] f = spec.getFrequencies();
			// |Z| at the first point, which is the lowest frequency when the points ascend, as
			// compensateSpectrum expects.
			rawValues[c][tp] = z[0].getAbs();
			// Quick TEER is |Z| at the first point minus |Z| at the last, never below 0. 1500 Ω
			// and 200 Ω give 1300 Ω.
			teerB[c][tp] = Math.max(0.0, z[0].getAbs() - z[z.length - 1].getAbs());
			// Hours since setupSavedTime, at 3600000 ms each: 90 minutes later gives 1.5. Without
			// a date, the time point index is used.
			teerValues[c][tp] = spec.date != null ? (spec.date.getTime() - setupSavedTime.getTime()) / 3600000.0 : tp;
			// Quick fit leaves Ql, Qpar, Rser and the R² of earlier fine fits in place.
			if (onlyShowQuickTeer || quickFitActive) {
				teerA[c][tp] = teerB[c][tp];
			} else {
				Object[] fit = fitSpectrum(spec, freqCutFitting, null);
				ElectrodeModel model = (ElectrodeModel) fit[0];
				teerA[c][tp] = model.getRteer();
				// Ql per cm²: the fitted value divided by the 0.0072 cm² area.
				qlMatrix[c][tp] = model.getQl() / electrodeArea;
				qParMatrix[c][tp] = model.getQpar();
				rSerMatrix[c][tp] = model.getRser();
				// One R² per channel, overwritten by every fitted slot.
				fitFlags[c] = model.getRSquared();
			}
			teerC[c][tp] = z[0].getAbs();
			// TEER in Ω·cm²: 1300 Ω × 0.0072 cm² = 9.36 Ω·cm².
			teerMatrix[c][tp] = teerA[c][tp] * electrodeArea;
			teerDefault[c][tp] = teerMatrix[c][tp];
			paramA0[c] = f[0];
			paramA1[c] = f[f.length - 1];
			// First frequency, last frequency and point count per channel. Each evaluated slot
			// overwrites them.
			paramA2[c] = f.length;
		} catch (Exception e) {
			// A failing file is logged and skipped. The cell keeps what it had, and the other
			// channels go on.
			MathDspUtils.printTimestamped("Analyzer: could not evaluate " + fileNames[slot][c] + ": " + e);
		}
	}

	/* ================= spectra ================= */

	/**
	 * Removes the board's transfer function from a spectrum and drops the points above the cut-off.
	 *
	 * @param spec the measured spectrum
	 * @param cutOffFrequency highest frequency that is kept
	 * @param transferFunction transfer function of the contact board, null for none
	 */
	final FrequencySpectrum compensateSpectrum(FrequencySpectrum spec, double cutOffFrequency, RationalTransferFunction transferFunction) {
		double[] f = spec.getFrequencies();
		// Counts the leading points at or below the cut-off, so the frequencies must ascend.
		int n = 0;
		while (n < f.length && f[n] <= cutOffFrequency) n++;
		// With no point kept (n 0) or every point kept, the whole spectrum is copied. With 40 of
		// 50 points at or below 1 MHz, points 0 to 39 remain.
		FrequencySpectrum out = n == 0 || n == f.length ? spec.copy() : spec.subSpectrum(0, n - 1);
		// The transfer function is evaluated at the kept frequencies only.
		if (transferFunction != null) out = out.divide(new FrequencySpectrum(transferFunction, out.getFrequencies()));
		// The date is carried over for the time axis.
		out.date = spec.date;
		return out;
	}

	/**
	 * Subtracts the mean of a channel's post-compensation spectra (the chosen measurements of
	 * {@link PostCompensationDialog}, e.g. of the chip without cells) from its spectrum.
	 */
	final FrequencySpectrum postCompensate(FrequencySpectrum spec, int channel) {
		// With nothing to compensate with, spec itself is returned, not a copy.
		if (postCompSpectra == null) return spec;
		// Unset entries are dropped, so the mean covers only the chosen measurements.
		FrequencySpectrum[] comp = Arrays.stream(postCompSpectra[channel]).filter(s -> s != null).toArray(FrequencySpectrum[]::new);
		if (comp.length == 0) return spec;
		FrequencySpectrum out = spec.copy();
		out.phasors = FrequencySpectrum.average(comp).subtract(spec).phasors;
		return out;
	}

	/** As {@link #compensateSpectrum}, and removes the lead inductance and parallel capacitance. */
	final FrequencySpectrum compensateSpectrumParasitic(FrequencySpectrum spec, double cutOffFrequency,
			RationalTransferFunction transferFunction, double inductance, double capacitance) {
		// Parasitics are removed after the cut and after the transfer function.
		return ImpedanceCompensation.applyParasitics(inductance, capacitance, compensateSpectrum(spec, cutOffFrequency, transferFunction));
	}

	/** Keeps the points between the given percentages of the frequency points. */
	private static FrequencySpectrum restrict(FrequencySpectrum spec, double lowPercent, double highPercent) {
		int length = spec.getFrequencies().length;
		// 50 points at 10 % to 90 % give from = floor(5) = 5 and to = ceil(45) = 45, so points 5
		// to 44 are kept. Percentages are clamped to 0-100.
		int from = (int) Math.floor(length * Math.max(0, lowPercent) / 100.0);
		int to = (int) Math.ceil(length * Math.min(100, highPercent) / 100.0);
		// A range under two points keeps the whole spectrum. For example, 40 % to 41 % of 50
		// points would be point 20 alone.
		if (to - from < 2) return spec;
		FrequencySpectrum out = spec.subSpectrum(from, to - 1);
		out.date = spec.date;
		return out;
	}

	/** Compensated spectrum restricted to the fit range. */
	final FrequencySpectrum processSpectrum(FrequencySpectrum spec, double cutOffFrequency, RationalTransferFunction transferFunction) {
		// Uses the current range slider values.
		return processSpectrumWithRange(spec, cutOffFrequency, transferFunction, rangeStart, rangeEnd);
	}

	final FrequencySpectrum processSpectrumWithRange(FrequencySpectrum spec, double cutOffFrequency,
			RationalTransferFunction transferFunction, double lowPercent, double highPercent) {
		return restrict(compensateSpectrum(spec, cutOffFrequency, transferFunction), lowPercent, highPercent);
	}

	/**
	 * Fits the electrode model to a spectrum.
	 *
	 * @return {fitted ElectrodeModel, model spectrum, processed measurement, -, -, -, estimated
	 *         standard error of the fit (Double, residual spread of |Z| in Ohm, the unit of Rteer)}
	 */
	final Object[] fitSpectrum(FrequencySpectrum spec, double cutOffFrequency, RationalTransferFunction transferFunction) {
		return fit(spec, cutOffFrequency, transferFunction, rangeStart, rangeEnd);
	}

	final Object[] fitSpectrumWithRange(FrequencySpectrum spec, double cutOffFrequency, RationalTransferFunction transferFunction,
			double lowPercent, double highPercent) throws InterruptedException, ExecutionException {
		return fit(spec, cutOffFrequency, transferFunction, lowPercent, highPercent);
	}

	private Object[] fit(FrequencySpectrum spec, double cutOffFrequency, RationalTransferFunction transferFunction,
			double lowPercent, double highPercent) {
		FrequencySpectrum processed = processSpectrumWithRange(spec, cutOffFrequency, transferFunction, lowPercent, highPercent);
		ElectrodeModel model = new ElectrodeModel();
		// start[3] and start[4] are used below as Rser and Qpar.
		double[] start = ElectrodeModel.estimateParameters(processed);
		model.setParameters(start);
		// The start is read off the spectrum (in Ohm and Farad): its |Z| falls by the quick TEER (as the grid's, |Z| at the
		// lowest less at the highest frequency), the Rteer/Ql branch, in series with Rser = |Z| at the highest frequency, Qpar
		// about 1 pF. Ql is the capacitance of the estimated Rser and Qpar (the parallel R-C through 1/Z) where their corner
		// lies amid the measured frequencies (the cell layer). A corner above them is a stray capacitance (a chip without
		// cells) or a cell layer behind a larger series resistance: the branch then puts its corner amid the measured
		// frequencies, the fit from the estimate runs too, and the better R squared is kept. A spectrum whose |Z| doesn't
		// fall has no branch to start from: it starts from the estimate.
		Complex[] z = processed.phasors;
		double[] f = processed.getFrequencies();
		double teer = z[0].getAbs() - z[z.length - 1].getAbs();
		// Corner of the estimate: Rser 100 Ω and Qpar 1 nF give 1/(2π·100·1e-9) ≈ 1.59 MHz. At or
		// above the top frequency counts as above.
		boolean cornerAbove = 1 / (2 * Math.PI * start[3] * start[4]) >= f[f.length - 1];
		if (teer > 0) {
			model.setRteer(teer);
			// This puts the corner at the geometric middle of the range. 10 Hz to 100 kHz gives 1
			// kHz, and with Rteer 1000 Ω, Ql ≈ 1.59e-7 F.
			model.setQl(cornerAbove ? 1 / (2 * Math.PI * teer * Math.sqrt(f[0] * f[f.length - 1])) : start[4]);
			model.setRser(z[z.length - 1].getAbs());
			model.setQpar(1e-12);
			model.fitTo(processed);
		}
		if (teer <= 0 || cornerAbove) {
			ElectrodeModel estimated = new ElectrodeModel();
			estimated.setParameters(start);
			estimated.setRser(start[3]);
			estimated.setQpar(start[4]);
			estimated.fitTo(processed);
			// Without a falling |Z| the first model was never fitted, so the estimate always wins
			// then.
			if (teer <= 0 || estimated.getRSquared() > model.getRSquared()) model = estimated;
		}
		FrequencySpectrum fitted = new FrequencySpectrum(model.getElement(), processed.getFrequencies());
		double[] measured = processed.getAbsoluteValues();
		double[] modelled = fitted.getAbsoluteValues();
		double sum = 0;
		// Squared |Z| residuals over n - 6 degrees of freedom, at least 1. With 50 points the sum
		// is divided by 44.
		for (int i = 0; i < measured.length; i++) sum += (measured[i] - modelled[i]) * (measured[i] - modelled[i]);
		// six model parameters
		double stdErr = Math.sqrt(sum / Math.max(1, measured.length - 6));
		// Slots 3 to 5 stay null. Callers read the error at index 6.
		return new Object[] { model, fitted, processed, null, null, null, stdErr };
	}

	/** Fit of a channel whose neighbour channel (no cells) gives the electrode's own spectrum. */
	final Object[] fitSpectrumWithInitial(FrequencySpectrum spec, double cutOffFrequency, FrequencySpectrum neighbour) {
		// Both spectra go through the same cut and range, so point i of one matches point i of the
		// other when they share frequencies.
		FrequencySpectrum processed = processSpectrum(spec, cutOffFrequency, null);
		Complex[] zs = processed.phasors;
		Complex[] zn = processSpectrum(neighbour, cutOffFrequency, null).phasors;
		// Only the leading points the two spectra have in common are compared.
		int n = Math.min(zs.length, zn.length);
		Complex[] diff = new Complex[n];
		for (int i = 0; i < n; i++) diff[i] = zs[i].subtract(zn[i]);
		FrequencySpectrum cells = new FrequencySpectrum(diff, Arrays.copyOf(processed.getFrequencies(), n));
		// Full range, since the difference is already restricted.
		Object[] res = fit(cells, cutOffFrequency, null, 0, 100);
		// Slot 2 holds the channel's own processed spectrum, not the difference that was fitted.
		res[2] = processed;
		return res;
	}

	/* ================= view ================= */

	/** Value shown for a channel at the current time point, by the chosen TEER source. */
	private double shownValue(int channel, int tp) {
		// Before the pane is built all radio buttons are null, and TEER is shown.
		if (teerRadioA != null && teerRadioA.isSelected()) return teerA[channel][tp];
		if (teerRadioB != null && teerRadioB.isSelected()) return teerB[channel][tp];
		if (teerRadioC != null && teerRadioC.isSelected()) return teerC[channel][tp];
		return teerDefault[channel][tp];
	}

	/** Time point shown; the label context menu reads the spectra of this time point (selectedBank). */
	private int currentTimepoint() {
		if (timepoints.length == 0) return 0;
		// Without a slider, the latest time point is used. With timepoints {0, 2, 3} and slider 1,
		// the result is time point 2.
		int k = timeSlider == null ? timepoints.length - 1 : Math.min(timepoints.length - 1, (int) timeSlider.getValue());
		// Side effect: every call stores the shown time point in selectedBank.
		selectedBank = timepointIndices[Math.max(0, k)];
		return selectedBank;
	}

	/** Shows the value of one channel at the current time point, coloured within the colour range. */
	final void refreshLabel(int channel) {
		if (channelLabels == null) return;
		int tp = currentTimepoint();
		double v = shownValue(channel, tp);
		Label l = channelLabels[channel];
		// Negative values are the -1 "no data" marker.
		if (v < 0) {
			l.setText("No Data");
			l.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
			return;
		}
		l.setText(decimalFormat.format(v));
		// Colour range from the sliders: colorMin 100, colorMax 1100 and sliders at 0 and 100 give
		// 100 to 1100. A value of 600 then gives rel 0.5.
		double lo = colorMin + (colorMax - colorMin) * colorMinSlider.getValue() / 100.0;
		double hi = colorMin + (colorMax - colorMin) * colorMaxSlider.getValue() / 100.0;
		// An empty or inverted range gives rel 0.
		double rel = hi > lo ? (v - lo) / (hi - lo) : 0.0;
		// Passed as 1 - rel, so values at hi come out green and values at lo red. rel 0.5 gives
		// yellow.
		l.setBackground(new Background(new BackgroundFill(backgroundColor(1.0, 1.0 - Math.max(0, Math.min(1, rel))), null, null)));
	}

	/** Refreshes labels and charts. */
	public final void refresh() {
		if (channelLabels == null) return;
		if (autoColorCheckBox != null && autoColorCheckBox.isSelected()) {
			// Auto colour takes min and max over the channels with data. With none, the previous
			// range stays.
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			int tp = currentTimepoint();
			for (int c = 0; c < channelCount; c++) {
				double v = shownValue(c, tp);
				if (v < 0) continue;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if (min <= max) {
				colorMin = min;
				colorMax = max;
			}
		}
		for (int c = 0; c < channelLabels.length; c++) refreshLabel(c);
		// the pane is built on the plate window's thread, while the runs refresh it on the FX thread
		if (Platform.isFxApplicationThread()) updateCharts();
		else FxGui.runLater(this::updateCharts);
	}

	private void updateCharts() {
		// The charts are built in createAnalyzerPane. Before that, nothing is drawn.
		if (teerTimeChart == null) return;
		teerTimeChart.getData().clear();
		teerSelectedTimeChart.getData().clear();
		teerAveragedTimeChart.getData().clear();
		cellCapacitanceChart.getData().clear();
		cellFrequencyChart.getData().clear();
		impedanceChart.getData().clear();
		impedanceSelectedChart.getData().clear();
		XYChart.Series<Number, Number> avg = new XYChart.Series<>();
		avg.setName("Mean");
		for (int k = 0; k < timepoints.length; k++) {
			int tp = timepointIndices[k];
			double sum = 0;
			int n = 0;
			// The mean counts only channels with data at that time point.
			for (int c = 0; c < channelCount; c++) {
				if (teerDefault[c][tp] >= 0) {
					sum += teerDefault[c][tp];
					n++;
				}
			}
			if (n > 0) avg.getData().add(new XYChart.Data<>(teerValues[0][tp], sum / n));
		}
		teerAveragedTimeChart.getData().add(avg);
		ArrayList<Integer> selected = selectedChannels();
		// Series 0 is the one added to the bar chart in createAnalyzerPane.
		ObservableList<XYChart.Data<String, Number>> bars = barGraphPanel.getBarChart().getData().get(0).getData();
		bars.clear();
		int shown = currentTimepoint();
		for (int c = 0; c < channelCount; c++) {
			XYChart.Series<Number, Number> s = new XYChart.Series<>();
			XYChart.Series<Number, Number> q = new XYChart.Series<>();
			XYChart.Series<Number, Number> fc = new XYChart.Series<>();
			s.setName(channelName(c));
			q.setName(channelName(c));
			fc.setName(channelName(c));
			for (int k = 0; k < timepoints.length; k++) {
				int tp = timepointIndices[k];
				if (teerDefault[c][tp] >= 0) s.getData().add(new XYChart.Data<>(teerValues[c][tp], teerDefault[c][tp]));
				// Ql is only set by fine fits, so after quick fits the capacitance and frequency
				// charts stay empty.
				if (qlMatrix[c][tp] > 0) q.getData().add(new XYChart.Data<>(teerValues[c][tp], qlMatrix[c][tp]));
				// the cell layer's characteristic frequency 1 / (2π·Rteer·Ql), the area cancels
				if (qlMatrix[c][tp] > 0 && teerMatrix[c][tp] > 0) fc.getData().add(new XYChart.Data<>(teerValues[c][tp], 1.0 / (2 * Math.PI * teerMatrix[c][tp] * qlMatrix[c][tp])));
			}
			// A channel with no TEER point is left out of all three time charts.
			if (s.getData().isEmpty()) continue;
			teerTimeChart.getData().add(s);
			cellCapacitanceChart.getData().add(q);
			cellFrequencyChart.getData().add(fc);
			// Selected ids are 1-based, hence c + 1.
			if (selected.contains(c + 1)) {
				if (shownValue(c, shown) >= 0) bars.add(new XYChart.Data<>(channelName(c), shownValue(c, shown)));
				XYChart.Series<Number, Number> s2 = new XYChart.Series<>(s.getName(), FXCollections.observableArrayList(s.getData()));
				teerSelectedTimeChart.getData().add(s2);
			}
		}
		int slot = currentSlot();
		for (int c = 0; slot >= 0 && c < channelCount; c++) {
			if (fileNames[slot][c] == null) continue;
			try {
				// The impedance charts read the file again and show the raw spectrum, with no
				// compensation or cut.
				FrequencySpectrum spec = FrequencySpectrum.readSpectra(dataDir + File.separator + fileNames[slot][c])[0];
				XYChart.Series<Number, Number> s = new XYChart.Series<>();
				s.setName(channelName(c));
				double[] f = spec.getFrequencies();
				double[] a = spec.getAbsoluteValues();
				// x is log10 of the frequency, so 1 kHz plots at 3.
				for (int i = 0; i < f.length; i++) s.getData().add(new XYChart.Data<>(Math.log10(f[i]), a[i]));
				impedanceChart.getData().add(s);
				if (selected.contains(c + 1)) {
					impedanceSelectedChart.getData().add(new XYChart.Series<>(s.getName(), FXCollections.observableArrayList(s.getData())));
				}
			} catch (Exception e) {
				// A failing file is logged, and the other channels are still drawn.
				MathDspUtils.printTimestamped("Analyzer: " + e);
			}
		}
	}

	private int currentSlot() {
		int tp = currentTimepoint();
		if (timepointMeasurements.length == 0) return -1;
		int[] slots = timepointMeasurements[tp];
		// setupIndex -1 means the first setup. An index that is too large takes the last one.
		int s = Math.max(0, setupIndex);
		return slots[Math.min(s, slots.length - 1)];
	}

	private ArrayList<Integer> selectedChannels() {
		ArrayList<Integer> ids = new ArrayList<>();
		if (gridSelection == null || gridSelection.getSelectedLabels() == null) return ids;
		// The channel id is parsed from the label's tooltip. A label without a numeric tooltip
		// throws here.
		for (Label l : gridSelection.getSelectedLabels()) ids.add(Integer.parseInt(l.getTooltip().getText()));
		return ids;
	}

	/** Shows the results of a time point (index into the measured time points). */
	public final void setTimepoint(int index) {
		// a running measurement shows its data: the spectra of the time point are read
		if (timepointMeasurements != null && index >= 0 && index < timepointMeasurements.length) {
			for (int slot : timepointMeasurements[index]) notifyMeasurement(slot);
		}
		if (timeSlider != null && (int) timeSlider.getValue() != index) {
			// Setting the slider fires its listener, which calls this method again with a matching
			// value and refreshes. Returning here avoids a second refresh.
			timeSlider.setValue(index);
			return;
		}
		refresh();
	}

	/** Shows the setup of the given index within the time point. */
	final void setSetupIndex(int index) {
		setupIndex = index;
		refresh();
	}

	/** Shows the data of a measurement slot (from the setup selection). */
	final void updateSetup(int measurementIndex, boolean reload) {
		if (measurementIndex < 0 || fileNames == null || measurementIndex >= fileNames.length) return;
		// reload enters the slot's files again before the slot is shown.
		if (reload) notifyMeasurement(measurementIndex);
		int tp = timepointOf(measurementIndex);
		int k = indexOfTimepoint(tp);
		if (timeSlider != null) timeSlider.setValue(k);
		refresh();
	}

	/** Keeps the spectrum range sliders apart and refits. */
	final void refreshSliders() {
		rangeStart = lowerSlider.getValue();
		rangeEnd = upperSlider.getValue();
		// The check box follows the sliders and is ticked only at exactly 0 and 100.
		fullRangeCheckBox.setSelected(rangeStart == DEFAULT_RANGE_START && rangeEnd == DEFAULT_RANGE_END);
		refreshFit();
	}

	/** Refits the measured time points with the current fit mode and range. */
	final void refreshFit() {
		refreshResults();
	}

	/** Re-evaluates every measured slot, then runs the TEER estimation. */
	public final void refreshResults() {
		if (fileNames == null) return;
		for (int i = 0; channelLabels != null && i < channelLabels.length; i++) {
			// Restores the normal click handlers that the noise view replaced.
			channelLabels[i].setOnMouseClicked(new LabelClickHandler(this, channelLabels[i], i));
		}
		for (int m = 0; m < fileNames.length; m++) {
			int tp = timepointOf(m);
			// Every slot and channel is read and fitted on the calling thread.
			for (int c = 0; c < channelCount; c++) evaluateChannel(c, tp, m);
		}
		// The estimation task runs only with fine fit. With quick fit, the work ends here.
		if (!quickFitActive && !onlyShowQuickTeer) startTask(new TeerEstimationTask(this));
		// the charts show the fits just made (the estimation task refreshes the labels once more)
		FxGui.runLater(this::refresh);
	}

	/** Re-reads the measured files (after the analysis constants changed). */
	public final void recalculate() {
		if (fileNames == null) return;
		for (int m = 0; m < fileNames.length; m++) {
			if (isMeasured(m)) notifyMeasurement(m);
		}
	}

	private void startTask(Task<?> task) {
		// Only one task runs at a time: a running one is cancelled first.
		if (analysisTask != null && analysisTask.isRunning()) analysisTask.cancel();
		analysisTask = task;
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().bind(task.progressProperty());
		Button cancel = new Button("Cancel");
		cancel.setOnAction(new CancelTaskHandler(this, task));
		// Success, failure and cancel all end in finishTask, which hides the window.
		task.setOnSucceeded(e -> finishTask());
		task.setOnFailed(e -> finishTask());
		task.setOnCancelled(e -> finishTask());
		running = true;
		currentState = task;
		Thread t = new Thread(task, "Analyzer task");
		// A daemon thread, so an unfinished task doesn't keep the program alive.
		t.setDaemon(true);
		FxGui.runLater(() -> {
			if (progressWindow == null) {
				progressWindow = new Stage();
				progressWindow.setTitle("Analysis");
				// Icons are copied from the main stage only when the icon resource loaded and a
				// main stage exists.
				if (windowIcon.getImage() != null && getStage() != null) progressWindow.getIcons().addAll(getStage().getIcons());
			}
			progressWindow.setScene(new Scene(new VBox(5, new Label("Please wait..."), bar, cancel), 260, 90));
			progressWindow.show();
			// the task starts once its window shows, so that its end (which hides the window) comes after
			t.start();
		});
	}

	private void finishTask() {
		// progressWindow is set before the task starts, so it is not null here.
		progressWindow.hide();
		running = false;
		currentState = idleState;
	}

	private Stage getStage() {
		return mainWindow != null ? mainWindow.getStage() : null;
	}

	/* ================= groups ================= */

	private void groupSelection(boolean create) {
		ArrayList<Integer> ids = selectedChannels();
		// With nothing selected, no group task starts and the status text stays as it is.
		if (ids.isEmpty()) return;
		statusLabel.setText("Grouping ...");
		GroupingWorker worker = new GroupingWorker(this, ids.stream().mapToInt(Integer::intValue).toArray(), create);
		startTask(worker);
	}

	/** Selects a channel group: its channels become the grid selection. */
	final void selectGroup(int group) {
		if (group < 0 || group >= groupChannelIds.length) return;
		gridSelection.getSelectedLabels().clear();
		// Group ids are 1-based channel numbers, hence id - 1. Each add fires the selection
		// listener.
		for (int id : groupChannelIds[group]) gridSelection.getSelectedLabels().add(channelLabels[id - 1]);
	}

	/** Removes a group node from the tree. */
	final void deleteItem(TreeItem item) {
		// An item without a parent, such as the root, is not removed here.
		if (item.getParent() != null) item.getParent().getChildren().remove(item);
	}

	/** Line chart of a group's mean TEER with ± standard deviation. */
	final LineChart<Number, Number> createAverageLineChart(double[] values, double[] mean, double[] std, String name) {
		LineChart<Number, Number> chart = createLineChart(name, "time point", "TEER [\u2126\u00b7cm\u00b2]");
		XYChart.Series<Number, Number> m = new XYChart.Series<>(), lo = new XYChart.Series<>(), hi = new XYChart.Series<>();
		m.setName(name);
		lo.setName(name + " - std");
		hi.setName(name + " + std");
		// x is the position in mean, so std must be at least as long as mean.
		for (int i = 0; i < mean.length; i++) {
			m.getData().add(new XYChart.Data<>(i, mean[i]));
			lo.getData().add(new XYChart.Data<>(i, mean[i] - std[i]));
			hi.getData().add(new XYChart.Data<>(i, mean[i] + std[i]));
		}
		chart.getData().addAll(m, lo, hi);
		// Added to displayedCharts, so it shows up in the chart choice box.
		displayedCharts.add(chart);
		return chart;
	}

	/* ================= state ================= */

	public final OrganoPlateSelectionPanelBase getContactBoardPanel() {
		// Looked up once from the connected OrganoPlateDevice. Without one it stays null, and the
		// test adapter layout is used.
		if (organoPlateBoard == null && mainController != null && mainController.getConnection() != null
				&& mainController.getConnection().getHandler() instanceof OrganoPlateDevice) {
			organoPlateBoard = ((OrganoPlateDevice) mainController.getConnection().getHandler()).getSelectionPanel();
		}
		return organoPlateBoard;
	}

	public final Task<?> getAnalysisTask() {
		return analysisTask;
	}

	public final void setQuickTeerView(boolean quickTeerView) {
		this.quickTeerView = quickTeerView;
		// onlyShowQuickTeer forces quick fit, whatever the view says.
		quickFitActive = quickTeerView || onlyShowQuickTeer;
	}

	public final boolean isQuickTeerView() {
		return quickTeerView;
	}

	public final void setOnlyShowQuickTeer(boolean value) {
		onlyShowQuickTeer = value;
		// Switching it off leaves quickFitActive as it is.
		if (value) quickFitActive = true;
	}

	public final void setMeasuring(boolean measuring) {
		this.measuring = measuring;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void setRunning(boolean running) {
		this.running = running;
		// false also cancels the current analysis task.
		if (!running && analysisTask != null) analysisTask.cancel();
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setCompensationState(CompensationMode mode) {
		compensationMode = mode;
		// Changing the mode re-reads and refits every measured slot.
		recalculate();
	}

	/** Escape clears the channel selection. */
	public final void handleEscape() {
		if (gridSelection != null && gridSelection.getSelectedLabels() != null) gridSelection.getSelectedLabels().clear();
	}

	public final void close() {
		setRunning(false);
		// The window is hidden on the FX thread.
		if (progressWindow != null) FxGui.runLater(progressWindow::hide);
	}

	/**
	 * Analyses a whole experiment (tester): every measured slot is entered and the results are
	 * computed with the given cut-off.
	 */
	public final void analyze(MeasurementSetupExperiment experiment, double cutOffFrequency, boolean compensate) {
		// defaultCutoff is static, so the new cut-off applies to every analyzer.
		defaultCutoff = cutOffFrequency;
		compensationMode = compensate ? CompensationMode.Compensated : CompensationMode.None;
		recalculate();
	}

	/* ================= colours and constants ================= */

	/**
	 * Colour of a value against its limit: green at 0, yellow at half the limit, red from the limit on.
	 */
	static Color backgroundColor(double limit, double value) {
		// The ratio to the limit is capped at 1. A limit of 0 and a NaN ratio both give 1, which
		// is red.
		double r = limit == 0 ? 1.0 : Math.min(1.0, Math.abs(value) / Math.abs(limit));
		if (Double.isNaN(r)) r = 1.0;
		// Hue runs from 120 (green) down to 0 (red). With limit 100, value 25 gives hue 90 and
		// value 50 gives 60 (yellow).
		return Color.hsb(120.0 * (1.0 - r), 0.55, 1.0);
	}

	/** Nominal resistor of a test adapter position (0..10). */
	static double resistorAt(int index) {
		// Indices outside 0 to 10 throw.
		return TEST_ADAPTER_RESISTORS[index];
	}

	/* ================= files ================= */

	/**
	 * Reads the temperature log ({@code Temperature.xml} as the temperature thread writes it).
	 *
	 * @param file the log file
	 * @param columns number of columns (time point and sensors)
	 * @return {double[columns][samples], start time, end time (null)}
	 */
	static Object[] readTemperatureData(String file, int columns) throws IOException {
		ArrayList<double[]> rows = new ArrayList<>();
		String start = null;
		// Only the first cell of each line is read, so the log must hold one <td> per line.
		Pattern td = Pattern.compile("<td>([^<]*)</td>");
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			double[] row = null;
			int col = 0;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("<startTime>")) start = line.replace("<startTime>", "").replace("</startTime>", "");
				// Cells count only after a <tr>, and each new <tr> starts a fresh row.
				if (line.equals("<tr>")) {
					row = new double[columns];
					col = 0;
				}
				Matcher m = td.matcher(line);
				// Decimal commas are accepted, so 21,5 reads as 21.5. Cells beyond the column
				// count are dropped, and missing ones stay 0.
				if (m.find() && row != null && col < columns) row[col++] = Double.parseDouble(m.group(1).replace(',', '.'));
				if (line.equals("</tr>") && row != null) rows.add(row);
			}
		}
		// Without rows the data slot is null, and loadAnalysis then adds no curves.
		if (rows.isEmpty()) return new Object[] { null, start, null };
		// Transposed to [column][sample] for plotting.
		double[][] signals = new double[columns][rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			for (int c = 0; c < columns; c++) signals[c][i] = rows.get(i)[c];
		}
		return new Object[] { signals, start, null };
	}

	/**
	 * Writes the per-channel results of a TEER analysis as an Excel sheet.
	 */
	final void exportExcel(String path, MeasurementSetupExperiment dataModel, List tabIndices, String outputName,
			double excitationFreq, boolean useFullFit, boolean useCorrection, String[] labels, double[] meanRelStdAll,
			double[] maxRelSdAll, double[] meanStdAll, double[] maxStdAll, double[][] rteerRows, double[][] serRows,
			double[][] qLRows, double[][] qParRows, double[][] rSquaredRows, double[][] estErrorRows, double[][] rteerNoiseRows) {
		try {
			jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(new File(path));
			jxl.write.WritableSheet sheet = book.createSheet(outputName == null ? "Analysis" : outputName, 0);
			// Headers go in row 0. labelSet's order matches the columns written below.
			for (int i = 0; i < labels.length; i++) sheet.addCell(new jxl.write.Label(i, 0, labels[i]));
			double[][][] rows = { rteerRows, serRows, qLRows, qParRows, rSquaredRows, estErrorRows, rteerNoiseRows };
			double[][] stats = { meanRelStdAll, maxRelSdAll, meanStdAll, maxStdAll };
			int line = 1;
			// One line per group and channel. The channel names repeat for each group.
			for (int g = 0; rteerRows != null && g < rteerRows.length; g++) {
				for (int c = 0; c < rteerRows[g].length; c++, line++) {
					sheet.addCell(new jxl.write.Label(0, line, channelName(c)));
					for (int k = 0; k < rows.length; k++) {
						// The seven row arrays fill columns 1 to 7 and the four statistics fill
						// columns 8 to 11, in the order of labelSet.
						if (rows[k] != null && g < rows[k].length && c < rows[k][g].length) sheet.addCell(new jxl.write.Number(1 + k, line, rows[k][g][c]));
					}
					for (int k = 0; k < stats.length; k++) {
						// The statistics are per channel, so every group repeats the same values.
						if (stats[k] != null && c < stats[k].length) sheet.addCell(new jxl.write.Number(8 + k, line, stats[k][c]));
					}
				}
			}
			// The settings line goes two lines below the last channel, leaving one blank line.
			sheet.addCell(new jxl.write.Label(0, line + 1, "f = " + excitationFreq + " Hz, full fit " + useFullFit + ", correction " + useCorrection));
			book.write();
			book.close();
		} catch (Exception e) {
			MathDspUtils.printTimestamped("Analyzer: Excel export failed: " + e);
		}
	}

	/**
	 * Writes the noise statistics of an analysis per channel as an Excel sheet.
	 */
	final void exportAnalysis(String path, MeasurementSetupExperiment setup, List measurementIndexList, String measurementName,
			double cutOffFrequency, boolean compensate, boolean compensateParasitics, int exportMode, double[] meanRelStdValues,
			double[] maxRelStdValues, double[] absDevValues, double[] phaseSdValues) {
		try {
			jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(new File(path));
			jxl.write.WritableSheet sheet = book.createSheet(measurementName == null ? "Noise" : measurementName, 0);
			// Rows 0 to 3 hold the settings and row 4 stays empty. The table header is row 5, with
			// data from row 6.
			sheet.addCell(new jxl.write.Label(0, 0, "Experiment"));
			sheet.addCell(new jxl.write.Label(1, 0, String.valueOf(setup)));
			sheet.addCell(new jxl.write.Label(0, 1, "Measurements"));
			sheet.addCell(new jxl.write.Label(1, 1, String.valueOf(measurementIndexList)));
			sheet.addCell(new jxl.write.Label(0, 2, "Cut-off [Hz]"));
			sheet.addCell(new jxl.write.Number(1, 2, cutOffFrequency));
			sheet.addCell(new jxl.write.Label(0, 3, "Compensation"));
			sheet.addCell(new jxl.write.Label(1, 3, compensate ? (compensateParasitics ? "transfer function and parasitics" : "transfer function") : "none"));
			String[] titles = { "Channel", "MeanRelStd [%]", "MaxRelStd [%]", "AbsDev [\u2126]", "PhaseSd [\u00b0]" };
			double[][] columns = { meanRelStdValues, maxRelStdValues, absDevValues, phaseSdValues };
			for (int i = 0; i < titles.length; i++) sheet.addCell(new jxl.write.Label(i, 5, titles[i]));
			// The row count follows meanRelStdValues. Shorter other columns leave their cells
			// empty.
			for (int c = 0; c < meanRelStdValues.length; c++) {
				sheet.addCell(new jxl.write.Label(0, 6 + c, channelName(c)));
				for (int k = 0; k < columns.length; k++) {
					if (columns[k] != null && c < columns[k].length) sheet.addCell(new jxl.write.Number(1 + k, 6 + c, columns[k][c]));
				}
			}
			book.write();
			book.close();
		} catch (Exception e) {
			MathDspUtils.printTimestamped("Analyzer: export failed: " + e);
		}
	}

	/**
	 * Reads a logged table ({@code <table>} XML as the temperature log is written) and shows its
	 * columns over the first one in a plot window.
	 *
	 * @return {double[][] columns, start time, end time, PlotWindow}
	 */
	static Object[] loadAnalysis(String path, MeasurementWindowMimetasController controller) throws IOException {
		// Always eight columns: the time point and seven sensors.
		Object[] table = readTemperatureData(path, temperatureColumns);
		PlotWindow plotWindow = new PlotWindow(plotSettings);
		plotWindow.setTitle(new File(path).getName());
		plotWindow.setIconImage(windowIcon.getImage());
		double[][] columns = (double[][]) table[0];
		// Column 0 is the x axis, and the sensors are plotted as T1 to T7.
		for (int k = 1; columns != null && k < columns.length; k++) {
			plotWindow.addSignal(0, columns[0], columns[k], "T" + k, null);
		}
		// The end time slot is null, as readTemperatureData returns it.
		return new Object[] { table[0], table[1], table[2], plotWindow };
	}
}
