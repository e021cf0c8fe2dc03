/*
 * Builds a Swing tester window whose buttons and hex command line drive a hardware device through
 * the controller's communication link. createUi must run first: it creates the buttons, registers
 * this object as their shared listener and opens the frame. actionPerformed then dispatches by
 * event source to dialog builders, short command senders or background threads that are handed
 * this panel. Most actions turn dialog input into an int array through a device builder method and
 * pass it to sendRaw. The read-back dialogs clear a value held by the device object, send a query
 * and then read that value again. The command line keeps a bounded history that the arrow keys
 * walk through.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * One instance is the ActionListener for every button in buttons. The fields and methods left
 * package-private are reachable from the action and thread classes in the same package, which are
 * constructed with this instance.
 */
public final class DeviceTesterPanel implements ActionListener {

    /**
     * Created in createUi and used as the parent of every dialog and option pane opened below.
     */
    JFrame frame;
    /**
     * Selecting one of these toggles starts a new worker thread in actionPerformed. Deselecting
     * one starts nothing there.
     */
    JToggleButton measureToggle;
    JToggleButton logWriteToggle;
    JToggleButton logCheckToggle;
    JToggleButton rawDataToggle;
    private JButton ddsButton;
    private JButton sampleButton;
    private JButton dacButton;
    private JButton modeButton;
    private JButton chEnableButton;
    private JButton batteryEvalButton;
    private JButton compensateButton;
    private JButton compensationButton;
    private JButton statusButton;
    private JButton eventBufferButton;
    private JButton compensationDacButton;

    JToggleButton batteryToggle;
    private JTextField commandField;
    /**
     * Commands as typed, spaces included, oldest first. sendCommand trims the list to maxHistory
     * entries by removing index 0.
     */
    private Vector<String> history;
    /**
     * Position in history that the arrow keys show. A value equal to history.size() means the
     * field holds fresh input below the newest entry. The initial 0 equals the size of the empty
     * history.
     */
    private int historyIndex;
    private int maxHistory = 20;

    /**
     * Divisor that readSample uses to scale its first reading. 50e03 is 50000, the same value
     * resetCurrentRange restores.
     */
    private double currentRange = 50e03;

    /**
     * The insertion order in createUi is the top-to-bottom order of the buttons, one per grid row.
     */
    private Vector<AbstractButton> buttons;

    EpcosDevice device;

    MainController controller;

    /**
     * The cast throws ClassCastException if the Device is not the expected subclass. No widgets
     * exist until createUi is called.
     */
    public DeviceTesterPanel(MainController controller, Device device) {
        this.device = (EpcosDevice) device;
        this.controller = controller;
        history = new Vector<>();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each press builds a new non-modal dialog with its own widgets, so several can be open at
        // the same time.
        if (e.getSource() == ddsButton) {
            JToggleButton output;
            (output = new JToggleButton("power")).addActionListener(new DdsPowerAction(this, output));

            // The channel choices are hex strings. The set action receives the box and both text
            // fields as they are, unparsed.
            JComboBox box = new JComboBox<>(new String[]{"0x40", "0x80", "0xC0"});
            JTextField ampField = new JTextField("0.5", 4);
            JTextField freqField = new JTextField("1000", 7);
            JButton setButton;
            (setButton = new JButton("set")).addActionListener(new DdsAmplitudeFrequencyAction(this, box, ampField, freqField));

            JPanel panel;
            MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), output, 0, 0, 3, 1, 1., 0);
            MathDspUtils.addToGridBag(panel, new JSeparator(SwingConstants.HORIZONTAL), 0, 1, 3, 1, 1., 0);
            // Labels sit in row 2 and the matching inputs directly below them in row 3, one column
            // per quantity.
            MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 2);
            MathDspUtils.addToGridBag(panel, new JLabel("Amp [V]"), 1, 2);
            MathDspUtils.addToGridBag(panel, new JLabel("Frequency [Hz]"), 2, 2);
            MathDspUtils.addToGridBag(panel, box, 0, 3);
            MathDspUtils.addToGridBag(panel, ampField, 1, 3);
            MathDspUtils.addToGridBag(panel, freqField, 2, 3);
            MathDspUtils.addToGridBag(panel, setButton, 0, 4, 3, 1, 1., 0);

            JDialog ddsFrame;
            (ddsFrame = new JDialog(frame)).setContentPane(panel);
            ddsFrame.pack();
            ddsFrame.setVisible(true);

        } else if (e.getSource() == sampleButton) {

            // Follows the same pattern as the first dialog: a power toggle, a frequency button and
            // a sampling toggle, each action handed this panel.
            JToggleButton output;
            (output = new JToggleButton("power")).addActionListener(new SamplerPowerAction(this, output));

            JButton setFreq;
            (setFreq = new JButton("set SampleFreq")).addActionListener(new SampleFrequencyAction(this));

            JToggleButton sample;
            (sample = new JToggleButton("sample")).addActionListener(new SamplingStartListener(this, sample));

            JPanel panel;
            MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), output, 0, 0, 3, 1, 1., 0);
            MathDspUtils.addToGridBag(panel, new JSeparator(SwingConstants.HORIZONTAL), 0, 1, 3, 1, 1., 0);
            MathDspUtils.addToGridBag(panel, setFreq, 0, 2, 3, 1, 1., 0);
            MathDspUtils.addToGridBag(panel, sample, 0, 3, 3, 1, 1., 0);

            JDialog ddsFrame;
            (ddsFrame = new JDialog(frame)).setContentPane(panel);

            ddsFrame.pack();
            ddsFrame.setVisible(true);
        }

        // This separate if chain tests sources distinct from the two dialog branches above, so at
        // most one branch across both chains runs per event.
        if (e.getSource() == dacButton) {
            setDacValue();
        } else if (e.getSource() == chEnableButton) {
            setChannelEnable();
        } else if (e.getSource() == batteryToggle) {
            // Only the change to selected starts a thread, and every new selection starts another
            // one.
            if (batteryToggle.isSelected()) {
                new BatteryCycleThread(this, "Battery Cycle").start();
            }
        } else if (e.getSource() == this.modeButton) {
            setChannelMode();
        } else if (e.getSource() == measureToggle) {
            if (measureToggle.isSelected()) {
                new ChannelMeasureThread(this, "MeasureThread").start();
            }
        } else if (e.getSource() == compensateButton) {
            // Each press starts a new thread, with no state kept here about whether an earlier one
            // is still running.
            new CurrentOffsetCompensationThread(this, "Compensate").start();
        } else if (e.getSource() == compensationButton) {
            showCalibrationDialog();
        } else if (e.getSource() == logWriteToggle) {
            if (logWriteToggle.isSelected()) {
                new LogLutUploadThread(this, "LogLutWriter").start();
            }
        } else if (e.getSource() == logCheckToggle) {
            if (logCheckToggle.isSelected()) {
                new LogLutVerifyThread(this, "LogLutChecker").start();
            }
        } else if (e.getSource() == this.rawDataToggle) {
            if (this.rawDataToggle.isSelected()) {
                new RawDataPrintThread(this, "RawDataAnalyzerThread").start();
            }
        } else if (e.getSource() == this.statusButton) {
            showSystemStatus();
        } else if (e.getSource() == this.eventBufferButton) {
            showEventBuffer();
        } else if (e.getSource() == compensationDacButton) {
            showDacCompensationDialog();
        }
    }

    /**
     * Clears the stored status, sends the status command with the tester paused, then polls every
     * 10 ms for up to about one second until a reply arrives.
     */
    private void showSystemStatus() {
        this.device.clearSystemStatus();
        // Locking the link around the send keeps this command from interleaving with whatever else is
        // sent meanwhile.
        this.controller.getCommLink().lock();
        this.controller.getCommLink().sendCommand(Device.buildSystemStatusQuery());
        this.controller.getCommLink().unlock();
        // Relies on clearSystemStatus having reset the status to null. Otherwise an older status
        // would end the wait at once.
        int timeOut = 100;
        // timeOut-- is compared before the status is read. 100 passes with 10 ms sleeps give the
        // one-second limit, and the counter ends at -1 when the limit is reached.
        while (timeOut-->0 && this.device.getSystemStatus() == null) {
            MathDspUtils.sleepMillis(10);
        }
        // The status is checked again instead of the counter, because a reply that lands during
        // the last sleep still counts as success.
        if (this.device.getSystemStatus() == null) {
            JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not read SystemStatus");
            return;
        }
        String msg = "SystemStatus:\n" + MathDspUtils.intsToHex(device.getSystemStatus());
        JOptionPane.showMessageDialog(controller.getMainWindow(), msg);
    }

    /**
     * Follows the same request, locked send and poll pattern as showSystemStatus, with the same
     * time limit.
     */
    private void showEventBuffer() {
        this.device.clearEventBuffer();
        this.controller.getCommLink().lock();
        // The query array comes from the device instance, not from the static builder the status
        // request uses.
        this.controller.getCommLink().sendCommand(this.device.getLookupTableIds());
        this.controller.getCommLink().unlock();
        int timeOut = 100;
        // Same limit as showSystemStatus: 100 polls, 10 ms apart.
        while (timeOut-->0 && this.device.getEventBuffer() == null) {
            MathDspUtils.sleepMillis(10);
        }
        if (this.device.getEventBuffer() == null) {
            JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not read EventBuffer");
            return;
        }
        JOptionPane.showMessageDialog(controller.getMainWindow(), "EventBuffer:\n" + MathDspUtils.intsToHex(this.device.getEventBuffer()));
    }

    /**
     * Builds a 16-bit channel mask from the check boxes and sends it together with the Enable box
     * state as the boolean argument.
     */
    private void setChannelEnable() {
        JPanel panel = new JPanel(new GridBagLayout());
        JCheckBox[] chBox = new JCheckBox[16];
        JCheckBox enBox = new JCheckBox("Enable");

        for (int i = 0; i < 16; i++) {
            chBox[i] = new JCheckBox("CH" + (i + 1));
            // The boxes fill one row at x 0 to 15, and the Enable box sits below CH1.
            MathDspUtils.addToGridBag(panel, chBox[i], i, 0);
        }
        MathDspUtils.addToGridBag(panel, enBox, 0, 1);

        int tmp = 0;
        // Any answer other than OK, including closing the dialog, returns before anything is sent.
        if ((tmp = JOptionPane.showConfirmDialog(frame, panel, "Channel enable?", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
        }
        int chEn = 0;
        for (int i = 0; i < 16; i++) {
            if (chBox[i].isSelected()) {
                // Bit i stands for channel i + 1. For example, ticking CH1 and CH3 gives 0b101 =
                // 5.
                chEn |= 1 << i;
            }
        }
        sendRaw(this.device.buildChannelEnableCmd(chEn, enBox.isSelected()));
    }

    /**
     * Both fields take comma-separated lists with spaces removed, paired by position. For example,
     * "1, 2" and "0.5, 1.0" give channels {1, 2} and values {0.5, 1.0}.
     */
    private void setDacValue() {

        JTextField channelField = new JTextField("1");
        JTextField valueField = new JTextField("0.0");

        JPanel panel;
        MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), new JLabel("Channel"), 0, 0);
        MathDspUtils.addToGridBag(panel, channelField, 0, 1);
        MathDspUtils.addToGridBag(panel, new JLabel("Value[V]"), 1, 0);
        MathDspUtils.addToGridBag(panel, valueField, 1, 1);

        int tmp = 0;
        if ((tmp = JOptionPane.showConfirmDialog(frame, panel, "DAC Value", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
        }

        String[] channelString = channelField.getText().replaceAll(" ", "").split(",");
        String[] valueString = valueField.getText().replaceAll(" ", "").split(",");
        int[] channels = new int[channelString.length];
        double[] values = new double[valueString.length];

        // parseInt and parseDouble throw NumberFormatException on non-numeric text. Nothing
        // catches it here, so such input leaves without sending.
        for (int i = 0; i < valueString.length; i++) {
            channels[i] = Integer.parseInt(channelString[i]);
            values[i] = Double.parseDouble(valueString[i]);
        }
        sendRaw(device.buildChannelValuesCmd(channels, values));
    }

    private void setChannelMode() {
        JPanel panel = new JPanel(new GridBagLayout());
        JCheckBox[] chBox = new JCheckBox[16];

        for (int i = 0; i < 16; i++) {
            chBox[i] = new JCheckBox("CH" + (i + 1));
            MathDspUtils.addToGridBag(panel, chBox[i], i, 0);
        }

        String[] modes = {"No Control", "Galvanostat", "Potentiostat"};
        JComboBox modeBox = new JComboBox<>(modes);

        MathDspUtils.addToGridBag(panel, modeBox, 0, 1);

        int tmp = 0;
        if ((tmp = JOptionPane.showConfirmDialog(frame, panel, "Mode Select", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
        }
        // Same channel mask as setChannelEnable: bit i for channel i + 1.
        int chEn = 0;
        for (int i = 0; i < 16; i++) {
            if (chBox[i].isSelected()) {
                chEn |= 1 << i;
            }
        }
        // The combo index is the mode number: 0 No Control, 1 Galvanostat, 2 Potentiostat.
        // setNoControlMode, setGalvanostatMode and setPotentiostatMode send the same numbers.
        int mode = modeBox.getSelectedIndex();
        sendRaw(this.device.buildModeCmd(chEn, mode));
    }

    /**
     * sets the voltage to device.
     * UDAC = U_DESIRED/2 + 2.5
     */
    private void setVoltage(int channel, double voltageInVolt) {
        // Worked example: 1 V gives 1 / 2 + 2.5 = 3.0. By the same formula, -5 V gives 0 and +5 V
        // gives 5.
        double vDAC = voltageInVolt / 2. + 2.5;
        sendRaw(this.device.buildChannelValuesCmd(new int[]{1}, new double[]{vDAC}));
    }

    /**
     * sets the current, ich = i[uA] * 50000/1e6
     * UDAC = ich/2 + 2.5
     */
    void setCurrent(int channel, double currentInMicroAmpere) {
        // Worked example: 10 uA gives 10e-6 * 50e3 = 0.5, halved to 0.25, plus 2.5 = 2.75.
        double vDAC = currentInMicroAmpere * 1e-6 * 50e3 / 2. + 2.5;
        sendRaw(this.device.buildChannelValuesCmd(new int[]{1}, new double[]{vDAC}));
    }

    private void setPotentiostatMode(int channel) {
        // Mask 1 is the CH1 bit, and 2 is the Potentiostat index of setChannelMode.
        sendRaw(device.buildModeCmd(1, 2));
    }

    void setNoControlMode(int channel) {
        // Mask 1 is the CH1 bit, and 0 is the No Control index.
        sendRaw(device.buildModeCmd(1, 0));
    }

    void setGalvanostatMode(int channel) {
        // Mask 1 is the CH1 bit, and 1 is the Galvanostat index.
        sendRaw(device.buildModeCmd(1, 1));
    }

    void resetCurrentRange(int gain) {
        // Restores the 50000 divisor that readSample scales by.
        this.currentRange = 50e3;
    }

    /**
     * Blocks until the device has a sample array, then returns the first two entries negated,
     * because ret starts at zero and each entry is subtracted. With n = 1 the outer loop runs
     * exactly once. The sample array needs at least two entries.
     */
    double[] readSample() {
        int n = 1;
        double[] ret = new double[2];
        double[] tmp;
        for (int i = 0; i < n; i++) {
            // Polls every 10 ms with no time limit. If no sample ever arrives, the calling thread
            // waits forever.
            while ((tmp = device.pollSamples()) == null) {
                MathDspUtils.sleepMillis(10);
            }
            for (int j = 0; j < 2; j++) {
                ret[j] -= tmp[j];
            }
        }
        for (int i = 0; i < 2; i++) {
            ret[i] = ret[i];
        }
        // Runs once, with i = 0, so only ret[0] is scaled. At the default 50000 the factor is 1e6
        // / 5e4 = 20, so a raw -0.1 becomes 0.1 * 20 = 2.0.
        for (int i = 0; i < 2; i += 2) {
            ret[0] *= (1e6 / this.currentRange);
        }
        return ret;
    }

    /**
     * Sends the channel mask, power on and the 500e3 frequency, then sleeps one second on the
     * calling thread before switching averaging on with 5000.
     */
    void startMeasurement(int channel) {
        sendRaw(this.device.buildChannelMaskCmd(0x30000));
        sendRaw(this.device.buildPowerCmd(true));
        sendRaw(device.buildSetFrequencyCmd(500e3));
        MathDspUtils.sleepMillis(1000);
        sendRaw(this.device.buildAverageCmd(true, 5000));
    }

    void stopMeasurement() {
        // Reverses startMeasurement: averaging off first, then power off.
        sendRaw(this.device.buildAverageCmd(false, 0));
        sendRaw(this.device.buildPowerCmd(false));
    }

    private void setChannelOutput(int channel, boolean enable) {
        // Mask 1 selects only the CH1 bit.
        sendRaw(this.device.buildChannelEnableCmd(1, enable));
    }

    /**
     * For each of the 16 channels, reads eight values by clearing the device's stored config
     * value, sending a config query and reading the value back. The second query argument is the
     * range, 1 or 2, shown as 50 Ohm and 50 kOhm. The third picks the quantity, as the arrays
     * filled below assign them: 1 voltage gain, 2 current gain, 3 voltage offset, 4 current
     * offset.
     */
    private void showCalibrationDialog() {
        //get values 
        double[] calibrationValuesGainVoltage50Ohm = new double[16];
        double[] calibrationValuesGainVoltage50kOhm = new double[16];
        double[] calibrationValuesGainCurrent50Ohm = new double[16];
        double[] calibrationValuesGainCurrent50kOhm = new double[16];
        double[] calibrationValuesOffsetVoltage50Ohm = new double[16];
        double[] calibrationValuesOffsetVoltage50kOhm = new double[16];
        double[] calibrationValuesOffsetCurrent50Ohm = new double[16];
        double[] calibrationValuesOffsetCurrent50kOhm = new double[16];

        JTextField[] gainFieldVoltage50Ohm = new JTextField[16];
        JTextField[] gainFieldVoltage50kOhm = new JTextField[16];
        JTextField[] gainFieldCurrent50Ohm = new JTextField[16];
        JTextField[] gainFieldCurrent50kOhm = new JTextField[16];
        JTextField[] offsetFieldVoltage50Ohm = new JTextField[16];
        JTextField[] offsetFieldVoltage50kOhm = new JTextField[16];
        JTextField[] offsetFieldCurrent50Ohm = new JTextField[16];
        JTextField[] offsetFieldCurrent50kOhm = new JTextField[16];

        for (int i = 0; i < 16; i++) {
            // getCfgValue is read straight after sendRaw returns, with no polling loop like
            // showSystemStatus has. The reply must already have been handled by then for the
            // stored value to belong to this query.
            device.resetCfgValue();
            this.sendRaw(device.buildChannelConfigCmd(i + 1, 1, 1));
            calibrationValuesGainVoltage50Ohm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 1, 2));
            calibrationValuesGainCurrent50Ohm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 2, 1));
            calibrationValuesGainVoltage50kOhm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 2, 2));
            calibrationValuesGainCurrent50kOhm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 1, 3));
            calibrationValuesOffsetVoltage50Ohm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 1, 4));
            calibrationValuesOffsetCurrent50Ohm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 2, 3));
            calibrationValuesOffsetVoltage50kOhm[i] = device.getCfgValue();

            device.resetCfgValue();
            this.sendRaw(this.device.buildChannelConfigCmd(i + 1, 2, 4));
            calibrationValuesOffsetCurrent50kOhm[i] = device.getCfgValue();
        }
        for (int i = 0; i < 16; i++) {
            // Double.toString text fills 20-column fields. This text, possibly edited, is what the
            // Send branch parses back.
            gainFieldVoltage50Ohm[i] = new JTextField(Double.toString(calibrationValuesGainVoltage50Ohm[i]), 20);
            offsetFieldVoltage50Ohm[i] = new JTextField(Double.toString(calibrationValuesOffsetVoltage50Ohm[i]), 20);
            gainFieldVoltage50kOhm[i] = new JTextField(Double.toString(calibrationValuesGainVoltage50kOhm[i]), 20);
            offsetFieldVoltage50kOhm[i] = new JTextField(Double.toString(calibrationValuesOffsetVoltage50kOhm[i]), 20);

            gainFieldCurrent50Ohm[i] = new JTextField(Double.toString(calibrationValuesGainCurrent50Ohm[i]), 20);
            offsetFieldCurrent50Ohm[i] = new JTextField(Double.toString(calibrationValuesOffsetCurrent50Ohm[i]), 20);
            gainFieldCurrent50kOhm[i] = new JTextField(Double.toString(calibrationValuesGainCurrent50kOhm[i]), 20);
            offsetFieldCurrent50kOhm[i] = new JTextField(Double.toString(calibrationValuesOffsetCurrent50kOhm[i]), 20);
        }

        int row = 0;
        JPanel panel;
        // The header restates the formula that the gain and offset columns feed into.
        MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), new JLabel("[value] = [adcIncrement] * (10./0xFFFF) *gain + offset"), 0, row, 3, 1, 1, 0);
        row++;
        MathDspUtils.addToGridBag(panel, new JLabel("Gain"), 2, row);
        MathDspUtils.addToGridBag(panel, new JLabel("Offset"), 3, row);
        row++;
        MathDspUtils.addToGridBag(panel, new JLabel("Range = 50Ohm"), 0, row, 3, 1, 1, 0);
        row++;
        // Each channel takes two rows, voltage then current, so each range block is 32 rows below
        // its heading.
        for (int i = 0; i < 16; i++) {
            MathDspUtils.addToGridBag(panel, new JLabel("Ch " + (i + 1) + "(U)"), 1, row);
            MathDspUtils.addToGridBag(panel, gainFieldVoltage50Ohm[i], 2, row);
            MathDspUtils.addToGridBag(panel, offsetFieldVoltage50Ohm[i], 3, row);
            row++;
            MathDspUtils.addToGridBag(panel, new JLabel("Ch " + (i + 1) + "(I)"), 1, row);
            MathDspUtils.addToGridBag(panel, gainFieldCurrent50Ohm[i], 2, row);
            MathDspUtils.addToGridBag(panel, offsetFieldCurrent50Ohm[i], 3, row);
            row++;
        }
        MathDspUtils.addToGridBag(panel, new JLabel("Range = 50kOhm"), 0, row, 3, 1, 1, 0);
        row++;
        for (int i = 0; i < 16; i++) {
            MathDspUtils.addToGridBag(panel, new JLabel("Ch " + (i + 1) + "(U)"), 1, row);
            MathDspUtils.addToGridBag(panel, gainFieldVoltage50kOhm[i], 2, row);
            MathDspUtils.addToGridBag(panel, offsetFieldVoltage50kOhm[i], 3, row);
            row++;
            MathDspUtils.addToGridBag(panel, new JLabel("Ch " + (i + 1) + "(I)"), 1, row);
            MathDspUtils.addToGridBag(panel, gainFieldCurrent50kOhm[i], 2, row);
            MathDspUtils.addToGridBag(panel, offsetFieldCurrent50kOhm[i], 3, row);
            row++;
        }

        JScrollPane scroll;
        scroll = new JScrollPane(panel);
        scroll.setPreferredSize(new Dimension(400, 400));

        // The returned index follows the options array: 0 Send, 1 copy, 2 Close. Closing the
        // window returns -1 and falls through both branches.
        String[] options = {"Send", "Close & Cpy to Clipboard", "Close"};
        int selectedOption;
        if ((selectedOption = JOptionPane.showOptionDialog(frame, scroll, "DAC Compensation values", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0])) == 0) {
            // Fields are parsed inside the send loop. A non-numeric field throws
            // NumberFormatException partway through, after the earlier commands have already gone
            // out.
            for (int i = 0; i < 16; i++) {
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 1, 1, Double.parseDouble(gainFieldVoltage50Ohm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 1, 2, Double.parseDouble(gainFieldCurrent50Ohm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 1, 3, Double.parseDouble(offsetFieldVoltage50Ohm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 1, 4, Double.parseDouble(offsetFieldCurrent50Ohm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 2, 1, Double.parseDouble(gainFieldVoltage50kOhm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 2, 2, Double.parseDouble(gainFieldCurrent50kOhm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 2, 3, Double.parseDouble(offsetFieldVoltage50kOhm[i].getText())));
                this.sendRaw(this.device.buildChannelConfigValueCmd(i + 1, 2, 4, Double.parseDouble(offsetFieldCurrent50kOhm[i].getText())));
            }
            // A status query follows the 16 × 8 = 128 writes.
            this.sendRaw(device.buildStatusQuery());
        } else if (selectedOption == 1) {
            // Builds tab-separated lines, one per channel and quantity, under a heading per range.
            // The field text is copied as typed, without parsing.
            String stringForClipboard = "";
            stringForClipboard += "Range = 50Ohm" + "\n";
            for (int i = 0; i < 16; i++) {
                stringForClipboard += "CH " + (i + 1) + "(U)" + "\t" + gainFieldVoltage50Ohm[i].getText() + "\t" + offsetFieldVoltage50Ohm[i].getText() + "\n";
                stringForClipboard += "CH " + (i + 1) + "(I)" + "\t" + gainFieldCurrent50Ohm[i].getText() + "\t" + offsetFieldCurrent50Ohm[i].getText() + "\n";
            }
            stringForClipboard += "Range = 50kOhm" + "\n";
            for (int i = 0; i < 16; i++) {
                stringForClipboard += "CH " + (i + 1) + "(U)" + "\t" + gainFieldVoltage50kOhm[i].getText() + "\t" + offsetFieldVoltage50kOhm[i].getText() + "\n";
                stringForClipboard += "CH " + (i + 1) + "(I)" + "\t" + gainFieldCurrent50kOhm[i].getText() + "\t" + offsetFieldCurrent50kOhm[i].getText() + "\n";
            }
            // A null owner means no callback when the clipboard contents are later replaced.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(stringForClipboard), null);
        }
    }

    /**
     * Reads two values per channel with the same clear, send, read pattern, but numbers the
     * channels 0 to 15 in the commands and 1 to 16 only in the labels. The first column goes to
     * buildGainCmd and the second to buildOffsetCmd on Send.
     */
    private void showDacCompensationDialog() {
        double[][] dacCalValues = new double[16][2];
        JTextField[][] valuesFields = new JTextField[16][2];

        for (int i = 0; i < 16; i++) {
            valuesFields[i][0] = new JTextField();
            valuesFields[i][1] = new JTextField();

            device.resetCfgValue();
            this.sendRaw(device.buildSelectCmd(i));
            dacCalValues[i][0] = device.getCfgValue();
            // The text fields, not dacCalValues, are what Send parses, so edits in the dialog
            // replace these read values.
            valuesFields[i][0].setText(Double.toString(device.getCfgValue()));

            device.resetCfgValue();
            this.sendRaw(device.buildDeselectCmd(i));
            dacCalValues[i][1] = device.getCfgValue();
            valuesFields[i][1].setText(Double.toString(device.getCfgValue()));

        }

        JPanel panel = new JPanel(new GridBagLayout());

        int row = 0;
        for (int i = 0; i < 16; i++, row++) {
            MathDspUtils.addToGridBag(panel, new JLabel("Ch " + (i + 1)), 0, row);
            MathDspUtils.addToGridBag(panel, valuesFields[i][0], 1, row);
            MathDspUtils.addToGridBag(panel, valuesFields[i][1], 2, row);
        }

        String[] options = {"Send", "Close & Cpy to Clipboard", "Close"};
        int selectedOption;
        if ((selectedOption = JOptionPane.showOptionDialog(frame, panel, "DAC Compensation values", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0])) == 0) {
            // All 32 fields are parsed before anything is sent, so one bad field shows an error
            // and sends nothing at all.
            try {
                for (int i = 0; i < 16; i++) {
                    dacCalValues[i][0] = Double.parseDouble(valuesFields[i][0].getText());
                    dacCalValues[i][1] = Double.parseDouble(valuesFields[i][1].getText());
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(frame, "Parsing Error.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            for (int i = 0; i < 16; i++) {
                this.sendRaw(this.device.buildGainCmd(i, dacCalValues[i][0]));
                this.sendRaw(this.device.buildOffsetCmd(i, dacCalValues[i][1]));
            }

        } else if (selectedOption == 1) {

            // One tab-separated line per channel, holding both field texts as typed.
            String stringForClipboard = "";
            for (int i = 0; i < 16; i++) {
                stringForClipboard += "CH " + (i + 1) + "\t" + valuesFields[i][0].getText() + "\t" + valuesFields[i][1].getText() + "\n";
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(stringForClipboard), null);
        }
    }

    /**
     * Has to run before any event can reach actionPerformed, because it creates the button objects
     * that the dispatcher compares sources against. Each entry of buttons gets this panel as
     * listener and a grid row in insertion order. The command field takes the row after the last
     * button, row 16 for the 16 buttons added here.
     */
    public final void createUi() {
        JPanel contentPane;
        contentPane = new JPanel(new GridBagLayout());

        this.buttons = new Vector<>();

        this.statusButton = new JButton("SystemStatus");
        this.buttons.add(this.statusButton);

        this.eventBufferButton = new JButton("EventBuffer");
        this.buttons.add(this.eventBufferButton);

        this.ddsButton = new JButton("DDS Ctrl");
        this.buttons.add(this.ddsButton);
        this.dacButton = new JButton("DAC Ctrl");
        this.buttons.add(this.dacButton);

        this.modeButton = new JButton("Mode");
        this.buttons.add(this.modeButton);

        this.chEnableButton = new JButton("ChEnable");
        this.buttons.add(this.chEnableButton);

        this.sampleButton = new JButton("Sample Ctrl");
        this.buttons.add(this.sampleButton);

        this.rawDataToggle = new JToggleButton("Raw Data Output");
        this.buttons.add(this.rawDataToggle);

        this.measureToggle = new JToggleButton("MeasureTest");
        this.buttons.add(this.measureToggle);

        this.batteryToggle = new JToggleButton("BatteryTest");
        this.buttons.add(this.batteryToggle);

        this.batteryEvalButton = new JButton("BatteryEval");
        this.buttons.add(this.batteryEvalButton);

        this.compensationButton = new JButton("Compensation Values");
        this.buttons.add(this.compensationButton);

        this.compensationDacButton = new JButton("Compensation Values DAC");
        this.buttons.add(this.compensationDacButton);

        this.compensateButton = new JButton("Compensate");
        this.buttons.add(this.compensateButton);

        this.logWriteToggle = new JToggleButton("writeLogLut");
        this.buttons.add(this.logWriteToggle);
        this.logCheckToggle = new JToggleButton("checkLogLut");
        this.buttons.add(this.logCheckToggle);
        this.commandField = new JTextField(20);
        // Register enter key, command line history
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
                if (commandField.hasFocus()) {
                    sendCommand();
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
                if (commandField.hasFocus()) {
                    showPreviousCommand();
                }
            }
        }, KeyStroke.getKeyStroke("UP"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
                if (commandField.hasFocus()) {
                    clearCommand();
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        commandField.registerKeyboardAction(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
                if (commandField.hasFocus()) {
                    showNextCommand();
                }
            }
        }, KeyStroke.getKeyStroke("DOWN"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Add all buttons
        int i = 0;
        for (i = 0; i < buttons.size(); i++) {
            buttons.get(i).addActionListener(this);
            MathDspUtils.addToGridBag(contentPane, buttons.get(i), 0, i);
        }
        MathDspUtils.addToGridBag(contentPane, commandField, 0, i);

        batteryEvalButton.setEnabled(true);

        this.frame = new JFrame("EpcosTester");
        this.frame.setContentPane(contentPane);
        this.frame.pack();
        this.frame.setVisible(true);
    }

    /**
     * Steps one entry back and stops at index 0. For example, with history {a, b} and index 2, UP
     * shows b (index 1), again shows a (index 0), and a third press changes nothing.
     */
    private void showPreviousCommand() {
        if (historyIndex == 0) {
            return;
        }
        this.commandField.setText(history.get(historyIndex - 1));
        historyIndex--;
    }

    /**
     * Mirror of showPreviousCommand. Stepping past the newest entry clears the field and sets the
     * index to history.size(), where further DOWN presses stop.
     */
    private void showNextCommand() {
        if (historyIndex == history.size()) {
            return;
        }
        if (historyIndex == history.size() - 1) {
            this.commandField.setText("");
        } else {
            this.commandField.setText(history.get(historyIndex + 1));
        }
        historyIndex++;
    }

    /**
     * Also moves the index past the newest entry, so the next UP shows the latest command.
     */
    private void clearCommand() {
        this.commandField.setText("");
        this.historyIndex = this.history.size();
    }

    /**
     * After spaces are removed, the text must be an even number of characters, read two at a time
     * as hex bytes. For example, "A0 1f" gives {0xA0, 0x1F}. Odd length or a pair parseInt rejects
     * turns the field yellow and sends nothing, leaving the text for correction. Empty input is
     * even and sends an empty array.
     */
    private void sendCommand() {
        String cmdTextOriginal, cmdText;
        if ((cmdText = (cmdTextOriginal = commandField.getText()).replaceAll(" ", "")).length() % 2 != 0) {
            commandField.setBackground(Color.YELLOW);
            return;
        }
        // White is restored as soon as the length check passes. A later parse failure sets yellow
        // again.
        commandField.setBackground(Color.WHITE);
        int[] cmdToSend = new int[cmdText.length() / 2];
        try {
            for (int i = 0; i < cmdToSend.length; i++) {
                cmdToSend[i] = Integer.parseInt(cmdText.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            commandField.setBackground(Color.YELLOW);
            return;
        }
        sendRaw(cmdToSend);

        // Cleanup
        history.addElement(cmdTextOriginal);
        // Holds at most maxHistory entries, so with 20 the 21st addition drops the oldest.
        if (history.size() > maxHistory) {
            history.remove(0);
        }
        // Putting the index at the end makes the next UP start from the command just sent.
        historyIndex = history.size();
        commandField.setText("");
    }

    /**
     * Every command from this panel goes through the controller's link, without the lock used
     * by the status and event-buffer requests.
     */
    void sendRaw(int[] cmd) {
        this.controller.getCommLink().sendCommand(cmd);
    }
}
