/*
 * Holds the selection panel and target JFXPanel, and when run only hands an EisfeSelectionLoader
 * to FxGui.runLater, which builds the view from these two fields.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.gui.fx.FxGui;

import javafx.embed.swing.JFXPanel;

final class EisfeSelectionTask implements Runnable
   {    
     final JFXPanel fxPanel;
      final ChannelSelectionPanel2 selectionPanel;
      
    EisfeSelectionTask(ChannelSelectionPanel2 selectionPanel,JFXPanel fxPanel)
      {
        this.selectionPanel=selectionPanel;
        this.fxPanel=fxPanel;
      }
    
    @Override
    public final void run()
    {
     FxGui.runLater(new EisfeSelectionLoader(this));
    }
    
   }
