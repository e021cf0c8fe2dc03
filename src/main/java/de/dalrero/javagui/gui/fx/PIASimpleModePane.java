/*
 * Controller for a simple view with a status field, a connect button and a read-data button,
 * forwarding the clicks to a MainController. setController must be called before either button is
 * clicked. After each connect toggle the shown state is worked out again from whether the
 * controller holds a connection, which turns the status text green or red and swaps the button
 * label.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class PIASimpleModePane{
    
    @FXML
    private TextField tfStatus;

    @FXML
    private Button bConnect;
    
    @FXML
    private Button bReadData;
    
    /**
     * These texts are static, so every instance shares them.
     */
    private static String connectedText = "CONNECTED";
    private static String disconnectedText = "DISCONNECTED";
    
    private static String connectLabel = "Connect";
    private static String disconnectLabel = "Disconnect";
    
    private MainController controller = null;

    @FXML
    void bConnectClick(MouseEvent event) {
        
        controller.toggleConnection();
        
        // The state is read back from the controller rather than flipped here, so a connect
        // attempt that fails still shows DISCONNECTED.
        updateConnectionState(controller.getConnection() != null);
    }
        
    @FXML
    void bReadDataClick(MouseEvent event) {
        // Passes this pane to the controller along with the measurement request.
        controller.startMeasurement(this);
    }
    
    public final void updateConnectionState(boolean connectionState){
        if(connectionState){
            tfStatus.setText(connectedText);
            tfStatus.setStyle("-fx-text-fill: green");
            setConnectButtonText(disconnectLabel);
        }
        else{
            tfStatus.setText(disconnectedText);
            tfStatus.setStyle("-fx-text-fill: red");
            setConnectButtonText(connectLabel);
        }
    }
    
    private void setConnectButtonText(String textOfButton){
        bConnect.setText(textOfButton);
    }
    
    public final void setController(MainController controller){
        this.controller = controller;
    }
    
    public final void setReadDataEnabled(boolean isEnabled){
        if(isEnabled){
            bReadData.setDisable(false);
        } else {
            bReadData.setDisable(true);
        }
    }
}
