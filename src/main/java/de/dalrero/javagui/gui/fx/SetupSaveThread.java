/*
 * Saves the experiment setup into the given directory off the JavaFX thread. Only when saving
 * reports failure does it schedule SetupSaveFailedDialog through Platform.runLater, so the alert
 * appears on the JavaFX thread.
 */
package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

final class SetupSaveThread extends Thread {

    final String dataSaveAbsoltuePath;

    final MeasurementStarter owner;

    SetupSaveThread(MeasurementStarter owner, String name, String dataSaveAbsoltuePath) {
        super(name);
        this.owner=owner;
        this.dataSaveAbsoltuePath = dataSaveAbsoltuePath;
    }

    @Override
    public final void run() {
        boolean saved;
        if(!(saved = this.owner.thread.window.experimentSetup.saveInDirectory(this.dataSaveAbsoltuePath)))
            Platform.runLater(new SetupSaveFailedDialog(this));
    }
}
