package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * calibration-dialog: evaluates calibration measurements and writes the
 * resulting compensation values to the device
 */
public final class CalibrationDialog extends JDialog implements ActionListener {
    PGStatDevice connectedDevice;
    private Vector<AbstractButton> buttons;
    private JButton startButton;
    private JButton cancelButton;
    ProgressDialog progressDialog;

    DataStore dataStore = new DataStore();
    private CalibrationRunner calibrationRunner = new CalibrationRunner();

    // result evaluator
    final class ResultEvaluator {

        // ac amplitude evaluation based on stored spectra
        private boolean[] evaluateAcAmplitudeFromSpectra(PGStatDevice measurementDevice, double[] threshold,
                String rootSavePath, boolean manual) {
            // init pass/fail flag
            Vector<Boolean> pass_compensated = new Vector<Boolean>();
            // Index 0 is the pass flag and starts true until a point fails. Index 1 is the
            // compensated flag and starts false until values are written. A Vector holds them so
            // the anonymous thread and the listener can change them through a final reference.
            pass_compensated.add(true);
            pass_compensated.add(false);

            // start evaluation
            Vector<Double> compensationData = new Vector<Double>();
            // The worker is joined right after start, so this method blocks until evaluation ends.
            // The flags and compensationData are read only after that.
            Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    // real signals
                    Signal sVpeak = new Signal("PeakAmplitude");
                    Signal sDiffVpeak = new Signal("Diff");
                    Signal sAbsRelDiffVpeak = new Signal("abs(rel.Diff)");
                    Signal sDiffVpeak_gainCorr = new Signal("gainCorr(Diff)");
                    Signal sDiffVpeak_fullyCorr = new Signal("FullyCorr(Diff)");
                    Signal sAbsRelDiffVpeak_corr = new Signal("corr(abs(rel.Diff))");
                    // limit signal
                    Signal sLimit = new Signal("Limit");

                    // prepare strings
                    String dataPanel1 = "";

                    // load data
                    ArrayList<?> specs = DataStore.loadSpectra(rootSavePath);
                    ArrayList<?> setups = dataStore.loadCalibrationSetups(rootSavePath);
                    double[] ampSet = new double[setups.size()];
                    double[] ampMeas = new double[setups.size()];

                    // Setups drive the loop, so specs must hold at least as many entries, in the
                    // same order. Spectrum i belongs to setup i.
                    for (int i = 0; i < setups.size(); i++) {
                        FrequencySpectrum spec = (FrequencySpectrum) specs.get(i);
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        // set amplitude is stored scaled by 10
                        ampSet[i] = setup.getGeneratorParameters(0)[5] / 10.0;
                        ampMeas[i] = spec.getAmplitudes()[0];
                    }

                    // report to dialog
                    double[] diff = MathUtil.difference(ampMeas, ampSet);
                    double[] absRelDiff = Statistics.relativeDifference(ampMeas, ampSet);

                    // gainCorrection: y=a*x+b
                    double[] linearRegression = LinearFit.fit(ampSet, ampMeas);
                    // The gain factor is the inverse of the fitted slope. For example, a slope of
                    // 1.02 gives a factor of about 0.980, so a 1.02 V reading maps back to 1.00 V.
                    double[] gainCorrected = MathUtil.scale(ampMeas, 1.0 / linearRegression[0]);
                    double[] diff_gaincorr = MathUtil.difference(ampSet, gainCorrected);

                    // offset-correction
                    double offset = Math.abs(Statistics.mean(diff_gaincorr));
                    double[] fullyCorrected = MathUtil.shift(gainCorrected, offset);
                    // diff/relDiff
                    double[] absDiff_fullyCorr = MathUtil.absolute(MathUtil.difference(ampSet, fullyCorrected));
                    double[] absRelDiff_fullyCorr = Statistics.relativeDifference(fullyCorrected, ampSet);

                    // build the limit
                    double[] limit = ResultEvaluator.computeLimits(ampSet, threshold, 0.0);

                    // data
                    sVpeak.setData(ampSet, ampMeas);
                    sDiffVpeak.setData(ampSet, MathUtil.difference(ampMeas, ampSet));
                    sAbsRelDiffVpeak.setData(ampSet, absRelDiff);
                    sDiffVpeak_gainCorr.setData(ampSet, diff_gaincorr);
                    sDiffVpeak_fullyCorr.setData(ampSet, absDiff_fullyCorr);
                    sAbsRelDiffVpeak_corr.setData(ampSet, absRelDiff_fullyCorr);
                    sLimit.setData(ampSet, limit);

                    // regression data
                    compensationData.add(1.0 / linearRegression[0]);
                    compensationData.add(offset * -1.0);

                    // compare
                    for (int i = 0; i < ampSet.length; i++) {
                        // A single point above its limit fails the whole evaluation. Flag 0 is
                        // never set back to true.
                        if (absDiff_fullyCorr[i] > limit[i]) {
                            pass_compensated.set(0, false);
                            MathDspUtils.printLine(
                                    "Failed specs at: " +
                                            MathDspUtils.formatScientific(ampSet[i], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_fullyCorr[i], 3) + "\t" +
                                            MathDspUtils.formatScientific(absDiff_fullyCorr[i], 3));
                        }
                    }

                    // csv
                    for (int i = 0; i < ampSet.length; i++) {
                        dataPanel1 +=
                                // setup
                                MathDspUtils.formatScientific(ampSet[i], 3) + "\t" +
                                        // result
                                        MathDspUtils.formatScientific(ampMeas[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(diff[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff_fullyCorr[i], 3) + "\n";
                    }

                    // regression data
                    String stringRegressionData = MathDspUtils.formatScientific(compensationData.get(0), 3) + "\t" +
                            MathDspUtils.formatScientific(compensationData.get(1), 3) + "\t" +
                            MathDspUtils.formatScientific(linearRegression[2], 3) + "\n";

                    // Header for the regression line written below: gain, offset, R², tab
                    // separated.
                    String stringRegression = "LinearRegression (a*vset + b)\n" + "...........\n" + "a\t b\t R\u00b2\n";

                    String headerPanel1 = "setAmp [V]\tmeas [V]\tuncorr. diff [V]\tuncorr. relDiff[%]\tcorr. relDiff[%]";

                    // save data
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData", "regressionData",
                            stringRegression + "\n" + stringRegressionData);
                    // The subfolder name uses a backslash as the separator.
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData\\AcAmplitude_signals",
                            new Signal[] {
                                    sVpeak, sDiffVpeak, sAbsRelDiffVpeak,
                                    sDiffVpeak_gainCorr, sDiffVpeak_fullyCorr, sAbsRelDiffVpeak_corr
                            });
                    DataStore.writeTextFile(rootSavePath,
                            "Ac_AmplitudeData", "rawData", headerPanel1 + "\n" + dataPanel1);
                    // array for screenshot of result
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData\\sigsForScreenshot", new Signal[] {
                            sDiffVpeak_fullyCorr,
                            sLimit
                    });

                    // auto-compensate, if pass
                    if (!manual && pass_compensated.get(0)) {
                        // scaling
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            // On this device family, option 0 takes the gain factor and option 1
                            // the offset. Gain goes first, then offset, and the EEPROM save
                            // command follows both.
                            sendWordCommand(measurementDevice.buildOptionValueCmd(0, compensationData.get(0)));
                            // offset-correction
                            sendWordCommand(measurementDevice.buildOptionValueCmd(1, compensationData.get(1)));
                        } else {
                            // SpgStat2301 takes the same two values through channel gain commands.
                            // The third argument selects 0 for gain and 1 for offset.
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 0,
                                    compensationData.get(0))); // NOSONAR
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 1,
                                    compensationData.get(1))); // NOSONAR
                        }

                        // send save to eeprom
                        sendByteCommand(PGStatDevice.buildCommand144());

                        // set flag
                        pass_compensated.set(1, true);
                    }
                }
            };
            // run
            auswertung.start();
            // wait for evaluation
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace(); // NOSONAR
            }

            // write result to device, if manual
            if (manual) {
                // construct confirmation dialog
                JFrame confirmDialog = new JFrame("Set values?");
                // Manual mode asks before anything is written. Flag 1 is set only when OK is
                // pressed.
                JButton confirmButton = new JButton("OK");
                JButton declineButton = new JButton("Cancel");
                confirmDialog.setSize(250, 75);
                JPanel confirmPanel = new JPanel(new GridBagLayout());
                MathDspUtils.addToGridBag(confirmPanel, confirmButton, 0, 0);
                MathDspUtils.addToGridBag(confirmPanel, declineButton, 1, 0);
                confirmDialog.setContentPane(confirmPanel);
                // The frame is shown before the listeners are attached. A click in that short
                // window does nothing.
                confirmDialog.setVisible(true);
                confirmDialog.toFront();

                // add functions
                confirmButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        // This runs on the Swing event thread while the calling thread polls in
                        // the loop below. Flag 1 is set before the commands are sent.
                        pass_compensated.set(1, true);
                        // scaling
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            sendWordCommand(measurementDevice.buildOptionValueCmd(0, compensationData.get(0)));
                            // offset-correction
                            sendWordCommand(measurementDevice.buildOptionValueCmd(1, compensationData.get(1)));
                        } else {
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 0,
                                    compensationData.get(0))); // NOSONAR
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 1,
                                    compensationData.get(1))); // NOSONAR
                        }

                        // store data
                        sendByteCommand(PGStatDevice.buildCommand144());

                        // close
                        confirmDialog.setVisible(false);
                    }
                });

                declineButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        // Cancel only hides the frame. No values are sent and flag 1 stays false.
                        confirmDialog.setVisible(false);
                    }
                });

                // The caller waits by polling every 10 ms until the frame is hidden. Closing it
                // with the window button also hides it, since HIDE_ON_CLOSE is the JFrame default,
                // and that counts as declining.
                while (confirmDialog.isVisible())
                    MathDspUtils.sleepMillis(10);
            }

            // return result
            return new boolean[] { pass_compensated.get(0), pass_compensated.get(1) };
        }

        // ac amplitude evaluation based on stored time-domain matrices, with plot
        private boolean[] evaluateAcAmplitudeFromMatrices(PGStatDevice measurementDevice, double[] threshold,
                String rootSavePath, String id, boolean manual) {
            // init pass/fail flag
            Vector<Boolean> pass_compensated = new Vector<Boolean>();
            // Index 0 is pass and starts true. Index 1 is compensated and starts false.
            pass_compensated.add(true);
            pass_compensated.add(false);

            // start evaluation
            ArrayList<Double> linearRegData = new ArrayList<Double>();
            // The worker is joined right away, so the caller waits for plotting, saving and any
            // device write.
            Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    // plot window with three plotters
                    PlotWindow pw = new PlotWindow();
                    pw.setTitle("Amplitude Check");
                    // The window starts with one plotter and gains two here. Indices 0 to 2 are
                    // used below.
                    pw.addPlotter();
                    pw.addPlotter();
                    ((Plotter) pw.getPlotters().get(0)).setXLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(0)).setYLabel("Vpeak[V]");
                    ((Plotter) pw.getPlotters().get(0)).setScaling(BasePlotter.AxisScale.doppelLog);
                    ((Plotter) pw.getPlotters().get(2)).setXLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(2)).setYLabel("Vpeak/Vset[%]");
                    ((Plotter) pw.getPlotters().get(2)).setScaling(BasePlotter.AxisScale.doppelLog);
                    ((Plotter) pw.getPlotters().get(1)).setXLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(1)).setYLabel("Vpeak-Vset[V]");
                    ((Plotter) pw.getPlotters().get(1)).setScaling(BasePlotter.AxisScale.xLog);

                    // real signals
                    Signal sVpeak = new Signal("PeakAmplitude");
                    Signal sDiffVpeak = new Signal("Diff");
                    Signal sAbsRelDiffVpeak = new Signal("abs(rel.Diff)");
                    Signal sDiffVpeak_corr = new Signal("corr(Diff)");
                    Signal sAbsRelDiffVpeak_corr = new Signal("corr(abs(rel.Diff))");

                    // prepare strings
                    String dataPanel1 = "";

                    // load data
                    ArrayList<?> mats = DataStore.loadMatrices(rootSavePath);
                    ArrayList<?> setups = dataStore.loadCalibrationSetups(rootSavePath);
                    double[] ampSet = new double[setups.size()];
                    double[] ampMeas = new double[setups.size()];

                    // Matrices and setups are paired by index, so mats needs at least
                    // setups.size() entries.
                    for (int i = 0; i < setups.size(); i++) {
                        Matrix m = (Matrix) mats.get(i);
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        // abort evaluation on invalid measurement
                        if (ResultEvaluator.checkMeasurement(m, setup) == null) {
                            return;
                        }
                        int sampleCount = m.getSampleCount();
                        double frequency = setup.getGeneratorParameters(0)[0];
                        // The sample rate is the reciprocal of the stored sample interval. For
                        // example, 1e-5 s gives 100 kHz.
                        double fSample = 1.0 / setup.getParameterMatrix(0)[10][0];
                        // set amplitude is stored scaled by 10
                        ampSet[i] = setup.getGeneratorParameters(0)[5] / 10.0;
                        // The peak amplitude is taken at the generator frequency from the
                        // time-domain samples.
                        ampMeas[i] = ResultEvaluator.computePeakAmplitude(m, frequency, fSample, sampleCount);
                    }

                    // report to dialog
                    double[] diff = MathUtil.difference(ampMeas, ampSet);
                    double[] absRelDiff = Statistics.relativeDifference(ampMeas, ampSet);

                    // correction: y=a*x+b
                    double[] linearRegression = LinearFit.fit(ampSet, ampMeas);
                    // The list receives slope, intercept and R² in that order. The device write
                    // later reads indices 0 and 1.
                    for (int i1 = 0; i1 < 3; i1++) {
                        linearRegData.add(linearRegression[i1]);
                    }
                    // corrected = meas / a - b. With a = 1.02, b = 0.01 and meas = 1.03: 1.0098 -
                    // 0.01 = 0.9998 V.
                    double[] corrected = MathUtil.add(MathUtil.scale(ampMeas, 1.0 / linearRegression[0]),
                            -1.0 * linearRegression[1]);
                    double[] diff_corr = MathUtil.difference(corrected, ampSet);
                    double[] absRelDiff_corr = Statistics.relativeDifference(corrected, ampSet);

                    // data
                    sVpeak.setData(ampSet, ampMeas);
                    sDiffVpeak.setData(ampSet, MathUtil.difference(ampMeas, ampSet));
                    sAbsRelDiffVpeak.setData(ampSet, absRelDiff);
                    sDiffVpeak_corr.setData(ampSet, diff_corr);
                    sAbsRelDiffVpeak_corr.setData(ampSet, absRelDiff_corr);

                    // compare: absolute limit where the relative limit is below it, else relative limit
                    for (int i1 = 0; i1 < ampSet.length; i1++) {
                        // threshold[0] is a percentage and threshold[1] an absolute voltage. With
                        // {1, 0.01}, a 0.5 V point has a relative limit of 0.005 V, so the 0.01 V
                        // absolute limit applies. A 2 V point has a relative limit of 0.02 V, so
                        // the 1 % test applies.
                        if (Math.abs(ampSet[i1] * threshold[0] / 100.0) < threshold[1]
                                && Math.abs(diff_corr[i1]) > threshold[1]) {
                            pass_compensated.set(0, false);
                            MathDspUtils.printLine(
                                    "Failed specs at: " +
                                            MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(diff_corr[i1], 3));
                        } else if (Math.abs(ampSet[i1] * threshold[0] / 100.0) > threshold[1]
                                && absRelDiff_corr[i1] > threshold[0]) {
                            // A point whose relative limit equals threshold[1] exactly matches
                            // neither branch and passes.
                            pass_compensated.set(0, false);
                            MathDspUtils.printLine(
                                    MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(diff_corr[i1], 3));
                        }
                    }

                    // csv
                    for (int i1 = 0; i1 < ampSet.length; i1++) {
                        dataPanel1 +=
                                // setup
                                MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                        // result
                                        MathDspUtils.formatScientific(ampMeas[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(diff[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\n";
                    }

                    // regression data
                    String stringRegressionData = MathDspUtils.formatScientific(1.0 / linearRegression[0], 3) + "\t" +
                            MathDspUtils.formatScientific(-1.0 * linearRegression[1], 3) + "\t" +
                            MathDspUtils.formatScientific(linearRegression[2], 3) + "\n";

                    // Header for the regression line. Here the values shown are 1/a and -b, the
                    // same ones sent to the device.
                    String stringRegression = "LinearRegression (a*vset + b)\n" + "...........\n" + "a\t b\t R\u00b2\n";
                    String frameTitle = "getAmpScaling";
                    String panelLabel1 = "<html>AmplitudeCheck</html>";
                    String panelLabel2 = "<html>Regression</html>";
                    String headerPanel1 = "setAmp [V]\tmeas [V]\tuncorr. diff [V]\tuncorr. relDiff[%]\tcorr. relDiff[%]";

                    // report to dialog
                    DataStore.showResultFrame(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, stringRegression,
                            dataPanel1, stringRegressionData);

                    // plot
                    ((Plotter) pw.getPlotters().get(0))
                            .setCaption("(a*vset + b) and R\u00b2    " + stringRegressionData.replace("\t", "    "));
                    // Plotter 0 gets measured against set amplitude. Plotter 1 gets raw and
                    // corrected differences, and plotter 2 gets raw and corrected relative
                    // differences.
                    pw.addSignal(0, sVpeak);
                    pw.addSignal(1, sDiffVpeak);
                    pw.addSignal(1, sDiffVpeak_corr);
                    pw.addSignal(2, sAbsRelDiffVpeak);
                    pw.addSignal(2, sAbsRelDiffVpeak_corr);
                    pw.display();

                    // save data
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData_" + id, "regressionData",
                            stringRegression + "\n" + stringRegressionData);
                    // Only the uncorrected signals are saved. The corrected ones appear only in
                    // the plot.
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData_" + id + "\\AcAmplitude_signals",
                            new Signal[] { sVpeak, sDiffVpeak, sAbsRelDiffVpeak });
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData_" + id, "rawData",
                            headerPanel1 + "\n" + dataPanel1);

                    // auto-compensate, if pass
                    if (!false && pass_compensated.get(0)) {
                        // Option 0 receives 1/a and option 1 receives -b. These are the same
                        // values as in stringRegressionData.
                        sendWordCommand(measurementDevice.buildOptionValueCmd(0, 1.0 / linearRegData.get(0)));
                        sendWordCommand(measurementDevice.buildOptionValueCmd(1, -1.0 * linearRegData.get(1)));

                        // send save to eeprom
                        sendByteCommand(PGStatDevice.buildCommand144());

                        // set flag
                        pass_compensated.set(1, true);
                    }
                }
            };
            // run
            auswertung.start();
            // wait for evaluation
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace(); // NOSONAR
            }

            // return result
            return new boolean[] { pass_compensated.get(0), pass_compensated.get(1) };
        }
    }
}
