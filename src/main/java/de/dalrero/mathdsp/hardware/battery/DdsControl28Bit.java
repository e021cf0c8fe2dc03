/*
 * One-channel DDS control at address 1 with a 28-bit tuning word and a 57.5 MHz clock. Frequencies
 * snap to steps of about 0.214 Hz; for example, 1000 Hz gives word 4668, about 999.905 Hz.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;

public final class DdsControl28Bit extends DdsControl {

	private double refClock = 57500000.0;

	public DdsControl28Bit(Device dev) {
		super(0xDF, 1, 1, 100.0, dev);
	}
	public DdsControl28Bit(int cmdtag, int optaddr, double maxamp, Device dev) {
		super(0xDF, 1, 1, 900.0, dev);
	}

	@Override
	public final void show(Connection trans) {
		super.buildTestWindow(trans);
	}

	@Override
	public final double roundFrequency(double inFreq) {
		int tuningWord = (int) Math.round(4.0 * 67108864.0 * inFreq / refClock);
		return tuningWord * refClock / (4.0 * 67108864.0);
	}
}
