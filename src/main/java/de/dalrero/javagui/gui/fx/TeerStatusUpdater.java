/*
 * Runnable that appends a TEER estimation progress message to the measurement window and clears
 * its indeterminate progress state.
 */
package de.dalrero.javagui.gui.fx;

final class TeerStatusUpdater implements Runnable {
	private MimetasMainWindow owner;

	TeerStatusUpdater(final MimetasMainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.measurementWindowController.appendProgress("TEER estimation in progress");
		owner.measurementWindowController.setProgressIndeterminate(false);
	}
}
