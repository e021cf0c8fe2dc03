package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;

public final class CalibrationDialog extends JDialog implements ActionListener
{
    PGStatDevice measurementDevice;

    DataStore dataStore = new DataStore();
    private JButton actionButton;

    ProgressDialog controller;

    private ConfigState configState = new ConfigState();

    private String dataMismatchMessage = "Data does not match in size. Return";

    /**
     * Evaluates multimeter readings taken against the device. Each public entry point runs its
     * work on a thread named "Auswertung" and joins it before returning, so callers block until
     * the files are written and the verdict is known.
     */
    final class ResultEvaluator
    {
        private boolean compensateDacGainOffset(
                final PGStatDevice measurementDevice,
                final double[] setValues,
                final double[] multimeter,
                final double[] multimeterStdDev,
                final int dac,
                final double[] thresholds,
                final String rootSavePath,
                final boolean manual)
        {
            final Vector<Boolean> compensated = new Vector<Boolean>();
            compensated.add(false);
            final Vector<Double> offset = new Vector<Double>();
            final Vector<Double> bestGain = new Vector<Double>();
            /*
             * Create a separate thread for the evaluation.
             */
            final Vector<Boolean> saveCompensationData = new Vector<Boolean>();
            saveCompensationData.add(true);
            // The point-by-point loops index multimeter with the indices of setValues. A mismatch
            // is rejected here before any thread is started. multimeterStdDev is not
            // length-checked and may be null, in which case its column is left out.
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            // Anonymous threads can only write to effectively final locals, so results come back
            // through one-element Vectors (compensated, offset, bestGain, saveCompensationData)
            // that run() updates with set(0, ...) or add().
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    // The gain search grid runs from 0.9 to 1.1 in steps of 0.0001, roughly 2001
                    // candidates. A true gain outside this band can only be matched by an edge
                    // value.
                    double[] setGains = MathUtil.createRange(0.9, 1.1, 0.0001);
                    double[] measDiff = MathUtil.difference(setValues,
                            multimeter);
                    // The offset is taken from the middle sample of the set-minus-measured
                    // differences, not from an average. With nine set points, index 4 is used.
                    // This assumes the set values are ordered so that the middle entry is the
                    // intended reference point.
                    offset.add(measDiff[measDiff.length / 2]);
                    double[] offsetCorrected = MathUtil.applyOffset(
                            multimeter, offset.get(0));
                    double[] gain = MathUtil.computeGain(setValues,
                            offsetCorrected);
                    // The last argument picks the fit mode: 0 here for the DAC voltage path, 1 in
                    // evaluateCurrentGainOffset for the current path. Row 1 of the result holds
                    // the chosen gain in element 0, row 2 the absolute relative differences and
                    // row 3 the signed differences.
                    double[][] fitResults = findBestGain(setValues,
                            offsetCorrected, setGains, 0);
                    bestGain.add(fitResults[1][0]);
                    double[] bestAbsRelDiff = fitResults[2];
                    double[] bestAbsDiff = MathUtil.toAbsolute(
                            fitResults[3]);
                    for (int i = 0; i < bestAbsRelDiff.length; i++) {
                        double val = bestAbsRelDiff[i];
                        // Rounds to six decimals so that stored and logged deviations stay
                        // readable. For example, 0.12345678 becomes 0.123457. The comparison
                        // against the limit further down uses these rounded values.
                        val = Math.round(val * 1000000) / 1000000.0d;
                        bestAbsRelDiff[i] = val;
                    }
                    for (int i = 0; i < bestAbsDiff.length; i++) {
                        double val = bestAbsDiff[i];
                        // Differences are rounded to nine decimals (nanovolt resolution) before
                        // the limit comparison, so deviations below 5e-10 read as zero.
                        val = Math.round(val * 1000000000) / 1000000000.0d;
                        bestAbsDiff[i] = val;
                    }
                    double[] limit = computeLimits(setValues,
                            thresholds, 0.0);
                    Signal[] absRelDiffSignals = { new Signal(
                            setValues, bestAbsRelDiff) };
                    Signal[] diffSignals = {
                            new Signal(setValues, bestAbsDiff,
                                    "Deviation"),
                            new Signal(setValues, limit, "Limit") };
                    Signal[] sGains = { new Signal(setValues, gain) };
                    // Only dac values 1 and 2 get a label. Any other value leaves it empty, and
                    // files are then written as "MeasData_" and "GainOffset_" with no suffix.
                    String label = "";
                    if (dac == 1) {
                        label = "HRDAC";
                    } else if (dac == 2) {
                        label = "HSDAC";
                    }
                    String headerPanel1 = "setVoltage[V]\tMulimeter[V]\tStdDev [V]";
                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                5) + "\t"
                                + MathDspUtils.formatScientific(
                                        multimeter[index], 5);
                        if (multimeterStdDev != null) {
                            dataPanel1 += "\t"
                                    + MathDspUtils.formatScientific(
                                            multimeterStdDev[index],
                                            5);
                        }
                        dataPanel1 += "\n";
                    }
                    String headerPanel2 = "offset [V]\tGain";
                    String s = "";
                    String dataPanel2 = 
                            "" + MathDspUtils.formatScientific(offset.get(0), 5) + "\t"
                            + MathDspUtils.formatScientific(bestGain.get(0), 5) + "\n";
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        // A point fails if its corrected deviation exceeds its limit. A failing
                        // point with a set value of exactly 0 is ignored, so a failure at zero
                        // volts alone still lets compensation be stored. Every failing point is
                        // logged, and any single one blocks saving.
                        if (bestAbsDiff[index] > limit[index]) {
                            if (setValues[index] != 0) {
                                saveCompensationData.set(0, false);
                                MathDspUtils.printTimestamped(
                                        MathDspUtils.formatScientific(
                                                setValues[index], 3)
                                                + "\t"
                                                + MathDspUtils.formatScientific(
                                                        bestAbsRelDiff[index],
                                                        3)
                                                + "\t"
                                                + MathDspUtils.formatScientific(
                                                        bestAbsDiff[index],
                                                        3));
                            }
                        }
                    }
                    System.out.println(bestGain.get(0));
                    System.out.println(offset.get(0));
                    // This condition is constant true, so the compensation branch is always taken.
                    // The manual parameter is never read.
                    if (!false) {
                        if (saveCompensationData.get(0)) {
                            // The device receives three commands in order: the gain (second
                            // argument 0), then the offset (second argument 1) for DAC index dac -
                            // 1, then command 144. The first argument is zero-based, so dac 1 maps
                            // to 0 and dac 2 maps to 1.
                            sendWordCommand(
                                    measurementDevice.buildGainCmd(
                                            dac - 1, 0,
                                            bestGain.get(0)));
                            sendWordCommand(
                                    measurementDevice.buildGainCmd(
                                            dac - 1, 1,
                                            offset.get(0)));
                            sendWordCommand(
                                    PGStatDevice.buildCommand144());
                            MathDspUtils.printTimestamped(
                                    "Info: pruefTestDACeGainsOffset !manual and saveCompensationData.get(0)=true -> compensated.set(0, true)");
                            compensated.set(0, true);
                        } else {
                            MathDspUtils.printTimestamped(
                                    "Info: pruefTestDACGainsOffset !manual and saveCompensationData.get(0)=false -> compensated.set(0, false)");
                            compensated.set(0, false);
                        }
                    }
                    // Result files are written whether or not compensation passed, so a failed run
                    // still leaves its measurement data on disk. Subpaths use backslash
                    // separators.
                    DataStore.writeTextFile(rootSavePath, "DACGainOffset",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                    DataStore.writeTextFile(rootSavePath, "DACGainOffset",
                            "GainOffset_" + label,
                            headerPanel2 + "\n" + dataPanel2);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\GainSignals_uncorrected", sGains);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\Differences_corrected",
                            diffSignals);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\AbsRelDifferences_corrected",
                            absRelDiffSignals);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\sigsForScreenshot", diffSignals);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns false if the thread was interrupted before it set the flag, or if any
            // non-zero point exceeded its limit.
            return compensated.get(0);
        }

        /**
         * Checks DAC output against the multimeter without changing the device. The result is true
         * only if every |set - measured| is within its limit, including points where the set value
         * is 0. Only the text table is written.
         */
        private boolean checkDacGainOffset(
                final double[] setValues,
                final double[] multimeter,
                final double[] keithleyStdDev,
                final int dac,
                final double[] thresholds,
                final String rootSavePath)
        {
            Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);
            /*
             * Create a separate thread for the evaluation.
             */
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    double[] measDiff = MathUtil.difference(setValues,
                            multimeter);
                    double[] absRelDiff = Statistics.relativeDifference(
                            setValues, multimeter);
                    double[] limits = computeLimits(setValues, thresholds,
                            0);
                    for (int i = 0; i < absRelDiff.length; i++) {
                        double val = absRelDiff[i];
                        val = Math.round(val * 1000000) / 1000000.0d;
                        absRelDiff[i] = val;
                    }
                    for (int i = 0; i < measDiff.length; i++) {
                        double val = measDiff[i];
                        // Uses eight-decimal rounding, one digit coarser than the nine decimals
                        // used when compensating.
                        val = Math.round(val * 100000000) / 100000000.0d;
                        measDiff[i] = val;
                    }
                    String label = "";
                    if (dac == 1)
                        label = "HRDAC";
                    else if (dac == 2) {
                        label = "HSDAC";
                    }
                    // The header always lists a standard-deviation column. When keithleyStdDev is
                    // null, rows have one field fewer and the columns shift left.
                    String headerPanel1 = "setVoltage[V]\tMultimeterVoltage [V]\tMultimeterStdDev [V]\tAbsDiff[V]\tabsRelDiff[%]";
                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                3) + "\t"
                                + MathDspUtils.formatScientific(
                                        multimeter[index], 5);
                        if (keithleyStdDev != null) {
                            dataPanel1 += "\t"
                                    + MathDspUtils.formatScientific(
                                            keithleyStdDev[index],
                                            5);
                        }
                        dataPanel1 += "\t"
                                + MathDspUtils.formatScientific(
                                        Math.abs(measDiff[index]),
                                        5)
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        absRelDiff[index], 5)
                                + "\n";
                    }
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        if (Math.abs(measDiff[index]) > limits[index]) {
                            pass.set(0, false);
                        }
                    }
                    DataStore.writeTextFile(rootSavePath, "DACGainOffsetCheck",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }

        /**
         * Computes a current gain and offset per setup. Setups and mat files are loaded from
         * rootSavePath and paired by index, and row i of multimeter must correspond to setup i.
         * The method always returns false, and results are only displayed and saved.
         */
        private boolean evaluateCurrentGainOffset(
                final double[][] multimeter,
                final String[] dutLabels,
                final String rootSavePath,
                final String id)
        {
            /*
             * Create a separate thread for the evaluation.
             */
            final Vector<Vector<Double>> offset = new Vector<Vector<Double>>();
            final Vector<Vector<Double>> bestGain = new Vector<Vector<Double>>();
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    // The current path searches a wider gain band than the DAC path: 0.8 to 1.2 in
                    // steps of 0.0001.
                    double[] setGains = MathUtil.createRange(0.8, 1.2, 0.0001);
                    double[][] avgCurrent = new double[setupsSize][];
                    double[][] bestAbsRelDiff = new double[setupsSize][];
                    double[][] bestDiff = new double[setupsSize][];
                    Vector<Signal> sGains = new Vector<Signal>();
                    Vector<Signal> absRelDiffSignals = new Vector<Signal>();
                    Vector<Signal> diffSignals = new Vector<Signal>();
                    for (int i = 0; i < setupsSize; ++i) {
                        offset.add(new Vector<Double>());
                        bestGain.add(new Vector<Double>());
                        Matrix m = (Matrix)mats.get(i);
                        PgStatSetup setup = (PgStatSetup)setups.get(i);
                        
                        String s;
                        // If extraction fails for any setup, run() returns at once. Nothing is
                        // plotted or saved, and the setups already processed are discarded.
                        if ((s = extractMatSetup(m, setup)) == null) {
                            return;
                        }
                        
                        String setupName = setup.getName();
                        String dutString = "";
                        // The DUT label is the first underscore-separated part of the setup name
                        // that equals one of dutLabels, tried in dutLabels order. j only drops
                        // below tmpName.length once a match breaks the inner loop, and that ends
                        // the outer loop. If nothing matches, dutString stays empty.
                        String[] tmpName = setupName.split("_");
                        int j = tmpName.length;
                        for (int k = 0; k < dutLabels.length; k++) {
                            if (j < tmpName.length) {
                                break;
                            }
                            for (j = 0; j < tmpName.length; j++) {
                                if (tmpName[j].equals(dutLabels[k])) {
                                    dutString = tmpName[j];
                                    break;
                                }
                            }
                        }
                        // Row 2 of the stepped averages is used as the device current. The voltage
                        // check uses row 0. The 20 is passed unchanged to averageSteps.
                        avgCurrent[i] = averageSteps(m, 20)[2];
                        double[] measDiff = MathUtil.difference(
                                multimeter[i], avgCurrent[i]);
                        // The middle-sample offset rule is the same as for the DAC, here in
                        // amperes per setup.
                        offset.get(i).add(measDiff[measDiff.length / 2]);
                        double[] offsetCorrected = MathUtil.applyOffset(
                                avgCurrent[i], offset.get(i).get(0));
                        double[] gain = MathUtil.computeGain(multimeter[i],
                                offsetCorrected);
                        double[][] fitResults = findBestGain(
                                multimeter[i], offsetCorrected, setGains,
                                1);
                        bestGain.get(i).add(fitResults[1][0]);
                        bestAbsRelDiff[i] = fitResults[2];
                        bestDiff[i] = fitResults[3];
                        for (int j1 = 0; j1 < bestAbsRelDiff[i].length; j1++) {
                            double val = bestAbsRelDiff[i][j1];
                            val = Math.round(val * 10000) / 10000.0d;
                            bestAbsRelDiff[i][j1] = val;
                        }
                        for (int j1 = 0; j1 < bestDiff[i].length; j1++) {
                            double val = bestDiff[i][j1];
                            // Rounds to twelve decimals (picoampere resolution). Relative
                            // differences are kept to four decimals.
                            val = Math.round(val * 1000000000000.0d) / 1000000000000.0d;
                            bestDiff[i][j1] = val;
                        }
                        absRelDiffSignals.add(new Signal(multimeter[i],
                                bestAbsRelDiff[i], dutString));
                        diffSignals.add(new Signal(multimeter[i],
                                MathUtil.toAbsolute(bestDiff[i]),
                                dutString));
                        sGains.add(new Signal(multimeter[i], gain, dutString));
                    }
                    dataStore.createVectorPlot(sGains,
                            "TIA R-Range: Current Measurement Gain",
                            "I_PGstat [A]", "Gain I_multi/I_PG", false, true);
                    dataStore.showDualVectorPlot(
                            "|relDiff Current Measurement| to Ideal ()", absRelDiffSignals,
                            "TIA R-Range |relDiff| to Ideal ()",
                            "I_Multi [A]", "|relDiff| [%]", false,
                            diffSignals, 
                            "|Difference| to Ideal ()",
                            "I_Multi [A]", "|Difference| [A]", false);
                    String frameTitle = "get CurrentMeasurement GainOffset";
                    String panelLabel1 = "CurrentMeasurement";
                    String headerPanel1 = "DUT\tPGstatCurrent[A]\tMultimeterCurrent [A]";
                    String dataPanel1 = "";
                    // The tables iterate over multimeter.length and use dutLabels[i]. Both must
                    // therefore have at least as many entries as there are rows, and offset and
                    // bestGain must cover every row.
                    for (int i = 0; i < multimeter.length; i++) {
                        for (int j = 0; j < multimeter[i].length; j++) {
                            dataPanel1 += dutLabels[i]
                                    + "\t"
                                    + MathDspUtils.formatScientific(avgCurrent[i][j], 5)
                                    + "\t"
                                    + MathDspUtils.formatScientific(multimeter[i][j], 5)
                                    + "\n";
                        }
                    }
                    String panelLabel2 = "CurrentMeasurement GainOffset";
                    String headerPanel2 = "DUT\tOffset [A]\tGain";
                    String dataPanel2 = "";
                    for (int i = 0; i < multimeter.length; i++) {
                        dataPanel2 += dutLabels[i]
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        offset.get(i).get(0), 5)
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        bestGain.get(i).get(0), 5)
                                + "\n";
                    }
                    DataStore.showTwoPanelTextWindow(
                            2,
                            frameTitle, /* title */
                            panelLabel1, panelLabel2, headerPanel1,
                            headerPanel2, dataPanel1, dataPanel2);
                    DataStore.writeTextFile(rootSavePath, "CurrentGainOffset_" + id,
                            "MeasData_",
                            headerPanel1 + "\n" + dataPanel1);
                    DataStore.writeTextFile(rootSavePath, "CurrentGainOffset_" + id,
                            "GainOffset_",
                            headerPanel2 + "\n" + dataPanel2);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_GainSignals_uncorrected", sGains);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_Differences_corrected", diffSignals);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_AbsRelDifferences_corrected",
                            absRelDiffSignals);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Compares the voltage read by the device with the multimeter reading. Only the last
         * setup's averaged row 0 is kept in ds, and it is compared element by element, so its
         * length must match setValues. If there are no setups, ds stays null.
         */
        final boolean checkVoltageGainOffset(
                final double[] setValues,
                final double[] multimeter,
                final double[] multimeterStdDev,
                final int vGain,
                final double[] thresholds,
                final String rootSavePath)
        {
            Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);
            /*
             * Create a separate thread for the evaluation.
             */
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    double[] ds = null;
                    for (int i = 0; i < setupsSize; ++i) {
                        Matrix m = (Matrix)mats.get(i);
                        PgStatSetup setup = (PgStatSetup)setups.get(i);
                        String s;
                        if ((s = extractMatSetup(m, setup)) == null) {
                            return;
                        }
                        ds = averageSteps(m, 20)[0];
                    }
                    double[] measDiff = MathUtil.difference(
                            multimeter, ds);
                    double[] absRelDiff = Statistics.relativeDifference(
                            multimeter, ds);
                    double[] limits;
                    // The third argument to computeLimits depends on vGain: 0.09 for vGain 1 and
                    // 9.0 otherwise. Labels are "x1" for 0 and "x100" for 1.
                    if (vGain == 1) {
                        limits = computeLimits(setValues, thresholds,
                                0.09);
                    } else {
                        limits = computeLimits(setValues, thresholds,
                                9.0);
                    }

                    for (int i = 0; i < absRelDiff.length; i++) {
                        double val = absRelDiff[i];
                        val = Math.round(val * 1000000) / 1000000.0d;
                        absRelDiff[i] = val;
                    }
                    for (int i = 0; i < measDiff.length; i++) {
                        double val = measDiff[i];
                        val = Math.round(val * 100000000) / 100000000.0d;
                        measDiff[i] = val;
                    }
                    // Three threshold entries are printed here, so thresholds needs a length of at
                    // least 3. The DAC methods read only two.
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[2], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        if (Math.abs(measDiff[index]) > limits[index]) {
                            pass.set(0, false);
                        }
                    }
                    String label = "";
                    if (vGain == 0) {
                        label = "x1";
                    } else if (vGain == 1) {
                        label = "x100";
                    }
                    String headerPanel1 = "setVoltage[V]\tPGstatVoltage INA[V]\tMultimeterVoltage [V]";
                    // The standard-deviation header column is added only when data for it exists,
                    // so the header stays aligned with the rows.
                    if (multimeterStdDev != null) {
                        headerPanel1 += "\tMultimeterStdDev [V]";
                    }
                    headerPanel1 += "\tabsDiff [V]\tabsRelDiff [%]";

                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                3) + "\t"
                                + MathDspUtils.formatScientific(ds[index], 5) + "\t";
                        dataPanel1 += MathDspUtils.formatScientific(multimeter[index], 5)
                                + "\t";
                        if (multimeterStdDev != null) {
                            dataPanel1 += MathDspUtils.formatScientific(multimeterStdDev[index],
                                    5) + "\t";
                        }
                        dataPanel1 += MathDspUtils.formatScientific(Math.abs(measDiff[index]),
                                5) + "\t";
                        dataPanel1 += MathDspUtils.formatScientific(absRelDiff[index], 5)
                                + "\n";
                    }
                    DataStore.writeTextFile(rootSavePath, "VoltageGainOffsetCheck",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                }
            };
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
