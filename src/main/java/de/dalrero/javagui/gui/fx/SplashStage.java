package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.StageStyle;

/**
 * The SplashStage class initializes the splash screen of the JavaGUI. It loads
 * the FXML file for the splash screen and sets the stage properties.
 */
@SuppressWarnings("restriction")
final class SplashStage extends FxGuiStage {

    /*************************** Module Constructors ***************************/

    /**
     * The constructor initializes mandatory attributes and registers callback
     * methods amongst vital task specific parameters.
     * 
     * @param frame 				the frame of the SplashStage
     * @param root 					The <i>Parent</i> rootNode object needed for initializing
     *                 				the {@code FxGuiStage}
     * @param loader				The FXMLLoader object needed to handle the controller class
     *                 				and callback methods.
     * @param controller			The controller object handed to the {@code FxGuiStage}.
     * @param name 					The stage title String (can be displayed or not)
     * @param onClose				The callback handler to closing the stage.
     * @param pane 					the BorderPane container for the layout.
     * @param version 				the version String used for the version text field
     */
    SplashStage(FxFrame frame, BorderPane root, FXMLLoader loader, 
    			Object controller, String name, Runnable onClose, BorderPane pane, String version) {
        // FxGuiStage uses this frame as the controller, so the splash FXML is bound to this
        // FxFrame instance.
        super(root, loader, controller, name, onClose);

        this.frame = frame;
        this.rootPane = pane;
        this.version = version;

    }

    /*************************** Interface View Methods ***************************/

    /**
     * The onRegistered(fxstage) method is the callback of the superclass
     * {@code FxGuiStage}. It builds the transparent splash screen with the version
     * text field and shows it.
     * 
     * @param fxstage A <i>FxGuiStage</i> object that is handed over by the
     *                FxGuiStage superclass.
     */
	public final void onRegistered(FxGuiStage fxstage) {

	    // This hands the stage back to the frame so that closeSplash() can close it later; it has
	    // to run before anything else calls closeSplash().
	    frame.stage = stage;
        // The stage style must be set before the stage is first shown, which is why it is set here
        // ahead of show().
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getIcons().add(new Image(MainClass.class.getResource("icons/MimetasLogoIcon.png").toExternalForm()));

        ImageView img;
        img = new ImageView(new Image(MainClass.class.getResource("icons/Splash.png").toExternalForm()));
        // The image is shown at a fixed size of 888 x 500 px, and the version padding below is
        // positioned against that size.
        img.setFitWidth(888);
        img.setFitHeight(500);

        getScene().getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
        // A transparent scene fill, the transparent stage style and the transparent pane
        // backgrounds together let only the image's own shape appear on screen.
        getScene().setFill(Color.TRANSPARENT);

        rootPane.setStyle("-fx-background-color: transparent;");

        StackPane sp = new StackPane();
        sp.setStyle("-fx-background-color: transparent;");

        TextField versionField;
        versionField = new TextField("Version: " + version);
        versionField.setId("versionfield");
        versionField.setEditable(false);
        // Disabling the field means it cannot take focus or clicks; it serves only as a label.
        versionField.setDisable(true);
        // The padding of 331 px from the top and 75 px from the left places the version text at a
        // fixed spot on the 888 x 500 image.
        versionField.setPadding(new Insets(331, 0, 0, 75));
        versionField.setFont(Font.font("Open Sans", 13));

        sp.getChildren().addAll(img, versionField);
        rootPane.setCenter(sp);

        // The handler has to be registered before show() is called, otherwise the first shown
        // event would be missed.
        stage.setOnShown(new ShownHandler(this));

        show();

        // Focus is moved to the root pane so the disabled version field does not show as focused.
        rootPane.requestFocus();

	}

    /*************************** Module Variables ***************************/

	
	/**
	 * The frame attribute references back to the {@code FxFrame} element.
	 * (Necessary so to communicate back to the parent of {@code FxFrame}).
	 */
	final FxFrame frame;

	
	/**
	 * The rootPane attribute references the object for the root node of the splash
	 * screen window.
	 */
	private BorderPane rootPane;
	
	
	/**
	 * The version attribute contains the String for the version of the software.
	 */
	private String version;

}
