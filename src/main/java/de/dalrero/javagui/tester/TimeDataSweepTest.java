package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.PlotWindow;

/**
 * Time-data test over the logarithmic frequency list: measures the impedance at each frequency as
 * the one-frequency test does (SAMPLES samples each), compares it with the transfer function of
 * the device under test and plots magnitude, phase and the ratio to the nominal value.
 */
final class TimeDataSweepTest implements Runnable {
	private final Mimetas1607TesterFx owner;
	private final double amplitude;
	private final double adcFrequency;
	private final int samples;
	private final double[] frequencies;
	private final RationalTransferFunction trans;
	/** measured impedances */
	private final Complex[] impedances;
	/** magnitude of measured / nominal */
	private final double[] denominators;
	private final double[] absValues;
	/** nominal values of the transfer function */
	private final Complex[] nominators;
	private final double[] phaseValues;
	/** measured / nominal */
	private final Complex[] deviations;

	/**
	 * Each result array is written in place at the index of its frequency and must be at least as
	 * long as frequencies.
	 */
	TimeDataSweepTest(Mimetas1607TesterFx owner, double fMin, double fMax, int steps, double amplitude,
			double adcFrequency, int samples, double[] frequencies, RationalTransferFunction trans, Complex[] impedances,
			double[] denominators, double[] absValues, Complex[] nominators, double[] phaseValues, Complex[] deviations) {
		this.owner = owner;
		this.amplitude = amplitude;
		this.adcFrequency = adcFrequency;
		this.samples = samples;
		this.frequencies = frequencies;
		this.trans = trans;
		this.impedances = impedances;
		this.denominators = denominators;
		this.absValues = absValues;
		this.nominators = nominators;
		this.phaseValues = phaseValues;
		this.deviations = deviations;
	}

	@Override
	public final void run() {
		new Thread("TimeDataStreamingModeSweep") {
			@Override
			public void run() {
				PlotWindow plotWindow = new PlotWindow();
				plotWindow.showWindow();
				plotWindow.addEmptyPlotter();
				Signal abs = new Signal("|Z|");
				Signal phase = new Signal("phase");
				Signal ratio = new Signal("|Z| / |Z nominal|");
				// Clearing the toggle ends the running measurement and the sweep; entries after
				// that index keep their earlier values.
				for (int i = 0; i < frequencies.length && owner.tbTimeDataStreamingMode.isSelected(); i++) {
					// Passing samples as the limit stops each measurement once that many voltage
					// samples have arrived.
					impedances[i] = TimeDataOneFrequencyTest.measure(owner, plotWindow, frequencies[i], amplitude, adcFrequency, samples, samples);
					nominators[i] = trans.transferAt(frequencies[i]);
					// A deviation magnitude of 1 means the measurement matches the model; 1.02
					// means it is 2% high.
					deviations[i] = impedances[i].divide(nominators[i]);
					denominators[i] = deviations[i].getAbs();
					absValues[i] = impedances[i].getAbs();
					phaseValues[i] = impedances[i].getPhase();
					abs.addSample(frequencies[i], absValues[i]);
					phase.addSample(frequencies[i], phaseValues[i]);
					ratio.addSample(frequencies[i], denominators[i]);
					System.out.println(frequencies[i] + "\t" + impedances[i] + "\t" + nominators[i] + "\t" + denominators[i]);
				}
				// The three curves are plotted only after the loop ends, and this also happens
				// when the sweep stopped early.
				plotWindow.updateSignal(1, abs);
				plotWindow.updateSignal(1, phase);
				plotWindow.updateSignal(1, ratio);
			}
		}.start();
	}
}
