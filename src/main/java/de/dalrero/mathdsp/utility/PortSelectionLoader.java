/*
 * Builds the port selection view from its FXML layout and puts it in the selection panel's
 * mainPortFxPanel, with no stylesheet added. The controller the loader created is stored on the
 * selection panel, gets the panel itself as its port configuration, and has port 2 enabled only
 * when hasSecondaryPort() is true.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.selectionpanelsfx.PortSelectionPanelFx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class PortSelectionLoader implements Runnable
   {    
     private PortSelectionTask owner;
      
    PortSelectionLoader(PortSelectionTask owner)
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
          fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/PortSelectionPane.fxml"));
          Parent htmlLoader = (Parent) fxmlLoader.load();
          owner.selectionPanel.portPanel=(PortSelectionPanelFx) fxmlLoader.getController();
          owner.selectionPanel.portPanel.setPortConfig(owner.selectionPanel);
          owner.selectionPanel.portPanel.setPort2Enabled(owner.selectionPanel.hasSecondaryPort());
        Scene scene = new Scene(htmlLoader);
        owner.selectionPanel.mainPortFxPanel.setScene(scene);
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
       }
    }
    
   }
