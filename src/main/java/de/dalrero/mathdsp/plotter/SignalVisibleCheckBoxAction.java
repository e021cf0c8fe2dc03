/*
 * Shows or hides one signal to match its check box, then repaints both the plot and the signal
 * table.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalVisibleCheckBoxAction implements ActionListener {
	private final Signal signal;
	private final JCheckBox checkBox;

	SignalVisibleCheckBoxAction(GraphListPanel graphListPanel, Signal signal,
			JCheckBox checkBox) {
		owner = graphListPanel;
		this.signal = signal;
		this.checkBox = checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The box's current state is copied rather than toggled, so the plotter never drifts from
		// the box.
		owner.plotter.setSignalVisible(signal, checkBox.isSelected());
		owner.plotter.repaint();
		owner.graphTable.repaint();
	}

	private GraphListPanel owner;
}
