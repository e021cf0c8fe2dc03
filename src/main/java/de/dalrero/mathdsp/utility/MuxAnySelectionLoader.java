/*
 * Builds the external-port multiplexer selection view and places it in the selection panel's
 * meaFxPanel. The controller is created here and configured before load(): its channel maximum
 * comes from the device, and a MeaDevice parent is passed to it and also picks the Epix stylesheet
 * instead of the default one. A stored channel selection is then applied, except when the device
 * is an Isx3Device2 without a MeaDevice parent and isMuxSelected(true) returns false.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.selectionpanelsfx.MuxAny2AnySelectionPanelFx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class MuxAnySelectionLoader implements Runnable
   {    
     private MuxAnySelectionTask owner;
      
    MuxAnySelectionLoader(MuxAnySelectionTask owner)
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
          owner.selectionPanel.ext2Panel=new MuxAny2AnySelectionPanelFx();
          // Example: an Isx3Device2 with 16 external channels gets a maximum of 16; one reporting
          // 0, or any other device, gets 32.
          if(owner.selectionPanel.device!=null && owner.selectionPanel.device instanceof Isx3Device2 && (((Isx3Device2)owner.selectionPanel.device).getExtPortChannelCount()>0))
            owner.selectionPanel.ext2Panel.setMaxChannels(((Isx3Device2)owner.selectionPanel.device).getExtPortChannelCount());
          else
            owner.selectionPanel.ext2Panel.setMaxChannels(32);
          if(owner.selectionPanel.parentDevice!=null && owner.selectionPanel.parentDevice instanceof MeaDevice)
          {
              owner.selectionPanel.ext2Panel.setDevice(owner.selectionPanel.parentDevice);
          }
          // Attached only after configuration, so load() binds the FXML to the prepared
          // controller.
          fxmlLoader.setController(owner.selectionPanel.ext2Panel);
        Parent htmlLoader = (Parent) fxmlLoader.load();
        Scene scene = new Scene(htmlLoader);
        if(owner.selectionPanel.parentDevice!=null && owner.selectionPanel.parentDevice instanceof MeaDevice)
          scene.getStylesheets().add(testerSW.class.getResource("fxml/Epix_style.css").toExternalForm());
        else
          scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
        owner.selectionPanel.meaFxPanel.setScene(scene);
        boolean checkIfBisChannelChooserBox=true;
        if((owner.selectionPanel.parentDevice==null || !(owner.selectionPanel.parentDevice instanceof MeaDevice)) && owner.selectionPanel.device!=null && owner.selectionPanel.device instanceof Isx3Device2)
        {
          checkIfBisChannelChooserBox=owner.selectionPanel.isMuxSelected(true);
        }
        if(owner.selectionPanel.selectedChannels!=null && (owner.selectionPanel.ext2Panel!=null) && checkIfBisChannelChooserBox)
        {
          owner.selectionPanel.ext2Panel.setChannelSelection(owner.selectionPanel.selectedChannels);
        }
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
       }
    }
    
   }
