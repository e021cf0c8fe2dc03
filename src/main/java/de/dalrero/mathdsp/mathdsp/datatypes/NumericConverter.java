/*
 * Converts Number and char values to primitive, boxed and big numeric types. The tracing flag and
 * counter are static, so one startTrace/endTrace pair covers every conversion made in between by
 * any caller; each traced method hands its input and result to trace, which compares them exactly
 * and counts a mismatch.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Conversions between the numeric types that MathUtil holds.
 * <p>
 * Between {@link #startTrace()} and {@link #endTrace()} the conversions that change a value
 * (rounding, truncation, overflow) are counted, and endTrace reports their number.
 * </p>
 */
public class NumericConverter {

	/**
	 * Shared by all callers; conversions made while this is false are not counted.
	 */
	private static boolean tracing = false;
	private static int changedValues = 0;

	public static void startTrace() {
		tracing = true;
		changedValues = 0;
	}

	public static void endTrace() {
		if (tracing && changedValues > 0) {
			System.out.println("NumericConverter: " + changedValues + " value(s) changed by the conversion");
		}
		tracing = false;
		changedValues = 0;
	}

	private static <T extends Number> T trace(Number in, T out) {
		if (tracing && !sameValue(in, out)) changedValues++;
		return out;
	}

	private static boolean sameValue(Number a, Number b) {
		// NaN and infinities have no BigDecimal form, so they are compared with Double.compare,
		// which treats NaN as equal to NaN.
		if (!Double.isFinite(a.doubleValue()) || !Double.isFinite(b.doubleValue())) {
			return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
		}
		// compareTo ignores scale, so 2.0 and 2 count as the same value.
		return exact(a).compareTo(exact(b)) == 0;
	}

	private static BigDecimal exact(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		// new BigDecimal(double) keeps the exact binary value, so Double 0.1 converted to float
		// differs and is counted.
		if (n instanceof Double || n instanceof Float) return new BigDecimal(n.doubleValue());
		return BigDecimal.valueOf(n.longValue());
	}

	public static double toDouble(Number n) {
		return toDoubleObject(n);
	}

	public static double toDouble(char c) {
		return c;
	}

	public static Double toDoubleObject(Number n) {
		return trace(n, n.doubleValue());
	}

	public static Double toDoubleObject(char c) {
		return (double) c;
	}

	public static float toFloat(Number n) {
		return trace(n, n.floatValue());
	}

	public static float toFloat(char c) {
		return c;
	}

	public static long toLong(Number n) {
		return trace(n, n.longValue());
	}

	public static long toLong(char c) {
		return c;
	}

	public static int toInt(Number n) {
		// Example: Long 3000000000 wraps to -1294967296 and is counted.
		return trace(n, n.intValue());
	}

	public static short toShort(Number n) {
		return trace(n, n.shortValue());
	}

	public static short toShort(char c) {
		return trace((int) c, (short) c);
	}

	public static byte toByte(Number n) {
		return trace(n, n.byteValue());
	}

	public static byte toByte(char c) {
		// Compares the char's code with the byte: char 300 becomes 44 and is counted.
		return trace((int) c, (byte) c);
	}

	public static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		// Goes through toString, so Double 0.1 gives exactly 0.1 and nothing is traced; a NaN or
		// infinite Double makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(n.toString());
	}

	public static BigDecimal toBigDecimal(char c) {
		return BigDecimal.valueOf(c);
	}

	public static BigInteger toBigInteger(Number n) {
		if (n instanceof BigInteger) return (BigInteger) n;
		BigDecimal d = toBigDecimal(n);
		// Truncates toward zero (2.7 gives 2, counted); the comparison is against the decimal from
		// toBigDecimal, not the original Number.
		return trace(d, d.toBigInteger());
	}

	public static BigInteger toBigInteger(char c) {
		return BigInteger.valueOf(c);
	}

	/**
	 * @return the phasor (magnitude, phase in degrees) of a complex value
	 */
	public static Phasor toPhasor(Complex c) {
		return new Phasor(c.getAbs(), c.getPhase());
	}
}
