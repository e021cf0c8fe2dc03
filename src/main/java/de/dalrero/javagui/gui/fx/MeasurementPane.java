package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.ibidi.MainWindowIbidiController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.BoardSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/*
* Controller of the measurement block.
*/
public class MeasurementPane extends AnchorPane {

	private OrganoPlateSelectionPanelBase plateSelectionPanel;
	private ChannelSelectionPanel adapterSelectionPanel;
	/**
	 * Parent controller of the Mimetas measurement window, null for panes created for Ibidi.
	 */
	private MeasurementWindowMimetasController mimetasController = null;
	/**
	 * Parent controller of the Ibidi main window, null for panes created for Mimetas.
	 */
	private MainWindowIbidiController ibidiController = null;
	private final boolean organoPlate;
	private ObservableList<Integer> channels = FXCollections.observableArrayList();
	private Device device = null;
	/**
	 * Total measurement time using this block, calculated in seconds.
	 */
	private double totalTime = 0;
	private Color backgroundColor;
	public static final double minFrequencyLimit = MathDspUtils.parseSiNumber("0.2");
	private static final double maxFrequencyLimit = MathDspUtils.parseSiNumber("1M");

	private Alert measurementAlert;
	private Stage compensationStage = null;

	private int measurementMode = -1;

	@FXML
	private AnchorPane apColoredForSelektion;

	@FXML
	private HBox hBoxHeader;

	@FXML
	private Label lMeasurementNumber;

	@FXML
	private Label lFreqMin;

	@FXML
	private Label lFreqMax;

	@FXML
	private Label lAmplitude;

	@FXML
	private Label lSteps;

	@FXML
	private Label lPrecision;

	@FXML
	private Label lAveraging;

	@FXML
	private Label lTotalTime;

	@FXML
	private Button bToggleDetails;

	@FXML
	private Button bDeleteMeasurement;

	@FXML
	private ComboBox<String> cbMeasureSetting;

	@FXML
	private TextField tfMinFrequency;

	@FXML
	private TextField tfMaxFrequency;

	@FXML
	private TextField tfAmplitude;

	@FXML
	private TextField tfPrecision;

	@FXML
	private TextField tfSteps;

	@FXML
	private TextField tfAveraging;

	@FXML
	private VBox vBoxMeasurement;

	@FXML
	private AnchorPane apGridAndButtons;

	/**
	 * Gets min frequency {@link TextField text}.
	 * @return String min frequency {@link TextField text}
	 */
	public final String getMinFrequencyText() {
		return tfMinFrequency.getText();
	}

	/**
	 * Sets min frequency {@link TextField}.
	 * @param freq New frequency
	 */
	public final void setMinFrequency(double freq) {
		tfMinFrequency.setText(Double.toString(freq));
	}

	/**
	 * Gets max frequency {@link TextField text}.
	 * @return String max frequency {@link TextField text}
	 */
	public final String getMaxFrequencyText() {
		return tfMaxFrequency.getText();
	}

	/**
	 * Set max frequency {@link TextField}.
	 * @param freq New frequency
	 */
	public final void setMaxFrequency(double freq) {
		tfMaxFrequency.setText(Double.toString(freq));
	}

	/**
	 * Gets current amplitude {@link TextField text}.
	 * @return String Amplitude {@link TextField text}
	 */
	public final String getAmplitudeText() {
		return tfAmplitude.getText();
	}

	/**
	 * Set amplitude {@link TextField text}.
	 * @param amp New amplitude
	 */
	public final void setAmplitude(double amp) {
		tfAmplitude.setText(Double.toString(amp));
	}

	/**
	 * Gets measurement precision {@link TextField text}.
	 * @return String with precision
	 */
	public final String getPrecisionText() {
		return tfPrecision.getText();
	}

	/**
	 * Sets measurement precision {@link TextField}.
	 * @param precision New precision
	 */
	public final void setPrecision(double precision) {
		tfPrecision.setText(Double.toString(precision));
	}

	/**
	 * Gets current number of steps {@link TextField text}.
	 * @return String with number of steps
	 */
	public final String getStepsText() {
		return tfSteps.getText();
	}

	/**
	 * Sets number of stpes {@link TextField text}.
	 * @param steps New number of steps
	 */
	public final void setSteps(int steps) {
		tfSteps.setText(Integer.toString(steps));
	}

	/**
	 * Gets measurement averaging {@link TextField text}.
	 * @return int Measurement averaging
	 */
	public final int getAveraging() {
		// An empty field counts as 0, so the total time also becomes 0; other non-numeric text
		// throws NumberFormatException.
		if (tfAveraging.getText().equals(""))
			return 0;

		return Integer.parseInt(tfAveraging.getText());
	}

	/**
	 * Sets measurement averaging {@link TextField
	 * text}.
	 * @param avg New averaging
	 */
	public final void setAveraging(int avg) {
		tfAveraging.setText(Integer.toString(avg));
	}

	@FXML
	void bToggleDetailsClick(ActionEvent event) {
		if (vBoxMeasurement.getChildren().contains(apGridAndButtons)) {
			vBoxMeasurement.getChildren().remove(apGridAndButtons);
			bToggleDetails.setText(">");
			return;
		}
		vBoxMeasurement.getChildren().add(apGridAndButtons);
		bToggleDetails.setText("<");
	}

	@FXML
	void bDeleteMeasurementClick(ActionEvent event) {
		// Ibidi panes have no Mimetas controller, so for them this button does nothing.
		if (mimetasController != null)
			mimetasController.removeMeasurement(this);
	}

	/**
	 * Starts a calibration measurement of the frequency range and shows a waiting dialog.
	 * @param event a click on the button.
	 */
	@FXML
	public void bCalibrateRangeClick(ActionEvent event) {
		// Checking connection
		if (mimetasController.getMainWindow().getMainController().getConnection() == null) {
			mimetasController.getMainWindow().showAlert("Device is not connected", "Measurement is not available.");
			return;
		}

		MeasurementSetupCollection setupCalibration = null;
		try {
			setupCalibration = mimetasController.createSetupFromPane(this, true);
		}
		catch (Exception ex) {
			MathDspUtils.printTimestamped("Exception for createSetupFromMeasurementPane in bCalibrateRangeClick().");
		}

		if (setupCalibration == null)
			return;

		setupCalibration.setCalibrationSetting(true);

		mimetasController.startSetup(setupCalibration);

		// Only the first block of the first setup is shown in the dialog, even when the
		// calibration setup holds several.
		double fMin = setupCalibration.getSetupSequences().get(0).get(0).getStartFrequencies()[0];
		double fMax = setupCalibration.getSetupSequences().get(0).get(0).getStopFrequencies()[0];

		String contentText = String.format("Please wait. Device is measuring.\n Frequency range : (%.2f, %.2f) Hz", fMin, fMax);

		measurementAlert = new Alert(Alert.AlertType.INFORMATION);
		measurementAlert.initModality(Modality.APPLICATION_MODAL);
		measurementAlert.setTitle("Device is measuring");
		measurementAlert.setHeaderText(null);
		measurementAlert.setContentText(contentText);

		measurementAlert.initOwner(mimetasController.getMainWindow().getScene2().getWindow());
		measurementAlert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

		measurementAlert.getDialogPane().getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
		measurementAlert.getDialogPane().getStyleClass().add("dialog-pane");

		// The OK button that INFORMATION alerts have by default is hidden, so only Cancel remains;
		// showCompensationPlot closes the dialog by firing Cancel.
		Node okayButton = measurementAlert.getDialogPane().lookupButton(ButtonType.OK);
		okayButton.setVisible(false);

		Stage stageAlert = (Stage) measurementAlert.getDialogPane().getScene().getWindow();
		stageAlert.getIcons().add(mimetasController.getMainWindow().getIcon());

		// This blocks until the dialog is closed, by the user or by showCompensationPlot when the
		// results arrive.
		measurementAlert.showAndWait();
	}

	/**
	 * Shows {@link FrequencySpectrum amplitude spectrum} as result of compensation.
	 * @param setupCalibration setup with measurement results as spectrums
	 */
	public final void showCompensationPlot(MeasurementSetupCollection setupCalibration) {
		// Assumes bCalibrateRangeClick has created measurementAlert beforehand; otherwise this
		// throws.
		Button okayButton = (Button) measurementAlert.getDialogPane().lookupButton(ButtonType.CANCEL);
		okayButton.fire();

		Vector<FrequencySpectrum> allSpectra = setupCalibration.getResult(0).getSpectra();
		if (allSpectra.isEmpty())
			return;

		FrequencySpectrum specCalibration = allSpectra.get(0);

		if (specCalibration != null) {
			double[] freqs = specCalibration.getFrequencies();
			double[] values = specCalibration.getAbsoluteValues();

			// An open stage is reused, and only its data is replaced; zoom and title stay as they
			// were.
			if (compensationStage != null) {
				SpectrumRangePane plot = (SpectrumRangePane) compensationStage.getScene().getRoot();
				plot.setSpectrum(freqs, values);
				return;
			}

			compensationStage = new Stage();
			compensationStage.setTitle("Compensate frequency range");
			compensationStage.initModality(Modality.APPLICATION_MODAL);
			compensationStage.initOwner(mimetasController.getMainWindow().getScene2().getWindow());

			SpectrumRangePane plot = new SpectrumRangePane(compensationStage, this, mimetasController, freqs, values);

			compensationStage.setTitle(compensationStage.getTitle() + " - " + specCalibration.getDisplayName());

			Scene scene = new Scene(plot);
			scene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
			compensationStage.setScene(scene);
			compensationStage.show();

			try {
				double min = MathDspUtils.parseSiNumber(tfMinFrequency.getText());
				double max = MathDspUtils.parseSiNumber(tfMaxFrequency.getText());
				// zoom: x, y, width, height
				plot.updateSelection(min, MathUtil.max(values), max - min, MathUtil.max(values) - MathUtil.min(values));
			} catch (Exception ex) {
				MathDspUtils.printTimestamped("Exception in openPlotForCalibration.");
			}

			// Clearing the field on close makes the next call build a new stage.
			compensationStage.setOnCloseRequest(closeEvent -> compensationStage = null);
		}
	}

	@FXML
	void bLoadRangeClick(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		File dir = new File(mimetasController.getMainWindow().getSetupPath());
		if (dir.exists())
			fileChooser.setInitialDirectory(dir);

		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MeasurementSetUp3 files (*.setup)", "*.setup");
		fileChooser.getExtensionFilters().add(extFilter);

		File file = fileChooser.showOpenDialog(mimetasController.getMainWindow().getScene2().getWindow());
		if (file == null)
			return;

		MeasurementSetup2 setup = null;
		try {
			setup = MeasurementSetup2.loadFromFile(file, mimetasController.getDevice());
		}
		catch (Exception ex) {
			MathDspUtils.printTimestamped("Exception in bLoadRangeClick for loadMeasurementSetUp.");
		}

		if (setup == null) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setContentText("Failed to Load " + file.getName());

			Stage stageAlert = (Stage) alert.getDialogPane().getScene().getWindow();
			stageAlert.getIcons().add(mimetasController.getMainWindow().getIcon());
			alert.showAndWait();

			return;
		}

		// Only the first entry of each per-block array is loaded, so any further blocks in the
		// file are ignored.
		setMinFrequency(setup.getStartFrequencies()[0]);
		setMaxFrequency(setup.getStopFrequencies()[0]);
		setSteps(setup.getStepCounts()[0]);
		setPrecision(setup.getPrecisions()[0]);
		setAmplitude(setup.getAmplitudes()[0]);
		setAveraging(setup.getMeanCount());
	}

	@FXML
	void bSaveConditionClick(ActionEvent event) {
		MeasurementSetupCollection setupColl = null;
		try {
			setupColl = mimetasController.createSetupFromPane(this, false);
		}
		catch (Exception ex) {
			MathDspUtils.printTimestamped("Exception in bSaveConditionClick for createSetupFromMeasurementPane.");
		}

		if (setupColl == null) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setContentText("Failed to save the setup");

			Stage stageAlert = (Stage) alert.getDialogPane().getScene().getWindow();
			stageAlert.getIcons().add(mimetasController.getMainWindow().getIcon());
			alert.showAndWait();
			return;
		}

		// Only the first setup of the first sequence is saved.
		MeasurementSetup2 setup = setupColl.getSetupSequences().get(0).get(0);
		if (setup == null) {
			Alert errorAlert = new Alert(Alert.AlertType.ERROR);
			errorAlert.setContentText("Failed to save the setup");

			Stage stageAlert = (Stage) errorAlert.getDialogPane().getScene().getWindow();
			stageAlert.getIcons().add(mimetasController.getMainWindow().getIcon());
			errorAlert.showAndWait();
			return;
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialFileName("measurementCondition");

		File dir = new File(mimetasController.getMainWindow().getSetupPath());
		if (dir.exists())
			fileChooser.setInitialDirectory(dir);

		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MeasurementSetUp3 files (*.setup)", "*.setup");
		fileChooser.getExtensionFilters().add(extFilter);

		File file = fileChooser.showSaveDialog(mimetasController.getMainWindow().getScene2().getWindow());
		if (file == null)
			return;

		setup.saveToFile(file);
	}

	/**
	 * Initialize MeasurementPane using MeasurementWindowMimetasController controller and setting background color.
	 * @param controller Parent controller
	 * @param color Background color
	 */
	public MeasurementPane(MeasurementWindowMimetasController controller, Color color) {
		this(controller, null, color, false);
	}

	/**
	 * Initialize MeasurementPane using MainWindowIbidiController controller and setting background color.
	 * @param controller Parent controller
	 * @param color Background color
	 */
	public MeasurementPane(MainWindowIbidiController controller, Color color) {
		this(null, controller, color, true);
	}

	/**
	 * Initialize MeasurementPane using {@link MeasurementWindowMimetasController} or {@link MainWindowIbidiController} controller.
	 * @param controller1 Parent Mimetas controller, if MeasurementWindowMimetasController controller exists
	 * @param controller2 Parent Ibidi controller
	 * @param color Background color
	 * @param organoPlate for Ibidi
	 */
	private MeasurementPane(MeasurementWindowMimetasController controller1, MainWindowIbidiController controller2, Color color, boolean organoPlate) {
		this.organoPlate = organoPlate;

		// Every change to the channel list recomputes the total time, including the setAll calls
		// in setChannels and selectAllChannels.
		channels.addListener(new ListChangeListener<Integer>() {
			@Override
			public final void onChanged(ListChangeListener.Change<? extends Integer> change) {
				MeasurementPane.this.updateTotalTime2();
			}
		});

		// The device must be set before the FXML load and before the field filters below, because
		// the amplitude limits read it; the Mimetas controller takes precedence if both are given.
		if (controller1 != null) {
			mimetasController = controller1;
			device = mimetasController.getDevice();
		}
		else if (controller2 != null) {
			ibidiController = controller2;
			device = ibidiController.getDevice();
		}

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/MeasurementPane.fxml"));
			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
			fxmlLoader.load();
		}
		catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		// Only Mimetas panes get a colored header, and they start with the details collapsed;
		// Ibidi panes get an empty header instead.
		if (controller1 != null) {
			backgroundColor = color;
			hBoxHeader.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));

			vBoxMeasurement.getChildren().remove(apGridAndButtons);
		}
		else
			hBoxHeader.getChildren().clear();

		cbMeasureSetting.getItems().addAll("Low TEER", "Medium TEER", "High TEER", "Combined", "Advanced");
		String tooltipText = "Low TEER (\u22482~50 \u2126\u00b7\u33a0)\nMedium TEER (\u224825~800 \u2126\u00b7\u33a0)\nHigh TEER (\u2248500~5000  \u2126\u00b7\u33a0)" + "\nCombined (\u22482~5000  \u2126\u00b7\u33a0)";
		Tooltip tooltip = new Tooltip(tooltipText);
		cbMeasureSetting.setTooltip(tooltip);

		cbMeasureSetting.setCellFactory(new MeasureSettingCellFactory(this));

		// The hex string is split into red, green and blue pairs that are each scaled to the range
		// 0 to 1; for example "96" becomes 150 / 255.
		String colorStr = "#96BD20";
		Color colorBG = new Color(Integer.valueOf(colorStr.substring(1, 3), 16) / 255.0, Integer.valueOf(colorStr.substring(3, 5), 16) / 255.0,
				Integer.valueOf(colorStr.substring(5, 7), 16) / 255.0, 1);

		cbMeasureSetting.setBackground(new Background(new BackgroundFill(colorBG, CornerRadii.EMPTY, Insets.EMPTY)));
		// This selection is made before the listener is added, so it does not change the details
		// area or trigger a time update.
		cbMeasureSetting.getSelectionModel().select(0);
		cbMeasureSetting.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
			// Only "Advanced" shows the details and the toggle button. Every other setting hides
			// both, since that setting's fixed blocks replace the values typed in the fields.
			if (newValue.equals("Advanced")) {
				if (!vBoxMeasurement.getChildren().contains(apGridAndButtons)) {
					vBoxMeasurement.getChildren().add(apGridAndButtons);
					bToggleDetails.setText("<");
				}
				bToggleDetails.setVisible(true);
			}
			else {
				if (vBoxMeasurement.getChildren().contains(apGridAndButtons)) {
					vBoxMeasurement.getChildren().remove(apGridAndButtons);
					bToggleDetails.setText(">");
				}
				bToggleDetails.setVisible(false);
			}
			updateTotalTime2();
		});

		bToggleDetails.setVisible(false);

		if (controller1 != null)
			addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> mimetasController.selectMeasurement((MeasurementPane) mouseEvent.getSource()));

		// Filters for text fields
		tfAveraging.textProperty().addListener(new IntRangeFilter(tfAveraging, 1, Integer.MAX_VALUE));
		tfAveraging.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		tfAveraging.focusedProperty().addListener(new NumberFieldFormatter(tfAveraging, 1, 1, Integer.MAX_VALUE));

		double minAmp, maxAmp;
		if (device instanceof OrganoPlateDevice) {
			minAmp = ((OrganoPlateDevice) device).getAccelerometerHandler().getMinAmplitude();
			maxAmp = ((OrganoPlateDevice) device).getAccelerometerHandler().getMaxAmplitude();
		}
		else {
			minAmp = device.getAdcController().getPrecision();
			maxAmp = device.getAdcController().getFrequency();
		}

		tfAmplitude.textProperty().addListener(new DoubleRangeFilter(tfAmplitude, 0, Double.MAX_VALUE));
		tfAmplitude.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		// Typing accepts any non-negative amplitude; the device's amplitude range is applied only
		// when the field loses focus.
		tfAmplitude.focusedProperty().addListener(new NumberFieldFormatter(tfAmplitude, 0.1, minAmp, maxAmp));

		tfMaxFrequency.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		// Both frequency fields are bounded by minFrequencyLimit and maxFrequencyLimit, and the
		// max field defaults to the upper limit.
		tfMaxFrequency.focusedProperty().addListener(new NumberFieldFormatter(tfMaxFrequency, maxFrequencyLimit, minFrequencyLimit, maxFrequencyLimit));

		tfMinFrequency.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		tfMinFrequency.focusedProperty().addListener(new NumberFieldFormatter(tfMinFrequency, minFrequencyLimit, minFrequencyLimit, maxFrequencyLimit));

		tfPrecision.textProperty().addListener(new DoubleRangeFilter(tfPrecision, 0, Double.MAX_VALUE));
		tfPrecision.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		tfPrecision.focusedProperty().addListener(new NumberFieldFormatter(tfPrecision, 0., 0., Double.MAX_VALUE));

		tfSteps.textProperty().addListener(new IntRangeFilter(tfSteps, 1, Integer.MAX_VALUE));
		tfSteps.textProperty().addListener((observable, oldValue, newValue) -> updateTotalTime2());
		// Steps default to 51 and are formatted into the range 1 to 128 once the field loses
		// focus, while the text filter itself only requires the value to be at least 1.
		tfSteps.focusedProperty().addListener(new NumberFieldFormatter(tfSteps, 51, 1, 128));

		// Only the private constructor can reach this, and only when both a Mimetas controller and
		// the organo flag are given, which neither public constructor does.
		if (organoPlate && controller1 != null) {
			int boardId = controller1.getSelectedBoardId();
			initSelectionPanel(boardId, null);
		}

		lTotalTime.getStyleClass().add("label-white-transparent");

		lPrecision.getStyleClass().add("label-black-transparent");
		lFreqMax.getStyleClass().add("label-black-transparent");
		lFreqMin.getStyleClass().add("label-black-transparent");
		lSteps.getStyleClass().add("label-black-transparent");
		lAmplitude.getStyleClass().add("label-black-transparent");
		lAveraging.getStyleClass().add("label-black-transparent");
	}

	/**
	 * Initialize {@link OrganoPlateSelectionPanelBase} using a preexisting {@link OrganoPlateSelectionPanelBase}.
	 * @param panel {@link OrganoPlateSelectionPanelBase}
	 */
	public final void usePlate(OrganoPlateSelectionPanelBase panel) {
		initSelectionPanel(-1, panel);
	}

	/**
	 * Initialize {@link OrganoPlateSelectionPanelBase} by plate index.
	 * @param index Plate index
	 */
	public final void setPlateIndex(int index) {
		initSelectionPanel(index, null);
	}

	/**
	 * Initialize {@link OrganoPlateSelectionPanelBase} or {@link ChannelSelectionPanel} using preexisting panel, or constructing new panel based on plate index
	 * @param index Plate index
	 * @param panel OrganoPlateSelectionPanel
	 */
	private void initSelectionPanel(int index, OrganoPlateSelectionPanelBase panel) {
		ChangeListener<Boolean> listener = new ChangeListener<Boolean>() {
			@Override
			public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				MeasurementPane.this.updateTotalTime2();
			}
		};

		if (panel != null)
			plateSelectionPanel = panel;
		else
			plateSelectionPanel = OrganoPlateDevice.createSelectionPanelFor(index);

		if (plateSelectionPanel != null) {
			plateSelectionPanel.setControlsEnabled(true);
			plateSelectionPanel.setId("organoPlateSelectionPanel");
			plateSelectionPanel.addSelectionListener(listener);
		}
		else
			if (index == 100) initAdapterPanel(listener);
	}

	/**
	 * Initialize adapter panel.
	 * @param listener Listener connected to the panel.
	 */
	private void initAdapterPanel(ChangeListener<Boolean> listener) {
		// This panel shares the plate panel's CSS id, so both get the same styling.
		adapterSelectionPanel = new ChannelSelectionPanel(132, true, 11, true);
		adapterSelectionPanel.setChannelsEnabled(true);
		adapterSelectionPanel.setId("organoPlateSelectionPanel");

		if (listener != null)
			adapterSelectionPanel.addSelectionListener(listener);
	}

	/**
	 * Return selected channels from active selection panel {@link BoardSelectionPanel} or {@link OrganoPlateSelectionPanelBase}.
	 * @return List of channels
	 */
	public final int[] getSelectedChannels() {
		if (usesChannelList())
			return channels.stream().mapToInt(Integer::intValue).toArray();

		if (plateSelectionPanel != null)
			return plateSelectionPanel.getSelectedChannels();
		else
			if (adapterSelectionPanel != null) return adapterSelectionPanel.getSelectedChannels();
			else MathDspUtils.printTimestamped("no contact board !=  null");

		return new int[0];
	}

	private boolean usesChannelList() {
		// The plain channel list is used only for non-organo panes with no adapter panel and
		// either no plate panel or one that is an BoardSelectionPanel; in every other case the
		// selection lives in a panel.
		if (!organoPlate && adapterSelectionPanel == null && (plateSelectionPanel == null || plateSelectionPanel instanceof BoardSelectionPanel))
			return true;

		return false;
	}

	/**
	 * Return a list of all possible channels for current selection panel.
	 * @return List of all possible channels
	 */
	public final int[] getAllChannels() {
		int maxChannel;
		// Non-organo Mimetas panes without a plate panel take their channel count from the
		// analyzer panel. For example, a count of 4 yields {1, 2, 3, 4}; numbering always starts
		// at 1.
		if (plateSelectionPanel == null && !organoPlate && mimetasController != null &&
				mimetasController.getAnalyzerPanel() != null) {
			maxChannel = mimetasController.getAnalyzerPanel().getChannelCount();
		}
		else
			if (plateSelectionPanel != null) maxChannel = plateSelectionPanel.getChannelCount();
			else {
				if (adapterSelectionPanel == null) {
					MathDspUtils.printTimestamped("getAllPossibleChannelsFromSelectionPanel() but no organoPlateX and testadapterSelectionPanelFx == null - init testadapter new");
					// Calling this can create the adapter panel as a side effect, and from then on
					// usesChannelList() returns false for this pane.
					initAdapterPanel(null);
				}
				maxChannel = ChannelSelectionPanel.getChannelCount();
			}

		int[] tmp = new int[maxChannel];
		for (int i = 0; i < maxChannel; i++)
			tmp[i] = i + 1;

		return tmp;
	}

	/**
	 * Update number in Text Label.
	 * @param measurementCount Label displays this number, which is supposed to be a number of the measurement in queue.
	 */
	public final void setMeasurementNumber(int measurementCount) {
		lMeasurementNumber.setText(String.valueOf(measurementCount));
	}

	/**
	 * Returns the plate selection panel.
	 * @return Plate selection panel
	 * @throws NullPointerException if there is no plate panel and this pane is not an organo plate pane
	 */
	public final OrganoPlateSelectionPanelBase getPlateSelectionPanel() {
		// Organo panes may return null here; only non-organo panes without a panel throw.
		if (plateSelectionPanel == null && !organoPlate)
			throw new NullPointerException("This instance isn't allowed to create an OrganoPlate!");

		return plateSelectionPanel;
	}

	/**
	 * Returns the active selection panel, showing the controls of a plate panel.
	 * @return Panel
	 */
	public final Object getActivePanel() {
		if (adapterSelectionPanel != null)
			return adapterSelectionPanel;

		if (plateSelectionPanel != null)
			plateSelectionPanel.setControlsHidden(false);

		return plateSelectionPanel;
	}

	/**
	 * Returns the active selection panel, hiding the controls of a plate panel.
	 * @return Panel
	 */
	public final Object activatePanel() {
		if (adapterSelectionPanel != null)
			return adapterSelectionPanel;

		// Unlike getActivePanel, this does not check for null, so it throws when neither panel
		// exists.
		plateSelectionPanel.setControlsHidden(true);
		return plateSelectionPanel;
	}

	/**
	 * Selects all channels of the active selection.
	 */
	public final void selectAllChannels() {
		// The branches after the Mimetas return can only see a null plate panel under this
		// condition, so for Ibidi panes only the adapter panel, if any, is selected. Organo panes
		// are not touched at all.
		if (plateSelectionPanel == null && !organoPlate) {
			if (mimetasController != null) {
				// The channel count comes from the currently selected measurement's plate panel,
				// not this pane's own, and getPlateSelectionPanel throws if that pane has none.
				channels.setAll(Arrays.stream(IntStream.rangeClosed(1, mimetasController.getSelectedMeasurement().getPlateSelectionPanel().getChannelCount()).toArray()).boxed()
						.collect(Collectors.toCollection(ArrayList::new)));
				return;
			}
			if (plateSelectionPanel != null)
				plateSelectionPanel.selectAll();
			else
				if (adapterSelectionPanel != null) adapterSelectionPanel.selectAll();
				else MathDspUtils.printTimestamped("no contact board !=  null");
		}
	}

	/**
	 * Sets channel selection on the active selection.
	 * @param channelsToSet Channels to select.
	 */
	public final void setChannels(int[] channelsToSet) {
		if (usesChannelList()) {
			channels.setAll(Arrays.stream(channelsToSet).boxed().collect(Collectors.toCollection(ArrayList::new)));
			return;
		}

		if (plateSelectionPanel != null)
			plateSelectionPanel.selectChannels(channelsToSet);
		else
			if (adapterSelectionPanel != null) adapterSelectionPanel.selectChannels(channelsToSet);
			else MathDspUtils.printTimestamped("no contact board !=  null");
	}

	/**
	 * Changes CSS Id of pane.
	 * @param isSelected Marks current measurement pane as selected by changing CCS Id.
	 */
	public final void setSelected(boolean isSelected) {
		if (isSelected) {
			setId("selectedMeasurement");
			apColoredForSelektion.setBackground(new Background(new BackgroundFill(backgroundColor, CornerRadii.EMPTY, Insets.EMPTY)));
		}
		else {
			setId("measurementPane");
			apColoredForSelektion.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
		}
	}

	/**
	 * Creates MeasurementSetup2 setup.
	 * @param mode TEER mode code, or -1 to use the selected setting
	 * @return setup of null, in case of calculation/conversion exception.
	 */
	public final MeasurementSetup2 createSetup(int mode) {
		int gain = MeasurementSetup2.DEFAULT_PLL_FACTOR;
		double amplitude = 0.1;

		String board = "";
		int averaging = getAveraging();

		Double min, max, precision;
		Integer steps;
		try {
			// Amplitudes below 0.1 are raised to 0.1, so "0.05" yields 0.1; non-numeric text ends
			// in the catch below and returns null.
			amplitude = Double.parseDouble(tfAmplitude.getText()) >= 0.1 ? Double.parseDouble(tfAmplitude.getText()) : 0.1;
			min = MathDspUtils.parseSiNumber(tfMinFrequency.getText());
			max = MathDspUtils.parseSiNumber(tfMaxFrequency.getText());
			precision = Double.parseDouble(tfPrecision.getText());
			steps = Integer.parseInt(tfSteps.getText());
		}
		catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
			updateTotalTimeLabel();
			return null;
		}

		int measType = 1;

		int[][] extPortChannels = new int[1][];

		int selectedBoardId;

		// Channels are only filled when a board is selected; otherwise extPortChannels[0] stays
		// null and updateTotalTime2 skips the time calculation.
		if (mimetasController != null && (selectedBoardId = mimetasController.getSelectedBoardId()) != -1) {
			board = OrganoPlateDevice.boardName(selectedBoardId);
			extPortChannels[0] = getSelectedChannels();
		}

		MeasurementSetup2 setup = null;
		try {
			setup = new MeasurementSetup2(device, 1, OrganoPlateDevice.getDefaultMode()[0], board, extPortChannels, 3, averaging, 0);

			if (mimetasController != null && mimetasController.getMainWindow() == null || ibidiController != null && ibidiController.getWindow() == null) {
				MathDspUtils.printTimestamped("MeasurementPane : logic file = null");
			}
			else
				if (mimetasController != null) setup.rawMode = mimetasController.getMainWindow().getMainController().rawMode;
				else
					if (ibidiController != null) setup.rawMode = ibidiController.getWindow().getController().rawMode;

			setup.addBlock(min, max, steps, measType, precision, amplitude, gain, 0, 0, 0);

			setup.setName("setup");
			if (mode != -1) measurementMode = mode;
			else {
				String measureSetting = cbMeasureSetting.getSelectionModel().getSelectedItem();
				measurementMode = MeasurementUtils.teerLevelToCode(measureSetting);
			}
			setup.setTeerMode(measurementMode);

			// Any resolved mode other than -1 clears the block built from the text fields, so
			// those fields only shape the setup in the "Advanced" setting. A code outside 0 to 3
			// would leave the setup with no blocks at all.
			if (measurementMode != -1) {
				// predefined TEER modes replace the block from the text fields
				setup.clearBlocks();

				if (measurementMode == 1) setup.addBlock(10, 150000, 40, 1, 0, 100, 20, 0, 0, 0);
				else
					if (measurementMode == 0) setup.addBlock(1000, 150000, 75, 1, 0.5, 100, 20, 0, 0, 0);
					else
						if (measurementMode == 2) setup.addBlock(1, 150000, 40, 1, 0, 100, 20, 0, 0, 0);
						else
							if (measurementMode == 3) {
								setup.addBlock(1, 750, 23, 1, 0, 100, 20, 0, 0, 0);
								setup.addBlock(1000, 150000, 85, 1, 0.5, 100, 20, 0, 0, 0);
							}
			}
		}
		catch (Exception ex) {
			MathDspUtils.printTimestamped("Exception for create setup." + ex.toString());
		}
		// measurementMode is reset to the passed mode after every call, so it holds the resolved
		// selection only while the setup is being built; with -1 it ends as -1.
		measurementMode = mode;

		return setup;
	}

	/**
	 * Recalculates the total measurement time from the current settings and updates the label.
	 */
	private void updateTotalTime2() {
		try {
			totalTime = 0;

			MeasurementSetup2 setup = createSetup(-1);
			int[][] chnls = new int[1][];

			// Reads the Mimetas controller without a null check, so for Ibidi panes this throws
			// and only the log line below runs.
			if (mimetasController.getSelectedBoardId() != -1)
				chnls[0] = getSelectedChannels();
			if (setup != null && chnls[0] != null) {
				// The product is averaging × |setup time| × bank count; e.g. averaging 2, setup
				// time 30 s and 3 banks give 180 s. The cast to OrganoPlateDevice throws for any
				// other device, and the catch below then leaves totalTime at 0 from the reset
				// above.
				totalTime = getAveraging() * Math.abs(setup.getTotalTime()) * ((OrganoPlateDevice) device).countBanksForBoard(chnls[0], mimetasController.getSelectedBoardId());
			}
			updateTotalTimeLabel();
		}
		catch (Exception ex) {
			MathDspUtils.printTimestamped("Exception in updateTotalTime().");
		}
	}

	private void updateTotalTimeLabel() {
		StringBuilder builder = new StringBuilder();
		int time = (int) Math.round(totalTime);

		// Seconds are rounded and split into hours, minutes and seconds; for example, 3725 s shows
		// as "01 h 02 min 05 sec".
		builder.append(String.format("%02d h %02d min %02d sec", time / 3600, (time % 3600) / 60, time % 60));
		lTotalTime.setText(builder.toString());

		// Queue panes are refreshed as well, so their summed times follow changes made in this
		// block.
		if (mimetasController != null && mimetasController.getQueueNodes() != null && !mimetasController.getQueueNodes().isEmpty()) {
			for (int i = 0; i < mimetasController.getQueueNodes().size(); i++) {
				if (mimetasController.getQueueNodes().get(i) instanceof QueuePane) ((QueuePane) mimetasController.getQueueNodes().get(i)).updateMeasurementsTime();
			}
		}
	}

	/**
	 * Returns the total measurement time of this block, in seconds.
	 * @return Total measurement time in seconds
	 */
	public final double getTotalTime() {
		return totalTime;
	}

	/**
	 * Selects the measure setting belonging to a TEER mode code.
	 * @param mode TEER mode code
	 */
	private void selectMode(int mode) {
		cbMeasureSetting.getSelectionModel().select(MeasurementUtils.codeToTeerLevel(mode));
	}

	/**
	 * Apply frequency settings to MeasurementPane.
	 * @param setup Frequency settings
	 */
	public final void applySetup(MeasurementSetup2 setup) {
		// Resetting first means a setup that matches no predefined mode ends on the setting mapped
		// to code -1.
		selectMode(-1);
		int selected = setup.getTeerMode();

		// -2 marks a setup without a stored TEER mode; any other value, including -1, selects the
		// matching setting directly.
		if (selected != -2) {
			selectMode(selected);
			return;
		}

		// For setups without a stored mode, the four predefined modes 0 to 3 are rebuilt and
		// compared in order, and the first match wins. If none matches, the selection made by
		// selectMode(-1) above remains.
		for (int i = 0; i < 4; i++) {
			MeasurementSetup2 current = createSetup(i);

			if (setup.isSameWithAmp(current)) {
				selectMode(i);
				return;
			}
		}
	}

	public final Color getBackgroundColor() {
		return backgroundColor;
	}

	public final void setDeleteButtonVisible(boolean value) {
		bDeleteMeasurement.setVisible(value);
	}

	/**
	 * Resets the compensation stage, so that showCompensationPlot() opens a new one.
	 */
	public final void clearCompensationStage() {
		compensationStage = null;
	}

}
