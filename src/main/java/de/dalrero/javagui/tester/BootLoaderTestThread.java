package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JFrame;

/**
 * Boot loader test: resets the device, lets it pass its boot loader, reconnects to it at the
 * given IP and checks that it answers a status request; repeats until cancelled or until the
 * device no longer comes back, then closes the dialog.
 */
final class BootLoaderTestThread extends Thread {
	private BootLoaderDialogThread owner;
	private String ip;
	private JFrame frame;

	BootLoaderTestThread(BootLoaderDialogThread owner, String name, String ip, JFrame frame) {
		super(name);
		this.owner = owner;
		this.ip = ip;
		this.frame = frame;
	}

	@Override
	public final void run() {
		// Read once before the loop, because closePort below drops the connection; the transceiver
		// must be an EthernetConnection for the cast.
		int port = ((EthernetConnection) DeviceTester.controller.getCommLink().getTransceiver()).getPort();
		int counter = 0;
		// Cancel is checked only here, so it takes effect after the current cycle, up to the
		// ten-second wait plus the reconnect.
		while (!owner.cancelled) {
			DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildCommand239());
			DeviceTester.controller.getCommLink().closePort();
			System.out.println("reset sent...wait");
			// Ten seconds for the device to pass its boot loader before the reconnect.
			MathDspUtils.sleepMillis(10000);
			if (!DeviceTester.controller.getCommLink().openTcpPort(ip, port)
					|| !DeviceTester.controller.getCommLink().sendCommandAndWaitAck(PGStatDevice.buildGetStatusCmd())) {
				System.out.println("BootLoader test: device not back after " + counter + " resets");
				break;
			}
			DeviceTester.controller.getCommLink().resetStream();
			counter++;
			System.out.println("BootLoader test: " + counter + " resets passed");
		}
		// The dialog closes on both exits: cancel and a device that does not come back.
		frame.dispose();
	}
}
