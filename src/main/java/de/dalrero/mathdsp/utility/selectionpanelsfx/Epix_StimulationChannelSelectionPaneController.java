package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * This class is the Controller for custom fx Object StimulationChannelSelectionPane.fxml
 */
public class Epix_StimulationChannelSelectionPaneController extends VBox implements Initializable {
    private Device device = null;

    private EpixMeaChannelSelectionPaneController measurementPanel = null;

    private Color stim1Color = Color.RED;
    private Color stim2Color = Color.BLUE;
    private Color stim3Color = Color.ORANGE;
    private Color stim4Color = Color.GREEN;

    private ArrayList<TextField> textFields = new ArrayList<>();

    @FXML private AnchorPane apStimulationChannelSelectionPane;
    @FXML private RadioButton rbStim1;
    @FXML private RadioButton rbStim2;
    @FXML private RadioButton rbStim3;
    @FXML private RadioButton rbStim4;
    @FXML private ToggleGroup stimGroup;

    @FXML private GridPane gpMeaSettings;

    @FXML private Label lMea2;
    @FXML private TextField tfMEA1Stim1;
    @FXML private TextField tfMEA1Stim2;
    @FXML private TextField tfMEA1Stim3;
    @FXML private TextField tfMEA1Stim4;
    @FXML private TextField tfMEA2Stim1;
    @FXML private TextField tfMEA2Stim2;
    @FXML private TextField tfMEA2Stim3;
    @FXML private TextField tfMEA2Stim4;

    /**
     * Constructor for this class associates the FXML GUI with this Object.
     *
     * @param device the measurement {@link Device} for which the panel is to be created
     */
    public Epix_StimulationChannelSelectionPaneController(Device device){
        this.device = device;

        // FXML UI loading
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/StimulationChannelSelectionPane.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        if(device instanceof MeaDevice && ((MeaDevice) device).getSampleCount() <= 1){
            //If there is only one MEA remove stimulator settings from mea2
            gpMeaSettings.getChildren().remove(lMea2);
            gpMeaSettings.getChildren().remove(tfMEA2Stim1);
            gpMeaSettings.getChildren().remove(tfMEA2Stim2);
            gpMeaSettings.getChildren().remove(tfMEA2Stim3);
            gpMeaSettings.getChildren().remove(tfMEA2Stim4);
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Panel statuses 1 to 4 match stimulators 1 to 4. This panel is built without channel
        // lists, so its text goes to the stimulator text fields here instead.
        this.measurementPanel = new EpixMeaChannelSelectionPaneController(this.device, false);
        FxUtils.anchorToPaneWithInsets(apStimulationChannelSelectionPane, this.measurementPanel,0,5,0,5);
        this.measurementPanel.setStimController(this);

        // sets stimulators colors
        for (int i = 0; i < 4; i ++) {
            if (i == 0) {
                this.measurementPanel.setChannelColor(1, this.stim1Color);
            } else if (i == 1) {
                this.measurementPanel.setChannelColor(2, this.stim2Color);
            } else if (i == 2) {
                this.measurementPanel.setChannelColor(3, this.stim3Color);
            } else {
                this.measurementPanel.setChannelColor(4, this.stim4Color);
            }
        }

        // stimulator selection listeners
        rbStim1.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Only the newly selected button changes the selection status. The deselect event
                // from the toggle group is ignored.
                setStimulatorSelected(1, newValue);
            }
        });
        rbStim2.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setStimulatorSelected(2, newValue);
            }
        });
        rbStim3.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setStimulatorSelected(3, newValue);
            }
        });
        rbStim4.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setStimulatorSelected(4, newValue);
            }
        });

        // selects radio button for first stimulator
        rbStim1.setSelected(true);

        // collects all text fields to make them read-only
        textFields.add(tfMEA1Stim1);
        textFields.add(tfMEA1Stim2);
        textFields.add(tfMEA1Stim3);
        textFields.add(tfMEA1Stim4);
        textFields.add(tfMEA2Stim1);
        textFields.add(tfMEA2Stim2);
        textFields.add(tfMEA2Stim3);
        textFields.add(tfMEA2Stim4);
        for (int i = 0; i < textFields.size(); i ++) {
            textFields.get(i).setEditable(false);
        }
    }

    private void setStimulatorSelected(int stim, boolean status) {
        if (status) {
            this.measurementPanel.setAllSelectedStatus(stim);
        }
    }

    /**
     * Provides a way to let a another class select the next stimulator due to their own logic.
     */
    public final void selectNextStimulator(){
        // Nothing happens once stimulator 4 is selected; the selection does not wrap around.
        if(rbStim1.isSelected()){
            rbStim2.setSelected(true);
        }else if(rbStim2.isSelected()){
            rbStim3.setSelected(true);
        }else if(rbStim3.isSelected()){
            rbStim4.setSelected(true);
        }
    }

    /**
     * Provides a way to let a another class select a stimulator due to their own logic.
     */
    public final void selectStimulator(int stim){
        if(stim == 1){
            rbStim1.setSelected(true);
        }else if(stim == 2){
            rbStim2.setSelected(true);
        }else if(stim == 3){
            rbStim3.setSelected(true);
        }else{
            // Any value that is not 1 to 3, including 0, selects stimulator 4.
            rbStim4.setSelected(true);
        }
    }

    /**
     * Updates a stimulator's text field, forwarded by EpixMeaChannelSelectionPaneController
     * @param mea_id the MEA board, 1 for MEA1, otherwise MEA2
     * @param stim_id used stimulator, 0 for the none/deselect status
     * @param text message to be displayed
     */
    public final void setChannelText(int mea_id, int stim_id, String text) {
        if (stim_id == 0) {
            // Status 0 clears the text. Any stimulator number above 3 writes to the fourth field.
            text = "";
        }
        if(mea_id == 1){
            if (stim_id == 1) {
                tfMEA1Stim1.setText(text);
            } else if (stim_id == 2) {
                tfMEA1Stim2.setText(text);
            } else if (stim_id == 3) {
                tfMEA1Stim3.setText(text);
            } else {
                tfMEA1Stim4.setText(text);
            }
        }else{
            if (stim_id == 1) {
                tfMEA2Stim1.setText(text);
            } else if (stim_id == 2) {
                tfMEA2Stim2.setText(text);
            } else if (stim_id == 3) {
                tfMEA2Stim3.setText(text);
            } else {
                tfMEA2Stim4.setText(text);
            }
        }
    }

    /**
     * This method sets the specified setup parameters
     * @param setup the setup to load the stimulated channels from
     */
    public final void loadSetup(BaseSetup setup){
        measurementPanel.loadSetup(setup);
    }

    /**
     * This method provides the stimulators for the channels, as a list of positive
     * integers (1 - 4)
     * @return a list of the stimulators used for the {@link EpixMeaChannelSelectionPaneController#getSelectedChannels()} channels
     */
    public final ArrayList<Integer> getChannelStimulators(){
        // The colours are compared by identity with the stim fields, so any colour that does not
        // match counts as stimulator 4.
        ArrayList<Color> colors = this.measurementPanel.getSelectedColors();
        ArrayList<Integer> stimulators = new ArrayList<>();

        for (int i = 0; i < colors.size(); i ++) {
            if (colors.get(i) == this.stim1Color) { // if tmpColor is color set for stim1Color...
                stimulators.add(1);
            } else if (colors.get(i) == this.stim2Color) {
                stimulators.add(2);
            } else if (colors.get(i) == this.stim3Color) {
                stimulators.add(3);
            } else {
                stimulators.add(4);
            }
        }

        return stimulators;
    }

    /**
     * This method provides all the selected Channels from the measurementPanel
     * @return ArrayList<Integer> of the selected Channel numbers
     */
    public final ArrayList<Integer> getSelectedChannels(){
        return this.measurementPanel.getSelectedChannels();
    }
}
