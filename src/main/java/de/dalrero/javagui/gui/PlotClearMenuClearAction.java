/*
 * Menu action that clears one plotter by handing it to PlotterGrid.refreshPlotter each time the
 * item fires; the event is ignored.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Clear": removes the plotted signals. */
final class PlotClearMenuClearAction implements ActionListener {

	private PlotClearMenu menu;
	private Plotter plotter;

	PlotClearMenuClearAction(PlotClearMenu menu, Plotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		PlotterGrid.refreshPlotter(plotter);
	}
}
