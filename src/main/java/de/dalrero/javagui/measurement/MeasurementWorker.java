/*
 * Runs one measurement or precheck pass on a SwingWorker background thread. It first validates
 * every setup in the given collections, optionally powers the device up, and then walks
 * collections, timelapse queues, repeats per queue and setups per queue, starting a Streamer for
 * each setup and reading its spectra. Spectra are averaged over the mean count per mux setting and
 * then saved, collected in the controller or stored as compensation data, and each average is
 * announced through a "spec added" property change. Every loop runs only while the device view's
 * toggle button is selected and the shared cancel flag is clear. All GUI updates are posted
 * through FxGui.runLater or Platform.runLater, and done() resets the controls, stops the streamer,
 * sets the cancel flag and waits for the data to be saved.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.LoopSetupsDialog;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.gui.fx.Analyzer;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Carries all per-run inputs as fields and has no result value; doInBackground delegates to
 * runMeasurement, and SwingWorker calls done() once that returns.
 */
final class MeasurementWorker extends SwingWorker { 
	/**
	 * In precheck mode most status and progress updates are skipped, and power commands depend on
	 * the window's precheck state.
	 */
	final boolean precheckMode; // whether we're running precheck or measurement mode
    /**
     * Each element is cast to MeasurementSetupCollection, and done() reads element 0 for its
     * calibration setting, so the array must hold at least one collection.
     */
    final Object[] setups;
    /**
     * Started at most once, and only for an OrganoPlateDevice with temperature enabled; a Java
     * thread cannot be started twice, so each worker needs a fresh, unstarted thread.
     */
    private Thread pollingThread;
	/**
	 * Only the newest sample is read for each spectrum; an empty signal leaves that mux position's
	 * temperature at 0.0.
	 */
	private Signal temperatureValues1;
    private Signal temperatureValues2;
    /**
     * Joined with the first save directory and a file separator to form the path passed to
     * saveSpectrum, with fileSuffix passed alongside.
     */
    private String fileName;
    private String fileSuffix;
    /**
     * Formats the wall-clock time at the end of each log line written after a setup finishes.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Shared with the caller and checked by every loop in runMeasurement; done() sets it with
     * getAndSet, so its earlier value tells whether the run was canceled.
     */
    private AtomicBoolean cancelFlag;
	/**
	 * Supplies the connection handler, main window, save settings, spectra list and the static
	 * streamer slot used throughout the run.
	 */
	final MainController mainController;// reference to the Controller instance
    
    /**
     * Only stores references; nothing runs until the worker is executed and doInBackground is
     * called.
     */
    MeasurementWorker(MainController mainController, boolean precheckMode, Object[] setups, Thread pollingThread, Signal temperatureValues1, Signal temperatureValues2, String fileName, String fileSuffix, SimpleDateFormat timeFormat, AtomicBoolean cancelFlag) {
		this.mainController = mainController; 
    	this.precheckMode = precheckMode; 
    	this.setups = setups;
    	this.pollingThread = pollingThread;
    	this.temperatureValues1 = temperatureValues1;
    	this.temperatureValues2 = temperatureValues2;
    	this.fileName = fileName;
    	this.fileSuffix = fileSuffix;
    	this.timeFormat = timeFormat;
    	this.cancelFlag = cancelFlag;
    }

	/**
	 * Always returns null; every early return still ends the background task, after which
	 * SwingWorker invokes done() to reset the controls.
	 */
	private Void runMeasurement() {

		// Names are gathered comma-separated so that one alert lists every offending setup, for
		// example "A, B".
		String repeatZeroSetups = "";
		String compensationFailedSetups = "";

		// The progress display is reset to 0.0 only for a real measurement.
		if(precheckMode == false) {
			FxGui.runLater(new Runnable() {
				public final void run() {
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showCurrentMeasurement(0.0);
				}
			});
		}
		
		
		/*
		 * Before the loops check all setups: contact board, compensation data and repeat count
		 */
		for(int i = 0; i < setups.length; i++) {
			// Each collection holds a list of queues, and each queue holds a list of
			// MeasurementSetup2; null queues are skipped.
			ArrayList setup = ((MeasurementSetupCollection)setups[i]).getSetupSequences();
			
			for(int k = 0; k < setup.size(); k++) {
				if(setup.get(k) !=null) {
					for(int j = 0; j < ((ArrayList)setup.get(k)).size(); j++) {
						MeasurementSetup2 set = (MeasurementSetup2)((ArrayList)setup.get(k)).get(j);
						Vector board = set.getMuxSettings();

						// Only for an OrganoPlateDevice and a setup with at least one mux setting:
						// the first mux entry must match the connected contact board type, and the
						// first mismatch aborts the whole run before any power command is sent.
						if(mainController.getConnection().getHandler() instanceof OrganoPlateDevice && board.size()> 0
								&& !LoopSetupsDialog.isOrganoPlate((String) board.get(0), ((OrganoPlateDevice)mainController.getConnection().getHandler()).getTypeContactBoard())) {
							String boardName = ((OrganoPlateDevice)mainController.getConnection().getHandler()).getBoardName();
							// A null board name is replaced with an empty string so the alert text
							// does not show the word null.
							if(boardName == null) {
								MathDspUtils.printTimestamped("getBISStringFromConnectedContactBoard return null");
								boardName = "";
							}
							// A final copy is needed for capture by the anonymous Runnable.
							final String boardForPopUp = boardName;
							FxGui.runLater(new Runnable() {
								public final void run() {
									((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("The setup was created with " + (String) board.get(0) + " board but the connected Vantoria have a "+ boardForPopUp + " board. Start measurement is stopped. ", "Measurement canceled.");
								}
							});
							return null;
						}


						// Unconfigured setups do not stop the scan at once, so all of them are
						// reported together after it.
						if(!set.isConfigured()) {
							if (!compensationFailedSetups.isEmpty()) compensationFailedSetups = compensationFailedSetups  + ", ";
							compensationFailedSetups = compensationFailedSetups  + set.getName2();
						}
						
						
						// A repeat of 0 means measuring until stopped, which is only rejected
						// below when several collections are queued, since such a setup would
						// never let the next collection start.
						if(set.getRepeat()==0) {
							if (!repeatZeroSetups.isEmpty())repeatZeroSetups = repeatZeroSetups  + ", ";
							repeatZeroSetups = repeatZeroSetups  + set.getName2();
						}

						
					}
				}
			}		
    	}

		// Missing compensation is checked before the repeat count, so only that alert appears when
		// both problems exist.
		if (!compensationFailedSetups.isEmpty()) {
			final String setupsWithNoCompensationFinal = compensationFailedSetups;

			FxGui.runLater(new Runnable() { 
				public final void run() {
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("No Compensation Data for " + setupsWithNoCompensationFinal + " available.", "Compensation Data missing");
				}
			});
			return null;
		}
		
		
		
		// One collection with repeat 0 passes; two or more collections containing such a setup are
		// refused.
		if (!repeatZeroSetups.isEmpty() && setups.length >1 ) {
			final String setupsWithRepeatZeroFinal = repeatZeroSetups;

			FxGui.runLater(new Runnable() {
				public final void run() { 
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("A repeat count of '0' is not valide for queueing setups.\nCheck: " + setupsWithRepeatZeroFinal, "Incorrect Repeat Count");
				}
			});
			return null;
		}
		
		
		// Check option to save data 
		if(mainController.getAutoSaveFlags()[0] && mainController.getSaveDirectories()[0].equals("")) { 
			mainController.chooseDirectory(0);
		}
		// Set to true only by answering Yes, which makes the outer loop repeat the whole sequence
		// until stopped.
		boolean loopSetups = false; // whether the measurement sequnce should be repeated end-less ?
		if(setups.length>1) {
			// Only asked for several collections; No gives a single pass, Cancel aborts, and
			// closing the dialog returns neither constant, so it also gives a single pass.
			int opt = JOptionPane.showConfirmDialog(mainController.getMainWindow(), "Loop setups?", "Measurement option",JOptionPane.YES_NO_CANCEL_OPTION);
			if(opt == JOptionPane.CANCEL_OPTION) return null; // exit method, no loop
			if(opt == JOptionPane.YES_OPTION) loopSetups = true;
		}
		// Clears results of earlier runs; the list is only filled when auto-save is off.
		mainController.spectra.removeAllElements();
		
		// Receives one boolean per channel from current spectra and is pushed to the window after
		// each averaged set.
		Map compensationMap = ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getCompensationMap();
		OrganoPlateSelectionPanelBase plate = null;
		// Temperature polling starts only for an OrganoPlateDevice with temperature enabled;
		// otherwise the temperature signals keep whatever they already hold.
		if (mainController.getConnection().getHandler() instanceof OrganoPlateDevice && !((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isTemperatureDisabled()) {
			pollingThread.start();
		} else {
			System.out.println("temperature measurement is not activated in autoMode_SineFit for the connected device");
		}
			
		if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6){
		if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow() != null) {
			if(precheckMode == false) {			     
						FxGui.runLater(new Runnable() { 
							public final void run() { 
								((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("Preparing the measurement");
							}
						});
			}
		}
		}
		// The initial power-up uses sendPowerCommand(false), whose result the code treats as the
		// power-up acknowledgement; in precheck mode it is skipped once the precheck has passed.
		if(mainController.getConnection().getHandler().isPowerRequired()) {
			if(precheckMode == false || (precheckMode == true && !((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckPassed())) {
				boolean powerUpSuccess = ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(false);
				if(!powerUpSuccess ) {
					//show error message and stop measurement
					handlePowerAckFailure();
					return null;
				}
			}
		}
		// Called once per run, not once per collection or loop pass.
		mainController.getConnection().getHandler().prepareMeasurement();
	
		// Repeats the full sequence of collections; without loopSetups the loop breaks after the
		// first pass.
		while(mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() && !cancelFlag.get()) {

			// we use a loop to control the measurements directly!
			// we have to loop over the setup collections
			for(int k = 0; k < setups.length && mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() && !cancelFlag.get(); k++) {

				// Queue entry i in timelapseQueues pairs with setup sequence i by index, so both
				// lists must have the same order.
				MeasurementSetupCollection setupColl = (MeasurementSetupCollection) setups[k];
			
				// we extract the number of timepoints from the setup-collection
				final int totalNumberOfTimePoints = setupColl.countTimepoints();

				// we extract the timelapse queues from the setups.
				// each queue entry holds the time interval [s] at index 0 and the number of measurements at index 1
				ArrayList timelapseQueues = setupColl.getQueues();
				ArrayList setup = setupColl.getSetupSequences();
				
				
				// after each setup with measurement mode 10 insert a copy of it with measurement mode 11
				for(int i = 0; i < setup.size(); i++) {
					for(int j = 0; j < ((ArrayList)setup.get(i)).size(); j++) {
						if(((ArrayList)setup.get(i)).get(j) != null && (((MeasurementSetup2)((ArrayList)setup.get(i)).get(j)).getMeasurementMode()==10)) {
							MeasurementSetup2 set = new MeasurementSetup2((MeasurementSetup2)((ArrayList)setup.get(i)).get(j));
							set.setMeasurementMode(11);
							((ArrayList)setup.get(i)).add(j+1, set);
						}
					}
				}

				// get the current timestamp
				MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
				// if we have to save the data create the subdirectories
				// that are needed
				if(mainController.getAutoSaveFlags()[0]) {
					// Directories are created only when the controller has none at all.
					if(mainController.getSaveDirectories() == null || mainController.getSaveDirectories().length == 0) {
						mainController.createDirectories();
					}
					// get the calibration setting from the collection
					setupColl.getCalibrationSetting();
				}

				// we need a counter telling us how many measurements
				// were performed in total
				int totalmeasurementRepeat = 0;

				// reset the progressbar
				FxGui.runLater(new Runnable() { 
					// The progress slider restarts at 1 for each collection.
					public final void run() {
						if(precheckMode == false) {
							((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getProgressSlider().setValue(1);
						}
					}
				});
				

				// Reference time for the interval wait; measurementStartTimeFinal keeps the
				// reference of the previous start and is passed to the streamer.
				long measurementStartTime = System.currentTimeMillis();
				long measurementStartTimeFinal = 0;

				// loop over the queues - each queue contains several setups which are measured one after another
				for (int queueCounterCurrent = 0; queueCounterCurrent < timelapseQueues.size() && mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() && !cancelFlag.get(); queueCounterCurrent++) {

					// A null queue is skipped entirely and does not advance the timepoint counter.
					if (setup.get(queueCounterCurrent) != null) {
											
						// The count is held as a double, and the repeat loop compares its int
						// counter against it.
						final double numberOfMeasurements = ((double[]) timelapseQueues.get(queueCounterCurrent))[1];						
						long timeInterval;
						
						//one measurement as a defined by the current queue
						for (int counterQueueCurrent = 0; counterQueueCurrent < numberOfMeasurements; counterQueueCurrent++) {
				
							// the first measurement of a queue uses the time interval of the previous queue
							if(counterQueueCurrent == 0 && queueCounterCurrent >0 ) {
								timeInterval = (long) ((double[]) timelapseQueues.get(queueCounterCurrent-1))[0];
							} else {
								timeInterval = (long) ((double[]) timelapseQueues.get(queueCounterCurrent))[0];
							}
							
							
							// run only if run is selected
							if (!mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() || cancelFlag.get()) {
								break;
							}
	
							// Global, zero-based timepoint index across all queues of this
							// collection.
							final int timePointIndex = counterQueueCurrent + totalmeasurementRepeat;
						
							// update progressbar and analyzer for the current timepoint
							FxGui.runLater(new Runnable() { 
								public final void run() { 
									// Index 0 only moves the slider to 1; for index 3 the slider
									// goes to 3, the analyzer selects timepoint 2, and the slider
									// then ends at 4.
									if(timePointIndex == 0) {
										((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getProgressSlider().setValue(timePointIndex + 1);
										return;
									}
									((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getProgressSlider().setValue(timePointIndex);
									if(((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer() != null)
										((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().setTimepoint(timePointIndex-1);	
											
									((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getProgressSlider().setValue(timePointIndex + 1);
								}
							});
							 
							MathDspUtils.printTimestamped(" counterQueueCurrent : " + counterQueueCurrent + ", timePointIndex : " +timePointIndex);
							// The very first measurement and any measurement whose interval has
							// already passed start at once; intervals are in seconds, so they are
							// multiplied by 1000 to compare with elapsed milliseconds.
							if ((queueCounterCurrent == 0 && counterQueueCurrent == 0) || (System.currentTimeMillis() - measurementStartTime) >= (timeInterval * 1000L)) {
								
							System.out.println("counterQueueCurrent " + counterQueueCurrent + ", numberOfMeasurements " + numberOfMeasurements + ", timeInterval " + timeInterval);

							}else {//Wait for the next timepoint measurement
							if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6){
								if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow() != null) {
									if(precheckMode == false) {
										FxGui.runLater(new Runnable() { 
											public final void run() { 
												((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressIndeterminate(true); 
											}
										});				
									}
								}
							}
									FxGui.runLater(new Runnable() {
										
										public final void run() {
										
										((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressText("waiting..."); 
										
										}
									});						
							// The device is powered down for the wait with sendPowerCommand(true);
							// in precheck mode only once the precheck is complete, and a failed
							// acknowledgement goes to handlePowerAckFailure.
							if(mainController.getConnection().getHandler().isPowerRequired()) {
								if(precheckMode == false || (precheckMode == true && ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckComplete())) {
									boolean powerDownSuccess = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(true);
									if(!powerDownSuccess) {
									//show error message and stop measurement
									handlePowerAckFailure();
									}
								}
							}			
								
								
							System.out.println("counterQueueCurrent " + counterQueueCurrent + ", numberOfMeasurements " + numberOfMeasurements );
							System.out.println("timePointIndex : " + timePointIndex); // show the current timepoint
							// The logged figure is the time left until 20 s before the next
							// timepoint.
							System.out.println("Measurement paused and wait for " + (((timeInterval * 1000L)-20000L - (System.currentTimeMillis() - measurementStartTime))/1000L)+ " seconds to start a new measurement for vantoria" );
							// wait until 20 s before the next timepoint
							
							measurementStartTimeFinal = measurementStartTime;
							
							if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6){
								if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow() != null) {

									// Waits only until 20 s before the interval ends, leaving that
									// time to power up and prepare; with 300 s the loop ends 280 s
									// after the last start, and an interval of 20 s or less skips
									// the wait because the bound is not positive.
									while((System.currentTimeMillis() - measurementStartTimeFinal) < ((timeInterval-20)*1000L) && mainController.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
										
										// Remaining pause in whole seconds; 3725 s is shown as
										// "(01 h 02 min 05 sec)".
										long pausingTime = (((timeInterval-20)*1000L) - (System.currentTimeMillis() - measurementStartTimeFinal))/1000L;
				 
									    String time = String.format("(%02d h %02d min %02d sec)", pausingTime/3600, pausingTime%3600/60, pausingTime%60);// time to display
									
																if(precheckMode == false) {
									    
															FxGui.runLater(new Runnable() { 
																public final void run() {	
																	// The status shows the timepoint one-based.
																	final int timepointIndexFinal = timePointIndex;
																	((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("Measurement is paused for " +time + " waiting for timepoint " + (timepointIndexFinal+1));
																	}
																});

													}
									    // default
													long sleepTime = 1000l;
													
									     // The default one-second step refreshes the countdown
									     // every second; a shorter step applies only when less
									     // than one second remains until the full interval end.
									     if(((timeInterval*1000L) - (System.currentTimeMillis() - measurementStartTimeFinal))< 1000) {// shorter than a sec wait
									    	 sleepTime = ((timeInterval*1000L) - (System.currentTimeMillis() - measurementStartTimeFinal));
									     }
									    					     
									     // An interrupt is only logged, and the wait loop goes on
									     // checking its condition.
									     try {// sleep a second or the remaining time
									            TimeUnit.MILLISECONDS.sleep(sleepTime);
									        } catch (InterruptedException ie) {
									        	MathDspUtils.printTimestamped("InterruptedException in measurement method " + ie.toString());
									        }
									
								}
								}
							}
	
							// Power-up after the wait happens only if the run was not stopped
							// during it.
							if(mainController.getConnection().getHandler().isPowerRequired() && mainController.getMainWindow().getDeviceView().getToggleButton().isSelected()) {// only if the measurement wasn't stopped during waiting
								if(precheckMode == false) {

														FxGui.runLater(new Runnable() { 
															public final void run() { 																
																((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("Preparing next measurement");
															}
														});
								}
	
	
								// Mirrors the initial power-up rule: in precheck mode power is
								// sent only while the precheck has not passed.
								if(precheckMode == false || (precheckMode == true && !((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckPassed())) {
									boolean powerUpSuccess = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(false);
									if(!powerUpSuccess) {
									//show error message and stop measurement
										handlePowerAckFailure();
									}
								}
							}	
							}

									// Leaves the repeat loop if the user stopped during the wait.
									if (mainController.getMainWindow().getDeviceView().getToggleButton().isSelected()== false) {
										break;
									}

									// we count the spectra of all setups of this queue for the progress bar
									int numberOfSpectrumCounter = 0;
									
									for (int setupIndex = 0; setupIndex < ((ArrayList) setup
											.get(queueCounterCurrent)).size(); setupIndex++) {
										
										// A device reset is queued through FxGui.runLater before
										// every setup, with the handler cast to OrganoPlateDevice.
										FxGui.runLater(new Runnable() {
											public final void run() {
												final OrganoPlateDevice p = ((OrganoPlateDevice) mainController.getConnection().getHandler());
												p.resetMeasurement();
											}
										});
										
										// Checked after the reset has been queued, so a stop still
										// posts one reset.
										if (mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() == false || cancelFlag.get()) {
											break;
										}

										// Works on a copy so that multiplying the repeat count
										// below leaves the stored setup unchanged.
										final MeasurementSetup2 currentSetup = new MeasurementSetup2(
												(MeasurementSetup2) ((ArrayList) setup
														.get(queueCounterCurrent)).get(setupIndex));
										
										System.out.println("measuring timelapse "
												+ (queueCounterCurrent + 1) + " and measurement "
												+ (setupIndex + 1)+ " Zeitpunkt Start" + System.currentTimeMillis());

										if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6){
										if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow() != null) {
											if(precheckMode == false) {		
												
												final int timepointIndexFinal = timePointIndex;
												FxGui.runLater(new Runnable() { 
													public final void run() { 
														((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("measuring timepoint " + (timepointIndexFinal+1));
														}
													});
											}
										}
										}

										Vector<FrequencySpectrum[]> avgSpecs2 = new Vector<FrequencySpectrum[]>();

										// -1 marks that no spectrum time has been taken yet; it is
										// set from the first stored spectrum's date.
										long timestampInMilliSec = -1;
										CommLink comm = mainController.getCommLink();
										 
										int currenUserMean = currentSetup.getMeanCount();
										
										long l = currentSetup.getRepeat();
								
										// Repeat times mux settings; a repeat of 3 with 4 mux
										// settings gives 12. The reading loop compares it with the
										// number of completed averaged sets.
										long totalRepeats = l * currentSetup.getMuxSettings().size();//data collector is collecting all measurements. This information can be used to switched from one measurement to another

										// a repeat count of 0 means measuring until stopped
										if (totalRepeats == 0) {
											// Long.MAX_VALUE makes the count limit unreachable, so
											// reading ends only through a stop, a cancel or the
											// streamer finishing.
											totalRepeats = Long.MAX_VALUE;
										}

										// Makes the controller receive the "spec added" events
										// fired for each averaged spectrum.
										addPropertyChangeListener(mainController);

										int spectrumCounter = 0;
										currentSetup.getCalibration();
										
										// The device must deliver mean-count times more
										// measurements; a repeat of 2 with a mean count of 3
										// becomes 6.
										currentSetup.setRepeat(currentSetup.getRepeat() * currenUserMean);// MeanCount feature

										// Later starts are computed as the previous start plus the
										// interval, so the schedule does not drift by the time
										// each measurement takes; a previous start of 1,000,000 ms
										// with 60 s gives 1,060,000 ms.
										if ((queueCounterCurrent == 0 && counterQueueCurrent == 0)|| measurementStartTimeFinal<=0) { // first time measured
											measurementStartTime = System.currentTimeMillis();

										} else {
											measurementStartTime = (timeInterval * 1000L) + measurementStartTimeFinal; // set the next calculated time													
										}
					
										// The new streamer replaces the static
										// MainController.streamer, which done() also stops; it
										// gets the previous start reference and the interval in
										// milliseconds.
										MainController.streamer = new Streamer(mainController,mainController.getConnection().getHandler(), currentSetup); 
										((Streamer) MainController.streamer).setStartTime(measurementStartTimeFinal); 
										((Streamer) MainController.streamer).setTimeInterval(timeInterval * 1000L);
										((Streamer) MainController.streamer).start();

										// wait until the streamer has left its initial state
										while (MainController.streamer.getState()[0] == 0) {
											MathDspUtils.sleepMillis(10);
										}

										// State -2 means the device was still measuring: after an
										// alert and a power-down, the whole run aborts.
										if (MainController.streamer.getState()[0] == -2) {
											FxGui.runLater(new Runnable() {
												public final void run() {
													((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("Could not start measuring because device was still measuring.", "Measurement canceled");
													if(precheckMode == false) {
														((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("measurement canceled");
													}
												}
											});
											if(mainController.getConnection().getHandler().isPowerRequired()) {
												if(precheckMode == false || (precheckMode == true && ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckComplete())) {
													boolean powerDownSuccess = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(true);
													if(!powerDownSuccess) {
														handlePowerAckFailure();
													}
												}
											}
											return null;
										}

										// State -1 means the streamer was canceled or failed: the
										// start button and stopped state are reset, its error
										// message is shown, and the run aborts after powering
										// down.
										if (MainController.streamer.getState()[0] == -1) {
											MathDspUtils.printTimestamped("Streamer canceled - update start/cancel button");
											FxGui.runLater(new Runnable() {
												public final void run() {
													((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setMeasurementRunning(false);
													((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().updateStoppedMeasurement();
													((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert(MainController.streamer.getErrorMessage(), "Error");
												}
											});
											if(mainController.getConnection().getHandler().isPowerRequired()) {
												if(precheckMode == false || (precheckMode == true && ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckComplete())) {
													boolean powerDownSuccess = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(true);
													if(!powerDownSuccess) {
														handlePowerAckFailure();
													}
												}
											}
											MathDspUtils.printTimestamped(MainController.streamer.getErrorMessage());
											return null;
										}

										final long startTime = System.currentTimeMillis();

										// Reset for every setup, so after the run it holds only
										// the last setup's duration in seconds.
										mainController.measurementTime = 0L;
										mainController.lastStartTime = startTime;

										// we need to store the spectra as well as
										// the information, to which sub-channel a
										// certain spectrum belongs
										//[# number of mux settings][# number of (averaged) spectra of one te measurement]
										FrequencySpectrum[][] avgSpecs = new FrequencySpectrum[currentSetup.getMuxSettings().size()][currenUserMean];
										// Hold the latest temperature sample seen for each mux
										// position.
										double[] temperature1 = new double[currentSetup.getMuxSettings().size()];
										double[] temperature2 = new double[currentSetup.getMuxSettings().size()];
									
										//index for the Mux settings
										int indexMeasurement = 0;
										
										int avgCounter = 0;
										
										// Device progress is read from the handler cast to
										// OrganoPlateDevice.
										final OrganoPlateDevice mimetasDevice = ((OrganoPlateDevice)mainController.getConnection().getHandler());
										
										
										int totalNrOfSpectra = currentSetup.getMuxSettings().size();	
										((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setSpectrumTotal(totalNrOfSpectra);

										// A one-element array lets the formatted offset be updated
										// from inside the loop body.
										final String currenOffsetString[] = new String[] {"0.000V"};

										// In precheck mode a copy of the setup is shown in the
										// window before reading starts.
										if((precheckMode == true) && (mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6)) {
											if(mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() && ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow()!= null){
												final MeasurementSetup2 finalSetup = new MeasurementSetup2(currentSetup);
												
												
												Platform.runLater(new Runnable() { 
													public final void run() {
													 ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showSetup(finalSetup);
													}
												});			
											}
											
									}

										// read the spectra from the streamer until the requested number of repeats is reached
										while (mainController.getMainWindow().getDeviceView().getToggleButton().isSelected()	 && spectrumCounter < totalRepeats && !cancelFlag.get()) { 
											// Calculate the spectra counter which will be
											// shown in the progress bar
											double parsedSpecDataCounterDouble = mimetasDevice.getProgress()/(1.0*currenUserMean) + totalNrOfSpectra*avgCounter/(1.0*currenUserMean);	
											final double parsedSpecDataCounterFinal = parsedSpecDataCounterDouble + numberOfSpectrumCounter;
											
											if ((mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6)
													&& (mainController.getMainWindow().getDeviceView().getToggleButton().isSelected())){
												if(precheckMode == false) {
													if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow() != null) {

														// parsing spectrum data
														Platform.runLater(new Runnable() { 
															public final void run() {
																((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showCurrentMeasurement(parsedSpecDataCounterFinal);
															}
														});
													}
												}
											}

											// Only element 0 of the streamer's spectra array is
											// read, and it is null while no new spectrum is ready.
											FrequencySpectrum[] dataSpec = MainController.streamer.getSpectra()[0];//only the first element is filled with data from the device
											// if the streamer has stopped or crashed and no spectrum is left, this measurement is over
											if((MainController.streamer.getState()[0] == 2 || MainController.streamer.getState()[0] == -1) && dataSpec == null){
											break;
													}

											//if there is no new spectrum available we wait a little bit
											if (dataSpec == null) {
												// Polls again after 10 ms when no spectrum is ready.
												try {
													TimeUnit.MILLISECONDS.sleep(10);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												continue;

											}

											// Only the first spectrum is used; more than one is
											// just reported on stderr.
											if (dataSpec.length > 1) {
												System.err.println("Achtung: voltageSpec has more than one element");
											}
											FrequencySpectrum overallSpectrum;
											// test, if the impedance-spectrum could be calculated
											if ((overallSpectrum = dataSpec[0]) == null) {

												// A spectrum that could not be calculated shows an
												// error and ends reading for this setup.
												JOptionPane.showMessageDialog(mainController.getMainWindow(), "Could not calculate impedance-spectrum.", 
													 														"Error", JOptionPane.ERROR_MESSAGE);
												break;

											} else { 

												// A copy of the spectrum is stored in the averaging
												// table.
												avgSpecs[indexMeasurement][avgCounter] = overallSpectrum.copy();

												// An empty temperature signal leaves the value at
												// 0.0 for this mux position.
												if (temperatureValues1.getLength() > 0)
													temperature1[indexMeasurement] = temperatureValues1
													.getYAt(temperatureValues1.getLength() - 1);
												if (temperatureValues2.getLength() > 0)
													temperature2[indexMeasurement] = temperatureValues2
													.getYAt(temperatureValues2.getLength() - 1);
												// update mean counter
												indexMeasurement++;
												// testing if mean value is reached
												if (indexMeasurement % currentSetup.getMuxSettings().size() == 0) // 
												{
													avgCounter++;
													indexMeasurement = 0;
												}
												
												// A full set of mean-count spectra for every mux
												// position is now available, so each row is averaged
												// and handled.
												if (avgCounter == currenUserMean) {
													avgCounter = 0;
													// we are sure that the complete set of (averaged) data is available

													// check if data should be analyzed only or the data really be saved
													if (mainController.getAutoSaveFlags()[0]) {
														if(mainController.getSaveMode() == 2) {
															MathDspUtils.printTimestamped("create call for saveMethod if data should be saved as excel file and implement in save method how it should be saved");																
														} 														
													}

													// -1 marks that the channel has not been taken yet;
													// for board type 64 it is set once, from the first
													// row's first sub-channel.
													int channel = -1; // per default
													for (int h = 0; h < avgSpecs.length; h++) {
														// Averages the mean-count spectra of one mux
														// position.
														overallSpectrum = FrequencySpectrum.average(avgSpecs[h]);
												
														if ((mainController.getConnection().getHandler() instanceof OrganoPlateDevice) && 
																((((OrganoPlateDevice)mainController.getConnection().getHandler()).getTypeContactBoard()!= 64)
																|| (((OrganoPlateDevice)mainController.getConnection().getHandler()).getTypeContactBoard()!= 4)))
															{
															// For queue 2 and setup 1 the name gains
															// "_queue2_measure1", and the commentary gains
															// "queue 2; measurement 1".
															overallSpectrum.setName(overallSpectrum.getName() + "_queue" + (queueCounterCurrent + 1) + "_measure" + (setupIndex + 1));// change spectrum name by adding timelapse and measurement number to old file name
															overallSpectrum.setCommentary(overallSpectrum.getCommentary()+ "queue " + (queueCounterCurrent + 1) + "; measurement " + (setupIndex + 1));// add timelapse and measurement number to the commentary
															}
														
														if((mainController.getConnection().getHandler() instanceof OrganoPlateDevice) && 
																((OrganoPlateDevice)mainController.getConnection().getHandler()).getTypeContactBoard() == 64) {
															if (channel == -1) channel = Integer.parseInt(overallSpectrum.getSubChannels()[0]); // per average we need the same channel for all spectra
														}
														// For an Isx3Device2 the offset voltage goes into
														// the commentary, and sampleReal rounded to 3 digits
														// is kept as text ending in "V".
														if(mainController.getConnection().getHandler() instanceof Isx3Device2) {
															overallSpectrum.setCommentary(overallSpectrum.getCommentary() + "Offset: " + mainController.offsetVoltage + "V");
															currenOffsetString[0] = Double.toString(MathDspUtils.roundToDigits(((Isx3Device2)mainController.getConnection().getHandler()).sampleReal,3))+ "V";
														}
														// Only a real measurement stores spectra; a precheck
														// just fires the event below.
														if (!precheckMode) { // in measurement
																																										

														if (timestampInMilliSec == -1)
															timestampInMilliSec = overallSpectrum.date.getTime();
														
														if (mainController.getAutoSaveFlags()[0]) {
															if (mainController.getSaveMode() == 1) { 
																// In save mode 1 a calibration collection keeps the
																// spectrum as compensation data in its result 0 and
																// writes no file.
																if (setupColl.getCalibrationSetting()) {
																setupColl.getResult(0).addSpectrum(overallSpectrum);
															System.out.println("Storing compensation data to setup");
																} else {
																	if (overallSpectrum.type == FrequencySpectrum.SpectrumType.VOLTAGE) 
																		overallSpectrum.setName(overallSpectrum.getName() + "_Voltage");
																	else if (overallSpectrum.type == FrequencySpectrum.SpectrumType.CURRENT) 
									  													overallSpectrum.setName(overallSpectrum.getName() + "_Current");
																	// Voltage and current spectra get a type suffix; the
																	// file is written only when temperature is enabled
																	// in the window.
																	boolean isTemperatureActivated = false;
																	if(!((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isTemperatureDisabled()) isTemperatureActivated = true;
																	if(isTemperatureActivated) {
																		mainController.saveSpectrum(mainController.getSaveDirectories()[0] + File.separator + fileName, fileSuffix, setupColl, null, overallSpectrum);		
																	}												

									
																	// Current spectra mark their channel as having
																	// compensation when the first absolute value exceeds
																	// 1e-6; 2e-6 gives true and 5e-7 gives false.
																	if(overallSpectrum.type == FrequencySpectrum.SpectrumType.CURRENT) {
																		if(plate != null )
																			compensationMap.put(plate.channelLabel(Integer.parseInt(overallSpectrum.getSubChannels()[0])), (Boolean)(overallSpectrum.getAbsoluteValues()[0]>1e-06));
																		else
																			compensationMap.put(Integer.parseInt(overallSpectrum.getSubChannels()[0]), (Boolean)(overallSpectrum.getAbsoluteValues()[0]>1e-06));
																	}
											                    															
																}

															}															
														} else {															
															// With auto-save off, averaged spectra are kept in
															// the controller's list instead.
															mainController.spectra.addElement(overallSpectrum);

														}
														}
													
														// Fired for each averaged mux-position spectrum in
														// both modes.
														firePropertyChange("spec added", null, overallSpectrum);										
														
													}	
													
													((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().updateCompensation(compensationMap);
													// Counts completed averaged sets, which is the value
													// compared with totalRepeats.
													spectrumCounter++;
												} // loop over all MEAN COUNTS!
											} // dataSpec != null
										} // while(running)

										mainController.getAutoSaveFlags();
										// Elapsed seconds are truncated by the long cast; 2500 ms
										// adds 2.
										mainController.measurementTime += (long) ((System.currentTimeMillis() - startTime) * 0.001);
										
										// stop the streamer and wait until it has stopped or finished
										if (MainController.streamer != null) {
											// After a stop request, waits until the streamer
											// reports stopped (-1) or finished (2).
											MainController.streamer.requestStop();
										}

										while(MainController.streamer.getState()[0] != -1 && MainController.streamer.getState()[0] != 2){	
												MathDspUtils.sleepMillis(10);
										}
									
										System.out.println("Controller> timePointIndex : " + timePointIndex + ", Timelapse " + queueCounterCurrent + " SetupIndex " + setupIndex + ", repeat :" + counterQueueCurrent); // show the current timepoint
										
										FxGui.runLater(new Runnable() {
											public final void run() {
												// A single timepoint always selects timepoint 0;
												// otherwise the previous timepoint is selected, and
												// index 0 selects nothing.
												if(((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer() !=null) {
													if(totalNumberOfTimePoints == 1) {
														//  if the measurement has only 'one' timepoint, we only select this timepoint
														((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().setTimepoint(0);
													} else { 
													if(timePointIndex != 0) {
														((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().setTimepoint(timePointIndex-1);
													}
													}
												}
											}
										});

										// Example log line: " Timelapse 1, Measurement 2 (3 of 5),
										// " followed by the formatted time.
										final String string = (String.format(" Timelapse %d, Measurement %d (%d of %d), %s",
                                                (queueCounterCurrent + 1), (setupIndex + 1), (counterQueueCurrent + 1), (int) numberOfMeasurements, timeFormat.format(new Date())));

										FxGui.runLater(new Runnable() {
											public final void run() {
												((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().log(string);
											}
										});
								
								numberOfSpectrumCounter += totalNrOfSpectra;
								}// for all setups in single queue!
						}// for all repeats in all queues

					// Advances the global timepoint base by this queue's repeat count.
					totalmeasurementRepeat+= (int)numberOfMeasurements;
					}
						
				} // loop over queues - done!

				// Called once each collection's queues are done, whether they completed or were
				// stopped.
				mainController.finishTimepoint();

			}// loop over all setup collections

		// Without looping, a single pass ends here even if the toggle button is still selected.
		if(loopSetups == false) break; //we nly repeat ion total if endless looping is activated by the end-user

		} //As long as the measurement button is selected we continue to repeat the full measurement sequence 

		// Shows final progress and switches to an indeterminate "Processing Data" state.
		Platform.runLater(new Runnable() { 
			public final void run() {
				if(precheckMode == false) {
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressText("100.0 %"); 
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressText("Processing Data"); 
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressIndeterminate(true);
					if(((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer() !=null) {
						((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().handleEscape();
					}
				} 
			}
		});
	
		// Final power-down; a failure here is posted as a CommunicationErrorNotifier instead of
		// going through handlePowerAckFailure.
		if(mainController.getConnection().getHandler().isPowerRequired() ) {
			if(precheckMode == false || (precheckMode == true && ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isPrecheckComplete())) {
				boolean powerDownSuccess = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().sendPowerCommand(true);
				if(!powerDownSuccess) {
				// this is a case where the measurement was finished successfully but something went wrong with powerDown
				MathDspUtils.printTimestamped("no ack on power down or up - show error message");
				FxGui.runLater(new CommunicationErrorNotifier(this));
				}
			}
		}		
		return null;
	}//runMeasurement
	
	 /**
	  * Shows the power acknowledgement alert, and in measurement mode a canceled status, then
	  * calls done() directly; that clears the toggle button and sets the cancel flag, which the
	  * loops check.
	  */
	 private void handlePowerAckFailure() {
		 MathDspUtils.printTimestamped("no ack on power down or up - show error message and stop measurement");
		 FxGui.runLater(new Runnable() {
				public final void run() {
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showAlert("There were communication problems with powerUp or powerDown handling.", "Measurement canceled.");
					if(precheckMode == false) ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus("Measurement canceled."); 
				}
			});
		 
		done();
	 }

	
	// Resets the measurement control GUI components once the measurement has ended
	@Override
	public final void done() {
		// reset the measurement toggle button
		mainController.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
		// The toggle button is re-enabled so a new run can be started.
		mainController.getMainWindow().getDeviceView().getToggleButton().setEnabled(true);
		
		// Stops whatever streamer is still stored in the static slot.
		if (MainController.streamer != null) MainController.streamer.requestStop();
		// The cancel flag is shared with the caller. Setting it signals the end of the measurement
		// to other threads; whether it was set before tells a canceled run.
		final boolean canceled = cancelFlag.getAndSet(true);
		// 1000 cycles of 5 ms wait at most 5 s for the window to report that its data is saved.
		int waitCycles = 1000; // 5 sec
		while (((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().isDataSaved() == false && waitCycles-- > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(5);
			} catch (InterruptedException ie) {
				MathDspUtils.printTimestamped("InterruptedException for saving setup " + ie.toString());
				// Restores the interrupt flag; later sleeps then throw at once, so the remaining
				// cycles pass quickly.
				Thread.currentThread().interrupt();
			}
		}             
		MathDspUtils.printTimestamped("Measurement is finished"); 
		
		// we have to reset all control elements in the measurement panel
		Platform.runLater(new Runnable() { 
			public final void run() {
				try {
				  // A precheck clears the preview, finishes the precheck, clears the compensation
				  // map and resets the controls, then returns before the measurement reset.
				  if (precheckMode == true) {
 				     ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().clearDataPreview();
				     ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getPrecheckHolder().get2().finishPrecheck();
				     ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getCompensationMap().clear();
					((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().updateStoppedMeasurement(); //To initiate measurements after precheckings
					return;
				  } else if(canceled) {
					  String info = "Measurement canceled.";
					  if(mainController.getConnection().getHandler().wasRestarted()) {
						  info = info + " Device was restarted."; 
					  } else {
						  info =  info +" Time to reconnect the organo teer was out of time.";
					  }
					  ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().showStatus(info);
					  MathDspUtils.printTimestamped(info);
				  }
 				     ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().updateStoppedMeasurement();
				     ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().setProgressText("100.0 %"); 
				     
				     // The analyzer leaves its current mode, refreshes, and is then disabled.
				     if(((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer() !=null) {
				    	 
				    	 ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().handleEscape();
				    	 ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer().refresh();
				    	 Analyzer ana = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getDataAnalyzer();
						 ana.setEnabled(false);
					}
				     // Only the first collection's calibration setting decides whether the
				     // compensation plot is shown.
				     if((((MeasurementSetupCollection)setups[0]).getCalibrationSetting()))
				    	 ((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).getMeasurementWindow().getMeasurementWindowController().getSelectedMeasurement().showCompensationPlot(((MeasurementSetupCollection)setups[0])); // show the compensation data in the setup table
				     return;
					} catch (Exception t) {// suppress error messages
						MathDspUtils.printTimestamped("Exception while updating UI after measurement is finished: " + t);
						return;
					}
			}
		});
	}
	
	/**
	 * Runs on the worker thread; the null result is never used.
	 */
	@Override
	protected final Object doInBackground() throws Exception {
		return runMeasurement();
	}
}//class MeasurementWorker
