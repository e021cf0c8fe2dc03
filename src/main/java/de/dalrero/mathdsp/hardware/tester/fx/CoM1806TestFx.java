/*
 * Drives a JavaFX test screen for one device model: FXMLLoader injects the buttons and calls
 * initialize, and attachTester must then bind the tester and device before any button is used.
 * Each button builds a dialog and keeps its controls in fields; the handler and listener objects
 * given those controls call back into the package-private command methods. A command method reads
 * those fields, packs an int array, wraps it with a device command builder and sends it through
 * the tester. Get commands first clear the matching reply buffer or flag on the device, poll it in
 * 10 ms steps (mostly 100 polls, about one second), then check the reply and copy it into the
 * controls. Because command methods read fields that a dialog creates, a dialog must be opened
 * before its commands run, and fields shared by two dialogs (registerInput, dataInput,
 * controllerBoxes) point at whichever dialog was opened last.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.hardware.battery.PwmTestPanel;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.fx.HexByteField;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

@SuppressWarnings("All")
public class CoM1806TestFx extends Pane implements Initializable {

    /**
     * Resolved once per instance from the class path next to testerSW and passed to every dialog
     * and alert so they share one style sheet; if the resource is absent, getResource returns null
     * and construction fails with a NullPointerException.
     */
    String cssUrl = testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();

    /**
     * Replaced on each attachTester call, so the output area always shows a panel built for the
     * current tester.
     */
    private DataOutputPanel selectionPanel;

    //Test RS232 and RS485 interface data
    private CheckBox rx1Box;
    /**
     * The four RS232/RS485 pin boxes are packed into two-bit masks by rs232Rs485Command: Rx1 or
     * Tx1 adds 1, Rx2 or Tx2 adds 2, so both selected gives 3; replies are unpacked with the same
     * bits.
     */
    private CheckBox rx2Box;
    private CheckBox tx1Box;
    private CheckBox tx2Box;

    //Test GPIO Slow Mode
    CheckBox[] ioDirectionBoxes;
    /**
     * Three parallel arrays of 24 boxes built by bGPIOSlowOnMouseClicked, where box i stands for
     * bit i of the device's GPIO word for direction, output state and input state respectively;
     * they are package-private so the invert, all, set and get handlers can reach them.
     */
    CheckBox[] outputStateBoxes;
    CheckBox[] inputStateBoxes;

    //Test RS232 and RS485 bank
    private ComboBox<String> rs232BankBox;

    //Test PDIO bank
    private ComboBox<String> bankBox;
    //Test RS232 and RS485 Settings
    private ComboBox<String> rs232FunctionBox;
    /**
     * The RS232/RS485 combo boxes hold display strings; the selected string is turned into a
     * protocol value through the matching *Codes map, so each item must have a key there or the
     * lookup returns null and unboxing throws.
     */
    private ComboBox<String> rs232ModeSelectBox;
    private ComboBox<String> rs232UartBox;
    private ComboBox<String> rs232SinkBox;
    private ComboBox<String> interfaceDataBox;
    //Test RS485 Settings
    private ComboBox<String> rs485UartBox;
    /**
     * Decides whether a settings command carries a baud rate (code 0) or a parity byte
     * (uartParityMode), and through updateRs232Rs485Enabled which of the two input controls is
     * usable.
     */
    private ComboBox<String> rs485BaudModeBox;
    private ComboBox<String> rs485ParityBox;
    //Test Steppermotor
    private ComboBox<String> stepperSettingBox;

    //Test PDIO IO Settings
    private ComboBox<String> ioNumberBox;
    //Test master interface
    ComboBox<String> masterFunctionBox;

    //Test Steppermotor register access
    private ComboBox<Integer> stepperMotorBox;

    //Test Analog Inputs
    private ComboBox<Integer> analogInputBox;

    //Test low side switches
    private ComboBox<Integer> lowSideSwitchBox;
    /**
     * Backing list of stepperMotorBox, rebuilt from the controller bitmask in each stepper reply;
     * it holds controller numbers starting at 1, and the box's selected index is used as the slot
     * of that controller in the reply data.
     */
    private ObservableList<Integer> selectedControllers;
    /**
     * Items 1 to 4 for the analog input box; the selected number is sent as the input byte of the
     * voltage request.
     */
    private ObservableList<Integer> analogInputItems;

    //Test PDIO PDIO Function Settings
    private ComboBox<String> pdioIoFunctionBox;
    private ComboBox<String> pdioSinkBox;
    private ComboBox<String> pdioInterfaceBox;
    /**
     * Package-private because the PDIO listener objects need it; its SPI or UART choice drives
     * updatePdioEnabled and the interface byte of pdioInterfaceCommand.
     */
    ComboBox<String> interfaceSettingBox;
    ComboBox<String> spiOptionsBox;
    ComboBox<String> spiPolarityBox;
    ComboBox<String> uartOptionsBox;
    ComboBox<String> uartParityBox;

    //Test PDIO settings
    private Map<String, Integer> ioFunctionCodes;
    /**
     * Name-to-code maps turn a combo box's display string into the byte that is sent; each is
     * rebuilt, together with its name map and item list, every time its dialog is opened.
     */
    private Map<String, Integer> sinkCodes;
    private Map<String, Integer> interfaceCodes;
    private Map<String, Integer> interfaceSettingCodes;
    private Map<String, Integer> spiOptionCodes;
    private Map<String, Integer> spiPolarityCodes;
    private Map<String, Integer> uartOptionCodes;
    private Map<String, Integer> uartParityCodes;
    private Map<String, Integer> rs232FunctionCodes;
    private Map<String, Integer> bankCodes;
    private Map<String, Integer> rs232ModeCodes;
    private Map<String, Integer> rs232UartCodes;
    private Map<String, Integer> rs232SinkCodes;
    private Map<String, Integer> interfaceDataCodes;
    //variables for Test RS485 Settings
    private Map<String, Integer> rs485UartCodes;
    private Map<String, Integer> rs485BaudModeCodes;
    private Map<String, Integer> rs485ParityCodes;

    /**
     * Read by stepperMotorCommand for op 0, which looks up the code for stepperSettingBox's
     * current value.
     */
    private Map<String, Integer> stepperSettingCodes;
    Map<String, Integer> masterFunctionCodes;
    /**
     * Code-to-name maps turn a reply byte back into the display string to select in a combo box; a
     * code missing from the map yields null and setValue(null) clears the box's value.
     */
    private Map<Integer, String> ioFunctionNames;
    private Map<Integer, String> sinkNames;
    private Map<Integer, String> interfaceNames;
    private Map<Integer, String> interfaceSettingNames;
    private Map<Integer, String> spiOptionNames;
    private Map<Integer, String> spiPolarityNames;
    private Map<Integer, String> uartOptionNames;
    private Map<Integer, String> uartParityNames;
    private Map<Integer, String> rs232FunctionNames;
    private Map<Integer, String> rs232BankNames;
    private Map<Integer, String> rs232ModeNames;
    private Map<Integer, String> rs232UartNames;
    private Map<Integer, String> rs232SinkNames;
    private Map<Integer, String> interfaceDataNames;
    //variables for Test RS485 Settings
    private Map<Integer, String> rs485UartNames;
    private Map<Integer, String> rs485SettingNames;
    private Map<Integer, String> rs485ParityNames;

    private Map<Integer, String> stepperSettingNames;
    /**
     * Maps an opcode, or a register code from a config reply, to the status text shown after a
     * stepper reply; a null lookup leaves the label empty. It is replaced by an empty map each
     * time the register dialog opens.
     */
    private Map<Integer, String> stepperInfoNames;

    //Test register access
    private Map<Integer, CheckBox> bit32Boxes;
    /**
     * Bit-indexed boxes for the 32-, 24- and 16-bit config registers: the key is the bit number,
     * so bit 0 of the decoded value selects the box under key 0.
     */
    private Map<Integer, CheckBox> config32Boxes;
    private Map<Integer, CheckBox> config24Boxes;
    private Map<Integer, CheckBox> config16Boxes;

    /**
     * Eight PDIO IO boxes, created once in initialize and re-added to each new PDIO dialog, so
     * their selection persists across dialog openings; box i is bit i of the IO register mask.
     */
    private ArrayList<CheckBox> ioBoxes;
    /**
     * One box per stepper controller, replaced by whichever stepper dialog opened last; box i adds
     * 1 << i to the controller mask, so controllers 1 and 3 give 5.
     */
    private ArrayList<CheckBox> controllerBoxes;
    /**
     * Five homing flags sent in list order as one byte each (1 selected, 0 not), so their order
     * fixes the byte order of the homing command.
     */
    private ArrayList<CheckBox> homingBoxes;
    private ArrayList<CheckBox> config32FlagBoxes;
    private ArrayList<CheckBox> config24FlagBoxes;
    private ArrayList<CheckBox> config16FlagBoxes;
    private ArrayList<CheckBox> register14Boxes;
    private ArrayList<CheckBox> register32Boxes;

    /**
     * Hex byte input shared by the PDIO dialog and the stepper register dialog: each dialog
     * assigns a new field here, so commands of the dialog opened earlier act on the later dialog's
     * field.
     */
    private HexByteField registerInput;
    /**
     * Shared in the same way by the RS232/RS485 dialog and the stepper register dialog; it holds
     * UART payload bytes in one and the four register data bytes in the other.
     */
    private HexByteField dataInput;
    /**
     * Data entry of the master pass-through dialog, package-private for its send handler.
     */
    HexByteField masterDataInput;

    /**
     * Baud rate text parsed with Integer.parseInt and sent as four big-endian bytes when the RS485
     * setting is the baud rate.
     */
    private TextField rs485BaudRateField;
    /**
     * Parsed as a 32-bit int for the stepper value command and overwritten with the decoded value
     * from a value reply.
     */
    private TextField pwmValueField;
    private TextField paramField1;
    private TextField paramField2;
    private TextField paramField3;
    private TextField paramField4;
    private TextField paramField5;
    private TextField paramField6;
    private TextField paramField7;
    private TextField paramField8;
    private TextField paramField9;
    private TextField paramField10;
    private TextField paramField11;
    private TextField paramField12;
    private TextField paramField13;
    private TextField paramField14;
    /**
     * Show the per-controller counter (one byte) and time (three bytes) decoded from stepper
     * replies.
     */
    private TextField stepperCounterField;
    private TextField stepperTimeField;

    /**
     * NTC parameter fields whose text is parsed as a double and sent as a 32-bit float; replies
     * are written back with Double.toString.
     */
    private TextField ntcBetaField;
    private TextField ntcRnField;
    private TextField ntcTnField;
    private TextField ntcTempField;
    private TextField voltageField;

    private TextField uartBaudRateField;
    private TextField spiSclkRateField;


    //Test Steppermotor
    private RadioButton motor1Button;
    //Test NTC measurement
    private RadioButton ntc1Button;
    /**
     * Both NTC buttons share one ToggleGroup; ntcCommand sends 1 when NTC 1 is selected and 2
     * otherwise, and a reply reselects them from its NTC byte.
     */
    private RadioButton ntc2Button;

    //low side switches variables
    private RadioButton lowSideOnButton;
    /**
     * Kept alongside the On button so a get reply can select one and clear the other explicitly.
     */
    private RadioButton lowSideOffButton;

    //Settings for the steppermotor
    private Label stepperStatusLabel;
    /**
     * Cleared before each stepper get and then filled with the motor number from reply byte 2.
     */
    private Label motorLabel;

    //Test PDIO interface data
    private Button interfaceGetButton;

    /**
     * Set by attachTester; all commands go out through it and replies are read from its device, so
     * it must be set before any handler runs.
     */
    DeviceTesterFx tester;

    /**
     * Protocol constants used in comparisons and maps; interface codes 2, 3 and 4 name I2C, SPI
     * and UART in both the PDIO interface and interface settings maps.
     */
    private static int i2cInterface = 2;
    private static int spiInterface = 3;
    private static int modeZero = 0;
    private static int spiPolarityOption = 1;
    private static int uartInterface = 4;
    private static int noneValue = 0;
    private static int uartParityMode = 1;
    private static int zeroSetting = 0;
    /**
     * Get opcodes are the matching set opcode plus 128, e.g. sinkOpcode 1 and getSinkOpcode 129,
     * interfaceDataOpcode 2 and getInterfaceDataOpcode 130; rs232Rs485Command relies on this
     * pairing when it picks the get opcode for a function.
     */
    private static  int getIoFunctionOpcode = 128;
    private static int sinkOpcode = 1;
    private static int getSinkOpcode = 129;
    private static int interfaceDataOpcode = 2;
    private static int getInterfaceDataOpcode = 130;
    private static int  ioFunctionZero = 0;
    private static int outputRegisterValue = 1;
    private static int settingsOpcode = 3;
    private static int getSettingsOpcode = 131;
    /**
     * NTC opcodes follow the same plus-128 pairing (beta 0/128, Rn 1/129, Tn 2/130); 131 has no
     * set form and any reply opcode not matched for beta, Rn or Tn is shown as the temperature.
     */
    static int ntcBetaOpcode = 0;
    static int getNtcBetaOpcode = 128;
    static int ntcRnOpcode = 1;
    static int getNtcRnOpcode = 129;
    static int ntcTnOpcode = 2;
    static int getNtcTnOpcode = 130;
    static int getNtcTempOpcode = 131;
    /**
     * The only opcode analogVoltageCommand handles, and also the opcode a voltage reply must carry
     * in its first byte.
     */
    static int getVoltageOpcode = 128;
    static int voltageZero = 0;
    static int getNtcOpcodeAlt = 128;
    /**
     * Stepper opcodes: 0, 1 and 2 build set commands with setting, value or homing data; the
     * 128-plus values and 132 to 135 are get requests that make stepperMotorCommand wait for
     * buffer 198.
     */
    private static int stepperZeroOpcode = 0;
    private static int getStepperSettingsOpcode = 128;
    private static int stepperValueOpcode = 1;
    private static int getStepperValueOpcode = 129;
    static int stepperHomingOpcode = 2;
    private static int stepperThreeOpcode = 3;
    private static int getStepperConfigOpcode = 131;
    /**
     * Register codes 1 to 14 select a 4-byte value shown in paramField1 to paramField14; 15, 16
     * and 17 select the 32-, 24- and 16-bit config registers.
     */
    private static int registerCode1 = 1;
    private static int registerCode2 = 2;
    private static int registerCode3 = 3;
    private static int registerCode4 = 4;
    private static int registerCode5 = 5;
    private static int registerCode6 = 6;
    private static int registerCode7 = 7;
    private static int registerCode8 = 8;
    private static int registerCode9 = 9;
    private static int registerCode10 = 10;
    private static int registerCode11 = 11;
    private static int registerCode12 = 12;
    private static int registerCode13 = 13;
    private static int registerCode14 = 14;
    private static int registerCode15 = 15;
    private static int registerCode16 = 16;
    private static int registerCode17 = 17;
    /**
     * Get opcodes whose replies carry 14-bit, 32-bit, counter and time data per controller, each
     * with its own byte width per controller slot.
     */
    private static int getConfig14Opcode = 132;
    private static int getConfig32Opcode = 133;
    private static int getCounterOpcode = 134;
    private static int getTimeOpcode = 135;

    /**
     * Holds the same device object as tester.getDevice(), set once in attachTester; other methods
     * cast tester.getDevice() again at each use.
     */
    private Com1806Device commands;

    @FXML
    private AnchorPane apBackground;

    @FXML
    private Label lDeviceID;

    @FXML
    private Button bDeviceId;

    @FXML
    private Button bLogLut;

    @FXML
    private Button bGPIOSlow;

    @FXML
    private ToggleButton tbLedTestCon3;

    @FXML
    private ToggleButton tbLedTestCon4;

    @FXML
    private Button bRS232;

    @FXML
    private Button bRS485;

    @FXML
    private Button bStepperMotorTest;

    @FXML
    private Button bPWM;

    @FXML
    private Button bPDIO;

    @FXML
    private Button bRS232AndRS485;

    @FXML
    private Button bSteppermotor;

    @FXML
    private Button bSteppermotorRegister;

    @FXML
    private Button bNTC;

    @FXML
    private Button bReadVoltageMeasurementInputs;

    @FXML
    private Button bLowSideSwitches;

    @FXML
    private Button bMasterInterface;

    /**
     * Host for the DataOutputPanel; attachTester empties it before adding the new panel.
     */
    @FXML
    private AnchorPane apOutput;

    /**
     * The constructor (is called before the initialize() method).
     */
    public CoM1806TestFx() {

    }

    /**
     * The initialize() method is called automatically
     * by the FXMLLoader.
     */
    @Override
    public void initialize(URL arg0, ResourceBundle arg1) {
        // Runs after all @FXML fields are injected; it only styles them and builds the PDIO IO
        // boxes, since the tester is not known until attachTester.
        apBackground.getStyleClass().add("pane");

        // The "button_with_border" style class comes from the style sheet at cssUrl; every
        // dynamically created button in this class adds the same class.
        bDeviceId.getStyleClass().add("button_with_border");
        bLogLut.getStyleClass().add("button_with_border");
        bGPIOSlow.getStyleClass().add("button_with_border");
        tbLedTestCon3.getStyleClass().add("button_with_border");
        tbLedTestCon4.getStyleClass().add("button_with_border");
        bRS232.getStyleClass().add("button_with_border");
        bRS485.getStyleClass().add("button_with_border");
        bStepperMotorTest.getStyleClass().add("button_with_border");
        bPWM.getStyleClass().add("button_with_border");
        bPDIO.getStyleClass().add("button_with_border");
        bRS232AndRS485.getStyleClass().add("button_with_border");
        bSteppermotor.getStyleClass().add("button_with_border");
        bSteppermotorRegister.getStyleClass().add("button_with_border");
        bNTC.getStyleClass().add("button_with_border");
        bReadVoltageMeasurementInputs.getStyleClass().add("button_with_border");
        bLowSideSwitches.getStyleClass().add("button_with_border");
        bMasterInterface.getStyleClass().add("button_with_border");

        /* build up the needed GUI parts */
        ioBoxes = new ArrayList<>();
        // Labels run 1 to 8 while the bit index runs 0 to 7, so box "1" is bit 0 of the IO mask.
        for (int i = 0; i < 8; i++) {
            ioBoxes.add(new CheckBox(Integer.toString(i + 1)));
        }
    }

    /**
     * Must be called after FXML loading and before any button is pressed; it binds the tester,
     * caches the device and rebuilds the output panel. Calling it again replaces the panel instead
     * of adding a second one.
     */
    public final void attachTester(DeviceTesterFx tester, String[] serialString) {
        this.tester = tester;
        // Cast fails with ClassCastException if the tester holds any other device type, so this
        // controller only works with the matching device.
        this.commands = (Com1806Device) this.tester.getDevice();

        // Only the first element of serialString is shown; with a null array the label reports
        // either no connection or an unknown ID depending on the transceiver state.
        if (lDeviceID != null) {
            if (serialString != null) {
                lDeviceID.setText("Device ID: " + serialString[0]);
            } else {
                // Checks the transceiver, not the device, to tell a disconnected tester from a
                // connected device that gave no serial number.
                if(!this.tester.getTransceiver().isConnected()) lDeviceID.setText("Device ID: not connected");
                else lDeviceID.setText("Device ID: unknown");
            }
        }

        // Clearing first keeps repeated attach calls from stacking several panels in the output
        // area.
        apOutput.getChildren().clear();
        this.selectionPanel = new DataOutputPanel(this.tester);
        // Anchoring both sides to 0 stretches the panel across the full width of apOutput.
        AnchorPane.setLeftAnchor(this.selectionPanel, 0.0);
        AnchorPane.setRightAnchor(this.selectionPanel, 0.0);
        apOutput.getChildren().add(this.selectionPanel);
    }

    @FXML
    public void bDeviceIdOnAction() {
        // Uses the cached commands field, so this button only works after attachTester.
        commands.openSetDeviceIdDialog(tester);
    }

    @FXML
    private void tbLedTestCon3OnAction() {
        // Three fixed frames sent in this order before the LED loop; runLedTest pauses one second
        // after the second of them.
        int[][] initCmds = {{0xC4,0x03,0x02,0x01,0x0b,0xC4},{0xC4,0x03,0x00,0x01,0x00,0xC4},{0xC4,0x03,0x01,0x01,0x01,0xC4}};
        // The toggle's new selected state chooses the on or off pattern, so each click switches
        // all 16 LEDs of this connector together.
        runLedTest(1, initCmds, tbLedTestCon3.isSelected());
    }

    @FXML
    private void tbLedTestCon4OnAction() {
        // Same sequence as the other connector with connector byte 0 instead of 1 in every frame.
        int[][] initCmds = {{0xC4,0x03,0x02,0x00,0x0b,0xC4},{0xC4,0x03,0x00,0x00,0x00,0xC4},{0xC4,0x03,0x01,0x00,0x01,0xC4}};
        runLedTest(0, initCmds, tbLedTestCon4.isSelected());
    }

    /**
     * Sends initCmds in order, then 16 frames that differ only in index 4 (LED numbers 1 to 16);
     * con goes into index 3 and setOn chooses which 4-byte pattern fills indices 5 to 8.
     */
    private void runLedTest(int con, int[][] initCmds, boolean setOn){
        // Runs on its own thread so the one-second pause and 19 sends do not block the JavaFX
        // thread; a second click starts another thread that may interleave with a running one.
        Thread ledTestThread = new Thread ("ledTestThread") {
            @Override public final void run() {
                // The off pattern is the on pattern with its two byte pairs swapped: on gives
                // 0x0f,0xff,0,0 and off gives 0,0,0x0f,0xff.
                int[] on = {0x0f, 0xff, 0, 0};
                int[] off = {0, 0, 0x0f, 0xff};
                // Sends every init frame; the send result is not checked, so a failed frame does
                // not stop the test.
                for(int i = 0; i < initCmds.length; i++){
                    tester.send(initCmds[i]);
                    // The pause falls after the second frame, i.e. between frames 2 and 3 of
                    // initCmds.
                    if(i == 1) MathDspUtils.sleepMillis(1000);
                }
                // Bytes 0 and 1 are left as newFrame produced them; filling starts at index 2.
                int counter = 2;
                // The frame is written up to index 8 (index 2, 3, skipped 4, then 5 to 8), so the
                // array returned here must have at least nine elements.
                int[] cmdCon3 = MathDspUtils.newFrame(0xC4, 7);
                cmdCon3[counter++] = 0x03;
                cmdCon3[counter++] = con;
                // index 4 holds the LED number, set in the loop below
                counter++;
                // counter runs from 5 to 8 here, copying all four pattern bytes after the LED
                // slot.
                for(int i = 0; i < 4; i++){
                    if(setOn) cmdCon3[counter++] = on[i];
                    else      cmdCon3[counter++] = off[i];
                }
                // The same array is reused for every send, so only index 4 changes: LED i+1 for i
                // = 0 to 15.
                for(int i = 0; i < 16; i++){
                    cmdCon3[4] = i+1;
                    tester.send(cmdCon3);
                }
            }
        };
        // The thread is started and not kept, so there is no way to stop or join it from this
        // class.
        ledTestThread.start();
    }


    @FXML
    void bGPIOSlowOnMouseClicked(MouseEvent event) {
        // Builds a fresh dialog on each click; the three checkbox arrays are replaced, so any
        // handler from an earlier dialog now works on the new arrays.
        VBox vbMain = new VBox();
        String title = "test GPIO slow";

        Label ioDirectionLabel = new Label("I/O direction: ");
        Label outputStateLabel = new Label("output state: ");
        Label inputStateLabel = new Label("input state: ");
        // 24 boxes per row match the 24 bits read from and written to the GPIO words.
        ioDirectionBoxes = new CheckBox[24];
        outputStateBoxes = new CheckBox[24];
        inputStateBoxes = new CheckBox[24];
        for (int i = 0; i < ioDirectionBoxes.length; i++) {
            String text = i + 1 + " ";
            ioDirectionBoxes[i] = new CheckBox(text);
            outputStateBoxes[i] = new CheckBox(text);
            inputStateBoxes[i] = new CheckBox(text);
            // Default pattern before the device is read: boxes 2, 4, 6 and so on are marked in the
            // direction row and boxes 1, 3, 5 and so on in the output row; a read that times out
            // leaves these defaults showing.
            if (i % 2 != 0) {
                ioDirectionBoxes[i].setSelected(true);
            } else {
                outputStateBoxes[i].setSelected(true);
            }
        }
        Button invertIoDirectionButton = new Button("invert");
        invertIoDirectionButton.getStyleClass().add("button_with_border");
        // Each handler receives this controller and works on the array fields, so it always sees
        // the arrays of the latest dialog.
        invertIoDirectionButton.setOnAction(new GpioDirectionInvertHandler(this));
        Button invertOutputStateButton = new Button("invert");
        invertOutputStateButton.getStyleClass().add("button_with_border");
        invertOutputStateButton.setOnAction(new GpioOutputInvertHandler(this));
        Button invertInputStateButton = new Button("invert");
        invertInputStateButton.getStyleClass().add("button_with_border");
        invertInputStateButton.setOnAction(new GpioInputInvertHandler(this));
        // The "all" toggles are passed to their handlers so the toggle state can decide whether
        // all boxes are set or cleared.
        ToggleButton setAllIoButton = new ToggleButton("all");
        setAllIoButton.getStyleClass().add("button_with_border");
        setAllIoButton.setOnAction(new GpioDirectionAllHandler(this, setAllIoButton));
        ToggleButton setAllOut = new ToggleButton("all");
        setAllOut.getStyleClass().add("button_with_border");
        setAllOut.setOnAction(new GpioOutputAllHandler(this, setAllOut));
        ToggleButton setAllIn = new ToggleButton("all");
        setAllIn.getStyleClass().add("button_with_border");
        setAllIn.setOnAction(new GpioInputAllHandler(this, setAllIn));
        Button setIoButton = new Button("set");
        setIoButton.getStyleClass().add("button_with_border");
        setIoButton.setOnAction(new GpioDirectionSetHandler(this));
        Button setOutputButton = new Button("set");
        setOutputButton.getStyleClass().add("button_with_border");
        setOutputButton.setOnAction(new GpioOutputSetHandler(this));
        Button readIoDirectionsButton = new Button("get");
        readIoDirectionsButton.getStyleClass().add("button_with_border");
        readIoDirectionsButton.setOnAction(new GpioDirectionGetHandler(this));
        Button readOutputStatesButton = new Button("get");
        readOutputStatesButton.getStyleClass().add("button_with_border");
        readOutputStatesButton.setOnAction(new GpioOutputGetHandler(this));
        Button readInputStatesButton = new Button("get");
        readInputStatesButton.getStyleClass().add("button_with_border");
        readInputStatesButton.setOnAction(new GpioInputGetHandler(this));
        HBox hb1 = new HBox();
        HBox hb2 = new HBox();
        HBox hb3 = new HBox();
        hb1.getChildren().add(ioDirectionLabel);
        for (int i = 0; i < ioDirectionBoxes.length; i++) {
            hb1.getChildren().add(ioDirectionBoxes[i]);
        }
        FxUtils.addToHBox(hb1, invertIoDirectionButton);
        FxUtils.addToHBox(hb1, setAllIoButton);
        FxUtils.addToHBox(hb1, setIoButton);
        FxUtils.addToHBox(hb1, readIoDirectionsButton);
        hb2.getChildren().add(outputStateLabel);
        for (int i = 0; i < outputStateBoxes.length; i++) {
            hb2.getChildren().add(outputStateBoxes[i]);
        }
        FxUtils.addToHBox(hb2, invertOutputStateButton);
        FxUtils.addToHBox(hb2, setAllOut);
        FxUtils.addToHBox(hb2, setOutputButton);
        FxUtils.addToHBox(hb2, readOutputStatesButton);
        hb3.getChildren().add(inputStateLabel);
        for (int i = 0; i < inputStateBoxes.length; i++) {
            hb3.getChildren().add(inputStateBoxes[i]);
        }
        FxUtils.addToHBox(hb3, invertInputStateButton);
        FxUtils.addToHBox(hb3, setAllIn);
        FxUtils.addToHBox(hb3, readInputStatesButton);
        // All three reads run here on the JavaFX thread before the dialog appears, each blocking
        // up to about one second; each timeout shows its own alert and the dialog still opens.
        readIoDirections();
        readOutputStates();
        readInputStates();
        FxUtils.addToVBox(vbMain, hb1);
        FxUtils.addToVBox(vbMain, hb2);
        FxUtils.addToVBox(vbMain, hb3);
        // Shown after the boxes already hold the device state, so the user never sees the default
        // pattern unless a read failed.
        FxUtils.showDialogWithButtons(null, title, vbMain, null, cssUrl);
    }

    /**
     * Flips every box in the array; used by the invert handlers, so direction, output and input
     * rows are inverted independently.
     */
    static void invertCheckBoxes(CheckBox[] checkBoxes) {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setSelected(!checkBoxes[i].isSelected());
        }
    }

    /**
     * Sets every box to one state, e.g. setCheckBoxes(true, outputStateBoxes) marks all 24
     * outputs.
     */
    static void setCheckBoxes(boolean isSelected, CheckBox[] checkBoxes) {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setSelected(isSelected);
        }
    }

    /**
     * Reads the GPIO input word with request selector 130; the reset must come before the send so
     * that a flag left set by an earlier reply does not end the wait at once.
     */
    final void readInputStates() {
        ((Com1806Device) tester.getDevice()).resetGpioSlowC();
        // Selectors 128, 129 and 130 read direction, output and input; the write methods use 0 and
        // 1, i.e. the same selectors minus 128.
        tester.send(((Com1806Device) tester.getDevice()).getGpioSlowConfig(130));
        // 100 polls of 10 ms give a wait of about one second; the flag is checked before the
        // counter is decremented, so a reply seen in time exits without using up the count.
        int timeout = 100;
        while (!((Com1806Device) tester.getDevice()).isGpioSlowCSet() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        // When the flag never sets, the loop exits with timeout at -1, so this test catches it;
        // the boxes then keep their previous state.
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in GPIO slow configuration -> get input state", "Error", cssUrl);
            return;
        }
        // Bit i of the reply selects box i, e.g. 0x000005 marks boxes "1" and "3"; bits above 23
        // are ignored.
        int iConfig = ((Com1806Device) tester.getDevice()).getGpioSlowC();
        // The loop runs over the array length, so inputStateBoxes must have been built by the
        // dialog before this is called.
        for (int i = 0; i < inputStateBoxes.length; i++) {
            inputStateBoxes[i].setSelected((iConfig & (1 << i)) != 0);
        }
    }

    /**
     * Same sequence as readInputStates for the output word: reset the B flag, send selector 129,
     * poll up to 100 times, then set box i from bit i.
     */
    final void readOutputStates() {
        ((Com1806Device) tester.getDevice()).resetGpioSlowB();
        tester.send(((Com1806Device) tester.getDevice()).getGpioSlowConfig(129));
        int timeout = 100;
        while (!((Com1806Device) tester.getDevice()).isGpioSlowBSet() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in GPIO slow configuration -> get output state", "Error", cssUrl);
            return;
        }
        int oConfig = ((Com1806Device) tester.getDevice()).getGpioSlowB();
        for (int i = 0; i < outputStateBoxes.length; i++) {
            outputStateBoxes[i].setSelected((oConfig & (1 << i)) != 0);
        }
    }

    /**
     * Same sequence for the direction word with the A flag and selector 128.
     */
    final void readIoDirections() {
        ((Com1806Device) tester.getDevice()).resetGpioSlowA();
        tester.send(((Com1806Device) tester.getDevice()).getGpioSlowConfig(128));
        int timeout = 100;
        while (!((Com1806Device) tester.getDevice()).isGpioSlowASet() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in GPIO slow configuration -> get I/O direction", "Error", cssUrl);
            return;
        }
        int ioConfig = ((Com1806Device) tester.getDevice()).getGpioSlowA();
        for (int i = 0; i < ioDirectionBoxes.length; i++) {
            ioDirectionBoxes[i].setSelected((ioConfig & (1 << i)) != 0);
        }
    }

    /**
     * Packs the direction boxes into a 24-bit mask and sends it with selector 0; a false result
     * from send shows the frame in hex.
     */
    final void writeIoDirections() {
        int ioConfig = 0;
        for (int i = 0; i < ioDirectionBoxes.length; i++) {
            if (ioDirectionBoxes[i].isSelected()) {
                // Adding 1 << i equals OR-ing it because each bit is added at most once, e.g.
                // boxes "1" and "2" give 3.
                ioConfig += 1 << i;
            }
        }
        boolean acked;
        // The command is built a second time for the alert text; with the same mask it gives the
        // same frame that was sent.
        if (!(acked = tester.send(((Com1806Device) tester.getDevice()).setGpioSlowConfig(0, ioConfig)))) {
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).setGpioSlowConfig(0, ioConfig)), "Error", cssUrl);
        }
    }

    final void writeOutputStates() {
        int oConfig = 0;
        for (int i = 0; i < outputStateBoxes.length; i++) {
            if (outputStateBoxes[i].isSelected()) {
                oConfig += 1 << i;
            }
        }
        boolean acked;
        // Output states use selector 1 and otherwise follow writeIoDirections exactly.
        if (!(acked = tester.send(((Com1806Device) tester.getDevice()).setGpioSlowConfig(1, oConfig)))) {
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).setGpioSlowConfig(1, oConfig)), "Error", cssUrl);
        }
    }

    @FXML
    void bPWMOnMouseClicked(MouseEvent event) {
        // Both PWM panels are built for this same I2C address; they differ only in their channel
        // index, 0 and 1.
        int i2cAddress = 196;
        // Each panel gets the device and builds itself against the transceiver, so the PWM dialog
        // needs attachTester to have run.
        VBox vb1 = new PwmTestPanel(i2cAddress, 0, tester.getDevice()).buildPanel(tester.getTransceiver());
        VBox vb2 = new PwmTestPanel(i2cAddress, 1, tester.getDevice()).buildPanel(tester.getTransceiver());
        String title = "test PWM";
        HBox dialogPanel = new HBox();
        FxUtils.addToHBox(dialogPanel, vb1);
        FxUtils.addToHBox(dialogPanel, vb2);
        FxUtils.showDialogWithButtons(null, title, dialogPanel, null, cssUrl);
    }

    @FXML
    void bPDIOOnMouseClicked(MouseEvent event) {
        // Builds the PDIO dialog: bank and IO choice, IO function, UART Rx sink, interface data
        // and interface settings; all maps and boxes used by the PDIO commands are created here,
        // so they must not run before this dialog has opened.
        String title = "test programmable digital IO settings";
        VBox vb1 = new VBox();
        HBox hb1 = new HBox();
        Label bLabel = new Label("bank");
        FxUtils.addToHBox(hb1, bLabel);
        ObservableList options = FXCollections.observableArrayList();
        // Items are hex strings "1" to "8" but commands read them with Integer.parseInt in
        // decimal; both agree only because every value is below 10, and a reply bank of 10 or more
        // shown with toHexString would match no item.
        for (int i = 0; i < 8; i++) options.add(Integer.toHexString(i + 1));
        bankBox = new ComboBox(options);
        bankBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb1, bankBox);
        FxUtils.addToVBox(vb1, hb1);
        Label ioFunctionalityLabel = new Label("IO functionality");
        FxUtils.addToVBox(vb1, ioFunctionalityLabel);
        HBox hb2 = new HBox();
        FxUtils.addToHBox(hb2, FxUtils.createSpacer(false, 10));
        Label ioLabel = new Label("IO");
        FxUtils.addToHBox(hb2, ioLabel);
        options = FXCollections.observableArrayList();
        for (int i = 0; i < 8; i++) options.add(Integer.toHexString(i + 1));
        ioNumberBox = new ComboBox(options);
        ioNumberBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb2, ioNumberBox);
        Label functionLabel = new Label("function");
        FxUtils.addToHBox(hb2, functionLabel);
        options = FXCollections.observableArrayList();
        // Each option is entered in the code map, the name map and the item list together, so the
        // list order equals the code order 0 to 9.
        ioFunctionCodes = new HashMap<>();
        ioFunctionNames = new HashMap<>();
        ioFunctionCodes.put("Input", 0);
        ioFunctionNames.put(0, "Input");
        options.add("Input");
        ioFunctionCodes.put("Output", 1);
        ioFunctionNames.put(1, "Output");
        options.add("Output");
        ioFunctionCodes.put("I\u00b2C SCL", 2);
        ioFunctionNames.put(2, "I\u00b2C SCL");
        options.add("I\u00b2C SCL");
        ioFunctionCodes.put("I\u00b2C SDA", 3);
        ioFunctionNames.put(3, "I\u00b2C SDA");
        options.add("I\u00b2C SDA");
        ioFunctionCodes.put("SPI Master SCLK", 4);
        ioFunctionNames.put(4, "SPI Master SCLK");
        options.add("SPI Master SCLK");
        ioFunctionCodes.put("SPI Master CS#", 5);
        ioFunctionNames.put(5, "SPI Master CS#");
        options.add("SPI Master CS#");
        ioFunctionCodes.put("SPI Master MOSI", 6);
        ioFunctionNames.put(6, "SPI Master MOSI");
        options.add("SPI Master MOSI");
        ioFunctionCodes.put("SPI Master MISO", 7);
        ioFunctionNames.put(7, "SPI Master MISO");
        options.add("SPI Master MISO");
        ioFunctionCodes.put("UART Tx", 8);
        ioFunctionNames.put(8, "UART Tx");
        options.add("UART Tx");
        ioFunctionCodes.put("UART Rx", 9);
        ioFunctionNames.put(9, "UART Rx");
        options.add("UART Rx");
        // Combo boxes are built from the raw ObservableList, so their String typing is not checked
        // here; only strings are ever added.
        pdioIoFunctionBox = new ComboBox(options);
        pdioIoFunctionBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb2, pdioIoFunctionBox);
        Button setIoFunctionButton = new Button("set");
        setIoFunctionButton.getStyleClass().add("button_with_border");
        setIoFunctionButton.setOnAction(new PdioIoFunctionSetHandler(this));
        FxUtils.addToHBox(hb2, setIoFunctionButton);
        Button getIoFunctionButton = new Button("get");
        getIoFunctionButton.getStyleClass().add("button_with_border");
        getIoFunctionButton.setOnAction(new PdioIoFunctionGetHandler(this));
        FxUtils.addToHBox(hb2, getIoFunctionButton);
        FxUtils.addToVBox(vb1, hb2);
        Label usbLabel = new Label("UART Rx data sink");
        FxUtils.addToVBox(vb1, usbLabel);
        HBox hb3 = new HBox();
        FxUtils.addToHBox(hb3, FxUtils.createSpacer(false, 10));
        Label modeLabel = new Label("sink");
        FxUtils.addToHBox(hb3, modeLabel);
        options = FXCollections.observableArrayList();
        sinkCodes = new HashMap<>();
        sinkNames = new HashMap<>();
        sinkCodes.put("High speed USB", 0);
        sinkNames.put(0, "High speed USB");
        options.add("High speed USB");
        sinkCodes.put("Full speed USB", 1);
        sinkNames.put(1, "Full speed USB");
        options.add("Full speed USB");
        sinkCodes.put("Isolated low-level interface", 2);
        sinkNames.put(2, "Isolated low-level interface");
        options.add("Isolated low-level interface");
        pdioSinkBox = new ComboBox(options);
        pdioSinkBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb3, pdioSinkBox);
        Button setSinkButton = new Button("set");
        setSinkButton.getStyleClass().add("button_with_border");
        setSinkButton.setOnAction(new PdioSinkSetHandler(this));
        FxUtils.addToHBox(hb3, setSinkButton);
        Button getSinkButton = new Button("get");
        getSinkButton.getStyleClass().add("button_with_border");
        getSinkButton.setOnAction(new PdioSinkGetHandler(this));
        FxUtils.addToHBox(hb3, getSinkButton);
        FxUtils.addToVBox(vb1, hb3);
        Label setInterfaceLabel = new Label("interface data");
        FxUtils.addToVBox(vb1, setInterfaceLabel);
        VBox hb4 = new VBox();
        HBox hb4_sub1 = new HBox();
        FxUtils.addToHBox(hb4_sub1, FxUtils.createSpacer(false, 10));
        Label interfaceLabel = new Label("interface");
        FxUtils.addToHBox(hb4_sub1, interfaceLabel);
        options = FXCollections.observableArrayList();
        interfaceCodes = new HashMap<>();
        interfaceNames = new HashMap<>();
        interfaceCodes.put("IO state register", 0);
        interfaceNames.put(0, "IO state register");
        options.add("IO state register");
        interfaceCodes.put("Output register", 1);
        interfaceNames.put(1, "Output register");
        options.add("Output register");
        // The interface codes reuse the static I2C, SPI and UART constants so isRegisterInterface
        // and sendInterfaceData can compare against them.
        interfaceCodes.put("I\u00b2C", i2cInterface);
        interfaceNames.put(i2cInterface, "I\u00b2C");
        options.add("I\u00b2C");
        interfaceCodes.put("SPI Master", spiInterface);
        interfaceNames.put(spiInterface, "SPI Master");
        options.add("SPI Master");
        interfaceCodes.put("UART", uartInterface);
        interfaceNames.put(uartInterface, "UART");
        options.add("UART");
        // Left without a selection until its listener is attached below, so the first selection
        // already reaches the listener.
        pdioInterfaceBox = new ComboBox(options);
        FxUtils.addToHBox(hb4_sub1, pdioInterfaceBox);
        FxUtils.addToVBox(hb4, hb4_sub1);
        HBox hb4_sub2 = new HBox();
        FxUtils.addToHBox(hb4_sub2, FxUtils.createSpacer(false, 10));
        Label ioLabel2 = new Label("IO");
        FxUtils.addToHBox(hb4_sub2, ioLabel2);
        // Re-adding the boxes moves them out of any earlier dialog, since a JavaFX node has only
        // one parent; their selection carries over.
        for (int i = 0; i < ioBoxes.size(); i++) {
            FxUtils.addToHBox(hb4_sub2, ioBoxes.get(i));
        }
        FxUtils.addToVBox(hb4, hb4_sub2);
        HBox hb4_sub3 = new HBox();
        // A new field replaces any earlier registerInput, including the one from the stepper
        // register dialog.
        registerInput = new HexByteField();
        FxUtils.addToHBox(hb4_sub3, FxUtils.createSpacer(false, 10));
        Label dataLabel = new Label("data ");
        FxUtils.addToHBox(hb4_sub3, dataLabel);
        FxUtils.addToHBox(hb4_sub3, registerInput);
        Button setInterfaceButton = new Button("set");
        setInterfaceButton.getStyleClass().add("button_with_border");
        setInterfaceButton.setOnAction(new PdioInterfaceDataSetHandler(this));
        interfaceGetButton = new Button("get");
        interfaceGetButton.getStyleClass().add("button_with_border");
        interfaceGetButton.setOnAction(new PdioInterfaceDataGetHandler(this));
        FxUtils.addToHBox(hb4_sub3, setInterfaceButton);
        FxUtils.addToHBox(hb4_sub3, interfaceGetButton);
        FxUtils.addToVBox(hb4, hb4_sub3);
        // Attached only after ioBoxes, registerInput and interfaceGetButton exist, so the listener
        // can reach every control it may change.
        pdioInterfaceBox.valueProperty().addListener(new PdioInterfaceListener(this));
        // Selecting here, after the listener, makes the dialog start with the register-type
        // controls in the state the listener sets for "IO state register".
        pdioInterfaceBox.getSelectionModel().selectFirst();
        FxUtils.addToVBox(vb1, hb4);
        Label interfaceSettingLabel = new Label("interface settings");
        FxUtils.addToVBox(vb1, interfaceSettingLabel);
        VBox hb5 = new VBox();
        HBox hb5_sub1 = new HBox();
        FxUtils.addToVBox(hb5, hb5_sub1);
        FxUtils.addToHBox(hb5_sub1, FxUtils.createSpacer(false, 10));
        Label interfaceLabel2 = new Label("interface");
        FxUtils.addToHBox(hb5_sub1, interfaceLabel2);
        FxUtils.addToVBox(vb1, hb5);
        options = FXCollections.observableArrayList();
        interfaceSettingCodes = new HashMap<>();
        interfaceSettingNames = new HashMap<>();
        interfaceSettingCodes.put("SPI Master", spiInterface);
        interfaceSettingNames.put(spiInterface, "SPI Master");
        options.add("SPI Master");
        interfaceSettingCodes.put("UART", uartInterface);
        interfaceSettingNames.put(uartInterface, "UART");
        options.add("UART");
        interfaceSettingBox = new ComboBox(options);
        interfaceSettingBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb5_sub1, interfaceSettingBox);
        HBox hb5_sub2 = new HBox();
        FxUtils.addToVBox(hb5, hb5_sub2);
        FxUtils.addToHBox(hb5_sub2, FxUtils.createSpacer(false, 10));
        Label spiOptionsLabel = new Label("SPI options");
        FxUtils.addToHBox(hb5_sub2, spiOptionsLabel);
        options = FXCollections.observableArrayList();
        spiOptionCodes = new HashMap<>();
        spiOptionNames = new HashMap<>();
        spiOptionCodes.put("SPI SCLK-rate", 0);
        spiOptionNames.put(0, "SPI SCLK-rate");
        options.add("SPI SCLK-rate");
        spiOptionCodes.put("SPI polarity", spiPolarityOption);
        spiOptionNames.put(spiPolarityOption, "SPI polarity");
        options.add("SPI polarity");
        spiOptionsBox = new ComboBox(options);
        spiOptionsBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb5_sub2, spiOptionsBox);
        Label spiSclkRateLabel = new Label("SPI SCLK-rate in Hz");
        FxUtils.addToHBox(hb5_sub2, spiSclkRateLabel);
        spiSclkRateField = new TextField();
        spiSclkRateField.focusedProperty().addListener(new NumberFieldFormatter(spiSclkRateField, 1000000, 1000, 57500000));
        spiSclkRateField.setText(Integer.toString(1000000));
        FxUtils.addToHBox(hb5_sub2, spiSclkRateField);
        Label spiPortaritySclkRateLabel = new Label("SPI polarity options");
        FxUtils.addToHBox(hb5_sub2, spiPortaritySclkRateLabel);
        options = FXCollections.observableArrayList();
        spiPolarityCodes = new HashMap<>();
        spiPolarityNames = new HashMap<>();
        spiPolarityCodes.put("idle low", 0);
        spiPolarityNames.put(0, "idle low");
        options.add("idle low");
        spiPolarityCodes.put("idle high", 1);
        spiPolarityNames.put(1, "idle high");
        options.add("idle high");
        spiPolarityBox = new ComboBox(options);
        spiPolarityBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb5_sub2, spiPolarityBox);
        HBox hb5_sub3 = new HBox();
        FxUtils.addToVBox(hb5, hb5_sub3);
        FxUtils.addToHBox(hb5_sub3, FxUtils.createSpacer(false, 10));
        Label uartOptionsLabel = new Label("UART options");
        FxUtils.addToHBox(hb5_sub3, uartOptionsLabel);
        options = FXCollections.observableArrayList();
        uartOptionCodes = new HashMap<>();
        uartOptionNames = new HashMap<>();
        uartOptionCodes.put("UART baud rate", 0);
        uartOptionNames.put(0, "UART baud rate");
        options.add("UART baud rate");
        uartOptionCodes.put("UART parity", uartParityMode);
        uartOptionNames.put(uartParityMode, "UART parity");
        options.add("UART parity");
        uartOptionsBox = new ComboBox(options);
        uartOptionsBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb5_sub3, uartOptionsBox);
        Label uartBaudRateLabel = new Label("UART baud rate");
        FxUtils.addToHBox(hb5_sub3, uartBaudRateLabel);
        uartBaudRateField = new TextField();
        uartBaudRateField.focusedProperty().addListener(new NumberFieldFormatter(uartBaudRateField, 9600, 9600, 3000000));
        uartBaudRateField.setText(Integer.toString(9600));
        FxUtils.addToHBox(hb5_sub3, uartBaudRateField);
        Label uartParityLabel = new Label("UART parity options");
        FxUtils.addToHBox(hb5_sub3, uartParityLabel);
        options = FXCollections.observableArrayList();
        uartParityCodes = new HashMap<>();
        uartParityNames = new HashMap<>();
        uartParityCodes.put("no parity", 0);
        uartParityNames.put(0, "no parity");
        options.add("no parity");
        uartParityCodes.put("even parity", 1);
        uartParityNames.put(1, "even parity");
        options.add("even parity");
        uartParityCodes.put("odd parity", 2);
        uartParityNames.put(2, "odd parity");
        options.add("odd parity");
        uartParityBox = new ComboBox(options);
        uartParityBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb5_sub3, uartParityBox);
        // Listeners are attached after the default selections above, so those selections fire
        // nothing; the explicit refresh below sets the initial enabled state instead.
        uartParityBox.valueProperty().addListener(new PdioUartParityListener(this));
        uartOptionsBox.valueProperty().addListener(new PdioUartOptionsListener(this));
        spiPolarityBox.valueProperty().addListener(new PdioSpiPolarityListener(this));
        spiOptionsBox.valueProperty().addListener(new PdioSpiOptionsListener(this));
        interfaceSettingBox.valueProperty().addListener(new PdioInterfaceSettingListener(this));
        // Null means "refresh all", so all three blocks of updatePdioEnabled run once with the
        // default selections.
        updatePdioEnabled(null);
        HBox hb6 = new HBox();
        FxUtils.addToVBox(hb5, hb6);
        FxUtils.addToHBox(hb6, FxUtils.createSpacer(false, 10));
        Button setButton = new Button("set");
        setButton.getStyleClass().add("button_with_border");
        setButton.setOnAction(new PdioInterfaceSettingsSetHandler(this));
        Button getButton = new Button("get");
        getButton.getStyleClass().add("button_with_border");
        getButton.setOnAction(new PdioInterfaceSettingsGetHandler(this));
        FxUtils.addToHBox(hb6, setButton);
        FxUtils.addToHBox(hb6, getButton);
        // The dialog opens only after every map and control above exists, since the PDIO command
        // methods read them.
        FxUtils.showDialogWithButtons(null, title, vb1, null, cssUrl);
    }

    /**
     * Op 0 sends a set with switch number and state (1 on, 0 off); any other op is treated as a
     * get and waits for buffer 201.
     */
    void lowSideSwitchCommand(int op) {
        int onOff;
        if (lowSideOnButton.isSelected()) {
            onOff = 1;
        } else {
            onOff = 0;
        }
        // Set and get differ in payload length: three bytes for set, two bytes (op and switch) for
        // get.
        boolean getOp = false;
        int selSwitch = lowSideSwitchBox.getSelectionModel().getSelectedItem();
        int[] data;
        // Example: switch 3 with On selected gives {0, 3, 1}; a get with op 128 gives {128, 3}.
        if (op == 0) {
            data = new int[]{op, selSwitch, onOff};
        } else {
            data = new int[]{op, selSwitch};
            getOp = true;
        }
        // The buffer is cleared only for a get, so the null check in the wait loop detects only a
        // reply to this request.
        if (getOp) {
            ((Com1806Device) tester.getDevice()).clearBuffer201();
        }
        int timeout = 100;
        // For a set the boolean is the only feedback; no reply is waited for.
        boolean check = tester.send(((Com1806Device) tester.getDevice()).createCommand201(data));
        // A set returns here whether or not the device acknowledged, after alerting on a missing
        // ack.
        if (!getOp) {
            if (!check) {
                FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand201(data)), "Error", cssUrl);
            }
            return;
        }
        // Waits until the device stores a reply in buffer 201, at most about one second.
        while (((Com1806Device) tester.getDevice()).getBuffer201() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in get low side switch settings for " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand201(data)), "Error", cssUrl);
            return;
        }
        int[] settings;
        // Reply byte 1 is the switch and byte 2 the state; the op byte in position 0 is not
        // checked. Example: {128, 4, 1} selects switch 4 and On.
        if ((settings = ((Com1806Device) tester.getDevice()).getBuffer201()).length > 2) {
            lowSideOnButton.setSelected(settings[2] == 1);
            lowSideOffButton.setSelected(!(settings[2] == 1));
            lowSideSwitchBox.setValue(settings[1]);
        } else {
            MathDspUtils.printTimestamped("data not as expected " + MathDspUtils.intsToHex(settings));
        }
    }

    @FXML
    void bLowSideSwitchesOnMouseClicked(MouseEvent event) {
        // Rebuilds the low side switch dialog; the switch box and both radio buttons are replaced,
        // so earlier handlers work on the new controls.
        String title = "Low side switches";
        HBox dialogPanel = new HBox();
        dialogPanel.setSpacing(3);
        dialogPanel.getChildren().add(new Label("switch: "));
        ObservableList items = FXCollections.observableArrayList();
        lowSideSwitchBox = new ComboBox(items);
        // Switch numbers 1 to 6 are added after the box is created; the box shows them because it
        // wraps the same list.
        for (int i = 1; i < 7; i++) {
            items.add(i);
        }
        lowSideSwitchBox.getSelectionModel().selectFirst();
        dialogPanel.getChildren().add(lowSideSwitchBox);
        ToggleGroup lowSideButtons = new ToggleGroup();
        lowSideOnButton = new RadioButton("On");
        lowSideOnButton.setToggleGroup(lowSideButtons);
        // On is preselected, so a set before any get turns the chosen switch on.
        lowSideOnButton.setSelected(true);
        lowSideOffButton = new RadioButton("Off");
        lowSideOffButton.setToggleGroup(lowSideButtons);
        dialogPanel.getChildren().add(lowSideOnButton);
        dialogPanel.getChildren().add(lowSideOffButton);
        Button getLowSideButton = new Button("get");
        getLowSideButton.getStyleClass().add("button_with_border");
        getLowSideButton.setOnAction(new LowSideSwitchGetHandler(this));
        dialogPanel.getChildren().add(getLowSideButton);
        Button setLowSideButton = new Button("set");
        setLowSideButton.getStyleClass().add("button_with_border");
        setLowSideButton.setOnAction(new LowSideSwitchSetHandler(this));

        dialogPanel.getChildren().add(setLowSideButton);
        FxUtils.showDialogWithButtons(null, title, dialogPanel, null, cssUrl);
    }

    /**
     * Only a get with getVoltageOpcode is supported; it sends the op and the selected input number
     * and waits for buffer 200.
     */
    void analogVoltageCommand(int op) {
        // Any other op is logged and nothing is sent.
        if (op == getVoltageOpcode) {
            int input = analogInputBox.getSelectionModel().getSelectedItem();
            ((Com1806Device) tester.getDevice()).clearBuffer200();
            int timeout = 100;
            // The selected input is unboxed from the combo box, which holds 1 to 4 and has its
            // first item selected when the dialog opens.
            tester.send(((Com1806Device) tester.getDevice()).createCommand200(new int[]{op, input}));
            while (((Com1806Device) tester.getDevice()).getBuffer200() == null && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout in get analog voltage measurement inputs for " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand200(new int[]{op, input})), "Error", cssUrl);
                return;
            }
            int[] settings;
            // A valid reply has at least six bytes and echoes the get opcode in byte 0; anything
            // else is only logged.
            if ((settings = ((Com1806Device) tester.getDevice()).getBuffer200()).length > 5 && settings[0] == getVoltageOpcode) {
                // Bytes 2 to 5 form a big-endian IEEE 754 float, e.g. 0x40,0xA0,0x00,0x00 gives
                // 0x40A00000 = 5.0; adding the shifted bytes only works because each is in 0 to
                // 255.
                double value = Float.intBitsToFloat((settings[2] << 24) + (settings[3] << 16) + (settings[4] << 8) + settings[5]);
                voltageField.setText(Double.toString(value));
            } else {
                MathDspUtils.printTimestamped("data not as expected " + MathDspUtils.intsToHex(settings));
            }
        } else {
            // Reached for every op other than getVoltageOpcode.
            MathDspUtils.printTimestamped("set/ get handleReadAnalogVoltageMeasurementInputs is not implemented for " + MathDspUtils.intsToHex(new int[]{op}));
        }


    }

    @FXML
    void bReadVoltageMeasurementInputsOnMouseClicked(MouseEvent event) {
        // Builds the voltage readout dialog; voltageField is replaced each time, so
        // analogVoltageCommand writes into the latest dialog.
        String title = "Read out analog voltage input values";
        VBox vb1 = new VBox();
        HBox hb1 = new HBox();
        Label analogInputLabel = new Label("input: ");
        FxUtils.addToHBox(hb1, analogInputLabel);
        analogInputItems = FXCollections.observableArrayList();
        analogInputBox = new ComboBox(analogInputItems);
        // Inputs 1 to 4; the value itself, not its index, is sent.
        for (int i = 1; i < 5; i++) {
            analogInputItems.add(i);
        }
        analogInputBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(hb1, analogInputBox);
        FxUtils.addToVBox(vb1, hb1);
        HBox hb2 = new HBox();
        Label voltageLabel = new Label("Measured voltage on the selected input in volt: ");
        FxUtils.addToHBox(hb2, voltageLabel);
        voltageField = new TextField();
        voltageField.focusedProperty().addListener(new NumberFieldFormatter(voltageField, 0.0, 0.0, 12.0, 1));
        voltageField.setText(Double.toString(0));
        FxUtils.addToHBox(hb2, voltageField);
        Button getVoltageButton = new Button("get");
        getVoltageButton.getStyleClass().add("button_with_border");
        getVoltageButton.setOnAction(new AnalogVoltageGetHandler(this));
        FxUtils.addToHBox(hb2, getVoltageButton);
        FxUtils.addToVBox(vb1, hb2);
        FxUtils.showDialogWithButtons(null, title, vb1, null, cssUrl);
    }

    @FXML
    void bRS232OnMouseClicked(MouseEvent event) {
        // Builds the combined RS232/RS485 dialog: the function box chooses one of four command
        // kinds and the bank box one of six ports, and the remaining rows hold the inputs for each
        // kind.
        String title = "test RS232 and RS485";
        VBox vb1 = new VBox();
        HBox rs232Box = new HBox();
        Label functionLabel = new Label("function");
        FxUtils.addToHBox(rs232Box, functionLabel);
        FxUtils.addToHBox(rs232Box, FxUtils.createSpacer(false, 10));
        // Function codes 0 to 3 match the set opcodes of rs232Rs485Command (IO functionality,
        // sink, interface data, settings).
        ObservableList options = FXCollections.observableArrayList();
        rs232FunctionCodes = new HashMap<>();
        rs232FunctionNames = new HashMap<>();
        rs232FunctionCodes.put("IO functionality", 0);
        rs232FunctionNames.put(0, "IO functionality");
        options.add("IO functionality");
        rs232FunctionCodes.put("UART Rx data sink", sinkOpcode);
        rs232FunctionNames.put(sinkOpcode, "UART Rx data sink");
        options.add("UART Rx data sink");
        rs232FunctionCodes.put("interface data", interfaceDataOpcode);
        rs232FunctionNames.put(interfaceDataOpcode, "interface data");
        options.add("interface data");
        rs232FunctionCodes.put("interface settings", 3);
        rs232FunctionNames.put(3, "interface settings");
        options.add("interface settings");
        rs232FunctionBox = new ComboBox(options);
        FxUtils.addToHBox(rs232Box, rs232FunctionBox);
        FxUtils.addToHBox(rs232Box, FxUtils.createSpacer(false, 10));
        Label bankLabel = new Label("bank");
        FxUtils.addToHBox(rs232Box, bankLabel);
        FxUtils.addToHBox(rs232Box, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        bankCodes = new HashMap<>();
        rs232BankNames = new HashMap<>();
        // Bank codes 1 to 6 are sent as-is; the get path checks that the reply echoes the same
        // bank.
        bankCodes.put("RS232 A", 1);
        rs232BankNames.put(1, "RS232 A");
        options.add("RS232 A");
        bankCodes.put("RS232 B", 2);
        rs232BankNames.put(2, "RS232 B");
        options.add("RS232 B");
        bankCodes.put("RS485 A", 3);
        rs232BankNames.put(3, "RS485 A");
        options.add("RS485 A");
        bankCodes.put("RS485 B", 4);
        rs232BankNames.put(4, "RS485 B");
        options.add("RS485 B");
        bankCodes.put("RS485 C", 5);
        rs232BankNames.put(5, "RS485 C");
        options.add("RS485 C");
        bankCodes.put("RS485 D", 6);
        rs232BankNames.put(6, "RS485 D");
        options.add("RS485 D");
        rs232BankBox = new ComboBox(options);
        rs232BankBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(rs232Box, rs232BankBox);
        FxUtils.addToVBox(vb1, rs232Box);
        HBox ioLine = new HBox();
        Label ioFunctionalityLabel = new Label("IO functionality");
        FxUtils.addToHBox(ioLine, ioFunctionalityLabel);
        FxUtils.addToHBox(ioLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs232ModeCodes = new HashMap<>();
        rs232ModeNames = new HashMap<>();
        rs232ModeCodes.put("deactivated", 0);
        rs232ModeNames.put(0, "deactivated");
        options.add("deactivated");
        rs232ModeCodes.put("two UARTs (RS232) / one UART (RS485)", 1);
        rs232ModeNames.put(1, "two UARTs (RS232) / one UART (RS485)");
        options.add("two UARTs (RS232) / one UART (RS485)");
        rs232ModeCodes.put("one UART plus one Input and one Output (for RS232 only)", 2);
        rs232ModeNames.put(2, "one UART plus one Input and one Output (for RS232 only)");
        options.add("one UART plus one Input and one Output (for RS232 only)");
        rs232ModeCodes.put("only GPIOs (for RS232 only)", 3);
        rs232ModeNames.put(3, "only GPIOs (for RS232 only)");
        options.add("only GPIOs (for RS232 only)");
        rs232ModeSelectBox = new ComboBox(options);
        rs232ModeSelectBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(ioLine, rs232ModeSelectBox);
        FxUtils.addToVBox(vb1, ioLine);
        Label usbLabel = new Label("UART Rx data sink");
        FxUtils.addToVBox(vb1, usbLabel);
        HBox sinkLine = new HBox();
        FxUtils.addToHBox(sinkLine, FxUtils.createSpacer(false, 10));
        Label uartLabel = new Label("interface");
        FxUtils.addToHBox(sinkLine, uartLabel);
        FxUtils.addToHBox(sinkLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs232UartCodes = new HashMap<>();
        rs232UartNames = new HashMap<>();
        rs232UartCodes.put("UART 1 (Pin Rx1)", 2);
        rs232UartNames.put(2, "UART 1 (Pin Rx1)");
        options.add("UART 1 (Pin Rx1)");
        rs232UartCodes.put("UART 2 (Pin Rx2) (for RS232 only)", 3);
        rs232UartNames.put(3, "UART 2 (Pin Rx2) (for RS232 only)");
        options.add("UART 2 (Pin Rx2) (for RS232 only)");
        rs232UartBox = new ComboBox(options);
        rs232UartBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(sinkLine, rs232UartBox);
        FxUtils.addToHBox(sinkLine, FxUtils.createSpacer(false, 10));
        Label usbSinkLabel = new Label("sink");
        FxUtils.addToHBox(sinkLine, usbSinkLabel);
        FxUtils.addToHBox(sinkLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs232SinkCodes = new HashMap<>();
        rs232SinkNames = new HashMap<>();
        rs232SinkCodes.put("High speed USB", 0);
        rs232SinkNames.put(0, "High speed USB");
        options.add("High speed USB");
        rs232SinkCodes.put("Full speed USB", 1);
        rs232SinkNames.put(1, "Full speed USB");
        options.add("Full speed USB");
        rs232SinkCodes.put("Isolatod low-level interface", 2);
        rs232SinkNames.put(2, "Isolatod low-level interface");
        options.add("Isolatod low-level interface");
        rs232SinkBox = new ComboBox(options);
        // Unlike the other boxes, the sink defaults to the second item, code 1.
        rs232SinkBox.getSelectionModel().select(1);
        FxUtils.addToHBox(sinkLine, rs232SinkBox);
        FxUtils.addToVBox(vb1, sinkLine);
        Label setInterfaceLabel = new Label("Interface data");
        FxUtils.addToVBox(vb1, setInterfaceLabel);
        HBox interfaceLine = new HBox();
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        Label interfaceLabel2 = new Label("interface");
        FxUtils.addToHBox(interfaceLine, interfaceLabel2);
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        interfaceDataCodes = new HashMap<>();
        interfaceDataNames = new HashMap<>();
        interfaceDataCodes.put("Input register (for RS232 only)", 0);
        interfaceDataNames.put(0, "Input register (for RS232 only)");
        options.add("Input register (for RS232 only)");
        interfaceDataCodes.put("Output register (for RS232 only)", outputRegisterValue);
        interfaceDataNames.put(outputRegisterValue, "Output register (for RS232 only)");
        options.add("Output register (for RS232 only)");
        interfaceDataCodes.put("UART 1 (Pins Rx1/Tx1)", 2);
        interfaceDataNames.put(2, "UART 1 (Pins Rx1/Tx1)");
        options.add("UART 1 (Pins Rx1/Tx1)");
        interfaceDataCodes.put("UART 2 (Pins Rx2/Tx2) (for RS232 only)", 3);
        interfaceDataNames.put(3, "UART 2 (Pins Rx2/Tx2) (for RS232 only)");
        options.add("UART 2 (Pins Rx2/Tx2) (for RS232 only)");
        interfaceDataBox = new ComboBox(options);
        FxUtils.addToHBox(interfaceLine, interfaceDataBox);
        rx1Box = new CheckBox("Rx1");
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        FxUtils.addToHBox(interfaceLine, rx1Box);
        rx2Box = new CheckBox("Rx2");
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        FxUtils.addToHBox(interfaceLine, rx2Box);
        tx1Box = new CheckBox("Tx1");
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        FxUtils.addToHBox(interfaceLine, tx1Box);
        tx2Box = new CheckBox("Tx2");
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        FxUtils.addToHBox(interfaceLine, tx2Box);
        // A new field replaces any dataInput from the stepper register dialog.
        dataInput = new HexByteField();
        FxUtils.addToHBox(interfaceLine, FxUtils.createSpacer(false, 10));
        Label dataLabel = new Label("data ");
        FxUtils.addToHBox(interfaceLine, dataLabel);
        FxUtils.addToHBox(interfaceLine, dataInput);
        FxUtils.addToVBox(vb1, interfaceLine);
        Label setSettingsLabel = new Label("Interface settings");
        FxUtils.addToVBox(vb1, setSettingsLabel);
        HBox settingsLine = new HBox();
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        Label interfaceLabel3 = new Label("interface");
        FxUtils.addToHBox(settingsLine, interfaceLabel3);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs485UartCodes = new HashMap<>();
        rs485UartNames = new HashMap<>();
        rs485UartCodes.put("UART 1", 2);
        rs485UartNames.put(2, "UART 1");
        options.add("UART 1");
        rs485UartCodes.put("UART 2 (for RS232 only)", 3);
        rs485UartNames.put(3, "UART 2 (for RS232 only)");
        options.add("UART 2 (for RS232 only)");
        rs485UartBox = new ComboBox(options);
        rs485UartBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(settingsLine, rs485UartBox);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        Label settingLabel = new Label("setting");
        FxUtils.addToHBox(settingsLine, settingLabel);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs485BaudModeCodes = new HashMap<>();
        rs485SettingNames = new HashMap<>();
        rs485BaudModeCodes.put("UART baud rate", 0);
        rs485SettingNames.put(0, "UART baud rate");
        options.add("UART baud rate");
        rs485BaudModeCodes.put("UART parity", uartParityMode);
        rs485SettingNames.put(uartParityMode, "UART parity");
        options.add("UART parity");
        rs485BaudModeBox = new ComboBox(options);
        FxUtils.addToHBox(settingsLine, rs485BaudModeBox);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        Label uartBaudRateLabel = new Label("UART baud rate");
        FxUtils.addToHBox(settingsLine, uartBaudRateLabel);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        rs485BaudRateField = new TextField();
        rs485BaudRateField.focusedProperty().addListener(new NumberFieldFormatter(rs485BaudRateField, 11979, 999, 11979));
        // Default baud rate 11979, i.e. 0x00002ECB, which a set sends as 0,0,0x2E,0xCB.
        rs485BaudRateField.setText(Integer.toString(11979));
        FxUtils.addToHBox(settingsLine, rs485BaudRateField);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        Label uartParityLabel = new Label("UART parity");
        FxUtils.addToHBox(settingsLine, uartParityLabel);
        FxUtils.addToHBox(settingsLine, FxUtils.createSpacer(false, 10));
        options = FXCollections.observableArrayList();
        rs485ParityCodes = new HashMap<>();
        rs485ParityNames = new HashMap<>();
        rs485ParityCodes.put("no parity", 0);
        rs485ParityNames.put(0, "no parity");
        options.add("no parity");
        rs485ParityCodes.put("even parity", 1);
        rs485ParityNames.put(1, "even parity");
        options.add("even parity");
        rs485ParityCodes.put("odd parity", 2);
        rs485ParityNames.put(2, "odd parity");
        options.add("odd parity");
        rs485ParityBox = new ComboBox(options);
        rs485ParityBox.getSelectionModel().selectFirst();
        FxUtils.addToHBox(settingsLine, rs485ParityBox);
        FxUtils.addToVBox(vb1, settingsLine);
        Pane grow = FxUtils.createSpacer(true, 10);
        FxUtils.addToVBox(vb1, grow);
        HBox hb = new HBox();
        // A fixed spacer of 330 pushes the set and get buttons to the right.
        FxUtils.addToHBox(hb, FxUtils.createSpacer(false, 330));
        Button setRS232Button = new Button("set");
        setRS232Button.getStyleClass().add("button_with_border");
        setRS232Button.setOnAction(new Rs232Rs485SetHandler(this));
        FxUtils.addToHBox(hb, setRS232Button);
        FxUtils.addToHBox(hb, FxUtils.createSpacer(false, 10));
        Button getRS232Button = new Button("get");
        getRS232Button.getStyleClass().add("button_with_border");
        getRS232Button.setOnAction(new Rs232Rs485GetHandler(this));
        FxUtils.addToHBox(hb, getRS232Button);
        FxUtils.addToVBox(vb1, hb);
        // Listeners are added only after every control exists and just before the first selection,
        // so the initial selectFirst calls fire them with all controls in place.
        rs232FunctionBox.valueProperty().addListener(new Rs232FunctionListener(this));
        rs232FunctionBox.getSelectionModel().selectFirst();
        interfaceDataBox.valueProperty().addListener(new Rs232InterfaceDataListener(this));
        interfaceDataBox.getSelectionModel().selectFirst();
        rs485BaudModeBox.valueProperty().addListener(new Rs485BaudModeListener(this));
        rs485BaudModeBox.getSelectionModel().selectFirst();
        FxUtils.showDialogWithButtons(null, title, vb1, null, cssUrl);
    }

    @FXML
    void bSteppermotorOnMouseClicked(MouseEvent event) {
        // Builds the stepper homing dialog; controllerBoxes and homingBoxes are replaced, so this
        // dialog and the register dialog share the controller boxes of whichever opened last.
        String title = "Steppermotor complex functions";
        VBox vb1 = new VBox();
        HBox controllerHb = new HBox();
        Label label = new Label("Steppercontroller: ");
        FxUtils.addToHBox(controllerHb, label);
        controllerBoxes = new ArrayList<CheckBox>();
        // One box per channel; box i adds bit i to the controller mask sent by the stepper
        // commands.
        for (int i = 0; i < Com1806Device.maxChannels; i++) {
            controllerBoxes.add(new CheckBox(Integer.toString(i + 1)));
            FxUtils.addToHBox(controllerHb, controllerBoxes.get(controllerBoxes.size() - 1));
        }
        FxUtils.addToVBox(vb1, controllerHb);
        HBox hb2 = new HBox();
        ToggleGroup motorGroup = new ToggleGroup();
        Label motorLabel = new Label("Motor: ");
        FxUtils.addToHBox(hb2, motorLabel);
        // Neither motor button is preselected, and stepperMotorCommand sends motor 2 whenever
        // Motor 1 is not selected.
        motor1Button = new RadioButton("Motor 1");
        motor1Button.setToggleGroup(motorGroup);
        RadioButton motor2Button = new RadioButton("Motor 2");
        motor2Button.setToggleGroup(motorGroup);
        FxUtils.addToHBox(hb2, motor1Button);
        FxUtils.addToHBox(hb2, motor2Button);
        FxUtils.addToVBox(vb1, hb2);
        Label settingsLabel = new Label("Settings");
        FxUtils.addToVBox(vb1, settingsLabel);
        HBox hb3 = new HBox();
        VBox hb4 = new VBox();
        HBox hb5 = new HBox();
        Label label2 = new Label("Homing:");
        FxUtils.addToHBox(hb5, label2);
        FxUtils.addToVBox(hb4, hb5);
        VBox hb6 = new VBox();
        // Five flags in a fixed order; stepperMotorCommand sends them as bytes 3 to 7 of the
        // homing command.
        homingBoxes = new ArrayList<>();
        homingBoxes.add(new CheckBox("Enable left switch"));
        homingBoxes.add(new CheckBox("Enable right switch"));
        homingBoxes.add(new CheckBox("Polarity left switch"));
        homingBoxes.add(new CheckBox("Polarity right switch"));
        homingBoxes.add(new CheckBox("Turn direction of the motor"));
        for (int i = 0; i < homingBoxes.size(); i++) {
            FxUtils.addToVBox(hb6, homingBoxes.get(i));
        }
        Button setButton = new Button("set");
        setButton.getStyleClass().add("button_with_border");
        setButton.setOnAction(new StepperHomingSetHandler(this));
        FxUtils.addToHBox(hb5, hb6);
        FxUtils.addToHBox(hb5, setButton);
        FxUtils.addToHBox(hb3, hb4);
        FxUtils.addToVBox(vb1, hb3);
        // Shown with a size argument of 250 through showDialogSized instead of
        // showDialogWithButtons.
        FxUtils.showDialogSized(null, title, vb1, null, cssUrl, 250);
    }

    @FXML
    void bSteppermotorRegisterOnMouseClicked(MouseEvent event) {
        // Builds the raw register access dialog: controller boxes, a combo box of controllers that
        // answered, a register byte and four data bytes, plus a send button.
        String title = "Steppermotor register access";
        VBox vb1 = new VBox();
        HBox controllerHb = new HBox();
        Label label = new Label("Steppercontroller: ");
        FxUtils.addToHBox(controllerHb, label);
        // Replaces the controller boxes of the homing dialog, if open, since both dialogs write
        // the same field.
        controllerBoxes = new ArrayList<CheckBox>();
        for (int i = 0; i < Com1806Device.maxChannels; i++) {
            controllerBoxes.add(new CheckBox(Integer.toString(i + 1)));
            FxUtils.addToHBox(controllerHb, controllerBoxes.get(controllerBoxes.size() - 1));
        }
        FxUtils.addToVBox(vb1, controllerHb);
        Line line = new Line(0, 0, 300, 0);
        line.setStroke(Color.WHITE);
        FxUtils.addToVBox(vb1, line);
        HBox hb2 = new HBox();
        Label lbShowData = new Label("Show data from steppercontroller: ");
        FxUtils.addToHBox(hb2, lbShowData);
        // Starts empty; stepperRegisterCommand fills it from the reply bitmask, and the listener
        // updates the data view when the selection changes.
        selectedControllers = FXCollections.observableArrayList();
        stepperMotorBox = new ComboBox(selectedControllers);
        // Fires whenever a reply refills the list and selects its first controller, and when the
        // user picks another one.
        stepperMotorBox.valueProperty().addListener(new StepperRegisterViewListener(this));
        FxUtils.addToHBox(hb2, stepperMotorBox);
        stepperStatusLabel = new Label("");
        motorLabel = new Label("");
        FxUtils.addToHBox(hb2, motorLabel);
        FxUtils.addToHBox(hb2, stepperStatusLabel);
        // A fresh empty map, so no status text is shown until something adds entries.
        stepperInfoNames = new HashMap<>();
        FxUtils.addToVBox(vb1, hb2);
        line = new Line(0, 0, 300, 0);
        line.setStroke(Color.WHITE);
        FxUtils.addToVBox(vb1, line);
        Label lbExample = new Label("example: 0x07 for register 7 and read or 0x87 for write ");
        FxUtils.addToVBox(vb1, lbExample);
        hb2 = new HBox();
        // New register and data fields replace those of the PDIO and RS232 dialogs, since both
        // fields are shared.
        registerInput = new HexByteField();
        label = new Label("register ");
        FxUtils.addToHBox(hb2, label);
        FxUtils.addToHBox(hb2, registerInput);
        FxUtils.addToVBox(vb1, hb2);
        hb2 = new HBox();
        dataInput = new HexByteField();
        label = new Label("data ");
        FxUtils.addToHBox(hb2, label);
        FxUtils.addToHBox(hb2, dataInput);
        FxUtils.addToVBox(vb1, hb2);
        Button setButton = new Button("send");
        setButton.getStyleClass().add("button_with_border");
        setButton.setOnAction(new StepperRegisterSendHandler(this));
        FxUtils.addToVBox(vb1, setButton);
        FxUtils.showDialogSized(null, title, vb1, null, cssUrl, 150);
    }

    /**
     * Shows the four data bytes of the selected controller from buffer 198, which holds two header
     * bytes followed by four bytes per answering controller.
     */
    final void updateStepperRegisterView() {
        int[] settings = ((Com1806Device) tester.getDevice()).getBuffer198();
        // Slot offset is 2 + 4 × index, e.g. index 1 reads bytes 6 to 9.
        int index = 2 + (stepperMotorBox.getSelectionModel().getSelectedIndex() << 2);
        // Requires the buffer to reach the end of the selected slot, 2 + 4 × (index + 1) bytes, so
        // a short reply leaves the field unchanged.
        if (settings != null && settings.length > 2 && settings.length >= 2 + (((stepperMotorBox.getSelectionModel().getSelectedIndex() + 1) << 2))) {
            // The four bytes are each written with Integer.toHexString and joined without
            // separators.
            String text = Integer.toHexString(settings[index++]) + Integer.toHexString(settings[index++]) + Integer.toHexString(settings[index++]) + Integer.toHexString(settings[index]);
            dataInput.setText(text);
        }
    }

    /**
     * Sends one raw register access to all selected controllers: a register byte below 0x80
     * carries four data bytes and waits for the reply in buffer 198, a byte of 0x80 or above is
     * sent alone and only checked for an ack.
     */
    final void stepperRegisterCommand() {
        int steppermotorController = 0;
        // Example: controllers 1 and 3 selected give mask 1 + 4 = 5.
        for (int i = 0; i < controllerBoxes.size(); i++) {
            if (controllerBoxes.get(i).isSelected()) {
                steppermotorController += 1 << i;
            }
        }
        if (steppermotorController == 0) {
            FxUtils.showInfoAlert("Please select the stepper controller and try it again.", "Error", cssUrl);
            return;
        }
        int[] register;
        // HexByteField parses the text to byte values; anything but exactly one byte is rejected
        // before sending.
        if ((register = registerInput.getBytes()).length != 1) {
            FxUtils.showInfoAlert("Please change the register input - only one byte is allowed.", "Error", cssUrl);
            return;
        }
        int[] dataPart;
        // The threshold is the high bit of the register byte: 0x07 needs four data bytes, 0x87 is
        // sent without data.
        if (register[0] < 0x80) {
            if ((dataPart = dataInput.getBytes()).length != 4) {
                FxUtils.showInfoAlert("Please change the data input. Four byte are expected.", "Error", cssUrl);
                return;
            }
        } else {
            dataPart = null;
        }
        // Frame is mask, register, then the data bytes, e.g. {5, 0x07, 0x00, 0x00, 0x01, 0x00}.
        int length = 2;
        if (dataPart != null) {
            length += dataPart.length;
        }
        int[] data = new int[length];
        data[0] = steppermotorController;
        data[1] = register[0];
        if (dataPart != null) {
            for (int i = 0; i < dataPart.length; i++) {
                data[i + 2] = dataPart[i];
            }
        }
        // Buffer 198 and the shown controllers are cleared before sending on both branches, so only
        // a new reply ends the wait and is shown.
        ((Com1806Device) tester.getDevice()).clearBuffer198();
        selectedControllers.clear();
        stepperStatusLabel.setText("");
        int timeout = 100;
        // The ack result only matters for the data-less case below; with data, the reply in buffer
        // 198 is what counts.
        boolean check = tester.send(((Com1806Device) tester.getDevice()).createCommand197(data));
        // Without data nothing is read back, so the method ends after the ack check.
        if (dataPart == null) {
            if (!check) {
                FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand197(data)), "Error", cssUrl);
            }
            return;
        }
        // Polls until buffer 198 is filled, at most 100 times 10 ms.
        while (((Com1806Device) tester.getDevice()).getBuffer198() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in get steppermotor register access settings for " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand197(data)), "Error", cssUrl);
            return;
        }
        int[] settings;
        // Reply layout here is controller mask in byte 0 and register in byte 1, then four data
        // bytes per controller set in the mask.
        if ((settings = ((Com1806Device) tester.getDevice()).getBuffer198()).length > 3) {
            // Each set bit i adds controller i+1 to the combo list, e.g. mask 5 adds 1 and 3.
            int controllerConfig = settings[0];
            for (int i = 0; i < Com1806Device.maxChannels; i++) {
                if ((controllerConfig & (1 << i)) != 0) {
                    selectedControllers.add(i + 1);
                }
            }
            // Selecting the first controller fires the view listener; with an empty mask nothing
            // is selected.
            if (controllerConfig != 0) {
                stepperMotorBox.getSelectionModel().selectFirst();
            }
            // Echoes the register from the reply back into the input so the user sees which
            // register answered.
            registerInput.setText(Integer.toHexString(settings[1]));
            updateStepperRegisterView();
        } else {
            MathDspUtils.printTimestamped("data not as expected");
        }
    }

    /**
     * Handles every stepper opcode: builds a set payload for op 0, the value opcode or the homing
     * opcode, or a three-byte get for the listed get opcodes, then for a get decodes buffer 198
     * into the control that matches the reply opcode. Only op[0] is used.
     */
    void stepperMotorCommand(int[] op) {
        int[] data = null;
        int steppermotorController = 0;
        for (int i = 0; i < controllerBoxes.size(); i++) {
            if (controllerBoxes.get(i).isSelected()) {
                steppermotorController += 1 << i;
            }
        }
        if (steppermotorController == 0) {
            FxUtils.showInfoAlert("Please select the stepper controller and try it again.", "Error", cssUrl);
            return;
        }
        int motor;
        // With neither radio button selected the motor defaults to 2.
        if (motor1Button.isSelected()) {
            motor = 1;
        } else {
            motor = 2;
        }
        boolean getOp = false;
        // Op 0 sends the code of the selected setting name as the fourth byte.
        if (op[0] == 0) {
            data = new int[]{op[0], steppermotorController, motor, stepperSettingCodes.get(stepperSettingBox.getValue())};
        } else if (op[0] != getStepperSettingsOpcode && op[0] != getStepperValueOpcode && op[0] != getConfig14Opcode
                && op[0] != getConfig32Opcode && op[0] != getCounterOpcode && op[0] != getTimeOpcode
                && op[0] != getStepperConfigOpcode) {
            // Set ops other than value and homing leave data null and are rejected below.
            if (op[0] == stepperValueOpcode) {
                int tmp = Integer.parseInt(pwmValueField.getText());
                // Big-endian split of the parsed value; >>> keeps the top byte in 0 to 255 for
                // negatives, e.g. 300 gives 0,0,1,44 and -1 gives 255,255,255,255.
                data = new int[]{op[0], steppermotorController, motor, tmp >>> 24, (tmp >> 16) & 0xff, (tmp >> 8) & 0xff, tmp & 0xff};
            } else if (op[0] == stepperHomingOpcode) {
                // Three header bytes (op, mask, motor) plus one byte per homing box, eight bytes
                // for the five boxes.
                data = new int[3 + homingBoxes.size()];
                int i = 0;
                data[i++] = op[0];
                data[i++] = steppermotorController;
                data[i++] = motor;
                for (int j = 0; j < homingBoxes.size(); j++) {
                    if (homingBoxes.get(j).isSelected()) {
                        data[i++] = 1;
                    } else {
                        data[i++] = 0;
                    }
                }
            }
        } else {
            // Any op in the get list is sent as op, mask and motor, and the reply is awaited.
            data = new int[]{op[0], steppermotorController, motor};
            getOp = true;
        }
        // Reached only for set opcodes not handled above.
        if (data == null) {
            MathDspUtils.printTimestamped("set/ get StepperMotorSettings something is not implemented");
            return;
        }
        // Clearing the buffer and the shown reply before sending makes the wait below end only on
        // a new reply and keeps stale values off screen.
        if (getOp) {
            ((Com1806Device) tester.getDevice()).clearBuffer198();
            selectedControllers.clear();
            stepperStatusLabel.setText("");
            motorLabel.setText("");
        }
        int timeout = 100;
        // The frame is built with the static builder, unlike most other commands which call it on
        // the device instance.
        boolean check = tester.send(Com1806Device.createCommand198(data));
        if (!getOp) {
            if (!check) {
                FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(Com1806Device.createCommand198(data)), "Error", cssUrl);
            }
            return;
        }
        while (((Com1806Device) tester.getDevice()).getBuffer198() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            String info = stepperInfoNames.get(op[0]);
            FxUtils.showInfoAlert("Timeout in get stepper motor settings for " + info, "Error", cssUrl);
            return;
        }
        int[] settings;
        // A reply needs at least four bytes: opcode, controller mask, motor, and data from byte 3.
        if ((settings = ((Com1806Device) tester.getDevice()).getBuffer198()).length > 3) {
            // Here the mask is in byte 1, unlike the register access reply where it is in byte 0.
            int controllerConfig = settings[1];
            for (int i = 0; i < Com1806Device.maxChannels; i++) {
                if ((controllerConfig & (1 << i)) != 0) {
                    selectedControllers.add(i + 1);
                }
            }
            if (controllerConfig != 0) {
                stepperMotorBox.getSelectionModel().selectFirst();
            }
            // Byte 2 is the motor number, shown as e.g. "Motor2; ".
            motorLabel.setText("Motor" + settings[2] + "; ");
            // show the value of the selected controller from the answer
            int[] answer = ((Com1806Device) tester.getDevice()).getBuffer198();
            // Per-controller data starts at byte 3 with a width set by the opcode: settings and
            // counter 1 byte, 14-bit config 2, time 3, value and 32-bit config 4.
            if (answer[0] == getStepperSettingsOpcode) {
                stepperSettingBox.setValue(stepperSettingNames.get(answer[stepperMotorBox.getSelectionModel().getSelectedIndex() + 3]));
            } else if (answer[0] == getStepperValueOpcode) {
                // Value slot is 3 + 4 × index, e.g. index 1 reads bytes 7 to 10 as a big-endian
                // int.
                int index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 2) + 3;
                int value = (answer[index++] << 24) + (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                pwmValueField.setText(Integer.toString(value));
            } else if (answer[0] == getConfig14Opcode) {
                for (int i = 0; i < register14Boxes.size(); i++) {
                    register14Boxes.get(i).setSelected(false);
                }
                // Two bytes per controller from byte 3; e.g. index 2 reads bytes 7 and 8.
                int index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 1) + 3;
                int value = (answer[index++] << 8) + answer[index];
                // Bits map in reverse: bit 0 selects the last box of register14Boxes, bit 13 the
                // first.
                for (int bit = 0; bit < 14; bit++) {
                    if ((value & (1 << bit)) != 0) {
                        register14Boxes.get(register14Boxes.size() - 1 - bit).setSelected(true);
                    }
                }
            } else if (answer[0] == getConfig32Opcode) {
                for (int i = 0; i < register32Boxes.size(); i++) {
                    register32Boxes.get(i).setSelected(false);
                }
                int index;
                // With no controller selected the index is -1, so (-1 << 2) + 3 = -1 and the
                // method returns before reading the array.
                if ((index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 2) + 3) < 0) {
                    return;
                }
                int value = (answer[index++] << 24) + (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                for (int bit = 0; bit < 32; bit++) {
                    if ((value & (1 << bit)) != 0) {
                        bit32Boxes.get(bit).setSelected(true);
                    }
                }
            } else if (answer[0] == getCounterOpcode) {
                // One byte per controller, so the counter shown is in 0 to 255.
                int value = answer[stepperMotorBox.getSelectionModel().getSelectedIndex() + 3];
                stepperCounterField.setText(Integer.toString(value));
            } else if (answer[0] == getTimeOpcode) {
                // Three bytes per controller: index 1 reads bytes 6 to 8 as a 24-bit big-endian
                // value.
                int index = stepperMotorBox.getSelectionModel().getSelectedIndex() * 3 + 3;
                int value = (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                stepperTimeField.setText(Integer.toString(value));
            } else if (answer[0] == getStepperConfigOpcode) {
                // For the config opcode, byte 3 holds the register code and controller data starts
                // at byte 4; codes 1 to 14 go to the else branch, 15 to 17 are bit registers.
                if (answer[3] != registerCode1 && answer[3] != registerCode2 && answer[3] != registerCode3
                        && answer[3] != registerCode4 && answer[3] != registerCode5 && answer[3] != registerCode6
                        && answer[3] != registerCode7 && answer[3] != registerCode8 && answer[3] != registerCode9
                        && answer[3] != registerCode10 && answer[3] != registerCode11 && answer[3] != registerCode12
                        && answer[3] != registerCode13 && answer[3] != registerCode14) {
                    if (answer[3] == registerCode15) {
                        for (int i = 0; i < config32FlagBoxes.size(); i++) {
                            config32FlagBoxes.get(i).setSelected(false);
                        }
                        // 32-bit register: slot 4 + 4 × index, and bit n selects the box under key
                        // n.
                        int index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 2) + 4;
                        int value = (answer[index++] << 24) + (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                        for (int bit = 0; bit < 32; bit++) {
                            if ((value & (1 << bit)) != 0) {
                                config32Boxes.get(bit).setSelected(true);
                            }
                        }
                    } else if (answer[3] == registerCode16) {
                        for (int i = 0; i < config24FlagBoxes.size(); i++) {
                            config24FlagBoxes.get(i).setSelected(false);
                        }
                        // 24-bit register: three bytes per controller from byte 4.
                        int index = stepperMotorBox.getSelectionModel().getSelectedIndex() * 3 + 4;
                        int value = (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                        for (int bit = 0; bit < 24; bit++) {
                            if ((value & (1 << bit)) != 0) {
                                config24Boxes.get(bit).setSelected(true);
                            }
                        }
                    } else if (answer[3] == registerCode17) {
                        for (int i = 0; i < config16FlagBoxes.size(); i++) {
                            config16FlagBoxes.get(i).setSelected(false);
                        }
                        int index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 1) + 4;
                        int value = (answer[index++] << 8) + answer[index];
                        for (int bit = 0; bit < 16; bit++) {
                            if ((value & (1 << bit)) != 0) {
                                config16Boxes.get(bit).setSelected(true);
                            }
                        }
                    } else {
                        MathDspUtils.printTimestamped("implement something for config register, settingscode" + answer[3]);
                    }
                } else {
                    // Codes 1 to 14 share one decode, a 4-byte big-endian value at 4 + 4 × index,
                    // and differ only in the target field.
                    int index = (stepperMotorBox.getSelectionModel().getSelectedIndex() << 2) + 4;
                    int value = (answer[index++] << 24) + (answer[index++] << 16) + (answer[index++] << 8) + answer[index];
                    if (answer[3] == registerCode1) {
                        paramField1.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode2) {
                        paramField2.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode3) {
                        paramField3.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode4) {
                        paramField4.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode5) {
                        paramField5.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode6) {
                        paramField6.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode7) {
                        paramField7.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode8) {
                        paramField8.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode9) {
                        paramField9.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode10) {
                        paramField10.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode11) {
                        paramField11.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode12) {
                        paramField12.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode13) {
                        paramField13.setText(Integer.toString(value));
                    } else if (answer[3] == registerCode14) {
                        paramField14.setText(Integer.toString(value));
                    } else {
                        MathDspUtils.printTimestamped("implement something for config register, settingscode - set value" + answer[3]);
                    }
                }
            } else {
                MathDspUtils.printTimestamped("implement this in updateShownStepperMotorInfos");
            }
            // The opcode's name takes precedence; for a config reply without one, the register
            // code in byte 3 is tried next.
            if (stepperInfoNames.get(answer[0]) != null) {
                stepperStatusLabel.setText(stepperInfoNames.get(answer[0]));
                return;
            }
            // Only config replies carry a register code in byte 3, so the second lookup is limited
            // to that opcode.
            if (answer[0] == getStepperConfigOpcode && stepperInfoNames.get(answer[3]) != null) {
                stepperStatusLabel.setText(stepperInfoNames.get(answer[3]));
            }
            return;
        }
        // Reached when the reply is shorter than four bytes.
        MathDspUtils.printTimestamped("data not as expected");
    }

    @FXML
    void bNTCOnMouseClicked(MouseEvent event) {
        // Builds the NTC dialog with beta, Rn, Tn and temperature rows in a grid; the fields are
        // replaced on each opening.
        String title = "NTC settings";
        VBox vb1 = new VBox();
        HBox hb1 = new HBox();
        ToggleGroup ntcGroup = new ToggleGroup();
        ntc1Button = new RadioButton("NTC 1");
        ntc1Button.setToggleGroup(ntcGroup);
        // NTC 1 is preselected, so commands target NTC 1 until the user or a reply changes it.
        ntc1Button.setSelected(true);
        ntc2Button = new RadioButton("NTC 2");
        ntc2Button.setToggleGroup(ntcGroup);
        FxUtils.addToHBox(hb1, ntc1Button);
        FxUtils.addToHBox(hb1, ntc2Button);
        FxUtils.addToVBox(vb1, hb1);
        GridPane gp = new GridPane();
        gp.setHgap(3);
        gp.setVgap(3);
        gp.setPadding(new Insets(3, 3, 3, 3));
        FxUtils.addToVBox(vb1, gp);
        Label betaLabel = new Label("beta in K: ");
        gp.add(betaLabel, 0, 0);
        ntcBetaField = new TextField();
        ntcBetaField.focusedProperty().addListener(new NumberFieldFormatter(ntcBetaField, 0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
        ntcBetaField.setText(Double.toString(0));
        gp.add(ntcBetaField, 1, 0);
        Button setButton = new Button("set");
        setButton.getStyleClass().add("button_with_border");
        setButton.setOnAction(new CoM1806NtcBetaSetHandler(this));
        gp.add(setButton, 2, 0);
        Button getButton = new Button("get");
        getButton.getStyleClass().add("button_with_border");
        getButton.setOnAction(new CoM1806NtcBetaGetHandler(this));
        gp.add(getButton, 3, 0);
        Label rnLabel = new Label("Rn in \u2126: ");
        gp.add(rnLabel, 0, 1);
        ntcRnField = new TextField();
        ntcRnField.focusedProperty().addListener(new NumberFieldFormatter(ntcRnField, 0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
        ntcRnField.setText(Double.toString(0));
        gp.add(ntcRnField, 1, 1);
        Button setButton2 = new Button("set");
        setButton2.getStyleClass().add("button_with_border");
        setButton2.setOnAction(new CoM1806NtcRnSetHandler(this));
        gp.add(setButton2, 2, 1);
        Button getButton2 = new Button("get");
        getButton2.getStyleClass().add("button_with_border");
        getButton2.setOnAction(new CoM1806NtcRnGetHandler(this));
        gp.add(getButton2, 3, 1);
        Label tnLabel = new Label("Tn in \u00b0C: ");
        gp.add(tnLabel, 0, 2);
        ntcTnField = new TextField();
        ntcTnField.focusedProperty().addListener(new NumberFieldFormatter(ntcTnField, 0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
        ntcTnField.setText(Double.toString(0));
        gp.add(ntcTnField, 1, 2);
        Button setButton3 = new Button("set");
        setButton3.getStyleClass().add("button_with_border");
        setButton3.setOnAction(new CoM1806NtcTnSetHandler(this));
        gp.add(setButton3, 2, 2);
        Button getButton3 = new Button("get");
        getButton3.getStyleClass().add("button_with_border");
        getButton3.setOnAction(new CoM1806NtcTnGetHandler(this));
        gp.add(getButton3, 3, 2);
        Label tempLabel = new Label("Temp in \u00b0C: ");
        gp.add(tempLabel, 0, 3);
        ntcTempField = new TextField();
        ntcTempField.focusedProperty().addListener(new NumberFieldFormatter(ntcTempField, 0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
        ntcTempField.setText(Double.toString(0));
        gp.add(ntcTempField, 1, 3);
        Button getButton4 = new Button("get");
        getButton4.getStyleClass().add("button_with_border");
        getButton4.setOnAction(new CoM1806NtcTempGetHandler(this));
        gp.add(getButton4, 3, 3);
        FxUtils.showDialogWithButtons(null, title, vb1, null, cssUrl);
    }

    /**
     * Set ops 0, Rn and Tn send the parsed field as a float; every other op is a two-byte get that
     * waits for buffer 199 and writes the reply float into the field chosen by the reply opcode.
     */
    final void ntcCommand(int op) {
        int ntc;
        if (ntc1Button.isSelected()) {
            ntc = 1;
        } else {
            ntc = 2;
        }
        boolean getOp = false;
        int[] data;
        // Op 0 is the beta opcode; Rn and Tn use their constants, and any other value counts as a
        // get.
        if (op == 0 || op == ntcRnOpcode || op == ntcTnOpcode) {
            double value;
            if (op == 0) {
                value = Double.parseDouble(ntcBetaField.getText());
            } else if (op == ntcRnOpcode) {
                value = Double.parseDouble(ntcRnField.getText());
            } else {
                value = Double.parseDouble(ntcTnField.getText());
            }
            // The double is narrowed to float, so digits beyond float precision are dropped before
            // sending.
            int tmp = Float.floatToIntBits((float) value);
            // Example: 3950.0 becomes 0x4576E000 and is sent as 0x45, 0x76, 0xE0, 0x00 after op
            // and NTC number.
            data = new int[]{op, ntc, tmp >>> 24, (tmp >> 16) & 0xff, (tmp >> 8) & 0xff, tmp & 0xff};
        } else {
            // A get sends only op and NTC number, e.g. {131, 1} asks for the temperature of NTC 1.
            data = new int[]{op, ntc};
            getOp = true;
        }
        if (getOp) {
            ((Com1806Device) tester.getDevice()).clearBuffer199();
        }
        int timeout = 100;
        boolean check = tester.send(((Com1806Device) tester.getDevice()).createCommand199(data));
        if (!getOp) {
            if (!check) {
                FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand199(data)), "Error", cssUrl);
            }
            return;
        }
        while (((Com1806Device) tester.getDevice()).getBuffer199() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in get NTC settings for " + MathDspUtils.intsToHex(((Com1806Device) tester.getDevice()).createCommand199(data)), "Error", cssUrl);
            return;
        }
        int[] settings;
        // A reply needs six bytes: opcode, NTC number and four float bytes.
        if ((settings = ((Com1806Device) tester.getDevice()).getBuffer199()).length > 5) {
            // Byte 1 equal to 1 selects NTC 1; any other value selects NTC 2.
            ntc1Button.setSelected(settings[1] == 1);
            ntc2Button.setSelected(settings[1] != 1);
            double value = Float.intBitsToFloat((settings[2] << 24) + (settings[3] << 16) + (settings[4] << 8) + settings[5]);
            // The reply opcode, not the request, picks the field; any opcode other than the three
            // parameter gets is shown as temperature.
            if (settings[0] == getNtcBetaOpcode) {
                ntcBetaField.setText(Double.toString(value));
            } else if (settings[0] == getNtcRnOpcode) {
                ntcRnField.setText(Double.toString(value));
            } else if (settings[0] == getNtcTnOpcode) {
                ntcTnField.setText(Double.toString(value));
            } else {
                ntcTempField.setText(Double.toString(value));
            }
        } else {
            MathDspUtils.printTimestamped("data not as expected " + MathDspUtils.intsToHex(settings));
        }
    }

    @FXML
    void bMasterInterfaceOnMouseClicked(MouseEvent event) {
        // Builds the master pass-through dialog with a function box, a hex data field and a send
        // button; masterFunctionCodes is rebuilt on each opening.
        String title = "Master interface pass through";
        HBox dialogPanel = new HBox();
        dialogPanel.setSpacing(3);
        dialogPanel.getChildren().add(new Label("Function: "));
        ObservableList items = FXCollections.observableArrayList();
        masterFunctionBox = new ComboBox<String>(items);
        dialogPanel.getChildren().add(masterFunctionBox);

        // Codes 1 to 3 are kept without a reverse map, since nothing in this dialog reads a reply.
        masterFunctionCodes = new HashMap<String, Integer>();
        masterFunctionCodes.put("full speed USB", 1);
        items.add("full speed USB");
        masterFunctionCodes.put("high speed USB", 2);
        items.add("high speed USB");
        masterFunctionCodes.put("isolated low-level interface", 3);
        items.add("isolated low-level interface");
        masterFunctionBox.getSelectionModel().selectFirst();

        masterDataInput = new HexByteField();
        dialogPanel.getChildren().add(new Label("data "));
        dialogPanel.getChildren().add(masterDataInput);

        Button setSiocsButton = new Button("Set");
        setSiocsButton.getStyleClass().add("button_with_border");
        setSiocsButton.setOnAction(new MasterCommandSendHandler(this));
        dialogPanel.getChildren().add(setSiocsButton);

        FxUtils.showDialogWithButtons(null, title, dialogPanel, null, cssUrl);
    }

    /**
     * Opens the device's command handler view against the current transceiver.
     */
    @FXML
    void bLogLutOnMouseClicked(MouseEvent event) {
        ((Com1806Device) tester.getDevice()).getCommandHandler().show(tester.getTransceiver());
    }

    /**
     * Sets which PDIO settings controls are usable; cb is the box that changed, and null means
     * refresh everything.
     */
    void updatePdioEnabled(ComboBox<String> cb) {
        // First enables the whole SPI group or the whole UART group for the chosen interface; the
        // later blocks then narrow the choice within the group, so this block must run first.
        if (interfaceSettingBox == cb || cb == null) {
            boolean spi = interfaceSettingCodes.get(interfaceSettingBox.getValue()) == spiInterface;
            spiOptionsBox.setDisable(!spi);
            spiPolarityBox.setDisable(!spi);
            spiSclkRateField.setDisable(!spi);
            uartOptionsBox.setDisable(spi);
            uartParityBox.setDisable(spi);
            uartBaudRateField.setDisable(spi);
        }
        // Within SPI, option code 0 (SCLK rate) enables the rate field and disables polarity, any
        // other option the reverse.
        if (interfaceSettingBox == cb || cb == spiOptionsBox || cb == null) {
            boolean spi_sclk_rate = spiOptionCodes.get(spiOptionsBox.getValue()) == 0;
            spiPolarityBox.setDisable(spi_sclk_rate);
            spiSclkRateField.setDisable(!spi_sclk_rate);
        }
        // Within UART, option code 0 enables the baud rate field and disables parity; e.g. UART
        // with "UART parity" leaves only the parity box usable.
        if (interfaceSettingBox == cb || cb == uartOptionsBox || cb == null) {
            boolean baud_rate = uartOptionCodes.get(uartOptionsBox.getValue()) == 0;
            uartParityBox.setDisable(baud_rate);
            uartBaudRateField.setDisable(!baud_rate);
        }
    }

    /**
     * Builds and sends one RS232/RS485 command for the chosen function and bank; set only checks a
     * NACK for input register writes, get waits for buffer 195 and copies a matching reply into
     * the controls.
     */
    void rs232Rs485Command(boolean set) {
        // Function codes double as set opcodes 0 to 3; the get opcode is chosen separately below.
        int op = rs232FunctionCodes.get(rs232FunctionBox.getValue());
        int bank = bankCodes.get(rs232BankBox.getValue());
        int[] data = null;
        boolean checkNack = false;
        String infoCheckNack = "";
        if (set) {
            // Payloads per function: {0, bank, mode}, {1, bank, uart, sink}, interface data with a
            // register mask or UART bytes, or settings with baud rate or parity.
            if (op == 0) {
                data = new int[]{op, bank, rs232ModeCodes.get(rs232ModeSelectBox.getValue())};
            } else if (op == sinkOpcode) {
                data = new int[]{op, bank, rs232UartCodes.get(rs232UartBox.getValue()), rs232SinkCodes.get(rs232SinkBox.getValue())};
            } else if (op == interfaceDataOpcode) {
                // Interface code 0 is the input register, sent with the Rx mask; e.g. Rx1 and Rx2
                // give 3.
                if (interfaceDataCodes.get(interfaceDataBox.getValue()) == 0) {
                    // Starts at 0, so with no Rx box selected the mask sent is 0.
                    int rxConfig = 0;
                    if (rx1Box.isSelected()) {
                        rxConfig++;
                    }
                    if (rx2Box.isSelected()) {
                        rxConfig += 2;
                    }
                    data = new int[]{op, bank, interfaceDataCodes.get(interfaceDataBox.getValue()), rxConfig};
                    checkNack = true;
                    infoCheckNack = "RS232/RS485 interface data - set input register: ";
                } else if (interfaceDataCodes.get(interfaceDataBox.getValue()) == outputRegisterValue) {
                    int txConfig = 0;
                    if (tx1Box.isSelected()) {
                        txConfig++;
                    }
                    if (tx2Box.isSelected()) {
                        txConfig += 2;
                    }
                    data = new int[]{op, bank, interfaceDataCodes.get(interfaceDataBox.getValue()), txConfig};
                } else {
                    // UART data is sent byte by byte after op, bank and interface; an empty field
                    // sends just those three bytes.
                    int[] dataPart = dataInput.getBytes();
                    data = new int[3 + dataPart.length];
                    int i = 0;
                    data[i++] = op;
                    data[i++] = bank;
                    data[i++] = interfaceDataCodes.get(interfaceDataBox.getValue());
                    for (int j = 0; j < dataPart.length; j++) {
                        data[i++] = dataPart[j];
                    }
                }
            } else if (op == settingsOpcode) {
                // Baud rate mode sends the rate as four big-endian bytes, e.g. 11979 as
                // 0,0,0x2E,0xCB; parity mode sends one parity code.
                if (rs485BaudModeCodes.get(rs485BaudModeBox.getValue()) == 0) {
                    int bautRate = Integer.parseInt(rs485BaudRateField.getText());
                    data = new int[]{op, bank, rs485UartCodes.get(rs485UartBox.getValue()), rs485BaudModeCodes.get(rs485BaudModeBox.getValue()),
                            bautRate >>> 24, (bautRate >> 16) & 0xff, (bautRate >> 8) & 0xff, bautRate & 0xff};
                } else {
                    data = new int[]{op, bank, rs485UartCodes.get(rs485UartBox.getValue()), rs485BaudModeCodes.get(rs485BaudModeBox.getValue()),
                            rs485ParityCodes.get(rs485ParityBox.getValue())};
                }
            }

            if (data == null) {
                MathDspUtils.printTimestamped("set RS232 and RS485 something is not implemented");
                return;
            }

            int timeOut = 200;
            // The flag is reset before sending so only a NACK caused by this command is seen.
            if (checkNack) tester.getDevice().resetNack();

            tester.send(((Com1806Device) tester.getDevice()).createCommand195(data));

            // Waits up to 200 polls of 10 ms for a NACK, then reports whether one came; the send
            // result itself is not checked.
            if (checkNack) {
                while (!tester.getDevice().isNackReceived() && timeOut > 0) {
                    timeOut--;
                    MathDspUtils.sleepMillis(10);
                }
                if (!tester.getDevice().isNackReceived() && timeOut <= 0) {
                    FxUtils.showInfoAlert(infoCheckNack + "no NACK and time out", "Info", cssUrl);
                } else if (tester.getDevice().isNackReceived()) {
                    FxUtils.showInfoAlert(infoCheckNack + "device sent NACK", "Info", cssUrl);
                } else FxUtils.showInfoAlert(infoCheckNack + "no NACK", "Info", cssUrl);
            }
            return;
        } else {
            // -1 marks "no get opcode"; it stays only if the function code matched none of the
            // four branches.
            int opGet = -1;
            if (op == 0) {
                // Each get opcode is the set code plus 128, and the request carries just enough to
                // address the value.
                opGet = getIoFunctionOpcode;
                data = new int[]{opGet, bank};
            } else if (op == sinkOpcode) {
                opGet = getSinkOpcode;
                data = new int[]{opGet, bank, rs232UartCodes.get(rs232UartBox.getValue())};
            } else if (op == interfaceDataOpcode) {
                opGet = getInterfaceDataOpcode;
                data = new int[]{opGet, bank, interfaceDataCodes.get(interfaceDataBox.getValue())};
                // A UART read (codes 2 and 3) is answered by NACK checking only; the method
                // reports the NACK outcome and returns without reading buffer 195.
                if (interfaceDataCodes.get(interfaceDataBox.getValue()) != 0 && interfaceDataCodes.get(interfaceDataBox.getValue()) != outputRegisterValue) {
                    checkNack = true;
                    infoCheckNack = "RS232/RS485 interface data - get UART: ";
                }
            } else if (op == settingsOpcode) {
                opGet = getSettingsOpcode;
                data = new int[]{opGet, bank, rs485UartCodes.get(rs485UartBox.getValue()), rs485BaudModeCodes.get(rs485BaudModeBox.getValue())};
            }
            if (data == null) {
                MathDspUtils.printTimestamped("get RS232 and RS485 something is not implemented");
                return;
            }
            // Reset before clearing and sending, so the NACK wait only sees a reaction to this
            // request.
            if (checkNack) tester.getDevice().resetNack();

            ((Com1806Device) tester.getDevice()).clearBuffer195();
            int timeout = 100;
            tester.send(((Com1806Device) tester.getDevice()).createCommand195(data));
            // On this path the reply buffer is not read at all, so UART data is not shown here.
            if (checkNack) {
                while (!tester.getDevice().isNackReceived() && timeout > 0) {
                    timeout--;
                    MathDspUtils.sleepMillis(10);
                }
                if (!tester.getDevice().isNackReceived() && timeout <= 0) {
                    FxUtils.showInfoAlert(infoCheckNack + "no NACK and time out", "Info", cssUrl);
                } else if (tester.getDevice().isNackReceived()) {
                    FxUtils.showInfoAlert(infoCheckNack + "device sent NACK", "Info", cssUrl);
                } else FxUtils.showInfoAlert(infoCheckNack + "no NACK", "Info", cssUrl);
                return;
            }
            while (((Com1806Device) tester.getDevice()).getBuffer195() == null && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout in get RS232 and RS485 settings", "Error", cssUrl);
                return;
            }
            int[] settings;
            // A reply is used only if it has three bytes or more, echoes the get opcode and echoes
            // the bank; the length test runs first so the index reads are within range.
            if ((settings = ((Com1806Device) tester.getDevice()).getBuffer195()).length < 3 || (settings[0] != opGet) || settings[1] != bank) {
                MathDspUtils.printTimestamped("get RS232 and RS485 answer not as expected " + Arrays.toString(settings));
                return;
            } else {
                // Each branch handles one reply type and returns; a reply that matches none falls
                // through to the log line at the end.
                if (settings[0] == getIoFunctionOpcode) {
                    rs232ModeSelectBox.setValue(rs232ModeNames.get(settings[2]));
                    return;
                }
                // Sink replies carry the UART in byte 2 and the sink code in byte 3.
                if (settings[0] == getSinkOpcode) {
                    rs232SinkBox.setValue(rs232SinkNames.get(settings[3]));
                    return;
                }
                // Register replies must also carry the mask in byte 3, e.g. 2 selects only Rx2.
                if (settings[0] == getInterfaceDataOpcode && settings[2] == 0 && settings.length > 3) {
                    int rxConfig = settings[3];
                    rx1Box.setSelected((rxConfig & 1) != 0);
                    rx2Box.setSelected((rxConfig & 2) != 0);
                    return;
                }
                if (settings[0] == getInterfaceDataOpcode && settings[2] == outputRegisterValue && settings.length > 3) {
                    int txConfig = settings[3];
                    tx1Box.setSelected((txConfig & 1) != 0);
                    tx2Box.setSelected((txConfig & 2) != 0);
                    return;
                }
                // Baud replies need eight bytes; e.g. 0,0,0x2E,0xCB in bytes 4 to 7 gives 11979.
                if (opGet == getSettingsOpcode && settings.length > 7 && settings[3] == 0) {
                    // Shifted bytes are added, which equals OR only while each byte is in 0 to
                    // 255.
                    int bautRate = (settings[4] << 24) + (settings[5] << 16) + (settings[6] << 8) + settings[7];
                    rs485BaudRateField.setText(Integer.toString(bautRate));
                    return;
                }
                if (opGet == getSettingsOpcode && settings.length > 4 && settings[3] == uartParityMode) {
                    rs485ParityBox.setValue(rs485ParityNames.get(settings[4]));
                    return;
                }
            }

            // Reached for a reply that passed the header checks but matched no decoder.
            MathDspUtils.printTimestamped("get RS232 and RS485 implement data handling " + Arrays.toString(settings));
        }
    }

    /**
     * Sets or reads one SPI or UART setting of the chosen PDIO bank: payload is opcode (3 or 131),
     * bank, interface, option, then for set a 4-byte rate or one polarity/parity code.
     */
    void pdioInterfaceCommand(boolean set) {
        ArrayList<Integer> data = new ArrayList<Integer>();
        // The literals 3 and 131 have the same values as settingsOpcode and getSettingsOpcode.
        if (set) {
            data.add(3);
        } else {
            data.add(131);
        }
        // Decimal parse of the hex item text; correct for "1" to "8".
        data.add(Integer.parseInt(bankBox.getValue()));
        data.add(interfaceSettingCodes.get(interfaceSettingBox.getValue()));

        // Any interface code other than SPI is treated as UART.
        if (interfaceSettingCodes.get(interfaceSettingBox.getValue()) == spiInterface) {
            data.add(spiOptionCodes.get(spiOptionsBox.getValue()));
            if (set) {
                if (spiOptionCodes.get(spiOptionsBox.getValue()) == 0) {
                    // Example: 1000000 Hz is 0x000F4240 and is sent as 0x00, 0x0F, 0x42, 0x40.
                    int bautRate = Integer.parseInt(spiSclkRateField.getText());
                    data.add(bautRate >>> 24);
                    data.add((bautRate >> 16) & 0xff);
                    data.add((bautRate >> 8) & 0xff);
                    data.add((bautRate) & 0xff);
                } else {
                    data.add(spiPolarityCodes.get(spiPolarityBox.getValue()));
                }
            }
        } else {
            data.add(uartOptionCodes.get(uartOptionsBox.getValue()));
            if (set) {
                if (uartOptionCodes.get(uartOptionsBox.getValue()) == 0) {
                    int bautRate = Integer.parseInt(uartBaudRateField.getText());
                    data.add(bautRate >>> 24);
                    data.add((bautRate >> 16) & 0xff);
                    data.add((bautRate >> 8) & 0xff);
                    data.add((bautRate) & 0xff);
                } else {
                    data.add(uartParityCodes.get(uartParityBox.getValue()));
                }
            }
        }
        // The list is copied to an int array because the device builders take int[].
        int[] dataArray = new int[data.size()];
        for (int i = 0; i < data.size(); i++) dataArray[i] = data.get(i);
        ((Com1806Device) tester.getDevice()).clearPdioConfig();
        int[] cmd = ((Com1806Device) tester.getDevice()).createCommand194(dataArray);
        tester.send(cmd);
        // A set sends and returns at once with no ack check; only a get waits for the reply.
        if (!set) {
            int timeout = 100;
            while (((Com1806Device) tester.getDevice()).getPdioConfig() == null && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout in wait for answer for get PDIO interface settings: " + Arrays.toString(cmd), "Error", cssUrl);
                return;
            }
            int[] tmp;
            // The reply must echo 131 in byte 0 and the sent bank, interface and option in bytes 1
            // to 3, or an alert shows the whole reply.
            if ((tmp = ((Com1806Device) tester.getDevice()).getPdioConfig()).length > 4) {
                boolean tmpWrong = false;
                // Bytes 1 to 3 are compared with the request because a reply for another bank or
                // option must not overwrite these fields.
                if (tmp[0] != 131) {
                    tmpWrong = true;
                } else for (int i = 1; i < 4; i++) {
                    if (tmp[i] != dataArray[i]) tmpWrong = true;
                }
                if (!tmpWrong) {
                    // Option code 0 means a 4-byte rate follows in bytes 4 to 7; the interface
                    // byte decides whether it is shown as the UART baud rate or the SPI clock
                    // rate.
                    if (tmp[3] == 0 || tmp[3] == 0) {
                        int value = (tmp[4] << 24) + (tmp[5] << 16) + (tmp[6] << 8) + tmp[7];
                        if (tmp[2] != spiInterface) uartBaudRateField.setText(Integer.toString(value));
                        else spiSclkRateField.setText(Integer.toString(value));
                    } else {
                        if (tmp[2] == spiInterface) spiPolarityBox.setValue(spiPolarityNames.get(tmp[4]));
                        else uartParityBox.setValue(uartParityNames.get(tmp[4]));
                    }
                } else FxUtils.showInfoAlert("Answer for get PDIO interface settings not correct: " + Arrays.toString(tmp), "Error", cssUrl);
            } else FxUtils.showInfoAlert("Answer for get PDIO interface settings is to short: " + Arrays.toString(tmp), "Error", cssUrl);
        }
    }

    /**
     * Enables only the controls that the chosen function and sub-choices use: mode for 0; UART and
     * sink for 1; interface data, Rx boxes, Tx boxes or the data field for 2; RS485 UART, mode,
     * and baud rate or parity for 3.
     */
    final void updateRs232Rs485Enabled() {
        // Each control is recomputed from the current values, so the method can be called after
        // any change in any order.
        rs232ModeSelectBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != 0);
        rs232SinkBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != sinkOpcode);
        rs232UartBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != sinkOpcode);
        interfaceDataBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode);
        // Rx boxes need both function 2 and interface code 0; Tx boxes need function 2 and
        // outputRegisterValue.
        rx1Box.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode
                || interfaceDataCodes.get(interfaceDataBox.getValue()) != 0);
        rx2Box.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode
                || interfaceDataCodes.get(interfaceDataBox.getValue()) != 0);
        tx1Box.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode
                || interfaceDataCodes.get(interfaceDataBox.getValue()) != outputRegisterValue);
        tx2Box.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode
                || interfaceDataCodes.get(interfaceDataBox.getValue()) != outputRegisterValue);
        // The data field is used only for UART interfaces, i.e. function 2 with codes other than 0
        // and 1.
        dataInput.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != interfaceDataOpcode
                || interfaceDataCodes.get(interfaceDataBox.getValue()) == outputRegisterValue
                || interfaceDataCodes.get(interfaceDataBox.getValue()) == 0);
        rs485UartBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != settingsOpcode);
        rs485BaudModeBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != settingsOpcode);
        // Baud rate field is usable only in settings with mode 0, parity only in settings with
        // uartParityMode.
        rs485BaudRateField.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != settingsOpcode
                || rs485BaudModeCodes.get(rs485BaudModeBox.getValue()) != 0);
        rs485ParityBox.setDisable(rs232FunctionCodes.get(rs232FunctionBox.getValue()) != settingsOpcode
                || rs485BaudModeCodes.get(rs485BaudModeBox.getValue()) != uartParityMode);
    }

    /**
     * For the IO state and output registers the IO boxes and get button are usable and the data
     * field is not; for I2C, SPI and UART it is the reverse.
     */
    final void updateIoEnabled() {
        for (int i = 0; i < ioBoxes.size(); i++) {
            ioBoxes.get(i).setDisable(!isRegisterInterface());
        }
        interfaceGetButton.setDisable(!isRegisterInterface());
        registerInput.setDisable(isRegisterInterface());
    }

    /**
     * Sends PDIO interface data: register interfaces send the IO mask with no data bytes, the
     * other interfaces send the hex bytes with mask 0; I2C then waits for the read-back.
     */
    final void sendInterfaceData() {
        int ioConfig = 0;
        int[] data;
        // ioConfig stays 0 for byte interfaces and data stays null for register interfaces, so the
        // builder gets exactly one meaningful part.
        if (isRegisterInterface()) {
            data = null;
            for (int i = 0; i < ioBoxes.size(); i++) {
                if (ioBoxes.get(i).isSelected()) {
                    ioConfig += 1 << i;
                }
            }
        } else {
            data = registerInput.getBytes();
        }
        // The config buffer is cleared before sending only for I2C, because only I2C is awaited
        // below and a stale reply must not end the wait.
        if (interfaceCodes.get(pdioInterfaceBox.getValue()) == i2cInterface) {
            ((Com1806Device) tester.getDevice()).clearPdioConfig();
        }
        boolean check = tester.send(Com1806Device.createIoCommand(
                Integer.parseInt(bankBox.getValue()), interfaceCodes.get(pdioInterfaceBox.getValue()), ioConfig, data));
        // I2C transfers answer with the read data
        if (interfaceCodes.get(pdioInterfaceBox.getValue()) == i2cInterface) {
            readInterfaceAnswer();
            return;
        }
        // Non-I2C interfaces are checked only by the send result; the frame is rebuilt for the
        // alert.
        if (!check) {
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(Com1806Device.createIoCommand(
                    Integer.parseInt(bankBox.getValue()), interfaceCodes.get(pdioInterfaceBox.getValue()), ioConfig, data)), "Error", cssUrl);
        }
    }

    /**
     * Waits for the PDIO config buffer and shows it: reply byte 0 is the bank, byte 1 the
     * interface, then either the IO mask or data bytes.
     */
    private void readInterfaceAnswer() {
        int timeout = 100;
        while (((Com1806Device) tester.getDevice()).getPdioConfig() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            if (interfaceCodes.get(pdioInterfaceBox.getValue()) == i2cInterface) {
                FxUtils.showInfoAlert("Timeout in wait for answer for set I\u00b2C data", "Error", cssUrl);
                return;
            }
            FxUtils.showInfoAlert("Timeout in getIoOutputRegister()", "Error", cssUrl);
            return;
        }
        int[] tmp;
        // A reply needs at least three bytes; shorter replies are ignored without a message.
        if ((tmp = ((Com1806Device) tester.getDevice()).getPdioConfig()).length > 2) {
            // Setting the interface box from the reply may change which interface
            // isRegisterInterface sees, so the decode below follows the reply's interface.
            bankBox.setValue(Integer.toHexString(tmp[0]));
            pdioInterfaceBox.setValue(interfaceNames.get(tmp[1]));
            // For register interfaces byte 2 is the mask: e.g. 0x05 selects boxes "1" and "3".
            if (isRegisterInterface()) {
                int ioConfig = tmp[2];
                for (int i = 0; i < ioBoxes.size(); i++) {
                    ioBoxes.get(i).setSelected((ioConfig & (1 << i)) != 0);
                }
                return;
            }
            // Bytes from index 2 on are each formatted with intsToHex and joined with a space
            // after each.
            String text = "";
            for (int i = 2; i < tmp.length; i++) {
                text = text + MathDspUtils.intsToHex(new int[]{tmp[i]}) + " ";
            }
            registerInput.setText(text);
        }
    }

    // true for the IO state and output registers, false for I2C, SPI and UART
    private boolean isRegisterInterface() {
        // Needs pdioInterfaceBox to hold a value present in interfaceCodes, since a null lookup
        // would throw on unboxing.
        if (interfaceCodes.get(pdioInterfaceBox.getValue()) != i2cInterface && interfaceCodes.get(pdioInterfaceBox.getValue()) != uartInterface
                && interfaceCodes.get(pdioInterfaceBox.getValue()) != spiInterface) {
            return true;
        }
        return false;
    }

    /**
     * Sets the UART Rx sink for the chosen bank; the interface argument is the literal 4, the same
     * value as uartInterface.
     */
    final void sendSink() {
        boolean acked;
        // Only the ack is checked; the command is rebuilt for the alert text.
        if (!(acked = tester.send(Com1806Device.createIoSinkCommand(
                Integer.parseInt(bankBox.getValue()), 4, sinkCodes.get(pdioSinkBox.getValue()))))) {
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(Com1806Device.createIoSinkCommand(
                    Integer.parseInt(bankBox.getValue()), 4, sinkCodes.get(pdioSinkBox.getValue()))), "Error", cssUrl);
        }
    }

    /**
     * Sets the function of one IO in a bank; bank, IO number and function code come from the three
     * PDIO combo boxes.
     */
    final void sendIoFunction() {
        boolean acked;
        if (!(acked = tester.send(Com1806Device.createIoFunctionCommand(
                Integer.parseInt(bankBox.getValue()), Integer.parseInt(ioNumberBox.getValue()),
                ioFunctionCodes.get(pdioIoFunctionBox.getValue()))))) {
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils.intsToHex(Com1806Device.createIoFunctionCommand(
                    Integer.parseInt(bankBox.getValue()), Integer.parseInt(ioNumberBox.getValue()),
                    ioFunctionCodes.get(pdioIoFunctionBox.getValue()))), "Error", cssUrl);
        }
    }

    /**
     * Requests the current data of the chosen interface and shows it through readInterfaceAnswer;
     * the buffer is cleared first so only this reply ends the wait.
     */
    final void requestInterface() {
        ((Com1806Device) tester.getDevice()).clearPdioConfig();
        tester.send(Com1806Device.createInterfaceDataRequest(
                Integer.parseInt(bankBox.getValue()), interfaceCodes.get(pdioInterfaceBox.getValue())));
        // The data field is emptied for byte interfaces, so a timed-out or short reply leaves it
        // blank rather than showing old bytes.
        if (!isRegisterInterface()) {
            registerInput.setText("");
        }
        readInterfaceAnswer();
    }

    /**
     * Reads the UART sink of the chosen bank; reply byte 0 is the bank and byte 2 the sink code.
     */
    final void requestSink() {
        ((Com1806Device) tester.getDevice()).clearPdioConfig();
        tester.send(Com1806Device.createIoSinkRequest(Integer.parseInt(bankBox.getValue()), 4));
        int timeout = 100;
        while (((Com1806Device) tester.getDevice()).getPdioConfig() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in getUart()", "Error", cssUrl);
            return;
        }
        int[] tmp;
        if ((tmp = ((Com1806Device) tester.getDevice()).getPdioConfig()).length > 2) {
            bankBox.setValue(Integer.toHexString(tmp[0]));
            // An unknown sink code yields null and clears the box's value.
            pdioSinkBox.setValue(sinkNames.get(tmp[2]));
        }
    }

    /**
     * Reads the function of one IO; reply bytes are bank, IO number and function code.
     */
    final void requestIoFunction() {
        ((Com1806Device) tester.getDevice()).clearPdioConfig();
        tester.send(Com1806Device.createIoFunctionRequest(
                Integer.parseInt(bankBox.getValue()), Integer.parseInt(ioNumberBox.getValue())));
        int timeout = 100;
        while (((Com1806Device) tester.getDevice()).getPdioConfig() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout in getIoFunction()", "Error", cssUrl);
            return;
        }
        int[] tmp;
        if ((tmp = ((Com1806Device) tester.getDevice()).getPdioConfig()).length > 2) {
            bankBox.setValue(Integer.toHexString(tmp[0]));
            // The IO number is written back as hex text to match the items "1" to "8".
            ioNumberBox.setValue(Integer.toHexString(tmp[1]));
            pdioIoFunctionBox.setValue(ioFunctionNames.get(tmp[2]));
        }
    }

    /**
     * Starts the RS232 test on a new thread each click, so the JavaFX thread stays free while it
     * runs.
     */
    @FXML
    private void bRS232OnAction() {
        Rs232PortTestThread rs232Thread = new Rs232PortTestThread(this, "rs232Test");
        rs232Thread.start();
    }

    /**
     * Starts the RS485 test on its own thread in the same way.
     */
    @FXML
    private void bRS485OnAction() {
        Rs485PortTestThread rs485Thread = new Rs485PortTestThread(this, "rs485Test");
        rs485Thread.start();
    }

    /**
     * Starts the stepper motor test on its own thread; nothing stops a second click from starting
     * a parallel run.
     */
    @FXML
    private void bStepperMotorTestOnAction() {
        StepperMotorTestThread stepperMotorThread = new StepperMotorTestThread(this, "stepperMotorTest");
        stepperMotorThread.start();
    }

}
