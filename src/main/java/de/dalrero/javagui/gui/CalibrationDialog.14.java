package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This dialog is used to calibrate the PGStat.
 * It evaluates the DUT measurements and stores the gain and offset
 * values of the current ranges to the PGStat.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {
    
    /**
     * Device whose gain and offset commands are built and sent by the evaluator methods; its
     * concrete type decides which command layout is used.
     */
    PGStatDevice measurementDevice;

    private JButton actionButton;

    ProgressDialog controller;
    
    DataStore dataStore = new DataStore(); //save the data
    private ConfigState configState = new ConfigState();

    /**
     * Evaluates stored calibration measurements per current range: checkCurrentRanges only
     * verifies against limits, compensateCurrentRanges also computes and writes gain and offset.
     */
    final class ResultEvaluator {

        /**
         * Returns true only if every point of every range stays within its limit. The work runs on
         * a separate thread that is joined at once, so the caller blocks until evaluation and file
         * writing finish. The single-element Vectors exist because the anonymous thread can only
         * write to effectively final holders.
         */
        private boolean checkCurrentRanges(final PGStatDevice measurementDevice, final String[] tmp_s, final double[] rDut, final String rootSavePath, final double[][] threshold) {
            final Vector<Boolean> w2 = new Vector<>();
            w2.add(Boolean.FALSE);
            final Vector<Integer> rangeInt = new Vector<>();
            final Vector<Boolean> pass = new Vector<>();
            // Starts as passed; any point above its limit clears it. If the thread returns early
            // because extraction failed, this stays true.
            pass.add(Boolean.TRUE);

            final Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    String dataPanel = "";
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

                    double[] idealCurrent = new double[setups.size()];

                    double[] current = null;
                    double[] abs_diff_current = null;
                    double[] abs_reldiff_current = null;
                    String[] permanentName = new String[setups.size()];
                    Signal[] rangeGainSignals = new Signal[setups.size()];
                    Signal[] diffSignals = new Signal[setups.size()];
                    Signal[] sLimits = new Signal[setups.size()];

                    double[][] gainAndOffset;
                    // Three channels in the first setup means the second working electrode was
                    // measured; this choice is applied to all setups.
                    w2.set(0, setups.get(0).getChannels() == 3);

                    // Row of the averaged matrix holding the measured current: row 2 for WE1, row
                    // 3 for WE2.
                    int dataIndex = 2;
                    if (w2.get(0)) {
                        dataIndex = 3;
                    }

                    // mats and setups are matched by index, so both lists must have the same order
                    // and mats at least as many entries as setups.
                    for (int m = 0; m < setups.size(); m++) {
                        Matrix mat = mats.get(m);
                        PgStatSetup setup = setups.get(m);
                        String name = setup.getName2();
                        final String extractedError = ResultEvaluator.extractMatSetup(mat, setup);
                        // A null result ends the whole evaluation; no text or signal files are
                        // written and pass stays at its current value.
                        if (extractedError == null) {
                            return;
                        }
                        final String[] tmpName = name.split("_");

                        int flag = tmpName.length;
                        // Finds the first tmp_s entry that equals any underscore-separated part of
                        // the setup name and takes the rDut value at the same index. Without a
                        // match idealCurrent stays 0. flag is left below tmpName.length only on a
                        // match, but the labelled break already leaves the loop then, so the guard
                        // at the top never triggers.
                        loop:
                        for (int counter = 0; counter < tmp_s.length; counter++) {
                            if (flag < tmpName.length) {
                                break;
                            }
                            for (flag = 0; flag < tmpName.length; flag++) {
                                if (tmpName[flag].equals(tmp_s[counter])) {
                                    idealCurrent[m] = rDut[counter];
                                    break loop;
                                }
                            }
                        }

                        // The range number comes from the first block's row 1, column 0; it
                        // selects the mode name, range value and the device command index.
                        int ri = (int) setup.getBlockAt(0)[1][0];
                        rangeInt.add(ri);
                        permanentName[m] = measurementDevice.getModeName(ri);

                        double[][][] data = ResultEvaluator.computePgStatExpectations(setup, idealCurrent[m]);
                        gainAndOffset = ResultEvaluator.this.averageSteps(mat, 25);
                        current = gainAndOffset[dataIndex];

                        abs_diff_current = new double[current.length];
                        abs_reldiff_current = new double[current.length];
                        double[] cIdeal = new double[current.length];

                        for (int c = 0; c < gainAndOffset[dataIndex].length; c++) {
                            cIdeal[c] = data[1][c][0];
                            double tmp = Math.abs(gainAndOffset[dataIndex][c] - cIdeal[c]);
                            abs_diff_current[c] = tmp;
                            // Relative deviation in percent; an ideal current of 0 gives Infinity
                            // or NaN here.
                            abs_reldiff_current[c] = Math.abs((tmp / cIdeal[c])) * 100.0d;
                        }

                        // split threshold is 90% of the range value, range 1 uses a fixed value
                        double gainVal = 0.9 * measurementDevice.getCurrentRangeValue(ri);
                        if (ri == 1) {
                            gainVal = 0.225;
                        }
                        // limits has one entry per ideal current point, and threshold must have a
                        // row for every setup index.
                        double[] limits = ResultEvaluator.computeLimits(cIdeal, threshold[m], gainVal);

                        String signalName = permanentName[m];
                        if (w2.get(0)) {
                            signalName += "_WE2";
                        } else {
                            signalName += "_WE1";
                        }
                        rangeGainSignals[m] = new Signal(cIdeal, abs_reldiff_current, signalName);
                        diffSignals[m] = new Signal(cIdeal, abs_diff_current, signalName);
                        sLimits[m] = new Signal(cIdeal, limits, "Limit_" + permanentName[m]);
                        for (int idx = 0; idx < cIdeal.length; idx++) {
                            dataPanel += permanentName[m] + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(cIdeal[idx], 3) + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(abs_diff_current[idx], 3) + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(abs_reldiff_current[idx], 3);
                            // The comparison uses the absolute deviation in amperes, not the
                            // percentage; a failing row gets an extra "X" column.
                            if (abs_diff_current[idx] > limits[idx]) {
                                pass.set(0, Boolean.FALSE);
                                dataPanel += "\t" + "X";
                            }
                            dataPanel += "\n";
                        }
                        DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\sigsForScreenshot\\" + permanentName[m], new Signal[]{diffSignals[m], sLimits[m]});
                    }
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\absDiff_Signals", diffSignals);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\absRelDiff_Signals", rangeGainSignals);
                    String head = "Range\tidealCurrent [A]\tabs.Diff [A]\tabs.relDiff[%]\tFAIL";

                    // WE2 and WE1 results go to differently named text files, so one run does not
                    // overwrite the other electrode's report.
                    if (w2.get(0)) {
                        DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset_CHECK", "CurrentRangeW2", head + "\n" + dataPanel);
                        return;
                    }
                    DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset_CHECK", "CurrentRange", head + "\n" + dataPanel);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Read only after join, so the value written by the worker thread is visible here.
            return pass.get(0);
        }

        /**
         * Fits gain and offset per current range, records whether each corrected range is within
         * limits, and writes the values to the device. Automatic mode writes only in-limit ranges
         * and passes only if all are in limit; manual mode asks first and writes every range.
         */
        private boolean compensateCurrentRanges(final PGStatDevice measurementDevice, final String[] tmp_s, final double[] rDut, final String rootSavePath, final double[][] threshold, final boolean manual) {
            final Vector<Boolean> w2 = new Vector<>();
            w2.add(Boolean.FALSE);
            final Vector<Double> bestGain = new Vector<>();
            final Vector<Double> offset = new Vector<>();
            final Vector<Integer> rangeInt = new Vector<>();

            final Vector<Boolean> pass = new Vector<>();
            // Starts as failed; it becomes true only after values are sent.
            pass.add(Boolean.FALSE);

            final Vector<Boolean> saveCompensationData = new Vector<>();

            final Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    String dataPanel = "";
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);
                    final double[] idealCurrent = new double[setups.size()];
                    // Candidate gains from 0.5 to 2.0 in steps of 1e-4 that findBestGain searches.
                    final double[] gainsToCheck = MathUtil.range(0.5, 2.0, 1.0E-4);

                    double[][] absRelDiff = new double[setups.size()][];
                    double[][] absDiffCurrent = new double[setups.size()][];
                    double[] gainAndOffsetData = null;
                    double[][][] gainAndOffset = new double[setups.size()][][];
                    String[] permanentName = new String[setups.size()];
                    Signal[] rangeGainSignals = new Signal[setups.size()];
                    Signal[] absRelDiffSignal = new Signal[setups.size()];
                    Signal[] absDiffSignal = new Signal[setups.size()];
                    Signal[] sLimits = new Signal[setups.size()];

                    w2.set(0, setups.get(0).getChannels() == 3);

                    for (int i = 0; i < setups.size(); i++) {
                        Matrix mat = mats.get(i);

                        PgStatSetup setup = setups.get(i);
                        String name = setup.getName2();

                        final String extractedError = ResultEvaluator.extractMatSetup(mat, setup);
                        if (extractedError == null) {
                            return;
                        }
                        final String[] tmpName = name.split("_");
                        int flag = tmpName.length;
                        loop:
                        for (int counter = 0; counter < tmp_s.length; counter++) {
                            if (flag < tmpName.length) {
                                break;
                            }
                            for (flag = 0; flag < tmpName.length; flag++) {
                                if (tmpName[flag].equals(tmp_s[counter])) {
                                    idealCurrent[i] = rDut[counter];
                                    break loop;
                                }
                            }
                        }
                        double[][][] data = ResultEvaluator.computePgStatExpectations(setup, idealCurrent[i]);
                        // Fits against expected values with the argument 20. The returned rows are
                        // indexed below: row 1 is the current axis, rows 8 to 10 belong to WE1 and
                        // rows 11 to 13 to WE2.
                        gainAndOffset[i] = ResultEvaluator.this.offsetAndGainCorrect(mat, data, 20);
                        int ri = (int) setup.getBlockAt(0)[1][0];
                        rangeInt.add(ri);
                        permanentName[i] = measurementDevice.getModeName(ri);

                        if (w2.get(0)) {
                            gainAndOffsetData = gainAndOffset[i][13];
                            rangeGainSignals[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), gainAndOffset[i][12], "RangeW2_" + permanentName[i]);
                            // The stored offset is the negated fitted value, so the same sign is
                            // sent to the device.
                            offset.add(-1.0 * gainAndOffset[i][11][0]);
                        } else {
                            gainAndOffsetData = gainAndOffset[i][10];
                            rangeGainSignals[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), gainAndOffset[i][9], "Range_" + permanentName[i]);
                            offset.add(-1.0 * gainAndOffset[i][8][0]);
                        }
                        // resultAfter row 1 holds the chosen gain, row 2 the relative error and
                        // row 3 the signed difference after correction.
                        double[][] resultAfter = ResultEvaluator.findBestGain(gainAndOffset[i][1], gainAndOffsetData, gainsToCheck, 2);
                        absRelDiff[i] = resultAfter[2];
                        absDiffCurrent[i] = MathUtil.abs(resultAfter[3]); //now absolute differences
                        bestGain.add(resultAfter[1][0]);

                        // split threshold is 90% of the range value, range 1 uses a fixed value
                        double gainVal = 0.9 * measurementDevice.getCurrentRangeValue(ri);
                        if (ri == 1) {
                            gainVal = 0.225;
                        }
                        double[] limits = ResultEvaluator.computeLimits(gainAndOffset[i][1], threshold[i], gainVal);

                        String signalName = permanentName[i];
                        if (w2.get(0)) {
                            signalName += "_WE2";
                        } else {
                            signalName += "_WE1";
                        }

                        //absolute relative difference with rdut.
                        absRelDiffSignal[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), absRelDiff[i], signalName);
                        //absolute difference
                        absDiffSignal[i] = new Signal(gainAndOffset[i][1], absDiffCurrent[i], signalName);
                        sLimits[i] = new Signal(gainAndOffset[i][1], limits, "Limit_" + permanentName[i]);
                        dataPanel += permanentName[i]
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(idealCurrent[i], 3)
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(offset.get(i), 3)
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(bestGain.get(i), 3) + "\n";

                        // One flag per processed range, added in the same order as offset and
                        // bestGain so index i matches across all three.
                        saveCompensationData.add(true);
                        // The first two and last two points are skipped in the limit check.
                        for (int j = 2; j < gainAndOffset[i][1].length - 2; j++) {
                            if (absDiffCurrent[i][j] > limits[j]) {
                                //dont save compensation data
                                saveCompensationData.set(i, false);
                                de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(permanentName[i] + " out of spec: "
                                        + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(gainAndOffset[i][1][j], 3)
                                        + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(absRelDiff[i][j], 3)
                                        + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(absDiffCurrent[i][j], 3));
                            }
                        }
                        DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\sigsForScreenshot\\" + permanentName[i], new Signal[]{absDiffSignal[i], sLimits[i]});
                    }

                    String head = "Range\trDut [Ohm]\toffset [A]\tGain";
                    DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset", "CurrentRangeData", head + "\n" + dataPanel);

                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\gainSignals_uncorrected", rangeGainSignals);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\differences_corrected", absDiffSignal);
                    // Uses the same name as the corrected differences, so limits are written to
                    // the same target.
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\differences_corrected", sLimits);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\absRelDifferences_corrected", absRelDiffSignal);

                    if (!manual) {
                        for (int i = 0; i < offset.size(); i++) {
                            if (!saveCompensationData.get(i)) {
                                continue; //do not save compensationdata to PGStat
                            }
                            if (w2.get(0)) {
                                // Devices other than SpgStat2301 use a zero-based range and
                                // parameter slots 2 and 4. SpgStat2301 uses the range number
                                // directly with slots 0 and 1, and channel 3 or 2 instead of 5 or
                                // 1.
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 1, offset.get(i)));
                                }
                            } else {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 1, offset.get(i)));
                                }
                            }
                        }
                        // Sent once after all range values, even when no range was written.
                        CalibrationDialog.this.sendByteCommand(PGStatDevice.buildCommand144());
                        if (!saveCompensationData.contains(false)) {
                            pass.set(0, true);
                        }
                    }
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Sizes differ only when the worker stopped partway, for example on an extraction
            // failure; nothing is reported as passed then.
            if (offset.size() != saveCompensationData.size()) {
                de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("ERROR");
                return false;
            }

            // Manual mode shows a small OK/Cancel frame and polls every 10 ms until it is hidden.
            // It must therefore not run on the event dispatch thread, or the buttons could never
            // be handled.
            if (manual) {
                final JFrame confirmDialog = new JFrame("save values");
                final JButton confirmButton = new JButton("OK");
                final JButton declineButton = new JButton("Cancel");

                confirmDialog.setSize(250, 75);
                final JPanel confirmPanel = new JPanel(new GridBagLayout());

                de.dalrero.mathdsp.utility.MathDspUtils.addToGridBag(confirmPanel, confirmButton, 0, 0);
                de.dalrero.mathdsp.utility.MathDspUtils.addToGridBag(confirmPanel, declineButton, 1, 0);

                confirmDialog.setContentPane(confirmPanel);
                confirmDialog.setVisible(true);
                confirmDialog.toFront();

                confirmButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent arg0) {
                        // Unlike automatic mode, this writes every range regardless of its limit
                        // result.
                        for (int i = 0; i < offset.size(); i++) {
                            if (w2.get(0)) {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 1, offset.get(i)));
                                }
                            } else {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendByteCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 1, offset.get(i)));
                                }
                            }
                        }
                        CalibrationDialog.this.sendByteCommand(PGStatDevice.buildCommand144());
                        pass.set(0, true);
                        confirmDialog.setVisible(false);
                    }
                });
                declineButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent arg0) {
                        // Cancel only hides the frame, so nothing is sent and pass stays false.
                        confirmDialog.setVisible(false);
                    }
                });
                while (confirmDialog.isVisible()) {
                    MathDspUtils.sleep(10);
                }
            }
            return pass.get(0);
        }
    }
}
