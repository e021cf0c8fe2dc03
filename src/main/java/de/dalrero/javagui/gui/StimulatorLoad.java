/*
 * Builds the stimulator dialog's JavaFX scene on the FX thread. It checks whether the connection's
 * handler is an EitDevice and loads either the EIT FXML from the application's resources or the
 * general FXML from the library's resources. It stores the loader's controller in the matching
 * dialog field and gives it the device and the communication link's transceiver. Finally, it
 * applies the shared stylesheet and sets the scene on the dialog's JFXPanel.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class StimulatorLoad implements Runnable {
    private StimulatorInit init;

    StimulatorLoad(StimulatorInit init) {
        this.init = init;
    }

    @Override
    @SuppressWarnings("ProhibitedExceptionCaught")
    public final void run() {
        try {
            Parent root;
            if(this.init.dialog.controller.getConnection().getHandler() instanceof EitDevice) {
                // load elements of ui
                final FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/tester/StimulatorModulEit.fxml"));
                root = loader.load();
                this.init.dialog.eitController = loader.getController();
                this.init.dialog.eitController.setDeviceAndTransport(this.init.dialog.hardware, this.init.dialog.controller.getCommLink().getTransceiver());
            } else {
                // load elements of ui
                final FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/StimulatorModul.fxml"));
                root = loader.load();
                this.init.dialog.stimulatorController = loader.getController();
                this.init.dialog.stimulatorController.setConnection(this.init.dialog.hardware, this.init.dialog.controller.getCommLink().getTransceiver());
            }
            // init scene
            final Scene scene = new Scene(root);
            scene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
            // show scene
            this.init.dialog.fxPanel.setScene(scene);
        } catch (IOException e) {
            // An unreadable FXML becomes an unchecked exception on the FX thread, and the panel
            // gets no scene.
            throw new RuntimeException(e);
        }
    }
}
