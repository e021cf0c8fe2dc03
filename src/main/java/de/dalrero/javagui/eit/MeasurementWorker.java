/*
 * Runs the measurement loop off the Swing event thread. It checks the setups, optionally asks
 * whether to loop them, and binds each setup to the connected device. For each setup it works on a
 * copy, starts an EitStreamer, and polls it for spectra until the repeat limit is reached, the
 * device view's toggle button is released, or the streamer ends. Each channel is averaged over the
 * setup's mean count, and the result is pushed, saved, stored and announced through the owner.
 * After each setup the worker requests a stop and waits for the streamer to finish; done then
 * resets the toggle button.
 */
package de.dalrero.javagui.eit;

import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.EitStreamer;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

final class MeasurementWorker extends SwingWorker
{
	private Object[] setups;
	private MeasurementController owner;

	MeasurementWorker(MeasurementController owner, Object[] setups)
	{
		super();
		this.owner = owner;
		this.setups = setups;
	}
	
	private Void runMeasurements()
	{
		/**
		 * Lock the compensation button in the device view.
		 */
		if(owner.mainWindow.getDeviceView() instanceof MeasurementPanel)
		{
			((MeasurementPanel)owner.mainWindow.getDeviceView()).getCompensateButton().setEnabled(false);
		}
		
		/**
		 * Check if the setup is configured. The repeatCount has to be greater than 0. 
		 */
		String setupsWithNoCalibration = "";
		String setupsWithRepeatZero = "";
		// Collects comma-separated names of setups that are not configured and of setups with a
		// repeat count of 0; for example, "A, C".
		for(int i=0;i<setups.length;i++){
			if(!((MeasurementSetup2) setups[i]).isConfigured()){
				if(!setupsWithNoCalibration.isEmpty()) setupsWithNoCalibration += ", ";
				setupsWithNoCalibration += ((MeasurementSetup2) setups[i]).getName2();
			}
			
			if(((MeasurementSetup2) setups[i]).getRepeat() == 0){
				if(!setupsWithRepeatZero.isEmpty()) setupsWithRepeatZero += ", ";
				setupsWithRepeatZero += ((MeasurementSetup2) setups[i]).getName2();
			}
		}
		
		// A repeat of 0 is refused only when more than one setup is queued; a single setup with
		// repeat 0 runs until stopped.
		if(!setupsWithRepeatZero.isEmpty() && setups.length > 1){
			JOptionPane.showMessageDialog(owner.mainWindow,
					"A repeat count of '0' is not valide for queueing setups.\nCheck: "+setupsWithRepeatZero,
					"Compensation Data missing", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		
		// check if files are placed
		if(owner.controller.getAutoSaveFlags()[0])
		{
			// With autosave on and an empty first save directory, the user is asked to choose one
			// before measuring.
			if(owner.controller.getSaveDirectories()[0].equals(""))
			{
				owner.controller.chooseDirectory(0);
			}
		}
		
		

		boolean loopSetups = false;

		if(setups.length>1)
		{
			// Cancel aborts the run and Yes repeats all setups while the toggle stays selected.
			// No, and closing the dialog (CLOSED_OPTION), run every setup once.
			int opt = JOptionPane.showConfirmDialog(owner.mainWindow, "Loop setups?", "Measurement option", JOptionPane.YES_NO_CANCEL_OPTION);
			
			if(opt == JOptionPane.CANCEL_OPTION) return null;
			
			if(opt == JOptionPane.YES_OPTION) loopSetups = true;
			
		}
		
		// Clears spectra from an earlier run so the vector holds only this run's stored spectra.
		owner.spectra.removeAllElements();
		
		if(setups.length>1) owner.controller.getProgressBar().setIndeterminate(true);
		
		
		
		/*
		 * Read the port settings of setups that use neither the main port nor the port adapter
		 */
		Vector channelSettings;
		Vector portsettingsTmp;
		int portsettingsTmpSize;
		
		for(int i = 0; i < setups.length; i++){
			channelSettings = ((MeasurementSetup3) setups[i]).getMuxSettings();
			if ((channelSettings.get(0) != "MAIN PORT") &&
					(channelSettings.get(0) != "EXT PORT ADAPTER 1709")){
				portsettingsTmp = ((MeasurementSetup3) setups[i]).getPortSettings();
				portsettingsTmpSize = portsettingsTmp.size();
			}
		}
		
		// Every selected setup is bound to the EitDevice of the current connection, with software
		// and firmware info, before any measuring starts; drainAll is called on the device first
		// each time.
		for(int i=0;i<setups.length;i++)
		{
			/* set the current device to the setup */
			owner.device.drainAll();
			((MeasurementSetup3) setups[i]).setDevice( ((Isx3Device2) owner.controller.getConnection().getHandler()).getEitDevice());
			((MeasurementSetup3) setups[i]).setSoftwareAndFirmware(MainController.getVersion(), owner.controller.getConnection());

		}
		
		// Outer pass over all setups; when loopSetups is false it ends after the first pass.
		while(owner.mainWindow.getDeviceView().getToggleButton().isSelected())
		{
			for(int index=0; index<setups.length; index++)
			{
				MeasurementSetup3 setup;
				
				// Make a copy of setup
				setup = new MeasurementSetup3((MeasurementSetup3) setups[index]);
				
				
				// define the timestamp for saving at this point
				String timestamp = null;
				long timestampInMilliSec = -1;
				
				// generate the timestamp
				timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
				CommLink dataManager = owner.dataManager;
				
				// check if folder was created
				if(owner.controller.getAutoSaveFlags()[0])
				{
					if(owner.controller.getSaveDirectories() == null || owner.controller.getSaveDirectories().length == 0)
					{
						owner.controller.createDirectories();
					}
					// Saves the setup itself, with no data; if this returns false, the whole
					// worker stops without starting a streamer.
					if(!owner.controller.saveFile(owner.controller.getSaveDirectories()[0], timestamp, setup, null, null))
					{
						return null;
					}
				}
				
				int currenUserMean = setup.getMeanCount();
				
				// The limit is repeat times the number of mux entries, computed in long. For
				// example, repeat 5 with 4 entries gives 20 averaging rounds.
				long numberOfRepeats = (long) setup.getRepeat() * ((Vector) setup.getMuxSettings()).size();
				
				
				// a repeat count of 0 measures until stopped
				if(numberOfRepeats==0) numberOfRepeats = Long.MAX_VALUE;
				
				// The main controller receives the "spec added" events fired below for each
				// averaged channel spectrum.
				addPropertyChangeListener(owner.controller);
				
				
				
				int current = 0;
				
				setup.getCalibration();
				
				
				// The copy's repeat becomes repeat × mean count (for example, 5 × 3 = 15) before
				// it is passed to the EitStreamer.
				setup.setRepeat(setup.getRepeat()*currenUserMean);
				
				if(setups.length>1)
				{
					owner.controller.getProgressBar().setIndeterminate(true);
				}
				else
				{
					owner.controller.getProgressBar().setValue(0);
					owner.controller.getProgressBar().setIndeterminate(numberOfRepeats == Long.MAX_VALUE);
				}
				
				owner.controller.getProgressBar().setIndeterminate(true);
						
				/* start measuring */
				owner.streamer = new EitStreamer(owner.controller, owner.device, setup);
				((EitStreamer) owner.streamer).setTimestamp(timestamp);
				// State codes used in this method: 0 starting, -2 device still measuring, -1 ended
				// or failed, 2 finished, 3 paused. This loop polls every 10 ms until the state
				// leaves 0.
				owner.streamer.start();
				
				// wait while the measurement thread is starting
				while(owner.streamer.getState()[0]==0)
				{
					MathDspUtils.sleepMillis(10);
				}
				if(owner.streamer.getState()[0]==-2)
				{
					JOptionPane.showMessageDialog(owner.mainWindow,
							"Could not start measuring because device was still measuring", "", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				else if(owner.streamer.getState()[0]==-1 && owner.streamer.getErrorCode()!=-1)
				{
					owner.controller.getProgressBar().setString("measurement canceled");
					owner.controller.getProgressBar().setIndeterminate(false);
					owner.controller.getProgressBar().setValue(0);
					MathDspUtils.printTimestamped(owner.streamer.getErrorMessage());
					return null;
				}
					
				// Because repeat was multiplied above, this is 0 only when the original repeat or
				// the mean count was 0.
				if(setup.getRepeat() == 0)
				{
					owner.controller.getProgressBar().setIndeterminate(true);
				}
				
				
				// One row per mux channel and one column per averaging round; a block is complete
				// when every cell has been filled once.
				EitData[][] avgSpecs = new EitData[setup.getMuxSettings().size()][currenUserMean];
				int channelCounter = 0;
				int avgCounter = 0;
				
				while(owner.mainWindow.getDeviceView().getToggleButton().isSelected() && current<numberOfRepeats)
				{
					
					/* check if new voltage sample is available */
					EitData[] voltageSpec = null;
					Object[] tmp;
					
					// Double[] results are only logged; anything else is cast to EitData[], and a
					// null result leaves voltageSpec null.
					if((tmp = ((EitStreamer) owner.streamer).takeData()) instanceof Double[])
					{
						System.err.println("Double[] data available and not handled in autoMode_SineFit(Object[] setups)");
					}
					else voltageSpec = (EitData[]) tmp;
					
					/* check if measuring */
					if((owner.streamer.getState()[0]==2 || owner.streamer.getState()[0]==-1) && tmp==null)
					{
						break;
					}
					if(voltageSpec == null)
					{
						try
						{
							TimeUnit.MILLISECONDS.sleep(10);
							continue;
						}
						catch (InterruptedException e2)
						{
							continue;
						}
					}
					/* handle new data */
					EitData impSpec = voltageSpec[0];
					
					if(impSpec!=null)
					{
						// Spectra are assumed to arrive in mux order. With 2 channels and mean 3,
						// they fill [0][0], [1][0], [0][1], [1][1], [0][2], [1][2]; after the
						// sixth, avgCounter reaches 3 and the block is averaged.
						avgSpecs[channelCounter][avgCounter] = impSpec.copy();
						channelCounter++;
						if((channelCounter % setup.getMuxSettings().size()) == 0)
						{
							avgCounter++;
							channelCounter=0;
						}
						
						if(avgCounter == currenUserMean){
							avgCounter = 0;
							
							if(owner.controller.getAutoSaveFlags()[0])
							{
								owner.controller.getSaveMode();
							}
							
							
							// This loop runs once per channel and handles that channel's mean
							// over the averaging rounds.
							for(int j=0; j<avgSpecs.length;j++)
							{
								// Averages this channel's row across all rounds of the block.
								impSpec = EitData.average(avgSpecs[j]);
								// state 3: the streamer is paused
								if(owner.streamer.getState()[0] != 3)
								{
									if(timestampInMilliSec == -1)
									{
										timestampInMilliSec = impSpec.getTimeStamp();
									}
									owner.pushImpedance(impSpec);
									// In save mode 1, every averaged channel spectrum is written
									// to its own save. A failure is only logged, and measuring
									// continues.
									if(owner.controller.getAutoSaveFlags()[0] && owner.controller.getSaveMode() == 1)
									{
										try {
											owner.controller.saveFile(owner.controller.getSaveDirectories()[0], timestamp, setup, impSpec, null);
										} catch (Exception e1) {
											MathDspUtils.printTimestamped("Measurement method eit - problems with saving eitData. " + e1.toString());
										}
									}
									
									
									// if saving is enabled we also push the spectrum to the measured data tree
									if(owner.controller.getAutoSaveFlags()[0] && owner.controller.getMainWindow().getDeviceView() instanceof AbstractMeasurePanel && owner.controller.getMainWindow().getDeviceView().isShowTreeSelected() || !owner.controller.getAutoSaveFlags()[0])
									{
										owner.storeSpectrum(impSpec, (MeasurementSetup3) setups[index]);
										owner.spectra.addElement(impSpec);
									}
									
									// The first averaged spectrum of the run becomes the reference
									// and is shown in the analyzer. Later spectra leave it
									// unchanged until startMeasurement resets it.
									if(!owner.referenceSet && impSpec!=null)
									{
										owner.reference = impSpec.copy();
										owner.controller.getEitPlotController().showInAnalyzer(owner.reference);
										owner.referenceSet = true;
									}
									
									if(owner.impedanceListener != null)
									{
										owner.impedanceListener.pushEitData(impSpec);
									}
									
									
									// update the EitDataAnalyzerWindow
									if(owner.firstPlot){
										
										if(impSpec!=null && owner.eitPlotter!=null)
										{
											try {
												owner.eitPlotter.updateFrequencyChoices(impSpec);
											
												owner.eitPlotter.refreshChannelGroups();
												
												// firstPlot is cleared only after both refresh calls
												// succeed, so an exception makes the next spectrum
												// try again.
												owner.firstPlot = false;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										
									}
								}
								
								
								// refresh progress bars
								if(setup.getRepeat() != 0 && current == 0)
			            		{
									owner.controller.getProgressBar().setIndeterminate(false);
									owner.controller.getProgressBar().setValue((int) ((current + 1) / (double) setup.getRepeat() * 100.));
			            		}
								// Push PropertyChangeEvent
								firePropertyChange("spec added", null, impSpec);
								
							}
							// refresh progress bars
							if(numberOfRepeats != Long.MAX_VALUE)	owner.controller.getProgressBar().setValue((int) ((current + 1) * 100. / (double) numberOfRepeats));
							current++;
						}
						
					}
					else
					{
						// A null first element ends this setup's data loop; the streamer is still
						// stopped below.
						JOptionPane.showMessageDialog(owner.mainWindow,
								"Could not calculate impedance-spectrum.", "Error", JOptionPane.ERROR_MESSAGE);
						break;
					}
				}
				
				
				// stop the measurement thread
				if(owner.streamer!=null)
				{
					// The streamer can never be null here, because it was assigned above.
					owner.streamer.requestStop();
				}
			
				
				/**
				 * Wait until the measurement has finished
				 */
				
		    	owner.controller.getProgressBar().setString("stopping measurement");
		    	while(owner.streamer.getState()[0]!=2 && owner.streamer.getState()[0]!=-1) MathDspUtils.sleepMillis(10);
		    	owner.controller.getProgressBar().setIndeterminate(false);
		    	owner.controller.getProgressBar().setValue(0);
		    	
		    	owner.controller.getProgressBar().setString((String)null);
				
			}
			
			if(loopSetups==false)
			{
				break;
			}
		}
		return null;
	}

	@Override
	public final void done()
	{
		// done runs on the Swing event thread after doInBackground returns, also after any early
		// return, so the toggle button is reset in every case.
		owner.mainWindow.getDeviceView().getToggleButton().setSelected(false);
		owner.mainWindow.getDeviceView().getToggleButton().setEnabled(true);

		// stop the measurement thread
		if(owner.streamer!=null)
		{
			// Stops a streamer left running, for example after the worker returned early from
			// inside the measurement steps.
			owner.streamer.requestStop();
		}
	}
	@Override
	protected final Object doInBackground() throws Exception {		
		// runMeasurements always returns null; results reach the GUI through the owner calls and
		// property change events.
		return runMeasurements();
	}
}
