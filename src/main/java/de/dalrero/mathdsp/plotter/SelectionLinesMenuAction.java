package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Menu action ("Connect points") that shows or hides connecting lines for every given signal,
 * following the check box. Plot and signal table are both repainted afterwards.
 */
final class SelectionLinesMenuAction implements ActionListener {
	private final Signal[] signals;
	private final JCheckBoxMenuItem checkBox;

	SelectionLinesMenuAction(GraphListPanel graphListPanel, Signal signals[],
			JCheckBoxMenuItem checkBox) {
		// Each signal gets the check box state, whatever its previous setting was.
		owner = graphListPanel;
		this.signals = signals;
		this.checkBox = checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		for (int i = 0; i < signals.length; i++) {
			// Every signal gets the same state, so a mixed selection ends up uniform.
			owner.plotter.setLineVisible(signals[i], checkBox.isSelected());
		}

		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
