/*
 * Tester panel for an Eis64ChDevice. Its FXML handlers turn button and radio clicks into device
 * commands sent through the DeviceTesterFx in tester, or open the device's own sub-views. Every
 * handler goes through tester, so setTester must be called first; it also syncs the time-data and
 * streaming-mode controls from the device and rebuilds the output panel. The time-data toggle
 * starts an EISfe64ch1907TimeDataTask on its own thread, and that task reads tbTimeDataTest to
 * know when to stop. Channel selection opens a dialog whose set and reset buttons call
 * applyChannels.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.EISfe64ch1907SelectionPanelFx;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class EISfe64ch1907TesterFx extends Pane implements Initializable {

    /**
     * Package-visible so EISfe64ch1907TimeDataTask can reach the device and send commands; null
     * until setTester.
     */
    DeviceTesterFx tester;

    private DataOutputPanel channelPanel;
    private EISfe64ch1907SelectionPanelFx selectionPanel;

    @FXML
    private AnchorPane apBackground;
    @FXML
    private Label lDeviceID;
    @FXML
    private Button bDDS;
    @FXML
    private Button bDAC;
    @FXML
    private Button bADC;
    @FXML
    private Button bChannelSelection;
    @FXML
    private RadioButton rbEnableTimeData;
    @FXML
    ToggleButton tbTimeDataTest;
    @FXML
    private ToggleGroup toggleGroup;
    @FXML
    private RadioButton rbStreamingModeImpedance;
    @FXML
    private RadioButton rbStreamingModeVoltage;
    @FXML
    private RadioButton rbStreamingModeCurrent;
    @FXML
    private RadioButton rbStreamingModeCurrentVoltage;
    @FXML
    private Button bLogLut;
    @FXML
    private AnchorPane apOutput;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        apBackground.getStyleClass().add("pane");
        bDDS.getStyleClass().add("button_with_border");
        bDAC.getStyleClass().add("button_with_border");
        // The ADC button is disabled here; its handler only shows a not-implemented alert.
        bADC.getStyleClass().add("button_with_border");bADC.setDisable(true);
        bChannelSelection.getStyleClass().add("button_with_border");
        tbTimeDataTest.getStyleClass().add("button_with_border");
        bLogLut.getStyleClass().add("button_with_border");

        // Built with whatever tester holds at FXML load time; setTester replaces it with a panel
        // for the given tester.
        channelPanel = new DataOutputPanel(tester);
        AnchorPane.setLeftAnchor(channelPanel, 0.0);
        AnchorPane.setRightAnchor(channelPanel, 0.0);
        apOutput.getChildren().add(channelPanel);
    }

    public EISfe64ch1907TesterFx() {
        String eisfeDir = MathDspUtils.desktopDir + "Dalrero Eisfe\\";
    }

    @FXML
    void tbTimeDataTestOnMouseClicked(MouseEvent event) {
        // Only switching the toggle on starts a task; switching it off ends the running task's
        // receive loop, which checks tbTimeDataTest on each pass.
        if (tbTimeDataTest.isSelected()) {
            if (!(tester.getDevice() instanceof Eis64ChDevice)) {
                System.err.println("device not EISfe64ch1907");
            }

            EISfe64ch1907TimeDataTask task = new EISfe64ch1907TimeDataTask(this);

            Thread thr = new Thread(task);
            thr.start();
        }
    }

    @FXML
    void rbEnableTimeDataOnMouseClicked(MouseEvent event) {
        // Copies the radio button's new state into the device's extended mode; setTester sets the
        // button from that mode.
        tester.getDevice().setExtendedMode(rbEnableTimeData.isSelected());
    }

    @FXML
    void bADCOnMouseClicked(MouseEvent event) {
        FxUtils.showInfoAlert("This is not implemented.", "Error",
                testerSW.class.getResource("fxml/mimetas" +
                        "/Dalrero_old_Mimetas_style.css").toExternalForm());
    }

    /**
     * Opens the device's data receiver view with the tester's transceiver; the cast throws
     * ClassCastException for a device that is not an Eis64ChDevice.
     */
    @FXML
    void bLogLutOnMouseClicked(MouseEvent event) {
        ((Eis64ChDevice) tester.getDevice()).getDataReceiver().show(tester.getTransceiver());
    }

    @FXML
    void bChannelSelectionOnMouseClicked(MouseEvent event) {
        String title = "Channel selection";
        VBox vbNodes = new VBox();
        vbNodes.setPrefSize(500, 500);
        FXMLLoader loader;
        Parent root;

        try {
            loader = new FXMLLoader(
                    testerSW.class.getResource("fxml/EisfeSelectionPane.fxml"));
            root = loader.load();
            // Kept so that applyChannels can read the selection when set is pressed; each opening
            // of the dialog replaces it.
            selectionPanel = loader.getController();
            selectionPanel.setButtonBorders();
            FxUtils.addToVBox(vbNodes, root);
        } catch (IOException e) {
            // A missing or unreadable FXML file surfaces as an unchecked exception from the click
            // handler.
            throw new RuntimeException(e);
        }

        Button set = new Button("set");
        set.getStyleClass().add("button_with_border");
        set.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public final void handle(ActionEvent e) {
                // set sends the clearing command plus every selected channel row, while reset
                // sends only the clearing command.
                applyChannels(false);
            }
        });
        Button reset = new Button("reset");
        reset.getStyleClass().add("button_with_border");
        reset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public final void handle(ActionEvent e) {
                applyChannels(true);
            }
        });
        HBox hbButtons = new HBox();
        FxUtils.addToHBox(hbButtons, FxUtils.createSpacer(false, 200));
        FxUtils.addToHBox(hbButtons, set);
        FxUtils.addToHBox(hbButtons, reset);

        FxUtils.addToVBox(vbNodes, hbButtons);

        FxUtils.showDialogWithButtons(null,
                title, vbNodes, null, testerSW.class.getResource(
                        "fxml" +
                                "/mimetas/Dalrero_old_Mimetas_style.css")
                        .toExternalForm());
    }

    /**
     * Opens the data handler view in the same way as the data receiver view.
     */
    @FXML
    void bDACOnMouseClicked(MouseEvent event) {
        ((Eis64ChDevice) tester.getDevice()).getDataHandler().show(tester.getTransceiver());
    }

    /**
     * Opens the frequency sweep view in the same way as the data receiver view.
     */
    @FXML
    void bDDSOnMouseClicked(MouseEvent event) {
        ((Eis64ChDevice) tester.getDevice()).getFrequencySweep().show(tester.getTransceiver());
    }

    /**
     * First sends a channel command with five zeros in both modes, the same clearing command the
     * time-data task sends before its channel rows. With reset true it stops there; otherwise it
     * sends one command per row of the selection panel's int[][].
     */
    private void applyChannels(boolean reset) {
        tester.getDevice();
        tester.send(Eis64ChDevice.createChannelCommand(new int[]{0, 0,
                0, 0, 0}));

        if (reset) {
            return;
        }
        int[][] ch = selectionPanel.getChannelSelection();
        for (int i = 0; i < ch.length; i++) {
            tester.getDevice();
            tester.send(Eis64ChDevice.createChannelCommand(ch[i]));
        }
    }

    public final void setTester(DeviceTesterFx testerFx, String[] deviceName) {
        this.tester = testerFx;

        // The label text is chosen in order: the first element of the given device name, else "not
        // connected" when the transceiver reports no connection, else "unknown"; nothing is set
        // when the FXML label is absent.
        if (lDeviceID != null) {
            if (deviceName != null) {
                lDeviceID.setText("Device ID: " + deviceName[0]);
            } else if (!tester.getTransceiver().isConnected()) {
                lDeviceID.setText("Device ID: not connected");
            } else {
                lDeviceID.setText("Device ID: unknown");
            }
        }
        // The controls are set from the device's state without sending any command.
        rbEnableTimeData.setSelected(testerFx.getDevice().isExtendedMode());
        // 4 = impedance, 2 = current, 3 = current and voltage, otherwise voltage
        int streamingMode = testerFx.getDevice().getMeasureMode();
        if ((streamingMode == 4))
            rbStreamingModeImpedance.setSelected(true);
        else if (streamingMode == 2)
            rbStreamingModeCurrent.setSelected(true);
        else if (streamingMode == 3)
            rbStreamingModeCurrentVoltage.setSelected(true);
        else
            rbStreamingModeVoltage.setSelected(true);

        // Clearing first means a repeated setTester call leaves only one DataOutputPanel in
        // apOutput.
        apOutput.getChildren().clear();
        channelPanel = new DataOutputPanel(testerFx);
        AnchorPane.setLeftAnchor(channelPanel, 0.0);
        AnchorPane.setRightAnchor(channelPanel, 0.0);
        apOutput.getChildren().add(channelPanel);
    }

    /**
     * Mode commands follow the numbering in setTester: current sends mode two, current and voltage
     * three, impedance four, voltage one.
     */
    @FXML
    void rbStreamingModeCurrentOnMouseClicked(MouseEvent event) {
        tester.send(((Eis64ChDevice) tester.getDevice()).createModeTwoCommand());
    }

    @FXML
    void rbStreamingModeCurrentVoltageOnMouseClicked(MouseEvent event) {
        tester.send(((Eis64ChDevice) tester.getDevice()).createModeThreeCommand());
    }

    @FXML
    void rbStreamingModeImpedanceOnMouseClicked(MouseEvent event) {
        tester.send(((Eis64ChDevice) tester.getDevice()).createModeFourCommand());
    }

    @FXML
    void rbStreamingModeVoltageOnMouseClicked(MouseEvent event) {
        tester.send(((Eis64ChDevice) tester.getDevice()).createModeOneCommand());

    }
}
