package de.dalrero.javagui.gui.fx;

import java.io.File;

import javafx.application.Platform;

// Loads the selected setup file on the JavaFX application thread
final class SetupLoadThread extends Thread {

    /**
     * Read by SetupExperimentLoader through its owner field.
     */
    final File selectedFile;
    final MimetasMainWindow owner;

    /**
     * The file is not checked here; SetupExperimentLoader reports one that cannot be loaded.
     */
    SetupLoadThread(MimetasMainWindow owner, File file) {
        this.owner=owner;
        selectedFile = file;
    }

    @Override
    public final void run() {
        // The thread only hands the work to the JavaFX thread, because loading touches UI
        // controls.
        Platform.runLater(new SetupExperimentLoader(this));
    }
}
