package de.dalrero.mathdsp.mathdsp;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * Descriptive statistics of sampled values.
 */
public class Statistics {

	/**
	 * Divide variances by n (population) instead of n-1 (sample).
	 */
	public static boolean populationMode = false;
	/**
	 * Print intermediate results.
	 */
	public static boolean verbose = false;

	/**
	 * One shared, unseeded generator, so normal() gives a different sequence on each run.
	 */
	private static final Random random = new Random();

	/**
	 * @return the arithmetic mean
	 */
	public static double mean(double[] data) {
		double sum = 0;
		for (double d : data) sum += d;
		// An empty array gives 0/0 = NaN.
		return sum / data.length;
	}

	/**
	 * @return the arithmetic mean
	 */
	public static double mean(Vector<Double> data) {
		double sum = 0;
		for (Double d : data) sum += d;
		return sum / data.size();
	}

	/**
	 * @param dim 0: mean over the rows for each column, 1: mean of each row
	 */
	public static double[] mean(double[][] data, int dim) {
		if (dim == 1) {
			double[] ret = new double[data.length];
			for (int i = 0; i < data.length; i++) ret[i] = mean(data[i]);
			return ret;
		}
		// Any dim other than 1 is treated as 0; the column count comes from the first row, so all
		// rows must have at least that length.
		double[] ret = new double[data[0].length];
		for (int j = 0; j < ret.length; j++) ret[j] = mean(column(data, j));
		return ret;
	}

	/**
	 * @return the variance (divided by n-1, or by n in population mode)
	 */
	public static double variance(double[] data) {
		double m = mean(data);
		double sum = 0;
		for (double d : data) sum += (d - m) * (d - m);
		// populationMode is static and applies to every caller; in sample mode a single value
		// gives 0/0 = NaN.
		return sum / (populationMode ? data.length : data.length - 1);
	}

	/**
	 * @return the standard deviation, the square root of {@link #variance(double[])}
	 */
	public static double stdDev(double[] data) {
		return Math.sqrt(variance(data));
	}

	/**
	 * @return the standard deviation
	 */
	public static double stdDev(Vector<Double> data) {
		double[] values = new double[data.size()];
		for (int i = 0; i < values.length; i++) values[i] = data.get(i);
		return stdDev(values);
	}

	/**
	 * @param dim 0: over the rows for each column, 1: of each row
	 */
	public static double[] stdDev(double[][] data, int dim) {
		if (dim == 1) {
			double[] ret = new double[data.length];
			for (int i = 0; i < data.length; i++) ret[i] = stdDev(data[i]);
			return ret;
		}
		double[] ret = new double[data[0].length];
		for (int j = 0; j < ret.length; j++) ret[j] = stdDev(column(data, j));
		return ret;
	}

	private static double[] column(double[][] data, int j) {
		double[] col = new double[data.length];
		for (int i = 0; i < data.length; i++) col[i] = data[i][j];
		return col;
	}

	/**
	 * @return the median; the mean of the two middle values for an even count
	 */
	public static double median(double[] data) {
		// Sorts a copy so the caller's array keeps its order.
		double[] sorted = data.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		return (n % 2 == 1) ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
	}

	/**
	 * @return the root mean square
	 */
	public static double rms(double[] data) {
		double sum = 0;
		for (double d : data) sum += d * d;
		return Math.sqrt(sum / data.length);
	}

	/**
	 * Unwraps a phase in degrees: a jump of more than 180 degrees from one value to the next is
	 * removed by adding a multiple of 360 degrees.
	 */
	public static double[] unwrap(double[] phaseDegrees) {
		double[] ret = phaseDegrees.clone();
		double offset = 0;
		for (int i = 1; i < ret.length; i++) {
			double diff = phaseDegrees[i] - phaseDegrees[i - 1];
			// The offset accumulates over all jumps, e.g. 170 then -170: diff -340, round(-0.944)
			// = -1, offset +360, giving 190.
			offset -= 360 * Math.round(diff / 360);
			ret[i] = phaseDegrees[i] + offset;
		}
		return ret;
	}

	/**
	 * @return a normally distributed random number
	 */
	public static double normal(double mean, double standardDeviation) {
		return mean + standardDeviation * random.nextGaussian();
	}

	/**
	 * @return |values-reference|/|reference| for each element, in percent
	 */
	public static double[] relativeDifference(double[] values, double[] reference) {
		double[] ret = new double[values.length];
		// A zero reference element gives infinity, or NaN if the value is zero too.
		for (int i = 0; i < ret.length; i++) ret[i] = 100.0 * Math.abs(values[i] - reference[i]) / Math.abs(reference[i]);
		return ret;
	}

	/**
	 * Allan deviation of equally spaced samples, from non-overlapping averages over m samples,
	 * m taken logarithmically spaced between 1 and n/2.
	 * @param sampleRate samples per second
	 * @param points maximum number of averaging times
	 * @return {tau (s), Allan deviation}, both double[]
	 */
	public static Object[] allanDeviation(double[] data, double sampleRate, int points) {
		int maxM = Math.max(1, data.length / 2);
		int[] ms = new int[points];
		int count = 0;
		for (int k = 0; k < points; k++) {
			// m = maxM^(k/(points-1)), e.g. 100 samples and 3 points: maxM 50, m = 1, 7, 50.
			int m = (int) Math.round(Math.pow(maxM, points > 1 ? k / (double) (points - 1) : 0));
			// Rounding repeats small m values; only strictly increasing ones are kept, so count
			// can be below points.
			if (count == 0 || m > ms[count - 1]) ms[count++] = m;
		}
		double[] tau = new double[count];
		double[] adev = new double[count];
		for (int k = 0; k < count; k++) {
			int m = ms[k];
			// Samples after the last full block of m are left out.
			int blocks = data.length / m;
			double[] avg = new double[blocks];
			for (int b = 0; b < blocks; b++) {
				double sum = 0;
				for (int i = 0; i < m; i++) sum += data[b * m + i];
				avg[b] = sum / m;
			}
			double sum = 0;
			for (int b = 1; b < blocks; b++) sum += (avg[b] - avg[b - 1]) * (avg[b] - avg[b - 1]);
			tau[k] = m / sampleRate;
			// Fewer than two blocks, e.g. a single sample, gives 0/0 = NaN.
			adev[k] = Math.sqrt(sum / (2.0 * (blocks - 1)));
		}
		return new Object[] {tau, adev};
	}
}
