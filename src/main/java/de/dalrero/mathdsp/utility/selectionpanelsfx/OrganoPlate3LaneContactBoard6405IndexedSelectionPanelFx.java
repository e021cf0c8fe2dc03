package de.dalrero.mathdsp.utility.selectionpanelsfx;

/**
 * A pane for a OrganoPlate3LaneContactBoard6405 board that maps each channel 
 * to twice its 1-based position in the channel list.
 */

public final class OrganoPlate3LaneContactBoard6405IndexedSelectionPanelFx extends OrganoPlate3LaneContactBoard6405SelectionPanelFx
{
    public OrganoPlate3LaneContactBoard6405IndexedSelectionPanelFx() 
    { 
    	// Each channel name maps to (position + 1) * 2, so the first entry gets 2 and the third
    	// gets 6.
    	super(false);
        for(int count = 0; count < getChannelCount(); ++count)
        	channelIndexByName.put(channelLabel(count), (count + 1) << 1);
    }
}
