package de.dalrero.javagui.gui;

import java.util.concurrent.TimeUnit;

import javax.swing.ToolTipManager;

/**
 * Background thread that clears the amplitude box tooltip after the shared tooltip dismiss delay.
 */
final class SetupToolTipClearThread extends Thread {
	private SetupDialog3 owner;

	SetupToolTipClearThread(SetupDialog3 owner, String name) {
		super(name);
		this.owner = owner;
	}

	/**
	 * The dismiss delay is read once when run starts; changing it later does not alter this wait.
	 */
	@Override
	public final void run() {
		// Clear the tooltip once it would have been dismissed anyway
		try {
			// Interruption is ignored, so an interrupted sleep clears the tooltip early rather
			// than skipping it.
			TimeUnit.MILLISECONDS.sleep(ToolTipManager.sharedInstance().getDismissDelay());
		} catch (InterruptedException e) {}
		owner.amplitudeBox.setToolTipText(null);
	}
}
