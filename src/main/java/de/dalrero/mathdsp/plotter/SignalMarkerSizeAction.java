package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Sets the signal's marker size from the plotter's size table.
 */
final class SignalMarkerSizeAction implements ActionListener {
	private final JComboBox comboBox;
	private final Signal signal;

	SignalMarkerSizeAction(GraphListPanel graphListPanel, JComboBox comboBox,
			Signal signal) {
		owner = graphListPanel;
		this.comboBox = comboBox;
		this.signal = signal;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// -1 means nothing is selected. The selected index is used directly into textSizeFactors, so
		// combo items must follow that array's order.
		if (comboBox.getSelectedIndex() == -1) {
			return;
		} else {
			// The marker size comes from textSizeFactors, so the combo must not offer more items
			// than that array holds.
			float f = owner.plotter.textSizeFactors[comboBox.getSelectedIndex()];
			// The factor is boxed because setMarkerSize takes a Float. Item 1 applies
			// textSizeFactors[1].
			owner.plotter.setMarkerSize(signal, Float.valueOf(f));
			owner.plotter.repaint();
			return;
		}
	}

	private GraphListPanel owner;
}
