/*
 * Opens a window for reading a Keithley meter and plotting the result. run picks a mode from the
 * command link's transceiver type, builds the port, measure-mode, sample-count and value rows, and
 * wires Get Value to split the requested count into reads of at most 1024 samples through measure.
 * measure runs each read on its own thread, which opens the meter port, sets mode and count,
 * reads, and copies the samples into a shared list while the caller polls that list. The joined
 * samples go to plot, and their mean fills the read-only value field.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.device.KeithleyMeter;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.serial.PureCommSerialPort;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class KeithleyDataThread extends Thread {
    /**
     * 0 when the transceiver is neither type, 1 for EthernetConnection, 2 for PureCommSerialPort;
     * it decides which of portBox and portField is built and read.
     */
    int mode = 0;
    JComboBox<String> portBox = null;
    JTextField portField = null;
    /**
     * One meter instance serves every read, and measure opens its port at the start of each one.
     */
    KeithleyMeter meter = new KeithleyMeter();

    KeithleyDataThread(DeviceTester deviceTester, String name) { super(name); }

    @Override
	public final void run() {
		if (DeviceTester.controller.getCommLink().getTransceiver() instanceof PureCommSerialPort) { mode = 2; } else if (DeviceTester.controller.getCommLink().getTransceiver() instanceof EthernetConnection) { mode = 1; }
		JFrame frame;
        (frame = new JFrame("Get Keithley Data")).setSize(250, 125);
        JPanel panel = new JPanel(new GridBagLayout());
        JButton getButton = new JButton("Get Value");
        JButton cancelButton = new JButton("Cancel");
        final JTextField value = new JTextField("", 6);
        final JTextField sampleCount = new JTextField("", 6);
        value.setEditable(false);
        final JComboBox modeBox = new JComboBox();
        String[] ss = KeithleyMeter.getMeasureModeNames();

        String modeName;
        // Exactly 11 names are added, so getMeasureModeNames must return at least 11 entries; any
        // beyond that are not offered.
        for(int i = 0; i < 11; ++i) {
            modeName = ss[i];
            modeBox.addItem(modeName);
        }

        int row = 0;
        // In serial mode the port list comes from the link's data, cast to String[], and only
        // names starting with COM are offered.
        if (this.mode == 2) {
            String[] tmpSerPort = (String[]) DeviceTester.controller.getCommLink().getData();
            ArrayList tmpSerPortList = new ArrayList();

            int i;
            for(i = 0; i < tmpSerPort.length; ++i) {
                if (tmpSerPort[i].startsWith("COM")) {
                    tmpSerPortList.add(tmpSerPort[i]);
                }
            }

            String[] serPorts = new String[tmpSerPortList.size()];

            for(i = 0; i < tmpSerPortList.size(); ++i) {
                serPorts[i] = (String)tmpSerPortList.get(i);
            }

            this.portBox = new JComboBox(serPorts);
            MathDspUtils.addToGridBag(panel, new JLabel("Keithley Port"), 0, 0);
            Component portCombo = this.portBox;
            // row counts the port row; without one (mode 0) the measure-mode row starts at row 0.
            ++row;
            MathDspUtils.addToGridBag(panel, portCombo, 1, 0);
        } else if (this.mode == 1) {
            this.portField = new JTextField("COM");
            MathDspUtils.addToGridBag(panel, new JLabel("Keithley Port"), 0, 0);
            Component portInput = this.portField;
            ++row;
            MathDspUtils.addToGridBag(panel, portInput, 1, 0);
        }

        MathDspUtils.addToGridBag(panel, new JLabel("Measure Mode"), 0, row);
        // Each row++ moves the next pair of widgets down, so the buttons land on row 4 with a port
        // row and on row 3 without.
        MathDspUtils.addToGridBag(panel, modeBox, 1, row++);
        MathDspUtils.addToGridBag(panel, new JLabel("SampleCount"), 0, row);
        MathDspUtils.addToGridBag(panel, sampleCount, 1, row++);
        MathDspUtils.addToGridBag(panel, new JLabel("Keithley value"), 0, row);
        MathDspUtils.addToGridBag(panel, value, 1, row++);
        MathDspUtils.addToGridBag(panel, getButton, 0, row);
        MathDspUtils.addToGridBag(panel, cancelButton, 1, row);
        frame.setContentPane(panel);
        frame.setVisible(true);
        frame.toFront();
        getButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // In mode 0 the port stays the empty string and is passed to openPort as is.
                String comPort = "";
                if(KeithleyDataThread.this.mode == 2) {
                    comPort = (String)KeithleyDataThread.this.portBox.getSelectedItem();
                } else if(KeithleyDataThread.this.mode == 1) {
                    comPort = KeithleyDataThread.this.portField.getText();
                }

                String measMode = (String)modeBox.getSelectedItem();
                int samples = Integer.parseInt(sampleCount.getText());
                // Example: 2500 samples gives iteration 2, so two reads of 1024 and then one of
                // 2500 - 2048 = 452 samples.
                int iteration = samples / 1024;
                double[] sampledData = new double[0];
                double[] tmp;
                int i;
                if(iteration > 0) {
                    for(i = 0; i < iteration; ++i) {
                        tmp = KeithleyDataThread.this.measure(comPort, measMode, 1024);
                        if(tmp == null) {
                            // A timed-out chunk discards the samples already gathered, and nothing
                            // is plotted.
                            return;
                        }
                        sampledData = MathUtil.concat(sampledData, tmp);
                    }

                    // The shift by 10 multiplies by 1024; exact multiples have no remainder to read.
                    if(samples > iteration << 10) {
                        tmp = KeithleyDataThread.this.measure(comPort, measMode, samples - (iteration << 10));
                        if(tmp == null) {
                            return;
                        }
                        sampledData = MathUtil.concat(sampledData, tmp);
                    }
                } else {
                    // Counts below 1024, including 0 and negatives, go to a single measure call
                    // with that count.
                    sampledData = KeithleyDataThread.this.measure(comPort, measMode, samples);
                }

                // A read that timed out returns null; then nothing is plotted or shown.
                if(sampledData == null) {
                    return;
                }
                KeithleyDataThread.this.plot(sampledData);
                double mean = Statistics.mean(sampledData);
                value.setText(MathDspUtils.formatScientific(mean, 5));
                frame.repaint();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                frame.setVisible(false);
            }
        });
    }

    /**
     * Returns the samples of one read, or null if none arrived within 3000 polls of 10 ms, roughly
     * 30 s. The reader thread keeps running after a timeout, and samples it adds later are not
     * seen by this call.
     */
    public final double[] measure(final String comPort, final String mode, final int sampleCount) {
        // List shared between the caller and the reader thread; the add and the copy both lock on
        // it.
        final ArrayList measValue = new ArrayList();
        int timeout = 3000;
        Thread getKeithleyData;
        (getKeithleyData = new Thread("getKeithleyValue") {
            @Override
            public final void run() {
                meter.openPort(comPort);
                MathDspUtils.sleepMillis(100);
                KeithleyMeter.MeasureMode measureMode = null;

                KeithleyMeter.MeasureMode[] measureModes;
                int length = (measureModes = KeithleyMeter.MeasureMode.values()).length;

                // Takes the first enum constant whose toString equals the chosen name; if none
                // matches, measureMode stays null and is passed on as null.
                for(int i = 0; i < length; ++i) {
                    KeithleyMeter.MeasureMode m = measureModes[i];
                    if(mode.equals(m.toString())) {
                        measureMode = m;
                    }

                    if(measureMode != null) {
                        break;
                    }
                }
                meter.setMeasureMode(measureMode);
                meter.setSampleCount(sampleCount);

                double[] samples;
                try {
                    samples = meter.readSamples();
                } catch (Exception e) {
                    MathDspUtils.printTimestamped("IOException in getKeithleyData.");
                    return;
                }

                System.out.println("SampleCount: " + samples.length);
                int length1 = samples.length;

                // The samples are added under the list's lock, so the copy below waits until all
                // of them are in.
                synchronized (measValue) {
                    for(int i = 0; i < length1; ++i) {
                        Double s = samples[i];
                        measValue.add(s);
                    }
                }
                meter.closePort();
            }
        }).start();

        // poll every 10 ms, up to 3000 times, until the first samples arrive
        while(measValue.size() == 0 && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if(timeout <= 0) {
            System.out.println("Timeout reached");
            return null;
        } else {
            int i;
            double[] ret;
            synchronized (measValue) {
                ret = new double[measValue.size()];
                for(i = 0; i < ret.length; ++i) {
                    ret[i] = (Double)measValue.get(i);
                }
            }
            System.out.println(MathDspUtils.formatScientific(Statistics.mean(ret), 3));

            return ret;
        }
    }

    public final void plot(double[] sampledData) {
        Signal sig = new Signal("KeithleyReading");
        // Step in milliseconds of two line periods: at 50 Hz, 1000 / 25 = 40 ms, so sample i sits
        // at 40·i ms.
        double timeInkr = 1000.0D / (meter.getLineFrequency() / 2.0D);
        // The clone only supplies an array of the same length; every entry is overwritten below.
        double[] time = sampledData.clone();

        for(int i = 0; i < time.length; ++i) {
            time[i] = timeInkr * i;
        }

        sig.setData(time, sampledData);
        PlotWindow pw = new PlotWindow();
        pw.updateSignal(0, sig);
        pw.setDebug(true);
        pw.showWindow();
    }
}
