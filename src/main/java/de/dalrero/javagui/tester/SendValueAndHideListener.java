/*
 * Action listener that passes a string fixed at construction to
 * DeviceTester.dataLoader.setMacAddress and hides the frame, so every click sends the same value.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class SendValueAndHideListener implements ActionListener {
    private String value;
    private JFrame frame;

    SendValueAndHideListener(DeviceTester deviceTester, String value, JFrame frame) {
        this.value = value;
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        DeviceTester.DataLoader loader = DeviceTester.dataLoader;
        loader.setMacAddress(value);
        frame.setVisible(false);
    }
}
