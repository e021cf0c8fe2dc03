/*
 * Shows one numbered channel as a clickable, draggable circle loaded from OneChPane.fxml. A click
 * toggles the channel's active state and fill colour, subject to the master and slave rules of the
 * PolyPotChPane that owns it or that it was assigned to. Switching off a master's own channel also
 * switches off that master's slaves. Dragging the circle starts a copy gesture that the
 * PolyPotChPane drop handlers use to regroup channels.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

public class OneChPane extends Pane{
    
    private PolyPotChPane parentPane;
    private Paint defaultFill;
    private Paint activeFill = Color.FORESTGREEN;
    private int channelNumber;
    private boolean active = false;
    /**
     * Set only by PolyPotChPane: the pane whose slave this channel is, or null once the channel is
     * back in its own pane.
     */
    private PolyPotChPane masterPane = null;
    
    @FXML
    private Pane pChPane;

    @FXML
    private Circle cCircle;
    
    @FXML
    private Label lChNumber;

    public OneChPane(int channelNumber, PolyPotChPane parentPolyPotChPane) {
        FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/OneChPane.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        
        this.parentPane = parentPolyPotChPane;
        this.channelNumber = channelNumber;
        // The fill is read after the FXML load, so the colour given in the FXML is the one
        // restored on deactivation.
        this.defaultFill = cCircle.getFill();
        lChNumber.setText(Integer.toString(this.channelNumber));
    }
    
    @FXML
    void circleOnMouseClicked(MouseEvent event) {
        
       // The guard passes whenever the parent pane is a master or this channel is on, so switching
       // off is never blocked. Otherwise a slave may switch on only while its master's own channel
       // is active; for example, a slave of master 1 whose channel 1 is off ignores the click.
       if(!(parentPane != null && (parentPane.isMasterChannel() || this.active))){
           if(masterPane != null) {
               if(!masterPane.getOwnChannel().active) {
                   return;
               }
           }
       }
        
        active = !active;
        updateFill();
        
        // Turning off a master's own channel switches off all of its slaves, but switching it on
        // does not switch them on.
        if(parentPane != null && !active && parentPane.isMasterChannel()){
            // deactivate all slaves
            ArrayList<OneChPane> slaves = parentPane.getSlaveChannels();
            for(int i=0;i<slaves.size();i++){
                if( slaves.get(i).isActive() ){
                    slaves.get(i).setActive(false);
                }
            }
        }
            
    }

    @FXML
    void circleOnDragDetected(MouseEvent event) {
        Dragboard db = startDragAndDrop(TransferMode.COPY);
        ClipboardContent content = new ClipboardContent();
        
        // For channel 3 this puts "OneChPane_3" on the dragboard; the drop handlers only check
        // that a string is present and take the pane itself from the gesture source.
        content.putString("OneChPane_" + String.valueOf(channelNumber));
        db.setContent(content);
        
        event.consume();
    }
    
    public final PolyPotChPane getParentPane(){
        return parentPane;
    }
    
    public final void setMasterPane(PolyPotChPane masterOfSlave){
        this.masterPane = masterOfSlave;
    }

    public final int getChannelNumber() {
        return channelNumber;
    }
    
    private void updateFill(){
        if(active){
            cCircle.setFill(activeFill);
        }
        else {
            cCircle.setFill(defaultFill);
        }
    }

    public final boolean isActive() {
        return active;
    }
    
    /**
     * Unlike a click, this skips the master and slave checks and does not cascade to slaves.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.updateFill();
    }
    
}
