package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Polls ampRangeRunning once a second and clears ampRangeToggle when it turns false.
 */
final class AmpRangeWatchThread extends Thread {

    private MeasurementTester owner;

    AmpRangeWatchThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (owner.ampRangeRunning) {
            MathDspUtils.sleepMillis(1000);
        }

        // Because of the sleep, the toggle clears up to one second after ampRangeRunning turns
        // false.
        owner.ampRangeToggle.setSelected(false);
    }
}
