/*
 * Runnable that loads the HVTester FXML view, hands the panel's connection and device to its
 * controller, adds a stylesheet and sets the resulting scene on the panel's JFXPanel.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.tester.fx.HVTester;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class HvTesterLoader implements Runnable {

    private HvTesterPanel panel;

    HvTesterLoader(HvTesterPanel p) {
        this.panel = p;
    }

    @Override
	public final void run() {
        try {
            FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/HVTester.fxml"));
            Parent parent = loader.load();
            // Writes the controller back into the panel's field; the panel's transport and device
            // must already be set, which show does before scheduling this.
            panel.contr = (HVTester) loader.getController();
            panel.contr.setConnection(panel.transport, panel.device);
            final Scene scene = new Scene(parent);
            scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css")
                    .toExternalForm());
            panel.fxPanel.setScene(scene);
        } catch (IOException e1) {
            // A load failure is only printed, and the embedded panel is left without a scene.
            e1.printStackTrace();
        }
    }
}
