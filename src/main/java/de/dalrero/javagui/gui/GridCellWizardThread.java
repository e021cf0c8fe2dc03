package de.dalrero.javagui.gui;

import javax.swing.JPanel;

import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Runs the plotter grid wizard for a cell of the grid and puts the plotter for the chosen traces
 * into it. Runs off the event thread because it polls the dialog every 10 ms until it closes.
 */
final class GridCellWizardThread extends Thread {

	final PlotterGrid grid;
	private JPanel component;

	GridCellWizardThread(PlotterGrid grid, String name, JPanel component) {
		super(name);
		this.grid = grid;
		this.component = component;
	}

	@Override
	public final void run() {
		// The loop ends once the dialog is no longer visible; a dialog that is not visible when
		// checked ends it at once.
		TraceDialog wizard = new TraceDialog(grid.controller, component);
		while (wizard.isVisible())
			MathDspUtils.sleepMillis(10);

		SpectrumTrace[] traces = wizard.getTraces();
		// A cancelled wizard leaves the cell as it is.
		if (traces == null)
			return;
		// A plot passed in sits in its cell; the grid panel's component 0 is the menu bar, so the
		// cell at component n is field n - 1.
		JPanel cell = component.getParent() == grid.gridPanel ? component : (JPanel) component.getParent();
		// For example, a cell at z-order 3 in the grid panel becomes field 2.
		grid.addPlotter(grid.gridPanel.getComponentZOrder(cell) - 1, traces);
	}
}
