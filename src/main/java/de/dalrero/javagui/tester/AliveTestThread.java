package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Alive test of the Ethernet link: asks the device for its status once a second and counts the
 * answered requests until the test is cancelled or a request gets no answer.
 */
final class AliveTestThread extends Thread {
	private EthernetConnectionTestThread owner;

	AliveTestThread(EthernetConnectionTestThread owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		int counter = 0;
		// A link that stops being ready also ends the loop, but without the log line a missing
		// answer gets.
		while (!owner.cancelled && DeviceTester.controller.getCommLink().isReady()) {
			if (!DeviceTester.controller.getCommLink().sendCommandAndWaitAck(PGStatDevice.buildGetStatusCmd())) {
				System.out.println("Alive test: no answer after " + counter + " requests");
				return;
			}
			counter++;
			System.out.println("Alive test: " + counter + " answered");
			// The pause follows each answered request, so there is at most one request per second
			// plus the round trip.
			MathDspUtils.sleepMillis(1000);
		}
	}
}
