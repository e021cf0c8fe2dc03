/*
 * Runs a one-off amplitude calibration on a background thread, started once the user confirms a
 * SensorDummy is connected. It resets the stored gain and offset and sweeps 1 kHz to 10 kHz on
 * channel V05 at a series of set amplitudes. It then fits the measured amplitudes against the set
 * values. run drives the sequence: streamSpectra collects the spectrum from a PhenoCorStreamer,
 * fitAmplitudes derives a mean gain and offset and plots them, and applyCalibration writes the
 * result to the device. Device access goes through the owner dialog's controller and hardware.
 * Accepted values are also saved as a tab-separated text file on the desktop.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

final class SensorDummyCalibrationThread extends Thread {

    /**
     * Gives access to the dialog's controller (comm link, progress bar, device view) and hardware;
     * every device call in this class goes through it.
     */
    private TesterDialog.EfpTestHost owner;

    SensorDummyCalibrationThread(TesterDialog.EfpTestHost owner, String name) {
        super(name);
        this.owner = owner;
    }

    // -----------------------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        int iResult;
        if ((iResult = JOptionPane.showConfirmDialog(null, "Please connect SensorDummy", "Attention",
                JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION)
            return;
        // Writes unit gain and zero offset and saves them before measuring, so the sweep is not
        // shaped by an earlier calibration.
        applyCalibration(1, 0);
        owner.dialog.controller.getCommLink().sendCommand(MeaDevice.createResetCommand());
        // Set amplitudes step from 25.0 down by 4.0 toward 1.0; each one becomes its own sweep
        // block below.
        double[] auSet = MathUtil.rangeByIncrement(25.0, 1.0, -4.0);
        String[] sChannel = { "V05" };
        double[][] adParams = new double[1][];
        // Runs exactly once: adParams has a single row and only sChannel[0] is used.
        for (int iID = 0; iID <= 0; iID++) {
            String sName = sChannel[0];
            int iPointsPerDecade = 10;
            MeasurementSetup_FrequencySweep oMS = new MeasurementSetup_FrequencySweep();
            // Starts from the setup currently selected in the device view, then overrides name,
            // channel, properties and blocks.
            oMS.copyFrom((BaseSetup) owner.dialog.controller.getMainWindow().getDeviceView().getData().selectedObject());
            oMS.setName("AC-Amps_" + sName);
            ArrayList<String> oChannels = new ArrayList<>();
            oChannels.add(sName);
            oMS.setChannelsByName(oChannels);
            // Sixteen device properties: the first is 4, the rest 0.
            int[] iProps = new int[16];
            for (int i = 0; i < 16; i++)
                iProps[i] = i == 0 ? 4 : 0;
            oMS.setProperties(iProps);
            // one frequency sweep block per set amplitude
            for (double uSet : auSet)
                oMS.addBlock(1000.0, 10000.0, iPointsPerDecade + 1, 1, 1.0, uSet, 0, 0.0, 0.0, 0.0, 0.0);
            // Only one channel is configured, so element 0 is the whole result; fitAmplitudes
            // expects it to hold all blocks one after another.
            FrequencySpectrum oSpectrum = streamSpectra(oMS, oMS.getChannelIndices().length)[0];
            owner.dialog.controller.getProgressBar().setIndeterminate(true);
            owner.dialog.controller.getProgressBar().setString("Analyzing...");
            owner.dialog.controller.getProgressBar().setStringPainted(true);
            // Set amplitudes are multiplied by 1000 first (25.0 becomes 25000.0). The 11 points
            // per block must match the addBlock count, or the row split in fitAmplitudes
            // misaligns.
            adParams[iID] =
                    fitAmplitudes(oSpectrum, auSet.length, iPointsPerDecade + 1, MathUtil.scale(auSet, 1000.0), true);
            owner.dialog.controller.getProgressBar().setIndeterminate(false);
            owner.dialog.controller.getProgressBar().setStringPainted(false);
        }
        // fitAmplitudes returns the mean residual with its sign, so a residual of +0.02 is shown,
        // applied and saved as an offset of -0.02.
        if ((iResult = JOptionPane.showConfirmDialog(null, "Set: Gain: " + MathDspUtils.formatScientific(adParams[0][0], 2) + "    Offset: "
                + MathDspUtils.formatScientific(-1.0 * adParams[0][1], 2), "SetParams", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
            applyCalibration(adParams[0][0], -1.0 * adParams[0][1]);
            double[] adParams2 = new double[2];
            adParams2[0] = adParams[0][0];
            adParams2[1] = -1.0 * adParams[0][1];
            // Builds the path with backslash separators under the desktop directory and creates
            // missing folders first.
            String desDir = MathDspUtils.desktopDir + "\\Pcor\\AC-Amp-CalValues\\";
            new File(desDir).mkdirs();
            PrintWriter oWriter = null;
            String sName = desDir + "AC-Amp-CalValues";
            try {
                // Overwrites any earlier file. A FileNotFoundException is only printed, so the
                // device still keeps the new values when the file is not written.
                oWriter = new PrintWriter(sName + ".txt");
                oWriter.print(MathDspUtils.formatScientific(adParams2[0], 3) + "\t" + MathDspUtils.formatScientific(adParams2[1], 3));
            } catch (FileNotFoundException e) {
                System.out.println("FileNotFound");
            } finally {
                if (oWriter != null)
                    oWriter.close();
            }
        }
    }

    /**
     * Runs the sweep and returns one spectrum per channel, taking element 0 of each array the
     * streamer yields.
     */
    private FrequencySpectrum[] streamSpectra(MeasurementSetup_FrequencySweep oMS, int iChannelCount) {
        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Start");
        Vector<FrequencySpectrum[]> oSpectra = new Vector<>();
        PhenoCorStreamer oStreamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, oMS);
        FrequencySpectrum[] adTmp;
        // The hardware is given the same setup as the streamer before it starts.
        owner.dialog.hardware.setSetup(oMS);
        oStreamer.start();
        // Polls every 2 ms until the streamer reports it is finished, collecting each non-null
        // result.
        while (!oStreamer.isFinished()) {
            if ((adTmp = oStreamer.getSpectra()[0]) != null)
                oSpectra.add(adTmp);
            // Stopping is only requested here; the loop keeps polling until isFinished turns true.
            if (oSpectra.size() >= iChannelCount)
                oStreamer.requestStop();
            MathDspUtils.sleepMillis(2);
        }
        // If the streamer finishes before iChannelCount results arrive, the trailing entries stay
        // null.
        FrequencySpectrum[] aoSpectra = new FrequencySpectrum[iChannelCount];
        int iE = 0;
        for (FrequencySpectrum[] aoTmp : oSpectra)
            aoSpectra[iE++] = aoTmp[0];
        System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + ": Stop");
        return aoSpectra;
    }

    /**
     * Fit-function of measured amplitude values vs chosen real values. The feedback capacitance giving the
     * smallest gain spread over frequency is searched first.
     * 
     * @param oSpectrum measured spectrum, one block of frequencies per set amplitude
     * @param iAmps number of set amplitudes
     * @param iFreqs number of frequencies per amplitude
     * @param adSetAmplitudeValues set amplitude values
     * @param bResetAxes not used
     * @return params[] = {gain, offset, capacitance}
     */
    private static double[] fitAmplitudes(FrequencySpectrum oSpectrum, int iAmps, int iFreqs, double[] adSetAmplitudeValues, boolean bResetAxes) {
        // Candidate feedback capacitances from 35 pF to 45 pF in 0.01 pF steps, about a thousand.
        // Each one costs iAmps spectrum divisions and iFreqs regressions.
        double[] adCapacitances = MathUtil.rangeByIncrement(35.0e-12, 45.0e-12, 0.01e-12);
        FrequencySpectrum[] oSpecSet = new FrequencySpectrum[iAmps];
        FrequencySpectrum[] aoSpecCorrected = new FrequencySpectrum[iAmps];
        FrequencySpectrum[] aoSpecCorrected1 = new FrequencySpectrum[iAmps];
        Vector<Double> oVStdDev = new Vector<>();
        double[] adGain = new double[iFreqs];
        double[] adGainRemoveCalibGITs = new double[iFreqs];
        double[][] adAmpsPerFreqFinal = new double[iFreqs][iAmps];
        double[][] adAmpsGainCorrectedPerFreq = new double[iFreqs][iAmps];
        double[][] adAmpsDiffCorrectedPerFreqPerSet = new double[iFreqs][iAmps];
        double[][] adAmpsDiffCorrectedPerFreqPerSetOffsetCorrected = new double[iFreqs][iAmps];
        double[][] adRealPerFreqPerSet = new double[iAmps][iFreqs];
        double[][] adImagPerFreqPerSet = new double[iAmps][iFreqs];
        double[][] adAmpsPerFreqPerSet = new double[iAmps][iFreqs];
        double[][] adFrequenciesValuePerSet = new double[iAmps][iFreqs];
        Signal[] aoAmpsPerFreq = new Signal[iFreqs];
        Signal[] aoAmpsRemoveCalibGITsPerFreqOffsetCorrected = new Signal[iFreqs];
        Signal[] aoAmpsAbsRelDiffPerFreq = new Signal[iFreqs];

        // split the spectrum into one row of frequencies per set amplitude
        for (int iA = 0; iA < iAmps; iA++) {
            for (int iF = 0; iF < iFreqs; iF++) {
                // The spectrum is flat with block-major order; with iFreqs = 11, amplitude 2 and
                // frequency 3 read index 2*11+3 = 25.
                adRealPerFreqPerSet[iA][iF] = oSpectrum.getReal()[iA * iFreqs + iF];
                adImagPerFreqPerSet[iA][iF] = oSpectrum.getImag()[iA * iFreqs + iF];
                adFrequenciesValuePerSet[iA][iF] = oSpectrum.getFrequencies()[iA * iFreqs + iF];
            }
        }

        // FW-Impedance
        Impedance tiaFW = Impedance.rcParallel(2e6, 38.7e-12); // fixed
        // Fixed 2 MΩ parallel 38.7 pF impedance, evaluated at the first block's frequencies; all
        // blocks are assumed to share them.
        FrequencySpectrum fTIAFW = new FrequencySpectrum(tiaFW, adFrequenciesValuePerSet[0]);
        FrequencySpectrum.scale(fTIAFW, -1.0);
        for (int iA = 0; iA < iAmps; iA++) {
            oSpecSet[iA] = new FrequencySpectrum(adRealPerFreqPerSet[iA], adImagPerFreqPerSet[iA], adFrequenciesValuePerSet[iA]);
            // Each block starts from the negated fixed impedance times the set amplitude times
            // 10e3 (10000). This is then passed with the measured block to
            // FrequencySpectrum.divide.
            aoSpecCorrected[iA] = FrequencySpectrum.scale(fTIAFW.copy(), adSetAmplitudeValues[iA] * 10e3);
            aoSpecCorrected[iA] = FrequencySpectrum.divide(aoSpecCorrected[iA].copy(), oSpecSet[iA].copy());
        }
        Impedance.rcParallel(2e6, 38.7e-12);

        // best cap fit: spread of the gain over frequency for each capacitance
        for (double uCap : adCapacitances) {
            // For each candidate capacitance, every corrected block is combined with that
            // impedance and reduced to absolute values.
            Impedance oTIA = Impedance.rcParallel(2e6, uCap);
            FrequencySpectrum fTIA = new FrequencySpectrum(oTIA, adFrequenciesValuePerSet[0]);
            for (int iA = 0; iA < iAmps; iA++) {
                aoSpecCorrected1[iA] = fTIA.divide(aoSpecCorrected[iA].copy());
                adAmpsPerFreqPerSet[iA] = aoSpecCorrected1[iA].getAbsoluteValues();
            }
            for (int iF = 0; iF < iFreqs; iF++) {
                double[] adAmpsPerFreq = new double[iAmps];
                for (int iA = 0; iA < iAmps; iA++)
                    adAmpsPerFreq[iA] = adAmpsPerFreqPerSet[iA][iF];
                // sollte linear sein
                double adLinGainOffset[] = LinearFit.linearRegression(adSetAmplitudeValues, adAmpsPerFreq);
                // Gain is the reciprocal of the first fit coefficient, so a coefficient of 0.5
                // gives a gain of 2.0.
                adGain[iF] = 1.0 / adLinGainOffset[0];
            }
            // One spread value per candidate, in the same order as adCapacitances; a gain that is
            // flat over frequency yields a small value.
            oVStdDev.add(Statistics.stdDev(adGain));
        }

        // best cap
        int iBestCapIndex = MathUtil.indexOfClosest(MathUtil.min(oVStdDev), oVStdDev.toArray(new Double[0]));
        Impedance oBestCap = Impedance.rcParallel(2e6, adCapacitances[iBestCapIndex]);
        System.out.println("bestCap " + MathDspUtils.formatScientific(adCapacitances[iBestCapIndex], 1) + "F");
        FrequencySpectrum fTIA = new FrequencySpectrum(oBestCap, adFrequenciesValuePerSet[0]);
        // The search loop skips this negation. Only absolute values are used afterwards, so the
        // sign does not change the result.
        FrequencySpectrum.scale(fTIA, -1.0);
        for (int iA = 0; iA < iAmps; iA++) {
            aoSpecCorrected1[iA] = fTIA.divide(aoSpecCorrected[iA].copy());
            adAmpsPerFreqPerSet[iA] = aoSpecCorrected1[iA].getAbsoluteValues();
        }
        // Transposes to one row per frequency holding the amplitudes for every set value, as the
        // regression needs.
        for (int iF = 0; iF < iFreqs; iF++) {
            for (int iA = 0; iA < iAmps; iA++)
                adAmpsPerFreqFinal[iF][iA] = adAmpsPerFreqPerSet[iA][iF];
        }
        for (int iF = 0; iF < iFreqs; iF++) {
            // sollte linear sein
            double adLinGainOffset[] = LinearFit.linearRegression(adSetAmplitudeValues, adAmpsPerFreqFinal[iF]);
            adGain[iF] = 1.0 / adLinGainOffset[0];
        }
        // The mean gain over all frequencies is the gain that is returned.
        double uGainMean = Statistics.mean(adGain);

        for (int iF = 0; iF < iFreqs; iF++) {
            aoAmpsPerFreq[iF] = new Signal(adSetAmplitudeValues, adAmpsPerFreqFinal[iF], "f=" + MathDspUtils.formatScientific(adFrequenciesValuePerSet[0][iF], 0));
            // Example: an amplitude of 50100 with mean gain 2.0 gives 25050; minus the set 25000
            // leaves a residual of 50.
            adAmpsGainCorrectedPerFreq[iF] = MathUtil.divideScalar(adAmpsPerFreqFinal[iF], uGainMean);
            adAmpsDiffCorrectedPerFreqPerSet[iF] = MathUtil.subtract(adAmpsGainCorrectedPerFreq[iF], adSetAmplitudeValues);
            // The offset per frequency is the mean residual, keeping its sign.
            // Callers negate it to get the offset that is applied.
            adGainRemoveCalibGITs[iF] = Statistics.mean(adAmpsDiffCorrectedPerFreqPerSet[iF]);
        }
        // Offset returned is the mean over frequencies of each frequency's mean residual.
        double uOffsetCorrMean = Statistics.mean(adGainRemoveCalibGITs);

        for (int iF = 0; iF < iFreqs; iF++) {
            // After the global offset is removed, the relative difference to the set values is
            // computed per amplitude for the third plot.
            double[] adCorrected = MathUtil.subtractScalar(adAmpsGainCorrectedPerFreq[iF], uOffsetCorrMean);
            adAmpsDiffCorrectedPerFreqPerSetOffsetCorrected[iF] = MathUtil.subtractScalar(adAmpsDiffCorrectedPerFreqPerSet[iF], uOffsetCorrMean);
            double[] adAbsRelDiff = Statistics.relativeDifference(adCorrected, adSetAmplitudeValues);
            aoAmpsRemoveCalibGITsPerFreqOffsetCorrected[iF] =
                    new Signal(adSetAmplitudeValues, adAmpsDiffCorrectedPerFreqPerSetOffsetCorrected[iF], "f=" + MathDspUtils.formatScientific(adFrequenciesValuePerSet[0][iF], 0));
            aoAmpsAbsRelDiffPerFreq[iF] =
                    new Signal(adSetAmplitudeValues, adAbsRelDiff, "f=" + MathDspUtils.formatScientific(adFrequenciesValuePerSet[0][iF], 0));
        }

        PlotWindow oPW = new PlotWindow();
        oPW.setTitle("Amplituden Kennlinie");
        oPW.addEmptyPlotter();
        oPW.addEmptyPlotter();
        // Indices 0 to 2 are used, so the window must hold three plotters after the two additions.
        // The order is 0 for raw amplitudes, 1 for offset-corrected residuals and 2 for relative
        // differences.
        Plotter oPlotter = (Plotter) oPW.getPlotters().get(0);
        oPlotter.setXAxisLabel("Vset[V]");
        oPlotter.setYAxisLabel("Vpeak[V]");
        oPlotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        oPlotter = (Plotter) oPW.getPlotters().get(2);
        oPlotter.setXAxisLabel("Vset[V]");
        oPlotter.setYAxisLabel("(Vpeak_corr / Vset) [%]");
        oPlotter.setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
        oPlotter = (Plotter) oPW.getPlotters().get(1);
        oPlotter.setXAxisLabel("Vset[V]");
        oPlotter.setYAxisLabel("(Vpeak_corr - Vset) [V]");
        oPlotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        // Shows the offset negated, as run applies it, with the spread of the per-frequency gains
        // and offsets in brackets.
        String S = "gain: " + MathDspUtils.formatScientific(uGainMean, 1) + " (" + MathDspUtils.formatScientific(Statistics.stdDev(adGain), 0) + ")    " + "offset: "
                + MathDspUtils.formatScientific(uOffsetCorrMean * -1.0, 1) + " (" + MathDspUtils.formatScientific(Statistics.stdDev(adGainRemoveCalibGITs), 0) + ")";
        oPlotter.setCaption(S);
        for (int iF = 0; iF < iFreqs; iF++) {
            // Adds one curve per frequency to each plotter, labelled with its frequency.
            oPW.updateSignal(0, aoAmpsPerFreq[iF]);
            oPW.updateSignal(1, aoAmpsRemoveCalibGITsPerFreqOffsetCorrected[iF]);
            oPW.updateSignal(2, aoAmpsAbsRelDiffPerFreq[iF]);
        }

        // Second window plots gain and offset per frequency; its offset keeps the residual sign,
        // unlike the caption above.
        PlotWindow oPW1 = new PlotWindow();
        oPW1.setTitle("Gain/Offset vs frequency");
        oPW1.addEmptyPlotter();
        oPlotter = (Plotter) oPW1.getPlotters().get(0);
        oPlotter.setXAxisLabel("f[Hz]");
        oPlotter.setYAxisLabel("Gain");
        oPlotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        oPlotter = (Plotter) oPW1.getPlotters().get(1);
        oPlotter.setXAxisLabel("f[Hz]");
        oPlotter.setYAxisLabel("Offset [V]");
        oPlotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
        oPW1.addSignal(0, adFrequenciesValuePerSet[0], adGain);
        oPW1.addSignal(1, adFrequenciesValuePerSet[0], adGainRemoveCalibGITs);

        // Returns mean gain and mean residual; the third entry is the 38.7 pF constant.
        return new double[] { uGainMean, uOffsetCorrMean, 38.7e-12 };
    }

    /**
     * Sends the offset to scalar slot 0 and the gain to slot 1, then saves; both values go out
     * before the save command.
     */
    private void applyCalibration(double uGain, double uOffset) {
        double[] adValues = new double[] { uOffset, uGain }; // Params:
                                                             // 0: offset
                                                             // 1: gain
        int[] aiChannel = { 0, 1 };
        for (int i = 0; i < aiChannel.length; i++) {
            owner.dialog.controller.getCommLink().sendCommand(MeaDevice.createScalarCommand(aiChannel[i], adValues[i]));
        }
        owner.dialog.controller.getCommLink().sendCommand(MeaDevice.createSaveCommand());
    }
}
