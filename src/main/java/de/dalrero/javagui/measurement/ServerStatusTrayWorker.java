/*
 * A background worker that checks once whether the given server reports that it is waiting, then
 * shows a tray balloon: an error if it is not waiting, an info message if it is.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.streamer.ExternalWaitable;

import java.awt.TrayIcon;

import javax.swing.SwingWorker;

final class ServerStatusTrayWorker extends SwingWorker 
{
	private ExternalWaitable server;
	private TrayIcon trayIcon;

	ServerStatusTrayWorker(MainController mainController,ExternalWaitable server, TrayIcon trayIcon) 
	{
		super();
		this.server = server;
		this.trayIcon = trayIcon;
	}

	@Override
	protected final Object doInBackground() throws Exception
	{
		// isWaiting is read only once, so the balloon reflects the state when doInBackground runs;
		// the worker's result is always null.
		if(!server.isWaiting())
		{
			trayIcon.displayMessage("", "Examplesoft CommServer is could not be stated", TrayIcon.MessageType.ERROR);
		}
		else
		{
			trayIcon.displayMessage("", "Examplesoft CommServer is running", TrayIcon.MessageType.INFO);
		}		
		
		return null;
	}

}
