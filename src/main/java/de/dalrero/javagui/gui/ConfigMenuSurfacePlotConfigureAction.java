/*
 * Menu action that runs the grid wizard for one surface plotter, reaching the grid through the
 * menu's wizardThread, which must be set before the item fires.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.BasePlotter;

/** "Configure": runs the grid wizard for the cell of this plot. */
final class ConfigMenuSurfacePlotConfigureAction implements ActionListener {

	private ConfigMenuSurfacePlot menu;
	private BasePlotter plotter;

	ConfigMenuSurfacePlotConfigureAction(ConfigMenuSurfacePlot menu, BasePlotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		menu.wizardThread.grid.openWizard(plotter);
	}
}
