/*
 * Handles the compensated-data menu item by queuing the display change to match the item's
 * selection. If the item is selected while the controller reports no compensation mode, it turns
 * the compensation switch off and shows an alert.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;

import javafx.event.Event;
import javafx.event.EventHandler;

final class CompensatedDataMenuHandler
implements EventHandler {
    final MeasurementWindowMimetasController controller;

    CompensatedDataMenuHandler(MeasurementWindowMimetasController measurementWindowMimetasController) {
        this.controller = measurementWindowMimetasController;
    }

    public final void handle(Event event) {
        boolean selected;
        block3 : {
            selected = this.controller.rmiCompensatedData.isSelected();
            boolean hasCompensationData = true;
            // updateCompensationState is called on every event, and a result of None counts as
            // having no compensation data.
            if (this.controller.updateCompensationState() == Analyzer.CompensationMode.None) {
                hasCompensationData = false;
            }
            // The display change is queued before the check below, so it is requested even when
            // the alert path then turns the switch off.
            FxGui.runLater(new CompensatedDataMenuApplier(this, selected));
            System.out.println("(newValue, isReadCompData) = (" + selected + "," + hasCompensationData + ")");
            if (!selected) break block3;
            if (!hasCompensationData) {
                this.controller.compensationSwitch.switchedOnProperty().set(false);
                this.controller.mainWindow.showAlert("There are no compensation data. Load or acquire compensation data in the Compensation Tab", "Compensation is unavailable");
            }
        }
    }
}
