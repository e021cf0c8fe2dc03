package de.dalrero.mathdsp.device;

/**
 * Synthesizer with a maximum amplitude of 1000.
 *
 */
public class HighRangeSynthesizer extends DdsSynthesizer {

    public HighRangeSynthesizer() {
        super();
        // Set after super() so it replaces the default of 100 before any packet is built.
        maxAmplitude = 1000;
    }
}
