package de.dalrero.mathdsp.device;

/**
 * Fixed PLL synthesizer addressed with the header byte 0x36.
 *
 */
public class LegacySynthesizer extends FixedPllSynthesizer {

    public LegacySynthesizer() {
        super();
        // Replaces the default header of 0x01 after super() has run, so every packet this instance
        // builds starts and ends with 0x36.
        header = 0x36;
    }
}
