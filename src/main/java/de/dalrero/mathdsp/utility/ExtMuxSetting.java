/*
 * Builds a list of four-port channel entries (C, R, W and WS) through a step-by-step chain of
 * combo boxes. Pressing the add toggle fills and enables the C-port combo. Each real choice then
 * disables that combo, detaches this listener from it and fills the next one, until the WS choice
 * appends a String[4] to the list and resetSelection clears all combos. The W and WS combos leave
 * out the 8-channel bank of the chosen C-port and R-port respectively. Entries can also come from
 * addEntries, are deleted with the delete key, and are read back column by column as int arrays by
 * the getters.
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

public final class ExtMuxSetting extends JPanel implements ActionListener{

    private JComboBox cPortCombo;
    private JComboBox rPortCombo;
    private JComboBox wPortCombo;
    private JComboBox wsPortCombo;
    private JToggleButton addButton;
    /**
     * Holds String[] entries of four decimal strings in C, R, W, WS order, where W may also be
     * REF; the getters and PortEntryRenderer all rely on this layout.
     */
    private JList entryList;
    
    /**
     * Number of channels offered in each combo, numbered from 1; 32 gives four banks of 8, which
     * ChannelLabelRenderer labels A to D.
     */
    private int channelCount;
    
    public ExtMuxSetting(){
        
        Dimension dim = new Dimension(90, 20);
        
        cPortCombo = new JComboBox();
        // All four combos start empty and disabled; only actionPerformed fills and enables them,
        // one at a time.
        cPortCombo.setEnabled(false);
        cPortCombo.setPreferredSize(dim);
        cPortCombo.setRenderer(this.new ChannelLabelRenderer());
        
        rPortCombo = new JComboBox();
        rPortCombo.setEnabled(false);
        rPortCombo.setPreferredSize(dim);
        rPortCombo.setRenderer(this.new ChannelLabelRenderer());
        
        wPortCombo = new JComboBox();
        wPortCombo.setEnabled(false);
        wPortCombo.setPreferredSize(dim);
        wPortCombo.setRenderer(this.new ChannelLabelRenderer());

        wsPortCombo = new JComboBox();
        wsPortCombo.setEnabled(false);
        wsPortCombo.setPreferredSize(dim);
        wsPortCombo.setRenderer(this.new ChannelLabelRenderer());
        
        addButton = new JToggleButton("add");
        // Pressing the toggle starts a selection and releasing it abandons the selection.
        addButton.addActionListener(this);
        
        entryList = new JList(new DefaultListModel());
        entryList.setCellRenderer(this.new PortEntryRenderer());
        entryList.addKeyListener(new KeyAdapter(){
            @Override
            public final void keyReleased(KeyEvent e) {
               // delete key removes the selected entries
               if(e.getKeyChar() == '\u007F'){
                   removeSelectedEntries();
               }
            }
        });

        JScrollPane scrollPane;

        (scrollPane = new JScrollPane(entryList)).setPreferredSize(new Dimension(100, 150));
        
        setLayout(new GridBagLayout());
        
        Insets leftRightConstr = new Insets(0, 0, 2, 5);
        Insets rightLeftConstr = new Insets(0, 5, 2, 0);
        
        JPanel configPanel;
        
        (configPanel = new JPanel(new GridBagLayout())).setBorder(BorderFactory.createTitledBorder("Channel-settings"));
        
        MathDspUtils.addToGridBag(configPanel, new JLabel("C-Port"), 0, 0, 1, 1, 0.d, 0.d, GridBagConstraints.NONE, GridBagConstraints.CENTER, leftRightConstr);
        MathDspUtils.addToGridBag(configPanel, new JLabel("R-Port"), 1, 0, 1, 1, 0.d, 0.d, GridBagConstraints.NONE, GridBagConstraints.CENTER, rightLeftConstr);
        MathDspUtils.addToGridBag(configPanel, cPortCombo, 0, 1, 1, 1, 0.d, 0.d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, leftRightConstr);
        MathDspUtils.addToGridBag(configPanel, rPortCombo, 1, 1, 1, 1, 0.d, 0.d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, rightLeftConstr);
        MathDspUtils.addToGridBag(configPanel, new JLabel("W-Port"), 0, 2, 1, 1, 0.d, 0.d, GridBagConstraints.NONE, GridBagConstraints.CENTER, leftRightConstr);
        MathDspUtils.addToGridBag(configPanel, new JLabel("WS-Port"), 1, 2, 1, 1, 0.d, 0.d, GridBagConstraints.NONE, GridBagConstraints.CENTER, rightLeftConstr);
        MathDspUtils.addToGridBag(configPanel, wPortCombo, 0, 3, 1, 1, 0.d, 0.d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, leftRightConstr);
        MathDspUtils.addToGridBag(configPanel, wsPortCombo, 1, 3, 1, 1, 0.d, 0.d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, rightLeftConstr);
        MathDspUtils.addToGridBag(configPanel, addButton, 0, 4, 2, 1, 0.d, 0.d);
        

        // The list sits in column 0 spanning three rows and the channel settings sit in column 1;
        // with equal weights and LINE_END/LINE_START anchors, both hug the shared column boundary.
        MathDspUtils.addToGridBag(this, scrollPane, 0, 0, 1, 3, .5d, 1.d, GridBagConstraints.NONE, GridBagConstraints.LINE_END);
        MathDspUtils.addToGridBag(this, configPanel, 1, 0, 1, 1, .5d, 1.d, GridBagConstraints.NONE, GridBagConstraints.LINE_START, new Insets(3,5,3,0));
        
        // Only actionPerformed reads this, so setting it after the combos are built is enough.
        channelCount = 32;
    }
    
    /**
     * Removes every selected entry, then abandons any half-built entry through resetSelection;
     * nothing happens if no entry is selected.
     */
    private void removeSelectedEntries(){
        int[] indices = entryList.getSelectedIndices();
        Arrays.sort(indices);
    
        if(indices.length > 0){
            // Removing from the highest index down keeps the lower indices valid; with 1 and 3
            // selected, removing 1 first would shift the old index 3 to 2.
            for(int i=indices.length-1; i>=0; i--){
                ((DefaultListModel)entryList.getModel()).remove(indices[i]);
            }
            resetSelection();
        }
    }
    
    /**
     * Returns the panel to its idle state: all combos empty, disabled and without this listener,
     * and the add toggle released.
     */
    private void resetSelection(){
        // Detaching first means this panel gets no action events from these combos until
        // actionPerformed re-attaches each one after filling it.
        rPortCombo.removeActionListener(this);
        cPortCombo.removeActionListener(this);
        wPortCombo.removeActionListener(this);
        wsPortCombo.removeActionListener(this);
        
        rPortCombo.removeAllItems();
        cPortCombo.removeAllItems();
        wPortCombo.removeAllItems();
        wsPortCombo.removeAllItems();
        
        rPortCombo.setEnabled(false);
        cPortCombo.setEnabled(false);
        wPortCombo.setEnabled(false);
        wsPortCombo.setEnabled(false);
        
        // setSelected does not fire an action event, so releasing the toggle here does not
        // re-enter actionPerformed.
        addButton.setSelected(false);
    }
    
    /**
     * Parses column 0 of every entry as a decimal string, as actionPerformed and addEntries store
     * it; an empty list gives an empty array.
     */
    public final int[] getCPorts(){
        int[] returnPorts = new int[entryList.getModel().getSize()];
        
        for(int i=0; i<returnPorts.length; i++){
            returnPorts[i] = Integer.parseInt(
                    ((String[])entryList.getModel().getElementAt(i))[0]
                    );
        }
        
        return returnPorts;
    }
    
    /**
     * Same as getCPorts for column 1; the four getters return arrays of equal length in list
     * order, so index i of each describes the same entry.
     */
    public final int[] getRPorts(){
        int[] returnPorts = new int[entryList.getModel().getSize()];
        
        for(int i=0; i<returnPorts.length; i++){
            returnPorts[i] = Integer.parseInt(
                    ((String[])entryList.getModel().getElementAt(i))[1]
                    );
        }
        
        return returnPorts;        
    }
    
    /**
     * A "REF" entry in column 2 is the reference port, -4 as in the other port settings.
     */
    public final int[] getWPorts(){
        int[] returnPorts = new int[entryList.getModel().getSize()];
        
        for(int i=0; i<returnPorts.length; i++){
            returnPorts[i] = Integer.parseInt(
                    ((String[])entryList.getModel().getElementAt(i))[2].replace("REF", "-4")
                    );
        }
        
        return returnPorts;        
    }
    
    /**
     * Same as getCPorts for column 3.
     */
    public final int[] getWSPorts(){
        int[] returnPorts = new int[entryList.getModel().getSize()];
        
        for(int i=0; i<returnPorts.length; i++){
            returnPorts[i] = Integer.parseInt(
                    ((String[])entryList.getModel().getElementAt(i))[3]
                    );
        }
        
        return returnPorts;        
    }
    
    /**
     * Appends one entry per index of cPorts, reading the same index of the other arrays and
     * storing each port as a decimal string the getters can parse back; for example, 3, 11, -4 and
     * 20 give an entry shown as 3 - 11 - -4 - 20.
     */
    public final void addEntries(int[] cPorts, int[] rPorts, int[] wPorts, int[] wsPorts){
        if(cPorts.length != rPorts.length && rPorts.length == wPorts.length && wPorts.length == wsPorts.length){
            throw new IllegalArgumentException("Input.length must be output.length.");
        }
        
        for(int i=0; i<cPorts.length; i++){
            ((DefaultListModel)entryList.getModel()).addElement(new String[]{Integer.toString(cPorts[i]), Integer.toString(rPorts[i]), Integer.toString(wPorts[i]), Integer.toString(wsPorts[i])});
       
        }
    }
    
    /**
     * Resets any selection in progress first, so toggling leaves no combo half filled; the combos
     * stay disabled until add is pressed again.
     */
    public final void setControlsEnabled(boolean enable){
        resetSelection();
        entryList.setEnabled(enable);
        addButton.setEnabled(enable);    
    }
     
    @Override
    public final void actionPerformed(ActionEvent e) {
        int selectedCPort = 0;
        int selectedRPort = 0;
        
        // Each branch handles one step, and the event source shows which combo has just been
        // chosen.
        if(e.getSource() == addButton){
            if(addButton.isSelected()){
                // The first item is a select placeholder; the later branches ignore it, so only
                // real channel numbers move the chain forward.
                cPortCombo.addItem("select");
            
                for(int i=0; i<channelCount; i++){
                    cPortCombo.addItem(i+1);
                }
            
                cPortCombo.setEnabled(true);

                // The listener is attached after the items are added, so filling the combo does
                // not reach this method.
                cPortCombo.addActionListener(this);
            }
            else{
                resetSelection();
            }
        }
        else if(e.getSource() == cPortCombo){
            // Comparing with the String placeholder is false for the Integer items, so any channel
            // number proceeds.
            if(!cPortCombo.getSelectedItem().equals("select")){
                cPortCombo.setEnabled(false);
                
                cPortCombo.removeActionListener(this);
            
                // Earlier combos stay disabled but keep their chosen item, which the later steps
                // read.
                rPortCombo.addItem("select");
            
                for(int i=0; i<channelCount; i++){
                    rPortCombo.addItem(i+1);
                }
                
                rPortCombo.setEnabled(true);
                rPortCombo.addActionListener(this);
            }
        }
        else if(e.getSource() == rPortCombo){
            if(!rPortCombo.getSelectedItem().equals("select")){
                rPortCombo.setEnabled(false);
                rPortCombo.removeActionListener(this);
            
                wPortCombo.addItem("select");
                // REF is offered only for the W port, and getWPorts turns it into -4.
                wPortCombo.addItem("REF");
                // The combo holds Integer items, so parsing their toString gives back the channel
                // number.
                selectedCPort = Integer.parseInt(cPortCombo.getSelectedItem().toString());
                selectedCPort--;

                // bank of 8 channels the C-port belongs to; its channels are not offered
                selectedCPort /= 8;

                // With C-port 11, 10 / 8 = 1, so i = 8 to 15 (channels 9 to 16, bank B) are
                // skipped and W offers REF, 1 to 8 and 17 to 32.
                for(int i=0; i<channelCount; i++){
                    if((i/8) != selectedCPort){
                        wPortCombo.addItem(i+1);
                    }
                }

                wPortCombo.setEnabled(true);
                wPortCombo.addActionListener(this);
            }
        }
        else if(e.getSource() == wPortCombo){
            if(!wPortCombo.getSelectedItem().equals("select")){
                wPortCombo.setEnabled(false);
                wPortCombo.removeActionListener(this);

                wsPortCombo.addItem("select");
            
                selectedRPort = Integer.parseInt(rPortCombo.getSelectedItem().toString());
                selectedRPort--;

                // bank of 8 channels the R-port belongs to; its channels are not offered
                selectedRPort /= 8;
            
                // With R-port 5, 4 / 8 = 0, so channels 1 to 8 are skipped and WS offers 9 to 32.
                for(int i=0; i<channelCount; i++){
                    if((i/8) != selectedRPort){
                        wsPortCombo.addItem(i+1);
                    }
                }

                wsPortCombo.setEnabled(true);
                wsPortCombo.addActionListener(this);
            }
        }
        else if(e.getSource() == wsPortCombo){
            // Every combo still holds its chosen item, so the new entry records all four choices
            // before resetSelection clears them.
            if(!wsPortCombo.getSelectedItem().equals("select")){
                ((DefaultListModel)entryList.getModel()).addElement(
                new String[]{cPortCombo.getSelectedItem().toString(), 
                        rPortCombo.getSelectedItem().toString(), 
                        wPortCombo.getSelectedItem().toString(),
                        wsPortCombo.getSelectedItem().toString()});
                resetSelection();
            }
        }
    }
    
    /**
     * Shows a channel number by its position in the bank and the bank letter: 11 becomes 10, 10 /
     * 8 = 1 and 10 % 8 + 1 = 3, giving 3B. Non-numbers such as select or REF make parseInt throw
     * and are shown unchanged, and a null value shows empty. Numbers above 64 leave the label
     * empty.
     */
    final class ChannelLabelRenderer extends DefaultListCellRenderer{

        @Override
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
                int portNr = 0;
                String label = "";
                
                // shows a channel number as its position within bank A to H
                try{
                    portNr =  Integer.parseInt(value.toString());
                    portNr--;
                    if(portNr/8 == 0){
                        label = ((portNr%8)+1) + "A";
                    }
                    else if(portNr/8 == 1){
                        label = ((portNr%8)+1) + "B";
                    }
                    else if(portNr/8 == 2){
                        label = ((portNr%8)+1) + "C";
                    }
                    else if(portNr/8 == 3){
                        label = ((portNr%8)+1) + "D";
                    }
                    else if(portNr/8 == 4){
                        label = ((portNr%8)+1) + "E";
                    }
                    else if(portNr/8 == 5){
                        label = ((portNr%8)+1) + "F";
                    }
                    else if(portNr/8 == 6){
                        label = ((portNr%8)+1) + "G";
                    }
                    else if(portNr/8 == 7){
                        label = ((portNr%8)+1) + "H";
                    }
                }
                catch(Exception exc){
                    if(value == null){
                        label = "";
                    }
                    else{
                        label = value.toString();
                    }
                }
            
            return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        }
    }
    
    /**
     * Shows an entry as its four columns joined by " - ", for example 3 - 11 - REF - 20.
     */
    final class PortEntryRenderer extends DefaultListCellRenderer{

        @Override
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
            String label = "";
            
            label = ((String[])value)[0] + " - " + ((String[])value)[1] + " - " + ((String[])value)[2] + " - " + ((String[])value)[3];
                        
            return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        }
    }
}
