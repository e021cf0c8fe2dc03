/*
 * For each pairing of an entry in f with an entry in amp (2 × 1 here, so two passes) it builds a
 * one-block setup and runs a single burst. That burst's voltage, current and sine-fitted spectra
 * are plotted, and the raw time signal is saved to a file. A 20-burst then supplies the spectra
 * whose first-bin mean and standard deviation become one row of a results matrix. The matrix is
 * saved after all passes and the continuous toggle is cleared.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class NoiseMeasureThread extends Thread {

    private MeasurementTester owner;

    NoiseMeasureThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        double[] f = new double[]{51741.02261662483, 51741.02261662483};
        double[] amp = new double[]{0.25};
        // One row per frequency and amplitude pair, 2 × 1 = 2 rows, filled in loop order through
        // matIndex.
        Matrix mat = new Matrix(f.length * amp.length, 4);
        int matIndex = 0;
        mat.setLabels(new String[]{"f[Hz]", "amp[V]", "U [V]", "SD_U[V]"});

        for (int fIndex = 0; fIndex < f.length; fIndex++) {
            for (int ampIndex = 0; ampIndex < amp.length; ampIndex++) {
                MeasurementSetup2 setup = null;
                try {
                    setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 0);
                    // At 250000 Hz and 30000 samples the block spans 30000 / 250000 = 0.12 s; the
                    // amplitude comes from amp for this pass.
                    setup.addSingleBlock(f[fIndex], 250000.0, 30000, 1, 1.0, 1, amp[ampIndex], 20);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Each pass gets a fresh time buffer sized to the setup, with adcCounter reset
                // before the setup is applied.
                owner.device.timeData = new Signal(setup.getTotalSamples());
                owner.device.timeData.setXData(setup.getTimeVector());
                owner.device.adcCounter = 0;
                Signal timeSig = owner.device.timeData;
                // the plot window the spectra of this pair are shown in below
                owner.controller.createPlotterWindow();

                owner.device.applySetup(setup);
                owner.controller.getCommLink().sendCommand(owner.device.getTimestampCommand(true));
                owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
                owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));

                System.out.println(setup.getTotalSamples());
                System.out.println(setup.getTotalTime() + "s");
                for (int i = 0; i < setup.getRowCount(); i++) {
                    double[] row = setup.getRow(i);
                    owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], amp[ampIndex], (int) row[2], row[0], (int) row[5], 1, row[11]));
                }
                owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
                owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(true, true));
                owner.device.sampleReal = 0;
                owner.device.sampleImag = 0;
                // Drains spectra left from earlier passes so the wait for exactly two below counts
                // only this burst.
                while (owner.device.getPendingSpectraCount() != 0) {
                    owner.device.pollSpectra();
                }

                owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
                FrequencySpectrum specPC = new FrequencySpectrum(setup.getRowCount());

                while (owner.device.getPendingSpectraCount() != 2) {
                    MathDspUtils.sleepMillis(10);
                }
                FrequencySpectrum specU = owner.device.pollSpectra()[0];
                FrequencySpectrum specI = owner.device.pollSpectra()[0];
                System.out.println("Received Spec");

                // The burst is stopped and streaming disabled before the time signal is written to
                // disk.
                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
                owner.controller.getCommLink().sendCommand(owner.device.getTimestampCommand(true));
                owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(false, true));

                // The file name embeds the frequency and amplitude, e.g. ending in _0.25V.sig, so
                // each pair gets its own file.
                timeSig.saveToFile("\\\\203.0.113.10\\messdaten\\IsX3v2\\2014-10-24-INA_Noise\\10k\\ina_" + f[fIndex] + "Hz_" + amp[ampIndex] + "V.sig");

                int tmp = 0;
                // Rows are fitted from consecutive slices of timeSig, each starting at the
                // previous rows' summed sample count.
                for (int i = 0; i < setup.getRowCount(); i++) {
                    double[] row = setup.getRow(i);

                    SineFit sine = new SineFit();
                    sine.setSampling(row[0], row[1], (int) row[2]);

                    double[] segment = MathUtil.subArray(timeSig.getY(), (int) row[2], tmp);
                    sine.accumulateSums(segment);
                    specPC.phasors[i] = sine.getComplexAmplitude();
                    tmp += (int) row[2];

                    System.out.println(sine.solveWithOffset()[1]);
                }

                owner.controller.getPlotterWindows().lastElement().showSignal(new Signal(specU.getFrequencies(), specU.getAbsoluteValues(), "SpecU"));
                owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specI.getFrequencies(), specI.getAbsoluteValues(), "SpecI"));

                specPC.setFrequencies(specU.getFrequencies());
                owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specPC.getFrequencies(), specPC.getAbsoluteValues(), "SpecPC"));

                // Drains again so the count of 40 below covers only the 20-burst.
                while (owner.device.getPendingSpectraCount() != 0) {
                    owner.device.pollSpectra();
                }

                FrequencySpectrum[] specs;
                specs = new FrequencySpectrum[20];

                owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(20));

                // Waits until at least 40 spectra are pending for a 20-burst; each loop pass below
                // keeps the first of a pair and discards the second.
                while (owner.device.getPendingSpectraCount() < 40) {
                    MathDspUtils.sleepMillis(10);
                }
                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());

                for (int i = 0; i < 20; i++) {
                    specs[i] = owner.device.pollSpectra()[0];
                    owner.device.pollSpectra();
                }

                // Only element 0 of the mean and standard deviation is kept, i.e. the first
                // frequency bin.
                SpectrumStatistics statRes = new SpectrumStatistics(specs);
                double[] row = new double[]{f[fIndex], amp[ampIndex], statRes.getAbsMean()[0], statRes.getAbsSD()[0]};
                mat.setRow(matIndex++, row);
            }
        }
        mat.save("\\\\203.0.113.10\\messdaten\\IsX3v2\\2014-10-24-INA_Noise\\10k\\mat.mat", true, false, true);
        owner.continuousToggle.setSelected(false);
    }
}
