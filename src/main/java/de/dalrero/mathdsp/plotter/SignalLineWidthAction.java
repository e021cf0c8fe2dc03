package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Sets the signal's line width from the plotter's width table.
 */
final class SignalLineWidthAction implements ActionListener {
	private final JComboBox comboBox;
	private final Signal signal;

	SignalLineWidthAction(GraphListPanel graphListPanel, JComboBox comboBox,
			Signal signal) {
		owner = graphListPanel;
		this.comboBox = comboBox;
		this.signal = signal;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// -1 means nothing is selected. The selected index is used directly into lineWidthFactors, so
		// combo items must follow that array's order.
		if (comboBox.getSelectedIndex() == -1) {
			// With no selection, nothing is set and nothing is repainted.
			return;
		} else {
			// The combo must not offer more items than lineWidthFactors holds, or a larger index
			// throws ArrayIndexOutOfBoundsException. Item 2 picks lineWidthFactors[2].
			float f = owner.plotter.lineWidthFactors[comboBox.getSelectedIndex()];
			owner.plotter.setLineWidth(signal, Float.valueOf(f));
			owner.plotter.repaint();
			return;
		}
	}

	private GraphListPanel owner;
}
