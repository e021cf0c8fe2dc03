package de.dalrero.javagui.gui.fx.mince;

final class A2Closure7 implements Runnable{
	private MinceMeasurementFrame owner;

	A2Closure7(MinceMeasurementFrame owner){
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Hands the main window setup back to the owner, on whatever thread runs this.
		owner.initMainWindow();
	}
}
