/*
 * Runnable that writes each channel's mean relative standard deviation of |Z| into the channel
 * labels, with a " %" suffix. It passes the labels, meanRelStdAll and the format to
 * NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the mean relative SD of |Z| per channel in %.
 */
final class NacsMeanRelStdLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private DecimalFormat df;
	/**
	 * This array is held by reference, so run shows its contents at the time it executes.
	 */
	private double[] meanRelStdAll;

	NacsMeanRelStdLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, DecimalFormat df, double[] meanRelStdAll) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.df = df;
		this.meanRelStdAll = meanRelStdAll;
	}

	@Override
	public final void run() {
		NacsTesterFx.showChannelValues(lbChannel, meanRelStdAll, df, " %", 0.0);
	}
}
