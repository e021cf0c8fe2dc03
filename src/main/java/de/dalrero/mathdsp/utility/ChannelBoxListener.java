/*
 * Keeps the later injection channel boxes in step with the first: choosing a start channel sets
 * each later box in the injection panel's channelBoxes to a consecutive index, wrapping round its
 * own item count.
 */
package de.dalrero.mathdsp.utility;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

final class ChannelBoxListener implements ItemListener
   {    
    private JComboBox channelBoxTmp;
    private  ChannelOrderListener owner;
    ChannelBoxListener(ChannelOrderListener owner,JComboBox box)
      {
        this.owner=owner;
        channelBoxTmp=box;
      }
    
    public final void itemStateChanged(ItemEvent e)
    {
      if(e.getStateChange()==ItemEvent.SELECTED)
      {
        int start=((Integer)channelBoxTmp.getSelectedItem()).intValue();
        for(int j=1;j<owner.injectionPanel.channelBoxes.length;j++)
        {
          // Example: start 17, box j=1 gives index 17; with 16 items the loop subtracts 16 once,
          // giving 1.
          int newIndex=j+start-1;
                          while(newIndex>=owner.injectionPanel.channelBoxes[j].getItemCount())
                             newIndex-=owner.injectionPanel.channelBoxes[j].getItemCount();
                       owner.injectionPanel.channelBoxes[j].setSelectedIndex(newIndex);
        }
      }
    }
  }
