package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;

/**
 * Measure test: starts the measurement on channel 1 and plots current (uA) and voltage against
 * seconds since the start while the measure toggle stays selected, then stops it.
 */
final class ChannelMeasureThread extends Thread {
	private DeviceTesterPanel owner;

	ChannelMeasureThread(DeviceTesterPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		Signal current = new Signal("Current [uA]");
		Signal voltage = new Signal("Voltage [V]");
		PlotWindow pw = new PlotWindow(current);
		pw.addSignalPlotter(voltage);
		pw.showWindow();
		owner.startMeasurement(1);
		long start = System.currentTimeMillis();
		// The loop has no pause; the rate of points depends only on how fast readSample returns.
		while (owner.measureToggle.isSelected()) {
			double[] sample = owner.readSample();
			// Seconds since the start; for example, 1500 ms gives 1.5.
			double time = (System.currentTimeMillis() - start) * 0.001;
			current.addSample(time, sample[0]);
			voltage.addSample(time, sample[1]);
			pw.repaint();
		}
		// Reached only after the toggle is cleared.
		owner.stopMeasurement();
	}
}
