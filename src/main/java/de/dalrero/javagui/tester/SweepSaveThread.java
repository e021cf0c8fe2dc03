/*
 * All result files go into a folder named by the start time, created before the loop. Each pass
 * resets the time buffer, applies a one-block setup and sends the commands for it. One burst is
 * used for plotting and a sine-fit comparison, and its raw time signal is saved. A 10-burst then
 * gives the statistics row. The matrix is saved once after every pass and the continuous toggle is
 * cleared.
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

import java.io.File;

/**
 * For each sample count from MathUtil.truncate(MathUtil.linspace(1, 1000, 1000)), this records one 15 kHz block at
 * 390625 Hz ADC rate. It saves the time signal and writes the mean and standard deviation of ten
 * repeated spectra into one matrix row.
 */
final class SweepSaveThread extends Thread {

    private MeasurementTester owner;

    SweepSaveThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // currentTimeMillis in the folder name keeps repeated runs apart; mkdirs also creates
        // missing parent folders.
        String savePath = "\\\\203.0.113.10\\messdaten\\IsX3v2\\2014-10-27\\" + System.currentTimeMillis() + "\\";
        MeasurementSetup2 setup = null;
        (new File(savePath)).mkdirs();
        int[] sampleCount = MathUtil.truncate(MathUtil.linspace(1, 1000, 1000));
        // One matrix row per entry of sampleCount, filled in order through matIndex.
        Matrix mat = new Matrix(sampleCount.length, 3);
        int matIndex = 0;
        mat.setLabels(new String[]{"fadc[Hz]", "U [V]", "SD_U[V]"});

        for (int index = 0; index < sampleCount.length; index++) {
            setup = null;
            try {
                setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 0);
                // Only the sample count changes between passes; frequency, rate and level stay
                // fixed.
                setup.addSingleBlock(15000.0, 390625.0, sampleCount[index], 1, 1.0, 1, 0.01, 20);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            owner.device.timeData = new Signal(setup.getTotalSamples());
            owner.device.timeData.setXData(setup.getTimeVector());
            owner.device.adcCounter = 0;
            Signal timeSig = owner.device.timeData;
            timeSig.setName("" + sampleCount[index]);

            // An empty Signal is registered with the device view here, not timeSig.
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(new Signal());
            owner.device.applySetup(setup);
            owner.controller.getCommLink().sendCommand(owner.device.getTimestampCommand(true));
            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));

            for (int i = 0; i < setup.getRowCount(); i++) {
                double[] row = setup.getRow(i);
                owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], 0.01, (int) row[2], row[0], (int) row[5], 1, row[11]));
            }
            owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
            owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(true, true));
            owner.device.sampleReal = 0;
            owner.device.sampleImag = 0;
            // Drains leftovers so the wait for exactly two spectra covers only this burst.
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

            owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            owner.controller.getCommLink().sendCommand(owner.device.getTimestampCommand(true));
            owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(false, true));

            // The file name is the sample count plus Sps.sig, e.g. 250Sps.sig for a 250-sample
            // block.
            timeSig.saveToFile(savePath + sampleCount[index] + "Sps.sig");

            int tmp = 0;
            // Each row is fitted from its own slice of timeSig, offset by the sample counts of
            // earlier rows.
            for (int i = 0; i < setup.getRowCount(); i++) {
                double[] row = setup.getRow(i);

                SineFit sine = new SineFit();
                sine.setSampling(row[0], row[1], (int) row[2]);

                double[] segment = MathUtil.subArray(timeSig.getY(), (int) row[2], tmp);
                sine.accumulateSums(segment);
                specPC.phasors[i] = sine.getComplexAmplitude();
                tmp += (int) row[2];

            }

            owner.controller.getPlotterWindows().lastElement().showSignal(new Signal(specU.getFrequencies(), specU.getAbsoluteValues(), "SpecU"));
            owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specI.getFrequencies(), specI.getAbsoluteValues(), "SpecI"));

            specPC.setFrequencies(specU.getFrequencies());
            owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specPC.getFrequencies(), specPC.getAbsoluteValues(), "SpecPC"));

            while (owner.device.getPendingSpectraCount() != 0) {
                owner.device.pollSpectra();
            }

            FrequencySpectrum[] specs;
            specs = new FrequencySpectrum[10];

            owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(10));

            // A 10-burst is awaited as at least 20 pending spectra; the loop below keeps the first
            // of each pair and discards the second.
            while (owner.device.getPendingSpectraCount() < 20) {
                MathDspUtils.sleepMillis(10);
            }
            owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());

            for (int i = 0; i < 10; i++) {
                specs[i] = owner.device.pollSpectra()[0];
                owner.device.pollSpectra();
            }

            SpectrumStatistics statRes = new SpectrumStatistics(specs);
            double[] row = new double[]{sampleCount[index], statRes.getAbsMean()[0], statRes.getAbsSD()[0]};
            mat.setRow(matIndex++, row);
            // Printed with the relative standard deviation in percent, while the matrix row holds
            // the absolute one.
            System.out.println(sampleCount[index] + "\t" + statRes.getAbsMean()[0] + "V" + "\t" + statRes.getRelativeAbsSD()[0] + "%");
        }
        mat.save(savePath + "mat.mat", true, false, true);
        owner.continuousToggle.setSelected(false);
    }
}
