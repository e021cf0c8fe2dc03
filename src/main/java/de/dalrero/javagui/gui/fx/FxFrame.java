package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The FxFrame class builds the splash screen of the application from its FXML
 * layout and provides a method for closing it again.
 */
@SuppressWarnings("restriction")
public abstract class FxFrame {

    /*************************** Module Constructors ***************************/

    /**
     * The Constructor takes the version str and builds the splash screen from the
     * FXML layouts
     * 
     * @param version the version string
     */
    public FxFrame(String version) {

        // The same pane is passed both as the stage root and as the layout pane, so SplashStage
        // places its content directly into the scene root.
        BorderPane rootBorderPane = new BorderPane();
        // Closing the splash window ends the whole process through System.exit(0), not just the
        // window.
        new SplashStage(this, rootBorderPane, new FXMLLoader(MainClass.class.getResource("/fxml/mimetas/Splash.fxml")),
                this, "SplashScreen", new Runnable() {
                    public final void run() {
                        System.exit(0);
                    }
                }, rootBorderPane, version);

    }

    /*************************** Interface View Methods ***************************/

    /**
     * The onSplashReady() method is called back shortly after the splash stage has
     * been shown on screen.<br>
     * This is required when the initialization code to follow should wait for GUI
     * display.
     */
    public abstract void onSplashReady();

    /*************************** Module Methods ***************************/

    /**
     * The method closes the splash screen when called.
     */
    public final void closeSplash() {

        // stage is only assigned in SplashStage.onRegistered, so calling this before the splash
        // has been registered throws a NullPointerException.
        stage.close();

    }

    /*************************** Module Variables ***************************/

    /**
     * The stage attribute references the stage of the splash screen.
     */
    Stage stage;

}
