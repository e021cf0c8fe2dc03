/*
 * Shows a modal Swing dialog whose content is a JavaFX pane loaded from FXML, with its stylesheet.
 * The frame rate and the per-channel point count are handed to that pane's controller. The start
 * and end getters read back the seconds the user selected in the controller.
 */
package de.dalrero.mathdsp.gui.dialog;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.PartialLoadingDataPaneController;
import de.dalrero.mathdsp.testerSW;

import java.awt.Frame;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class PartialLoadingDialog extends JDialog {
    JFXPanel fxPanel;
    PartialLoadingDataPaneController controller;
    int frameRate;
    long measurementPoints;
    final JDialog dialog;
    
    public PartialLoadingDialog(final Frame mainWindow, final int frameRate, final long countMeasurementPointsOfOneChannel) {
        super(mainWindow, "Partial loading data", true);
        this.frameRate = frameRate;
        this.measurementPoints = countMeasurementPointsOfOneChannel;
        // Kept so the anonymous FX task can pass this dialog to the controller.
        this.dialog = this;
        this.fxPanel = new JFXPanel();
        FxGui.attachEmbed(this.fxPanel);
        
        // Keeps the JavaFX runtime alive after its last window closes, so later embedded panels
        // can still run.
        Platform.setImplicitExit(false);
        // The scene is built asynchronously, so the constructor returns, and setContentPane runs,
        // before controller is set. A failed FXML load is rethrown as RuntimeException on the
        // thread that runs the task.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    FxGui.runLater(
                    			new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/PartialLoadingDataPane.fxml"));
                                            final Parent root = (Parent)loader.load();
                                            controller = (PartialLoadingDataPaneController)loader.getController();
                                            controller.setupLoadingRange(PartialLoadingDialog.this.frameRate, measurementPoints, dialog);
                                            final Scene scene = new Scene(root);
                                            scene.getStylesheets().add(testerSW.class.getResource("fxml/Epix_style.css").toExternalForm());
                                            fxPanel.setScene(scene);
                                        }
                                        catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                    		);
                }
            }
        );
        this.setContentPane(this.fxPanel);
        this.setSize(360, 220);
    }
    
    /**
     * Reads the controller, so it needs the asynchronous FXML load to have finished; before that,
     * controller is null.
     */
    public final int getStartIndex() {
        return this.controller.getSelectedStartSeconds();
    }
    
    public final int getEndIndex() {
        return this.controller.getSelectedEndSeconds();
    }
}
