/*
 * Builds the plate window's working state and turns it into setups, while the window object
 * attached later runs the measurements. The FXML loader fills the panes, and initialize then wires
 * the sliders, menus and listeners and publishes the instance in instanceHolder. queueNodes holds
 * the QueuePane objects in the same order as the children of vbTimelapse. selectedQueue and
 * selectedMeasurement decide what vbMeasurement and the board box show. Setups are built by
 * walking queueNodes and filled back by applySetupCollection, which uses the same index layout.
 * Most UI changes are queued with FxGui.runLater, so progress and status setters can be called
 * from measurement threads.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.MimetasRuntimeBoardChanger;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.utility.DerivedObservable;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.selectionpanelsfx.BoardSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Controller of the plate measurement window ({@code fxml/mimetas/MeasurementWindowMimetas.fxml}):
 * experiment and plate name, the time-lapse queues with their measurements, the contact board of
 * the selected measurement, start/stop, progress, the data preview with the analyzer pane and the
 * compensation tab. The window itself ({@link MimetasMainWindow}) attaches to it and runs the
 * measurements; this class turns the panes into setup collections and shows the progress.
 */
public class MeasurementWindowMimetasController implements Initializable {

	/** Stage of the last alert of the plate window (dialogs are placed over it). */
	static Stage mainStage;
	/** The controller of the window that is open now. */
	static final DerivedObservable<MeasurementWindowMimetasController> instanceHolder = new DerivedObservable<>((MeasurementWindowMimetasController) null);

	/** Colours of the measurements of a queue (one per measurement pane). */
	private static final Color[] MEASUREMENT_COLORS = { Color.web("#BEDA63"), Color.web("#63B4DA"), Color.web("#DA9A63"),
			Color.web("#B463DA"), Color.web("#DA6380"), Color.web("#63DAB0") };

	/**
	 * The FXML loader injects these by field name before initialize runs; initialize and most
	 * methods use them directly.
	 */
	@FXML TabPane tpMain;
	@FXML Tab tSetup;
	@FXML Tab tData;
	@FXML Tab tabCompensation;
	@FXML TextField tfExperimentName;
	@FXML TextField tfPlateName;
	@FXML Label lSaveLocation;
	@FXML Label lProjectInfo;
	@FXML VBox vbMeasurementTimelapseParent;
	@FXML VBox vbTimelapse;
	@FXML VBox vbMeasurement;
	@FXML HBox hbSelectionPanel;
	@FXML HBox hbCompensationSelectionPanel;
	@FXML VBox vbProductDetailsData;
	@FXML VBox vbPreviewData;
	@FXML VBox vbAnalyzerLayout;
	@FXML AnchorPane apAnalyzer;
	@FXML GridPane gpData;
	@FXML GridPane gpProjectDetailsDataHeader;
	@FXML GridPane gpDataSidebarFooter;
	@FXML Button btnDataProjectDetailsCollapse;
	@FXML Button bStartMeasurement;
	@FXML Button bAddQueue;
	@FXML Slider sProgressSlider;
	@FXML Slider sProgressSliderComp;
	@FXML ProgressBar pbProgress;
	@FXML Label lProgress;
	@FXML MenuItem miEditSetup;
	@FXML MenuItem miAbout;
	@FXML RadioMenuItem rmiCompensatedData;
	@FXML RadioMenuItem rmiUncompensatedData;
	@FXML AnchorPane apFooter;

	/**
	 * Set by attachMainWindow and null before it; the about, start and calibration actions use it
	 * directly, so the window must be attached before they can be triggered.
	 */
	MimetasMainWindow mainWindow;
	/** The connected device as the connection reports it. */
	final Observable2<Device> device = new Observable2<>(null);
	/** The device the window works with (the runtime board changer may override it). */
	final DerivedObservable<Device> deviceHolder = new DerivedObservable<>(device);
	/**
	 * prepareNewMeasurement stores a new precheck screen here for each measurement.
	 */
	final Observable2<PrecheckScreen> precheckHolder = new Observable2<>(null);
	/** Switch between compensated and uncompensated data in the data tab. */
	final ToggleSwitch compensationSwitch = new ToggleSwitch();
	/**
	 * Selection state: the chip handler and updateSelectionPanel work on selectedMeasurement, and
	 * adding or removing measurements works on selectedQueue. Both stay null until a queue is
	 * selected.
	 */
	MeasurementPane selectedMeasurement;
	QueuePane selectedQueue;
	/**
	 * Board panel taken from a plate device in setDevice; null until such a device is set.
	 */
	OrganoPlateSelectionPanelBase board1704Panel;
	/**
	 * Queues in display order, kept aligned with vbTimelapse's children; entry i is queue number
	 * i+1, and every entry is cast to QueuePane.
	 */
	final List<Node> queueNodes = new ArrayList<>();
	/**
	 * Asks the time-lapse box's parent for a new layout whenever an observed height changes.
	 */
	final ChangeListener<Number> heightChangeListener = (o, a, b) -> vbTimelapse.getParent().requestLayout();
	double savedMaxHeight = 0.0;
	/** Number of time points of the running measurement. */
	int stepCount;
	/**
	 * Expected spectrum count of the run; 0 makes updateProgress show an indeterminate bar.
	 */
	private int spectrumTotal;
	/**
	 * Set at once by setMeasurementRunning; while true, the start button stops the run instead of
	 * starting one.
	 */
	private boolean running;
	private String measurementPath;
	/**
	 * The stage made by the latest createMainWindow call.
	 */
	private Stage ownerStage;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Lets the static applyCompensationType reach this controller; a later window replaces it.
		instanceHolder.set(this);
		// Each slider gets three hooks: value changes, the valueChanging flag that marks the end
		// of a drag, and mouse release. The compensation slider gets the same set.
		sProgressSlider.valueProperty().addListener(new ProgressSliderValueListener(this));
		sProgressSlider.valueChangingProperty().addListener(new ProgressSliderDragEndListener(this));
		sProgressSlider.setOnMouseReleased(new ProgressSliderSnapHandler(this));
		sProgressSliderComp.valueProperty().addListener(new CompensationSliderValueListener(this));
		sProgressSliderComp.valueChangingProperty().addListener(new CompensationSliderDragEndListener(this));
		sProgressSliderComp.setOnMouseReleased(new CompensationSliderSnapHandler(this));
		rmiCompensatedData.setOnAction(new CompensatedDataMenuHandler(this));
		compensationSwitch.switchedOnProperty().addListener(new CompensationSwitchListener(this));
		// The switch is made in code, not FXML, so it is placed by hand into cell (0,0) of the
		// sidebar footer grid.
		gpDataSidebarFooter.add(compensationSwitch, 0, 0);
		tpMain.getSelectionModel().selectedItemProperty().addListener(new MainTabSelectionListener(this));
		// Created only for what its constructor does with device; the reference is not kept.
		new FirmwareCheckDeviceListener(this, device);
		vbTimelapse.setOnDragOver(new TimelapseFileDragOverHandler(this, vbTimelapse));
		btnDataProjectDetailsCollapse.setOnAction(new CollapsibleShowHandler(this, vbPreviewData, 10, btnDataProjectDetailsCollapse));
		// Toggles the tab: from the setup tab it goes to the data tab, and from any other tab to
		// the setup tab.
		miEditSetup.setOnAction(e -> tpMain.getSelectionModel().select(tpMain.getSelectionModel().getSelectedItem() == tSetup ? tData : tSetup));

		CheckMenuItem showOnlyQuickFitItem = new CheckMenuItem("Show only quick fit");
		showOnlyQuickFitItem.setOnAction(e -> mainWindow.setOnlyShowQuickTeer(showOnlyQuickFitItem.isSelected()));
		MenuItem saveSetupItem = new MenuItem("Save setup...");
		saveSetupItem.setOnAction(e -> new SetupSaveDialogThread(this).start());
		MenuItem boardChangerItem = new MenuItem("Board changer...");
		boardChangerItem.setOnAction(e -> new MimetasRuntimeBoardChanger());
		MenuItem testerItem = new MenuItem("Plate tester...");
		testerItem.setOnAction(e -> FxGui.runLater(new PlateTesterWindowOpener(mainWindow)));
		// Only the quick-fit and save items are fixed; the developer items are added each time the
		// menu opens.
		ContextMenu contextMenu = new ContextMenu(showOnlyQuickFitItem, saveSetupItem);
		// developer tools: contact board override and the plate tester
		contextMenu.setOnShowing(e -> {
			// Removing first stops the developer items from being added again each time the menu
			// reopens; removeAll skips items that are not there.
			contextMenu.getItems().removeAll(boardChangerItem, testerItem);
			// mainWindow can still be null if the menu opens before attachMainWindow, so this
			// check comes first.
			if (mainWindow != null && mainWindow.getMainController().developerMode) contextMenu.getItems().addAll(boardChangerItem, testerItem);
		});
		bStartMeasurement.setOnContextMenuRequested(new StartButtonContextMenuHandler(this, showOnlyQuickFitItem, contextMenu));

		MeasurementWindowMimetasFooterController footer = new MeasurementWindowMimetasFooterController();
		// Deferred with runLater, so it runs after initialize returns; a footer without a root
		// leaves apFooter empty.
		FxGui.runLater(() -> {
			if (footer.getRoot() != null) apFooter.getChildren().add(footer.getRoot());
		});
	}

	/* ================= window ================= */

	@FXML
	public void miAboutOnAction(ActionEvent event) {
		mainWindow.showDialog("About", new AboutMimetasScreen(mainWindow));
	}

	/**
	 * Creates the plate window for a measurement panel and returns its root.
	 */
	public final Parent createMainWindow(Scene scene, MainController mainController) {
		ownerStage = new Stage();
		ownerStage.setScene(scene);
		// The window is built for an empty experiment and plate name; ownerStage points to the
		// newest stage.
		MimetasMainWindow window = new MimetasMainWindow(scene, ownerStage, mainController);
		return window.createWindowForExperiment("", "");
	}

	public final Stage getOwnerStage() {
		return ownerStage;
	}

	public final void attachMainWindow(MimetasMainWindow window) {
		// The board status listener is registered only on the first attach; attaching again swaps
		// the window but keeps the first listener and its main controller.
		if (this.mainWindow == null) new BoardStatusListener(deviceHolder, window.getMainController());
		this.mainWindow = window;
		// Without hardware, the device already set stays in place.
		if (window.getHardware() != null) setDevice(window.getHardware());
		// the measurement panes need the device, so the first queue waits for the window
		if (queueNodes.isEmpty()) addQueue();
	}

	public final MimetasMainWindow getMainWindow() {
		return mainWindow;
	}

	public final void setDevice(Device newDevice) {
		// getDevice reads deviceHolder, which derives from device, so the new device shows there
		// as well.
		device.set2(newDevice);
		// Only plate devices supply a board panel; another device leaves the earlier panel and
		// board state unchanged.
		if (newDevice instanceof OrganoPlateDevice) {
			board1704Panel = ((OrganoPlateDevice) newDevice).getSelectionPanel();
			updateBoardState();
		}
	}

	public final Device getDevice() {
		return deviceHolder.get();
	}

	public final TabPane getTabPane() {
		return tpMain;
	}

	public final void selectSetupTab() {
		tpMain.getSelectionModel().select(tSetup);
	}

	public final void showSetupTab(boolean show) {
		tpMain.getSelectionModel().select(show ? tSetup : tData);
	}

	public final String getExperimentName() {
		// Null text counts as empty and whitespace is trimmed, so "  Exp1 " becomes "Exp1".
		return tfExperimentName.getText() == null ? "" : tfExperimentName.getText().trim();
	}

	public final String getPlateName() {
		return tfPlateName.getText() == null ? "" : tfPlateName.getText().trim();
	}

	public final void setProjectInfo(String info) {
		// Queued with runLater instead of set directly, so the caller's thread does not touch the
		// label.
		FxGui.runLater(() -> lProjectInfo.setText(info));
	}

	public final void setProjectInfoVisible(boolean visible) {
		FxGui.runLater(() -> lProjectInfo.setVisible(visible));
	}

	public final void setSaveLocation(String path) {
		FxGui.runLater(() -> lSaveLocation.setText(path));
	}

	/**
	 * @param path folder of the measurement data
	 * @param isSetup true: the folder of the setups, false: the data folder
	 */
	public final void setMeasurementPath(String path, boolean isSetup) {
		measurementPath = path;
		// The path is stored, then shown as the save location.
		setSaveLocation(path);
	}

	public final void setInputsEditable(boolean editable) {
		// Turning editing off disables the add-queue button and both pane boxes as whole
		// containers, which also blocks every control inside them.
		FxGui.runLater(() -> {
			tfExperimentName.setEditable(editable);
			tfPlateName.setEditable(editable);
			bAddQueue.setDisable(!editable);
			vbTimelapse.setDisable(!editable);
			vbMeasurement.setDisable(!editable);
		});
	}

	/* ================= queues and measurements ================= */

	public final List<Node> getQueueNodes() {
		return queueNodes;
	}

	@FXML
	public void bAddQueueClick(ActionEvent event) {
		addQueue();
	}

	private QueuePane addQueue() {
		// A new queue is numbered size+1; adding it to queueNodes and vbTimelapse together keeps
		// the two aligned. It starts with one measurement and becomes the selected queue.
		QueuePane queue = new QueuePane(this, queueNodes.size() + 1);
		queueNodes.add(queue);
		vbTimelapse.getChildren().add(queue);
		addMeasurement(queue);
		selectQueue(queue);
		return queue;
	}

	private MeasurementPane addMeasurement(QueuePane queue) {
		// Colour cycles by position: with six colours, a queue that already has 6 measurements
		// gives 6 % 6 = 0, so the seventh pane reuses the first colour.
		MeasurementPane pane = new MeasurementPane(this, MEASUREMENT_COLORS[queue.getMeasurements().size() % MEASUREMENT_COLORS.length]);
		// The plate index is the board id at creation time, -1 without a plate device.
		pane.setPlateIndex(getSelectedBoardId());
		queue.addMeasurement(pane);
		return pane;
	}

	@FXML
	public void bAddMeasurementClick(ActionEvent event) {
		// Without a selected queue nothing is added, but the delete buttons are still refreshed.
		if (selectedQueue != null) selectMeasurement(addMeasurement(selectedQueue));
		refreshQueuePanes();
	}

	public final void removeQueue(QueuePane queue) {
		// At least one queue always remains; with fewer than two, nothing changes.
		if (queueNodes.size() < 2) return;
		queueNodes.remove(queue);
		vbTimelapse.getChildren().remove(queue);
		// Renumbers the queues that remain: removing queue 2 of 3 makes the old queue 3 into queue
		// 2.
		for (int i = 0; i < queueNodes.size(); i++) ((QueuePane) queueNodes.get(i)).setQueueNumber(i + 1);
		// Selection falls back to the first queue, whichever one was removed.
		selectQueue((QueuePane) queueNodes.get(0));
		updateTotalTime();
	}

	public final void selectQueue(QueuePane queue) {
		selectedQueue = queue;
		// Identity comparison, so only the given queue is marked as selected.
		for (Node n : queueNodes) ((QueuePane) n).setSelected(n == queue);
		// setAll replaces the measurement box contents with this queue's panes.
		vbMeasurement.getChildren().setAll(queue.getMeasurements());
		// An empty queue leaves selectedMeasurement unchanged.
		if (!queue.getMeasurements().isEmpty()) selectMeasurement(queue.getMeasurements().get(0));
	}

	public final void refreshQueues() {
		if (selectedQueue != null) vbMeasurement.getChildren().setAll(selectedQueue.getMeasurements());
		refreshQueuePanes();
	}

	public final void refreshQueuePanes() {
		for (Node n : queueNodes) {
			QueuePane q = (QueuePane) n;
			q.setDeleteQueueVisible(queueNodes.size() > 1);
			// A delete button shows only where removal leaves one behind: on queues when there are
			// two or more, and on measurements when their queue holds two or more.
			for (MeasurementPane m : q.getMeasurements()) m.setDeleteButtonVisible(q.getMeasurements().size() > 1);
		}
	}

	public final void removeMeasurement(MeasurementPane pane) {
		// Works on the selected queue only, and a queue keeps at least one measurement.
		if (selectedQueue == null || selectedQueue.getMeasurements().size() < 2) return;
		selectedQueue.removeMeasurement(pane);
		refreshQueues();
		// The first pane is selected afterwards, since the removed pane may have been the selected
		// one.
		selectFirstMeasurement();
		updateTotalTime();
	}

	public final void selectMeasurement(MeasurementPane pane) {
		selectedMeasurement = pane;
		if (selectedQueue != null) {
			for (MeasurementPane m : selectedQueue.getMeasurements()) m.setSelected(m == pane);
		}
		updateSelectionPanel();
	}

	public final void selectFirstMeasurement() {
		if (selectedQueue != null && !selectedQueue.getMeasurements().isEmpty()) selectMeasurement(selectedQueue.getMeasurements().get(0));
	}

	public final MeasurementPane getSelectedMeasurement() {
		return selectedMeasurement;
	}

	/** Shows the contact board of the selected measurement. */
	public final void updateSelectionPanel() {
		// Cleared first, so the box stays empty when nothing is selected.
		hbSelectionPanel.getChildren().clear();
		if (selectedMeasurement == null) return;
		Object panel = selectedMeasurement.getActivePanel();
		// A panel that is not a Node is not shown, and only a BoardSelectionPanel gets handlers.
		if (panel instanceof Node) hbSelectionPanel.getChildren().add((Node) panel);
		if (panel instanceof BoardSelectionPanel) {
			BoardSelectionPanel board = (BoardSelectionPanel) panel;
			// Handlers are set again on every selection, replacing the earlier ones on a shared
			// panel, so they act on the measurement selected now.
			board.getHeaderButton().setOnAction(new BoardChannelsToggleHandler(this, board));
			// a clicked chip takes the colour of the selected measurement, which measures the chips of its colour
			board.setChannelHandler(e -> {
				ToggleButton chip = (ToggleButton) e.getSource();
				// The chip's index is its position in the board's button list; its state and the
				// measurement's colour go to the board.
				board.selectChannelWithColor(board.getChannelButtons().indexOf(chip), chip.isSelected(), selectedMeasurement.getBackgroundColor());
				// Channels are read back from the board by colour, so chips marked in other
				// measurements' colours are left out.
				selectedMeasurement.setChannels(board.getChannelsOfColor(selectedMeasurement.getBackgroundColor()));
				// Changing the channels changes durations, so every queue total is recomputed.
				updateTotalDuration();
			});
		}
	}

	/** Board id of the connected contact board, -1 without one. */
	public final int getSelectedBoardId() {
		Device d = getDevice();
		// Returns -1 for no device or a device that is not a plate device.
		return d instanceof OrganoPlateDevice ? ((OrganoPlateDevice) d).getTypeContactBoard() : -1;
	}

	/** The board panel of the analyzer, null before the analyzer is shown. */
	public final OrganoPlateSelectionPanelBase getAnalyzerPanel() {
		// Null while there is no window or no analyzer.
		return mainWindow == null || mainWindow.getDataAnalyzer() == null ? null : mainWindow.getDataAnalyzer().getContactBoardPanel();
	}

	public final void updateTotalTime() {
		double total = 0;
		// Sums the cached queue totals: 120.4 s and 60.3 s give 180.7, shown as "Total time: 181
		// s" after Math.round.
		for (Node n : queueNodes) total += ((QueuePane) n).getTotalTime();
		final double seconds = total;
		FxGui.runLater(() -> lProgress.setText("Total time: " + Math.round(seconds) + " s"));
	}

	public final void updateTotalDuration() {
		for (Node n : queueNodes) ((QueuePane) n).updateTotalTime();
		// Order matters: the queue totals are refreshed before they are summed.
		updateTotalTime();
	}

	/* ================= setups ================= */

	/** Builds the setup collection of all queues. */
	public final MeasurementSetupCollection buildSetupCollection() {
		MeasurementSetupCollection coll = new MeasurementSetupCollection(getDevice());
		buildSetupCollectionFrom(coll);
		return coll;
	}

	/** Replaces the queues and setups of a collection with those of the panes. */
	public final void buildSetupCollectionFrom(MeasurementSetupCollection coll) {
		ArrayList<double[]> queues = new ArrayList<>();
		ArrayList<ArrayList<MeasurementSetup2>> sequences = new ArrayList<>();
		for (Node n : queueNodes) {
			QueuePane q = (QueuePane) n;
			// Each queue is stored as {interval in seconds, number of measurements};
			// applySetupCollection reads index 0 and index 1 the same way.
			queues.add(new double[] { q.getTimeIntervalSeconds(), q.getNumberMeasurements() });
			ArrayList<MeasurementSetup2> setups = new ArrayList<>();
			// Setups are built with argument 0 here; createSetupFromPane passes 1 for calibration.
			for (MeasurementPane m : q.getMeasurements()) setups.add(m.createSetup(0));
			sequences.add(setups);
		}
		// queues and sequences share indices, so entry i of each belongs to queue i.
		coll.setQueues(queues);
		coll.setSetupSequences(sequences);
	}

	/**
	 * Setup of a single measurement pane (calibration or saving one setup).
	 */
	public final MeasurementSetupCollection createSetupFromPane(MeasurementPane pane, boolean calibration) {
		MeasurementSetupCollection coll = new MeasurementSetupCollection(getDevice());
		ArrayList<double[]> queues = new ArrayList<>();
		// A single queue with interval 0 and one measurement.
		queues.add(new double[] { 0.0, 1.0 });
		ArrayList<ArrayList<MeasurementSetup2>> sequences = new ArrayList<>();
		ArrayList<MeasurementSetup2> setups = new ArrayList<>();
		setups.add(pane.createSetup(calibration ? 1 : 0));
		sequences.add(setups);
		coll.setQueues(queues);
		coll.setSetupSequences(sequences);
		coll.setCalibrationSetting(calibration);
		return coll;
	}

	/** Fills the panes from a collection. */
	private void applySetupCollection(MeasurementSetupCollection coll) {
		// Both lists are cleared together to keep them aligned.
		queueNodes.clear();
		vbTimelapse.getChildren().clear();
		for (int i = 0; i < coll.getSetupSequences().size(); i++) {
			QueuePane queue = new QueuePane(this, i + 1);
			// The count is stored as a double and truncated by the cast, so 3.0 becomes 3.
			queue.setNumberMeasurements((int) coll.getQueues().get(i)[1]);
			queue.setTimeIntervalSeconds(coll.getQueues().get(i)[0]);
			queueNodes.add(queue);
			vbTimelapse.getChildren().add(queue);
			// addMeasurement picks the colour by position and applySetup fills the pane
			// afterwards.
			for (MeasurementSetup2 setup : coll.getSetupSequences().get(i)) addMeasurement(queue).applySetup(setup);
		}
		// An empty collection still leaves one default queue, so get(0) below succeeds.
		if (queueNodes.isEmpty()) addQueue();
		selectQueue((QueuePane) queueNodes.get(0));
		updateTotalDuration();
	}

	/**
	 * Shows a setup collection (or the current setup collection of the experiment) and, when start
	 * is set, starts the measurement through the plate window. A collection of an experiment given
	 * without start (the plate tester, which starts its run itself) becomes the plate window's,
	 * which builds the analyzer for it.
	 *
	 * @return the task that fills the window (runs on the FX thread)
	 */
	public final Task<Void> startMeasurementTask(MeasurementSetupCollection coll, MeasurementSetupExperiment experiment, int selectedTest, boolean start) {
		// Runs on the calling thread before the task starts; a start request or a missing
		// collection, experiment or window skips it.
		if (!start && coll != null && experiment != null && mainWindow != null) {
			mainWindow.experimentSetup = experiment;
			mainWindow.setupCollection = coll;
			mainWindow.setSetupCollectionIndex(0);
			mainWindow.initDataAnalyzer(mainWindow.onlyShowQuickTeer);
		}
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				MeasurementSetupCollection shown = coll;
				// Without a collection, the first setup of the first plate is shown; if neither
				// exists, no panes change.
				if (shown == null && experiment != null && experiment.getFirstPlate() != null) shown = experiment.getFirstPlate().getFirstSetup();
				final MeasurementSetupCollection toShow = shown;
				FxGui.runLater(() -> {
					if (experiment != null) {
						tfExperimentName.setText(experiment.getExperimentId());
						if (experiment.getFirstPlate() != null) tfPlateName.setText(experiment.getFirstPlate().getPlateId());
					}
					if (toShow != null) applySetupCollection(toShow);
					// Starting comes after the panes are filled, so the start action reads the
					// setup shown.
					if (start) bStartMeasurementClick(null);
				});
				return null;
			}
		};
		Thread t = new Thread(task, "startMeasurementTask");
		// Daemon, so this thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		// The task finishes as soon as the runLater is queued, which can be before the panes are
		// filled.
		return task;
	}

	/** Shows an experiment (its setups) without measuring. */
	public final Task<Void> startSetupTask(MeasurementSetupExperiment experiment) {
		// No collection, no test index (-1) and no start.
		return startMeasurementTask(null, experiment, -1, false);
	}

	/** Measures a single setup (calibration of a measurement pane). */
	public final void startSetup(MeasurementSetupCollection setup) {
		mainWindow.runCalibration(setup, 1);
	}

	@FXML
	public void bStartMeasurementClick(ActionEvent event) {
		// While a run is active, the same button stops it.
		if (running) {
			mainWindow.stopMeasurement();
			return;
		}
		// The window first takes its setup from the panes; runCalibration then gets null and -1,
		// where startSetup passes a setup and 1.
		mainWindow.updateSetupFromWindow();
		mainWindow.runCalibration(null, -1);
	}

	/* ================= progress ================= */

	public final void prepareNewMeasurement() {
		// The precheck screen gets the board id as it is now, wrapped in an observable.
		PrecheckScreen precheck = new PrecheckScreen(mainWindow, new Observable2<>(getSelectedBoardId()));
		precheckHolder.set2(precheck);
		clearDataPreview();
	}

	public final Observable2<PrecheckScreen> getPrecheckHolder() {
		return precheckHolder;
	}

	public final void setMeasurementRunning(boolean isRunning) {
		// running changes at once on the caller's thread, while the label and inputs change later
		// on the FX thread.
		running = isRunning;
		FxGui.runLater(() -> {
			bStartMeasurement.setText(isRunning ? "Stop" : "Start");
			setInputsEditable(!isRunning);
		});
	}

	public final void updateStoppedMeasurement() {
		setMeasurementRunning(false);
		// Editing is enabled here and again by the runLater queued in setMeasurementRunning.
		setInputsEditable(true);
	}

	public final void updateFooterButtons(boolean connected) {
		// The start/stop button works only while connected.
		FxGui.runLater(() -> bStartMeasurement.setDisable(!connected));
	}

	public final ProgressBar getProgressBar() {
		return pbProgress;
	}

	public final Slider getProgressSlider() {
		return sProgressSlider;
	}

	public final void setProgressText(String text) {
		FxGui.runLater(() -> lProgress.setText(text));
	}

	public final void setProgressIndeterminate(boolean indeterminate) {
		FxGui.runLater(() -> pbProgress.setProgress(indeterminate ? ProgressBar.INDETERMINATE_PROGRESS : 0));
	}

	public final void setSpectrumTotal(int total) {
		spectrumTotal = total;
	}

	public final void appendProgress(String text) {
		// The label text is read when the runnable runs, so queued appends keep their order.
		FxGui.runLater(() -> lProgress.setText(lProgress.getText() + text));
	}

	/** One more spectrum arrived (eidata = number of spectra so far). */
	public final void updateProgress(double eidata) {
		FxGui.runLater(() -> {
			// Fraction of spectra done: 30 of 120 gives 0.25. With no known total, the bar turns
			// indeterminate.
			pbProgress.setProgress(spectrumTotal > 0 ? eidata / spectrumTotal : ProgressBar.INDETERMINATE_PROGRESS);
			// Both slider maxima follow stepCount once it is above 0; until then they keep their
			// values.
			if (stepCount > 0) {
				sProgressSlider.setMax(stepCount);
				sProgressSliderComp.setMax(stepCount);
			}
		});
	}

	/** Shows the expected spectrum count of a setup. */
	public final void updateSpectraEstimate(MeasurementSetup2 setup) {
		setProgressText("Measuring " + setup.toString());
	}

	/* ================= data preview and compensation ================= */

	public final void showInAnchorPane(AnchorPane pane) {
		FxGui.runLater(() -> {
			// Replaces any previous content; anchoring all four sides at 0 stretches the pane to
			// fill apAnalyzer.
			apAnalyzer.getChildren().setAll(pane);
			AnchorPane.setTopAnchor(pane, 0.0);
			AnchorPane.setBottomAnchor(pane, 0.0);
			AnchorPane.setLeftAnchor(pane, 0.0);
			AnchorPane.setRightAnchor(pane, 0.0);
		});
	}

	public final void clearAnalyzer() {
		FxGui.runLater(() -> apAnalyzer.getChildren().clear());
	}

	public final void clearDataPreview() {
		clearAnalyzer();
	}

	public final boolean isCompensatedSelected() {
		return rmiCompensatedData.isSelected();
	}

	/** The compensation mode the data can be shown in: None without compensation data. */
	public final Analyzer.CompensationMode updateCompensationState() {
		Device d = getDevice();
		// Compensated needs a plate device with a board id of 0 or more, an analyzer, and a first
		// board. The checks run in this order, so later calls are made only when the earlier ones
		// pass.
		if (d instanceof OrganoPlateDevice && ((OrganoPlateDevice) d).getTypeContactBoard() >= 0
				&& mainWindow != null && mainWindow.getDataAnalyzer() != null && mainWindow.getDataAnalyzer().boards[0] != null) {
			return Analyzer.CompensationMode.Compensated;
		}
		return Analyzer.CompensationMode.None;
	}

	/** Shows compensated or uncompensated data in the analyzer. */
	public final void showCompensatedData(boolean compensated) {
		if (mainWindow != null && mainWindow.getDataAnalyzer() != null) {
			// Turning on asks updateCompensationState, so without compensation data the analyzer
			// still gets None.
			mainWindow.getDataAnalyzer().setCompensationState(compensated ? updateCompensationState() : Analyzer.CompensationMode.None);
		}
	}

	public final void applyCompensationType(Analyzer.CompensationMode mode) {
		// The mode is passed as given, with no check for compensation data.
		if (mainWindow != null && mainWindow.getDataAnalyzer() != null) mainWindow.getDataAnalyzer().setCompensationState(mode);
	}

	/** Applies the compensation choice of the open window after a (re)connection. */
	static void applyCompensationType(MainController mainController) {
		MeasurementWindowMimetasController c = instanceHolder.get();
		// Does nothing when no controller has been published.
		if (c != null) c.showCompensatedData(c.isCompensatedSelected());
	}

	public final void refreshCompensationTab() {
		// Only when the compensation tab is showing: selecting the data tab and then the
		// compensation tab again fires the tab listener from initialize twice, which makes it redo
		// its work.
		if (tpMain.getSelectionModel().getSelectedItem() == tabCompensation) {
			tpMain.getSelectionModel().select(tData);
			tpMain.getSelectionModel().select(tabCompensation);
		}
	}

	/** Enables the parts of the window that need a contact board. */
	final void updateBoardState() {
		// The board id is read on the calling thread; the UI change runs later.
		int board = getSelectedBoardId();
		FxGui.runLater(() -> {
			// Without a contact board (id below 0), the compensation tab is disabled.
			tabCompensation.setDisable(board < 0);
			updateSelectionPanel();
		});
	}

	/** Shows the contact board type in the footers of all windows. */
	static void updateBoardStatusUi(MainController mainController, Integer boardType) {
		FxGui.runLater(() -> {
			// Updates every registered footer controller, not just this window's; a null or
			// negative type reads "not connected".
			for (int i = 0; i < MeasurementWindowMimetasFooterController.getControllerCount(); i++) {
				MeasurementWindowMimetasFooterController f = MeasurementWindowMimetasFooterController.getController(i);
				f.getElectroboardConnectionStatusLabel().setText(boardType == null || boardType < 0 ? "not connected" : "connected");
			}
		});
	}
}
