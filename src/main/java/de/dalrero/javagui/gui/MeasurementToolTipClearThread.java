package de.dalrero.javagui.gui;

import java.util.concurrent.TimeUnit;

import javax.swing.ToolTipManager;

/**
 * Clears the tool tip of the owner's amplitude box after the shared dismiss delay has passed.
 */
final class MeasurementToolTipClearThread extends Thread {
	private MeasurementPanel owner;
	MeasurementToolTipClearThread(MeasurementPanel owner, String name) {
		super(name);
		this.owner = owner;
	}
	@Override
	public final void run() {
	    try {
	        // The wait follows the global dismiss delay, so changing that delay changes when the
	        // tip clears.
	        TimeUnit.MILLISECONDS.sleep(ToolTipManager.sharedInstance().getDismissDelay());
	    }
	    catch (final InterruptedException ex) {
	        // an interrupt only clears the tool tip earlier
	    }

	    // Runs off the event thread once the sleep ends or is interrupted.
	    this.owner.amplitudeBox.setToolTipText(null);
	}

}
