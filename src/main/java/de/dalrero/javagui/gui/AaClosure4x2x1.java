package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.Plotter;

/** "Configure": reopens the grid wizard with this plotter's traces. */
final class AaClosure4x2x1 implements ActionListener {

	private AaClosure4x2 menu;
	private Plotter plotter;

	AaClosure4x2x1(AaClosure4x2 menu, Plotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		menu.factory.grid.openWizard(plotter);
	}
}
