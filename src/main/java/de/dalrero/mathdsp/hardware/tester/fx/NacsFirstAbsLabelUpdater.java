/*
 * Runnable that turns each first-frequency impedance into its magnitude and passes the array to
 * NacsTesterFx.showChannelValues with one decimal and an Ohm suffix.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows |Z| of the first frequency per channel (mean over the measurements) in Ohm.
 */
final class NacsFirstAbsLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private Complex[] impedanceFirstAll;

	NacsFirstAbsLabelUpdater(Label[] lbChannel, Complex[] impedanceFirstAll) {
		this.lbChannel = lbChannel;
		this.impedanceFirstAll = impedanceFirstAll;
	}

	@Override
	public final void run() {
		double[] abs = new double[impedanceFirstAll.length];
		for (int i = 0; i < abs.length; i++) {
			// Label i shows the impedance at index i, so both arrays must be in the same channel
			// order.
			abs[i] = impedanceFirstAll[i].getAbs();
		}
		NacsTesterFx.showChannelValues(lbChannel, abs, new DecimalFormat("0.0"), " \u2126", 0.0);
	}
}
