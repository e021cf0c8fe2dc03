/*
 * Runnable that writes each channel's mean standard deviation of |Z| into the channel labels, with
 * an Ohm sign suffix. It passes the labels, meanStdAll and the format to
 * NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the mean SD of |Z| per channel in Ohm.
 */
final class NacsMeanStdLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private DecimalFormat df;
	/**
	 * This array is held by reference, so run shows its contents at the time it executes.
	 */
	private double[] meanStdAll;

	NacsMeanStdLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, DecimalFormat df, double[] meanStdAll) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.df = df;
		this.meanStdAll = meanStdAll;
	}

	@Override
	public final void run() {
		NacsTesterFx.showChannelValues(lbChannel, meanStdAll, df, " \u2126", 0.0);
	}
}
