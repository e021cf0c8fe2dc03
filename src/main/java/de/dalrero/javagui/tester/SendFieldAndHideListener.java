/*
 * Action listener that hands the field's current text to DeviceTester.dataLoader.setMacAddress and
 * then hides the frame; the text is read at click time, not when the listener is built.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

final class SendFieldAndHideListener implements ActionListener {
    private JTextField field;
    private JFrame frame;

    SendFieldAndHideListener(DeviceTester deviceTester, JTextField field, JFrame frame) {
        this.field = field;
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        DeviceTester.DataLoader loader = DeviceTester.dataLoader;
        loader.setMacAddress(field.getText());
        frame.setVisible(false);
    }
}
