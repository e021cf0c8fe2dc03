/*
 * Controller for a stimulator view that edits a table of signal-setting rows in place and sends
 * commands through FrameSender to the device and connection given by setDeviceAndTransport. Every
 * send goes through sendCommand, and every per-channel loop iterates getChannels, which yields
 * only channel 1. Applying the table runs in a fixed order: status commands for each channel, one
 * sweep command per row, reset commands, then fixed configuration frames followed by enable
 * commands.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.serial.Connection;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class StimulatorModulEitFx implements Initializable {

    @FXML
    private AnchorPane apBackground;
    @FXML
    private HBox buttonBox;
    @FXML
    private Button bAddLineSignalSettings, bRemoveLineSignalSettings, bSetSignalSettings,
            bResetSignalSettings;
    @FXML
    private TableView<SignalSettingsSetStimulatorModul> tvSignalSettings;
    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Double> tcStartValue;
    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Integer> tcDuration;

    private Device device;
    private Connection transport;

    /**
     * Must be called before any button handler runs, because sendCommand passes these fields to
     * FrameSender; until then both are null.
     */
    public final void setDeviceAndTransport(Device device, Connection trans) {
        this.device = device;
        this.transport = trans;
        this.commandBuilder = new StimulatorCommands();
    }

    /**
     * Called by the FXML loader after the annotated fields are injected; it adds style classes,
     * wires the two editable columns and seeds the table with three starting rows.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        apBackground.getStyleClass().add("pane");
        bAddLineSignalSettings.getStyleClass().add("button_with_border");
        bRemoveLineSignalSettings.getStyleClass().add("button_with_border");
        bSetSignalSettings.getStyleClass().add("button_with_border");
        bResetSignalSettings.getStyleClass().add("button_with_border");
        tvSignalSettings.getStyleClass().add("table-view-BlackText");

        Callback<TableColumn<SignalSettingsSetStimulatorModul, Double>, TableCell<SignalSettingsSetStimulatorModul, Double>> startValueCellFactory
                = (TableColumn<SignalSettingsSetStimulatorModul, Double> p) -> new DoubleEditCell(1.0, -Double.MAX_VALUE, Double.MAX_VALUE);
        Callback<TableColumn<SignalSettingsSetStimulatorModul, Integer>, TableCell<SignalSettingsSetStimulatorModul, Integer>> durationCellFactory
                = (TableColumn<SignalSettingsSetStimulatorModul, Integer> p) -> new IntegerEditCell(1, 0, Integer.MAX_VALUE);

        // The value factory reads the row property named duration, and the commit handler below
        // writes the committed value back with setDuration on the row at the edited index, so
        // edits change the row object itself.
        tcDuration.setCellValueFactory(new PropertyValueFactory<>("duration"));
        tcDuration.setCellFactory(durationCellFactory);
        tcDuration.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<SignalSettingsSetStimulatorModul, Integer>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<SignalSettingsSetStimulatorModul, Integer> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setDuration(t.getNewValue());
            }
        });
        // Same wiring for start values, which bSetSignalSettingsOnAction later turns into relative
        // sweep starts.
        tcStartValue.setCellValueFactory(new PropertyValueFactory<>("startValue"));
        tcStartValue.setCellFactory(startValueCellFactory);
        tcStartValue.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<SignalSettingsSetStimulatorModul, Double>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<SignalSettingsSetStimulatorModul, Double> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setStartValue(t.getNewValue());
            }
        });

        tvSignalSettings.getItems().addAll(new SignalSettingsSetStimulatorModul(1.0, 0, 2000, false));
        tvSignalSettings.getItems().addAll(new SignalSettingsSetStimulatorModul(-1.0, 0, 2000, false));
        tvSignalSettings.getItems().addAll(new SignalSettingsSetStimulatorModul(0.0, 0, 50000, false));
    }

    /**
     * Inserts a row built from pulse entries 1 to 4 directly below the selected row, or appends it
     * when nothing is selected and the index is -1.
     */
    @FXML
    void bAddLineSignalSettingsOnMouseClicked(MouseEvent event) {
        double[] pulse = {0, 0, 0, 1000, 0};
        if ((tvSignalSettings.getSelectionModel().getSelectedIndex()) >= 0) {
            tvSignalSettings.getItems().add(tvSignalSettings.getSelectionModel().getSelectedIndex() + 1, new SignalSettingsSetStimulatorModul(pulse[1], pulse[2], (int) pulse[3], (pulse[4] == 1)));
        } else {
            tvSignalSettings.getItems().addAll(new SignalSettingsSetStimulatorModul(pulse[1], pulse[2], (int) pulse[3], (pulse[4] == 1)));
        }
    }

    /**
     * getSelectedItem gives null when no row is selected.
     */
    @FXML
    void bRemoveLineSignalSettingsOnMouseClicked(MouseEvent event) {
        SignalSettingsSetStimulatorModul st = tvSignalSettings.getSelectionModel().getSelectedItem();
        tvSignalSettings.getItems().remove(st);
    }

    /**
     * Sends one reset command per channel; also the third stage of applying the table.
     */
    @FXML
    void clearCalculation() {
        for (Integer channel : getChannels()) {
            sendCommand(StimulatorCommands.buildResetCommand(channel));
        }
    }

    private static int defaultTimeout = 1000;

    /**
     * Sends the six fixed frames in the listed order, then an enable command for each channel.
     */
    @FXML
    void setConfigReady() {
        int[] arrSelect = {0x8a, 0x10, 0x3b, 0x0d, 0x00, 0x00, 0x00, 0x01, 0x12, 0x0, 0x0, 0x0, 0x0, 0x0, 0x30, 0x0, 0x0, 0x3b, 0x8a};
        int[] arrCtrl = {0x87, 0x08, 0x0a, 0x05, 0x01, 0x01, 0x04, 0x0, 0x45, 0x0a, 0x87};
        int[] arrSet = {0x87, 0x08, 0x0a, 0x05, 0x01, 0x01, 0x03, 0x7f, 0xff, 0x0a, 0x87, 0x87, 0x05, 0x0a, 0x2, 0x0, 0x0, 0x0a, 0x87};
        int[] arrSync = {0x8a, 0x10, 0x3b, 0x0d, 0x00, 0x00, 0x00, 0x01, 0x13, 0x0, 0x80, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x3b, 0x8a};
        int[] arrDac = {0x87, 0x08, 0x0a, 0x05, 0x02, 0x01, 0x24, 0x28, 0xa0, 0x0a, 0x87};
        int[] arrSet2 = {0x87, 0x09, 0x0a, 0x06, 0x02, 0x01, 0x40, 0x7f, 0xff, 0xf0, 0x0a, 0x87};

        sendCommand(arrSelect);
        sendCommand(arrCtrl);
        sendCommand(arrSet);
        sendCommand(arrSync);
        sendCommand(arrDac);
        sendCommand(arrSet2);

        for (Integer channel : getChannels()) {
            sendCommand(StimulatorCommands.buildEnableCommand(channel));
        }
    }

    /**
     * Sends a status command for each channel; the first step both when applying and when
     * resetting the table.
     */
    private void resetAllChannels() {
        for (Integer channel : getChannels()) {
            sendCommand(StimulatorCommands.buildStatusCommand(channel));
        }
    }

    /**
     * Each row becomes one sweep command whose start is its start value divided by 10, minus the
     * previous row's value divided by 10. For rows 1.0, -1.0 and 0.0 this gives starts of 0.1,
     * -0.2 and 0.1, up to floating-point rounding, and only the last row carries a true final
     * flag. An empty table sends no sweeps but still runs every other step.
     */
    @FXML
    void bSetSignalSettingsOnAction() {
        resetAllChannels();

        ObservableList<SignalSettingsSetStimulatorModul> data = tvSignalSettings.getItems();
        for (Integer channel : getChannels()) {
            for (int idx = 0; idx < data.size(); idx++) {
                // each row's start value is sent relative to the previous row
                double start = (data.get(idx).getStartValue() / 10.0);
                if (idx != 0) {
                    start -= (data.get(idx - 1).getStartValue() / 10.0);
                }
                sendCommand(StimulatorCommands.buildSweepCommand(channel, start,
                        (data.get(idx).getTargetValue()),
                        (data.get(idx).getDuration()),
                        (idx == data.size() - 1)));
            }
        }
        // After the sweeps come the reset commands, then the configuration frames and enable
        // commands.
        clearCalculation();
        setConfigReady();
    }

    @FXML
    void bResetSignalSettingsOnAction() {
        resetAllChannels();
    }

    /**
     * Enables each channel without sending the table or the configuration frames.
     */
    @FXML
    void btStartOnAction() {
        for (Integer channel : getChannels()) {
            sendCommand(StimulatorCommands.buildEnableCommand(channel));
        }
    }

    /**
     * Builds a new list on each call that holds only channel 1, so every per-channel loop runs
     * once.
     */
    private static ArrayList<Integer> getChannels() {
        ArrayList<Integer> channels = new ArrayList<>();
        channels.add(1);
        return channels;
    }

    /**
     * Uses the shared defaultTimeout of 1000. No caller in this class checks the returned flag, so
     * later frames are sent even when an earlier send fails.
     */
    private boolean sendCommand(int[] data) {
        return FrameSender.send(data,device,transport,defaultTimeout);
    }

    private StimulatorCommands commandBuilder;
}
