package de.dalrero.mathdsp.plotter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/* 
 * window listener of the plot settings dialog
 */

final class PlotSettingsCloseListener extends WindowAdapter {
	
	/**
	 * reference to the PlotSettingsDialog 
	 * this listener belongs to
	 */
	private PlotSettingsDialog dialog;

/**
 * bind WindowAdapter to the plot settings dialog
 * @param dialog reference to the plot settings dialog
 */
	PlotSettingsCloseListener(PlotSettingsDialog dialog) {
		// dialog.plotter is read only when an event arrives, so it uses whatever plotter the
		// dialog holds then.
		this.dialog = dialog;
	}
/**
 * Tells the plotter that the diagram configuration was closed
 */
	@Override
	public final void windowClosed(WindowEvent e) {
		// Both closing and closed report the same close with false, so the plotter may get two
		// calls for one close; closeDiagramConfig must tolerate being called twice.
		dialog.plotter.closeDiagramConfig(false);
	}
	
/**
 * Tells the plotter that the diagram configuration is closing
 */
	@Override
	public final void windowClosing(WindowEvent e) {
		// This fires on the close request. If the dialog is only hidden and not disposed,
		// windowClosed never follows and this is the only call.
		dialog.plotter.closeDiagramConfig(false);
	}
}
