/*
 * Fills the device's log lookup table. It configures a buffer of 16384 entries through a forwarded
 * frame and waits five seconds with the link's wait mode on. It then sends one forwarded offset
 * value per entry while advancing the controller's progress bar.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Write the log lut table to ISX-3
 */

final class LogLutWriterThread extends Thread {

	private HybridAmpTestHost host;

	LogLutWriterThread(final HybridAmpTestHost host, final String name) {
		super(name);
		this.host = host;
	}

	@Override
	public final void run() {
		host.dialog.controller.getProgressBar().setIndeterminate(true);
		final CommandFactory factory;
		factory = new CommandFactory();
		final int numberOfPoints = 16 * 1024;
		host.dialog.controller.getCommLink().setWaitEnabled(true);
		host.dialog.controller.getCommLink().sendCommand(
				HybridAmpTestHost
				.buildFrame(CommandFactory
						.setBufferConfig(16 * 1024)));
		MathDspUtils.sleepMillis(5000);
		host.dialog.controller.getCommLink().setWaitEnabled(false);
		host.dialog.controller.getProgressBar().setIndeterminate(false);
		host.dialog.controller.getProgressBar().setValue(0);
		for (int i = 0; i < numberOfPoints; i++) {
			// Entry i holds log2(1 + i/16384) as a float, so values rise from 0 toward 1; i = 8192
			// gives log2(1.5), about 0.585, at offset 32768, four bytes per entry.
			final float log = (float) MathFunctions.log2(1.0 + ((double) i / numberOfPoints));
			final int off = i * 4;
			host.dialog.controller.getCommLink()
			.sendCommand(
					HybridAmpTestHost
					.buildFrame(CommandFactory
							.setOffsetValue(off, log)));
			host.dialog.controller.getProgressBar().setValue((int) (100.0 * i / numberOfPoints));
		}
		host.dialog.controller.getProgressBar().setValue(0);
	}
}
