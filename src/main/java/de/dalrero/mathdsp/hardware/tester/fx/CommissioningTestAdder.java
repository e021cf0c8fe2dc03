/*
 * Runs on the JavaFX thread, queued by addTest, to turn one test name into a check component and
 * register it with the chooser.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.CheckComponentController;

/**
 * adds a Test to the List
 */
 final class CommissioningTestAdder implements Runnable {
    private String text;

    CommissioningTestAdder(CommissioningTestChooserController owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    final CommissioningTestChooserController owner;

    @SuppressWarnings("Duplicates")
    @Override
    public final void run() {
        CheckComponentController con = new CheckComponentController(this.text);
        // Both statics are shared by every chooser; each added test raises the selected count by
        // one.
        CommissioningTestChooserController.checkBoxes.add(con.getCheckEntry());
        CommissioningTestChooserController.selectedCount++;
        con.getCheckEntry().selectedProperty()
                .addListener(new CommissioningTestSelectionListener(this));
        this.owner.checkboxParent.getChildren().add(con);
        // testNames and checkComponents are appended together so that one index names and shows
        // one test, which searchEntered and selAll rely on.
        this.owner.testNames.add(this.text);
        this.owner.checkComponents.add(con);
    }
}
