/*
 * Each time the toggle button fires, sends its current selected state as an option-enable command,
 * so the device follows the button on every click.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

final class RelayToggleListener implements ActionListener {

    private DeviceTester tester;
    private JToggleButton toggleButton;

    RelayToggleListener(DeviceTester tester, JToggleButton button) {
        this.tester = tester;
        this.toggleButton = button;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

        // Swing flips a toggle button's state before it notifies action listeners, so the flag
        // sent matches what the button now shows.
        tester.send(EitDevice.buildOptionEnableCommand(toggleButton.isSelected()));
    }
}
