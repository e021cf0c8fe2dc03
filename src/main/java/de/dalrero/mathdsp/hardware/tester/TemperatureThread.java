/*
 * While the owner's temperatureToggle is selected, repeatedly clears the device's amp values,
 * sends a reset command and prints the amp values, with no pause between passes.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

final class TemperatureThread extends Thread{

	private HardwareTester owner;

	TemperatureThread(final HardwareTester owner, final String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run(){
		while(owner.temperatureToggle.isSelected()){
			owner.organoPlateDevice.resetAmpValues();
			owner.send(OrganoPlateDevice.buildResetCommand());
			System.out.println("Temperature: " + owner.organoPlateDevice.getAmpValues());
		}
	}
}
