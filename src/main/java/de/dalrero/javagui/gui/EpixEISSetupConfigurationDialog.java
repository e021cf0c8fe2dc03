/*
 * Shows a Swing dialog whose content is a JavaFX EIS setup configuration pane, loaded from FXML
 * into a JFXPanel. The public constructors lead into a private one, either with an existing setup,
 * taking its device and no control panel, or with a device and control panel and no setup. Loading
 * the pane, configuring its controller with the device, this dialog, the control panel and the
 * setup, and applying the stylesheet all happen in a task queued after construction.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.EpixEISMeasurementSetupConfigurationPaneController;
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

public final class EpixEISSetupConfigurationDialog extends JDialog {

	
	Device device;
	JFXPanel fxPanel;
	EpixEISMeasurementSetupConfigurationPaneController paneController;
	final JDialog selfDialog;
	MeasurementPanel controlPanel;
	BaseSetup setup;
	
	public EpixEISSetupConfigurationDialog(Frame parent, BaseSetup setup){
		// The device is read from the setup, so the setup must not be null.
		this(parent, setup.getDevice(), null, setup);
	}
	
	public EpixEISSetupConfigurationDialog(Frame parent, Device device, MeasurementPanel controlPanel){
		this(parent, device, controlPanel, null);
	}
	
	private EpixEISSetupConfigurationDialog(Frame parent, Device device, MeasurementPanel controlPanel, BaseSetup setup) {
		super(parent, "Setup Configuration");
		this.device = device;
		
		selfDialog = this;
		
		this.controlPanel = controlPanel;
		this.setup = setup;
		
		
		fxPanel = new JFXPanel();
    
		FxGui.attachEmbed(fxPanel);
		
		// Keeps the JavaFX runtime running after its last window closes.
		Platform.setImplicitExit(false);
		
		// Until this queued task runs, the panel is empty and paneController is null.
		SwingUtilities.invokeLater(new Runnable(){@Override
			public void run(){
				 FxGui.runLater(new Runnable() {
					@Override
					public void run() {
						FXMLLoader loader;
						Parent root;
						try {
							loader = new FXMLLoader(MainClass.class.getResource("fxml/Epix_EIS_MeasurementSetupConfigurationPane.fxml"));
							root = (Parent) loader.load();
							paneController = (EpixEISMeasurementSetupConfigurationPaneController) loader.getController();
							paneController.configure(device, selfDialog, controlPanel, setup);
						} catch (IOException e) {
							// The exception is raised on the task's thread, not to the
							// constructor's caller.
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
		
		// Fixed size of 560 by 620 pixels, with no dependence on mode.
		setSize(560, 620);
	}
	

}
