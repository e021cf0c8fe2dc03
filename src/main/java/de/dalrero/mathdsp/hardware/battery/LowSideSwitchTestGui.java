/*
 * Builds a three-tab window for driving low-side switches: duty and direction for switches 1–2,
 * duty only for switches 3–4, and on/off for switches 5–10. Every button builds an int[] command
 * frame from the current widget values and passes it to sendFrame. sendFrame forwards it through
 * FrameSender.send with the device and the connection saved by show. An empty frame is the shared
 * signal for a switch number the command does not accept; sendFrame then prints a message and
 * sends nothing. All listeners run on the Swing event thread, so each send happens there.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

public final class LowSideSwitchTestGui implements FrameSender {

    private final Device device;
    /**
     * Set by show and read by sendFrame, so frames can only go out once show has run.
     */
    private Connection transaction;

    public LowSideSwitchTestGui(final Device device) {
        this.device = device;
    }

    @Override
    public final void show(final Connection trans) {
        transaction = trans;
        JFrame frame = new JFrame("Test Low-Side Switches");
        JTabbedPane tabs = new JTabbedPane();

        // Bidrv (SW1/SW2)
        {
            JPanel panel = new JPanel(new GridBagLayout());
            Integer[] switchOptions = {1, 2};
            JComboBox<Integer> comboSwitch = new JComboBox<>(switchOptions);
            MathDspUtils.addToGridBag(panel, new JLabel("Choose Bidrv (SW1/SW2):"), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, comboSwitch, 1, 0, 1, 1, 1.0, 1.0);

            JSlider sliderDuty = new JSlider(0, 100, 50);
            sliderDuty.setMajorTickSpacing(25);
            sliderDuty.setMinorTickSpacing(5);
            sliderDuty.setPaintTicks(true);
            sliderDuty.setPaintLabels(true);
            JLabel labelDuty = new JLabel("Duty: 50%");
            // The label only mirrors the slider. Apply reads the slider value itself when pressed.
            sliderDuty.addChangeListener(e
                    -> labelDuty.setText("Duty: " + sliderDuty.getValue() + "%")
            );
            MathDspUtils.addToGridBag(panel, labelDuty, 0, 1, 2, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, sliderDuty, 0, 2, 2, 1, 1.0, 1.0);

            JRadioButton rbForward = new JRadioButton("Forward", true);
            JRadioButton rbReverse = new JRadioButton("Reverse");
            ButtonGroup bgDir = new ButtonGroup();
            bgDir.add(rbForward);
            bgDir.add(rbReverse);
            MathDspUtils.addToGridBag(panel, rbForward, 0, 3, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, rbReverse, 1, 3, 1, 1, 1.0, 1.0);

            JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
            JButton btnApply = new JButton("Apply");
            JButton btnOff = new JButton("Off");
            buttonRow.add(btnApply);
            buttonRow.add(btnOff);
            MathDspUtils.addToGridBag(panel, buttonRow, 0, 4, 2, 1, 1.0, 1.0);

            btnApply.addActionListener(e -> {
                // The combo box holds only 1 and 2 here, and the cast unboxes the selected
                // Integer.
                int sw = (Integer) comboSwitch.getSelectedItem();
                int dutyPercent = sliderDuty.getValue();
                int dutyValue;
                // Duty byte: 0 = 0%, 100 = 100%. For reverse, invert: 256 - dutyPercent
                if (rbForward.isSelected()) {
                    // (dutyPercent * 100) / 100 equals dutyPercent for 0–100, so forward sends the
                    // slider value itself, e.g. 40% -> 40.
                    dutyValue = (dutyPercent * 100) / 100;
                } else {
                    // Example: 30% reverse gives 256 - 30 = 226, and 100% reverse gives 156.
                    dutyValue = 256 - (dutyPercent);
                }
                sendFrame(buildSwitchFrame(sw, dutyValue));
            });
            // Off sends the same 0xC8 frame with duty 0 to the chosen switch, whatever the
            // direction buttons show.
            btnOff.addActionListener(e -> {
                int sw = (Integer) comboSwitch.getSelectedItem();
                sendFrame(buildSwitchFrame(sw, 0));
            });

            tabs.add("Bidrv (SW1/2)", panel);
        }

        // PWM LSS
        {
            JPanel panel = new JPanel(new GridBagLayout());
            Integer[] pwmSwitches = {3, 4};
            JComboBox<Integer> cbPwm = new JComboBox<>(pwmSwitches);
            MathDspUtils.addToGridBag(panel, new JLabel("Choose LSS (SW3/SW4):"), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, cbPwm, 1, 0, 1, 1, 1.0, 1.0);

            JSlider sliderPwm = new JSlider(0, 100, 50);
            sliderPwm.setMajorTickSpacing(25);
            sliderPwm.setMinorTickSpacing(5);
            sliderPwm.setPaintTicks(true);
            sliderPwm.setPaintLabels(true);
            final JLabel labelPwmValue = new JLabel("50 %");
            sliderPwm.addChangeListener(e
                    -> labelPwmValue.setText(sliderPwm.getValue() + " %")
            );
            MathDspUtils.addToGridBag(panel, new JLabel("Duty (%):"), 0, 1, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, sliderPwm, 1, 1, 2, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, labelPwmValue, 3, 1, 1, 1, 1.0, 1.0);

            JButton btnApply = new JButton("Apply");
            btnApply.addActionListener(e -> {
                int sw = (Integer) cbPwm.getSelectedItem();
                int percent = sliderPwm.getValue();
                int pwmValue = (percent * 100) / 100;  // map 0%->0, 100%->100
                int[] cmdFrame;
                // The frame has the same 0xC8 layout as buildSwitchFrame. Switches 1–4 therefore
                // share one command and differ only by switch number and by how the duty byte is
                // derived.
                if (sw >= 3 && sw <= 4) {
                    cmdFrame = new int[]{
                            0xC8,
                            0x03,    // CmdLength = 3
                            0x01,    // CmdNumber = 1
                            sw,      // the chosen switch number (3 or 4)
                            pwmValue,
                            0xC8
                    };
                } else {
                    cmdFrame = new int[0];
                }
                sendFrame(cmdFrame);
            });
            MathDspUtils.addToGridBag(panel, btnApply, 0, 2, 2, 1, 1.0, 1.0);

            tabs.add("PWM LSS (SW3/4)", panel);
        }

        // Enable/Disable LSS (SW5-SW10)
        {
            JPanel panel = new JPanel(new GridBagLayout());
            Integer[] enSwitches = {5, 6, 7, 8, 9, 10};
            JComboBox<Integer> cbEnable = new JComboBox<>(enSwitches);
            MathDspUtils.addToGridBag(panel, new JLabel("Choose LSS (SW5–SW10):"), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(panel, cbEnable, 1, 0, 1, 1, 1.0, 1.0);

            JButton btnEnable = new JButton("Enable");
            JButton btnDisable = new JButton("Disable");
            btnEnable.addActionListener(e -> {
                int sel = (Integer) cbEnable.getSelectedItem();
                // Switches 5–10 are sent as 1–6 by subtracting 4, e.g. SW7 -> 2. A selection
                // outside 5–10 leaves 0, which yields an empty frame.
                int swNumber = 0;
                if (sel >= 5 && sel <= 10) {
                    swNumber = sel - 4;
                } else {
                    swNumber = 0;
                }
                int[] cmdFrame;
                if (swNumber > 0) {
                    // Start and end bytes 0xC3 enclose a 0x02 that counts the two bytes after it
                    // (switch number and state, 1 = enable). This follows the pattern of CmdLength
                    // 3 in the 0xC8 frame.
                    cmdFrame = new int[]{
                            0xC3,
                            0x02,
                            swNumber,
                            1,
                            0xC3
                    };
                } else {
                    cmdFrame = new int[0];
                }
                sendFrame(cmdFrame);
            });
            // Disable repeats the enable mapping and sends 0 as the state byte, e.g. SW10 ->
            // [0xC3, 0x02, 6, 0, 0xC3].
            btnDisable.addActionListener(e -> {
                int sel = (Integer) cbEnable.getSelectedItem();
                int swNumber = 0;
                if (sel >= 5 && sel <= 10) {
                    swNumber = sel - 4;
                }
                int[] cmdFrame;
                if (swNumber > 0) {
                    cmdFrame = new int[]{
                            0xC3,
                            0x02,
                            swNumber,
                            0,
                            0xC3
                    };
                } else {
                    cmdFrame = new int[0];
                }
                sendFrame(cmdFrame);
            });

            JPanel btnRowEnable = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
            btnRowEnable.add(btnEnable);
            btnRowEnable.add(btnDisable);
            MathDspUtils.addToGridBag(panel, btnRowEnable, 0, 1, 2, 1, 1.0, 1.0);

            tabs.add("Enable/Disable LSS (SW5–10)", panel);
        }

        frame.setContentPane(tabs);
        frame.setSize(500, 400);
        frame.setVisible(true);
    }

    /**
     * Builds the 0xC8 duty frame for switches 1 and 2 only; any other number gives an empty array,
     * which sendFrame reports instead of sending. dutyByte is placed unchanged, so the caller does
     * the forward/reverse mapping.
     */
    private static int[] buildSwitchFrame(final int sw, final int dutyByte) {
        if (sw > 0 && sw <= 2) {
            return new int[]{
                    0xC8,
                    0x03,        // CmdLength = 3
                    0x01,        // CmdNumber = 1
                    sw,          // chosen switch number (1 or 2)
                    dutyByte,
                    0xC8
            };
        }
        return new int[0];
    }
    
    /**
     * Returns false for an empty frame without calling FrameSender.send; otherwise it returns
     * whatever send reports. The button listeners ignore the returned status.
     */
    private boolean sendFrame(final int[] frame) {
        boolean status = false;
        if (frame.length == 0) {
            System.out.println("Invalid switch selection for this command.");
        } else {
            status = FrameSender.send(frame, device, transaction, 1000);
        }
        return status;
    }
}
