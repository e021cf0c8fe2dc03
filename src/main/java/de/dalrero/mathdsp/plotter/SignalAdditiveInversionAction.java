/*
 * Menu action that passes the whole selection to the owning panel's invertInAddition, where the
 * actual inversion is done.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalAdditiveInversionAction implements ActionListener {
	private final Signal[] signals;

	SignalAdditiveInversionAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.invertInAddition(signals);
	}

	private GraphListPanel owner;
}
