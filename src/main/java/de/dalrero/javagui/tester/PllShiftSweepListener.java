/*
 * Starts a PLL shift sweep on each click by handing a new worker thread this listener's shared
 * sweep state and both signal tables.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PllShiftSweepListener implements ActionListener {

	final Signal[][] signals;
	final Signal[][] signals2;
	final PllSweepThread sweep;

	PllShiftSweepListener(PllSweepThread sweep, Signal[][] s1, Signal[][] s2) {
		this.sweep = sweep;
		signals = s1;
		signals2 = s2;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Each click starts a separate thread, so this method returns at once while the sweep
		// polls for samples.
		new PllShiftSweepThread(this, "automaticStufenBugTest").start();
	}

}
