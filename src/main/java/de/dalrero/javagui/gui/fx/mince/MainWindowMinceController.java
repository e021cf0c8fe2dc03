/*
 * JavaFX controller for the main measurement window; it extends Pane and implements Initializable,
 * and its @FXML fields are injected from a layout. initialize runs first: it attaches range
 * filters and formatters to the input fields, fills in default values, builds the charts and hides
 * the hardware test tab. setMainWindow must come next, because most click handlers, getSetup and
 * setSetup call into the stored MinceMeasurementFrame. getSetup and setSetup copy field values
 * into a MeasurementSetup6 and back. Chart, progress and lid-state updates are queued through
 * FxGui.runLater, and snapshotSettings with updateSettingsInfo tracks whether the peak-finder
 * inputs have changed since the last run.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.data.Peak;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup6;
import de.dalrero.mathdsp.plotter.fx.ZoomableLineChart;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * FXML Controller class
 */
public class MainWindowMinceController extends Pane implements Initializable
{
    // Private constants 
    private static int           minCounter                     = 1;
    /**
     * Default number of repeated measurements; the counter filter only accepts values from
     * minCounter (1) up to Integer.MAX_VALUE.
     */
    private static int           defaultCounter                 = 10;
    /**
     * Default injection time; because the separation time is multiplied by
     * Mince2018Device.pointsPerSecond, these durations are in seconds.
     */
    private static double        defaultInjectionDuration       = 5;
    private static double        defaultSeparationDuration      = 5;
    /**
     * Default injection voltage; its formatter limits the field to Mince2018Device.minStep through
     * Mince2018Device.maxLimit with two decimals, like the separation voltage.
     */
    private static double        defaultInjectionVoltage        = 0.5;
    private static double        defaultSeparationVoltage       = 3.8;

    /**
     * Half the number of samples the device delivers over the default separation time, truncated
     * to int by intValue; updateMeasurementPoints later recomputes it from the separation duration
     * field and uses it as the upper limit of the measurement points field.
     */
    private int                  measurementPoints              = (new Double((new Double(defaultSeparationDuration*Mince2018Device.pointsPerSecond)/2)).intValue());
    private static double        defaultMinimalDistance         = 1.0;
    /**
     * Default standard deviation multiplier for the peak finder; its text filter accepts values
     * from 0.0 to 10.0.
     */
    private static double        defaultMultiplierPeakalg       = 0.0015;
    /**
     * Default peak method, written into a field that initialize hides; it still goes into every
     * setup through collectSetup.
     */
    private static int           defaultPeakmethod              = 3;
    private static double        defaultBaselineStart           = 0.0;
    /**
     * Upper limit shared by the injection and separation duration filters.
     */
    private static double        maxDuration                    = 36000;
    /**
     * Lower and upper bounds of the peak method filter, so only the values 1 to 4 are accepted.
     */
    private static int           minPeakmethod                  = 1;
    private static int           maxPeakmethod                  = 4;
    /**
     * Lower bound and default of the internal ADC channel field, whose filter allows 0 to 6.
     */
    private static int           minChannelADC                  = 0;
    private static int           minMeasurementPoints           = 1;
    
    private static int           defaultShownMeasurement        = 0;
    private static int           defaultSubMeasurement          = 0;
    
    /**
     * Largest allowed baseline end. It starts at Double.MAX_VALUE, and updateBaselineLimits
     * replaces it with the separation duration during initialize, before the default baseline end
     * is written from it.
     */
    private double              maxBaselineEnd = Double.MAX_VALUE;
    
    /**
     * Default setup name, written to the file name field in initialize; setSetup replaces it only
     * with a non-empty name.
     */
    private static String        defaultFileName                = "Setup";

    /**
     * Captions for tbStartStop: it shows stopLabel while selected (a measurement is running) and
     * startLabel otherwise.
     */
    private static String        startLabel                = "Start";
    private static String        stopLabel                 = "Stop";


    static Color darkBlue  = Color.rgb(0, 98, 167);
    static Color teal      = Color.rgb(0, 155, 135);
    
    /**
     * Pattern with at most one fractional digit, so 3.86 would be formatted as "3.9".
     */
    static DecimalFormat decimalFormat        = new DecimalFormat("#.#");
    
    // Private class members
    private ToggleButton selectedMenuButton = null;
    
    /**
     * Holds the six menu toggle buttons after initialize; toggleSubMenu deselects every one except
     * the clicked button, and hideSubMenus deselects them all.
     */
    private ArrayList<ToggleButton> menuButtons = new ArrayList<>();
    
    /**
     * Holds the four submenu panes. The two calibration buttons have no pane here, so selecting
     * one of them collapses the submenu area.
     */
    private ArrayList<AnchorPane>   subMenus    = new ArrayList<>();
    
    /**
     * Width the submenu area is restored to when it opens; it stays -1 until initialize copies
     * spSubMenu's preferred width into it.
     */
    private double subMenuWidth = -1;
    
    // Instance of the main window
    MinceMeasurementFrame mainWindow = null;
    // DeviceTester
    private DeviceTesterFx hardwareTester = null;
    /**
     * Hardware test output panel, rebuilt around the device tester in each setMainWindow call.
     */
    private DataOutputPanel selectionPanel;
    
    /**
     * Current text filter of the measurement points field, kept so updateMeasurementPoints can
     * remove it before adding one with a new maximum; without the removal, filters with old limits
     * would keep acting on the field.
     */
    private IntRangeFilter measurementPointsListener;
    /**
     * Current focus formatter of the measurement points field, replaced together with the text
     * filter in updateMeasurementPoints.
     */
    private NumberFieldFormatter measurementPointsFocusListener;
    
    /**
     * Focus formatters of the baseline fields. updateBaselineLimits creates them on its first call
     * and afterwards only changes their range when the limits differ.
     */
    private NumberFieldFormatter baselineEndListener;
    private NumberFieldFormatter baselineStartListener;
    
    /**
     * Markers on the analyzed chart; updateAnalyzedChart removes each non-null one from that
     * chart.
     */
    XYChart.Data<Number, Number> peakMarker = null;
    /**
     * Range markers on the analyzed chart; updateAnalyzedChart removes every entry and then
     * empties the list.
     */
    ArrayList<XYChart.Data<Number, Number>> peakMarkers = new ArrayList<>();
    
    /**
     * Horizontal baseline markers, also removed from the analyzed chart in updateAnalyzedChart
     * when set.
     */
    XYChart.Data<Number, Number> baselineStartMarker = null;
    XYChart.Data<Number, Number> baselineEndMarker   = null;
    
    /**
     * Peak-finder inputs as read by readSettings when the last measurement started or peaks were
     * last calculated. While it is null, updateSettingsInfo reports no change.
     */
    private double[] lastSettings = null;
    
    // Class to save all plot data into
    private FrequencySpectrum plotData = new FrequencySpectrum(10);

    @FXML
    private VBox vBoxMainMenu;
    
    @FXML
    private Pane pLogo;

    @FXML
    private Pane pEmptyPane;

    @FXML
    private TabPane tpRoot;

    /**
     * Removed from the tab pane in initialize and added again by setMainWindow only when the
     * device reports debug mode.
     */
    @FXML
    private Tab tabHardwareTest;

    /**
     * Container of all submenus. Its width is pinned to 0 when collapsed and set back to
     * subMenuWidth when a submenu opens.
     */
    @FXML
    private StackPane spSubMenu;

    @FXML
    private ToggleButton bSeparationConditions;

    @FXML
    private RadioButton rbAnion;

    @FXML
    private RadioButton rbCation;
    
    @FXML
    private TextField tfInjectionVoltage;

    @FXML
    private TextField tfInjectionDuration;

    @FXML
    private TextField tfSeparationDuration;

    @FXML
    private TextField tfSeparationVoltage;

    @FXML
    private TextField tfCounter;

    /**
     * Start/stop toggle. Its selected state means a measurement is running, and the load handlers
     * check that state before loading anything.
     */
    @FXML
    private ToggleButton tbStartStop;

    @FXML
    private ToggleButton bSavingOptions;

    @FXML
    private Label lDirectory;

    @FXML
    private TextField tfFileName;

    @FXML
    private TextArea taChipComment;

    @FXML
    private TextArea taBackgroundbufferComment;

    @FXML
    private ToggleButton bFileLoadOptions;

    @FXML
    private Button bLoadFiles;
    
    @FXML
    private Button bLoadDataFromDevice;

    @FXML
    private ToggleButton bPeakanalyzingSettings;
    
    @FXML
    private Label lPeakMethod;

    /**
     * Hidden with zero height in initialize, but still filtered to 1–4 and read by collectSetup.
     */
    @FXML
    private TextField tfPeakmethod;
    
    /**
     * Package-private, like the baseline fields, so other classes in this package can reach it.
     */
    @FXML
    TextField tfMeasurementPoints;

    @FXML
    private TextField tfMinimalDistance;
    
    @FXML
    private TextField tfMultiplierPeakalg;
    
    @FXML
    TextField tfBaselineStart;
    
    @FXML
    TextField tfBaselineEnd;
    
    /**
     * Chooses which sub-measurement is shown. Its range is always rebuilt as 1 to the counter
     * value by updateShownMeasurementSpinner.
     */
    @FXML
    private Spinner<Integer> spShownMeasurement;
    
    @FXML
    private ToggleButton bCallUpCalibration;

    @FXML
    private ToggleButton bTeachinCalibration;
    
    @FXML
    private ProgressBar pbMainMenu;
    
    @FXML
    private Label lProgressMainMenu;
    
    @FXML
    private AnchorPane apSeparationConditionSubMenu;

    @FXML
    private AnchorPane apSavingOptionSubMenu;

    @FXML
    private AnchorPane apFileLoadSubMenu;
    
    @FXML
    private AnchorPane apPeakanalyzingSettingsSubMenu;
    
    @FXML
    private Label lSoftwareVersion;

    @FXML
    private Label lConnectedDevice;

    @FXML
    private Label lArmware;

    @FXML
    private Hyperlink hlWebsiteLink;

    @FXML
    private Hyperlink hlMailLink;
    
    @FXML
    private AnchorPane apHVCurrentChart;

    @FXML
    private AnchorPane apHVVoltageChart;

    @FXML
    private AnchorPane apCCDDataChart;
    
    @FXML
    AnchorPane apCCDDataAnalyzedChart;

    @FXML
    Label lTemperature1;

    @FXML
    Label lTemperature2;

    @FXML
    private ProgressBar pbBattery;

    @FXML
    private Label lNoBatteryInDevice;

    /**
     * Lid indicator. setLidState colours it, and its radius follows the height of lTemperature2.
     */
    @FXML
    private Circle cLidClosed;
    
    /**
     * Shows a notice when the peak-finder inputs differ from the last snapshot, and is empty
     * otherwise.
     */
    @FXML
    private Label lAnalyzedDataChartInfo;
    
    @FXML
    Label lTemperature12;

    @FXML
    Label lTemperature11;

    @FXML
    private ProgressBar pbBattery1;

    @FXML
    private Label lNoBatteryInDevice1;

    @FXML
    Label lTemperature22;

    @FXML
    Label lTemperature21;

    @FXML
    private ProgressBar pbBattery2;

    @FXML
    private Label lNoBatteryInDevice2;

    @FXML
    Label lTemperature32;

    @FXML
    Label lTemperature31;

    @FXML
    private ProgressBar pbBattery21;

    @FXML
    private Label lNoBatteryInDevice21;

    @FXML
    private AnchorPane apOutputHardwareTest;

    @FXML
    private Button bSetDeviceID;
    
    @FXML
    private TextField tfChannelADC;

    @FXML
    Label lInternalADCAnswer;

    @FXML
    private Label lDeviceIDHardwareTester;

    /**
     * Peak table. Its columns read the properties id, time, height and area of each Peak.
     */
    @FXML
    TableView<Peak> tvPeaks;

    @FXML
    private TableColumn<Peak, Integer> tcPeak;

    @FXML
    private TableColumn<Peak, Double> tcTime;

    @FXML
    private TableColumn<Peak, Double> tcHeight;

    @FXML
    private TableColumn<Peak, Double> tcArea;

    /**
     * Uses the device tester created in setMainWindow, so that method must have run before this
     * button is clicked.
     */
    @FXML
    void bSetDeviceIDOnMouseClicked(MouseEvent event)
    {
        this.hardwareTester.getDevice().openSetDeviceIdDialog(this.hardwareTester);
    }
    /**
     * Export is handed entirely to the main window.
     */
    @FXML
    void bExportClicked(MouseEvent event)
    {
        this.mainWindow.exportData();
    }
    /**
     * The six menu toggle handlers all go to toggleSubMenu, which finds the clicked button from
     * the event source.
     */
    @FXML
    void bCallUpCalibrationClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    @FXML
    void bFileLoadOptionsClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    @FXML
    void bPeakanalyzingSettingsClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    @FXML
    void bSavingOptionsClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    @FXML
    void bSeparationConditionsClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    @FXML
    void bTeachinCalibrationClicked(MouseEvent event)
    {
        this.toggleSubMenu(event);
    }
    /**
     * The toggle has already switched its selected state when this handler runs. Updating the
     * caption and taking a settings snapshot happen on every click, but only a click that selects
     * the toggle starts a measurement; deselecting it does not call the main window here.
     */
    @FXML
    void tbStartStopClicked(MouseEvent event)
    {
        this.updateStartStopText();
        // Taking the snapshot at start lets later edits of the peak inputs be reported as changes
        // relative to this run.
        this.snapshotSettings();
        if (this.tbStartStop.isSelected())
        {
            // false here versus true in bLoadDataFromDeviceClicked: the same call either starts a
            // new measurement or fetches data from the device.
            this.mainWindow.startMeasurement(false);
        }
    }
    @FXML
    void bDirectoryClicked(MouseEvent event)
    {
        // Lets the main window choose a new save directory.
        this.mainWindow.resetSaveDirectory();
    }
    @FXML
    void bSaveClicked(MouseEvent event)
    {
        // false here, true in bSaveDataOnMouseClicked; both save the setup through the main
        // window.
        this.mainWindow.saveSetupTo(false);
    }
    @FXML
    void bLoadDataFromDeviceClicked(MouseEvent event)
    {
        // Loading is refused while the start/stop toggle is selected, so a running measurement is
        // never mixed with loaded data.
        if (this.tbStartStop.isSelected())
        {
            this.mainWindow.showAlert("Measurement is running. No data could be loaded in this time.", "Error", Alert.AlertType.ERROR);
            return;
        }
        this.mainWindow.startMeasurement(true);
    }
    @FXML
    void bLoadFilesClicked(MouseEvent event)
    {
        // Only the primary mouse button triggers loading; any other button is ignored.
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        if (this.tbStartStop.isSelected())
        {
            this.mainWindow.showAlert("Measurement is running. No files could be loaded in this time.", "Error", Alert.AlertType.ERROR);
            return;
        }
        this.mainWindow.loadProject();
    }

    @FXML
    void bCalculatePeaksOnMouseClicked(MouseEvent event)
    {
        this.snapshotSettings();
        // The snapshot is taken before the calculation, so the "settings changed" notice is
        // cleared for the values now in use.
        this.mainWindow.calculatePeaks();
    }
    
    /**
     * Reads the five peak-finder fields and the shown-measurement spinner, in a fixed order that
     * updateSettingsInfo compares index by index. An empty or unparsable field throws
     * NumberFormatException, and a null spinner value throws NullPointerException when it is
     * unboxed.
     */
    private double[] readSettings()
    {
            return new double[]
            {
                Double.parseDouble(this.tfMeasurementPoints.getText()),
                Double.parseDouble(this.tfMinimalDistance.getText()),
                Double.parseDouble(this.tfMultiplierPeakalg.getText()),
                Double.parseDouble(this.tfBaselineStart.getText()),
                Double.parseDouble(this.tfBaselineEnd.getText()),
                this.spShownMeasurement.getValue()
            };

    }
    
    @FXML
    void bMinimizeSepCondOnMouseClicked(MouseEvent event)
    {
        // Hides and deselects everything, then pins the submenu width to 0, so the submenu area
        // closes whichever panel was open.
        this.hideSubMenus();
        this.collapseSubMenu();
    }
    
    @FXML
    void bTestDACOnMouseClicked(MouseEvent event)
    {
        // The hardware test buttons each bind one tester channel in the main window: DAC to A, log
        // LUT to B, DDDS to C and HV to D. Further channels up to M follow below.
        this.mainWindow.bindChannelA();
    }
    @FXML
    void bTestDDDSOnMouseClicked(MouseEvent event)
    {
        this.mainWindow.bindChannelC();
    }
    @FXML
    void bTestHVOnMouseClicked(MouseEvent event)
    {
        this.mainWindow.bindChannelD();
    }
    @FXML
    void bTestLogLutOnMouseClicked(MouseEvent event)
    {
        this.mainWindow.bindChannelB();
    }
    @FXML
    void bMeasurementSettingsOnMouseClicked(MouseEvent event)
    {
        this.mainWindow.openMeasurementSettingsWindow();
    }
    @FXML
    void bTestRelaySettingsOnMouseClicked(MouseEvent event)
    {
        this.mainWindow.openRelaySettingsWindow();
    }
    @FXML
    void bSendInternalADCCMndOnMouseClicked(MouseEvent event)
    {
        // The channel field is filtered to 0–6, but an empty field still makes parseInt throw
        // NumberFormatException.
        this.mainWindow.readInternalAdc(Integer.parseInt(this.tfChannelADC.getText()));
    }
    @FXML
    void bSaveDataOnMouseClicked(MouseEvent event)
    {
        // Second save path, passing true to saveSetupTo.
        this.mainWindow.saveSetupTo(true);
    }
    @FXML
    void bTestDeviceIdOnMouseClicked(MouseEvent event)
    {
        // This and the following test handlers react only to the primary mouse button.
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.showDeviceId();
    }
    /**
     * Does the same as bTestDeviceIdOnMouseClicked; both show the device id.
     */
    @FXML
    void bTestDevicieIdOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.showDeviceId();
    }
    @FXML
    void bTestLowSideSwitchesOnMousseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelE();
    }
    @FXML
    void bTestPressureSensorOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelF();
    }
    @FXML
    void bTestForceSensorOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelG();
    }
    @FXML
    void bTestLevelSensorOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelH();
    }
    @FXML
    void bTestFlowSensorOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelI();
    }
    @FXML
    void bTestFansOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelJ();
    }
    @FXML
    void bTestNtcOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelK();
    }
    @FXML
    void bTestFlowSensorPWMOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelL();
    }
    @FXML
    void bTestTecOnMouseClicked(MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
        {
            return;
        }
        this.mainWindow.bindChannelM();
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Hardware test tab is only shown in debug mode
        this.tpRoot.getSelectionModel().select(0);
        // The tab is removed right after selecting the first tab. setMainWindow adds it back for
        // devices in debug mode.
        this.tpRoot.getTabs().remove(this.tabHardwareTest);
        // Adding all menu buttons to arraylist
        this.menuButtons.add(this.bFileLoadOptions);
        // The order here does not matter: toggleSubMenu compares buttons by identity.
        this.menuButtons.add(this.bCallUpCalibration);
        this.menuButtons.add(this.bPeakanalyzingSettings);
        this.menuButtons.add(this.bSavingOptions);
        this.menuButtons.add(this.bSeparationConditions);
        this.menuButtons.add(this.bTeachinCalibration);
        // Adding all submenus to arraylist
        this.subMenus.add(this.apSavingOptionSubMenu);
        // Pairing with buttons is done by identity checks in toggleSubMenu, so the list order does
        // not matter either.
        this.subMenus.add(this.apSeparationConditionSubMenu);
        this.subMenus.add(this.apFileLoadSubMenu);
        this.subMenus.add(this.apPeakanalyzingSettingsSubMenu);

        // The peak method label and field are hidden and squeezed to zero height so they take no
        // space in the layout; the field keeps its value.
        this.lPeakMethod.setVisible(false);
        this.lPeakMethod.setMinHeight(0.0);
        this.lPeakMethod.setMaxHeight(0.0);

        this.tfPeakmethod.setVisible(false);
        this.tfPeakmethod.setMinHeight(0.0);
        this.tfPeakmethod.setMaxHeight(0.0);
        
        // Website link
        this.hlWebsiteLink.setOnAction(
                (ActionEvent t) ->
                {
                    // A new opener is created for each click, and the hyperlink's visible text is
                    // used as the address to open.
                    MinceWebsiteLinkOpener opener = new MinceWebsiteLinkOpener(this);
                    String website =  this.hlWebsiteLink.getText();
                    opener
                            .getHostServices()
                            .showDocument(website);
                });
        // Mail link
        this.hlMailLink.setOnAction(
                (ActionEvent t) ->
                {
                    // The mail link's text gets a mailto: prefix, so the host services open it as
                    // an e-mail address.
                    MinceMailLinkOpener opener = new MinceMailLinkOpener(this);
                    opener
                            .getHostServices()
                            .showDocument("mailto:"
                                          + this.hlMailLink.getText());
                });
        this.lTemperature2.heightProperty().addListener(
                (obs, oldVal, newVal) ->
                {
                    // Keeps the lid circle 4 px smaller than the label height; for example, a 20
                    // px label gives a radius of 8, which is a 16 px circle.
                    this.cLidClosed.setRadius((newVal.doubleValue() - 4) / 2);
                });
        // Any value other than 0 or 1 shows grey and disables the start button until a real lid
        // state arrives.
        this.setLidState(-1);
        // All submenus start hidden and every menu button starts deselected.
        this.hideSubMenus();
        // Logo
        ImageView view = new ImageView(MainClass.class.getResource("icons/logoMince.png").toExternalForm());
        // The logo is loaded from the icons folder next to MainClass.
        this.pLogo.getChildren().add(view);
        // Counter
        this.tfCounter.textProperty().addListener(new IntRangeFilter(this.tfCounter, minCounter, Integer.MAX_VALUE));
        // The text filter rejects counter values below 1; the focus formatter is given
        // defaultCounter and the same range.
        this.tfCounter.focusedProperty().addListener(new NumberFieldFormatter(this.tfCounter, defaultCounter, minCounter, Integer.MAX_VALUE));
        // Each focus change of the counter field rebuilds the baseline limits and the spinner
        // range, so the spinner never offers more sub-measurements than the counter allows.
        this.tfCounter.focusedProperty().addListener(
                (observable, oldValue, newValue) ->
                {
                    this.updateBaselineLimits();
                    this.updateShownMeasurementSpinner();
                    this.updateSettingsInfo();
                });
        // Injection duration
        this.tfInjectionDuration.textProperty().addListener(new DoubleRangeFilter(this.tfInjectionDuration, 0.0, maxDuration));
        // The duration formatters get only a default; their range comes from the text filters
        // above, which allow 0 to maxDuration.
        this.tfInjectionDuration.focusedProperty().addListener(new NumberFieldFormatter(this.tfInjectionDuration, defaultInjectionDuration));
        // Injection voltage
        this.tfInjectionVoltage.textProperty().addListener(new DoubleRangeFilter(this.tfInjectionVoltage));
        // Unlike the durations, the voltage fields take their bounds and the two-decimal format
        // from the formatter, because their text filter has no range.
        this.tfInjectionVoltage.focusedProperty().addListener(new NumberFieldFormatter(this.tfInjectionVoltage, defaultInjectionVoltage, Mince2018Device.minStep, Mince2018Device.maxLimit, 2));
        // Separation duration
        this.tfSeparationDuration.textProperty().addListener(new DoubleRangeFilter(this.tfSeparationDuration, 0.0, maxDuration));
        this.tfSeparationDuration.focusedProperty().addListener(new NumberFieldFormatter(this.tfSeparationDuration, defaultSeparationDuration));
        // Updating all corresponding values when separation duration changes.
        this.tfSeparationDuration.textProperty().addListener(new SeparationDurationListener(this));
        // When the separation duration loses or gains focus, the baseline limits are recomputed,
        // because the separation duration is the largest allowed baseline end.
        this.tfSeparationDuration.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            this.updateBaselineLimits();
        });
        // Separation voltage
        this.tfSeparationVoltage.textProperty().addListener(new DoubleRangeFilter(this.tfSeparationVoltage));
        // Same bounds and precision as the injection voltage.
        this.tfSeparationVoltage.focusedProperty().addListener(new NumberFieldFormatter(this.tfSeparationVoltage, defaultSeparationVoltage, Mince2018Device.minStep, Mince2018Device.maxLimit, 2));
        // Peak algorithm
        this.tfPeakmethod.textProperty().addListener(new IntRangeFilter(this.tfPeakmethod, minPeakmethod, maxPeakmethod));
        // The hidden peak method field still gets a filter and a default, so a loaded setup value
        // stays within 1–4.
        this.tfPeakmethod.focusedProperty().addListener(new NumberFieldFormatter(this.tfPeakmethod, defaultPeakmethod));
        // Minimal peak distance
        this.tfMinimalDistance.textProperty().addListener(new DoubleRangeFilter(this.tfMinimalDistance, 0.0, Double.MAX_VALUE));
        // Minimal distance may be any non-negative value; leaving the field refreshes the settings
        // notice.
        this.tfMinimalDistance.focusedProperty().addListener(new NumberFieldFormatter(this.tfMinimalDistance, defaultMinimalDistance));
        this.tfMinimalDistance.focusedProperty().addListener((observable, oldValue, newValue) -> {this.updateSettingsInfo();});
        // Switching the shown measurement also counts as a peak-setting change, because
        // readSettings includes the spinner value.
        this.spShownMeasurement.valueProperty().addListener((obs, oldValue, newValue) -> {this.updateSettingsInfo();});
        // Baseline start and end
        this.tfBaselineEnd.textProperty().addListener(new DoubleRangeFilter(this.tfBaselineEnd));
        // The baseline text filters have no range; the range comes from the formatters that
        // updateBaselineLimits creates.
        this.tfBaselineStart.textProperty().addListener(new DoubleRangeFilter(this.tfBaselineStart));
        
        // Creates and attaches both baseline formatters and sets maxBaselineEnd before the default
        // baseline end is written from it below.
        this.updateBaselineLimits();
        
        // On each focus change, start and end are checked against each other and the settings
        // notice is refreshed.
        this.tfBaselineStart.focusedProperty().addListener((observable, oldValue, newValue) -> {this.validateBaseline(); this.updateSettingsInfo();});
        this.tfBaselineEnd.focusedProperty().addListener((observable, oldValue, newValue) -> {this.validateBaseline(); this.updateSettingsInfo();});
        // Peak finding algorithm variables
        this.tfMultiplierPeakalg.textProperty().addListener(new DoubleRangeFilter(this.tfMultiplierPeakalg, 0.0, 10.0));
        // The qualified constant is the same default that is written into the field further down.
        this.tfMultiplierPeakalg.focusedProperty().addListener(new NumberFieldFormatter(this.tfMultiplierPeakalg, MainWindowMinceController.defaultMultiplierPeakalg));
        this.tfMultiplierPeakalg.focusedProperty().addListener((observable, oldValue, newValue) -> {this.updateSettingsInfo();});
        // Hardware test
        this.tfChannelADC.textProperty().addListener(new IntRangeFilter(this.tfChannelADC, minChannelADC, 6));
        this.tfChannelADC.focusedProperty().addListener(new NumberFieldFormatter(this.tfChannelADC, minChannelADC));
        
        // Updating all initial values
        this.tfPeakmethod.setText(Integer.toString(defaultPeakmethod));
        // Setting text fires the text filters attached above, and for the separation duration also
        // its SeparationDurationListener.
        this.tfMultiplierPeakalg.setText(Double.toString(defaultMultiplierPeakalg));
        this.tfMinimalDistance.setText(Double.toString(defaultMinimalDistance));
        this.tfMeasurementPoints.setText(Integer.toString(this.measurementPoints));
        this.tfSeparationDuration.setText(Double.toString(defaultSeparationDuration));
        this.tfSeparationVoltage.setText(Double.toString(defaultSeparationVoltage));
        this.tfInjectionDuration.setText(Double.toString(defaultInjectionDuration));
        this.tfInjectionVoltage.setText(Double.toString(defaultInjectionVoltage));
        this.tfCounter.setText(Integer.toString(defaultCounter));
        this.tfBaselineStart.setText(Double.toString(defaultBaselineStart));
        // maxBaselineEnd already holds the separation limit from the updateBaselineLimits call
        // above.
        this.tfBaselineEnd.setText(Double.toString(this.maxBaselineEnd));
        this.tfFileName.setText(defaultFileName);
        // measurementPointsListener is still null here, so the default separation duration sets
        // the limit, and the field already holds a number for the final range check.
        this.updateMeasurementPoints();
        // The spinner has no value yet, so it is set to the counter; with the default counter this
        // gives the range 1–10 with 10 selected.
        this.updateShownMeasurementSpinner();
        // Collapse submenu
        this.subMenuWidth = this.spSubMenu.getPrefWidth();
        this.collapseSubMenu();
        // Setting up diagram controls
        // Plot data
        if (this.plotData != null)
        {
            // plotData is created in its field initializer, so the charts start out with the
            // values of that spectrum.
            double[] xValues = this.plotData.getFrequencies();
            double[] yValues = this.plotData.getAbsoluteValues();
            // HV Current chart
            this.apHVCurrentChart.getChildren().add(new ZoomableLineChart(xValues, yValues, "Time [s]", "Current [mA]", null));
            // HV Voltage chart
            this.apHVVoltageChart.getChildren().add(new ZoomableLineChart(xValues, yValues, "Time [s]", "Voltage [kV]", null));
            // CCD Data chart
            this.apCCDDataChart.getChildren().add(new ZoomableLineChart(xValues, yValues, "Time [s]", "Voltage [mV]", null));
            // Analyzed data chart
            ZoomableLineChart analyzedChart = new ZoomableLineChart(xValues, yValues, "Time [s]", "Voltage [mV]", null, "raw data");
            // The analyzed chart starts with a "raw data" series and gets a second series named
            // "peaks".
            analyzedChart.addSeries("peaks");
            // clearCharts, addDataPoint and updateAnalyzedChart later take child 0 of each chart
            // pane and cast it to ZoomableLineChart, so each pane must keep that chart as its
            // first child.
            this.apCCDDataAnalyzedChart.getChildren().add(analyzedChart);
        }
        // Peak table
        this.tcPeak.setCellValueFactory(new PropertyValueFactory<>("id"));
        // PropertyValueFactory looks up a timeProperty() method, or failing that a getTime()
        // getter, on each Peak; the same applies to the other columns.
        this.tcTime.setCellValueFactory(new PropertyValueFactory<>("time"));
        this.tcHeight.setCellValueFactory(new PropertyValueFactory<>("height"));
        this.tcArea.setCellValueFactory(new PropertyValueFactory<>("area"));
        // Battery power
        // All battery bars start hidden and the no-battery labels start visible.
        this.lNoBatteryInDevice.setVisible(true);
        // Battery bars start hidden and every "no battery" label starts visible.
        this.lNoBatteryInDevice1.setVisible(true);
        this.lNoBatteryInDevice2.setVisible(true);
        this.lNoBatteryInDevice21.setVisible(true);
        this.pbBattery.setVisible(false);
        this.pbBattery1.setVisible(false);
        this.pbBattery2.setVisible(false);
        this.pbBattery21.setVisible(false);
    }
    
    /**
     * Rebuilds the spinner range as 1 to counter. An empty counter field, which the filter can
     * allow while the user is typing, leaves the spinner unchanged.
     */
    private void updateShownMeasurementSpinner()
    {
        if (this.tfCounter.getText().isEmpty())
        {
            return;
        }
        int counter = Integer.parseInt(this.tfCounter.getText());
        int defaultValue;
        // The current choice is kept when it is below the counter, and otherwise the counter value
        // is used. For example, 3 with a counter of 5 stays 3, while 7 with a counter of 5 becomes
        // 5.
        if (this.spShownMeasurement == null || this.spShownMeasurement.getValue() == null || this.spShownMeasurement.getValue() >= counter)
        {
            defaultValue = counter;
        }
        else
        {
            defaultValue = this.spShownMeasurement.getValue();
        }
        // A new value factory is installed on every call, because the maximum of the existing
        // factory is not changed here.
        SpinnerValueFactory vf = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,counter, defaultValue);
        this.spShownMeasurement.setValueFactory(vf);
        // With only one measurement there is nothing to choose, so the spinner is disabled.
        if (counter <= 1)
        {
            this.spShownMeasurement.setDisable(true);
        }
        else
        {
            this.spShownMeasurement.setDisable(false);
        }
    }

    private void validateBaseline()
    {
        // Nothing is checked while either baseline field is empty.
        if (!this.tfBaselineEnd.getText().isEmpty() && !this.tfBaselineStart.getText().isEmpty())
        {
            // A start at or beyond the end is reset to 0.0; for example, start 4 and end 3 gives
            // start 0.0 and end 3.
            if (Double.parseDouble(this.tfBaselineStart.getText()) >= Double.parseDouble(this.tfBaselineEnd.getText()))
            {
                this.tfBaselineStart.setText(Double.toString(0.0));
                return;
            }
            if (Double.parseDouble(this.tfBaselineEnd.getText()) <= Double.parseDouble(this.tfBaselineStart.getText()))
            {
                this.tfBaselineEnd.setText(Double.toString(this.maxBaselineEnd));
                return;
            }
        }
    }

    /**
     * Replaces the text filter and focus formatter of the measurement points field with ones whose
     * maximum is half the samples of the separation time, then clamps the current text into
     * 1..max.
     */
    final void updateMeasurementPoints()
    {
        int max;
        // On the first call no filter exists yet and the default duration is used; later calls
        // read the separation duration field, which throws NumberFormatException if it is empty.
        if(this.measurementPointsListener != null)
        {
            this.tfMeasurementPoints.textProperty().removeListener(this.measurementPointsListener);
            // Samples over the separation time, halved and truncated by intValue.
            max = (new Double((new Double(Double.parseDouble(this.tfSeparationDuration.getText())*Mince2018Device.pointsPerSecond)/2)).intValue());
        }
        else
        {
            max = (new Double(new Double(defaultSeparationDuration*Mince2018Device.pointsPerSecond)/2)).intValue();
        }
        if(this.measurementPointsFocusListener != null)
        {
            this.tfMeasurementPoints.focusedProperty().removeListener(this.measurementPointsFocusListener);
        }
        this.measurementPointsListener = new IntRangeFilter(this.tfMeasurementPoints, minMeasurementPoints, max);
        this.tfMeasurementPoints.textProperty().addListener(this.measurementPointsListener);
        // The new maximum also becomes the value the focus formatter is given.
        this.measurementPoints = max;
        this.measurementPointsFocusListener = new NumberFieldFormatter(this.tfMeasurementPoints, this.measurementPoints);
        this.tfMeasurementPoints.focusedProperty().addListener(this.measurementPointsFocusListener);
        // The field must hold an integer here; values outside 1..max are replaced by the nearer
        // bound, so 900 with a maximum of 500 becomes 500.
        if(Integer.parseInt(this.tfMeasurementPoints.getText())<minMeasurementPoints)
        {
            this.tfMeasurementPoints.setText(Integer.toString(minMeasurementPoints));
        }
        else if(Integer.parseInt(this.tfMeasurementPoints.getText())> max)
        {
            this.tfMeasurementPoints.setText(Integer.toString(max));
        }
    }
    
    /**
     * Recomputes the baseline limits: the lower bound is the current baseline start (or 0.0 if
     * empty), and the upper bound is the separation duration (or the default of 5 if empty). The
     * formatters are created or re-ranged, maxBaselineEnd is stored, and the end field is clamped.
     */
    private void updateBaselineLimits()
    {
        double min;
        if (!this.tfBaselineStart.getText().isEmpty())
        {
            min = Double.parseDouble(this.tfBaselineStart.getText());
        }
        else
        {
            min = 0.0;
        }
        double max;
        if (!this.tfSeparationDuration.getText().isEmpty())
        {
            max = Double.parseDouble(this.tfSeparationDuration.getText());
        }
        else
        {
            max = defaultSeparationDuration;
        }
        if (this.baselineEndListener != null)
        {
            // The limits are compared as strings against String.valueOf of the new values, so the
            // formatter is re-ranged only when either limit changed.
            if (!this.baselineEndListener.getMaxValue().equals(String.valueOf(max)) || !this.baselineEndListener.getMinValue().equals(String.valueOf(min)))
            {
                this.tfBaselineEnd.textProperty().removeListener((ChangeListener<? super String>) (ChangeListener) this.baselineEndListener);
                this.baselineEndListener.setRange(max, min, max);
            }
        }
        if (this.baselineStartListener != null)
        {
            // Only the upper limit is compared here
            if (!this.baselineStartListener.getMaxValue().equals(String.valueOf(max)))
            {
                // The start formatter always keeps 0 as its lower bound; only its upper bound
                // follows the separation duration.
                this.baselineStartListener.setRange(0, 0, max);
            }
        }
        // setSetup and validateBaseline read this value to clamp or reset the baseline end.
        this.maxBaselineEnd = max;
        if(this.baselineEndListener == null)
        {
            // Created only on the first call; later calls adjust the existing formatters instead
            // of stacking new ones.
            this.baselineEndListener = new NumberFieldFormatter(this.tfBaselineEnd, max, min, max);
            this.tfBaselineEnd.focusedProperty().addListener(this.baselineEndListener);
        }
        if(this.baselineStartListener == null)
        {
            this.baselineStartListener = new NumberFieldFormatter(this.tfBaselineStart, 0.0, 0.0, max);
            this.tfBaselineStart.focusedProperty().addListener(this.baselineStartListener);
        }
        // An end outside [start, separation duration] is set to the upper limit; for example, a
        // separation of 4 with an end of 6 gives 4.0.
        if(!this.tfBaselineEnd.getText().isEmpty() && (Double.parseDouble(this.tfBaselineEnd.getText())<min || Double.parseDouble(this.tfBaselineEnd.getText())>max))
        {
            this.tfBaselineEnd.setText(Double.toString(max));
        }
        if(!this.tfBaselineStart.getText().isEmpty() && (Double.parseDouble(this.tfBaselineStart.getText())<min || Double.parseDouble(this.tfBaselineStart.getText())>max))
        {
            this.tfBaselineStart.setText(Double.toString(min));
        }
    }
    
    /**
     * Sets the width of the submenu to the minimum possible value.
     */
    private void collapseSubMenu()
    {
        // Pinning both the minimum and maximum width to 0 removes the area from the layout.
        // toggleSubMenu reads a width of 0 as collapsed.
        this.spSubMenu.setMaxWidth(0.0);
        this.spSubMenu.setMinWidth(0.0);
    }
    
    /**
     * This method sets the main window instance and the device tester instance
     * @param mainWindowMince instance of the main window. Must be a MinceMeasurementFrame.
     */
    public final void setMainWindow(MinceMeasurementFrame mainWindowMince)
    {
        // Stored first, because setSetup below calls calculatePeaks on the main window.
        this.mainWindow = mainWindowMince;
        
        // Showing data in main menu
        this.setDirectoryLabel(mainWindowMince.getSaveDirectory());
        mainWindowMince.showDeviceInfo();
        if(mainWindowMince.getSetup()!=null)
        {
            // A setup already held by the main window is copied into the fields, and its data sets
            // into the charts.
            this.setSetup(mainWindowMince.getSetup());
        }
        
        // If device is in debug mode the hardware test should be enabled
        if(mainWindowMince.isDeviceDebugMode() == true)
        {
            // The hardware test tab that initialize removed is only shown again for debug devices.
            this.tpRoot.getTabs().add(this.tabHardwareTest);
        }
        
        // If device is not in debug mode all calibration features are disabled.
        if(mainWindowMince.isDeviceDebugMode() == false)
        {
            // Outside debug mode the calibration buttons are hidden.
            this.bCallUpCalibration.setVisible(false);
            this.bTeachinCalibration.setVisible(false);
        }
        
        // Initializing the DeviceTesterFx
        // Creating Instance of DeviceTester and showing DeviceID
        this.hardwareTester = new DeviceTesterFx(this.mainWindow.getAnalysisSource(), this.mainWindow.getDevice(), this.mainWindow.getAppController().getDeviceNames());
        // The device tester is rebuilt from the main window's analysis source, device and device
        // names, and writes the device id into the tester label.
        this.hardwareTester.showDeviceId(this.lDeviceIDHardwareTester);
        
        // Creating Instance of Data Selection Panel in Tester
        this.apOutputHardwareTest.getChildren().clear();
        // The output pane was cleared just above, so calling setMainWindow again still leaves only
        // one panel.
        this.selectionPanel = new DataOutputPanel(this.hardwareTester);
        // Anchoring both sides stretches the panel across the full width of the pane.
        AnchorPane.setLeftAnchor(this.selectionPanel, 0.0);
        AnchorPane.setRightAnchor(this.selectionPanel, 0.0);
        this.apOutputHardwareTest.getChildren().add(this.selectionPanel);
    }
    
    /**
     * This method will hide all submenus.
     */
    private void hideSubMenus()
    {
        // All four panes are hidden, but the submenu width is not changed here.
        for (int i = 0; i < this.subMenus.size(); i++)
        {
           this.subMenus.get(i).setVisible(false);
        }
        for (int i = 0; i < this.menuButtons.size(); i++)
        {
           this.menuButtons.get(i).setSelected(false);
        }
    }
    
    /**
     * This method will ensure that only one Submenu is opened at any time and
     * open the corresponding one. If Event is null it will close all submenus.
     * @param event MouseEvent for the Toggle Button which is associated to the
     * corresponding Submenu.
     */
    private void toggleSubMenu(MouseEvent event)
    {
        // Handlers pass their own MouseEvent, so the source is always one of the menu toggle
        // buttons; a null event selects nothing and closes everything.
        if(event != null)
        {
            this.selectedMenuButton = (ToggleButton) event.getSource();
        }
        else
        {
            this.selectedMenuButton = null;
        }
        
        // Deselect all buttons except the selected one.
        for (int i = 0; i < this.menuButtons.size(); i++)
        {
            // Buttons are compared by identity; every other selected button is deselected, which
            // keeps at most one menu button active.
            if (this.selectedMenuButton != this.menuButtons.get(i))
            {
                if (this.menuButtons.get(i).isSelected())
                {
                    this.menuButtons.get(i).setSelected(false);
                }
            }
        }
        // Show the correct submenu
        AnchorPane selectedSubMenu = null;
        // For each pane, it is shown only if its matching button is the selected one; every pane
        // that is not selectedSubMenu is hidden in the same pass.
        for (int i = 0; i < this.subMenus.size(); i++)
        {
            if ((this.subMenus.get(i) == this.apSeparationConditionSubMenu) && (this.selectedMenuButton == this.bSeparationConditions))
            {
                this.subMenus.get(i).setVisible(true);
                selectedSubMenu = this.subMenus.get(i);
            }
            else if ((this.subMenus.get(i) == this.apSavingOptionSubMenu) && (this.selectedMenuButton == this.bSavingOptions))
            {
                this.subMenus.get(i).setVisible(true);
                selectedSubMenu = this.subMenus.get(i);
            }
            else if ((this.subMenus.get(i) == this.apFileLoadSubMenu) && (this.selectedMenuButton == this.bFileLoadOptions))
            {
                this.subMenus.get(i).setVisible(true);
                selectedSubMenu = this.subMenus.get(i);
            }
            else if ((this.subMenus.get(i) == this.apPeakanalyzingSettingsSubMenu) && (this.selectedMenuButton == this.bPeakanalyzingSettings))
            {
                this.subMenus.get(i).setVisible(true);
                selectedSubMenu = this.subMenus.get(i);
            }
            if (this.subMenus.get(i) != selectedSubMenu)
            {
                this.subMenus.get(i).setVisible(false);
            }
        }
        
        // If no menu should be opened collapse submenu.
        if (selectedSubMenu == null)
        {
            this.collapseSubMenu();
            return;
        }
        
        // The area is widened only when it is collapsed; switching between submenus keeps the
        // current width.
        if (this.spSubMenu.getWidth() == 0.0)
        {
            this.spSubMenu.setMaxWidth(subMenuWidth);
            this.spSubMenu.setMinWidth(subMenuWidth);
        }
    }
    
    /**
     * This method will set the directory label.
     * @param saveLocation String to be set as saving directory.
     */
     public final void setDirectoryLabel(String saveLocation)
     {
        // Exceptions from setting the label are printed and not passed on to the caller.
        try
        {
            this.lDirectory.setText(saveLocation);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
     }
    
    /**
     * This method will return a measurement setup that contains all values in
     * this GUI.
     * @return a measurement setup with all data in fields.
     */
    public final MeasurementSetup6 getSetup()
    {
        // Always builds a new setup; collectSetup with a non-null argument fills an existing one
        // instead.
        return this.collectSetup(null);
    }
    
    private MeasurementSetup6 collectSetup (MeasurementSetup6 existing)
    {
        MeasurementSetup6 setup;
        if (existing == null) 
        {
            // Needs mainWindow to be set, because the new setup is created for the main window's
            // device.
            setup = new MeasurementSetup6(this.mainWindow.getDevice());
        }
        else 
        {
            setup = existing;
        }
        // Any empty numeric field throws NumberFormatException from its parse call below, so the
        // setup is only complete when every field holds a number.
        setup.setName(this.tfFileName.getText());
        setup.setAnionType(this.rbAnion.isSelected());
        setup.setInjectionVoltage(Double.parseDouble(this.tfInjectionVoltage.getText()));
        setup.setInjectionDuration(Double.parseDouble(this.tfInjectionDuration.getText()));
        setup.setSeparationVoltage(Double.parseDouble(this.tfSeparationVoltage.getText()));
        setup.setSeparationDuration(Double.parseDouble(this.tfSeparationDuration.getText()));
        setup.setCounter(Integer.parseInt(this.tfCounter.getText()));
        setup.setChipComment(this.taChipComment.getText());
        setup.setBackgroundComment(this.taBackgroundbufferComment.getText());
        setup.setPeakMethod(Integer.parseInt(this.tfPeakmethod.getText()));
        setup.setMeasurementPoints(Integer.parseInt(this.tfMeasurementPoints.getText()));
        setup.setMinimalDistance(Double.parseDouble(this.tfMinimalDistance.getText()));
        setup.setStandardDeviationMultiplier(Double.parseDouble(this.tfMultiplierPeakalg.getText()));
        setup.setBaselineStartPoint(Double.parseDouble(this.tfBaselineStart.getText()));
        setup.setBaselineEndPoint(Double.parseDouble(this.tfBaselineEnd.getText()));
        // A null spinner value would throw NullPointerException here.
        setup.setShownMeasurement(this.spShownMeasurement.getValue().intValue());
        
        return setup;
    }
    
    /**
     * This method will set the GUI values to the values from a measurement setup.
     * @param setup is a measurement setup and will be used to set the GUI.
     */
    public final void setSetup(MeasurementSetup6 setup)
    {
        // An empty name keeps the current file name field text.
        if (!setup.getName2().equals(""))
        {
            this.tfFileName.setText(setup.getName2());
        }
        // Selecting one radio button is enough; they are expected to share a toggle group.
        if (setup.getAnionType())
        {
            this.rbAnion.setSelected(true);
        }
        else
        {
            this.rbCation.setSelected(true);
        }
        // Voltages are rounded to 2 digits and durations to 3 digits before being written.
        this.tfInjectionVoltage.setText(Double.toString(MathDspUtils.roundToDigits(setup.getInjectionVoltage(),2)));
        this.tfInjectionDuration.setText(Double.toString(MathDspUtils.roundToDigits(setup.getInjectionDuration(),3)));
        this.tfSeparationVoltage.setText(Double.toString(MathDspUtils.roundToDigits(setup.getSeparationVoltage(),2)));
        this.tfSeparationDuration.setText(Double.toString(MathDspUtils.roundToDigits(setup.getSeparationDuration(),3)));
        // Writing the counter fires its text filter; the spinner range is rebuilt further down.
        this.tfCounter.setText(Integer.toString(setup.getCounter()));
        this.taChipComment.setText(setup.getChipComment());
        this.taBackgroundbufferComment.setText(setup.getBackgroundComment());
        this.tfPeakmethod.setText(Integer.toString(setup.getPeakMethod()));
        this.tfMeasurementPoints.setText(Integer.toString(setup.getMeasurementPoints()));
        this.tfMinimalDistance.setText(Double.toString(setup.getMinimalDistance()));
        this.tfMultiplierPeakalg.setText(Double.toString(setup.getStandardDeviationMultiplier()));
        // This runs after the separation duration is written, so maxBaselineEnd and the formatters
        // follow the loaded duration before the baseline values are written.
        this.updateBaselineLimits();
        this.tfBaselineStart.setText(Double.toString(setup.getBaselineStartPoint()));
        // A stored end larger than the loaded separation duration is clamped; for example, a
        // duration of 4 with a stored end of 6 writes 4.0.
        if(setup.getBaselineEndPoint() > this.maxBaselineEnd)
        {
            this.tfBaselineEnd.setText(Double.toString(this.maxBaselineEnd));
        }
        else
        {
            this.tfBaselineEnd.setText(Double.toString(setup.getBaselineEndPoint()));
        }
        // updateShownMeasurementSpinner first rebuilds the factory for the new counter, and the
        // stored value is then set on that factory, which keeps it within 1 to counter.
        this.updateShownMeasurementSpinner();
        this.spShownMeasurement.getValueFactory().setValue(setup.getShownMeasurement());
        
        // Updating current projects graphs etc with values from setup.
        if(setup.getDataSets().size() > 0)
        {
            // Every non-peak matrix of every data set is replayed row by row into the three
            // charts.
            for(int dataSet = 0; dataSet < setup.getDataSets().size();dataSet++)
            {
                for(int mat = 0; mat < setup.getDataSet(dataSet).getMatrices().size(); mat++)
                {
                    // Peak matrices are not plotted as raw data
                    if(setup.getDataSet(dataSet).getMatrices().get(mat).getLabels().length > 0 && setup.getDataSet(dataSet).getMatrices().get(mat).getLabels()[0].equals("Peak"))
                    {
                        continue;
                    }
                    // Starting at -Double.MAX_VALUE means the first row can never count as a jump.
                    double oldTimeValue = -Double.MAX_VALUE;
                    boolean newSignal;
                    // The first measurement is number 1, and its rows are added without starting a
                    // new series.
                    int runningMeasurementNumber = 1;
                    for(int row = 0; row < setup.getDataSet(dataSet).getMatrices().get(mat).getRowCount(); row++)
                    {
                        double[] values = setup.getDataSet(dataSet).getMatrices().get(mat).getRow(row);
                        // A jump from positive back to negative time starts a new measurement
                        if(oldTimeValue > 0.0 && values[0] < 0.0)
                        {
                            // For example, times -1, 0.5, 2, -1 start a new signal at the fourth
                            // row, which becomes measurement 2.
                            newSignal = true;
                            runningMeasurementNumber++;
                        }
                        else
                        {
                            newSignal = false;
                        }
                        oldTimeValue = values[0];
                        // The row columns map as follows: 0 is time, 3 is the current, 2 is the kV
                        // voltage and 1 is the mV voltage. Each point is queued through runLater
                        // by addDataPoint.
                        this.addDataPoint(values[0], values[3], values[2], values[1], newSignal, runningMeasurementNumber);
                    }
                }
            }
        }
        // Peaks are recalculated after loading, so this method needs mainWindow to be set.
        this.mainWindow.calculatePeaks();
    }
    
    /**
     * This method will set the software and device version label.
     * @param labels is a String[] with Java software version at [0], device version at [1] and micro ware version at [2].
     */
    public final void setVersionLabels(String[] labels)
    {
        // This method sets the Current version labels with the right values.
        this.lSoftwareVersion.setText(labels[0]);
        // The array needs at least three entries, or an ArrayIndexOutOfBoundsException is thrown.
        this.lConnectedDevice.setText(labels[1]);
        this.lArmware.setText(labels[2]);
    }
    
    private void updateStartStopText()
    {
        // The caption follows the selected state at the time the task runs, not when it was
        // queued.
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                if (MainWindowMinceController.this.tbStartStop.isSelected())
                {
                    MainWindowMinceController.this.tbStartStop.setText(stopLabel);
                }
                else
                {
                    MainWindowMinceController.this.tbStartStop.setText(startLabel);
                }
            }
        });
    }
    
    public final ToggleButton getStartStopButton()
    {
        return this.tbStartStop;
    }
    
    public final void setProgress(final double value)
    {
        // Queued through runLater, so any thread may report progress.
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                MainWindowMinceController.this.pbMainMenu.setProgress(value);
            }     
        });
    }
    
    public final ProgressBar getProgressBar()
    {
        return this.pbMainMenu;
    }
    
    public final void setProgressLabel(final String info)
    {
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                // The menu column's minimum width only grows, so a longer progress text does not
                // shift the layout back when it gets shorter again.
                double widthStart = MainWindowMinceController.this.vBoxMainMenu.getWidth();
                MainWindowMinceController.this.lProgressMainMenu.setText(info);
                double widthEnd;
                if((widthEnd = MainWindowMinceController.this.vBoxMainMenu.getWidth()) > widthStart)
                {
                    MainWindowMinceController.this.vBoxMainMenu.setMinWidth(widthEnd);
                }
            }
        });
    }
    
    public final Label getProgressLabel()
    {
        return this.lProgressMainMenu;
    }
    
    public final void setLoadEnabled(boolean enable)
    {
        // Both load buttons are enabled or disabled together.
        this.bLoadFiles.setDisable(!enable);
        this.bLoadDataFromDevice.setDisable(!enable);
    }
    
    public final void onMeasurementFinished(boolean isSelected)
    {
        // Deselects the toggle before updating the caption, so the button shows the start label
        // again.
        this.tbStartStop.setSelected(false);
        this.updateStartStopText();
    }
    
    /**
     * This method will clear the data of all charts.
     */
    public final void clearCharts()
    {
        // Each chart pane's first child is cast to ZoomableLineChart, as added in initialize. The
        // analyzed chart and the peak table are cleared inside the same queued task.
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                ((ZoomableLineChart) (MainWindowMinceController.this.apHVCurrentChart.getChildren().get(0))).clearSeries();
                ((ZoomableLineChart) (MainWindowMinceController.this.apHVVoltageChart.getChildren().get(0))).clearSeries();
                ((ZoomableLineChart) (MainWindowMinceController.this.apCCDDataChart.getChildren().get(0))).clearSeries();
                // Clearing analyzed chart
                MainWindowMinceController.this.updateAnalyzedChart();
                // Clearing peak table
                MainWindowMinceController.this.tvPeaks.getItems().clear();
            }
        });
    }
    
    /**
     * This method will add a Data point to the plots.
     * @param timeInSec is the time for this data point
     * @param currentInnA is the current value
     * @param voltageInkV is the Voltage for the HV plot
     * @param voltageInmV is the Voltage for the CCD data plot
     * @param newSignal sets if this data point is part of a new signal
     * @param subMeasurement is the number of the measurement this data point belongs to
     */
    public final void addDataPoint(final double timeInSec, final double currentInnA, final double voltageInkV, final double voltageInmV, final boolean newSignal, final int subMeasurement)
    {
        // Every call queues one task that adds the point to the last series of all three charts.
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                // When measurement 2 starts, a series named "nothing" is added before "measurement
                // 2", so each chart's series go: the series from earlier points, "nothing",
                // "measurement 2", "measurement 3" and so on.
                if(subMeasurement == 2 && newSignal)
                {
                    ((ZoomableLineChart) (MainWindowMinceController.this.apHVCurrentChart.getChildren().get(0))).addSeries("nothing");
                    ((ZoomableLineChart) (MainWindowMinceController.this.apHVVoltageChart.getChildren().get(0))).addSeries("nothing");
                    ((ZoomableLineChart) (MainWindowMinceController.this.apCCDDataChart.getChildren().get(0))).addSeries("nothing");
                }
                // A new signal adds a series named after its sub-measurement. Points without a new
                // signal, including all of measurement 1, go to whatever series is currently last.
                if(newSignal == true)
                {
                    ((ZoomableLineChart) (MainWindowMinceController.this.apHVCurrentChart.getChildren().get(0))).addSeries("measurement "+subMeasurement);
                    ((ZoomableLineChart) (MainWindowMinceController.this.apHVVoltageChart.getChildren().get(0))).addSeries("measurement "+subMeasurement);
                    ((ZoomableLineChart) (MainWindowMinceController.this.apCCDDataChart.getChildren().get(0))).addSeries("measurement "+subMeasurement);
                }
                ((ZoomableLineChart) (MainWindowMinceController.this.apHVCurrentChart.getChildren().get(0))).addPointToLastSeries(timeInSec, currentInnA, true);
                ((ZoomableLineChart) (MainWindowMinceController.this.apHVVoltageChart.getChildren().get(0))).addPointToLastSeries(timeInSec, voltageInkV, true);
                ((ZoomableLineChart) (MainWindowMinceController.this.apCCDDataChart.getChildren().get(0))).addPointToLastSeries(timeInSec, voltageInmV, true);
            }
        });
    }
    
    /**
     * Removes the analyzed chart's series data and every marker recorded in the marker fields,
     * then empties the peak marker list so the next call does not remove them again.
     */
    final void updateAnalyzedChart()
    {
        ((ZoomableLineChart)this.apCCDDataAnalyzedChart.getChildren().get(0)).clearSeriesData();
        if(this.peakMarker != null)
        {
            ((ZoomableLineChart) (this.apCCDDataAnalyzedChart.getChildren().get(0))).removeLineMarker(this.peakMarker);
        }
        if(this.baselineStartMarker != null)
        {
            ((ZoomableLineChart) (this.apCCDDataAnalyzedChart.getChildren().get(0))).removeHorizontalMarker(this.baselineStartMarker);
        }
        if(this.baselineEndMarker != null)
        {
            ((ZoomableLineChart) (this.apCCDDataAnalyzedChart.getChildren().get(0))).removeHorizontalMarker(this.baselineEndMarker);
        }
        for(int i = 0; i < this.peakMarkers.size(); i++)
        {
            ((ZoomableLineChart) (this.apCCDDataAnalyzedChart.getChildren().get(0))).removeRangeMarker(this.peakMarkers.get(i));
        }
        this.peakMarkers.clear();
    }
    
    public final void setStartStopEnabled(boolean enable)
    {
        // setLidState also sets the disabled state of this button, so the later of the two calls
        // decides.
        this.tbStartStop.setDisable(!enable);
    }
    
    /**
     * 0 shows green and enables the start button; 1 shows red and any other value grey, and both
     * disable it.
     */
    public final void setLidState(final int closed)
    {
        FxGui.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
                boolean startButtonDisable = true;
                if(closed == 0)
                {
                    MainWindowMinceController.this.cLidClosed.setFill(Color.GREEN);
                    startButtonDisable = false;
                }
                else if(closed == 1)
                {
                    MainWindowMinceController.this.cLidClosed.setFill(Color.RED);
                }
                else
                {
                    MainWindowMinceController.this.cLidClosed.setFill(Color.GREY);
                }
                MainWindowMinceController.this.tbStartStop.setDisable(startButtonDisable);
            }
        });
    }

    private void snapshotSettings()
    {
        // The stored snapshot matches the current fields, so the following updateSettingsInfo
        // clears the notice.
        this.lastSettings = this.readSettings();
        this.updateSettingsInfo();
    }
    
    private void updateSettingsInfo()
    {
        // Compares each value read now with the snapshot; the first difference sets the notice.
        // For example, changing the minimal distance from 1.0 to 1.5 after a run shows it. This
        // relies on readSettings being able to parse every field.
        boolean changed = false;
        if(this.lastSettings != null)
        {
            double[] settings = this.readSettings();
            for (int i = 0; i < this.lastSettings.length; i++)
            {
                if (this.lastSettings[i] != settings[i])
                {
                    changed = true;
                    break;
                }
            }
            
        }
        if (changed == true)
        {
            this.lAnalyzedDataChartInfo.setText("Peakfinder settings have been changed.");
        }
        else
        {
            this.lAnalyzedDataChartInfo.setText("");
        }
    }
    
}
