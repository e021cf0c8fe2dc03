/*
 * Copies the text of the owner's shared name field into one signal on every insertion or deletion,
 * then repaints the table so the new name appears.
 */
package de.dalrero.mathdsp.plotter;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalNameFieldListener implements DocumentListener {
	private final Signal signal;

	SignalNameFieldListener(GraphListPanel graphListPanel, Signal signal) {
		owner = graphListPanel;
		this.signal = signal;
	}

	/**
	 * Attribute changes leave the text as it is, so there is nothing to copy here.
	 */
	@Override
	public final void changedUpdate(DocumentEvent e) {
	}

	@Override
	public final void insertUpdate(DocumentEvent e) {
		// The name comes from owner.signalNameField rather than the event's document, so this
		// listener belongs on that field.
		signal.setName(owner.signalNameField.getText());
		owner.graphTable.repaint();
	}

	@Override
	public final void removeUpdate(DocumentEvent e) {
		signal.setName(owner.signalNameField.getText());
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
