package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A {@code OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx} is an OrganoPlate 3-lane
 * contact board 1704 panel that assigns its channel indices on construction.
 */
public final class OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx extends OrganoPlate3LaneContactBoard1704SelectionPanelFx
{
    /**
     * Passes false to the superclass, then assigns indices once that construction is done.
     */
    public OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx()
    {
        super(false);
        assignChannelIndices();
    }
}
