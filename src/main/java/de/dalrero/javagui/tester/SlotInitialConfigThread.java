/*
 * Selects the slots picked on the panel and sends fixed settings for gain stages 2 to 5. It then
 * asks the device to read its configuration and waits for an acknowledgement.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class SlotInitialConfigThread extends Thread
{
	SlotInitialConfigThread(TestPanel owner) {
		this.owner = owner;
	}

	private TestPanel owner;

	@Override
	public final void run() {

		int[] slots = owner.selectSlots();
		CommLink commLink = owner.controller.getCommLink();
		owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));

		// Stages 5 and 3 get masks 0x1, 0x2 and 0x4, while stages 4 and 2 get only 0x1 and 0x2.
		// Each stage gets the value 1 or 1E20.
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(0x1, 1D));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(0x1, 1E20));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(0x2, 1D));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(0x2, 1E20));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(0x4, 1D));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(0x4, 1E20));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(0x1, 1D));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(0x1, 1E20));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(0x2, 1D));
		owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(0x2, 1E20));

		// Wait mode is switched on and the ACK flag is cleared before the request, so an earlier
		// ACK cannot end the wait. The loop allows 200 sleeps of 10 ms, about 2 s, and wait mode
		// is switched off afterwards either way.
		owner.controller.getCommLink().setWaitEnabled(true);
		owner.controller.getConnection().getHandler().resetAck();
		owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
		int timeout = 200;
		while(!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- >0)
		{
			MathDspUtils.sleepMillis(10);
		}
		if(timeout<=0)
		{
			System.out.println("CommunicationError ... No ACK on save Settings");
		}
		owner.controller.getCommLink().setWaitEnabled(false);
	}
}
