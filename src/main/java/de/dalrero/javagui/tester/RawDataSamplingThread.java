package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Raw data sampling: plots the raw curve data values the device sends, one point per value in
 * arrival order, while the sampling toggle stays selected.
 */
final class RawDataSamplingThread extends Thread {
	private RawDataSamplingListener owner;

	RawDataSamplingThread(RawDataSamplingListener owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		Signal raw = new Signal("Raw Data");
		PlotWindow pw = new PlotWindow(raw);
		pw.showWindow();
		// count runs across all batches, so the x axis is the running sample number, not time.
		int count = 0;
		while (owner.button.isSelected()) {
			double[] data = DeviceTester.device.takeCurveData();
			// When no data is queued, the thread sleeps 10 ms instead of spinning.
			if (data == null) {
				MathDspUtils.sleepMillis(10);
				continue;
			}
			for (double value : data) {
				raw.addSample(count++, value);
			}
			pw.repaint();
		}
	}
}
