package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Cancel" of the Ethernet connection test: the reconnect and alive loops stop after their
 * current cycle.
 */
final class ConnectionTestCancelAction implements ActionListener {
	private EthernetConnectionTestThread owner;

	ConnectionTestCancelAction(EthernetConnectionTestThread owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only sets the flag; the loops read it at their next check, so a request already running
		// is not interrupted.
		owner.cancelled = true;
	}
}
