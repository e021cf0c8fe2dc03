/*
 * Shows a window for driving a device's temperature controllers: pick controller 1 or 2, switch it
 * on or off, set its target temperature and its Kp, Ki and Kd gains, and request an NTC reading.
 * Each action builds a command with Mince2018Device, logs it in the text area and sends it through
 * FrameSender.send with a 1000 ms acknowledgement wait, whose result is not checked. show must run
 * first, since it stores the connection the listeners use.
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Simple TEC control panel with start/stop and temperature setpoint control.
 */
public final class TecControlPanel implements FrameSender
{
    private final Device device;
    /**
     * Set by show and read by every listener at click time through this.trans, so calling show
     * again with another connection redirects the buttons of windows opened earlier.
     */
    private Connection trans;

    public TecControlPanel (Device device)
    {
        this.device = device;
    }

    @Override
    public void show (Connection trans)
    {
        this.trans = trans;
        JFrame dialogFrame = new JFrame("TEC Control (D8)");
        // Closing disposes only this window and does not touch the connection.
        dialogFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JTextArea messages = new JTextArea(10, 48);
        messages.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(messages);

        // Only the values 1 and 2 can be chosen and the first is preselected, so getSelectedItem
        // in the listeners is never null.
        JComboBox<Integer> cbTec = new JComboBox<>(new Integer[]{1,2});
        JToggleButton tbStartTec = new JToggleButton("Start TEC");
        tbStartTec.setSelected(false);

        // Starts at 25.0 and keeps the target between -40.0 and 120.0 in steps of 0.1.
        SpinnerNumberModel tempModel = new SpinnerNumberModel(25.0, -40.0, 120.0, 0.1);
        JSpinner spTarget = new JSpinner(tempModel);
        JButton btnSetTarget = new JButton("Set Target");

        // PID defaults: kp=1.455, ki=0.002912, kd=181.7
    JTextField tfKp = new JTextField("1.455", 8);
    JButton btnSetKp = new JButton("Set Kp");

    JTextField tfKi = new JTextField("0.002912", 8);
    JButton btnSetKi = new JButton("Set Ki");

    JTextField tfKd = new JTextField("181.7", 8);
    JButton btnSetKd = new JButton("Set Kd");

    JButton btnReadNtc = new JButton("Read NTC");

        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, new JLabel("TEC:"), 0, 0, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, cbTec, 1, 0, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, tbStartTec, 0, 1, 2,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, new JLabel("Target [°C]:"), 0, 2, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, spTarget, 1, 2, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, btnSetTarget, 0, 3, 2,1, 1.0, 1.0);

        // PID controls
        MathDspUtils.addToGridBag(panel, new JLabel("Kp:"), 0, 4, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, tfKp, 1, 4, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, btnSetKp, 0, 5, 2,1, 1.0, 1.0);

        MathDspUtils.addToGridBag(panel, new JLabel("Ki:"), 0, 6, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, tfKi, 1, 6, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, btnSetKi, 0, 7, 2,1, 1.0, 1.0);

        MathDspUtils.addToGridBag(panel, new JLabel("Kd:"), 0, 8, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, tfKd, 1, 8, 1,1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, btnSetKd, 0, 9, 2,1, 1.0, 1.0);

        MathDspUtils.addToGridBag(panel, btnReadNtc, 0, 10, 2,1, 1.0, 1.0);

        MathDspUtils.addToGridBag(panel, scrollPane, 0, 11, 2,1, 1.0, 1.0);

        dialogFrame.setContentPane(panel);
        dialogFrame.pack();
        // Overrides the packed size with a fixed 520 by 440 window.
        dialogFrame.setSize(520, 440);
        dialogFrame.setVisible(true);

        // Start/Stop
        tbStartTec.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            // The toggle's new state decides the command: selected sends on and relabels the
            // button Stop TEC.
            boolean on = tbStartTec.isSelected();
            tbStartTec.setText(on?"Stop TEC":"Start TEC");
            messages.append((on?"Starting ":"Stopping ") + "TEC" + tecIdx + "...\n");
            // Runs on the Swing event thread, so the window can stay unresponsive for about a
            // second while no acknowledgement arrives.
            FrameSender.send(Mince2018Device.buildTecStartCmd(tecIdx, on), device, this.trans, 1000);
        });

        // Set target
        btnSetTarget.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            // The spinner value is a Number; it is narrowed to float for the command, so 25.1 is
            // sent as the nearest float.
            double target = ((Number)spTarget.getValue()).doubleValue();
            messages.append(String.format("Setting TEC%d target = %.2f °C\n", tecIdx, target));
            FrameSender.send(Mince2018Device.buildTecTargetCmd(tecIdx, (float)target), device, this.trans, 1000);
        });

        // Set Kp
        btnSetKp.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            try {
                // Surrounding spaces are trimmed; text that does not parse shows an error dialog
                // and nothing is sent or logged.
                float kp = Float.parseFloat(tfKp.getText().trim());
                messages.append(String.format("Set TEC%d Kp = %.6f\n", tecIdx, kp));
                FrameSender.send(Mince2018Device.buildTecKpCmd(tecIdx, kp), device, this.trans, 1000);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(dialogFrame, "Invalid Kp", "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Set Ki
        btnSetKi.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            try {
                float ki = Float.parseFloat(tfKi.getText().trim());
                messages.append(String.format("Set TEC%d Ki = %.6f\n", tecIdx, ki));
                FrameSender.send(Mince2018Device.buildTecKiCmd(tecIdx, ki), device, this.trans, 1000);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(dialogFrame, "Invalid Ki", "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Set Kd
        btnSetKd.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            try {
                float kd = Float.parseFloat(tfKd.getText().trim());
                messages.append(String.format("Set TEC%d Kd = %.6f\n", tecIdx, kd));
                FrameSender.send(Mince2018Device.buildTecKdCmd(tecIdx, kd), device, this.trans, 1000);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(dialogFrame, "Invalid Kd", "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Read NTC: send command, wait a bit, display value
        btnReadNtc.addActionListener(evt -> {
            int tecIdx = (Integer) cbTec.getSelectedItem();
            // The combo box holds only 1 and 2, so the NTC number always equals the selected
            // controller number.
            int ntc = tecIdx == 1 ? 1 : 2;
            messages.append("Requesting NTC" + ntc + " measurement...\n");
            FrameSender.send(Mince2018Device.buildNtcIdCmd(ntc), device, this.trans, 1000);
            // The reading is fetched on a separate thread so the 400 ms wait does not hold up the
            // event thread; the text area is then updated through invokeLater.
            new Thread(() -> {
                // An interrupt only cuts the wait short; the value is read anyway.
                try { Thread.sleep(400); } catch (InterruptedException ignore) {}
                // Reads the value the device object holds for this NTC, which needs device to be a
                // Mince2018Device and throws ClassCastException otherwise; NaN is taken to mean no
                // reading has arrived yet.
                float val = ((Mince2018Device) device).getNtcValue(ntc);
                SwingUtilities.invokeLater(() -> {
                    if (Float.isNaN(val)) {
                        messages.append("No NTC value yet (NaN)\n");
                    } else {
                        messages.append(String.format("NTC%d: %.3f °C\n", ntc, val));
                    }
                });
            }).start();
        });
    }
}
