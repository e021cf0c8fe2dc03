/*
 * Runnable that writes each channel's largest standard deviation of |Z| into the channel labels,
 * with an Ohm sign suffix. It passes the label array, maxStdAll and the format to
 * NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the largest SD of |Z| per channel in Ohm.
 */
final class NacsMaxStdLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private DecimalFormat df;
	/**
	 * This array is held by reference, so the labels show its contents as they are when run
	 * executes, not when this object was built.
	 */
	private double[] maxStdAll;
	private double[] meanStdAll;

	NacsMaxStdLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, DecimalFormat df, double[] maxStdAll, double[] meanStdAll) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.df = df;
		this.maxStdAll = maxStdAll;
		this.meanStdAll = meanStdAll;
	}

	@Override
	public final void run() {
		NacsTesterFx.showChannelValues(lbChannel, maxStdAll, df, " \u2126", 0.0);
	}
}
