package de.dalrero.mathdsp.device;

/**
 * Synthesizer whose setup consists of the power-up packet only, without any
 * PLL configuration.
 *
 */
public class FixedPllSynthesizer extends HighRangeSynthesizer {

    @Override
    public final byte[][] buildCommands(int pll) {
        byte[][] commands = new byte[][]{
            {(byte) header, 0x01, 0x1a, (byte) header}
        };
        return commands;
    }
}
