/*
 * Menu action bound to a check box item: on each firing it sets every signal line of one plotter
 * visible or hidden to match the item, then repaints.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Connect points": shows or hides the lines of every trace. */
final class PlotPointsMenuConnectAction implements ActionListener {

	private PlotPointsMenu menu;
	private Plotter plotter;
	private JCheckBoxMenuItem item;

	PlotPointsMenuConnectAction(PlotPointsMenu menu, Plotter plotter, JCheckBoxMenuItem item) {
		this.menu = menu;
		this.plotter = plotter;
		this.item = item;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The signal count is read on each pass; with no signals nothing changes apart from the
		// repaint.
		for (int j = 0; j < plotter.getSignals().size(); j++)
			plotter.setLineVisible(j, item.isSelected());
		plotter.repaint();
	}
}
