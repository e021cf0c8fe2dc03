/*
 * Checks the resistor value generator in two ways. First it runs main with stdout captured and the
 * static output directory pointed, through reflection, at a temporary folder, then reads the
 * written table and the printed count. Then it calls the private combineLists directly and checks
 * the order and real values of the combined impedances at 1 Hz.
 */
package de.dalrero.mathdsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.mux.Impedance.ImpedanceType;

class ResistorValueGeneratorTest {

	@Test
	void writesTheCombinationsInItsWindow(@TempDir Path dir) throws Exception {
		// the program writes to the desktop folder; the test points it at a temporary one
		Field out = ResistorValueGenerator.class.getDeclaredField("outputDirectory");
		out.setAccessible(true);
		// The path ends in a slash, and the test then expects the output file directly inside the
		// temporary folder.
		out.set(null, dir.toString() + "/");
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			ResistorValueGenerator.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		List<String> lines = Files.readAllLines(dir.resolve("resitors.txt"));
		assertEquals("R\tvalue", lines.get(0));
		// no series/parallel combination of at most three of the eight base values lies in 500..700 ohm
		assertEquals(1, lines.size());
		assertEquals("0 matching combinations found", buffer.toString().trim());
	}

	@Test
	void combinesEveryPairInSeriesThenInParallel() throws Exception {
		Method combine = ResistorValueGenerator.class.getDeclaredMethod("combineLists", Impedance[].class, Impedance[].class);
		combine.setAccessible(true);
		Impedance[] small = {new Impedance(ImpedanceType.OHMIC, 100), new Impedance(ImpedanceType.OHMIC, 24)};
		Impedance[] list = (Impedance[]) combine.invoke(null, small, new Impedance[] {new Impedance(ImpedanceType.OHMIC, 3300)});
		// The series sums come first, in pair order (100+3300=3400, 24+3300=3324). The parallel
		// values follow in the same order, e.g. 100*3300/3400 ≈ 97.06 ohm.
		double[] expected = {3400, 3324, 100 * 3300 / 3400.0, 24 * 3300 / 3324.0};
		assertEquals(expected.length, list.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], list[i].evaluate(1).getReal(), 1e-9);
		// the base values stay as they were
		assertEquals(100, small[0].evaluate(1).getReal(), 1e-9);
	}
}
