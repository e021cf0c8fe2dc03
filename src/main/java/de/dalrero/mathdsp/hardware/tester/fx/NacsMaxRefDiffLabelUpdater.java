package de.dalrero.mathdsp.hardware.tester.fx;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the largest relative difference from the reference data per channel in %; red from the threshold on (-1: no reference).
 */
final class NacsMaxRefDiffLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private double[] maxRelDiffRef;
	private DecimalFormat df;
	private double threshold;

	/**
	 * The array is kept by reference and read only in run, so it must hold final values by then.
	 */
	NacsMaxRefDiffLabelUpdater(Label[] lbChannel, double[] maxRelDiffRef, DecimalFormat df, double threshold) {
		this.lbChannel = lbChannel;
		this.maxRelDiffRef = maxRelDiffRef;
		this.df = df;
		this.threshold = threshold;
	}

	@Override
	public final void run() {
		NacsTesterFx.showChannelValues(lbChannel, maxRelDiffRef, df, " %", threshold);
	}
}
