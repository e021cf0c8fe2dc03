package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;

/**
 * Raw data sampling: switches averaging on and plots each sample pair (current in uA, voltage)
 * against seconds since the start while the "sample" toggle stays selected, then switches it off.
 */
final class CurrentVoltageSamplingThread extends Thread {
	private SamplingStartListener owner;

	CurrentVoltageSamplingThread(SamplingStartListener owner, String name) {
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
		// the device sends a sample pair per average (at the sample frequency set)
		owner.owner.sendRaw(owner.owner.device.buildAverageCmd(true, 5000));
		long start = System.currentTimeMillis();
		// The loop has no pause; the rate of points depends on how fast readSample returns.
		while (owner.button.isSelected()) {
			double[] sample = owner.owner.readSample();
			// Seconds since the start; for example, 1500 ms gives 1.5.
			double time = (System.currentTimeMillis() - start) * 0.001;
			current.addSample(time, sample[0]);
			voltage.addSample(time, sample[1]);
			pw.repaint();
		}
		// Sent once the toggle is cleared; it ends the averaging switched on before the loop.
		owner.owner.sendRaw(owner.owner.device.buildAverageCmd(false, 0));
	}
}
