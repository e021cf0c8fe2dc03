package de.dalrero.javagui.gui.fx;

final class EClosure8x1x2x1 implements java.lang.Runnable {

    private EClosure8x1x2 owner;

    EClosure8x1x2x1(EClosure8x1x2 owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        // Shown on the JavaFX thread because the failed save ran on a background thread.
        owner.owner.thread.window.showAlert("Setup could not be saved under " + owner.dataSaveAbsoltuePath, "Error");
    }
}
