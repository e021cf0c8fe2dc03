/*
 * Stores the right-click event given at construction, because the menu's ActionEvent does not tell
 * which panel was clicked. removePanel receives that stored event.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * "remove Panel": removes the signal panel that was right-clicked.
 */
final class StatsPanelRemoveAction implements ActionListener {
	private final SignalStatsPanel owner;
	private final MouseEvent event;

	StatsPanelRemoveAction(SignalStatsPanel owner, MouseEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.removePanel(event);
	}
}
