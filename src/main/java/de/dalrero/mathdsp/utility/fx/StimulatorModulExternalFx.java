/*
 * Controller that reads one number from a text field, checks it, and sends it to the device as a
 * 4-byte float inside a frame made by MathDspUtils.newFrame. An entry that fails the check is
 * cleared and the field turns red.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class StimulatorModulExternalFx implements Initializable {

    private Device device;
    private Connection transport;

    @FXML
    private AnchorPane apBackground;
    @FXML
    TextField valueTF;
    @FXML
    Button setButton;

    public final void setDeviceAndTransport(Device device, Connection trans) {
        this.device = device;
        this.transport = trans;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        apBackground.getStyleClass().add("pane");
        setButton.getStyleClass().add("button_with_border");
    }

    @FXML
    void bSetFrequOnAction() {
        if (isInvalidValue()) {
            valueTF.setText("");
            valueTF.setStyle("-fx-background: red");
        } else {
            valueTF.setStyle("-fx-background: white");
            int[] bytes = MathDspUtils.newFrame(0xde, 4);
            // The double is narrowed to float, and its IEEE-754 bits are written big-endian into
            // bytes 2 to 5; for example, 1.0 gives 0x3F, 0x80, 0x00, 0x00. The unsigned shift
            // needs no mask for the top byte.
            int lvFloat = Float.floatToIntBits((float) Double.parseDouble(valueTF.getText()));
            bytes[2] = (lvFloat >>> 24);
            bytes[3] = (lvFloat >> 16) & 0xFF;
            bytes[4] = (lvFloat >> 8) & 0xFF;
            bytes[5] = lvFloat & 0xFF;
            FrameSender.send(bytes, device, transport, 1000);
        }
    }

    /**
     * Accepts values of at least 0.003, or exactly 0. Negative values, values between 0 and 0.003
     * such as 0.002, NaN and text that does not parse are all invalid.
     */
    private boolean isInvalidValue() {
        try {
            double value = Double.parseDouble(valueTF.getText());
            if (value >= 0.003) {
                return false;
            }
            return value != 0;
        } catch (Exception e) {
            return true;
        }
    }
}
