/*
 * Button handler that sends the OrganoPlateDevice ADC enable command with true through the owner
 * and logs the power up to standard output.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AdcPowerUpListener implements ActionListener {

	private HardwareTester owner;

	AdcPowerUpListener(final HardwareTester owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent a) {
		owner.send(OrganoPlateDevice.buildAdcEnableCommand(true));
		System.out.println("ADC power up");
	}
}
