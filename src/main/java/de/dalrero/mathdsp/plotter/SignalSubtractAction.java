/*
 * Menu action that passes the whole selection to the owning panel's subtractSignals, which carries
 * out the subtraction between signals.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalSubtractAction implements ActionListener {
	private final Signal[] signals;

	SignalSubtractAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.subtractSignals(signals);
	}

	private GraphListPanel owner;
}
