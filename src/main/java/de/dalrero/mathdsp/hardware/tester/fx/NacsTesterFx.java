/*
 * Provides the controller pane for a device tester: each button handler sends commands through the
 * shared tester or opens a tool dialog, and the test-adapter handler runs a full measurement. That
 * measurement loads 24 reference spectra, asks for sweep parameters, builds a one-block
 * MeasurementSetup2 and sends its frequency and channel commands. It then creates a timestamped
 * output folder and starts a background task, while a wait dialog stays open. Measured and
 * reference spectra are graded per channel by createResultView, shown in a 4×6 grid, and appended
 * to a text file by saveResults. The handlers share the tester, the stylesheet URL and the save
 * directory, and setTester must run before any handler fires, because they all dereference tester.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.plotter.ColorScale;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.ChannelSelectPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class NacsTesterFx extends Pane implements Initializable {

	/**
	 * Resolved once relative to testerSW and attached to every alert and dialog pane this
	 * controller builds, so all popups share one look.
	 */
	private String styleSheet = testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();
	/**
	 * Source of the device, transceiver and send methods for every handler; it stays null until
	 * setTester is called.
	 */
	DeviceTesterFx tester;
	private DataOutputPanel selectionPanel;
	/**
	 * Root folder for test output. setTester seeds it from the tester's autosave location and the
	 * directory chooser in the test-adapter dialog can replace it; each run writes into a
	 * timestamped subfolder of it.
	 */
	private String saveDirectory = "";

	@FXML
	private AnchorPane apBackground;
	@FXML
	private Label lDeviceID;
	@FXML
	private Button bPowerControl;
	@FXML
	private AnchorPane apOutput;
	@FXML
	private Button bChannelTest;
	@FXML
	private ToggleButton tbNTC;
	@FXML
	private Button bJTag;
	@FXML
	private Button bStationsLed;
	@FXML
	private Button bLogLut;
	@FXML
	private Button bTestAdapter;
	@FXML
	private Button bFanAlert;
	@FXML
	private Button bIoTest;
	@FXML
	private Button bI2C;
	@FXML
	private Button bSwitchOutput;
	@FXML
	private Button bSetDeviceID;

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		// Applies the shared stylesheet classes to the background and every button before any
		// tester is known.
		apBackground.getStyleClass().add("pane");
		
		bTestAdapter.getStyleClass().add("button_with_border");
		bChannelTest.getStyleClass().add("button_with_border");
		
		// The channel-test, NTC and station-LED buttons start disabled here, so their click
		// handlers cannot be reached from the UI.
		bChannelTest.setDisable(true);
		bSwitchOutput.getStyleClass().add("button_with_border");
		bJTag.getStyleClass().add("button_with_border");
		tbNTC.getStyleClass().add("button_with_border");
		
		tbNTC.setDisable(true);
		bStationsLed.getStyleClass().add("button_with_border");
		bStationsLed.setDisable(true);
		bLogLut.getStyleClass().add("button_with_border");
		bFanAlert.getStyleClass().add("button_with_border");
		bIoTest.getStyleClass().add("button_with_border");
		bI2C.getStyleClass().add("button_with_border");
		// Replaces the FXML text so the button shows a superscript two.
		bI2C.setText("I\u00B2C");
		bSetDeviceID.getStyleClass().add("button_with_border");
		bPowerControl.getStyleClass().add("button_with_border");
		tbTimeDataTest.getStyleClass().add("button_with_border");

		// Builds an output panel with whatever tester is set at this point; setTester clears
		// apOutput and builds a new panel, so this one only fills the pane until then.
		selectionPanel = new DataOutputPanel(tester);
		// Anchoring both sides to 0 stretches the panel to the full width of apOutput.
		AnchorPane.setLeftAnchor(selectionPanel, 0.0);
		AnchorPane.setRightAnchor(selectionPanel, 0.0);
		apOutput.getChildren().add(selectionPanel);
	}

	
	@FXML
	void bPowerControlOnMouseClicked(MouseEvent event) {
		Parent root;
		try {
			FXMLLoader loader=new FXMLLoader(testerSW.class.getResource("fxml/tester/NacsPowerCtrl.fxml"));
			root = loader.load();
			
			NacsPowerCtrl controller=loader.getController();
			controller.setTester(tester);
			final String urlToStyleSheet=testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();
			FxUtils.showDialog(null, "Power Control", root, urlToStyleSheet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@FXML
    void bSetDeviceIDOnMouseClicked(MouseEvent event) {
    	tester.getDevice().openSetDeviceIdDialog(tester);
    }
	
	@FXML
    void bFanAlertOnMouseClicked(MouseEvent event) {
		// Sends the run-state query with a 100 ms timeout, then reads the running flag the device
		// object holds afterwards. A set flag switches the alert to a warning with "fan stopped";
		// a clear flag keeps the information text.
		int[] cmd = OrganoPlateDevice.buildRunStateQueryCommand();
		tester.sendCommandWithTimeout(cmd, 100);
		
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle("Fan Alert");
		String output = "fan is running";
		if(((OrganoPlateDevice)tester.getDevice()).isRunningFlag()) {
			alert.setAlertType(AlertType.WARNING);
			output = "fan stopped";
		}
		alert.setHeaderText(output);
		alert.showAndWait();
	}
	
	
	@FXML
    void bIoTestOnAction(MouseEvent event) {
		// Sends the same run-state query as the fan check, but through FrameSender with the
		// device, the transceiver and a 2000 ms timeout; nothing is shown here with the result.
		FrameSender.send(OrganoPlateDevice.buildRunStateQueryCommand(), 
				(OrganoPlateDevice)tester.getDevice(), 
				tester.getTransceiver(), 
				2000);
	}
	
	
	@FXML
	void bI2COnMouseClicked(MouseEvent event) {
		((OrganoPlateDevice) tester.getDevice()).getCellZScopeHandler().show(tester.getTransceiver());
	}

	
	@FXML
	void bLogLutOnMouseClicked(MouseEvent event) {
		((OrganoPlateDevice)tester.getDevice()).getSpectrumHandler().show(tester.getTransceiver());
	}

	
	@FXML
	void bChannelTestOnMouseClicked(MouseEvent event) {
		FxUtils.showInfoAlert("Test functionality is not implemented!", "Error", styleSheet);
	}

	
	@FXML
	void bTestAdapterOnMouseClicked(MouseEvent event) {
		// Null means at least one of the 24 reference files could not be read; loadReferenceSpecs
		// never returns a partly filled array.
		FrequencySpectrum[] specsRef = loadReferenceSpecs();
		if (specsRef == null) {
			Alert alert2 = new Alert(AlertType.CONFIRMATION);
			alert2.initModality(Modality.WINDOW_MODAL);
			alert2.setHeaderText("Failed to read Reference data in \"NACS_ReferenceData_for_TestAdapter\\setup\\\"\n"
					+ "Do you want to proceed without the reference data?");
			alert2.setTitle("Refernece Data loading fail");
			Optional<ButtonType> result = alert2.showAndWait();
			// Closing the dialog without a choice, or pressing Cancel, aborts. OK continues with a
			// null reference, which later makes every reference-difference value -1 and leaves
			// only the standard deviation to decide pass or fail.
			if (!result.isPresent()) {
				return;
			} else if (result.get() == ButtonType.OK) {
				// ... user chose OK
			} else if (result.get() == ButtonType.CANCEL) {
				return;
			}
		}

		// Effectively final copy, so the lambdas and the task below can capture it.
		final FrequencySpectrum[] specRef = specsRef;
		while (tester.getDevice().getPendingSpectraCount() > 0) tester.getDevice().pollSpectra();

		// Used both as the setup name and as the prefix of the per-channel folders, for example
		// "Cell-Z-scope 2 7" for channel 7. These match the folders loadReferenceSpecs reads.
		final String name = "Cell-Z-scope 2";
		// Defaults that prefill the text fields; every value is read back from the fields after
		// OK, and numOfMeasurement is not final because it is reassigned from tfNum.
		int numOfMeasurement = 5;
		final Double fMin = 1.0;
		final Double fMax = 100000.0;
		final Integer fStep = 51;
		final Double precision = 1.0;
		final Integer averaging = 1;
		final Double amp = 50.0;
		
		
		final TextField tfFmin = new TextField("" + fMin);
		final TextField tfFmax = new TextField("" + fMax);
		final TextField tfFSteps = new TextField("" + fStep);
		final TextField tfPre = new TextField("" + precision);
		final TextField tfAverage = new TextField("" + averaging);
		final TextField tfAmp = new TextField("" + amp);
		final Label laNumOfM = new Label("Number of measurements (>1)");
		final TextField tfNum = new TextField("" + numOfMeasurement);
		// Grid rows: 0–1 hold the measurement count, 2–3 the frequency range and steps, and 4–5
		// the precision, averaging and amplitude, with labels above their fields.
		final GridPane paSetting = new GridPane();
		paSetting.add(laNumOfM, 0, 0);
		paSetting.add(tfNum, 0, 1);
		paSetting.add(new Label("fMin (Hz)"), 0, 2);
		paSetting.add(new Label("fMax (Hz)"), 1, 2);
		paSetting.add(new Label("step"), 2, 2);
		paSetting.add(tfFmin, 0, 3);
		paSetting.add(tfFmax, 1, 3);
		paSetting.add(tfFSteps, 2, 3);
		paSetting.add(new Label("Precison"), 0, 4);
		paSetting.add(new Label("Averaging"), 1, 4);
		paSetting.add(new Label("Amplitude (mV)"), 2, 4);
		
		paSetting.add(tfPre, 0, 5);
		paSetting.add(tfAverage, 1, 5);
		paSetting.add(tfAmp, 2, 5);

		VBox content = new VBox();
		content.setPadding(new Insets(10));
		content.setSpacing(8);
		// The arrow in the text flips between "<" and ">" as the advanced controls are hidden or
		// shown.
		final ToggleButton boAdvance = new ToggleButton("Advance <");
		boAdvance.getStyleClass().add("button_with_border");
		// When checked, the setup is put into rawMode and "_newGenerateSetup" is appended to the
		// file title.
		final CheckBox boNewGenerateSetup = new CheckBox("use New generate setup method by debug command");
		boNewGenerateSetup.setSelected(false);

		String[] modeLabels = new String[] { "Linear Scale", "Log Scale" };
		final ComboBox modeSelector = new ComboBox();
		for (int i = 0; i < modeLabels.length; i++)
			modeSelector.getItems().add(modeLabels[i]);
		// Index 1, the log scale, is preselected; the selected index is passed unchanged as the
		// scale mode of the setup block.
		modeSelector.getSelectionModel().select(1);
		
		content.getChildren().add(new Label("save infos under"));
		final Label laDirectoryPath = new Label(saveDirectory);
		content.getChildren().add(laDirectoryPath);
		final Button boDirectorySelect = new Button("change directory");
		// The chooser opens at the current save directory if it exists, otherwise at the working
		// directory. Cancelling returns null, which keeps the previous directory.
		boDirectorySelect.setOnMouseClicked(e->{
			String dirInit = saveDirectory;
			File chosenDir;
			DirectoryChooser chooser = new DirectoryChooser();
			File initDir = new File(dirInit);
			if(initDir.isDirectory())
				chooser.setInitialDirectory(initDir);
			else
				chooser.setInitialDirectory(new File(System.getProperty("user.dir")));
			chosenDir = chooser.showDialog(null);
			saveDirectory = (chosenDir == null) ? dirInit: chosenDir.getAbsolutePath();	
			laDirectoryPath.setText(saveDirectory);
		});
		final Button boTestResult = new Button("Test saved data");

		// Evaluates stored files instead of measuring: nine measurement sets of 24 channels are
		// read and passed to saveResults with the loaded reference. If a file fails, the exception
		// is printed and only the sets completed before it are evaluated.
		boTestResult.setOnAction(e -> {
			System.out.println("implement 'Teset saved data'");
			final String title = "NACS test result";
			Vector<FrequencySpectrum[]> measuredSpecs = new Vector<>();
			try {
				int maxIndex = 10;
				// iMeas runs from 1 to 9, so the files read are setup_2.spec up to setup_10.spec.
				for (int iMeas = 1; iMeas < maxIndex; iMeas++) {
					FrequencySpectrum[] specsTmp = new FrequencySpectrum[24];
					for (int iChannel = 0; iChannel < specsTmp.length; iChannel++) {
						String fname_tmp = "NACS_ReferenceData_for_TestAdapter\\setup\\" + name + " " + (iChannel + 1)
								+ "\\" + "setup_" + (iMeas + 1) + ".spec";
						FrequencySpectrum[] specsChannel = FrequencySpectrum.readSpectra(fname_tmp);
						// Only the first spectrum of each file is kept, one spectrum per channel.
						specsTmp[iChannel] = specsChannel[0];
					}
					measuredSpecs.add(specsTmp);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			saveResults(measuredSpecs, 24, specRef, title, saveDirectory);
		});
		boDirectorySelect.getStyleClass().add("button_with_border");
		boTestResult.getStyleClass().add("button_with_border");

		content.getChildren().add(boDirectorySelect);
		content.getChildren().add(boAdvance);
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle("NACS Inital Device Test");
		alert.setHeaderText("Device Test with Test Adapter");
		alert.getDialogPane().setContent(content);
		alert.getDialogPane().getStylesheets().add(styleSheet);
		alert.getDialogPane().getStyleClass().add("dialog-pane");
		// Window of the dialog, kept so the toggle handler can refit its size after adding or
		// removing controls.
		Stage window = (Stage) alert.getDialogPane().getScene().getWindow();
		// Selecting adds the saved-data button, the parameter grid, the scale selector and the
		// checkbox in that order; deselecting removes the same four. sizeToScene then refits the
		// dialog to the changed content.
		boAdvance.setOnAction(e -> {
			if (boAdvance.isSelected()) {
				content.getChildren().add(boTestResult);
				content.getChildren().add(paSetting);
				content.getChildren().add(modeSelector);
				content.getChildren().add(boNewGenerateSetup);
				boAdvance.setText("Advance >");
				window.sizeToScene();
			} else {
				content.getChildren().remove(boTestResult);
				content.getChildren().remove(paSetting);
				content.getChildren().remove(modeSelector);
				content.getChildren().remove(boNewGenerateSetup);
				boAdvance.setText("Advance <");
				window.sizeToScene();
			}
		});

		// Only OK with an integer of at least 2 in tfNum continues. A value of 1, text that is not
		// a number, Cancel, or closing the dialog all return.
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()) {
			if (result.get() == ButtonType.OK) {
				try {
					numOfMeasurement = Integer.parseInt(tfNum.getText());
					if (numOfMeasurement < 2) {
						FxUtils.showInfoAlert("Number of measurements should be bigger than 1", "Error", styleSheet);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					FxUtils.showInfoAlert("This is a not number", "Error", styleSheet);
					System.out.println("Mimetas1607TesterFx : " + tfNum.getText());
					return;
				}
			} else if (result.get() == ButtonType.CANCEL) {
				return;
			}
		} else {
			return;
		}

		// With 5 measurements this gives "TestAdapter_N=5", or "TestAdapter_N=5_newGenerateSetup"
		// when the checkbox is set.
		String fileTitlePreset = "TestAdapter_N=" + numOfMeasurement;
		if(boNewGenerateSetup.isSelected()) fileTitlePreset += "_newGenerateSetup";
		
		double[] iFmin = null;
		double[] iFmax = null;
		int[] iSteps = null;
		int[] iModes = null;
		double[] iTimeToPrecisions = null;
		int[][] iMultiplexer = null;
		int iOverSampling = 0;
		double amplitudeMiliVolt = 0;
		

		// Frequencies and amplitude go through parseSiNumber, and the other fields through plain
		// integer or double parsing. Any failure aborts the run with one alert, so no partial
		// parameter set is used.
		try {
			iFmin = new double[] { MathDspUtils.parseSiNumber(tfFmin.getText()) };
			iFmax = new double[] { MathDspUtils.parseSiNumber(tfFmax.getText()) };
			iSteps = new int[] { Integer.parseInt(tfFSteps.getText()) };
			iOverSampling = Integer.parseInt(tfAverage.getText());
			iTimeToPrecisions = new double[] { Double.parseDouble(tfPre.getText()) };
			amplitudeMiliVolt = MathDspUtils.parseSiNumber(tfAmp.getText());
		} catch (Exception e) {
			System.out.print("NacsTesterFx : ");
			e.printStackTrace();
			FxUtils.showInfoAlert("Wrong value for parameters", "Error", styleSheet);
			return;
		}

		// 0 stands for the linear scale and 1 for the log scale, following the order of
		// modeLabels.
		Integer modeSelectIndex = modeSelector.getSelectionModel().getSelectedIndex();
		iModes = new int[] { modeSelectIndex };
		// One multiplexer row that lists channels 1 to 24 in order; the same row is later given to
		// the measurement task as its channel list.
		iMultiplexer = new int[][] { new int[24] };

		for (int iChannel = 0; iChannel < iMultiplexer[0].length; iChannel++) {
			iMultiplexer[0][iChannel] = iChannel + 1;
		}
		
		final Vector<FrequencySpectrum[]> measuredSpecs = new Vector<>();
		final String nameFinal = fileTitlePreset;
		final boolean rawMode = boNewGenerateSetup.isSelected();
		MeasurementSetup2 setup = null;
		try {setup = new MeasurementSetup2(tester.getDevice(), numOfMeasurement, 2, name, iMultiplexer, 3, iOverSampling, 0);}
		catch (Exception e) { e.printStackTrace(); }
		// Copies the checkbox state into the setup before the block is added.
		setup.rawMode = rawMode;
		// Runs exactly once, for index 0, which matches the single element in each parameter
		// array.
		for (int iSetup = 0; iSetup <= 0; iSetup++) {
			setup.addBlock(iFmin[iSetup], iFmax[iSetup], iSteps[iSetup], iModes[iSetup], iTimeToPrecisions[iSetup],
					amplitudeMiliVolt, 0, 0.0, 0.0, 0.0);
		}

		setup.setName("setup");

		// The status command goes out before any frequency or channel configuration.
		tester.send(OrganoPlateDevice.buildStatusCommand());

		// Reads the block parameters back from the setup instead of using the parsed values, so
		// the device gets what the setup actually stored.
		double[] fMins = setup.getStartFrequencies();
		double[] fMaxs = setup.getStopFrequencies();
		int[] steps = setup.getStepCounts();
		int[] scales = setup.getScaleTypes();
		double[] precisions = setup.getPrecisions();
		setup.getPointDelays();
		setup.getPhaseSyncs();
		double[] amplitudes_mV = setup.getAmplitudes();
		// The setup stores millivolts and the command takes volts: 50 mV becomes 0.05.
		double amplitudeVolt = amplitudes_mV[0] / 1000.0; // [mV]

		// One frequency-range command per block; with a single block this sends one command.
		for (int i = 0; i < fMins.length; i++) {
			tester.send(OrganoPlateDevice.buildFrequencyRangeCommand(fMins[i], fMaxs[i],
					steps[i], scales[i], precisions[i], 
					amplitudeVolt));
		}
		// Channel 0 is sent first, then one channel command per entry that channelsOf derives from
		// the setup.
		tester.send(OrganoPlateDevice.buildChannelCommand(0));
		final int[] bankIndices = OrganoPlateDevice.channelsOf(setup);
		for (int i = 0; i < bankIndices.length; i++) {
			tester.send(OrganoPlateDevice.buildChannelCommand(bankIndices[i]));
		}

		((OrganoPlateDevice) tester.getDevice()).setSetup(setup);

		// For example, a save directory "out" gives pathSave "out/<timestamp>/" with the platform
		// separator. The trailing separator lets file names be appended directly.
		String nameDateFolder = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
		final String pathSave = saveDirectory + File.separator + nameDateFolder + File.separator;
		File dir = new File(pathSave);
		// Continues if the folder already exists or was just created; if it cannot be created the
		// run stops before the setup file is written.
		if (!dir.exists() && !dir.mkdirs()) {
			FxUtils.showInfoAlert("There is no write permission for this directory.", "Write Error", styleSheet);
			return;
		}

		// The setup is written into the run folder before measuring starts, under its getName2
		// name with the ".setUp" extension.
		setup.saveToFile(new File(pathSave + setup.getName2() + ".setUp"));
		// Missing firmware info counts as ARM firmware version 1, so the fan command below is sent
		// only when a reported version is at least 3.
		final int versionNum = (tester.getDevice().getFirmwareInfo() != null) ? tester.getDevice().getFirmwareInfo().getArmFirmware() : 1;
		if (versionNum >= 3) {
			setFanOn(true);
		}

		OrganoPlateDevice device = (OrganoPlateDevice) tester.getDevice();

		tester.send(OrganoPlateDevice.buildSlotCommand(0));
		// A repeat count of 0 is treated as unlimited by using Long.MAX_VALUE.
		long maxRepeats = setup.getRepeat();
		if (maxRepeats == 0)
			maxRepeats = Long.MAX_VALUE;

		final long maxRepeatsFinal = maxRepeats;
		Alert alert2 = new Alert(AlertType.CONFIRMATION);
		alert2.initModality(Modality.WINDOW_MODAL);

		alert2.setTitle("Nacs Initial Measurement Test");
		alert2.setHeaderText("Device is measuring. Please Wait...");
		// Hiding OK leaves Cancel as the only button the user can press while the device measures.
		alert2.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);
		alert2.getDialogPane().getStylesheets().add(styleSheet);
		alert2.getDialogPane().getStyleClass().add("dialog-pane");

		// One-element array so this handler and the task share a mutable flag; clearing it is how
		// Cancel reaches the running task.
		final boolean[] working = { true };

		// The task receives 24 channels, the shared flag, the repeat limit, the setup, the run
		// folder, the collection to fill, the channel list, the wait dialog, the reference spectra
		// and the file title.
		Task<?> task2 = new NacsTestAdapterMeasurementTask(this, 24, working, maxRepeatsFinal, setup, pathSave, measuredSpecs,
				iMultiplexer[0], alert2, specRef, nameFinal);

		// The task runs on its own thread because showAndWait below blocks this handler until the
		// dialog closes.
		Thread th2 = new Thread(task2);
		th2.start();
		Optional<ButtonType> result2 = alert2.showAndWait();
		// Cancel both cancels the task and clears the shared flag.
		if (result2.get() == ButtonType.CANCEL) {
			task2.cancel();
			working[0] = false;
		}

	}
	
	
	@FXML
    void tbTimeDataTestOnMouseClicked(MouseEvent event) {
		// Only selecting the toggle attaches the time-data handling; deselecting it does nothing
		// here.
		if(tbTimeDataTest.isSelected()) {
			tester.attachTimeDataButton(tester.getDevice(), null, tbTimeDataTest);
		}
	}

	
	@FXML
	void bSwitchOutputOnMouseClicked(MouseEvent event) {
		// Clears the last sample, sends the stream-stop command, then waits for a new sample for
		// up to 1000 × 10 ms, about 10 seconds.
		final OrganoPlateDevice device = (OrganoPlateDevice) tester.getDevice();

		device.clearLastSample();
		tester.send(OrganoPlateDevice.buildStreamStopCommand());

		int maxWaitCount = 1000;
		while (device.getLastSample() == null && maxWaitCount-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		double[] lastSample = device.getLastSample();
		if (lastSample != null) {
			// The first sample value is taken as the current output setting and used as an index
			// into the list below; -1 leaves the combo box without a selection.
			int value = (int) lastSample[0];
			// The position of each hint is the number sent by buildSettingCommand, so the order of
			// this list must match the device's setting numbers.
			String[] equationHints = new String[] { 
					"Impedance", 
					"(Not Used)", 
					"Signal Frequency", 
					"Estimated Frequency", 
					"ADC Frequency", 
					"Sample Count", 
					"Frequency Repeat", 
					"Point Delay", 
					"(Not Used)", 
					"(Not Used)", 
					"ne01 (sum of cos)", 
					"ne02 (sum of sin)", 
					"ne11 (sum of cos*cos)", 
					"ne12 (sum of cos*sin)", 
					"ne22 (sum of sin*sin)", 
					"den", 
					"Sine/Cosine increments * Multipler",
					"Sine/Cosine increments" };
			ComboBox<String> cb = new ComboBox<String>();
			for (int iHint = 0; iHint < equationHints.length; iHint++)
				cb.getItems().add(equationHints[iHint]);
			if (value != -1)
				cb.getSelectionModel().select(value);
			

			Alert alert2 = new Alert(AlertType.CONFIRMATION);
			alert2.setTitle("Mode Selection");
			String textDescription = "This function ovewrites measurements with generate-setup parameters such sample count and sampling frequency\n This function is typically used to check bugs that depend on generate-setup paramters";

			alert2.setHeaderText(textDescription);

			alert2.initOwner(null);
			alert2.initModality(Modality.WINDOW_MODAL);

			alert2.getDialogPane().setContent(cb);
			alert2.getDialogPane().getStylesheets().add(styleSheet);
			alert2.getDialogPane().getStyleClass().add("dialog-pane");

			alert2.getDialogPane().getScene().getWindow();

			// OK sends the selected index; with nothing selected, getSelectedIndex gives -1 and
			// that value is sent. Cancel or closing the dialog sends nothing.
			Optional<ButtonType> result = alert2.showAndWait();
			if (result.isPresent()) {
				if (result.get() == ButtonType.OK) {
					int iMode = cb.getSelectionModel().getSelectedIndex();
					tester.send(OrganoPlateDevice.buildSettingCommand(iMode));
					return;
				} else if (result.get() == ButtonType.CANCEL) {
					return;
				}
			}
		} else {
			// Reached when no sample arrived within the wait loop.
			String message = "Please check your connection to the device. No Ack on getOutputDataSetting().";
			FxUtils.showInfoAlert(message, "Error", styleSheet);
		}
	}
	
	
	@FXML
    void rbEnableTimeDataOnOnMouseClicked(MouseEvent event) {
		// Writes the radio button state straight into the device's extended mode; setTester sets
		// the button from that same mode.
		tester.getDevice().setExtendedMode(rbEnableTimeData.isSelected());
    }
	
	@FXML
	private RadioButton rbEnableTimeData;
	@FXML
	private ToggleButton tbTimeDataTest;
	
	@FXML
	void bJTagOnMouseClicked(MouseEvent event) {
		// send returns whether the command was acknowledged; only a missing acknowledgement
		// produces an alert, which shows the command bytes in hex.
		boolean isAck = tester.send(OrganoPlateDevice.buildRevisionCommand());
		if(!isAck) {
			String message = "No Ack on: " + MathDspUtils.intsToHex(OrganoPlateDevice.buildRevisionCommand());
			FxUtils.showInfoAlert(message, "Error", styleSheet);
		}
	}
	
	@FXML
    void tbNTCOnMouseClicked(MouseEvent event) {
		FxUtils.showInfoAlert("Test functionality is not implemented!", "Error", styleSheet);
	}
	
	@FXML
    void bStationsLedOnMouseClicked(MouseEvent event) {
		FxUtils.showInfoAlert("Test functionality is not implemented!", "Error", styleSheet);
	}
	
	/**
	 * Binds this pane to a tester and must be called before any handler runs. It takes the save
	 * directory from the autosave location, shows the device id, and rebuilds the output panel for
	 * this tester. The time-data radio button follows the device's extended mode and is disabled
	 * when the contact board type is below OrganoPlateDevice.defaultNumber.
	 */
	public final void setTester(DeviceTesterFx tester) {
		this.tester = tester;
		this.saveDirectory = tester.getAutosaveLocation();
		tester.showDeviceId(lDeviceID);

		// Clearing first removes the panel made in initialize, so apOutput never holds two panels.
		apOutput.getChildren().clear();
		selectionPanel = new DataOutputPanel(tester);
		AnchorPane.setLeftAnchor(selectionPanel, 0.0);
		AnchorPane.setRightAnchor(selectionPanel, 0.0);
		apOutput.getChildren().add(selectionPanel);
		
		rbEnableTimeData.setSelected(tester.getDevice().isExtendedMode());
		
		if(((OrganoPlateDevice) tester.getDevice()).getTypeContactBoard() < OrganoPlateDevice.defaultNumber) {
			rbEnableTimeData.setDisable(true);
		}
	}
	
	/**
	 * Builds a five-plot window for one channel. Plot 0 shows every absolute spectrum, their mean
	 * and the optional reference; plot 1 shows the relative standard deviation; plot 2 shows
	 * phases, their mean and the reference phase. Plot 3 shows the phase standard deviation and
	 * plot 4 the percentage difference of each spectrum from the reference. specsTmp must hold at
	 * least one spectrum, since the first one supplies the frequency axis and unit.
	 */
	public static PlotWindow makeNoisePlot(FrequencySpectrum[] specsTmp, String channelName, FrequencySpectrum specRef) {

		DecimalFormat df = new DecimalFormat("0.000");
		// Statistics cover all spectra, and every statistic is plotted against the frequencies of
		// the first spectrum, so all spectra are expected to share that grid.
		SpectrumStatistics statRes = new SpectrumStatistics(specsTmp);

		PlotWindow pw = MathDspUtils.createPlotterWindow(5, "Noise Plot : Ch" + channelName + ", " + specsTmp[0].unit);
		pw.setDebug(true);
		
		for(int j1 = 0; j1 < specsTmp.length; j1++) {
			
			// Each spectrum gets the same name, spec_n, in plot 0 and plot 2, one signal per
			// measurement.
			Signal sAbs = new Signal(specsTmp[j1].getFrequencies(), specsTmp[j1].getAbsoluteValues(), "spec_" + (j1+1));
			pw.updateSignal(0, sAbs);
			Signal sphase = new Signal(specsTmp[j1].getFrequencies(), specsTmp[j1].getPhases(), "spec_" + (j1+1));
			pw.updateSignal(2, sphase);
		}
		Signal s = new Signal(specsTmp[0].getFrequencies(), statRes.getAbsMean(), "MeanAbs");
		((Plotter)pw.getPlotters().get(0)).setCaption("Abs");
		((Plotter)pw.getPlotters().get(0)).setXAxisLabel("f[Hz]");
		((Plotter)pw.getPlotters().get(0)).setYAxisLabel("Z[\u2126]");
		pw.updateSignal(0, s);
		((Plotter)pw.getPlotters().get(0)).setSignalVisible(s, true);
		// With a null reference, plots 0 and 2 get no reference curve and plot 4 stays empty.
		if(specRef != null) {
			s = new Signal(specRef.getFrequencies(), specRef.getAbsoluteValues(), "RefData");
			pw.updateSignal(0, s);
			((Plotter)pw.getPlotters().get(0)).setSignalVisible(s, true);
		}
		
		s = new Signal(specsTmp[0].getFrequencies(), statRes.getRelativeAbsSD(), "RelSdAbs");
		pw.updateSignal(1, s);
		((Plotter)pw.getPlotters().get(1)).setSignalVisible(s, true);
		((Plotter)pw.getPlotters().get(1)).setCaption("Relative standard deviation of Abs");
		((Plotter)pw.getPlotters().get(1)).setXAxisLabel("f[Hz]");
		((Plotter)pw.getPlotters().get(1)).setYAxisLabel("RSD[%]");
		
		s = new Signal(specsTmp[0].getFrequencies(), statRes.getPhaseMean(), "MeanPhase");
		pw.updateSignal(2, s);
		((Plotter)pw.getPlotters().get(2)).setSignalVisible(s, true);
		((Plotter)pw.getPlotters().get(2)).setCaption("Average of Phase");
		((Plotter)pw.getPlotters().get(2)).setXAxisLabel("f[Hz]");
		((Plotter)pw.getPlotters().get(2)).setYAxisLabel("SD[\u00B0]");
		if(specRef != null) {
			s = new Signal(specRef.getFrequencies(), specRef.getPhaseDegrees(), "RefData");
			pw.updateSignal(2, s);
			((Plotter)pw.getPlotters().get(2)).setSignalVisible(s, true);
		}
		
		s = new Signal(specsTmp[0].getFrequencies(), statRes.getPhaseSD(), "SdPhase");
		pw.updateSignal(3, s);
		((Plotter)pw.getPlotters().get(3)).setSignalVisible(s, true);
		((Plotter)pw.getPlotters().get(3)).setCaption("Standard deviation of Phase");
		((Plotter)pw.getPlotters().get(3)).setXAxisLabel("f[Hz]");
		((Plotter)pw.getPlotters().get(3)).setYAxisLabel("SD[\u00B0]");
		
		if(specRef != null) {
			for(int j1 = 0; j1 < specsTmp.length; j1++) {
				// The deviation of the measured abs values from the reference forms the numerator of
				// the relative difference, the same formula createResultView uses. Plot and table
				// therefore agree; the result is scaled to percent.
				double[] relDiffTmp = MathUtil.divide(absDifference(specsTmp[j1], specRef), specRef.getAbsoluteValues());
				s = new Signal(specRef.getFrequencies(), MathUtil.scale(relDiffTmp, 100.0), "spec_" + (j1+1));
				pw.updateSignal(4, s);
				((Plotter)pw.getPlotters().get(4)).setSignalVisible(s, true);
				
			}
			((Plotter)pw.getPlotters().get(4)).setCoordinateSystem(CoordinateSystem.doppelLog);
		}
			
		((Plotter)pw.getPlotters().get(4)).setCaption("Relative difference from Reference Data");
		((Plotter)pw.getPlotters().get(4)).setXAxisLabel("f[Hz]");
		((Plotter)pw.getPlotters().get(4)).setYAxisLabel("%");
		double meanRelStd = statRes.getMeanRelativeSD();
		double maxRelSd = statRes.getMaxRelativeSD();
		double maxAbs = statRes.getMeanAbsMaxDev();
		// This statistics text replaces the earlier "Abs" caption of plot 0, so the summary is
		// shown there.
		String text = "MeanRelStd\t: " + df.format(meanRelStd) + "%; \n" +
				"MaxRelStd\t: " + df.format(maxRelSd) + "%; \n" +
				"MaxAbsDev\t: " + df.format(maxAbs) + "\u2126"
				;
		((Plotter)pw.getPlotters().get(0)).setCaption(text);
		((Plotter)pw.getPlotters().get(0)).setCoordinateSystem(CoordinateSystem.doppelLog);
		((Plotter)pw.getPlotters().get(1)).setCoordinateSystem(CoordinateSystem.xLog);
		((Plotter)pw.getPlotters().get(2)).setCoordinateSystem(CoordinateSystem.xLog);
		((Plotter)pw.getPlotters().get(3)).setCoordinateSystem(CoordinateSystem.xLog);
		return pw;
	}
	/**
	 * Reads setup_2.spec from each of the 24 channel folders and keeps the first spectrum of each.
	 * Any exception, including a missing file or an empty result, makes the whole result null.
	 */
	private static FrequencySpectrum[] loadReferenceSpecs() {
		FrequencySpectrum[] specsRef;
		try {
			specsRef = new FrequencySpectrum[24];
			for (int i2 = 0; i2 < specsRef.length; i2++) {
				String fname_tmp2 = "NACS_ReferenceData_for_TestAdapter\\setup\\" + "Cell-Z-scope 2" + " " + (i2 + 1) + "\\"
						+ "setup_2.spec";
				FrequencySpectrum[] specsChannel2 = FrequencySpectrum.readSpectra(fname_tmp2);
				specsRef[i2] = specsChannel2[0];
			}
		} catch (Exception e) {
			specsRef = null;
		}
		return specsRef;
	}

	/**
	 * Element-wise absolute difference of the abs values of two spectra on the same grid.
	 */
	private static double[] absDifference(FrequencySpectrum spec, FrequencySpectrum ref) {
		// The result has the length of the reference's abs array; for example, abs values {5, 3}
		// against {4, 4} give {1, 1}.
		double[] a = spec.getAbsoluteValues();
		double[] b = ref.getAbsoluteValues();
		double[] diff = new double[b.length];
		for (int i = 0; i < diff.length; i++) {
			diff[i] = Math.abs(a[i] - b[i]);
		}
		return diff;
	}

	/**
	 * Maps a value onto the blue-red colour scale ranging from 0 to max.
	 * 
	 * @param max   upper end of the colour scale
	 * @param value value to convert
	 * @return the colour for the value
	 */
	public static Color valueToColor(double max, double value) {
		double range = max;

		// define colour Scale
		ColorScale colScale = new ColorScale(ColorMap.blueRed);
		// The colour scale spans 0 to max, so value is placed relative to max.
		colScale.setRange(0, range);

		// get colour
		java.awt.Color tempCol = colScale.colorAt(value);
		int r = tempCol.getRed();
		int g = tempCol.getGreen();
		int b = tempCol.getBlue();
		int alpha = tempCol.getAlpha();
		// Convert alpha to range 0-1.0
		double intAlpha = (double) alpha / 255.0D;

		Color c = Color.rgb(r, g, b, intAlpha);
		return c;
	}

	/**
	 * Writes value i, formatted and followed by unit, into channel label i and colours it on the
	 * blue-red scale from 0 to max (max 0 or less: the largest value).
	 */
	static void showChannelValues(Label[] lbChannel, double[] values, DecimalFormat df, String unit, double max) {
		// A positive max is used as given. For example, with max 0 and values {-3, 2}, the scale
		// runs to 3, and each label is coloured by its value's magnitude.
		double scaleMax = max;
		if (scaleMax <= 0) {
			for (double value : values) {
				scaleMax = Math.max(scaleMax, Math.abs(value));
			}
		}
		// Iterates over the labels, so values must have at least as many entries as there are
		// labels.
		for (int i = 0; i < lbChannel.length; i++) {
			lbChannel[i].setText(df.format(values[i]) + unit);
			lbChannel[i].setBackground(new Background(new BackgroundFill(valueToColor(scaleMax, Math.abs(values[i])), null, null)));
		}
	}

	/**
	 * Builds and shows the result window, then appends a record to TestResult.txt. The file goes
	 * directly into the saveDirectory argument, which shadows the field, not into a timestamped
	 * subfolder. The record holds a timestamp, three firmware lines when firmware info exists, and
	 * the result text. An IOException is only printed and the result window stays open.
	 */
	public final void saveResults(Vector<FrequencySpectrum[]> measuredSpecs, int maxChannel, FrequencySpectrum[] specsRef,
			String title, String saveDirectory) {
		TextArea description = createResultView(measuredSpecs, maxChannel, specsRef, title);
		String timeStamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
		String filePath = saveDirectory + File.separator + "TestResult.txt";
		File file;
		try {
			file = new File(filePath);
			// if file doesnt exists, then create it
			FileWriter fw = new FileWriter(file.getAbsoluteFile(), true); // true = append file
			fw.write(timeStamp + "\n");
			if(tester.getDevice().getFirmwareInfo() != null) {
				fw.write(tester.getDevice().getFirmwareInfo().toString() +"\n");
				fw.write(tester.getDevice().getFirmwareInfo().getSerialHigh() + "\n");
				fw.write(tester.getDevice().getFirmwareInfo().getRevision() + "\n");
			}
			
			fw.write(description.getText());
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static TextArea createResultView(Vector<FrequencySpectrum[]> measuredSpecs, int maxChannel,
			FrequencySpectrum[] specsRef, String title) {
		DecimalFormat df = new DecimalFormat("0.000");
		final GridPane pa = new GridPane();
		final String[] yLabels = { "A", "B", "C", "D" };
		final String[] xLabels = { "1", "2", "3", "4", "5", "6" };
		Border borderTmp = new Border(new BorderStroke(Color.BLACK, 
                BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT));
		
		Font font = Font.font("verdana", FontWeight.BOLD, FontPosture.REGULAR, 20);
		// Header cells: A–D on column 0 and 1–6 on row 0, leaving the inner 4×6 cells for the
		// channels.
		for (int iRow = 0; iRow < yLabels.length; iRow++) {
			Label tmpLab = new Label(yLabels[iRow]);
			tmpLab.setBorder(borderTmp);
			tmpLab.setPrefSize(100, 70);
			tmpLab.setMinWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMinHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setAlignment(Pos.CENTER);
			tmpLab.setFont(font);

			pa.add(tmpLab, 0, iRow + 1);
		}
		for (int iCol = 0; iCol < xLabels.length; iCol++) {
			Label tmpLab = new Label(xLabels[iCol]);
			tmpLab.setBorder(borderTmp);
			tmpLab.setPrefSize(100, 70);
			tmpLab.setMinWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMinHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setAlignment(Pos.CENTER);
			tmpLab.setFont(font);

			pa.add(tmpLab, iCol + 1, 0);
		}
		Label[] lbChannel = new Label[maxChannel];
		for (int iChannel = 0; iChannel < lbChannel.length; iChannel++) {
			String channeName = ChannelSelectPanel.channelLabel(iChannel);
			final Label tmpLab = new Label(channeName);
			tmpLab.setTooltip(new Tooltip("" + (iChannel + 1)));
			tmpLab.setBorder(borderTmp);
			tmpLab.setPrefSize(100, 70);
			tmpLab.setMinWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxWidth(Region.USE_COMPUTED_SIZE);
			tmpLab.setMinHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setMaxHeight(Region.USE_COMPUTED_SIZE);
			tmpLab.setAlignment(Pos.CENTER);
			// Channels fill the grid column by column, four per column: index 5 goes to column
			// 5/4+1 = 2, row 5%4+1 = 2, which is row B under header 2.
			pa.add(tmpLab, iChannel / 4 + 1, iChannel % 4 + 1);
			lbChannel[iChannel] = tmpLab;
			// Clicking a channel cell opens that channel's noise view built from all measured sets
			// and the reference.
			lbChannel[iChannel].setOnMouseClicked(new NacsChannelNoisePlotHandler(measuredSpecs, iChannel, specsRef));
		}
		Complex[] impedanceFirstAll = new Complex[maxChannel];

		double[] meanCorrelationAll = new double[maxChannel];
		double[] meanRelStdAll = new double[maxChannel];
		double[] maxRelSdAll = new double[maxChannel];
		double[] meanStdAll = new double[maxChannel];
		double[] maxStdAll = new double[maxChannel];
		double[] maxRelDiffRef = new double[maxChannel];

		Stage primaryStage = new Stage();
		primaryStage.setTitle(title);
		primaryStage.initModality(Modality.NONE);
		
		VBox root = new VBox();
		
		final Scene scene =new Scene(root);
		String BACKGROUND_COLOR_CODE = "96BD20";
		final String style = "-fx-background-color: #" + BACKGROUND_COLOR_CODE + ";";  
		root.setStyle(style);
		scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
		primaryStage.setScene(scene);

		TextArea taResult = new TextArea();
		// The pass limits in percent: 10 for the difference from the reference and 1 for the
		// relative standard deviation. Both also appear in the header line of the result text.
		final double threshold = 10.0;
		final double tgtRelStd = 1.0;
		taResult.appendText("Channel, result, maxRelDiffFromRef(%) <" + threshold + ", maxRelSTD(%) <" + tgtRelStd + "\n");

		boolean isPassed = true;
		try {
			for (int iChannel = 0; iChannel < maxChannel; iChannel++) {
				Complex firstImepdance = new Complex();
				double sumCorr=0;
				double phasorRefNorm = 0;
				double[] relDiff = null;
				Complex[] phasorRef = null;
				// The reference phasors and their norm are prepared once per channel and reused
				// for every measured set.
				if (specsRef != null) {
					FrequencySpectrum refSpec = specsRef[iChannel];
					phasorRef = refSpec.phasors;
					phasorRefNorm = MathUtil.norm(phasorRef);
				}
				FrequencySpectrum[] specs = new FrequencySpectrum[measuredSpecs.size()];
				for (int i = 0; i < measuredSpecs.size(); i++) {
					FrequencySpectrum spec = measuredSpecs.get(i)[iChannel];
					specs[i] = spec;
					if (specsRef != null) {
						// Only spectra on exactly the same frequency grid as the reference add to
						// the first-point impedance, the correlation and the relative difference.
						// Other spectra still enter the statistics below.
						if(Arrays.equals(spec.getFrequencies(), specsRef[iChannel].getFrequencies())){
							firstImepdance = firstImepdance.add(spec.phasors[0]);
							if(phasorRef != null) {
								// Dot product of reference and measured phasors, divided by the
								// norms of both vectors; the sum over sets is averaged further
								// down.
								double d = MathUtil.complexDotProduct(phasorRef, spec.phasors) / phasorRefNorm;
								d =d / MathUtil.norm(spec.phasors);
								sumCorr = sumCorr + d;
							}
							double[] relDiffTmp = MathUtil.divide(
									absDifference(spec, specsRef[iChannel]),
									specsRef[iChannel].getAbsoluteValues());
							if(relDiff != null) {
								// Keeps, for each frequency, the largest relative difference seen
								// over all matching sets.
								relDiff = MathUtil.maxElementwise(relDiffTmp, relDiff);
							} else {
								relDiff = relDiffTmp;
							}
						}
					}
				}
				// Divided by the total number of sets, including sets skipped by the grid check
				// above.
				firstImepdance = firstImepdance.divide(measuredSpecs.size());
				SpectrumStatistics statRes = new SpectrumStatistics(specs);
				double meanRelStd = statRes.getMeanRelativeSD();
				double maxRelSd = statRes.getMaxRelativeSD();
				double meanStd = statRes.getMeanAbsSD();
				double maxStd = MathUtil.max(statRes.getAbsSD());
				if(specsRef == null) {
					// -1 marks a channel without reference data, and the test below ignores
					// negative differences.
					maxRelDiffRef[iChannel] = -1;
				} else {
					// relDiff stays null when no measured spectrum matched the reference
					// frequencies. That case is stored as -1, like missing reference data.
					maxRelDiffRef[iChannel] = (relDiff == null) ? -1 : MathUtil.max(relDiff)*100;
				}
				// A zero correlation sum is stored as -1; this covers a missing reference and sets
				// that did not match its grid.
				if(sumCorr == 0) {
					meanCorrelationAll[iChannel] = -1;
				} else {
					meanCorrelationAll[iChannel] = sumCorr/measuredSpecs.size();
				}
				
				impedanceFirstAll[iChannel] = firstImepdance;
				meanRelStdAll[iChannel] = meanRelStd;
				maxRelSdAll[iChannel] = maxRelSd;
				meanStdAll[iChannel] = meanStd;
				maxStdAll[iChannel] = maxStd;
				// Colour error: maxRelSd 0.4 with a mean correlation of 0.99 gives 0.4 + 0.01 =
				// 0.41. A -1 correlation adds 2, which reaches the top of the 0–2 colour scale.
				double err = Math.abs(maxRelSdAll[iChannel]) + Math.abs(1 - meanCorrelationAll[iChannel]);
				
				taResult.appendText((iChannel + 1) + ",");
				String chResult;
				// a negative difference means that no reference data was available
				if (maxRelDiffRef[iChannel] >= threshold && maxRelDiffRef[iChannel] >= 0 || maxRelSdAll[iChannel] >= tgtRelStd) {
					chResult = "Fail";
					isPassed = false;
				} else {
					chResult = "Pass";
				}
				lbChannel[iChannel].setText(chResult);
				BackgroundFill myBF = new BackgroundFill(valueToColor(2, Math.abs(err)), null, null);
				lbChannel[iChannel].setBackground(new Background(myBF));
				taResult.appendText(chResult);
				taResult.appendText(", " + df.format(maxRelDiffRef[iChannel]) + ", " + df.format(maxRelSdAll[iChannel]) + "\n");
			}
			// Prefixes the overall verdict, so the first line reads Pass only if every channel
			// passed.
			if(isPassed)
				taResult.setText("Pass\n" + taResult.getText());
			else
				taResult.setText("Fail\n" + taResult.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}

		root.getChildren().add(taResult);
		final RadioButton showTestResult = new RadioButton("TestResult");
		final RadioButton showFirstAbs = new RadioButton("FirstAbs");
		final RadioButton showFirstPhase = new RadioButton("FirstPhase");
		final RadioButton showFirstAbsRelError = new RadioButton("FirstAbsRelError");
		final RadioButton showMeanCorr = new RadioButton("RefCorrelation");
		final RadioButton showMaxRelDiffRef = new RadioButton("Rel.Diff.from Ref.Data");
		final RadioButton showMeanRelStd = new RadioButton("MeanRelStd");
		final RadioButton showMaxRelStd = new RadioButton("MaxRelStd");
		final RadioButton showMeanStd = new RadioButton("MeanStd");
		final RadioButton showMaxStd = new RadioButton("MaxStd");
		final ToggleGroup toggleGroup = new ToggleGroup();
		showMeanRelStd.setToggleGroup(toggleGroup);
		showMaxRelStd.setToggleGroup(toggleGroup);
		showMeanStd.setToggleGroup(toggleGroup);
		showMaxStd.setToggleGroup(toggleGroup);
		showFirstAbs.setToggleGroup(toggleGroup);
		showFirstPhase.setToggleGroup(toggleGroup);
		showFirstAbsRelError.setToggleGroup(toggleGroup);
		showTestResult.setToggleGroup(toggleGroup);
		showMeanCorr.setToggleGroup(toggleGroup);
		showMaxRelDiffRef.setToggleGroup(toggleGroup);
		
		// This option stays in the toggle group but is hidden, so the user cannot select it.
		showFirstAbsRelError.setVisible(false);
		showTestResult.setSelected(true);
		GridPane gridpaneButton = new GridPane();
		gridpaneButton.add(showTestResult, 0, 0);
		gridpaneButton.add(showFirstAbs, 0, 1);
		gridpaneButton.add(showFirstPhase, 1, 1);
		gridpaneButton.add(showFirstAbsRelError, 2, 1);
		gridpaneButton.add(showMeanCorr, 0, 2);
		gridpaneButton.add(showMaxRelDiffRef, 1, 2);
		gridpaneButton.add(showMeanRelStd, 0, 3);
		gridpaneButton.add(showMaxRelStd, 1, 3);
		gridpaneButton.add(showMeanStd, 0, 4);
		gridpaneButton.add(showMaxStd, 1, 4);
		
		root.getChildren().add(gridpaneButton);
		root.getChildren().add(pa);

		// Each radio button passes a label updater to FxGui.runLater; the updaters get the
		// per-channel arrays computed above, and some get limits such as 0.02 for correlation or
		// 10.0 for the reference difference.
		showMeanCorr.setOnAction(e -> {
			FxGui.runLater(new NacsMeanCorrelationLabelUpdater(lbChannel, meanCorrelationAll, df, 0.02));
		});
		showMaxRelDiffRef.setOnAction(e -> {
			FxGui.runLater(new NacsMaxRefDiffLabelUpdater(lbChannel, maxRelDiffRef, df, 10.0));
		});
		showTestResult.setOnAction(e -> {
			FxGui.runLater(new NacsTestResultLabelUpdater(lbChannel, impedanceFirstAll, maxRelSdAll, meanCorrelationAll, 0.02, 1.0));
		});
		showFirstAbs.setOnAction(e -> {
			FxGui.runLater(new NacsFirstAbsLabelUpdater(lbChannel, impedanceFirstAll));
		});

		showFirstPhase.setOnAction(e -> {
			FxGui.runLater(new NacsFirstPhaseLabelUpdater(lbChannel, df, impedanceFirstAll));
		});

		showFirstAbsRelError.setOnAction(e -> {
			FxGui.runLater(new NacsFirstAbsRelErrorLabelUpdater(lbChannel, impedanceFirstAll, df));
		});
		
		showMeanRelStd.setOnAction(e -> {
			FxGui.runLater(new NacsMeanRelStdLabelUpdater(lbChannel, impedanceFirstAll, df, meanRelStdAll));
		});
		
		showMaxRelStd.setOnAction(e -> {
			FxGui.runLater(new NacsMaxRelStdLabelUpdater(lbChannel, impedanceFirstAll, df, maxRelSdAll, meanRelStdAll));
		});
		showMeanStd.setOnAction(e -> {
			FxGui.runLater(new NacsMeanStdLabelUpdater(lbChannel, impedanceFirstAll, df, meanStdAll));
		});
		showMaxStd.setOnAction(e -> {
			FxGui.runLater(new NacsMaxStdLabelUpdater(lbChannel, impedanceFirstAll, df, maxStdAll, meanStdAll));
		});
		// The window is shown without blocking, so saveResults goes on to write the file while it
		// is open.
		primaryStage.show();
		return taResult;
	}

	private void setFanOn(boolean on) {
		// Turning the fan on sends the power-off command with the inverted flag, false, and waits
		// up to 20 seconds for it.
		tester.sendCommandWithTimeout(((OrganoPlateDevice) tester.getDevice()).buildPowerOffCommand(!on), 20000);
	}	
}
