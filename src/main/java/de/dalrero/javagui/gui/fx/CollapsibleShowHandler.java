package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;

/**
 * Handler that, once a collapsible section is shown, re-binds the heights of its container.
 */
final class CollapsibleShowHandler
implements EventHandler {
    private Parent collapsable;
    /**
     * Always 10; the margin constructor argument is not stored.
     */
    private int margin = 10;
    private Button eventButton;
    private MeasurementWindowMimetasController controller;

    CollapsibleShowHandler(MeasurementWindowMimetasController measurementWindowMimetasController, Parent parent, int margin, Button button) {
        this.controller = measurementWindowMimetasController;
        this.collapsable = parent;
        this.eventButton = button;
    }

    public final void handle(Event event) {
        CollapsibleShowHandler closure = this;
        // Timelapse box: fixed at the parent height divided by 1.8, e.g. 900 px gives 500 px; the
        // measurement box gets at least height/2.26.
        if (closure.collapsable.getParent() == closure.controller.vbTimelapse) {
            closure.collapsable.setVisible(true);
            closure.controller.vbTimelapse.minHeightProperty().bind(closure.controller.vbMeasurementTimelapseParent.heightProperty().divide(1.8));
            closure.controller.vbTimelapse.maxHeightProperty().bind(closure.controller.vbTimelapse.minHeightProperty());
            closure.controller.vbMeasurement.minHeightProperty().bind(closure.controller.vbMeasurementTimelapseParent.heightProperty().divide(2.26));
            closure.controller.vbMeasurement.getScene().getWindow().heightProperty().addListener(closure.controller.heightChangeListener);
        } else if (closure.collapsable.getParent() == closure.controller.vbProductDetailsData) {
            closure.collapsable.setVisible(true);
            closure.controller.vbProductDetailsData.minHeightProperty().unbind();
            ReadOnlyDoubleProperty windowHeight = closure.controller.vbAnalyzerLayout.getScene().getWindow().heightProperty();
            ReadOnlyDoubleProperty sceneHeight = closure.controller.gpData.getScene().heightProperty();
            // Preview height = window height minus the data grid's scene y, the window decorations
            // (window minus scene height), the header, savedMaxHeight, the margin and the footer;
            // the y offset and footer height are taken once, not bound.
            DoubleBinding estimatedPreviewDataHeight = windowHeight.subtract(closure.controller.gpData.localToScene(new Point2D(0.0, 0.0)).getY()).subtract(windowHeight.subtract(sceneHeight)).subtract(closure.controller.gpProjectDetailsDataHeader.heightProperty()).subtract(closure.controller.savedMaxHeight).subtract(closure.margin).subtract(closure.controller.gpDataSidebarFooter.getHeight());
            // Deferred so the binding is applied after the current layout pass.
            Platform.runLater(() -> closure.controller.vbPreviewData.minHeightProperty().bind(estimatedPreviewDataHeight));
            Platform.runLater(() -> closure.controller.vbPreviewData.maxHeightProperty().bind(estimatedPreviewDataHeight));
        }
        if (closure.eventButton == closure.controller.btnDataProjectDetailsCollapse) {
            closure.eventButton.setDisable(false);
        }
    }
}
