/*
 * When run, hands a MuxAnyLoader for the wrapped selection panel to FxGui.runLater, which builds
 * the multiplexer view.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class MuxAnyTask implements Runnable
   {    
      final ChannelSelectionPanel2 selectionPanel;
      
    MuxAnyTask(ChannelSelectionPanel2 selectionPanel)
      {
        this.selectionPanel=selectionPanel;
      }
    
    @Override
    public final void run()
    {
     FxGui.runLater(new MuxAnyLoader(this));
    }
    
   }
