package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the diagram configuration of the owner's plotter on its signals tab (index 1).
 */
final class SignalSettingsMenuAction implements ActionListener {
	/**
	 * owner.plotter is read at click time, so this follows whichever plotter the panel then holds.
	 */
	SignalSettingsMenuAction(GraphListPanel graphListPanel) {
		owner = graphListPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.plotter.showDiagramConfig(1);
	}

	private GraphListPanel owner;
}
