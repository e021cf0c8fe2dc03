/*
 * Defines equality, hashing and text for the objects that SettingsStore copies into per-setting
 * arrays; equals answers true only for the very same reference and false for anything else that is
 * not this type.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup.csx;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class SettingsEquals {
    // each of these methods always ends in a NullPointerException
    @Override
    public final boolean equals(Object o) {
        // The identity test runs first, so comparing an instance with itself never reaches the
        // builder.
        if (this == o) {
            return true;
        }
        if (o instanceof SettingsEquals) {
            new EqualsBuilder();
            throw null;
        }
        // A null argument also ends here, since instanceof is false for null.
        return false;
    }

    @Override
    public final int hashCode() {
        new HashCodeBuilder(17, 37);
        throw null;
    }

    @Override
    public final String toString() {
        throw null;
    }
}
