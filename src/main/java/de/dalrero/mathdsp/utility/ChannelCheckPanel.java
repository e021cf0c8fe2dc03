package de.dalrero.mathdsp.utility;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The channel selection panel offers the possibility to switch the channels on
 * and off.
 */
public final class ChannelCheckPanel extends JPanel implements ActionListener {

	/**
	 * The check box of channel 1.
	 */
	private JCheckBox channel1Box;
	
	/**
	 * The check box of channel 2.
	 */
	private JCheckBox channel2Box;

	/**
	 * Creates the panel with one check box for each of the two channels.
	 */
	public ChannelCheckPanel() {
		// The panel registers itself as listener, but its actionPerformed does nothing.
		this.channel1Box = new JCheckBox("Channel 1");
		this.channel1Box.setEnabled(false);
		this.channel1Box.addActionListener(this);
		
		this.channel2Box = new JCheckBox("Channel 2");
		this.channel2Box.setEnabled(false);
		this.channel2Box.addActionListener(this);
		
		this.setLayout(new GridBagLayout());
		MathDspUtils.addToGridBag(this, this.channel1Box, 0, 0);
		MathDspUtils.addToGridBag(this, this.channel2Box, 1, 0);
	}

	// ----------------------- setter and getter methods --------------------- //
	/**
	 * Enables or disables all check boxes depending on the state of equipment
	 * connection.
	 */
	public final void setChannelsEnabled(boolean enable) {
		this.channel1Box.setEnabled(enable);
		this.channel2Box.setEnabled(enable);
	}

	/**
	 * Returns a int array containing the selected channels.
	 * 
	 * @return the numbers of the selected channels (1 and/or 2) in ascending order.
	 */
	public final int[] getSelectedChannels() {
		int counter = 0;
		
			if (this.channel1Box.isSelected()) {
				counter++;
			}
			if (this.channel2Box.isSelected()) {
				counter++;
			}
		int[] realySelectedChannel = new int[counter];

		counter = 0;
		if (this.channel1Box.isSelected()) {
			realySelectedChannel[counter++] = 1;
		}
		if (this.channel2Box.isSelected()) {
			// No increment is needed because channel 2 is always the last slot.
			realySelectedChannel[counter] = 2;
		}
		return realySelectedChannel;
	}

	/**
	 * Marks the check boxes depending on which channels are selected.
	 * 
	 * @param channelSelect an int array with the elements 1 or 2
	 * @throws IllegalArgumentException if an element is neither 1 nor 2
	 */
	public final void setSelectedChannels(int[] channelSelect) {
		// Both boxes are cleared first so the array fully replaces the selection; an empty array
		// clears everything.
		this.channel1Box.setSelected(false);
		this.channel2Box.setSelected(false);
		
		for (int i = 0; i < channelSelect.length; i++) {
			if (channelSelect[i] == 1) {
				this.channel1Box.setSelected(true);
			} else if (channelSelect [i] == 2) {
				this.channel2Box.setSelected(true);
			}
			else {
				// Boxes already marked by earlier elements stay selected when this throws.
				throw new IllegalArgumentException("unknown channel");
			}
		}
	}

	// ----------------------- event-listeners --------------------- //
	@Override
	public final void actionPerformed(ActionEvent event) {

	}

}
