/*
 * Runs one of several EIS-mode hardware tests on its own thread. run() shows a chooser frame,
 * polls until a button hides it, and then dispatches on the mode that the button stored. Each test
 * builds a frequency-sweep setup and collects repeated spectra, either straight from a streamer or
 * by waiting on the GUI data tree, then arranges them in a [channel][repeat] grid. That grid feeds
 * the analysis helpers, whose signals go to evaluatePass, plotResults and the save methods, which
 * all read the shared mode, frequency, amplitude and threshold fields set by the chooser. Failing
 * channel names collect in a shared vector during plotting.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

/** Thread class, used in EfpTestHost-methods, executing a test running a measurement sequence - at the end,
 * results are plotted and saved to file */
final class EisModeTestThread extends Thread {
    
    /**
     * Chosen test: 0 cancels, 1 runs runTest1, 2 runs runTest2a and 3 runs runTest2b. The save
     * methods also pick their test folder from this value, and any other value adds no test folder
     * level.
     */
    int mode;

    /** Start- and Stop- Frequency for Sweep generation */
    double    startFrequency = 1000.0;
    double    stopFrequency = 25000.0;

    /** Count of frequency points for Sweep generation */
    int    pointCount = 26;
    
    private int       unusedCounter = 0;

    /** Count of repetitions */
    private int            repeatCount = 5;

    private double	   phaseOffset = 0.0; 
    
    /** Amplitudes and pass/fail thresholds */
    double[]		   amplitudes = null;
    /**
     * Index 0 bounds the peak magnitude deviation from the reference, index 1 the peak relative
     * spread across repeats, and index 2 the peak absolute phase value; every chooser button that
     * sets them uses 50.0, 0.2 and 0.01. amplitudes[0] drives tests 1 and 2a, while runTest2b
     * replaces the array with one value per channel.
     */
    double[]	   thresholds = null;

    /** Names of failing channels */
    private Vector<String>	failedChannels = new Vector<String>();

    /** Reference impedances */
    Impedance[] referenceImpedances = null;

    /**
     * Created in run() holding the controller's first save directory; its text at save time is the
     * root of every output folder.
     */
    private JTextField saveDirField = null;

    /**
     * Source of the controller and the hardware, both reached through owner.dialog.
     */
    private TesterDialog.EfpTestHost owner;

    /**
     * Only stores the host and the thread name; nothing is shown or measured until the thread is
     * started and run() executes.
     */
    EisModeTestThread(TesterDialog.EfpTestHost owner, String name) {

        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {

        // The chooser frame. Closing it from the title bar hides it under Swing's default close
        // operation, which also ends the wait loop below with mode unchanged.
        JFrame optionSelect = new JFrame();
        optionSelect.setSize(400, 150);

        JPanel contentPane = new JPanel(new GridBagLayout());

        // make buttons:
        final JButton Test1a_Button = new JButton("EIS Modus Test1 singleFrequency");
        final JButton Test1b_Button = new JButton("EIS Modus Test1 sweep");
        final JButton Test2a_Button = new JButton("EIS Modus Test2a");
        final JButton Test2b_Button = new JButton("EIS Modus Test2b");
        final JButton cancel_Button = new JButton("Cancel");
        // Pre-filled with the first controller save directory; the user can edit it until the
        // results are written.
        saveDirField = new JTextField(owner.dialog.controller.getSaveDirectories()[0]);

        // Add buttons to panel:
        MathDspUtils.addToGridBag(contentPane, new JLabel("Please connect SensorDummy!"), 0, 0, 4, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(contentPane, new JSeparator(SwingConstants.HORIZONTAL), 0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(contentPane, saveDirField, 0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);        
        MathDspUtils.addToGridBag(contentPane, Test1a_Button, 0, 3);
        MathDspUtils.addToGridBag(contentPane, Test1b_Button, 1, 3);
        MathDspUtils.addToGridBag(contentPane, Test2a_Button, 2, 3);
        MathDspUtils.addToGridBag(contentPane, Test2b_Button, 3, 3);
        MathDspUtils.addToGridBag(contentPane, cancel_Button, 1, 4);

        // make frame visible:
        optionSelect.setContentPane(contentPane);
        optionSelect.pack();
        optionSelect.setVisible(true);

        // get the selected option
        Test1a_Button.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {


                // single frequency test at 10kHz against a 10k reference
                mode = 1;

                // One point at 10 kHz replaces the default sweep of 26 points from 1000 to 25000
                // Hz.
                startFrequency = 10000.0;
                stopFrequency = 10000.0;
                pointCount = 1;

                referenceImpedances = new Impedance[]{Impedance.ohmic(10000.0)};
                
                amplitudes = new double[] {20.0};

                thresholds = new double[] {50.0, 0.2, 0.01};
                // Hiding the frame is what the polling loop in run() waits for, so each button
                // does it last, after its fields are set.
                optionSelect.setVisible(false);
            }
        });

        Test1b_Button.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Same reference, amplitude and thresholds as Test1a, but the default 1000 to
                // 25000 Hz sweep with 26 points is kept.
                mode = 1;

                // sweep test against a 10k reference
                
                referenceImpedances = new Impedance[]{Impedance.ohmic(10000.0)};
                
                amplitudes = new double[] {20.0};
                
                thresholds = new double[] {50.0, 0.2, 0.01};                
                optionSelect.setVisible(false);
            }
        });

        Test2a_Button.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                mode = 2;

                referenceImpedances = new Impedance[] {Impedance.ohmic (10000.0)};
                
                amplitudes = new double[] {20.0};
                
                thresholds = new double[] {50.0, 0.2, 0.01};
                optionSelect.setVisible(false);
            }
        });

        Test2b_Button.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // No reference or amplitude is set here; runTest2b supplies per-channel values
                // itself.
                mode = 3;
                thresholds = new double[] {50.0, 0.2, 0.01};
                optionSelect.setVisible(false);
            }
        });

        cancel_Button.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Mode 0 makes run() return without measuring anything.
                mode = 0;
                optionSelect.setVisible(false);
            }
        });

        // wait until interaction is finished:
        while(optionSelect.isVisible()) {
            // This worker thread polls every 100 ms instead of blocking, because the buttons run
            // their listeners on the Swing event thread and only change fields.
            MathDspUtils.sleepMillis(100);
        }

        // A mode outside 0 to 3 falls through the switch and simply ends the thread.
        switch (mode) {
        case 0:
            return;

        case 1:
            runTest1();
            return;

        case 2:
            runTest2a();
            return;

        case 3:
            runTest2b();
            return;
        }


    }
    
    /*************************** receiving channelData ***************/

    private FrequencySpectrum[][] receiveSpectra(MeasurementSetup_FrequencySweep setup, final int channelCount, final int repeatCount) {

        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Start");

        // Collects raw spectrum arrays from a PhenoCorStreamer until it reports finished, asking
        // it to stop once repeatCount*channelCount arrays have arrived, and then regroups them as
        // [repeat][channel].
        Vector<FrequencySpectrum[]> specs = new Vector<FrequencySpectrum[]>();

        // The hardware is configured with the setup before the streamer is created and started on
        // it.
        owner.dialog.hardware.configure(setup);

        PhenoCorStreamer streamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, setup);
        streamer.start();
        // Polled every 2 ms. Arrays that arrive between the stop request and the finished state
        // are still added to the list.
        while (!streamer.isFinished()) {
            // Only the first entry of the streamer's spectra is read each pass, and null results
            // are skipped.
            FrequencySpectrum[] tmp = streamer.getSpectra()[0];
            if (tmp != null) {
                specs.add(tmp);
            }
            if (specs.size() >= repeatCount*channelCount) {
                streamer.requestStop();
            }
            MathDspUtils.sleepMillis(2);
        }

        FrequencySpectrum[][] specs_sorted = new FrequencySpectrum[repeatCount][channelCount];

        int repeatCounter = 0;
        int channelIndex = 0;

        for (FrequencySpectrum[] s : specs) {
            // Only the first spectrum of each array is kept, placed as if arrivals cycle through
            // the channels in order. Example with channelCount 3: the seventh array lands in
            // [2][0] after two full wraps.
            specs_sorted[repeatCounter][channelIndex++] = s[0];
            // channelIndex never exceeds channelCount here, so the modulo works as an equality
            // test that moves on to the next repeat.
            if ((channelIndex % channelCount) == 0) {
                channelIndex = 0;
                repeatCounter++;
            }
        }

        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Stop");

        return specs_sorted;
    }

    /** Executes a sweep with a given setup by starting the measurement in the GUI and waits until the
     * expected number of spectra has arrived in the data tree.
     * Use receiveSpectra() for new development.
     *
     * @param setups The setups for the single sweep.
     * @param rootNode The root of the tree.
     * @param repeatCounter The amount of sweeps to do.
     */
    @Deprecated
    private void waitForSweep(Object[] setups, DefaultMutableTreeNode rootNode, int repeatCounter) {
        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Start");
        final int 		  channelCount;
        channelCount = ((MeasurementSetup_FrequencySweep) setups[0]).getChannelIndices().length;
        // The sweep counts as done only once the root has more children than this count and its
        // last child holds the expected number of spectra.
        final int         initialChildCount = rootNode.getChildCount();
        int 		  initialUnsorted;
        // An empty root or an empty last child means nothing is carried over. Otherwise the last
        // child's current children are counted and added to the target. Example: 4 existing
        // children, 1 channel and 5 repeats give a target of 9.
        if ( (rootNode.getChildCount() == 0) || ((DefaultMutableTreeNode) rootNode.getChildAt(rootNode.getChildCount() -1)).getChildCount() == 0 ) {
            initialUnsorted = 0;
        }
        else {
            DefaultMutableTreeNode lastSaved = (DefaultMutableTreeNode) rootNode.getChildAt(rootNode.getChildCount() -1);
            initialUnsorted = lastSaved.getChildCount();
        }
        // The setup is registered with the device view's data tree, and the code pauses for a
        // second before the sweep is started.
        owner.dialog.controller.getMainWindow().getDeviceView().getData().addSetup(setups[0]);
        MathDspUtils.sleepMillis(1000);

        ((MeasurementPanel) owner.dialog.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(true);
        // The panel's toggle button is selected just before startSweep with these setups, and a
        // short pause follows before polling begins.
        owner.dialog.controller.startSweep(setups);
        MathDspUtils.sleepMillis(100);

        // busy-wait until a new tree node holds all expected spectra
        while (rootNode.getChildCount() == initialChildCount || ((DefaultMutableTreeNode) rootNode.getChildAt(rootNode.getChildCount() -1)).getChildCount() != initialUnsorted + channelCount*repeatCounter) {
            ((MeasurementPanel) owner.dialog.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
        }
        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Stop");
    }

    /*************************** DataAnalysis ************************/

    /** Computes the difference between expected (ideal) and the measured result */
    private static Signal[] computeAbsRelDiff(FrequencySpectrum spec, Impedance zRef) {

        Signal[] ret;

        // The reference impedance is evaluated at exactly the measured frequencies, so the ideal
        // and measured magnitude arrays line up point by point.
        FrequencySpectrum idealSpec = new FrequencySpectrum(zRef, spec.getFrequencies());

        double[] idealAbs = idealSpec.getAbsoluteValues();

        double[] measuredAbs = spec.getAbsoluteValues();

        // Statistics.relativeDifference compares the measured magnitudes with the ideal ones;
        // evaluatePass checks its peak against thresholds[0], and the plot labels it as percent.
        double[] absRelDiffAbs = Statistics.relativeDifference(measuredAbs, idealAbs);
        // The signal keeps the spectrum's name; the tests rename it afterwards with the repeat
        // index.
        Signal sigAbsRelDiffAbs = new Signal(spec.getFrequencies(), absRelDiffAbs, spec.getName());

        ret = new Signal[] {sigAbsRelDiffAbs}; // conventionally, the result is delivered as array with one single Signal

        return ret;
    }

    /** This method computes relative standard deviation based on spectra for every channel*/
    private static Signal[] computeRelStdDev(FrequencySpectrum[][] specs) {

        // specs is indexed [channel][repeat], so its length is the channel count and specs[i]
        // holds all repeats of one channel.
        int channelCount = specs.length;

        Signal[] ret = new Signal[channelCount];

        for (int i = 0; i < channelCount; i++) {
            // FrequencySpectrum.variationPercent combines all repeats of the channel. Its
            // magnitudes become the Y values, paired with the first repeat's frequencies and name.
            ret[i] = new Signal(specs[i][0].getFrequencies(), FrequencySpectrum.variationPercent(specs[i]).getAbsoluteValues(), specs[i][0].getName());
        }

        return ret;
    }

    /** This method computes standard deviation of the phase for every channel */
    private static Signal[] computeStdDevPhase(FrequencySpectrum[][] specs) {

        int channelCount = specs.length;

        Signal[] ret = new Signal[channelCount];

        for (int i = 0; i < channelCount; i++) {
            // Y values are the phases of the mean spectrum over the channel's repeats, paired with
            // the first repeat's frequencies and name.
            ret[i] = new Signal(specs[i][0].getFrequencies(),FrequencySpectrum.computeMeanSpectrum(specs[i]).getPhases(), specs[i][0].getName());
        }

        return ret;
    }

    /******************************* check pass/fail ****************************/

    private static boolean[][] evaluatePass(Signal[][][] absRelDiff, Signal[] relStdDev, Signal[] stdDevPhase, double[] thresholds) {

        // absRelDiff is indexed [channel][repeat][signal]; the repeat count is read from channel 0
        // and used for every channel.
        int channelCount = absRelDiff.length;
        int repeatCount = absRelDiff[0].length;

        // Row 0 holds the magnitude-deviation verdict, row 1 the spread verdict and row 2 the
        // phase verdict, with one column per channel.
        boolean[][] ret = new boolean[3][channelCount];

        for (int i = 0; i < channelCount; i++) {
            for (int k = 0; k < repeatCount; k++) {
                if (MathUtil.max(absRelDiff[i][k][0].getY()) > thresholds[0]) {
                    ret[0][i] = false;
                }
                else {
                    // A pass on the first repeat sets the verdict to true, and later passes only
                    // keep the current value, so a single failing repeat fails the channel.
                    // Example: pass, fail, pass ends as false.
                    ret[0][i] = (k == 0) || ret[0][i];
                }
            }
            if (MathUtil.max(relStdDev[i].getY()) > thresholds[1]) {
                ret[1][i] = false;
            }
            else {
                ret[1][i] = true;
            }
            // Absolute values are compared, so a large negative phase fails as well as a large
            // positive one.
            if (MathUtil.max(MathUtil.abs(stdDevPhase[i].getY())) > thresholds[2]) {
                ret[2][i] = false;
            }
            else {
                ret[2][i] = true;
            }

        }

        return ret;
    }

    /******************************* Save data **********************************/

    private void saveSpectra(JTextField saveDirField, FrequencySpectrum[][] specs) {

        final int channelCount = specs.length;

        // The path is built as save dir / EIS_Mode_Test1, Test2a or Test2b / rawData / timestamp
        // /, with the test folder chosen by mode.
        String saveDir = saveDirField.getText() + File.separator;
        final String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());

        switch (mode) {
        case 1:
            saveDir = saveDir + "EIS_Mode_Test1" + File.separator + "rawData" + File.separator;
            break;

        case 2:
            saveDir = saveDir + "EIS_Mode_Test2a" + File.separator + "rawData" + File.separator;
            break;

        case 3:
            saveDir = saveDir + "EIS_Mode_Test2b" + File.separator + "rawData" + File.separator;
            break;
        }

        saveDir = saveDir + timestamp + File.separator;

        // mkdirs creates all missing parent folders in one call.
        new File(saveDir).mkdirs();

        for (int i = 0; i < channelCount; i++) {
            // Writes one .spec file per channel, named after that channel's first repeat and
            // holding all of its repeats.
            FrequencySpectrum.writeSpectra(saveDir + specs[i][0].getName() + ".spec", specs[i]);
        }
    }

    /**
     * Writes each signal to save dir / test folder / signalType / timestamp / name.sig. Each call
     * computes its own timestamp, so the per-channel calls in the tests choose their folders
     * independently.
     */
    private void saveSignals(JTextField saveDirField, String signalType, Signal[] sigs) {

        final int channelCount = sigs.length;

        String saveDir = saveDirField.getText() + File.separator;
        final String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());

        switch (mode) {
        case 1:
            saveDir = saveDir + "EIS_Mode_Test1" + File.separator + signalType + File.separator;
            break;

        case 2:
            saveDir = saveDir + "EIS_Mode_Test2a" + File.separator + signalType + File.separator;
            break;

        case 3:
            saveDir = saveDir + "EIS_Mode_Test2b" + File.separator + signalType + File.separator;
            break;
        }

        saveDir = saveDir + timestamp + File.separator;

        new File(saveDir).mkdirs();

        for (int i = 0; i < channelCount; i++) {
            sigs[i].saveToFile(saveDir + sigs[i].getName() + ".sig");
        }
    }

    /******************************* plot ***************************************/

    private void plotResults(Signal[][][] absRelDiff, Signal[] relStdDev, Signal[] stdDevPhase, boolean[][] pass) {

        final int channelCount = absRelDiff.length;
        final int repeat = absRelDiff[0].length;

        // Each limit is a two-point line at the threshold height spanning startFrequency to
        // stopFrequency, so it covers the whole sweep. In the single 10 kHz test both points share
        // one frequency.
        final Signal limitAbsRelDiff = new Signal("Limit");
        limitAbsRelDiff.addSample(startFrequency, thresholds[0]);
        limitAbsRelDiff.addSample(stopFrequency, thresholds[0]);

        final Signal limitStdDevAbs = new Signal("Limit");
        limitStdDevAbs.addSample(startFrequency, thresholds[1]);
        limitStdDevAbs.addSample(stopFrequency, thresholds[1]);

        final Signal limitStdDevPhase = new Signal("Limit");
        limitStdDevPhase.addSample(startFrequency, thresholds[2]);
        limitStdDevPhase.addSample(stopFrequency, thresholds[2]);

        int sigIndexAbs = 0;

        // pwDiff uses plotter 0 without adding one, while pwDev below adds a second plotter for
        // the phase curves. Both use log-log axes.
        PlotWindow pwDiff = new PlotWindow();
        pwDiff.setTitle("absRelDiff in Impedance");
        pwDiff.getPlotters().get(0).setXAxisLabel("f[Hz]");
        pwDiff.getPlotters().get(0).setYAxisLabel("|Z_meas|/Z_ref [%]");
        pwDiff.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
        pwDiff.updateSignal(0, limitAbsRelDiff);
        pwDiff.getPlotters().get(0).setSignalVisible(limitAbsRelDiff, true);
        ((Plotter) pwDiff.getPlotters().get(0)).setSignalColor(limitAbsRelDiff, java.awt.Color.RED);
        ((Plotter) pwDiff.getPlotters().get(0)).setLineColor(limitAbsRelDiff, java.awt.Color.RED);

        PlotWindow pwDev = new PlotWindow();
        pwDev.setTitle("Deviations in Impedance");
        // The added plotter is index 1 and carries the phase limit and the phase curves.
        pwDev.addEmptyPlotter();
        pwDev.getPlotters().get(0).setXAxisLabel("f[Hz]");
        pwDev.getPlotters().get(0).setYAxisLabel("relStdDev(Z) [%]");
        pwDev.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
        pwDev.getPlotters().get(1).setXAxisLabel("f[Hz]");
        pwDev.getPlotters().get(1).setYAxisLabel("stdDev(\u03C6) [\u00B0]");
        pwDev.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
        pwDev.updateSignal(0, limitStdDevAbs);
        pwDev.getPlotters().get(0).setSignalVisible(limitStdDevAbs, true);
        ((Plotter) pwDev.getPlotters().get(0)).setSignalColor(limitStdDevAbs, java.awt.Color.RED);
        ((Plotter) pwDev.getPlotters().get(0)).setLineColor(limitStdDevAbs, java.awt.Color.RED);
        pwDev.updateSignal(1, limitStdDevPhase);
        pwDev.getPlotters().get(1).setSignalVisible(limitStdDevPhase, true);
        ((Plotter) pwDev.getPlotters().get(1)).setSignalColor(limitStdDevPhase, java.awt.Color.RED);
        ((Plotter) pwDev.getPlotters().get(1)).setLineColor(limitStdDevPhase, java.awt.Color.RED);

        // Curves are colored orange for a failing verdict and lime for a passing one.
        for (int i = 0; i < channelCount; i++) {
            for (int k = 0; k < repeat; k++) {
                if (!pass[0][i]) {
                    pwDiff.updateSignalColor(0, absRelDiff[i][k][0], PlotData.orangeColor());
                    String tmp;
                    // The failing channel's name is taken as the fourth "_"-separated part of the
                    // signal name, and each name is added only once.
                    if (!failedChannels.contains(tmp = absRelDiff[i][k][0].getName().split("_")[3])) {
                        // Example: the test-1 diff name 000048_EIS_1_V05_3 splits into five parts,
                        // and part 3 is V05.
                        failedChannels.add(tmp);
                    }
                }
                else {
                    pwDiff.updateSignalColor(0, absRelDiff[i][k][0], PlotData.limeColor());
                }
                // sigIndexAbs advances once per channel and repeat, in the same order the diff
                // curves are added.
                pwDiff.getPlotters().get(0).setSignalVisible(sigIndexAbs++, true);
            }
            if (!pass[1][i]) {
                pwDev.updateSignalColor(0, relStdDev[i], PlotData.orangeColor());
            }
            else {
                pwDev.updateSignalColor(0, relStdDev[i], PlotData.limeColor());
            }
            if (!pass[2][i]) {
                pwDev.updateSignalColor(1, stdDevPhase[i], PlotData.orangeColor());
            }
            else {
                pwDev.updateSignalColor(1, stdDevPhase[i], PlotData.limeColor());
            }
            // Each pwDev plotter gets one curve per channel, so index i makes channel i visible on
            // both.
            pwDev.getPlotters().get(0).setSignalVisible(i, true);
            pwDev.getPlotters().get(1).setSignalVisible(i, true);
        }

        // Both windows open only after every curve has been colored.
        pwDiff.showWindow();
        pwDev.showWindow();
    }

    /******************************* EIS Mode Test Procedure **********************************/

    private void runTest1() {

        // Slot picker with a Select all box and one box per slot, shown in an OK/Cancel dialog;
        // any answer but OK ends the test.
        JPanel panel = new JPanel( new GridBagLayout());

        JCheckBox[] slotBox = new JCheckBox[16];

        JCheckBox selectAll = new JCheckBox("Select all");
        MathDspUtils.addToGridBag(panel, selectAll, 0, 0);
        MathDspUtils.addToGridBag(panel, new JSeparator(SwingConstants.VERTICAL), 1, 0);

        for (int i = 0; i < 16; i++) {
            slotBox[i] = new JCheckBox("Slot" + (i + 1));
            MathDspUtils.addToGridBag(panel, slotBox[i], i + 2, 0);
        }
        int choice = JOptionPane.showConfirmDialog(null, panel, "Check channel Z", JOptionPane.OK_CANCEL_OPTION);

        if (choice != JOptionPane.OK_OPTION) {
            return;
        }

        // Channel names are grouped 32 per slot: slot i owns indices i*32 to i*32+31, which is
        // what (i << 5) + j computes. Example: Slot3 (i = 2) maps to indices 64 through 95. This
        // indexing needs at least 512 names.
        String[][] slotChannels = new String[16][32];
        String[] channelNames = owner.dialog.hardware.getChannelNames();

        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 32; j++) {
                slotChannels[i][j] = channelNames[(i << 5) + j];
            }
        }

        ArrayList selectedChannel = new ArrayList();

        // Select all takes precedence over the individual slot boxes and adds every channel name
        // in hardware order.
        if (selectAll.isSelected()) {
            for (String ch : channelNames) {
                selectedChannel.add(ch);
            }
        }
        else {
            for (int i = 0; i < slotChannels.length; i++) {
                if (slotBox[i].isSelected()) {
                    for (String ch : slotChannels[i]) {
                        selectedChannel.add(ch);
                    }
                }
            }
        }

        // Only property 0 is set to 4 for this test; tests 2a and 2b set other entries.
        int[] multiplexingProps = new int[16];

        for (int i = 0; i < 16; i++) {
            multiplexingProps[i] = (i == 0) ? 4: 0;
        }

        MeasurementSetup_FrequencySweep setup = new MeasurementSetup_FrequencySweep();
        setup.setDevice(owner.dialog.controller.getConnection().getHandler());
        setup.setName("EIS_Modus_1");
        setup.setChannelsByName(selectedChannel);
        setup.setProperties(multiplexingProps);

        // The single block sweeps from startFrequency to stopFrequency in pointCount points at
        // amplitudes[0].
        setup.addBlock(startFrequency, stopFrequency, pointCount, 0,0.0, amplitudes[0], 0, 0.0, 0.0, 0.0, 0.0);

        int channelCount = selectedChannel.size();

        // All local result arrays are indexed [channel][repeat].
        FrequencySpectrum[][] specs = new FrequencySpectrum[channelCount][repeatCount];
        Signal[][][] diffSigs = new Signal[channelCount][repeatCount][];
        Signal[][] absRelDiffSigs = new Signal[channelCount][repeatCount];
        Signal[] relStdDevSigs = new Signal[channelCount];
        Signal[] stdDevSigs = new Signal[channelCount];

        // Blocks until the streamer finishes; the result comes back indexed [repeat][channel].
        FrequencySpectrum[][] receivedSpecs = receiveSpectra(setup, channelCount, repeatCount);

        // The device view's progress bar shows Analyzing while the comparison and plots are built.
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(true);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setString("Analyzing...");
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(true);

        // name the spectra: zero-padded running number, test and channel name
        for (int i = 0; i < channelCount; i++) {
            for (int j = 0; j < repeatCount; j++) {

                // The running number counts channels fastest: repeat j of channel i gets i +
                // channelCount*j + 1, padded to six digits. Example: with 15 channels, i = 2 and j
                // = 3 give 48, written as 000048.
                String specNumberString = Integer.toString(i+channelCount*j+1);

                if ((i+channelCount*j+1) < 10) {
                    specNumberString = "00000" + specNumberString;
                }
                else if ((i+channelCount*j+1) < 100) {
                    specNumberString = "0000" + specNumberString;
                }
                else if ((i+channelCount*j+1) < 1000) {
                    specNumberString = "000" + specNumberString;
                }
                else if ((i+channelCount*j+1) < 10000) {
                    specNumberString = "00" +specNumberString;
                }
                else if ((i+channelCount*j+1) < 100000) {
                    specNumberString = "0" +specNumberString;
                }

                // Transposes the streamer's [repeat][channel] grid into [channel][repeat]. The
                // name is set on the received spectrum object itself, because both arrays hold the
                // same reference.
                specs[i][j] = receivedSpecs[j][i];
                specs[i][j].setName(specNumberString + "_EIS_1_" + selectedChannel.get(i));
            }
        }

        for (int i = 0; i < channelCount; i++) {
            for (int repeat = 0; repeat < repeatCount; repeat++) {
                // Every channel is compared with the same first reference impedance, and the diff
                // signal's name adds the repeat index.
                diffSigs[i][repeat]    = computeAbsRelDiff(specs[i][repeat], referenceImpedances[0]);
                diffSigs[i][repeat][0].setName(specs[i][repeat].getName() + "_" + repeat);
                absRelDiffSigs[i][repeat] = diffSigs[i][repeat][0];
            }
        }

        relStdDevSigs = computeRelStdDev(specs);
        stdDevSigs = computeStdDevPhase(specs);

        // plotResults also fills failedChannels from the magnitude verdicts, and the slot report
        // below reads that list.
        boolean[][] pass = evaluatePass(diffSigs, relStdDevSigs, stdDevSigs, thresholds);
        plotResults(diffSigs, relStdDevSigs, stdDevSigs, pass);

        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(false);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(false);

        // Files are written only after the plot windows are open.
        saveSpectra(saveDirField, specs);
        // One call per channel writes that channel's repeat signals.
        for (int i = 0; i < channelCount; i++) {
            saveSignals(saveDirField, "absRelDiff_Z", absRelDiffSigs[i]);
        }
        saveSignals(saveDirField, "relStdDev_Z", relStdDevSigs);
        saveSignals(saveDirField, "stdDev_Phi", stdDevSigs);

        // A report line is printed only for ticked slot boxes. It lists the failed names found
        // among that slot's 32 channels.
        for (int i = 0; i < slotChannels.length; i++) {
            if (slotBox[i].isSelected()) {
                String slFail = slotBox[i].getText() + " failed: ";

                for (String failedCh : failedChannels) {
                    for (int j = 0; j < slotChannels[i].length; j++) {
                        if (slotChannels[i][j].equals(failedCh)) {
                            slFail = (slFail + failedCh) + ", ";
                            break;
                        }
                    }
                }
                System.out.println(slFail);
                System.out.println("......");
            }
        }

        // Clearing the list keeps failing names from this run out of any later report from the
        // same instance.
        failedChannels.clear();
    }

    private void runTest2a() {

        // Fixed list of 15 channels, compared below against referenceImpedances[0], which the
        // Test2a button sets to ohmic 10000.0.
        final String channels_10k[] = new String[] {"V05", "S05", "P08", "V06", "Q06", "P07", "P01", "Q07", "W11", "T10", "V08", "P02", "R01", "U10", "W08"};

        java.util.ArrayList selectedChannel = new java.util.ArrayList();

        for (String ch : channels_10k) {
            selectedChannel.add(ch);
        }

        // Here property 0 stays 0 and properties 1 through 15 are set to 4, the reverse of test
        // 1's pattern.
        int[] multiplexingProps = new int[16];

        for (int i = 0; i < 16; i++) {
            multiplexingProps[i] = (i != 0) ? 4: 0;
        }

        MeasurementSetup_FrequencySweep setup = new MeasurementSetup_FrequencySweep();
        setup.setDevice(owner.dialog.controller.getConnection().getHandler());
        setup.setName("EIS_Modus_2a");
        setup.setChannelsByName(selectedChannel);
        setup.setProperties(multiplexingProps);

        setup.addBlock(startFrequency, stopFrequency, pointCount, 0,0.0, amplitudes[0], 0, 0.0, 0.0, 0.0, 0.0);

        int channelCount = selectedChannel.size();

        FrequencySpectrum[][] specs = new FrequencySpectrum[channelCount][repeatCount];
        Signal[][][] diffSigs = new Signal[channelCount][repeatCount][];
        Signal[][] absRelDiffSigs = new Signal[channelCount][repeatCount];
        Signal[] relStdDevSigs = new Signal[channelCount];
        Signal[] stdDevSigs = new Signal[channelCount];

        // Same streamer path as runTest1; the result is indexed [repeat][channel].
        FrequencySpectrum[][] receivedSpecs = receiveSpectra(setup, channelCount, repeatCount);

        // name the spectra: zero-padded running number, test and channel name
        for (int i = 0; i < channelCount; i++) {
            for (int j = 0; j < repeatCount; j++) {

                String specNumberString = Integer.toString(i+channelCount*j+1);

                if ((i+channelCount*j+1) < 10)
                    specNumberString = "00000" + specNumberString;
                else if ((i+channelCount*j+1) < 100)
                    specNumberString = "0000" + specNumberString;
                else if ((i+channelCount*j+1) < 1000)
                    specNumberString = "000" + specNumberString;
                else if ((i+channelCount*j+1) < 10000)
                    specNumberString = "00" +specNumberString;
                else if ((i+channelCount*j+1) < 100000)
                    specNumberString = "0" +specNumberString;

                // Same transpose and numbering as in runTest1. The names have no separator before
                // the channel, for example 000001_EIS_Modus_2aV05.
                specs[i][j] = receivedSpecs[j][i];
                specs[i][j].setName(specNumberString + "_EIS_Modus_2a" + selectedChannel.get(i));
            }
        }

        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(true);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setString("Analyzing...");
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(true);

        for (int i = 0; i < channelCount; i++) {
            for (int repeat = 0; repeat < repeatCount; repeat++) {
                diffSigs[i][repeat]    = computeAbsRelDiff(specs[i][repeat], referenceImpedances[0]);
                diffSigs[i][repeat][0].setName(specs[i][repeat].getName() + "_" + repeat);
                absRelDiffSigs[i][repeat] = diffSigs[i][repeat][0];
            }
        }

        relStdDevSigs = computeRelStdDev(specs);
        stdDevSigs = computeStdDevPhase(specs);

        boolean[][] pass = evaluatePass(diffSigs, relStdDevSigs, stdDevSigs, thresholds);
        plotResults(diffSigs, relStdDevSigs, stdDevSigs, pass);

        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(false);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(false);

        saveSpectra(saveDirField, specs);
        for (int i = 0; i < channelCount; i++) {
            saveSignals(saveDirField, "absRelDiff_Z", absRelDiffSigs[i]);
        }
        saveSignals(saveDirField, "relStdDev_Z", relStdDevSigs);
        saveSignals(saveDirField, "stdDev_Phi", stdDevSigs);
    }

    private void runTest2b() {

        // Six channels, each measured in its own sweep with its own reference impedance and
        // amplitude, matched by index.
        final String channels_special[] = new String[] {"S10", "U08", "V11", "S06", "W12", "V12"};

        final int channelCount = channels_special.length;

        Signal[][][] diffSigs = new Signal[channelCount][repeatCount][];
        Signal[][] absRelDiffSigs = new Signal[channelCount][repeatCount];
        Signal[] relStdDevSigs = new Signal[channelCount];
        Signal[] stdDevSigs = new Signal[channelCount];

        FrequencySpectrum[][] specs = new FrequencySpectrum[channelCount][repeatCount];

        ArrayList selectedChannel = new ArrayList();

        Impedance[] zRef = new Impedance[channelCount];

        // Reference per index: parallel RC networks, two of them with a series capacitor, and two
        // pure resistors; zRef[i] is later compared with channel i.
        zRef[0] = Impedance.rcParallel(2000000.0, 3.3e-11);
        zRef[1] = Impedance.rcParallel(100000.0, 4.7e-11);
        zRef[1].series(Impedance.capacitor(3.0e-10));
        zRef[2] = Impedance.rcParallel(100000.0, 3.3e-11);
        zRef[3] = Impedance.rcParallel(4020.0, 4.7e-11);
        zRef[3].series(Impedance.capacitor(1.0e-09));
        zRef[4] = Impedance.ohmic(2000000.0);
        zRef[5] = Impedance.ohmic(100000.0);

        // individual amplitudes per channel
        amplitudes = new double[] {100.0, 20.0, 20.0, 10.0, 100.0, 20.0};

        for (int i = 0; i < channelCount; i++) {
            selectedChannel.add(channels_special[i]);

            int[] multiplexingProps = new int[16];

            for (int j = 0; j < 16; j++) {
                // Only property 1 is set to 4 for these sweeps.
                multiplexingProps[j] = (j == 1) ? 4: 0;
            }

            MeasurementSetup_FrequencySweep setup = new MeasurementSetup_FrequencySweep();
            setup.setDevice(owner.dialog.controller.getConnection().getHandler());
            setup.setName("EIS_Modus_2b");
            // selectedChannel holds only the current channel, because it is cleared at the end of
            // every pass.
            setup.setChannelsByName(selectedChannel);
            setup.setProperties(multiplexingProps);

            // amplitudes[i] gives each channel its own drive level from the array set above.
            setup.addBlock(startFrequency, stopFrequency, pointCount, 0,0.0, amplitudes[i], 0, 0.0, 0.0, 0.0, 0.0);

            Object[] setups = new Object[1];
            setups[0] = setup;

            DataTree dataTree = owner.dialog.controller.getMainWindow().getDeviceView().getData();
            DefaultMutableTreeNode rootNode = dataTree.rootNode;
            DefaultMutableTreeNode lastSaved = null;

            if ( (rootNode.getChildCount() != 0) && (lastSaved = (DefaultMutableTreeNode) rootNode.getChildAt(rootNode.getChildCount() -1)).getChildCount() != 0 ) {
                lastSaved.getChildCount();
            }

            // Uses the GUI data tree instead of receiveSpectra and blocks until the newest tree
            // node holds the expected spectra.
            waitForSweep(setups, rootNode, repeatCount);

            // The newest root child is the node that this sweep filled.
            lastSaved = (DefaultMutableTreeNode) rootNode.getChildAt(rootNode.getChildCount() -1);

            // Example: if that node has 12 children and repeatCount is 5, children 7 through 11
            // become repeats 0 through 4.
            for (int k = 0; k < repeatCount; k++) {

                // the sweep's repeats are the last children of the node it filled
                specs[i][k] = (FrequencySpectrum) ((DefaultMutableTreeNode) lastSaved.getChildAt(lastSaved.getChildCount() - repeatCount + k)).getUserObject();
                // Every repeat gets the same name, the test prefix plus the channel; the diff
                // signals below add the repeat index to tell them apart.
                specs[i][k].setName("EIS_Modus_2b" + selectedChannel.get(0));
            }

            selectedChannel.clear();
        }

        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(true);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setString("Analyzing...");
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(true);

        for (int i = 0; i < channelCount; i++) {
            for (int repeat = 0; repeat < repeatCount; repeat++) {
                // Unlike tests 1 and 2a, each channel is compared with its own zRef entry instead
                // of referenceImpedances[0].
                diffSigs[i][repeat]    = computeAbsRelDiff(specs[i][repeat], zRef[i]);
                diffSigs[i][repeat][0].setName(specs[i][repeat].getName() + "_" + repeat);
                absRelDiffSigs[i][repeat] = diffSigs[i][repeat][0];
            }
        }

        relStdDevSigs = computeRelStdDev(specs);
        stdDevSigs = computeStdDevPhase(specs);

        // The same thresholds as in the other tests apply to all six channels.
        boolean[][] pass = evaluatePass(diffSigs, relStdDevSigs, stdDevSigs, thresholds);
        plotResults(diffSigs, relStdDevSigs, stdDevSigs, pass);

        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(false);
        owner.dialog.controller.getMainWindow().getDeviceView().getProgressBar().setStringPainted(false);

        saveSpectra(saveDirField, specs);
        for (int i = 0; i < channelCount; i++) {
            saveSignals(saveDirField, "absRelDiff_Z", absRelDiffSigs[i]);
        }
        saveSignals(saveDirField, "relStdDev_Z", relStdDevSigs);
        saveSignals(saveDirField, "stdDev_Phi", stdDevSigs);
    }

}
