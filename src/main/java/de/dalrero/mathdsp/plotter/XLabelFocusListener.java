/*
 * Applies the X label through the settings dialog whenever the watched field loses focus.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class XLabelFocusListener implements FocusListener {	
	private PlotSettingsDialog dialog;
	XLabelFocusListener(PlotSettingsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public final void focusGained(FocusEvent e) {}
	
	@Override
	public final void focusLost(FocusEvent e) {
		// Runs at once inside the focus event rather than being queued for later.
		dialog.applyXLabel();
	}
}
