/*
 * Backs the settings panel for EIT and stimulation measurements. It checks the entered excitation,
 * timing and stimulator pulse values against fixed or device-derived limits, converts them to base
 * units, and reflects whether a measurement is running. The constructor reads the device limits
 * and registers the controller. FXMLLoader then calls initialize once the @FXML fields are
 * injected; it builds the channel selection sub-panel, fills the combo boxes, attaches listeners,
 * writes defaults and overrides them with a saved setup. Helper listeners and handlers receive
 * this controller and use its package-private getters and validators. Two checkboxes switch
 * between EIT and stimulation mode, and setMeasuring locks the inputs during a run. The static
 * instance and lastProgress let static setProgress reach the most recently initialized panel.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.MeasurementSetupPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class MeasurementSettingsPanel_nEITController implements Initializable {

    /**
     * Relative resource path of this panel's layout, handed out by getFxmlPath so callers can load
     * it with this controller.
     */
    private static String fxmlPath = "fxml/MeasurementSettingsPanel_nEIT.fxml";
    MainController mainController;
    /**
     * Optional saved configuration: when non-null, initialize copies its values over the defaults,
     * and it is also passed to the channel selection panel.
     */
    private MeasurementSetup3 measurementSetup = null;

    /**
     * Obtained in the constructor by casting the connection handler, so a handler that is not an
     * EitDevice makes construction fail with ClassCastException.
     */
    EitDevice device;
    /**
     * Set in initialize and read by static setProgress; when several panels exist, only the last
     * one initialized receives progress updates.
     */
    private static MeasurementSettingsPanel_nEITController instance;

    /**
     * Selects the gain list: true uses FREQUENCY_OPTIONS as is, false appends ADVANCED_MODE to a
     * copy.
     */
    private boolean useBaseGains = true;
    int channelCount;
    /**
     * Seeded from the first save directory in the constructor and shown in a disabled text field.
     */
    private String autosaveDirectory = "";
    /**
     * Built and loaded in initialize; its settings box is added to apChannelSelection with the
     * gain settings hidden.
     */
    ChannelSelectionPanel_Eit_FX channelSelectionPanel;
    @FXML
    private AnchorPane apChannelSelection;
    @FXML
    ComboBox<Integer> cbEitChannel;

    @FXML
    private TextField tfAmplitude;
    /**
     * Limits are in A, while the default and the field text are in mA; the listener factor 1e-3
     * and getAmplitude convert, so the default 50 becomes 0.05 A, inside 0.01..0.3.
     */
    private double minAmplitude = 0.01;     // A
    private double maxAmplitude = 0.3;    // A
    private double defaultAmplitude = 50;   // mA

    @FXML
    private TextField tfFrequency;
    /**
     * Limits are in Hz and the field text in kHz: the default 6 times 1e3 gives 6000 Hz, inside
     * 1e3..1e4.
     */
    private double minFrequency = 1e3;        // Hz
    private double maxFrequency = 1e4;    // Hz
    private double defaultFrequency = 6;     // kHz

    @FXML
    ComboBox<String> comBoxADCRange;
    private String[] adcRanges;

    @FXML
    ComboBox<String> comBoxGain;
    private String[] gains;

    @FXML
    private TextField tfDataRate;
    /**
     * The data rate uses factor 1, so the text, limits and default all share samples per second.
     */
    private double minDataRate = 1;       // Sa / s
    private double maxDataRate = 1000;    // Sa / s
    private double defaultDataRate = 1000;   // Sa / s

    @FXML
    private TextField tfTime;
    /**
     * Limits are in seconds; the default is in minutes because the unit box starts at index 1, so
     * 1 min is 60 s, inside 1..1800.
     */
    private double minTime = 1;        // s
    private double maxTime = 30 * 60;    // s
    private double defaultTime = 1;     // min
    /**
     * Seconds per unit, indexed in parallel with timeUnits; used by getTimeMillis and when loading
     * a saved duration.
     */
    private int timeUnitFactors[] = {1, 60};

    @FXML
    private ComboBox<String> comBoxTimeUnit;
    private String[] timeUnits = {"s", "min"};

    @FXML
    CheckBox checkBoxUseTimeData;
    @FXML
    CheckBox checkBoxUseAuxData;

    @FXML
    CheckBox checkBoxUseStimulator;
    @FXML
    private TextField tfPulseWidth;
    /**
     * Limits are in s; the default 50 is read as µs because the width unit box starts at index 0,
     * giving 5e-5 s.
     */
    private double minPulseWidth = 10e-6;     // s
    private double maxPulseWidth = 10e-3;     // s
    private double defaultPulseWidth = 50;    // us

    @FXML
    private TextField tfPulseHeight;
    /**
     * Not constants: the constructor copies these from the device's toleranceDefault and
     * ddsGainDefault, so they are valid only after construction.
     */
    private double minPulseHeight;    // A
    private double maxPulseHeight;   // A
    /**
     * Read as mA because the height unit box starts at index 1, i.e. 1e-3 A.
     */
    private double defaultPulseHeight = 1;     // mA

    @FXML
    private TextField tfPulseFrequency;
    private double minPulseFrequency = 0.5;   // Hz
    private double maxPulseFrequency = 100;   // Hz
    private double defaultPulseFrequency = 10;   // Hz

    @FXML
    private ComboBox<String> comBoxPulseWidthUnit;
    /**
     * The order must match the factors {1e-6, 1e-3} given to the width listener and the index-0
     * check in getPulseWidth.
     */
    private String[] pulseWidthUnits = {"us", "ms"};

    @FXML
    private ComboBox<String> comBoxPulseHeightUnit;
    /**
     * Same ordering rule for heights: index 0 is µA and index 1 is mA, matching getPulseHeight.
     */
    private String[] pulseHeightUnits = {"uA", "mA"};

    @FXML
    TextField tfAutosaveDirectory;

    @FXML
    private Button btnAutosaveDirectory;

    @FXML
    CheckBox checkbBinaryFile;

    @FXML
    CheckBox checkBoxPlotEitData;

    @FXML
    CheckBox checkBoxPlotTimeData;

    @FXML
    CheckBox checkBoxPlotAuxData;

    @FXML
    private HBox progressBarMeasurement;

    @FXML
    private Button btnStart;

    @FXML
    CheckBox checkBoxEIT;

    @FXML
    private CheckBox checkBoxStim;

    @FXML
    private Tab tabChannelSel;

    @FXML
    private ProgressBar pbProgress;
    /**
     * Last fraction (0..1) sent to the bar; it is static so setProgress can drop repeated values
     * without holding an instance.
     */
    private static double lastProgress = 0;

    @FXML
    private Text txtProgressText;

    @FXML
    private TextField tfCurrentInjection;

    /**
     * Runs before FXML injection, so it touches only non-UI state: it takes the device limits and
     * channel count, picks the gain mode, and registers itself with the setup panel's controller,
     * which needs the device view to be a MeasurementSetupPanel.
     */
    public MeasurementSettingsPanel_nEITController(MainController mainController,
                                                   MeasurementSetup3 measurementSetup) {
        this.mainController = mainController;
        this.measurementSetup = measurementSetup;
        device = (EitDevice) mainController.getConnection().getHandler();
        minPulseHeight = device.toleranceDefault;    // A
        maxPulseHeight = device.ddsGainDefault;   // A
        channelCount = device.getChannelCount();
        // With a sequence counter of zero the base gain list is kept. Otherwise, a device accepted
        // by isEitDevice gets the list extended by ADVANCED_MODE, and any other device keeps the
        // base list.
        if (device.getSequenceCounter() != 0)
            useBaseGains = !EitDevice.isEitDevice(device);
        autosaveDirectory = mainController.getSaveDirectories()[0];
        ((MeasurementSetupPanel) mainController.getMainWindow().getDeviceView()).getController()
                .setNeitController(this);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        channelSelectionPanel = new ChannelSelectionPanel_Eit_FX(device, mainController.getSettings(), device instanceof ChannelDevice, measurementSetup, null);
        FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/ChannelSelectionPanel_EIT.fxml"));
        loader.setController(channelSelectionPanel);
        try {
            loader.load();
        } catch (IOException exp) {
            // An IOException is only logged with a timestamp, and initialization continues with
            // the calls below.
            MathDspUtils.printTimestamped("Exception in initialize " + exp.toString());
        }

        channelSelectionPanel.hideGainSettings();
        apChannelSelection.getChildren().add(channelSelectionPanel.getChannelSettingsBox());

        // populate the time unit selection
        populateComboBox(comBoxTimeUnit, timeUnits, 1);

        // The base list is used by reference; the advanced variant is a copy with one extra last
        // entry, so n options become n+1 with ADVANCED_MODE at index n.
        if (useBaseGains) {
            gains = MeasurementSetup3.FREQUENCY_OPTIONS;
        } else {
            gains = new String[MeasurementSetup3.FREQUENCY_OPTIONS.length + 1];
            for (int k = 0; k < MeasurementSetup3.FREQUENCY_OPTIONS.length; k++) {
                gains[k] = MeasurementSetup3.FREQUENCY_OPTIONS[k];
            }
            gains[gains.length - 1] = MeasurementSetup3.ADVANCED_MODE;
        }
        populateComboBox(comBoxGain, gains, 1);
        adcRanges = device.getSupportedRanges();
        populateComboBox(comBoxADCRange, adcRanges, 1);

        // Amplitude is provided in mA if not specified differently
        tfAmplitude.textProperty().addListener(createRangeListener(tfAmplitude, 1e-3, minAmplitude, maxAmplitude));
        // The prompt shows the allowed range; setText afterwards fires the listener added just
        // above whenever it changes the text, so the default goes through the same check.
        tfAmplitude.setPromptText(formatRange(minAmplitude + "mA", (maxAmplitude + "mA")));
        tfAmplitude.setText(Double.toString(defaultAmplitude));

        // Frequency is provided in kHz if not specified differently
        tfFrequency.textProperty().addListener(createRangeListener(tfFrequency, 1e3, minFrequency, maxFrequency));
        tfFrequency.setPromptText(formatRange(
                MathDspUtils.formatSiPrefix(minFrequency) + "Hz",
                MathDspUtils.formatSiPrefix(maxFrequency) + "Hz"));
        tfFrequency.setText(Double.toString(defaultFrequency));

        tfDataRate.textProperty().addListener(createRangeListener(tfDataRate, 1, minDataRate, maxDataRate));
        tfDataRate.setPromptText(formatRange(Double.toString(minDataRate), Double.toString(maxDataRate)));
        tfDataRate.setText(Double.toString(defaultDataRate));

        // Factors {1, 60} convert the selected unit index to seconds, matching timeUnitFactors.
        tfTime.textProperty().addListener(createUnitRangeListener(tfTime, comBoxTimeUnit, new double[]{1, 60}, minTime, maxTime));
        tfTime.setPromptText(formatRange(Double.toString(minTime) + " s", Double.toString(maxTime / 60) + " min"));
        tfTime.setText(Double.toString(defaultTime));

        checkBoxUseStimulator.selectedProperty().addListener(new StimulatorCheckBoxListener(this));

        populateComboBox(comBoxPulseWidthUnit, pulseWidthUnits, 0);
        populateComboBox(comBoxPulseHeightUnit, pulseHeightUnits, 1);

        tfPulseWidth.textProperty().addListener(createUnitRangeListener(tfPulseWidth, comBoxPulseWidthUnit, new double[]{1e-6, 1e-3}, minPulseWidth, maxPulseWidth));
        tfPulseWidth.setPromptText(formatRange(MathDspUtils.formatSiPrefix(minPulseWidth) + "s", MathDspUtils.formatSiPrefix(maxPulseWidth) + "s"));
        tfPulseWidth.setText(Double.toString(defaultPulseWidth));

        tfPulseHeight.textProperty().addListener(createUnitRangeListener(tfPulseHeight, comBoxPulseHeightUnit, new double[]{1e-6, 1e-3}, minPulseHeight, maxPulseHeight));
        tfPulseHeight.setPromptText(formatRange(MathDspUtils.formatSiPrefix(minPulseHeight) + "A", MathDspUtils.formatSiPrefix(maxPulseHeight) + "A"));
        tfPulseHeight.setText(Double.toString(defaultPulseHeight));

        tfPulseFrequency.textProperty().addListener(createRangeListener(tfPulseFrequency, 1, minPulseFrequency, maxPulseFrequency));
        tfPulseFrequency.setPromptText(formatRange(minPulseFrequency + " Hz", maxPulseFrequency + " Hz"));
        tfPulseFrequency.setText(Double.toString(defaultPulseFrequency));

        // The stimulator listener reacts only to changes, so the initial state is set directly:
        // pulse inputs are usable only while the stimulator box is checked.
        setPulseControlsDisabled(!checkBoxUseStimulator.isSelected());

        // Populate electrode choice
        ObservableList<Integer> electrodeList = FXCollections.observableArrayList();
        // Electrodes are numbered from 1, so a channelCount of 8 lists 1..8 with 1 preselected; a
        // count of zero leaves the list empty.
        for (int k = 0; k < channelCount; k++)
            electrodeList.add(k + 1);
        cbEitChannel.setItems(electrodeList);
        cbEitChannel.getSelectionModel().select(0);

        // One shared listener instance watches the aux, time and EIT-plot boxes, so
        // refreshPlotOptions can follow all three.
        PlotOptionsRefreshListener checkboxChangeListener = new PlotOptionsRefreshListener(this);
        checkBoxUseAuxData.selectedProperty().addListener(checkboxChangeListener);
        checkBoxUseTimeData.selectedProperty().addListener(checkboxChangeListener);
        checkBoxPlotEitData.selectedProperty().addListener(checkboxChangeListener);


        // setup the autosave fields
        tfAutosaveDirectory.setStyle("-fx-font-size: 10px;");
        // The directory is changed only through the button's AutosaveDirectoryHandler, so typing
        // into the field is disabled.
        tfAutosaveDirectory.setDisable(true);
        tfAutosaveDirectory.setText(autosaveDirectory);
        btnAutosaveDirectory.setOnAction(new AutosaveDirectoryHandler(this));


        btnStart.setOnAction(new NeitMeasurementStartHandler(this));

        // Try to configure fields with initial values
        if (measurementSetup != null) {
            if (measurementSetup.getStartFrequencies() != null && measurementSetup.getStartFrequencies().length > 0) {
                // The saved start frequency is in Hz and the field is in kHz, so 8000 Hz shows
                // 8.0.
                double freqkHz = measurementSetup.getStartFrequencies()[0] / 1e3;
                tfFrequency.setText(Double.toString(freqkHz));
            }
            if (measurementSetup.getAmplitudes() != null && measurementSetup.getAmplitudes().length > 0) {
                // The first amplitude is written without scaling, so the field shows the setup's
                // number as it is.
                double amplmA = measurementSetup.getAmplitudes()[0];
                tfAmplitude.setText(Double.toString(amplmA));
            }
            double dataRate;
            if (!Double.isNaN(dataRate = measurementSetup.getDataRate())) {
                tfDataRate.setText(Double.toString(dataRate));
            }
            // The duration arrives in ms; it is divided by 1e3 and then by the factor of the
            // selected unit, still minutes at this point: 120000 ms gives 120 s and shows 2.0.
            double measTime = measurementSetup.getSettingsWithoutRepeat() / 1e3;
            measTime /= timeUnitFactors[comBoxTimeUnit.getSelectionModel().getSelectedIndex()];
            tfTime.setText(Double.toString(measTime));

            checkBoxUseAuxData.setSelected(measurementSetup.isAuxDataEnabled());
            checkBoxUseTimeData.setSelected(measurementSetup.isTimeDataEnabled());
            checkBoxUseStimulator.setSelected(measurementSetup.isStimulator2Enabled());

            checkBoxPlotAuxData.setSelected(measurementSetup.isAuxPlotEnabled());
            checkBoxPlotTimeData.setSelected(measurementSetup.isTimePlotEnabled());
            checkBoxPlotEitData.setSelected(measurementSetup.isEitPlotEnabled());

            // A setup without EIT measurement checks the stimulation box first; setEitMode(false)
            // then clears EIT, forces time data on and disables the EIT-only inputs.
            if (!measurementSetup.isUseEitMeasurement()) {
                checkBoxStim.setSelected(true);
            }
            setEitMode(measurementSetup.isUseEitMeasurement());

            if (measurementSetup.isStimulator2Enabled()) {
                double[] stim = measurementSetup.getStimulatorParams();
                // The parameters are used as [width in s, height in A, frequency in Hz]. Dividing
                // by 1e-3 gives ms or mA, and a second division when the unit box is at index 0
                // gives µs or µA, so a width of 5e-5 s shown in µs becomes about 50.
                double val = stim[0] / 1e-3;
                if (comBoxPulseWidthUnit.getSelectionModel().getSelectedIndex() == 0)
                    val /= 1e-3;
                tfPulseWidth.setText(Double.toString(val));
                val = stim[1] / 1e-3;
                if (comBoxPulseHeightUnit.getSelectionModel().getSelectedIndex() == 0)
                    val /= 1e-3;
                tfPulseHeight.setText(Double.toString(val));
                tfPulseFrequency.setText(Double.toString(stim[2]));
            }

            // The saved ADC range is 1-based while the selection index is 0-based, so range 1
            // selects the first entry.
            if (measurementSetup.getAdcRange() >= 0)
                comBoxADCRange.getSelectionModel().select(measurementSetup.getAdcRange() - 1);

            // Gain values 10, 100 and 1000 map to indices 1, 2 and 3; any other value, including
            // 1, selects index 0.
            int indexGain = 0;
            if (measurementSetup.getGain() == 10) {
                indexGain = 1;
            } else if (measurementSetup.getGain() == 100) {
                indexGain = 2;
            } else if (measurementSetup.getGain() == 1000) {
                indexGain = 3;
            }
            comBoxGain.getSelectionModel().select(indexGain);
        }
        // Aligns the plot checkboxes with the final data selections; the binary file option is
        // then checked regardless of the setup.
        refreshPlotOptions();
        checkbBinaryFile.setSelected(true);
    }

    /**
     * Each dependent control ends up disabled exactly when its source box is unchecked: the time
     * plot follows time data, the aux plot follows aux data, and the EIT channel choice follows
     * the EIT plot box. setDisable is called only when the two disagree, e.g. time data checked
     * while its plot box is disabled.
     */
    final void refreshPlotOptions() {
        if ((checkBoxUseTimeData.isSelected() && checkBoxPlotTimeData.isDisable())
                || (!checkBoxUseTimeData.isSelected() && !checkBoxPlotTimeData.isDisable())) {
            checkBoxPlotTimeData.setDisable(!checkBoxUseTimeData.isSelected());
        }

        if ((checkBoxUseAuxData.isSelected() && checkBoxPlotAuxData.isDisable())
                || (!checkBoxUseAuxData.isSelected() && !checkBoxPlotAuxData.isDisable())) {
            checkBoxPlotAuxData.setDisable(!checkBoxUseAuxData.isSelected());
        }

        if ((checkBoxPlotEitData.isSelected() && cbEitChannel.isDisable())
                || (!checkBoxPlotEitData.isSelected() && !cbEitChannel.isDisable())) {
            cbEitChannel.setDisable(!checkBoxPlotEitData.isSelected());
        }
    }

    public static String getFxmlPath() {
        return fxmlPath;
    }

    /**
     * Switches all five pulse inputs together; passing true disables them.
     */
    final void setPulseControlsDisabled(boolean set) {
        tfPulseWidth.setDisable(set);
        tfPulseHeight.setDisable(set);
        tfPulseFrequency.setDisable(set);
        comBoxPulseWidthUnit.setDisable(set);
        comBoxPulseHeightUnit.setDisable(set);
    }

    final double getDataRate() {
        // data rate in 1/s
        return Double.parseDouble(tfDataRate.getText());
    }

    /**
     * The text is in kHz, so "6" returns 6000.0; non-numeric text makes parseDouble throw
     * NumberFormatException.
     */
    final double getFrequencyHz() {
        // frequency in Hz
        return Double.parseDouble(tfFrequency.getText()) * 1e3;
    }

    /**
     * The text is in mA, so "50" returns 0.05.
     */
    final double getAmplitude() {
        // amplitude in A
        return Double.parseDouble(tfAmplitude.getText()) * 1e-3;
    }

    /**
     * The text is multiplied by seconds per unit and by 1e3, then truncated to long: "2" in
     * minutes gives 120000, and "0.0015" in seconds gives 1.
     */
    final long getTimeMillis() {
        // time in ms
        double time = Double.parseDouble(tfTime.getText())
                * timeUnitFactors[comBoxTimeUnit.getSelectionModel().getSelectedIndex()];
        return (long) (time * 1e3);
    }

    /**
     * Copies the array into a new observable list; selection is a 0-based index into that list.
     */
    private static void populateComboBox(ComboBox<String> box, String[] list, int selection) {
        // Populate selection box
        ObservableList<String> data = FXCollections.observableArrayList();
        for (int k = 0; k < list.length; k++)
            data.add(list[k]);
        box.setItems(data);
        box.getSelectionModel().select(selection);
    }

    private static String formatRange(String lower, String upper) {
        return lower + " - " + upper;
    }

    /**
     * The bounds are inclusive, so a value equal to min or max passes; NaN fails both comparisons
     * and is therefore reported as in range.
     */
    private static boolean isOutOfRange(double min, double max, double val) {
        return (val > max || val < min);
    }

    /**
     * Checks whether all data fields are within bounds.
     * <p>
     * Additionally a red background color will be set for text fields that contain bad data.
     *
     * @return true if all inputs are within range
     */
    final boolean validateMeasurementInputs() {
        // check if all inputs are within range

        // the amplitude has to be within range
        if (isOutOfRange(minAmplitude, maxAmplitude, getAmplitude())) {
            // Returns at the first bad field in the order amplitude, frequency, data rate, time,
            // so later fields are neither checked nor marked in this call.
            tfAmplitude.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        // the frequency has to be within range
        if (isOutOfRange(minFrequency, maxFrequency, getFrequencyHz())) {
            tfFrequency.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        // the data rate has to be within range
        if (isOutOfRange(minDataRate, maxDataRate, getDataRate())) {
            tfDataRate.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }

        // The duration is converted to seconds by hand: index 1 (minutes) multiplies by 60,
        // matching timeUnitFactors, before the comparison with 1..1800 s.
        double time = Double.parseDouble(tfTime.getText());
        if (comBoxTimeUnit.getSelectionModel().getSelectedIndex() == 1) {
            time *= 60;
        }
        // the time has to be within range
        if (isOutOfRange(minTime, maxTime, time)) {
            tfTime.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        return true;
    }

    /**
     * Uses the same first-failure pattern for width, height and frequency, all compared in base
     * units; the height bounds come from the device.
     */
    final boolean validatePulseInputs() {
        // the pulse width has to be within range
        if (isOutOfRange(minPulseWidth, maxPulseWidth, getPulseWidth())) {
            tfPulseWidth.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        // the pulse height has to be within range
        if (isOutOfRange(minPulseHeight, maxPulseHeight, getPulseHeight())) {
            tfPulseHeight.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        // the pulse frequency has to be within range
        if (isOutOfRange(minPulseFrequency, maxPulseFrequency, getPulseFrequency())) {
            tfPulseFrequency.setStyle("-fx-background-color: #FFD0D0;");
            return false;
        }
        return true;
    }

    final double getPulseWidth() {
        // The text times 1e-3 gives seconds for ms; index 0 (µs) applies a further 1e-3, so 50 µs
        // gives 5e-5 s.
        double s = Double.parseDouble(tfPulseWidth.getText()) * 1e-3;
        if (comBoxPulseWidthUnit.getSelectionModel().getSelectedIndex() == 0)
            s *= 1e-3;
        return s;
    }

    final double getPulseHeight() {
        // Same scaling for current: 1 mA gives 1e-3 A, and 1 at index 0 (µA) gives 1e-6 A.
        double s = Double.parseDouble(tfPulseHeight.getText()) * 1e-3;
        if (comBoxPulseHeightUnit.getSelectionModel().getSelectedIndex() == 0)
            s *= 1e-3;
        return s;
    }

    final double getPulseFrequency() {
        return Double.parseDouble(tfPulseFrequency.getText());
    }

    private ChangeListener<String> createRangeListener(TextField txtField, double factor, double minVal, double maxVal) {
        // At each call site the factor converts the typed number into the unit of minVal and
        // maxVal, e.g. 1e-3 from mA to A.
        return new RangeFieldListener(this, txtField, factor, minVal, maxVal);
    }

    private ChangeListener<String> createUnitRangeListener(TextField txtField,
                                                           ComboBox<String> comboBox,
                                                           double[] factors,
                                                           double minVal, double maxVal) {
        // The factors are passed in the same order as the combo box items, e.g. {1e-6, 1e-3} for
        // µs and ms.
        return new UnitRangeFieldListener(this, txtField, factors, comboBox, minVal, maxVal);
    }

    /**
     * A progress of -1 puts the ProgressBar into indeterminate mode until setProgress reports more
     * than 4 %; the button text "Stop" is what cancelMeasurement checks.
     */
    public final void setMeasuring(boolean isMeasuring) {
        if (isMeasuring) {
            btnStart.setText("Stop");
            pbProgress.setProgress(-1);
            txtProgressText.setText("0%");
            setInputsBlocked(true);
        } else {
            btnStart.setText("Start");
            pbProgress.setProgress(0);
            txtProgressText.setText("");
            setInputsBlocked(false);
        }
    }

    @FXML
    void cbEitOnAction(ActionEvent event) {
        // Keeps one mode checked: clearing EIT checks stimulation and switches to it, while
        // checking EIT switches to EIT mode, which clears stimulation.
        if (!checkBoxEIT.isSelected()) {
            checkBoxStim.setSelected(true);
            setEitMode(false);
        } else {
            setEitMode(true);
        }
    }

    @FXML
    void cbStimOnAction(ActionEvent event) {
        // Mirror of cbEitOnAction: clearing stimulation re-checks EIT, so both boxes are never
        // unchecked at once.
        if (checkBoxStim.isSelected()) {
            setEitMode(false);
        } else {
            checkBoxEIT.setSelected(true);
            setEitMode(true);
        }
    }

    /**
     * Leaving EIT mode forces time data on and turns the stimulator and EIT plot off. Afterwards,
     * EIT-only inputs are enabled only in EIT mode and pulse inputs only outside it. Because the
     * setSelected calls fire listeners from initialize, the disable calls after them determine the
     * final state.
     */
    private void setEitMode(boolean eit) {
        if (eit) {
            if (checkBoxStim.isSelected())
                checkBoxStim.setSelected(false);
        } else {
            if (checkBoxEIT.isSelected())
                checkBoxEIT.setSelected(false);
            checkBoxUseTimeData.setSelected(true);
            checkBoxUseStimulator.setSelected(false);
            checkBoxPlotEitData.setSelected(false);
        }
        tfAmplitude.setDisable(!eit);
        tfFrequency.setDisable(!eit);
        checkBoxUseTimeData.setDisable(!eit);
        checkBoxUseStimulator.setDisable(!eit);

        tfPulseWidth.setDisable(eit);
        tfPulseHeight.setDisable(eit);
        comBoxPulseWidthUnit.setDisable(eit);
        comBoxPulseHeightUnit.setDisable(eit);
        tfPulseFrequency.setDisable(eit);
        checkBoxPlotEitData.setDisable(!eit);
    }

    private void setInputsBlocked(boolean block) {
        tfDataRate.setDisable(block);
        tfTime.setDisable(block);
        comBoxTimeUnit.setDisable(block);
        checkBoxEIT.setDisable(block);
        checkBoxStim.setDisable(block);
        tabChannelSel.setDisable(block);
        btnAutosaveDirectory.setDisable(block);
        checkbBinaryFile.setDisable(block);
        // The aux plot box is disabled in both cases and re-enabled on unblock only while aux data
        // is selected.
        checkBoxPlotAuxData.setDisable(true);

        if (!block) {
            // On unblock, setEitMode restores the mode-dependent states, and the injection display
            // is cleared.
            setEitMode(checkBoxEIT.isSelected());
            setInjectionText(0, 0, 0, 0);
            checkBoxUseAuxData.setDisable(block);
            if (checkBoxUseAuxData.isSelected()) {
                checkBoxPlotAuxData.setDisable(block);
            }

            // Re-enables the pulse inputs only while the stimulator is checked and the time plot
            // only while time data is selected; in EIT mode this undoes the pulse disabling done
            // by setEitMode just before.
            FxGui.runLater(new Runnable() {
                public final void run() {
                    if (checkBoxUseStimulator.isSelected()) {
                        tfPulseWidth.setDisable(block);
                        tfPulseHeight.setDisable(block);
                        comBoxPulseWidthUnit.setDisable(block);
                        comBoxPulseHeightUnit.setDisable(block);
                        tfPulseFrequency.setDisable(block);
                    }

                    if (checkBoxUseTimeData.isSelected()) {
                        checkBoxPlotTimeData.setDisable(block);
                    }
                }
            });
        } else {
            // When blocking, the remaining inputs are disabled through two tasks given to
            // FxGui.runLater instead of directly.
            FxGui.runLater(new Runnable() {
                public final void run() {
                    tfAmplitude.setDisable(block);
                    tfFrequency.setDisable(block);
                    checkBoxUseTimeData.setDisable(block);
                    checkBoxUseAuxData.setDisable(block);
                    checkBoxUseStimulator.setDisable(block);
                }
            });

            FxGui.runLater(new Runnable() {
                public final void run() {
                    tfPulseWidth.setDisable(block);
                    tfPulseHeight.setDisable(block);
                    comBoxPulseWidthUnit.setDisable(block);
                    comBoxPulseHeightUnit.setDisable(block);
                    tfPulseFrequency.setDisable(block);

                    checkBoxPlotEitData.setDisable(block);
                    checkBoxPlotTimeData.setDisable(block);
                    checkBoxPlotAuxData.setDisable(block);
                }
            });
        }
    }

    /**
     * Takes a percentage; values above 100 are ignored. 37.6 shows "38%" and sets the bar to
     * 0.376. Repeats of the last fraction, and calls made before any panel is initialized, are
     * dropped; controls are updated through Platform.runLater on the JavaFX thread.
     */
    public static void setProgress(double progress) {
        if (progress <= 100) {
            final int theProgressInt = (int) Math.round(progress);
            final double theProgress = progress * 0.01;
            if (instance != null && lastProgress != theProgress) {
                lastProgress = theProgress;
                Platform.runLater(new Runnable() {
                    public final void run() {
                        instance.txtProgressText.setText(theProgressInt + "%");
                        // At 4 % or less the bar is left unchanged, e.g. still indeterminate after
                        // setMeasuring(true).
                        if (theProgress > 0.04) {
                            instance.pbProgress.setProgress(theProgress);
                        }
                    }
                });
            }
        }
    }

    public static void cancelMeasurement(MeasurementSettingsPanel_nEITController controller) {
        // Acts only while a run is shown (button text "Stop"), and then only deselects the setup
        // panel's toggle button; a null controller is ignored.
        if (controller != null && (controller.btnStart.getText().equals("Stop"))) {
            ((MeasurementSetupPanel) controller.mainController.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
        }
    }

    public final void setInjectionText(int injPlus, int injMinus, int progress, int total) {
        // progress is 0-based and shown 1-based: (3, 7, 0, 16) gives "3 - 7 (1/16)"; a total of 0
        // or less clears the field, as setInputsBlocked does on unblock.
        if (total <= 0) {
            tfCurrentInjection.setText("");
            return;
        }
        tfCurrentInjection.setText(injPlus + " - " + injMinus + " (" + (progress + 1) + "/" + total + ")");
    }
}
