package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

/**
 * Thread that moves the setup update and save dialog onto the FX application thread.
 */
final class MeasurementWindowMimetasControllerClosure16
extends Thread {
    final MeasurementWindowMimetasController controller;

    MeasurementWindowMimetasControllerClosure16(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void run() {
        Platform.runLater(new Runnable(){

            public final void run() {
                // The setup is updated before saving so the dialog saves current values.
                MeasurementWindowMimetasControllerClosure16.this.controller.mainWindow.updateSetupFromWindow();
                MeasurementWindowMimetasControllerClosure16.this.controller.mainWindow.saveSetupWithDialog();
            }
        });
    }
}
