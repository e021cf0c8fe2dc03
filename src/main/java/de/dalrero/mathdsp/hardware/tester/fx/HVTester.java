package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.battery.HvTesterPanel;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * FXML-backed panel that builds one frame carrying an enable flag and a voltage in millivolts, and
 * sends it to the device set through setConnection.
 */
public class HVTester extends Pane implements Initializable {

    /* ------------ GUI Elements ------------------ */

    /*
     * Text for input voltage
     * 
     */
    @FXML
    private TextField tfVoltage;

    /*
     * Pane for background
     */
    @FXML
    private Pane pBackground;

    /*
     * RadioButton which will enable/disable the HV Tester.
     * 
     */
    @FXML
    private RadioButton rbEnable;

    /* Button to send the settings command */
    @FXML
    private Button bSetSettings;

    /* ---------- Device Specific Variables ----------- */

    /* Device instance */
    private Device device;

    /*
     * Connection instance, this will be used to send the command over to the Device
     */
    private Connection communication;

    /* Default voltage for device */
    private static double defaultVoltage = 1;

    /**
     * @param trans - the communication interface we will send our command to
     * @param device - the specific device we will send the command to
     */
    public final void setConnection(final Connection trans, final Device device) {
        // Both values must be set before the Set Settings button is used, otherwise send receives
        // nulls.
        this.device = device;
        this.communication = trans;
    }

    /* ----- Button Click Listeners ----- */

    /* When Set Settings is clicked */
    @FXML
    void bSetSettingsOnMouseClicked(final MouseEvent event) {
        // Throws NumberFormatException on empty or non-numeric text; the filters added in
        // initialize are what keep the text numeric.
        final double voltage = Double.parseDouble(tfVoltage.getText()); // Voltage in volts
        final boolean enable = rbEnable.isSelected(); // selected = 1, not selected = 0
        System.err.println("check commands HV Tester");
        // Example: 1.5 V becomes 1500.0f; the float, not an integer, is what goes into the frame.
        final float voltage_val = (float) (voltage * 1000); // Converts voltage from volts into millivolts
        // sets command type to 223 and length = 6
        final int[] command = MathDspUtils.newFrame(223, 6);
        // Fixed marker for the HV tester settings payload, followed by the enable byte.
        command[2] = 2;
        command[3] = enable ? 1 : 0;
        // Sends the IEEE 754 bit pattern of the float, so 1500.0f goes out as 0x44BB8000.
        final int volt = Float.floatToIntBits(voltage_val);
        // Big-endian order, most significant byte first; the unsigned shift keeps this byte in
        // 0..255 without a mask.
        command[4] = (volt >>> 24);
        command[5] = (volt >> 16) & 0xff;
        command[6] = (volt >> 8) & 0xff;
        command[7] = volt & 0xff;
        // Waits up to 1000 for the reply; the unit is whatever FrameSender uses.
        FrameSender.send(command, this.device,this.communication, 1000);
    }

    /* ----- On Initialization ----- */

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        pBackground.getStyleClass().add("pane");
        bSetSettings.getStyleClass().add("button_with_border");
        // Filters typing so the text stays within the panel's low and high limits.
        tfVoltage.textProperty().addListener(new DoubleRangeFilter(tfVoltage, HvTesterPanel.lowLimit, HvTesterPanel.highLimit));
        // On focus change, reformats the field and falls back to the default of 1 V when needed.
        tfVoltage.focusedProperty().addListener(new NumberFieldFormatter(tfVoltage, defaultVoltage, HvTesterPanel.lowLimit, HvTesterPanel.highLimit));
    }

}
