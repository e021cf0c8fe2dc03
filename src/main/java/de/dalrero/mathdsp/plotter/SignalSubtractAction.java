package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Hands the given signals to the owner's signal subtraction.
 */
final class SignalSubtractAction implements ActionListener {
	private final Signal[] signals;

	SignalSubtractAction(GraphListPanel graphlistpanel, Signal signals[]) {
		owner = graphlistpanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent actionevent) {
		owner.subtractSignals(signals);
	}

	private GraphListPanel owner;
}
