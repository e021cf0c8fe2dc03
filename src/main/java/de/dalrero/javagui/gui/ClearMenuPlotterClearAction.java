/*
 * Menu action that clears one plotter by passing it to PlotterGrid.refreshPlotter whenever the
 * item fires; the event itself is not read.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Clear": removes the plotted signals. */
final class ClearMenuPlotterClearAction implements ActionListener {

	private ClearMenuPlotter menu;
	private Plotter plotter;

	ClearMenuPlotterClearAction(ClearMenuPlotter menu, Plotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		PlotterGrid.refreshPlotter(plotter);
	}
}
