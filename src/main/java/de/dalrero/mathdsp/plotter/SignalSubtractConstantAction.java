/*
 * Menu action that passes the whole selection to the owning panel's subtractConstant, which asks
 * for and subtracts the value.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalSubtractConstantAction implements ActionListener {
	private final Signal[] signals;

	SignalSubtractConstantAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.subtractConstant(signals);
	}

	private GraphListPanel owner;
}
