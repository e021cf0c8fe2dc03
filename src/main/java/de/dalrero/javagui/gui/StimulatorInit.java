/*
 * Runs on the Swing event thread and only hands loading to the JavaFX thread by queuing a
 * StimulatorLoad through FxGui.runLater.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class StimulatorInit implements Runnable {
    final StimulatorDialog dialog;

    StimulatorInit(StimulatorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        StimulatorLoad r = new StimulatorLoad(this);
        FxGui.runLater(r);
    }
}
