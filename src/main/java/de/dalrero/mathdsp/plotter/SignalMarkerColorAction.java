package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Sets the signal's marker color from the combo box. Both plot and table are repainted.
 */
final class SignalMarkerColorAction implements ActionListener {
	private final Signal signal;
	private final JComboBox comboBox;

	SignalMarkerColorAction(GraphListPanel graphlistpanel, Signal signal,
			JComboBox jcombobox) {
		owner = graphlistpanel;
		this.signal = signal;
		comboBox = jcombobox;
	}

	@Override
	public final void actionPerformed(ActionEvent actionevent) {
		owner.plotter.setSignalColor(
				signal, (Color) comboBox.getSelectedItem());
		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
