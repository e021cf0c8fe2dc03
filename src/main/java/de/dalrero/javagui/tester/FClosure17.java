package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Clears the command field only while it has focus.
 */
final class FClosure17 extends AbstractAction
{
	FClosure17(TestPanel owner) {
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
