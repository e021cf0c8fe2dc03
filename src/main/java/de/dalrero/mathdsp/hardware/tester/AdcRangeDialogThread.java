/*
 * Runs a modal dialog on its own thread that lets the user pick an ADC range from three presets or
 * a custom entry, then sends the matching command to the device through the tester. Choosing the
 * combo entry at index 3 adds two labelled text fields to the panel, and the item listener removes
 * them again for any other choice. After OK, the selected index is mapped to a mode code. The
 * custom path parses both fields and builds a fullscale range command, the preset path builds a
 * mode-set command, and both end by sending the same fixed three-word sequence.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class AdcRangeDialogThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /**
     * Creates a new \p AdcRangeDialogThread for the given \p DeviceTester.
     */
    AdcRangeDialogThread(DeviceTester tester, String inDummyParamDevice) {
        // The name is handed to Thread's constructor and becomes the thread name.
        super(inDummyParamDevice);
        this.tester = tester;
    }

    @Override
    public final void run() {
        JTextField tfFullscale = new JTextField("");
        JTextField tfPwrResistor = new JTextField("");
        JLabel lbFullScale = new JLabel("FullscaleRange");
        JLabel lbPwrResistor = new JLabel("adcPwrRegister");

        // Preset indices 0, 1 and 2 map to modes 1, 2 and 3, and Custom maps to 128; this initial
        // 1 stays only if the index falls through to the default branch.
        int mode = 1;
        final String[] adcRange = {"+/-10 V", "+/-1 V", "+/-5 V", "Custom"};
        JComboBox channelCombo = new JComboBox(adcRange);

        // The grid leaves room for the label and combo pair plus the four custom components added
        // on demand.
        final JPanel panel = new JPanel(new GridLayout(3, 3));
        panel.add(new JLabel("ADC Range"));
        panel.add(channelCombo);

        // show the custom fields only while "Custom" is selected
        channelCombo.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent arg0) {

                if (channelCombo.getSelectedIndex() == 3) {

                    panel.add(lbFullScale);
                    panel.add(tfFullscale);
                    panel.add(lbPwrResistor);
                    panel.add(tfPwrResistor);
                    // Repaint and validate let the open dialog show the changed component set at
                    // once.
                    panel.repaint();
                    panel.validate();
                } else {

                    // Container.remove does nothing for a component that is not a child, so moving
                    // between presets leaves the panel as it is.
                    panel.remove(lbFullScale);
                    panel.remove(tfFullscale);
                    panel.remove(lbPwrResistor);
                    panel.remove(tfPwrResistor);
                    panel.repaint();
                    panel.validate();
                }
            }
        });

        int showConfirmDialog = JOptionPane.showConfirmDialog(null, panel, "Set ADC Range", JOptionPane.OK_CANCEL_OPTION);
        // 0 is JOptionPane.OK_OPTION; Cancel or closing the window gives a nonzero value, and
        // nothing is sent.
        if (showConfirmDialog != 0) {
            return;
        }

        if (channelCombo.getSelectedIndex() < 0) {
            return;
        }
        float fullscaleRange = 0;
        int adcRwrResister = 0;
        if (channelCombo.getSelectedIndex() == 3) {
            // Both fields must parse: "2.5" and "3" give 2.5f and 3, while an empty field throws
            // NumberFormatException, which is shown to the user and ends the thread before
            // anything is sent.
            try { // custom set fullscale and ADC Power Resistor
                fullscaleRange = (float) Double.parseDouble(tfFullscale.getText());
                adcRwrResister = Integer.parseInt(tfPwrResistor.getText());

            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showConfirmDialog(null, ex, "Set ADC Range", JOptionPane.YES_NO_OPTION);
                return;
            }
        }
        switch (channelCombo.getSelectedIndex()) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 3;
                break;
            case 3:
                mode = 128;
                break;
            default:
                 // no handling of other cases
                break;
        }

        if (channelCombo.getSelectedIndex() == 3) {
            tester.send(EitDevice.buildFullscaleRangeCommand(mode, fullscaleRange, adcRwrResister));
        } else {
            // Presets use the instance builder on tester.device cast to EitDevice, while the
            // custom range uses a static builder.
            tester.send(((EitDevice) tester.device).buildModeSetCommand(mode));
        }

        // This sequence goes out after either command, on both paths.
        tester.send(new int[]{
                    0x90, 0x00, 0x90
                });
    }
}
