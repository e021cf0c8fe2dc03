/*
 * Adjusts the measurement window when the selected main tab changes, and always refreshes the
 * queue panes at the end. The data tab only relabels the setup menu item. The compensation tab
 * rebuilds a disabled board selection panel. Any other tab updates the selection panel, relabels
 * the menu item to "Data preview" and selects the first measurement.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Tab;

final class MainTabSelectionListener
implements ChangeListener<Tab> {
    private MeasurementWindowMimetasController controller;

    MainTabSelectionListener(MeasurementWindowMimetasController controller) {
        this.controller = controller;
    }

    @Override
    public final void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {
        if (newTab == this.controller.tData) {
            this.controller.miEditSetup.setText("Edit setup");
        } else if (newTab == this.controller.tabCompensation) {
            this.controller.hbCompensationSelectionPanel.getChildren().clear();
            // Board types 2 and 99 skip this block. Type -1 enters it but adds nothing. All three
            // therefore reach the fallback below, which also replaces the id set here for -1.
            if (((OrganoPlateDevice)this.controller.deviceHolder.get()).getTypeContactBoard() != 2 && ((OrganoPlateDevice)this.controller.deviceHolder.get()).getTypeContactBoard() != 99) {
                if (((OrganoPlateDevice)this.controller.deviceHolder.get()).getTypeContactBoard() != -1) {
                    this.controller.hbCompensationSelectionPanel.getChildren().add((Node)this.controller.selectedMeasurement.getActivePanel());
                }
                this.controller.hbCompensationSelectionPanel.setId("hbCompensationSelectionPanel");
            }
            if (this.controller.hbCompensationSelectionPanel.getChildren().size() == 0) {
                this.controller.hbCompensationSelectionPanel.getChildren().add(this.controller.board1704Panel);
                this.controller.hbCompensationSelectionPanel.setId("organoPlateSelectionPanel3Lane");
            }
            // Disabled, so the panel is shown on this tab but takes no input.
            this.controller.hbCompensationSelectionPanel.setDisable(true);
            this.controller.miEditSetup.setText("Edit setup");
        } else {
            this.controller.updateSelectionPanel();
            this.controller.miEditSetup.setText("Data preview");
            this.controller.selectFirstMeasurement();
        }
        this.controller.refreshQueuePanes();
    }
}
