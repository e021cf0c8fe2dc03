/*
 * Abstract AnchorPane base for plate selection panels: subclasses supply channel labels, checkbox
 * positions and button layout values, and may create an OrganoPlateDefaultGui in defaultGui. The
 * public selection methods pass through to that helper and do nothing when it is null, except
 * getSelectedChannels, which logs a message and returns an empty array. columns and rows start at
 * 0, and a subclass sets them before the helper's grid logic reads them.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public abstract class OrganoPlateSelectionPanelBase extends AnchorPane {
    private int channelCount;
    protected int columns;
    protected int rows;
    protected OrganoPlateDefaultGui defaultGui = null;
    protected double scale = 1.0;
    /**
     * Name-to-index lookup read by channelIndexOf; nothing in this class writes to it.
     */
    protected Map<String, Integer> channelIndexByName = new HashMap<>();
    protected HashMap<ToggleButton, Integer> buttonRows = new HashMap<>();
    protected final ArrayList<Label> labels = new ArrayList<>();

    public OrganoPlateSelectionPanelBase(int channelCount) {
        this.channelCount = channelCount;
    }

    /**
     * Takes a 0-based channel index.
     */
    public abstract String channelLabel(int channel);

    @Override
    public abstract String toString();

    public abstract String panelTitle();

    /**
     * Both coordinate methods take a 0-based index and return the checkbox position in panel
     * coordinates.
     */
    public abstract int channelX(int channelIndex);

    public abstract int channelY(int channelIndex);

    /**
     * Must return start X, row Y, button height, button width and gap, and may add a sixth value
     * giving a separate Y for the action buttons.
     */
    public abstract double[] layoutSettings();

    public final int getChannelCount() {
        return this.channelCount;
    }

    public final ArrayList<Label> getLabels() {
        return this.labels;
    }

    public final double getScale() {
        return this.scale;
    }

    public final int getColumns() {
        return this.columns;
    }

    public final int getRows() {
        return this.rows;
    }

    public String channelDisplayName(int channel) {
        return this.channelLabel(channel);
    }

    public void selectChannels(int[] channelSelect) {
        if (this.defaultGui != null) {
            this.defaultGui.selectChannels(channelSelect);
        }

    }

    public void clearSelection() {
        if (this.defaultGui != null) {
            this.defaultGui.clearSelection();
        }

    }

    public void selectAll() {
        if (this.defaultGui != null) {
            this.defaultGui.selectAllChannels();
        }

    }

    public void setControlsEnabled(boolean enable) {
        if (this.defaultGui != null) {
            this.defaultGui.setControlsEnabled(enable);
        }

    }

    public int[] getSelectedChannels() {
        if (this.defaultGui != null) {
            return this.defaultGui.getSelectedChannels();
        } else {
            MathDspUtils.printTimestamped("Attention: defaultGUI is null and getChannels is not overwritten by the subclass.");
            return new int[0];
        }
    }

    public void setControlsHidden(boolean isHidden) {
        if (this.defaultGui != null) {
            this.defaultGui.setControlsHidden(isHidden);
        }

    }

    public void addSelectionListener(ChangeListener<Boolean> listener) {
        if (this.defaultGui != null) {
            this.defaultGui.addSelectionListener(listener);
        }

    }

    /**
     * When the name is missing, labels every channel and discards the results, so the map fills
     * only if a subclass's channelLabel writes to it. Returns null for names that are still
     * absent.
     */
    public Integer channelIndexOf(String name) {
        if (this.channelIndexByName.get(name) == null) {
            for(int i = 0; i < this.channelCount; ++i) {
                this.channelLabel(i);
            }
        }

        return this.channelIndexByName.get(name);
    }

    /**
     * Searches buttonRows linearly for a toggle mapped to the row, returning null if none matches.
     * HashMap order is unspecified, so when several toggles share a row, which one comes back is
     * arbitrary.
     */
    public final ToggleButton rowToggle(int row) {
        Iterator iterator = this.buttonRows.entrySet().iterator();

        Map.Entry pair;
        ToggleButton key;
        Integer value;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            pair = (Map.Entry)iterator.next();
            key = (ToggleButton)pair.getKey();
            value = (Integer)pair.getValue();
        } while(!value.equals(row));

        return key;
    }

    /**
     * Pinning the node to all four edges makes it fill the new pane, and the Vgrow setting lets
     * that pane take extra height inside a VBox.
     */
    public static AnchorPane anchorToPane(Node elementToAdd) {
        AnchorPane ap;
        (ap = new AnchorPane()).getChildren().add(elementToAdd);
        AnchorPane.setBottomAnchor(elementToAdd, 0.0);
        AnchorPane.setTopAnchor(elementToAdd, 0.0);
        AnchorPane.setLeftAnchor(elementToAdd, 0.0);
        AnchorPane.setRightAnchor(elementToAdd, 0.0);
        VBox.setVgrow(ap, Priority.ALWAYS);
        return ap;
    }

    public String channelCaption(int channel) {
        return this.channelLabel(channel);
    }

    public String normalizeName(String oldName) {
        return oldName;
    }
}
