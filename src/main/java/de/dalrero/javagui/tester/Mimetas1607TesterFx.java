/*
 * Provides a JavaFX test pane for a connected measuring device: the FXML-built buttons and several
 * buttons added in code open dialogs, send commands through the controller's comm link, or start
 * test threads and measurement runs. setController must run first, because it supplies the
 * controller, the device handler, the channel selection panel and the hardware tester that every
 * handler uses. The measurement tests share one pattern: runMeasurement prepares the measurement
 * window and selects the panel's measure toggle, runWhenMeasurementEnds waits for that toggle to
 * be released, and a modal wait dialog stays open until then. The finishHandler and
 * measurementAborted fields carry state between that dialog, the end-of-run handler and a user
 * cancel. The time-data tests use channelMask, frequencyField and timeDataTestButton, with
 * startTimeDataStreaming polling the device until the toggle is released.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.gui.fx.Analyzer;
import de.dalrero.javagui.gui.fx.MeasurementWindowMimetasController;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * FXML controller and pane at once: the FXML loader calls initialize to style the injected
 * controls and append the code-built buttons to vBoxButtons, while setController supplies the
 * runtime objects later.
 */
public class Mimetas1607TesterFx extends Pane implements Initializable {
	private ToggleButton timeDataTestButton;
	private TextField frequencyField;
	/**
	 * Bit mask of the streamed channels; bit n (counting from 0) stands for channel n+1, as
	 * getSetBitPositions decodes it, and Integer.bitCount of it gives the number of plotted
	 * signals.
	 */
	int channelMask;
	/**
	 * Set in setController only for the device type it checks there, so it stays null for other
	 * handlers; every use is guarded by a null check.
	 */
	OrganoPlateSelectionPanelBase selectionPanel;

	/**
	 * The first argument, 132, matches the channel count used elsewhere for contact board type
	 * 100, where this panel replaces the missing selectionPanel.
	 */
	ChannelSelectionPanel testadapterPanel = new ChannelSelectionPanel(132, true, 11,
			true);

	private DataOutputPanel outputPanel;

	/**
	 * Created in setController from the controller's transceiver and device handler; the power
	 * on/down radio button, the device-id dialog and the output panel all act through it.
	 */
	private DeviceTesterFx hardwareTester;

	/**
	 * The handler of the controller's connection, taken in setController; most handlers cast it to
	 * the device class without checking its type first.
	 */
	Device device;
	
	/**
	 * Null until setController runs; any button handler that reaches for the comm link or the main
	 * window dereferences it.
	 */
	MainController controller = null;

	/**
	 * If set, it is called when the measurement has finished.
	 */
	private Runnable finishHandler = null;

	/**
	 * Whether a measurement was aborted via the cancel button.
	 */
	public boolean measurementAborted = false;
	

	/**
	 * Owner window of the modal alerts opened here; each alert is WINDOW_MODAL, so it blocks only
	 * this owner and not the whole application.
	 */
	public Stage ownerStage;

	/**
	 * Starts the ADC frequency test thread only on the transition to selected; releasing the
	 * toggle does nothing in this handler.
	 */
	ToggleButton adcFrequencyButton;

	private Button switchOutputButton;

	private Button transferFunctionButton;
	
	private Button newGenerateSetupButton;

	ToggleButton powerOnDownButton;

	ToggleButton powerOnDownMeasurementButton;
	

	@FXML
	private Button bPowerOn;

	@FXML
	private Button bPowerOff;

	@FXML
	private Button bTestDDS;

	@FXML
	private Button bTestDAC;

	@FXML
	private Button bTestADC;

	@FXML
	private Button bSetDeviceID;

	@FXML
	private Button bTestLogLot;

	/**
	 * Mirrors the hardware tester's power on/down handling flag, read back in setController and
	 * written on each click.
	 */
	@FXML
	private RadioButton rbPowerOnDownHandlingIsOn;

	@FXML
	private Button bChannelTest;

	@FXML
	private Button bTestadapter;

	@FXML
	private Button bDeactivateJTag;

	/**
	 * Its selected state decides whether a click opens the time-data dialog; the handler reads it
	 * after the click has toggled it.
	 */
	@FXML
	ToggleButton tbTimeDataStreamingMode;

	@FXML
	private AnchorPane apBackground;

	@FXML
	private AnchorPane apOutput;

	/**
	 * Container that receives the buttons created in initialize, in the order they are added.
	 */
	@FXML
	private VBox vBoxButtons;

	// ===== actions to setup the GUI =====
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// ===== style the scene =====
		// background etc.
		apBackground.getStyleClass().add("pane");
		// buttons
		bPowerOff.getStyleClass().add("button_with_border");
		bPowerOn.getStyleClass().add("button_with_border");
		tbTimeDataStreamingMode.getStyleClass().add("button_with_border");
		bSetDeviceID.getStyleClass().add("button_with_border");
		bTestADC.getStyleClass().add("button_with_border");
		bTestDAC.getStyleClass().add("button_with_border");
		bTestDDS.getStyleClass().add("button_with_border");
		bTestLogLot.getStyleClass().add("button_with_border");
		bChannelTest.getStyleClass().add("button_with_border");
		bTestadapter.getStyleClass().add("button_with_border");
		bDeactivateJTag.getStyleClass().add("button_with_border");

		// ADC frequency test
		adcFrequencyButton = new ToggleButton("ADC frequency Test");
		adcFrequencyButton.getStyleClass().add("button_with_border");
		// The dialog is built only when the toggle has just been selected; the six text fields are
		// handed to the thread as fields, not as parsed numbers, so their text is read there.
		adcFrequencyButton.setOnAction(e -> {
			if (adcFrequencyButton.isSelected()) {
				// Assumes the main window's device view is a MeasurementPanel6; the cast fails for
				// any other view type.
				MimetasMainWindow parentWindow = ((MeasurementPanel6) controller.getMainWindow().getDeviceView()).getMeasurementWindow();
				controller.getMainWindow().setVisible(true);
				OrganoPlateDevice mimetas = (OrganoPlateDevice) device;

				GridPane gr_pane = new GridPane();
				gr_pane.add(new Label("Repeat"), 	0, 0);
				gr_pane.add(new Label("Amplitude(V)"), 	1, 0);
				gr_pane.add(new Label("Frequency(Hz)"), 2, 0);
				// defaults
				TextField tf_repeat 	= new TextField("20");
				TextField tf_amplitude 	= new TextField("0.100");
				TextField tf_frequency 	= new TextField("100");
				gr_pane.add(tf_repeat, 0, 1);
				gr_pane.add(tf_amplitude, 1, 1);
				gr_pane.add(tf_frequency, 2, 1);

				gr_pane.add(new Label("Sample min."), 	0, 2);
				gr_pane.add(new Label("Sample max."), 	1, 2);
				gr_pane.add(new Label("steps"), 		2, 2);
				// defaults
				TextField tf_sample_min		= new TextField("2000");
				TextField tf_sample_max 	= new TextField("65500");
				TextField tf_sample_steps	= new TextField("10");
				gr_pane.add(tf_sample_min, 0, 3);
				gr_pane.add(tf_sample_max, 1, 3);
				gr_pane.add(tf_sample_steps, 2, 3);

				/*** AlertWindow ****************************************/
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.initOwner(ownerStage);
				alert.initModality(Modality.WINDOW_MODAL);
				alert.setTitle("Acmelab Initial Device Test");
				alert.setHeaderText("ADC frequency test");
				alert.getDialogPane().setContent(gr_pane);
				// The dialog's stage is fetched only to give it the same icon as the measurement
				// window.
				Stage Stage_alert = (Stage) alert.getDialogPane().getScene().getWindow();
				Stage_alert.getIcons().add(parentWindow.getIcon());
				// The INFORMATION alert offers only OK, and the check after it starts the thread
				// for any present result other than CANCEL.
				Optional<ButtonType> result = alert.showAndWait();
				/*** endof AlertWindow ****************************************/
				if (result.isPresent()
						&& (result.get() == ButtonType.OK || result.get() != ButtonType.CANCEL)) {
					new AdcFrequencyTestThread(this, "adcFrequencyTest", tf_amplitude, tf_frequency, tf_repeat,
							tf_sample_min, tf_sample_max, tf_sample_steps, 1, mimetas).start();
				}
			}
		});
		// Added after the FXML buttons, so it appears at the end of vBoxButtons.
		vBoxButtons.getChildren().add(adcFrequencyButton);
		// switch the output data of the device
		switchOutputButton = new Button("Switch Output");
		switchOutputButton.getStyleClass().add("button_with_border");
		switchOutputButton.setOnAction(e -> {
			OrganoPlateDevice op = (OrganoPlateDevice) device;
			// The position of each entry is the mode index: the device's current mode preselects
			// the entry at that position, and the chosen position is sent back unchanged, so
			// reordering this array changes which mode a selection sets.
			String all_modes[] = { "Impedance", "(Not Used)", "Signal Frequency", "Estimated Frequency", "ADC Frequency", "Sample Count", "Frequency Repeat", "Point Delay",
					"(Not Used)", "(Not Used)", "ne01 (sum of cos)", "ne02 (sum of sin)", "ne11 (sum of cos*cos)", "ne12 (sum of cos*sin)",
					"ne22 (sum of sin*sin)", "den", "Sine/Cosine increments * Multipler", "Sine/Cosine increments" }; 
			// Clearing the last sample first makes the wait loop below succeed only on a sample
			// that arrives after the command; a stale one would end the loop at once.
			op.clearLastSample();
			controller.getCommLink().sendCommand(OrganoPlateDevice.buildStreamStopCommand());
			// Busy-waits in 10 ms steps, at most about one second, for the device's answer to the
			// read request. The handler runs on the FX thread, so the UI waits meanwhile.
			int timeOut = 100;
			while (timeOut-- > 0 && op.getLastSample() == null){
				MathDspUtils.sleepMillis(10);
			}
			if (op.getLastSample() == null) {
				return;
			}
			// The first value of the device's answer is taken as the current mode index; for
			// example 5.0 preselects "Sample Count".
			int old_select = (int)op.getLastSample()[0];
			ComboBox<String> combo_mode = new ComboBox<String>();
			for (int i = 0; i < all_modes.length; i++) combo_mode.getItems().add(all_modes[i]);
			combo_mode.getSelectionModel().select(old_select);

			/*** AlertWindow ****************************************/
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Mode Selection");
			alert.setHeaderText("Select Output data");
			alert.initOwner(ownerStage);
			alert.initModality(Modality.WINDOW_MODAL);
			alert.getDialogPane().setContent(combo_mode);
			alert.getDialogPane().getScene().getWindow();
			Optional<ButtonType> result = alert.showAndWait();
			/*** endAlertWindow ****************************************/
			if (result.isPresent()) {
				if (result.get() == ButtonType.OK) {
					// getSelectedIndex gives the array position, for instance 4 for "ADC
					// Frequency", which buildSettingCommand receives as the mode number.
					int i = combo_mode.getSelectionModel().getSelectedIndex();
					controller.getCommLink().sendCommand(OrganoPlateDevice.buildSettingCommand(i));
				}else if (result.get() == ButtonType.CANCEL) {
				}
			}
		});
		vBoxButtons.getChildren().add(switchOutputButton);

		// show the transfer function
		transferFunctionButton = new Button("Show Transfer function");
		transferFunctionButton.getStyleClass().add("button_with_border");
		transferFunctionButton.setOnAction(e -> {
			RationalTransferFunction trFu = null;
			// Each device has one numerator/denominator pair, seven coefficients each; allnum and
			// alldenom pair them by index, with index 0 and 1 matching the names in all_devices.
			double[] num = new double[] { -1.441835311143827E+36, -5.405038101540494E+30, -4.906305369269901E+24, -4.722504208998259E+18, 4.006666640068297E+11, -327386.3675179317,	0.0 };
			double[] denom = new double[] { -1.441835311143827E+36, -8.552814913144363E+30, -1.929050201240127E+25, -2.749191111914925E+19, -2.058192595809259E+13, -1.029403031347073E+07, 1.0 };

			double[] num2 = new double[] { 4.666836670944062E+34, 3.313759171263984E+29, 6.503297188703454E+23, 1.047255356230713E+17, 4.94658167057774E+11, 649861.499108011, 0.0 };
			double[] denom2 = new double[] { 4.666836670944062E+34, 3.840628439665265E+29, 1.014957028093567E+24, 8.746720569172522E+17, 8.551249628733346E+11, 934074.3665383164, 1.0 };
			
			// The combo box index selects from both arrays at once, so the three arrays must stay
			// in the same order.
			double[][] alldenom =  new double[][] {denom, denom2};
			double[][] allnum =  new double[][] {num, num2};
			String all_devices[] = {"Acmelab 1607", "Acmelab 1812"};
			ComboBox<String> combo_tf = new ComboBox<String>();
			for (int i = 0; i < all_devices.length; i++) combo_tf.getItems().add(all_devices[i]);
			combo_tf.getSelectionModel().select(0);
			/*** AlertWindow ****************************************/
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Transfer Function");
			alert.setHeaderText("Select Device");
			alert.initOwner(ownerStage);
			alert.initModality(Modality.WINDOW_MODAL);
			alert.getDialogPane().setContent(combo_tf);
			alert.getDialogPane().getScene().getWindow();
			double[] selectedNum = null;
			double[] selectedDenom = null;
			Optional<ButtonType> result = alert.showAndWait();
			/*** endAlertWindow ****************************************/
			if (result.isPresent()) {
				if (result.get() == ButtonType.OK) {
					int i = combo_tf.getSelectionModel().getSelectedIndex();
					selectedNum = allnum[i];
					selectedDenom = alldenom[i];
				}else if (result.get() == ButtonType.CANCEL) return;
				// Reached only for OK, because CANCEL returns above; OK assigns both selected
				// arrays from the chosen index.
				trFu = new RationalTransferFunction(selectedNum, selectedDenom);
				// The model is evaluated at 1001 logarithmically spaced frequencies from 100 Hz to
				// 1 MHz, giving about 250 points per decade.
				FrequencySpectrum tfSpectrum2 = trFu.simulateSpectrum(MathUtil.logspace(1e2, 1e6, 1001));
				PlotWindow plotwin = MathDspUtils.createPlotterWindow(2, "Transfer function");
				plotwin.getActivePlotter().setAutoScale(true);
				plotwin.showWindow();
				// Both signals share the frequency axis: magnitude goes to plotter 0 and phase to
				// plotter 1 of the two-plotter window.
				Signal sig2 = new Signal(tfSpectrum2.getFrequencies(), tfSpectrum2.getAbsoluteValues(), "TransferFunction");
				Signal sig3 = new Signal(tfSpectrum2.getFrequencies(), tfSpectrum2.getPhases(), "TransferFunction");
				plotwin.updateSignal(0, sig2);
				plotwin.updateSignal(1, sig3);
				plotwin.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
				// The caption is chosen from the same combo index that picked the coefficients.
				if (combo_tf.getSelectionModel().getSelectedIndex() == 0) {
					plotwin.getPlotters().get(0).setCaption("Transfer Function of Acmelab1607 (Abs)");
				} else if (combo_tf.getSelectionModel().getSelectedIndex() == 1) {
					plotwin.getPlotters().get(0).setCaption("Transfer Function of Acmelab1812 (Abs)");
				}
				plotwin.getPlotters().get(0).setXAxisLabel("f[Hz]");
				plotwin.getPlotters().get(0).setYAxisLabel("Z[Ω]");
				plotwin.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
				plotwin.getPlotters().get(1).setCaption("Transfer Function (Phase)");
				plotwin.getPlotters().get(1).setXAxisLabel("f[Hz]");
				plotwin.getPlotters().get(1).setYAxisLabel("Z[°]");
			}
		});
		vBoxButtons.getChildren().add(transferFunctionButton);

		newGenerateSetupButton = new Button("Test New Generate Setup");
		newGenerateSetupButton.getStyleClass().add("button_with_border");
		newGenerateSetupButton.setOnAction(e -> {
			askNewGenerateSetup();
		});
		vBoxButtons.getChildren().add(newGenerateSetupButton);
		
		/* test send power on/down only */
		powerOnDownButton = new ToggleButton("Test send power on/down");
		powerOnDownButton.getStyleClass().add("button_with_border");
		// As with the ADC test, the thread starts only when the toggle becomes selected.
		powerOnDownButton.setOnAction(e -> {
			if (powerOnDownButton.isSelected()) {
				new PowerOnDownTestThread(this, "testSendPowerOnDown").start();
			}
		});
		vBoxButtons.getChildren().add(powerOnDownButton);
		
				
		/* test send power on/down with measurement setup */
		powerOnDownMeasurementButton = new ToggleButton("Test send power on/down with measurement");
		powerOnDownMeasurementButton.getStyleClass().add("button_with_border");
		powerOnDownMeasurementButton.setOnAction(e -> {
			if (powerOnDownMeasurementButton.isSelected()) {
				// A device of this type with any contact board name other than the 3-lane one gets
				// a log line and no thread; a device of another type passes the check.
				if (device instanceof OrganoPlateDevice 
						&& !((OrganoPlateDevice)device).getTypeName(((OrganoPlateDevice)device).getTypeContactBoard())
						.equals("ORGANO PLATE 3LANE 4003")) {
					MathDspUtils.printTimestamped("testSendPowerOnDownWithMeasurement is not configured for connected EB "
							+ ((OrganoPlateDevice)device).getTypeName(((OrganoPlateDevice)device).getTypeContactBoard()));
					return;
				}
				new PowerOnDownMeasurementTestThread(this, "testSendPowerOnDownWithMeasurement").start();
			}
		});
		vBoxButtons.getChildren().add(powerOnDownMeasurementButton);
	
		newGenerateSetupButton = new Button("Test New Generate Setup");
		newGenerateSetupButton.getStyleClass().add("button_with_border");
		newGenerateSetupButton.setOnAction(e -> {
			askNewGenerateSetup();
		});
		vBoxButtons.getChildren().add(newGenerateSetupButton);
		
		// The 3-lane 1704 selection panel builds itself in its constructor; nothing to initialise here.

		/* Compensation Data */
		Button btCompData = new Button("Acquire Compensation Data");
		btCompData.getStyleClass().add("button_with_border");
		btCompData.setOnAction(e -> {
			// Holds the main window for its icon and for error, information and stop calls later
			// in this handler.
			MimetasMainWindow mainWindow = ((MeasurementPanel6) controller.getMainWindow().getDeviceView()).getMeasurementWindow();
			// defaultRepeat is overwritten from the text field on OK; the remaining defaults only
			// fill the advanced fields, which are read back and parsed below.
			int defaultRepeat = 8;
			int defaultPllFactor = MeasurementSetup2.DEFAULT_PLL_FACTOR;
			Double defaultFmin = 1e3;
			Double defaultFmax = 1e6;
			Integer defaultStep = 100;
			Double defaultPrecision = 1.0;

			// Create UI elements
			TextField tfFmin = new TextField("" + defaultFmin);
			TextField tfFmax = new TextField("" + defaultFmax);
			TextField tfStep = new TextField("" + defaultStep);
			TextField tfPrecison = new TextField("" + defaultPrecision);
			TextField tfAvg = new TextField("" + 1);
			TextField tfAmp = new TextField("" + 100.0);
			GridPane gpComplData = new GridPane();
			gpComplData.add(new Label("fMin (Hz)"), 0, 0);
			gpComplData.add(new Label("fMax (Hz)"), 1, 0);
			gpComplData.add(new Label("step"), 2, 0);
			gpComplData.add(tfFmin, 0, 1);
			gpComplData.add(tfFmax, 1, 1);
			gpComplData.add(tfStep, 2, 1);
			gpComplData.add(new Label("Precison"), 0, 2);
			gpComplData.add(new Label("Averaging"), 1, 2);
			gpComplData.add(new Label("Amplitude (mV)"), 2, 2);
			gpComplData.add(tfPrecison, 0, 3);
			gpComplData.add(tfAvg, 1, 3);
			gpComplData.add(tfAmp, 2, 3);

			VBox buttonHolder = new VBox();
			buttonHolder.setPadding(new Insets(10));
			buttonHolder.setSpacing(8);
			// The number of measurements field is always visible; the frequency grid, scale choice
			// and generate-setup checkbox appear only in the advanced view.
			Label lbNumOfRepeat = new Label("Number of measurements (>1)");
			TextField tfNumOfRepeat = new TextField("" + 8);
			ToggleButton tbAdvanced = new ToggleButton("Advance <");
			tbAdvanced.getStyleClass().add("button_with_border");
			// debugging purposes --> if set: call newGenerateSetup method directly
			CheckBox cbNewGenerateSetup = new CheckBox("use New generate setup method by debug command");
			cbNewGenerateSetup.setSelected(false);

			String all_scales[] = { "Linear Scale", "Log Scale" };
			ComboBox<String> combo_scale = new ComboBox<String>();
			for (int i = 0; i < all_scales.length; i++) combo_scale.getItems().add(all_scales[i]);
			combo_scale.getSelectionModel().select(1);

			// Add elements to UI
			buttonHolder.getChildren().add(lbNumOfRepeat);
			buttonHolder.getChildren().add(tfNumOfRepeat);
			buttonHolder.getChildren().add(tbAdvanced);

			final Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initOwner(ownerStage);
			alert.initModality(Modality.WINDOW_MODAL);
			alert.setTitle("Acmelab Compensation Data Acquisition");
			alert.setHeaderText("Device Test with Test Adapter");
			alert.getDialogPane().setContent(buttonHolder);
			Stage stageAlert = (Stage) alert.getDialogPane().getScene().getWindow();
			stageAlert.getIcons().add(mainWindow.getIcon());

			// Adds or removes the advanced controls and resizes the dialog stage, so the window
			// grows and shrinks with its content; the controls keep their values while hidden.
			tbAdvanced.setOnAction(action -> {
				if (tbAdvanced.isSelected()) {
					buttonHolder.getChildren().add(gpComplData);
					buttonHolder.getChildren().add(combo_scale);
					buttonHolder.getChildren().add(cbNewGenerateSetup);
					tbAdvanced.setText("Advance >");
					stageAlert.sizeToScene();
				} else {
					buttonHolder.getChildren().remove(gpComplData);
					buttonHolder.getChildren().remove(combo_scale);
					buttonHolder.getChildren().remove(cbNewGenerateSetup);
					tbAdvanced.setText("Advance <");
					stageAlert.sizeToScene();
				}
			});

			Optional<ButtonType> result = alert.showAndWait();

			// A non-number repeat count shows an error and ends the handler before any setup is
			// built; this path does not check the count for a minimum.
			if (result.isPresent()) {
				if (result.get() == ButtonType.OK) {
					try {
						defaultRepeat = Integer.parseInt(tfNumOfRepeat.getText());
					} catch (Exception ex) {
						ex.printStackTrace();
						mainWindow.showAlert("This is a not number", "Error");
						System.out.println("Mimetas1607TesterFx : " + tfNumOfRepeat.getText());
						return;
					}
				} else if (result.get() == ButtonType.CANCEL) {
					return;
				}

				// The plate id records the run: for 8 measurements with the debug checkbox set it
				// is "CompensationData_N=8_newGenerateSetup".
				String ExpID = "3LaneBoard4003";
				String plateID = "CompensationData" + "_N=" + defaultRepeat;
				final boolean newGenerateSetupMethod = cbNewGenerateSetup.isSelected();
				if (newGenerateSetupMethod) {
					plateID += "_newGenerateSetup";
				}
				Double fmin;
				Double fmax;
				Integer stepSweep;
				int avg;
				Double precision;
				double amp;

				// fMin, fMax and the amplitude go through parseSiNumber, while step, averaging and
				// precision use plain Java parsing; any failure shows one shared error and ends
				// the handler.
				try {
					fmin = MathDspUtils.parseSiNumber(tfFmin.getText());
					fmax = MathDspUtils.parseSiNumber(tfFmax.getText());
					stepSweep = Integer.parseInt(tfStep.getText());
					avg = Integer.parseInt(tfAvg.getText());
					precision = Double.parseDouble(tfPrecison.getText());
					amp = (MathDspUtils.parseSiNumber(tfAmp.getText()));
				} catch (Exception ex) {
					System.out.print("Mimetas1607TesterFx : ");
					ex.printStackTrace();
					mainWindow.showAlert("Wrong value for parameters", "Error");
					return;
				}

				// The selection index is the scale code passed to addBlock: 0 for the linear
				// entry, 1 for the log entry, which is preselected.
				Integer linLog = combo_scale.getSelectionModel().getSelectedIndex();
				
				/*** Measure Setup ****************************************/
				MeasurementSetupExperiment expSet = new MeasurementSetupExperiment(device);
				expSet.setExperimentId(ExpID);
				expSet.addPlate(plateID);		
				final MeasurementSetupCollection mesCol = new MeasurementSetupCollection(device);
				
				ArrayList<double[]> listOfRepeat = new ArrayList<double[]>();
				// One queue entry is built from the repeat count, here {0, defaultRepeat, -1}.
				listOfRepeat.add(new double[] {0, defaultRepeat, -1});
				mesCol.setQueues(listOfRepeat);
				expSet.getFirstPlate().addSetup(mesCol);
				ArrayList<ArrayList<MeasurementSetup2>> measurementSequences = new ArrayList<ArrayList<MeasurementSetup2>>(); 

				// Only contact board type 99 gets a setup; any other type falls through to the
				// information alert at the end.
				if (((OrganoPlateDevice)device).getTypeContactBoard() == 99){

					String exPorts = "ORGANO PLATE 3LANE 4003";

					// loop
					for (int pos = 0; pos < 10; pos++) {
						int[][] selectedChannels2 = new int[1][];
						Vector<Integer> channelSelected2 = new Vector<Integer>();
						for (int i = 0; i < 8; i++) {
							channelSelected2.add(i * 10 + 1 + pos);
						}
						int[] sequence2 = new int[channelSelected2.size()];
						for (int i = 0; i < channelSelected2.size(); i++) {
							sequence2[i] = channelSelected2.get(i);
						}
						selectedChannels2[0] = sequence2;
						try {
							// A setup that throws is only logged, so the loop goes on with the
							// remaining positions.
							MeasurementSetup2 seSP = new MeasurementSetup2(device, 0x01, OrganoPlateDevice.getDefaultMode()[0], exPorts, selectedChannels2, 3, avg, 0);
							seSP.newGenerateSetup = newGenerateSetupMethod;
							// All setups share the parsed sweep: fmin, fmax, step count, scale
							// code, precision, amplitude and the default PLL factor.
							seSP.addBlock(fmin, fmax, stepSweep, linLog, precision, amp, defaultPllFactor, 0, 0, 0);
							seSP.setName("setup");
							measurementSequences.add(new ArrayList<MeasurementSetup2>());
							measurementSequences.get(0).add(seSP); 
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					/*** endof Measure Setup ****************************************/
					mesCol.setSetupSequences(measurementSequences);
					// The folder name of the collection is "setup", the same as the name given to
					// each setup.
					mesCol.setFolderName("setup");
					// The measurement is started before the wait dialog opens; the finish handler
					// watches the measure toggle, so it also fires for a run that ended already.
					// showAndWait then blocks here until the handler or the user closes the dialog.
					runMeasurement(expSet);

					/*** AlertWindow ****************************************/
					final Alert alertWait = new Alert(Alert.AlertType.CONFIRMATION);
					// The wait dialog is created after runMeasurement has selected the measure
					// toggle, so the watcher started below does not see it released too early.
					alertWait.initOwner(ownerStage);
					alertWait.initModality(Modality.WINDOW_MODAL);
					alertWait.setTitle("Acmelab Initial Device Test");
					alertWait.setHeaderText("Device is measuring. Please wait...");
					// With OK hidden, the only way out is CANCEL, pressed by the user or by the
					// finish handler.
					alertWait.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);
					Stage stage_Wait = (Stage) alertWait.getDialogPane().getScene().getWindow();
					stage_Wait.getIcons().add(mainWindow.getIcon());
					// Cleared before the handler is armed, so an earlier cancel does not carry
					// over into this run.
					measurementAborted = false;
					finishHandler = new WaitAlertCloser(this, alertWait);
					runWhenMeasurementEnds(finishHandler);
					Optional<ButtonType> result_Wait = alertWait.showAndWait();
					/*** endAlertWindow ****************************************/
					if (result_Wait.get() == ButtonType.CANCEL) {
						// If the toggle is still selected, the user cancelled a running
						// measurement, which is then stopped and marked aborted; if the toggle is
						// already released, the run had ended and nothing is stopped.
						if (controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
							measurementAborted = true;
							mainWindow.stopMeasurement();
						}
					}
				}else mainWindow.showAlert("This is " + mainWindow.getContactBoardName() + ". It is not TEST adater", "Information");
			}
		});
		vBoxButtons.getChildren().add(btCompData);
	}

	/**
	 * Displays a dialog and changes the used generate setup method of the
	 * controller based on the user's choice.
	 */
	private void askNewGenerateSetup() {
		// Entry 0 maps to true and entry 1 to false in the switch below, so this order must match
		// it.
		String all_modes[] = { "Yes", "No" };
		ComboBox<String> combo_mode = new ComboBox<String>();
		for (int i = 0; i < all_modes.length; i++) combo_mode.getItems().add(all_modes[i]);
		
		// Preselecting from the controller's flag lets OK without a change keep the current value.
		if (controller.useNewGenerateSetup) combo_mode.getSelectionModel().select(0);
		else combo_mode.getSelectionModel().select(1);

		/*** AlertWindow ****************************************/
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("New Generate Setup");
		alert.setHeaderText("Select");
		alert.initOwner(ownerStage);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.getDialogPane().setContent(combo_mode);
		alert.getDialogPane().getScene().getWindow();
		Optional<ButtonType> result = alert.showAndWait();
		/*** endAlertWindow ****************************************/
		if (!result.isPresent()) return;

		// Only OK changes the controller flag; a dialog closed without a result returns above.
		if (result.get() == ButtonType.OK) {
			int i = combo_mode.getSelectionModel().getSelectedIndex();
			switch (i) {
			case 0:
				controller.useNewGenerateSetup = true;
				break;
			case 1:
				controller.useNewGenerateSetup = false;
				break;
			default:
				break;
			}	
		}else if (result.get() == ButtonType.CANCEL) return;
	}
	
	/**
	 * Runs the handler on the FX thread once the measurement started by runMeasurement has ended,
	 * that is once the panel's measure toggle (selected by runMeasurement) is released again, by
	 * the end of the run or by stopMeasurement.
	 */
	private void runWhenMeasurementEnds(final Runnable handler) {
		// Polls the toggle every 100 ms on its own thread, because a loop on the FX thread would
		// freeze the UI and the toggle could never be released.
		Thread watcher = new Thread(() -> {
			while (controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
				MathDspUtils.sleepMillis(100);
			}
			Platform.runLater(handler);
		}, "MeasurementEndWatcher");
		// As a daemon the watcher does not keep the JVM alive if the application exits during a
		// run.
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Runs the given measurement.
	 * The GUI is updated accordingly.
	 */
	private void runMeasurement(final MeasurementSetupExperiment setupExp) {
		// The cast assumes a MeasurementPanel6 device view, as in the other handlers.
		final MimetasMainWindow measurementWindow = ((MeasurementPanel6) controller.getMainWindow().getDeviceView()).getMeasurementWindow();
		final MeasurementSetupCollection sets = setupExp.getFirstPlate().getFirstSetup();
		// set experiment setup collection to the main window
		MeasurementSetupCollection experimentSetupCollection = setupExp.getFirstPlate().getFirstSetup();
		// The window shows the collection without starting it there (start = false); the
		// measurement itself is started at the end of this method through the controller.
		MeasurementWindowMimetasController mw = measurementWindow.getMeasurementWindowController();
		mw.startMeasurementTask(experimentSetupCollection, setupExp, -1, false);

		// Progress is measured in measurements, so the slider maximum and the spectrum total come
		// from the same collection.
		mw.getProgressSlider().setMax(sets.countMeasurements());
		// Both values come from countMeasurements of the same collection, so the slider and the
		// spectrum count agree.
		mw.setSpectrumTotal(sets.countMeasurements());
		mw.getProgressBar().setProgress(0.0);

		// start the measurement
		mw.setMeasurementRunning(true);

		// Selecting the toggle marks the run as active; runWhenMeasurementEnds waits for it to be
		// released, so this has to happen before the watcher starts.
		controller.getMainWindow().getDeviceView().getToggleButton().setSelected(true);

		// set directory names for following measurement
		final String timeString = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
		// The save path has the form <dataDir>/<experimentId>/<plateName>/<timestamp>.
		final String dataSetName = setupExp.getExperimentId() + File.separator + setupExp.getFirstPlate().getPlateId();
		// For save directory D, experiment "TestAdapter", plate "MeasurementTestShortTime_N=5" and
		// timestamp T the path is D/TestAdapter/MeasurementTestShortTime_N=5/T; the controller
		// gets the same dataSetName and timestamp.
		final String dataSaveAbsoltuePath = controller.getSaveDirectories()[0] + File.separator + dataSetName + File.separator + timeString;
		setupExp.setTimeStampPath(dataSaveAbsoltuePath);

		// Queued with runLater, so the check starts only after the current FX event returns. The
		// numbers 3000 and 50 and the shared waited counter are handed to
		// AnalyzerDataNameSetter.
		Platform.runLater(()-> {
			long[] waited = new long[] { 0 };
			AnalyzerDataNameSetter resultCheck = new AnalyzerDataNameSetter(this, measurementWindow,
					dataSaveAbsoltuePath, waited, 3000L, 50L);
			resultCheck.run();
		});

		// start the measurement
		controller.startMeasurement(new Object[]{sets}, dataSetName, timeString);
	}

	// ===== handlers for button actions =====
	@FXML
	void bTestadapterOnMouseClicked(MouseEvent e) {
		// Same flow as the compensation data button, but for contact board type 100: one setup
		// over all 132 channels, and the data are analysed once the run ends.
		MimetasMainWindow parentWindow = ((MeasurementPanel6) controller.getMainWindow().getDeviceView()).getMeasurementWindow();

		// repeat is replaced by the field value on OK; the others only fill the advanced fields.
		int repeat = 5;
		int pll = MeasurementSetup2.DEFAULT_PLL_FACTOR;
		Double fmin = 1e3;
		Double fmax = 1e6;
		Integer step = 51;
		Double precision = 0.0;

		TextField tf_fmin 		= new TextField("" + fmin);
		TextField tf_fmax 		= new TextField("" + fmax);
		TextField tf_step 		= new TextField("" + step);
		TextField tf_precison 	= new TextField("" + precision);
		TextField tf_avg 		= new TextField("" + 1); 
		TextField tf_amp 		= new TextField("" + 100.0);

		GridPane gr_pane = new GridPane();
		gr_pane.add(new Label("fMin (Hz)"), 0, 0);
		gr_pane.add(new Label("fMax (Hz)"), 1, 0);
		gr_pane.add(new Label("step"), 2, 0);
		
		gr_pane.add(tf_fmin, 0, 1);
		gr_pane.add(tf_fmax, 1, 1);
		gr_pane.add(tf_step, 2, 1);

		gr_pane.add(new Label("Precison"), 0, 2);
		gr_pane.add(new Label("Averaging"), 1, 2);
		gr_pane.add(new Label("Amplitude (mV)"), 2, 2);
		
		gr_pane.add(tf_precison, 0, 3);
		gr_pane.add(tf_avg, 1, 3);
		gr_pane.add(tf_amp, 2, 3);

		VBox buttonHolder = new VBox();
		buttonHolder.setPadding(new Insets(10));
		buttonHolder.setSpacing(8);
		
		Label lb_NumOfrepeat = new Label("Number of measurements (>1)");	
		TextField tf_NumberOfRepeat = new TextField("" + 5);
		ToggleButton tb_advanced = new ToggleButton("Advance <");
		tb_advanced.getStyleClass().add("button_with_border");
		CheckBox ckNewGenerateSetup = new CheckBox("use New generate setup method by debug command");
		ckNewGenerateSetup.setSelected(false);

		String all_scales[] = new String[] { "Linear Scale", "Log Scale" };
		ComboBox<String> combo_scale = new ComboBox<String>();
		for (int i = 0; i < all_scales.length; i++) combo_scale.getItems().add(all_scales[i]);
		combo_scale.getSelectionModel().select(1);

		buttonHolder.getChildren().add(lb_NumOfrepeat);
		buttonHolder.getChildren().add(tf_NumberOfRepeat);
		buttonHolder.getChildren().add(tb_advanced);

		final Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(ownerStage);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle("Acmelab Initial Device Test");
		alert.setHeaderText("Device Test with Test Adapter");
		alert.getDialogPane().setContent(buttonHolder);
		final Stage stage_alert = (Stage) alert.getDialogPane().getScene().getWindow();
		stage_alert.getIcons().add(parentWindow.getIcon());

		tb_advanced.setOnAction(action -> {
			if (tb_advanced.isSelected()) {
				buttonHolder.getChildren().add(gr_pane);
				buttonHolder.getChildren().add(combo_scale);
				buttonHolder.getChildren().add(ckNewGenerateSetup);
				tb_advanced.setText("Advance >");
				stage_alert.sizeToScene();
			} else {
				buttonHolder.getChildren().remove(gr_pane);
				buttonHolder.getChildren().remove(combo_scale);
				buttonHolder.getChildren().remove(ckNewGenerateSetup);
				tb_advanced.setText("Advance <");
				stage_alert.sizeToScene();
			}
		});

		// The result is final because the finish handler below is an inner class in the same
		// method.
		final Optional<ButtonType> alertResult = alert.showAndWait();

		if (!alertResult.isPresent()) return;
		if (alertResult.get() == ButtonType.OK) {
			try {
				repeat = Integer.parseInt(tf_NumberOfRepeat.getText());
				// Fewer than two measurements is rejected here, for example 1 or 0, before any
				// setup is built.
				if (repeat < 2) {
					parentWindow.showAlert("Number of measurements should be bigger than 1", "Error");
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				parentWindow.showAlert("This is a not number", "Error");
				System.out.println("Mimetas1607TesterFx : " + tf_NumberOfRepeat.getText());
				return;
			}
		}else if (alertResult.get() == ButtonType.CANCEL) return;
		
		// For 5 measurements with the debug checkbox set the plate id is
		// "MeasurementTestShortTime_N=5_newGenerateSetup".
		String ExpID = "TestAdapter";
		String plateID = "MeasurementTestShortTime_N=" + repeat;
		final boolean newGenerateSetupMethod = ckNewGenerateSetup.isSelected();
		if (newGenerateSetupMethod) plateID += "_newGenerateSetup";
		Double fmin1;
		Double fmax1;
		Integer stepSweep1;
		int avg1;
		Double precision1; 
		double amp1;
		try {
			fmin1 = MathDspUtils.parseSiNumber(tf_fmin.getText());
			fmax1 = MathDspUtils.parseSiNumber(tf_fmax.getText());
			stepSweep1 = Integer.parseInt(tf_step.getText());
			avg1 = Integer.parseInt(tf_avg.getText());
			precision1 = Double.parseDouble(tf_precison.getText());
			amp1 = (MathDspUtils.parseSiNumber(tf_amp.getText()));
		}catch (Exception ex) {
			System.out.print("Mimetas1607TesterFx : "); 
			ex.printStackTrace();
			parentWindow.showAlert("Wrong value for parameters", "Error");
			return;
		}
		
		Integer linLog = combo_scale.getSelectionModel().getSelectedIndex();
		// send all 132 test adapter channels
		int[][] selectedChannels = new int[1][];
		// Channels are numbered from 1, so the sequence is 1, 2 … 132 in one sweep.
		Vector<Integer> channelSelected = new Vector<Integer>();
		for (int i = 0; i < 132; i++) {
			channelSelected.add(i + 1);
		}
		int[] sequence1 = new int[channelSelected.size()];
		for (int i = 0; i < channelSelected.size(); i++) {
			sequence1[i] = channelSelected.get(i);
		}
		selectedChannels[0] = sequence1;
		
		/*** Measure Setup ****************************************/
		MeasurementSetupExperiment expSet = new MeasurementSetupExperiment(device);
		expSet.setExperimentId(ExpID);
		expSet.addPlate(plateID);		
		final MeasurementSetupCollection mesCol = new MeasurementSetupCollection(device);
		ArrayList<double[]> listOfRepeat = new ArrayList<double[]>();
		// One queue entry, as in the compensation run, built from the checked repeat count.
		listOfRepeat.add(new double[] {0, repeat, -1});
		mesCol.setQueues(listOfRepeat);
		expSet.getFirstPlate().addSetup(mesCol);
		ArrayList<ArrayList<MeasurementSetup2>> measurementSequences = new ArrayList<ArrayList<MeasurementSetup2>>(); 
		// Only contact board type 100 starts the run; other types get the information alert below.
		if (((OrganoPlateDevice)device).getTypeContactBoard() == 100){
			String exPorts = "ORGANO PLATE TESTADAPTER";
			try {
				MeasurementSetup2 seSP = new MeasurementSetup2(device, 0x01, OrganoPlateDevice.getDefaultMode()[0], exPorts, selectedChannels, 3, avg1, 0);
				seSP.newGenerateSetup = newGenerateSetupMethod;
				seSP.addBlock(fmin1, fmax1, stepSweep1, linLog, precision1, amp1, pll, 0, 0, 0);
				// rawDataName is used as both the setup name and the folder name.
				seSP.setName(MeasurementSetupCollection.rawDataName);
				measurementSequences.add(new ArrayList<MeasurementSetup2>());
				measurementSequences.get(0).add(seSP); 
			} catch (Exception ex) {
				MathDspUtils.printTimestamped("Error for create setup for testadapter test: " + ex);
			}
			/*** endof Measure Setup ****************************************/
			mesCol.setSetupSequences(measurementSequences);
			mesCol.setFolderName(MeasurementSetupCollection.rawDataName);
			
			// Starts the run before the wait dialog is armed and shown, in the same order as the
			// compensation data button.
			runMeasurement(expSet);

			/*** AlertWindow ****************************************/
			final Alert alert_Wait = new Alert(Alert.AlertType.CONFIRMATION);
			alert_Wait.initOwner(ownerStage);
			alert_Wait.initModality(Modality.WINDOW_MODAL);
			alert_Wait.setTitle("Acmelab Initial Device Test");
			alert_Wait.setHeaderText("Device is measuring. Please wait...");
			alert_Wait.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);
			Stage stage_Wait = (Stage) alert_Wait.getDialogPane().getScene().getWindow();
			stage_Wait.getIcons().add(parentWindow.getIcon());
			measurementAborted = false;
			// this will press the cancel button, as soon as the measurement has finished
			this.finishHandler = new Runnable() {
				@Override
				public void run() {
					// Firing CANCEL closes the wait dialog; showAndWait then returns CANCEL, but
					// the toggle is already released, so the cancel branch below does not stop
					// anything.
					Button cancelButton = (Button) alert_Wait.getDialogPane().lookupButton(ButtonType.CANCEL);
					cancelButton.fire();
					// After a normal end the whole experiment is analysed with an infinite limit
					// and the results button is fired; after a user cancel the analysis is skipped
					// and the flag is reset for the next run.
					if (!measurementAborted) {
						try {
							final Analyzer analyzer = parentWindow.getDataAnalyzer();
							analyzer.analyze(expSet, Double.POSITIVE_INFINITY, false);
							analyzer.showResultsButton.fire();
						} catch (Exception ex) {
							MathDspUtils.printTimestamped("Error for Mimetas1607TesterFx to show final results: " + ex);
						}
					} else measurementAborted = false;
				}
			};
			runWhenMeasurementEnds(finishHandler);
			Optional<ButtonType> result_Wait = alert_Wait.showAndWait();
			/*** endAlertWindow ****************************************/
			if (result_Wait.get() == ButtonType.CANCEL) {
				// A user cancel while running sets measurementAborted before stopMeasurement; when
				// the toggle is later released, the finish handler sees the flag and skips the
				// analysis.
				if (controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
					measurementAborted = true;
					parentWindow.stopMeasurement();
				}
			}
		} else parentWindow.showAlert("This is " + parentWindow.getContactBoardName() + ". It is not TEST adater", "Information");
	}

	@FXML
	void bSetDeviceIDOnMouseClick(MouseEvent e) {
		// The hardware tester is passed to the device's own set-id dialog.
		device.openSetDeviceIdDialog(hardwareTester);
	}

	@FXML
	void rbPowerOnDownHandlingIsOnOnMouseClicked(MouseEvent e) {
		// The radio button's new state is pushed straight into the tester on every click.
		hardwareTester.setPowerOnDownHandling(rbPowerOnDownHandlingIsOn.isSelected());
	}

	@FXML
	void bChannelTestOnMouseClicked(MouseEvent e) {
		OrganoPlateDevice mimetas = (OrganoPlateDevice) device;
		
		// The contact board type is read right after the init command is sent, so it can still be
		// -1 if the answer has not been parsed yet.
		controller.getCommLink().sendCommand(OrganoPlateDevice.buildInitCommand());
		int typeOfContactBoard = mimetas.getTypeContactBoard();

		// Types 1, 2, 5, 99 and 100 offer a choice between the measurement panel test and the
		// hardware test; 0 and unknown types go straight to the hardware test.
		if (typeOfContactBoard == -1) {
			System.out.println("Answer for contact board was not parsed at this time!");
			return;
		} else if (typeOfContactBoard == 1 ||
					typeOfContactBoard == 2 ||
					typeOfContactBoard == 99 ||
					typeOfContactBoard == 100 ||
					typeOfContactBoard == 5) {
			VBox vBox = new VBox();
			Button bHardware = new Button("like hardware");
			bHardware.getStyleClass().add("button_with_border");
			// Both handlers get the board type, so the chosen test can adjust to it.
			bHardware.setOnAction(new HardwareChannelTestHandler(this, typeOfContactBoard));
			Button bMeasurement;
			// The button label names the selection panel used for the type; types 2 and 99 share
			// the last label.
			if (typeOfContactBoard == 1) bMeasurement = new Button("OrganoPlate2LaneContactBoard1701SelectionPanel");
			else if (typeOfContactBoard == 5) bMeasurement = new Button("OrganoPlate3LaneHDContactBoard1803SelectionPanel");
			else if (typeOfContactBoard == 100) bMeasurement = new Button("TestadapterSelectionPanel");
			else bMeasurement = new Button("OrganoPlate3LaneContactBoard1704SelectionPanel");
			bMeasurement.getStyleClass().add("button_with_border");
			bMeasurement.setOnAction(new ChannelTestPanelHandler(this, typeOfContactBoard));
			addNodeWithSpacer(vBox, bMeasurement);
			addNodeWithSpacer(vBox, bHardware);
			showDialogWithButtons("Please choose the channel test type.", "channel test type", vBox, null);
		} else if (typeOfContactBoard == 0) {
			System.out.println("No contact board ... show GUI for hardware channel test");
			showHardwareChannelTest(typeOfContactBoard);
		} else {
			System.out.println("Unknown contact board: " + typeOfContactBoard);
			showHardwareChannelTest(typeOfContactBoard);
		}
	}

	@FXML
	void bTestADCOnMouseClicked(MouseEvent e) {
		// Builds a dialog with power down/up buttons, 24 channel checkboxes, a frequency field and
		// the start toggle for the time-data test.
		VBox vbox = new VBox();
		String s_title = "test ADC";
		OrganoPlateDevice mimetas = (OrganoPlateDevice) this.device;

		Button bSetAnalogAndTimerPD = new Button("power down");
		bSetAnalogAndTimerPD.getStyleClass().add("button_with_border");
		bSetAnalogAndTimerPD.setOnAction(new AdcPowerDownHandler(this, mimetas));

		Button bSetAnalogAndTimerON = new Button("power up");
		bSetAnalogAndTimerON.getStyleClass().add("button_with_border");
		bSetAnalogAndTimerON.setOnAction(new AdcPowerUpHandler(this, mimetas));

		Label lbChannelChoose = new Label("choose the channels: ");

		List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
		// Checkbox labels are 1 to 24, one above their list index.
		for (int checkBoxIter = 0; checkBoxIter < 24; checkBoxIter++) {
			checkBoxes.add(new CheckBox(Integer.toString(1 + checkBoxIter)));
		}

		// Accepts an optional minus, digits, and at most two decimals: "1000.00" is accepted while
		// "1000.001" is refused, and the field keeps its text; empty text and a lone "-" also
		// match.
		Pattern p = Pattern.compile("-?\\d*(\\.\\d{0,2})?");
		UnaryOperator<TextFormatter.Change> filter = change -> {
			String newText = change.getControlNewText();
			if (p.matcher(newText).matches()) {
				return change;
			} else {
				return null;
			}
		};
		TextFormatter<String> tf = new TextFormatter<>(filter);
		this.frequencyField = new TextField();
		this.frequencyField.setTextFormatter(tf);
		// The field is created anew for each dialog and stored in the shared field, which
		// startTimeDataStreaming reads when the stream starts.
		this.frequencyField.setText("1000.00");

		Label lbFrequency = new Label("frequency in Hz: ");

		this.timeDataTestButton = new ToggleButton("start time data test");
		this.timeDataTestButton.getStyleClass().add("button_with_border");
		// The handler gets the channel count and the checkbox list, so it can read the selection
		// when the toggle is pressed.
		this.timeDataTestButton.setOnAction(new TimeDataStartHandler(this, 24, checkBoxes));

		addNodeWithSpacer(vbox, bSetAnalogAndTimerPD);
		addNodeWithSpacer(vbox, bSetAnalogAndTimerON);
		addNodeWithSpacer(vbox, lbChannelChoose);
		GridPane gpChannel = new GridPane();
		int row = 0;
		// Eight checkboxes per row: index 8 goes to row 1, column 0 and index 23 to row 2, column
		// 7.
		for (int i = 0; i < 24; i++) {
			if (i % 8 == 0 && i > 0) row += 1;
			gpChannel.add(checkBoxes.get(i), i % 8, row);
		}
		addNodeWithSpacer(vbox, gpChannel);
		addNodeWithSpacer(vbox, lbFrequency);
		addNodeWithSpacer(vbox, this.frequencyField);
		addNodeWithSpacer(vbox, this.timeDataTestButton);

		// The stylesheet is loaded through MainClass's class loader; a missing resource gives null
		// and the toExternalForm call fails.
		FxUtils.showDialogWithButtons(null, s_title, vbox, null, MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
	}

	@FXML
	void bTestDACOnMouseClicked(MouseEvent e) {
		((OrganoPlateDevice)device).getSettingsHandler().show(controller.getCommLink().getTransceiver());
	}

	@FXML
	void bTestDDSOnMouseClicked(MouseEvent e) {
		((OrganoPlateDevice)device).getAccelerometerHandler().show(controller.getCommLink().getTransceiver());
	}

	@FXML
	void bTestLogLotOnMouseClicked(MouseEvent e) {
		((OrganoPlateDevice)device).getSpectrumHandler().show(controller.getCommLink().getTransceiver());
	}

	@FXML
	void bPowerOffOnMouseClicked(MouseEvent e) {
		setPower(false);
	}

	@FXML
	void bPowerOnOnMouseClicked(MouseEvent e) {
		setPower(true);
	}

	@FXML
	void tbTimeDataStreamingModeOnMouseClicked(MouseEvent e) {
		// create alert to set the DDS
		if (this.tbTimeDataStreamingMode.isSelected()) {
			// A device of another type only causes an error line; the dialog is still shown.
			if (!(this.device instanceof OrganoPlateDevice)) {
				System.err.println("device not Acmelab");
			}
			String s_title = "timeDataTest";
			TextField TXTfMin;
			TXTfMin = new TextField("" + 547.934326);
			TextField TXTfMax;
			TXTfMax = new TextField("" + 547.934326);
			TextField TXstep; 
			TXstep = new TextField("" + 1);
			TextField TXExcAmplitude;
			TXExcAmplitude = new TextField("" + 0.1);
			TextField TVFrequency = new TextField("" + 10000.0);
			TextField NumOfSample = new TextField("" + 50000);
			GridPane expPanel = new GridPane();
			expPanel.add(new Label("fMin (Hz)"), 0,0);
			expPanel.add(TXTfMin, 0,1);
			expPanel.add(new Label("fMax (Hz)"), 1,0);
			expPanel.add(TXTfMax, 1,1);
			expPanel.add(new Label("steps"), 2,0);
			expPanel.add(TXstep, 2,1);
			expPanel.add(new Label("Amplitude (V)"), 3,0);
			expPanel.add(TXExcAmplitude, 3,1);
			expPanel.add(new Label("ADC frequency (Hz)"), 4,0);
			expPanel.add(TVFrequency, 4,1);
			expPanel.add(new Label("Samples"), 5,0);
			expPanel.add(NumOfSample, 5,1);
			String infoMessage = "Please power on the device before time-data test";
			Optional<ButtonType> alertResult;
			// The dialog has only an OK button, so any present result other than CANCEL starts the
			// test.
			if ((alertResult = showDialogWithButtons(infoMessage, s_title, expPanel, new ButtonType[]{ButtonType.OK})).isPresent()) {
				if (alertResult.get() != ButtonType.CANCEL) {
					double fMin, fMax;
					int nSteps;
					double excAmplitude;
					int adcPoints;
					double adcFrequency;
					try {
						fMin = MathDspUtils.parseSiNumber(TXTfMin.getText());
						fMax = MathDspUtils.parseSiNumber(TXTfMax.getText());
						nSteps = Integer.parseInt(TXstep.getText());
						excAmplitude = MathDspUtils.parseSiNumber(TXExcAmplitude.getText());
						adcPoints = Integer.parseInt(NumOfSample.getText());
						adcFrequency = MathDspUtils.parseSiNumber(TVFrequency.getText());
					}catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					// For one step both printed limits are fMin, in line with fMax being set equal
					// to it below.
					if (nSteps == 1) {
						System.out.println("fmin (Hz) : " + fMin);
						System.out.println("fmax (Hz) : " + fMin);
						System.out.println("stpes : " + nSteps);
						System.out.println("Excitation amplitude (V) : " + excAmplitude);
						System.out.println("Sampling frequency (Hz) : " + adcFrequency);
						System.out.println("Sample count : " + adcPoints);
					} else {
						System.out.println("fmin (Hz) : " + fMin);
						System.out.println("fmax (Hz) : " + fMax);
						System.out.println("stpes : " + nSteps);
						System.out.println("Excitation amplitude (V) : " + excAmplitude);
						System.out.println("Sampling frequency (Hz) : " + adcFrequency);
						System.out.println("Sample count : " + adcPoints);
					}
					// set fmax = fmin when we have just one meas. point
					if (nSteps == 1) fMax = fMin;
					// Final copies let the runnables below capture these values.
					final double F_MIN = fMin;
					final double F_MAX = fMax;
					final double EXC_AMPLITUDE = excAmplitude;
					final double ADC_FREQUENCY = adcFrequency;
					final int SAMPLES = adcPoints;
					// A single step runs the one-frequency test and returns, so the sweep arrays
					// are not built.
					if (nSteps == 1) {
						FxGui.runLater(new TimeDataOneFrequencyTest(this, F_MIN, EXC_AMPLITUDE, ADC_FREQUENCY, SAMPLES));
						return;
					}
					// transfer function of the device under test
					double[] numerator = new double[] { 5.717379E35, 2.079873E25, 6.783985E23, 1.470407E14, 1.91869E13, 0.0, 0.0 };
					// Seven coefficients per polynomial, the same length as the models in the
					// transfer function dialog.
					double[] denominator = new double[] { 5.714531E35, 8.299741E24, 6.354235E23, 1.390412E14, 1.760652E13, -344.2067, 1.0 };
					// The model is handed to the sweep test together with arrays it fills.
					RationalTransferFunction trans = new RationalTransferFunction(numerator, denominator);
					// The result arrays are all sized nSteps to match frequencies, and TimeDataSweepTest
					// fills them on the FX thread.
					final double[] frequencies = MathUtil.logspace(F_MIN, F_MAX, nSteps);
					// The result arrays are sized nSteps to match frequencies.
					final Complex[] nominators = new Complex[nSteps];
					final Complex[] deviations = new Complex[nSteps];
					final double[] absValues = new double[nSteps];
					final double[] phaseValues = new double[nSteps];
					final Complex[] impedances = new Complex[nSteps];
					final double[] denominators = new double[nSteps];
					FxGui.runLater(new TimeDataSweepTest(this, F_MIN, F_MAX, nSteps, EXC_AMPLITUDE,
							ADC_FREQUENCY, SAMPLES, frequencies, trans, impedances, denominators, absValues, nominators,
							phaseValues, deviations));
				}
			}
		}
	}

	@FXML
	void bDeactivateJTagOnMouseClicked(MouseEvent e) {
		new CommandFactory();
		// Sends the device reset command through the controller's comm link.
		controller.getCommLink().sendCommand(CommandFactory.resetDevice());
	}

	private void setPower(boolean on) {
		// sendPowerCommandWithAck takes the power-down flag, so on = true sends power-up.
		MimetasMainWindow.sendPowerCommandWithAck(!on, controller);
	}

	/**
	 * Each node is followed by a 3-pixel spacer, so the last node is also followed by one.
	 */
	private void addNodeWithSpacer(VBox vbox, Node node) {
		vbox.getChildren().add(node);
		vbox.getChildren().add(createSpacer(vbox));
	}

	/**
	 * The spacer is 3 pixels high inside a VBox and 3 pixels wide otherwise; min and max are tied
	 * to the preferred size, so the layout cannot stretch or squeeze it.
	 */
	private static Pane createSpacer(Object sensedElement) {
		Pane pane = new Pane();
		if (sensedElement instanceof VBox) {
			pane.setMinHeight(Region.USE_PREF_SIZE);
			pane.setPrefHeight(3);
			pane.setMaxHeight(Region.USE_PREF_SIZE);
		}else {
			pane.setMinWidth(Region.USE_PREF_SIZE);
			pane.setPrefWidth(3);
			pane.setMaxWidth(Region.USE_PREF_SIZE);
		}
		return pane;
	}
	
	/**
	 * Does nothing unless the time-data toggle is selected; otherwise it starts one thread that
	 * streams and plots until the toggle is released, then sends the stop command.
	 */
	final void startTimeDataStreaming() {
		// if the button is not selected: exit
		if (!timeDataTestButton.isSelected()) {
			
		} else {
			new Thread("TimeDataTestThread") {
				public void run() {
					OrganoPlateDevice organoPlate = (OrganoPlateDevice) device;
					double[] timeStream = null;
					List<Signal> allSignals = new ArrayList<Signal>();
					// Data left in the device buffer from an earlier run are dropped, so they are
					// not plotted at the start of this one.
					if (organoPlate.hasData()) organoPlate.clearData();
					// The field text is parsed here on the streaming thread; text the parser
					// refuses, such as "" or "-", throws there and the stream does not start.
					float streamingFrequency = Double.valueOf(Double.parseDouble(frequencyField.getText())).floatValue();
					// start the time data stream
					controller.getCommLink().sendCommand(OrganoPlateDevice.buildSampleCommand(true, streamingFrequency, channelMask));
					PlotWindow pl = new PlotWindow();
					pl.showWindow();
					// One signal per set bit, named by channel number: mask 0b101 gives "channel
					// 1" and "channel 3".
					int numChannels = Integer.bitCount(channelMask);
					List<Integer> sequence = getSetBitPositions(channelMask);
					for (int channelIt = 0; channelIt< numChannels; channelIt++) {
						Signal channelSignal = new Signal("channel " + Integer.toString(sequence.get(channelIt)));
						channelSignal.setBufferSize(1000);
						allSignals.add(channelSignal);
						// Each signal keeps at most 1000 samples and is added at plot index 0.
						pl.updateSignal(0, channelSignal);
					}
					double timeStreamIt = 0.0;
					// Each polled sample advances the time axis by one period: 1000 Hz gives steps
					// of 0.001 s.
					double timeIncrement = (1.0/streamingFrequency);
					while (timeDataTestButton.isSelected()) {
						if (organoPlate.hasData()) {
							// get the buffers
							timeStream = organoPlate.pollData();
							// Values are matched to signals by position, so a polled array can
							// hold at most as many values as there are set bits in channelMask.
							for (int channelIt = 0; channelIt < timeStream.length; channelIt++) {
								allSignals.get(channelIt).addSample(timeStreamIt, timeStream[channelIt]);
							}
							timeStreamIt += timeIncrement;
							// set the signals
							pl.repaint();
						} else {
							// Sleeping 10 ms when the buffer is empty keeps the loop from
							// busy-spinning.
							MathDspUtils.sleepMillis(10);
						}
					}
					// stop the time data stream
					controller.getCommLink().sendCommand(OrganoPlateDevice.buildSampleCommand(false, 0, 0));
				}
			}.start();
		}
	}

	/**
	 * Clears any earlier channel choice and enables every control before a channel test dialog
	 * opens; the selection panel part is skipped while selectionPanel is null.
	 */
	private void refreshSelectionPanels(final boolean showErrors) {
		if (selectionPanel != null) selectionPanel.clearSelection();
		testadapterPanel.selectNone();
		if (selectionPanel != null) selectionPanel.setControlsEnabled(true);
		testadapterPanel.setChannelsEnabled(true);
	}
	
	/**
	 * Returns the 1-based positions of the set bits of the given mask.
	 */
	private static List<Integer> getSetBitPositions(int bitMask) {
		// Positions start at 1: mask 10 (binary 1010) gives [2, 4] and mask 0 gives an empty list.
		List<Integer> sequence = new ArrayList<Integer>();
		int sequencePos = 1;
		int mask = bitMask;
		while (mask != 0) {
			if ((mask & 0x01) == 1) sequence.add(sequencePos);
			sequencePos++;
			// The unsigned shift fills with zeros, so a negative mask also reaches 0 after 32
			// steps and bit 31 counts as position 32.
			mask = mask >>> 1;
		}
		return sequence;
	}

	/**
	 * The device's selection panel wins; the test adapter panel is used only without one and for
	 * type 100, and with neither the dialog shows just the send button under an empty title.
	 */
	final void showChannelTestPanel(final int typeContactBoard) {
		VBox vBox = new VBox();
		final OrganoPlateDevice organoPlate = (OrganoPlateDevice) device;
		refreshSelectionPanels(false);
		Button bSendDebugCommand = new Button("send command");
		bSendDebugCommand.setTooltip(new Tooltip("Push to send the command"));
		bSendDebugCommand.getStyleClass().add("button_with_border");
		bSendDebugCommand.setOnAction(new ChannelTestCommandHandler(this, organoPlate, typeContactBoard));
		String title = new String("");
		// The title is built from the panel's toString.
		if (selectionPanel != null) {
			addNodeWithSpacer(vBox, selectionPanel);
			title = "channel test with " + selectionPanel.toString();
		}else if(typeContactBoard == 100){
			addNodeWithSpacer(vBox, testadapterPanel);
			title = "channel test with TestadapterSelectionPanel";
		}

		addNodeWithSpacer(vBox, bSendDebugCommand);
		showDialogWithButtons(null, title, vBox, null);
	}

	/**
	 * Benches are numbered 1 to 12, ports are C, W or both, and channels range from 1 to the
	 * panel's channel count.
	 */
	final void showHardwareChannelTest(int typeContactBoard) {
		VBox vBox = new VBox();
		String title = "hardware channel test";
		final OrganoPlateDevice organoPlate = (OrganoPlateDevice) device;
		Label bench = new Label("choose the bench: ");
		ObservableList<Integer> getBenchs = FXCollections.observableArrayList();
		for (int i = 0; i < 12; i++) {
			getBenchs.add((i + 1));
		}
		ComboBox<Integer> cbBech = new ComboBox<Integer>();
		cbBech.setItems(getBenchs);
		Label port = new Label("choose the port: ");
		ObservableList<String> getPorts = FXCollections.observableArrayList();
		getPorts.add("C");
		getPorts.add("W");
		getPorts.add("C & W");
		ComboBox<String> cbSelPort = new ComboBox<String>(getPorts);
		Label channel = new Label("choose the channel: ");
		ObservableList<Integer> getChannels = FXCollections.observableArrayList();
		// Stays -1 without a selection panel unless the type is 100, and the loop below then adds
		// no channels.
		int numOfchannels = -1;
		if (selectionPanel != null) {
			numOfchannels = selectionPanel.getChannelCount();
		} else if (typeContactBoard == 100){
			numOfchannels = 132;
		}
		for (int i = 0; i < numOfchannels; i++) {
			getChannels.add((i + 1));
		}
		ComboBox<Integer> cbSelChannel = new ComboBox<Integer>(getChannels);
		Button bSendDebugCommand = new Button("send command");
		bSendDebugCommand.setTooltip(new Tooltip("Push to send the command"));
		bSendDebugCommand.getStyleClass().add("button_with_border");
		bSendDebugCommand.setOnAction(new BenchCommandHandler(this, organoPlate, cbBech, cbSelChannel, cbSelPort));
		addNodeWithSpacer(vBox, bench);
		addNodeWithSpacer(vBox, cbBech);
		addNodeWithSpacer(vBox, port);
		addNodeWithSpacer(vBox, cbSelPort);
		addNodeWithSpacer(vBox, channel);
		addNodeWithSpacer(vBox, cbSelChannel);
		addNodeWithSpacer(vBox, bSendDebugCommand);
		showDialogWithButtons(null, title, vBox, null);
	}

	public final void setController(final MainController controller) {
		this.controller = controller;
		this.device = controller.getConnection().getHandler();
		if (controller.getConnection().getHandler() instanceof OrganoPlateDevice) {
			controller.getConnection().getHandler();
			selectionPanel = OrganoPlateDevice.createSelectionPanelFor(((OrganoPlateDevice)controller.getConnection().getHandler()).getTypeContactBoard());
		}
		// The tester's third argument is null; it shares the controller's transceiver with the
		// rest of this pane.
		hardwareTester = new DeviceTesterFx(this.controller.getCommLink().getTransceiver(), this.controller.getConnection().getHandler(), null);

		this.rbPowerOnDownHandlingIsOn.setSelected(this.hardwareTester.isPowerOnDownHandling());

		// Clearing the output container first means a repeated setController call replaces the
		// output panel instead of stacking a second one.
		this.apOutput.getChildren().clear();
		this.outputPanel = new DataOutputPanel(this.hardwareTester);
		AnchorPane.setLeftAnchor(this.outputPanel, 0.0);
		AnchorPane.setRightAnchor(this.outputPanel, 0.0);
		this.apOutput.getChildren().add(this.outputPanel);
	}
	
	/**
	 * Same dialog with only an OK button.
	 */
	final Optional<ButtonType> showDialog(final String content, final String headerText, final Node node) {
		return showDialogWithButtons(content, headerText, node, new ButtonType[]{ButtonType.OK});
	}
	
	/**
	 * Every dialog opened through here gets the same stylesheet as the ADC test dialog; the button
	 * array is passed on as given, null included.
	 */
	private static Optional<ButtonType> showDialogWithButtons(final String content, final String headerText, final Node node, final ButtonType[] buttons) {
		return FxUtils.showDialogWithButtons(content, headerText, node, buttons, MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
	}
}
