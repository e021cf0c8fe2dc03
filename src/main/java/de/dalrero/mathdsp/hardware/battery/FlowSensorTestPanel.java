/*
 * Opens a Swing window with two buttons, each of which on its own thread sends a trigger frame
 * through FrameSender, waits 400 ms and then reads one of two flow values stored on the device.
 * Sensor 1 sends the frame from getFanStatusCmdTwo and reads getFlow1; sensor 2 sends the frame
 * from getFanStopCmd and reads getFlow2. Results go to the text area through invokeLater, and a
 * read that throws shows as NaN. show stores the connection all sends use.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class FlowSensorTestPanel implements FrameSender {

    private final Device device;
    /**
     * Set by show before any button can be pressed, and passed to every send.
     */
    private Connection transport;

    public FlowSensorTestPanel(Device device) {
        this.device = device;
    }

    @Override
	public final void show(Connection connection) {
        this.transport = connection;

        JFrame frame = new JFrame("Flow Sensor Test (C1)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final JTextArea outputArea = new JTextArea(6, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        JButton btnRead1 = new JButton("Read Flow Sensor 1");
        JButton btnRead2 = new JButton("Read Flow Sensor 2");

        btnRead1.addActionListener(e -> {
            // Logged on the event thread before the send, which then runs on a new thread so the
            // window stays responsive during the wait.
            outputArea.append("Sending read cmd for Sensor1...\n");
            // run read in background
            new Thread(() -> {
                // command to trigger sensor1 read
                int[] cmd = Mince2018Device.getFanStatusCmdTwo();
                FrameSender.send(cmd, device, transport, 1000);
                try {
                    // The pause gives the device time to reply before the stored value is read;
                    // nothing ties the value read to this request.
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                }
                float value = readSensor1Flow();
                // The value is printed as Float.toString gives it, so a failed read appears as NaN
                // followed by the fixed unit text.
                SwingUtilities.invokeLater(() -> outputArea.append("Sensor1 Flow: " + value + " µl/min\n"));
            }).start();
        });

        btnRead2.addActionListener(e -> {
            outputArea.append("Sending read cmd for Sensor2...\n");
            new Thread(() -> {
                // command to trigger sensor2 read
                int[] cmd = Mince2018Device.getFanStopCmd();
                FrameSender.send(cmd, device, transport, 1000);
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                }
                float value = readSensor2Flow();
                SwingUtilities.invokeLater(() -> outputArea.append("Sensor2 Flow: " + value + " µl/min\n"));
            }).start();
        });

        // layout
        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;
        MathDspUtils.addToGridBag(panel, btnRead1, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, btnRead2, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, scroll, 0, row, 2, 1, 1.0, 1.0);

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(460, 280);
        frame.setVisible(true);
    }

    // helper to read from instrument/device
    private float readSensor1Flow() {
        try {
            // Any exception, including the ClassCastException for a device of another type, gives
            // NaN.
            return ((Mince2018Device) device).getFlow1();
        } catch (Exception ex) {
            return Float.NaN;
        }
    }

    private float readSensor2Flow() {
        try {
            // Same NaN fallback as the first sensor, using the second stored flow value.
            return ((Mince2018Device) device).getFlow2();
        } catch (Exception ex) {
            return Float.NaN;
        }
    }
}
