/*
 * Checks Complex arithmetic, polar construction, the Phasor round trip, parsing of toString output
 * and the capacitance read from an impedance.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComplexTest {

	private static final double EPS = 1e-12;

	@Test
	void arithmetic() {
		Complex a = new Complex(3, 4);
		Complex b = new Complex(1, -2);
		// (3+4j)(1-2j) = 3-6j+4j+8 = 11-2j, and dividing by 1-2j gives back 3+4j.
		Complex p = a.multiply(b);
		assertEquals(11, p.getReal(), EPS);
		assertEquals(-2, p.getImag(), EPS);
		Complex q = p.divide(b);
		assertEquals(3, q.getReal(), EPS);
		assertEquals(4, q.getImag(), EPS);
		// (3+4j)-(1-2j) = 2+6j, and adding the real 1.0 gives 3+6j.
		Complex d = a.subtract(b).add(1.0);
		assertEquals(3, d.getReal(), EPS);
		assertEquals(6, d.getImag(), EPS);
		Complex r = a.reciprocal().multiply(a);
		assertEquals(1, r.getReal(), EPS);
		assertEquals(0, r.getImag(), EPS);
		assertEquals(-4, a.conjugate().getImag(), EPS);
		Complex s = new Complex(0, 1).pow(2);
		assertEquals(-1, s.getReal(), EPS);
		assertEquals(0, s.getImag(), EPS);
	}

	@Test
	void polarForm() {
		Complex a = new Complex(3, 4);
		assertEquals(5, a.getAbs(), EPS);
		assertEquals(Math.toDegrees(Math.atan2(4, 3)), a.getPhase(), EPS);
		assertEquals(Math.atan2(4, 3), a.phase(), EPS);
		// With the byte argument the values are taken as magnitude 2 at -90 degrees, which gives
		// 0-2j.
		Complex p = new Complex(2, -90, (byte) 0);
		assertEquals(0, p.getReal(), EPS);
		assertEquals(-2, p.getImag(), EPS);
		// a phasor converts with its phase in degrees and back
		Complex c = new Phasor(2, 135).toComplex();
		assertEquals(-Math.sqrt(2), c.getReal(), EPS);
		assertEquals(Math.sqrt(2), c.getImag(), EPS);
		Complex back = NumericConverter.toPhasor(c).toComplex();
		assertEquals(c.getReal(), back.getReal(), EPS);
		assertEquals(c.getImag(), back.getImag(), EPS);
	}

	@Test
	void parseReadsToString() {
		Complex a = new Complex(-1.5e-3, -2.25);
		Complex b = Complex.parse(a.toString());
		assertEquals(a.getReal(), b.getReal(), 0);
		assertEquals(a.getImag(), b.getImag(), 0);
		assertEquals(2, Complex.parse("2").getReal(), 0);
		// A bare j counts as 1, so "3-j" has an imaginary part of -1.
		assertEquals(-1, Complex.parse("3-j").getImag(), 0);
	}

	@Test
	void capacitanceOfCapacitor() {
		// Z = 1/(j*2*pi*f*C) for C = 1 uF at 1 kHz
		double f = 1000, cap = 1e-6;
		Complex z = new Complex(0, -1 / (2 * Math.PI * f * cap));
		// The reactance is -1/(2π·1000·1e-6) ≈ -159.15 ohm, and the test expects 1 µF back with no
		// imaginary part.
		assertEquals(cap, z.capacitanceReal(f), 1e-18);
		assertEquals(0, z.capacitanceImag(f), 1e-18);
	}
}
