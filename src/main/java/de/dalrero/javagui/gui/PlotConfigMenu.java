/*
 * Adds a lower-case configure item after a separator at the end of the surface plot's own popup
 * menu; setSurfaceMode switches the y axis to time.
 */
package de.dalrero.javagui.gui;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import de.dalrero.mathdsp.plotter.SurfacePlot;

final class PlotConfigMenu extends SurfacePlot {
	final PlotterGrid grid;
	PlotConfigMenu(PlotterGrid grid) {
		this.grid = grid;
	}

	@Override
	protected final JPopupMenu createPopupMenu(){
		// The superclass menu is used as returned and extended in place.
		JPopupMenu popUp = super.createPopupMenu();


		JMenuItem configureItem = new JMenuItem("configure");

		// This object is passed both as owner and as the plot to configure.
		configureItem.addActionListener( new PlotConfigMenuConfigureAction( this, this ) );

		popUp.add(new JSeparator());
		popUp.add(configureItem);

		return popUp;
	}

	/**
	 * A surface plot stacks the spectra by the time they arrive.
	 */
	final void setSurfaceMode(boolean surface) {
		// The flag goes straight to the superclass time-axis setting for y.
		setYAxisTime(surface);
	}
}
