/*
 * Runs the noise test for one MEA on a worker thread. It shows a form and waits until
 * NoiseTestStartListener fills in the rate, repeat and MEA fields and hides the form. It then
 * streams 60 channels, loads the newest file in the save directory as HDF5, and takes each
 * channel's standard deviation over one-second blocks and the median of those values. Medians are
 * checked against a limit, all values are plotted per channel, and failed channel names are
 * printed. The package-private fields carry the form input from the event thread to this thread
 * and are read only after the wait ends.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

final class NoiseTestThread extends Thread {

    NoiseTestThread(HybridAmpTestHost owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Created anew on each run, so failures from an earlier run are not reported again.
        failedChannels = new Vector<String>();
        dataDir = owner.dialog.controller.getSaveDirectories()[0];
        final JComboBox freqBox = new JComboBox(MeaDevice.presetSampleRates);
        final JComboBox meaBox = new JComboBox(new String[]{"1", "2"});
        final JTextField repeatField = new JTextField("3", 6);
        final JButton runButton = new JButton("Start Test");
        freqBox.setSelectedItem("10000");
        runButton.addActionListener(new NoiseTestStartListener(this, freqBox, repeatField, meaBox));
        final JPanel contentPane = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(contentPane, new JLabel("MEA: "), 0, 0);
        MathDspUtils.addToGridBag(contentPane, meaBox, 1, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel("SampleRate [S/s]: "), 2, 0);
        MathDspUtils.addToGridBag(contentPane, freqBox, 3, 0);
        MathDspUtils.addToGridBag(contentPane, new JLabel(" MeasurementRepeatCount: "), 4, 0);
        MathDspUtils.addToGridBag(contentPane, repeatField, 5, 0);
        MathDspUtils.addToGridBag(contentPane, new JSeparator(), 0, 3, 6, 1, 1.0, 1.0, 1, 10);
        MathDspUtils.addToGridBag(contentPane, runButton, 0, 3, 6, 1, 1.0, 1.0, 1, 10);
        frame = new JFrame("EFP Noise Test");
        frame.setContentPane(contentPane);
        // It is set on the event thread and read here, hence the atomic flag.
        final AtomicBoolean closed = new AtomicBoolean(false);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closed.set(true);
            }
        });
        frame.pack();
        frame.setVisible(true);
        // Blocks this worker thread until the start listener hides the frame; closing the frame by
        // other means also ends the wait but does not start the test.
        while (frame.isVisible()) {
            MathDspUtils.sleepMillis(100);
        }
        // The test starts only when the start listener hid the frame; a window-closing event sets
        // the flag and ends the run.
        if (closed.get()) {
            return;
        }
        runNoiseTest();
    }

    private void runNoiseTest() {
        final Signal resultMedian = new Signal("MedianStdDev");
        final Signal resultStdDevs = new Signal("StdDevs");
        // Channel ids are offset by the MEA. Example: with getReadyCount() returning 64 and
        // meaIndex 2, i = 0 gives 65 and i = 59 gives 124.
        final int[] channelIds = new int[60];
        for (int i = 0; i < 60; ++i) {
            channelIds[i] = i + 1 + (meaIndex - 1) * owner.dialog.hardware.getReadyCount();
        }
        setup = new MeasurementSetup_Epix();
        setup.setChannelIndices(channelIds);
        // The burst is repeatCount blocks of sampleRate samples, matching the block size used in
        // computeStdDevs.
        setup.setFrequencyAndBurstCount(sampleRate, totalSamples);
        setup.setEnabled2(false);
        setup.setName("EFP-Noise");
        final PhenoCorStreamer streamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, setup);
        streamer.start();
        // This polls every 10 ms until the streamer reports it has finished.
        while (!streamer.isFinished()) {
            MathDspUtils.sleepMillis(10);
        }
        Signal[] signals = null;
        final String dir = dataDir;
        File file = null;
        File[] allfiles = new File(dir).listFiles();
        if (allfiles != null) {
            // Sorted by modification time in ascending order, so the last entry is taken as the
            // newest recording.
            Arrays.sort(allfiles, Comparator.comparingLong(File::lastModified));
        }
        file = allfiles[allfiles.length - 1];
        // Any file type other than .h5 ends the test without a plot or failure report.
        if (file.getName().endsWith(".h5")) {
            final String path = file.getAbsolutePath();
            System.out.println("Load File: " + path);
            MathDspUtils.sleepMillis(3000);
            final Hdf5Loader loader = new Hdf5Loader(path, null);
            signals = loader.getSignals();
        } else {
            signals = null;
            System.out.println("last modified file is no HDF5 file");
            return;
        }
        final Signal[] sampledSignals = signals;
        // Layout is [channel][0] for the block standard deviations and [channel][1][0] for their
        // median.
        final double[][][] stdDevMedian = computeStdDevs(setup, sampledSignals);
        boolean ok = checkLimits(stdDevMedian, sampledSignals);
        for (int i = 0; i < stdDevMedian.length; ++i) {
            // Signal i is paired with channelIds[i], so the loaded signals are taken to follow the
            // order of channelIds.
            resultMedian.addSample(channelIds[i], stdDevMedian[i][1][0]);
            for (int j = 0; j < stdDevMedian[i][0].length; ++j) {
                resultStdDevs.addSample(channelIds[i], stdDevMedian[i][0][j]);
            }
        }
        final PlotWindow plot = MathDspUtils.createPlotterWindow();
        ((Plotter) plot.getPlotters().get(0)).setXAxisLabel("Channel#");
        ((Plotter) plot.getPlotters().get(0)).setYAxisLabel("SD Deviation");
        ((Plotter) plot.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
        final Signal limit = new Signal("Limit");
        // The red line is drawn at 1.5E-6 across 1–64 or 65–128, while checkLimits fails a channel
        // only above 3E-6.
        if (meaIndex == 1) {
            limit.addSample(1, 1.5E-6);
            limit.addSample(64, 1.5E-6);
        } else if (meaIndex == 2) {
            limit.addSample(65, 1.5E-6);
            limit.addSample(128, 1.5E-6);
        }
        plot.updateSignal(0, limit);
        ((Plotter) plot.getPlotters().get(0)).setSignalVisible(limit, true);
        ((Plotter) plot.getPlotters().get(0)).setSignalColor(limit, Color.RED);
        ((Plotter) plot.getPlotters().get(0)).setLineColor(limit, Color.RED);
        // One colour pair covers every channel: lime shades when all passed, gold and orange when
        // any failed.
        if (ok) {
            plot.updateSignalColor(0, resultStdDevs, PlotData.paleLimeColor());
            plot.updateSignalColor(0, resultMedian, PlotData.limeColor());
        } else {
            plot.updateSignalColor(0, resultStdDevs, PlotData.goldColor());
            plot.updateSignalColor(0, resultMedian, PlotData.orangeColor());
        }
        plot.repaint();
        reportFailures();
    }

    /**
     * Builds, for each signal, repeatCount - 1 standard deviations and their median. Example:
     * 10000 S/s and repeatCount 4 give calls with offsets 10000, 20000 and 30000, so block 0 is
     * never used. The median of those three values goes in ret[i][1][0].
     */
    private double[][][] computeStdDevs(MeasurementSetup_Epix setup, Signal[] data) {
        final int numberOfChannels = data.length;
        final int stdDevBlockSize = setup.getFrequency();
        final double[][][] ret = new double[numberOfChannels][2][];
        for (int i = 0; i < numberOfChannels; ++i) {
            ret[i][0] = new double[repeatCount - 1];
            final double[] tmp = data[i].getY();
            // the first block is skipped
            for (int j = 1; j < repeatCount; ++j) {
                ret[i][0][j - 1] = Statistics.stdDev(MathUtil.subArray(tmp, stdDevBlockSize, j * stdDevBlockSize));
            }
            ret[i][1] = new double[]{Statistics.median(ret[i][0])};
        }
        return ret;
    }

    /**
     * A channel fails when its median is above 3E-6 or exactly zero. Each failing signal's name is
     * collected and the signal is shown through the controller. The result is true only if no
     * channel failed.
     */
    private boolean checkLimits(double[][][] stdDevMedianData, Signal[] informationSignals) {
        final double limit = 3E-6;
        boolean ok = true;
        for (int i = 0; i < stdDevMedianData.length; ++i) {
            if ((stdDevMedianData[i][1][0] > limit) || (stdDevMedianData[i][1][0] == 0d)) {
                ok = false;
                failedChannels.add(informationSignals[i].getName());
                owner.dialog.controller.showSignal(informationSignals[i]);
            }
        }
        return ok;
    }

    private void reportFailures() {
        String list = "";
        for (int i = 0; i < failedChannels.size(); ++i) {
            // Every name is followed by ", ", including the last.
            list += failedChannels.get(i) + ", ";
        }
        // This prints even when nothing failed, in which case the second line is empty.
        System.err.println("Failed Channels");
        System.err.println(list);
    }

    /**
     * These fields are written by NoiseTestStartListener and read on this thread after the frame
     * is hidden.
     */
    JFrame frame;
    int sampleRate;
    int repeatCount;
    int totalSamples;
    int meaIndex;
    private Vector<String> failedChannels;
    private String dataDir;
    private MeasurementSetup_Epix setup;
    private HybridAmpTestHost owner;
}
