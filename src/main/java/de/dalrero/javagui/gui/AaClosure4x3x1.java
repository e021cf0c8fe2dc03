package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.plotter.BasePlotter;

/** "Configure": runs the grid wizard for the cell of this plot. */
final class AaClosure4x3x1 implements ActionListener {

	private AaClosure4x3 menu;
	private BasePlotter plotter;

	AaClosure4x3x1(AaClosure4x3 menu, BasePlotter plotter) {
		this.menu = menu;
		this.plotter = plotter;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		menu.factory.grid.openWizard(plotter);
	}
}
