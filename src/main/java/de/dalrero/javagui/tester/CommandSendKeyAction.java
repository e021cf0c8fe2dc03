/*
 * Key-bound Swing action that calls the owner's sendCommand only while the owner's commandField
 * has focus; otherwise the key press does nothing here.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CommandSendKeyAction extends AbstractAction {

    private MeasurementTester owner;

    CommandSendKeyAction(MeasurementTester owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (owner.commandField.hasFocus()) {
            owner.sendCommand();
        }
    }
}
