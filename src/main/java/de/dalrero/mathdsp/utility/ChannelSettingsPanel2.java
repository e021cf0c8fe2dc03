/*
 * Lets the user build an ordered list of output-to-input channel pairs and read them back as port
 * numbers. Pressing the add toggle fills the output combo, choosing an output fills the input
 * combo with the compatible ports, and choosing an input appends the pair to the list and clears
 * both combos. Each list element is a two-entry String array holding the output and then the
 * input, and the cell renderer, the getters and addChannels all rely on that layout. The panel
 * listens to a combo only while that combo is in use, so filling or clearing it does not trigger
 * the next step early.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import de.dalrero.mathdsp.mux.LedChannelMatrix;

public final class ChannelSettingsPanel2 extends JPanel implements ActionListener{
	
	/**
	 * Both combos stay disabled and empty until the add toggle starts a selection; the output
	 * combo is filled first, and the input combo only after an output is chosen.
	 */
	private JComboBox inputCombo, outputCombo;
	private JToggleButton addButton;
	private JList channelList;
	
	public ChannelSettingsPanel2(){
		
		final Dimension comboSize = new Dimension(90,20); 
		inputCombo = new JComboBox();
		inputCombo.setEnabled(false);
		inputCombo.setPreferredSize( comboSize );
		outputCombo = new JComboBox();
		outputCombo.setEnabled(false);
		outputCombo.setPreferredSize( comboSize );
		addButton = new JToggleButton("add");
		addButton.addActionListener(this);
		
		// Holds String[]{output, input} pairs, and every cast to DefaultListModel below depends on
		// this model.
		channelList = new JList(new DefaultListModel());
		channelList.setCellRenderer( new ChannelCellRenderer() );
		final ChannelSettingsPanel2 self = this; //for the anonymous inner class
		channelList.addKeyListener(new KeyAdapter(){
		
			public final void keyReleased(KeyEvent e){
				// Releasing Delete in the list discards all selected pairs and aborts any
				// selection in progress.
				if ( e.getKeyChar() == KeyEvent.VK_DELETE ){ self.removeSelected(); }
			}
			
		});
		
		JScrollPane scroller = new JScrollPane( channelList );
		scroller.setPreferredSize( new Dimension(100,150) );
		
		setLayout( new GridBagLayout() );
		
		final Insets lI = new Insets(0, 0, 2, 5), rI = new Insets(0, 5, 2, 0);
		JPanel comboPanel = new JPanel( new GridBagLayout() );
		comboPanel.setBorder( BorderFactory.createTitledBorder("Channel-settings") );
		MathDspUtils.addToGridBag(comboPanel, new JLabel("output"), 0,0,1,1, 0,0,
		GridBagConstraints.NONE, GridBagConstraints.CENTER, lI);
		MathDspUtils.addToGridBag(comboPanel, new JLabel("input"), 1,0,1,1, 0,0,
		GridBagConstraints.NONE, GridBagConstraints.CENTER, rI);
		MathDspUtils.addToGridBag(comboPanel, outputCombo, 0,1,1,1, 0,0,
		GridBagConstraints.BOTH, GridBagConstraints.CENTER, lI);
		MathDspUtils.addToGridBag(comboPanel, inputCombo, 1,1,1,1, 0,0,
		GridBagConstraints.BOTH, GridBagConstraints.CENTER, rI);
		MathDspUtils.addToGridBag(comboPanel, addButton, 0,2,2,1, 0,0);
		// The list sits on the left spanning three rows with the combo panel to its right, and the
		// equal 0.5 weights share any extra width.
		MathDspUtils.addToGridBag(this, scroller, 0,0,1,3, 0.5,1,
		GridBagConstraints.NONE, GridBagConstraints.LINE_END);
		MathDspUtils.addToGridBag(this, comboPanel, 1,0, 1,1, 0.5,1,
		GridBagConstraints.NONE, GridBagConstraints.LINE_START, new Insets(3,5,3,0));
		
	}
	
	private void removeSelected(){
		int[] indices = channelList.getSelectedIndices();
		// Sorting and then removing from the highest index down keeps the remaining indices valid:
		// with 1 and 3 selected, 3 goes first, so 1 still points at the same pair.
		Arrays.sort(indices);
		if ( indices.length > 0 ){
			for ( int i=indices.length-1; i>=0; i-- ){
				((DefaultListModel)channelList.getModel()).remove( indices[i] );
			}
			resetSelection();
		}
	}
	
	private void resetSelection(){
		// The listeners are detached before clearing because removing items changes the selection,
		// which would otherwise call actionPerformed with nothing selected.
		inputCombo.removeActionListener(this);
		outputCombo.removeActionListener(this);
		inputCombo.removeAllItems();
		outputCombo.removeAllItems();
		inputCombo.setEnabled(false);
		outputCombo.setEnabled(false);
		// Unselecting the toggle means the next click starts a fresh selection.
		addButton.setSelected(false);
	}
	
	final class ChannelCellRenderer extends DefaultListCellRenderer{
		
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus){
			
			// A pair such as {"3A","5B"} is shown as "3A - 5B".
			String label = ((String[])value)[0] + " - " + ((String[])value)[1];
			return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
		
		}
	}
	
	public final int[] getInputChannels(){
		
		int[] channels = new int[ channelList.getModel().getSize() ];
		// An empty list yields null, not an empty array.
		if ( channels.length == 0 ){ return null; }
		
		for ( int i=0; i<channels.length; i++ ){
			String[] label = (String[]) channelList.getModel().getElementAt(i);
			// Index 1 of each pair is the input, so this result lines up entry by entry with
			// getOutputChannels.
			channels[i] = LedChannelMatrix.parsePortNumber(label[1]);
		}
		
		return channels;
		
	}
	
	public final int[] getOutputChannels(){
		
		int[] channels = new int[ channelList.getModel().getSize() ];
		if ( channels.length == 0 ){ return null; }
		
		for ( int i=0; i<channels.length; i++ ){
			String[] label = (String[]) channelList.getModel().getElementAt(i);
			channels[i] = LedChannelMatrix.parsePortNumber(label[0]);
		}
		
		return channels;
	
	}
	
	public final void addChannels(int[] output, int[] input){
		// The two arrays are paired by index, so their lengths must match; each pair is stored as
		// formatted port names, just like the pairs the user adds.
		if (input.length != output.length){
			throw new IllegalArgumentException("Input.length must be output.length.");
		}
		for (int i=0; i<input.length; i++){
			((DefaultListModel)channelList.getModel()).addElement(
			new String[]{LedChannelMatrix.formatPortName(output[i]),
			LedChannelMatrix.formatPortName(input[i])});
		}
	}
	
	public final void setPanelEnabled(boolean status){
		// Any half-finished selection is dropped, and the combos stay disabled even when the panel
		// is enabled.
		resetSelection();
		channelList.setEnabled(status);
		addButton.setEnabled(status);
	}
	
	public final void actionPerformed(ActionEvent e){
		if ( e.getSource() == addButton ){
			
			if ( addButton.isSelected() ){
				// The items are added before the listener is attached because adding the first
				// item selects it and would fire an event; the leading "select" entry is the
				// ignored default.
				outputCombo.addItem("select");
				for(int i = 0; i < 16; i++) {
					outputCombo.addItem(i+1 + "A");
				}
				for(int i = 0; i < 16; i++) {
					outputCombo.addItem(i+1 + "B");
				}
				outputCombo.addItem("REF");
				outputCombo.setEnabled(true);
				outputCombo.addActionListener(this);
			}else{ resetSelection(); }
		
		}else if ( e.getSource() == outputCombo ){
			
			// The placeholder leaves the output open, while any real port locks the output and
			// moves on to the input.
			if ( !outputCombo.getSelectedItem().equals("select") ){
				outputCombo.setEnabled(false);
				outputCombo.removeActionListener(this);
				
				inputCombo.addItem("select");
				// The input list leaves out the output's own bank: an A output offers only B ports
				// and REF, a B output only A ports and REF, and REF offers both banks but no REF.
				if ( !outputCombo.getSelectedItem().toString().endsWith("A")){
					for(int i = 0; i < 16; i++) {
						inputCombo.addItem(i+1 + "A");
					}
				}
				if ( !outputCombo.getSelectedItem().toString().endsWith("B")){
					for(int i = 0; i < 16; i++) {
						inputCombo.addItem(i+1 + "B");
					}
				}
				if (!outputCombo.getSelectedItem().equals("REF")){ inputCombo.addItem("REF"); }
				
				inputCombo.setEnabled(true);
				inputCombo.addActionListener(this);
			}
		
		}else if ( e.getSource() == inputCombo ){
			
			// Choosing an input stores the finished pair and returns the panel to its idle state.
			if ( !inputCombo.getSelectedItem().equals("select") ){
				((DefaultListModel)channelList.getModel()).addElement(
				new String[]{outputCombo.getSelectedItem().toString(),
				inputCombo.getSelectedItem().toString()});
				resetSelection();
			}
		}
	}
	
}
