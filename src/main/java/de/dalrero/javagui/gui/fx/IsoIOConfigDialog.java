/*
 * Builds a Swing dialog owned by the controller's main window, whose content is a JFXPanel showing
 * the Iso I/O port selection view. The constructor sets the panel as content and the 1020 by 600
 * size immediately. Loading the FXML happens later: the constructor queues a Swing task, which in
 * turn hands the load to FxGui.runLater. As a result, the panel can appear empty before its scene
 * is set.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;

import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class IsoIOConfigDialog extends JDialog {

    MainController controller;
    final JFXPanel fxPanel;
    IsoIOPortSelectionPanelController portSelectionPanel;

    public IsoIOConfigDialog(final MainController controller) {
        super(controller.getMainWindow(), "Iso I/O configuration");

        this.controller = controller;
        fxPanel = new JFXPanel();
        FxGui.attachEmbed(fxPanel);

        // Keeps the JavaFX runtime alive after its windows close, so closing this dialog does not
        // shut FX down.
        Platform.setImplicitExit(false);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                FxGui.runLater(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            portSelectionPanel = new IsoIOPortSelectionPanelController(IsoIOConfigDialog.this.controller);

                            //>> JavaFX code for dialog layout
                            FXMLLoader loader1 = new FXMLLoader(MainClass.class.getResource("fxml/IsoIOPortSelectionPanel.fxml"));
                            loader1.setController(portSelectionPanel);
                            final Parent root = (Parent) loader1.load();
                            // Toggles between two widths. Wider than 1000 shrinks the dialog to
                            // 725 and hides the command line; otherwise it widens to 1100 and
                            // shows it. For example, the initial 1020 becomes 725 with the command
                            // line hidden.
                            portSelectionPanel.setShowHideHandler(event -> {
                                int width = (getWidth() > 1000) ? 725 : 1100;
                                setSize(width, getHeight());
                                portSelectionPanel.setCmdLineVisible(width > 1000);
                            });
                            Scene scene = new Scene(root);
                            scene.getStylesheets().add(MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm());
                            fxPanel.setScene(scene);
                        } catch (IOException ex) {
                            // A load IOException is rethrown unchecked inside the queued task, so
                            // it never reaches the constructor's caller.
                            throw new RuntimeException(ex);
                        }
                    }
                });
            }
        });

        setContentPane(fxPanel);
        setSize(1020, 600);
    }
}
