/*
 * Asks the owning panel to send its command, but only while the panel's command field has keyboard
 * focus.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CmdFieldSendAction extends AbstractAction
{
	private TestPanel owner;

	CmdFieldSendAction(TestPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (owner.cmdField.hasFocus())
			owner.sendCommand();
	}
}
