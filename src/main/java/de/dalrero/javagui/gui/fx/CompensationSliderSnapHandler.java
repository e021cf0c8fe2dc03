/*
 * Snaps the compensation slider to the nearest whole value when the event came from the primary
 * mouse button; other buttons leave the slider as it is.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class CompensationSliderSnapHandler
implements EventHandler {
    private MeasurementWindowMimetasController controller;

    CompensationSliderSnapHandler(MeasurementWindowMimetasController controller) {
        this.controller = controller;
    }

    @Override
    public final void handle(Event event) {
        MouseEvent mouseEvent = (MouseEvent)event;
        if (mouseEvent.getButton() == MouseButton.PRIMARY) {
            double value = this.controller.sProgressSliderComp.getValue();
            // Math.round rounds halves up: 2.5 becomes 3 and 2.4 becomes 2.
            this.controller.sProgressSliderComp.setValue(Math.round(value));
        }
    }
}
