/*
 * Runs on the Swing event thread and only hands the loading work to the JavaFX thread by queuing
 * an ExternalStimulatorLoad through FxGui.runLater.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class ExternalStimulatorInit implements Runnable {
    final ExternalStimulatorDialog dialog;

    ExternalStimulatorInit(ExternalStimulatorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        ExternalStimulatorLoad r = new ExternalStimulatorLoad(this);
        FxGui.runLater(r);
    }
}
