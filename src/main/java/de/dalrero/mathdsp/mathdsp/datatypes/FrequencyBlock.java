package de.dalrero.mathdsp.mathdsp.datatypes;

import java.util.Vector;

/**
 * A block of samples of a bio-impedance measurement taken with one setting (difference signal
 * frequency, sample frequency and gains).
 */
public class FrequencyBlock {

	public double differenceSignalFrequency;
	public double sampleFrequency;
	public int inaGain;
	public double vgaGaindb;
	public int numberOfValues;
	public Vector<Double> values;
	/** time of each value in s from the start of the block, see {@link #calculateTimes()} */
	public Vector<Double> times;

	public FrequencyBlock(double differenceSignalFrequency, double sampleFrequency, int inaGain, double vgaGaindb,
			int numberOfValues, Vector<Double> values) {
		this.differenceSignalFrequency = differenceSignalFrequency;
		this.sampleFrequency = sampleFrequency;
		this.inaGain = inaGain;
		this.vgaGaindb = vgaGaindb;
		this.numberOfValues = numberOfValues;
		// The vector is kept as given, so the caller and this block share it.
		this.values = values;
		// times follows numberOfValues and sampleFrequency, not values.size(). At 1000 Hz the
		// times are 0, 0.001, 0.002 s and so on. Call calculateTimes again after changing either
		// field.
		calculateTimes();
	}

	/**
	 * Sets the time of each value from the sample frequency.
	 */
	public final void calculateTimes() {
		times = new Vector<Double>(numberOfValues);
		for (int i = 0; i < numberOfValues; i++) times.addElement(i / sampleFrequency);
	}

	/**
	 * @return an independent copy
	 */
	public final FrequencyBlock copy() {
		FrequencyBlock ret = new FrequencyBlock(differenceSignalFrequency, sampleFrequency, inaGain, vgaGaindb,
				numberOfValues, new Vector<Double>(values));
		// The constructor has already filled times. It is then replaced by a copy of this block's
		// times, so times set by hand carry over.
		ret.times = new Vector<Double>(times);
		return ret;
	}
}
