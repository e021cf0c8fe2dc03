/*
 * Opens a Swing window for setting the duty of one of four fans and for asking a fan's speed,
 * building each frame with Mince2018Device helpers and sending it through FrameSender over the
 * connection given to show. Apply and Stop send a duty frame at once and log it on the event
 * thread. Read RPM sends a select frame, waits half a second on a new thread, then reads the speed
 * stored on the device and posts it back through invokeLater. show must run first, since it stores
 * the connection every send uses.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class FanControlPanel implements FrameSender {

    private final Device device;
    /**
     * Stored by show; each send passes it to FrameSender unchanged.
     */
    private Connection transport;

    public FanControlPanel(Device device) {
        this.device = device;
    }

    @Override
	public final void show(Connection connection) {
        this.transport = connection;

        JFrame frame = new JFrame("Fans Control (C7)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Fans offered are 1 to 4; the combo box starts with the first one selected.
        Integer[] fanIds = {1, 2, 3, 4};
        JComboBox<Integer> fanBox = new JComboBox<>(fanIds);
        // Range 0..100 starting at 50; the change listener keeps the label equal to the slider
        // value, e.g. moving to 75 shows "75 %".
        JSlider dutySlider = new JSlider(0, 100, 50);
        dutySlider.setMajorTickSpacing(25);
        dutySlider.setMinorTickSpacing(5);
        dutySlider.setPaintTicks(true);
        dutySlider.setPaintLabels(true);
        JLabel dutyLabel = new JLabel("50 %");
        dutySlider.addChangeListener(e -> dutyLabel.setText(dutySlider.getValue() + " %"));

        // -- Buttons & output
        JButton applyBtn = new JButton("Apply Duty");
        JButton stopBtn = new JButton("Stop (0%)");
        JButton readRpmBtn = new JButton("Read RPM");
        final JTextArea outputArea = new JTextArea(8, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        // -- Build GridBag layout panel --
        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;

        // Selectors
        MathDspUtils.addToGridBag(panel, new JLabel("Fan:"), 0, row, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, fanBox, 1, row, 1, 1, 1.0, 1.0);
        row++;

        MathDspUtils.addToGridBag(panel, new JLabel("Duty (%):"), 0, row, 1, 1, 1.0, 1.0);
        // The slider spans columns 1 and 2 and the label sits in column 3, which is why the output
        // area below spans four columns.
        MathDspUtils.addToGridBag(panel, dutySlider, 1, row, 2, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, dutyLabel, 3, row, 1, 1, 1.0, 1.0);
        row++;

        // Buttons
        MathDspUtils.addToGridBag(panel, applyBtn, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, stopBtn, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, readRpmBtn, 0, row, 2, 1, 1.0, 1.0);
        row++;

        // Output area spanning across the bottom
        MathDspUtils.addToGridBag(panel, scroll, 0, row, 4, 1, 1.0, 1.0);

        // --- Action listeners ---
        applyBtn.addActionListener(e -> {
            int fan = (Integer) fanBox.getSelectedItem();
            int duty = dutySlider.getValue();
            int[] cmd = Mince2018Device.buildFanDutyCmd(fan, duty);
            // The log line is appended whether or not sendCommand returned true.
            sendCommand(cmd);
            outputArea.append("Set Fan " + fan + " duty = " + duty + "%\n");
        });

        stopBtn.addActionListener(e -> {
            int fan = (Integer) fanBox.getSelectedItem();
            // Stop is the same duty frame as Apply with the duty fixed at 0.
            int[] cmd = Mince2018Device.buildFanDutyCmd(fan, 0);
            sendCommand(cmd);
            outputArea.append("Stopped Fan " + fan + " (0% duty)\n");
        });

        readRpmBtn.addActionListener(e -> {
            int fan = (Integer) fanBox.getSelectedItem();
            int[] cmd = Mince2018Device.buildFanSelectCmd(fan);
            sendCommand(cmd);
            outputArea.append("Requested RPM for Fan " + fan + " ... waiting\n");
            new Thread(() -> {
                try {
                    // The 500 ms pause gives the device time to answer the select frame before the
                    // stored speed is read; an interrupt only shortens it.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                float rpm = ((Mince2018Device) device).getFanSpeed(fan);
                SwingUtilities.invokeLater(() -> {
                    // A NaN speed is reported as no reading yet instead of being printed as a
                    // number.
                    if (Float.isNaN(rpm)) outputArea.append("No RPM available yet for Fan " + fan + "\n");
                    else
                        outputArea.append("Fan " + fan + " RPM = " + rpm + "\n");
                });
            }).start();
        });

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(520, 400);
        frame.setVisible(true);
    }

    private boolean sendCommand(int[] frame) {
        // Null or empty frames are refused with false before reaching FrameSender; the buttons
        // here ignore the result.
        if (frame == null || frame.length == 0) return false;
        return FrameSender.send(frame, device, transport, 1000);
    }
}
