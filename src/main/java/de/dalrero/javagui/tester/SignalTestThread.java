/*
 * Runs the signal test on a worker thread. It shows a form and waits until SignalTestStartListener
 * fills in the channels, rate, run time and stimulus flag and hides the form. With the stimulus
 * flag set, it records only the first channel and first sends a sequence of stimulator commands.
 * It streams the recording, loads the newest file as HDF5, and plots every loaded signal on a
 * linear time axis.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

final class SignalTestThread extends Thread {

    SignalTestThread(HybridAmpTestHost owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        final JComboBox freqBox = new JComboBox(MeaDevice.presetSampleRates);
        final JComboBox meaBox = new JComboBox(new String[]{"1", "2"});
        final JTextField repeatField = new JTextField("3", 6);
        final JTextField channelField = new JTextField("...", 6);
        final JCheckBox stimBox = new JCheckBox();
        final JButton runButton = new JButton("Start Test");
        freqBox.setSelectedItem("10000");
        runButton.addActionListener(new SignalTestStartListener(this, freqBox, repeatField, meaBox, channelField, stimBox));
        final JPanel contentPane = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(contentPane, new JLabel("MEA: "), 0, 0);
        MathDspUtils.addToGridBag(contentPane, meaBox, 1, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel("    Channel: "), 2, 0);
        MathDspUtils.addToGridBag(contentPane, channelField, 3, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel("    SampleRate [S/s]: "), 4, 0);
        MathDspUtils.addToGridBag(contentPane, freqBox, 5, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel("    Run time [s]: "), 6, 0);
        MathDspUtils.addToGridBag(contentPane, repeatField, 7, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel("    StimMod enable?"), 8, 0);
        MathDspUtils.addToGridBag(contentPane, stimBox, 9, 0);
        MathDspUtils.addToGridBag(contentPane, new JSeparator(), 0, 3, 10, 1, 1.0, 1.0, 1, 10);
        MathDspUtils.addToGridBag(contentPane, runButton, 0, 3, 10, 1, 1.0, 1.0, 1, 10);
        frame = new JFrame("EFP Signal Test");
        frame.setContentPane(contentPane);
        frame.pack();
        frame.setVisible(true);
        // This polls every 100 ms until the frame is no longer visible, whether hidden by the
        // start listener or by closing the window.
        while (frame.isVisible()) {
            MathDspUtils.sleepMillis(100);
        }
        final Vector<String> failedChannels = new Vector<String>();
        // Channels stays null when the start listener never got as far as the channel list, for
        // example when the window was closed.
        if (channels == null) {
            return;
        }
        runSignalTest();
    }

    private void runSignalTest() {
        final MeasurementSetup_Epix setup = new MeasurementSetup_Epix();
        // With stimulus enabled, only the first listed channel is recorded.
        if (stimulus) {
            setup.setChannelIndices(new int[]{channels[0]});
        } else {
            setup.setChannelIndices(channels);
        }
        setup.setFrequencyAndBurstCount(sampleRate, totalSamples);
        setup.setEnabled2(false);
        setup.setName("EFP-Test");
        if (stimulus) {
            // The channel command is built from the hardware's sensor number for the first listed
            // channel.
            owner.dialog.sendCommand(MeaDevice.buildChannelCommand(new int[]{owner.dialog.hardware.getSensorChannelNumber(channels[0]), 0, 0, 0}, 2));
            // The three sweep segments for stimulator 1 have amplitudes +0.01, -0.02 and +0.01,
            // which sum to zero.
            owner.dialog.sendCommand(StimulatorCommands.buildSweepCommand(1, 0.01, 0.0d, 100000, false));
            owner.dialog.sendCommand(StimulatorCommands.buildSweepCommand(1, -0.02, 0d, 100000, false));
            owner.dialog.sendCommand(StimulatorCommands.buildSweepCommand(1, 0.01, 0d, 500000, false));
            owner.dialog.sendCommand(StimulatorCommands.buildEnableCommand(1));
            owner.dialog.sendCommand(StimulatorCommands.buildStartDelayCommand(1, 0, true));
            owner.dialog.sendCommand(StimulatorCommands.buildStartDelayCommand(1, 0, false));
            owner.dialog.sendCommand(StimulatorCommands.buildRepeatCommand(1, 0));
            owner.dialog.sendCommand(StimulatorCommands.buildDisableCommand(1));
        }
        // The stimulator commands are all sent before the streamer is created and started.
        final PhenoCorStreamer streamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, setup);
        streamer.start();
        while (!streamer.isFinished()) {
            MathDspUtils.sleepMillis(10);
        }
        final Signal[] recording = loadRecording();
        final PlotWindow plot = MathDspUtils.createPlotterWindow();
        ((Plotter) plot.getPlotters().get(0)).setXAxisLabel("Time[s]");
        ((Plotter) plot.getPlotters().get(0)).setXAxisTime(true);
        ((Plotter) plot.getPlotters().get(0)).setYAxisLabel("Voltage [V]");
        ((Plotter) plot.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        plot.setDebug(true);
        for (Signal sig : recording) {
            plot.updateSignal(0, sig);
        }
        plot.repaint();
    }

    /**
     * Finds the newest file in dataDir through MeasurementUtils.findLatestFile and reads samples 0
     * to totalSamples from it. It returns null when there is no file or the name does not end in
     * .h5, compared case-insensitively.
     */
    private Signal[] loadRecording() {
        Signal[] signals = null;
        File file = null;
        if ((file = MeasurementUtils.findLatestFile(dataDir)) == null) {
            System.err.println("Ephys measurment - no file in directory " + dataDir);
        } else {
            final String name = file.getName().toLowerCase();
            if (name.endsWith(".h5")) {
                Hdf5Loader loader = null;
                try {
                    loader = new Hdf5Loader(file.getPath(), 0, totalSamples);
                } catch (Exception e) {
                    System.err.println("Exception: try to open " + file.getPath() + "again.");
                    MathDspUtils.sleepMillis(1000);
                    loader = new Hdf5Loader(file.getPath(), 0, totalSamples);
                }
                signals = loader.getSignals();
            }
        }
        return signals;
    }
    /**
     * These fields are written by SignalTestStartListener on the event thread and read here after
     * the frame is hidden.
     */
    JFrame frame;
    int sampleRate;
    int repeatCount;
    int totalSamples;
    int[] channels;
    String dataDir;
    boolean stimulus;
    final HybridAmpTestHost owner;
}
