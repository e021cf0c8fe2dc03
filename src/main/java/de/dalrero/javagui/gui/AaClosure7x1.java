package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.BasePlotter;

/** "configure": runs the grid wizard for the cell of this plot. */
final class AaClosure7x1 implements ActionListener {

	private PlotConfigMenu menu;
	private BasePlotter plotter;

	AaClosure7x1(PlotConfigMenu menu, BasePlotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		menu.grid.openWizard(plotter);
	}
}
