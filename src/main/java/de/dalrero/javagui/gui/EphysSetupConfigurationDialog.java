/*
 * Builds a Swing dialog whose content is a JavaFX setup configuration pane, loaded from FXML into
 * an embedded JFXPanel. Two public constructors lead into a private one: one takes an existing
 * setup and reads its device and measurement mode from it, with no control panel; the other takes
 * a device, mode and control panel, with no setup. The pane's controller is later given these
 * values and this dialog. The constructor sets the dialog's height from the measurement mode.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.EphysMeasurementSetupConfigurationPaneController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;

import java.awt.Frame;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class EphysSetupConfigurationDialog extends JDialog {

	boolean debugMode;
	Device device;
	
	JFXPanel fxPanel;
	EphysMeasurementSetupConfigurationPaneController paneController;
	
	int measureMode;
	
	final JDialog selfDialog;
	MeasurementPanel controlPanel;
	
	BaseSetup setup;
	
	public EphysSetupConfigurationDialog(Frame parent, BaseSetup setup, boolean debugMode){
		// The device and mode are read from the setup, so the setup must not be null here.
		this(parent, setup.getDevice(), setup.getMeasurementMode(), null, setup, debugMode);
	}
	
	public EphysSetupConfigurationDialog(Frame parent, Device device, int measureMode, MeasurementPanel controlPanel, boolean debugMode){
		this(parent, device, measureMode, controlPanel, null, debugMode);
	}
	
	private EphysSetupConfigurationDialog(Frame parent, Device device, int measureMode, MeasurementPanel controlPanel, BaseSetup setup, boolean debugMode) {
		super(parent, "Setup Configuration");
		
		this.debugMode = debugMode;
		
		this.device = device;
		this.measureMode = measureMode;
		
		// Lets the anonymous FX task pass this dialog to the controller.
		selfDialog = this;
		
		this.controlPanel = controlPanel;
		this.setup = setup;
		
		
		fxPanel = new JFXPanel();
    
		FxGui.attachEmbed(fxPanel);
		
		// Stops the JavaFX runtime from exiting when its last window closes, so later embedded
		// panes can still be shown.
		Platform.setImplicitExit(false);
		
		// The FXML is loaded in a queued task, so the constructor returns before the scene exists,
		// and paneController stays null until that task runs.
		SwingUtilities.invokeLater(new Runnable(){@Override
			public void run(){
				 FxGui.runLater(new Runnable() {
					@Override
					public void run() {
						FXMLLoader loader;
						Parent root;
						try {
							loader = new FXMLLoader(MainClass.class.getResource("fxml/EphysMeasurementSetupConfigurationPane.fxml"));
							root = (Parent) loader.load();
							paneController = (EphysMeasurementSetupConfigurationPaneController) loader.getController();
							paneController.configure(device, measureMode, selfDialog, controlPanel, setup, debugMode);
						} catch (IOException e) {
							// The wrapped exception is raised on the thread running the queued
							// task, not to the caller of the constructor.
							throw new RuntimeException(e);
						}
						
						Scene scene = new Scene(root);
						scene.getStylesheets().add(MainClass.class.getResource("fxml/Epix_style.css").toExternalForm());
						fxPanel.setScene(scene);
					}
	            });
			}
		});
		
		 setContentPane(fxPanel);
		 
		 // Mode 7 gets a taller dialog of 870 pixels; every other mode uses 620.
		 int control_height = 620;
		 switch(this.measureMode){
		 	case 7:
		 		control_height = 870;
		 }
		 
		setSize(560, control_height);
	}
	

}
