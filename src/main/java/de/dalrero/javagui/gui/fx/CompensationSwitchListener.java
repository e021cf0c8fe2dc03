/*
 * Keeps the compensation switch, the uncompensated-data menu item and the displayed data
 * consistent when a watched value changes. The display change is queued first with the new value.
 * Then the switch is forced on only when the value is true and compensation data exists. Otherwise
 * the uncompensated item is selected and the switch forced off.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class CompensationSwitchListener
implements ChangeListener {
    final MeasurementWindowMimetasController controller;

    CompensationSwitchListener(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
        Boolean selected;
        block5 : {
            selected = (Boolean)newValue;
            boolean hasCompensationData = true;
            if (this.controller.updateCompensationState() == Analyzer.CompensationMode.None) {
                hasCompensationData = false;
            }
            FxGui.runLater(new CompensationSwitchApplier(this, selected));
            System.out.println("(newValue, isReadCompData) = (" + selected + "," + hasCompensationData + ")");
            if (selected && hasCompensationData) {
                this.controller.compensationSwitch.switchedOnProperty().set(true);
            } else {
                this.controller.rmiUncompensatedData.setSelected(true);
                this.controller.compensationSwitch.switchedOnProperty().set(false);
            }
            // Only turning on without data raises the alert. For example, a value of true with
            // mode None sets the switch false, shows the alert and selects the uncompensated item
            // again.
            if (!selected) break block5;
            if (!hasCompensationData) {
                this.controller.mainWindow.showAlert("There are no compensation data. Load or acquire compensation data in the Compensation Tab", "Compensation is unavailable");
                this.controller.rmiUncompensatedData.setSelected(true);
            }
        }
    }
}
