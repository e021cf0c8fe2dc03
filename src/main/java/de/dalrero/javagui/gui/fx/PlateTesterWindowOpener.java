/*
 * Builds and shows a separate tester window from its FXML layout. It gives the tester controller
 * the owner's main controller, adds the stylesheet to the scene and sets the owner's icon on the
 * stage.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.tester.Mimetas1607TesterFx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

// Opens the Mimetas tester window
final class PlateTesterWindowOpener implements java.lang.Runnable {

    private MimetasMainWindow owner;

    PlateTesterWindowOpener(MimetasMainWindow owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        try {
            // Load tester fxml as window root
            FXMLLoader mimetasTesterWindowLoader = new FXMLLoader(MainClass.class.getResource(
                    "fxml/tester/MimetasTester.fxml"));
            Parent mimetasTesterWindowRoot = mimetasTesterWindowLoader.load();
            Mimetas1607TesterFx mimetasTesterController = mimetasTesterWindowLoader.getController();
            // The main controller is handed over before the window is shown, so the tester has it
            // from its first display.
            mimetasTesterController.setController(this.owner.mainController);
            Scene mimetasTesterScene = new Scene(mimetasTesterWindowRoot);

            // Add style to tester window
            mimetasTesterScene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").
                    toExternalForm());

            // Show tester scene in a new stage
            Stage mimetasTesterStage = new Stage();
            mimetasTesterStage.setTitle("Mimetas new Tester");
            mimetasTesterStage.setScene(mimetasTesterScene);
            mimetasTesterStage.getIcons().add(this.owner.icon);
            mimetasTesterStage.show();

            // Pass the stage to the tester controller
            mimetasTesterController.ownerStage = mimetasTesterStage;
        }
        catch (IOException ioe) {
            // A failed FXML load is only printed; no window opens and the caller sees no error.
            ioe.printStackTrace();
        }
    }
}
