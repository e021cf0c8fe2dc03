/*
 * Builds and shows a window from NotConnectDialog.fxml with this object as its controller. All
 * construction is posted to the JavaFX thread, so the stage and the fields are still null when the
 * constructor returns. Once the FxGuiStage wrapper reports that it is registered, initLayout wires
 * a custom title bar and a search field and the window is shown. Closing the window ends the whole
 * program.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.MaterialTextField;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class NotConnectDialog {
    
    private Stage stage;
    private FxGuiStage guiStage;
    private MaterialTextField searchField;
    
    @FXML
    protected GridPane gpTitlebar;
    @FXML
    protected GridPane gpSearchbarHolder;
    @FXML
    protected ImageView ivClose;
    @FXML
    protected ImageView ivMaximizeShrink;
    @FXML
    protected ImageView ivMinimize;
    
    public NotConnectDialog() {
        // runLater lets the constructor be called from any thread; loading the FXML and creating
        // the stage happen later on the JavaFX thread.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(
                        MainClass.class.getResource("fxml/NotConnectDialog.fxml"));
                loader.setController(this);

                StackPane root = loader.load();
                Scene scene = new Scene(root);

                stage = new Stage();
                stage.setScene(scene);
                guiStage = new FxGuiStage(stage, loader, "NotConnectDialog") {
                    
                    @Override
                    public void onRegistered(FxGuiStage fxstage) {
                        // initLayout needs both the stage and the injected title-bar nodes, and
                        // both are ready only at this point.
                        initLayout();
                        
                        fxstage.show();
                    }
                };
            } catch (IOException e) {
                MathDspUtils.printTimestamped("NotConnectDialog - IOException");
            }
        });
    }

    public void initLayout() {
        // A close request hides the window, waits 200 ms and then exits the JVM with status 0; the
        // sleep runs on a new thread so it does not block the JavaFX thread.
        stage.setOnCloseRequest(event -> new Thread(() -> {
                        event.consume();
                        guiStage.hide();
                        MathDspUtils.sleepMillis(200);
                        System.exit(0);
                    }).start());
                    
        new CustomTitlebar(stage, gpTitlebar, ivClose, 
                ivMaximizeShrink, ivMinimize, null);
        // The search field is created in code and placed into the holder grid from the FXML.
        searchField = new MaterialTextField();
        searchField.setHint("Search for Device Class");
        gpSearchbarHolder.getChildren().add(searchField);
    }
}
