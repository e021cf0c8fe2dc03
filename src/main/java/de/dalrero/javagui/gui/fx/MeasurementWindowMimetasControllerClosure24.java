package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.Stage;

/**
 * Handler that closes the given stage; the controller argument is not kept.
 */
final class MeasurementWindowMimetasControllerClosure24
implements EventHandler {
    private Stage stage;

    MeasurementWindowMimetasControllerClosure24(MeasurementWindowMimetasController measurementWindowMimetasController, Stage stage) {
        this.stage = stage;
    }

    public final void handle(Event event) {
        MeasurementWindowMimetasControllerClosure24 closure = this;
        closure.stage.close();
    }
}
