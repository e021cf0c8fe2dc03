package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A {@code ChannelPane} that shows the OrganoPlate Graft 32 board images.
 */
public final class OrganoPlateGraft32SelectionPanelFx extends Op3LaneBoard6405_ChannelPane
{
    /**
     * Constructs the pane with the deselected and selected images of the
     * OrganoPlate Graft 32 board.
     */
    public OrganoPlateGraft32SelectionPanelFx()
    {
        // Both image paths are passed to the superclass as they stand; they must match resource
        // names exactly, spaces included.
        super("icons/OrganoPlate Graft 32 UF - deselected.png",
              "icons/OrganoPlate Graft 32 UF - selected.png");
    }
}
