/*
 * Shows a collapsed section again and rebinds heights so it gets its share of the window, with the
 * behavior chosen by the container the section sits in. For the timelapse box, its height is
 * pinned to a fraction of the shared parent and a window-height listener is attached. For the
 * product-details box, the preview area is sized from what is left of the window. All layout state
 * lives in the controller's fields, which this handler reads and rebinds.
 */
package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;

final class CollapsibleShowHandler
implements EventHandler {
    private Parent collapsable;
    private int margin = 10;
    private Button eventButton;
    private MeasurementWindowMimetasController controller;

    CollapsibleShowHandler(MeasurementWindowMimetasController measurementWindowMimetasController, Parent parent, int margin, Button button) {
        this.controller = measurementWindowMimetasController;
        this.collapsable = parent;
        this.eventButton = button;
    }

    public final void handle(Event event) {
        if (this.collapsable.getParent() == this.controller.vbTimelapse) {
            this.collapsable.setVisible(true);
            // The timelapse box gets 1/1.8 (about 56%) of the parent height, with min and max both
            // bound so its height is fixed. The measurement box gets at least 1/2.26 (about 44%).
            // For example, a 900 px parent gives a 500 px timelapse box and a measurement box of
            // at least about 398 px.
            this.controller.vbTimelapse.minHeightProperty().bind(this.controller.vbMeasurementTimelapseParent.heightProperty().divide(1.8));
            this.controller.vbTimelapse.maxHeightProperty().bind(this.controller.vbTimelapse.minHeightProperty());
            this.controller.vbMeasurement.minHeightProperty().bind(this.controller.vbMeasurementTimelapseParent.heightProperty().divide(2.26));
            // Requires the box to be in a scene shown in a window, because getScene() and
            // getWindow() are dereferenced directly.
            this.controller.vbMeasurement.getScene().getWindow().heightProperty().addListener(this.controller.heightChangeListener);
        } else if (this.collapsable.getParent() == this.controller.vbProductDetailsData) {
            this.collapsable.setVisible(true);
            // Releases any earlier binding on the details box's minimum height so it can size
            // freely again.
            this.controller.vbProductDetailsData.minHeightProperty().unbind();
            ReadOnlyDoubleProperty windowHeight = this.controller.vbAnalyzerLayout.getScene().getWindow().heightProperty();
            ReadOnlyDoubleProperty sceneHeight = this.controller.gpData.getScene().heightProperty();
            // Preview height is the window height minus the grid's scene Y offset, the window
            // decoration (window minus scene height), the header height, savedMaxHeight, the
            // margin and the footer height. The offset and footer height are read once here, while
            // the window, scene and header heights stay live. For example, 800 - 100 - (800 - 770)
            // - 30 - 200 - 10 - 40 = 390.
            DoubleBinding estimatedPreviewDataHeight = windowHeight.subtract(this.controller.gpData.localToScene(new Point2D(0.0, 0.0)).getY()).subtract(windowHeight.subtract(sceneHeight)).subtract(this.controller.gpProjectDetailsDataHeader.heightProperty()).subtract(this.controller.savedMaxHeight).subtract(this.margin).subtract(this.controller.gpDataSidebarFooter.getHeight());
            // Both bindings are queued with Platform.runLater, so they are applied after this
            // handler returns.
            Platform.runLater(() -> this.controller.vbPreviewData.minHeightProperty().bind(estimatedPreviewDataHeight));
            Platform.runLater(() -> this.controller.vbPreviewData.maxHeightProperty().bind(estimatedPreviewDataHeight));
        }
        // Re-enables the collapse button only when this handler was created for that button.
        if (this.eventButton == this.controller.btnDataProjectDetailsCollapse) {
            this.eventButton.setDisable(false);
        }
    }
}
