/*
 * Runnable that takes the phase of each first-frequency impedance and passes the array, the given
 * format and a degree suffix to NacsTesterFx.showChannelValues.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.text.DecimalFormat;

import javafx.scene.control.Label;

/**
 * Shows the phase of the first frequency per channel in degrees; red at 90 degrees.
 */
final class NacsFirstPhaseLabelUpdater implements Runnable {
	private Label[] lbChannel;
	private DecimalFormat df;
	private Complex[] impedanceFirstAll;

	NacsFirstPhaseLabelUpdater(Label[] lbChannel, DecimalFormat df, Complex[] impedanceFirstAll) {
		this.lbChannel = lbChannel;
		this.df = df;
		this.impedanceFirstAll = impedanceFirstAll;
	}

	@Override
	public final void run() {
		double[] phase = new double[impedanceFirstAll.length];
		for (int i = 0; i < phase.length; i++) {
			// Phases keep the channel order of the impedance array, which matches the labels one
			// to one.
			phase[i] = impedanceFirstAll[i].getPhase();
		}
		// 90.0 is passed as the threshold argument of showChannelValues.
		NacsTesterFx.showChannelValues(lbChannel, phase, df, " \u00b0", 90.0);
	}
}
