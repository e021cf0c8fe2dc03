/*
 * Sweeps 200 evenly spaced frequencies and makes one measurement at each, plotting the fitted sine
 * amplitude against frequency as it goes. For each point it sends output, configuration, mode,
 * tracing, sweep and logging commands through the owner's command link. It then builds a
 * single-block setup, resets the device's time buffer and counter, starts one burst and waits for
 * four pending spectra. It fits a sine to the captured time data at that frequency and appends the
 * magnitude to a signal that was shown before the loop began. The owner's device and controller
 * are shared state, and the toggle is cleared at the end.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

final class FrequencySweepThread extends Thread {

    private MeasurementTester owner;

    FrequencySweepThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        MeasurementSetup2 setup = null;
        // The 200 sweep frequencies lie between the two bounds, and each one becomes one x value
        // of sig.
        double[] fdds = MathUtil.linspace(4972000.049322844, 4976000, 200);
        Signal sig = new Signal();
        // The signal is shown while still empty and grows one point per iteration, so it is drawn
        // as points arrive.
        owner.controller.showSignal(sig);
        for (int i = 0; i < fdds.length; i++) {
            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));
            try {
                setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 0);
                setup.addSingleBlock(fdds[i], owner.device.getAdcCommands().getFrequencies()[0].doubleValue(), 1000, 1, 1.0D, 1, 0.25D, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A fresh buffer sized from the setup and a zeroed counter are installed before the
            // burst starts, so each point reads only its own capture.
            owner.device.timeData = new Signal(setup.getTotalSamples());
            owner.device.timeData.setXData(setup.getTimeVector());
            owner.device.adcCounter = 0;
            owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
            owner.controller.getCommLink().sendCommand(owner.helper.setTracing(true));
            double[] row = setup.getRow(0);
            // The row values are passed positionally in the order the sweep command expects, and
            // elements 2 and 5 are truncated to int.
            owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], row[7], (int) row[2], row[0], (int) row[5], 1.0, 1000000));
            System.out.println(Arrays.toString(row));
            owner.device.applySetup(setup);
            owner.controller.getCommLink().sendCommand(owner.helper.setLogging(true));
            // discard any buffers left over from earlier measurements
            while (owner.device.pollSpectra() != null) ;
            owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
            // This polls every 10 ms with no timeout and ends only when exactly four spectra are
            // pending.
            while (owner.device.getPendingSpectraCount() != 4) {
                MathDspUtils.sleepMillis(10);
            }
            System.out.println("Received Spec");

            SineFit sine;
            (sine = new SineFit()).setSampling(fdds[i], owner.device.getAdcCommands().getFrequencies()[0].doubleValue(), 1000);
            sine.accumulateSums(owner.device.timeData.getY());
            // Each point has x equal to the drive frequency and y equal to the magnitude of the
            // fitted complex amplitude.
            sig.addSample(fdds[i], sine.getComplexAmplitude().getAbs());
            // This refreshes the most recently added plotter window so the new point appears.
            owner.controller.getPlotterWindows().get(owner.controller.getPlotterWindows().size() - 1).refresh();

        }
        // Deselecting the toggle happens only after all 200 points have been measured.
        owner.continuousToggle.setSelected(false);
    }

}
