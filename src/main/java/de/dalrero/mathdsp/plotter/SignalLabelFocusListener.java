/*
 * Only losing the focus does anything: the field that lost it goes to applyLabel, so a label is
 * applied when the user tabs or clicks away.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Applies a signal label field when it loses the focus.
 */
final class SignalLabelFocusListener implements FocusListener {
	private final SignalPropertiesPanel owner;

	SignalLabelFocusListener(SignalPropertiesPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void focusGained(FocusEvent e) {
	}

	@Override
	public final void focusLost(FocusEvent e) {
		// The cast requires that this listener sits only on JTextField sources.
		owner.applyLabel((JTextField) e.getSource());
	}
}
