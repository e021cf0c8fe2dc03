/*
 * Runnable that adds one temperature point to the given sensor's series in the tester's plot. Its
 * x value is the milliseconds elapsed since the tester's lastTempTime.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

final class PcM1909NtcTempPlotUpdater implements Runnable {
	private double value;
	private int sensorIndex;
	private PcM1909NtcSettingsThread settingsThread;

	PcM1909NtcTempPlotUpdater(PcM1909NtcSettingsThread thread, double temperature, int sensor) {
		settingsThread = thread;
		value = temperature;
		sensorIndex = sensor;
	}

	@Override
	public final void run() {
		settingsThread.testerFx.tempPlot.addPointToSeries(System.currentTimeMillis() - settingsThread.testerFx.lastTempTime, value, sensorIndex);
	}
}
