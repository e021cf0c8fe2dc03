package de.dalrero.mathdsp.hardware.tester.fx;

/**
 * Runnable that adds one temperature sample for a sensor, timed from the outer form's
 * lastTempTime.
 */
final class PcM1909NtcTempPlotUpdater implements Runnable {
	private double value;
	private int sensorIndex;
	private PcM1909NtcSettingsThread outer;

	PcM1909NtcTempPlotUpdater(PcM1909NtcSettingsThread settingsCallback, double d, int i) {
		outer = settingsCallback;
		value = d;
		sensorIndex = i;
	}

	@Override
	public final void run() {
		outer.outer.tempPlot.addPointToSeries(System.currentTimeMillis() - outer.outer.lastTempTime, value, sensorIndex);
	}
}
