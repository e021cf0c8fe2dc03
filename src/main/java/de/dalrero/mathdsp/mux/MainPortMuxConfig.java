/*
 * Narrows SlideChipMuxConfig to the main port or no channel, ranges 100 and 10k, and modes {1, 2};
 * MuxConfig2's channelRegisters handles all of these names.
 */
package de.dalrero.mathdsp.mux;

public final class MainPortMuxConfig
        extends SlideChipMuxConfig {
    private final String[] refValues = {"100", "10k"};

    private final String[] channelNames = {"MAIN PORT", "DISABLE"};

    private final int[] gainFactors = {1, 2};

    @Override
    public final String[] channelNames() {
        return this.channelNames;
    }

    @Override
    public final String[] rangeNames() {
        return this.refValues;
    }

    @Override
    public final int[] modes() {
        return this.gainFactors;
    }
}
