/*
 * Controller for an FXML view that sets the measurement configuration of up to two ports on a
 * ChannelSelectionPanel2. The two-, three- and four-point radio buttons stand for codes 1, 3 and
 * 2, and 0 means the port is off. Port 1 codes are written with setMeasureConfig and port 2 codes
 * with setSecondaryPortIndex. Each handler first writes a code, then calls an update method that
 * rebuilds icon opacity, enabled state and, for port 2, visibility from the stored code.
 * initialize must run before setPortConfig, and setPortConfig before any handler or
 * setPort2Enabled, because those read the icons and portConfig.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;

/**
 * FX Port Selection Panel
 *
 */
public class PortSelectionPanelFx implements Initializable {

    /**
     * Created in initialize and added to the matching pane; the update methods change only their
     * opacity.
     */
    private ImageView cPort1Icon;
    private ImageView rPort1Icon;
    private ImageView wsPort1Icon;
    private ImageView wPort1Icon;

    private ImageView cPort2Icon;
    private ImageView rPort2Icon;
    private ImageView wsPort2Icon;
    private ImageView wPort2Icon;

    /**
     * Decides whether the port 2 controls are visible and whether the port 2 radio handlers write
     * a real code or -1; only setPort2Enabled changes it.
     */
    private boolean port2Active = false;

    /**
     * Holds the codes this panel reads and writes. It is null until setPortConfig is called.
     */
    private ChannelSelectionPanel2 portConfig;

    /**
     * Port 1 option buttons; their handlers map two-, three- and four-point to codes 1, 3 and 2.
     */
    @FXML
    private javafx.scene.control.RadioButton rbTwoPointPort1;

    @FXML
    private javafx.scene.control.RadioButton rbThreePointPort1;

    @FXML
    private javafx.scene.control.RadioButton rbFourPointPort1;

    @FXML
    private javafx.scene.control.RadioButton rbTwoPointPort2;

    @FXML
    private javafx.scene.control.RadioButton rbThreePointPort2;

    @FXML
    private javafx.scene.control.RadioButton rbFourPointPort2;

    /**
     * Panes hosting the connector icons. Each icon's fit size is bound to its pane, so the picture
     * follows the pane's size.
     */
    @FXML
    private javafx.scene.layout.Pane paCPort1;

    @FXML
    private javafx.scene.layout.Pane paRPort1;

    @FXML
    private javafx.scene.layout.Pane paWSPort1;

    @FXML
    private javafx.scene.layout.Pane paWPort1;

    @FXML
    private javafx.scene.layout.Pane paCPort2;

    @FXML
    private javafx.scene.layout.Pane paRPort2;

    @FXML
    private javafx.scene.layout.Pane paWSPort2;

    @FXML
    private javafx.scene.layout.Pane paWPort2;

    /**
     * Label texts and colours are set in initialize.
     */
    @FXML
    private javafx.scene.control.Label lCPort1;

    @FXML
    private javafx.scene.control.Label lRPort1;

    @FXML
    private javafx.scene.control.Label lWSPort1;

    @FXML
    private javafx.scene.control.Label lWPort1;

    @FXML
    private javafx.scene.control.Label lConfigPort1;

    @FXML
    private javafx.scene.control.Label lCPort2;

    @FXML
    private javafx.scene.control.Label lRPort2;

    @FXML
    private javafx.scene.control.Label lWSPort2;

    @FXML
    private javafx.scene.control.Label lWPort2;

    @FXML
    private javafx.scene.control.Label lConfigPort2;

    /**
     * Check boxes that switch a port on or off. The update methods also set them so they stay
     * checked exactly when the stored code is non-zero.
     */
    @FXML
    private javafx.scene.control.CheckBox chbPort1;

    @FXML
    private javafx.scene.control.CheckBox chbPort2;

    /**
     * Shown and hidden together with the rest of the port 2 controls.
     */
    @FXML
    private javafx.scene.control.Separator seTopPort2;

    @FXML
    private javafx.scene.control.Separator seBottomPort2;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Port 1 labels get fixed text and colours: C black, R blue, W red, WS green. Port 2 below
        // repeats the same scheme.
        lCPort1.setText("C Port");
        lCPort1.setStyle("-fx-text-fill: black");

        lRPort1.setText("R Port");
        lRPort1.setStyle("-fx-text-fill: blue");

        lWPort1.setText("W Port");
        lWPort1.setStyle("-fx-text-fill: red");

        lWSPort1.setText("WS Port");
        lWSPort1.setStyle("-fx-text-fill: green");

        // Four separate ImageView instances are needed because a JavaFX node can have only one
        // parent; all four show the same connector picture.
        cPort1Icon = new ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
        rPort1Icon = new ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
        wsPort1Icon = new ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
        wPort1Icon = new ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());

        // Binding fit width and height to the pane resizes the picture whenever the pane's size
        // changes.
        cPort1Icon.fitWidthProperty().bind(paCPort1.widthProperty());
        cPort1Icon.fitHeightProperty().bind(paCPort1.heightProperty());

        paCPort1.getChildren().add(cPort1Icon);

        rPort1Icon.fitWidthProperty().bind(paRPort1.widthProperty());
        rPort1Icon.fitHeightProperty().bind(paRPort1.heightProperty());

        paRPort1.getChildren().add(rPort1Icon);

        wsPort1Icon.fitWidthProperty().bind(paWSPort1.widthProperty());
        wsPort1Icon.fitHeightProperty().bind(paWSPort1.heightProperty());

        paWSPort1.getChildren().add(wsPort1Icon);

        wPort1Icon.fitWidthProperty().bind(paWPort1.widthProperty());
        wPort1Icon.fitHeightProperty().bind(paWPort1.heightProperty());

        paWPort1.getChildren().add(wPort1Icon);

        // These starting states (port 1 checked, port 2 unchecked) hold only until setPortConfig,
        // whose update calls set both boxes from the stored codes.
        chbPort1.setSelected(true);

        lCPort2.setText("C Port");
        lCPort2.setStyle("-fx-text-fill: black");

        lRPort2.setText("R Port");
        lRPort2.setStyle("-fx-text-fill: blue");

        lWPort2.setText("W Port");
        lWPort2.setStyle("-fx-text-fill: red");

        lWSPort2.setText("WS Port");
        lWSPort2.setStyle("-fx-text-fill: green");

        // Port 2 icons are built in a method that catches and prints any exception instead of
        // letting initialize fail.
        initPort2Icons();

        chbPort2.setSelected(false);

    }

    private void initPort2Icons() {
        try {
            cPort2Icon = new javafx.scene.image.ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
            rPort2Icon = new javafx.scene.image.ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
            wsPort2Icon = new javafx.scene.image.ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());
            wPort2Icon = new javafx.scene.image.ImageView(testerSW.class.getResource("icons/MCX.png").toExternalForm());

            cPort2Icon.fitWidthProperty().bind(paCPort2.widthProperty());
            cPort2Icon.fitHeightProperty().bind(paCPort2.heightProperty());

            paCPort2.getChildren().add(cPort2Icon);

            rPort2Icon.fitWidthProperty().bind(paRPort2.widthProperty());
            rPort2Icon.fitHeightProperty().bind(paRPort2.heightProperty());

            paRPort2.getChildren().add(rPort2Icon);

            wsPort2Icon.fitWidthProperty().bind(paWSPort2.widthProperty());
            wsPort2Icon.fitHeightProperty().bind(paWSPort2.heightProperty());

            paWSPort2.getChildren().add(wsPort2Icon);

            wPort2Icon.fitWidthProperty().bind(paWPort2.widthProperty());
            wPort2Icon.fitHeightProperty().bind(paWPort2.heightProperty());

            paWPort2.getChildren().add(wPort2Icon);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Derives all port 1 control state from getMeasureConfig, so it must run after every change to
     * that code. For a non-zero code, all icons are made opaque and then dimmed by code: 3 dims
     * WS, 1 dims WS and R, and 2 dims none. A zero code dims every icon, disables every control,
     * preselects four-point and unchecks the box.
     */
    private void updatePort1Controls() {

        // Code -1, which a radio handler writes on deselect, takes the non-zero branches: all
        // icons stay opaque, the controls are enabled and the box is checked.
        if (portConfig.getMeasureConfig() != 0) {
            cPort1Icon.setStyle("-fx-opacity: 1");
            rPort1Icon.setStyle("-fx-opacity: 1");
            wsPort1Icon.setStyle("-fx-opacity: 1");
            wPort1Icon.setStyle("-fx-opacity: 1");

            if (portConfig.getMeasureConfig() == 3) {
                wsPort1Icon.setStyle("-fx-opacity: 0.5");
            }
            if (portConfig.getMeasureConfig() == 1) {
                wsPort1Icon.setStyle("-fx-opacity: 0.5");
                rPort1Icon.setStyle("-fx-opacity: 0.5");
            }

        } else {
            cPort1Icon.setStyle("-fx-opacity: 0.5");
            rPort1Icon.setStyle("-fx-opacity: 0.5");
            wsPort1Icon.setStyle("-fx-opacity: 0.5");
            wPort1Icon.setStyle("-fx-opacity: 0.5");
        }

        if (portConfig.getMeasureConfig() != 0) {
            lWSPort1.setDisable(portConfig.getMeasureConfig() != 2);
            lRPort1.setDisable(portConfig.getMeasureConfig() != 2 && portConfig.getMeasureConfig() != 3);
        } else {
            lCPort1.setDisable(true);
            lRPort1.setDisable(true);
            lWPort1.setDisable(true);
            lWSPort1.setDisable(true);
        }

        if (portConfig.getMeasureConfig() != 0) {
            rbTwoPointPort1.setDisable(false);
            rbThreePointPort1.setDisable(false);
            rbFourPointPort1.setDisable(false);
            paCPort1.setDisable(false);
            paRPort1.setDisable(false);
            paWSPort1.setDisable(false);
            paWPort1.setDisable(false);
            lCPort1.setDisable(false);
            lRPort1.setDisable(false);
            lWSPort1.setDisable(false);
            lWPort1.setDisable(false);
            lConfigPort1.setDisable(false);
            // Keeps the check box in step with the code, including when the code comes from
            // setPortConfig rather than from the box.
            chbPort1.setSelected(true);
        } else {
            // Preselecting four-point sets what a later check restores: chbPort1OnAction then
            // finds four-point selected and writes code 2.
            rbTwoPointPort1.setSelected(false);
            rbThreePointPort1.setSelected(false);
            rbFourPointPort1.setSelected(true);
            rbTwoPointPort1.setDisable(true);
            rbThreePointPort1.setDisable(true);
            rbFourPointPort1.setDisable(true);
            paCPort1.setDisable(true);
            paRPort1.setDisable(true);
            paWSPort1.setDisable(true);
            paWPort1.setDisable(true);
            lCPort1.setDisable(true);
            lRPort1.setDisable(true);
            lWSPort1.setDisable(true);
            lWPort1.setDisable(true);
            lConfigPort1.setDisable(true);
            chbPort1.setSelected(false);
        }

    }

    /**
     * Same derivation as for port 1, but from getSecondaryPortIndex. A final pass sets visibility
     * from port2Active alone.
     */
    private void updatePort2Controls() {

        if (portConfig.getSecondaryPortIndex() != 0) {
            cPort2Icon.setStyle("-fx-opacity: 1");
            rPort2Icon.setStyle("-fx-opacity: 1");
            wsPort2Icon.setStyle("-fx-opacity: 1");
            wPort2Icon.setStyle("-fx-opacity: 1");

            if (portConfig.getSecondaryPortIndex() == 3) {
                wsPort2Icon.setStyle("-fx-opacity: 0.5");
            }
            if (portConfig.getSecondaryPortIndex() == 1) {
                wsPort2Icon.setStyle("-fx-opacity: 0.5");
                rPort2Icon.setStyle("-fx-opacity: 0.5");
            }

        } else {
            cPort2Icon.setStyle("-fx-opacity: 0.5");
            rPort2Icon.setStyle("-fx-opacity: 0.5");
            wsPort2Icon.setStyle("-fx-opacity: 0.5");
            wPort2Icon.setStyle("-fx-opacity: 0.5");
        }

        if (portConfig.getSecondaryPortIndex() != 0) {
            lWSPort2.setDisable(portConfig.getSecondaryPortIndex() != 2);
            lRPort2.setDisable(portConfig.getSecondaryPortIndex() != 2 && portConfig.getSecondaryPortIndex() != 3);
        } else {
            lCPort2.setDisable(true);
            lRPort2.setDisable(true);
            lWPort2.setDisable(true);
            lWSPort2.setDisable(true);
        }

        if (portConfig.getSecondaryPortIndex() != 0) {
            rbTwoPointPort2.setDisable(false);
            rbThreePointPort2.setDisable(false);
            rbFourPointPort2.setDisable(false);
            paCPort2.setDisable(false);
            paRPort2.setDisable(false);
            paWSPort2.setDisable(false);
            paWPort2.setDisable(false);
            lCPort2.setDisable(false);
            lRPort2.setDisable(false);
            lWSPort2.setDisable(false);
            lWPort2.setDisable(false);
            lConfigPort2.setDisable(false);
            chbPort2.setSelected(true);
        } else {
            rbTwoPointPort2.setSelected(false);
            rbThreePointPort2.setSelected(false);
            rbFourPointPort2.setSelected(true);
            rbTwoPointPort2.setDisable(true);
            rbThreePointPort2.setDisable(true);
            rbFourPointPort2.setDisable(true);
            paCPort2.setDisable(true);
            paRPort2.setDisable(true);
            paWSPort2.setDisable(true);
            paWPort2.setDisable(true);
            lCPort2.setDisable(true);
            lRPort2.setDisable(true);
            lWSPort2.setDisable(true);
            lWPort2.setDisable(true);
            lConfigPort2.setDisable(true);
            chbPort2.setSelected(false);
        }

        // Visibility ignores the code. An inactive port 2 is hidden while whatever code it last
        // wrote, such as -1, stays in portConfig.
        if (port2Active) {
            rbTwoPointPort2.setVisible(true);
            rbThreePointPort2.setVisible(true);
            rbFourPointPort2.setVisible(true);
            paCPort2.setVisible(true);
            paRPort2.setVisible(true);
            paWSPort2.setVisible(true);
            paWPort2.setVisible(true);
            lCPort2.setVisible(true);
            lRPort2.setVisible(true);
            lWSPort2.setVisible(true);
            lWPort2.setVisible(true);
            lConfigPort2.setVisible(true);
            seTopPort2.setVisible(true);
            seBottomPort2.setVisible(true);
            chbPort2.setVisible(true);
        } else {
            rbTwoPointPort2.setVisible(false);
            rbThreePointPort2.setVisible(false);
            rbFourPointPort2.setVisible(false);
            paCPort2.setVisible(false);
            paRPort2.setVisible(false);
            paWSPort2.setVisible(false);
            paWPort2.setVisible(false);
            lCPort2.setVisible(false);
            lRPort2.setVisible(false);
            lWSPort2.setVisible(false);
            lWPort2.setVisible(false);
            lConfigPort2.setVisible(false);
            seTopPort2.setVisible(false);
            seBottomPort2.setVisible(false);
            chbPort2.setVisible(false);
        }

    }

    /**
     * Checking the box writes the code of the selected radio button (1, 3 or 2), and unchecking
     * writes 0. If no button is selected and the stored code is 0, nothing is written; the update
     * then unchecks the box again and preselects four-point, so a second click writes 2.
     */
    @FXML
    private void chbPort1OnAction() {

        if (chbPort1.isSelected()) {
            if (rbTwoPointPort1.isSelected()) {
                portConfig.setMeasureConfig(1);
            } else if (rbThreePointPort1.isSelected()) {
                portConfig.setMeasureConfig(3);
            } else if (rbFourPointPort1.isSelected()) {
                portConfig.setMeasureConfig(2);
            }
        } else {
            portConfig.setMeasureConfig(0);
        }

        updatePort1Controls();
    }

    /**
     * Same mapping for port 2 through setSecondaryPortIndex. Unlike the port 2 radio handlers, it
     * does not check port2Active.
     */
    @FXML
    private void chbPort2OnAction() {

        if (chbPort2.isSelected()) {
            if (rbTwoPointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(1);
            } else if (rbThreePointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(3);
            } else if (rbFourPointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(2);
            }
        } else {
            portConfig.setSecondaryPortIndex(0);
        }

        updatePort2Controls();

    }

    /**
     * Writes 1 when the button ends up selected and -1 when it ends up deselected. Since -1 counts
     * as non-zero in the update, the port stays enabled with all icons opaque.
     */
    @FXML
    private void rbTwoPointPort1OnAction() {
        if (rbTwoPointPort1.isSelected()) {
            portConfig.setMeasureConfig(1);
        } else {
            portConfig.setMeasureConfig(-1);
        }

        updatePort1Controls();
    }

    /**
     * While port 2 is active, writes 1 when selected and 0 when deselected, so a deselect turns
     * port 2 off. While inactive, it writes -1 whatever the button state.
     */
    @FXML
    private void rbTwoPointPort2OnAction() {

        if (port2Active) {
            if (rbTwoPointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(1);
            } else {
                portConfig.setSecondaryPortIndex(0);
            }
        } else {
            portConfig.setSecondaryPortIndex(-1);
        }

        updatePort2Controls();

    }

    /**
     * Three-point maps to code 3, with the same rules as the port 1 two-point handler.
     */
    @FXML
    private void rbThreePointPort1OnAction() {
        if (rbThreePointPort1.isSelected()) {
            portConfig.setMeasureConfig(3);
        } else {
            portConfig.setMeasureConfig(-1);
        }

        updatePort1Controls();
    }

    /**
     * Three-point maps to code 3, with the same active and inactive rules as the port 2 two-point
     * handler.
     */
    @FXML
    private void rbThreePointPort2OnAction() {

        if (port2Active) {
            if (rbThreePointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(3);
            } else {
                portConfig.setSecondaryPortIndex(0);
            }
        } else {
            portConfig.setSecondaryPortIndex(-1);
        }

        updatePort2Controls();
    }

    /**
     * Four-point maps to code 2, not 4; a deselect writes -1.
     */
    @FXML
    private void rbFourPointPort1OnAction() {
        if (rbFourPointPort1.isSelected()) {
            portConfig.setMeasureConfig(2);
        } else {
            portConfig.setMeasureConfig(-1);
        }

        updatePort1Controls();
    }

    /**
     * Four-point maps to code 2, with 0 on deselect while active and -1 while port 2 is inactive.
     */
    @FXML
    private void rbFourPointPort2OnAction() {

        if (port2Active) {
            if (rbFourPointPort2.isSelected()) {
                portConfig.setSecondaryPortIndex(2);
            } else {
                portConfig.setSecondaryPortIndex(0);
            }
        } else {
            portConfig.setSecondaryPortIndex(-1);
        }

        updatePort2Controls();

    }

    /**
     * Stores the config and rebuilds both ports from it. Each radio button starts disabled, is
     * enabled if its code appears in getMeasureConfigs, and is selected if its code equals the
     * port's current code. For example, configs {1, 2} with current code 2 enable two- and
     * four-point and select four-point. The update calls that follow then set the final enabled
     * state from the current codes.
     */
    public final void setPortConfig(ChannelSelectionPanel2 config) {
        portConfig = config;

        // initialize panel
        rbTwoPointPort1.setDisable(true);
        rbThreePointPort1.setDisable(true);
        rbFourPointPort1.setDisable(true);
        for (Integer i : portConfig.getMeasureConfigs()) {
            if (i == 1) {
                rbTwoPointPort1.setDisable(false);
            }
            if (i == 3) {
                rbThreePointPort1.setDisable(false);
            }
            if (i == 2) {
                rbFourPointPort1.setDisable(false);
            }
        }
        rbTwoPointPort1.setSelected(portConfig.getMeasureConfig() == 1);
        rbThreePointPort1.setSelected(portConfig.getMeasureConfig() == 3);
        rbFourPointPort1.setSelected(portConfig.getMeasureConfig() == 2);

        // initialize panel
        rbTwoPointPort2.setDisable(true);
        rbThreePointPort2.setDisable(true);
        rbFourPointPort2.setDisable(true);
        // Port 2 takes its available options from the same getMeasureConfigs list as port 1.
        for (Integer i : portConfig.getMeasureConfigs()) {
            if (i == 1) {
                rbTwoPointPort2.setDisable(false);
            }
            if (i == 3) {
                rbThreePointPort2.setDisable(false);
            }
            if (i == 2) {
                rbFourPointPort2.setDisable(false);
            }
        }
        // A code matching no button, such as 0 or -1, leaves all three unselected here; for 0,
        // updatePort2Controls then preselects four-point.
        rbTwoPointPort2.setSelected(portConfig.getSecondaryPortIndex() == 1);
        rbThreePointPort2.setSelected(portConfig.getSecondaryPortIndex() == 3);
        rbFourPointPort2.setSelected(portConfig.getSecondaryPortIndex() == 2);

        // The updates run after the radio setup, so their four-point reset for code 0 is not
        // overwritten by the selections above.
        updatePort1Controls();
        updatePort2Controls();
    }

    /**
     * Changes only visibility and how the port 2 radio handlers write codes. The stored code is
     * kept, so hiding port 2 does not turn it off.
     */
    public final void setPort2Enabled(boolean set) {
        port2Active = set;
        updatePort2Controls();
    }

}
