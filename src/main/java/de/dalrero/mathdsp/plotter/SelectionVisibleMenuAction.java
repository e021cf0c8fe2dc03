/*
 * Menu action that shows or hides every signal in the selection according to the check box, then
 * repaints both the plot and the signal table.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SelectionVisibleMenuAction implements ActionListener {
	private final Signal[] signals;
	private final JCheckBoxMenuItem checkBox;

	SelectionVisibleMenuAction(GraphListPanel graphListPanel, Signal signals[],
			JCheckBoxMenuItem checkBox) {
		owner = graphListPanel;
		this.signals = signals;
		this.checkBox = checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Autoscaling is switched off before any visibility change, and this action never switches
		// it back on.
		owner.plotter.setAutoScale(false);
		for (int i = 0; i < signals.length; i++) {
			owner.plotter.setSignalVisible(signals[i], checkBox.isSelected());
		}

		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
