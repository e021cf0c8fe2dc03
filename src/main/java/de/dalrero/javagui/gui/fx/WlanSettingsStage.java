package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;

import javafx.fxml.FXMLLoader;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

/**
 * The WlanSettingsStage class is responsible for creating the
 * {@code WlanSettingsStage} object, and initializing its stage properties.
 */
@SuppressWarnings("restriction")
final class WlanSettingsStage extends FxGuiStage {

    /*************************** Module Constructors ***************************/

    /**
     * The constructor initializes the mandatory attributes.
     * 
     * @param wlanSettingsLoader the loader that creates this stage
     * @param root               The <i>Parent</i> rootNode object needed for
     *                           initializing the {@code FxGuiStage}
     * @param fxmlLoader         The FXMLLoader object needed to handle the
     *                           controller class and callback methods.
     * @param title              The stage title String (can be displayed or not)
     * @param callbackCloseHandler The callback handler to closing the stage.
     */
	WlanSettingsStage(WlanSettingsLoader wlanSettingsLoader, Pane root, FXMLLoader fxmlLoader, String title,
			Runnable callbackCloseHandler) {
		// Unlike the splash stage, no controller is passed here, so getController() returns the
		// controller created by the FXML loader.
		super(root, fxmlLoader, title, callbackCloseHandler);

		this.owner = wlanSettingsLoader;

	}

    /*************************** Interface View Methods ***************************/

    /**
     * The onRegistered(fxstage) method is the callback of the superclass
     * {@code FxGuiStage}. It sets the stage properties, attaches the
     * {@code WLANSettingsPane} and shows the stage.
     * 
     * @param fxstage A <i>FxGuiStage</i> object that is handed over by the
     *                FxGuiStage superclass.
     */
	public final void onRegistered(FxGuiStage fxstage) {

		stage.setTitle("WLAN configuration");
		// The window icon and the alert logo are loaded from the same image file.
		stage.getIcons().add(new Image(MainClass.class.getResourceAsStream("icons/logoWaves.png")));
		stage.setMinWidth(MessageDialog.minWidth);
		stage.setMinHeight(MessageDialog.minHeight);
		// The initial size equals the minimum size, 600 x 550, so the window opens at its smallest
		// allowed size.
		stage.setWidth(MessageDialog.minWidth);
		stage.setHeight(MessageDialog.minHeight);
		// The alert logo is assigned here, on the first registration only, because the stage is
		// created just once.
		owner.dialog.logo = new Image(MainClass.class.getResource("icons/logoWaves.png").toExternalForm());
		// The cast requires that the WLAN_SettingsPane.fxml controller is a WLANSettingsPane;
		// otherwise a ClassCastException is thrown.
		owner.dialog.wlanPane = (WLANSettingsPane) getController();
		// The pane is attached to the controller and dialog of the first loader only, because
		// later loaders reuse this stage without attaching again.
		owner.dialog.wlanPane.attach(owner.controller, owner.dialog.self);
	
		fxstage.show();

	}
    
    /*************************** Module Variables ***************************/
	
	/**
	 * The owner attribute references the {@code WlanSettingsLoader} object
	 * (Required, so to reference the owner of the {@code WlanSettingsStage}).
	 */
	private WlanSettingsLoader owner;
	
}
