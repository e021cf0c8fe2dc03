package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The MessageDialog class opens the WLAN settings window and displays alert
 * dialogs of a given type (AlertType), e.g.:
 * <ul>
 * <li>Error - Alert.AlertType.ERROR
 * <li>Information - Alert.AlertType.INFORMATION
 * </ul>
 */
public final class MessageDialog {

    /*************************** Module Constructors ***************************/

    /**
     * The constructor initializes mandatory attributes and loads the WLAN
     * settings window.
     * 
     * @param controller the controller of the application
     */
    public MessageDialog(MainController controller) {

    	this.controller = controller;
        // The settings window is built later on the FX thread, so settingsPane and logo are still
        // unset when the constructor returns.
        FxGui.runLater(new WlanSettingsLoader(this, controller));

    }

    /*************************** Interface View Methods ***************************/
    
    /**
     * The setSettingsPane method sets the value of the settingsPane attribute.
     * 
     * @param pane The generated {@code WLANSettingsPane} object
     */
    public final void setSettingsPane(WLANSettingsPane pane) {

        this.settingsPane = pane;

    }
    
    /**
     * The showAlert method displays the alert window.
     * 
     * @param content the content String of the alert.
     * @param title   the title to be displayed by the alert window.
     * @param type    the alert type
     */
    public final void showAlert(String content, String title, Alert.AlertType type) {
        FxGui.runLater(new Runnable() {
            public final void run() {

                // The content is used as plain text, so a literal '%' in content is shown as is.
                String contentText = content;

                alertDialog = new Alert(type);
                // Application modality blocks input to every other window of the application until
                // this alert is closed.
                alertDialog.initModality(Modality.APPLICATION_MODAL);
                alertDialog.setTitle(title);
                alertDialog.setHeaderText(null);
                alertDialog.setContentText(contentText);
                alertDialog.getDialogPane().getStylesheets()
                        .add(MainClass.class.getResource(stylesheetPath).toExternalForm());
                alertDialog.getDialogPane().getStyleClass().add("alert");

                Stage window = (Stage) alertDialog.getDialogPane().getScene().getWindow();
                // logo is assigned only when the settings stage registers, so until then an unset
                // logo may be added here.
                window.getIcons().add(logo);

                // showAndWait() blocks the FX thread's event handling for this runnable until the
                // user closes the alert.
                alertDialog.showAndWait();

            }
        });

        // This waits only until the alert object has been created, not until it is closed;
        // alertDialog is never reset, so after the first alert the loop exits at once.
        while (alertDialog == null) {
            MathDspUtils.sleepMillis(10);
        }

    }
    

    /*************************** Module Variables ***************************/
    
    /**
     * The controller attribute is the object reference to the controller, so it is
     * accessible anywhere in the application.
     */
    private MainController controller;
    
    /**
     * The settingsPane attribute is the object reference to the
     * {@code WLANSettingsPane} that is dismissed when the settings window closes.
     */
    WLANSettingsPane settingsPane = null;
    
    /**
     * The wlanPane attribute is the object reference to the
     * {@code WLANSettingsPane}, so it is accessible anywhere in the
     * settingsStage.
     */
    WLANSettingsPane wlanPane = null;
    
    /**
     * The logo attribute references the icon image of the alert windows.
     */
    public Image logo;
    
    /**
     * The settingsStage attribute handles the settings window.
     */
    static FxGuiStage settingsStage;
    /**
     * The minWidth attribute is the minimum width for the settings window.
     */
    static int minWidth = 600;
    
    /**
     * The minHeight attribute is the minimum height for the settings window.
     */
    static int minHeight = 550;
    
    /**
     * The stylesheetPath attribute references the path of the CSS files for the
     * javafx elements styles.
     */
    private String stylesheetPath = "fxml/mimetas/Dalrero_old_Mimetas_style.css";
    
    /**
     * The self attribute references the current {@code MessageDialog} instance.
     */
    MessageDialog self = this;
    
    /**
     * The alertDialog attribute references the javafx alertDialog object.
     */
    private Alert alertDialog;
    

}
