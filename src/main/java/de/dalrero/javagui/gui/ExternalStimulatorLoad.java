/*
 * Builds the external stimulator dialog's JavaFX content on the FX thread. It loads the FXML,
 * stores the loader's controller in the dialog, and gives that controller the device and the
 * communication link's transceiver. It then applies the stylesheet and sets the scene on the
 * dialog's JFXPanel.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class ExternalStimulatorLoad implements Runnable {
    private ExternalStimulatorInit init;

    ExternalStimulatorLoad(ExternalStimulatorInit init) {
        this.init = init;
    }

    @Override
    @SuppressWarnings("ProhibitedExceptionCaught")
    public final void run() {
        try {
            Parent root;
            // load elements of ui
            final FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/tester/StimulatorModulExternal.fxml"));
            root = loader.load();
            this.init.dialog.stimulatorController = loader.getController();
                this.init.dialog.stimulatorController.setDeviceAndTransport(init.dialog.hardware, init.dialog.controller.getCommLink().getTransceiver());
            // init scene
            final Scene scene = new Scene(root);
            scene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
            // show scene
            this.init.dialog.fxPanel.setScene(scene);
        } catch (IOException e) {
            // A failed FXML load becomes an unchecked exception on the FX thread, and setScene is
            // never reached, so the panel keeps no scene.
            throw new RuntimeException(e);
        }
    }
}
