package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;

/**
 * DC offset adjustment: enables the offset calibration and sets the typed offset, waiting for the
 * device's acknowledgement.
 */
final class DcOffsetAdjustThread extends Thread {
	private DcOffsetSetAction owner;
	private double offset;

	DcOffsetAdjustThread(DcOffsetSetAction owner, String name, double offset) {
		super(name);
		this.owner = owner;
		this.offset = offset;
	}

	@Override
	public final void run() {
		// Calibration is enabled with a plain send. Only the offset command waits for an ACK, and
		// a missing ACK is just printed.
		owner.owner.send(CommandFactory.enableCalibration());
		if (!owner.owner.controller.getCommLink().sendCommandAndWaitAck(CommandFactory.setOffset(offset))) {
			System.out.println("No ACK on DC offset " + offset);
		}
	}
}
