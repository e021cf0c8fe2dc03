package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Cancel" of the Ethernet connection test: the reconnect and alive loops stop after their
 * current cycle.
 */
final class A2Closure22x4 implements ActionListener {
	private EthernetConnectionTestThread owner;

	A2Closure22x4(EthernetConnectionTestThread owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.cancelled = true;
	}
}
