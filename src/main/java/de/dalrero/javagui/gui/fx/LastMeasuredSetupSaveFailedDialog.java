/*
 * Shows an error alert naming the last-measured-setup directory and the allowed name characters.
 * LastMeasuredSetupSaveThread schedules it through Platform.runLater when saving fails, so it runs
 * on the JavaFX thread.
 */
package de.dalrero.javagui.gui.fx;

final class LastMeasuredSetupSaveFailedDialog implements java.lang.Runnable {
    private LastMeasuredSetupSaveThread owner;

    LastMeasuredSetupSaveFailedDialog(LastMeasuredSetupSaveThread owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        owner.owner.thread.window.showAlert("Setup could not be saved as last measured setup. Please check your write permission and the syntax of project name, plate ID and path " + owner.owner.thread.window.lastMeasuredSetupDir +
                "\n Allowed characters for folders and files are [A-Za-z_0-9 ,+-].", "Error");
    }
}
