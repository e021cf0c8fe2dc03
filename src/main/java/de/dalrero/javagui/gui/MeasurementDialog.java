/*
 * Swing dialog that hosts a JavaFX measurement settings form inside a JFXPanel. The constructor
 * stores the controller and an optional MeasurementSetup3 and registers a window listener that
 * cancels the measurement through the settings controller when the window closes. It then queues
 * the FX scene construction. The content pane and size are set at once, while the scene is
 * attached later from the FX side. The settings controller field is assigned only inside that
 * queued task, and the dialog is not made visible here.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.MeasurementSettingsPanel_nEITController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class MeasurementDialog extends JDialog {

    MainController controller;
    final JFXPanel fxPanel;
    MeasurementSettingsPanel_nEITController settingsController;
    MeasurementSetup3 measurementSetup;

    public MeasurementDialog(MainController controller) {
        this(controller, null);
    }

    public MeasurementDialog(final MainController controller, MeasurementSetup3 measurementSetup) {
        super(controller.getMainWindow());

        this.controller = controller;
        this.measurementSetup = measurementSetup;

        setTitle("nEIT measurement");

        //attach windows listener
        addWindowListener(new WindowListener() {
            @Override
            public final void windowOpened(WindowEvent e) {
            }

            @Override
            public final void windowIconified(WindowEvent e) {
            }

            @Override
            public final void windowDeiconified(WindowEvent e) {
            }

            @Override
            public final void windowDeactivated(WindowEvent e) {
            }

            @Override
            public final void windowClosing(WindowEvent e) {
                // Closing the window through its frame goes to the static cancelMeasurement,
                // passing whichever settings controller the queued FX task has created by then.
                MeasurementSettingsPanel_nEITController.cancelMeasurement(settingsController);
            }

            @Override
            public final void windowClosed(WindowEvent e) {
            }

            @Override
            public final void windowActivated(WindowEvent e) {
            }
        });

        //embed the FX scene
        fxPanel = new JFXPanel();
        FxGui.attachEmbed(fxPanel);
        Platform.setImplicitExit(false); //prevent embedded FX to shut down FX platform...

        // Scene building is queued on the Swing event thread and then handed to FxGui.runLater, so
        // it runs after this constructor has set the content pane and size.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                FxGui.runLater(new Runnable() {
                    public final void run() {
                        //create the settings controller and connect it programmatically
                        try {
                            settingsController = new MeasurementSettingsPanel_nEITController(controller, MeasurementDialog.this.measurementSetup);

                            //attach the controller and load the fxml
                            FXMLLoader loader = new FXMLLoader(MainClass.class.getResource(MeasurementSettingsPanel_nEITController.getFxmlPath()));
                            // The controller must be set before load, because load injects the
                            // FXML's fields and event handlers into this object.
                            loader.setController(settingsController);

                            Parent root = (Parent) loader.load();
                            Scene scene = new Scene(root);

                            //set style sheet
                            scene.getStylesheets().add(MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm());

                            //display scene
                            fxPanel.setScene(scene);
                        } catch (IOException e) {
                            // A missing or malformed FXML file surfaces as an unchecked exception
                            // on the thread running this task, not in the dialog's creator.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });

        setContentPane(fxPanel);
        // Fixed size in pixels; the FX scene fills the panel once it is attached.
        setSize(900, 740);
    }
}
