/*
 * Shows an error alert naming the absolute path under which SetupSaveThread could not save the
 * setup.
 */
package de.dalrero.javagui.gui.fx;

final class SetupSaveFailedDialog implements java.lang.Runnable {

    private SetupSaveThread owner;

    SetupSaveFailedDialog(SetupSaveThread owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        owner.owner.thread.window.showAlert("Setup could not be saved under " + owner.dataSaveAbsoltuePath, "Error");
    }
}
