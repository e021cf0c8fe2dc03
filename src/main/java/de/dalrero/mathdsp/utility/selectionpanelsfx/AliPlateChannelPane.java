/*
 * Reuses the inherited pane with its own deselected and selected plate pictures and adds no
 * behaviour.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * SelectionPanel für ALI Plate Channel Selection
 *
 */
public final class AliPlateChannelPane extends Op3LaneBoard6405_ChannelPane {

    public AliPlateChannelPane() {

        super("icons/ALI plate - deselected.png",
                "icons/ALI plate - selected.png");

    }

}
