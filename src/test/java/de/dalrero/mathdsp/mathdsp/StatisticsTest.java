/*
 * Checks the Statistics and Distributions helpers on small hand-computed inputs.
 */
package de.dalrero.mathdsp.mathdsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatisticsTest {

	@Test
	void meanStandardDeviationMedian() {
		double[] x = {2, 4, 4, 4, 5, 5, 7, 9};
		assertEquals(5, Statistics.mean(x), 1e-12);
		// sample standard deviation (n-1)
		assertEquals(Math.sqrt(32.0 / 7), Statistics.stdDev(x), 1e-12);
		assertEquals(4.5, Statistics.median(x), 0);
		assertEquals(3, Statistics.median(new double[] {5, 1, 3}), 0);
		// Axis 0 averages each column, {1,3} to 2 and {4,6} to 5, while axis 1 averages each row.
		assertArrayEquals(new double[] {2, 5}, Statistics.mean(new double[][] {{1, 4}, {3, 6}}, 0), 1e-12);
		assertArrayEquals(new double[] {2.5, 4.5}, Statistics.mean(new double[][] {{1, 4}, {3, 6}}, 1), 1e-12);
	}

	@Test
	void unwrapRemovesJumpsOf360Degrees() {
		// The jump from 170 to -170 shifts the following values by 360, so -160 becomes 200. The
		// jump from -160 to 170 then cancels that shift, and the last -170 becomes 190 again.
		assertArrayEquals(new double[] {170, 190, 200, 170, 190},
				Statistics.unwrap(new double[] {170, -170, -160, 170, -170}), 1e-12);
	}

	@Test
	void studentTAndCorrelation() {
		// P(-2.228 < T < 2.228) = 0.95 for 10 degrees of freedom
		assertEquals(0.95, Distributions.studentTProbability(-2.228139, 2.228139, 10), 1e-6);
		assertEquals(-1, Distributions.correlationCoefficient(new double[] {1, 2, 3}, new double[] {3, 2, 1}, new double[] {1, 1, 1}), 1e-12);
	}
}
