/*
 * Sets up the combined three-lane panel with false, then assigns its channel indices.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

public final class OrganoPlateUniflow3LaneSelectionPanelFx extends OrganoPlateUniflow3Lane32CombinedSelectionPanelFx {
    public OrganoPlateUniflow3LaneSelectionPanelFx() {
        super(false);
        this.assignChannelIndices();
    }
}
