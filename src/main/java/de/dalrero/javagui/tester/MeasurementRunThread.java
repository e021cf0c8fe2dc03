/*
 * Runs a two-pass impedance test on the main port and stores the results in the device view's data
 * tree. A fine four-block sweep is measured first, then a coarse single-block sweep. The fine
 * spectrum is interpolated onto the coarse frequencies and stored beside the coarse measurement
 * for comparison. Each pass applies a setup, sends matching scan commands, drains pending spectra,
 * starts a burst and waits for one spectrum while the interpolation-test toggle stays selected.
 * Deselecting the toggle aborts the pass: the burst is stopped, the device returns to standard
 * mode, and the method returns.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class MeasurementRunThread extends Thread {
	private MeasurementTester owner;

	MeasurementRunThread(MeasurementTester owner, String name) {
		super(name);
		this.owner = owner;
	}

	public final void run() {
		// Parallel arrays with one entry per block: 1 kHz to 400 kHz in 51 points, then up to 2
		// MHz in 101, 4 MHz in 201 and 10 MHz in 301.
		double[] minFreq = new double[] {1000.0, 400000.0, 2E6, 4E6};
		double[] maxFreq = new double[] {400000.0, 2E6, 4E6, 1E7};
		int[] stepFreq = new int[] {51, 101, 201, 301};
		// Coarse pass: a single block from 1 kHz to 10 MHz in 51 points.
		double[] minFreq2 = new double[] {1000.0};
		double[] maxFreq2 = new double[] {1.0E7};
		int[] stepFreq2 = new int[] {51};
		MeasurementSetup2 setup = null;
		try {
			setup = new MeasurementSetup2(owner.device, 1, 2, "MAIN PORT", new int[0][], 1);
			for (int i = 0; i < 4; i++) {
				setup.addBlock(minFreq[i], maxFreq[i], stepFreq[i], 1, 1.0, 1000.0, 20, 0.0, 0.0, 0.0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
		int channel = CommandFactory.parseChannel("MAIN PORT");
		String refLabel = "100";
		int ref = CommandFactory.parseRef("100");
		// The setup's range and the configuration command below both come from the same parsed
		// reference.
		setup.setRange(MeasurementSetup2.mapArmRangeToRef(ref));
		owner.device.applySetup(setup);
		FrequencySpectrum[] specs = new FrequencySpectrum[1];

		owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
		owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, channel, ref));
		// Channel 3 also gets all four registers set to 9 before the sweep.
		if (channel == 3) {
			owner.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(9, 9, 9, 9));
		}
		// One scan command per setup block, with the same limits and point counts, so the device
		// sweep matches the stored setup.
		for (int i = 0; i < 4; i++) {
			owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(minFreq[i], maxFreq[i], stepFreq[i], 1, 1.0, 1.0));
		}
		setup.setName("Setup");
		owner.controller.getMainWindow().getDeviceView().getData().addSetup((BaseSetup) setup);
		// Polls until no spectra are pending, so the wait below only sees a spectrum that arrives
		// after this burst starts.
		while (owner.device.getPendingSpectraCount() != 0) {
			owner.device.pollSpectra();
		}
		owner.controller.getProgressBar().setValue(0);
		owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
		// The body runs at most once, since i only takes the value 0, and not at all if the toggle
		// is already cleared.
		for (int i = 0; i <= 0 && owner.interpolationTestToggle.isSelected(); i++) {
			while ((owner.device.getPendingSpectraCount() == 0) && owner.interpolationTestToggle.isSelected()) {
				MathDspUtils.sleepMillis(10);
			}
			if (!owner.interpolationTestToggle.isSelected()) {
				owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
				return;
			}
			// Only the first polled spectrum is kept; it is labelled as BNC impedance and added
			// under the setup just registered.
			specs[i] = owner.device.pollSpectra()[0];
			specs[i].setName("impedance");
			specs[i].setModule(channel);
			specs[i].setChannelName("BNC");
			owner.controller.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(specs[i], specs[i].getChannelName(), setup);
			// With i = 0 this sets the bar to 100.
			owner.controller.getProgressBar().setValue((int)(100.0 * (i + 1)));
		}
		owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
		try {
			// The second pass repeats the same sequence with the coarse setup and the same channel
			// and reference.
			setup = new MeasurementSetup2(owner.device, 1, 2, "MAIN PORT", new int[0][], 1);
			for (int k = 0; k <= 0; k++) {
				setup.addBlock(minFreq2[k], maxFreq2[k], stepFreq2[k], 1, 1.0, 1000.0, 20, 0.0, 0.0, 0.0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setup.setRange(MeasurementSetup2.mapArmRangeToRef(ref));
		owner.device.applySetup(setup);
		FrequencySpectrum[] specsSecond = new FrequencySpectrum[1];
		FrequencySpectrum[] specsSecondInterp = new FrequencySpectrum[1];

		owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
		owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, channel, ref));
		if (channel == 3) {
			owner.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(9, 9, 9, 9));
		}
		for (int k = 0; k <= 0; k++) {
			owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(minFreq2[k], maxFreq2[k], stepFreq2[k], 1, 1.0, 1.0));
		}
		setup.setName("SetupCoarse");
		owner.controller.getMainWindow().getDeviceView().getData().addSetup((BaseSetup) setup);
		while (owner.device.getPendingSpectraCount() != 0) {
			owner.device.pollSpectra();
		}
		owner.controller.getProgressBar().setValue(0);
		owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
		for (int i = 0; i <= 0 && owner.interpolationTestToggle.isSelected(); i++) {
			while ((owner.device.getPendingSpectraCount() == 0) && owner.interpolationTestToggle.isSelected()) {
				MathDspUtils.sleepMillis(10);
			}
			if (!owner.interpolationTestToggle.isSelected()) {
				owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
				return;
			}
			specsSecond[i] = owner.device.pollSpectra()[0];
			specsSecond[i].setName("impedance");
			specsSecond[i].setModule(channel);
			specsSecond[i].setChannelName("BNC");
			owner.controller.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(specsSecond[i], specsSecond[i].getChannelName(), setup);
			// Magnitude is interpolated with interpolateLogLinear and phase with
			// interpolateLinear, from the fine spectrum's frequencies onto the coarse ones, so the
			// measured and interpolated coarse spectra share one frequency axis.
			double[] absInterp = MeasurementUtils.interpolateLogLinear(specs[i].getFrequencies(), specs[i].getAbsoluteValues(), specsSecond[i].getFrequencies());
			double[] phaseInterp = MeasurementUtils.interpolateLinear(specs[i].getFrequencies(), specs[i].getPhases(), specsSecond[i].getFrequencies());
			specsSecondInterp[i] = new FrequencySpectrum(absInterp, phaseInterp, specsSecond[i].getFrequencies(), true);
			specsSecondInterp[i].setName("impedance[Interp]");
			specsSecondInterp[i].setModule(channel);
			specsSecondInterp[i].setChannelName("BNC");
			owner.controller.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(specsSecondInterp[i], specsSecondInterp[i].getChannelName(), setup);
			owner.controller.getProgressBar().setValue((int)(100.0 * (i + 1)));
		}
		owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
		// the device goes back to the standard mode the other tests measure in
		owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
	}
}
