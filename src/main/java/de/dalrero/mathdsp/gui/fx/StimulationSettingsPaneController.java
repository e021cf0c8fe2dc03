/*
 * Loads its own layout from an FXML resource, acting as both root node and controller. While
 * loading, the loader injects the two anchor panes and calls initialize, which places a stimulator
 * settings table and a start/stop delay and repeat count sub-pane into them. The settings methods
 * then forward to the table controller, and the sub-pane is handed out as it is.
 */
package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.fx.StimulatorSettingsTablePaneFxController;
import de.dalrero.mathdsp.utility.fx.StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 */
public class StimulationSettingsPaneController extends VBox implements Initializable {

    /**
     * Both stay null until initialize runs inside fxmlLoader.load(), so the methods below rely on
     * the constructor having finished.
     */
    private StimulatorSettingsTablePaneFxController tablePaneController = null;
    private StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx delayRepeatController = null;

    /**
     * Injected by the loader from the element whose fx:id matches the field name; initialize needs
     * both to be set.
     */
    @FXML
    private AnchorPane apStimulatorSettingsTable;
    @FXML
    private AnchorPane apStartStopRepeatSettings;

    public StimulationSettingsPaneController() {
        try {

            // The resource path is resolved relative to the package of testerSW.
            FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/StimulationSettingsPane.fxml"));
            // With this set as root, the FXML root element fills this VBox instead of creating a
            // new node.
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            
            fxmlLoader.load();

        } catch (IOException exception) {
            // A failed FXML read is rethrown unchecked, so construction fails rather than yielding
            // an empty pane.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        this.tablePaneController = new StimulatorSettingsTablePaneFxController();
        FxUtils.anchorToPane(apStimulatorSettingsTable, tablePaneController);

        this.delayRepeatController = new StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx();
        FxUtils.anchorToPane(apStartStopRepeatSettings, delayRepeatController);
    }

    public final ObservableList<SignalSettingsSetStimulatorModul> getSettings() {
        
        return this.tablePaneController.getSignalSettings();
    }

    public final void addSettings(SignalSettingsSetStimulatorModul settings) {
        
        this.tablePaneController.addSignalSettings(settings);
    }

    public final void clearSettings() {
        
        this.tablePaneController.clearSignalSettings();
    }

    /**
     * Callers read and change the timing values directly on this sub-pane.
     */
    public final StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx getDelayRepeatController() {
        return this.delayRepeatController;
    }

}
