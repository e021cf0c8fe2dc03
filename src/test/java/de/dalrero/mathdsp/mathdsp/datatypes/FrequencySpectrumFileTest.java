/*
 * Saves a spectrum built without a channel name to a temporary .spec file and reads it back. The
 * channel must come back as "?" and the imaginary parts must match exactly.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A spectrum of the unknown channel "?" (written as a bare "Channel:") reads back as "?". */
class FrequencySpectrumFileTest {

	@Test
	void unknownChannelReadsBack(@TempDir Path dir) {
		FrequencySpectrum spectrum = new FrequencySpectrum(new double[] {1, 2}, new double[] {-3, -4}, new double[] {10, 100});
		String file = dir.resolve("s.spec").toString();
		spectrum.save(file);
		FrequencySpectrum read = FrequencySpectrum.readSpectra(file)[0];
		assertEquals("?", read.getChannelName());
		assertArrayEquals(spectrum.getImag(), read.getImag(), 0);
	}
}
