/*
 * Writes a two-dimensional grid of FrequencySpectrum objects as one JSON object through Jackson,
 * with three fields in a fixed order: "frequency" as a flat number array, then "real" and "imag",
 * each nested as rows, columns and phasor components. Both component passes walk the grid the same
 * way, so element [i][j][k] of "real" and of "imag" belong to the same phasor. For example, a 2×3
 * grid of spectra with 4 phasors each yields "real" and "imag" arrays shaped 2×3×4.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

import java.io.IOException;

public final class FrequencySerializer extends JsonSerializer<FrequencySpectrum[][]> {

    @Override
    public final void serialize(FrequencySpectrum[][] spectrum, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeArrayFieldStart("frequency");
        // The frequency axis comes only from the spectrum at [0][0]; the frequencies of the other
        // entries are never written.
        if(spectrum != null && spectrum.length > 0 && spectrum[0] != null && spectrum[0].length > 0) {
            double frequencies[];
            // An empty grid or an empty first row gives an empty "frequency" array as well.
            int count = (frequencies = spectrum[0][0].getFrequencies()).length;
            for(int i = 0; i < count; i++) {
                double f = frequencies[i];
                gen.writeNumber(f);
            }

        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("real");
        FrequencySpectrum rows[][];
        int rowCount = (rows = spectrum).length;
        for(int i = 0; i < rowCount; i++) {
            FrequencySpectrum row[] = rows[i];
            gen.writeStartArray();
            int columnCount = row.length;
            for(int j = 0; j < columnCount; j++) {
                FrequencySpectrum entry = row[j];
                // Each spectrum gets its own inner array, holding the real part of every phasor in
                // array order.
                gen.writeStartArray();
                Complex phasors[];
                int phasorCount = (phasors = entry.phasors).length;
                for(int k = 0; k < phasorCount; k++) {
                    gen.writeNumber(phasors[k].getReal());
                }

                gen.writeEndArray();
            }

            gen.writeEndArray();
        }

        gen.writeEndArray();
        // This second pass repeats the traversal above and only swaps getReal for getImag, so both
        // sections keep identical nesting.
        gen.writeArrayFieldStart("imag");
        FrequencySpectrum imagRows[][];
        int imagRowCount = (imagRows = spectrum).length;
        for(int i = 0; i < imagRowCount; i++) {
            FrequencySpectrum row[] = imagRows[i];
            gen.writeStartArray();
            int columnCount = row.length;
            for(int j = 0; j < columnCount; j++) {
                FrequencySpectrum entry = row[j];
                gen.writeStartArray();
                Complex phasors[];
                int phasorCount = (phasors = entry.phasors).length;
                for(int k = 0; k < phasorCount; k++) {
                    gen.writeNumber(phasors[k].getImag());
                }

                gen.writeEndArray();
            }

            gen.writeEndArray();
        }

        gen.writeEndArray();
        gen.writeEndObject();
    }


}
