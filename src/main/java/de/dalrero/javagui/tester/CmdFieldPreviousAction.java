/*
 * Asks the owning panel to show its previous command, and acts only while the panel's command
 * field has keyboard focus.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CmdFieldPreviousAction extends AbstractAction
{
	private TestPanel owner;

	CmdFieldPreviousAction(TestPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (owner.cmdField.hasFocus())
			owner.showPreviousCommand();
	}
}
