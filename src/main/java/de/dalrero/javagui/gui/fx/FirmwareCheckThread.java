/*
 * Background thread whose only work is to post the main window's firmware version check onto the
 * JavaFX application thread, where the check then runs.
 */
package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

final class FirmwareCheckThread
extends Thread {
    final FirmwareCheckDeviceListener outer;

    FirmwareCheckThread(FirmwareCheckDeviceListener outer) {
        this.outer = outer;
    }

    public final void run() {
        Platform.runLater(new Runnable(){

            public final void run() {
                FirmwareCheckThread.this.outer.controller.mainWindow.checkFirmwareVersion();
            }
        });
    }
}
