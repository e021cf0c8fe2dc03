package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A second {@code ChannelPane} that shows the OrganoPlate 3-lane 32 board images.
 */
public final class OrganoPlate3Lane32AltSelectionPanelFx extends Op3LaneBoard6405_ChannelPane
{
    /**
     * Constructs the pane with the deselected and selected images of the
     * OrganoPlate 3-lane 32 board.
     */
    public OrganoPlate3Lane32AltSelectionPanelFx()
    {
        // Uses the same two images as OrganoPlate3Lane32SelectionPanelFx, again with no space
        // after the dash.
        super("icons/OrganoPlate 3-lane 32 UF -deselected.png",
              "icons/OrganoPlate 3-lane 32 UF -selected.png");
    }
}
