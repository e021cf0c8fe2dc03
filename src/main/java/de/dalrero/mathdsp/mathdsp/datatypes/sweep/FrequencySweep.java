/*
 * Holds a frequency sweep's start and stop frequency, steps, scale, precision, amplitude and spec
 * count, next to the channel group stack and groups kept by ChannelSetting. Equality and hashing
 * cover all of these fields, including the base ones. withChannelGroups derives a copy that
 * differs only in its channel groups.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.sweep;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.csx.SettingsEquals;

public class FrequencySweep extends ChannelSetting {

    public final float startFrequency;

    public final float stopFrequency;

    public final float steps;

    public final int scale;

    private float precision;

    private float amplitude;

    private int specCount;

    /**
     * Private, so within this class new instances come from withChannelGroups; the channel group
     * array is stored as passed, not copied.
     */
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

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the other object to be a FrequencySweep, then combines the base comparison of
        // stack and groups (arrays compared element by element) with every sweep field; floats are
        // compared by bit pattern, so NaN equals NaN but 0.0 and -0.0 differ.
        if (!(o instanceof FrequencySweep)) return false;
        final FrequencySweep that = (FrequencySweep) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(startFrequency, that.startFrequency)
                .append(stopFrequency,  that.stopFrequency)
                .append(steps,          that.steps)
                .append(scale,          that.scale)
                .append(precision,      that.precision)
                .append(amplitude,      that.amplitude)
                .append(specCount,      that.specCount)
                .isEquals();
    }

    /**
     * Hashes the same fields as equals, seeded with the base hash, so equal sweeps get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(startFrequency)
                .append(stopFrequency)
                .append(steps)
                .append(scale)
                .append(precision)
                .append(amplitude)
                .append(specCount)
                .toHashCode();
    }

    /**
     * Copies every field except the groups, which are replaced by the given array.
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
