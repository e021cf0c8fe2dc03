package de.dalrero.mathdsp.hardware.tester;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

import org.junit.jupiter.api.Test;

/**
 * The linear polarisation resistance of the PGStat sweep (LprSweepThread): the last sample of each
 * potential step, fitted current over voltage, gives R = 1 / slope.
 */
class RegressionAnalyzerTest {

	@Test
	void stepEndsOfAResistorGiveItsResistance() {
		// five steps of three samples, 1 kOhm with a 2 uA offset; only the last sample of each
		// step may enter the fit, the first two carry a transient
		double[][] rows = new double[15][];
		for (int step = 1; step <= 5; step++) {
			// The step voltages run -0.01, 0, 0.01, 0.02 and 0.03 V. The step ends rise 1 uA per
			// 10 mV, so R = 1000 Ohm; the constant 2 uA offset leaves the slope unchanged.
			double v = -0.02 + 0.01 * step;
			for (int k = 0; k < 3; k++) {
				// The first two samples of each step get an extra 50 uA. If they entered the fit,
				// the result would land far from 1000 Ohm.
				double i = v / 1000.0 + 2e-6 + (k < 2 ? 5e-5 : 0.0);
				// The columns are time (0.1 s per sample), step number, voltage and current.
				rows[(step - 1) * 3 + k] = new double[] {0.1 * ((step - 1) * 3 + k), step, v, i};
			}
		}
		double[][] result = RegressionAnalyzer.computeRegression(new Matrix(rows), false, false, 0);
		assertEquals(1000.0, result[0][0], 1e-6);
		assertEquals(1.0, result[1][0], 1e-9);
	}

	@Test
	void lastStepEntersTheFit() {
		// two steps of two samples, 1 kOhm: the end of the last step is one of the two points
		double[][] rows = new double[4][];
		for (int k = 0; k < 4; k++) {
			int step = 1 + k / 2;
			rows[k] = new double[] {0.1 * k, step, 0.01 * step, 0.01 * step / 1000.0};
		}
		double[][] result = RegressionAnalyzer.computeRegression(new Matrix(rows), false, false, 0);
		// result[3] holds the voltages that entered the fit: 0.01 V (step 1 ends at sample 1) and
		// 0.02 V (the last step ends at the last sample).
		assertArrayEquals(new double[] {0.01, 0.02}, result[3], 1e-12);
		assertEquals(1000.0, result[0][0], 1e-6);
	}
}
