/*
 * Runs each MeasurementSetup3 in the setups one after the other while the owner's
 * measurementRunning flag holds. For each setup it may save the setup first, starts an
 * EitStreamer, and waits for it to leave state 0. It then polls frames until the measure toggle is
 * released, the flag is cleared, or the streamer ends or fails. After each setup it asks the
 * streamer to stop and waits for an end state. When all setups are done, the temperature signals
 * are queued, the add-data thread is asked to stop, and the flag and toggle are reset.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.streamer.EitStreamer;
import de.dalrero.javagui.worker.AddDataThread;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

/**
 * EIT measurement of an {@link EitPlotController}: runs the selected setups one after the other
 * while the measure button is pressed. The first frame becomes the reference and opens the live
 * U-shape plots; every frame goes to the plots, into the data tree through the add-data thread
 * and, with auto save on, into the save folder.
 */
final class EitMeasurementTask implements Runnable {
	private final EitPlotController owner;
	private final AddDataThread addData;
	private final Object[] setups;
	private final Signal temperature1;
	private final Signal temperature2;

	EitMeasurementTask(EitPlotController owner, AddDataThread addData, Object[] setups, Signal temperature1, Signal temperature2) {
		this.owner = owner;
		this.addData = addData;
		this.setups = setups;
		this.temperature1 = temperature1;
		this.temperature2 = temperature2;
	}

	@Override
	public final void run() {
		MainController controller = this.owner.mainController;
		// Started before any frame so that sendEitData has a running thread to hand frames to.
		this.addData.start();
		this.owner.measurementRunning = true;
		// Clearing measurementRunning also skips the setups that are still to come.
		for (int index = 0; index < this.setups.length && this.owner.measurementRunning; index++) {
			if (!(this.setups[index] instanceof MeasurementSetup3)) {
				continue;
			}
			MeasurementSetup3 setup = (MeasurementSetup3) this.setups[index];
			// The same timestamp goes to the setup save, the streamer and every frame save of this
			// setup.
			String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
			// With auto save 1 on, a failed setup save ends the whole run, not just this setup.
			if (controller.getAutoSaveFlags()[0] && !this.owner.saveEitFile(controller.getSaveDirectories()[0], timestamp, setup)) {
				break;
			}
			EitStreamer streamer = new EitStreamer(controller, controller.getConnection().getHandler(), setup);
			streamer.setTimestamp(timestamp);
			this.owner.measurementThread = streamer;
			streamer.start();
			// State 0 means the streamer has not yet started; a negative state means it failed to
			// start.
			while (streamer.getState()[0] == 0) {
				MathDspUtils.sleepMillis(10);
			}
			if (streamer.getState()[0] < 0) {
				JOptionPane.showMessageDialog(this.owner.mainWindow, "Could not start the EIT measurement.", "Error",
						JOptionPane.ERROR_MESSAGE);
				break;
			}
			while (this.owner.measurementRunning && this.owner.mainWindow.getDeviceView().getToggleButton().isSelected()) {
				Object[] frames = streamer.takeData();
				if (frames == null) {
					// No frame now: state 2 (finished) or a negative state ends this setup,
					// otherwise poll again after 10 ms.
					if (streamer.getState()[0] == 2 || streamer.getState()[0] < 0) {
						break;
					}
					MathDspUtils.sleepMillis(10);
					continue;
				}
				if (!(frames[0] instanceof EitData)) {
					continue;
				}
				EitData frame = (EitData) frames[0];
				// firstRun is an owner field cleared once, so only the first frame of the whole
				// run sets the reference and opens the plots.
				if (this.owner.firstRun) {
					this.owner.referenceData = frame.copy();
					this.owner.setupMeasurementPlots(frame.copy());
					this.owner.firstRun = false;
				}
				this.owner.setPendingData(frame);
				this.owner.sendEitData(frame, setup, this.addData);
				if (controller.getAutoSaveFlags()[0]) {
					this.owner.saveEitFileWithData(controller.getSaveDirectories()[0], timestamp, setup, frame);
				}
			}
			streamer.requestStop();
			// Waits for state 2 or one of the failure states -1 and -2 before the next setup
			// starts its own streamer.
			while (streamer.getState()[0] != 2 && streamer.getState()[0] != -1 && streamer.getState()[0] != -2) {
				MathDspUtils.sleepMillis(10);
			}
		}
		// The temperature courses of the run go into the data tree with the frames.
		if (this.temperature1.getLength() > 0) {
			this.addData.enqueue(new Object[] {this.temperature1});
		}
		if (this.temperature2.getLength() > 0) {
			this.addData.enqueue(new Object[] {this.temperature2});
		}
		// Asked to stop only after the temperatures are queued, so they come after every frame.
		this.addData.requestStop();
		this.owner.measurementRunning = false;
		this.owner.mainWindow.getDeviceView().getToggleButton().setSelected(false);
		this.owner.updateNeitWindow();
	}
}
