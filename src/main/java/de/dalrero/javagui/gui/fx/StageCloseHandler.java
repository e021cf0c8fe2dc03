/*
 * Event handler that closes the stage given at construction, whatever event it receives.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.Stage;

final class StageCloseHandler
implements EventHandler {
    private Stage stage;

    StageCloseHandler(MeasurementWindowMimetasController measurementWindowMimetasController, Stage stage) {
        this.stage = stage;
    }

    public final void handle(Event event) {
        this.stage.close();
    }
}
