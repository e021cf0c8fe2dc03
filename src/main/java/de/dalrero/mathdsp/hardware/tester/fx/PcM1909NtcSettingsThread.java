/*
 * Runs one NTC sensor exchange with a PcM1909 device off the JavaFX thread. Set operations read a
 * value from the matching text field, pack it as float bytes, send a sensor command and then a
 * follow-up command, and return without waiting for a reply. Get operations send the request and
 * poll the device's sensor data for the reply, then hand UI changes to FxGui.runLater. When
 * getButton is a ToggleButton, reading repeats every two seconds over each checked temperature
 * checkbox while the button stays selected. The sensor combo is disabled while reading and
 * re-enabled at the end.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

final class PcM1909NtcSettingsThread extends Thread {
    final ComboBox ntcSensorCombo;
    private int op;
    private TextField tfNtcBeta;
    private TextField tfNtcRef;
    private TextField tfNtcTn;
    /**
     * Only its type matters here: a ToggleButton means repeated reads over the checked sensors,
     * and anything else means a single read of the combo's sensor.
     */
    private Object getButton;
    private TextField tfNtcTemp;
    final PcM1909TesterFx testerFx;

    PcM1909NtcSettingsThread(PcM1909TesterFx testerFx, String name, ComboBox ntcSensorCombo, int op, TextField tfNtcBeta, TextField tfNtcRef, TextField tfNtcTn, Object getButton, TextField tfNtcTemp) {
        super(name);
        this.testerFx = testerFx;
        this.ntcSensorCombo = ntcSensorCombo;
        this.op = op;
        this.tfNtcBeta = tfNtcBeta;
        this.tfNtcRef = tfNtcRef;
        this.tfNtcTn = tfNtcTn;
        this.getButton = getButton;
        this.tfNtcTemp = tfNtcTemp;
    }

    @Override
    public final void run() {
        // Only the first run sets this time; later runs find it already set and leave it.
        if(this.testerFx.lastTempTime == -1L) {
            this.testerFx.lastTempTime = System.currentTimeMillis();
        }

        // Unboxing the selection throws a NullPointerException if no sensor is selected.
        int ntc = ((Integer)this.ntcSensorCombo.getSelectionModel().getSelectedItem()).intValue();
        boolean getOp = false;
        int[] data;

        // Any op other than the three set ops is sent as a read, so its data is just the sensor
        // number and op.
        if(this.op != PcM1909TesterFx.ntcBetaSetOp && this.op != PcM1909TesterFx.ntcRefSetOp && this.op != PcM1909TesterFx.ntcTnSetOp) {
            data = new int[]{ntc, this.op};
            getOp = true;
        } else {
            double value;
            if(this.op == PcM1909TesterFx.ntcBetaSetOp) {
                value = Double.parseDouble(this.tfNtcBeta.getText());
            } else if(this.op == PcM1909TesterFx.ntcRefSetOp) {
                value = Double.parseDouble(this.tfNtcRef.getText());
            } else {
                value = Double.parseDouble(this.tfNtcTn.getText());
            }

            // value is sent as the four big-endian bytes of its float representation
            int bits = Float.floatToIntBits((float)value);
            // For example, 1.0 gives bits 0x3F800000 and so bytes 63, 128, 0, 0; the unsigned
            // shift keeps the top byte in 0 to 255 without a mask.
            data = new int[]{ntc, this.op, bits >>> 24, bits >> 16 & 255, bits >> 8 & 255, bits & 255};
        }

        if(!getOp) {
            DeviceTesterFx tester = this.testerFx.tester;
            this.testerFx.tester.getDevice();
            tester.send(PcM1909Device.buildSensorCommand(data));
            DeviceTesterFx followUpTester = this.testerFx.tester;
            this.testerFx.tester.getDevice();
            followUpTester.send(PcM1909Device.buildFollowUpCommand());
            return;
        }

        int counter = 0;
        FxGui.runLater(() -> this.ntcSensorCombo.setDisable(true));
        boolean cancel = false;

        // The counter == 0 term makes sure at least one pass runs, even without a selected toggle.
        while((this.getButton instanceof ToggleButton && ((ToggleButton)this.getButton).isSelected() || counter == 0) && !cancel) {
            if(counter != 0) {
                MathDspUtils.sleepMillis(2000);
            }

            for(int i = 0; i < this.testerFx.ntcTempCheckBoxes.size(); ++i) {
                if(this.getButton instanceof ToggleButton) {
                    if(!this.testerFx.ntcTempCheckBoxes.get(i).isSelected()) {
                        continue;
                    }
                    // Sensor numbers are 1-based checkbox positions, and data[0] is rewritten so
                    // the same op is sent to each checked sensor.
                    ntc = i + 1;
                    data[0] = ntc;
                }

                ((PcM1909Device)this.testerFx.tester.getDevice()).clearSensorData(ntc);
                int timeout = 100;
                DeviceTesterFx tester = this.testerFx.tester;
                this.testerFx.tester.getDevice();
                tester.send(PcM1909Device.buildSensorCommand(data));

                // Polls up to 100 times at 10 ms, about one second, for the reply.
                while(((PcM1909Device)this.testerFx.tester.getDevice()).getSensorData(ntc) == null && timeout-- > 0) {
                    MathDspUtils.sleepMillis(10);
                }

                if(timeout <= 0) {
                    this.testerFx.tester.getDevice();
                    FxUtils.showInfoAlert("Timeout in get NTC settings for " + MathDspUtils.intsToHex(PcM1909Device.buildSensorCommand(data)), "Error", this.testerFx.cssUrl);
                    // The break only leaves the sensor loop, so in toggle mode reading is retried
                    // on the next two-second pass while the button is selected.
                    break;
                }

                int[] settings;
                // A valid reply holds the sensor at index 0, the op at index 1 and a big-endian
                // float in indexes 2 to 5.
                if((settings = ((PcM1909Device)this.testerFx.tester.getDevice()).getSensorData(ntc)).length > 5) {
                    if(settings[1] != PcM1909TesterFx.ntcTempGetOp && settings[1] != PcM1909TesterFx.ntcTempSetOp) {
                        FxGui.runLater(new PcM1909NtcSensorUpdater(this, settings));
                    }

                    // Rebuilds the float sent by the device, so bytes 63, 128, 0, 0 give 1.0.
                    double value = (double)Float.intBitsToFloat((settings[2] << 24) + (settings[3] << 16) + (settings[4] << 8) + settings[5]);
                    if(settings[1] == PcM1909TesterFx.ntcTempGetOp || settings[1] == PcM1909TesterFx.ntcTempSetOp) {
                        int sensorIndex = ntc - 1;
                        FxGui.runLater(new PcM1909NtcTempPlotUpdater(this, value, sensorIndex));
                    }

                    // Each value goes to the field for its op, and a temperature is shown only if
                    // its sensor is the one selected in the combo.
                    if(settings[1] != PcM1909TesterFx.ntcBetaGetOp && settings[1] != PcM1909TesterFx.ntcBetaSetOp) {
                        if(settings[1] != PcM1909TesterFx.ntcRefGetOp && settings[1] != PcM1909TesterFx.ntcRefSetOp) {
                            if(settings[1] != PcM1909TesterFx.ntcTnGetOp && settings[1] != PcM1909TesterFx.ntcTnSetOp) {
                                if(settings[0] == ((Integer)this.ntcSensorCombo.getSelectionModel().getSelectedItem()).intValue() && (settings[1] == PcM1909TesterFx.ntcTempGetOp || settings[1] == PcM1909TesterFx.ntcTempSetOp)) {
                                    FxGui.runLater(() -> this.tfNtcTemp.setText(Double.toString(value)));
                                }
                            } else {
                                FxGui.runLater(() -> this.tfNtcTn.setText(Double.toString(value)));
                            }
                        } else {
                            FxGui.runLater(() -> this.tfNtcRef.setText(Double.toString(value)));
                        }
                    } else {
                        FxGui.runLater(() -> this.tfNtcBeta.setText(Double.toString(value)));
                    }
                } else {
                    FxUtils.showInfoAlert("data not as expected " + MathDspUtils.intsToHex(settings), "Error", this.testerFx.cssUrl);
                    // Ends the outer loop after this pass, though the remaining checked sensors in
                    // this pass are still read.
                    cancel = true;
                }

                // Without a toggle, only the combo's sensor is read once.
                if(!(this.getButton instanceof ToggleButton)) {
                    break;
                }
            }

            ++counter;
        }

        FxGui.runLater(() -> this.ntcSensorCombo.setDisable(false));
        // If reading stopped while the button was still selected, as after a malformed reply, it
        // is deselected to show that reading has ended.
        if(this.getButton instanceof ToggleButton && ((ToggleButton)this.getButton).isSelected()) {
            FxGui.runLater(() -> ((ToggleButton)this.getButton).setSelected(false));
        }
    }
}
