/*
 * Forwards power and watchdog button clicks to a DeviceTesterFx as commands built by
 * OrganoPlateDevice, each sent with a timeout of 20000. setTester must be called before any click,
 * because every handler uses tester; it also copies the tester's power on/down handling flag into
 * the radio button.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class NacsPowerCtrl extends Pane implements Initializable {

    private DeviceTesterFx tester;

    @FXML
    private AnchorPane dpBackground;
    @FXML
    private Button bPowerOff;
    @FXML
    private Button bPowerOn;
    @FXML
    private RadioButton rbPowerOnDownHandlingIsOn;

    @FXML
    private TextField tfWatchDogTimeoutValue;

    @FXML
    private ButtonType CLOSE;


    @Override
    public void initialize(final URL location, final ResourceBundle resources) {

    }


    public final void setTester(final DeviceTesterFx tester) {
        this.tester = tester;
        // Syncs the radio button with the tester's current state, so the first click toggles from
        // the real value.
        rbPowerOnDownHandlingIsOn.setSelected(tester.isPowerOnDownHandling());

    }

    @FXML
    void bPowerOffOnMouseClicked(final MouseEvent event) {
        setPower(false);
    }

    @FXML
    void bPowerOnOnMouseClicked(final MouseEvent event) {
        setPower(true);
    }

    @FXML
    void rbPowerOnDownHandlingIsOnOnMouseClicked(final MouseEvent event) {
        tester.setPowerOnDownHandling(rbPowerOnDownHandlingIsOn.isSelected());
    }

    @FXML
    void bWatchDogOffOnMouseClicked(final MouseEvent event) {
        setWatchDog(false);
    }

    @FXML
    void bWatchDogOnOnMouseClicked(final MouseEvent event) {
        setWatchDog(true);
    }

    @FXML
    void bWatchDogSetTimeoutValueOnMouseClicked(final MouseEvent event) {
        // parseInt throws on empty or non-numeric text. The value is then clamped to 0 to 255, so
        // 300 becomes 255 and -5 becomes 0, before it goes out as option 4.
        int value = Integer.parseInt(tfWatchDogTimeoutValue.getText());
        if(value > 0xff) {
            value = 0xff;
        } else if(value < 0) {
            value = 0;
        }
        tester.sendCommandWithTimeout(OrganoPlateDevice.buildOptionCommand(4, value), 20000);
    }

    @FXML
    void bWatchDogSetModeRestartOnMouseClicked(final MouseEvent event) {
        setWatchDogMode(true);
    }

    @FXML
    void bWatchDogSetModeShutDownOnMouseClicked(final MouseEvent event) {
        setWatchDogMode(false);
    }


    private void setPower(final boolean on) {
        // The builder receives the negation of on, so Power On passes false and Power Off passes
        // true; the watchdog and mode helpers below invert their flags the same way.
        tester.sendCommandWithTimeout(((OrganoPlateDevice) tester.getDevice()).buildPowerOffCommand(!on), 20000);
    }

    private void setWatchDog(final boolean on) {
        tester.sendCommandWithTimeout(((OrganoPlateDevice) tester.getDevice()).buildWatchDogCommand(!on), 20000);
    }

    private void setWatchDogMode(final boolean restart) {
        tester.sendCommandWithTimeout(((OrganoPlateDevice) tester.getDevice()).buildRestartCommand(!restart), 20000);
    }

}
