/*
 * Shows channel check boxes in columns of eight with buttons to select all, none or the inverse,
 * and reads or sets the selection as arrays of channel numbers. buildUi creates everything once
 * from the constructor, with boxes and buttons disabled until setChannelsEnabled(true) is called.
 * Each button handler builds a list of 1-based channel positions and hands it to
 * setSelectedChannels, which clears every box before checking the listed ones.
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

public final class ChannelGridPanel extends JPanel implements ActionListener
{
	private JButton selectAllButton, selectNoneButton, invertButton, toggleAllButton;
	/**
	 * Boxes in display order; index i is channel i+1, or channelNumbers[i] when that array is set.
	 */
	private Vector<JCheckBox> channelBoxes = new Vector<JCheckBox>();
	/**
	 * The number of channel boxes in this panel.
	 */
	private int channelCount;
	private boolean horizontal;
	private int channelsPerColumn = 8;
	private int channelsPerRow = 8;
	private int[] channelNumbers;
	private boolean toggleOnly;
	
	public ChannelGridPanel(int channelCount)
	{
		// Passes null channel numbers, so panels built here number channels by position, as the
		// button handlers assume.
		this(channelCount, false, null, false);
	}
	
	private ChannelGridPanel(int channelCount, boolean horizontal, int[] channelNumbers, boolean oneButton)
	{
		super();
		
		this.channelCount = channelCount;
		
		// horizontal and toggleOnly are fixed to false whatever is passed, so buildUi fills
		// columns and shows the three-button row.
		this.horizontal = false;
		if( (channelNumbers != null) && (channelNumbers.length != channelCount) )
		{
			System.err.println("channelCount and channelNumbers.length are not equal");
			return;
		}
		if( channelNumbers != null )
			this.channelNumbers = channelNumbers.clone();
		
		this.toggleOnly = false;
		buildUi();
	}
	
	private void buildUi()
	{
		this.setLayout(new GridBagLayout());
		int row = 0, column = 0;
		String channelString = "channel ";
		
		// Above twenty channels the labels read e.g. "ch 21" instead of "channel 21".
		if( channelCount > 20 )
			channelString = "ch ";
		
		for( int i=0; i<channelCount; i++ )
		{
			if( channelNumbers != null )
				channelBoxes.addElement(new JCheckBox(channelString + channelNumbers[i]));
			else
				channelBoxes.addElement(new JCheckBox(channelString + (i+1)));
			
			channelBoxes.get(i).setSize(18, 14);
			channelBoxes.get(i).setVisible(true);
			channelBoxes.get(i).setEnabled(false);
			channelBoxes.get(i).setHorizontalAlignment(SwingConstants.CENTER);
			
			// Each eighth box starts a new column at row 0; because column is bumped for the first
			// box, boxes fill columns 1 upward. With 20 channels, channels 1-8 land in column 1,
			// 9-16 in column 2 and 17-20 in column 3.
			if( (!horizontal) && (i%channelsPerColumn == 0 ) )
			{
				column++;
				row = 0;
			}
			else if( horizontal && (i%channelsPerRow == 0) )
			{
				column = 0;
				row++;
			}
			
			MathDspUtils.addToGridBag(this, channelBoxes.get(i), column, row);
			
			if( !horizontal )
				row++;
			else
				column++;
		}
		
		selectAllButton = new JButton("Select all");
		selectAllButton.setToolTipText("Push to select all channels");
		selectAllButton.setSize(144, 16);
		selectAllButton.setVisible(true);
		selectAllButton.setEnabled(false);
		selectAllButton.addActionListener(this);
		
		selectNoneButton = new JButton("Select none");
		selectNoneButton.setToolTipText("Push to unselect all channels");
		selectNoneButton.setSize(144, 16);
		selectNoneButton.setVisible(true);
		selectNoneButton.setEnabled(false);
		selectNoneButton.addActionListener(this);
		
		invertButton = new JButton("Invert channel");
		invertButton.setToolTipText("Push to invert the current channel selection");
		invertButton.setSize(144, 16);
		invertButton.setVisible(true);
		invertButton.setEnabled(false);
		invertButton.addActionListener(this);

		toggleAllButton = new JButton("select / deselect all");
		toggleAllButton.addActionListener(this);
		toggleAllButton.setFocusPainted(true);
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		if( !toggleOnly )
		{
			MathDspUtils.addToGridBag(buttonPanel, selectAllButton, 0, 0);
			MathDspUtils.addToGridBag(buttonPanel, selectNoneButton, 1, 0);
			MathDspUtils.addToGridBag(buttonPanel, invertButton, 2, 0);
		}
		else
		{
			if( horizontal )
				MathDspUtils.addToGridBag(buttonPanel, toggleAllButton, channelsPerRow, 0, 1, 2, 1.0, 0.0);
			else
				MathDspUtils.addToGridBag(buttonPanel, toggleAllButton, channelBoxes.size()/channelsPerColumn+1, 0, 1, 2, 1.0, 0.0);
		}
		
		// Past one full column the buttons go to row channelsPerColumn+1; otherwise row is already
		// just below the last box. With 5 channels that is row 5, with 20 it is row 9.
		if( channelCount > channelsPerColumn )
			row = channelsPerColumn+1;
		
		// column+1 covers column 0 plus every box column, e.g. 4 for 20 channels.
		MathDspUtils.addToGridBag(this, buttonPanel, 0, row, column+1, 1, 1.0, 0.0);
	}
	
	public final void setChannelsEnabled(boolean enable)
	{
		for( int i=0; i<channelBoxes.size(); i++ )
			channelBoxes.get(i).setEnabled(enable);
		selectAllButton.setEnabled(enable);
		selectNoneButton.setEnabled(enable);
		invertButton.setEnabled(enable);
	}
	
	/**
	 * Counts checked boxes first to size the array exactly, then fills it in box order; with boxes
	 * 1 and 3 checked and no channelNumbers the result is {1, 3}.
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
		// This local count shadows the field of the same name.
		int channelCount = 0;
		
		for( int i=0; i<channelBoxes.size(); i++ )
			if( channelBoxes.get(i).isSelected() )
				if( channelNumbers == null )
					realySelectedChannel[channelCount++] = i+1;
				else
					realySelectedChannel[channelCount++] = channelNumbers[i];
		return realySelectedChannel;
	}
	
	/**
	 * With channelNumbers null the values are 1-based positions, so 0 or a value above the box
	 * count makes Vector.get throw after the boxes were cleared; otherwise values are matched
	 * against channelNumbers and unknown ones are skipped. An empty array just clears.
	 */
	public final void setSelectedChannels(int channelSelect[])
	{
		//  clear all channelBoxes
		for( int i=0; i<channelBoxes.size(); i++ )
			channelBoxes.get(i).setSelected(false);
		
		//	if there is no channel number list in use, the current channel numbers are addressed, otherwise
		//	the selection is addressed by the list
		
		if( channelNumbers == null )
			for( int i=0; i<channelSelect.length; i++ )
				channelBoxes.get(channelSelect[i]-1).setSelected(true);
		else
			for( int i=0; i<channelSelect.length; i++ )
				for( int j=0; j<channelNumbers.length; j++ )
					if( channelNumbers[j] == channelSelect[i] )
						channelBoxes.get(j).setSelected(true);
				
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		if( e.getSource() == selectAllButton )
		{
			int allIndices[] = new int[channelCount];
			for( int i=0; i<channelCount; i++ )
				allIndices[i] = i+1;
			
			this.setSelectedChannels(allIndices);
		}
		
		else if( e.getSource() == selectNoneButton )
			this.setSelectedChannels(new int [0]);
		
		else if( e.getSource() == invertButton )
		{
			// Collects the unchecked positions; with 4 channels and 1 and 2 checked, diffIndices
			// becomes {3, 4}.
			int diffCount = 0;
			
			for( int i=0; i<channelBoxes.size(); i++ )
				if( channelBoxes.get(i).isSelected() )
					diffCount++;
			
			int diffIndices[] = new int[channelCount-diffCount];
			
			diffCount = 0;
			
			for( int i=0; i<channelBoxes.size(); i++ )
				if( !channelBoxes.get(i).isSelected() )
					diffIndices[diffCount++] = i+1;
			
			this.setSelectedChannels(diffIndices);
		}
		else if( e.getSource() == toggleAllButton )
		{
			// Stays true only if every box is checked or there are none; all boxes then take the
			// opposite state, so a fully checked grid is cleared and any other is fully checked.
			boolean allSelected = true;
			
			for( int i=0; i<channelBoxes.size(); i++ )
				allSelected = (allSelected & channelBoxes.get(i).isSelected());
			
			for( int i=0; i<channelBoxes.size(); i++ )
				channelBoxes.get(i).setSelected(!allSelected);
		}
	}
	
	public final void updateChannelLabels()
	{
		for( int i=0;i<channelBoxes.size();i++ )
			if( channelNumbers == null )
				channelBoxes.get(i).setText("port "+(i+1));
			else
				channelBoxes.get(i).setText("port "+channelNumbers[i]);
	}
}
