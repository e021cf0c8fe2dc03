package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

final class EClosure8x1x2 extends Thread {

    final String dataSaveAbsoltuePath;

    final MeasurementStarter owner;

    EClosure8x1x2(MeasurementStarter owner, String name, String dataSaveAbsoltuePath) {
        super(name);
        this.owner=owner;
        this.dataSaveAbsoltuePath = dataSaveAbsoltuePath;
    }

    @Override
    public final void run() {
        boolean saved;
        // Saving blocks this thread, not the UI; on failure the alert is queued to the JavaFX
        // thread.
        if(!(saved = this.owner.thread.window.experimentSetup.saveInDirectory(this.dataSaveAbsoltuePath)))
            Platform.runLater(new EClosure8x1x2x1(this));
    }
}
