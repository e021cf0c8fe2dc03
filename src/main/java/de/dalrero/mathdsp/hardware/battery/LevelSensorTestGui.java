/*
 * Opens a small window where a button press sends a fan-status command frame to the device, waits
 * 300 ms, asks the Mince2018Device for its level sensor state and appends the result as text to a
 * read-only output area. show stores the connection in a field that the background thread reads
 * when sending, so show must run before a click can send anything. The device work runs on a new
 * thread for each click, and only the text update is handed back to the Swing event thread.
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

/**
 * GUI for the C5 level sensor test.
 */
public final class LevelSensorTestGui implements FrameSender {

    private final Device device;
    private Connection transaction;

    public LevelSensorTestGui(final Device device) {
        this.device = device;
    }

    @Override
    public final void show(final Connection trans) {
        transaction = trans;

        JFrame frame = new JFrame("Level Sensor (C5)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JTextArea outputArea = new JTextArea(6, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        JButton btnRead = new JButton("Read Level State");
        // Each click starts its own thread, so the send, the 300 ms pause and the sensor query
        // never block the event thread. Quick repeated clicks can run several reads at once.
        btnRead.addActionListener(e -> {
            new Thread(() -> {
                int[] fanFrame = Mince2018Device.getFanStatusCmd();
                FrameSender.send(fanFrame, device, transaction, 1000);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                }
                int state = readLevel();
                // Swing components may only be changed on the event thread, hence invokeLater for
                // the append. States 0 and 1 get their own text, and -1 or any other value shows
                // Unknown/No Data.
                SwingUtilities.invokeLater(() -> {
                    String msg;
                    if (state == 0) {
                        msg = "No Liquid";
                    } else if (state == 1) {
                        msg = "Liquid Present";
                    } else {
                        msg = "Unknown/No Data";
                    }
                    outputArea.append("Sensor state: " + msg + "\n");
                });
            }).start();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, btnRead, 0, 0, 2, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, scroll, 0, 1, 2, 1, 1.0, 1.0);

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(460, 240);
        frame.setVisible(true);
    }

    /**
     * Reads the current level sensor state. Returns 0 for no liquid, 1 for
     * liquid present, or -1 for unknown/no data.
     */
    private int readLevel() {
        try {
            // If the device is not a Mince2018Device, the cast throws ClassCastException. The
            // catch turns that into -1, like any other exception from getLevelSensorState.
            Mince2018Device dev = (Mince2018Device) device;
            return dev.getLevelSensorState();
        } catch (Exception e) {
            return -1;
        }
    }
}
