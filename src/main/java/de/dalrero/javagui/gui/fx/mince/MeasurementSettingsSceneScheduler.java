/*
 * When run, hands a new MeasurementSettingsSceneLoader for the same owner to FxGui.runLater
 * instead of building the scene itself.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class MeasurementSettingsSceneScheduler implements Runnable {
	private MinceMeasurementFrame owner;

	MeasurementSettingsSceneScheduler(MinceMeasurementFrame owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		FxGui.runLater(new MeasurementSettingsSceneLoader(owner));
	}
	
}
