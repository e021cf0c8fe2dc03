/*
 * Runnable that sets each channel label's text to its formatted mean correlation. It colours the
 * label's background through NacsTesterFx.valueToColor, using the threshold and the correlation's
 * distance from 1.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import java.text.DecimalFormat;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * Shows the mean correlation with the reference data per channel; red at 1 - threshold and below (-1: no reference).
 */
final class NacsMeanCorrelationLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private double[] meanCorrelationAll;
	private DecimalFormat df;
	private double threshold;

	NacsMeanCorrelationLabelUpdater(Label[] lbChannel, double[] meanCorrelationAll, DecimalFormat df, double threshold) {
		this.lbChannel = lbChannel;
		this.meanCorrelationAll = meanCorrelationAll;
		this.df = df;
		this.threshold = threshold;
	}

	@Override
	public final void run() {
		// The loop is bounded by the label count, so meanCorrelationAll needs at least that many
		// entries.
		for (int i = 0; i < lbChannel.length; i++) {
			lbChannel[i].setText(df.format(meanCorrelationAll[i]));
			// The colour input is |1 - correlation|. A correlation of 0.97 gives 0.03, and the
			// no-reference value -1 gives 2.
			lbChannel[i].setBackground(new Background(new BackgroundFill(NacsTesterFx.valueToColor(threshold, Math.abs(1.0 - meanCorrelationAll[i])), null, null)));
		}
	}
}
