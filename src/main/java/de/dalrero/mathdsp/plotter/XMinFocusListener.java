package de.dalrero.mathdsp.plotter;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Watches the x min field; dialog is package-visible so XMinApplier can reach it once the focus
 * change is done.
 */
final class XMinFocusListener implements FocusListener {
	// the settings dialog whose field this listener watches
	final PlotSettingsDialog dialog;

	
	// constructor
	/**
	 * Bind the focus listener to the settings-dialog window
	 */
	XMinFocusListener(PlotSettingsDialog dialog) {
		this.dialog = dialog;
	}
/**
 * gain focus - do nothing	
 */
	@Override
	public final void focusGained(FocusEvent e) { 
		return ; 
	}
/**
 * Lose focus - schedules the follow-up task on the event queue 
 * @param e focus event
 */
	@Override
	public final void focusLost(FocusEvent e) {
			// The follow-up runs later on the event queue, after the focus change has finished,
			// not inside this focus event.
			EventQueue.invokeLater(new XMinApplier(this) );
	}
}
