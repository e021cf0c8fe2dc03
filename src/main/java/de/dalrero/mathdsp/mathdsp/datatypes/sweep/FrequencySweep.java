package de.dalrero.mathdsp.mathdsp.datatypes.sweep;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.csx.SettingsEquals;

public class FrequencySweep extends ChannelSetting {

    public final float startFrequency;

    public final float stopFrequency;

    public final float steps;

    public final int scale;

    private float precision;

    private float amplitude;

    private int specCount;

    private FrequencySweep(final int channelGrpStack, final SettingsEquals[] channelGroups, final float startFrequency, final float stopFrequency, final float steps, final int scale, final float precision, final float amplitude, final int specCount) {
        super(channelGrpStack, channelGroups);
        this.startFrequency = startFrequency;
        this.stopFrequency  = stopFrequency;
        this.steps          = steps;
        this.scale          = scale;
        this.precision      = precision;
        this.amplitude      = amplitude;
        this.specCount      = specCount;
    }

    /**
     * Reuses the base comparison through super.equals(o) and then adds every sweep field,
     * including the private precision, amplitude and specCount.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof FrequencySweep)) return false;
        final FrequencySweep that = (FrequencySweep) o;
        return new org.apache.a.b.a.a_2()
                .a(super.equals(o))
                .a(startFrequency, that.startFrequency)
                .a(stopFrequency,  that.stopFrequency)
                .a(steps,          that.steps)
                .a(scale,          that.scale)
                .a(precision,      that.precision)
                .a(amplitude,      that.amplitude)
                .a(specCount,      that.specCount)
                .a();
    }

    @Override
    public int hashCode() {
        // The hash folds in super.hashCode() plus each field compared in equals, keeping the two
        // methods consistent.
        return new org.apache.a.b.a.b(17, 37)
                .b(super.hashCode())
                .a(startFrequency)
                .a(stopFrequency)
                .a(steps)
                .a(scale)
                .a(precision)
                .a(amplitude)
                .a(specCount)
                .a();
    }

    /**
     * Only the channel groups change; every other field, including the private ones, is carried
     * over into the new sweep.
     */
    @Override
    public final ChannelSetting withChannelGroups(final SettingsEquals[] channelGroups) {
        return new FrequencySweep(
                this.channelGrpStack,
                channelGroups,
                this.startFrequency,
                this.stopFrequency,
                this.steps,
                this.scale,
                this.precision,
                this.amplitude,
                this.specCount);
    }

}
