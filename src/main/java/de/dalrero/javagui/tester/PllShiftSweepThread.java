/*
 * Steps the PLL phase in fixed increments and plots the mean of both ADC channels in signals2
 * against an accumulated time offset. Ten rounds each add a fresh pair of signals to plot 0, sweep
 * 27 measured steps downward, return unmeasured, sweep 27 measured steps upward, return again, and
 * then send one clock shift. Each measured step clears the shared tables at the sweep's current
 * PLL index, sends one command and polls every 20 ms until enough samples have arrived.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class PllShiftSweepThread extends Thread {

	private PllShiftSweepListener root;

	PllShiftSweepThread(PllShiftSweepListener c, String name) {
		super(name);
		root = c;
	}

	@Override
	public final void run() {
		int[] pllShiftPlus = new int[] {0x8A,
				6,13,3,0,1,
				0x86,13,
				0x8A};
		int[] pllShiftMinus = new int[] {0x8A,
				6,13,3,0,1,
				6,13,
				0x8A};
		int[] clkShiftPlus = new int[] {0x8A, 5, 10, 2, 0, 1, 10, 0x8A};

		PlotWindow pw = new PlotWindow();

		pw.showWindow();
		// time offset in seconds, changed by each PLL and clock shift command
		double currentOffset = 0d;
		// Worked offsets: 27 × 1.6666666666666666e-10 is about 4.5e-9 s, so round 0 spans roughly
		// -4.5e-9 to +4.5e-9 and ends at 0. The first clock shift then adds 8e-9, so round 1 is
		// centered on 8e-9 and each later round sits 4e-9 further.
		for (int bigSteps = 0; bigSteps < 10; bigSteps++) {
			Signal sAdc1 = new Signal("ADC1");
			Signal sAdc2 = new Signal("ADC2");
			pw.updateSignal(0, sAdc1);
			pw.updateSignal(0, sAdc2);
			// shift till the end
			for (int i = 0; i < 27; i++) {
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				root.signals2[root.sweep.pllIndex][0].clear();
				root.signals2[root.sweep.pllIndex][1].clear();

				root.sweep.owner.controller.getCommLink().sendCommand(pllShiftMinus);
				currentOffset -= 1.6666666666666666e-10;
				// The first three samples after a shift are awaited and then cleared, so readings
				// taken around the command are left out of the mean. A fresh window of five is
				// then collected.
				while (root.signals[root.sweep.pllIndex][0].getLength() < 3)
					MathDspUtils.sleepMillis(20);
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				root.signals2[root.sweep.pllIndex][0].clear();
				root.signals2[root.sweep.pllIndex][1].clear();
				while (root.signals[root.sweep.pllIndex][0].getLength() < 5)
					MathDspUtils.sleepMillis(20);
				// The wait counts samples in signals, but the plotted mean is taken from signals2
				// at the same index.
				sAdc1.addSample(currentOffset, Statistics.mean(root.signals2[root.sweep.pllIndex][0].getY()));
				sAdc2.addSample(currentOffset, Statistics.mean(root.signals2[root.sweep.pllIndex][1].getY()));
				pw.repaint();
			}

			// get back to start
			for (int i = 0; i < 27; i++) {
				// These return steps are sent back to back with no wait and no measurement. They
				// only bring the offset and the PLL back to where the measured sweep started.
				root.sweep.owner.controller.getCommLink().sendCommand(pllShiftPlus);
				currentOffset += 1.6666666666666666e-10;
			}

			// shift again
			for (int i = 0; i < 27; i++) {
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				root.signals2[root.sweep.pllIndex][0].clear();
				root.signals2[root.sweep.pllIndex][1].clear();

				root.sweep.owner.controller.getCommLink().sendCommand(pllShiftPlus);
				currentOffset += 1.6666666666666666e-10;
				while (root.signals[root.sweep.pllIndex][0].getLength() < 3)
					MathDspUtils.sleepMillis(20);
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				root.signals2[root.sweep.pllIndex][0].clear();
				root.signals2[root.sweep.pllIndex][1].clear();
				while (root.signals[root.sweep.pllIndex][0].getLength() < 5)
					MathDspUtils.sleepMillis(20);
				sAdc1.addSample(currentOffset, Statistics.mean(root.signals2[root.sweep.pllIndex][0].getY()));
				sAdc2.addSample(currentOffset, Statistics.mean(root.signals2[root.sweep.pllIndex][1].getY()));
				pw.repaint();
			}

			// get back to start
			for (int i = 0; i < 27; i++) {
				root.sweep.owner.controller.getCommLink().sendCommand(pllShiftMinus);
				currentOffset -= 1.6666666666666666e-10;
			}

			// raise clock and start again
			root.sweep.owner.controller.getCommLink().sendCommand(clkShiftPlus);
			currentOffset += 4e-9;
			if (bigSteps == 0)
				currentOffset += 4e-9;
		}
	}
}
