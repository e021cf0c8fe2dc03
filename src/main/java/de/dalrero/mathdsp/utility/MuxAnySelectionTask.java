/*
 * Wraps a selection panel and, when run, hands a MuxAnySelectionLoader for it to FxGui.runLater,
 * which builds the external-port view.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class MuxAnySelectionTask implements Runnable
   {    
      final ChannelSelectionPanel2 selectionPanel;
      
    MuxAnySelectionTask(ChannelSelectionPanel2 selectionPanel)
      {
        this.selectionPanel=selectionPanel;
      }
    
    @Override
    public final void run()
    {
     FxGui.runLater(new MuxAnySelectionLoader(this));
    }
    
   }
