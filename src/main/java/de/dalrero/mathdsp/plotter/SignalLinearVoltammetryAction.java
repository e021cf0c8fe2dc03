/*
 * Menu action that passes the whole selection to the owning panel's linearVoltammetry, where that
 * evaluation is carried out.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalLinearVoltammetryAction implements ActionListener {
	private final Signal[] signals;

	SignalLinearVoltammetryAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.linearVoltammetry(signals);
	}

	private GraphListPanel owner;
}
