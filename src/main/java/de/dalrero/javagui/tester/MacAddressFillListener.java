/*
 * Action listener that copies the MAC address from the shared DeviceTester.dataLoader into the
 * given field and repaints the panel; the DeviceTester argument is not kept.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

final class MacAddressFillListener implements ActionListener {
    private JTextField field;
    private JPanel panel;

    MacAddressFillListener(DeviceTester deviceTester, JTextField field, JPanel panel) {
        this.field = field;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        DeviceTester.DataLoader loader = DeviceTester.dataLoader;
        String address = loader.getMacAddress();
        field.setText(address);
        panel.repaint();
    }
}
