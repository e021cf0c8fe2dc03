package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DacDevice;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.testerSW;

import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * View controller to communicate with a stimulator module.
 */
public class StimulatorModulFx implements Initializable {
    private Device device;
    private Connection transport;
    private StimulatorCommands stimulatorCommands;
    /**
     * Shared by every instance and passed to CommandSender for each command sent.
     */
    private static int timeoutMs = 1000;
    private StimulatorSettingsTablePaneFxController settingsTablePane = null;
    private StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx startStopPane = null;

    @FXML
    private AnchorPane apBackground;

    @FXML
    private AnchorPane apStimulatorSettingTable;

    @FXML
    private AnchorPane apStartStopRepeatSettings;

    @FXML
    private CheckBox chOneSelBox;

    @FXML
    private CheckBox chTwoSelBox;

    @FXML
    private CheckBox chThreeSelBox;

    @FXML
    private CheckBox chFourSelBox;

    @FXML
    private Button bSetConfigReady;

    @FXML
    private Button bSetStart;

    @FXML
    private Button bSetClearCalculation;

    @FXML
    private Button bSetResetConfiguration;

    @FXML
    private AnchorPane apOutput;

    /**
     * Sets the connection and device to use.
     * @param device The device to use
     * @param transport The connection to use
     */
    public final void setConnection(Device device, Connection transport) {
        this.device = device;
        this.transport = transport;
        // A new StimulatorCommands is made on each call, but the command builders below are called
        // statically on the class.
        this.stimulatorCommands = new StimulatorCommands();
    }

    /**
     * Initializes the view
     * @param url Te url of the view
     * @param resourceBundle The resource bundle to use
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        apBackground.getStyleClass().add("pane");
        bSetClearCalculation.getStyleClass().add("button_with_border");
        bSetConfigReady.getStyleClass().add("button_with_border");
        bSetResetConfiguration.getStyleClass().add("button_with_border");
        bSetStart.getStyleClass().add("button_with_border");

        // The sub-panes get this controller so their set buttons can forward values to the
        // selected channels.
        settingsTablePane = new StimulatorSettingsTablePaneFxController(this);
        FxUtils.anchorToPane(this.apStimulatorSettingTable, settingsTablePane);
        startStopPane = new StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx(this);
        FxUtils.anchorToPane(this.apStartStopRepeatSettings, startStopPane);
    }

    /**
     * Configures the device if needed and sets the selected channels ready to receive new settings.
     * @param mouseEvent The mouse event that triggered the button
     */
    @FXML
    void bSetConfigReadyOnMouseClicked(MouseEvent mouseEvent) {
        // These frames are sent as given and only to a DacDevice, before any per-channel
        // configReady command, so the device is configured first.
        int cmd_6[] = {0x8A, 0x10, 0x3B, 0x0D, 0x00, 0x00, 0x00, 0x01, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x30, 0x00, 0x00, 0x3B, 0x8A};
        int cmd_7[] = {0x87, 0x8, 0x0A, 0x5, 0x01, 0x01, 0x04, 0x00, 0x45, 0x0A, 0x87};
        int cmd_8[] = {0x87, 0x8, 0x0A, 0x5, 0x01, 0x01, 0x04, 0x00, 0x45, 0x0A, 0x87};
        int cmd_9[] = {0x8A, 0x10, 0x3B, 0x0D, 0x00, 0x00, 0x00, 0x01, 0x13, 0x00, 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x3B, 0x8A};
        int cmd_10[] = {0x87, 0x8, 0x0A, 0x5, 0x02, 0x01, 0x24, 0x28, 0xA0, 0x0A, 0x87};
        int cmd_11[] = {0x87, 0x9, 0x0A, 0x6, 0x02, 0x01, 0x40, 0x7F, 0xFF, 0xF0, 0x0A, 0x87};

        // Any other device type skips the fixed frames and only receives the per-channel commands
        // below.
        if (this.device instanceof DacDevice) {
            sendCommand(cmd_6);
            sendCommand(cmd_7);
            sendCommand(cmd_8);
            sendCommand(cmd_9);
            sendCommand(cmd_10);
            sendCommand(cmd_11);
        }

        /* Send the corresponding command to the selected channels */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildEnableCommand(selChannel.intValue()));
        }
    }

    /**
     * Sets the repeat count for the selected channels.
     * @param repeat The repeat count to set
     */
    public final void setRepeatCount(int repeat) {
        /* Send the corresponding command to the selected channels */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildRepeatCommand(selChannel.intValue(), repeat));
        }
    }

    /**
     * Resets the current configuration for the selected channels.
     * @param mouseEvent The mouse event that triggered the button.
     */
    @FXML
    void bSetResetConfigurationOnMouseClicked(MouseEvent mouseEvent) {
        /* Send the corresponding command to the selected channels. */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildStatusCommand(selChannel.intValue()));
        }
    }

    /**
     * Clears the last calculation for the selected channels.
     * @param mouseEvent The mouse event that triggered the button.
     */
    @FXML
    void bSetClearCalculationOnMouseClicked(MouseEvent mouseEvent) {
        /* Send the corresponding command to the selected channels. */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildResetCommand(selChannel.intValue()));
        }
    }

    /**
     * Sets the start delay for the selected channels.
     * @param startDelay The start delay to set
     */
    public final void setStartDelay(int startDelay) {
        /* Send the corresponding command to the selected channels */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildStartDelayCommand(selChannel.intValue(), startDelay, true));
        }
    }

    /**
     * Starts stimulation for the selected channels.
     * @param mouseEvent The mouse event that triggered the button
     */
    @FXML
    void bSetStartOnMouseClicked(MouseEvent mouseEvent) {
        // Channels are numbered 1 to 4, so a list of size 4 means every box is ticked and 0 can
        // stand for all of them.
        ArrayList<Integer> list = getSelectedChannels();

        /* If all four channels are selected, send a broadcast to channel 0 instead */
        if (list.size() != 4) {
            for (Integer selChannel : list) {
                sendCommand(StimulatorCommands.buildDisableCommand(selChannel.intValue()));
            }
        } else {
            sendCommand(StimulatorCommands.buildDisableCommand(0));
        }
    }

    /**
     * Sets the stop delay for the selected channels.
     * @param stopDelay The stop delay to set
     */
    public final void setStopDelay(int stopDelay) {
        /* Send the corresponding command to the selected channels */
        for (Integer selChannel : getSelectedChannels()) {
            sendCommand(StimulatorCommands.buildStartDelayCommand(selChannel.intValue(), stopDelay, false));
        }
    }

    /**
     * Shows a popup with an information message.
     * @param info The text to show inside the popup window
     * @param titleStr The title of the popup window.
     * @return An optional containing the button that was pressed.
     */
    public static Optional<ButtonType> showInfoDialog(String info, String titleStr) {
        // The info text is used as a format string with no arguments, so a literal % in it can
        // throw instead of being shown.
        String s = String.format(info);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(titleStr);
        alert.setHeaderText(null);
        alert.setContentText(s);
        alert.getDialogPane().getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
        alert.getDialogPane().getStyleClass().add("dialog-pane");
        // The icon can only be added through the dialog's stage, which exists once the Alert has
        // been built.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(testerSW.class.getResource("icons/logoWaves.png").toString()));
        // Blocks until the dialog is closed because the modality is application-wide.
        return alert.showAndWait();
    }

    /**
     * Writes the signal settings to the selected channels.
     * @param settings The signal settings to apply
     */
    public final void applySignalSettings(ObservableList<SignalSettingsSetStimulatorModul> settings) {
        // Channels form the outer loop, so every row is sent to one channel in table order before
        // the next channel starts.
        for (Integer selChannel : getSelectedChannels()) {
            for (int index = 0; index < settings.size(); ++index) {
                sendCommand(StimulatorCommands.buildSweepCommand(selChannel.intValue(), settings.get(index).getStartValue(), settings.get(index).getTargetValue(), settings.get(index).getDuration(), settings.get(index).getSyncPoint()));
            }
        }
    }

    /**
     * Retrieves a list containing all selected channels.
     * @return An ArrayList containing all selected channels
     */
    private ArrayList<Integer> getSelectedChannels() {
        // Channels are added in ascending order 1 to 4, never 0, and each at most once.
        ArrayList<Integer> selChannel = new ArrayList<>();

        if (this.chOneSelBox.isSelected()) {
            selChannel.add(Integer.valueOf(1));
        }
        if (this.chTwoSelBox.isSelected()) {
            selChannel.add(Integer.valueOf(2));
        }
        if (this.chThreeSelBox.isSelected()) {
            selChannel.add(Integer.valueOf(3));
        }
        if (this.chFourSelBox.isSelected()) {
            selChannel.add(Integer.valueOf(4));
        }

        // An empty selection only shows a dialog and still returns the empty list, so callers send
        // no commands.
        if (selChannel.size() == 0) {
            StimulatorModulFx.showInfoDialog("No channels selected", "Error");
        }
        return selChannel;
    }

    /**
     * Sends a command to the device.
     * @param command The command to send
     * @return A boolean value, which is true if the command was successfully executed, false otherwise
     */
    private boolean sendCommand(int[] command) {
        // The return value is ignored by every caller here, so a failed send does not stop the
        // remaining commands.
        return FrameSender.send(command, this.device, this.transport, timeoutMs);
    }
}
