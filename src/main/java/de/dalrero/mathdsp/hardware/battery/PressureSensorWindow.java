/*
 * Opens a small Swing window for reading one of two pressure sensors. Read sends a pressure
 * request for the chosen sensor on a new thread and waits 400 ms. It then reads the pressure
 * cached on the device and appends it in bar to the log on the event thread, or appends a
 * no-response line when the value is NaN.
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

public final class PressureSensorWindow implements FrameSender {

    private final Device device;
    private Connection connection;

    public PressureSensorWindow(Device device) {
        this.device = device;
    }

    @Override
    public final void show(Connection trans) {
        this.connection = trans;

        JFrame frame = new JFrame("Pressure Sensor (C6)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JTextArea outputArea = new JTextArea(6, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        Integer[] sensors = {1, 2};
        JComboBox sensorCombo = new JComboBox(sensors);

        JButton readButton = new JButton("Read Pressure");
        readButton.addActionListener(event -> {
            // Read on the event thread before the worker starts, so later combo changes do not
            // alter this request.
            int sensor = (Integer) sensorCombo.getSelectedItem();
            // The worker thread keeps the send and the 400 ms wait off the event thread, so the
            // window stays responsive. Each click starts its own thread.
            new Thread(() -> {
                int sensorIndex = sensor;
                // Any sensor other than 1 is sent as 2.
                FrameSender.send(Mince2018Device.getPressureCmd(sensorIndex == 1 ? 1 : 2), device, connection, 1000);
                try {
                    Thread.sleep(400); // wait a bit for device response
                } catch (InterruptedException ex) {
                }
                double pressure;
                double value = pressure = readPressure(sensor);
                // Swing components are touched only on the event thread.
                SwingUtilities.invokeLater(
                        () -> {
                            if (Double.isNaN(value)) {
                                outputArea.append("No valid response (NaN)\n");
                            } else {
                                outputArea.append(String.format("Sensor %d: %.4f Bar\n", sensor, value));
                            }
                        }
                );
            }
            ).start();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, new JLabel("Sensor (1 or 2):"), 0, 0, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, sensorCombo, 1, 0, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, readButton, 0, 1, 2, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, scroll, 0, 2, 2, 1, 1.0, 1.0);

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(480, 280);
        frame.setVisible(true);
    }

    /**
     * Returns NaN when the device is not a Mince2018Device, which the window shows as no valid
     * response. Otherwise sensor 1 reads getPressure1 and any other number reads getPressure2.
     */
    private double readPressure(int sensor) {
        Mince2018Device mince;
        try {
            mince = (Mince2018Device) device;
        } catch (ClassCastException e) {
            return Double.NaN;
        }
        return (sensor == 1) ? mince.getPressure1() : mince.getPressure2();
    }
}
