/*
 * Sends a power-up command through the owner's command link each time the button fires, passing
 * whether the button is selected after the click, so the command follows the toggle's new state.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

final class ToggleButtonListener implements ActionListener {
    private JToggleButton button;
    private MeasurementTester owner;

    ToggleButtonListener(MeasurementTester owner, JToggleButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.owner.controller.getCommLink().sendCommand(this.owner.helper.setPowerUp(this.button.isSelected()));
    }
}
