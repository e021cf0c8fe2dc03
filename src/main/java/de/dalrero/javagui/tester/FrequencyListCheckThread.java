/*
 * Runs 1000 random frequency sweeps and checks that the frequency list the device reports matches
 * the list a local MeasurementSetup2 computes for the same sweep. Each pass sends the scan to the
 * device over the comm link and refills the setup with the same start, stop and step values. It
 * then polls the device until it has reported at least as many frequencies as there are steps. Any
 * entry whose relative difference exceeds 1e-4 is printed to stderr, and a dialog at the end tells
 * whether any pass had such an entry.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class FrequencyListCheckThread extends Thread {
    private MeasurementTester owner;

    FrequencyListCheckThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The fixed seed makes every run draw the same sequence of sweeps, so a failing case can
        // be reproduced.
        MersenneTwister random = new MersenneTwister(123456789L);
        MeasurementSetup2 setup = null;

        try {
            // Built once and reused; each pass clears and refills its blocks instead of building a
            // new setup.
            setup = new MeasurementSetup2(this.owner.device, 1, 2, "MAIN PORT", new int[0][], 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        this.owner.controller.getProgressBar().setValue(0);
        boolean hasError = false;

        for (int iteration = 0; iteration < 1000; ++iteration) {
            // Dividing by 10 maps iterations 0..999 onto 0..99 on the progress bar.
            this.owner.controller.getProgressBar().setValue((int) ((double) iteration / 10.0D));
            // Start lies in 1 kHz..10 kHz and stop in 100 kHz..1 MHz, each rounded through float;
            // the step count lies in 1..100.
            double startFrequency = (new Float(random.nextDouble() * 9000.0D + 1000.0D)).floatValue();
            double stopFrequency = (new Float(random.nextDouble() * 900000.0D + 100000.0D)).floatValue();
            int stepCount = random.nextInt(100) + 1;
            this.owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setMeasurementConfigDefault(2, 1, 1));
            this.owner.controller.getCommLink()
                    .sendCommand(CommandFactory.buildFrequencyScan(startFrequency, stopFrequency, stepCount, 1, 0.0D, 0.1D));
            // Clearing first makes the setup's frequency list describe only this pass's sweep, the
            // one just sent to the device.
            setup.clearBlocks();
            setup.addBlock(startFrequency, stopFrequency, stepCount, 1, 0.0D, 100.0D, 20, 0.0D, 0.0D, 0.0D);
            this.owner.device.clearFrequencies();
            this.owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
            // Testen ob die Frequenzlisten uebereinstimmen
            while (this.owner.device.getFrequencies() == null
                    || this.owner.device.getFrequencies().length < stepCount) {
                // There is no timeout; the thread waits here until the device reports at least
                // stepCount frequencies.
                MathDspUtils.sleepMillis(1);
            }
            double[] deviceFrequencies = this.owner.device.getFrequencies();
            double[] setupFrequencies = setup.getDdsFrequencies();

            // Both values are narrowed to float before the relative difference is taken. For
            // example, setup 100000 and device 100011 give 11 / 100000 = 0.00011, which exceeds
            // the limit and is reported.
            for (int index = 0; index < deviceFrequencies.length; ++index) {
                if (Math.abs(
                        (new Float(deviceFrequencies[index])).floatValue() - (new Float(setupFrequencies[index])).floatValue())
                        / (new Float(setupFrequencies[index])).floatValue() > 0.0001D) {
                    System.err.println("Freq Err: #" + index + ",\t" + (new Float(deviceFrequencies[index]))
                            + ",\t" + (new Float(setupFrequencies[index])) + ",\t"
                            + Math.abs((new Float(deviceFrequencies[index])).floatValue()
                            - (new Float(setupFrequencies[index])).floatValue())
                            + ",\t"
                            + Math.abs((new Float(deviceFrequencies[index])).floatValue()
                            - (new Float(setupFrequencies[index])).floatValue())
                            / (new Float(setupFrequencies[index])).floatValue() * 100.0D
                            + "%");
                    hasError = true;
                }
            }
        }

        // hasError is set as soon as any index in any pass exceeds the limit, and nothing clears
        // it.
        if (hasError) {
            JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(),
                    "FreqListTest completed WITH ERRORS.", "Result", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(),
                    "FreqListTest completed without errors.", "Result", JOptionPane.PLAIN_MESSAGE);
        }

        this.owner.controller.getProgressBar().setValue(0);
    }
}
