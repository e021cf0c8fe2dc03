/*
 * Opens a Swing window to pick force sensor 1 or 2 and read it: a background thread sends the
 * frame from getForceCmd for that channel, waits 400 ms, then reads the matching stored value from
 * the device and posts it to the text area on the event thread. The value is shown as ohms with
 * two decimals, or as a no-response line when it is NaN. show stores the connection every send
 * uses.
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
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class ForceSensorPanel implements FrameSender {

    private final Device device;
    private Connection transport;

    public ForceSensorPanel(Device device) {
        this.device = device;
    }

    @Override
	public final void show(Connection connection) {
        this.transport = connection;

        JFrame frame = new JFrame("Force Sensor (C4)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final JTextArea outputArea = new JTextArea(6, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        Integer[] sensors = {1, 2};
        JComboBox<Integer> cbSensor = new JComboBox<>(sensors);
        JButton btnRead = new JButton("Read Force");

        btnRead.addActionListener(e -> {
            // Read on the event thread before the worker starts, so the thread uses the choice
            // made at click time.
            int sensor = (Integer) cbSensor.getSelectedItem();
            // build command and send asynchronously
            new Thread(() -> {
                // Any selection other than 1 becomes channel 2, so sensor 2 gives channel 2 and
                // sensor 1 gives channel 1.
                int channel = (sensor == 1) ? 1 : 2;
                int[] cmd = Mince2018Device.getForceCmd(channel);
                FrameSender.send(cmd, device, transport, 1000);
                // give device a short moment to process, then try reading resistance
                try {
                    // The pause gives the device time to process the request before the stored
                    // value is read; an interrupt only shortens it.
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                }
                double value = readResistance(sensor);
                SwingUtilities.invokeLater(() -> {
                    // NaN here means readResistance found a device of another type, or the stored
                    // force value itself is NaN.
                    if (Double.isNaN(value)) {
                        outputArea.append("No valid response yet (NaN)\n");
                    } else {
                        outputArea.append(String.format("Sensor %d: %.2f Ohm\n", sensor, value));
                    }
                });
            }).start();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;
        MathDspUtils.addToGridBag(panel, new JLabel("Sensor (1 or 2):"), 0, row, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, cbSensor, 1, row, 1, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, btnRead, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, scroll, 0, row, 2, 1, 1.0, 1.0);

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(480, 280);
        frame.setVisible(true);
    }

    // helper to read resistance from instrument/device
    private double readResistance(int sensor) {
        Mince2018Device mince;
        try {
            // Only a ClassCastException is caught; anything thrown by getForce1 or getForce2
            // propagates to the worker thread.
            mince = (Mince2018Device) device;
        } catch (ClassCastException ex) {
            // device is not a Mince2018Device
            return Double.NaN;
        }
        // Any sensor number other than 1 reads the second force value.
        if (sensor == 1) return mince.getForce1();
        else return mince.getForce2();
    }
}
