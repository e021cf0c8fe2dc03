package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

/**
 * The WlanSettingsLoader class is responsible for loading up and displaying the
 * wlan settings window for the app.
 */
final class WlanSettingsLoader implements Runnable {

    /*************************** Module Constructors ***************************/

    /**
     * The constructor initializes mandatory attributes.
     * 
     * @param dialog	The {@code MessageDialog} object.
     * @param controller	The {@code Controller} object of the application.
     */
    WlanSettingsLoader(MessageDialog dialog, MainController controller) {

    	this.dialog = dialog;
    	this.controller = controller;

    }

    /*************************** Interface View Methods ***************************/

    /**
     * The run method creates the settings stage from its FXML layout on the first
     * call and shows the existing stage on later calls.
     */
    public final void run() {
    
    	  // settingsStage is static, so the stage is built only once per process and every later
    	  // MessageDialog reuses it.
    	  if (MessageDialog.settingsStage == null) {
           try {

        	   FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/WLAN_SettingsPane.fxml"));

               // load() also creates the FXML controller, which WlanSettingsStage later reads as
               // the WLANSettingsPane.
               Pane root = loader.load();
               
               // Closing the window dismisses the registered settings pane only if
               // setSettingsPane() has been called; otherwise closing does nothing.
               final Runnable onCloseRunnable = new Runnable() {
                	private WlanSettingsLoader owner = WlanSettingsLoader.this;
                	public final void run() {
	                    if (owner.dialog.settingsPane != null) {
	                        owner.dialog.settingsPane.dismiss();
	                    }
                	}
               };

               // An empty title is passed here; WlanSettingsStage.onRegistered sets the visible
               // title.
               MessageDialog.settingsStage = new WlanSettingsStage(this, root, loader, "", onCloseRunnable);

           } catch (Exception e) {
               // the settings window is not opened if it cannot be loaded
			}

        } else {
            // On later calls only the existing stage is shown again; this loader's dialog and
            // controller are not attached to it.
            MessageDialog.settingsStage.show();
        }

    }

    /*************************** Module Variables ***************************/

    /**
     * The dialog attribute references the {@code MessageDialog}, so it is
     * accessible anywhere in the application.
     */
    final MessageDialog dialog;

	/**
	 * The controller attribute references the {@code Controller}, so it is
	 * accessible anywhere in the application.
	 */
	final MainController controller;

}
