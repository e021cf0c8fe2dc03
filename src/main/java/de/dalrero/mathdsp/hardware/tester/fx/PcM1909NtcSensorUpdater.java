/*
 * Runnable that sets the settings thread's sensor selector to the first element of the array it
 * was built with.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

final class PcM1909NtcSensorUpdater implements Runnable {
	private int settings[];
	private PcM1909NtcSettingsThread settingsThread;

	PcM1909NtcSensorUpdater(PcM1909NtcSettingsThread thread, int values[]) {
		settingsThread = thread;
		settings = values;
	}

	@Override
	public final void run() {
		settingsThread.ntcSensorCombo.setValue(settings[0]);
	}
}
