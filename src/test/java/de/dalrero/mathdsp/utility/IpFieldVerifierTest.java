/*
 * Checks IpFieldVerifier on dotted entries. It accepts four parts from 0 to 255 and rejects a part
 * above 255, three parts, an empty part, a non-digit and a negative number.
 */
package de.dalrero.mathdsp.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class IpFieldVerifierTest {

	/**
	 * Each call builds a fresh field and verifies the same field the verifier was created with.
	 */
	private static boolean accepts(String text) {
		JTextField field = new JTextField(text);
		return new IpFieldVerifier(field).verify(field);
	}

	@Test
	void acceptsFourPartsFrom0To255() {
		assertTrue(accepts("127.0.0.1"));
		assertTrue(accepts("255.255.255.0"));
	}

	@Test
	void rejectsOtherEntries() {
		assertFalse(accepts("256.0.0.1"));
		assertFalse(accepts("192.168.1"));
		assertFalse(accepts("192.168..1"));
		assertFalse(accepts("10.0.0.x"));
		assertFalse(accepts("-1.0.0.1"));
	}
}
