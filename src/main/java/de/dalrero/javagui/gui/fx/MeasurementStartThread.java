/*
 * Carries the main window, an optional calibration collection and a mode number for
 * MeasurementStarter, which reads them through this thread. Running the thread only queues that
 * starter on the JavaFX application thread.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;

import javafx.application.Platform;

final class MeasurementStartThread extends Thread {
	MeasurementStartThread(final MimetasMainWindow window, final MeasurementSetupCollection setupCalibration, final int mode) {
		super();
		this.window = window;
		this.setupCalibration = setupCalibration;
		this.mode = mode;
	}

	final MimetasMainWindow window;
	final MeasurementSetupCollection setupCalibration;
	final int mode;

	@Override
	public final void run() {
		Platform.runLater(new MeasurementStarter(this));
	}
}
