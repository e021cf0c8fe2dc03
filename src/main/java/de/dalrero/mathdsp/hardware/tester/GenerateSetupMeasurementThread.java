package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Measures with the settings last entered in the measurement dialog (sweep, amplitude, frame
 * rate, burst count, injection pairs) and adds every frame to the tester's data
 * list, until the burst count is reached (0 = no limit) or the button is released.
 */
final class GenerateSetupMeasurementThread extends Thread {
	private DeviceTester tester;

	GenerateSetupMeasurementThread(DeviceTester tester, String name) {
		super(name);
		this.tester = tester;
	}

	@Override
	public final void run() {
		final MeasurementSetup3 setup = tester.createSetup(tester.minFrequency, tester.maxFrequency, tester.frequencyCount, tester.linLogMode, tester.burstRepeat,
		        tester.frameRate, tester.amplitude * 1000.0, new int[][] {tester.injectionPlus, tester.injectionMinus}, EitDevice.SETTING_ONE);
		tester.applySetup(setup);
		tester.eitDevice.setSetup(setup);
		// Frames left in the queue are drained before the start command, so the list only gets
		// frames of this setup.
		while (tester.eitDevice.getFrameQueueSize() != 0) {
			tester.eitDevice.pollFrameQueue();
		}
		final DefaultListModel<EitData> list = (DefaultListModel<EitData>) tester.dataList.getModel();
		tester.send(tester.eitDevice.buildMeasureStartCommand(true));
		int frames = 0;
		// burstRepeat is read on every pass. A value of 0 runs until the button is released.
		while (tester.generateSetupButton.isSelected() && (tester.burstRepeat == 0 || frames < tester.burstRepeat)) {
			final EitData[] data = tester.eitDevice.pollFrameQueue();
			if (data == null) {
				// Waits 10 ms on an empty queue instead of spinning.
				MathDspUtils.sleepMillis(10);
				continue;
			}
			data[0].setLabel("eit" + (frames + 1));
			// The list model is changed on the event thread via invokeLater. Labels count from
			// eit1 in arrival order.
			SwingUtilities.invokeLater(() -> list.addElement(data[0]));
			frames++;
		}
		// The stop command is sent whether the loop ended on the frame count or on the button.
		tester.send(tester.eitDevice.buildMeasureStartCommand(false));
		tester.generateSetupButton.setSelected(false);
	}
}
