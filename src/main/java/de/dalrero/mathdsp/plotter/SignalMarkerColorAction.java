/*
 * Applies the colour chosen in a combo box to one signal's markers through setSignalColor, then
 * repaints plot and table.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalMarkerColorAction implements ActionListener {
	private final Signal signal;
	private final JComboBox comboBox;

	SignalMarkerColorAction(GraphListPanel graphListPanel, Signal signal,
			JComboBox comboBox) {
		owner = graphListPanel;
		this.signal = signal;
		this.comboBox = comboBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The cast requires every combo item to be a Color, and any other item type throws
		// ClassCastException.
		owner.plotter.setSignalColor(
				signal, (Color) comboBox.getSelectedItem());
		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
