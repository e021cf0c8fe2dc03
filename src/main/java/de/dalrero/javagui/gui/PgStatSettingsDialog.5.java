package de.dalrero.javagui.gui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.Device5V;
import de.dalrero.mathdsp.hardware.DualRangeDevice;
import de.dalrero.mathdsp.hardware.ExtendedFrontEnd;
import de.dalrero.mathdsp.hardware.HighCurrentDevice;
import de.dalrero.mathdsp.hardware.LowCurrentDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

@SuppressWarnings("serial")
public final class PgStatSettingsDialog extends JDialog implements ActionListener,TableModelListener
{

    private JButton okButton;
    private JButton[] phaseButtons;
    private JButton[] groupButtons;
    private JButton clearButton;
    private JTable impedanceTable;
    private JTable  [] phaseTables;
    private JCheckBox[] channelCheckBoxes;

    private Vector <JComboBox<String>> comboRows;
    private Vector <JComboBox<String>> comboRows2;
    
    private String[] voltageUnits = new String[]{ "mV", "V"};
    private String[] currentUnits = new String[]{ "\u00B5A", "mA", "A"};
    private String[] timeUnits= new String[]{ "s", "min", "h"};
    private JComboBox<Integer> modeCombo = new JComboBox<Integer>( new Integer[] {  1,2 }  );
    

    int deviceType = 0;
    
    
    final class ChannelNameRenderer extends DefaultListCellRenderer
    {
        private ChannelNameRenderer()
        {
        }
        
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            final String name = ((PGStatDevice)device).getElectrodeConfigLabel(((Integer)value).intValue());
            return (JLabel)super.getListCellRendererComponent(list,name,index,isSelected,cellHasFocus);
        }
        
    }
    
    final class ChannelGainRenderer extends DefaultListCellRenderer
    {
        private ChannelGainRenderer()
        {
        }
        
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            final String type = ((PGStatDevice)device).getTypeName(((Integer)value).intValue());
            return (JLabel)super.getListCellRendererComponent(list,type,index,isSelected,cellHasFocus);
        }
        
    }
    
    final class ChannelFilterRenderer extends DefaultListCellRenderer
    {
        private ChannelFilterRenderer()
        {
        }
        
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            final String state = ((PGStatDevice)device).getStateName(((Integer)value).intValue());
            return (JLabel)super.getListCellRendererComponent(list,state,index,isSelected,cellHasFocus);
        }
        
    }
    
    final class ChannelOffsetRenderer extends DefaultListCellRenderer
    {
        private ChannelOffsetRenderer()
        {
        }
        
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            final String option = ((PGStatDevice)device).getOptionName(((Integer)value).intValue());
            return (JLabel)super.getListCellRendererComponent(list,option,index,isSelected,cellHasFocus);
        }
        
    }

    final class ChannelModeRenderer extends DefaultListCellRenderer
    {
        private ChannelModeRenderer()
        {
        }
        
        @Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            final String option = ((PGStatDevice)device).getEventName(((Integer)value).intValue());
            return (JLabel)super.getListCellRendererComponent(list,option,index,isSelected,cellHasFocus);
        }
        
    }
	
    /**
	 *internal data
	 */
	private int[] detailColumns = new int[]{7,8,9,12,13,16};
	private HashMap <int[],Object> cache = new HashMap();
	private int adjustableWidth = 0;
    int defaultFieldColumns = 20;
    private int selectedRow = -1;

    Device device;
    /**
     * Keeps the group button of a phase table, or the clear button of the impedance table, enabled
     * only while the table holds more than one row. A table always carries one trailing empty row,
     * so a row count of 1 means no real entries.
     */
    private void updateButtonState(int phase, boolean impedance)
    {
        if (  impedance == false   )
        {
            // Either array, or its entry for this phase, may not exist yet while the dialog is
            // being built, so nothing is touched until both are present.
            if (   ((phaseTables != null && phaseTables[phase] != null) && (groupButtons != null && groupButtons[phase] != null))  )
            {
                if (   (phaseTables[phase].getRowCount() == 1)  )
                {
                    if ((groupButtons[phase].isEnabled()))
                    {
                        groupButtons[phase].setEnabled(false);
                    }   
                    return;
                }
                
                
            
                if (   (phaseTables[phase].getRowCount() > 1)  )
                {
                    if (  !(groupButtons[phase].isEnabled())  )
                    {
                        groupButtons[phase].setEnabled(true);
                        return;
                    }
                }
            }
        }
        
        if (   ( impedance == true )  &&  (impedanceTable != null)  )
        {
            if (    impedanceTable != null &&  clearButton != null )
            {
                if (   (impedanceTable.getRowCount() > 1)  )
                {
                    if (  !(clearButton.isEnabled())  )
                    {
                        clearButton.setEnabled(true);
                        return;
                    }
                }
            
                if (   (impedanceTable.getRowCount() == 1)  )
                {
                    if ((clearButton.isEnabled()))
                    {
                        clearButton.setEnabled(false);
                    }
                }
            
            }
        }
        
    }

    
    /**
     * Acts as a select-all toggle: if every channel is already checked all are cleared, otherwise
     * all are checked. An empty checkbox array leaves the flag true and does nothing.
     */
    private void toggleAllSelected()
    {
        boolean flag = true;
        
        
        for (int i = 0; i < channelCheckBoxes.length; i ++)
        {
            flag &= channelCheckBoxes[i].isSelected();
        }
        
        for (int i = 0; i < channelCheckBoxes.length; i ++)
        {
            channelCheckBoxes[i].setSelected(!flag);
        }
        
    }

    /**
     * Reacts only to cell updates. Edits in the impedance table and in each phase table enforce
     * dependent columns and append a fresh row when the last row is edited. Validation, button
     * state and refresh run after every event type, not only after updates.
     */
    @Override
	public final void tableChanged(final TableModelEvent e)
    {
        if (  e.getType() == TableModelEvent.UPDATE)
        {
            final DefaultTableModel tmpmodel = (DefaultTableModel)e.getSource();
            
            // The impedance table is recognised by model identity, so its model must not be shared
            // with any phase table.
            if (  tmpmodel == impedanceTable.getModel()  )
            {
                
                int[] row;
                int[] col;
                JTable table;

                table = impedanceTable;
                
                if ( (table == null) )
                {
                	return;
                }
                row = new int[]{ e.getFirstRow() };
                col = new int[]{ e.getColumn() };

                for (int i = 0; i <= row.length-1; i++)
                {
                    for (int j = 0; j <= col.length-1; j++)
                    {
                        if (  (device instanceof Device10V)  )
                      {
                            // On 10 V devices, editing any column other than 0, 9 or 10 resets
                            // those three to fixed values. The resulting setValueAt calls fire
                            // further update events on columns 0, 9 and 10, which do not meet this
                            // condition, so the recursion stops after one level.
                            if (  (col[0] != 0)  &&  (col[0] != 9)  &&  (col[0] != 10) )
                            {
                                 table.setValueAt( 1 , row[0] , 0);
                                 table.setValueAt( 0 , row[0] , 9);
                                 table.setValueAt( 0 , row[0] , 10);
                            }
                            
                        }

                    }
                    
                    /* add a new row if changed row is last row*/
                    if (  row[0] == impedanceTable.getRowCount() -1  )
                    {
                        addRow5();
                    }
                    
                }

            }
            else
            {

                int[] row;
                int[] col;
                JTable table;
                int phase=-1;
                table = null;

                // Finds which phase table sent the event; if no table's model matches, the event
                // is ignored.
                for (int i = 0; i < phaseTables.length; i++)
                {
                
                    if (  tmpmodel == phaseTables[i].getModel()  )
                    {
                        table = phaseTables[i];
                        phase = i;
                    }
                }

                if ( (table == null) )
                {
                	return;
                }
                row = new int[]{ e.getFirstRow() };
                col = new int[]{ e.getColumn() };
                
                for (int i = 0; i <= row.length-1; i++)
                {
                    for (int j = 0; j <= col.length-1; j++)
                    {
                        if (  col[j] == 0  )
                        {

                            // A unit combo must exist for the row; rows beyond the combo vectors
                            // get no unit update.
                            if (  row[i] < (int)(comboRows.size())  )
                            {
                                comboRows.get(row[i]).removeAllItems();
                                

                                String[] tmpunits = null;
                                String[] tmpunits2 = null;
                                if (  table.getValueAt(row[i], 0) != null )
                                {
                                
                                    // Column 0 selects the mode. Mode 1 swaps the unit lists so
                                    // that the first unit column offers current units and the
                                    // second voltage units; every other mode uses voltage first
                                    // and current second.
                                    if ( ((int)((Integer)table.getValueAt(row[i], 0)) == 2)  )
                                    {
                                        tmpunits = (String[])voltageUnits;
                                        tmpunits2 = (String[])currentUnits;
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 0)) == 1)   )
                                    {
                                        tmpunits =(String[]) currentUnits;
                                        tmpunits2 =(String[]) voltageUnits;
                                    }
                                    else
                                    {
                                        tmpunits = (String[])voltageUnits;
                                        tmpunits2 = (String[])currentUnits;
                                    }
                                    
                                    for (int k = 0; k < tmpunits.length; k++)
                                
                                    {
                                        comboRows.get(row[i]).addItem(tmpunits[k]);

                                    }


                                    comboRows2.get(row[i]).removeAllItems();
                                    for (int k = 0; k < tmpunits2.length; k++)
                                
                                    {
                                        comboRows2.get(row[i]).addItem(tmpunits2[k]);
                                    }

                                    
                                    // The listener is removed while the dependent columns are
                                    // rewritten, so these writes do not re-enter this method; it
                                    // must be added back at the end of the block or the table
                                    // stops reacting to edits.
                                    table.getModel().removeTableModelListener(this);
                                    // The default unit is the last entry of each list, which is V
                                    // for voltage and A for current.
                                    table.setValueAt(tmpunits[tmpunits.length-1], row[i], 4);
                                    table.setValueAt(tmpunits2[tmpunits2.length-1], row[i], 9);
                                    storeCellValue(phase, row[i], 9, tmpunits2[tmpunits2.length-1]);
                                   
                                    
                                    // Mode 4 zeroes column 2 and gives column 3 a single 0 value;
                                    // on BasicFrontEnd devices it also fixes gain 1 and zero
                                    // compliance.
                                    if (    ((int)((Integer)table.getValueAt(row[i], 0)) == 4)   )
                                    {
                                        table.setValueAt( 0 , row[i],2);
                                        table.setValueAt( new double[]{0} , row[i],3);   
                                        
                                        if (   (device instanceof BasicFrontEnd)   )
                                        {
                                            table.setValueAt( 1 , row[i],1);   
                                            setCompliance(phase, row[i], 0);
                                        }

                                        
                                    }              
                                    else
                                    { 
                                        applyModeRenderer(modeCombo);

                                        if (   (table.getValueAt(row[i], 2) == null) )
                                        {
                                        
                                        }
                                        else if (  ((int)((Integer)table.getValueAt(row[i], 2)) == 0) )
                                        {
                                            table.setValueAt(1 , row[i],2);        
                                        }
                                    }
                                    
                                    /* if no impedance, disable impedance mode */
                                    
                                    if(  (   (device instanceof PGStatDevice && !(((PGStatDevice)device).isImpedanceEnabled()))  ||   (device instanceof DualRangeDevice && !(DualRangeDevice.isUnsupported()))  ) )
                                    {
                                        table.setValueAt(0, row[i], 10);
                                        table.setValueAt(1, row[i], 11);

                                    }
                                    
                                    if (  (device instanceof Device10V)  )
                                    {
                                        table.setValueAt(1, row[i], 11);
                                    }
                                    
                                    /* set compliance to 0 for modes 0, 2 and 4 */
                                    
                                    if (    (   (device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)  )    &&
 (((int)((Integer)table.getValueAt(row[i], 0)) == 0) || ((int)((Integer)table.getValueAt(row[i], 0)) == 2) || ((int)((Integer)table.getValueAt(row[i], 0)) == 4)  )  )
                                    {

                                        setCompliance(phase, row[i], 0);   
                                                                            
                                    }
                                    
                                    // On front-end devices in mode 1, the compliance follows the
                                    // current range of the selected gain. The value returned by
                                    // readCompliance is overwritten straight away.
                                    if (     (  (device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)    )    &&   ((int)(Integer)table.getValueAt(row[i], 0) ==  1)    &&  (table.getValueAt(row[i], 1) != null)   )
                                    {
                                        int value0 = (int)(Integer)table.getValueAt(row[i],1);
                                        
                                        double tmpval = readCompliance(table,row[i]);
                                        tmpval = ((PGStatDevice)device).getCurrentRangeValue(value0);
                                        setCompliance(phase, row[i], tmpval);   

                                    }
                                    
                                    if (   (device instanceof Device5V) )
                                    {
                                        table.setValueAt( 1 , row[i],1);
                                        setCompliance(phase, row[i], ((Device5V)device).getCurrentRangeValue(1));   

                                    }
                                    
                                    if (  (device instanceof HighCurrentDevice) || (device instanceof LowCurrentDevice)  )   
                                    {
                                        table.setValueAt(0, row[i], 7);
                                        storeCellValue(phase, row[i], 7, 0);
                                        setCompliance(phase, row[i], 0);   
                                    }
                                    
                                   
                                    
                                    // CurrentRangeDevice overrides the earlier choices and forces
                                    // mode 3, column 2 and gain to 1, and column 7 and compliance
                                    // to 0. Because it runs last, it takes precedence over the
                                    // branches above.
                                    if (  device instanceof CurrentRangeDevice  )
                                    {
                                        table.setValueAt(3,row[i],0);
                                        
                                        
                                        table.setValueAt(1,row[i],2);
                                        table.setValueAt(1, row[i], 1);
                                        table.setValueAt(0, row[i], 7);
                                        storeCellValue(phase, row[i], 7, 0);
                                        setCompliance(phase, row[i], 0);   

                                    }
                                   
                                    // Columns 7 and 8 must never stay empty after a mode change;
                                    // an empty string in column 8 is treated like null.
                                    if (  table.getValueAt(row[i], 7) == null )
                                    {
                                        table.setValueAt(0,row[i],7);
                                        storeCellValue(phase, row[i], 7, 0);
                                    }
                                    if (  table.getValueAt(row[i], 8) == null  ||   table.getValueAt(row[i], 8).toString().isEmpty()  )
                                    {
                                        table.setValueAt(0,row[i],8); 
                                        storeCellValue(phase, row[i], 8, 0);
                                    }
                                    
                                    table.getModel().addTableModelListener(this);
                                }
                            }
                            
                        }
                        
                        
                        /* set value boxes according to current mode */
                        else if (   col[j] == 2  )   
                        {
                            // Sets up the parameter array in column 3 to match the value chosen in
                            // column 2. The listener is detached for the same reason as above.
                            table.getModel().removeTableModelListener(this);
                            double minStepWidth = 0;
                            double minPulseWidth = 0;
                            double minStepHeight = 0;
                            
                            // These fields take the values of getMaxCurrent, getMinVoltage and
                            // getMeanValue, and only PGStat devices supply them; all other devices
                            // use 0.
                            if (device instanceof PGStatDevice)
                            {
                                minStepWidth = ( (PGStatDevice)device).getMaxCurrent();
                                minPulseWidth = ( (PGStatDevice)device).getMinVoltage();
                                minStepHeight = ( (PGStatDevice)device).getMeanValue();
                            }
                            if (    (table.getValueAt(row[i], 2) != null )  )
                            {
                                if (  ((  (device instanceof HighCurrentDevice) || (device instanceof LowCurrentDevice)  ) && ((int)((Integer)table.getValueAt(row[i], 2)) == 4) )  )
                                {
                                    table.setValueAt(0, row[i], 10); 
                                }

                                if (  (  device instanceof PolyPotDevice  )  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                    table.setValueAt(1, row[i], 2);
                                    table.setValueAt(0,row[i],8); 
                                    storeCellValue(phase, row[i], 8, 0);
                                }

                                if (    ((int)((Integer)table.getValueAt(row[i], 2)) == 4)  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                }

                                if (    ((int)((Integer)table.getValueAt(row[i], 2)) == 3)  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                }

                                  // An empty column 3 gets a zeroed array sized by the column-2
                                  // value: 1 entry for 0 and 1, 6 for 2, 7 for 3 and 6 for 4.
                                  if (table.getValueAt(row[i], 3) == null)
                                    {


                                        if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 2)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0,0,0,0,0,0}      , row[i],3);  
                                        }

                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 1)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0}      , row[i],3);  
                                        }
                                        
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 0)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0}      , row[i],3);  
                                        }
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 3)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0, 0.0, minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}      , row[i],3);  
                                        }
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 4)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0, 0.0, minStepHeight, minPulseWidth, 0.0, 0.0}      , row[i],3);  
                                        }
                                }


                            
                                else
                                {
                                    // An existing array is resized so it matches the length
                                    // expected for the current column-2 value. The first entries
                                    // are kept and device defaults fill the step fields.
                                    if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 2)   )
                                    {
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if(  tmptable5.length > 2  )
                                        {
                                            table.setValueAt( 
                                                new double[]{tmptable5[0],tmptable5[1],tmptable5[2],tmptable5[3],tmptable5[4],tmptable5[5]}      , row[i],3);  
                                        }
                                    }

                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 1)   )
                                    {
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        table.setValueAt( 
                                        new double[]{tmptable5[0]}      , row[i],3);  
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 0)   )
                                    {
                                        table.setValueAt( 
                                        new double[]{0.0}      , row[i],3);  
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 3)   )
                                    {
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if (tmptable5 != null)
                                        {
                                            // A one-element array is widened by copying its value
                                            // into the first two slots. Example: {5} becomes {5,
                                            // 5, minStepWidth, minStepHeight, minPulseWidth, 0,
                                            // 0}.
                                            if (tmptable5.length == 1)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[0], minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length > 1 && tmptable5.length < 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length == 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], tmptable5[2], tmptable5[3], tmptable5[4], tmptable5[5], tmptable5[6]} , row[i],3);  
                                            }
                                        }
                                        
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 4)   )
                                    {
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if (tmptable5 != null)
                                        {
                                            if (tmptable5.length == 1)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[0], minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length > 1 && tmptable5.length < 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length == 6)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], tmptable5[2], tmptable5[3], tmptable5[4], tmptable5[5]} , row[i],3);  
                                            }
                                        }
                                        
                                    }
                                
                                }


                            }
                            
                            table.getModel().addTableModelListener(this);
                        }

                        
                        else if (  col[j] == 1   )
                        {
                            /* update compliance when the gain changes, except for modes 0, 2 and 4 on front-end devices */
                            if (         
                                (table.getValueAt(row[i], 1) != null) && !(
                                ((device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)  )   && 
                                ( (int)(Integer)table.getValueAt(row[i], 0)== 0    ||
                                (int)(Integer)table.getValueAt(row[i], 0)== 2    || (int)(Integer)table.getValueAt(row[i], 0)== 4)  
                                    )   )              
                            {
                                
                                    
                                    int value0 = (int)(Integer)table.getValueAt(row[i],1);
                                    
                                    
                                    
                                    double tmpval = readCompliance(table, row[i]);
                                    // Dual-range devices keep the entered compliance but clamp it
                                    // to the gain's range; an unparsable value (NaN) is set to the
                                    // upper limit. Example: 0.5 A at gain 1 becomes 0.1 A.
                                    if (   device instanceof DualRangeDevice    )//clamp to 0.0001 for gain 2, to 0.1 otherwise
                                    {
                                        if (value0 == 2)
                                        {
                                            if (  Double.isNaN(tmpval)  )
                                            {
                                                tmpval = 0.0001;
                                            }
                                            else if (   tmpval > 0.0001  )
                                            {
                                                tmpval = 0.0001;
                                            }
                                            else if (   tmpval < -0.0001  )
                                            {
                                                tmpval = -0.0001;
                                            }
                                        }//end if value0==2
                                        else
                                        {
                                            if (  Double.isNaN(tmpval)  )
                                            {
                                                tmpval = 0.1;
                                            }
                                            else if (   tmpval > 0.1  )
                                            {
                                                tmpval = 0.1;
                                            }
                                            else if (   tmpval < -0.1  )
                                            {
                                                tmpval = -0.1;
                                            }
                                        }//end if value0 == else
                                    }
                                    else
                                    {
                                        // Other devices are cast to PGStatDevice here, so this
                                        // branch assumes every non-dual-range device is one.
                                        tmpval = ((PGStatDevice)device).getCurrentRangeValue(value0);
                                    }
                                    
                                    
                                    setCompliance(phase, row[i], tmpval); 
                            }                          
                                    
                        }//end if col[j] == 1 
                        

                        else if (   (   (device instanceof Device10V) || (device instanceof Device5V)  ) &&
                                            (     col[j] == 14     || col[j] == 15    ) &&
                                    (table.getValueAt(row[i], 14) != null ) && (table.getValueAt(row[i], 15) != null )
                                )   //column data interval check triggers when either the value or time unit is changed
                        {
                            String unit = (String)table.getValueAt(row[i], 15);
                            double sec =  0.0D;
                            double value;

                            

                            // Column 14 may hold a Double or the edited text; a comma decimal
                            // separator is accepted in the text. Text that is not a number throws
                            // NumberFormatException out of this handler.
                            if ( table.getValueAt(row[i], 14) instanceof Double)
                            {
                                value = (double) table.getValueAt(row[i], 14);
                            }
                            
                            else
                            {
                                value = Double.parseDouble(( (String)table.getValueAt(row[i], 14) ).replaceAll(",", "."));
                            }
                            int multiplier = 1;

                            // The unit is compared by reference, so only the exact String
                            // instances from timeUnits select minutes or hours; any other string
                            // counts as seconds.
                            if (  unit == timeUnits[1]  )
                            {
                                multiplier = 60;
                            }
                            else if (   unit ==  timeUnits[2]   )
                            {
                                multiplier = 3600;
                            }

                            sec = value*multiplier;


                            // The negated test also rejects NaN. Example: 0.005 min is 0.3 s and
                            // passes, while 0.005 s is reset to 0.01 s.
                            if (  !(sec >= 0.01D   )  )
                            {
                                JOptionPane.showMessageDialog(this, "Measure Interval cannot be lower than 0.01s", "", JOptionPane.ERROR_MESSAGE);
                                
                                // These writes fire update events on columns 14 and 15 again; the
                                // reset value passes the check, so the loop ends there.
                                table.setValueAt(0.01, row[i], 14);
                                table.setValueAt(timeUnits[0], row[i], 15);
                                
                            }                
                        }//end data interval check

                        
                    }//for j
                    
                    
                    
                    /* add a new row if changed row is last row*/
                    if (  row[i] == table.getRowCount()-1  )
                    {
                        addPhaseRow(table);
                    }
                    
                }//for i
                
            }//else

        }//if TableModelEvent.update

        validateSettings(false);


        enablePhaseButtons();
        refreshAll();

        
    }

    private static double readCompliance(final JTable table, final int row)
    {//Returns compliance in A if successful parse operation, otherwise Double.NaN
        double tmpval;
        // Concatenates the value cell (12) with the unit cell (13) after stripping a trailing V or
        // A, so "5" + "mA" parses as the SI string "5m". Any failure, including a null cell,
        // yields NaN, so callers must test with Double.isNaN rather than comparing.
        String tmpstr;

        try{
        //parse compliance
        tmpstr = table.getValueAt(row, 12).toString()+table.getValueAt(row, 13).toString().replaceAll("V|A", "");
        tmpval = MathDspUtils.parseSiNumber( tmpstr  );

        }
        
        catch(Exception e)
        {
                                        tmpval = Double.NaN;
        }

        return tmpval;
    }

    /**
     * Writes a compliance given in amps into columns 12 and 13 of the phase table, choosing the
     * largest unit that keeps the number at or above 1. Example: 0.0005 A is stored as 500.0 with
     * the µA unit, 0.25 A as 250.0 mA, 2 A stays 2.0 A.
     */
    private void setCompliance(final int cell, final int row, final double value)
    {

        String tmpunit;
        JTable table = phaseTables[cell];

        double tmpval = value;

        // Zero and very small values fall into this branch, so a compliance of 0 is shown as 0 µA.
        if (   Math.abs(tmpval) < 0.001 ) //if value in amps smaller than 1mA switch units to uA
        {
            tmpval *= 1000000;
            tmpunit = currentUnits[0];
        }
        
        else if (   Math.abs(tmpval) < 1 ) //elseif value in amps smaller than 1A switch units to mA
        {
            tmpval *= 1000;
            tmpunit = currentUnits[1];
        }
        else //else use A
        {
            tmpunit = currentUnits[2];
        }
        // The unit is written before the value so that both cells agree by the time column 12
        // fires its change event; every write is mirrored into the cache through storeCellValue.
        table.setValueAt(tmpunit, row, 13);
        storeCellValue(cell,row, 13,tmpunit);
        table.setValueAt(tmpval, row, 12);
        storeCellValue(cell,row, 12,tmpval);
    }

    private static double readInterval(final JTable table, final int row)
    {
        // Builds a duration string from the interval value (14) and unit (15); "min" is rewritten
        // to "m" before parsing. Returns NaN when the unit is missing or the text cannot be
        // parsed.
        double tmpval;
        String tmpstr;

        try{
            if (   table.getValueAt(row, 15) == null  )
            {
                throw new Exception("No DataInterval unit selected");
            }
            //parse data interval
            tmpstr = table.getValueAt(row, 14).toString()+table.getValueAt(row, 15);
            tmpval = MathDspUtils.parseDuration( tmpstr.replaceAll("min", "m")  );

        }
        
        catch(Exception e)
        {
        	tmpval = Double.NaN;
        }

    	    return tmpval;
    }



    /**
     * Expects the interval in milliseconds and stores it in the largest unit it reaches. Example:
     * 90000 ms becomes 90 s, then 1.5 min; 7200000 ms becomes 7200 s, 120 min, then 2 h. Values
     * under 1000 are written unchanged with the seconds unit.
     */
    private void setIntervalValue(final JTable table, final int row, double interval, final boolean updateTable)
    {

        if (   interval < 1000 )
        {
            table.setValueAt(timeUnits[0], row, 15);
        }
        
        else if (   interval >= 1000 ) //depending on value, distribute to mins, hours
        {
            interval /= 1000;
            table.setValueAt(timeUnits[0], row, 15);

            
            if (   (interval >= 60)   )
            {
                interval /= 60;
                table.setValueAt(timeUnits[1], row, 15);
            }
            
            if (   (interval >= 60)   )
            {
                interval /= 60;
                table.setValueAt(timeUnits[2], row, 15);
            }
            
        }

        table.setValueAt(interval, row, 14);



    }



    /**
     * Same value+unit parsing as readCompliance, but signals failure with -1 instead of NaN, so a
     * genuine value of -1 cannot be told apart from a parse error.
     */
    private static double parseQuantity(Object value, Object unit)
	{
		
		try{
		return MathDspUtils.parseSiNumber( value.toString()+unit.toString().replaceAll("V|A", "")  );

		}
		
		catch(Exception ignored)
		{
		    return -1;
		}
		
	}
    
    
}
