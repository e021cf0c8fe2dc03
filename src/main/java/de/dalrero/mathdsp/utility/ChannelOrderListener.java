/*
 * Rebuilds the channel order panel whenever a new injection count is selected: it creates one
 * combo box per injection, stores box i at index i of the injection panel's channelBoxes array,
 * and lays them out in one column. With a measure mode other than index 0 and termination index 0,
 * only the first box is enabled; it lists start channels in steps of 16, and a ChannelBoxListener
 * drives the other boxes from it. Otherwise the measure mode alone enables every box (index 0) or
 * disables every box.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

final class ChannelOrderListener implements ItemListener
  {
    
    private JPanel channelOrderPanelInternal;
    private Integer[] channelNumbers;
    private  int numberOfChannel;
    final InjectionPanel injectionPanel;
    ChannelOrderListener(InjectionPanel injectionPanel,JPanel panel,Integer[] integers,int i)
    {
        this.injectionPanel=injectionPanel;
        channelOrderPanelInternal=panel;
        channelNumbers=integers;
    numberOfChannel=i;
    }


    public final void itemStateChanged(ItemEvent itemEvent)
    {
      JComboBox channelBoxTmp;
       int stateChange=itemEvent.getStateChange();
       if(stateChange==ItemEvent.SELECTED)
       {
         // channelBoxes must have at least this many slots, since box i is written to index i.
         int numberOfinjections=(Integer) injectionPanel.injectionCountBox.getSelectedItem();
         channelOrderPanelInternal.removeAll();
           for(int i=0;i<numberOfinjections;i++)
           {
                channelBoxTmp=new JComboBox(channelNumbers);
                injectionPanel.channelBoxes[i]=channelBoxTmp;
                channelBoxTmp.setPreferredSize(new Dimension(100,20));
                // Box i starts at index i, so the default order is the channels in sequence.
                channelBoxTmp.setSelectedIndex(i);
              if(injectionPanel.measureModeBox.getSelectedIndex()>0 && injectionPanel.terminationBox.getSelectedIndex()==0 &&  i==0)
                {
                    channelBoxTmp.setEnabled(true);
                    channelBoxTmp.removeAllItems();
                    int counter=1;
                    // Counts the blocks of 16: with 48 channels, 32 and 16 are positive and even,
                    // 0 stops it, so counter is 3 and the items 1, 17, 33 are added.
                    while(numberOfChannel-counter*16>0 && (numberOfChannel-counter*16)%2==0)
                        counter++;
                    for(int k=0;k<counter;k++)
                            channelBoxTmp.addItem((k*16)+1);
                    channelBoxTmp.addItemListener(new ChannelBoxListener(ChannelOrderListener.this,channelBoxTmp));
                }
                else
                    if(injectionPanel.measureModeBox.getSelectedIndex()>0)
                       channelBoxTmp.setEnabled(false);
                    else
                        channelBoxTmp.setEnabled(true);
                MathDspUtils.addToGridBag(channelOrderPanelInternal,channelBoxTmp, 0, i, 1, 1, 0.0,0.0);
           }
           channelOrderPanelInternal.getFont();
           // Revalidate and repaint so the replaced boxes appear.
           injectionPanel.revalidate();
           injectionPanel.repaint();
       }
    }
}
