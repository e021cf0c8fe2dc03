/*
 * Once the progress slider's Boolean flag turns false, tells the main window which measurement the
 * slider points at, if a main window is set.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class ProgressSliderDragEndListener
implements ChangeListener<Boolean> {
    private MeasurementWindowMimetasController controller;

    ProgressSliderDragEndListener(MeasurementWindowMimetasController controller) {
        this.controller = controller;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Boolean changing = newValue;
        if (!changing && this.controller.mainWindow != null) {
            // Truncates, then shifts down by one: a slider value of 3.0 or 3.7 both give 2.
            this.controller.mainWindow.notifyMeasurement((int)this.controller.sProgressSlider.getValue() - 1);
        }
    }
}
