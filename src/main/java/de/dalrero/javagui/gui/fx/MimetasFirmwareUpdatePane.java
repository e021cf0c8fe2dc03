/*
 * Runs a firmware update for the main window's device from a modal dialog. The FXML view is loaded
 * with this object as its controller, and the start button builds a FirmwareUpdater and does the
 * slow work on a background thread. That thread checks versions, parses the revision file, powers
 * the device down, waits for its restart flag and then runs the update commands, posting label,
 * bar and button changes to the JavaFX thread with Platform.runLater. The updater reports progress
 * through propertyChange, which feeds the two progress bars. Cancel closes the window; it is
 * disabled while the update runs and becomes an OK button at the end of the normal paths.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.tester.firmware.FirmwareUpdater;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MimetasFirmwareUpdatePane extends AnchorPane implements PropertyChangeListener {
  
    
    /**
     * Supplies the hardware, the transceiver, the window icon and the switch for the main window's
     * controls.
     */
    MimetasMainWindow measurementWindow;
    private Stage updateStage;
    /**
     * Stays NULL unless a window is passed in; the value is handed to the FirmwareUpdater
     * constructor.
     */
    private Manufacturer deviceType = Manufacturer.NULL;    
    /**
     * A new updater is created on each start click, so propertyChange can only read progress after
     * the update has been started.
     */
    FirmwareUpdater firmwareUpdater;
    
    @FXML
    Label lUpdateInfoText;

    @FXML
    private Button bStartUpdate;

    @FXML
    Button bCancelUpdate;
    
    @FXML
    ProgressBar pbDetailedSteps;
    
    @FXML
    ProgressBar pbRevisionSteps;
    
    public MimetasFirmwareUpdatePane(MimetasMainWindow measurementWindow) {
        
        this.measurementWindow = measurementWindow;
        if(this.measurementWindow != null){
            deviceType = Manufacturer.MIMETAS;
        }
        
        // loadView must run before lUpdateInfoText is used below, because FXML injection is what
        // fills the @FXML fields.
        updateStage = new Stage();
        updateStage.setScene(new Scene(loadView()));
        updateStage.setTitle("Update Device");
        // Application-modal together with showAndWait in showDialog blocks input to the other
        // windows until this one closes.
        updateStage.initModality(Modality.APPLICATION_MODAL);
        updateStage.getIcons().add(this.measurementWindow.getIcon());
        updateStage.setAlwaysOnTop(true);
        
        lUpdateInfoText.setWrapText(true);
  
    }
    
    @SuppressWarnings("CallToPrintStackTrace")
    private Parent loadView() {

        FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/FirmwareUpdaterPane.fxml"));
        // Setting this object as controller lets the loader inject the @FXML fields and bind the
        // on-action handlers to it; the FXML file therefore must not name a controller of its own.
        loader.setController(this);

        Parent root = null;

        try {
            root = loader.load();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Returns null if the FXML file could not be read.
        return root;
    }
    
    public final void showDialog(){
        // Blocks the calling thread until the update window is closed.
        this.updateStage.showAndWait();
        
    }
  
    public final void setUpdateInfo(String info){
        lUpdateInfoText.setText(info);
    }
  
    @FXML 
    void bCancelUpdateOnAction(ActionEvent event) {
        
        this.updateStage.close();
    }

    @FXML
    void bStartUpdateOnAction(ActionEvent event) {
        
        // The bold style is removed again in the final runLater block of the worker thread.
        lUpdateInfoText.getStyleClass().add("label-bold");
        lUpdateInfoText.setText("Update in progress.\nDo not power down or unplug\nthe OrganoTEER.");
        
        // Both buttons are disabled so the dialog can't be closed and the update can't be started
        // twice while the worker runs.
        bStartUpdate.setDisable(true);
        bCancelUpdate.setDisable(true);
        pbDetailedSteps.setVisible(true);
        pbRevisionSteps.setVisible(true);
        
        
        // The pane registers as the progress listener so that propertyChange receives the
        // updater's progress events.
        firmwareUpdater = new FirmwareUpdater(measurementWindow.getHardware(), 
                                              measurementWindow.getMainController().getCommLink().getTransceiver(),
                                              deviceType
        );
        firmwareUpdater.addProgressListener(this);
        
        // The worker thread keeps the long device I/O off the JavaFX thread; every label, bar and
        // button change inside it is posted with runLater.
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                /*
                 * 
                 * check if device and update files are available
                 * 
                 */
                HashMap<String, String> firmwareState = firmwareUpdater.compareFirmwareVersions();
                // The cases are checked in order: missing update file, then missing device, then
                // whether the fpga and arm entries need anything. A match here only sets the
                // message and falls through to the final OK-button block.
                if(firmwareState.containsKey("updateFile"))
                {
                    setLabelTextLater(lUpdateInfoText,"No update file found.");
                }
                else if(firmwareState.containsKey("device")){
                    
                    setLabelTextLater(lUpdateInfoText, "No device connected.");
                }
                else if(  ( firmwareState.get("fpga") == "notFound" || firmwareState.get("fpga") == "upToDate" )
                    && (firmwareState.get("arm") == "notFound" || firmwareState.get("arm") == "upToDate" ) )
                    {
                    setLabelTextLater(lUpdateInfoText, "Device is up to date.");
                }
                else {
                    
                    // The main window's controls are disabled from here on; the success branch
                    // below turns them back on.
                    measurementWindow.setControlsEnabled(false);
                    
                    // If the revision file can't be parsed, the update stops before any command
                    // reaches the device. The early return skips the final block, so this handler
                    // re-enables Cancel itself.
                    if(! firmwareUpdater.parseRevisionFile()) {
                        
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run() {
                                MathDspUtils.printTimestamped("fwUpdater.checkRevisionFile() is false in MimetasFirmwareUpdatePane");
                                lUpdateInfoText.setText("Update was not successful.\nPlease contact support.");
                                bCancelUpdate.setDisable(false);
                            }
                        });
                        
                        return;
                    }
                  
                    /**
                     * 
                     * clear the restart flag before sending the power-down command
                     * 
                     */
                    measurementWindow.getHardware().resetArmRestartFlag();
                    
                    // The result of sendAndWaitAck is not checked; whether the power-off worked is
                    // judged by the restart wait below. The restart flag was cleared just before,
                    // so a restart flag left over from earlier can't end the wait at once.
                    firmwareUpdater.sendAndWaitAck(
                        ((OrganoPlateDevice) measurementWindow.getHardware()).buildPowerOffCommand(false),
                        15000 );
                    
                    // Bounds the wait to 3000 polls of 10 ms each, about 30 s.
                    int accessRestarted = 3000;
                    
                    /**
                     * 
                     * wait for arm restart
                     * 
                     */
                    while(!measurementWindow.getHardware().wasRestarted() && ( accessRestarted-- > 0 )){
                        MathDspUtils.sleepMillis(10);
                    }
                        
                    // This is checked again because the loop also ends when the counter runs out.
                    if(!measurementWindow.getHardware().wasRestarted()){
                        
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run() {
                                MathDspUtils.printTimestamped("no arm restarted for ((Mimetas1607)measurementWindow.getSubDevice()).getCommandPowerDown(false) in MimetasFirmwareUpdatePane");
                                lUpdateInfoText.setText("Update was not successful.\nPlease contact support.");
                                bCancelUpdate.setDisable(false);
                            }
                        });

                        return;
                    }              
                    
                    
                    // On success the detailed bar first shows indeterminate progress, then both
                    // bars are set to full. runLater runs its tasks in the order they were posted,
                    // so the bars end at 1.
                    if(firmwareUpdater.runUpdateCommands()) {
                        Platform.runLater(new Runnable() {
        
                            @Override
                            public void run() {  

                                pbDetailedSteps.setProgress(-1);
                            }
                        });

                        measurementWindow.setControlsEnabled(true);
      
                        Platform.runLater(new Runnable() {
        
                            @Override
                            public void run() {  
                                pbDetailedSteps.setProgress(1);
                                pbRevisionSteps.setProgress(1);
                            }
                        });
                                
                        setLabelTextLater(lUpdateInfoText, "Update was successful.");
                    }
                    else {
                        setLabelTextLater(lUpdateInfoText, "Update was not successful.\nPlease conntact support.");

                    }
                }
                
                // Reached after the three status messages and after an update attempt, but not
                // after the two early returns above.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        lUpdateInfoText.getStyleClass().remove("label-bold");
                        bCancelUpdate.setText("OK");
                        bCancelUpdate.setDisable(false);
                    }
                    
                });
                
                // Detaches the pane so that this updater sends it no further progress events.
                firmwareUpdater.removeProgressListener((PropertyChangeListener) MimetasFirmwareUpdatePane.this);

            }            
        }).start();
    }
    
    /**
     * Static and callable from the worker thread, because the text is set later on the JavaFX
     * thread.
     */
    static void setLabelTextLater(Labeled label, String text) {
        Platform.runLater(() -> {
            label.setText(text);
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        
        // Both values are read on the thread that fires the event and copied into finals before
        // being posted to the JavaFX thread.
        final int progressDetailed = firmwareUpdater.getProgressValue();
        
        final int progressSteps = firmwareUpdater.getProgressPercent();
        
        Platform.runLater(new Runnable() {
            
            @Override
            public void run() {
                
                // A value of -1 switches the detailed bar to indeterminate mode and leaves the
                // revision bar as it is.
                if( progressDetailed == -1 ){
                    pbDetailedSteps.setProgress(-1);
                    return;
                }                
                    
                // The detailed value is a percentage; for example 40 gives a bar at 0.4.
                pbDetailedSteps.setProgress(progressDetailed/100.);
                
                
                // The step value is scaled by 110; for example 55 gives 0.5 and 110 fills the bar.
                pbRevisionSteps.setProgress( ((double) progressSteps) / 110.0 );
            }
            
        });
    }
    
}
