package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.PlotWindow;

/**
 * Time-data test at one frequency: streams voltage and current of channel 2 until the streaming
 * mode toggle is cleared, then fits a sine to both and shows the resistance.
 */
final class TimeDataOneFrequencyTest implements Runnable {
	/** scales voltage/current of the time data to Ohm */
	static final double IMPEDANCE_FACTOR = -824.5614035087;

	private final Mimetas1607TesterFx owner;
	private final double frequency;
	private final double amplitude;
	private final double adcFrequency;
	private final int samples;

	TimeDataOneFrequencyTest(Mimetas1607TesterFx owner, double frequency, double amplitude, double adcFrequency, int samples) {
		this.owner = owner;
		this.frequency = frequency;
		this.amplitude = amplitude;
		this.adcFrequency = adcFrequency;
		this.samples = samples;
	}

	@Override
	public final void run() {
		// Starts its own thread, so run() returns at once while the stream runs until the toggle
		// is cleared.
		new Thread("TimeDataStreamingModeTest") {
			@Override
			public void run() {
				PlotWindow plotWindow = new PlotWindow();
				plotWindow.showWindow();
				plotWindow.addEmptyPlotter();
				// A limit of 0 means no sample limit; only clearing the toggle ends this stream.
				Complex z = measure(owner, plotWindow, frequency, amplitude, adcFrequency, samples, 0);
				System.out.println("Resistance: " + z);
				Signal sine = new Signal("Sine");
				// Only the real part of the impedance is plotted, as one point at the test
				// frequency.
				sine.addSample(frequency, z.getReal());
				plotWindow.updateSignal(1, sine);
			}
		}.start();
	}

	/**
	 * Streams the time data of one frequency (as HardwareTester's time-data test) until the toggle
	 * is cleared or, with a limit above 0, that many samples arrived, and returns the impedance of
	 * the sine fits of voltage and current.
	 */
	static Complex measure(Mimetas1607TesterFx owner, PlotWindow plotWindow, double frequency, double amplitude,
			double adcFrequency, int samples, int limit) {
		// owner.device must be an OrganoPlateDevice, or this cast throws ClassCastException.
		OrganoPlateDevice device = (OrganoPlateDevice) owner.device;
		int[] channels = new int[] { 2 };
		Signal[] timeData = new Signal[] { new Signal(channels[0] + " Voltage"), new Signal(channels[0] + " Current") };
		for (Signal s : timeData) {
			// The buffer size is the limit, but never below 1000; a limit of 0 gives 1000.
			s.setBufferSize(Math.max(limit, 1000));
			plotWindow.updateSignal(0, s);
		}
		device.initMeasurement(new double[] { frequency }, new double[] { frequency }, new int[] { 1 }, new int[] { 0 }, channels);
		// Clears any time data left from an earlier run (the ADC test's) so the first sample read
		// belongs to this stream.
		if (device.hasData()) device.clearData();
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStatusCommand());
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildSweepCommandLegacy(adcFrequency, samples, frequency, 1, amplitude, 0));
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStreamEnableCommand());
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildChannelCommand(channels[0]));
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildMeasureModeCommand(1));
		double time = 0;
		// Ends when the toggle is cleared or, with a limit above 0, once the voltage signal holds
		// that many samples.
		while (owner.tbTimeDataStreamingMode.isSelected() && (limit <= 0 || timeData[0].getLength() < limit)) {
			// While the device is active, the pending spectra are plotted and a stop is sent on
			// every pass. Time data is read only after the device is no longer active.
			if (device.isActive()) {
				FrequencySpectrum[] spectra = device.pollSpectra();
				for (int i = 0; spectra != null && i < spectra.length; i++) {
					Signal abs = new Signal("channel " + spectra[i].getModule());
					abs.setColumns(spectra[i].getFrequencies(), spectra[i].getAbsoluteValues());
					plotWindow.updateSignal(1, abs);
				}
				owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStopCommand());
				continue;
			}
			if (!device.hasData()) {
				try {
					// Polls every 10 ms while no time data is buffered. An interrupt ends the
					// stream, and the fit then runs on what was collected.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			double[] data = device.pollData();
			// Index 0 is voltage and 1 is current; any further values in a sample are ignored.
			for (int i = 0; i < data.length && i < timeData.length; i++) {
				timeData[i].addSample(time, data[i]);
			}
			// Sample times step by one ADC period, for example 1 / 1000 Hz = 1 ms.
			time += 1 / adcFrequency;
		}
		// The stop is sent however the loop ended.
		owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStopCommand());
		Complex[] fits = new Complex[2];
		for (int i = 0; i < 2; i++) {
			SineFit sine = new SineFit();
			// The fit uses the count of samples actually collected, which is below samples when
			// the toggle was cleared early.
			sine.setSampling(frequency, adcFrequency, timeData[i].getLength());
			sine.accumulateSums(timeData[i].getY());
			fits[i] = sine.getComplexAmplitude();
		}
		// Voltage amplitude divided by current amplitude, times IMPEDANCE_FACTOR; a ratio of 1
		// gives about -824.56.
		return fits[0].divide(fits[1]).scale(IMPEDANCE_FACTOR);
	}
}
