/*
 * Button handler that sends a channel test command for the channels selected on one of several
 * selection panels and colours the button to show the outcome. The mode fixed at construction
 * picks the panel: 1 the two-lane board panel, 5 the HD board panel, 100 the channel selection
 * panel, and any other value the 1704 contact board panel. Only the panel for that mode is read,
 * so the others may be null.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate2LaneContactBoard1701SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneHDContactBoard1803SelectionPanelFx;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

final class ColorButtonListener implements ActionListener{

	private int mode;
	private OrganoPlate2LaneContactBoard1701SelectionPanelFx channelPanel;
	private OrganoPlate3LaneHDContactBoard1803SelectionPanelFx rangePanel;
	private ChannelSelectionPanel sampleSelector;
	private OrganoPlate3LaneContactBoard1704SelectionPanelFx contactBoard;
	private JButton button;
	private Color highlightColor;
	private HardwareTester owner;

	ColorButtonListener(final HardwareTester owner, final int mode,
			final OrganoPlate2LaneContactBoard1701SelectionPanelFx channelPanel,
			final OrganoPlate3LaneHDContactBoard1803SelectionPanelFx rangePanel,
			final ChannelSelectionPanel sampleSelector,
			final OrganoPlate3LaneContactBoard1704SelectionPanelFx contactBoard,
			final JButton button, final Color highlight) {
		this.owner = owner;
		this.mode = mode;
		this.channelPanel = channelPanel;
		this.rangePanel = rangePanel;
		this.sampleSelector = sampleSelector;
		this.contactBoard = contactBoard;
		this.button = button;
		this.highlightColor = highlight;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final int[] com;
		if(mode==1){
			com = OrganoPlateDevice.buildChannelTestCommand(channelPanel.getSelectedChannels());
		}else if(mode==5){
			com = OrganoPlateDevice.buildChannelTestCommand(rangePanel.getSelectedChannels());
		}else if(mode==100){
			com = OrganoPlateDevice.buildChannelTestCommand(sampleSelector.getSelectedChannels());
		}else{
			com = OrganoPlateDevice.buildChannelTestCommand(contactBoard.getSelectedChannels());
		}
		// An empty command means nothing usable was selected: nothing is sent and the button turns
		// magenta; otherwise the command is sent and the button takes the highlight colour.
		if(com.length!=0){
			owner.send(com);
			// Compares Color references, not values, so an equal colour held in another instance
			// is simply set again.
			if(button.getBackground() != highlightColor) 
				button.setBackground(highlightColor);
		}else{
			button.setBackground(Color.magenta);
		}
	}

}
