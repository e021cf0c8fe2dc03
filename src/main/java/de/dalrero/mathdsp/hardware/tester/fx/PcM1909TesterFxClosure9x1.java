package de.dalrero.mathdsp.hardware.tester.fx;

/**
 * Runnable that applies the first received setting to the sensor selector.
 */
final class PcM1909TesterFxClosure9x1 implements Runnable {
	private int settings[];
	private PcM1909TesterFxClosure9 outer;

	PcM1909TesterFxClosure9x1(PcM1909TesterFxClosure9 settingsCallback, int values[]) {
		outer = settingsCallback;
		settings = values;
	}

	@Override
	public final void run() {
		outer.ntcSensorCombo.setValue(settings[0]);
	}
}
