package de.dalrero.mathdsp.hardware.tester.fx;

/**
 * Runnable that applies the first received setting to the sensor selector.
 */
final class PcM1909NtcSensorUpdater implements Runnable {
	private int settings[];
	private PcM1909NtcSettingsThread outer;

	PcM1909NtcSensorUpdater(PcM1909NtcSettingsThread settingsCallback, int values[]) {
		outer = settingsCallback;
		settings = values;
	}

	@Override
	public final void run() {
		outer.ntcSensorCombo.setValue(settings[0]);
	}
}
