/*
 * Builds a Swing tester window for one EIT device and runs its debug functions and on-board
 * hardware tests. buildUi lays out a column of buttons, and actionPerformed turns each click into
 * a command sent through the inherited send, a small dialog, or a worker thread. Many actions
 * follow the same order: clear one of the device object's reply caches, send a query, then poll
 * that cache every 10 ms for about one second. The measurement tests use createSetup to build a
 * MeasurementSetup3, push it with applySetup, drain the frame queue, start streaming, and collect
 * frames until the setup's repeat count is reached. They then stop streaming and judge the frames
 * with computeStatistics or with fixed expected values; the resistor phantom and drift tests save
 * their reports and data to a timestamped folder and zip it.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.ElectrodeSolver;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.InfoLink;
import de.dalrero.mathdsp.utility.DalreroFileChooser;
import de.dalrero.mathdsp.serial.Connection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Tester window for EIT devices.
 * Offers several debug functions and on-board hardware tests.
 */
public final class DeviceTester extends AbstractTester {
    /**
     * First program argument that enables the debug mode
     * */
    private static String piString = "3.1416";

    /**
     * Shows additional buttons
     * */
    final boolean debugMode;

    /**
     * Shows additional information in the performance test dialogs
     * */
    private final boolean controllerDebug;


    /**
     * The constructor casts the inherited device to this type once, so the command builders and
     * reply caches (status values, system status, event buffer, device info, frame queue) all come
     * from this one object that the inherited device field also holds.
     */
    EitDevice eitDevice;
    /**
     * Not placed in the buttons vector, so setButtonsEnabled never disables it; it stays usable
     * while everything else is greyed out. Its selected state mirrors the connection:
     * actionPerformed connects or disconnects on each click, and onConnectionLost clears it.
     */
    public JToggleButton connectButton;
    /**
     * A selected click starts an amplitude compensation dialog thread; deselecting it does nothing
     * here. It is only listed in debug mode.
     */
    JToggleButton amplitudeCompensationButton;
    /**
     * A selected click starts a configuration dialog thread named for the time data test; the
     * release is ignored by actionPerformed.
     */
    JToggleButton timeDataTestButton;
    /**
     * Starts a sine fit test thread when pressed into the selected state; only listed in debug
     * mode.
     */
    private JToggleButton sineFitTestButton;
    /**
     * Always listed. A selected click starts a MeasurementThread that receives this button;
     * measurementMonitoringButton starts the same thread class under another thread name.
     */
    JToggleButton measurementButton;
    /**
     * Same MeasurementThread as the plain measurement button but started under the monitoring
     * thread name, with this button handed to it.
     */
    JToggleButton measurementMonitoringButton;
    /**
     * Stress test for the device connection
     * */
    private JToggleButton testButton;
    /**
     * Writes the Log-LookUpTable
     * */
    JToggleButton writeLogLutButton;
    /**
     * iterates through all channels
     * */
    JToggleButton channelTestButton;
    /**
     * Debug-only toggle; a selected click starts the precision test thread, and a release is not
     * handled here.
     */
    JToggleButton precisionTestButton;
    private JToggleButton compensationButton;
    /**
     * Tests the front-end by using different configurations
     * */
    private JToggleButton frontEndTestButton;
    /**
     * Debug-only. Selecting it starts the excitation setting test thread; releasing it sends an
     * injection command with plus, minus and gain all zero.
     */
    private JToggleButton excitationSettingTestButton;
    /**
     * Tests the cables pair by pair
     * */
    private JToggleButton cableTestButton;
    /**
     * Measurement using generate-setup parameters
     * */
    JToggleButton generateSetupButton;


    /**
     * Resistor phantom test, basic and advanced mode
     * */
    private JToggleButton resistorPhantomTestButton;
    /**
     * Debug-only. A click runs runAdvancedResistorPhantom: when selected it starts the test with
     * the setup dialog, when released it only sends the measurement stop command.
     */
    private JToggleButton resistorPhantomAdvancedButton;
    /**
     * Debug-only; shows the device's event buffer as hex in a message box.
     */
    private JButton eventBufferButton;
    /**
     * Debug-only; shows the device's system status as hex in a message box.
     */
    private JButton systemStatusButton;
    /**
     * Debug-only; opens a small DDS dialog with a power toggle, an output channel choice, an
     * amplitude and a frequency field.
     */
    private JButton ddsButton;

    /**
     * Sets a fixed injection pair and gain
     * */
    private JButton excitationSettingButton;
    /**
     * Sets a fixed measurement-channel of the ext-port
     * */
    private JButton extPortButton;
    /**
     * Debug-only; asks whether to activate or deactivate and sends the operation flag command with
     * true or false.
     */
    private JButton activateShieldButton;
    /**
     * Debug-only; opens a dialog with an overwrite check box and an activate/deactivate choice and
     * sends both flags in one overwrite command.
     */
    private JButton signalDivisionButton;
    /**
     * Always listed; writes the selected entries of dataList to .eit files through
     * saveSelectedData.
     */
    private JButton saveDataButton;
    /**
     * Debug-only; reads the network settings from the device one query at a time and opens a
     * dialog to edit them.
     */
    private JButton wifiButton;
    /**
     * Always listed; lets the user choose between the two current source settings and sends the
     * chosen one.
     */
    private JButton currentSourceButton;
    /**
     * Debug-only plain button; every click starts a new SNR test thread.
     */
    private JButton snrTestButton;
    /**
     * Debug-only; starts the ADC range dialog thread.
     */
    private JButton adcRangeButton;
    /**
     * Debug-only; starts the DDS compensation settings thread.
     */
    private JButton ddsCompensationButton;
    /**
     * Reads all measurement rows of the device
     * */
    private JButton readMeasurementButton;
    /**
     * Always listed; every click starts a channel and device test thread.
     */
    private JButton channelDeviceTestButton;
    /**
     * Always listed; starts the channel count dialog thread.
     */
    private JButton setChannelCountButton;
    /**
     * Only listed when the device has a control panel, because its action calls show on that
     * panel.
     */
    private JButton batteryStatusButton;
    /**
     * Always listed; runs setMacAddress, which reads the current address, lets the user edit it
     * and writes it back.
     */
    private JButton setMacAddressButton;


    /**
     * Debug-only; runs selectOutputMode to pick which internal value the device reports as output
     * data.
     */
    private JButton switchOutputDataButton;
    /**
     * Always listed; sends the reset command and reports in a dialog whether send returned true.
     */
    private JButton deactivateJtagButton;
    /**
     * Always listed; opens the device's own set-ID dialog with this tester as argument.
     */
    private JButton setDeviceIdButton;
    /**
     * Always listed; opens the device's second ID dialog, labelled for the front end.
     */
    private JButton setFrontendDevIdButton;

    /**
     * Always listed; shows the device's EIT extension dialog over the inherited transceiver.
     */
    private JButton logLutButton;

    /**
     * Field for sending raw hex commands
     * */
    private JTextField commandField;

    /**
     * Collects the last commands for reuse
     * */
    private Vector<String> commandHistory;
    /**
     * Current position in @ref commandHistory
     * */
    private int historyIndex;
    /**
     * sets the maximum history size
     * */
    private int historyLimit = 20;
    /**
     * List of received EIT-Data
     * */
    JList<EitData> dataList;
    /**
     * Holds every button that setButtonsEnabled switches and that buildUi lays out, in insertion
     * order. Debug-only buttons are created and get listeners in all modes, but they are only
     * added here in debug mode, so outside it they never appear on screen.
     */
    private Vector<AbstractButton> buttons;



    /**
     * Created by buildUi and used as the owner of most dialogs; the resistor phantom threads
     * dispose it when asked to close the main frame.
     */
    JFrame frame;
    /**
     * Static, so every DeviceTester instance shares it and the last constructor run wins. It sizes
     * the default injection arrays, the columns of showEitData, the pairs of runFrontEndTest1 and
     * the cable pairs of runCableTest.
     */
    public static int channelCount;
    /**
     * amplitude compensation scaling factor
     * */
    double voltageScale = 1.0;


    /**
     * Upper sweep limit in Hz used by measureAdjacentStatistics. With the default equal to
     * minFrequency, the sweep there starts as a single frequency.
     */
    double maxFrequency = 100e3;
    /**
     * min. frequency in Hz
     * */
    double minFrequency = 100e3;




    double tolerance = 0.0001;
    /**
     * stores 0: linear, 1: logarithmic scaling
     * */
    int linLogMode = 0;
    int burstRepeat = 1;
    int frameRepeat = 1;
    boolean autoSave = true;
    // settings of the last monitoring measurement (MeasurementThread)
    double amplitude = 0.005;
    /**
     * Frame rate handed to createSetup by measureAdjacentStatistics; createSetup may clamp it and
     * shows a message when it does.
     */
    double frameRate = 10.0;
    boolean activeGuard;
    /**
     * Number of sweep steps used by measureAdjacentStatistics; with the default 1, only one
     * frequency is measured.
     */
    int frequencyCount = 1;
    String autoSaveDirectory = "";
    /**
     * injection plus setup per channel
     * */
    int[] injectionPlus;
    /**
     * injection minus setup per channel
     * */
    int[] injectionMinus;
    /**
     * Standard boundary condition for all new generated setups
     * */
    private MeasurementSetup3.Boundary defaultBoundary = MeasurementSetup3.Boundary.INTERNAL;
    /**
     * Standard switch configuration for all new generated setups
     * */
    private MeasurementSetup3.SwitchType defaultSwitchType = MeasurementSetup3.SwitchType.REED_RELAY;
    /**
     * Standard measuring mode for all new generated setups
     * */
    private MeasurementSetup3.MeasureMode defaultMeasureMode = MeasurementSetup3.MeasureMode.SINGLE_ENDED;
    /**
     * Standard DDS gain for all new generated setups
     * */
    private int defaultDdsGain = 1;





    boolean measuring = false;




    String statusText = "";
    File lastFile = new File("");
    /**
     * Last path used for saving data
     * */
    private String lastSavePath = "";

    /**
     * Written by readHardwareVersion from the device's sequence counter. startMeasurement only
     * sends the external port channel when this is non-zero, so until the hardware version has
     * been read no external port channel is set there.
     */
    int extPortStatus;
    /**
     * Frame is disposed instead of exiting the program when closed
     * */
    private boolean disposeOnClose = false;





    /**
     * Shared by all test reports; it always prints three decimals, for example 12.3456 becomes
     * "12.346" and 0.1 becomes "0.100".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.000");


    /**
     * Initializes the DeviceTester
     *
     * @param device the device to test
     *
     * */
    public DeviceTester(Device device, final String[] args, final Connection connection, boolean controllerDebug) {
        // The base class keeps the device and the connection; main passes a null connection.
        super(device, connection);
        // Set unconditionally here, so a window built after this constructor always uses
        // DISPOSE_ON_CLOSE instead of ending the JVM.
        disposeOnClose = true;
        this.controllerDebug = controllerDebug;

        // args must hold at least one element; main supplies {""} when started without arguments.
        // Only an exact match with piString turns debug mode on.
        if(args[0].equals(DeviceTester.piString))
            this.debugMode = true;
        else
            this.debugMode = false;


        // Throws ClassCastException when the device is not an EitDevice, so every caller must pass
        // one.
        eitDevice = (EitDevice) device;
        // Zero keeps startMeasurement from sending an external port channel until
        // readHardwareVersion has run.
        extPortStatus =0;
        buttons = new Vector<AbstractButton>();
        commandHistory = new Vector<String>();

        // Overwrites the static count shared with any other tester instance.
        channelCount = eitDevice.getChannelCount();
        injectionPlus = new int[channelCount];
        injectionMinus = new int[channelCount];
        // Default adjacent pattern: pair i injects into channel i+1 and out of channel i+2. With
        // 16 channels the loop yields (1,2), (2,3) up to (16,17); the two lines after it replace
        // the last pair with (16,1).
        for(int i=0; i<channelCount;i++) {
            injectionPlus[i] = i + 1;
            injectionMinus[i] = i + 2;
        }
        // Closes the ring so no channel number above channelCount is used. This needs at least one
        // channel; with zero the index -1 throws.
        injectionPlus[channelCount-1] = channelCount;
        injectionMinus[channelCount-1] = 1;


        System.err.println("Acmetec EIT Tester: 1.5.1");

    }

    /**
     * Starts the EIT tester on its own. args[0] "3.1416" switches on the debug buttons; the
     * connection is chosen in the connection chooser.
     */
    public static void main(final String[] args) {
        // The device is built from fixed hardware info numbers passed as they stand; a null
        // connection and controllerDebug false are passed, and the window is shown at once.
        new DeviceTester(new EitDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0")),
                         args.length > 0 ? args : new String[] {""}, null, false).buildUi(true);
    }

    /**
     * Initialization of all buttons
     *
     * @param visible sets the frame visible
     * */
    public final void buildUi(final boolean visible){
        // Created first and laid out separately from the buttons vector, so it is the one control
        // that works before a connection exists.
        connectButton = new JToggleButton("connect");
        connectButton.addActionListener(this);
        // Listed in every mode, like the frontend ID and log LUT buttons below.
        setDeviceIdButton = new JButton("Set device ID");
        setDeviceIdButton.addActionListener(this);
        buttons.addElement(setDeviceIdButton);
        setFrontendDevIdButton = new JButton("Set frontend devID");
        setFrontendDevIdButton.addActionListener(this);
        buttons.addElement(setFrontendDevIdButton);
        logLutButton = new JButton("Log Lut");
        logLutButton.addActionListener(this);
        buttons.addElement(logLutButton);


        // From here on most buttons follow one pattern: create, register this as listener, and add
        // to buttons only in debug mode. A button left out of the vector is never added to the
        // panel.
        systemStatusButton = new JButton("SystemStatus");
        systemStatusButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(systemStatusButton);
        }
        eventBufferButton = new JButton("EventBuffer");
        eventBufferButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(eventBufferButton);
        }
        ddsButton = new JButton("DDS");
        ddsButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(ddsButton);
        }
        excitationSettingButton = new JButton("Excitation Setting");
        excitationSettingButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(excitationSettingButton);
        }
        extPortButton = new JButton("ExtPort Channel");
        extPortButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(extPortButton);
        }
        activateShieldButton = new JButton("Activate Shield");
        activateShieldButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(activateShieldButton);
        }
        signalDivisionButton = new JButton("Signal Div 101");
        signalDivisionButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(signalDivisionButton);
        }

        // Listed in every mode.
        currentSourceButton = new JButton("Current Source");
        currentSourceButton.addActionListener(this);
        buttons.addElement(currentSourceButton);

        measurementButton = new JToggleButton("Measurement");
        measurementButton.addActionListener(this);
        buttons.addElement(measurementButton);

        measurementMonitoringButton = new JToggleButton("Measurement Monitoring");
        measurementMonitoringButton.addActionListener(this);
        buttons.addElement(measurementMonitoringButton);

        compensationButton = new JToggleButton("Compensation");
        compensationButton.addActionListener(this);
        buttons.addElement(compensationButton);

        channelDeviceTestButton = new JButton("Channel & Device Test");
        channelDeviceTestButton.addActionListener(this);
        buttons.addElement(channelDeviceTestButton);

        setChannelCountButton = new JButton("Set Channel Count");
        setChannelCountButton.addActionListener(this);
        buttons.addElement(setChannelCountButton);

        batteryStatusButton = new JButton("Battery Status");
        batteryStatusButton.addActionListener(this);
        // The battery action calls getControlPanel().show, so the button is only offered when that
        // panel exists.
        if(device.getControlPanel() != null){
            buttons.addElement(batteryStatusButton);
        }

        setMacAddressButton = new JButton("Set Mac Address");
        setMacAddressButton.addActionListener(this);
        buttons.addElement(setMacAddressButton);

        // Debug-only; reads measurement rows until the device stops replying and prints them.
        readMeasurementButton = new JButton("read Measurement");
        readMeasurementButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(readMeasurementButton);
        }

        precisionTestButton = new JToggleButton("Precision Test");
        precisionTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(precisionTestButton);
        }
        channelTestButton = new JToggleButton("ChannelTest");
        channelTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(channelTestButton);
        }
        frontEndTestButton = new JToggleButton("Front-End Test Protocol");
        frontEndTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(frontEndTestButton);
        }
        resistorPhantomTestButton = new JToggleButton("Resistor Phantom Test");
        resistorPhantomTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(resistorPhantomTestButton);
        }
        resistorPhantomAdvancedButton = new JToggleButton("Resistor Phantom Test Advanced");
        resistorPhantomAdvancedButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(resistorPhantomAdvancedButton);
        }
        excitationSettingTestButton = new JToggleButton("Excitation Setting Test Protocol");
        excitationSettingTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(excitationSettingTestButton);
        }
        adcRangeButton = new JButton("ADC Range Setting");
        adcRangeButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(adcRangeButton);
        }
        ddsCompensationButton = new JButton("DDS Compensation");
        ddsCompensationButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(ddsCompensationButton);
        }
        cableTestButton = new JToggleButton("Cable Test Protocol");
        cableTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(cableTestButton);
        }
        wifiButton = new JButton("WIFI");
        wifiButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(wifiButton);
        }
        testButton = new JToggleButton("TestButton");
        testButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(testButton);
        }
        timeDataTestButton = new JToggleButton("TimeDataTest");
        timeDataTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(timeDataTestButton);
        }
        sineFitTestButton = new JToggleButton("SineFitTest - ALU");
        sineFitTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(sineFitTestButton);
        }
        snrTestButton = new JButton("SNR Test");
        snrTestButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(snrTestButton);
        }
        // Listed in every mode together with the JTAG button that follows.
        saveDataButton = new JButton("Save Data");
        saveDataButton.addActionListener(this);
        buttons.addElement(saveDataButton);

        deactivateJtagButton = new JButton("Deactivate Jtag");
        deactivateJtagButton.addActionListener(this);
        buttons.addElement(deactivateJtagButton);

        // Debug-only; a selected click asks for confirmation and then starts the thread that
        // rewrites the log look-up table.
        writeLogLutButton = new JToggleButton("WriteLogLut");
        writeLogLutButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(writeLogLutButton);
        }

        switchOutputDataButton = new JButton("Switch Output Data");
        switchOutputDataButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(switchOutputDataButton);
        }

        // Debug-only; a selected click starts the thread that measures with the generate-setup
        // parameters.
        generateSetupButton = new JToggleButton("Measurement using generate-setup parameters");
        generateSetupButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(generateSetupButton);
        }

        amplitudeCompensationButton = new JToggleButton("amplitudeCompensation");
        amplitudeCompensationButton.addActionListener(this);
        if (debugMode) {
            buttons.addElement(amplitudeCompensationButton);
        }


        // Raw command entry: hex digits, spaces allowed, sent by sendCommand.
        commandField = new JTextField(20);
        // Key bindings are registered WHEN_IN_FOCUSED_WINDOW, so they fire anywhere in the window;
        // the hasFocus check limits Enter, Up, Escape and Down to the times the command field
        // itself has focus.
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (commandField.hasFocus()) {
                    sendCommand();
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Up steps back through the history.
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (commandField.hasFocus()) {
                    historyPrevious();
                }
            }
        }, KeyStroke.getKeyStroke("UP"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Escape empties the field and moves the history position past the newest entry.
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (commandField.hasFocus()) {
                    clearHistory();
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Down steps forward again and ends on an empty field.
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (commandField.hasFocus()) {
                    historyNext();
                }
            }
        }, KeyStroke.getKeyStroke("DOWN"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Model of the received-data list; the mouse handler below appends derived entries to it.
        final DefaultListModel<EitData> listModel = new DefaultListModel<EitData>();
        dataList = new JList<EitData>(listModel);
        // DELETE and F2 are bound only while the list has focus and map to the two named actions
        // below.
        dataList.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteRow");
        dataList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "renameRow");
        // the actions do their work when Swing asks whether they are enabled
        dataList.getActionMap().put("deleteRow", new Action() {
            @Override
            public void setEnabled(boolean b) {}
            @Override
            public void removePropertyChangeListener(PropertyChangeListener listener) {}
            @Override
            public void putValue(String s, Object obj) {}
            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {}
            @Override
            public Object getValue(String s) {return null;}
            @Override
            public void actionPerformed(ActionEvent e) {}
            @Override
            public boolean isEnabled() {
                // Removes the lowest selected row again and again until no row stays selected, so
                // a multi-selection is cleared in one key press. Returning false keeps Swing from
                // reaching the empty actionPerformed.
                while (dataList.getSelectedIndex() >= 0) {
                    listModel.remove(dataList.getSelectedIndex());
                }
                return false;}
        });
        dataList.getActionMap().put("renameRow", new Action() {
            @Override
            public void setEnabled(boolean b) {}
            @Override
            public void removePropertyChangeListener(PropertyChangeListener listener) {}
            @Override
            public void putValue(String s, Object obj) {}
            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {}
            @Override
            public Object getValue(String s) {return null;}
            @Override
            public void actionPerformed(ActionEvent e) {}
            @Override
            public boolean isEnabled() {
                // Nothing selected: nothing to rename.
                if (dataList.getSelectedIndex() < 0) {
                    return false;
                }
                // JList.getSelectedIndex gives the lowest selected index, so the dialog is
                // prefilled with the first selected row's label.
                String oldNString = listModel.get(dataList.getSelectedIndex()).getLabel();
                String newString;
                // A cancelled dialog returns null and leaves all labels unchanged.
                if ((newString = JOptionPane.showInputDialog("New Name?", oldNString)) == null) {
                    return false;
                }
                int[] selIndices;
                // Rows are named in ascending order: the first gets the plain name and each later
                // one gets its position appended. Renaming three rows to "run" gives "run", "run1"
                // and "run2".
                Arrays.sort(selIndices = dataList.getSelectedIndices());
                for (int i = 0; i<selIndices.length; i++) {
                    listModel.get(selIndices[i]).setLabel(newString + (i > 0 ? i : ""));
                    // Putting the same object back fires a contents-changed event, so the list
                    // repaints the new label.
                    listModel.setElementAt(listModel.get(selIndices[i]), selIndices[i]);
                }
                return false;}
        });
        dataList.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(final MouseEvent evt) {
                // A double click opens the table view of the row under the pointer;
                // locationToIndex gives -1 when the list is empty, which ends the handler.
                if (evt.getClickCount() == 2) {
                    int index;
                    if ((index = dataList.locationToIndex(evt.getPoint())) < 0) {
                        return;
                    }
                    showEitData(listModel.get(index));
                }
                else if (SwingUtilities.isRightMouseButton(evt)) {
                    List listEitData;
                    // Right click needs at least two selected rows, since it averages intervals
                    // between them.
                    if((listEitData = dataList.getSelectedValuesList()).size()<2) return;
                    EitData[] selectedEitData;
                    selectedEitData = new EitData[listEitData.size()];
                    double[] timeStamp;
                    timeStamp = new double[listEitData.size()];
                    double avgTimeDiff = 0;
                    for (int i = 0; i<listEitData.size(); i++){
                        selectedEitData[i] = (EitData) listEitData.get(i);
                        // Time stamps become seconds relative to the first selected frame. Stamps
                        // 1000, 1100 and 1200 ms give 0, 0.1 and 0.2 s; the intervals sum to 0.2,
                        // so avgTimeDiff is 0.1 s and the caption shows a frame rate of 10.
                        timeStamp[i] = ((double)selectedEitData[i].getTimeStamp()-selectedEitData[0].getTimeStamp())/1e3;
                        if(i!=0){
                            avgTimeDiff+=timeStamp[i]-timeStamp[i-1];
                        }
                    }
                    // Divides by the number of intervals, one less than the number of frames; the
                    // early return keeps this at one or more.
                    avgTimeDiff/=(listEitData.size()-1);
                    PlotWindow pw;
                    (pw = MathDspUtils.createPlotterWindow(1, "Time Stamp")).showWindow();
                    pw.replaceYValues(0, timeStamp);
                    pw.getPlotters().get(0).setCaption("Avg time interval : " + avgTimeDiff + ", estimated frame rate : " + 1.0 / avgTimeDiff);
                    pw.getPlotters().get(0).setYAxisLabel("second");
                    ((DefaultListModel) dataList.getModel()).addElement(EitData.average(selectedEitData));
                    ((DefaultListModel) dataList.getModel()).addElement(EitData.std(selectedEitData));
                    ((DefaultListModel) dataList.getModel()).addElement(EitData.relativeStd(selectedEitData));
                }
            }
        });


        JScrollPane listScrollo;
        (listScrollo = new JScrollPane(dataList)).setPreferredSize(new Dimension(100, 150));
        JPanel panel = new JPanel(new GridBagLayout());

        // Each component goes into column 0 of the next grid row, so the panel is one vertical
        // column in insertion order.
        int row = 0;
        // The buttons start disabled and are only enabled by a successful connect.
        setButtonsEnabled(false);

        JLabel versionLabel = new JLabel("<html><font size=\"-2\">Acmetec EIT Tester<br>Software-Version 1.5.1</font></html>");
        MathDspUtils.addToGridBag(panel, versionLabel, 0, row++);
        MathDspUtils.addToGridBag(panel, connectButton, 0, row++);

        // Buttons appear in the order buildUi added them to the vector.
        for (int i = 0; i<buttons.size(); i++) {
            MathDspUtils.addToGridBag(panel, buttons.get(i), 0, row++);
        }
        MathDspUtils.addToGridBag(panel, listScrollo, 0, row++);
        MathDspUtils.addToGridBag(panel, commandField, 0, row);
        JScrollPane scroll;
        scroll = new JScrollPane(panel);
        frame = new JFrame("AcmetecEitDeviceTester");
        frame.setIconImage(MathDspUtils.loadLogoImage());
        frame.setContentPane(scroll);
        frame.setVisible(visible);
        // disposeOnClose decides whether closing the window only disposes it or ends the program.
        if(disposeOnClose){
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        } else {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        frame.pack();
    }




    /**
     * @param enable Enables all buttons if argument is true, disables all buttons otherwise
     * */
    public final void setButtonsEnabled(final boolean enable) {
        // Only the buttons in the vector are changed; connectButton keeps its state.
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setEnabled(enable);
        }
    }

    /**
     * Deselects connectButton and disables the buttons
     * */
    @Override
    protected final void onConnectionLost() {
        // After the deselect, isSelected is false, so the next line disables every listed button.
        connectButton.setSelected(false);
        setButtonsEnabled(connectButton.isSelected());
    }

    /**
     * Queries the device information and prints it.
     * */
    public final void refreshStatus() {
        // Sends four status requests back to back without waiting for any reply. The lines printed
        // afterwards show whatever firmware and hardware info the device object holds at that
        // moment.
        send(MathDspUtils.newFrame(0xD1, 0));
        send(CommandFactory.connect());
        send(eitDevice.getLookupTableIds());
        send(EitDevice.buildSystemStatusQuery());
        if(eitDevice.getFirmwareInfo()!=null) {
            System.err.println(System.currentTimeMillis() + " " + eitDevice.getFirmwareInfo().toString());
            System.err.println(System.currentTimeMillis() + " " + eitDevice.getHardwareInfo());
            System.err.println(System.currentTimeMillis() + " " + eitDevice.getFirmwareInfo().toArmString());
        }
    }



    /**
     * Reads the hardware ID of the device
     *
     * */
    public final void readHardwareVersion() {
        // The counter is reset, one empty overwrite command is sent, and the counter is read
        // straight back into extPortStatus without waiting; the value is logged as hex, so 18
        // prints as "0x12".
        eitDevice.resetSequenceCounter();
        send(EitDevice.buildOverwriteCommandEmpty());
        extPortStatus = eitDevice.getSequenceCounter();
        System.err.println("0x" + Integer.toHexString(extPortStatus));
    }

    /**
     * Stress test for the device connection
     * */
    private void runStressTest() {
        // 100 rounds of four requests with 10, 10, 100 and 100 ms pauses, about 22 seconds of
        // sleeping in all, on whichever thread calls it.
        for (int i = 0; i < 100; i++) {
            send(CommandFactory.queryNetwork());

            MathDspUtils.sleepMillis(10);
            send(eitDevice.getLookupTableIds());
            MathDspUtils.sleepMillis(10);
            send(EitDevice.buildSystemStatusQuery());
            MathDspUtils.sleepMillis(100);
            send(CommandFactory.connect());
            MathDspUtils.sleepMillis(100);
        }
        // Two fixed frames are sent 2 ms apart; their bytes are used as they stand.
        send(new int[]{138, 6, 6, 3, 4, 0, 32, 6, 138});
        MathDspUtils.sleepMillis(2);
        send(new int[]{138, 6, 6, 3, 4, 0, 0, 6, 138});
        JOptionPane.showMessageDialog(frame, "Test is done.");
        testButton.setSelected(false);
        // After disconnecting, waits until the inherited running flag drops, for at most 2000
        // rounds of 10 ms, about 20 seconds.
        disconnect();
        int timeout = 2000;
        while (running && (timeout-->0)) {
            MathDspUtils.sleepMillis(10);
        }

    }

    /**
     * Shows EIT-data in a tabulated form
     *
     * @see DeviceTester#buildUi
     * */
    private void showEitData(final EitData eitData) {
        // Builds a dialog with a text header describing the sweep and one table tab per injection
        // pair of the frame.
        JPanel topInfoPanel = new JPanel(new GridBagLayout());
        JTextArea infoArea;
        (infoArea = new JTextArea()).setEditable(false);
        String infoString;
        // Frequency scale 0 is shown as "lin" and anything else as "log"; amplitude is shown with
        // five significant digits and the unit A.
        infoString = "Name: \t"
                + eitData.getLabel()
                + "\nTimestamp: \t" + MathDspUtils.formatDateTime(eitData.getTimeStamp())
                + "\nSweepconfig:"
                + "\n\tFmin= " + MathDspUtils.formatSiPrefix(eitData.getFMin())
                + "Hz" + "\tFcount: " + MathDspUtils.formatSiPrefix((double) eitData.getFrequencyCount())
                + "\n\tFmax= " + MathDspUtils.formatSiPrefix(eitData.getFMax() )+ "Hz" + "\tFscale: " + (eitData.getFrequencyScale() == 0 ? "lin" : "log")
                + "\n\tAmp= " + MathDspUtils.formatSiPrefix(eitData.getAmplitude(), 5) + "A" + "\tFramerate: " + eitData.getFrameRate()
                + "\n";
        infoArea.setText(infoString);
        MathDspUtils.addToGridBag(topInfoPanel, infoArea, 0, 0);
        int[][] injectionPattern = eitData.getInjectionPattern();
        JTabbedPane dataPane = new JTabbedPane();
        // One frequency column plus a real and an imaginary column per channel: 16 channels give
        // 33 columns, or 35 when the frame also holds a current spectrum for that pair.
        int columnCount = 2 * channelCount + 1;
        for (int i = 0; i<injectionPattern[0].length; i++) {
            FrequencySpectrum currentSpec;
            String[] columnLabels;
            // A null row spectrum means the pair has no current data, so the two current columns
            // are left out.
            if ((currentSpec = eitData.getRowSpec(i)) == null) {
                columnLabels = new String[columnCount];
            }
            else {
                columnLabels = new String[columnCount + 2];
            }
            int electrodeCount = 1;
            int j = 0;
            columnLabels[j++] = "F[Hz]";
            if (currentSpec != null) {
                columnLabels[j++] = "<html>Re<sub>I</sub></html>";
                columnLabels[j++] = "<html>Im<sub>I</sub></html>";
            }
            // Remaining columns are filled in pairs with electrode numbers counting from 1.
            while (j<columnLabels.length) {
                columnLabels[j++] = "<html>Re<sub>" + (electrodeCount) + "</sub></html>";
                columnLabels[j++] = "<html>Im<sub>" + (electrodeCount) + "</sub></html>";
                electrodeCount++;
            }
            // One table row per frequency; the override makes every cell read-only.
            final DefaultTableModel model = new DefaultTableModel(columnLabels, eitData.getFrequencyCount()) {
                @Override
                public final boolean isCellEditable(final int row, final int column) {
                    return false;
                }
            };
            // Electrode data starts after the frequency column, and after the two current columns
            // when they exist.
            int offset;
            if (currentSpec == null) {
                offset = 1;
            }
            else {
                offset = 3;
            }
            for (j = 0; j<channelCount; j++) {
                FrequencySpectrum spec = eitData.getSpec(i, j);
                for (int k = 0; k<spec.phasors.length; k++) {
                    // The frequency column and the current columns are the same for all channels,
                    // so they are written only while the first channel is filled.
                    if (j == 0) {
                        model.setValueAt(spec.getFrequencies()[k], k, 0);
                        if (currentSpec != null) {
                            model.setValueAt(currentSpec.getReal()[k], k, 1);
                            model.setValueAt(currentSpec.getImag()[k], k, 2);
                        }
                    }
                    // Channel j writes to columns 2j+offset and 2j+offset+1; with current data
                    // (offset 3), channel 2 lands in columns 7 and 8.
                    model.setValueAt(spec.getReal()[k], k, (j << 1) + offset);
                    model.setValueAt(spec.getImag()[k], k, (j << 1) + offset + 1);
                }
            }
            JTable dataTable = new JTable(model);
            for (j = 0; j<columnLabels.length; j++) {
                dataTable.getColumnModel().getColumn(j).setMinWidth(70);
            }
            // Auto-resize is off and each column has a minimum width of 70 pixels, so wide tables
            // scroll sideways instead of squeezing columns.
            dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            JScrollPane tableScroll;
            (tableScroll = new JScrollPane(dataTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)).setPreferredSize(new Dimension(700, 200));
            // Tab titles show the plus and minus electrode from rows 0 and 1 of the injection
            // pattern.
            dataPane.addTab("<html>In<sub>+</sub>=" + injectionPattern[0][i] + ";In<sub>-</sub>=" + injectionPattern[1][i] + "</html>", tableScroll);
        }
        JPanel contentPane;
        MathDspUtils.addToGridBag(contentPane = new JPanel(new GridBagLayout()), topInfoPanel, 0, 0, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(contentPane, dataPane, 0, 1, 1, 1, 1.0, 1.0);
        JDialog dialog;
        (dialog = new JDialog(frame)).setTitle(eitData.getLabel());
        dialog.setContentPane(contentPane);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Loads injection pattern from specified file
     *
     * @param fName Path to file to read
     *
     * @return Array with the injection pattern
     * */
    static int[][] loadInjectionPattern(final String fName) {
        // Expects one pair per line, "plus<TAB>minus", for example "3\t4". Returns null when the
        // file cannot be opened or read; a line that is not two integers throws
        // NumberFormatException to the caller.
        int[][] inj = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File(fName)));
            String line;
            Vector<Integer> in = new Vector<Integer>();
            Vector<Integer> out = new Vector<Integer>();
            while ((line = reader.readLine()) != null) {
                String[] tmp = line.split("\t");
                in.addElement(Integer.parseInt(tmp[0]));
                out.addElement(Integer.parseInt(tmp[1]));
            }
            reader.close();
            // Row 0 holds the plus electrodes and row 1 the minus electrodes, one column per line
            // in file order.
            inj = new int[2][in.size()];
            for (int i = 0; i<in.size(); i++) {
                inj[0][i] = in.get(i);
                inj[1][i] = out.get(i);
            }
        }
        catch (FileNotFoundException e1) {
            FileNotFoundException e;
            (e = e1).printStackTrace();
        }
        catch (IOException e1) {
            IOException e;
            (e = e1).printStackTrace();
        }
        return inj;
    }

    /**
     * Saves an injection pattern to specified file
     *
     * @param file Path to file to write
     * @param inj Injection pattern
     *
     * @see DeviceTester#loadInjectionPattern
     * */
    static void saveInjectionPattern(final File file, final int[][] inj) {
        // Writes the format that loadInjectionPattern reads: one tab-separated pair per line for
        // each column of inj. Errors are only printed.
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            // The column count of row 0 sets the number of lines, so row 1 must be at least as
            // long.
            for (int i = 0; i<inj[0].length; i++) {
                writer.write(inj[0][i] + "\t" + inj[1][i]);
                writer.newLine();
            }
            writer.flush();
            writer.close();
        }
        catch (IOException e1) {
            IOException e;
            (e = e1).printStackTrace();
        }
    }

    /**
     * Lets the user select the output data of the device
     * */
    private void selectOutputMode() {
        // The status cache is cleared before the request so the wait below only sees the reply to
        // this request.
        eitDevice.clearStatusValues();
        send(EitDevice.buildStatusCommand());
        // This waits up to about one second for the status reply that holds the output mode.
        int timeOut = 100;
        while (timeOut-->0 && eitDevice.getStatusValues() == null) {
            MathDspUtils.sleepMillis(10);
        }
        if (eitDevice.getStatusValues() == null) {
            return;
        }
        final double[] frequencies;
        // The first status value is the current output mode; it preselects the matching entry, so
        // it must lie between 0 and 17.
        final int index = (int)(frequencies = eitDevice.getStatusValues())[0];
        Object selMode;
        final String[] modes = {
                "Impedance", "(Not Used)", "Signal Frequency", "Estimated Frequency", "ADC Frequency",
                "Sample Count", "Frequency Repeat", "Point Delay", "(Not Used)", "(Not Used)",
                "ne01 (sum of cos)", "ne02 (sum of sin)", "ne11 (sum of cos*cos)", "ne12 (sum of cos*sin)", "ne22 (sum of sin*sin)", "den",
                "Sine/Cosine increments * Multipler", "Sine/Cosine increments"
        };
        // Cancelling returns null and sends nothing.
        if ((selMode = JOptionPane.showInputDialog(null, "Select Output data", "Mode Selection", JOptionPane.QUESTION_MESSAGE, null, (Object[])modes, modes[index])) == null) {
            return;
        }
        System.out.println(selMode);
        // showInputDialog returns one of the offered array elements, so the identity test finds
        // its position, and that position is the mode number sent. The bound 18 matches the number
        // of entries in modes.
        for (int i = 0; i<18; i++) {
            if (selMode == modes[i]) {
                send(EitDevice.buildPowerCommand(i));

            }
        }
    }

    /**
     * Starts EIT-measurements
     *
     * @param burstCount   repetition
     * @param ampInAmpere  desired amplitude
     * @param frameRate    aquisition frame rate in frames / second
     * @param activeGuard  enables active guard on all channels
     * @param fMin         minimum frequency of sweep
     * @param fMax         maximum frequency of sweep
     * @param fCount       number of frequency steps
     * @param scale        0=lin, 1=log
     * @param injectionMinus desired injection minus
     * @param injectionPlus desired injection plus
     * @param extPortChannel external multiplexer channel
     *
     * @see DeviceTester#startSweepMeasurement
     * */
    private void startMeasurement(final int burstCount, final double ampInAmpere, final double frameRate, final boolean activeGuard, final double fMin, final double fMax, final int fCount, final int scale, final int[] injectionMinus, final int[] injectionPlus, final int extPortChannel) {
        // Fills the switch type, measure mode, boundary and DDS gain from the tester defaults; the
        // ADC range defaults to the number of supported ranges.
        this.startMeasurement(burstCount, ampInAmpere, frameRate, activeGuard, fMin, fMax, fCount, scale, injectionMinus, injectionPlus, extPortChannel, defaultSwitchType, defaultMeasureMode, defaultBoundary, defaultDdsGain, eitDevice.getSupportedRanges().length);
    }

    /**
     * Starts EIT-measurements
     *
     * @param burstCount   repetition
     * @param ampInAmpere  desired amplitude
     * @param frameRate    aquisition frame rate in frames / second
     * @param activeGuard  enables active guard on all channels
     * @param fMin         minimum frequency of sweep
     * @param fMax         maximum frequency of sweep
     * @param fCount       number of frequency steps
     * @param scale        0=lin, 1=log
     * @param injectionMinus desired injection minus
     * @param injectionPlus desired injection plus
     * @param extPortChannel external multiplexer channel
     * @param switchType  using either semiconductor switches or reed relays
     * @param measureMode single-ended or differential measurement
     * @param boundary internal or external boundary condition
     * @param ddsGain the DDS generator's gain
     * @param adcRange driving range of the ADC
     * */
    private void startMeasurement(final int burstCount, final double ampInAmpere, final double frameRate, final boolean activeGuard, final double fMin, final double fMax, final int fCount, final int scale, final int[] injectionMinus, final int[] injectionPlus, final int extPortChannel, MeasurementSetup3.SwitchType switchType, MeasurementSetup3.MeasureMode measureMode, MeasurementSetup3.Boundary boundary, final double ddsGain, final int adcRange) {
        // Reset comes first, then repeat count, current, and frame rate, before any
        // firmware-dependent settings.
        send(eitDevice.buildResetCommand());
        send(eitDevice.buildBurstCommand(burstCount));
        send(eitDevice.buildCurrentCommand(ampInAmpere));
        send(eitDevice.buildFrameRateCommand(frameRate));

        // Channel devices never get the firmware-gated commands. For the others each command needs
        // a minimum ARM firmware: the ADC range above 20, the DDS gain above 19 or above 18 with
        // build above 2, the boundary mode above 17 and the switch type above 19. Firmware 19
        // build 3 gets DDS gain and boundary mode but not the ADC range or the switch type.
        if(!(eitDevice instanceof ChannelDevice)) {
            // The firmware info must be known here for any device that is not a ChannelDevice, as
            // it is read without a null check.
            if (eitDevice.getFirmwareInfo().getArmFirmware() > 20) {
                send(eitDevice.buildModeSetCommand(adcRange));
            }
        }

        if(!(eitDevice instanceof ChannelDevice)){
            if((eitDevice.getFirmwareInfo().getArmFirmware() > 18 && eitDevice.getFirmwareInfo().getArmBuild() > 2) || eitDevice.getFirmwareInfo().getArmFirmware() > 19){
                send(eitDevice.buildDdsGainCommand(1, ddsGain));
            }
        }

        if(!(eitDevice instanceof ChannelDevice)) {
            if (eitDevice.getFirmwareInfo().getArmFirmware() > 17) {
                send(eitDevice.buildBoundaryModeCommand(measureMode, boundary));
            }
        }

        // A null switch type skips the command entirely.
        if(!(switchType==null)) {
            if (!(eitDevice instanceof ChannelDevice)) {
                if (eitDevice.getFirmwareInfo().getArmFirmware() > 19) {
                    send(eitDevice.buildSwitchTypeCommand(switchType));
                }
            }
        }
        // The stream command with the guard flag is only sent to the one device type checked here.
        if (eitDevice.getDeviceType() == EitDevice.EitType.EitCtl1807) {
            send(eitDevice.buildStreamCommand(activeGuard));
        }
        // The sweep start, stop, step count and scale are sent in one command.
        send(eitDevice.buildAdcRangeCommand(fMin, fMax, fCount, scale));
        // An external port channel is only selected when one was requested (not negative) and the
        // hardware version query left a non-zero extPortStatus.
        if (!(extPortChannel < 0) && !(extPortStatus == 0)) {
            send(EitDevice.buildChannelSelectCommand(extPortChannel));
        }
        // One channel command per injection pair; both arrays are indexed by the length of
        // injectionMinus, so injectionPlus must be at least as long.
        for (int i =0; i<injectionMinus.length; i++) {
            send(eitDevice.buildChannelCommand(injectionPlus[i], injectionMinus[i]));
        }
        // The expected frame count is set from the number of pairs and frequencies. The reply caches are
        // then cleared so replies to the setup commands are not read as measurement data.
        eitDevice.initStackBuffers(injectionMinus.length, fCount);
        eitDevice.clearStatusValues();
        eitDevice.clearStatusInfo();
        eitDevice.clearEventBuffer();
    }

    /**
     *
     *  Starts EIT-measurements with individual sampling for each frequency
     *
     *  @param burstCount   repetition
     *  @param ampInAmpere  desired amplitude
     *  @param frameRate    aquisition frame rate in frames / second
     *  @param activeGuard  enables active guard on all channels
     *  @param fexcitation  excitation frequencies
     *  @param fSample  samples per second
     *  @param sampleCount  number of samples
     *  @param frequencyRepeat  frequency repeat
     *  @param injectionMinus
     *  @param injectionPlus
     *  @param extPortChannel
     *
     *  @see DeviceTester#startMeasurement
     */
    private void startSweepMeasurement(final int burstCount, final double ampInAmpere, final double frameRate, final boolean activeGuard, final double[] fexcitation, final double[] fSample, final int[] sampleCount, final double[] frequencyRepeat, final int[] injectionMinus, final int[] injectionPlus, final int extPortChannel) {
        // Same defaults as the plain startMeasurement overload.
        startSweepMeasurement(burstCount, ampInAmpere, frameRate, activeGuard, fexcitation, fSample, sampleCount, frequencyRepeat, injectionMinus, injectionPlus, extPortChannel, defaultSwitchType, defaultMeasureMode, defaultBoundary, defaultDdsGain, eitDevice.getSupportedRanges().length);
    }
    
    /**
     *
     *  Starts EIT-measurements with individual sampling for each frequency
     *
     *  @see DeviceTester#startMeasurement
     */
    private void startSweepMeasurement(final int burstCount, final double ampInAmpere, final double frameRate, final boolean activeGuard, final double[] fexcitation, final double[] fSample, final int[] sampleCount, final double[] frequencyRepeat, final int[] injectionMinus, final int[] injectionPlus, final int extPortChannel, MeasurementSetup3.SwitchType switchType, MeasurementSetup3.MeasureMode measureMode, MeasurementSetup3.Boundary boundary, final double ddsGain, final int adcRange) {
        // Mismatched lengths are only reported; the loop below indexes all arrays by the length of
        // fexcitation.
        if(fexcitation.length!=fSample.length || fSample.length!=sampleCount.length)
            System.err.println("All the lengths of fexcitation, fSample and sampleCount should be the same");

        // Unlike startMeasurement, no reset is sent before the settings.
        send(eitDevice.buildBurstCommand(burstCount));
        send(eitDevice.buildCurrentCommand(ampInAmpere));
        send(eitDevice.buildFrameRateCommand(frameRate));

        if(!(eitDevice instanceof ChannelDevice)) {
            if (eitDevice.getFirmwareInfo().getArmFirmware() > 20) {
                send(eitDevice.buildModeSetCommand(adcRange));
            }
        }

        if(!(eitDevice instanceof ChannelDevice)){
            if((eitDevice.getFirmwareInfo().getArmFirmware() > 18 && eitDevice.getFirmwareInfo().getArmBuild() > 2) || eitDevice.getFirmwareInfo().getArmFirmware() > 19){
                send(eitDevice.buildDdsGainCommand(1, ddsGain));
            }
        }

        if(!(eitDevice instanceof ChannelDevice)) {
            if (eitDevice.getFirmwareInfo().getArmFirmware() > 17) {
                send(eitDevice.buildBoundaryModeCommand(measureMode, boundary));
            }
        }

        if(!(switchType==null)) {
            if (!(eitDevice instanceof ChannelDevice)) {
                if (eitDevice.getFirmwareInfo().getArmFirmware() > 19) {
                    send(eitDevice.buildSwitchTypeCommand(switchType));
                }
            }
        }
        // Here the stream command is sent to every device type.
        send(eitDevice.buildStreamCommand(activeGuard));

        System.out.println("=================================================");
        System.out.println("Amplitude    = "+ampInAmpere+" Ampere");
        for(int i=0; i<fexcitation.length;i++) {
            // The extra firmware ID decides between the plain sine-fit command and the one with a
            // repeat count; the log then shows 1 repeat for the plain form.
            if (eitDevice.getFirmwareInfo().getExtraIds().length>1 && eitDevice.getFirmwareInfo().getExtraIds()[1] == 47) {
                send(EitDevice.buildSineFitCommand(fexcitation[i], fSample[i], ampInAmpere, sampleCount[i]));
                System.out.println("FreqRepeatCount[" + i + "] = 1");
            } else {
                send(EitDevice.buildSineFitRepeatCommand(fexcitation[i], fSample[i], ampInAmpere, sampleCount[i], frequencyRepeat[i]));
                System.out.println("FreqRepeatCount[" + i + "] = "+ (int) frequencyRepeat[i]);
            }
            System.out.println("FrequenciesDDS["+i+"]    = "+fexcitation[i]);
            System.out.println("FrequenciesADC["+i+"] = "+fSample[i]);
            System.out.println("SamplingCounts["+i+"] = "+sampleCount[i]);
            // Measuring time is samples divided by the sample rate: 1000 samples at 100 kHz take
            // 0.01 s. The next line multiplies this by the excitation frequency to count periods,
            // so at 1 kHz that window holds 10 periods.
            System.out.println("Measuring time ["+i+"] = "+sampleCount[i]/fSample[i]);
            System.out.println("Period of Measuring ["+i+"] = "+1.0*sampleCount[i]/fSample[i]*fexcitation[i]);

        }

        // The external port channel is sent whenever it is not negative; extPortStatus is not
        // checked here.
        if (!(extPortChannel < 0)) {
            send(EitDevice.buildChannelSelectCommand(extPortChannel));
        }
        for (int i = 0; i<injectionMinus.length; i++) {
            send(eitDevice.buildChannelCommand(injectionPlus[i], injectionMinus[i]));
        }
        // Stack buffers are sized by the number of pairs and the number of excitation frequencies.
        eitDevice.initStackBuffers(injectionMinus.length, fexcitation.length);
    }

    /**
     * Open a dialog to select gain and the injection channels
     * */
    private void chooseInjectionPair() {
        // Gain is chosen as an index 0 to 3; the channel boxes show 1 to channelCount, and the
        // selected index plus one gives the channel number.
        JComboBox gainBox = new JComboBox(new String[] {"0", "1", "2", "3"});
        String[] channels = new String[channelCount];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = Integer.toString(i + 1);
        }
        JComboBox injectPlusBox = new JComboBox(channels);
        JComboBox injectMinusBox = new JComboBox(channels);

        JPanel panelGain = new JPanel(new GridBagLayout());
        JPanel panelPlus = new JPanel(new GridBagLayout());
        JPanel panelMinus = new JPanel(new GridBagLayout());
        panelGain.setBorder(BorderFactory.createTitledBorder("Gain"));
        panelPlus.setBorder(BorderFactory.createTitledBorder("Inject+"));
        panelMinus.setBorder(BorderFactory.createTitledBorder("Inject-"));

        MathDspUtils.addToGridBag(panelGain, gainBox, 0, 0);
        MathDspUtils.addToGridBag(panelPlus, injectPlusBox, 0, 0);
        MathDspUtils.addToGridBag(panelMinus, injectMinusBox, 0, 0);

        JPanel panel;
        MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), panelGain, 0, 0);
        MathDspUtils.addToGridBag(panel, panelPlus, 1, 0);
        MathDspUtils.addToGridBag(panel, panelMinus, 2, 0);

        int showConfirmDialog;
        if ((showConfirmDialog = JOptionPane.showConfirmDialog(frame, panel, "", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
        }
        int gain = gainBox.getSelectedIndex();
        int injectPlus = injectPlusBox.getSelectedIndex() + 1;
        int injectMinus;
        // Plus and minus must differ; otherwise an error is shown and nothing is sent.
        if ((injectMinus = injectMinusBox.getSelectedIndex() + 1) == injectPlus) {
            JOptionPane.showMessageDialog(frame, "Please select two different channels for inj+ and inj-", "Failure", JOptionPane.ERROR_MESSAGE);
            return;
        }
        send(EitDevice.buildInjectionCommand(injectPlus, injectMinus, gain));
    }

    /**
     * Shows the system status of the device
     *
     * @see DeviceTester#showEventBuffer
     * */
    private void showSystemStatus() {
        // Clear, request, then poll up to 100 times 10 ms, about one second, for the reply.
        eitDevice.clearSystemStatus();
        send(EitDevice.buildSystemStatusQuery());
        int timeOut = 100;
        String msg;
        while (timeOut-->0 && eitDevice.getSystemStatus()==null) {
            MathDspUtils.sleepMillis(10);
        }
        // A missing reply is reported in the same dialog instead of the hex dump.
        if (eitDevice.getSystemStatus()==null) {
            msg = "Could not read SystemStatus";
        }
        else {
            msg = "SystemStatus:\n" + MathDspUtils.intsToHex(eitDevice.getSystemStatus());
        }
        JOptionPane.showMessageDialog(frame, msg);
    }

    /**
     * Shows the event buffer of the device
     *
     * @see DeviceTester#showSystemStatus
     * */
    private void showEventBuffer() {
        // The event buffer cache is cleared, the lookup-table ID request is sent, and the buffer
        // cache is awaited for up to about one second.
        eitDevice.clearEventBuffer();
        send(eitDevice.getLookupTableIds());
        int timeOut = 100;
        String msg;
        while (timeOut-->0 && eitDevice.getEventBuffer()==null) {
            MathDspUtils.sleepMillis(10);
        }
        if (eitDevice.getEventBuffer()==null) {
            msg = "Could not read EventBuffer";
        }
        else {
            msg = "EventBuffer:\n" + MathDspUtils.intsToHex(eitDevice.getEventBuffer());
        }
        JOptionPane.showMessageDialog(frame, msg);
    }

    /**
     * Waits up to about one second for the device info reply
     * */
    private void waitForDeviceInfo() {
        // Only waits, it does not clear: callers must clear the device info cache before sending
        // their query, or an older reply ends the wait at once.
        int timeOut = 100;
        while (timeOut-->0 && eitDevice.getDeviceInfo()==null) {
            MathDspUtils.sleepMillis(10);
        }
    }

    /**
     * Shows the previous command of the history
     * */
    private void historyPrevious() {
        // historyIndex runs from 0 to the history size, where the size means "after the newest
        // entry". With history [a, b] at index 2, Up shows b (index 1), then a (index 0), then
        // stays.
        if (historyIndex == 0) {
            return;
        }
        commandField.setText(commandHistory.get(historyIndex - 1));
        historyIndex--;
    }

    /**
     * Shows the next command of the history
     * */
    private void historyNext() {
        // At the end position Down does nothing.
        if (historyIndex == commandHistory.size()) {
            return;
        }
        // Stepping off the newest entry clears the field, as after sending a command.
        if (historyIndex == commandHistory.size() - 1) {
            commandField.setText("");
        }
        else {
            commandField.setText(commandHistory.get(historyIndex));
        }
        historyIndex++;
    }

    /**
     * Clears the command field and resets the history position
     * */
    private void clearHistory() {
        commandField.setText("");
        // Moves the position past the newest entry, so the next Up shows the last command.
        historyIndex = commandHistory.size();
    }

    /**
     * Parses the hex command of the command field and sends it to the device
     * */
    private void sendCommand() {
        final String cmdTextOriginal;
        final String cmdText;
        // Spaces are removed before parsing, so "0A 1B" and "0A1B" both become {10, 27}. An odd
        // number of digits turns the field yellow and keeps the text for correction; an empty
        // field passes this check.
        if ((cmdText = (cmdTextOriginal = this.commandField.getText()).replaceAll(" ", "")).length() % 2 != 0) {
            this.commandField.setBackground(Color.YELLOW);
            return;
        }
        this.commandField.setBackground(Color.WHITE);
        final int[] cmdToSend = new int[cmdText.length() / 2];
        try {
            for (int i = 0; i<cmdToSend.length; i++) {
                // Each two-character chunk is parsed base 16; any chunk that is not hex turns the
                // field yellow and nothing is sent.
                cmdToSend[i] = Integer.parseInt(cmdText.substring(2 * i, 2 * i + 2), 16);
            }
        }
        catch (NumberFormatException e1) {
            this.commandField.setBackground(Color.YELLOW);
            return;
        }
        send(cmdToSend);
        // The text is stored as typed, spaces included. When the history grows past historyLimit
        // (20) the oldest entry is dropped, and the position is reset to the end.
        commandHistory.addElement(cmdTextOriginal);
        if (commandHistory.size() > historyLimit) {
            commandHistory.remove(0);
        }
        historyIndex = commandHistory.size();
        commandField.setText("");
    }

    /**
     * Saves the selected data to .eit files, asking before existing files are overwritten
     * */
    private void saveSelectedData() {
        final int[] selIndex;
        // With nothing selected the method returns before any dialog.
        if ((selIndex = dataList.getSelectedIndices()).length==0) {
            return;
        }
        JFileChooser chooser;
        (chooser = new JFileChooser()).setSelectedFile(new File(lastSavePath));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int showSaveDialog;
        File file;
        // Repeats the save dialog until the chosen file does not exist or the user agrees to
        // overwrite it; cancelling the dialog ends the method.
        do {
            if ((showSaveDialog = chooser.showSaveDialog(frame))!=JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while ((file = chooser.getSelectedFile()).exists() && (JOptionPane.showConfirmDialog(frame, "Overwrite existing file", "File exists", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION));

        String fileName;
        if ((fileName = file.toString()).toLowerCase().endsWith(".eit")) {
            // The .eit ending is removed so the loop can add a number before it.
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        // The name without .eit prefills the chooser the next time.
        lastSavePath = fileName;
        for (int i = 0; i<selIndex.length; i++) {
            String tmp = fileName;
            // Several selected frames get numbered names: "run.eit" with two selected gives
            // run(1).eit and run(2).eit; a single frame keeps run.eit.
            if (selIndex.length>1) {
                tmp = tmp + "(" + (i + 1) + ")";
            }
            tmp = tmp + ".eit";
            // Each generated name is checked again, because the numbered names may already exist.
            while (new File(tmp).exists()) {
                String errMsg = "The program is trying to save:\n" + tmp + "\nA file with this name already exists.";
                String[] options = {"Overwrite", "Select new file name", "Cancel"};
                int op;
                // Option 0 overwrites, 1 asks for a new name, 2 or closing the dialog cancels.
                if ((op = JOptionPane.showOptionDialog(frame, errMsg, "Data write error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, (Object[])options, options[2]))==1) {
                    if ((op = chooser.showSaveDialog(frame)) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    // A name chosen here gets .eit appended when it lacks it, then the loop checks
                    // it for existence again.
                    if (!(tmp = chooser.getSelectedFile().toString()).endsWith(".eit")) {
                        tmp = tmp + ".eit";
                    }
                    continue;
                }
                // Cancel returns at once; files already written for earlier selections stay on
                // disk.
                if (op != 0) {
                    return;
                }
                // Overwrite leaves the loop and saves to the existing name.
                break;
            }
            EitData eitData;
            (eitData = (EitData) ((DefaultListModel) dataList.getModel()).get(selIndex[i])).save(tmp);
        }
    }

    /**
     * Dispatches the button actions
     * */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Buttons are told apart by identity of the event source.
        if (e.getSource() == connectButton) {
            // Deselecting the toggle disconnects.
            if (!this.connectButton.isSelected()) {
                this.disconnect();
            }
            else {
                // A failed connection attempt unselects the toggle, so the buttons stay disabled.
                // The status and hardware-version requests below are sent after either outcome.
                if (!this.startIfConnected()) {
                    this.connectButton.setSelected(false);
                }
                this.setButtonsEnabled(this.connectButton.isSelected());
                this.refreshStatus();
                this.readHardwareVersion();
            }
        }
        else if (e.getSource() == this.amplitudeCompensationButton) {
            if (this.amplitudeCompensationButton.isSelected()) {
                // Only the selected state starts the thread; a release is ignored here.
                new AmplitudeCompensationDialogThread(this, "AmplitudeCompensationThread").start();
            }
        }
        else if (e.getSource() == this.timeDataTestButton) {
            if (this.timeDataTestButton.isSelected()) {
                new ConfigDialogThread(this, "TimeDataTestThread").start();
            }
        }
        else if(e.getSource() == deactivateJtagButton){
            new CommandFactory();
            // send reports whether the command went out, and the dialog shows that result.
            final boolean b = this.send(CommandFactory.resetDevice());
            if(b==false){
                JOptionPane.showMessageDialog(null, "Deactivate JTag not successfull.", "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "Deactivate JTag successfull.", "", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else if (e.getSource() == ddsButton) {
            // The power toggle gets a listener that holds the dialog's button, and "set" sends the
            // chosen channel, the amplitude field and the frequency field through
            // ChannelSetListener.
            final JToggleButton button;
            (button = new JToggleButton("power")).addActionListener(new RelayToggleListener(this, button));
            final JComboBox box = new JComboBox(new String[] {"0x40", "0x80", "0xC0"});
            final JTextField field = new JTextField("0.5", 4);
            final JTextField field2 = new JTextField("0.5", 4);
            final JTextField field3 = new JTextField("1000", 7);
            final JButton button2;
            (button2 = new JButton("set")).addActionListener(new ChannelSetListener(this, box, field, field3));
            field2.setEditable(false);
            // The amplitude field has its own listener that reacts to every edit.
            field.getDocument().addDocumentListener(new TextFieldEditListener(this, field));
            final JPanel panel;
            MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), button, 0, 0, 3, 1, 1.0, 0.0);
            MathDspUtils.addToGridBag(panel, new JSeparator(0), 0, 1, 3, 1, 1.0, 0.0);
            MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 2);
            MathDspUtils.addToGridBag(panel, new JLabel("Amp [V]"), 1, 2);
            MathDspUtils.addToGridBag(panel, new JLabel("Frequency [Hz]"), 2, 2);
            MathDspUtils.addToGridBag(panel, box, 0, 3);
            MathDspUtils.addToGridBag(panel, field, 1, 3);
            MathDspUtils.addToGridBag(panel, field3, 2, 3);
            MathDspUtils.addToGridBag(panel, button2, 0, 4, 3, 1, 1.0, 0.0);
            final JDialog dialog;
            (dialog = new JDialog(this.frame)).setContentPane(panel);
            dialog.pack();
            dialog.setVisible(true);
        }

        else if (e.getSource() == this.systemStatusButton) {
            this.showSystemStatus();
        }

        else if (e.getSource() == this.setDeviceIdButton) {
            // The dialog itself is owned by the device class; this tester is passed in.
            eitDevice.openSetDeviceIdDialog(this);
        }

        else if (e.getSource() == this.setFrontendDevIdButton) {
            eitDevice.openSetDeviceIdDialog2(this);
        }

        else if (e.getSource() == this.logLutButton) {
            // The log LUT dialog works over the inherited transceiver.
            eitDevice.getEitExtension().show(this.transceiver);
        }

        else if (e.getSource() == this.eventBufferButton) {
            this.showEventBuffer();
        }
        else if (e.getSource() == this.activateShieldButton) {
            final String[] ss = {"activate", "deactivate"};
            String s1;
            if ((s1 = (String) JOptionPane.showInputDialog(this.frame, "Enable active shield?", "", JOptionPane.QUESTION_MESSAGE, null, (Object[]) ss, ss[0])) != null) {
                // showInputDialog returns one of the offered strings, so identity with ss[0] means
                // "activate"; cancel returns null and sends nothing.
                if (s1 == ss[0]) {
                    this.send(EitDevice.buildOpFlagTenCommand(true));
                }
                else {
                    this.send(EitDevice.buildOpFlagTenCommand(false));
                }
            }
        }
        else if (e.getSource() == this.signalDivisionButton) {
            final JPanel panel = new JPanel(new GridBagLayout());
            final JCheckBox box = new JCheckBox();
            final String[] ss = {"activate signal division", "deactivate signal division"};
            final JComboBox box2 = new JComboBox((Object[])ss);
            MathDspUtils.addToGridBag(panel, new JLabel("Enable Overwrite"), 0, 0);
            MathDspUtils.addToGridBag(panel, box, 1, 0);
            MathDspUtils.addToGridBag(panel, box2, 0, 1, 2, 1, 1.0, 0.0);
            int showConfirmDialog;
            if ((showConfirmDialog = JOptionPane.showConfirmDialog(this.frame, panel, "Signal Division By 101", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
                // The check box sets the overwrite flag and the combo choice sets whether signal
                // division is on.
                this.send(EitDevice.buildOverwriteCommand(box.isSelected(), box2.getSelectedItem() == ss[0]));
            }
        }
        else if (e.getSource() == this.excitationSettingButton) {
            this.chooseInjectionPair();
        }
        else if (e.getSource() == this.extPortButton) {
            final JPanel panel = new JPanel(new GridBagLayout());
            // Four external port channels, 0 to 3, drawn by ChannelListRenderer.
            final Integer[] integers = {0, 1, 2, 3};
            JComboBox box;
            (box = new JComboBox((Object[])integers)).setRenderer(new ChannelListRenderer(this));
            MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 0, 1, 1, 0.0, 0.0);
            MathDspUtils.addToGridBag(panel, box, 1, 0, 1, 1, 1.0, 0.0, 2, 10, new Insets(0, 10, 0, 3));
            int showConfirmDialog;
            if ((showConfirmDialog = JOptionPane.showConfirmDialog(this.frame, panel, "ExtPort Channel", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
                // Only OK sends the channel select command with the chosen number.
                this.send(EitDevice.buildChannelSelectCommand(((Integer) box.getSelectedItem()).intValue()));
            }
        }
        else if (e.getSource() == this.sineFitTestButton) {
            if (this.sineFitTestButton.isSelected()) {
                new SineFitTestThread(this).start();
            }
        }
        else if (e.getSource() == this.measurementButton) {
            if (this.measurementButton.isSelected()) {
                // The thread receives the button that started it.
                new MeasurementThread(this, "MeasurementThread", this.measurementButton).start();
            }
        }
        else if (e.getSource() == this.measurementMonitoringButton) {
            if (this.measurementMonitoringButton.isSelected()) {
                new MeasurementThread(this, "MeasurementMonitoringThread", this.measurementMonitoringButton).start();
            }
        }
        else if (e.getSource() == this.compensationButton) {
            // the compensation button has no action here
        }
        else if (e.getSource() == this.saveDataButton) {
            this.saveSelectedData();
        }
        else if (e.getSource() == this.testButton) {
            // Runs the stress test on the calling thread, so the window waits until it finishes.
            this.runStressTest();
        }
        else if (e.getSource() == this.wifiButton) {
            final JComboBox mode = new JComboBox(new String[] {"Ad Hoc", "Access Point"});
            final JCheckBox dhcpEnabled = new JCheckBox();
            final JTextField ip = new JTextField();
            final JTextField ssid = new JTextField();
            final JTextField pwd = new JTextField();
            final JTextField port = new JTextField();
            final JCheckBox autoStart = new JCheckBox();
            final JToggleButton button = new JToggleButton("activate");
            final JButton button2 = new JButton("set");

            // Each setting is read the same way: clear the info cache, send one query, wait up to
            // about one second, and fill the field only when a reply came. Clearing first keeps
            // the previous reply from being read as this one.
            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery1());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // The reply counts modes from 1, so 1 selects "Ad Hoc" and 2 "Access Point".
                mode.setSelectedIndex(this.eitDevice.getDeviceInfo()[0] - 1);
            }

            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery2());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // 1 means DHCP on; any other value leaves the box unchecked.
                dhcpEnabled.setSelected(this.eitDevice.getDeviceInfo()[0] == 1);
            }

            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery3());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // The first four reply values are joined with dots as the address text.
                ip.setText(this.eitDevice.getDeviceInfo()[0]+"."+this.eitDevice.getDeviceInfo()[1]+"."+this.eitDevice.getDeviceInfo()[2]+"."+this.eitDevice.getDeviceInfo()[3]);
            }

            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery4());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // All reply values become the characters of the SSID text.
                ssid.setText(new String(this.eitDevice.getDeviceInfo(), 0, this.eitDevice.getDeviceInfo().length));
            }

            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery7());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // The port arrives as two values, high first: {1, 2} gives 1 × 256 + 2 = 258.
                int prt = this.eitDevice.getDeviceInfo()[0] << 8;
                prt += this.eitDevice.getDeviceInfo()[1];
                port.setText(Integer.toString(prt));
            }

            this.eitDevice.clearDeviceInfo();
            this.send(this.eitDevice.buildInfoQuery6());
            this.waitForDeviceInfo();
            if (this.eitDevice.getDeviceInfo() != null) {
                // 1 means autostart on.
                autoStart.setSelected(this.eitDevice.getDeviceInfo()[0] == 1);
            }

            JPanel panel = new JPanel(new GridBagLayout());

            // The set action gets all fields and reads them when clicked. The password field is
            // never filled from the device, so it starts empty.
            button2.addActionListener(new WifiSettingsSetAction(this, mode, autoStart, dhcpEnabled, ip, panel, port, ssid, pwd));
            MathDspUtils.addToGridBag(panel, new JLabel("Network Mode"), 0, 0);
            MathDspUtils.addToGridBag(panel, mode, 1, 0);
            MathDspUtils.addToGridBag(panel, new JLabel("DHCP"), 0, 1);
            MathDspUtils.addToGridBag(panel, dhcpEnabled, 1, 1);
            MathDspUtils.addToGridBag(panel, new JLabel("IP Address"), 0, 2);
            MathDspUtils.addToGridBag(panel, ip, 1, 2);
            MathDspUtils.addToGridBag(panel, new JLabel("WIFI-SSID"), 0, 3);
            MathDspUtils.addToGridBag(panel, ssid, 1, 3);
            MathDspUtils.addToGridBag(panel, new JLabel("Password"), 0, 4);
            MathDspUtils.addToGridBag(panel, pwd, 1, 4);
            MathDspUtils.addToGridBag(panel, new JLabel("Port"), 0, 5);
            MathDspUtils.addToGridBag(panel, port, 1, 5);
            MathDspUtils.addToGridBag(panel, new JLabel("Autostart Wifi"), 0, 6);
            MathDspUtils.addToGridBag(panel, autoStart, 1, 6);
            MathDspUtils.addToGridBag(panel, button2, 0, 7, 2, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, button, 0, 8, 2, 1, 1.0, 1.0);

            final JDialog dialog;

            (dialog = new JDialog(this.frame)).setContentPane(panel);
            dialog.pack();
            dialog.setVisible(true);
        }
        else if (e.getSource() == this.currentSourceButton) {
            // Labels put the two source setting constants after "DC - " and "AC - ".
            final String[] ss = {"DC - " + EitDevice.SETTING_ONE, "AC - " + EitDevice.SETTING_TWO};
            String s1;
            if ((s1 = (String) JOptionPane.showInputDialog(this.frame, "Current Source Settings?", "", JOptionPane.QUESTION_MESSAGE, null, (Object[]) ss, ss[0])) != null) {
                // Identity with ss[0] selects the first setting; a cancelled dialog sends nothing.
                if (s1 == ss[0]) {
                    this.send(EitDevice.buildSourceCommand(EitDevice.SETTING_ONE));
                }
                else {
                    this.send(EitDevice.buildSourceCommand(EitDevice.SETTING_TWO));
                }
            }
        }
        else if (e.getSource() == this.snrTestButton) {
            // A plain button, so every click starts another SNR test thread.
            new EitSnrTestThread(this, "SnrTestThread").start();
        }

        else if (e.getSource() == this.writeLogLutButton) {
            if (this.writeLogLutButton.isSelected()) {
                // The table is only rewritten after the user confirms; declining leaves the toggle
                // selected without a thread.
                if (JOptionPane.showConfirmDialog(this.frame, "Do you want to clear out 'Log look-up table' and rewrite it?", "Warning", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    new LogLutFillThread(this, "LugLutWriter").start();
                }
            }
        }

        else if (e.getSource() == this.channelTestButton) {
            if (this.channelTestButton.isSelected()) {
                new EitChannelTestThread(this, "ChannelTestThread").start();
            }
        }

        else if (e.getSource() == this.readMeasurementButton){
            readMeasurementRows();
        }
        else if(e.getSource() == this.channelDeviceTestButton){
            new EitDeviceChannelTestThread(this).start();
        }

        else if (e.getSource() == this.precisionTestButton) {
            if (this.precisionTestButton.isSelected()) {
                new EitPrecisionTestThread(this).start();
            }
        }
        else if (e.getSource() == this.switchOutputDataButton) {
            selectOutputMode();
        }
        else if (e.getSource() == this.generateSetupButton) {
            if (this.generateSetupButton.isSelected()) {
                new GenerateSetupMeasurementThread(this, "measurementUsingGenerateSetupThread").start();
            }
        }

        else if (e.getSource() == this.frontEndTestButton) {
            // The status arrays are handed to the threads.
            final boolean[] status = new boolean[2];
            if (this.frontEndTestButton.isSelected()) {
                new FrontEndTestReportThread(this, "frontEndTestProtocol", status).start();
            }
            else {
                // Releasing the toggle sends the measurement stop command.
                this.send(((EitDevice) this.device).buildMeasureStartCommand(false));
            }
        }
        else if (e.getSource() == resistorPhantomTestButton) {
            // The main frame stays open afterwards; the flag selects the basic test.
            startResistorPhantomTest(false, false);
        }
        else if (e.getSource() == resistorPhantomAdvancedButton) {

            startResistorPhantomTest(false, true);

        }

        else if (e.getSource() == this.excitationSettingTestButton) {
            final boolean[] status = { false };
            if (!this.excitationSettingTestButton.isSelected()) {
                // Releasing sends an injection command with plus, minus and gain zero.
                this.send(EitDevice.buildInjectionCommand(0, 0, 0));
            }
            else {
                new ExcitationSettingTestThread(this, "ExcitationSettingTestThread", status).start();
                boolean finished = status[0];
            }
        }
        else if (e.getSource() == this.cableTestButton) {
            final boolean[] status = { false };
            if (!this.cableTestButton.isSelected()) {
                this.send(((EitDevice) this.device).buildMeasureStartCommand(false));
            }
            else {
                new CableTestSaveThread(this, "cableTestProtocol", status).start();
                boolean finished = status[0];
            }
        }
        else if (e.getSource() == adcRangeButton) {
            // The dialog runs in its own thread, so this handler returns at once.
            final AdcRangeDialogThread dialog3 = new AdcRangeDialogThread(this, "ADCRangeSettingThread");
            dialog3.start();
        }
        else if(e.getSource() == ddsCompensationButton){
            final DdsSettingsThread ST = new DdsSettingsThread(this, "DDSCompensationThread");
            ST.start();
        }
        else if(e.getSource() == setChannelCountButton){
            final ChannelCountDialogThread ST = new ChannelCountDialogThread(this, "SetChannelCount");
            ST.start();
        }
        else if(e.getSource() == batteryStatusButton){
            this.device.getControlPanel().show(this.transceiver);
        }
        else if(e.getSource() == setMacAddressButton){
            this.setMacAddress();
        }
    }







    /**
     * Reads all measurement rows of the device
     *
     * Prints out the values on the console
     * */
    private void readMeasurementRows() {
        // Rows are requested one at a time from 0 until a request gets no reply within about one
        // second; each reply contributes five tab-separated values, and everything is printed in
        // one block at the end.
        int row = 0;
        String outPutString = "";
        while (true) {
            // The cache is cleared before each row request, so a row only counts when its own
            // reply arrives.
            eitDevice.clearSignalParams();
            send(EitDevice.buildRowCommand(row));
            int timeOut = 100;
            while (timeOut-->0 && eitDevice.getSignalParams()==null) {
                MathDspUtils.sleepMillis(10);
            }
            if (eitDevice.getSignalParams()==null) break;
            double[] d = eitDevice.getSignalParams();
            outPutString +=  d[0] + "\t" + d[1] +"\t" +d[2] +"\t" + d[3] + "\t" + d[4] + "\n";
            row++;
        }
        System.out.println(outPutString);
    }

    /**
     * Reads a little-endian binary file of doubles into a matrix with 208 columns
     *
     * @param fname
     * @param columns
     * @return
     * @throws Exception
     */
    public static double[][] readBinaryMatrix(final String fname, final int columns) throws Exception {
        // Reads the whole file into one little-endian buffer and fills a matrix that always has
        // 208 columns.
        File file = new File(fname);
        FileInputStream fs = new FileInputStream(file);
        FileChannel fc = fs.getChannel();

        ByteBuffer buf = ByteBuffer.allocate((int) fc.size());
        buf.order(ByteOrder.LITTLE_ENDIAN);
        fc.read(buf);
        // flip makes the buffer read from position 0 up to the bytes just read.
        buf.flip();

        int i = 0;
        // Row count is bytes / 8 / 208: a file of 8 × 208 × 3 bytes gives 3 rows.
        int rows = (int) fc.size() / 8 / 208;
        double[][] DoubleArray = new double[rows][208];
        try {
            while (buf.hasRemaining()) {
                // Values are stored column by column: with 3 rows, values 0, 1, 2 fill column 0
                // and value 3 starts column 1.
                DoubleArray[i%rows][i/rows] = buf.getDouble();
                i++;
            }

        } catch (Exception ex) {
            System.out.println(ex);
        } finally {
            fs.close();
        }
        return DoubleArray;
    }


    /**
     * Applies a measurement setup to the device
     * */
    public final void applySetup(final MeasurementSetup3 setup) {
        // Row 0 of the excitation setting holds the plus electrodes and row 1 the minus
        // electrodes.
        final int[][] currentExcitationSetting;
        currentExcitationSetting = setup.getCurrentExcitationSetting();
        // Only the one device type checked here gets a source command, and it gets SETTING_TWO
        // only when the setup asks for it; every other value selects SETTING_ONE.
        if (eitDevice.getDeviceType() == EitDevice.EitType.EitCtl1807) {
            if (setup.currentSource == EitDevice.SETTING_TWO) {
                send(EitDevice.buildSourceCommand(EitDevice.SETTING_TWO));
            }
            else {
                send(EitDevice.buildSourceCommand(EitDevice.SETTING_ONE));
            }
        }
        // A reset is sent before the blocks are applied.
        send(((EitDevice) this.device).buildResetCommand());
        final double[] fMin = setup.getStartFrequencies();
        final double[] fMax = setup.getStopFrequencies();
        final int[] fCount = setup.getStepCounts();
        final int[] fScale = setup.getScaleTypes();
        final double[] frameRate = setup.getPllFactorsRaw();
        int burstCount = setup.getRepeat();
        int extPortChannel = setup.getExtPortChannel();
        double amplitude;
        // Setup amplitudes are in milliamperes and the commands take amperes: 5 mA becomes 0.005.
        final double ampSetting = (amplitude = setup.getAmplitudes()[0]) /1000;
        // Missing settings are filled from the tester defaults and written back into the setup, so
        // a setup saved afterwards holds the values that were used.
        if(setup.getSwitchType() == null) setup.setSwitchType(this.defaultSwitchType);
        if(setup.getMeasureMode() == null) setup.setMeasureMode(this.defaultMeasureMode);
        if(setup.getBoundary() == null) setup.setBoundary(this.defaultBoundary);
        if(setup.getGain() < 0) setup.setGain((double) this.defaultDdsGain);
        if(setup.getAdcRange() < 0) setup.setAdcRange(eitDevice.getSupportedRanges().length);

        // One start per block, counted by the length of the frame-rate array.
        for (int i = 0; i<frameRate.length; i++) {

            if (!setup.useCustomSampling) {
                // The minus row goes first because startMeasurement takes injectionMinus before
                // injectionPlus.
                startMeasurement(burstCount, ampSetting, frameRate[i], false, fMin[i], fMax[i], fCount[i], fScale[i], currentExcitationSetting[1], currentExcitationSetting[0], extPortChannel, setup.getSwitchType(), setup.getMeasureMode(), setup.getBoundary(), setup.getGain(), setup.getAdcRange());
            }
            else {
                // With custom sampling, the setup's frame duration replaces the block's value, and
                // the per-frequency DDS, ADC, sample count and repeat arrays drive
                // startSweepMeasurement.
                frameRate[i] = setup.getFrameDuration();
                startSweepMeasurement(burstCount, ampSetting, frameRate[i], false, setup.getDdsFrequencies(), setup.getAdcFrequencies(), setup.getSampleCounts(), setup.getFreqRepeatCounts(), currentExcitationSetting[1], currentExcitationSetting[0], extPortChannel, setup.getSwitchType(), setup.getMeasureMode(), setup.getBoundary(), setup.getGain(), setup.getAdcRange());
            }
        }
        final EitDevice eitDevice = (EitDevice) this.device;
        // Three output commands switch on the three output modes.
        send(eitDevice.buildOutputCommand(EitDevice.MODE_ONE, true));
        send(eitDevice.buildOutputCommand(EitDevice.MODE_TWO, true));
        send(eitDevice.buildOutputCommand(EitDevice.MODE_THREE, true));
        // The stack buffers are sized again with the pair count and the first block's step count
        // after all blocks are sent.
        eitDevice.initStackBuffers(currentExcitationSetting[0].length, fCount[0]);
        eitDevice.setNumOfChannels(eitDevice.getChannelCount());
    }


    /**
     * Creates a setup, limiting the frame rate to the allowed range
     *
     * @param fMin minimum frequency
     * @param fMax maximum frequency
     * @param fSteps number of frequencies
     * @param linLog 0: linear, 1: logarithmic
     * @param burstCount repetition
     * @param frameRate frame rate
     * @param ampInMilliAmpere amplitude in mA
     * @param currentExcitationSetting injection pattern
     * @param currentSource current source setting
     * @return the setup
     */
    public final MeasurementSetup3 createSetup(final double fMin, final double fMax, final int fSteps, final int linLog, final int burstCount, final double frameRate, final double ampInMilliAmpere, final int[][] currentExcitationSetting, final int currentSource) {
        double ffMin = fMin;
        double ffMax = fMax;
        int ffSteps = fSteps;
        double frameRateParam = frameRate;
        String port = "EIT";
        int repeat = burstCount;
        int[][] extPortChannels = null;
        final int pll = MeasurementSetup2.DEFAULT_PLL_FACTOR;
        double amp = ampInMilliAmpere;
        MeasurementSetup3 setup = null;
        // The setup is built for this device with the given repeat count and excitation pattern;
        // other constructor arguments are passed as they stand, and the external port channel is
        // set to 0.
        try {
            (setup = new MeasurementSetup3(this.eitDevice, repeat, -1, port, extPortChannels, 3, 1, 0, currentExcitationSetting, this.eitDevice.getChannelCount())).setExtPortChannel(0);
        }
        catch (Exception e5) {
            Exception e;
            (e = e5).printStackTrace();
        }
        setup.useCustomSampling = false;
        setup.currentSource = EitDevice.SETTING_ONE;

        double[] Frequency = null;
        // linLog 0 spaces the frequencies linearly and 1 logarithmically; any other value leaves
        // Frequency null.
        switch (linLog) {
            case 0: {
                Frequency = MathUtil.linspace(ffMin, ffMax, ffSteps);
                break;
            }
            case 1: {
                Frequency = MathUtil.logspace(ffMin, ffMax, ffSteps);
                break;
            }
            default:
                break;
        }
        int injectionPairCount = currentExcitationSetting[0].length;
        double frameDuration = frameRateParam;
        // Channel devices see the limit called "Precision" with a lower bound of 0; other devices
        // see "Frame rate" with a lower bound of 0.1.
        final String s = (this.eitDevice instanceof ChannelDevice) ? "Precision" : "Frame rate";
        final double f = (this.eitDevice instanceof ChannelDevice) ? 0.0 : 0.1;
        // The upper bound comes from the frequencies and the number of injection pairs; the
        // requested value is clamped into [lower, upper] with a message for each change. If the
        // bound is 4.2 and 10 is requested, 4.2 is used.
        final double a = EitDevice.computeSweepPeriod(Frequency, injectionPairCount);
        if (frameDuration > a) {
            JOptionPane.showMessageDialog(null, s + " is set to the maximum allowable value (" + a + ")", "", JOptionPane.INFORMATION_MESSAGE);
            frameDuration = a;
        }
        if (frameDuration < f) {
            JOptionPane.showMessageDialog(null, s + " is set to the minimum allowable value (" + f + ")", "", JOptionPane.INFORMATION_MESSAGE);
            frameDuration = f;
        }
        frameRateParam = frameDuration;
        // A single block is added with the clamped value and the default PLL factor.
        setup.addBlock(ffMin, ffMax, ffSteps, linLog, frameRateParam, amp, pll, 0.0, 0.0, 0.0);
        setup.setName("setup");
        setup.useCustomSampling = false;
        // The source passed in replaces the SETTING_ONE set earlier.
        setup.currentSource = currentSource;
        return setup;
    }

    /**
     * Runs a drift test in a separate thread, plots the Allan deviation and saves the data
     * */
    public final void startDriftTest(final double ffMin, final double ffMax, final int ffSteps, final int linLog, final int burstCount, final double frameRate, final double ampInMilliAmpere, final int[] subChannels, final int[][] currentExcitationSetting) {
        new Thread("Drift Test") {
            @Override
            public final void run() {
                MeasurementSetup3 setup;
                (setup = DeviceTester.this.createSetup(ffMin, ffMax, ffSteps, linLog, 0, frameRate, ampInMilliAmpere,
                        currentExcitationSetting, EitDevice.SETTING_ONE)).setChannelOrder(subChannels);
                DeviceTester.this.applySetup(setup);
                // Reply caches are cleared and queued frames drained before the start command, so
                // only frames of this run are counted.
                DeviceTester.this.eitDevice.clearStatusValues();
                DeviceTester.this.eitDevice.clearStatusInfo();
                DeviceTester.this.eitDevice.clearEventBuffer();
                ((EitDevice) DeviceTester.this.device).setSetup(setup);
                while (DeviceTester.this.eitDevice.getFrameQueueSize()!=0) {
                    DeviceTester.this.eitDevice.pollFrameQueue();
                }
                DeviceTester.this.send(((EitDevice) DeviceTester.this.device).buildMeasureStartCommand(true));

                long current = 0L;
                int currentChannel = 0;
                // Progress is printed every measurementPerSec frames; 10.0 frames per second
                // prints every 10th frame, and rates below 1 print every frame.
                int measurementPerSec = Math.max(1, (int) frameRate);
                long numberOfRepeats = burstCount;
                if (numberOfRepeats==0L) {
                    numberOfRepeats = Long.MAX_VALUE;
                }
                EitData[] eitData;
                int nSkip;
                // One magnitude per counted frame.
                double[] voltDiff = new double[(int) numberOfRepeats];

                PlotWindow pw;
                (pw = MathDspUtils.createPlotterWindow(2, "Drift Test")).showWindow();
                Signal sig;
                (sig = new Signal("voltageDiff")).setBufferSize(1000);
                pw.updateSignal(0, sig);
                pw.repaint();
                pw.getPlotters().get(0).setXAxisLabel("time[s]");
                pw.getPlotters().get(0).setYAxisLabel("|V|[V]");
                pw.getPlotters().get(0).setCaption("Voltage-Difference");
                pw.getPlotters().get(1).setXAxisLabel("Integration time [s]");
                pw.getPlotters().get(1).setYAxisLabel("Allan std");
                pw.getPlotters().get(1).setCaption("Allan Standard Deviation");

                JProgressBar progressBar = new JProgressBar(0, (int)numberOfRepeats);
                progressBar.setValue(0);
                progressBar.setStringPainted(true);

                JPanel panel = new JPanel(new GridLayout(2,1));
                JButton btCancel = new JButton("Cancel");

                panel.add(progressBar);
                panel.add(btCancel);

                JDialog dialog;
                (dialog = new JDialog(DeviceTester.this.frame)).setMinimumSize(new Dimension(300, 100));
                dialog.setTitle("Drift Test in progress");
                dialog.setContentPane(panel);
                dialog.setAlwaysOnTop(true);
                dialog.pack();
                dialog.setVisible(true);

                // A one-element array lets the cancel lambda change the flag, since lambdas may
                // only capture effectively final variables.
                boolean[] cancel = new boolean[1];
                cancel[0] = false;
                btCancel.addActionListener(e -> cancel[0] = true);

                long timeStampStart = System.currentTimeMillis();

                // Stops when the user cancels or when the requested number of frames has been
                // counted.
                while (cancel[0] == false && (current<numberOfRepeats)) {
                    if ((eitData = ((EitDevice) DeviceTester.this.device).pollFrameQueue())==null) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(10);
                        }
                        catch (java.lang.InterruptedException e1) {}
                    }
                    else {
                        eitData[0].setLabel("eit" + ((int) current + 1));
                        // The frame's injection pattern index selects how measurements are read
                        // out.
                        nSkip = eitData[0].getInjectionPatternIndex();
                        // Only the first measurement of the first frequency, over the chosen
                        // channels, is tracked.
                        voltDiff[(int) current] = Complex.magnitudes(eitData[0].getMeasurementsSkip(nSkip, 0, false
                                , subChannels))[0];
                        // The x axis is seconds since the loop started.
                        sig.addSample((System.currentTimeMillis() - timeStampStart) * 0.001, voltDiff[(int) current]);
                        pw.repaint();
                        // With several mux settings a frame is counted only after a full pass:
                        // with 3 settings, three polled frames make one count, and each of them
                        // writes the same slot, so the last one stays.
                        if (setup.getMuxSettings().size()>1) {
                            currentChannel++;
                            if (currentChannel>=setup.getMuxSettings().size()) {
                                currentChannel = 0;
                                current++;
                            }
                        }
                        else {
                            current++;
                        }
                        progressBar.setValue((int)current);
                        if (current % measurementPerSec==0) {
                            System.out.println(current + " of " + numberOfRepeats);
                        }
                    }
                }
                // Streaming is stopped and the device buffers cleared before the analysis.
                DeviceTester.this.send(((EitDevice) DeviceTester.this.device).buildMeasureStartCommand(false));
                DeviceTester.this.device.clearBuffers();
                System.out.println("Measurement Done");
                dialog.dispose();

                Object[] objs;
                // After a cancel only the frames collected so far are used; the frame rate serves
                // as the sample rate for the Allan deviation.
                if(cancel[0]) {
                    objs = Statistics.allanDeviation(MathUtil.subArray(voltDiff, (int) current, 0), frameRate, 20);
                } else {
                    objs = Statistics.allanDeviation(voltDiff, frameRate, 20);
                }

                double[] tau = (double[]) objs[0];
                double[] allanDev = (double[]) objs[1];

                Signal sigAllan = new Signal(tau, allanDev, "Allan Standard Deviation");
                pw.updateSignal(1, sigAllan);
                pw.getPlotters().get(1).setAutoScale(true);

                TextArea description = new TextArea("");

                // Firmware and hardware lines go into the report only when the firmware info is
                // known.
                if (DeviceTester.this.eitDevice.getFirmwareInfo() != null) {
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toString() + "\n");
                    description.append(DeviceTester.this.eitDevice.getHardwareInfo() + "\n");
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toArmString() + "\n");
                }
                System.out.println("Save data!");
                DalreroFileChooser chooser;
                // Without a chosen folder nothing is saved and the thread ends.
                if (!(chooser = new DalreroFileChooser(DeviceTester.this.frame, DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE)).confirmSelection()) {
                    return;
                }
                String path = chooser.getSelectedFile().getAbsolutePath();
                String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
                // Paths are joined with the platform's own separator.
                String saveDir = path + File.separator + "PerformanceTest_" + timestamp;
                // A failed mkdir is only logged; the writes below then fail and are printed.
                if (!new File(saveDir).mkdir()) {
                    System.out.println("No permision to write");
                }
                try {
                    File file = new File(saveDir + File.separator + "DeviceInfo.txt");
                    FileWriter fw;
                    (fw = new FileWriter(file.getAbsoluteFile(), true)).write(timestamp + "\n");
                    fw.write(description.getText());
                    fw.close();

                    setup.saveToFile(new File(saveDir+File.separator+"setup.setup"));

                } catch (IOException e2) {
                    IOException e3;
                    (e3 = e2).printStackTrace();
                }
                String pathFront1 = saveDir + File.separator + "DriftTest";
                new File(pathFront1).mkdir();

                if (new File(pathFront1).exists()) {
                    sig.saveToFile(pathFront1+File.separator+"data.sig");
                    sigAllan.saveToFile(pathFront1+File.separator+"allanStd.sig");
                }

                // The whole result folder is zipped at the end.
                ChannelGroupConfig.zipDirectory(saveDir, true);
            }
        }.start();
    }

    /**
     * Resistor phantom test with the advanced setup dialog.
     * */
    public final Object[] runResistorPhantomTest() {
        SetupDialog dialog;

        // Cancelling the setup dialog returns null; the caller closes the tester frame when asked to.
        if ((dialog = new SetupDialog(frame, this, this.debugMode || this.controllerDebug)).isCancelled()) {
            return null;
        }
        // Defaults used until the dialog fields are parsed: 1 kHz to 100 kHz in 3 log steps, 20
        // frames at 10 per second, 5 mA.
        double ffMin = 1e3;
        double ffMax = 100e3;
        int ffSteps = 3;
        int linLog = 1;
        int burstCount = 20;
        double frameRate = 10;
        double ampInMilliAmpere = 5;
        // Devices with 256 or more channels start from 1 frame per second.
        if(((EitDevice) this.device).getChannelCount() >= 256){
            frameRate = 1;
        }
        int currentSource = EitDevice.SETTING_ONE;
        double scalingFactor = 1;
        boolean checkValues = false;

        // Polls the dialog every 10 ms while it is visible. When it closes, the fields are parsed;
        // a parse error is shown, the dialog opens again and the loop goes on until the values
        // parse or the dialog is cancelled.
        while(!checkValues) {

            if(dialog.isVisible()){
                MathDspUtils.sleepMillis(10);
            } else {
                if (dialog.isCancelled()) {
                    return null;
                }
                try{
                    ffMin = MathDspUtils.parseSiNumber(dialog.getMinFrequencyField().getText());
                    ffMax = MathDspUtils.parseSiNumber(dialog.getMaxFrequencyField().getText());
                    ffSteps = Integer.parseInt(dialog.getStepsField().getText());
                    linLog = dialog.getLinLogCombo().getSelectedIndex();
                    burstCount = Integer.parseInt(dialog.getBurstCountField().getText());
                    frameRate = Double.parseDouble(dialog.getFrameRateField().getText());
                    ampInMilliAmpere = Double.parseDouble(dialog.getAmplitudeField().getText());
                    // The scaling factor is used without its sign.
                    scalingFactor = Math.abs(scalingFactor = Double.parseDouble(dialog.getScalingField().getText()));
                    checkValues = true;
                } catch (Exception ex){
                    ex.printStackTrace();
                    dialog.showError(ex+"");
                    dialog.setVisible(true);
                }
            }
        }

        int showConfirmDialog;
        if ((showConfirmDialog = JOptionPane.showConfirmDialog(this.frame, "Configure the resistor Phantom", "Resistor Phantom Test", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return null;
        }

        // The channel combo picks a block of 16 channels: index 1 gives channels 17 to 32.
        final int[] subChannels = new int[16];
        for(int i=0;i<16;i++){
            subChannels[i] = i+1 + 16*dialog.getChannelCombo().getSelectedIndex();
        }


        int[][] currentExcitationSetting = new int[][] { { 1 }, { 2 } };
        // Phantom type 0 gets an adjacent ring over the 16 channels, pair k being (sub[k],
        // sub[(k+1) % 16]), so the last pair is (sub[15], sub[0]). Other types keep the single
        // pair 1 to 2.
        switch (dialog.getPhantomCombo().getSelectedIndex()) {
            case 0: {
                currentExcitationSetting = new int[2][16];
                for(int k =0;k<16;k++){
                    final int injPlusIndx = k;
                    final int injMinusIndx = (k+1)%16;
                    currentExcitationSetting[0][k] = subChannels[injPlusIndx];
                    currentExcitationSetting[1][k] = subChannels[injMinusIndx];
                }
                break;
            }
            default:
                break;
        }

        String testTyp;
        // The drift choice hands off to startDriftTest and returns null. A burst count of 1 means
        // a 30-minute run: 10 frames per second × 60 × 30 = 18000 frames.
        if ((testTyp = (String) dialog.getTestCombo().getSelectedItem()).equals(SetupDialog.DRIFT)) {
            int burstCountFinal = burstCount;
            if(burstCount==1){
                burstCountFinal = (int) Math.round(frameRate*60.0*30.0);
            }
            System.out.println("Drift Test measures "+burstCountFinal+" data");
            dialog.dispose();
            this.startDriftTest(ffMin, ffMax, ffSteps, linLog, burstCountFinal, frameRate, ampInMilliAmpere,
                    subChannels, currentExcitationSetting);
            return null;
        }

        final int testCount;
        // A full run reserves itemCount - 2 result slots; any other choice runs one test.
        if(testTyp.equals(SetupDialog.FULL)){
            testCount = dialog.getTestCombo().getItemCount()-2;
        }else{
            testCount = 1;
        }
        final boolean[]   resultAll = new boolean[testCount];
        final String[] testNameAll = new String[testCount];
        final String[] descriptionAll = new String[testCount];
        final EitData[][][] eitDataArrayAll = new EitData[testCount][][];
        final MeasurementSetup3[][] setupAll = new MeasurementSetup3[testCount][];
        for(int i=0;i<resultAll.length;i++){
            resultAll[i] = false;
            testNameAll[i] = "";
            descriptionAll[i] = "";
        }


        boolean fullTest = testTyp.equals(SetupDialog.FULL);
        String currentTestTyp;
        int resultIndex = -1;
        // Visits combo indices 0 to itemCount - 2. Drift entries are skipped, and each other visit
        // takes the next result slot.
        for(int testIndex=0;testIndex<(dialog.getTestCombo().getItemCount()-1);testIndex++){
            // Outside a full run only the first pass runs, and it uses the test the user selected,
            // because the combo is only moved in a full run.
            if(!(fullTest || testIndex<=0)) continue;

            if(fullTest){
                dialog.getTestCombo().setSelectedIndex(testIndex);
            }


            if(!(currentTestTyp = (String) dialog.getTestCombo().getSelectedItem()).equals(SetupDialog.DRIFT)){
                ++resultIndex;

                testNameAll[resultIndex] = currentTestTyp + " Test";

                System.out.println("Start " + testNameAll[resultIndex]);
                double[] frameRateOptions;
                int[] burstCountOptions;
                int measurementCount;
                // The frame-rate test measures at 1, 10 and 100 frames per second with 10, 100 and
                // 1000 frames, so each run should take about 10 seconds. The cast applies before
                // the multiplication: (int) 100.0 × 10 = 1000.
                if(currentTestTyp.equals(SetupDialog.FRAMERATE)){
                    frameRateOptions = new double[]{1, 10, 100};
                    burstCountOptions = new int[3];
                    for(int i=0;i<3;i++){
                        burstCountOptions[i] = (int) frameRateOptions[i]*10;
                    }
                } else{
                    frameRateOptions = new double[]{frameRate};
                    burstCountOptions = new int[]{burstCount};
                }
                // The differential test runs three measurements and the gain test four; every
                // other test runs one per frame-rate option.
                if(currentTestTyp.equals(SetupDialog.DIFFERENTIAL_MEASUREMENT_MODE)){
                    measurementCount = 3;
                } else if(currentTestTyp.equals(SetupDialog.GAIN)){
                    measurementCount = 4;
                }else{
                    measurementCount = frameRateOptions.length;
                }

                double[] neededTime = new double[measurementCount];
                setupAll[resultIndex] = new MeasurementSetup3[measurementCount];
                eitDataArrayAll[resultIndex] = new EitData[measurementCount][];


                MeasurementSetup3.MeasureMode[] measureModes = MeasurementSetup3.MeasureMode.values();

                for(int i=0;i<measurementCount; i++){

                    MeasurementSetup3 setup;

                    // These two tests keep the first rate and burst options and vary only the mode
                    // or the gain.
                    if(currentTestTyp.equals(SetupDialog.DIFFERENTIAL_MEASUREMENT_MODE) || currentTestTyp.equals(SetupDialog.GAIN)){
                        setup = this.createSetup(ffMin, ffMax, ffSteps, linLog, burstCountOptions[0], frameRateOptions[0], ampInMilliAmpere, currentExcitationSetting, currentSource);
                    } else {
                        setup = this.createSetup(ffMin, ffMax, ffSteps, linLog, burstCountOptions[i], frameRateOptions[i], ampInMilliAmpere, currentExcitationSetting, currentSource);
                    }
                    setup.setChannelOrder(subChannels);

                    if(currentTestTyp.equals(SetupDialog.SEMICONDUCTOR_SWITCHES)){
                        setup.setSwitchType(MeasurementSetup3.SwitchType.SEMICONDUCTOR);
                    }else if(currentTestTyp.equals(SetupDialog.DIFFERENTIAL_MEASUREMENT_MODE)){
                        // Mode i+1 leaves out the first enum constant, so the three runs use the
                        // other constants in order.
                        setup.setMeasureMode(measureModes[i+1]);
                    }else if(currentTestTyp.equals(SetupDialog.GAIN)){
                        // Gains 0 to 3 for the four gain runs.
                        setup.setGain((double) i);
                    }

                    // Each run is applied, stored for saving, and the reply caches and queued
                    // frames are cleared before streaming starts.
                    this.applySetup(setup);
                    setupAll[resultIndex][i] = setup;
                    this.eitDevice.clearStatusValues();
                    this.eitDevice.clearStatusInfo();
                    this.eitDevice.clearEventBuffer();
                    ((EitDevice) this.device).setSetup(setup);
                    ((EitDevice) this.device).setNumOfChannels(((EitDevice) this.device).getChannelCount());
                    while (eitDevice.getFrameQueueSize()!=0){
                        eitDevice.pollFrameQueue();
                    }

                    long starttime = System.currentTimeMillis();
                    send(((EitDevice) this.device).buildMeasureStartCommand(true));

                    long current = 0L;
                    int currentChannel = 0;
                    long numberOfRepeats = setup.getRepeat();
                    if(numberOfRepeats==0L) numberOfRepeats = 0x7fffffffffffffffL;
                    EitData[] eitData;
                    eitDataArrayAll[resultIndex][i] = new EitData[(int) numberOfRepeats];
                    while (current<numberOfRepeats) {
                        if ((eitData = ((EitDevice) this.device).pollFrameQueue())==null) {
                            try {
                                TimeUnit.MILLISECONDS.sleep(10);
                            }
                            catch (java.lang.InterruptedException e1) {}
                        }
                        else {
                            eitData[0].setLabel("eit" + ((int) current + 1));
                            eitDataArrayAll[resultIndex][i][(int) current] = eitData[0];
                            if (setup.getMuxSettings().size()>1) {
                                currentChannel++;
                                if (currentChannel>=setup.getMuxSettings().size()) {
                                    currentChannel = 0;
                                    current++;
                                }
                            }
                            else {
                                current++;
                            }
                            // the frame rate test only reports every 10 %
                            if(!currentTestTyp.equals(SetupDialog.FRAMERATE) || (((double)current/burstCountOptions[i]*100)%10)==0) System.out.println("current : "+current);
                        }
                    }
                    send(((EitDevice) this.device).buildMeasureStartCommand(false));
                    this.device.clearBuffers();
                    // Elapsed time in seconds from the start command to the stop command.
                    neededTime[i] = ((double)(System.currentTimeMillis()-starttime)/1e3);
                    System.out.println("Timediff "+neededTime[i]);
                    System.out.println("Measurement "+(i+1)+"/"+measurementCount+" Done");

                }
                if(currentTestTyp.equals(SetupDialog.FRAMERATE)) {
                    boolean check = true;
                    String text = "";
                    for (int i = 0; i < neededTime.length; i++) {
                        text += "framerate " + frameRateOptions[i] + " repeat " + burstCountOptions[i] + " needed time " + neededTime[i];
                        // A run passes when it took within 0.1 s of 10 s: 10.05 s passes, 10.2 s
                        // fails.
                        if (Math.abs(neededTime[i] - 10) > 0.1) {
                            check = false;
                            text += " fail ";
                        } else {
                            text += " pass ";
                        }
                        if (i < (neededTime.length - 1)) text += "\n";
                    }
                    text += "\n";
                    resultAll[resultIndex] = check;
                    descriptionAll[resultIndex] = text;
                    // Frames and setups of the frame-rate test are dropped, so the save step finds
                    // both null and skips the test.
                    eitDataArrayAll[resultIndex] = null;
                    setupAll[resultIndex] = null;


                } else {
                    String resultInfo = "";
                    boolean isPass = true;
                    for (int measurement = 0; measurement < eitDataArrayAll[resultIndex].length; measurement++) {

                        String info = "";
                        if(currentTestTyp.equals(SetupDialog.GAIN)){
                            info += "Gain " + MeasurementSetup3.FREQUENCY_OPTIONS[measurement];
                        } else if(currentTestTyp.equals(SetupDialog.DIFFERENTIAL_MEASUREMENT_MODE)){
                            // The differential runs are labelled "Skip 0", "Skip 2" and "Skip 4",
                            // twice the run index.
                            info += "Skip " + (measurement << 1);
                        }
                        if(!(info.equals("")))
                            resultInfo += info + "\n";

                        // The first frame's injection pattern index serves as the skip value for
                        // the whole run.
                        final int nSkip = eitDataArrayAll[resultIndex][measurement][0].getInjectionPatternIndex();

                        double[][] veitMeasAbsAll;
                        double[][] veitMeasRelStdAll;
                        double[][] veitMeasAbsReciprocalAll;
                        double[]   veitSimulAbs;
                        double[][] veitRelDiffAll;
                        double[]   freqBase;
                        double[]   absRelDiffMaxAll;
                        double[]   absRelDiffMeanAll;
                        double[]   absRelStdMaxAll;
                        double[]   absRelStdMeanAll;
                        double[]   reciproMinAll;
                        double[]   reciproMeanAll;
                        // computeStatistics returns twelve arrays in a fixed order, unpacked here
                        // by position.
                        Object[] objs = computeStatistics(eitDataArrayAll[resultIndex][measurement], subChannels, nSkip, false, scalingFactor);
                        veitMeasAbsAll = (double[][]) objs[0];
                        veitMeasRelStdAll = (double[][]) objs[1];
                        veitMeasAbsReciprocalAll = (double[][]) objs[2];
                        veitSimulAbs = (double[]) objs[3];
                        veitRelDiffAll = (double[][]) objs[4];
                        freqBase = (double[]) objs[5];
                        absRelDiffMaxAll = (double[]) objs[6];
                        absRelDiffMeanAll = (double[]) objs[7];
                        absRelStdMaxAll = (double[]) objs[8];
                        absRelStdMeanAll = (double[]) objs[9];
                        reciproMinAll = (double[]) objs[10];
                        reciproMeanAll = (double[]) objs[11];


                        // x values 1 to N, one per reference measurement.
                        final double[] indices = MathUtil.arithmeticSequence(1.0, veitSimulAbs.length, 1.0);

                        resultInfo +=  String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "(Index),",
                                "Frequency(Hz),", "Accuracy min(%)," ,"Accuracy mean(%),", "SNR min(dB),", "SNR mean(dB),", "Reciprocity min(%),", "Reciprocity mean(%)");

                        // Minimum accuracy per frequency index: 95 % for the first two frequencies
                        // and 90 % for the third.
                        final double[] criterion_AccuracyMin = new double[]{95, 95, 90};
                        // The criterion row shows the SNR limits with their percent equivalents:
                        // 50 dB is about 0.316 % relative deviation and 60 dB is 0.100 %.
                        resultInfo += String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "0", "Criterion", String.format("%.1f", criterion_AccuracyMin[0]) + "/" + String.format("%.1f", criterion_AccuracyMin[1]) + "/" + String.format("%.1f", criterion_AccuracyMin[2]), "none", decimalFormat.format(50.0) + " (" + decimalFormat.format(dbToPercent(50.0)) + "%)",decimalFormat.format(60.0) + " (" + decimalFormat.format(dbToPercent(60.0)) + "%)", decimalFormat.format(80.0), decimalFormat.format(95.0));
                        resultInfo += "-------------------------------------------------------------------------------------------------------------------------------------------------------\n";

                        for(int indFreq =0; indFreq< freqBase.length; indFreq++) {

                            // Accuracy is 100 minus the relative deviation in percent: a largest
                            // deviation of 3.2 % gives a minimum accuracy of 96.8.
                            final double accuracyMin = 100.0 - absRelDiffMaxAll[indFreq];
                            final double accuracyMean = 100.0 - absRelDiffMeanAll[indFreq];
                            // The worst relative deviation gives the minimum SNR: 0.1 % gives
                            // 20·log10(1000) = 60 dB.
                            final double snrMin = toSnrDb(absRelStdMaxAll[indFreq]);
                            final double snrMean = toSnrDb(absRelStdMeanAll[indFreq]);

                            // One failing frequency fails the whole test; the limits are minimum
                            // accuracy, SNR 50 dB minimum and 60 dB mean, and reciprocity 80 %
                            // minimum and 95 % mean.
                            if ((accuracyMin < criterion_AccuracyMin[indFreq]) || (snrMin< 50) || (snrMean<60) || (reciproMinAll[indFreq] < 80.0) || (reciproMeanAll[indFreq] < 95.0)) {
                                isPass = false;
                            }

                            resultInfo += String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "" + (indFreq + 1),
                                    decimalFormat.format(freqBase[indFreq]), decimalFormat.format(accuracyMin), decimalFormat.format(accuracyMean),
                                    decimalFormat.format(snrMin) + " (" + decimalFormat.format(absRelStdMaxAll[indFreq]) + "%)",
                                    decimalFormat.format(snrMean) + " (" + decimalFormat.format(absRelStdMeanAll[indFreq]) + "%)",
                                    decimalFormat.format(reciproMinAll[indFreq]), decimalFormat.format(reciproMeanAll[indFreq]));
                        }

                        String titel = "Resistor Phantom Test - " + testNameAll[resultIndex];
                        if (!(info.equals(""))) titel += " - " + info;
                        PlotWindow pw;
                        (pw = MathDspUtils.createPlotterWindow(4, titel)).showWindow();
                        pw.getPlotters().get(0).setXAxisLabel("measurement index");
                        pw.getPlotters().get(0).setYAxisLabel("|V|[V]");
                        pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
                        pw.getPlotters().get(0).setCaption("Average of Voltage-differences (Absolute)");
                        pw.getPlotters().get(1).setXAxisLabel("measurement index");
                        pw.getPlotters().get(1).setYAxisLabel("[dB]");
                        pw.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
                        pw.getPlotters().get(1).setCaption("SNR (Absolute)");
                        pw.getPlotters().get(2).setXAxisLabel("measurement index");
                        pw.getPlotters().get(2).setYAxisLabel("%");
                        pw.getPlotters().get(2).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
                        pw.getPlotters().get(2).setCaption("Accuracy (Absolute)");
                        pw.getPlotters().get(3).setXAxisLabel("measurement index");
                        pw.getPlotters().get(3).setYAxisLabel("%");
                        pw.getPlotters().get(3).setCaption("Reciprocity (Absolute)");

                        // Each frequency adds one curve to each of the four plots.
                        for (int indfreq = 0; indfreq < freqBase.length; indfreq++) {
                            pw.addSignal(0, indices, veitMeasAbsAll[indfreq], freqBase[indfreq] + " Hz");
                            double[] SNR = new double[veitMeasRelStdAll[indfreq].length];
                            for (int kk = 0; kk < veitMeasRelStdAll[indfreq].length; kk++) {
                                SNR[kk] = toSnrDb(veitMeasRelStdAll[indfreq][kk]);
                            }
                            pw.addSignal(1, indices, SNR, freqBase[indfreq] + " Hz");
                            pw.addSignal(2, indices, MathUtil.scale(MathUtil.scale(veitRelDiffAll[indfreq], 100.0), -1.0), freqBase[indfreq] + " Hz");
                            pw.addSignal(3, indices, veitMeasAbsReciprocalAll[indfreq], freqBase[indfreq] + " Hz");
                        }

                        // The simulated reference is drawn on the voltage plot for comparison.
                        pw.addSignal(0, indices, veitSimulAbs, "SimulatedData");
                        // The report then lists accuracy and reciprocity per measurement index for
                        // every frame and frequency.
                        for (int i = 0; i < eitDataArrayAll[resultIndex][measurement].length; i++) {
                            EitData eitData;
                            eitData = eitDataArrayAll[resultIndex][measurement][i];
                            resultInfo += "\n\n\t--------------- EIT data " + (i + 1) + " ------------------------------------------------------\n";
                            for (int indxFreq = 0; indxFreq < freqBase.length; indxFreq++) {
                                resultInfo += "\n\n\t [(" + (indxFreq + 1) + ") Frequency : " + freqBase[indxFreq] + "]\n";
                                final double[] veitMeasAbs = Complex.magnitudes(eitData.getMeasurementsSkip(nSkip, indxFreq, false, subChannels));
                                final double[] reciprocity = eitData.computeErrorPercent(nSkip, indxFreq, false, subChannels, true);
                                // Per-frame deviation from the reference in percent, as an
                                // absolute value.
                                final double[] veitRelDiff = MathUtil.abs(MathUtil.scale(MathUtil.divide(MathUtil.subtract(veitMeasAbs, veitSimulAbs), veitSimulAbs), 100.0));
                                resultInfo += String.format("\t%-21s%-20s%-20s\n", "(measurement Index)", "Accuracy (%)", "Reciprocity (%)");
                                for (int kk = 0; kk < veitRelDiff.length; kk++) {
                                    final double accuracy = 100 - veitRelDiff[kk];
                                    resultInfo += String.format("\t%-21s%-20s%-20s\n", "" + (kk + 1), decimalFormat.format(accuracy), decimalFormat.format(reciprocity[kk]));
                                }
                            }

                        }
                        resultInfo += "\t-----------------------------------------------------------------------------------------------\n";

                        // A failed test repaints the plot window.
                        if (!isPass) {
                            pw.repaint();
                        }
                    }

                    resultAll[resultIndex] = isPass;
                    descriptionAll[resultIndex] = resultInfo;
                }



            }
        }

        // Positions 0 to 4: pass flags, test names, report texts, frames and setups;
        // runAdvancedResistorPhantom reads them in this order.
        return new Object[]{ resultAll, testNameAll, descriptionAll, eitDataArrayAll, setupAll};
    }

    /**
     * Performance test for EIT-Devices
     * */
    public final Object[] runPerformanceTest() {
        // Devices with 256 or more channels default to 1 frame per second.
        double frameRate = 10;
        if(((EitDevice) this.device).getChannelCount() >= 256){
            frameRate = 1;
        }
        int currentSource = EitDevice.SETTING_ONE;
        boolean[] result = {false};
        String resultInfo = "";
        boolean isPass = true;

        // The advanced toggle is only placed in debug mode; the hidden fields are read whether or
        // not they are shown.
        JToggleButton tgAdanced = new JToggleButton("Advanced <");
        JTextField tfFmin = new JTextField("" + 1e3);
        JTextField tfFmax = new JTextField("" + 100e3);
        JTextField tfFsteps = new JTextField("" + 3);
        JComboBox combFlinLog;
        (combFlinLog = new JComboBox(new String[]{"lin", "log"})).setSelectedIndex(1);
        JTextField tfBCount = new JTextField("" + 20);
        JTextField tfFramerate = new JTextField("" + frameRate);
        JTextField tfAmpInMil = new JTextField("" + 5.0);
        JLabel lbFmin = new JLabel("fMin(Hz)");
        JLabel lbFmax = new JLabel("fMax(Hz)");
        JLabel lbFstep = new JLabel("fsteps");
        JLabel lbFscale = new JLabel("fscale");
        JLabel lbBusrt = new JLabel("burstCount");
        JLabel lbFramerate = new JLabel("framerate");
        JLabel lbAmpMili = new JLabel("(mA)");
        JLabel lbScalingFactor = new JLabel("Scaling");
        JTextField tfScaling = new JTextField("" + 1.0);

        String[] strType = new String[]{"16-ch"};
        JComboBox typeCombo = new JComboBox(strType);

        JToggleButton tgButtonDrift = new JToggleButton("Drift Test");

        // One entry per full block of 16 channels: 32 channels give "Channels from 1 to 16" and
        // "Channels from 17 to 32".
        String[] strTypeChannel = new String[eitDevice.getChannelCount()/16];
        for (int i = 0; i<strTypeChannel.length; i++) {
            strTypeChannel[i] = "Channels from " + ((i<<4)+1) + " to " + ((i<<4)+16);
        }
        JComboBox typeComboChannel = new JComboBox(strTypeChannel);

        JComboBox typeComboTest = new JComboBox(new String[] {"Precision Accuracy", "Drift"});


        // The info link is only placed in controller debug mode; when it cannot be built it stays
        // null and the grid keeps one row fewer.
        InfoLink link = null;
        try {
            link = new InfoLink("info: ", "Performance Test Proposal", "http://203.0.113.50:8090/display/EN/2021-07+Performance+Test+Proposal");
        }
        catch (IOException e1) {
            IOException e;
            (e = e1).printStackTrace();
        }

        int row;
        if(controllerDebug && link!=null){
            row = 9;
        }else{
            row = 8;
        }

        // The row count matches the link case: 9 rows with the link and 8 without.
        JPanel panel = new JPanel(new GridLayout(row, 4));

        if(controllerDebug && link!=null) {
            panel.add(link);
        }
        panel.add(new JLabel("Resistor Phantom type"));
        panel.add(typeCombo);
        panel.add(new JLabel("Channel Configuration"));
        panel.add(typeComboChannel);

        panel.add(new JLabel(""));
        panel.add(new JLabel("Select Test"));
        panel.add(typeComboTest);

        if (debugMode) {
            panel.add(tgAdanced);
        }


        JLabel empt1 = new JLabel("");
        new JLabel("");

        // Toggling adds or removes the same 17 components, then repaints and validates the panel
        // so the grid takes up the change.
        tgAdanced.addActionListener(e -> {
            if (tgAdanced.isSelected()) {
                tgAdanced.setText("Advanced >");

                panel.add(lbBusrt);
                panel.add(lbFramerate);
                panel.add(lbAmpMili);
                panel.add(tfBCount);
                panel.add(tfFramerate);
                panel.add(tfAmpInMil);
                panel.add(lbFmin);
                panel.add(lbFmax);
                panel.add(lbFstep);
                panel.add(tfFmin);
                panel.add(tfFmax);
                panel.add(tfFsteps);
                panel.add(lbFscale);
                panel.add(lbScalingFactor);
                panel.add(empt1);

                panel.add(combFlinLog);
                panel.add(tfScaling);
            } else {
                tgAdanced.setText("Advanced <");
                panel.remove(lbBusrt);
                panel.remove(lbFramerate);
                panel.remove(lbAmpMili);
                panel.remove(tfBCount);
                panel.remove(tfFramerate);
                panel.remove(tfAmpInMil);
                panel.remove(lbFmin);
                panel.remove(lbFmax);
                panel.remove(lbFstep);
                panel.remove(lbFscale);
                panel.remove(tfFmin);
                panel.remove(tfFmax);
                panel.remove(tfFsteps);
                panel.remove(lbScalingFactor);
                panel.remove(combFlinLog);
                panel.remove(tfScaling);
                panel.remove(empt1);
            }
            panel.repaint();
            panel.validate();
        });


        // Picking a test loads its presets: the precision test uses 20 frames from 1 kHz to 100
        // kHz in 3 steps, the drift test 1 frame at one 1 kHz step (1 is turned into 30 minutes
        // later).
        typeComboTest.addActionListener(e -> {
            if (typeComboTest.getSelectedIndex()==0) {
                tfBCount.setText("20");
                tfFmin.setText("1000");
                tfFmax.setText("100000");
                tfFsteps.setText("3");
            } else if (typeComboTest.getSelectedIndex()==1) {
                tfBCount.setText("1");
                tfFmin.setText("1000");
                tfFmax.setText("1000");
                tfFsteps.setText("1");
            }
        });


        tgButtonDrift.addActionListener(event -> {
            try {
                double ffMin2 = MathDspUtils.parseSiNumber(tfFmin.getText());
                double ffMax2 = MathDspUtils.parseSiNumber(tfFmax.getText());
                int ffSteps2 = Integer.parseInt(tfFsteps.getText());
                int linLog2 = combFlinLog.getSelectedIndex();
                int burstCount2 = Integer.parseInt(tfBCount.getText());
                double frameRate2 = Double.parseDouble(tfFramerate.getText());
                double ampInMilliAmpere2 = Double.parseDouble(tfAmpInMil.getText());
                final int[] subChannels = new int[16];
                for (int i = 0; i<16; i++) {
                    subChannels[i] = i + 1 + 16 * typeComboChannel.getSelectedIndex();
                }
                int[][] currentExcitationSetting = new int[2][16];
                for (int k = 0; k<16; k++) {
                    final int injPlusIndx = k;
                    final int injMinusIndx = (k + 1)%16;
                    currentExcitationSetting[0][k] = subChannels[injPlusIndx];
                    currentExcitationSetting[1][k] = subChannels[injMinusIndx];
                }
                System.out.println("Drift Test measures " + burstCount2 + " data");
                this.startDriftTest
                        (ffMin2, ffMax2,
                                ffSteps2, linLog2,
                                burstCount2, frameRate2,
                                ampInMilliAmpere2, subChannels,
                                currentExcitationSetting);
            } catch (Exception e1) {
                Exception ex;
                (ex = e1).printStackTrace();
            }

        });

        int showConfirmDialog;
        // Cancelling the main dialog returns null; the caller closes the tester frame when asked to.
        if ((showConfirmDialog = JOptionPane.showConfirmDialog(this.frame, panel, "Performance Test", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            result[0] = false;
            return null;
        }

        double ffMin;
        double ffMax;
        int ffSteps;
        int linLog;
        int burstCount;
        double frameRateParam;
        double ampInMilliAmpere;
        double scalingFactor;
        // A parse failure shows the panel again with the exception as the title and ends the test
        // with null.
        try {
            ffMin = MathDspUtils.parseSiNumber(tfFmin.getText());
            ffMax = MathDspUtils.parseSiNumber(tfFmax.getText());
            ffSteps = Integer.parseInt(tfFsteps.getText());
            linLog = combFlinLog.getSelectedIndex();
            burstCount = Integer.parseInt(tfBCount.getText());
            frameRateParam = Double.parseDouble(tfFramerate.getText());
            ampInMilliAmpere = Double.parseDouble(tfAmpInMil.getText());
            scalingFactor = Math.abs(Double.parseDouble(tfScaling.getText()));
        } catch (Exception ex){
            ex.printStackTrace();
            JOptionPane.showConfirmDialog(frame,panel,""+ex,JOptionPane.YES_NO_OPTION);
            result[0] = false;
            return null;
        }


        int showConfirmDialog1;
        if ((showConfirmDialog1 = JOptionPane.showConfirmDialog(frame, "Configure the resistor Phantom",
                "Resistor Phantom Test", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            result[0] = false;
            return null;
        }

        // The 16 channels come from the chosen block, as in runResistorPhantomTest.
        final int[] subChannels = new int[16];
        for (int i = 0; i<16; i++) {
            subChannels[i] = i + 1 + 16 * typeComboChannel.getSelectedIndex();
        }

        // Phantom type 0 builds the same adjacent ring of 16 pairs as runResistorPhantomTest.
        int[][] currentExcitationSetting = new int[][]{{1}, {2}};
        switch (typeCombo.getSelectedIndex()) {
            case 0: {
                currentExcitationSetting = new int[2][16];
                for (int k = 0; k<16; k++) {
                    final int injPlusIndx = k;
                    final int injMinusIndx = (k + 1)%16;
                    currentExcitationSetting[0][k] = subChannels[injPlusIndx];
                    currentExcitationSetting[1][k] = subChannels[injMinusIndx];
                }
                break;
            }
            default:
                break;
        }
        // Entry 1 is the drift test; it hands off to startDriftTest and returns null, with a burst
        // count of 1 meaning a 30-minute run.
        if (typeComboTest.getSelectedIndex()==1) {
            int burstCountFinal = burstCount;
            if (burstCount==1) {
                burstCountFinal = (int) Math.round(frameRateParam*60.0*30.0);
            }
            System.out.println("Drift Test measures " + burstCountFinal + " data");
            this.startDriftTest(ffMin, ffMax, ffSteps, linLog, burstCountFinal, frameRateParam, ampInMilliAmpere,
                    subChannels, currentExcitationSetting);
            return null;
        }


        MeasurementSetup3 setup;
        setup = this.createSetup(ffMin, ffMax, ffSteps, linLog, burstCount, frameRateParam, ampInMilliAmpere,
                currentExcitationSetting, currentSource);
        setup.setChannelOrder(subChannels);

        // Apply, clear caches, attach the setup and drain old frames before the start command, so
        // only frames of this run are counted.
        this.applySetup(setup);
        this.eitDevice.clearStatusValues();
        this.eitDevice.clearStatusInfo();
        this.eitDevice.clearEventBuffer();
        ((EitDevice) this.device).setSetup(setup);
        ((EitDevice) this.device).setNumOfChannels(((EitDevice) this.device).getChannelCount());
        while (this.eitDevice.getFrameQueueSize()!=0) {
            this.eitDevice.pollFrameQueue();
        }

        send(((EitDevice) this.device).buildMeasureStartCommand(true));

        long current = 0L;
        int currentChannel = 0;
        long numberOfRepeats = setup.getRepeat();
        if (numberOfRepeats==0L) {
            numberOfRepeats = 0x7fffffffffffffffL;
        }
        EitData[] eitData;
        // One slot per counted frame.
        EitData[] eitDataAll = new EitData[(int) numberOfRepeats];

        while (current<numberOfRepeats) {
            if ((eitData = ((EitDevice) this.device).pollFrameQueue())==null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                }
                catch (java.lang.InterruptedException e1) {
                }
            }
            else {
                eitData[0].setLabel("eit" + ((int) current + 1));
                eitDataAll[(int) current] = eitData[0];
                // With several mux settings a frame is counted only after a full pass, and the
                // frames within that pass overwrite the same slot.
                if (setup.getMuxSettings().size()>1) {
                    currentChannel++;
                    if (currentChannel>=setup.getMuxSettings().size()) {
                        currentChannel = 0;
                        current++;
                    }
                }
                else {
                    current++;
                }
                System.out.println("current : " + current);
            }
        }

        // Streaming is stopped and the buffers cleared before the analysis.
        send(((EitDevice) this.device).buildMeasureStartCommand(false));
        this.device.clearBuffers();
        System.out.println("Measurement Done");

        // The first frame's injection pattern index serves as the skip value for all frames.
        final int nSkip = eitDataAll[0].getInjectionPatternIndex();
        double[][] veitMeasAbsAll;
        double[][] veitMeasRelStdAll;
        double[][] veitMeasAbsReciprocalAll;
        double[] veitSimulAbs;
        double[][] veitRelDiffAll;
        double[] freqBase;
        double[] absRelDiffMaxAll;
        double[] absRelDiffMeanAll;
        double[] absRelStdMaxAll;
        double[] absRelStdMeanAll;
        double[] reciproMinAll;
        double[] reciproMeanAll;
        final Object[] objs = computeStatistics(eitDataAll, subChannels, nSkip, false, scalingFactor);
        veitMeasAbsAll = (double[][]) objs[0];
        veitMeasRelStdAll = (double[][]) objs[1];
        veitMeasAbsReciprocalAll = (double[][]) objs[2];
        veitSimulAbs = (double[]) objs[3];
        veitRelDiffAll = (double[][]) objs[4];
        freqBase = (double[]) objs[5];
        absRelDiffMaxAll = (double[]) objs[6];
        absRelDiffMeanAll = (double[]) objs[7];
        absRelStdMaxAll = (double[]) objs[8];
        absRelStdMeanAll = (double[]) objs[9];
        reciproMinAll = (double[]) objs[10];
        reciproMeanAll = (double[]) objs[11];

        final double[] indices = MathUtil.arithmeticSequence(1.0, veitSimulAbs.length, 1.0);

        resultInfo += String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "(Index),",
                "Frequency(Hz),", "Accuracy min(%)," ,"Accuracy mean(%),", "SNR min(dB),", "SNR mean(dB),", "Reciprocity min(%),", "Reciprocity mean(%)");

        // Same per-frequency minimum accuracies as the advanced test: 95, 95 and 90 %.
        final double[] criterion_AccuracyMin = new double[]{95, 95, 90};
        resultInfo += String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "0", "Criterion", String.format("%.1f", criterion_AccuracyMin[0]) + "/" + String.format("%.1f", criterion_AccuracyMin[1]) + "/" + String.format("%.1f", criterion_AccuracyMin[2]), "none", decimalFormat.format(50.0) + " (" + decimalFormat.format(dbToPercent(50.0)) + "%)",decimalFormat.format(60.0) + " (" +
                decimalFormat.format(dbToPercent(60.0)) + "%)", decimalFormat.format(80.0), decimalFormat.format(95.0));
        resultInfo += "-------------------------------------------------------------------------------------------------------------------------------------------------------\n";

        for(int indFreq =0; indFreq< freqBase.length; indFreq++) {

            final double accuracyMin = 100.0 - absRelDiffMaxAll[indFreq];
            final double accuracyMean = 100.0 - absRelDiffMeanAll[indFreq];
            final double snrMin = toSnrDb(absRelStdMaxAll[indFreq]);
            final double snrMean = toSnrDb(absRelStdMeanAll[indFreq]);

            // One failing frequency fails the whole test.
            if ((accuracyMin < criterion_AccuracyMin[indFreq]) || (snrMin< 50) || (snrMean<60) || (reciproMinAll[indFreq] < 80.0) || (reciproMeanAll[indFreq] < 95.0)) {
                isPass = false;
            }

            resultInfo += String.format("%-10s%-15s%-18s%-18s%-18s%-18s%-18s%-18s\n", "" + (indFreq + 1),
                    decimalFormat.format(freqBase[indFreq]), decimalFormat.format(accuracyMin), decimalFormat.format(accuracyMean),
                    decimalFormat.format(snrMin) + " (" + decimalFormat.format(absRelStdMaxAll[indFreq]) + "%)",
                    decimalFormat.format(snrMean) + " (" + decimalFormat.format(absRelStdMeanAll[indFreq]) + "%)",
                    decimalFormat.format(reciproMinAll[indFreq]), decimalFormat.format(reciproMeanAll[indFreq]));
        }

        PlotWindow pw;
        (pw = MathDspUtils.createPlotterWindow(4, "Resistor Phantom Test")).showWindow();
        pw.getPlotters().get(0).setXAxisLabel("measurement index");
        pw.getPlotters().get(0).setYAxisLabel("|V|[V]");
        pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
        pw.getPlotters().get(0).setCaption("Average of Voltage-differences (Absolute)");
        pw.getPlotters().get(1).setXAxisLabel("measurement index");
        pw.getPlotters().get(1).setYAxisLabel("[dB]");
        pw.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
        pw.getPlotters().get(1).setCaption("SNR (Absolute)");
        pw.getPlotters().get(2).setXAxisLabel("measurement index");
        pw.getPlotters().get(2).setYAxisLabel("%");
        pw.getPlotters().get(2).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        pw.getPlotters().get(2).setCaption("Accuracy (Absolute)");
        pw.getPlotters().get(3).setXAxisLabel("measurement index");
        pw.getPlotters().get(3).setYAxisLabel("%");
        pw.getPlotters().get(3).setCaption("Reciprocity (Absolute)");

        for (int indfreq = 0; indfreq < freqBase.length; indfreq++) {
            pw.addSignal(0, indices, veitMeasAbsAll[indfreq], freqBase[indfreq] + " Hz");
            double[] SNR = new double[veitMeasRelStdAll[indfreq].length];
            for (int kk = 0; kk < veitMeasRelStdAll[indfreq].length; kk++) {
                SNR[kk] = toSnrDb(veitMeasRelStdAll[indfreq][kk]);
            }
            pw.addSignal(1, indices, SNR, freqBase[indfreq] + " Hz");
            pw.addSignal(2, indices, MathUtil.scale(MathUtil.scale(veitRelDiffAll[indfreq], 100.0), -1.0), freqBase[indfreq] + " Hz");
            pw.addSignal(3, indices, veitMeasAbsReciprocalAll[indfreq], freqBase[indfreq] + " Hz");
        }

        pw.addSignal(0, indices, veitSimulAbs, "SimulatedData");


        // Per-frame details follow the summary table in the report.
        for (int i = 0; i<eitDataAll.length; i++) {
            EitData eitData2;
            eitData2 = eitDataAll[i];
            resultInfo += "\n\n\t--------------- EIT data " + (i + 1) + " ------------------------------------------------------\n";
            for (int indxFreq = 0; indxFreq < freqBase.length; indxFreq++) {
                resultInfo += "\n\n\t [(" + (indxFreq + 1) + ") Frequency : " + freqBase[indxFreq] + "]\n";
                final double[] veitMeasAbs = Complex.magnitudes(eitData2.getMeasurementsSkip(nSkip, indxFreq, false, subChannels));
                final double[] reciprocity = eitData2.computeErrorPercent(nSkip, indxFreq, false, subChannels, true);
                final double[] veitRelDiff = MathUtil.abs(MathUtil.scale(MathUtil.divide(MathUtil.subtract(veitMeasAbs, veitSimulAbs), veitSimulAbs), 100.0));
                resultInfo += String.format("\t%-21s%-20s%-20s\n", "(measurement Index)", "Accuracy (%)", "Reciprocity (%)");
                for (int kk = 0; kk < veitRelDiff.length; kk++) {
                    final double accuracy = 100 - veitRelDiff[kk];
                    resultInfo += String.format("\t%-21s%-20s%-20s\n", "" + (kk + 1), decimalFormat.format(accuracy), decimalFormat.format(reciprocity[kk]));
                }
            }

        }
        resultInfo += "\t-----------------------------------------------------------------------------------------------\n";


        result[0] = isPass;

        if (!isPass) {
            pw.repaint();
        }

        // Positions 0 to 3: pass flag, report text, frames and setup; runBasicResistorPhantom
        // reads them in this order.
        return new Object[]{ result[0], resultInfo, eitDataAll, setup };
    }

    /**
     * Tests the front end with a 1k Ohm resistor on each channel pair
     * */
    public final Object[] runFrontEndTest1() {
        double ffMin = 1e3;
        // One extra firmware ID raises the lower sweep frequency to 40 kHz.
        if (eitDevice.getFirmwareInfo().getExtraIds()[0]==103) {
            ffMin = 40e3;
            System.err.println("EITfe1907");
        }
        int currentSource = EitDevice.SETTING_ONE;
        boolean[] result = {false};
        String resultInfo = "";
        boolean isPass = true;

        PlotWindow pw;
        (pw = new PlotWindow()).showWindow();
        pw.setTitle("FrontEnd-Test 1");
        pw.getPlotters().get(0).setXAxisLabel("f [Hz]");
        pw.getPlotters().get(0).setYAxisLabel("%");
        pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        pw.getPlotters().get(0).setCaption("Relative Stndard Deviation in percent");

        // Up to 20 spectra per channel, matching the 20 frames each setup requests.
        FrequencySpectrum[][] specsSaveAllPlus = new FrequencySpectrum[channelCount][20];
        FrequencySpectrum[][] specsSaveAllMinus = new FrequencySpectrum[channelCount][20];

        // Walks every adjacent pair, the last channel wrapping to channel 1, and asks the user to
        // wire the resistor before each one. Cancelling marks the test failed and ends the loop.
        for (int k1 = 0; k1<channelCount; k1++) {
            final int injPlusIndx = k1;
            final int injMinusIndx = (k1 + 1)%channelCount;
            String description = "Configure TestPiece A (1k Ohm resistor) in the following way:" +
                    "\nChannel " + (injPlusIndx + 1) + " - TestPiece A1" +
                    "\nChannel " + (injMinusIndx + 1) + " - TestPiece A2";
            int showConfirmDialog;
            if ((showConfirmDialog = JOptionPane.showConfirmDialog(frame, description,
                    "Front-End Test 1 : Measurement test using 1k Ohm resistor", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
                result[0] = false;
                isPass = false;
                break;
            }
            final int[][] currentExcitationSetting = new int[][]{{injPlusIndx + 1}, {injMinusIndx + 1}};
            // A single pair, a 50-step log sweep up to 1 MHz, 20 frames, frame value 10.0 and 1
            // mA.
            final MeasurementSetup3 setup = this.createSetup(ffMin, 1e6, 50, 1, 20, 10.0, 1.0, currentExcitationSetting, currentSource);

            this.applySetup(setup);
            this.eitDevice.clearStatusValues();
            this.eitDevice.clearStatusInfo();
            this.eitDevice.clearEventBuffer();
            ((EitDevice) this.device).setSetup(setup);
            while (this.eitDevice.getFrameQueueSize()!=0) {
                this.eitDevice.pollFrameQueue();
            }

            send(((EitDevice) this.device).buildMeasureStartCommand(true));

            long current = 0L;
            int currentChannel = 0;
            long numberOfRepeats = setup.getRepeat();
            if (numberOfRepeats==0L) {
                numberOfRepeats = 0x7fffffffffffffffL;
            }
            EitData[] eitData;
            EitData[] eitDataAll = new EitData[(int) numberOfRepeats];

            while (current<numberOfRepeats) {
                if ((eitData = ((EitDevice) this.device).pollFrameQueue())==null) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    }
                    catch (java.lang.InterruptedException e1) {
                    }
                }
                else {
                    // Frames are stored in counted order; with several mux settings the frames of
                    // one pass share one slot.
                    eitDataAll[(int) current] = eitData[0];
                    if (setup.getMuxSettings().size()>1) {
                        currentChannel++;
                        if (currentChannel>=setup.getMuxSettings().size()) {
                            currentChannel = 0;
                            current++;
                        }
                    }
                    else {
                        current++;
                    }
                    System.out.println("current : " + current);
                }
            }

            send(((EitDevice) this.device).buildMeasureStartCommand(false));
            this.device.clearBuffers();
            System.out.println("Measurement Done");

            // The plus electrode is expected at 0.5 and the minus electrode at -0.5.
            Complex valuePlus = new Complex(0.5);
            Complex valueMinus = new Complex(-0.5);

            FrequencySpectrum[] specPlusAll = new FrequencySpectrum[eitDataAll.length];
            FrequencySpectrum[] specMinusAll = new FrequencySpectrum[eitDataAll.length];

            for (int i = 0; i<eitDataAll.length; i++) {
                if (i==0) {
                    resultInfo += "\n\n\t--------------- Channel Pair " + (k1 + 1) + "-" + (injMinusIndx + 1) + " ------------------------------------------------------\n";
                }
                EitData eitData3;
                final FrequencySpectrum specPlus = (eitData3 = eitDataAll[i]).getSpec(0, injPlusIndx);
                final FrequencySpectrum specMinus = eitData3.getSpec(0, injMinusIndx);
                specPlusAll[i] = specPlus;
                specMinusAll[i] = specMinus;

                // Only the first frequency of each frame is compared with the expected values.
                double errPlus = specPlus.phasors[0].subtract(valuePlus).getAbs();
                double errMins = specMinus.phasors[0].subtract(valueMinus).getAbs();

                // Error relative to 0.5 in percent: a measured 0.506 gives 1.2 %, which passes the
                // 2 % limit.
                double errPlusRel = (errPlus/valuePlus.getAbs()) * 100.0;
                double errMinsRel = (errMins/valueMinus.getAbs()) * 100.0;
                String resultTmp;
                if ((errPlusRel > 2.0) || (errMinsRel > 2.0)) {
                    isPass = false;
                    resultTmp = " Fail : |Vp - 0.5|/0.5 = " + decimalFormat.format(errPlusRel) +
                            " %, |Vm + 0.5|/0.5 = " + decimalFormat.format(errMinsRel) + " % < 2%";
                }
                else {
                    resultTmp = " Pass : |Vp - 0.5|/0.5 = " + decimalFormat.format(errPlusRel) +
                            " %, |Vm + 0.5|/0.5 = " + decimalFormat.format(errMinsRel) + " % < 2%";
                }
                System.out.println(resultTmp);
                resultInfo += "\t (" + (k1 + 1) + "," + (i + 1) + ")" + resultTmp + "\n";
            }

            specsSaveAllPlus[k1] = specPlusAll;
            specsSaveAllMinus[k1] = specMinusAll;

            System.out.println("FrontEnd Test1 (" + (k1 + 1) + ") : " + isPass);

            // Relative variation across the frames at each frequency; a largest value above 0.1 %
            // on either electrode fails the pair.
            FrequencySpectrum specPlusAllRelStd = FrequencySpectrum.variationPercent(specPlusAll);
            FrequencySpectrum specMinusAllRelStd = FrequencySpectrum.variationPercent(specMinusAll);

            pw.addSignal(0, specPlusAllRelStd.getFrequencies(), specPlusAllRelStd.getAbsoluteValues(), "Plus (" + (k1 + 1) + ")", null);
            pw.addSignal(0, specMinusAllRelStd.getFrequencies(), specMinusAllRelStd.getAbsoluteValues(), "Mins (" + (k1 + 1) + ")", null);

            double maxRelStdPlus = MathUtil.max(specPlusAllRelStd.getAbsoluteValues());
            double maxRelStdMinus = MathUtil.max(specMinusAllRelStd.getAbsoluteValues());

            System.out.println((k1 + 1) + " : maxRelStdPlus : " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStdMinus : " + decimalFormat.format(maxRelStdMinus) + " %\n");
            if ((maxRelStdPlus > 0.1) || (maxRelStdMinus > 0.1)) {
                isPass = false;
                resultInfo += "\t   Fail, maxRelStd(Vp) = " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStd(Vm) = " + decimalFormat.format(maxRelStdMinus) + " %  < 0.1 %\n";
            }
            else {
                resultInfo += "\t   Pass, maxRelStd(Vp) = " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStd(Vm) = " + decimalFormat.format(maxRelStdMinus) + " % < 0.1 %\n";
            }
            resultInfo += "\t-----------------------------------------------------------------------------------------------\n";

        }
        result[0] = isPass;

        if (!isPass) {
            pw.repaint();
        }

        // Positions 0 to 3: pass flag, report text, and the spectra per channel for plus and
        // minus.
        return new Object[]{result[0], resultInfo, specsSaveAllPlus, specsSaveAllMinus};
    }

    /**
     * Tests the front end with a chain of discrete resistors
     * */
    public final Object[] runFrontEndTest2() {
        // One extra firmware ID moves the single test frequency from 1 kHz to 40 kHz.
        double ffMin = 1e3;
        double ffMax = 1e3;
        if (eitDevice.getFirmwareInfo().getExtraIds()[0]==103) {
            ffMin = 40e3;
            ffMax = 40e3;
            System.err.println("EITfe1907");
        }
        int currentSource = EitDevice.SETTING_ONE;
        boolean[] result = {false};
        String resultInfo = "";
        boolean isPass = true;

        PlotWindow pw;
        (pw = new PlotWindow()).showWindow();

        String description = "Configure TestPiece B using MCX cables in the following way : " +
                "\nChannel 1 - TestPiece B1" +
                "\nChannel 2 - TestPiece B2" +
                "\nChannel 3 - TestPiece B3" +
                "\nChannel 4 - TestPiece B4" +
                "\nChannel 5 - TestPiece B5" +
                "\n\n(Channel 1) - 1 Ohm - (Channel 2) - 10 Ohm - (Channel 3) - 100 Ohm - (Channel 4) - 1k Ohm - (Channel 5)\n";
        int showConfirmDialog;
        if ((showConfirmDialog = JOptionPane.showConfirmDialog(frame, description, "Front-End Test 2", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            // Cancelling returns a one-element array holding false.
            return new Object[]{false};
        }

        // Current goes in at channel 1 and out at channel 5, so it flows through the whole
        // resistor chain.
        final int[][] currentExcitationSetting = new int[][]{{1}, {5}};
        MeasurementSetup3 setup = this.createSetup(ffMin, ffMax, 1, 0, 20, 10.0, 1.0, currentExcitationSetting, currentSource);

        this.applySetup(setup);
        this.eitDevice.clearStatusValues();
        this.eitDevice.clearStatusInfo();
        this.eitDevice.clearEventBuffer();
        ((EitDevice) this.device).setSetup(setup);
        while (this.eitDevice.getFrameQueueSize()!=0) {
            this.eitDevice.pollFrameQueue();
        }

        send(((EitDevice) this.device).buildMeasureStartCommand(true));

        long current = 0L;
        int currentChannel = 0;
        long numberOfRepeats = setup.getRepeat();
        if (numberOfRepeats==0L) {
            numberOfRepeats = 0x7fffffffffffffffL;
        }
        EitData[] eitData;
        EitData[] eitDataAll = new EitData[(int) numberOfRepeats];

        while (current<numberOfRepeats) {
            if ((eitData = ((EitDevice) this.device).pollFrameQueue())==null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                }
                catch (java.lang.InterruptedException e1) {
                }
            }
            else {
                // Frames are labelled with their number, counting from 1.
                eitData[0].setLabel("FrontEndTest2_" + (current + 1));
                eitDataAll[(int) current] = eitData[0];
                if (setup.getMuxSettings().size()>1) {
                    currentChannel++;
                    if (currentChannel>=setup.getMuxSettings().size()) {
                        currentChannel = 0;
                        current++;
                    }
                }
                else {
                    current++;
                }
                System.out.println("current : " + current);
            }
        }

        send(((EitDevice) this.device).buildMeasureStartCommand(false));
        this.device.clearBuffers();
        System.out.println("Measurement Done");

        FrequencySpectrum[][] specAll = new FrequencySpectrum[4][eitDataAll.length];


        double[] voltDiffMean = new double[4];
        double[] voltDiffSquareMean = new double[4];
        double[] voltDiffStd = new double[4];
        double[] voltDiffRelStd = new double[4];
        for (int i = 0; i<eitDataAll.length; i++) {
            EitData eitData3 = eitDataAll[i];

            // Segment j combines the spectra of channels j and j+1 with FrequencySpectrum.add; the
            // report calls these V1-V2 to V4-V5.
            specAll[0][i] = FrequencySpectrum.add(eitData3.getSpec(0, 0), eitData3.getSpec(0, 1));
            specAll[1][i] = FrequencySpectrum.add(eitData3.getSpec(0, 1), eitData3.getSpec(0, 2));
            specAll[2][i] = FrequencySpectrum.add(eitData3.getSpec(0, 2), eitData3.getSpec(0, 3));
            specAll[3][i] = FrequencySpectrum.add(eitData3.getSpec(0, 3), eitData3.getSpec(0, 4));


            for (int j = 0; j<specAll.length; j++) {
                double tmp = specAll[j][i].getAbsoluteValues()[0];
                // Running mean and mean of squares over all frames, each divided by the frame
                // count.
                voltDiffMean[j] += tmp/eitDataAll.length;
                voltDiffSquareMean[j] += (tmp*tmp)/eitDataAll.length;
            }
        }

        resultInfo += "\n";
        for (int j = 0; j<specAll.length; j++) {
            // Standard deviation from E[x²] - E[x]²: values 1.0 and 1.2 give mean 1.1, mean square
            // 1.22, variance 0.01 and std 0.1, so the relative deviation is 9.09 %.
            voltDiffStd[j] = Math.sqrt(voltDiffSquareMean[j] - voltDiffMean[j]*voltDiffMean[j]);
            voltDiffRelStd[j] = (voltDiffStd[j]/voltDiffMean[j])*100;

            final String data;
            final double thread;
            // Limits per segment in percent: 5 for the first, 0.5 for the second, and 0.05 for the
            // last two.
            switch (j) {
                case 0: {
                    data = "V1-V2";
                    thread = 5.0;
                    break;
                }
                case 1: {
                    data = "V2-V3";
                    thread = 0.5;
                    break;
                }
                case 2: {
                    data = "V3-V4";
                    thread = 0.05;
                    break;
                }
                case 3: {
                    data = "V4-V5";
                    thread = 0.05;
                    break;
                }
                default: {
                    data = "";
                    thread = 0.0;
                    break;
                }
            }

            // A segment passes when its relative deviation is below its limit; every segment must
            // pass.
            final boolean isPassEach = Math.abs(voltDiffRelStd[j]) < thread;
            isPass = (isPass && isPassEach);
            if (isPassEach) {
                resultInfo += "\tPass, mean(" + data + ")" + " = " + MathDspUtils.formatSiPrefix(voltDiffMean[j], 3) + "V, relStd(" + data + ")" +
                        " = " + decimalFormat.format(voltDiffRelStd[j]) + " % < " + thread + " %\n";
            }
            else {
                resultInfo += "\tFail, mean(" + data + ")" + " = " + MathDspUtils.formatSiPrefix(voltDiffMean[j], 3) + "V, relStd(" + data + ")" +
                        " = " + decimalFormat.format(voltDiffRelStd[j]) + " % < " + thread + " %\n";
            }
        }
        System.out.println("FrontEnd Test2 : " + isPass);

        result[0] = isPass;

        // Positions 0 to 2: pass flag, report text and frames.
        return new Object[]{result[0], resultInfo, eitDataAll};
    }

    /**
     * Starts the basic or the advanced resistor phantom test
     * */
    public final void startResistorPhantomTest(final boolean isCloseMainFrame, final boolean advancedMode) {

        // false picks the performance test dialog, true the advanced setup dialog.
        if(advancedMode == false) {
            runBasicResistorPhantom(isCloseMainFrame);
        } else {
            runAdvancedResistorPhantom(isCloseMainFrame);
        }
    }

    private void runAdvancedResistorPhantom(boolean isCloseMainFrame) {
        // When its toggle is released and the frame is kept, the measurement is stopped and no
        // test starts.
        if ((!isCloseMainFrame) && (this.resistorPhantomAdvancedButton.isSelected()==false)) {
            send(((EitDevice) this.device).buildMeasureStartCommand(false));
            return;
        }
        // Runs on its own thread because the test waits on dialogs and frames.
        new Thread("resistorPhantomTest") {
            @Override
            public final void run() {
                Object[] objsFront1;
                // null means the user cancelled or started a drift test, which runs and saves by
                // itself.
                if ((objsFront1 = runResistorPhantomTest())==null) {
                    System.out.println("Test Canceled");
                    if (isCloseMainFrame) {
                        DeviceTester.this.frame.dispose();
                    }
                    return;
                }

                final boolean[] resultAll = (boolean[]) objsFront1[0];
                final String[] testNameAll = (String[]) objsFront1[1];
                final String[] descriptionAll = (String[]) objsFront1[2];
                final EitData[][][] eitDataArrayAll = (EitData[][][]) objsFront1[3];
                final MeasurementSetup3[][] setupAll = (MeasurementSetup3[][]) objsFront1[4];

                TextArea description;
                (description = new TextArea("")).setSize(1200, 2000);
                description.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

                boolean result = true;

                // The overall result passes only when every test passed.
                for (int i = 0; i<resultAll.length; i++) {
                    result = result && resultAll[i];
                }
                description.append("ResistorPhantomTest\n");

                if (result) {
                    description.append(" ====== Pass ====== ");
                }
                else {
                    description.append(" ====== Fail ====== ");
                }

                description.append("\n");

                // The per-test summary is only written when more than one test ran.
                if(resultAll.length>1){
                    for(int i=0;i<resultAll.length;i++){
                        String testName = testNameAll[i];
                        if (resultAll[i]) {
                            description.append(testName + " : Pass\n");
                        }
                        else {
                            description.append(testName + " : Fail\n");
                        }
                    }
                    description.append("\n");
                }

                if (DeviceTester.this.eitDevice.getFirmwareInfo() != null) {
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toString() + "\n");
                    description.append(DeviceTester.this.eitDevice.getHardwareInfo() + "\n");
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toArmString() + "\n");
                }

                // Each test's name and result are followed by its full report text.
                for(int i=0;i<resultAll.length;i++) {
                    String testName = testNameAll[i];
                    description.append("\n");

                    if (resultAll[i]) {
                        description.append(testName + " : Pass\n");
                    } else {
                        description.append(testName + " : Fail\n");
                    }
                    description.append(descriptionAll[i]);
                }

                JButton btCopyToClip = new JButton("Copy to Clipboard");
                JPanel buttonPane;
                (buttonPane = new JPanel()).setSize(5000, 5000);
                buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
                buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
                buttonPane.add(Box.createHorizontalGlue());
                buttonPane.add(description);
                buttonPane.add(btCopyToClip);
                // Copies the whole report to the system clipboard.
                btCopyToClip.addActionListener(e6 -> {
                    Toolkit defaultToolkit;
                    Clipboard clipboard = (defaultToolkit = Toolkit.getDefaultToolkit()).getSystemClipboard();
                    StringSelection strSel = new StringSelection(description.getText());
                    clipboard.setContents(strSel, null);
                });
                // The result dialog is modal, so saving only starts after it is closed.
                JOptionPane.showConfirmDialog(DeviceTester.this.frame, buttonPane, "resistorPhantom Test Result", JOptionPane.DEFAULT_OPTION);

                System.out.println("Save data!");

                DalreroFileChooser chooser;
                if (!(chooser = new DalreroFileChooser(DeviceTester.this.frame, DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE)).confirmSelection()) {
                    if (isCloseMainFrame) {
                        DeviceTester.this.frame.dispose();
                    }
                    return;
                }

                String path = chooser.getSelectedFile().getAbsolutePath();
                String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
                String saveDir = path + File.separator + "PerformanceTest_" + timestamp;
                if (!new File(saveDir).mkdir()) {
                    System.out.println("No permision to write");
                }


                try {
                    File file = new File(saveDir+File.separator+"PerformanceTest_Result.txt");
                    FileWriter fw;
                    (fw = new FileWriter(file.getAbsoluteFile(), true)).write(timestamp+"\n");
                    fw.write(description.getText());
                    fw.close();
                }
                catch (IOException e2) {
                    IOException e3;
                    (e3 = e2).printStackTrace();
                }

                for(int i=0; i<testNameAll.length;i++){
                    // Tests whose setups and frames were both dropped, such as the frame-rate
                    // test, are skipped.
                    if(setupAll[i] == null && eitDataArrayAll[i] == null ) continue;

                    for (int measurement=0; measurement<setupAll[i].length;measurement++) {

                        final EitData[] eitDataArray = eitDataArrayAll[i][measurement];
                        MeasurementSetup3 setup;
                        if ((setup = setupAll[i][measurement]) == null && eitDataArray == null) {
                            continue;
                        }

                        final String name = testNameAll[i].replaceAll(" ", "");
                        String pathFront1 = saveDir + File.separator + name;
                        // Tests with several runs get numbered folders, for example "GainTest1" to
                        // "GainTest4", the name taken from the test name without spaces.
                        if (setupAll[i].length > 1) {
                            pathFront1 += (measurement + 1);
                        }
                        new File(pathFront1).mkdir();
                        if (new File(pathFront1).exists()) {
                            if (setup != null) {
                                setup.saveToFile(new File(pathFront1 + File.separator + "setup.setup"));
                            }

                            if (eitDataArray != null) {
                                for (int k = 0; k < eitDataArray.length; ++k) {
                                    if (eitDataArray[k] != null) {
                                        // Frames are saved as <name>_<n>.eit, n counting from 1;
                                        // empty slots are skipped.
                                        eitDataArray[k].save(pathFront1 + File.separator + name + "_" + (k + 1) + ".eit");
                                    }
                                }
                            }
                        }
                    }
                }
                ChannelGroupConfig.zipDirectory(saveDir, true);

                if (isCloseMainFrame) {
                    DeviceTester.this.frame.dispose();
                }
            }
        }.start();
    }

    private void runBasicResistorPhantom(boolean isCloseMainFrame) {
        // One-element array so the thread below can store the result.
        boolean[] resultAll = new boolean[1];
        // Releasing the toggle while the frame is kept only sends the measurement stop command.
        if (!isCloseMainFrame && (this.resistorPhantomTestButton.isSelected()==false)) {
            send(((EitDevice) this.device).buildMeasureStartCommand(false));
            return;
        }
        new Thread("resistorPhantomTest") {
            @Override
            public final void run() {
                Object[] objsFront1;
                // null means cancel or a drift test, which runs and saves by itself.
                if ((objsFront1 = runPerformanceTest())==null) {
                    System.out.println("Test Canceled");
                    if (isCloseMainFrame) {
                        DeviceTester.this.frame.dispose();
                    }
                    return;
                }

                // Position 0 of the performance test result is the boxed pass flag.
                resultAll[0] = (Boolean) objsFront1[0];

                TextArea description;
                (description = new TextArea("")).setSize(1200, 2000);
                description.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

                boolean result = true;
                for (int i = 0; i<resultAll.length; i++) {
                    result = result && resultAll[i];
                }

                if (result) {
                    description.append(" ====== Pass ====== ");
                }
                else {
                    description.append(" ====== Fail ====== ");
                }

                description.append("\n");



                if (DeviceTester.this.eitDevice.getFirmwareInfo() != null) {
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toString() + "\n");
                    description.append(DeviceTester.this.eitDevice.getHardwareInfo() + "\n");
                    description.append(DeviceTester.this.eitDevice.getFirmwareInfo().toArmString() + "\n");
                }

                for(int i=0;i<resultAll.length;i++) {
                    String testName = null;
                    description.append("\n");
                    switch (i) {
                        case 0: {
                            testName = " [ResistorPhantomTest - Measurement Precision and Accuracy Test]";
                            break;
                        }
                        default:
                            break;
                    }

                    if ((resultAll[i])) {
                        description.append(testName + " : Pass\n");
                    } else {
                        description.append(testName + " : Fail\n");
                    }

                    // The report text sits at position 1 of the result array.
                    if (i == 0 && objsFront1.length > 1) {
                        description.append((String) objsFront1[1]);
                    }
                }
                JButton btCopyToClip = new JButton("Copy to Clipboard");
                JPanel buttonPane;
                (buttonPane = new JPanel()).setSize(5000, 5000);
                buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
                buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
                buttonPane.add(Box.createHorizontalGlue());
                buttonPane.add(description);
                buttonPane.add(btCopyToClip);
                btCopyToClip.addActionListener(e6 -> {
                    Toolkit defaultToolkit;
                    Clipboard clipboard = (defaultToolkit = Toolkit.getDefaultToolkit()).getSystemClipboard();
                    StringSelection strSel = new StringSelection(description.getText());
                    clipboard.setContents(strSel, null);
                });
                JOptionPane.showConfirmDialog(DeviceTester.this.frame, buttonPane, "resistorPhantom Test Result", JOptionPane.DEFAULT_OPTION);

                System.out.println("Save data!");

                // Position 2 holds the frames collected by the performance test.
                final EitData[] eitDataArray = (EitData[]) objsFront1[2];

                DalreroFileChooser chooser;
                if (!(chooser = new DalreroFileChooser(DeviceTester.this.frame, DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE)).confirmSelection()) {
                    if (isCloseMainFrame) {
                        DeviceTester.this.frame.dispose();
                    }
                    return;
                }

                String path = chooser.getSelectedFile().getAbsolutePath();
                String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
                String saveDir = path+File.separator+"PerformanceTest_"+timestamp;
                if(!new File(saveDir).mkdir()){
                    System.out.println("No permision to write");
                }

                try {
                    File file = new File(saveDir+File.separator+"PerformanceTest_Result.txt");
                    FileWriter fw;
                    (fw = new FileWriter(file.getAbsoluteFile(), true)).write(timestamp+"\n");
                    fw.write(description.getText());
                    fw.close();
                }
                catch (IOException e2) {
                    IOException e3;
                    (e3 = e2).printStackTrace();
                }

                MeasurementSetup3 d;
                (d = (MeasurementSetup3) objsFront1[3]).saveToFile(new File(saveDir+File.separator+"setup.setup"));

                String pathFront1 = saveDir + File.separator + "PrecisionAccuracy";
                new File(pathFront1).mkdir();
                if (new File(pathFront1).exists()) {
                    for (int i = 0; i<eitDataArray.length; i++) {
                        if (eitDataArray[i]!=null) {
                            eitDataArray[i].save(pathFront1 + File.separator + "PrecisionAccuracy_" + (i + 1) + ".eit");
                        }
                    }
                }
                ChannelGroupConfig.zipDirectory(saveDir, true);

                if (isCloseMainFrame) {
                    DeviceTester.this.frame.dispose();
                }
            }
        }.start();
    }

    /**
     * Sets the MAC-Address of the device
     * */
    private void setMacAddress(){
        JPanel panel = new JPanel(new GridBagLayout());
        new CommandFactory();
        final JTextField mac1Field = new JTextField(2);
        final JTextField mac2Field = new JTextField(2);
        final JTextField mac3Field = new JTextField(2);
        final JTextField mac4Field = new JTextField(2);
        final JTextField mac5Field = new JTextField(2);
        final JTextField mac6Field = new JTextField(2);

        // The status cache is cleared before the request so the wait only ends on the reply to it,
        // or after about one second.
        this.eitDevice.clearStatusInfo();
        send(CommandFactory.disconnect());
        int timeOut = 100;
        int[] mac;
        while (this.eitDevice.getStatusInfo()==null && timeOut-->0) {
            MathDspUtils.sleepMillis(10);
        }
        // An all-zero reply is replaced by the fixed default bytes below; anything else is used as
        // read.
        if(!MathUtil.arraysEqual(this.eitDevice.getStatusInfo(), new int[6])){
            mac = this.eitDevice.getStatusInfo();
        } else{
            mac = new int[]{0, 0x50, 0xC2, 0x9C, 0x60, 0xFF};
        }
        if(mac==null) {
            JOptionPane.showMessageDialog(null, "Could not read MAC-Address.");
            return;
        }
        String tmp;
        // Each byte is shown as two upper-case hex digits: 5 becomes "05" and 194 becomes "C2".
        if((tmp = Integer.toHexString(mac[0]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac1Field.setText(tmp);
        if((tmp = Integer.toHexString(mac[1]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac2Field.setText(tmp);
        if((tmp = Integer.toHexString(mac[2]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac3Field.setText(tmp);
        if((tmp = Integer.toHexString(mac[3]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac4Field.setText(tmp);
        if((tmp = Integer.toHexString(mac[4]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac5Field.setText(tmp);
        if((tmp = Integer.toHexString(mac[5]).toUpperCase()).length()<2) tmp = "0"+tmp;
        mac6Field.setText(tmp);

        MathDspUtils.addToGridBag(panel,new JLabel("MacAddress of Device:"),0,0,11,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac1Field,0,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,new JLabel("-"),1,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac2Field,2,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,new JLabel("-"),3,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac3Field,4,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,new JLabel("-"),5,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac4Field,6,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,new JLabel("-"),7,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac5Field,8,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,new JLabel("-"),9,1,1,1,1.0,0.0);
        MathDspUtils.addToGridBag(panel,mac6Field,10,1,1,1,1.0,0.0);

        int showConfirmDialog;
        if ((showConfirmDialog = JOptionPane.showConfirmDialog(null, panel, "MacAddress", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
        }

        // Fields are parsed base 16; text that is not hex throws NumberFormatException and nothing
        // is sent.
        mac[0] = Integer.parseInt(mac1Field.getText(), 16);
        mac[1] = Integer.parseInt(mac2Field.getText(), 16);
        mac[2] = Integer.parseInt(mac3Field.getText(), 16);
        mac[3] = Integer.parseInt(mac4Field.getText(), 16);
        mac[4] = Integer.parseInt(mac5Field.getText(), 16);
        mac[5] = Integer.parseInt(mac6Field.getText(), 16);

        // The new address is sent, then the configuration is read back.
        send(CommandFactory.setMacAddress(mac));
        send(CommandFactory.readConfig());

    }


    /**
     * Applies the setup and collects setup.getRepeat() frames (one per pass over all mux settings),
     * as the cable and performance tests do; stops early when the stop toggle is released. Used by
     * the channel, precision and SNR tests.
     */
    final EitData[] measureFrames(final MeasurementSetup3 setup, final AbstractButton stop) {
        // Apply, clear caches, attach the setup and drain stale frames before starting, so only
        // frames of this run are counted.
        this.applySetup(setup);
        this.eitDevice.clearStatusValues();
        this.eitDevice.clearStatusInfo();
        this.eitDevice.clearEventBuffer();
        this.eitDevice.setSetup(setup);
        this.eitDevice.setNumOfChannels(this.eitDevice.getChannelCount());
        while (this.eitDevice.getFrameQueueSize()!=0) {
            this.eitDevice.pollFrameQueue();
        }
        send(this.eitDevice.buildMeasureStartCommand(true));
        // One slot per requested frame.
        final EitData[] frames = new EitData[setup.getRepeat()];
        int current = 0;
        int currentChannel = 0;
        // A null stop button means no early stop; otherwise releasing it ends the collection.
        while (current<frames.length && (stop == null || stop.isSelected())) {
            final EitData[] eitData = this.eitDevice.pollFrameQueue();
            if (eitData == null) {
                MathDspUtils.sleepMillis(10);
                continue;
            }
            frames[current] = eitData[0];
            // With several mux settings the frames of one pass share a slot, and only a finished
            // pass advances current.
            if (setup.getMuxSettings().size()>1 && ++currentChannel<setup.getMuxSettings().size()) {
                continue;
            }
            currentChannel = 0;
            current++;
        }
        send(this.eitDevice.buildMeasureStartCommand(false));
        this.device.clearBuffers();
        // The result is cut to the frames finished: stopping after 7 of 20 gives an array of 7.
        return Arrays.copyOf(frames, current);
    }

    /**
     * Precision and SNR tests: measures frameCount frames of the adjacent pattern on channels 1 to
     * 16 with the sweep, amplitude and frame rate last entered (until the stop toggle, where one is
     * given, is released; it is released afterwards). Returns the statistics of computeStatistics
     * followed by the number of frames, or null after the test's "not enough frames" message.
     */
    final Object[] measureAdjacentStatistics(final String testName, final int frameCount, final JToggleButton stop) {
        // Channels 1 to 16 in an adjacent ring; for k = 15 the minus electrode is (15 + 1) % 16 +
        // 1 = 1.
        final int[] subChannels = new int[16];
        final int[][] excitation = new int[2][16];
        for (int k = 0; k < 16; k++) {
            subChannels[k] = k + 1;
            excitation[0][k] = k + 1;
            excitation[1][k] = (k + 1) % 16 + 1;
        }
        final MeasurementSetup3 setup = createSetup(minFrequency, maxFrequency, frequencyCount, linLogMode, frameCount,
                frameRate, amplitude * 1000.0, excitation, EitDevice.SETTING_ONE);
        setup.setChannelOrder(subChannels);
        final EitData[] data = measureFrames(setup, stop);
        // The stop toggle is released whether the run finished or was stopped.
        if (stop != null) {
            stop.setSelected(false);
        }
        // At least two frames are needed for a standard deviation.
        if (data.length < 2) {
            JOptionPane.showMessageDialog(frame, testName + ": not enough frames received.", testName, JOptionPane.ERROR_MESSAGE);
            return null;
        }
        final Object[] objs = computeStatistics(data, subChannels, data[0].getInjectionPatternIndex(), false, 1.0);
        // The frame count is appended after the twelve statistics arrays.
        final Object[] result = Arrays.copyOf(objs, objs.length + 1);
        result[objs.length] = data.length;
        return result;
    }

    /**
     * Tests the cables pair by pair with a 1k Ohm resistor
     * */
    public final Object[] runCableTest() {
        // Normally the resistor stays on channels 1 and 2 and the cables are swapped pair by pair;
        // for one extra firmware ID the resistor moves along the channels instead, and the sweep
        // starts at 40 kHz.
        boolean isFixingChannels = true;
        double ffMin = 1e3;
        if (eitDevice.getFirmwareInfo().getExtraIds()[0]==103) {
            isFixingChannels = false;
            ffMin = 40e3;
            System.err.println("EITfe1907");
        }
        int currentSource = EitDevice.SETTING_ONE;
        boolean[] result = {false};
        String resultInfo = "";
        boolean isPass = true;

        PlotWindow pw;
        (pw = new PlotWindow()).showWindow();
        pw.setTitle("Cable Test");
        pw.getPlotters().get(0).setXAxisLabel("f [Hz]");
        pw.getPlotters().get(0).setYAxisLabel("%");
        pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        pw.getPlotters().get(0).setCaption("Relative Stndard Deviation in percent");

        FrequencySpectrum[][] specsSaveAllPlus = new FrequencySpectrum[channelCount/2][20];
        FrequencySpectrum[][] specsSaveAllMinus = new FrequencySpectrum[channelCount/2][20];

        // Half the channel count gives the number of cable pairs.
        for (int k1 = 0; k1<channelCount/2; k1++) {

            String description;

            if(isFixingChannels) {


                description = "Configure TestPiece A (1k Ohm resistor) to Channel 1 and 2 by using Cable "+(2*k1+1)+" and "+(2*k1+2)+" in the following way:" +
                        "\nChannel 1 - Cable "+(2*k1+1)+" - TestPiece A1" +
                        "\nChannel 2 - Cable "+(2*k1+2)+" - TestPiece A2\n";


            } else {

                description = "Configure TestPiece A (1k Ohm resistor) to Channel "+(2*k1+1)+" and Channel "+(2*k1+2)+" in the following way:" +
                        "\nChannel "+(2*k1+1)+" - TestPiece A1" +
                        "\nChannel "+(2*k1+2)+" - TestPiece A2\n";

            }

            int showConfirmDialog;
            if ((showConfirmDialog = JOptionPane.showConfirmDialog(frame, description,
                    "Cable Test : Measurement test using 1k Ohm resistor", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
                // Cancelling skips only this pair; the test goes on with the next one.
                continue;
            }


            final int[][] currentExcitationSetting;
            if(isFixingChannels){
                currentExcitationSetting = new int[][]{{1}, {2}};
            }else{
                // Without fixed channels, pair k1 injects between channels 2·k1+1 and 2·k1+2.
                currentExcitationSetting = new int[][]{{2*k1+1}, {2*k1+2}};
            }
            // Same single-pair sweep as front-end test 1: 50 log steps up to 1 MHz, 20 frames, 1
            // mA.
            final MeasurementSetup3 setup = this.createSetup(ffMin, 1e6, 50, 1, 20, 10.0, 1.0, currentExcitationSetting, currentSource);


            this.applySetup(setup);
            this.eitDevice.clearStatusValues();
            this.eitDevice.clearStatusInfo();
            this.eitDevice.clearEventBuffer();
            ((EitDevice) this.device).setSetup(setup);
            while (this.eitDevice.getFrameQueueSize()!=0) {
                this.eitDevice.pollFrameQueue();
            }

            send(((EitDevice) this.device).buildMeasureStartCommand(true));

            long current = 0L;
            int currentChannel = 0;
            long numberOfRepeats = setup.getRepeat();
            if (numberOfRepeats==0L) {
                numberOfRepeats = 0x7fffffffffffffffL;
            }
            EitData[] eitData;
            EitData[] eitDataAll = new EitData[(int) numberOfRepeats];

            while (current<numberOfRepeats) {
                if ((eitData = ((EitDevice) this.device).pollFrameQueue())==null) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    }
                    catch (java.lang.InterruptedException e1) {
                    }
                }
                else {
                    eitDataAll[(int) current] = eitData[0];
                    if (setup.getMuxSettings().size()>1) {
                        currentChannel++;
                        if (currentChannel>=setup.getMuxSettings().size()) {
                            currentChannel = 0;
                            current++;
                        }
                    }
                    else {
                        current++;
                    }
                    System.out.println("current : " + current);
                }
            }

            send(((EitDevice) this.device).buildMeasureStartCommand(false));
            this.device.clearBuffers();
            System.out.println("Measurement Done");

            Complex valuePlus = new Complex(0.5);
            Complex valueMinus = new Complex(-0.5);

            FrequencySpectrum[] specPlusAll = new FrequencySpectrum[eitDataAll.length];
            FrequencySpectrum[] specMinusAll = new FrequencySpectrum[eitDataAll.length];



            boolean isPairPass = true;
            for (int i = 0; i<eitDataAll.length; i++) {
                if (i==0) {
                    resultInfo += "\n\n\t--------------- Cable Pair " + (2*k1+1) + "-" + (2*k1+2) + " ------------------------------------------------------\n";
                }

                EitData eitData3 = eitDataAll[i];
                final FrequencySpectrum specPlus;
                final FrequencySpectrum specMinus;
                // The spectra read match the channels current was injected into: 0 and 1, or 2·k1
                // and 2·k1+1.
                if(isFixingChannels){
                    specPlus = eitData3.getSpec(0, 0);
                    specMinus = eitData3.getSpec(0, 1);
                } else {
                   specPlus =  eitData3.getSpec(0, (2*k1));
                   specMinus =  eitData3.getSpec(0, (2*k1)+1);
                }

                specPlusAll[i] = specPlus;
                specMinusAll[i] = specMinus;

                double errPlus = specPlus.phasors[0].subtract(valuePlus).getAbs();
                double errMins = specMinus.phasors[0].subtract(valueMinus).getAbs();

                double errPlusRel = (errPlus/valuePlus.getAbs()) * 100.0;
                double errMinsRel = (errMins/valueMinus.getAbs()) * 100.0;

                // The error limit is 2 %, or 10 % for the firmware ID that also moves the sweep.
                int errThred = 2;
                if (eitDevice.getFirmwareInfo().getExtraIds()[0]==103) {
                    errThred = 10;
                }

                String resultTmp;
                if ((errPlusRel > errThred) || (errMinsRel > errThred)) {
                    isPass = false;
                    isPairPass = false;
                    resultTmp = " Fail : |Vp - 0.5|/0.5 = " + decimalFormat.format(errPlusRel) +
                            " %, |Vm + 0.5|/0.5 = " + decimalFormat.format(errMinsRel) + " % < "+errThred+"%";
                }
                else {
                    resultTmp = " Pass : |Vp - 0.5|/0.5 = " + decimalFormat.format(errPlusRel) +
                            " %, |Vm + 0.5|/0.5 = " + decimalFormat.format(errMinsRel) + " % < "+errThred+"%";
                }
                System.out.println(resultTmp);
                resultInfo += "\t (" + (k1+1) + "," + (i+1) + ")" + resultTmp + "\n";

            }

            specsSaveAllPlus[k1] = specPlusAll;
            specsSaveAllMinus[k1] = specMinusAll;

            System.out.println("FrontEnd Test1 (" + (k1 + 1) + ") : " + isPass);

            FrequencySpectrum specPlusAllRelStd = FrequencySpectrum.variationPercent(specPlusAll);
            FrequencySpectrum specMinusAllRelStd = FrequencySpectrum.variationPercent(specMinusAll);

            pw.addSignal(0, specPlusAllRelStd.getFrequencies(), specPlusAllRelStd.getAbsoluteValues(), "Plus (" + (k1 + 1) + ")", null);
            pw.addSignal(0, specMinusAllRelStd.getFrequencies(), specMinusAllRelStd.getAbsoluteValues(), "Mins (" + (k1 + 1) + ")", null);

            double maxRelStdPlus = MathUtil.max(specPlusAllRelStd.getAbsoluteValues());
            double maxRelStdMinus = MathUtil.max(specMinusAllRelStd.getAbsoluteValues());

            System.out.println((k1 + 1) + " : maxRelStdPlus : " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStdMinus : " + decimalFormat.format(maxRelStdMinus) + " %\n");
            // A relative variation above 0.1 % on either electrode fails the pair.
            if ((maxRelStdPlus > 0.1) || (maxRelStdMinus > 0.1)) {
                isPass = false;
                isPairPass = false;
                resultInfo += "\t   Fail, maxRelStd(Vp) = " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStd(Vm) = " + decimalFormat.format(maxRelStdMinus) + " %  < 0.1 %\n";
            }
            else {
                resultInfo += "\t   Pass, maxRelStd(Vp) = " + decimalFormat.format(maxRelStdPlus) + " %, maxRelStd(Vm) = " + decimalFormat.format(maxRelStdMinus) + " % < 0.1 %\n";
            }
            resultInfo += "\t-----------------------------------------------------------------------------------------------\n";

            // isPairPass covers only this pair, including its spread check.
            if(isPairPass){
                JOptionPane.showConfirmDialog(
                        frame,
                        "Cable Pair "+(2*k1+1)+"-"+(2*k1+2)+" : Pass",
                "Cable Test : Measurement test using 1k Ohm resistor",
                JOptionPane.DEFAULT_OPTION);

            } else {
                JOptionPane.showConfirmDialog(
                        frame,
                        "Cable Pair "+(2*k1+1)+"-"+(2*k1+2)+" : Fail",
                        "Cable Test : Measurement test using 1k Ohm resistor",
                        JOptionPane.DEFAULT_OPTION);
            }

        }
        result[0] = isPass;

        if (!isPass) {
            pw.repaint();
        }

        return new Object[]{result[0], resultInfo, specsSaveAllPlus, specsSaveAllMinus};
    }


    @Override
    protected final Signal createSignal(double fdds, double fadc, double amp, int sampleCount, int channel, int range, double pointDelay, boolean showCurrent, double ampUnit, boolean showImpedance) {
        // Returns no signal; this tester does not plot signals through this hook.
        return null;
    }

    static Object[] computeStatistics(EitData[] eitDataArray, int[] subChannels, int nSkip, boolean isFullData, double scalingFactor){
        // The four extra switches are passed as false.
        return computeStatistics(eitDataArray, subChannels, nSkip, false, false, false, false, false, scalingFactor);
    }

    private static Object[] computeStatistics(EitData[] eitDataArray, int[] subChannels, int nSkip, boolean isFullData,
                                              boolean switch1, boolean switch2, boolean switch3, boolean switch4, double scalingFactor){
        final int counter = eitDataArray.length;
        // The frequency list comes from the first frame's first spectrum; every frame must use the
        // same sweep.
        final double[] freqBase = eitDataArray[0].getSpecs()[0][0].getFrequencies();
        final double   amp = eitDataArray[0].getAmplitude();

        ElectrodeSolver resPhantom;
        (resPhantom = new ElectrodeSolver()).setScalingFactor(0.990649);
        final double[] veitSimulAbs = MathUtil.abs(resPhantom.computeSpectrum(nSkip, isFullData, amp, false, false, false, false, 1));

        final double[][] veitRelDiffAll = new double[freqBase.length][];
        final double[][] veitMeasRelStdAll = new double[freqBase.length][];
        final double[][] veitMeasAbsAll = new double[freqBase.length][];
        final double[][] veitMeasAbsReciprocalAll = new double[freqBase.length][];
        final double[] absRelDiffMaxAll = new double[freqBase.length];
        final double[] absRelDiffMeanAll = new double[freqBase.length];
        final double[] absRelStdMaxAll = new double[freqBase.length];
        final double[] absRelStdMeanAll = new double[freqBase.length];
        final double[] reciproMinAll = new double[freqBase.length];
        final double[] reciproMeanAll = new double[freqBase.length];


        for (int indxFreq = 0; indxFreq < freqBase.length; indxFreq++) {
            final double[][] veitMeasuredAbs = new double[counter][];
            final double[][] veitMeasuredAbsRelDiff = new double[counter][];
            final double[][] veitMeasuredAbsReciprocal = new double[counter][];
            for (int i = 0; i < counter; i++) {
                // Measured magnitudes are multiplied by the scaling factor before any comparison.
                veitMeasuredAbs[i] = Complex.magnitudes(eitDataArray[i].getMeasurementsSkip(nSkip, indxFreq, isFullData, subChannels));
                veitMeasuredAbs[i] = MathUtil.scale(veitMeasuredAbs[i], scalingFactor);
                // Deviation from the reference in percent, as an absolute value: 1.02 against 1.00
                // gives 2.
                veitMeasuredAbsRelDiff[i] = MathUtil.divide(MathUtil.subtract(veitMeasuredAbs[i], veitSimulAbs), veitSimulAbs);
                veitMeasuredAbsRelDiff[i] = MathUtil.abs(MathUtil.scale(veitMeasuredAbsRelDiff[i], 100.0));
                // Reciprocity error per measurement for this frame.
                veitMeasuredAbsReciprocal[i] = eitDataArray[i].computeErrorPercent(nSkip, indxFreq, isFullData, subChannels, true);
            }
            // Sums all frames' magnitudes and divides by the frame count to get the
            // per-measurement average.
            double[] avg = veitMeasuredAbs[0];
            for (int i = 1; i < counter; i++) {
                for (int j = 0; j < avg.length; j++) {
                    avg[j] += veitMeasuredAbs[i][j];
                }
            }
            avg = MathUtil.divideScalar(avg, counter);

            double[] Relstd = MathUtil.fill(0.0, avg.length);
            for (int i = 1; i < counter; i++) {
                for (int j = 0; j < Relstd.length; j++) {
                    Relstd[j] += ((veitMeasuredAbs[i][j] - avg[j]) * (veitMeasuredAbs[i][j] - avg[j]));
                }
            }
            for (int j = 0; j < Relstd.length; j++) {
                boolean verbose = Statistics.verbose;
                // Relative deviation in percent: a squared sum of 0.0004 over 5 frames gives
                // sqrt(0.0004 / 4) = 0.01, and with an average of 2.0 that is 0.5 %.
                Relstd[j] = Math.sqrt(Relstd[j] / (counter - 1)) / Math.abs(avg[j]) * 100.0;
            }

            double[] veitMeasAbs = avg;
            double[] veitMeasRelStd = Relstd;
            // Means over frames, per measurement.
            double[] veitRelDiff = Statistics.mean(veitMeasuredAbsRelDiff, 0);
            veitMeasAbsReciprocalAll[indxFreq] = Statistics.mean(veitMeasuredAbsReciprocal, 0);

            veitRelDiffAll[indxFreq] = veitRelDiff;
            veitMeasRelStdAll[indxFreq] = veitMeasRelStd;
            veitMeasAbsAll[indxFreq] = veitMeasAbs;


            // Per-frequency summaries: worst and mean deviation, worst and mean spread, and lowest
            // and mean reciprocity.
            final double absRelDiffMax = MathUtil.max(veitRelDiff);
            final double absRelDiffMean = Statistics.mean(veitRelDiff);
            final double absRelStdMax = MathUtil.max(veitMeasRelStd);
            final double absRelStdMean = Statistics.mean(veitMeasRelStd);
            final double reciproMin = MathUtil.min(veitMeasAbsReciprocalAll[indxFreq]);
            final double reciproMean = Statistics.mean(veitMeasAbsReciprocalAll[indxFreq]);

            absRelDiffMaxAll[indxFreq] = absRelDiffMax;
            absRelDiffMeanAll[indxFreq] = absRelDiffMean;
            absRelStdMaxAll[indxFreq] = absRelStdMax;
            absRelStdMeanAll[indxFreq] = absRelStdMean;
            reciproMinAll[indxFreq] = reciproMin;
            reciproMeanAll[indxFreq] = reciproMean;

        }

        // Positions 0 to 11 as unpacked by the callers: averages, relative deviations,
        // reciprocity, reference, deviation from reference, frequencies, then the six
        // per-frequency summaries.
        return new Object[]{veitMeasAbsAll, veitMeasRelStdAll, veitMeasAbsReciprocalAll, veitSimulAbs, veitRelDiffAll, freqBase, absRelDiffMaxAll, absRelDiffMeanAll, absRelStdMaxAll, absRelStdMeanAll, reciproMinAll, reciproMeanAll};
    }

    static double toSnrDb(double relStdInPercent){
        // 0.1 % gives 20·log10(1000) = 60 dB and 1 % gives 40 dB; 0 gives infinity.
        return Math.log10(100.0/relStdInPercent)*20.0;
    }

    private static double dbToPercent(double db){
        // Inverse of toSnrDb: 60 dB gives 0.1 % and 50 dB about 0.316 %.
        return 100.0 / Math.pow(10.0, db/20.0);
    }
}
