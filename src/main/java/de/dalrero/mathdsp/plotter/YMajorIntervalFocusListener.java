package de.dalrero.mathdsp.plotter;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Watches the y major interval field; dialog is package-visible so YMajorIntervalApplier can reach
 * it after the focus change.
 */
final class YMajorIntervalFocusListener implements FocusListener {

	// the settings dialog whose field this listener watches
	final PlotSettingsDialog dialog;
	
	// constructor
	/**
	 * Bind the focus listener to the settings-dialog window
	 * @param dialog the settings dialog
	 */
	YMajorIntervalFocusListener(PlotSettingsDialog dialog) {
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
		    // Deferred with invokeLater so the follow-up task runs only after the current focus
		    // transfer has been fully dispatched.
		    EventQueue.invokeLater(new YMajorIntervalApplier(this) );
	}

}
