package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

/**
 * Worker thread whose only job is to hand the firmware check back to the FX application thread.
 */
final class MeasurementWindowMimetasControllerClosure10Thread
extends Thread {
    final MeasurementWindowMimetasControllerClosure10 outer;

    MeasurementWindowMimetasControllerClosure10Thread(MeasurementWindowMimetasControllerClosure10 outer) {
        this.outer = outer;
    }

    public final void run() {
        // checkFirmwareVersion touches the UI, so it must run on the FX thread, not on this one.
        Platform.runLater(new Runnable(){

            public final void run() {
                MeasurementWindowMimetasControllerClosure10Thread.this.outer.controller.mainWindow.checkFirmwareVersion();
            }
        });
    }
}
