/*
 * Runs an analysis for its owning AnalysisStep on a separate thread. It copies the streamer's
 * setup into the owner, shows an indeterminate "analyzing..." progress bar in the device view,
 * analyzes the owner's stored input, then resets the bar and sleeps one second.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class CalibrationAnalysisTask implements Runnable{
	private AnalysisStep owner;
	CalibrationAnalysisTask(AnalysisStep owner){
		super();
		this.owner = owner;
	}
	@Override
	public final void run(){
		// The setup is taken from the controller's streamer, which ran it, before the analysis
		// runs.
		owner.setup = MainController.streamer.getSetup();
		// Indeterminate mode plus painted text shows that work is going on without claiming any
		// fraction done.
		owner.inner.outer.controller2.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(true);
		owner.inner.outer.controller2.getMainWindow().getDeviceView().getProgressBar().setString("analyzing...");
		owner.inner.outer.controller2.getMainWindow().getDeviceView().getProgressBar().setStringPainted(true);
		owner.analyze(owner.analysisInput);
		owner.inner.outer.controller2.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(false);
		owner.inner.outer.controller2.getMainWindow().getDeviceView().getProgressBar().setStringPainted(false);
		// The bar is already reset, so this pause only delays the end of run.
		MathDspUtils.sleepMillis(1000);
	}
}
