/*
 * Swing action that asks the tester to select the previous command, but only while the tester's
 * command field has keyboard focus; otherwise it does nothing.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CommandPreviousKeyAction extends AbstractAction {
    
    private MeasurementTester tester;
    
    CommandPreviousKeyAction(MeasurementTester tester) {
        super();
        this.tester = tester;
    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        if (tester.commandField.hasFocus()) {
            tester.selectPreviousCommand();
        }
    }
    
}
