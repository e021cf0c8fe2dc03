/*
 * Runs a SineFit model locally over a fixed test waveform and, separately, sends the device the
 * command sequence that configures and starts a measurement. The model is given sampling settings,
 * its cosine sums are accumulated, and then it is fed the scaled samples. The device gets a
 * sine-fit command with the same 2000, 100000 and 101 values. The model's normal matrix,
 * reciprocal determinant and complex amplitude are printed to standard output.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.models.SineFit;

final class SineFitTestThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /** Creates a new \p SineFitTestThread for the given \p DeviceTester */
    SineFitTestThread(DeviceTester tester) {
        this.tester = tester;
    }

    @Override
    public final void run() {

        SineFit m = new SineFit();
        m.setSampling((double) 2000, 100000, 101);
        m.accumulateCosineSums();

        // raw samples of a test sine, scaled by 1/32768
        double[] x = {0.0, 2053.0, 4074.0, 6031.0, 7893.0,
                9630.0, 11215.0, 12624.0, 13833.0, 14824.0, 15582.0, 16093.0, 16351.0, 16351.0, 16093.0, 15582.0,
                14824.0, 13833.0, 12624.0, 11215.0, 9630.0, 7893.0, 6031.0, 4074.0, 2053.0, 0.0, -2053.0, -4075.0,
                -6031.0, -7893.0, -9630.0, -11216.0, -12624.0, -13833.0, -14825.0, -15582.0, -16094.0, -16352.0,
                -16352.0, -16094.0, -15582.0, -14825.0, -13833.0, -12624.0, -11216.0, -9630.0, -7893.0, -6031.0,
                -4075.0, -2053.0, 0.0, 2053.0, 4074.0, 6031.0, 7893.0, 9630.0, 11215.0, 12624.0, 13833.0, 14824.0,
                15582.0, 16093.0, 16351.0, 16351.0, 16093.0, 15582.0, 14824.0, 13833.0, 12624.0, 11215.0, 9630.0,
                7893.0, 6031.0, 4074.0, 2053.0, 0.0, -2053.0, -4075.0, -6031.0, -7893.0, -9630.0, -11216.0, -12624.0,
                -13833.0, -14825.0, -15582.0, -16094.0, -16352.0, -16352.0, -16094.0, -15582.0, -14825.0, -13833.0,
                -12624.0, -11216.0, -9630.0, -7893.0, -6031.0, -4075.0, -2053.0, 0.0};

        // The array holds 101 entries, matching the count passed to setSampling; a peak of 16351
        // becomes about 0.499.
        double[] values = MathUtil.scale(x, 3.0517578125e-05);

        m.accumulateSums(values);

        // The thread only sends commands and never reads the device's reply, so the printed values
        // come from the local model alone.
        tester.send(tester.eitDevice.buildResetCommand());
        tester.send(tester.eitDevice.buildBurstCommand(1));
        tester.send(EitDevice.buildActiveChannelMaskCommand(0b11111111));
        tester.send(EitDevice.buildSineFitCommand(2000, 100000, 0.01, 101));
        tester.send(EitDevice.buildResetEnableCommand(true));
        tester.send(EitDevice.buildSwitchEnableCommand(false));
        tester.send(tester.eitDevice.buildChannelCommand(1,2));
        tester.send(tester.eitDevice.buildOutputCommand(EitDevice.MODE_THREE,true));
        // The device's own number-of-channels setting is set from its channel count before the
        // measurement starts.
        tester.eitDevice.setNumOfChannels(tester.eitDevice.getChannelCount());
        tester.send(tester.eitDevice.buildMeasureStartCommand(true));

        System.out.println(m.getNormalMatrix());
        System.out.println("\t\t"+1.0/m.getDeterminant());
        System.out.println(m.getComplexAmplitude());
    }
}
