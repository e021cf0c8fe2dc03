package de.dalrero.mathdsp.mathdsp.datatypes.sweep;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.csx.SettingsEquals;

/**
 * Measurement setting for a stack of channel groups. Provides value semantics
 * via {@link #equals(Object)} and {@link #hashCode()}.
 *
 * @param <T> the concrete sweep type, used to return the same type when the
 *            channel groups list is replaced.
 */
public abstract class ChannelSetting<T extends ChannelSetting<T>> {

    public final int channelGrpStack;
    public final SettingsEquals[] channelGroups;

    public ChannelSetting(final int channelGrpStack, final SettingsEquals[] channelGroups) {
        this.channelGrpStack = channelGrpStack;
        this.channelGroups = channelGroups;
    }

    /**
     * Return a copy of this sweep with a different {@link #channelGroups} list.
     */
    public abstract T withChannelGroups(SettingsEquals[] channelGroups);

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelSetting)) return false;
        final ChannelSetting<?> that = (ChannelSetting<?>) o;
        // Equality needs the same channelGrpStack and channelGroups arrays equal element by
        // element; subclasses of either side can match here, so subclasses add their own fields on
        // top.
        return new EqualsBuilder()
                .append(channelGrpStack, that.channelGrpStack)
                .append(channelGroups, that.channelGroups)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal settings give equal hash
        // codes.
        return new HashCodeBuilder(17, 37)
                .append(channelGrpStack)
                .append(channelGroups)
                .toHashCode();
    }
}
