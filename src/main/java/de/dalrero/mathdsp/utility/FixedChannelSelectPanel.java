/*
 * Shows a fixed column with an excitation check box, five channel check boxes and buttons to
 * select all, none or the inverse of the five channels. The excitation box is kept outside
 * channelBoxes, so the buttons, setChannelsEnabled and the selection getter and setter never touch
 * it and it stays disabled. Selections are exchanged as channel numbers 1 to 5, and every button
 * handler routes through setSelectedChannels.
 */
package de.dalrero.mathdsp.utility;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class FixedChannelSelectPanel extends JPanel implements ActionListener
{
	private JButton selectAllButton, selectNoneButton, invertButton;
	private Vector<JCheckBox> channelBoxes = new Vector<JCheckBox>(5);
	
	public FixedChannelSelectPanel()
	{
		super();
		initComponents();
	}
	
	private void initComponents()
	{
		setLayout(new GridBagLayout());
		
		JCheckBox excitation = new JCheckBox("excitation");
		excitation.setSize(18, 14);
		excitation.setVisible(true);
		excitation.setEnabled(false);
		excitation.setHorizontalAlignment(SwingConstants.CENTER);
		
		// Row 0 holds the excitation box, channels use rows 1 to 5 and the buttons rows 6 to 8.
		int row=0;
		
		MathDspUtils.addToGridBag(this, excitation, 0, 0);
		row++;
		
		for( int i=0; i<5; i++ )
		{
			channelBoxes.addElement(new JCheckBox("channel " + (i+1)));
			// Channel boxes, like the buttons below, stay disabled until setChannelsEnabled(true).
			channelBoxes.get(i).setSize(18, 14);
			channelBoxes.get(i).setVisible(true);
			channelBoxes.get(i).setEnabled(false);
			channelBoxes.get(i).setHorizontalAlignment(SwingConstants.CENTER);
			
			MathDspUtils.addToGridBag(this, channelBoxes.get(i), 0, row);
			row++;
		}
		
		selectAllButton = new JButton("Select all");
		selectAllButton.setToolTipText("Push to select all channels");
		selectAllButton.setSize(144,16);
		selectAllButton.setVisible(true);
		selectAllButton.setEnabled(false);
		selectAllButton.addActionListener(this);
		
		selectNoneButton = new JButton("Select none");
		selectNoneButton.setToolTipText("Push to unselect all channels");
		selectNoneButton.setSize(144,16);
		selectNoneButton.setVisible(true);
		selectNoneButton.setEnabled(false);
		selectNoneButton.addActionListener(this);
		
		invertButton = new JButton("Invert channel");
		invertButton.setToolTipText("Push to invert the current channel selection");
		invertButton.setSize(144,16);
		invertButton.setVisible(true);
		invertButton.setEnabled(false);
		invertButton.addActionListener(this);
		
		MathDspUtils.addToGridBag(this, selectAllButton, 0, row);
		row++;
		MathDspUtils.addToGridBag(this, selectNoneButton, 0, row);
		row++;
		MathDspUtils.addToGridBag(this, invertButton, 0, row);
	}
	
	public final void setChannelsEnabled(boolean enable)
	{
		for( int i=0; i<channelBoxes.size(); i++ )
		{
			channelBoxes.get(i).setEnabled(enable);
		}
		selectAllButton.setEnabled(enable);
		selectNoneButton.setEnabled(enable);
		invertButton.setEnabled(enable);
	}
	
	/**
	 * Two passes: count checked boxes to size the array, then record positions plus one; with
	 * channels 2 and 5 checked the result is {2, 5}.
	 */
	public final int[] getSelectedChannels()
	{
		//	find out how many are selected
		int selectCount = 0;
		
		for( int i=0; i<channelBoxes.size(); i++ )
			if( channelBoxes.get(i).isSelected() )
				selectCount++;
		
		//	store them
		int realySelectedChannel[] = new int[selectCount];
		int channelCount = 0;
		
		for( int i=0; i<channelBoxes.size(); i++ )
			if( channelBoxes.get(i).isSelected() )
				realySelectedChannel[channelCount++] = i+1;
		
		return realySelectedChannel;
	}
	
	/**
	 * Values are channel numbers 1 to 5; 0 or a value above 5 makes Vector.get throw after all
	 * boxes were cleared, and an empty array only clears.
	 */
	public final void setSelectedChannels(int channelSelect[])
	{
		//  clear all channelBoxes
		for( int i=0; i<channelBoxes.size(); i++ )
			channelBoxes.get(i).setSelected(false);
		
		for( int i=0; i<channelSelect.length; i++ )
			channelBoxes.get(channelSelect[i]-1).setSelected(true);
		
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		if( e.getSource() == selectAllButton )
		{
			int allIndices[] = new int[5];
			for( int i=0; i<5; i++ )
				allIndices[i] = i+1;
			
			this.setSelectedChannels(allIndices);
		}
		
		if( e.getSource() == selectNoneButton )
			this.setSelectedChannels(new int [0]);
		
		if( e.getSource() == invertButton )
		{
			int diffCount = 0;
			
			for( int i=0; i<channelBoxes.size(); i++ )
				if( channelBoxes.get(i).isSelected() )
					diffCount++;
			
			// The unchecked channels form the new selection; with 1 and 2 checked, diffIndices is
			// {3, 4, 5}.
			int diffIndices[] = new int[5-diffCount];
			
			diffCount = 0;
			
			for( int i=0; i<channelBoxes.size(); i++ )
				if( !channelBoxes.get(i).isSelected() )
					diffIndices[diffCount++] = i+1;
			
			this.setSelectedChannels(diffIndices);
		}
	}
}
