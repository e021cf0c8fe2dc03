/*
 * Two-channel DDS control at address 1 with a 32-bit tuning word. tuningFactor is 2^32 divided by
 * 25 MHz times 20, which is exactly 8.589934592 words per Hz, so one step is about 0.116 Hz.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;

import java.math.BigDecimal;

public final class DdsControl32Bit extends DdsControl {

	private double refClock = 25e6;
	private int clockDivider = 20;
	private double tuningFactor = new BigDecimal("2").pow(32).divide(new BigDecimal(refClock).multiply(new BigDecimal(clockDivider)), 20, BigDecimal.ROUND_HALF_UP).doubleValue();

	public DdsControl32Bit(int cmdtag, int optaddr, double maxamp, Device dev) {
		super(0xDF, 1, 2, maxamp, dev);
	}

	@Override
	public final void show(Connection trans) {
		super.buildTestWindow(trans);
	}

	@Override
	public final double roundFrequency(double inFreq) {
		// Rounds factor times frequency half up to a whole word, then divides back. For 1000 Hz
		// that is 8589.934592, rounded to 8590, giving about 1000.0076 Hz.
		BigDecimal factor = new BigDecimal(tuningFactor);
		BigDecimal tmp = factor.multiply(new BigDecimal(inFreq));
		BigDecimal rounded = tmp.divide(BigDecimal.ONE, 0, BigDecimal.ROUND_HALF_UP);
		return rounded.divide(factor, 50, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
