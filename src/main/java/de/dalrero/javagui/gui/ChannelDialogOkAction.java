/*
 * When the channel dialog is confirmed, copies the selector's chosen channel, channel pairs and
 * measure configuration into the owning MeasurementPanel. It then writes a label built from them
 * into the owner's channel field and disposes the dialog.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import de.dalrero.mathdsp.mux.AbstractMuxConfig;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;

final class ChannelDialogOkAction implements ActionListener {
	private JDialog dialog;
	private ChannelSelectionPanel2 channelSelector;
	private MeasurementPanel owner;
	ChannelDialogOkAction(MeasurementPanel owner, ChannelSelectionPanel2 channelSelector, JDialog dialog) {
		this.owner = owner;
		this.channelSelector = channelSelector;
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// The name is read first so the label can be extended with electrode numbers below.
		String channelname = this.channelSelector.getSelectedChannel();
		this.owner.channelName = channelname;
		this.owner.channelPairs = this.channelSelector.getChannelSelection();
		// multiplexer channels show their selected electrodes in the label
		if(this.owner.channelPairs != null ) {
			if(channelname == "EXTMUX32") {
				// Reads the first entry of rows 0 to 3, so the selection must hold at least four
				// rows here.
				channelname=channelname+" "+this.owner.channelPairs[0][0]+" "+
				this.owner.channelPairs[1][0]+" "+
				this.owner.channelPairs[2][0]+" "+
				this.owner.channelPairs[3][0];
			} else if(channelname=="MEA") {
				channelname=channelname+" "+
						this.owner.channelPairs[0][0]+" "+
						this.owner.channelPairs[1][0]+" "+
						this.owner.channelPairs[2][0]+" "+
						this.owner.channelPairs[3][0];
			}
		}
		// The measure configuration is stored as the owner's mode index before it is used to name
		// the label's prefix.
		this.owner.modeIndex = this.channelSelector.getMeasureConfig();
		// The label becomes the point mode name, a space, then the channel text, e.g. "<mode>
		// EXTMUX32 1 2 3 4".
		channelname = AbstractMuxConfig.pointModeName((this.owner.modeIndex))+" "+channelname;
		this.owner.channelField.setText(channelname);
		this.dialog.dispose();
	}

}
