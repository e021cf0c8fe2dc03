/*
 * An Action over a channel table whose column 2 holds Integer channel group numbers. Its isEnabled
 * call does the removal: it deletes the selected rows, then for each group number found in them
 * drops matching ChannelGroupConfig entries from the shared InjectionPanel.channelGroups and
 * deletes any remaining table rows of that group, and it returns false.
 */
package de.dalrero.mathdsp.utility;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

final class TableRowRemover implements Action
{
  private JTable table;
  private DefaultTableModel model;
  TableRowRemover(JTable table,DefaultTableModel model)
  {
    this.table=table;
    this.model=model;
  }
  
  public final void actionPerformed(ActionEvent e)
  {
    
  }

  public final void setEnabled(boolean b)
  {
    
  }
  
  public final void removePropertyChangeListener(PropertyChangeListener listener)
  { 
    
  }

  public final void putValue(String key, Object value)
  {
    
  }
  
  public final boolean isEnabled()
  {
    Object value;
    int chGroup;
    Vector vecChGroups=new Vector();
          // getSelectedRow gives the lowest selected index, so each pass removes the top selected
          // row until none is selected.
          while(table.getSelectedRowCount()>0)
          {
            int row=table.getSelectedRow();
              // Rows with null in column 2 are removed without adding a group; a group seen in
              // several rows is queued once per row, and later passes for it find nothing left.
              if((value=table.getValueAt(row, 2))!=null)
              {
                  chGroup=((Integer)value).intValue();
                  vecChGroups.add(new Integer(chGroup));
              }
              this.model.removeRow(table.getSelectedRow());
          }
          while(vecChGroups.size()>0)
          {
            ChannelGroupConfig chG=null;
            boolean isRemoved=false;  
            int group=((Integer)vecChGroups.remove(0)).intValue();
            for(int k=0;k<InjectionPanel.channelGroups.size();k++)
            {          
                    chG=InjectionPanel.channelGroups.get(k);
                 if(chG.getGroup()==group)
                 {
                    InjectionPanel.channelGroups.remove(chG);
                 }
            }
            // Restarts the scan after each removal because later rows shift up; it ends when a
            // full scan finds no row of this group. Example: rows with groups 2, 5, 2 and group 2:
            // row 0 goes, then the rescan of 5, 2 removes row 1, and a scan of 5 alone ends it.
            while(!isRemoved)
            {
                isRemoved=true;
                for(int k=0;k<table.getRowCount();k++)
                {
                    if((value=table.getValueAt(k, 2))!=null)
                    {
                        chGroup=((Integer)value).intValue();
                        if(group==chGroup)
                        {
                                    this.model.removeRow(k);
                                    isRemoved=false;
                                    break;
                         } //END IF
                     }//END IF
            }//END FOR
          }// END WHILE
        }//END WHILE
        return false;
  }
  
  
  public final Object getValue(String key)
  {
    return null;
  }
  
  
  public final void addPropertyChangeListener(PropertyChangeListener listener)
  {
    
  }
}
