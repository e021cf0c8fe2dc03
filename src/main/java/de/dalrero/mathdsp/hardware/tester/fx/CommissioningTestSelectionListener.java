/*
 * Keeps selectedCount and the chooser's select-all box in step with one test check box. Checking
 * any box sets select-all; unchecking lowers the count and clears select-all when the count
 * reaches zero. It reaches the chooser through the CommissioningTestAdder that created it.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

@SuppressWarnings("Duplicates")
final class CommissioningTestSelectionListener implements ChangeListener<Boolean> {
    private CommissioningTestAdder owner;

    CommissioningTestSelectionListener(CommissioningTestAdder owner) {
        this.owner = owner;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> observable,
                              Boolean oldValue,
                              Boolean newValue) {
        if (newValue == true) {
            CommissioningTestChooserController.selectedCount++;
            // setSelected does not fire the box's action, so selAll does not run and the other
            // boxes keep their state.
            if (!this.owner.owner.cbSelectAll.isSelected()) {
                this.owner.owner.cbSelectAll.setSelected(true);
            }
        } else {
            CommissioningTestChooserController.selectedCount--;
            if (CommissioningTestChooserController.selectedCount == 0) {
                this.owner.owner.cbSelectAll.setSelected(false);
            }
        }
    }
}
