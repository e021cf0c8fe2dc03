/*
 * Shows, on its own thread, a dialog with two buttons, each of which opens a nested dialog for one
 * DDS calibration value. Each button clears the device's stored calibration values, sends a
 * calibrate-option request, then polls until values appear or the wait runs out, and the first
 * stored value fills a text field. On OK the edited text is parsed by MathDspUtils.parseSiNumber
 * and sent in a calibration command, followed by the fixed three-word sequence. The gain and
 * offset handlers differ only in the request flag, the calibration target constant and their
 * labels.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class DdsSettingsThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /**
     * Creates a new \p DdsSettingsThread for the given \p DeviceTester.
     */
    DdsSettingsThread(DeviceTester tester, String inDummyParamDevice) {
        super(inDummyParamDevice);
        this.tester = tester;
    }

    @Override
    public final void run() {
        JButton gainSettingButton = new JButton("DDS Gain");
        JButton offsetSettingButton = new JButton("DDS Offset");
        final JPanel mainpanel = new JPanel(new GridBagLayout());

        MathDspUtils.addToGridBag(mainpanel, gainSettingButton, 0, 0, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(mainpanel, offsetSettingButton, 0, 1, 1, 1, 1.0, 1.0);

        gainSettingButton.addActionListener((ActionEvent e) -> {
            // Clearing first makes the null check below wait for values that arrive after this
            // request rather than ones left over from before.
            tester.eitDevice.clearCalibrationValues();
            tester.send(EitDevice.buildCalibrateOptionCommand(EitDevice.ACK_ONE));
            // wait up to about one second for the device to report the current value
            int timeOut = 100;
            // At most 100 checks 10 ms apart, about one second; the post-decrement ends the loop
            // even if values never arrive.
            while (timeOut-->0 && tester.eitDevice.getCalibrationValues() == null) {
                MathDspUtils.sleepMillis(10);
            }
            // With no answer from the device, the button does nothing further.
            if (tester.eitDevice.getCalibrationValues() == null) {
                return;
            }
            float gain = (float) tester.eitDevice.getCalibrationValues()[0];
            JTextField tfGain = new JTextField("" + gain);

            JPanel panel = new JPanel(new GridBagLayout());
            MathDspUtils.addToGridBag(panel, new JLabel("DDS gain"), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, tfGain, 1, 0, 1, 1, 1.0, 1.0);
            int i = 0;
            // DEFAULT_OPTION shows a single OK button, which returns 0; closing the window returns
            // -1 and the edit is dropped.
            i = JOptionPane.showConfirmDialog(mainpanel,
                panel,
                "DDS Gain",
                JOptionPane.DEFAULT_OPTION);

            if (i != 0) {
                return;
            }
            // A parse or send failure is printed and nothing more is sent.
            try {
                gain = (float) MathDspUtils.parseSiNumber(tfGain.getText());
                tester.send(EitDevice.buildCalibrationCommand(EitDevice.SOURCE_ONE, gain));
                tester.send(new int[]{0x90, 0x00, 0x90});
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        });

        offsetSettingButton.addActionListener((ActionEvent e) -> {
            // Same sequence as the gain handler, but it requests with ACK_TWO and sends the value
            // with MODE_TWO_ALT.
            tester.eitDevice.clearCalibrationValues();
            tester.send(EitDevice.buildCalibrateOptionCommand(EitDevice.ACK_TWO));
            // wait up to about one second for the device to report the current value
            int timeOut = 100;
            while (timeOut-->0 && tester.eitDevice.getCalibrationValues() == null) {
                MathDspUtils.sleepMillis(10);
            }
            if (tester.eitDevice.getCalibrationValues() == null) {
                return;
            }
            float offset = (float) tester.eitDevice.getCalibrationValues()[0];
            JTextField tfOffset = new JTextField("" + offset);

            JPanel panel = new JPanel(new GridBagLayout());
            MathDspUtils.addToGridBag(panel, new JLabel("DDS offset"), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, tfOffset, 1, 0, 1, 1, 1.0, 1.0);
            int i = 0;
            i = JOptionPane.showConfirmDialog(mainpanel,
                panel,
                "DDS Offset",
                JOptionPane.DEFAULT_OPTION);

            if (i != 0) {
                return;
            }
            try {
                offset = (float) MathDspUtils.parseSiNumber(tfOffset.getText());
                tester.send(EitDevice.buildCalibrationCommand(EitDevice.MODE_TWO_ALT, offset));
                tester.send(new int[]{0x90, 0x00, 0x90});
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        });
        int i = 0;
        // The button handlers run while this modal dialog is open. Its result has no effect,
        // because the thread ends either way.
        i = JOptionPane.showConfirmDialog(tester.frame, mainpanel,
                 "DDS Compensation", JOptionPane.DEFAULT_OPTION);
        if (i != 0) {
             return;
        }
    }
}
