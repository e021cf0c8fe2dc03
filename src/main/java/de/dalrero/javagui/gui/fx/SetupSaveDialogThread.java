/*
 * Background thread that posts one runnable to the JavaFX application thread. That runnable
 * refreshes the setup from the window and then opens the save dialog. Both calls run in that order
 * on the FX thread, so the refresh finishes before the dialog appears.
 */
package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

final class SetupSaveDialogThread
extends Thread {
    final MeasurementWindowMimetasController controller;

    SetupSaveDialogThread(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void run() {
        Platform.runLater(new Runnable(){

            public final void run() {
                SetupSaveDialogThread.this.controller.mainWindow.updateSetupFromWindow();
                SetupSaveDialogThread.this.controller.mainWindow.saveSetupWithDialog();
            }
        });
    }
}
