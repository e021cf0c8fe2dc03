package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A {@code ChannelPane} that shows the OrganoPlate 3-lane 32 board images.
 */
public final class OrganoPlate3Lane32SelectionPanelFx extends Op3LaneBoard6405_ChannelPane
{
    /**
     * Constructs the pane with the deselected and selected images of the
     * OrganoPlate 3-lane 32 board.
     */
    public OrganoPlate3Lane32SelectionPanelFx()
    {
        // These paths have no space after the dash, unlike the other boards; keep them matching
        // the resource names.
        super("icons/OrganoPlate 3-lane 32 UF -deselected.png",
              "icons/OrganoPlate 3-lane 32 UF -selected.png");
    }
}
