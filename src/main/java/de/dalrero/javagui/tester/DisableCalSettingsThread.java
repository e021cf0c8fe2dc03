/*
 * Sets gain stages 2 to 5 to a factor of 1.0 for indices 1, 2 and 4, then sends a read-config
 * request and waits for the device to acknowledge it. Every command goes through the owner's
 * controller comm link. The acknowledgement flag the loop polls lives in the owner's device. A
 * missing acknowledgement is only reported on the console.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.MainPortMuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class DisableCalSettingsThread extends Thread {
	private MeasurementTester owner;

	DisableCalSettingsThread(MeasurementTester owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		// Set all gain to 1
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(1, 1.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(1, 1.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(2, 1.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(2, 1.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(4, 1.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(4, 1.0));
		if (owner.device.getMuxConfig() instanceof MainPortMuxConfig) {
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(1, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(1, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(2, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(2, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(4, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(4, 1.0));
		}else{
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(1, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(1, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(2, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(2, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(4, 1.0));
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(4, 1.0));
		}

		owner.controller.getCommLink().setWaitEnabled(true);

		// Clearing the flag first stops an acknowledgement left from an earlier command from
		// ending the wait before this read-config reply arrives.
		owner.device.resetAck();
		owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
		// Polls at most about 200 times with 10 ms sleeps, roughly 2 s. On timeout the
		// post-decrement leaves cnt at -1, which the check after the loop reports.
		int cnt = 200;
		while (!owner.device.isAckReceived()) {
			if (cnt-- <= 0) {
				break;
			}
			MathDspUtils.sleepMillis(10);
		}
		if (cnt <= 0) {
			System.out.println("CommunicationError ... No ACK on save Settings");
		}
		// Wait mode is switched off whether or not an acknowledgement came, so it stays on only
		// around this one exchange.
		owner.controller.getCommLink().setWaitEnabled(false);
		System.out.println("Disable Cal settings done");
	}
}
