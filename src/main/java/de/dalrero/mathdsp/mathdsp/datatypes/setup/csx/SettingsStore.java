/*
 * Keeps channel settings in lists grouped by their setting class, alongside a revision number and
 * the base setup state. getSettings turns one group into a typed array through MathUtil. clone
 * goes through a private constructor that copies the base state and revision, then rebuilds every
 * group list. equals and hashCode combine the base setup, the revision and the whole map. Writing
 * to a file is not done here; saveToFile only logs a message.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup.csx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.sweep.ChannelSetting;
import de.dalrero.mathdsp.utility.MathDspUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Setup holding channel settings grouped by their setting class.
 */
public final class SettingsStore extends BaseSetup implements Cloneable {
    /**
     * Each key is the setting class whose instances fill the list stored under it.
     */
    private final HashMap<Class<? extends ChannelSetting>, List<? extends ChannelSetting>> settingsByClass;
    /**
     * The revision of the settings.
     */
    private int revision = 0;

    /**
     * Creates an empty setup.
     */
    public SettingsStore() {
        super();
        settingsByClass = new HashMap<>();
    }

    /**
     * Copy constructor used by <code>clone</code>.
     */
    private SettingsStore(SettingsStore s) {
        // Base setup state is taken from s before this class's own fields are set.
        this.copyFrom(s);
        revision = s.revision;

        this.settingsByClass = new HashMap<>();
        for (Class<? extends ChannelSetting> settingsClass : s.settingsByClass.keySet()) {
            List<? extends ChannelSetting> settingsTemplates = s.settingsByClass.get(settingsClass);
            // A key mapped to null in s is dropped, so the copy has no entry for that class.
            if (null == settingsTemplates) continue;

            ArrayList<ChannelSetting> settings = new ArrayList<>();

            for (ChannelSetting t : settingsTemplates) {
                // Null settings are skipped, so a list [a, null, b] comes back with two entries.
                if (null == t) continue;

                SettingsEquals[] channelGroups = null;
                if (null != t.channelGroups) {
                    // The array is new and the same length, but each non-null element is the same
                    // SettingsEquals object; null slots stay null.
                    channelGroups = new SettingsEquals[t.channelGroups.length];

                    for (int i = 0; i < t.channelGroups.length; i++) {
                        if (null != t.channelGroups[i]) channelGroups[i] = t.channelGroups[i];
                    }
                }
                // The stored setting comes from withChannelGroups on the original; a null array is
                // passed when t has no groups.
                ChannelSetting v = t.withChannelGroups(channelGroups);

                settings.add(v);
            }
            settingsByClass.put(settingsClass, settings);
        }
    }

    /**
     * Getter for the specific setting class.
     * @param settingClass The setting class.
     * @return An array with the settings of the given class.
     */
    public final <T extends ChannelSetting> T[] getSettings(Class<T> settingClass) {
        // The lookup uses the exact class as key, so settings stored under a subclass are not
        // found through a parent class.
        return MathUtil.toArray(settingsByClass.get(settingClass), settingClass);
    }

    @Override
    public final void saveToFile(File file) {
        MathDspUtils.printTimestamped("save to setup file is not implemented - please use HDF5WriterCSX class");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingsStore)) return false;
        SettingsStore that = (SettingsStore) o;
        // Two stores are equal only when the base setup, the revision and every group list match.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(this.revision, that.revision)
                .append(this.settingsByClass, that.settingsByClass)
                .isEquals();
    }

    @Override
    public final int hashCode() {
        // It hashes the same fields that equals compares, so equal stores get equal hashes.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(this.settingsByClass)
                .append(revision)
                .toHashCode();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone is never used; the copy constructor rebuilds the lists.
        return new SettingsStore(this);
    }
}
