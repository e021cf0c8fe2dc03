/*
 * Button handler that sends the OrganoPlateDevice ADC enable command with false through the owner
 * and logs the power down to standard output.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AdcPowerDownListener implements ActionListener {

	private HardwareTester owner;

	AdcPowerDownListener(final HardwareTester owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent a) {
		owner.send(OrganoPlateDevice.buildAdcEnableCommand(false));
		System.out.println("ADC power down");
	}
}
