/*
 * Tests PeakAnalyzer on synthetic data: two Gaussian peaks on a sloped line go in through
 * addValues, and each test polls isFinished before reading the peaks, peak function values and
 * baseline, since the analysis finishes some time after the call. Other tests check that too few
 * points in the baseline range keep the analyzer idle and that rows without both x and y are
 * rejected.
 */
package de.dalrero.javagui.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class PeakAnalyzerTest {

	/** Two Gaussian peaks (x 60 and 140) on the line y = offset + 0.01 x. */
	private static ArrayList<double[]> twoPeaks(double offset) {
		ArrayList<double[]> values = new ArrayList<double[]>();
		for (int i = 0; i < 200; i++) {
			// At i = 60 the first Gaussian adds its full 10 and the second nearly nothing, so y is
			// about offset + 10.6; each peak, width 3, falls below 1% within about 6 points of its
			// centre.
			double y = offset + 0.01 * i + 10.0 * Math.exp(-Math.pow((i - 60) / 3.0, 2))
					+ 6.0 * Math.exp(-Math.pow((i - 140) / 3.0, 2));
			values.add(new double[] {i, y});
		}
		return values;
	}

	private static void awaitFinished(PeakAnalyzer analyzer) throws InterruptedException {
		// Waits at most 500 polls of 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !analyzer.isFinished(); i++) {
			Thread.sleep(10);
		}
		assertTrue(analyzer.isFinished());
	}

	@Test
	void findsPeaksAreasAndBaseline() throws InterruptedException {
		PeakAnalyzer analyzer = new PeakAnalyzer(1, 5, 10.0, 1.0, 0.0, 199.0);
		assertTrue(analyzer.addValues(twoPeaks(1.0)));
		awaitFinished(analyzer);

		ArrayList<double[]> peaks = analyzer.getPeaks();
		assertEquals(2, peaks.size());
		assertEquals(60.0, peaks.get(0)[0]);
		assertEquals(140.0, peaks.get(1)[0]);
		assertEquals(2, analyzer.getPeakFunctionValues().size());
		// The first peak is 10 high and the second 6, both width 3, so the first value is expected
		// to be the larger.
		assertTrue(analyzer.getPeakFunctionValues().get(0) > analyzer.getPeakFunctionValues().get(1));
		assertEquals(1.0, analyzer.getBaseline()[0], 0.2);
		assertEquals(0.01, analyzer.getBaseline()[1], 0.003);
	}

	@Test
	void aHighBaselineHidesNoPeak() throws InterruptedException {
		// the height threshold is taken over the peak scores, which the baseline does not change
		PeakAnalyzer analyzer = new PeakAnalyzer(1, 5, 10.0, 1.0, 0.0, 199.0);
		assertTrue(analyzer.addValues(twoPeaks(1000.0)));
		awaitFinished(analyzer);
		assertEquals(2, analyzer.getPeaks().size());
	}

	@Test
	void waitsForEnoughDataInTheBaselineRange() {
		// The baseline range 0 to 5 covers only the six x values 0 to 5, which the analyzer judges
		// too few, so no calculation starts.
		PeakAnalyzer analyzer = new PeakAnalyzer(1, 5, 10.0, 1.0, 0.0, 5.0);
		assertTrue(analyzer.addValues(twoPeaks(1.0)));
		assertFalse(analyzer.hasEnoughData());
		assertFalse(analyzer.isCalculating());
		assertFalse(analyzer.isFinished());
	}

	@Test
	void rejectsRowsWithoutXAndY() {
		ArrayList<double[]> values = new ArrayList<double[]>();
		// A row of length 1 has an x but no y.
		values.add(new double[] {1.0});
		assertFalse(new PeakAnalyzer(1, 5, 10.0, 1.0, 0.0, 199.0).addValues(values));
	}
}
