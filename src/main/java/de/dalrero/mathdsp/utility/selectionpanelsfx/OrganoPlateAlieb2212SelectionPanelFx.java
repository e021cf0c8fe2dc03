package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.mux.MuxConfig;

/**
 * An {@code OrganoPlateAlieb2212SelectionPanelFx} is the selection panel of the
 * OrganoPlate ALIEB 2212.
 */
public final class OrganoPlateAlieb2212SelectionPanelFx extends OrganoPlate3LaneContactBoard6405SelectionPanelFx
{
	/**
	 * Creates the {@code AliPlateChannelPane} used by this panel.
	 */
	@Override
	public final AbstractChannelPane createPane()
	{
		return new AliPlateChannelPane();		
	}
	
	@Override
	public final String toString()
	{
		return new String("OrganoPlateAlieb2212SelectionPanelFx");
	}


	@Override
	public final String panelTitle()
	{
		return MuxConfig.getShortLabel("ORGANO PLATE ALIEB 2212");
	}
}
