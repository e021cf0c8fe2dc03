/*
 * DAC control with tag 0xDF whose address is 1 by default or set by the caller. show opens
 * DacControl's voltage test window.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;

public final class DacControlDefault extends DacControl {
	
	public DacControlDefault(Device dev) {
		super(0xDF, 1, 1, dev);
	}
	
	public DacControlDefault(Device dev, int addr) {
		super(0xDF, addr, 1, dev);
	}

	@Override
	public final void show(Connection trans) {
		super.buildTestWindow(trans);
	}
}
