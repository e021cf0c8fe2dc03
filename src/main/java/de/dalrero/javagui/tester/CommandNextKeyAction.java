/*
 * Key action that advances the owner's command selection, but only while the command field has
 * keyboard focus; otherwise the key press does nothing.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CommandNextKeyAction extends AbstractAction {
	private MeasurementTester owner;

	CommandNextKeyAction(MeasurementTester owner) {
		super();
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		if (owner.commandField.hasFocus()) {
			owner.selectNextCommand();
		}
	}
}
