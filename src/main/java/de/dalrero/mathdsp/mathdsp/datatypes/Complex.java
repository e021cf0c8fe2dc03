package de.dalrero.mathdsp.mathdsp.datatypes;

import java.io.Serializable;

/**
 * A complex number given by its real and imaginary part.
 * <p>
 * The arithmetic methods return a new Complex and leave this one unchanged; only the setters
 * change the value. Phases are in degrees ({@link #getPhase()}) or in radians ({@link #phase()}).
 * </p>
 */
public class Complex implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private double real;
	private double imag;

	/**
	 * constructor for 0+0i
	 */
	public Complex() {
		this(0, 0);
	}

	/**
	 * constructor for a real number
	 */
	public Complex(double real) {
		this(real, 0);
	}

	/**
	 * constructor from real and imaginary part
	 */
	public Complex(double real, double imag) {
		this.real = real;
		this.imag = imag;
	}

	/**
	 * constructor from polar form; the byte argument only selects this form.
	 * @param magnitude absolute value
	 * @param phaseDegrees phase in degrees
	 */
	public Complex(double magnitude, double phaseDegrees, byte polar) {
		double phi = Math.toRadians(phaseDegrees);
		this.real = magnitude * Math.cos(phi);
		this.imag = magnitude * Math.sin(phi);
	}

	public final double getReal() {
		return real;
	}

	public final double getImag() {
		return imag;
	}

	public final void setReal(double real) {
		this.real = real;
	}

	public final void setImag(double imag) {
		this.imag = imag;
	}

	/**
	 * sets real and imaginary part
	 */
	public final void set(double real, double imag) {
		this.real = real;
		this.imag = imag;
	}

	/**
	 * @return the absolute value (magnitude)
	 */
	public final double getAbs() {
		// hypot avoids the overflow and underflow that squaring the parts could cause.
		return Math.hypot(real, imag);
	}

	/**
	 * @return the squared absolute value
	 */
	public final double absSquared() {
		// Can overflow to infinity for parts where getAbs still gives a finite value.
		return real * real + imag * imag;
	}

	/**
	 * @return the phase in degrees (-180..180)
	 */
	public final double getPhase() {
		return Math.toDegrees(phase());
	}

	/**
	 * @return the phase in radians (-pi..pi)
	 */
	public final double phase() {
		return Math.atan2(imag, real);
	}

	public final Complex add(Complex c) {
		return new Complex(real + c.real, imag + c.imag);
	}

	/**
	 * @return this plus a real number
	 */
	public final Complex add(double d) {
		return new Complex(real + d, imag);
	}

	public final Complex subtract(Complex c) {
		return new Complex(real - c.real, imag - c.imag);
	}

	/**
	 * @return this minus a real number
	 */
	public final Complex subtract(double d) {
		return new Complex(real - d, imag);
	}

	public final Complex multiply(Complex c) {
		return new Complex(real * c.real - imag * c.imag, real * c.imag + imag * c.real);
	}

	/**
	 * @return this times a real number
	 */
	public final Complex scale(double d) {
		return new Complex(real * d, imag * d);
	}

	public final Complex divide(Complex c) {
		// Multiplies by the conjugate, e.g. (1+2i)/(3+4i) = (11+2i)/25; a zero divisor gives
		// infinite or NaN parts.
		double den = c.real * c.real + c.imag * c.imag;
		return new Complex((real * c.real + imag * c.imag) / den, (imag * c.real - real * c.imag) / den);
	}

	/**
	 * @return this divided by a real number
	 */
	public final Complex divide(double d) {
		return new Complex(real / d, imag / d);
	}

	public final Complex conjugate() {
		return new Complex(real, -imag);
	}

	/**
	 * @return 1/this
	 */
	public final Complex reciprocal() {
		double den = real * real + imag * imag;
		return new Complex(real / den, -imag / den);
	}

	public final Complex negate() {
		return new Complex(-real, -imag);
	}

	/**
	 * @return this to the power of p (principal value)
	 */
	public final Complex pow(double p) {
		// A zero base is handled separately: p of 0 gives 1, and any other p gives 0.
		if (real == 0 && imag == 0) return new Complex(p == 0 ? 1 : 0, 0);
		double r = Math.pow(getAbs(), p);
		// Uses the principal phase from atan2, e.g. (-1)^0.5 gives i up to rounding.
		double phi = phase() * p;
		return new Complex(r * Math.cos(phi), r * Math.sin(phi));
	}

	public final Complex copy() {
		return new Complex(real, imag);
	}

	@Override
	public Complex clone() {
		// Built by copy() instead of super.clone(), so no CloneNotSupportedException can occur.
		return copy();
	}

	/**
	 * @return true when real and imaginary parts are equal
	 */
	public final boolean equalTo(Complex c) {
		// Exact comparison: 0.0 equals -0.0, and a NaN part is never equal.
		return c != null && real == c.real && imag == c.imag;
	}

	/**
	 * Real part of the complex capacitance C = 1/(j*omega*Z) of this impedance.
	 * @param frequency in Hz
	 */
	public final double capacitanceReal(double frequency) {
		// For Z = R+jX, 1/(j omega Z) = (-X - jR)/(omega |Z|^2); zero frequency or zero impedance
		// gives infinity or NaN.
		return -imag / (2 * Math.PI * frequency * absSquared());
	}

	/**
	 * Imaginary part of the complex capacitance C = 1/(j*omega*Z) of this impedance.
	 * @param frequency in Hz
	 */
	public final double capacitanceImag(double frequency) {
		return -real / (2 * Math.PI * frequency * absSquared());
	}

	/**
	 * @return the real parts of the array
	 */
	public static double[] realParts(Complex[] c) {
		double[] ret = new double[c.length];
		for (int i = 0; i < c.length; i++) ret[i] = c[i].real;
		return ret;
	}

	/**
	 * @return the imaginary parts of the array
	 */
	public static double[] imagParts(Complex[] c) {
		double[] ret = new double[c.length];
		for (int i = 0; i < c.length; i++) ret[i] = c[i].imag;
		return ret;
	}

	/**
	 * @return the absolute values of the array
	 */
	public static double[] magnitudes(Complex[] c) {
		double[] ret = new double[c.length];
		for (int i = 0; i < c.length; i++) ret[i] = c[i].getAbs();
		return ret;
	}

	/**
	 * Relative error of the magnitude of re+j*im when re and im have the standard deviations
	 * sdReal and sdImag (first-order error propagation).
	 */
	public static double relativeAbsError(double re, double im, double sdReal, double sdImag) {
		double abs2 = re * re + im * im;
		// From d|z|/d re = re/|z| and d|z|/d im = im/|z|; dividing once more by |z| makes the
		// error relative, hence the division by abs2.
		return Math.sqrt(re * re * sdReal * sdReal + im * im * sdImag * sdImag) / abs2;
	}

	/**
	 * Error of the phase (radians) of re+j*im when re and im have the standard deviations
	 * sdReal and sdImag (first-order error propagation).
	 */
	public static double phaseError(double re, double im, double sdReal, double sdImag) {
		double abs2 = re * re + im * im;
		// From d phi/d re = -im/|z|^2 and d phi/d im = re/|z|^2.
		return Math.sqrt(im * im * sdReal * sdReal + re * re * sdImag * sdImag) / abs2;
	}

	/**
	 * Parses the form written by {@link #toString()}, e.g. "1.5-2.0i"; 'j' may stand for 'i',
	 * and a lone real or imaginary number is accepted.
	 */
	public static Complex parse(String str) {
		// Spaces are dropped and j becomes i, e.g. "3 + 4j" turns into "3+4i".
		String s = str.trim().replace(" ", "").replace('j', 'i');
		if (!s.endsWith("i")) return new Complex(Double.parseDouble(s));
		s = s.substring(0, s.length() - 1);
		// the sign that separates the parts is the last one not following an exponent 'e'
		int split = -1;
		for (int k = s.length() - 1; k > 0; k--) {
			char ch = s.charAt(k);
			// The loop stops before index 0, so a leading sign never splits: "-2.5i" is pure
			// imaginary, while "1e-3+2i" splits at the '+'.
			if ((ch == '+' || ch == '-') && Character.toLowerCase(s.charAt(k - 1)) != 'e') {
				split = k;
				break;
			}
		}
		String re = split < 0 ? "0" : s.substring(0, split);
		String im = split < 0 ? s : s.substring(split);
		// A bare sign or nothing before the i means magnitude 1, e.g. "2-i" gives -1 and "i" gives
		// 1.
		if (im.isEmpty() || im.equals("+") || im.equals("-")) im = im + "1";
		return new Complex(Double.parseDouble(re), Double.parseDouble(im));
	}

	@Override
	public String toString() {
		// 1/imag < 0 singles out -0.0, so its minus sign is written and survives parse().
		return real + (imag < 0 || (imag == 0 && 1 / imag < 0) ? "-" : "+") + Math.abs(imag) + "i";
	}
}
