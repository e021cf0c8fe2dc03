package de.dalrero.mathdsp.mathdsp.datatypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The statistics panel's histogram: the range between the limits is split into the bins asked for. */
class HistogramTest {

	@Test
	void binsSplitTheRange() {
		// two samples in each quarter of 0..8, one exactly at the upper limit
		Histogram histogram = new Histogram(4, 0, 8, new double[] {0, 1, 2.5, 3.5, 4, 5.9, 6, 7.5, 8});
		assertArrayEquals(new int[] {2, 2, 2, 3}, histogram.getCounts());
		assertArrayEquals(new double[] {0, 2, 4, 6}, histogram.getBinEdges());
	}
}
