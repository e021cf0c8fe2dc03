/*
 * Drag-over handler that accepts copy or move of files onto the given box, unless the drag started
 * from that same box.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

final class TimelapseFileDragOverHandler
implements EventHandler {
    private VBox dropTarget;

    TimelapseFileDragOverHandler(MeasurementWindowMimetasController measurementWindowMimetasController, VBox vBox) {
        this.dropTarget = vBox;
    }

    public final void handle(Event event) {
        DragEvent dragEvent = (DragEvent)event;
        if (dragEvent.getGestureSource() != this.dropTarget && dragEvent.getDragboard().hasFiles()) {
            dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        // The event is consumed whether or not a transfer mode was accepted, so parent nodes do
        // not handle it.
        dragEvent.consume();
    }
}
