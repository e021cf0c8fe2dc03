/*
 * Edits an electrophysiology measurement setup in a JavaFX pane hosted in a Swing dialog. Call
 * configure after FXML loading has run initialize, because it uses the injected controls.
 * configure stores the device, mode, dialog, panel and setup, then builds the channel selectors
 * and, in mode 7, four stimulation panes. It fills the sample rates and copies values from any
 * given setup into the controls. OK writes the controls back into the setup, creating a
 * MeasurementSetup_Epix for modes 6 and 7 if there is none, closes the dialog, and passes the mode
 * and setup to the MeasurementPanel.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.mathdsp.gui.fx.StimulationSettingsPaneController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.PhenoCorDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix_Stimulator;
import de.dalrero.mathdsp.utility.selectionpanelsfx.EpixMeaChannelSelectionPaneController;
import de.dalrero.mathdsp.utility.selectionpanelsfx.Epix_StimulationChannelSelectionPaneController;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;

public class EphysMeasurementSetupConfigurationPaneController extends VBox implements Initializable {

	private JDialog dialog;
	private MeasurementPanel controlPanel;
	private Device device;
	/**
	 * Only modes 6 and 7 create or load setups here; mode 7 also keeps the stimulation tab and
	 * builds its panes.
	 */
	private int measureMode;

	/**
	 * The setup being edited; it comes from configure, or it is created on OK when configure
	 * received null.
	 */
	private BaseSetup setup = null;

	// channels
	private EpixMeaChannelSelectionPaneController measurementChannels = null;
	/**
	 * Built only in mode 7 and null otherwise, so every use sits behind a measureMode == 7 check.
	 */
	private Epix_StimulationChannelSelectionPaneController stimulationChannels = null;

	// stimulation
	private HashMap<Integer, StimulationSettingsPaneController> stimulationPanes = new HashMap<>();

	@FXML
	private TabPane tpRoot;

	@FXML
	private AnchorPane apEpyhsChannelSelectionPane;

	@FXML
	private AnchorPane apStimulationChannelSelectionPane;

	@FXML
	private AnchorPane apTabAnchorPaneStim1;

	@FXML
	private AnchorPane apTabAnchorPaneStim2;

	@FXML
	private AnchorPane apTabAnchorPaneStim3;

	@FXML
	private AnchorPane apTabAnchorPaneStim4;

	@FXML
	private CheckBox cbLiveViewSettings;

	@FXML
	private Tab tabStimulation;

	@FXML
	private TextField tfBurstCount;

	@FXML
	private TextField tfDisplayWindow;

	@FXML
	private TextField tfDownSamplingRate;

	@FXML
	private TextField tfRefreshRate;

	@FXML
	private ComboBox<String> cbSampleRate;

	@FXML
	private TabPane tpStimulationSettings;

	@FXML
	void bCancelOnMouseClicked(MouseEvent event) {
		// Cancel leaves the setup unchanged, because values are written into it only on OK.
		dialog.dispose();
	}

	@FXML
	void bOkOnMouseClicked(MouseEvent event) {

		// With no setup given to configure, modes 6 and 7 get a new MeasurementSetup_Epix bound to
		// the device.
		if (setup == null) {
			if (measureMode == 6
					|| measureMode == 7) {

				setup = new MeasurementSetup_Epix();
				setup.setName("setup");
				setup.setDevice(device);
			} else {
				// Other modes build nothing: the dialog closes and the panel receives the mode
				// with a null setup.
				System.err.println("createSetup()  is not implemented for this measureMode typ " + measureMode);
				dialog.dispose();
				if (controlPanel != null) {
					controlPanel.applyMeasurement(measureMode, setup);
				}
				return;
			}
		}

		// PhenoCor devices only produce a warning; the rest of the save still runs.
		if (device instanceof PhenoCorDevice) {

			System.err.println("createSetup() set multiplexingProps is not implemented and not part of the GUI ");

		}
		//
		// MEASUREMENT
		//

		ArrayList<Integer> measuringChannels = measurementChannels.getSelectedChannels();
		// save to setup
		MeasurementSetup_Epix epixSetup = (MeasurementSetup_Epix) setup;
		// the measured channels, as the streamer and loadSetupSelectionOnly read them
		epixSetup.setChannelIndices(MathUtil.toIntArray(measuringChannels));
		epixSetup.setChannels(measuringChannels);
		// An empty burst count field, which the digits-only listener lets through, keeps the
		// setup's previous burst count. The sample rate always has a selection because
		// configure selects index 0.
		int burstCount = tfBurstCount.getText().isEmpty() ? epixSetup.getBurstCount()
				: Integer.parseInt(tfBurstCount.getText());
		// The chosen sample rate string is parsed as an int, so each item from presetSampleRates
		// has to be a plain integer.
		epixSetup.setFrequencyAndBurstCount(Integer.parseInt(cbSampleRate.getSelectionModel().getSelectedItem()),
				burstCount);
		epixSetup.setEnabled2(cbLiveViewSettings.isSelected());
		// Each call leaves the setup's earlier value in place when its field is empty or does not
		// parse.
		saveTextFieldValue(tfDisplayWindow);
		saveTextFieldValue(tfDownSamplingRate);
		saveTextFieldValue(tfRefreshRate);

		//
		// STIMULATION
		//

		if (measureMode == 7) {

			// Old stimulator setups are cleared first, so a loaded setup gets exactly one
			// stimulator setup per tab and not old ones plus new ones.
			epixSetup.clearSetups();
			epixSetup.setChannels(stimulationChannels.getSelectedChannels());
			epixSetup.setStimulators(stimulationChannels.getChannelStimulators());

			// Tab i is saved as stimulator i + 1, which matches keys 1 to 4 in stimulationPanes.
			// There can be no more tabs than panes put there.
			for (int i = 0; i < tpStimulationSettings.getTabs().size(); i++) {
				int stimNum = i + 1;
				MeasurementSetup_Epix_Stimulator stimSetup = new MeasurementSetup_Epix_Stimulator(stimNum);

				// get all settings of the tab n
				StimulationSettingsPaneController stimPanel = stimulationPanes.get(stimNum);
				// Signal rows are copied in table order.
				ObservableList<SignalSettingsSetStimulatorModul> stimSettings = stimPanel.getSettings();

				for (int n = 0; n < stimSettings.size(); n++) {
					stimSetup.addSignal(stimSettings.get(n));
				}

				// add the delay repeat controller settings to setup
				stimSetup.setStartDelay(stimPanel.getDelayRepeatController().getStartDelay());
				stimSetup.setStopDelay(stimPanel.getDelayRepeatController().getStopDelay());
				stimSetup.setRepeatCount(stimPanel.getDelayRepeatController().getRepeatCount());

				epixSetup.addSetup(stimSetup);

			}

		}

		// The dialog is disposed before the panel gets the setup.
		dialog.dispose();

		if (controlPanel != null) {
			controlPanel.applyMeasurement(measureMode, setup);
		}

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// settings text field inputs

		tfDownSamplingRate.textProperty().addListener(digitsOnlyListener(tfDownSamplingRate));
		// Every settings field has its own filter, so digits typed into one field never affect
		// another.
		tfBurstCount.textProperty().addListener(digitsOnlyListener(tfBurstCount));
		tfDisplayWindow.textProperty().addListener(digitsOnlyListener(tfDisplayWindow));
		tfRefreshRate.textProperty().addListener(digitsOnlyListener(tfRefreshRate));

		// defaults
		tfBurstCount.setText("0");

		// listener
		cbLiveViewSettings.selectedProperty().addListener((obs, oldVal, newVal) -> {
			// Ticking or clearing live view enables or disables the three live-view fields
			// together.
			setLiveViewFieldsEnabled(newVal);
		});

		// These are defaults; configure replaces them when it loads a setup.
		tfDownSamplingRate.setText("1");
		tfDisplayWindow.setText("1");
		tfRefreshRate.setText("20");

	}

	private void setLiveViewFieldsEnabled(boolean isEnabled) {
		tfDownSamplingRate.setDisable(!isEnabled);
		tfDisplayWindow.setDisable(!isEnabled);
		tfRefreshRate.setDisable(!isEnabled);
	}

	private ChangeListener<String> digitsOnlyListener(TextField tf) {
		return (ChangeListener<String>) (observable, oldValue, newValue) -> {
			// Example: typing gives "4x5", which fails \d*, so the field is set to "45". That
			// fires the listener again, and "45" matches, so it stops. An empty string also
			// passes.
			if (!newValue.matches("\\d*")) {
				tf.setText(newValue.replaceAll("[^\\d]", ""));
			}
		};
	}

	/**
	 * Builds the dynamic panes and loads values, and must run once per controller. Running it
	 * again would add the panes again and put the map entries in again.
	 */
	public final void configure(Device device, int measureMode, JDialog dialog, MeasurementPanel controllPanel,
			BaseSetup setup, boolean debug) {

		this.device = device;
		this.dialog = dialog;
		this.measureMode = measureMode;
		this.controlPanel = controllPanel;
		this.setup = setup;

		//
		// STIMULATION
		//

		if (measureMode == 7) {

			// Pane i goes into anchor pane i + 1 under key i + 1, the numbering the save and load
			// loops use.
			for (int i = 0; i < 4; i++) {

				StimulationSettingsPaneController pane = new StimulationSettingsPaneController();
				// Anchoring all four sides at 0 makes the child fill its anchor pane.
				AnchorPane.setBottomAnchor(pane, 0.0);
				AnchorPane.setLeftAnchor(pane, 0.0);
				AnchorPane.setRightAnchor(pane, 0.0);
				AnchorPane.setTopAnchor(pane, 0.0);

				if (i == 0) {
					apTabAnchorPaneStim1.getChildren().add(pane);
				} else if (i == 1) {
					apTabAnchorPaneStim2.getChildren().add(pane);
				} else if (i == 2) {
					apTabAnchorPaneStim3.getChildren().add(pane);
				} else {
					apTabAnchorPaneStim4.getChildren().add(pane);
				}

				stimulationPanes.put(i + 1, pane);

			}

			stimulationChannels = new Epix_StimulationChannelSelectionPaneController(device);
			AnchorPane.setBottomAnchor(stimulationChannels, 0.0);
			AnchorPane.setTopAnchor(stimulationChannels, 0.0);
			AnchorPane.setLeftAnchor(stimulationChannels, 0.0);
			AnchorPane.setRightAnchor(stimulationChannels, 0.0);
			apStimulationChannelSelectionPane.getChildren().add(stimulationChannels);

		} else {
			// Modes other than 7 lose the stimulation tab completely.
			tpRoot.getTabs().remove(tabStimulation);
		}

		//
		// MEASUREMENT
		//

		measurementChannels = new EpixMeaChannelSelectionPaneController(device);
		measurementChannels.setSelectAllVisible(true);
		AnchorPane.setBottomAnchor(measurementChannels, 0.0);
		AnchorPane.setTopAnchor(measurementChannels, 0.0);
		AnchorPane.setLeftAnchor(measurementChannels, 0.0);
		AnchorPane.setRightAnchor(measurementChannels, 0.0);
		apEpyhsChannelSelectionPane.getChildren().add(measurementChannels);

		cbSampleRate.getItems().clear();
		for (int i = 0; i < MeaDevice.presetSampleRates.length; i++) {
			// The 50000 rate is listed only in debug mode.
			if (MeaDevice.presetSampleRates[i].equals("50000") && !debug) {
				continue;
			} else {
				cbSampleRate.getItems().add(MeaDevice.presetSampleRates[i]);
			}
		}

		// Selecting the first item means OK always finds a sample rate, even when no setup is
		// loaded.
		cbSampleRate.getSelectionModel().select(0);
		cbLiveViewSettings.setSelected(debug);

		// Without debug, live view starts off with its fields disabled, and the checkbox is
		// locked. A loaded setup can still tick it below, and its listener then enables the fields
		// again.
		setLiveViewFieldsEnabled(debug);
		if (!debug)
			cbLiveViewSettings.setDisable(true);

		// With no setup, the defaults from initialize and the selections above stay.
		if (this.setup == null)
			return;

		//
		// load data from setup
		//

		if (measureMode == 6
				|| measureMode == 7) {

			// MEASUREMENT
			cbSampleRate.getSelectionModel()
					.select(Integer.toString(((MeasurementSetup_Epix) this.setup).getFrequency()));
			// Display window maps to sampleCount, downsampling to cycleCount and refresh to
			// intervalMs, the same mapping saveTextFieldValue uses on save.
			tfBurstCount.setText(Integer.toString(((MeasurementSetup_Epix) this.setup).getBurstCount()));
			cbLiveViewSettings.setSelected(((MeasurementSetup_Epix) this.setup).isEnabled2());
			tfDisplayWindow.setText(Integer.toString(((MeasurementSetup_Epix) this.setup).getSampleCount()));
			tfDownSamplingRate.setText(Integer.toString(((MeasurementSetup_Epix) this.setup).getCycleCount()));
			tfRefreshRate.setText(Integer.toString(this.setup.getIntervalMs()));
			measurementChannels.loadSetupSelectionOnly(this.setup);

			// STIMULATION
			if (measureMode == 7) {
				// Each stored stimulator setup goes to the pane keyed by its stimulator number,
				// which reverses the save loop.
				ArrayList<MeasurementSetup_Epix_Stimulator> stimulatorSetups = ((MeasurementSetup_Epix) this.setup)
						.getSetups();

				stimulationChannels.loadSetup(this.setup);

				for (int i = 0; i < stimulatorSetups.size(); i++) {
					int modulNumber = stimulatorSetups.get(i).getStimulatorNumber();
					StimulationSettingsPaneController stimPane = stimulationPanes.get(modulNumber);

					ArrayList<SignalSettingsSetStimulatorModul> signals = stimulatorSetups.get(i).getSignals();

					// Clearing first stops loaded signals from mixing with rows already in the
					// pane.
					stimPane.clearSettings();
					for (int j = 0; j < signals.size(); j++) {
						stimPane.addSettings(signals.get(j));
					}

					stimPane.getDelayRepeatController().setValues(stimulatorSetups.get(i).getStartDelay(),
							stimulatorSetups.get(i).getStopDelay(), stimulatorSetups.get(i).getRepeatCount());

				}
			}

		} else {
			// For other modes the controls keep their defaults.
			System.err.println("load data from this measure mode is not implemented " + this.measureMode);
		}

	}
	
	/**
	 * Writes one live-view field into the setup. Which setter it calls depends on which field is
	 * passed in.
	 */
	private void saveTextFieldValue(TextField tf) {
		
		// The digits-only filter means a parsed value can never be negative, so -1 can only mean
		// the parse failed. An empty field, or a number too large for int such as "99999999999",
		// keeps the old value.
		int tfValue = -1;
		
		try {			
			tfValue = Integer.
					parseInt(tf.getText());
		} catch (NumberFormatException e) {
			System.out.println("Settings for textfield could not be saved - no entry: " + tf.toString());					
		}
		
		if(tfValue == -1) return;
		
		// Fields are matched by identity, and any field other than the first two is treated as the
		// refresh rate.
		if(tf == this.tfDisplayWindow)
			((MeasurementSetup_Epix) setup).setSampleCount(tfValue);
		else if(tf == this.tfDownSamplingRate)
			((MeasurementSetup_Epix) setup).setCycleCount(tfValue);
		else
			setup.setIntervalMs(tfValue);
		
	}

}
