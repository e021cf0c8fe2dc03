package de.dalrero.mathdsp.hardware.tester.fx;

/**
 * Runnable that adds one temperature sample for a sensor, timed from the outer form's
 * lastTempTime.
 */
final class PcM1909TesterFxClosure9x2 implements Runnable {
	private double value;
	private int sensorIndex;
	private PcM1909TesterFxClosure9 outer;

	PcM1909TesterFxClosure9x2(PcM1909TesterFxClosure9 settingsCallback, double d, int i) {
		outer = settingsCallback;
		value = d;
		sensorIndex = i;
	}

	@Override
	public final void run() {
		outer.outer.tempPlot.addPointToSeries(System.currentTimeMillis() - outer.outer.lastTempTime, value, sensorIndex);
	}
}
