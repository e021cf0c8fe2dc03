package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Clear": removes the plotted signals. */
final class AaClosure4x2x4 implements ActionListener {

	private AaClosure4x2 menu;
	private Plotter plotter;

	AaClosure4x2x4(AaClosure4x2 menu, Plotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		PlotterGrid.refreshPlotter(plotter);
	}
}
