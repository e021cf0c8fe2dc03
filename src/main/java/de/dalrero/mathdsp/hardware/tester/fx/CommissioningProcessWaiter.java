/*
 * Background job started by addProcess that holds one progress component until the controller's
 * process box has been injected, then passes the attach step to the JavaFX thread through
 * CommissioningProcessAdder.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.ProgressComponentController;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class CommissioningProcessWaiter implements Runnable {
    final CommissioningTestsController owner;
    final ProgressComponentController comp;

    CommissioningProcessWaiter(CommissioningTestsController owner,
                               ProgressComponentController comp) {
        this.owner = owner;
        this.comp = comp;
    }

    @Override
    public final void run() {
        // waits until the FXML fields are injected
        while (this.owner.vbProcesses == null)
            MathDspUtils.sleepMillis(10);
        // Reached only once the 10 ms polling finds the box, and that loop has no time limit; the
        // add itself must run on the JavaFX thread.
        FxGui.runLater(new CommissioningProcessAdder(this));
    }
}
