package de.dalrero.mathdsp.mathdsp.filter;

import de.dalrero.mathdsp.mathdsp.Statistics;

/**
 * Filters for sampled values.
 */
public class FilterUtils {

	/**
	 * Outlier filter: a value that lies more than threshold standard deviations from the mean of
	 * all values is replaced by keep*value + (1-keep)*(mean of its window-1 neighbours). The
	 * neighbours are taken around the value and shifted inwards at the ends of the array.
	 * @param data values (not changed)
	 * @param threshold distance from the mean in standard deviations
	 * @param window number of values around an outlier, itself included
	 * @param keep weight of the outlier in its replacement, 0 to 1
	 * @return the filtered values; arrays not longer than the window are returned as a copy
	 */
	public static double[] filter(double[] data, double threshold, int window, double keep) {
		double[] ret = data.clone();
		// With no more values than the window there is no room to shift the neighbours, so the
		// copy is returned unchanged.
		if (data.length <= window) return ret;
		double mean = Statistics.mean(data);
		// Mean and deviation include the outliers themselves.
		double limit = threshold * Statistics.stdDev(data);
		for (int i = 0; i < data.length; i++) {
			if (Math.abs(data[i] - mean) <= limit) continue;
			// Length 10, window 5: i = 0 gives start 0, and i = 9 gives min(7, 5) = 5, i.e. values
			// 5..9. window must be at least 2, or the mean below divides by zero.
			int start = Math.min(Math.max(0, i - window / 2), data.length - window);
			double sum = 0;
			for (int j = start; j < start + window; j++) {
				if (j != i) sum += data[j];
			}
			// Neighbours are read from data, not ret, so an earlier replacement does not affect
			// later ones.
			ret[i] = keep * data[i] + (1 - keep) * sum / (window - 1);
		}
		return ret;
	}

	/**
	 * Centred moving average over n values; at the ends only the values inside the array are
	 * averaged.
	 */
	public static double[] movingAverage(double[] data, int n) {
		double[] ret = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			// n = 5, i = 0 gives from 0 to 3, so three values are averaged. For even n the window
			// holds one more value before i than after.
			int from = Math.max(0, i - n / 2), to = Math.min(data.length, i - n / 2 + n);
			double sum = 0;
			for (int j = from; j < to; j++) sum += data[j];
			ret[i] = sum / (to - from);
		}
		return ret;
	}
}
