/*
 * Background task that estimates TEER for every channel and time point of the analyzer's data
 * directory. For each pair it finds the spectrum file, post-compensates its first spectrum,
 * records the hours elapsed since the setup was saved, fits an electrode model and, if the fit is
 * good enough, stores TEER times electrode area with the fitted Qpar, Ql per area and Rser in the
 * owner's matrices. The lowest and highest values written are published as Analyzer.minTeer and
 * Analyzer.maxTeer and may become the color range. call() runs on the worker thread and posts UI
 * changes with Platform.runLater; succeeded, failed and cancelled run on the FX thread and close
 * the progress window and re-enable the controls.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Task;

/*
 * [Description]
 * Task for TEER estimation
 */

final class TeerEstimationTask extends Task
{	
	final Analyzer owner;
	TeerEstimationTask(Analyzer owner) {
		this.owner = owner;
	}

	protected final Object call() throws Exception
	{
		try
		{
			// Without a data directory the task returns false and writes nothing; since no
			// exception is thrown, succeeded() still runs.
			if(owner.dataDir == null) return Boolean.FALSE;

			int i, k;
			double rTEERmin = Double.MAX_VALUE;
			double rTEERmax = Double.MIN_VALUE;

			
			Platform.runLater(new Runnable()
				{
					public final void run()
					{
						owner.mainWindow.showStatus("Evaluating TEER ... ");
					}
				});
				
			for(i=0; i<owner.channelCount; i++)
			{
				final int channel = i + 1;
				
				String channelName = owner.channelName(channel - 1);
				
				// Report the progress per channel.
				updateMessage(channelName);
				// Progress counts channels: on starting the third of eight channels it reads 3 of
				// 8.
				updateProgress(i + 1, owner.channelCount);
				
				for(k=0; k<owner.timepoints.length; k++)
				{
					// timepointIndices maps the loop position to the column used in all result
					// matrices.
					int tpIndex = owner.timepointIndices[k];
					
					int indices[];
					// With time point indices the measurement's index array is cloned and slot 1
					// set to the channel id; otherwise the k-th index array is used as it is,
					// without a channel substitution.
					if(owner.useTimepointIndex)
					{
						indices = owner.measurementIndices[owner.timepointMeasurements[tpIndex][0]].clone();
						indices[1] = owner.channelIds[channel - 1];
					} else {
						indices = owner.measurementIndices[k];
					}
					
					String path = owner.dataDir + File.separator + owner.gridSelection.getContactBoardName() + " " + channelName + File.separator;
					String name = MeasurementSetupCollection.getSpectrumFileName(indices, path);
	    			
	    			String pathSpec = owner.gridSelection.getContactBoardName() + " " + channelName + File.separator + name;
	    			
	    			double TEER_Area = 0.0f;
	    			
	    			// A missing file is retried under the channel caption only for an organo-plate
	    			// board. The caption stays in channelName for the remaining time points of
	    			// this channel; if both paths are missing the time point is skipped and
	    			// neither the matrix nor min/max changes.
	    			if(!new File(owner.dataDir + File.separator + pathSpec).exists())
	    			{
	    				if(owner.organoPlateBoard == null) continue;	//Retry only if an organo-plate (coordinate based) is connected
	    				
	    				channelName = owner.organoPlateBoard.channelCaption(channel - 1);
	    				pathSpec = owner.gridSelection.getContactBoardName() + " " + channelName + File.separator + name;
		    			if(!new File( owner.dataDir + File.separator + pathSpec).exists()) continue;
	    			}
	    			
	    			FrequencySpectrum spectrum = null;
	    			try
	    			{
	    				//ToDo: AdvancedAnalyzer: read all spectra (repeats) from the file
	    				spectrum = owner.postCompensate(FrequencySpectrum.readSpectra(owner.dataDir + File.separator + pathSpec)[0], channel - 1);
	    				
						while(owner.setupSavedTime == null) MathDspUtils.sleepMillis(5);
	    				// After the polling wait in 5 ms steps, with no time limit, for
	    				// setupSavedTime, the millisecond difference is converted to hours:
	    				// 5,400,000 ms gives 5400 s and 1.5 h.
	    				owner.teerValues[channel - 1][tpIndex] = (spectrum.date.getTime() - owner.setupSavedTime.getTime()) / 1000.0 / 3600.0;		//hours
	    			} catch (NullPointerException g1Ex){
	    				MathDspUtils.printTimestamped("catch Exception timePointAll null " + (owner.teerValues != null ? "nein" : "ja") + " " + owner.teerValues.length + " channel " + channel + " timepointIndex " + tpIndex + " spec " + (spectrum != null ? "nein" : "ja"));
	    				MathDspUtils.printTimestamped("catch Exception setupSavedTime" + (owner.setupSavedTime != null ? "nein" : "ja"));
	    				if(spectrum != null) MathDspUtils.printTimestamped("catch Exception spec.timeStamp" + (spectrum.date != null ? "nein" : "ja"));
	    				MathDspUtils.printTimestamped("NullPointerException for FrequencySpectrum1.readFromFile2 in createWorkerForTEERestimation.");
	    			}
	    			
	    			if(spectrum != null)
	    			{
						int bankIndex = owner.channelBanks[channel - 1];

						Object[] dataFitParam;
						// With bank settings the fit uses the transfer function of the channel's
						// bank, otherwise none; a fitting exception skips this time point.
						if(owner.useBankSettings)
						{
							try {
								dataFitParam = owner.fitSpectrum(spectrum, Analyzer.freqCutFitting, owner.bankTransferFunctions[bankIndex]);
							}
							catch(Exception e) {
								MathDspUtils.printTimestamped("Exception for fitPlateDataNew in createWorkerForTEERestimation. " + e.getMessage());
								continue;
							}
						} else {
				   			try {
								dataFitParam = owner.fitSpectrum(spectrum, Analyzer.freqCutFitting, (RationalTransferFunction)null);
							}
				   			catch(Exception e) {
				   				MathDspUtils.printTimestamped("Exception for fitPlateDataNew in createWorkerForTEERestimation. " + e.getMessage());
								continue;
				   			}
				    	}

						ElectrodeModel func;

		   				// No result, no model or an R squared below 0.3 skips the time point, so
		   				// its matrix cells keep earlier values and min/max are not updated.
		   				if(dataFitParam == null || (func = (ElectrodeModel) dataFitParam[0]) == null || func.getRSquared() < 0.3) continue;
						
						TEER_Area = func.getRteer() * Analyzer.electrodeArea;
						
						owner.qParMatrix[i][tpIndex] = func.getQpar();
						owner.qlMatrix[i][tpIndex] = func.getQl() / Analyzer.electrodeArea;
	    				owner.rSerMatrix[i][tpIndex] = func.getRser();

					}
					
	    			// When the spectrum could not be read, TEER_Area is still 0 here, so it is
	    			// stored and can pull rTEERmin down to 0.
	    			owner.teerMatrix[i][tpIndex] = TEER_Area;
					
	    			if(rTEERmin > TEER_Area) rTEERmin = TEER_Area;
	    			if(rTEERmax < TEER_Area) rTEERmax = TEER_Area;
				}//for(k=0; k<owner.timepoints.length; k++) //timepoints
			}//for(i=0; i<owner.channelCount; i++)			//channels
			
			// Static fields, so the range is shared through the Analyzer class rather than held by
			// this owner.
			Analyzer.minTeer = rTEERmin;
			Analyzer.maxTeer = rTEERmax;
			
			// wait until the auto color check box is available
			int timeout = 300;
			while(owner.autoColorCheckBox == null && timeout-- > 0) MathDspUtils.sleepMillis(10);
			
			// After about 3 s (300 waits of 10 ms) without the check box, only a log line is
			// written and the color range is left alone.
			if(owner.autoColorCheckBox == null)
				MathDspUtils.printTimestamped("tgBt_AutoColor is Null in createWorkerForTEERestimation");
			else if(owner.autoColorCheckBox.isSelected())// auto color is checked
			{
				//ToDo: owner.colorMin and owner.ColorMax should be set instead of the colorMinSlider and colorMaxSlider values
								
				Platform.runLater(new Runnable()
					{
						public final void run()
						{
							// Change the position to 0% and 100% of each slider here.
							owner.colorMinSlider.setValue(0.0);
							owner.colorMaxSlider.setValue(100.0);
						}
					});
	    			
				// colorMin and colorMax are set on the worker thread, while the sliders are moved
				// later on the FX thread.
				owner.colorMin = Analyzer.minTeer;
				owner.colorMax = Analyzer.maxTeer;
			}
			
		} catch (Exception analyseEx) {
			// Errors are logged and passed on, so failed() runs for them.
			MathDspUtils.printTimestamped("Exception in createWorkerForTEERestimation in main part " + analyseEx.toString());
			// Rethrowing puts the task into the failed state, so failed() runs.
			throw analyseEx;
		}
		System.out.println("minValueRTeer : "+Analyzer.minTeer+", " +"maxValueRTeer : "+Analyzer.maxTeer);

		return Boolean.TRUE;
	}//call() end
	
		
		
	/**
	 * Runs on the FX thread after call() returned normally, including the false result.
	 */
	protected final void succeeded()
	{
		super.succeeded();
	
		// clear the data label list
		if(owner.gridSelection.getSelectedLabels() != null) owner.gridSelection.getSelectedLabels().clear();
		else MathDspUtils.printTimestamped("plateDataAnalyzerGUI.getListDataLabel() null in succeeded");

		// Sleeps in 1 ms steps, up to about 2000 times, until both channelLabels and
		// parameterTable exist; an interruption re-sets the thread's interrupt flag and the loop
		// goes on.
		int timeout = 2000;
		while((owner.channelLabels == null || owner.parameterTable == null) && timeout > 0)
		{
			try
			{
				--timeout;
				Thread.sleep(1);
			} catch(Exception se) {
				MathDspUtils.printTimestamped("Exception in createWorkerForTEERestimation in succeeded - lData or tgEstimatedParameter was null.");
				Thread.currentThread().interrupt();
			}
		}
		// A timeout is only logged; the label refresh below still runs.
		if(timeout <= 0) MathDspUtils.printTimestamped("timeout in succeded - waiting for initialization of lData and tgEstimatedParameter");

		// If channelLabels is still null after the wait, this line throws.
		for(int i = 0; i < owner.channelLabels.length; i++) owner.refreshLabel(i);
		
		System.out.println("TEER estimation is completed");
		
		//Close stage for progress indicator
		if(owner.progressWindow!= null) owner.progressWindow.hide();	
		else MathDspUtils.printTimestamped("stageProgressBar null in succeeded");

    	// The progress bar is unbound first because a bound property cannot be set directly; it is
    	// then set to full.
    	Platform.runLater(new Runnable()
			{
				public final void run()
				{
					owner.mainWindow.setControlsEnabled(true);
					owner.mainWindow.getMeasurementWindowController().getProgressBar().progressProperty().unbind();
	    			owner.mainWindow.getMeasurementWindowController().getProgressBar().setProgress(1);
	    			
	    			owner.mainWindow.showStatus("TEER estimation is completed");
				}
			});
	}
	
	
	/**
	 * Runs when call() threw; unlike succeeded(), it leaves the progress bar value as it is and
	 * does not refresh labels.
	 */
	protected final void failed()
	{
		super.failed();
		MathDspUtils.printTimestamped("MimetasDataAnalyzer : TEER estimation is failed");
		
		if(owner.progressWindow != null) owner.progressWindow.hide();

    	Platform.runLater(new Runnable()
			{
				public final void run()
					{
						owner.mainWindow.setControlsEnabled(true);
						owner.mainWindow.getMeasurementWindowController().getProgressBar().progressProperty().unbind();
						
		    			owner.mainWindow.showStatus("TEER estimation is failed.");
					}
			});
	}
	
	
	/**
	 * Called when the task object is finalized; after the superclass finalizer, whose errors are
	 * only logged, it hides the progress window and unbinds the progress bar again.
	 */
	protected final void finalize()
	{
		try {
			super.finalize();
		} catch (Throwable t) {
			MathDspUtils.printTimestamped("Throwable Exception in createWorkerForTEERestimation " + t.toString());
		}
		
		owner.progressWindow.hide();
		owner.mainWindow.getMeasurementWindowController().getProgressBar().progressProperty().unbind();
	}
	
	
	/**
	 * Runs after the task is cancelled; nothing here clears the values call() has already written
	 * to the owner's matrices.
	 */
	protected final void cancelled()
	{
		super.cancelled();
		MathDspUtils.printTimestamped("MimetasDataAnalyzer : TEER estimation is cancelled");
		
		if(owner.progressWindow != null) owner.progressWindow.hide();

    	Platform.runLater(new Runnable()
			{
				public final void run()
				{
					// The controls are enabled again and the status reports the cancellation.
					owner.mainWindow.setControlsEnabled(true);
					owner.mainWindow.getMeasurementWindowController().getProgressBar().progressProperty().unbind();
					owner.mainWindow.showStatus("TEER estimation is cancelled.");
				}
			});
		
	}
}
