package de.dalrero.mathdsp.utility;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The channel selection panel offers the possibility to switch the channels on
 * and off.
 */
public final class ChannelSelectionPanel extends JPanel implements ActionListener {

	/**
	 * A list of all radio buttons.
	 */
	private Vector<JRadioButton> radioButtons = new Vector<JRadioButton>(96);

	/**
	 * The select all button.
	 */
	private JButton selectAllButton;

	/**
	 * The select none button.
	 */
	private JButton selectNoneButton;

	/**
	 * The invert button.
	 */
	private JButton invertButton;

	// ----------------------- Constructor --------------------- //
	/**
	 * Creates the channel selection panel with all radio buttons and buttons.
	 */
	public ChannelSelectionPanel() {

		buildLayout();
	}

	// ----------------------- graphical User Interface (GUI) --------------------- //
	/**
	 * Creates the Graphical representation of the panel.
	 */
	private void buildLayout() {
		// The buttons are placed at absolute bounds, so the panel has no layout manager.
		setLayout(null);
		setPreferredSize(new Dimension(470, 350));

		// The fixed 96 channels must match the loops in setChannelsEnabled and actionPerformed.
		for (int i = 0; i < 96; i++) {
			this.radioButtons.addElement(new JRadioButton("Ch" + (i + 1)));
			this.radioButtons.get(i).setToolTipText("Channel" + (i + 1));
			this.radioButtons.get(i).setSize(16, 14);
			this.radioButtons.get(i).setVisible(true);
			this.radioButtons.get(i).setEnabled(false);

			// select the location fitting in the panel column and row.
			final int x = (int) (71.7 * (i / 16) + 81.5); // Column #1/6 to #6/6
			// The y value falls as i % 16 rises, so Ch1 sits at the bottom (y = 299) and Ch16 at
			// the top (y = 36).
			final int y = (int) (-17.53 * (i % 16) + 299.0); // Row #1/16 to #16/16
			this.radioButtons.get(i).setLocation(x, y);
			add(this.radioButtons.get(i));

		}

		// creates the select all, select none and invert button
		this.selectAllButton = new JButton("Select all");
		this.selectAllButton.setToolTipText("Push to select all channels");
		this.selectAllButton.setSize(144, 16);
		this.selectAllButton.setVisible(true);
		this.selectAllButton.setEnabled(false);
		this.selectAllButton.setLocation(28, 330);
		this.selectAllButton.addActionListener(this);
		add(this.selectAllButton);

		this.selectNoneButton = new JButton("Select none");
		this.selectNoneButton.setToolTipText("Push to unselect all channels");
		this.selectNoneButton.setSize(144, 16);
		this.selectNoneButton.setVisible(true);
		this.selectNoneButton.setEnabled(false);
		this.selectNoneButton.setLocation(172, 330);
		this.selectNoneButton.addActionListener(this);
		add(this.selectNoneButton);

		this.invertButton = new JButton("Invert channel");
		this.invertButton.setToolTipText("Push to invert the current channel selection");
		this.invertButton.setSize(144, 16);
		this.invertButton.setVisible(true);
		this.invertButton.setEnabled(false);
		this.invertButton.setLocation(316, 330);
		this.invertButton.addActionListener(this);
		add(this.invertButton);
	}

	// ----------------------- setter and getter methods --------------------- //
	/**
	 * Enables or disables all buttons depending on the state of equipment
	 * connection.
	 */
	public final void setChannelsEnabled(boolean enable) {
		for (int i = 0; i < 96; i++) {
			this.radioButtons.get(i).setEnabled(enable);
		}
		this.selectAllButton.setEnabled(enable);
		this.selectNoneButton.setEnabled(enable);
		this.invertButton.setEnabled(enable);
	}

	/**
	 * Scans the radioButton list and returns a int array containing the selected
	 * channels.
	 * 
	 * @return the number of the selected channels. The first position in the array
	 *         is the position of the selected channel in the list 1 - 96.
	 */
	public final int[] getSelectedChannels() {
		// The first pass counts selections so the result array is sized exactly.
		int counter = 0;
		for (int i = 0; i < this.radioButtons.size(); i++) {
			if (this.radioButtons.get(i).isSelected()) {
				counter++;
			}
		}
		int[] realySelectedChannel = new int[counter];

		counter = 0;
		for (int i = 0; i < this.radioButtons.size(); i++) {
			if (this.radioButtons.get(i).isSelected()) {
				realySelectedChannel[counter++] = i + 1;
			}
		}
		return realySelectedChannel;
	}

	/**
	 * Marks the radio buttons depending on which channels are selected.
	 * 
	 * @param channelSelect an int array with channel numbers between 1 and 96;
	 *                      entries of 0 are ignored
	 */
	public final void setSelectedChannels(int[] channelSelect) {
		for (int i = 0; i < this.radioButtons.size(); i++) {
			this.radioButtons.get(i).setSelected(false);
		}
		for (int i = 0; i < channelSelect.length; i++) {
			if (channelSelect[i] != 0) {
				// Channel n maps to button n-1; values outside 1..96 other than 0 throw
				// ArrayIndexOutOfBoundsException.
				this.radioButtons.get(channelSelect[i] - 1).setSelected(true);
			}
		}
	}

	// ----------------------- event-listeners --------------------- //
	/**
	 * Defines the action of the button listener depending on which button in
	 * pushed.
	 * 
	 * @param e A action event.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// marks all radio butons if the select all button is pushed
		if (e.getSource() == this.selectAllButton) {

			int[] selected = new int[96];
			for (int i = 0; i < selected.length;) {
				// i++ runs before the right side is read, so the slots get 1..96.
				selected[i++] = i;
			}
			setSelectedChannels(selected);
		}
		// unmarks all radio butons if the select none button is pushed
		if (e.getSource() == this.selectNoneButton) {
			setSelectedChannels(new int[0]);
		}
		// inverts the selection of the radio butons if the invert button is pushed
		if (e.getSource() == this.invertButton) {
			int[] selected = new int[96];
			for (int i = 0; i < this.radioButtons.size(); i++) {
				if (this.radioButtons.get(i).isSelected()) {
					selected[i] = 0;
				} else {
					// 0 marks selected channels, which setSelectedChannels skips, so only the
					// others become selected.
					selected[i] = i + 1;
				}
			}
			setSelectedChannels(selected);
		}
	}

}
