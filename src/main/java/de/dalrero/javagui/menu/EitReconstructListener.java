/*
 * Menu action that starts EIT image reconstruction for the selected data. Without an
 * EitPlotController it only logs a message. When the controller's analyzer window is open, it runs
 * an EitReconstructRunnable on a new thread, which reads this listener's controller, spectrum and
 * selection. Otherwise it asks the user to open the image plotter first.
 */
package de.dalrero.javagui.menu;

import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class EitReconstructListener implements ActionListener
{
	final EitPlotController eiTController;
	final EitData eitData;
	final Object[] selectedData;
	
	EitReconstructListener(EitPlotController eiTController, EitData eitData, Object[] selectedData)
	{
		super();
		this.eiTController = eiTController;
		this.eitData = eitData;
		this.selectedData = selectedData;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if(eiTController == null)
		{
			System.err.println("not implemented for other devices");
			return;
		}
		else if(eiTController.analyzerWindow != null)
		{
			// Reconstruction runs on its own thread rather than inside the action handler.
			new Thread(new EitReconstructRunnable(this)).start();
		}
		else
		{
			JOptionPane.showMessageDialog(null,
		    		"Open EIT Image reconstruction setting first (Extra -> EIT Image Plotter)");
		}
	}
}
