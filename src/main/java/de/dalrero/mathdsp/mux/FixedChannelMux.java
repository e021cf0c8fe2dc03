/*
 * A MuxConfig2 variant with no selectable channels, three reference ranges and the modes {1, 3,
 * 2}; its encodeMux returns null. It also holds a channel count, which is 2 with the no-argument
 * constructor and 1 with the int constructor, whatever value is passed.
 */
package de.dalrero.mathdsp.mux;

public final class FixedChannelMux extends MuxConfig2 {

    private final String[] refValues = {"100", "10k", "1M"};

    private final String[] channelNames = new String[0];

    private final int[] gainFactors = {1, 3, 2};


    private int channelCount = 2;

    public final int getChannelCount() {
        return this.channelCount;
    }

    @Override
    public byte[] encodeMux(String channelName, String rangeName) {
        return null;
    }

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

    public FixedChannelMux(int channel) {
        this.channelCount = 1;
    }

    public FixedChannelMux() {
    }
}
