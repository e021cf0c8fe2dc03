package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Snaps the compensated progress slider it listens to onto whole values and tells the main window
 * which measurement to show.
 */
final class CompensationSliderValueListener
implements ChangeListener {
    private MeasurementWindowMimetasController controller;

    CompensationSliderValueListener(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
        Number number;
        block3 : {
            // A null or non-Number new value throws here.
            number = (Number)newValue;
            // intValue truncates, so 2.7 snaps to 2, while the mouse snap handler rounds instead.
            // The reset fires this listener once more with the whole value, which then changes
            // nothing.
            this.controller.sProgressSliderComp.setValue(number.intValue());
            // No notify while the user is still dragging the slider; only the settled value is
            // sent.
            if (this.controller.sProgressSliderComp.isValueChanging()) break block3;
            // The main window may not be set yet during setup.
            if (this.controller.mainWindow == null) break block3;
            // The value is one-based; notifyMeasurement receives a zero-based index, e.g. 5
            // becomes 4.
            this.controller.mainWindow.notifyMeasurement(number.intValue() - 1);
        }
    }
}
