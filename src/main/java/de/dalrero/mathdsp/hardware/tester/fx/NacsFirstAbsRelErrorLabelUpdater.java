/*
 * Runnable that averages the first-frequency magnitudes over all channels, expresses each
 * channel's deviation from that mean as a percentage, and passes the result to
 * NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows per channel the relative deviation of |Z| at the first frequency from the mean over all channels in %.
 */
final class NacsFirstAbsRelErrorLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;
	private DecimalFormat df;

	NacsFirstAbsRelErrorLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll, DecimalFormat df) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
		this.df = df;
	}

	@Override
	public final void run() {
		double mean = 0.0;
		for (Complex z : impedanceFirstAll) {
			// Dividing each term by the count adds up to the mean in a single pass.
			mean += z.getAbs() / impedanceFirstAll.length;
		}
		double[] relError = new double[impedanceFirstAll.length];
		for (int i = 0; i < relError.length; i++) {
			// E.g. magnitudes 100 and 110 give a mean of 105, so the deviations are about -4.76 %
			// and +4.76 %.
			relError[i] = (impedanceFirstAll[i].getAbs() - mean) / mean * 100.0;
		}
		NacsTesterFx.showChannelValues(lbChannel, relError, df, " %", 0.0);
	}
}
