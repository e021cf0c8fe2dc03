package de.dalrero.mathdsp.mathdsp;

/**
 * Probability distributions and correlation of sampled values.
 * <p>
 * As a MathUtil it holds an independent copy of a MathUtil's data (see {@link MathUtil#copy()}).
 * </p>
 */
public class Distributions extends MathUtil {

	protected Distributions() {
		super();
	}

	/**
	 * @return the probability that a Student-t distributed value with the given degrees of
	 *         freedom lies between tLow and tHigh
	 */
	public static double studentTProbability(double tLow, double tHigh, int degreesOfFreedom) {
		// The order of the bounds matters: tLow above tHigh gives a negative result.
		return studentTCdf(tHigh, degreesOfFreedom) - studentTCdf(tLow, degreesOfFreedom);
	}

	private static double studentTCdf(double t, int nu) {
		// Infinite bounds give exactly 0 or 1 without going through the beta function.
		if (Double.isInfinite(t)) return t > 0 ? 1 : 0;
		// I_x(nu/2, 1/2) with x = nu/(nu+t^2) is the two-sided tail mass, and half of it is one
		// tail; e.g. t = 0 gives x = 1, tail 0.5 and a CDF of 0.5.
		double tail = 0.5 * regularizedBeta(nu / (nu + t * t), nu / 2.0, 0.5);
		return t > 0 ? 1 - tail : tail;
	}

	/**
	 * Regularized incomplete beta function I_x(a,b), by its continued fraction.
	 */
	private static double regularizedBeta(double x, double a, double b) {
		if (x <= 0) return 0;
		if (x >= 1) return 1;
		// Above (a+1)/(a+b+2) the symmetry I_x(a,b) = 1 - I_(1-x)(b,a) is used; the swapped call
		// always falls below its own threshold, so it never recurses again.
		if (x > (a + 1) / (a + b + 2)) return 1 - regularizedBeta(1 - x, b, a);
		double lnFront = logGamma(a + b) - logGamma(a) - logGamma(b) + a * Math.log(x) + b * Math.log(1 - x);
		// modified Lentz evaluation of the continued fraction
		double tiny = 1e-300;
		double c = 1, d = 1 - (a + b) * x / (a + 1);
		if (Math.abs(d) < tiny) d = tiny;
		d = 1 / d;
		double f = d;
		// At most 300 iterations; if the tolerance is not reached, the partial result is returned.
		for (int m = 1; m <= 300; m++) {
			double num = m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m));
			d = 1 + num * d;
			if (Math.abs(d) < tiny) d = tiny;
			c = 1 + num / c;
			if (Math.abs(c) < tiny) c = tiny;
			d = 1 / d;
			f *= d * c;
			num = -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1));
			d = 1 + num * d;
			if (Math.abs(d) < tiny) d = tiny;
			c = 1 + num / c;
			if (Math.abs(c) < tiny) c = tiny;
			d = 1 / d;
			double delta = d * c;
			f *= delta;
			// Stops once the last factor changes f by less than 1e-15 relative.
			if (Math.abs(delta - 1) < 1e-15) break;
		}
		// The front factor x^a (1-x)^b / B(a,b) is applied here, computed in logs in lnFront to
		// avoid overflow.
		return Math.exp(lnFront) * f / a;
	}

	/**
	 * ln(Gamma(x)) for x > 0 (Lanczos approximation, g=7).
	 */
	private static double logGamma(double x) {
		double[] c = {0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
				-176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
				1.5056327351493116e-7};
		// For x below 0.5 the reflection formula Gamma(x) Gamma(1-x) = pi/sin(pi x) is used, since
		// the series is evaluated for arguments of at least 0.5.
		if (x < 0.5) return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
		x -= 1;
		double sum = c[0];
		for (int i = 1; i < c.length; i++) sum += c[i] / (x + i);
		double t = x + 7.5;
		return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(sum);
	}

	/**
	 * Weighted Pearson correlation coefficient of x and y; each point is weighted with
	 * 1/sd^2 (as in LinearFit).
	 */
	public static double correlationCoefficient(double[] x, double[] y, double[] sd) {
		// A zero sd makes its weight infinite and the result NaN.
		double sw = 0, sx = 0, sy = 0;
		for (int i = 0; i < x.length; i++) {
			double w = 1 / (sd[i] * sd[i]);
			sw += w;
			sx += w * x[i];
			sy += w * y[i];
		}
		double mx = sx / sw, my = sy / sw;
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < x.length; i++) {
			double w = 1 / (sd[i] * sd[i]);
			sxy += w * (x[i] - mx) * (y[i] - my);
			sxx += w * (x[i] - mx) * (x[i] - mx);
			syy += w * (y[i] - my) * (y[i] - my);
		}
		// Constant x or y makes sxx or syy zero, and then sxy is zero too, so the result is 0/0 =
		// NaN.
		return sxy / Math.sqrt(sxx * syy);
	}
}
