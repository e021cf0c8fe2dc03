/*
 * Uploads a 16384-entry base-2 logarithm table to the device while the tester's upload toggle
 * stays selected. It first sends a command built from 16384 with waiting enabled and the progress
 * bar indeterminate, pauses 5 s, then sends one offset/value command per entry and moves the bar
 * from 0 toward 100.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class LogTableUploadThread extends Thread {
	private DeviceTester tester;

	LogTableUploadThread(DeviceTester tester, String name) {
		super(name);
		this.tester = tester;
	}

	@Override
	public final void run() {
		DeviceTester.controller.getProgressBar().setIndeterminate(true);
		DeviceTester.controller.getCommLink().setWaitEnabled(true);
		DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildCommand240(16384));
		MathDspUtils.sleepMillis(5000);
		DeviceTester.controller.getCommLink().setWaitEnabled(false);
		DeviceTester.controller.getProgressBar().setIndeterminate(false);
		DeviceTester.controller.getProgressBar().setValue(0);

		for(int i = 0; i < 16384 && tester.uploadToggle.isSelected(); ++i) {
			// Entry i holds log2(1 + i/16384), from 0 up to just under 1, at byte offset 4·i; e.g.
			// i = 8192 gives log2(1.5) ≈ 0.585 at offset 32768.
			float log = (float)MathFunctions.log2((double)1.0F + (double)i / 16384.0d);
			int off = 4 * i;
			DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildOffsetValueCmd(off, log));
			DeviceTester.controller.getProgressBar().setValue((int)((double)i * 100.0d / 16384.0d));
		}
		DeviceTester.controller.getProgressBar().setValue(0);
	}
}
