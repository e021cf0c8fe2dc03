package de.dalrero.javagui.gui.fx;

final class EClosure8x1x1x1 implements java.lang.Runnable {
    private EClosure8x1x1 owner;

    EClosure8x1x1x1(EClosure8x1x1 owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        // The alert runs on the JavaFX thread because the save ran on a background thread.
        owner.owner.thread.window.showAlert("Setup could not be saved as last measured setup. Please check your write permission and the syntax of project name, plate ID and path " + owner.owner.thread.window.lastMeasuredSetupDir +
                "\n Allowed characters for folders and files are [A-Za-z_0-9 ,+-].", "Error");
    }
}
