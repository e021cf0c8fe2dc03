/*
 * Runnable that writes each channel's largest relative standard deviation of |Z| into the channel
 * labels, with a " %" suffix. It passes the label array, maxRelSdAll and the format to
 * NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the largest relative SD of |Z| per channel in %.
 */
final class NacsMaxRelStdLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private DecimalFormat df;
	/**
	 * This array is held by reference, so the labels show its contents as they are when run
	 * executes, not when this object was built.
	 */
	private double[] maxRelSdAll;
	private double[] meanRelStdAll;

	NacsMaxRelStdLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, DecimalFormat df, double[] maxRelSdAll, double[] meanRelStdAll) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.df = df;
		this.maxRelSdAll = maxRelSdAll;
		this.meanRelStdAll = meanRelStdAll;
	}

	@Override
	public final void run() {
		NacsTesterFx.showChannelValues(lbChannel, maxRelSdAll, df, " %", 0.0);
	}
}
