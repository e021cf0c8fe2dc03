/*
 * Applies the colour chosen in a combo box to one signal's line, then repaints both the plot and
 * the signal table.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalLineColorAction implements ActionListener {
	private final JComboBox comboBox;
	private final Signal signal;

	SignalLineColorAction(GraphListPanel graphListPanel, Signal signal,
			JComboBox comboBox) {
		owner = graphListPanel;
		this.signal = signal;
		this.comboBox = comboBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The cast requires every combo item to be a Color, and any other item type throws
		// ClassCastException.
		owner.plotter.setLineColor(
				signal, (Color) comboBox.getSelectedItem());
		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
