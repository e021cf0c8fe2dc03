/*
 * Holds the shared state of an EIT measurement run and starts that run on a background worker.
 * startMeasurement resets the reference and first-plot flags, prepares the image plotter if one is
 * attached, and passes the selected setups to a MeasurementWorker on the main controller's
 * executor. While the worker runs, it reads and writes the package-visible fields here (device,
 * streamer, spectra, reference, referenceSet, firstPlot, eitPlotter, impedanceListener). For each
 * averaged spectrum, the worker calls storeSpectrum and pushImpedance. The constructor takes the
 * comm link and main window from the main controller and creates the spectra vector, so spectra is
 * never null once constructed.
 */
package de.dalrero.javagui.eit;

import de.dalrero.javagui.gui.DeviceFrame;
import de.dalrero.javagui.gui.EITImagePlotter;
import de.dalrero.javagui.gui.EitDataAnalyzerWindow;
import de.dalrero.javagui.gui.VoltageMonitor;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.MeasurementThread;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;

import java.util.Vector;

import javax.swing.JOptionPane;

public final class MeasurementController
{
	MainController			controller;
	CommLink				dataManager;
	EitDevice				device;
	MeasurementThread		streamer;
	DeviceFrame				mainWindow;
	public boolean			busy			= false;
	/**
	 * Emptied at the start of every worker run; the worker appends each averaged spectrum that it
	 * also files in the data tree.
	 */
	Vector<EitData>				spectra			= null;
	private EITImagePlotter 		imagePlotter;
	
	/**
	 * The worker copies the first averaged spectrum of a run into reference and sets referenceSet;
	 * only startMeasurement clears them again.
	 */
	boolean 				referenceSet 	= false;
	EitData	 				reference		= null;
	/**
	 * Stays true until the analyzer window has successfully taken its frequency choices and
	 * channel groups from a spectrum.
	 */
	boolean 				firstPlot		= true;
	
	private FrequencySpectrum spectrumSlot1		= null;
	private FrequencySpectrum spectrumSlot2		= null;
	private FrequencySpectrum spectrumSlot3		= null;
	private FrequencySpectrum spectrumSlot4		= null;
	private FrequencySpectrum spectrumSlot5		= null;
	
	public EitDataAnalyzerWindow eitPlotter;
	public VoltageMonitor 		impedanceListener;
	

	public final void startMeasurement(Object[] setups) {

		// These resets must happen before the worker is started, so that the first spectrum of
		// this run becomes the new reference and refreshes the analyzer.
		reference = null;
		referenceSet = false;
		firstPlot	= true;
		
		if(imagePlotter != null)
		{
			imagePlotter.setAutoColor(true);
			imagePlotter.setColorAxisRatio(.25);
		}
		
		// The dialog does not return early. With zero setups the worker still runs, but its setup
		// loops do nothing and it exits after one pass.
		if(setups.length == 0)
		{
			JOptionPane.showMessageDialog(null, "Please select a setup for measurement. ");
		}
		MeasurementWorker worker = new MeasurementWorker(this, setups);
		controller.executor.execute(worker);
	}

	public MeasurementController(MainController controller, Device device)
	{
		this.controller = controller;
		this.dataManager = controller.getCommLink();
		// The cast throws ClassCastException if the device given is not an EitDevice.
		this.device = (EitDevice) device;
		this.mainWindow = controller.getMainWindow();
		this.spectra = new Vector<EitData>();
	}

	/**
	 * 
	 * @param eitData Impedance spectrum 
	 * @param parentSetup Measurement setup 
	 */
	public final void storeSpectrum(EitData eitData, MeasurementSetup3 parentSetup)
	{
		// Copies the setup's channel order onto the data before it is filed, so the stored
		// spectrum keeps the mux order it was measured with.
		eitData.setChannelOrder( parentSetup.getChannelOrder() );

		MeasurementSetupExperiment experiment = null;
		MeasurementSetupCollection collection = null;
		
		/*
		 * Store the eitData in the data tree of the device view.
		 */
		if (mainWindow.getDeviceView().getData() != null)
		{
			// Both experiment and collection are assigned null above, so the spectrum is filed
			// under the setup's channel through addEitDataToChannel.
			if (experiment != null)
			{
				mainWindow.getDeviceView().getData().addEitDataToSetupRoot(eitData, experiment);
			}
			else if(collection != null)
			{
				mainWindow.getDeviceView().getData().addEitDataToMeasurement(eitData, "EIT", collection);
			}
			else
			{
				mainWindow.getDeviceView().getData().addEitDataToChannel(eitData, "EIT", parentSetup);
			}
		}
	}
	
	
	/**
	 * Pushes the impedance spectrum to the spectrum view.
	 * @param impSpec impedance spectrum
	 */
	public final void pushImpedance(EitData impSpec)
	{
			// Hands the spectrum to the EIT plot controller as pending data; this runs on the
			// worker thread for each averaged channel spectrum.
			controller.getEitPlotController().setPendingData(impSpec);
	}
}
