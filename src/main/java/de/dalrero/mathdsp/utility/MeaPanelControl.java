/*
 * Builds a Swing panel for composing a list of electrode pairs: a control column with a layout
 * selector, "MEA" and "Ext" buttons, output and input fields and a pair list, beside an image
 * panel whose radio buttons sit over the electrode positions. actionPerformed drives a click
 * sequence tracked in phase: enableSelection opens it, the first electrode click fills the output
 * field and hides that electrode's row, and the second click stores the pair. Pairs are int[2]
 * entries in a DefaultListModel, kept in the numbering of the current layout (generic ports or
 * MEA60 labels). They are converted through ChannelMap when the layout switches or when
 * getInChannels and getOutChannels read them. onSelectionChanged draws a listed pair back onto the
 * image.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.testerSW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own listener for every button and for the mode combo, so actionPerformed dispatches
 * on the event source.
 */
public final class MeaPanelControl extends JPanel implements ActionListener {
	
    /**
     * Holds the electrode image; its null layout lets the port buttons be placed by absolute pixel
     * coordinates.
     */
    private ImagePanel meaPanel;      
    /**
     * Each row of ChannelMap.getGenericPorts gets its own group, so at most one button per row is
     * selected, and the row of a clicked button can be found from which group holds a selection.
     */
    private ButtonGroup rowOneGroup;
    private ButtonGroup rowTwoGroup;
    private JToggleButton addMeaButton;
    private JToggleButton fullSweepButton;
    private JButton addExtButton;
    private JComboBox modeCombo;
    private JTextField outField;
    private JTextField inField;
    /**
     * Indexed by generic port number, as set in buildPortButtons; each button's name holds that
     * same number whatever layout is shown.
     */
    private Vector<JRadioButton> portButtons;
    private JRadioButton refButton;
    /**
     * Index picked in the full-sweep dialog: 0 puts the clicked electrode first in each pair, 1
     * puts it second, and -1 or 2 mean the dialog was dismissed.
     */
    private int sweepChoice;
    /**
     * Click stage: 1 after enableSelection while waiting for the first electrode, 2 while waiting
     * for the second, 3 once an add has stored its pair.
     */
    private int phase = 0;
    // entries are int[2] pairs; -4 = REF, -1 = GND, 300 + n = external channel n
    private JList pairList;
    private int counter;
    
    // true while the generic electrode layout is shown, false for the MEA60 layout
    private boolean genericMode = true;
    
    /**
     * Builds all entry controls disabled until setControlsEnabled(true), then creates the port
     * buttons once the image panel and the list exist.
     */
    public MeaPanelControl() {
        counter = 0;
        portButtons = new Vector<JRadioButton>(60);
        meaPanel = new ImagePanel();
        meaPanel.setLayout(null);
        JPanel meaControllPanel = new JPanel();
        addMeaButton = new JToggleButton("add");
        addMeaButton.setEnabled(false);
        addMeaButton.addActionListener(this);
        fullSweepButton = new JToggleButton("full sweep");
        fullSweepButton.setEnabled(false);
        fullSweepButton.addActionListener(this);
        addExtButton = new JButton("add");
        addExtButton.setEnabled(false);
        addExtButton.addActionListener(this);
        modeCombo = new JComboBox(new String[]{"MEA60 GND", "GENERIC"});
        modeCombo.addActionListener(this);
        modeCombo.setEnabled(false);
        // Starts on GENERIC, matching the initial value of genericMode.
        modeCombo.setSelectedIndex(1);
        outField = new JTextField(5);
        outField.setEditable(false);
        outField.setBackground(PlotData.getOutputColor());
        JPanel inPanel = new JPanel();
        inPanel.add(outField);
        inPanel.setBorder(BorderFactory.createTitledBorder("output"));
        inField = new JTextField(5);
        inField.setEditable(false);
        inField.setBackground(PlotData.getInputColor());
        JPanel outPanel = new JPanel();
        outPanel.add(inField);
        outPanel.setBorder(BorderFactory.createTitledBorder("input"));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setPreferredSize(new Dimension(150, 45));
        MathDspUtils.addToGridBag(buttonPanel, this.fullSweepButton, 0, 0);
        MathDspUtils.addToGridBag(buttonPanel, this.addMeaButton, 1, 0);
        buttonPanel.setBorder(BorderFactory.createTitledBorder("MEA"));
        JPanel button2Panel = new JPanel(new GridBagLayout());
        button2Panel.setPreferredSize(new Dimension(150, 45));
        MathDspUtils.addToGridBag(button2Panel, this.addExtButton, 0, 0);
        button2Panel.setBorder(BorderFactory.createTitledBorder("Ext"));
        pairList = new JList(new DefaultListModel());
        pairList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public final void valueChanged(ListSelectionEvent e) {
				onSelectionChanged();
			}
		});
        pairList.setCellRenderer(new PairCellRenderer());
        pairList.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(KeyEvent e) {
				// 127 is the DEL character, so releasing Delete in the list removes the selected
				// pairs.
				if (e.getKeyChar() == 127) {
					removeSelected();
				}
			}
		});
        JScrollPane scroll;
        (scroll = new JScrollPane(pairList)).setPreferredSize(new Dimension(20, 70));
        meaControllPanel.setLayout(new BoxLayout(meaControllPanel, BoxLayout.PAGE_AXIS));
        meaControllPanel.add(new JPanel());
        meaControllPanel.add(this.modeCombo);
        meaControllPanel.add(new JPanel());
        meaControllPanel.add(buttonPanel);
        meaControllPanel.add(button2Panel);
        meaControllPanel.add(inPanel);
        meaControllPanel.add(outPanel);
        meaControllPanel.add(scroll);
        meaControllPanel.add(new JPanel());
        this.add(meaControllPanel);
        this.add(meaPanel);
        this.add(meaPanel);
        // Runs last because buildPortButtons adds to meaPanel and its layoutPorts call reads
        // portButtons.
        this.buildPortButtons();
    }
    
    /**
     * Creates one disabled radio button per generic port in each of the two rows, plus a REF
     * button, then lets layoutPorts position them.
     */
    private void buildPortButtons() {
        int[][] ports = ChannelMap.getGenericPorts();
        this.rowOneGroup = new ButtonGroup();
        this.rowTwoGroup = new ButtonGroup();
        // setSize(60) pads the vector with nulls so that set(port, r) can place each button at its
        // own port number.
        this.portButtons.setSize(60);
        JRadioButton r;
        (this.refButton = new JRadioButton()).setToolTipText("REF");
        this.refButton.setName("REF");
        this.refButton.setVisible(true);
        this.refButton.setEnabled(false);
        this.refButton.setSize(16, 16);
        this.refButton.addActionListener(this);
        // REF keeps this position in both layouts; only the port buttons are moved.
        this.refButton.setLocation(235, 50);
        this.meaPanel.add(this.refButton);
        for (int i = 0; i < ports[0].length; ++i) {
            (r = new JRadioButton()).setToolTipText("" + ports[0][i]);
            r.setName("" + ports[0][i]);
            r.setVisible(true);
            r.setEnabled(false);
            r.setSize(16, 16);
            this.meaPanel.add(r);
            r.addActionListener(this);
            this.rowOneGroup.add(r);
            this.portButtons.set(ports[0][i], r);
        }
        for (int i = 0; i < ports[1].length; ++i) {
            (r = new JRadioButton()).setToolTipText("" + ports[1][i]);
            r.setName("" + ports[1][i]);
            r.setVisible(true);
            r.setEnabled(false);
            r.setSize(16, 16);
            this.meaPanel.add(r);
            r.addActionListener(this);
            this.rowTwoGroup.add(r);
            this.portButtons.set(ports[1][i], r);
        }
        layoutPorts();
    }
    
    /**
     * Goes through layoutPorts, so it always returns the panel to the generic layout and converts
     * the list entries if MEA60 was active.
     */
    public final void refresh() {
    	this.layoutPorts();
    }
    
    /**
     * Switches to the generic layout. Stored pairs are converted first, while genericMode still
     * reports MEA60, and the ports are then placed around the edge of a square, fifteen per side.
     */
    private void layoutPorts() {
        if(!this.genericMode)
        	convertListChannels();
        this.genericMode = true;
        this.meaPanel.loadImage(testerSW.class.getResource("icons/mea-generic.jpg"));
        for(int i = 0; i < this.portButtons.size(); i++) {
	        int port = Integer.parseInt(this.portButtons.get(i).getName());
	        this.portButtons.get(i).setToolTipText("" + port);
	        // port/15 picks the side: top left to right, right side downward, bottom right to
	        // left, left side upward, with 17.5 px spacing. For example, port 20 falls on side 1
	        // at (277, 12 + 5*17.5) = (277, 99), and port 35 falls on side 2 at (15 + 10*17.5,
	        // 277) = (190, 277).
	        switch(port/15) {
	        case 0:
	        	this.portButtons.get(i).setLocation((int)(15.0+(port-0)*17.5), 12);
	        	break;
	        case 1:
	        	this.portButtons.get(i).setLocation(277, (int)(12.0+(port-15)*17.5));
	        	break;
	        case 2:
	        	this.portButtons.get(i).setLocation((int)(15.0+(15-(port-30))*17.5), 277);
	        	break;
	        case 3:
	        	this.portButtons.get(i).setLocation(15, (int)(12.0+(15-(port-45))*17.5));
	        	break;
	        }	        
        }        
    }
    
    /**
     * Rewrites every pair from MEA60 labels to generic ports by removing the head entry and
     * appending its converted form. The size stays constant, so after size passes each entry has
     * been rotated through once and the order is kept. REF (-4) and external channels (300 and up)
     * are left unchanged.
     */
    private void convertListChannels() {
    	for(int i = 0; i < this.pairList.getModel().getSize(); i++) {
    		int tmp[] = ((int[])((DefaultListModel)this.pairList.getModel()).remove(0));
    		if(tmp[0] != -4 && tmp[0] < 300)
    			tmp[0] = ChannelMap.toGenericPort(tmp[0]);
    		if(tmp[1] != -4 && tmp[1] < 300)
    			tmp[1] = ChannelMap.toGenericPort(tmp[1]);
    			((DefaultListModel)this.pairList.getModel()).addElement(tmp);
    	}        
    }
    
    /**
     * Shows the selected pair on the image: the first element in the output colour and output
     * field, the second in the input colour and input field.
     */
    public final void onSelectionChanged() {
        if (this.pairList.getSelectedValue() == null) {
            return;
        }
        // The clone keeps the conversion from altering the stored entry; conversion to generic
        // ports is needed because portButtons is indexed by generic port.
        int pair[] = ((int[])this.pairList.getSelectedValue()).clone();
        if(!genericMode) {
        	if(pair[0] != -4 && pair[0] < 300)
        		pair[0] = ChannelMap.toGenericPort(pair[0]);
        	if(pair[1] != -4 && pair[1] < 300)
        		pair[1] = ChannelMap.toGenericPort(pair[1]);        	
        }
        int i = 0;
        this.refButton.setBackground(Color.lightGray);
        this.refButton.setSelected(false);
        while (i < this.portButtons.size()) {
            this.portButtons.get(i).setBackground(Color.lightGray);
            ++i;
        }
        this.rowOneGroup.clearSelection();
        this.rowTwoGroup.clearSelection();
        if (pair[0] == -4) {
            this.refButton.setBackground(PlotData.getOutputColor());
            this.refButton.setSelected(true);
            this.outField.setText("REF");
        }
        else if(pair[0] > 300){
        	this.outField.setText("Ex" + (pair[0] - 300));
        }
        else {
            this.portButtons.get(pair[0]).setBackground(PlotData.getOutputColor());
            this.portButtons.get(pair[0]).setSelected(true);
            this.outField.setText("" + pair[0]);
        }
        if (pair[1] == -4) {
            this.refButton.setBackground(PlotData.getInputColor());
            this.refButton.setSelected(true);
            this.inField.setText("REF");
        }
        else if(pair[1] > 300){
        	this.inField.setText("Ex" + (pair[1] - 300));
        }
        else {
            this.portButtons.get(pair[1]).setBackground(PlotData.getInputColor());
            this.portButtons.get(pair[1]).setSelected(true);
            this.inField.setText("" + pair[1]);
        }
    }
    
    /**
     * Enables the entry controls; the port buttons stay disabled until add or full sweep calls
     * enableSelection.
     */
    public final void setControlsEnabled(final boolean enable) {
        this.fullSweepButton.setEnabled(enable);
        this.addMeaButton.setEnabled(enable);
        this.addExtButton.setEnabled(enable);
        this.modeCombo.setEnabled(enable);
        this.pairList.setEnabled(enable);
    }
    
    /**
     * Removes from the highest index down so that earlier removals don't shift later targets: a
     * selection of {1, 3} removes 3 and then 1. With nothing selected, the fields and buttons are
     * left as they are.
     */
    public final void removeSelected() {
    	final int[] indicesToRemove = this.pairList.getSelectedIndices();
    	Arrays.sort(indicesToRemove);
        if (indicesToRemove.length > 0) {
            for (int i = indicesToRemove.length - 1; i >= 0; --i) {
                ((DefaultListModel)this.pairList.getModel()).remove(indicesToRemove[i]);
            }
            this.outField.setText("");
            this.inField.setText("");
            this.resetSelection();
        }
    }
    
    /**
     * Returns element 0 of every pair in list order, in generic port numbering, or null rather
     * than an empty array when the list is empty. In MEA60 mode, stored labels go back through
     * toGenericPort, while REF and external values pass through unchanged.
     */
    public final int[] getInChannels() {
        final int[] inChannels = new int[((DefaultListModel)this.pairList.getModel()).getSize()];
        if (inChannels.length == 0) {
            return null;
        }
        for (int i = 0; i < inChannels.length; ++i) {
        	int v = ((int[])((DefaultListModel)this.pairList.getModel()).elementAt(i))[0];
        	if(!this.genericMode && v != -4 && v < 300)
        		inChannels[i] = ChannelMap.toGenericPort(v);
        	else
        		inChannels[i] = v;
        }
        return inChannels;
    }
    
    /**
     * Works like getInChannels but reads element 1 of each pair.
     */
    public final int[] getOutChannels() {
        final int[] outChannels = new int[((DefaultListModel)this.pairList.getModel()).getSize()];
        if (outChannels.length == 0) {
            return null;
        }
        for (int i = 0; i < outChannels.length; ++i) {
        	int v = ((int[])((DefaultListModel)this.pairList.getModel()).elementAt(i))[1];
        	if(!this.genericMode && v != -4 && v < 300)
        		outChannels[i] = ChannelMap.toGenericPort(v);
        	else
        		outChannels[i] = v;
        }
        return outChannels;
    }
    
    /**
     * Appends {in[i], out[i]} for each index of in, so out must be at least as long as in. In
     * MEA60 mode every value first goes through toMea60Port, and the result is written back into
     * the caller's arrays.
     */
    public final void addPairs(int[] in, int[] out) {
    	for (int i = 0; i < in.length; i++) {
    		if(!genericMode) {
    			in[i] = ChannelMap.toMea60Port(in[i]);
    			out[i] = ChannelMap.toMea60Port(out[i]);
    		}
    		((DefaultListModel)this.pairList.getModel()).addElement(new int[]{in[i], out[i]});
    	}
    }
    
    /**
     * Returns every electrode button to disabled grey, unhides any row hidden during an add, and
     * unticks both mode toggles; phase is left unchanged.
     */
    private void resetSelection() {
        this.addMeaButton.setSelected(false);
        this.fullSweepButton.setSelected(false);
        this.refButton.setSelected(false);
        this.refButton.setBackground(Color.lightGray);
        this.refButton.setEnabled(false);
        for (int i = 0; i < this.portButtons.size(); ++i) {
            this.portButtons.get(i).setBackground(Color.lightGray);
            this.portButtons.get(i).setEnabled(false);
            this.portButtons.get(i).setVisible(true);
        }
        this.rowOneGroup.clearSelection();
        this.rowTwoGroup.clearSelection();
    }
    
    /**
     * Opens a pick: clears both fields, enables REF and every port in the output colour, and sets
     * phase 1 so that the next radio click is taken as the first electrode.
     */
    private void enableSelection() {
        this.pairList.getModel().getSize();
        this.outField.setText("");
        this.inField.setText("");
        this.refButton.setEnabled(true);
        this.refButton.setBackground(PlotData.getOutputColor());
        for (int i = 0; i < this.portButtons.size(); ++i) {
            this.portButtons.get(i).setEnabled(true);
            this.portButtons.get(i).setBackground(PlotData.getOutputColor());
        }
        this.rowOneGroup.clearSelection();
        this.rowTwoGroup.clearSelection();
        phase = 1;
    }
    
    /**
     * Stores the values exactly as given, in the numbering of the layout currently shown.
     */
    private void addPair(int in, int out) {
            ((DefaultListModel)this.pairList.getModel()).addElement(new int[] { in, out });
    }
    
    /**
     * Branch order matters: the toggle-off checks for add and full sweep come before the
     * radio-button branches. Radio clicks are routed by which toggle is on and by phase.
     */
    @Override
	public final void actionPerformed(final ActionEvent e) {
        int i;
        String s;
        if (e.getSource() == this.modeCombo) {
            // Index 0 switches to MEA60: stored pairs are converted from generic ports, the MEA60
            // image is loaded, and the buttons move to an 8x8 grid.
            if (this.modeCombo.getSelectedIndex() == 0) {
            	if(this.genericMode) {
                	// Uses the same head-to-tail rotation as convertListChannels, in the other
                	// direction, and only when coming from the generic layout.
                	for (int i2 = 0; i2 < this.pairList.getModel().getSize(); i2++) {
                		int tmp[] = ((int[])((DefaultListModel)this.pairList.getModel()).remove(0));
                		if(tmp[0] != -4 && tmp[0] < 300)
                			tmp[0] = ChannelMap.toMea60Port(tmp[0]);
                		if(tmp[1] != -4 && tmp[1] < 300)
                			tmp[1] = ChannelMap.toMea60Port(tmp[1]);
                			((DefaultListModel)this.pairList.getModel()).addElement(tmp);
                	}        
                }
            	this.genericMode = false;
                this.meaPanel.loadImage(testerSW.class.getResource("icons/MEA60-8x8-GND+ref.jpg"));
                for (int i2 = 0; i2 < this.portButtons.size(); ++i2) {
                    // A port that maps to -1 is the ground contact, so it goes to one fixed spot
                    // labelled GND.
                    if ((s = "" + ChannelMap.toMea60Port(Integer.parseInt(this.portButtons.get(i2).getName()))).equals("-1")) {
                        this.portButtons.get(i2).setToolTipText("GND");
                        this.portButtons.get(i2).setLocation(48, 235);
                    }
                    else {
                        this.portButtons.get(i2).setToolTipText(s);
                        // The two digits of the MEA60 label serve as column and row: label "23"
                        // gives (60 + 2*18, 60 + 3*18) = (96, 114).
                        i = Integer.parseInt(s.substring(0, 1));
                        int n = Integer.parseInt(s.substring(1, 2));
                        this.portButtons.get(i2).setLocation(60 + i * 18, 60 + n * 18);
                    }
                }
            }
            else{
            	// Any other index (GENERIC) goes back through layoutPorts.
            	this.layoutPorts();
            }
        }
        else if (e.getSource() == this.addMeaButton && !this.addMeaButton.isSelected()) {
        	resetSelection();
        }
        else if (e.getSource() == this.fullSweepButton && !this.fullSweepButton.isSelected()) {
        	resetSelection();
        } 
        else if (e.getSource() == this.addMeaButton && this.addMeaButton.isSelected()) {
        	this.enableSelection();        	
        }
        else if (e.getSource() instanceof JRadioButton && this.addMeaButton.isSelected() && this.phase == 1) {
            final JRadioButton src = (JRadioButton)e.getSource();
            this.outField.setText(src.getToolTipText());
            if (this.rowOneGroup.getSelection() != null) {
			    AbstractButton button;
                final Enumeration<AbstractButton> elements2 = this.rowOneGroup.getElements();
                while (elements2.hasMoreElements()) {
                    button = elements2.nextElement();
                    button.setEnabled(false);
                    button.setBackground(Color.lightGray);
                    button.setVisible(false);
                }
                final Enumeration<AbstractButton> e2 = this.rowTwoGroup.getElements();
                while (e2.hasMoreElements()) {
                    e2.nextElement().setBackground(PlotData.getInputColor());
                }
            }
            else if (this.rowTwoGroup.getSelection() != null) {
                final Enumeration<AbstractButton> e3 = this.rowTwoGroup.getElements();
                while (e3.hasMoreElements()) {
                	AbstractButton button = e3.nextElement();
                    button.setEnabled(false);
                    button.setBackground(Color.lightGray);
                    button.setVisible(false);
                }
                final Enumeration<AbstractButton> e4 = this.rowOneGroup.getElements();
                while (e4.hasMoreElements()) {
                    e4.nextElement().setBackground(PlotData.getInputColor());
                }
            }
            this.phase = 2;
        }
        else if (e.getSource() instanceof JRadioButton && this.addMeaButton.isSelected() && this.phase == 2) {
            final JRadioButton src = (JRadioButton)e.getSource();  
		    this.inField.setText(src.getToolTipText());
		    this.refButton.setBackground(Color.LIGHT_GRAY);
		    this.refButton.setEnabled(false);
		    this.refButton.setVisible(true);
		    this.refButton.setSelected(false);
		    for (i = 0; i < this.portButtons.size(); ++i) {
		        this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
		        this.portButtons.get(i).setEnabled(false);
		        this.portButtons.get(i).setVisible(true);
		        this.portButtons.get(i).setSelected(false);
		    }
		    this.rowOneGroup.clearSelection();
		    this.rowTwoGroup.clearSelection();
		    // Phase 3 keeps further radio clicks from matching either add branch until
		    // enableSelection runs again.
		    this.phase = 3;
		    this.addMeaButton.setSelected(false);
		    int outValue;
		    if (this.outField.getText().equals("REF")) {
		        outValue = -4;
		    }
		    else{
		    	if (this.outField.getText().equals("GND")) {
		    		outValue = -1;
		    	}
		    	else{
		    		outValue = Integer.parseInt(this.outField.getText());
		    	}
		    }
		    int inValue;
		    if (this.inField.getText().equals("REF")) {
		    	inValue = -4;
		    }
		    else {
		    	if (this.inField.getText().equals("GND")) {
		    		inValue = -1;
		    	}
		    	else{
		    		inValue = Integer.parseInt(this.inField.getText());
		    	}
		    }
		    this.addPair(outValue, inValue);
        }
        else if (e.getSource() == this.fullSweepButton && this.fullSweepButton.isSelected()) {
            // Asks whether the clicked electrode is the input or the reference of the sweep;
            // closing the dialog gives -1 and cancel gives 2, and both untoggle the sweep button.
            final Object[] options = { "select input-electrode", "select reference-electrode", "cancel" };
            this.sweepChoice = JOptionPane.showOptionDialog(this, "", "Full-Sweep-Options", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (this.sweepChoice == -1 || this.sweepChoice == 2) {
                this.fullSweepButton.setSelected(false);
            }
            else {
                this.enableSelection();
            }
        }
        else if (e.getSource() instanceof JRadioButton && this.fullSweepButton.isSelected() && this.phase == 1) {
            final JRadioButton src = (JRadioButton)e.getSource();
            final Vector<Integer> vpairs = new Vector<Integer>();
            if (this.rowOneGroup.getSelection() == null) {
                final Enumeration<AbstractButton> buttons = this.rowOneGroup.getElements();
                while (buttons.hasMoreElements()) {
                    final AbstractButton button = buttons.nextElement();
                    vpairs.addElement(Integer.parseInt(button.getToolTipText()));
                }
            }
            if (this.rowTwoGroup.getSelection() == null) {
                final Enumeration<AbstractButton> buttons = this.rowTwoGroup.getElements();
                while (buttons.hasMoreElements()) {
                    final AbstractButton button = buttons.nextElement();
                    // In the MEA60 layout the ground button is labelled GND, so it is added as -1.
                    try{
                    	vpairs.addElement(Integer.parseInt(button.getToolTipText()));
                    } catch (NumberFormatException ex) {
                		if("GND".equals(button.getToolTipText()))
                			vpairs.addElement(-1);
                	}
                }
            }
            // Choice 0 makes the clicked electrode the first element of each pair: clicking port 5
            // in row one against a row two of n buttons adds n pairs {5, x}.
            if (this.sweepChoice == 0) {
                int by;
                if (src.getToolTipText().equals("REF")) {
                    by = -4;
                }
                else{
                    if (src.getToolTipText().equals("GND")) {         
                    	by = -1;
                    }
                    else
                    	by = Integer.parseInt(src.getToolTipText());
                }
                for (int i2 = 0; i2 < vpairs.size(); ++i2) {
                	this.addPair(by, vpairs.get(i2));
                }
            }
            else if (this.sweepChoice == 1) {
                int by;
                if (src.getToolTipText().equals("REF")) {
                    by = -4;
                }
                else{
                    if (src.getToolTipText().equals("GND")) {
                    	by = -1;
                    }
                    else
                    	by = Integer.parseInt(src.getToolTipText());
                }
                for (int i2 = 0; i2 < vpairs.size(); ++i2) {
                    this.addPair(vpairs.get(i2), by);
                }
            }
            else {
                this.resetSelection();
            }
            // Only the port buttons are greyed here. phase stays at 1 and the toggle is released,
            // so radio clicks match no branch until a new sweep or add begins.
            for (i = 0; i < this.portButtons.size(); ++i) {
                this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
                this.portButtons.get(i).setEnabled(false);
            }
            this.rowOneGroup.clearSelection();
            this.rowTwoGroup.clearSelection();
            this.fullSweepButton.setSelected(false);
        }
        else if (e.getSource() == this.addExtButton){
        	// External channels 1 to 8 are stored as 300 + n on both sides; for example, channel 3
        	// becomes {303, 303}. Cancelling the dialog returns null and adds nothing.
        	final Integer[] extChannels = { 1, 2, 3, 4, 5, 6, 7, 8 };
            final Integer extChannel = (Integer)JOptionPane.showInputDialog(this, "Select external channel:", "Ext-Channel", JOptionPane.QUESTION_MESSAGE, null, extChannels, extChannels[0]);
            if(extChannel!=null){
            	final int n = extChannel + 300;
                this.addPair(n, n);
            }
        }
    }
    
    /**
     * Paints the current electrode image at the origin; the enclosing class lays the port buttons
     * out on top of it.
     */
    public final class ImagePanel extends JPanel {              
        private Image image;
        
        public ImagePanel() {
            this.loadImage(testerSW.class.getResource("icons/mea-generic.jpg"));
        }
        
        /**
         * Reads the image and scales it to 300x300 with hint 4 (Image.SCALE_SMOOTH). If ImageIO
         * returns null, the previous image and size stay, and read errors are only printed.
         */
        public final void loadImage(final URL fName) {
            try {
                this.image = ImageIO.read(fName);
                if (this.image != null) {
                    this.image = this.image.getScaledInstance(300, 300, 4);
                    this.setPreferredSize(new Dimension(300, 300));
                    this.repaint();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
		protected final void paintComponent(final Graphics g) {
            if (this.image != null) {
                g.drawImage(this.image, 0, 0, this);
            }
        }
    }
    
    /**
     * Renders an int[2] pair as "first - second", naming -4 REF and -1 GND; for example, {-4, 12}
     * shows as "REF - 12". External values show as their raw 300 + n number.
     */
    final class PairCellRenderer extends DefaultListCellRenderer
    {
        private PairCellRenderer() {}

        @Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            String displayValue = "";
            if (((int[])value)[0] == -4) {
                displayValue = "REF -";
            }
            else if (((int[])value)[0] == -1) {
                displayValue = "GND - ";
            }
            else {
                displayValue = ((int[])value)[0] + " -";
            }
            if (((int[])value)[1] == -4) {
                displayValue += " REF";
            }
            else if (((int[])value)[1] == -1) {
                displayValue += " GND";
            }
            else {
                displayValue = displayValue + " " + ((int[])value)[1];
            }
            return super.getListCellRendererComponent(list, displayValue, index, isSelected, cellHasFocus);
        }
    }
}
