/*
 * Toggles a power command to the tester's controller once a second while the power button stays
 * selected, counts unacknowledged sends, then sends a closing command and prints a timestamped
 * summary.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class PowerOnDownTestThread extends Thread {
    private Mimetas1607TesterFx owner;

    PowerOnDownTestThread(final Mimetas1607TesterFx tester, final String threadName) {
        super(threadName);
        this.owner = tester;
    }
    
    @Override
    public final void run() {
        boolean success = true;
        boolean powerState = false;
        long missingACKs = 0L;
        boolean previousState = false;
        // The button is read once per round, so a stop takes effect only after the current send
        // and sleep.
        while (this.owner.powerOnDownButton.isSelected()) {
            final boolean retVal = MimetasMainWindow.sendPowerCommandWithAck(powerState, this.owner.controller);
            success = (success && retVal);
            if (!retVal) {
                ++missingACKs;
                MathDspUtils.printTimestamped("testSendPowerOnDown send powerdown (" + powerState + ") failed: " + success + " with " + missingACKs + " missing Acks");
            }
            else {
                // The state flips only on an acknowledged send, so a failed command is retried
                // with the same value.
                previousState = !powerState;
                powerState = !powerState;
            }
            MathDspUtils.sleepMillis(1000);
        }
        // leave the device powered on when the test stops
        if (!previousState) {
            // The send comes before the && so it still runs when success is already false.
            success = (MimetasMainWindow.sendPowerCommandWithAck(false, this.owner.controller) && success);
        }
        MathDspUtils.printTimestamped("testSendPowerOnDown was successfull: " + success + " with " + missingACKs + " missing Acks");
    }
}
