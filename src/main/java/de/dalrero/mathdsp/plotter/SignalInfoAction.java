/*
 * Calls showSignalInfo once per signal, in array order, instead of passing the array as a whole.
 * An empty array shows nothing.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Shows the values and settings of each given signal.
 */
final class SignalInfoAction implements ActionListener {
	private final Signal[] signals;

	SignalInfoAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		for (int i = 0; i < signals.length; i++) {
			owner.showSignalInfo(signals[i]);
		}
	}

	private GraphListPanel owner;
}
