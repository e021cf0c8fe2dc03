package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.Plotter.CoordinateSystem;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Dialog through which to calibrate a device.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {

    /**
     * Calibration test type identifiers.
     */
    enum TestType {

        /**
         * Read the device ID
         */
        DEVICE_ID,
        /**
         * Get MAC Adress
         */
        MAC_ADRESS,
        /**
         * Log or LinLog?
         */
        LOG_LUT,
        /**
         * RE input bias
         */
        RE_INPUT_BIAS,
        /**
         * GainStage voltage tests
         */
        VOLTAGE_GAINSTAGE_TEST,
        /**
         * Control amplifier BW test
         */
        CTRLAMP_BW_TEST,
        /**
         * Control amplifier integrator test
         */
        CTRLAMP_INTEGRATOR_TEST,
        /**
         * Compliance test
         */
        COMPLIANCE_TEST,
        /**
         * TIA CapLoad calibration
         */
        TIA_CAPLOAD_CH1,
        /**
         * TIA CapLoad calibration
         */
        TIA_CAPLOAD_CH2,
        /**
         * DC test
         */
        DC_TEST,
        /**
         * DC test
         */
        DC_TEST_CH2,
        /**
         * Amplitude test
         */
        AMPLITUDE_TEST,
        /**
         * TIA BW test
         */
        TIA_BW_TEST,
        /**
         * Pulse test
         */
        PULSE_TEST,
        /**
         * W2 bias test
         */
        W2_BIAS_TEST,
        /**
         * NTC test
         */
        NTC_TEST,
        /**
         * Frontend relais test
         */
        FRONTEND_RELAIS_TEST

    }
    /**
     * Loads, saves and plots measurement data.
     */
    DataStore dataStore = new DataStore();
    private ConfigState configState = new ConfigState();
    /**
     * Device to measure with.
     */
    PGStatDevice measurementDevice;
    private JButton actionButton;
    ProgressDialog controller;

    /**
     * Evaluates the measurements of the calibration tests.
     */
    final class ResultEvaluator {
        
        /**
         * Evaluates a series of DC measurements that have been performed in the
         * process of DAC calibration.
         *
         * @param measurementDevice Device that receives the compensation values.
         * @param rootSavePath     Path to the folder where the data is located.
         * @param setValue         The values to which the DAC was set in this
         *                         step (same for both electrodes).
         * @param dac              Distinguish between HRDAC (1), HSDAC (2) and
         *                         W2Bias (3).
         * @param threshold        Relative tolerance [%] and abs tolerance [V]
         *                         allowed for voltage error
         * @return whether the compensation values were sent to the device
         */
        private boolean runDacGainOffsetTest(PGStatDevice measurementDevice,
                final String rootSavePath, double[] setValue, final int dac, final double[] threshold,
                boolean manual) {

            // Each Vector holds one value so the anonymous evaluation thread can write a result
            // that this method reads after join(); locals captured by the thread must be
            // effectively final, so the slot is mutated instead of the variable.
            final Vector<Double> bestGain = new Vector<Double>();
            // Neutral defaults: if the thread returns early (setup extraction fails), gain 1.0 and
            // offset 0.0 remain and nothing is sent to the device.
            bestGain.add(1.0);
            final Vector<Double> offset = new Vector<Double>();
            offset.add(0.0);
            final Vector<Boolean> compensated = new Vector<Boolean>();
            compensated.add(false);
            final Vector<Boolean> saveCompensationData = new Vector<Boolean>();
            // Starts true and is only cleared when a point exceeds its limit, so an early return
            // inside the thread still reports "met specs" as true while compensated stays false.
            saveCompensationData.add(true);

            // run the evaluation in a separate thread and wait for it
            Thread auswertung = new Thread("Auswertung") {
                @Override

                public final void run() {
                    String dataPanel1 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    /**
                     * Fields to hold data
                     */
                    Matrix m = null;
                    PgStatSetup setup = null;
                    double[] measuredVoltage = new double[setValue.length];
                    double[] limit = new double[setValue.length];
                    double[] ds = null;
                    double[] bestAbsDiff = null;
                    Signal[] absRelDiffSignal = null, diffSignal = null;
                    Signal[] sGain = null;

                    String label = "";
                    int neglectEdge = 0;

                    /**
                     * Build data and file labels
                     */
                    if (dac == 1) {
                        label = "HRDAC";
                        // The first and last two set points are excluded from both the gain fit
                        // and the limit check for HRDAC and HSDAC; W2Bias keeps neglectEdge at 0
                        // and checks every point.
                        neglectEdge = 2;
                    } else if (dac == 2) {
                        label = "HSDAC";
                        neglectEdge = 2;
                    } else if (dac == 3) {
                        label = "W2Bias";
                    }

                    /**
                     * Calculate the limits for further evaluation.
                     * Percent of setPoint with min value
                     */
                    for (int i = 0; i < limit.length; i++) {
                        // The limit per point is the larger of the relative and the absolute
                        // tolerance. Example: setValue 0.5 V, threshold {0.1, 100e-6} gives 0.1 %
                        // of 0.5 = 500e-6 V, which exceeds 100e-6, so the limit is 500e-6 V; at
                        // 0.05 V the relative part is 50e-6 and the limit becomes 100e-6 V.
                        final double rel_Limit = Math.abs(setValue[i] * threshold[0] / 100.0);
                        limit[i] = rel_Limit < threshold[1] ? threshold[1] : rel_Limit;
                    }

                    double[] setGains, offsetCorrected;
                    double[][] fitResults;

                    /**
                     * Up to this point, the processing of the DACs was the same.
                     * From here on, it diverts.
                     */
                    if (dac == 1 || dac == 2) {
                        // Candidate gains from 0.95 to 1.05 in steps of 0.0001, assuming linspace
                        // takes (start, end, step); the best fit is restricted to ±5 %.
                        setGains = MathUtil.linspace(0.95, 1.05, 0.0001);
                        /**
                         * Take the last loaded matrix and setup
                         */
                        for (int i = 0; i < setupsSize; i++) {
                            // Only the last matrix and setup survive the loop, so the HRDAC/HSDAC
                            // evaluation expects a single measurement holding all set points. If
                            // no setups were loaded, m and setup stay null when passed on.
                            m = mats.get(i);
                            setup = setups.get(i);
                        }

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }
                        // The 1e12 argument is passed as is to computePgStatExpectations; the
                        // discard test passes 10e3 instead.
                        double[][][] expectedValues = computePgStatExpectations(setup, 1e12);

                        // Number of leading samples handed to offsetAndGainCorrect; HRDAC uses 75
                        // instead of 30.
                        int disc = 30;
                        if (dac == 1) {
                            disc = 75;
                        }

                        /**
                         * Correct the offsets
                         */
                        double[][] extractedData = offsetAndGainCorrect(m, expectedValues, disc);

                        offsetCorrected = extractedData[4];
                        // The stored offset is the negated value from extractedData[2][0], so it
                        // is the correction to apply rather than the measured offset.
                        offset.set(0, -1.0 * extractedData[2][0]); // set the offset

                        /**
                         * Find the gain that fits the offset corrected voltages best.
                         * Evaluate the difference between the voltage set multiplied with different gains
                         * and the measured value.
                         */
                        fitResults = findBestGain(extractedData[0],
                                offsetCorrected,
                                setGains,
                                neglectEdge);

                        // fitResults layout as used here: [1][0] is the best gain, [2] the
                        // per-point relative deviation, and [3] the per-point difference at that
                        // gain.
                        ds = fitResults[2];
                        bestAbsDiff = MathUtil.absValues(fitResults[3]);
                        bestGain.set(0, fitResults[1][0]);

                        absRelDiffSignal = new Signal[]{new Signal(extractedData[0], ds, "DacSetPoint")};
                        diffSignal = new Signal[]{new Signal(extractedData[0], bestAbsDiff, "DacSetPoint"),
                            new Signal(extractedData[0], limit, "Limit")};

                        sGain = new Signal[]{new Signal(extractedData[0], extractedData[3], "DACgain")};

                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(offset.get(0), 3) + "\t"
                                + MathDspUtils.formatScientific(bestGain.get(0), 3) + "\n";

                    } else if (dac == 3) {
                        // W2Bias needs one measurement per set point because measuredVoltage[i] is
                        // matched to setValue[i] by index.
                        if (setupsSize != setValue.length) {
                            MathDspUtils.printTimestamped("Data does not match. Abort");
                            return;
                        }

                        double offset_Voltage = 0.0;

                        // W2Bias allows a wider gain search window, 0.5 to 1.5.
                        setGains = MathUtil.linspace(0.5, 1.5, 0.0001);

                        for (int i = 0; i < setupsSize; i++) {
                            /**
                             * for each gainStep, take the Mat and the Matching pgStatSetup
                             */
                            m = mats.get(i);
                            setup = setups.get(i);

                            String s = extractMatSetup(m, setup);

                            if (s == null) {
                                return;
                            }

                            /**
                             * Compute measured voltage 
                             */
                            measuredVoltage[i] = -1.0 * meanWorkVoltage(m, true);

                            // The zero set point defines the offset. The 1e-12 subtraction mirrors
                            // the 1e-12 added to setValue on the next line, presumably so both
                            // sides stay nonzero for the ratio in sGain. If no set point is
                            // exactly zero, offset_Voltage stays 0.0 and the stored offset stays
                            // at its default.
                            if (setValue[i] == 0) {
                                offset_Voltage = measuredVoltage[i] - 1e-12;
                                offset.set(0, (-1.0 * measuredVoltage[i]));
                            }
                            // This modifies the caller's array in place: every set value is raised
                            // by 1e-12, and the labels, limit check and later uses all see the
                            // shifted values.
                            setValue[i] += 1e-12;
                        }

                        offsetCorrected = MathUtil.shiftByOffset(measuredVoltage, offset_Voltage);

                        fitResults = findBestGain(setValue,
                                offsetCorrected,
                                setGains,
                                neglectEdge);

                        ds = fitResults[2];
                        bestAbsDiff = MathUtil.absValues(fitResults[3]);
                        bestGain.set(0, fitResults[1][0]);

                        absRelDiffSignal = new Signal[]{new Signal(setValue, ds, "absRelDiff")};
                        diffSignal = new Signal[]{new Signal(setValue, bestAbsDiff, "difference"),
                            new Signal(setValue, limit, "Limit")};

                        // The gain signal is the ratio of the set values to the offset-corrected
                        // measured values at each point; it uses no fit.
                        sGain = new Signal[]{new Signal(setValue, MathUtil.ratioOf(setValue, offsetCorrected))};

                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(offset_Voltage, 3) + "\t"
                                + MathDspUtils.formatScientific(fitResults[1][0], 3) + "\n";

                    }

                    System.out.println("Specs\t"
                            + MathDspUtils.formatScientific(threshold[0], 3) + "\t"
                            + MathDspUtils.formatScientific(threshold[1], 3)
                    );

                    // Only interior points are judged. Any single point above its limit blocks
                    // sending compensation values. If dac is not 1–3, bestAbsDiff stays null here.
                    for (int i = neglectEdge; i < setValue.length - neglectEdge; i++) {
                        if (bestAbsDiff[i] > limit[i]) {
                            saveCompensationData.set(0, false);

                            MathDspUtils.printTimestamped(
                                    MathDspUtils.formatScientific(setValue[i], 3) + "\t"
                                    + MathDspUtils.formatScientific(ds[i], 3) + "\t"
                                    + MathDspUtils.formatScientific(bestAbsDiff[i], 3));
                        }
                    }
                    String headerPanel1 = "offset [V]\tGain";

                    DataStore.writeTextFile(rootSavePath, label + "_GainOffset", label + "_GainOffset", headerPanel1 + "\n" + dataPanel1);
                    // The subfolder separator is a hard-coded backslash.
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "gainSignals_uncorrected", sGain);
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "differences_corrected", diffSignal);
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "absRelDifferences_corrected", absRelDiffSignal);

                    // Gain and offset are only written to the device when every checked point met
                    // its limit.
                    if (saveCompensationData.get(0)) {
                        // The SpgStat2301 uses a channel-addressed command with channel 4 and the
                        // raw dac number. Other devices take the zero-based dac index; the third
                        // argument selects gain (0) or offset (1).
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            sendWordCommand(measurementDevice.buildGainCmd(dac - 1, 0, bestGain.get(0)));
                            sendWordCommand(measurementDevice.buildGainCmd(dac - 1, 1, offset.get(0)));

                        } else {
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(4, dac, 0, bestGain.get(0)));
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(4, dac, 1, offset.get(0)));
                        }
                        // Sent after both values so it follows the gain and offset writes.
                        sendWordCommand(PGStatDevice.buildCommand144());
                        compensated.set(0, true);
                    }
                };
            };

            /**
             * Start the calculations.
             */
            auswertung.start();
            try {
                // The method blocks until evaluation finishes, so calling from the Swing event
                // thread freezes the UI for the duration. On interrupt the trace is printed and
                // whatever the result slots hold at that moment is returned.
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            MathDspUtils.printTimestamped("Met specs? " + saveCompensationData.get(0));

            return compensated.get(0);
        }

        /**
         * Compares the measured W2 bias against each requested value w2Bias[i], where i is the
         * index of the loaded setup. Writes a table to a window and to a file and returns false if
         * any nonzero set point fails. w2Bias must have at least as many entries as there are
         * setups.
         */
        private boolean checkW2Bias(final double[] w2Bias, final String rootSavePath, final String id) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {
                    String dataPanel1 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            // An extraction failure aborts without showing or saving anything, and
                            // pass stays true.
                            return;
                        }

                        /**
                         * Compute the measured W2Bias
                         */
                        double w2BiasData = meanWorkVoltage(m, false);
                        double diff = Math.abs(w2Bias[i] - w2BiasData);

                        /** fill datapanel with evaluation data */
                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(w2Bias[i], 3) + "\t"
                                + MathDspUtils.formatScientific(w2BiasData, 3);
                        double absRelDiff = 0.0;
                        // Relative deviation is undefined for a zero set point, so such rows print
                        // "-" and are never marked as failures.
                        if (w2Bias[i] != 0) {
                            absRelDiff = Math.abs(diff / w2Bias[i]) * 100.0;
                        }
                        if (w2Bias[i] == 0) {
                            dataPanel1 = dataPanel1 + "\t-";
                        } else {
                            dataPanel1 = dataPanel1
                                    + "\t" + MathDspUtils.formatScientific(absRelDiff, 3);
                        }
                        /**
                         * Evaluate voltage result wrt limits.
                         * All measurements where set voltage is not zero and
                         *      - the relative deviation is more than 0.1% or
                         *      - 0.1% of the set voltage is below 100uV and the deviation is higher than 100uV
                         * are considered failures.
                         */
                        if (w2Bias[i] != 0 && (absRelDiff > 0.1 || Math.abs(0.001 * w2Bias[i]) < 100e-6 && diff > 100e-6)) {
                            dataPanel1 = dataPanel1 + "\t" + "X";
                            pass.set(0, false);
                        }
                        dataPanel1 = dataPanel1 + "\n";

                    }
                    String frameTitle = "W2 Bias";
                    String panelLabel1 = "W2-Bias Values";
                    final String panelLabel2 = null;
                    String headerPanel1 = "setVoltage [V]\tmeasVoltage [V]\t|rel.Diff| [%]\tFAIL?";
                    final String headerPanel2 = null;
                    final String dataPanel2 = null;

                    DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel2, dataPanel1, dataPanel2);
                    DataStore.writeTextFile(rootSavePath, "W2_BiasTest_" + id, "W2_BiasTestData", headerPanel1 + "\n" + dataPanel1);
                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return pass.get(0);
        }

        /**
         * Tabulates averaged voltages per control/TIA bandwidth pair and plots the raw traces.
         * There is no pass criterion, so it always returns true.
         */
        private boolean checkGainStability(final String rootSavePath) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {
                    String dataPanel1 = "";
                    String dataPanel2 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    Signal[] sVoltage = new Signal[setupsSize];

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }
                        int ctrl_BW = setup.getBandwidth();
                        int tia_BW = setup.getTiaBandwidth();

                        double[] avgV_NoCtrl, avgV_Pot, avgV;
                        // The averaged values interleave two modes per range, even indices being
                        // no-control and odd indices potentiostat; an odd trailing value is
                        // dropped by the integer division.
                        avgV = averageSteps(m, 10)[0];
                        avgV_NoCtrl = new double[avgV.length / 2];
                        avgV_Pot = new double[avgV.length / 2];

                        for (int j = 0; j < avgV_NoCtrl.length; j++) {
                            avgV_NoCtrl[j] = avgV[j << 1];
                            avgV_Pot[j] = avgV[(j << 1) + 1];
                        }

                        /**
                         * Get column index
                         */
                        int counter = 0;
                        double[] time = null, voltage = null;
                        String[] labelsCol = m.getColumnLabels();
                        for (int j = 0; j < labelsCol.length; j++) {
                            if (labelsCol[j].equals("Voltage [V]")) {
                                voltage = m.getColumn(j);
                                counter++;
                            }
                            if (labelsCol[j].equals("Time [ms]")) {
                                time = m.getColumn(j);
                                counter++;
                            }
                            // Scanning stops once both columns are found; if either is missing it
                            // stays null and goes into the Signal.
                            if (counter == 2) {
                                break;
                            }
                        }

                        /**
                         * Name the voltage signal after the bandwidths
                         */
                        String sName = Integer.toString(ctrl_BW) + "_" + Integer.toString(tia_BW);

                        sVoltage[i] = new Signal(time, voltage, sName);

                        dataPanel1 = dataPanel1
                                + Integer.toString(ctrl_BW)
                                + "\t"
                                + Integer.toString(tia_BW);
                        dataPanel2 = dataPanel2
                                + Integer.toString(ctrl_BW)
                                + "\t"
                                + Integer.toString(tia_BW);

                        for (int j = 0; j < avgV_NoCtrl.length; j++) {
                            dataPanel1 = dataPanel1 + "\t" + MathDspUtils.formatScientific(avgV_NoCtrl[j], 3);
                            dataPanel2 = dataPanel2 + "\t" + MathDspUtils.formatScientific(avgV_Pot[j], 3);
                        }
                        dataPanel1 = dataPanel1 + "\n";
                        dataPanel2 = dataPanel2 + "\n";
                    }
                    dataStore.createMarkedPlot(sVoltage, "whatEver", "time", "Voltage", true, true);
                    String frameTitle = "x100";
                    final String panelLabel1 = "NoCtrl";
                    final String panelLabel2 = "Potentiostat";
                    String headerPanel1 = "ctrl BW\tTIA BW\tRange1\tRange2\tRange3\tRange4";
                    final String headerPanel2 = headerPanel1;

                    DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel2, dataPanel1, dataPanel2);
                    DataStore.saveSignalArray(rootSavePath, "gainStabTestSignals", sVoltage);

                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }

        /**
         * Plots per setup the absolute difference between the measured voltage and the ideal step
         * voltage. It never sets pass to false.
         */
        final boolean checkDiscardTest(String rootSavePath) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    Signal[] sVoltage = new Signal[setupsSize];

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }

                        /**
                         * create ideal voltage set array
                         */
                        double[][][] setupValues = computePgStatExpectations(setup, 10e3);
                        double[] vSet = new double[setupValues[0].length];

                        for (int j = 0; j < vSet.length; j++) {
                            // Only the first element of each step's expectation is taken as the
                            // ideal set voltage.
                            vSet[j] = setupValues[0][j][0];
                        }

                        /**
                         * Get column index
                         */
                        double[] time = null, step = null;
                        double[] voltage = null;
                        String[] labelsCol = m.getColumnLabels();
                        for (int j = 0; j < labelsCol.length; j++) {
                            if (labelsCol[j].equals("Voltage [V]")) {
                                voltage = m.getColumn(j);
                            }
                            if (labelsCol[j].equals("Time [ms]")) {
                                time = m.getColumn(j);
                            }
                            if (labelsCol[j].equals("Step")) {
                                step = m.getColumn(j);
                            }

                            if (time != null && step != null && voltage != null) {
                                break;
                            }
                        }

                        /**
                         * Create a comparison vector of the ideal voltage per step
                         */
                        if (step == null) {
                            MathDspUtils.printTimestamped("No steps found in matrix in discardTest.");
                            return;
                        }

                        double[] idealV = new double[voltage.length];
                        int stepCounter = 0;
                        for (int j = 0; j < voltage.length; j++) {
                            // The step counter advances whenever the Step column differs from
                            // counter+1, which assumes Step values start at 1 and rise by exactly
                            // one; a gap or a repeated lower value would advance it anyway and
                            // could run past the end of vSet.
                            if (step[j] != stepCounter + 1) {
                                stepCounter++;
                            }
                            idealV[j] = vSet[stepCounter];
                        }
                        /**
                         * Compute the absolute difference of measured and set voltage
                         */
                        double[] vAbsDiff = MathUtil.absValues(MathUtil.differenceOf(voltage, idealV));

                        // The signal name uses the third and fourth underscore-separated parts of
                        // getName2, so that name needs at least four parts.
                        sVoltage[i] = new Signal(time, vAbsDiff, (setup.getName2().split("_")[2] + "_" + setup.getName2().split("_")[3]));

                    }

                    DataStore.createSignalPlot(sVoltage, "whatEver", "time", "Voltage", true, CoordinateSystem.yLog, true, false);
                    DataStore.saveSignalArray(rootSavePath, "DiscardTestSignals", sVoltage);

                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }

    }
}
