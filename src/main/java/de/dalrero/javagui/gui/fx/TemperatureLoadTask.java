/*
 * Carries the temperature file path, targets, tolerances and labels for a TemperatureLabelUpdater.
 * call() reads nothing itself: it only posts that updater through FxGui.runLater and returns null,
 * so the reading and grading happen in the posted runnable.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;

import javafx.concurrent.Task;
import javafx.scene.control.Label;

final class TemperatureLoadTask extends Task {


	final String fTemper;
	final Label lbStartTime;
	final Label lbEndTime;
	final double[] tols;
	final double[] tempValues;
	final Label[] labelsTemperature;
	final Analyzer analyzer;

	TemperatureLoadTask(Analyzer analyzer, String fTemper, Label lbStartTime,
			Label lbEndTime, double[] tols, double[] tempValues,
			Label[] labelsTemperature) {
		this.analyzer = analyzer;
		this.fTemper = fTemper;
		this.lbStartTime = lbStartTime;
		this.lbEndTime = lbEndTime;
		this.tols = tols;
		this.tempValues = tempValues;
		this.labelsTemperature = labelsTemperature;
	}


	@Override
	public final Object call() throws Exception {

		FxGui.runLater(new TemperatureLabelUpdater(this));

		return null;
	}

}
