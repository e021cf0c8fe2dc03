/*
 * Test-window DAC control with tag 0xDF at address 4; show opens the voltage window from
 * DacControl.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;

public final class DacControlAlt extends DacControl {
	
	public DacControlAlt(Device dev, int addr) {
		super(0xDF, 4, 1, dev);
	}

	@Override
	public final void show(Connection trans) {
		super.buildTestWindow(trans);
	}
}
