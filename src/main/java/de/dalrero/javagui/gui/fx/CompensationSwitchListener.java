package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Change listener for the compensated-data toggle; keeps the switch, menu items and shown data
 * consistent.
 */
final class CompensationSwitchListener
implements ChangeListener {
    final MeasurementWindowMimetasController controller;

    CompensationSwitchListener(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void changed(ObservableValue observableValue, Object object, Object object2) {
        Boolean selected;
        CompensationSwitchListener closure;
        block5 : {
            closure = this;
            // The new value; cast and later unboxed, so it must be a non-null Boolean.
            selected = (Boolean)object2;
            boolean hasCompensationData = true;
            if (closure.controller.updateCompensationState() == Analyzer.CompensationMode.None) {
                hasCompensationData = false;
            }
            FxGui.runLater(new CompensationSwitchApplier(closure, selected));
            System.out.println("(newValue, isReadCompData) = (" + selected + "," + hasCompensationData + ")");
            // Compensated view only when requested and data exist; every other case falls back to
            // uncompensated in both controls.
            if (selected && hasCompensationData) {
                closure.controller.compensationSwitch.switchedOnProperty().set(true);
            } else {
                closure.controller.rmiUncompensatedData.setSelected(true);
                closure.controller.compensationSwitch.switchedOnProperty().set(false);
            }
            // The alert is only for a request that could not be honoured.
            if (!selected) break block5;
            if (!hasCompensationData) {
                closure.controller.mainWindow.showAlert("There are no compensation data. Load or acquire compensation data in the Compensation Tab", "Compensation is unavailable");
                // Selected again after the alert so the menu cannot stay on compensated.
                closure.controller.rmiUncompensatedData.setSelected(true);
            }
        }
    }
}
