/*
 * Builds a conductance peak with known f0, s1 and s2 and saves it as a spectrum file. It reads the
 * file back and passes it to the private static ConductanceFitting.fitSpectra through reflection.
 * It then parses the tab-separated row that the fit appends to a TextArea and expects all three
 * parameters back within 1e-4.
 */
package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/** Runs under xvfb-run (JavaFX controls). */
class ConductanceFittingTest {

	@Test
	void fitFindsTheResonanceOfAGeneratedSpectrum(@TempDir Path dir) throws Exception {
		// conductance G(f) = s1/(pi*(s2^2+(f-f0)^2)) with f0 between two grid points
		double s1 = 1.2, s2 = 1.1, f0 = 10.33;
		// With 181 points at a 0.1 step, the grid covers 1.0 to 19.0, so f0 = 10.33 lies between
		// the grid points 10.3 and 10.4.
		int n = 181;
		double[] f = new double[n];
		Complex[] z = new Complex[n];
		for (int i = 0; i < n; i++) {
			f[i] = 1.0 + 0.1 * i;
			double g = s1 / (Math.PI * (s2 * s2 + (f[i] - f0) * (f[i] - f0)));
			// Each point is stored as the reciprocal of the admittance G + 0.05j, so taking the
			// reciprocal of z again gives G as the real part.
			z[i] = new Complex(g, 0.05).reciprocal();
		}
		File file = dir.resolve("peak.spec").toFile();
		new FrequencySpectrum(z, f).save(file.getPath());
		try {
			// JavaFX controls need the toolkit. A second startup in the same JVM throws
			// IllegalStateException, which is ignored.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		TextArea result = new TextArea("Number\tFile Name\tf0(Hz)\ts1\ts2");
		// The lookup needs the exact parameter list. Any change to fitSpectra's signature makes it
		// throw NoSuchMethodException.
		Method fit = ConductanceFitting.class.getDeclaredMethod("fitSpectra", String.class, boolean.class, boolean.class,
				boolean.class, FrequencySpectrum.class, int.class, File.class, double.class, double.class, TextArea.class, Label.class);
		fit.setAccessible(true);
		// as the window runs it: the spectrum read from the file, the default start values s1 = s2 = 1
		FrequencySpectrum spec = FrequencySpectrum.readSpectra(file.getAbsolutePath())[0];
		// The receiver is null because fitSpectra is static. Its arguments are index 0 and start
		// values s1 = s2 = 1.0.
		fit.invoke(null, file.getPath(), false, false, false, spec, 0, file, 1.0, 1.0, result, new Label());
		String[] row = result.getText().split("\n")[1].split("\t");
		assertEquals("peak.spec", row[1]);
		assertEquals(f0, Double.parseDouble(row[2]), 1e-4);
		assertEquals(s1, Double.parseDouble(row[3]), 1e-4);
		assertEquals(s2, Double.parseDouble(row[4]), 1e-4);
	}
}
