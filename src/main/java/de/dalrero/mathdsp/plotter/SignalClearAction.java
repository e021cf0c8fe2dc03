/*
 * Removes each selected signal from the plotter, removes the matching row from the signal table,
 * and repaints the plot after every removal.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalClearAction implements ActionListener {
	private final Signal[] signals;

	SignalClearAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		for (int i = 0; i < signals.length; i++) {
			// The index is looked up again on each pass because every removal shifts later
			// entries, and plotter list and table rows must share one order.
			Vector vector = owner.plotter.getSignals();
			int j = vector.indexOf(signals[i]);
			owner.plotter.removeSignal(j);
			((DefaultTableModel) owner.graphTable.getModel()).removeRow(j);
			owner.plotter.repaint();
		}

	}

	private GraphListPanel owner;
}
