/*
 * Holds the selection panel and, when run, hands a PortSelectionLoader for it to FxGui.runLater,
 * which builds the port view.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class PortSelectionTask implements Runnable
   {    
      final ChannelSelectionPanel2 selectionPanel;
      
    PortSelectionTask(ChannelSelectionPanel2 selectionPanel)
      {
        this.selectionPanel=selectionPanel;
      }
    
    @Override
    public final void run()
    {
     FxGui.runLater(new PortSelectionLoader(this));
    }
    
   }
