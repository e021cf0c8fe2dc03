package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JDialog;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener {
    PGStatDevice measurementDevice;

    private JButton runButton;

    private JButton closeButton;

    ProgressDialog progressDialog;

    enum TestStep {
        DEVICE_ID,
        MAC_ADRESS,
        LOG_LUT,
        RE_INPUT_BIAS,
        VOLTAGE_GAINSTAGE_TEST,
        CTRLAMP_BW_TEST,
        CTRLAMP_INTEGRATOR_TEST,
        COMPLIANCE_TEST,
        TIA_CAPLOAD_CH1,
        TIA_CAPLOAD_CH2,
        DC_TEST,
        DC_TEST_CH2,
        AMPLITUDE_TEST,
        TIA_BW_TEST,
        PULSE_TEST,
        W2_BIAS_TEST,
        NTC_TEST,
        FRONTEND_RELAIS_TEST
    }

    // data objects

    DataStore dataStore = new DataStore();

    private ConfigState configState = new ConfigState();

    private String currentLabelPrefix = "Current [A] Ch ";

    String closeMultimeterText = "close Multimeter connection / open Mux";

    
    final class ResultEvaluator {

        /**
         * Builds a report for each setup under rootSavePath: the ideal waveform from the expected
         * values, per-step averages checked against a 0.2 % limit, and two plot windows plus a
         * two-panel text window. Setups and mat files are paired by index, so loadMatFiles must
         * hold at least as many entries as loadSetups, in the same order.
         */
        private void exportReport(String[] connectDUT, double[] dutsClone, String rootSavePath) {
            PlotWindow pw;
            (pw = new PlotWindow()).setTitle("timeData");
            pw.addEmptyPlotter();
            pw.addEmptyPlotter();
            pw.setDebug(true);
            pw.getPlotters().get(0).setXAxisLabel("time");
            pw.getPlotters().get(0).setYAxisLabel("Current [A]");
            pw.getPlotters().get(1).setXAxisLabel("time");
            pw.getPlotters().get(1).setYAxisLabel("Voltage [V]");
            pw.getPlotters().get(2).setXAxisLabel("time");
            pw.getPlotters().get(2).setYAxisLabel("Charge [Q]");
            pw.getPlotters().get(0).setXAxisTime(true);
            pw.getPlotters().get(1).setXAxisTime(true);
            pw.getPlotters().get(2).setXAxisTime(true);
            PlotWindow pw2;
            (pw2 = new PlotWindow()).setTitle("timeData Differences");
            pw2.addEmptyPlotter();
            pw2.addEmptyPlotter();
            pw2.setDebug(true);
            pw2.getPlotters().get(0).setXAxisLabel("time");
            pw2.getPlotters().get(0).setYAxisLabel("Current [A]");
            pw2.getPlotters().get(1).setXAxisLabel("time");
            pw2.getPlotters().get(1).setYAxisLabel("Voltage [V]");
            pw2.getPlotters().get(2).setXAxisLabel("time");
            pw2.getPlotters().get(2).setYAxisLabel("Charge [Q]");
            pw2.getPlotters().get(0).setXAxisTime(true);
            pw2.getPlotters().get(1).setXAxisTime(true);
            pw2.getPlotters().get(2).setXAxisTime(true);
            PgStatSetup setup;
            String dataPanel1 = "";
            String dataPanel2 = "";
            ArrayList mats = DataStore.loadMatFiles(rootSavePath);
            ArrayList setups;
            int setupsSize = (setups = dataStore.loadSetups(rootSavePath)).size();
            String dutString = "";
            double rDut = 0.0d;
            for (int i = 0; i < setupsSize; ++i) {
                Matrix matrix = (Matrix) mats.get(i);
                String setupName = (setup = (PgStatSetup) setups.get(i)).getName2();
                int rowCount = setup.getTotalBlockCount();
                String matSetup;
                // A setup without a matching mat setup ends the whole report early, so neither the
                // text window nor the plots are shown, even for setups already processed.
                if ((matSetup = extractMatSetup(matrix, setup)) == null) {
                    return;
                }

                //DUT iteration
                String[] tmpName = setupName.split("_");
                for (int dutIdx = 0; dutIdx < connectDUT.length; ++dutIdx) {
                    for (int tokIdx = 0; tokIdx < tmpName.length; ++tokIdx) {
                        if (tmpName[tokIdx].equals(connectDUT[dutIdx])) {
                            rDut = dutsClone[dutIdx];
                            dutString = tmpName[tokIdx];
                            break;
                        }
                    }
                }
                double[][][] expectedValues = computePgStatExpectations((PgStatSetup) setups.get(i), rDut);
                int window = 10;

                double[][][] expected = expectedValues;
                PgStatSetup pgSetup = setup;
                Matrix mat = matrix;
                double[] wave1 = null, ampWave = null, curWave = null;
                double[][] columns;
                double[] stepIdx = (columns = mapColumns(mat))[0];
                double[] colB = columns[1];
                double[] colC = columns[2];
                double[] colD = columns[3];
                int sampleCount = mat.getSampleCount();
                int stepNo = 1;
                // Starts at 10 so the first block covers the 10 samples before the first step
                // change. Every later block runs from the previous change index to the current
                // one.
                int prevEnd = 10;
                double[][] segment = null;
                double[][] blocks = new double[5][];
                int i4;
                // A block is closed when the step column reaches stepNo + 1 or the last sample is
                // reached. Steps that skip a number never match, and everything up to the last
                // sample then falls into one block.
                for (i4 = 0; i4 < sampleCount; ++i4) {
                    if ((int) stepIdx[i4] == stepNo + 1 || i4 == sampleCount - 1) {
                        // MathUtil.subArray is called as (array, start, length), so i4 - prevEnd
                        // looks like a length, not an offset. The first 10 samples are taken from
                        // index i4 - 10.
                        blocks[0] = MathUtil.subArray(colB, i4 - prevEnd, prevEnd);
                        blocks[1] = MathUtil.subArray(colC, i4 - prevEnd, prevEnd);
                        blocks[2] = MathUtil.subArray(colD, i4 - prevEnd, prevEnd);
                        // Blocks 3 and 4 reach window samples further back than blocks 0 to 2.
                        // With i4 = 50 and prevEnd = 20, blocks 0 to 2 span 20 samples starting at
                        // 30, and blocks 3 and 4 span 30 samples starting at 20.
                        blocks[3] = MathUtil.subArray(colC, i4 - prevEnd - window, prevEnd + window);
                        blocks[4] = MathUtil.subArray(colD, i4 - prevEnd - window, prevEnd + window);
                        // Element [2][0] of a setup block selects the waveform type: 1.0 builds a
                        // constant level, 2.0 builds a triangle ramp. Any other value leaves
                        // segment as it was for the previous step, or null on the first step.
                        if (pgSetup.getBlockAt(stepNo - 1)[2][0] == 1.0d) {
                            double vStart = expected[0][stepNo - 1][0];
                            double vAmp = expected[1][stepNo - 1][0];
                            double vLevel = vStart;
                            double[][] blk = blocks;
                            double[][] seg4;
                            // All three measured columns must have the same length. Otherwise the
                            // segment is null and the access to segment[0] below throws.
                            if (blocks[0].length == blk[1].length && blk[1].length == blk[2].length && blk[0].length == blk[2].length) {
                                double[] stepArr, ampArr;
                                int length;
                                stepArr = new double[length = blk[0].length];
                                ampArr = new double[length];
                                for (int i5 = 0; i5 < length; ++i5) {
                                    stepArr[i5] = vLevel;
                                    ampArr[i5] = vAmp;
                                }
                                // The products are stored in the segment, but only its first two
                                // rows (level and amplitude) are used afterwards.
                                double[] prod1 = MathUtil.combine(blk[1], stepArr);
                                double[] prod2 = MathUtil.combine(blk[2], ampArr);
                                double[][] seg4Arr;
                                seg4 = seg4Arr = new double[][]{stepArr, ampArr, prod1, prod2};
                            } else {
                                MathDspUtils.printTimestamped("InputArrays don't match in size. Break!");
                                seg4 = null;
                            }
                            segment = seg4;
                        } else if (pgSetup.getBlockAt(stepNo - 1)[2][0] == 2.0d) {
                            double[] rampStart = expected[0][stepNo - 1];
                            double[] rampSlope = expected[1][stepNo - 1];
                            double[] ramp0 = rampStart;
                            double[][] blk = blocks;
                            double[][] rampSeg;
                            if (blocks[0].length == blk[1].length && blk[1].length == blk[2].length && blk[0].length == blk[2].length) {
                                final double[] rampVal, rampAmp;
                                final int length;
                                rampVal = new double[length = blk[0].length];
                                rampAmp = new double[length];
                                int dir = 0;
                                // expected[0] holds lower limit, upper limit and slope for the
                                // first wave, and expected[1] holds start value and slope for the
                                // second wave.
                                double lo = ramp0[0];
                                double span = ramp0[1];
                                double slope = ramp0[2];
                                double slopeB = rampSlope[0];
                                double slopeC = rampSlope[2];
                                double cur = lo;
                                double curB = slopeB;
                                // follow the ramp along the sample times, turning back at its upper and lower limit
                                for (int i6 = 0; i6 < length; ++i6) {
                                    if (i6 != 0) {
                                        // The time column is in milliseconds, so dt is in seconds.
                                        // For example, samples at 12 ms and 14 ms give dt = 0.002.
                                        double dt = (blk[0][i6] - blk[0][i6 - 1]) / 1000.0d;
                                        if (dir == 0) {
                                            cur += slope * dt;
                                            curB += slopeC * dt;
                                        } else {
                                            cur -= slope * dt;
                                            curB -= slopeC * dt;
                                        }
                                        // Leaving the range by more than 0.1 % of the upper limit
                                        // reflects the step back by two increments and reverses
                                        // the direction. With lo = 0, span = 1 and slope = 10 V/s,
                                        // a value of 1.01 turns back to 0.99 when dt = 0.001.
                                        if (cur > span + span * 0.001d) {
                                            cur -= slope * 2.0d * dt;
                                            curB -= slopeC * 2.0d * dt;
                                            dir = 1;
                                        }
                                        // The lower tolerance is also scaled by span, not by lo.
                                        if (cur < lo - span * 0.001d) {
                                            cur += slope * 2.0d * dt;
                                            curB += slopeC * 2.0d * dt;
                                            dir = 0;
                                        }
                                    }
                                    rampVal[i6] = cur;
                                    rampAmp[i6] = curB;
                                }
                                double[] rampP1 = MathUtil.combine(rampVal, blk[1]);
                                double[] rampP2 = MathUtil.combine(rampAmp, blk[2]);
                                double[][] rampOut;
                                rampSeg = rampOut = new double[][]{rampVal, rampAmp, rampP1, rampP2};
                            } else {
                                MathDspUtils.printTimestamped("Ramp InputArrays don't match in size. Break!");
                                rampSeg = null;
                            }
                            segment = rampSeg;
                        }
                        // The first block starts the waveforms, and later blocks are appended to
                        // them. If no step change is ever found, the arrays remain null and
                        // building the charge array throws.
                        if (stepNo == 1) {
                            wave1 = segment[0];
                            ampWave = segment[1];
                            curWave = blocks[0];
                        } else {
                            wave1 = MathUtil.appendArrays(wave1, segment[0]);
                            ampWave = MathUtil.appendArrays(ampWave, segment[1]);
                            curWave = MathUtil.appendArrays(curWave, blocks[0]);
                        }
                        prevEnd = i4;
                        ++stepNo;
                    }
                }
                double[] charge = new double[curWave.length];
                for (i4 = 0; i4 < curWave.length; ++i4) {
                    if (i4 == 0) {
                        // Charge is summed up from dt (ms converted to s) times the ideal current.
                        // The first sample uses its own time stamp as dt, so with t = 5 ms and I =
                        // 2 A the start value is 0.01.
                        charge[i4] = curWave[i4] / 1000.0d * ampWave[i4];
                    } else {
                        charge[i4] = charge[i4 - 1] + (curWave[i4] - curWave[i4 - 1]) / 1000.0d * ampWave[i4];
                    }
                }
                double[][] idealValues;
                (idealValues = new double[4][])[0] = curWave;
                idealValues[1] = wave1;
                idealValues[2] = ampWave;
                idealValues[3] = charge;
                double[][] ideal_Values = idealValues;
                int block = 10;
                // Step averages and standard deviations are computed over blocks of 10 samples.
                // Row 0 is compared with the voltage expectations and row 2 with the current
                // expectations.
                double[][] avg_Values = averageSteps(mat, block);
                double[][] stdDev_Values = stdDevSteps(mat, block);
                double[] voltage = null, current = null, time = null, chargeData = null;
                String[] labels = mat.getLabels();
                // Columns are found by their exact label text. Any label that is missing leaves
                // the matching array null for the plots below. The current column used is channel
                // 1.
                for (int i2 = 0; i2 < labels.length; ++i2) {
                    if (labels[i2].equals("Voltage [V]")) {
                        voltage = mat.getColumn(i2);
                    } else if (labels[i2].equals(currentLabelPrefix + "1")) {
                        current = mat.getColumn(i2);
                    } else if (labels[i2].equals("Charge [C]")) {
                        chargeData = mat.getColumn(i2);
                    } else if (labels[i2].equals("Time [ms]")) {
                        time = mat.getColumn(i2);
                    }
                }
                // Short name: the part of the mat name after the first space up to and including
                // the first comma, followed by the part after the last space. For "Run M3, x Ch1"
                // this gives "M3,Ch1". The name must contain a space and a comma.
                String sName = mat.getName().substring(mat.getName().indexOf(32) + 1, mat.getName().indexOf(44) + 1) + mat.getName().substring(mat.getName().lastIndexOf(32) + 1);
                boolean specFail = false;
                boolean specFailStringVoltage = false;
                boolean specFailStringCurrent = false;
                // Only constant-level steps (type 1) are checked and reported. A step whose
                // expected voltage or current is 0 is never marked as failed.
                for (int k = 0; k < rowCount; ++k) {
                    if (((PgStatSetup) setups.get(i)).getBlockAt(k)[2][0] == 1.0d) {
                        double vExp = expected[0][k][0];
                        double cExp = expected[1][k][0];
                        double diffVoltage = avg_Values[0][k] - vExp;
                        double diffCurrent = avg_Values[2][k] - cExp;

                        // The limit is 0.2 % of the expected value. With 2.0 V expected, 2.005 V
                        // is off by 0.25 % and fails.
                        if ((vExp != 0.0d) && (cExp != 0.0d) && ((Math.abs(diffCurrent * 100.0d / cExp) > 0.2d) || (Math.abs(diffVoltage * 100.0d / vExp) > 0.2d))) {
                            // The voltage and current fail flags are set by the same combined
                            // condition. Once set, a flag stays true for all later steps of this
                            // setup.
                            specFailStringVoltage = true;
                            specFail = true;
                        }
                        if ((vExp != 0.0d) && (cExp != 0.0d) && ((Math.abs(diffCurrent * 100.0d / cExp) > 0.2d) || (Math.abs(diffVoltage * 100.0d / vExp) > 0.2d))) {
                            specFailStringCurrent = true;
                            specFail = true;
                        }
                        int tmpMode = (int) ((PgStatSetup) setups.get(i)).getBlockAt(k)[0][0];
                        dataPanel1 = dataPanel1 + dutString + "\t";
                        dataPanel2 = dataPanel2 + dutString + "\t";
                        // formatResultLines returns the voltage line at index 0 and the current
                        // line at index 1. Each call is given its own fail flag.
                        dataPanel1 = dataPanel1 + DataStore.formatResultLines(sName, tmpMode, k + 1, vExp, cExp, avg_Values[0][k], avg_Values[2][k], stdDev_Values[0][k], stdDev_Values[2][k], diffVoltage, diffCurrent, specFailStringVoltage)[0];
                        dataPanel2 = dataPanel2 + DataStore.formatResultLines(sName, tmpMode, k + 1, vExp, cExp, avg_Values[0][k], avg_Values[2][k], stdDev_Values[0][k], stdDev_Values[2][k], diffVoltage, diffCurrent, specFailStringCurrent)[1];
                    }
                }
                Signal sVoltage = new Signal();
                Signal sCurrent = new Signal();
                Signal sCharge = new Signal();
                sCurrent.setName(sName + "_" + dutString);
                sVoltage.setName(sName + "_" + dutString);
                sCharge.setName(sName + "_" + dutString);
                Signal sVoltageIdeal = new Signal();
                Signal sCurrentIdeal = new Signal();
                Signal sChargeIdeal = new Signal();
                sVoltageIdeal.setName(sName + "_" + dutString + "_exp");
                sCurrentIdeal.setName(sName + "_" + dutString + "_exp");
                sChargeIdeal.setName(sName + "_" + dutString + "_exp");
                Signal sVoltageDiff = new Signal();
                Signal sCurrentDiff = new Signal();
                Signal sChargeDiff = new Signal();
                sVoltageDiff.setName(sName + "_" + dutString);
                sCurrentDiff.setName(sName + "_" + dutString);
                sChargeDiff.setName(sName + "_" + dutString);
                sVoltage.appendData(time, voltage);
                sCurrent.appendData(time, current);
                sCharge.appendData(time, chargeData);
                sVoltageIdeal.appendData(ideal_Values[0], ideal_Values[1]);
                sCurrentIdeal.appendData(ideal_Values[0], ideal_Values[2]);
                sChargeIdeal.appendData(ideal_Values[0], ideal_Values[3]);
                // MathUtil.combine is used for the difference plots, so the measured columns and
                // the ideal waveforms are expected to have matching lengths, while ideal_Values[0]
                // supplies the time axis.
                sVoltageDiff.appendData(ideal_Values[0], MathUtil.combine(voltage, ideal_Values[1]));
                sCurrentDiff.appendData(ideal_Values[0], MathUtil.combine(current, ideal_Values[2]));
                sChargeDiff.appendData(ideal_Values[0], MathUtil.combine(chargeData, ideal_Values[3]));
                pw2.updateSignal(0, sCurrentDiff);
                pw2.updateSignal(1, sVoltageDiff);
                pw2.updateSignal(2, sChargeDiff);
                // The measured curves are drawn gold when any step of the setup failed and lime
                // when none did. The ideal curves are always red.
                if (specFail) {
                    pw.updateSignalColor(0, sCurrent, PlotData.goldColor());
                    pw.updateSignalColor(1, sVoltage, PlotData.goldColor());
                    pw.updateSignalColor(2, sCharge, PlotData.goldColor());
                    pw.updateSignalColor(0, sCurrentIdeal, Color.red);
                    pw.updateSignalColor(1, sVoltageIdeal, Color.red);
                    pw.updateSignalColor(2, sChargeIdeal, Color.red);
                } else {
                    pw.updateSignalColor(0, sCurrent, PlotData.limeColor());
                    pw.updateSignalColor(1, sVoltage, PlotData.limeColor());
                    pw.updateSignalColor(2, sCharge, PlotData.limeColor());
                    pw.updateSignalColor(0, sCurrentIdeal, Color.red);
                    pw.updateSignalColor(1, sVoltageIdeal, Color.red);
                    pw.updateSignalColor(2, sChargeIdeal, Color.red);
                }
            }
            String frameTitle = "FrontEndTest";
            // The same header is used for both panels, and tabs separate the columns inside the
            // HTML label.
            String panelHeader1 = "<html>DUT\t" + "Module,Ch" + "\t" + "step" + "\t" + "mode" + "\t" + "exp.Value" + "\t" + "avgValue" + "\t" + "stdDev" + "\t" + "Dev in % exp.Value" + "\t" + "fail" + "</html>";
            String panelLabel1 = "Voltage";
            String panelLabel2 = "Current";
            DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, panelHeader1, panelHeader1, dataPanel1, dataPanel2);
            pw.show();
            pw2.show();
        }

    }

    

}
