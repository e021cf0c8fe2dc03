/*
 * Runs the sine demo's main with stdout captured, takes the average and maximum error from its
 * "AVG Error: a (max:b)" line, and checks that both lie within small bounds.
 */
package de.dalrero.mathdsp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SineTestTest {

	@Test
	void seriesSineMatchesMathSin() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			SineTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Matcher m = Pattern.compile("AVG Error: (\\S+)\\s+\\(max:(\\S+)\\)").matcher(buffer.toString());
		// The captured output is the failure message, so a missing line shows what was printed
		// instead.
		assertTrue(m.find(), buffer.toString());
		double avg = Double.parseDouble(m.group(1)), max = Double.parseDouble(m.group(2));
		// the series is cut at |term| < 1e-8 and pi is taken with 8 digits
		assertTrue(avg > 0 && avg < 1e-6, "mean error " + avg);
		assertTrue(max >= avg && max < 1e-5, "max error " + max);
	}
}
