/*
 * Shows a list of commissioning test names as check components, lets the user filter them by
 * pattern and toggle them all, and on continue opens the commissioning tests window. Names arrive
 * through addTest, which defers the work to the JavaFX thread. testNames and checkComponents stay
 * index-aligned and are the lists that searchEntered and selAll walk. The static checkBoxes list
 * and selectedCount are shared with CommissioningTestSelectionListener, which keeps cbSelectAll in
 * step with the count. setup touches bpFooter, so it needs the FXML fields injected first.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.CheckComponentController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.gui.fx.FxGuiStages;
import de.dalrero.mathdsp.gui.fx.ProgressComponentController;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class CommissioningTestChooserController {
    private FxGui gui;
    List<String> testNames = new ArrayList<>();
    List<CheckComponentController> checkComponents = new ArrayList<>();
    /**
     * Static, so every chooser instance and every added test feed one shared list and one count.
     */
    static List<CheckBox> checkBoxes = new ArrayList<>();
    static int selectedCount = 0;
    private FxGuiStage stage;
    
    @FXML
    private BorderPane bpFooter;
    @FXML
    private BorderPane bpHeader;
    @FXML
    private Button btnContinue;
    
    @FXML
    CheckBox cbSelectAll;
    @FXML
    private TextField tfSearch;
    @FXML
    private TextField tfTitle;
    @FXML
    VBox checkboxParent;
    @FXML
    private VBox vbProcesses;

    @SuppressWarnings("Duplicates")
    @FXML
    void btnContinueFunc(MouseEvent event) {
        Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                showTests();
            }
        });
        // run is called directly, so showTests executes on the calling thread before this handler
        // returns.
        t.run();
    }

    @FXML
    void searchEntered(KeyEvent event) {
        Pattern p;
        // Text that starts with "(" or ends with ")" is used as a regular expression as typed;
        // anything else is wrapped in ".*" so it matches anywhere, e.g. "api" becomes ".*api.*"
        // and matches "API Test" ignoring case. Pattern.compile throws PatternSyntaxException on
        // an invalid pattern such as a lone "(", before the list is touched.
        if ((tfSearch.getText().startsWith("(")) || (tfSearch.getText().endsWith(")")))
            p = Pattern.compile(tfSearch.getText(), Pattern.CASE_INSENSITIVE);
        else
            p = Pattern.compile(".*" + tfSearch.getText() + ".*", Pattern.CASE_INSENSITIVE);
        // The list is emptied first and matching components are re-added in testNames order, so
        // filtering also restores the original order; an empty search becomes ".*.*" and matches
        // every name.
        checkboxParent.getChildren().clear();
        for (int i = 0; i < testNames.size(); i++) {
            Matcher m = p.matcher(testNames.get(i));
            if (!m.matches()) {
                checkboxParent.getChildren().remove(checkComponents.get(i));
            } else {
                checkboxParent.getChildren().add(checkComponents.get(i));
            }
        }
    }
    
    /**
     * May be called from any thread; the component is built later on the JavaFX thread, so the
     * name is not yet in testNames when this returns.
     */
    public final void addTest(final String name) {
        FxGui.runLater(new CommissioningTestAdder(this, name));
    }
    
    public final void setup() {
        // Moves keyboard focus to the footer's parent node and caches the FxGui instance that
        // showTests also falls back to.
        bpFooter.getParent().requestFocus();
        gui = FxGui.getInstance();
    }
    
    @FXML
    void selAll(ActionEvent event) {
        // Sets each check box, the first child of each component, to the select-all state; a box
        // whose value actually changes fires its CommissioningTestSelectionListener, which adjusts
        // selectedCount.
        if (((CheckBox) event.getSource()).isSelected()) {
            for (int i = 0; i < testNames.size(); i++) {
                ((CheckBox) checkComponents.get(i).getChildren().get(0)).setSelected(true);
            }
        } else {
            for (int i = 0; i < testNames.size(); i++) {
                ((CheckBox) checkComponents.get(i).getChildren().get(0)).setSelected(false);
            }
        }
    }
    
    private void showTests() {
        if (gui == null)
            gui = FxGui.getInstance();
        // The first call builds the window on the JavaFX thread and stores it in stage only when
        // that runnable runs, so a second call made before then also finds stage null; after that,
        // calls just show the stored window.
        if (stage == null) {
            FxGui.runLater(new Runnable() {
                @Override
                public final void run() {
                    String location = ("/de/dalrero/mathdsp/fxml/tester/CommissioningTests" + ".fxml");
                    FXMLLoader loader = gui.loaderFor(location);
                    Pane rootPane = null;
                    try {
                        rootPane = loader.load();
                    } catch (IOException e) {
                        e.printStackTrace();
                
                    }
                    Scene scene = FxGui.createScene(rootPane);
                    // The wrapper is created under the name "CommissioningTests"; its onRegistered
                    // callback configures the JavaFX stage, shows it and starts two progress bars.
                    stage = new FxGuiStage(null, scene, rootPane.getStyle(), rootPane, loader, "CommissioningTests", null) {
                        @Override
                        public final void onRegistered(FxGuiStage fxstage) {
                            // inside this subclass "stage" is the inherited JavaFX stage
                            stage.setTitle("Commissioning Tests");
                            stage.getIcons().add(new Image(testerSW.class.getResourceAsStream("/de/dalrero/mathdsp/icons/logoWaves.png")));
                            stage.centerOnScreen();
                            stage.setMaximized(true);
                            fxstage.show();
                            final ProgressComponentController pccIsoIoTest =
                                    ((CommissioningTestsController) getController()).addProcess
                                    ("IsoIo Test");
                            final ProgressComponentController pccApiTest =
                                    ((CommissioningTestsController) getController()).addProcess
                                    ("API Test");
                            // API Test animates to 100; IsoIo Test animates to 100 and then,
                            // through the completion callback, back down to 20.
                            pccApiTest.animateProgressTo(100.0);
                            pccIsoIoTest.animateProgressTo(100.0, new Runnable() {
                                @Override
                                public final void run() {
                                    pccIsoIoTest.animateProgressTo(20.0);
                                }
                            });
                        }
                    };
                }
            });
        } else {
            stage.show();
        }
        // Runs right after queuing, so the chooser window named "CommissioningTestChooser" is
        // hidden whether or not the new window has appeared yet.
        FxGuiStages.findByName("CommissioningTestChooser").hide();
    }
}
