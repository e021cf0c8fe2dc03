/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the device under test that the simulated instrument measures.
 */
package de.dalrero.simulator;

/**
 * Impedance of a circuit of resistors, capacitors and inductors, written as text:
 * <code>R100+(R1k|C100n)</code> is 100 Ohm in series with 1 kOhm parallel to 100 nF.
 * '+' joins in series, '|' in parallel (binds closer than '+'), brackets group. Values take the
 * suffixes p, n, u, m, k, M, G.
 */
public final class ImpedanceModel {

	private final String text;
	private String source;
	private int pos;
	private double omega;

	public ImpedanceModel(String text) {
		this.text = text.replace(" ", "");
		// Parses once at zero frequency so that a wrong text fails here and not while streaming.
		impedance(0);
	}

	/**
	 * @return {re, im} of the impedance in Ohm at the frequency in Hz
	 */
	public synchronized double[] impedance(double frequency) {
		source = text;
		pos = 0;
		omega = 2 * Math.PI * frequency;
		double[] z = series();
		if (pos != source.length()) {
			throw new IllegalArgumentException("unexpected '" + source.charAt(pos) + "' in model " + text);
		}
		return z;
	}

	private double[] series() {
		double[] z = parallel();
		while (pos < source.length() && source.charAt(pos) == '+') {
			pos++;
			double[] b = parallel();
			z = new double[]{z[0] + b[0], z[1] + b[1]};
		}
		return z;
	}

	private double[] parallel() {
		double[] z = element();
		while (pos < source.length() && source.charAt(pos) == '|') {
			pos++;
			double[] b = element();
			// z*b / (z+b)
			double[] num = {z[0] * b[0] - z[1] * b[1], z[0] * b[1] + z[1] * b[0]};
			double[] den = {z[0] + b[0], z[1] + b[1]};
			double d = den[0] * den[0] + den[1] * den[1];
			if (d == 0) {
				z = new double[]{0, 0};
			} else if (Double.isInfinite(z[0]) || Double.isInfinite(z[1])) {
				z = b;
			} else if (Double.isInfinite(b[0]) || Double.isInfinite(b[1])) {
				// an open branch (a capacitor at 0 Hz) leaves the other one
			} else {
				z = new double[]{(num[0] * den[0] + num[1] * den[1]) / d, (num[1] * den[0] - num[0] * den[1]) / d};
			}
		}
		return z;
	}

	private double[] element() {
		if (pos >= source.length()) {
			throw new IllegalArgumentException("model " + text + " ends too early");
		}
		char c = source.charAt(pos++);
		if (c == '(') {
			double[] z = series();
			if (pos >= source.length() || source.charAt(pos++) != ')') {
				throw new IllegalArgumentException("missing ')' in model " + text);
			}
			return z;
		}
		double value = value();
		switch (Character.toUpperCase(c)) {
			case 'R':
				return new double[]{value, 0};
			case 'C':
				return new double[]{0, omega == 0 ? Double.NEGATIVE_INFINITY : -1 / (omega * value)};
			case 'L':
				return new double[]{0, omega * value};
			default:
				throw new IllegalArgumentException("unknown element '" + c + "' in model " + text);
		}
	}

	private double value() {
		int start = pos;
		while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.'
				|| source.charAt(pos) == 'e' || source.charAt(pos) == 'E'
				|| ((source.charAt(pos) == '-') && pos > start))) {
			pos++;
		}
		double value = Double.parseDouble(source.substring(start, pos));
		if (pos < source.length()) {
			int k = "pnumkMG".indexOf(source.charAt(pos));
			if (k >= 0) {
				value *= new double[]{1e-12, 1e-9, 1e-6, 1e-3, 1e3, 1e6, 1e9}[k];
				pos++;
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return text;
	}
}
