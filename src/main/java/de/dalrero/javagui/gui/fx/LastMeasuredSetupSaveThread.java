package de.dalrero.javagui.gui.fx;

import javafx.application.Platform;

/**
* <b>Thread for saving of last measured setup </b>
* 
*/
final class LastMeasuredSetupSaveThread extends Thread {

    /**
     * Package-visible so the failure dialog can reach the window through it.
     */
    final MeasurementStarter owner;

    private String timestamp;

    /**
     * The timestamp names the folder that the setup is saved into under lastMeasuredSetupDir.
     */
    LastMeasuredSetupSaveThread(MeasurementStarter owner, String name, String timestamp) {
        super(name);
        this.owner=owner;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Save setup in folder with time stamp 
        boolean saved;
        // The save runs off the UI thread; only a failed save reaches the UI, through runLater.
        if(!(saved = owner.thread.window.experimentSetup.saveInDirectoryWithTimeStamp(owner.thread.window.lastMeasuredSetupDir,timestamp)))
            Platform.runLater(new LastMeasuredSetupSaveFailedDialog(this));
    }
}
