/*
 * Loads a log2 lookup table into a device and checks it, driven from a small Swing window with two
 * toggle buttons. Pressing write starts a thread that sends a header frame, waits 5 s, checks the
 * device's ack and then sends 16384 entry frames, each carrying one float. Pressing check starts a
 * thread that requests the LUT result for 1000 pseudo-random values and waits for handleLutAnswer
 * to store each reply in readbackValue. It then compares each reply with log2 and plots the
 * difference. Every frame builder returns an array that starts and ends with 0xF0, with floats as
 * big-endian IEEE 754 bytes. Releasing a toggle stops its loop at the next iteration.
 */
package de.dalrero.mathdsp.testtools;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceType;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;

public final class LogLutTester implements FrameSender
{
    private int ctrlCode;

    private Connection transport;
    protected Device device;
    private JToggleButton writeButton;
    private JToggleButton checkButton;
    private JProgressBar  progressBar;

    /**
     * NaN means no reply yet. The check thread resets it before each request and polls until
     * handleLutAnswer replaces it.
     */
    private double readbackValue = Double.NaN;

    public LogLutTester(Device device)
    {
        this.device  = device;
        ctrlCode     = 240;
    }

    /**
     * Builds the header frame of a log LUT write, carrying the LUT size of 16384 entries.
     */
    public final int[] buildLutWriteCmd(double size) {
        // Copied into the header only when isEitFirmware or isNacsFirmware holds.
        int[] byteMarker = {0x27, 0x18, 0x28, 0x18, 0x28, 0x45, 0x90, 0x45};
        int txSize  = 16384;
        // 16384.0f is 2^14, with bits 0x46800000, so tmp becomes 0x46, 0x80, 0x00, 0x00.
        int data  = Float.floatToIntBits((float) txSize);
        int[] tmp = new int[4];
        tmp[0] = (data >>> 24);
        tmp[1] = (data >> 16) & 0xff;
        tmp[2] = (data >> 8)  & 0xff;
        tmp[3] = data & 0xff;

        // The second frame byte is the frame length minus three: 8 - 3 = 5 for the short header
        // and 16 - 3 = 13 for the extended one. The layouts are [0xF0, 5, 1, 4 size bytes, 0xF0]
        // and [0xF0, 13, 1, 8 marker bytes, 4 size bytes, 0xF0].
        int infoLength = 5;
        int cmdLength = 8;
        int count = 0;
        if (isEitFirmware() || isNacsFirmware()) {
            infoLength = 13;
            cmdLength = 16;
        }

        int[] out = new int[cmdLength];
        out[count++] = 0xF0;
        out[count++] = infoLength;
        // Skips index 2, which is then set to 1, so filling continues at index 3.
        count++;
        out[2] = 1;
        if (isEitFirmware() || isNacsFirmware())
        {
            for (int k = 0; k < 8; k++) {
                out[count++] = byteMarker[k];
            }
        }
        for (int buf : tmp) {
            out[count++] = buf;
        }
        // count now equals cmdLength - 1: 3 + 4 = 7, or 3 + 8 + 4 = 15.
        out[count] = 0xF0;
        return out;
    }

    /**
     * Builds the frame that writes one LUT value at the given byte offset.
     */
    public final int[] buildLutEntryCmd(float value, int offset)
    {
        // Layout is [0xF0, 9, 2, 4 value bytes, 4 offset bytes, 0xF0]. The 9 is 12 - 3, as in the
        // header.
        int[] out = new int[12];
        int[] tmp = floatToBytes(value);

        out[0] = 0xF0;
        out[1] = 9;
        out[2] = 2;
        for (int i=0; i<tmp.length; i++) {
            out[i+3] = tmp[i];
        }
        // Offset is sent big-endian. For example, 1200 becomes 0x00, 0x00, 0x04, 0xB0.
        out[7] = offset >>> 24;
        out[8] = (offset >> 16) & 0xff;
        out[9] = (offset >> 8)  & 0xff;
        out[10] = offset & 0xff;
        out[11] = 0xF0;
        return out;
    }

    /**
     * Builds the frame that asks the device for the LUT result of a value.
     */
    public final int[] buildLutValueCmd(float value)
    {
        // Layout is [0xF0, 5, 4, 4 value bytes, 0xF0]. Code 4 is the same code that
        // handleLutAnswer accepts in a reply.
        int[] out = new int[8];
        int[] tmp = floatToBytes(value);

        out[0] = 0xF0;
        out[1] = 5;
        out[2] = 4;
        for (int i = 0; i < tmp.length; i++) {
            out[i + 3] = tmp[i];
        }
        out[7] = 0xF0;
        return out;
    }

    /**
     * Expects the reply code at index 0 and the float's bits big-endian at indexes 1 to 4. Adding
     * the shifted parts equals OR-ing them only while each element lies in 0..255.
     */
    public final void handleLutAnswer(int[] data)
    {
        if (data[0] == 4)
        {
            // Writing this field ends the check thread's wait for the current value.
            readbackValue = Float.intBitsToFloat(
                    (data[1] << 24) + (data[2] << 16) + (data[3] << 8) +
                            data[4]);
        }
        else
        {
            System.err.println("unknown logLutCtrlCmd: " + data[0]);
        }
    }

    /**
     * Opens a test window for the log LUT.
     */
    @Override
    public final void show( final Connection trans)
    {
        transport       = trans;
        JFrame   frame  = new JFrame();
        frame.setTitle("test LogLut");
        writeButton     = new JToggleButton("write");
        writeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startLutWrite();
            }
        });
        checkButton = new JToggleButton("check");
        checkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startLutCheck();
            }
        });

        JPanel contentPane = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(contentPane, writeButton, 0, 0, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(contentPane, checkButton, 1, 0, 1, 1, 1.0, 1.0);
        frame.setContentPane(contentPane);
        frame.setSize(250, 65);
        frame.setVisible(true);
    }

    private void startLutWrite()
    {
        // The listener fires on both press and release. Only a press, which leaves the button
        // selected, starts a write.
        if (!writeButton.isSelected()) {
            return;
        }

        Thread t = new Thread("LugLutWriter")
        {
            @Override
            public void run()
            {
                progressBar    = new JProgressBar(0, (int)16384.0);
                // Indeterminate while the header is sent and the 5 s wait runs, then switched to a
                // value display for the entries.
                progressBar.setIndeterminate(true);

                int[] cmd = buildLutWriteCmd(16384.0);
                FrameSender.send(cmd, device, transport, false, -1);
                MathDspUtils.sleepMillis(5000);

                // The ack is checked only once, after the fixed 5 s wait. The entries are sent
                // even when no ack came.
                if (!device.isAckReceived()) {
                    System.err.println(
                            "No Ack on: " + MathDspUtils.intsToHex(buildLutWriteCmd(16384.0)));
                }

                // send new logLUT values
                progressBar.setIndeterminate(false);
                progressBar.setValue(0);
                for (int i = 0; i < 16384; i++){
                    // Releasing the button stops further entries. Entries already sent stay on the
                    // device.
                    if(!writeButton.isSelected()) {
                        break;
                    }
                    // Entry i holds log2(1 + i/16384), covering inputs in [1, 2) in steps of
                    // 1/16384. For example, i = 8192 gives log2(1.5) ≈ 0.585 at offset 32768. Each
                    // float takes 4 bytes, so the last entry, i = 16383, sits at offset 65532.
                    float log = (float) MathFunctions.log2(1.0 + i / 16384.0);
                    int off = i * 4;
                    cmd = buildLutEntryCmd(log, off);
                    FrameSender.send(cmd, device, transport, 1000);
                    // Shows percent done: i = 8192 gives 50.
                    progressBar.setValue( (int) (i * 100.0 / 16384.0) );
                }
                progressBar.setValue(0);
            }
        };
        t.start();
    }

    private void startLutCheck()
    {
        if (!checkButton.isSelected()) {
            return;
        }

        Thread t = new Thread("LogLutChecker")
        {
            @Override
            public void run()
            {
                progressBar = new JProgressBar(0, 100);
                // The fixed seed makes each run test the same sequence of values.
                MersenneTwister rand = new MersenneTwister(123456789L);

                PlotWindow pw = new PlotWindow();
                Signal sDiff = new Signal("Diff");
                {
                    // The error-threshold marker and the difference signal both go to the last
                    // plotter in the window's list.
                    pw.add(progressBar);
                    {
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).
                                addMarker(Double.NEGATIVE_INFINITY,
                                        9.0e-5,
                                        "Error-Threshold");
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement()
                                .setStyle(Marker.LineStyle.DURCHGEZOGEN);
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement()
                                .setColor(Color.RED);
                    }
                    {
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addSignal(sDiff);
                    }
                    pw.setSize(350, 300);
                    pw.setVisible(true);
                }
                boolean err = false;
                for (int i = 0; i < 1000; i++)
                {
                    if (!checkButton.isSelected()){
                        break;
                    }

                    float value = rand.nextFloat() * 1.5f + 0.5f;
                    if (value < 0) {
                        continue;
                    }
                    // Reset before each request, so a reply to the previous value can't count as
                    // this one's.
                    readbackValue = Double.NaN;
                    FrameSender.send(buildLutValueCmd(value), device, transport, 1000);
                    // 100 rounds of 2 ms allow about 200 ms per value.
                    int timeout = 100;
                    while (Double.isNaN(readbackValue) && (timeout--) > 0) {
                        MathDspUtils.sleepMillis(2);
                    }
                    // After a timeout readbackValue is still NaN, so diff is NaN and the > test
                    // below is false. A NaN sample is then plotted without a second error message.
                    if (timeout <= 0)
                    {
                        System.err.println("LogLut error (Timeout)");
                        err = true;
                    }
                    double diff = Math.abs( (MathFunctions.log2(value) - readbackValue));
                    // Absolute tolerance on the log2 result. For example, value 1.5 expects about
                    // 0.58496, so replies from 0.58486 to 0.58506 pass.
                    if (diff > 1.0e-4)
                    {
                        System.err.println("LogLut error (CalcError)");
                        err = true;
                    }
                    sDiff.addSample(value, diff);
                    pw.repaint();
                    progressBar.setValue( (int) (i * 100.0 / 1000.0) );
                }

                if (err) {
                    JOptionPane.showMessageDialog(pw, "Check LogLut completed WITH ERRORS.", "Result",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(pw, "Check LogLut completed without errors.", "Result",
                            JOptionPane.PLAIN_MESSAGE);
                }
                progressBar.setValue(0);
                // Releases the toggle so the next press starts a new run.
                checkButton.setSelected(false);
            }
        };
        t.start();
    }

    /**
     * >>> keeps the top byte in 0..255 even for negative floats. For example, 1.0f gives 0x3F,
     * 0x80, 0x00, 0x00.
     */
    private static int[] floatToBytes(float f) {
        int intVal = Float.floatToIntBits(f);
        int[] arr = {
                intVal >>> 24,
                (intVal >> 16) & 0xff,
                (intVal >> 8)  & 0xff,
                intVal & 0xff
        };
        return arr;
    }

    /**
     * True only for an EitDevice with ARM firmware 18 or higher, or firmware 17 with build 6 or
     * higher. Firmware 17 build 5 gives false.
     */
    private boolean isEitFirmware()
    {
        boolean isEit = device instanceof EitDevice;
        boolean isArmFwEighteenPlus =
                device.getFirmwareInfo().getArmFirmware() > 17;
        boolean isArmFwSeventeenBuildSixPlus =
                device.getFirmwareInfo().getArmFirmware() == 17
                        && device.getFirmwareInfo().getArmBuild() > 5;

        if (isEit && (isArmFwEighteenPlus || isArmFwSeventeenBuildSixPlus)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the ARM project id equals NACS's, with firmware 7 or higher, or firmware 6
     * with build 8 or higher.
     */
    private boolean isNacsFirmware()
    {
        boolean isNacs = this.device.getFirmwareInfo().getArmProjectId() ==
                DeviceType.NACS.getProjectId();
        boolean isArmFwSevenPlus = this.device.getFirmwareInfo().getArmFirmware() > 6;
        boolean isArmFwSixBuildEightPlus =
                this.device.getFirmwareInfo().getArmFirmware() == 6
                        && this.device.getFirmwareInfo().getArmBuild() > 7;

        if (isNacs && (isArmFwSevenPlus || isArmFwSixBuildEightPlus)) {
            return true;
        }
        return false;
    }
}
