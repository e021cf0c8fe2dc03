/*
 * Applies a measurement setup to the connected device off the event thread, then unselects the
 * compensate button. doInBackground casts the connection's handler to Isx3Device2 and passes it,
 * with the setup, to the controller's applySetup.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.MeasurementPanel3;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;

import javax.swing.SwingWorker;

final class SetupApplyWorker extends SwingWorker 
{
	private MeasurementSetup2 setup;
	private MainController mainController;

	SetupApplyWorker(MainController mainController,MeasurementSetup2 setup) 
	{
		super();
		this.mainController=mainController;
		this.setup = setup;
	}

	/**
	 * SwingWorker calls done on the event thread after doInBackground ends, even if it threw, so
	 * the button is unselected either way.
	 */
	@Override
	public final void done() 
	{
		// Any view that is not a MeasurementPanel is cast to MeasurementPanel3.
		if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel)
		{
			((MeasurementPanel)mainController.getMainWindow().getDeviceView()).getCompensateButton().setSelected(false);
		}
		else
		{
			((MeasurementPanel3)mainController.getMainWindow().getDeviceView()).getCompensateButton().setSelected(false);
		}
	}

	@Override
	protected final Object doInBackground() throws Exception
	{
		mainController.applySetup((Isx3Device2)mainController.getConnection().getHandler(), setup);
		return null;
	}

}
