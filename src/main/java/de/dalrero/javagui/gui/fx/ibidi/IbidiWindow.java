/*
 * Hosts a JavaFX scene inside a Swing frame through a JFXPanel and keeps a status label updated
 * with the device link state. The constructor builds and shows the frame, then queues
 * loadMainWindow, which loads the FXML layout, hands this window to its controller, installs the
 * scene and starts a polling thread. The thread and chooseSaveLocation read the mainController
 * field set by loadMainWindow, so they depend on that load having succeeded. Closing the frame is
 * routed through closeWindow, which shuts the application controller down before disposing the
 * frame.
 */
package de.dalrero.javagui.gui.fx.ibidi;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class IbidiWindow extends JFrame
{
	private MainWindowIbidiController mainController = null;
	private Device device;
	private MainController appController;
	private ImageIcon icon;
	private String styleSheetPath = "fxml/ibidi/Ibidi_style.css";
	private String shortLogoPath = "icons/logoIbidi_Short.png";
	private static int windowWidth = 1100;
	private static int windowHeight = 650;
	private final JFXPanel fxPanel;
	/**
	 * Used both as the minimum gap between two polls and as the sleep length of each loop pass, so
	 * one poll happens about every 10 s.
	 */
	private static int connectionCheckIntervalMs = 10000;
	
	
	public IbidiWindow(MainController controller)
	{
		appController = controller;
		this.getSaveLocation();
		// The handler is read once here; the polling thread tests this stored value as well as the
		// handler current at each poll.
		device = controller.getConnection().getHandler();
		
		this.icon = new ImageIcon(MainClass.class.getResource(shortLogoPath));
		this.setIconImage(this.icon.getImage());
		
		this.setTitle("Ibidi - cells in focus");
		
		this.setResizable(true);
	
		this.fxPanel = new JFXPanel();
		
		FxGui.attachEmbed(fxPanel);
				
		Dimension fxDimension = new Dimension(windowWidth, windowHeight);
		this.setMinimumSize(fxDimension);
		fxPanel.setMinimumSize(fxDimension);
		
		// add fxPanel to frame
		this.getContentPane().add(fxPanel, BorderLayout.CENTER);
		
		this.setSize(windowWidth, windowHeight);
		
		// Keeps the JavaFX runtime alive when no JavaFX window is showing, since the scene lives
		// only inside this Swing frame.
		Platform.setImplicitExit(false);
		// start fx Gui after swing components have been setup
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				FxGui.runLater(new Runnable() 
				{

					@Override
					public void run()
					{
						IbidiWindow.this.loadMainWindow();
					}
				});
				
				Image iconImage = new Image(MainClass.class.getResource(shortLogoPath).toExternalForm());
			}
		});
		
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	
		this.addWindowListener(new WindowAdapter() 
		{
		    @Override
			public void windowClosing(WindowEvent e) 
		    {
		    	IbidiWindow.this.closeWindow();
		    }

		    @Override
			public void windowClosed(WindowEvent e) 
		    {

		    }

		});	
		
		
		this.setVisible(true);
	}
	
	/**
	 * Loads MainWindowIbidi.fxml with its stylesheet, links the controller via attachWindow and
	 * sets the scene on the panel. Polling starts only after all of this succeeds; on an
	 * IOException the trace is printed, no scene is set and no thread starts.
	 */
	final void loadMainWindow() 
	{
		
		final Thread checkConnectionThread = new Thread("checkConnectionThread") 
		{
			public void run()
			{
				// The thread stops at once if the comm link is not ready or the current handler is
				// not an OrganoPlateDevice, leaving the label untouched.
				System.err.println("Thread for connection status is started");
				//Check: serial connection open
				if(!appController.getCommLink().isReady())
				{
					System.err.println("Thread for connection status closed ... no device is connected.");
					return;
				}

				// check: connected device is an ibidi device
				if(!(appController.getConnection().getHandler() instanceof OrganoPlateDevice))
				{
					System.err.println("Thread for connection status closed ... connected device no ibidi device.");
					return;
				}
				

				
				long lastPollTime = 0;
				while(true)
				{
					try 
					{
						// The elapsed-time check avoids sending twice if the sleep wakes up early;
						// lastPollTime starts at 0, so the first pass always sends.
						if(device instanceof OrganoPlateDevice && System.currentTimeMillis() - lastPollTime >= connectionCheckIntervalMs)
						{
							final boolean wasSend;
							// A device not in running state gets the three-byte frame and the
							// transmit result decides the label; a running device reports through
							// isWithAck instead. As true & x equals x, wasSend is just the
							// transmit result.
							if(!((OrganoPlateDevice) appController.getConnection().getHandler()).isRunningState())
								wasSend = true & appController.getCommLink().transmit(new byte[] {(byte) 0xD1,0x00,(byte) 0xD1});
							else 
								wasSend = ((OrganoPlateDevice) appController.getConnection().getHandler()).isWithAck();
							
							lastPollTime = System.currentTimeMillis();
							
							final MainWindowIbidiController controller = mainController;
							FxGui.runLater(new Runnable()
							{
								@Override
								public void run() 
								{
									if(wasSend)
										controller.lDemoMode_Connection.setText(controller.deviceConnectedText);
									else
										controller.lDemoMode_Connection.setText(controller.demoModeText);
								}
							});
						}
						// Any exception from the poll, the sleep or the casts ends the thread for
						// good; it is not restarted.
						MathDspUtils.sleepMillis(connectionCheckIntervalMs);
					} 
					catch (Exception e) 
					{
						System.err.println("Thread for connection status closed ... no device is connected.");
						return;
					}
					
				}
				
			};
		};
		
	
		try 
		{
			final FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/ibidi/MainWindowIbidi.fxml"));
			final Parent root = (Parent) loader.load();
			this.mainController = (MainWindowIbidiController) loader.getController();			
			this.mainController.attachWindow(this);
			
			final Scene scene = new Scene(root);
			scene.getStylesheets().add(MainClass.class.getResource(styleSheetPath).toExternalForm());
			this.fxPanel.setScene(scene);
			checkConnectionThread.start();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Slot 0 gets the version, slots 1 and 2 get serial strings 0 and 2, and slot 3 stays null;
	 * needs at least three serial strings.
	 */
	public final void updateSerialLabels()
	{
		final String[] labels = new String[4];
		labels[0] = MainController.getVersion();
		final String[] serialString = appController.getSerialStrings();
		labels[1] = serialString[0];
		labels[2] = serialString[2];
		MainWindowIbidiController.updateLabels(labels);
	}
	
	public final String getSaveLocation()
	{
		return appController.getSaveDirectories()[0];
	}
	
	public final void closeWindow()
	{
		// x clicked: the program is closed
		appController.shutdown();
		this.dispose();
	}
	
	/**
	 * Lets the user pick directory 0, then shows the new first save directory; works only after
	 * loadMainWindow has set mainController.
	 */
	public final void chooseSaveLocation()
	{
		this.appController.chooseDirectory(0);
		this.mainController.showSaveLocation(this.appController.getSaveDirectories()[0]);
	}

	/**
	 * Mirrors the application controller's developerMode flag; the FX controller adds the hardware
	 * test tab only when it is true.
	 */
	public final boolean hasHardwareTest()
	{
		return this.appController.developerMode;
	}
	
	public final Device getDevice()
	{
		return device;
	}
	
	public final MainController getController()
	{
		return appController;
	}
}
