package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * Shows Pass or Fail per channel: fail when the largest relative SD reaches tgtRelStd or the correlation with the reference data is further than corrThreshold from 1; the colour mixes both deviations.
 */
final class NacsTestResultLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private double[] maxRelSdAll;
	private double[] meanCorrelationAll;
	private double corrThreshold;
	private double tgtRelStd;

	NacsTestResultLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, double[] maxRelSdAll, double[] meanCorrelationAll, double corrThreshold, double tgtRelStd) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.maxRelSdAll = maxRelSdAll;
		this.meanCorrelationAll = meanCorrelationAll;
		this.corrThreshold = corrThreshold;
		this.tgtRelStd = tgtRelStd;
	}

	@Override
	public final void run() {
		for (int i = 0; i < lbChannel.length; i++) {
			// A negative correlation marks missing reference data, so it never fails this check.
			boolean corrFail = meanCorrelationAll[i] >= 0 && Math.abs(1.0 - meanCorrelationAll[i]) > corrThreshold;
			lbChannel[i].setText((maxRelSdAll[i] >= tgtRelStd || corrFail) ? "Fail" : "Pass");
			// Example: relative SD 0.5 and correlation 0.9 give err 0.6 against a scale of 2; a
			// correlation of -1 alone adds 2.
			double err = Math.abs(maxRelSdAll[i]) + Math.abs(1.0 - meanCorrelationAll[i]);
			lbChannel[i].setBackground(new Background(new BackgroundFill(NacsTesterFx.valueToColor(2, err), null, null)));
		}
	}
}
