package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Snaps the progress slider it listens to onto whole values and notifies the main window once
 * dragging is over.
 */
final class ProgressSliderValueListener
implements ChangeListener<Number> {
    private MeasurementWindowMimetasController controller;

    ProgressSliderValueListener(MeasurementWindowMimetasController controller) {
        this.controller = controller;
    }

    @Override
    public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // Truncates to an integer, so 3.7 sets the main slider to 3.
        this.controller.sProgressSlider.setValue(newValue.intValue());
        // While the main slider is being dragged, notification waits for its drag-end listener.
        if (!this.controller.sProgressSlider.isValueChanging() && this.controller.mainWindow != null) {
            // Slider values are one-based and measurement indices zero-based, so slider value 1
            // notifies index 0.
            this.controller.mainWindow.notifyMeasurement(newValue.intValue() - 1);
        }
    }
}
