/*
 * When run, shows an error alert about powerUp or powerDown communication problems in the
 * measurement window, and assumes the current device view is a MeasurementPanel6.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.MeasurementPanel6;

final class CommunicationErrorNotifier implements Runnable
{
	private MeasurementWorker parent;
	
	CommunicationErrorNotifier(MeasurementWorker parent) 
	{
		this.parent=parent;
	}
	
	@Override
	public final void run() 
	{
		((MeasurementPanel6)parent.mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("There were communication problems with powerUp or powerDown handling.", "Error.");
	}

}
