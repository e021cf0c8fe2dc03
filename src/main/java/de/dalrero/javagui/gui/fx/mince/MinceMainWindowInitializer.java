package de.dalrero.javagui.gui.fx.mince;

/**
 * Runs the owner's initMainWindow, so that call can be passed wherever a Runnable is expected.
 */
final class MinceMainWindowInitializer implements Runnable{
	private MinceMeasurementFrame owner;

	MinceMainWindowInitializer(MinceMeasurementFrame owner){
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.initMainWindow();
	}
}
