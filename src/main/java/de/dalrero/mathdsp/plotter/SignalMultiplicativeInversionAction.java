/*
 * Menu action that passes the whole selection to the owning panel's invertInMultiplication, which
 * performs the reciprocal operation.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalMultiplicativeInversionAction implements ActionListener {
	private final Signal[] signals;

	SignalMultiplicativeInversionAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.invertInMultiplication(signals);
	}

	private GraphListPanel owner;
}
