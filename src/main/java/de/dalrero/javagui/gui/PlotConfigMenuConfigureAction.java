package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.BasePlotter;

/** "configure": runs the grid wizard for the cell of this plot. */
final class PlotConfigMenuConfigureAction implements ActionListener {

	private PlotConfigMenu menu;
	private BasePlotter plotter;

	PlotConfigMenuConfigureAction(PlotConfigMenu menu, BasePlotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The plotter given at construction, not the event source, decides which cell the wizard
		// opens for.
		menu.grid.openWizard(plotter);
	}
}
