/*
 * Keeps one signal's line visibility in step with its check box by copying the box's state into
 * the plotter on each click.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Check box handler for one signal's lines. Only the plot is repainted.
 */
final class SignalLineCheckBoxAction implements ActionListener {
	private final Signal signal;
	private final JCheckBox checkBox;

	SignalLineCheckBoxAction(GraphListPanel graphListPanel, Signal signal,
			JCheckBox checkBox) {
		owner = graphListPanel;
		this.signal = signal;
		this.checkBox = checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The box's current state is read rather than toggled, so the plotter always matches what
		// the box shows, even after repeated events.
		owner.plotter.setLineVisible(signal, checkBox.isSelected());
		owner.plotter.repaint();
	}

	private GraphListPanel owner;
}
