/*
 * Builds the EIS channel selection view on the JavaFX side: it loads the FXML layout, stores the
 * controller the loader created in the owning selection panel, styles the scene and puts it into
 * the task's JFXPanel. A channel selection and non-empty channel labels already stored on the
 * selection panel are then pushed into the new controller, so they must be set before this runs.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.selectionpanelsfx.EISfe64ch1907SelectionPanelFx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class EisfeSelectionLoader implements Runnable
   {    
     private EisfeSelectionTask owner;
      
    EisfeSelectionLoader(EisfeSelectionTask owner)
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
          fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/EisfeSelectionPane.fxml"));
          Parent htmlLoader = (Parent) fxmlLoader.load();
          // The controller comes from the FXML, so it exists only after load().
          owner.selectionPanel.eisPanel=(EISfe64ch1907SelectionPanelFx) fxmlLoader.getController();
        Scene scene = new Scene(htmlLoader);
        scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
        owner.fxPanel.setScene(scene);
        if(owner.selectionPanel.selectedChannels!=null && owner.selectionPanel.eisPanel!=null)
        {
          owner.selectionPanel.eisPanel.setChannelSelection(owner.selectionPanel.selectedChannels);
        }
        if(owner.selectionPanel.channelMap!=null && owner.selectionPanel.channelMap.size()>0)
        {
          owner.selectionPanel.eisPanel.setChannelLabels(owner.selectionPanel.channelMap);
        }
        } catch (IOException e)
        {
            // Rethrown unchecked because run() cannot throw IOException.
            throw new RuntimeException(e);
        }
       }
    }
    
   }
