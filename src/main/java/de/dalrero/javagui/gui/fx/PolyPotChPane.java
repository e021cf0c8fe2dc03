/*
 * Groups channels: one own channel sits in a Group, and the channels dropped onto the flow pane
 * become its slaves while this pane is a master. Dropping another pane's own channel onto the flow
 * pane takes over that channel and all of its slaves and demotes the other pane. Dragging a
 * demoted pane's channel back onto its own scroll pane makes that pane a master again.
 * channelNodes is backed by the flow pane's children, so adding to it or clearing it changes what
 * is shown, and getChannelArray reports the master followed by its slaves.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PolyPotChPane extends AnchorPane implements Initializable{
    
    /**
     * Backed by fpPolyPotCh's children through FXCollections.observableList. It must hold only
     * OneChPane nodes, since the getters cast each node.
     */
    private ObservableList<Node> channelNodes;
    private OneChPane ownChannel;
    /**
     * Starts true and turns false once another pane has taken this pane's own channel.
     */
    private boolean master = true;
    
    @FXML
    private FlowPane fpPolyPotCh;

    @FXML
    private ScrollPane spFlowPane;
    
    @FXML
    private Group gOneChPane;
    
    public PolyPotChPane(int channelNumber) {
        FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/PolyPotChPane.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        
        // The own channel is created after load(), when gOneChPane has been injected.
        ownChannel = new OneChPane(channelNumber, this);
        gOneChPane.getChildren().add(ownChannel);
        
        // Keeps the flow pane 5 px smaller than the scroll pane in each direction; for example, a
        // scroll pane 300 px wide gives a flow pane 295 px wide.
        fpPolyPotCh.prefWidthProperty().bind(Bindings.add(-5, spFlowPane.widthProperty()));
        fpPolyPotCh.prefHeightProperty().bind(Bindings.add(-5, spFlowPane.heightProperty()));
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // FXMLLoader calls this during load(), so channelNodes is set before the constructor goes
        // on past load().
        channelNodes = FXCollections.observableList(fpPolyPotCh.getChildren());
    }
    
    @FXML
    void fpPolyPotChDragOver(DragEvent event) {
        if( event.getGestureSource() instanceof OneChPane){
            // A drop is accepted only while this pane is a master, the dragged channel is not its
            // own and the channel is not already one of its slaves.
            if(master && ownChannel != (OneChPane)event.getGestureSource()
                    && !channelNodes.contains(event.getGestureSource())) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
        }
        
        event.consume();   
    }

    @FXML
    void fpPolyPotChDragDropped(DragEvent event) {
        
        Dragboard db = event.getDragboard();
        boolean success = false;
        
        if( event.getGestureSource() instanceof OneChPane ){
            if (db.hasString()) {
                
                OneChPane draggedOneChPane = ((OneChPane) event.getGestureSource());
                VBox.setVgrow(draggedOneChPane, Priority.ALWAYS);
                
                // take all slaves from dragged master channel
                ArrayList<OneChPane> droppedSlaves = draggedOneChPane.getParentPane().getSlaveChannels();
                // Adding a node to a new parent removes it from its old parent in JavaFX, so each
                // slave leaves the old master's flow pane here.
                for( OneChPane slave_channel : droppedSlaves ){
                    slave_channel.setMasterPane(this);
                    this.channelNodes.add(slave_channel);
                }
                // add the dragged master channel itself
                this.channelNodes.add(draggedOneChPane);
                // Demoting the old parent clears its channelNodes; that is safe only because its
                // slaves were already copied above. These slaves were given this pane as their
                // new master above.
                draggedOneChPane.getParentPane().setMasterChannel(false);
                // The dragged channel's clicks now follow this pane's own channel, through the
                // slave rule in OneChPane.
                draggedOneChPane.setMasterPane(this);
                // A channel dropped under an inactive master is switched off, together with its
                // moved slaves, matching the rule that slaves need an active master.
                if(!ownChannel.isActive() && draggedOneChPane.isActive()){
                    draggedOneChPane.setActive(false);
                    for( OneChPane slave_channel : droppedSlaves ){
                        if(slave_channel.isActive()){
                            slave_channel.setActive(false);
                        }
                    }
                }
                
                success = true; 
            } 
        }
        
        event.setDropCompleted(success);
        event.consume();
    }
    
    @FXML
    void spPolyPotChOnDragOver(DragEvent event) {
        
        if( event.getGestureSource() instanceof OneChPane){
            // Accepted only when this pane is demoted and the drag carries its own channel, that
            // is, when the channel is dragged back home.
            if( !master && ownChannel == (OneChPane)event.getGestureSource() ){
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
        }
        
        event.consume();  
    }

    @FXML
    void spPolyPotChOnDragDropped(DragEvent event) {
        
        Dragboard db = event.getDragboard();
        boolean success = false;
        
        if( event.getGestureSource() instanceof OneChPane ){
            if (db.hasString()) {                
                OneChPane draggedOneChPane = ((OneChPane) event.getGestureSource());
                // The flow pane is already empty from the demotion, and adding the channel to the
                // group takes it out of the other master's flow pane.
                this.setMasterChannel(true);
                draggedOneChPane.setMasterPane(null);
                gOneChPane.getChildren().add(draggedOneChPane);

                success = true; 
            } 
        }
        
        event.setDropCompleted(success);
        event.consume();
    }
    
    public final boolean isMasterChannel(){
        return master;
    }
    
    public final void setMasterChannel(boolean isMasterChannel){
        this.master = isMasterChannel;
        
        if(!isMasterChannel){
            // Clearing the backing list removes the slave nodes from the flow pane, but their
            // masterPane and active state stay as they were.
            channelNodes.clear();
        }
    }
    
    public final ArrayList<OneChPane> getSlaveChannels(){
        // Returns a new list, so a caller can keep using it after channelNodes is cleared, as the
        // drop handler does.
        ArrayList<OneChPane> slaveChannels = new ArrayList<OneChPane>();
        for(Node slaveChannel : channelNodes){
            slaveChannels.add((OneChPane) slaveChannel);
        }
        return slaveChannels;
    }
    
    /**
     * For example, master 2 with slaves 5 and 7 gives {2, 5, 7}; a demoted pane gives null.
     */
    public final int[] getChannelArray(){
        
        if(master){
            ArrayList<Integer> slaveChannels = new ArrayList<Integer>();
            for(Node slaveChannel : channelNodes){
                slaveChannels.add(((OneChPane)slaveChannel).getChannelNumber());
            }
            
            // one entry for the master channel plus one per slave
            int[] channels = new int[slaveChannels.size() + 1];

            // first value is the master channel
            channels[0] = ownChannel.getChannelNumber();
            for(int i = 1;i< channels.length;i++){
                channels[i] = slaveChannels.get(i-1);
            }
            
            return channels;
        } else {
            return null;
        }
    }
    
    public final int getChannelNumber(){
        return ownChannel.getChannelNumber();
    }
    
    public final OneChPane getOwnChannel() {
        return ownChannel;
    }
    
    public final void clearSlaves() {
        // Removes the slaves from view only, without touching their masterPane or active state.
        channelNodes.clear();
    }
    
    public final void addSlaves(ArrayList<OneChPane> slaves) {
        // Each slave gets this pane as its master and is added to the flow pane, which takes it
        // out of any earlier parent.
        for(int i=0;i< slaves.size() ;i++) {
            slaves.get(i).setMasterPane(this);
            channelNodes.add(slaves.get(i));
        }
    }
}
