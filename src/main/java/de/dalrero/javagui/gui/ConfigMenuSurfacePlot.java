/*
 * Adds a separator and a Configure item to the end of the surface plot's own popup menu, with
 * clicks going to ConfigMenuSurfacePlotConfigureAction.
 */
package de.dalrero.javagui.gui;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import de.dalrero.mathdsp.plotter.SurfacePlot;

final class ConfigMenuSurfacePlot extends SurfacePlot {
	final GridCellWizardThread wizardThread;
	ConfigMenuSurfacePlot(GridCellWizardThread wizardThread) {
		this.wizardThread = wizardThread;
	}
	@Override
	protected final JPopupMenu createPopupMenu(){
		// The superclass menu is used as returned and extended in place.
		JPopupMenu popUp = super.createPopupMenu();

		JMenuItem configureItem = new JMenuItem("Configure");
		// This object is passed twice, as owner and as the plot to configure.
		configureItem.addActionListener( new ConfigMenuSurfacePlotConfigureAction( this, this ) );
		popUp.add(new JSeparator());
		popUp.add(configureItem);

		return popUp;
	}

}
