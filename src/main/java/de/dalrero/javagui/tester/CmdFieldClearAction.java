/*
 * Asks the owning panel to clear its command field, and does nothing unless that field has
 * keyboard focus.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CmdFieldClearAction extends AbstractAction
{
	CmdFieldClearAction(TestPanel owner) {
		this.owner = owner;
	}

	private TestPanel owner;

	@Override
	public final void actionPerformed(ActionEvent e) {
		if(owner.cmdField.hasFocus())
		{
			owner.clearCommandField();
		}
	}
}
