/*
 * Menu action that reopens the grid wizard for one plotter, going through the menu's wizardThread
 * to reach the grid; that thread must be set first.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Configure": reopens the grid wizard with this plotter's traces. */
final class PointsMenuPlotterConfigureAction implements ActionListener {

	private PointsMenuPlotter menu;
	private Plotter plotter;

	PointsMenuPlotterConfigureAction(PointsMenuPlotter menu, Plotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		menu.wizardThread.grid.openWizard(plotter);
	}
}
