/*
 * Menu action that passes the whole selection to the owning panel's averageSignals, which computes
 * and handles the average.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalAverageAction implements ActionListener {
	private final Signal[] signals;

	SignalAverageAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.averageSignals(signals);
	}

	private GraphListPanel owner;
}
