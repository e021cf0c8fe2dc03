package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Check box handler for one signal's markers. Only the plot is repainted, not the table.
 */
final class SignalMarkerCheckBoxAction implements ActionListener {
	private final Signal signal;
	private final JCheckBox checkBox;

	SignalMarkerCheckBoxAction(GraphListPanel graphListPanel, Signal signal,
			JCheckBox checkBox) {
		owner = graphListPanel;
		this.signal = signal;
		this.checkBox = checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Unlike SelectionMarkersMenuAction, this does not repaint the table.
		owner.plotter.setMarkerVisible(signal, checkBox.isSelected());
		owner.plotter.repaint();
	}

	private GraphListPanel owner;
}
