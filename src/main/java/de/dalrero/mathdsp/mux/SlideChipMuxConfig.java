/*
 * A MuxConfig2 variant with nine channel names, three ranges and the single mode 2. Of these
 * names, channelRegisters handles only MEA, EXTMUX32, MAIN PORT and DISABLE; the others take its
 * warning path.
 */
package de.dalrero.mathdsp.mux;

public class SlideChipMuxConfig
        extends MuxConfig2 {
    private final String[] refValues = {"100", "10k", "1M"};

    private final String[] channelNames = {"MEA", "ECISadapter", "SLIDE CHIP ADAPTER", "SLIDE CHIP ADAPTER 1910", "ORGANO PLATE", "EXTMUX32", "EXT2", "MAIN PORT", "DISABLE"};

    private final int[] gainFactors = {2};

    @Override
    public String[] channelNames() {
        return this.channelNames;
    }

    @Override
    public String[] rangeNames() {
        return this.refValues;
    }

    @Override
    public int[] modes() {
        return this.gainFactors;
    }
}
