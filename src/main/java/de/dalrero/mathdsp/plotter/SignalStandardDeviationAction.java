/*
 * Menu action that passes the whole selection to the owning panel's standardDeviation, where the
 * statistic is computed and handled.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalStandardDeviationAction implements ActionListener {
	private final Signal[] signals;

	SignalStandardDeviationAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.standardDeviation(signals);
	}

	private GraphListPanel owner;
}
