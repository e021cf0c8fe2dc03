/*
 * Builds the multiplexer selection view for the selection panel. It creates the controller itself,
 * calls setChannelLimits(8, 96) and restrictConfigs(true, false, false) on it, then attaches it to
 * the FXML loader before loading. The styled scene goes into the panel's mux96FxPanel, and a
 * stored channel selection is applied last.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.selectionpanelsfx.MuxAny2AnySelectionPanelFx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class MuxAnyLoader implements Runnable
   {    
     private MuxAnyTask owner;
      
    MuxAnyLoader(MuxAnyTask owner)
      {
        this.owner=owner;
      }
    
    @Override
    public final void run()
    {
       {
       FXMLLoader fxmlLoader;
        try
        {
          fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/MuxAny2AnySelectionPane.fxml"));
          owner.selectionPanel.mux96Panel=new MuxAny2AnySelectionPanelFx();
          owner.selectionPanel.mux96Panel.setChannelLimits(8, 96);
          owner.selectionPanel.mux96Panel.restrictConfigs(true, false, false);
          // Must precede load(), which binds the FXML to this ready-made instance.
          fxmlLoader.setController(owner.selectionPanel.mux96Panel);
        Parent htmlLoader = (Parent) fxmlLoader.load();
        Scene scene = new Scene(htmlLoader);
        scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
        owner.selectionPanel.mux96FxPanel.setScene(scene);
        // Applied after load(), once the FXML has injected the controller's fields.
        if(owner.selectionPanel.selectedChannels!=null && owner.selectionPanel.mux96Panel!=null)
        {
          owner.selectionPanel.mux96Panel.setChannelSelection(owner.selectionPanel.selectedChannels);
        }
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
       }
    }
    
   }
