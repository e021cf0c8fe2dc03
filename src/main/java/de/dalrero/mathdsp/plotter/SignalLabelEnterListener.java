package de.dalrero.mathdsp.plotter;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Moves the focus from a signal label field to the next one when Enter is pressed.
 */
final class SignalLabelEnterListener extends KeyAdapter {
	private final SignalPropertiesPanel owner;
	private final JTextField field;

	SignalLabelEnterListener(SignalPropertiesPanel owner, JTextField field) {
		this.owner = owner;
		this.field = field;
	}

	@Override
	public final void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// The event is not consumed, so the field's own Enter handling still runs. Other keys
			// are ignored here.
			owner.focusNextField(field);
		}
	}
}
