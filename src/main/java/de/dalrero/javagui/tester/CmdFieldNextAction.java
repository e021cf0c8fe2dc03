/*
 * Asks the owning panel to show its next command, and acts only while the panel's command field
 * has keyboard focus.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CmdFieldNextAction extends AbstractAction
{
	CmdFieldNextAction(TestPanel owner) {
		this.owner = owner;
	}

	private TestPanel owner;

	@Override
	public final void actionPerformed(ActionEvent e) {
		if(owner.cmdField.hasFocus())
		{
			this.owner.showNextCommand();
		}
	}
}
