/*
 * Builds a Device ID window with one text field over Set, Get and Cancel buttons. Set passes the
 * field's text to the shared DeviceTester.dataLoader and clears the field. Get resets the command
 * link's stream, sends a frame built from 0xD1 and 0, reads the result of pollNextFrame into the
 * field, and stores the connection's handler in DeviceTester.device. Cancel only hides the window.
 * run returns after wiring the buttons, so every action runs later on the event thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class DeviceIdDialogThread extends Thread {
    DeviceIdDialogThread(DeviceTester deviceTester, String name) { super(name); }
    @Override public final void run() {
        final JFrame frame = new JFrame("Device ID settings");
        final JPanel panel = new JPanel(new GridBagLayout());
        final JButton setButton = new JButton("Set");
        final JButton getButton = new JButton("Get");
        final JButton cancelButton = new JButton("Cancel");
        frame.setSize(400, 100);
        final JTextField deviceID = new JTextField();
        // The field spans all three columns of row 0, and the three buttons share row 1 with equal
        // weights, so they split the width evenly.
        MathDspUtils.addToGridBag(panel, deviceID, 0, 0, 3, 1, 1.0D, 1.0D, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(panel, setButton, 0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(panel, getButton, 1, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(panel, cancelButton, 2, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        frame.setContentPane(panel);
        frame.toFront();
        frame.setVisible(true);
        setButton.addActionListener(new ActionListener() {
            @Override public final void actionPerformed(ActionEvent event) {
                DeviceTester.DataLoader loader = DeviceTester.dataLoader;
                loader.setDeviceId(deviceID.getText());
                deviceID.setText("");
                frame.repaint();
            }
        });
        getButton.addActionListener(new ActionListener() {
            @Override public final void actionPerformed(ActionEvent event) {
                // The stream is reset before the command is sent, so the poll below starts reading
                // after that reset.
                DeviceTester.controller.getCommLink().resetStream();
                DeviceTester.controller.getCommLink().sendCommand(MathDspUtils.newFrame(0xD1, 0));
                // pollNextFrame waits for the answer and returns the device id (null without one).
                DeviceFirmwareInfo info = DeviceTester.controller.getCommLink().pollNextFrame();
                // The cast requires the connection's handler to be a PGStatDevice; it runs after
                // the poll whether or not a reply came.
                DeviceTester.device = (PGStatDevice) DeviceTester.controller.getConnection().getHandler();
                // The field shows the ID the device answered, or stays empty without an answer.
                deviceID.setText(info == null ? "" : info.toString());
                frame.repaint();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override public final void actionPerformed(ActionEvent event) {
                frame.setVisible(false);
            }
        });
    }


}
