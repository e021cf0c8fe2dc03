package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A {@code ChannelPane} that shows the OrganoPlate Graft 48 board images.
 */
public final class OrganoPlateGraft48SelectionPanelFx extends Op3LaneBoard6405_ChannelPane
{
    /**
     * Constructs the pane with the deselected and selected images of the
     * OrganoPlate Graft 48 board.
     */
    public OrganoPlateGraft48SelectionPanelFx()
    {
        // Both image paths are passed to the superclass as they stand; they must match resource
        // names exactly, spaces included.
        super("icons/OrganoPlate Graft 48 UF - deselected.png",
              "icons/OrganoPlate Graft 48 UF - selected.png");
    }
}
