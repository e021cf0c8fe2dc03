/*
 * Event handler that does nothing; its constructor ignores the controller it is given.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class NoActionHandler
implements EventHandler {
    NoActionHandler(MeasurementWindowMimetasController controller) {
    }

    @Override
    public final void handle(Event event) {
    }
}
