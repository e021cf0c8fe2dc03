package de.dalrero.javagui.worker;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Background consumer that takes queued parameter arrays in FIFO order and hands each to the
 * matching data tree method, so producers never block on tree updates.
 */
public final class AddDataThread extends Thread {

	//Fields
	private MainController dataTreeController;
	/**
	 * Not volatile, so a stop set from another thread is only guaranteed to become visible at the
	 * next synchronized point, such as the semaphore in takeNext.
	 */
	private boolean stopRequested = false;
	/**
	 * Each entry is an untyped parameter array; its length and element types select the handler in
	 * run.
	 */
	private Vector<Object[]> pendingParams = new Vector<Object[]>();
	/**
	 * Single permit, so at most one thread adds to or removes from the queue at a time.
	 */
	private Semaphore lock = new Semaphore(1);
	
	public AddDataThread(MainController dataTreeController) {
		super("AddDataInDataTreeThread");
		this.dataTreeController = dataTreeController;
	}
	
	@Override
	public final void run() {
		
		MathDspUtils.printTimestamped("Thread for adding data in data tree - " + this.getName() + " - is started.");
    	
		// Drains the queue even after a stop request; only an empty queue plus a stop ends the
		// loop.
		Object[] params = null; //params for adding data to the data tree
    	
    	//run until stop was requested and there are no pending params anymore
    	while (!stopRequested || pendingParams.size() > 0) {
    		
    		//wait few ms if there are no params
    		if ((params = takeNext()) == null) {
    			
    			// Polls every 10 ms instead of blocking, which adds up to that much latency per
    			// idle wait.
    			try {TimeUnit.MILLISECONDS.sleep(10);} 
    			catch (InterruptedException e) {this.interrupt();}
    			
    			//go to start of loop to check again for params or stop
    			continue;
    		}
    		
    		//----------------------------------------------raw data-----------------------------------------------
    		
    			//raw data
    			if ((params.length == 1) && (params[0] instanceof Signal)) {
    				// Branches are tried in order, so a more specific shape must sit before any
    				// broader check it would otherwise match.
    				tree().addSignal((Signal)params[0]); continue;}
    			
    			//signal with own setup
    			else if ((params.length == 3) && (params[0] instanceof Signal) && (params[1] instanceof BaseSetup)) {
    				// The third element is cast without a type check; anything other than a String
    				// or null throws ClassCastException and ends the thread.
    				tree().addSignalToChannel((BaseSetup)params[1], (String)params[2], (Signal)params[0]); continue;}
    			
    			//signal with own setup
    			else if ((params.length == 2) && (params[0] instanceof Signal) && (params[1] instanceof BaseSetup)) {
    				tree().addSignalToSetup((BaseSetup)params[1], (Signal)params[0]); continue;}
    			
    			//xy data
    			else if ((params.length == 1) && (params[0] instanceof XYData)) {
    				tree().addWaveform((XYData)params[0]); continue;}
    			
    			//ECX2 setup, a long value and raw signals
    			else if ((params.length == 3) && (params[0] instanceof MeasurementSetupECX2_32) && (params[2] instanceof Signal[])) {
    				// The middle element must be a boxed Long; an Integer fails the cast to long.
    				tree().addSignalsAtSetupTime((MeasurementSetupECX2_32)params[0], (long)params[1], (Signal[])params[2]); continue;}
    		    			
    			//setup, a long value and raw signals
    			else if ((params.length == 3) && (params[0] instanceof MeasurementSetup4) && (params[2] instanceof Signal[])) {
    				tree().addSignalsAtTime((MeasurementSetup4)params[0], (long)params[1], (Signal[])params[2]); continue;}
    		
    		//-------------------------------------------frequency spectrum data-----------------------------------
    			
    			//frequency spectrum data
    			else if ((params.length == 1) && (params[0] instanceof FrequencySpectrum)) {
    				tree().addSpectrum((FrequencySpectrum)params[0]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 3) && (params[0] instanceof FrequencySpectrum) && (params[2] instanceof MeasurementSetup5)) {
    				// The middle element must be a boxed Integer for the int cast.
    				tree().addSpectrumToEitChannel((FrequencySpectrum)params[0], "Slot " + (int)params[1], ((FrequencySpectrum)params[0]).getChannelName(), (MeasurementSetup5)params[2]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetupCollection)) {
    				tree().addSpectrumToMeasurement((FrequencySpectrum)params[0], ((FrequencySpectrum)params[0]).getChannelName(), (MeasurementSetupCollection)params[1]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetupExperiment)) {
    				tree().addSpectrumToSetupRoot((FrequencySpectrum)params[0], (MeasurementSetupExperiment)params[1]);
    				continue;
    			}
    			
    			//frequency spectrum data and a frequency sweep setup
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetup_FrequencySweep)) {
    				// Only the spectrum is passed on; the sweep setup just selects this branch.
    				tree().addSpectrum((FrequencySpectrum)params[0]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof PgStatSetup)) {
    				tree().addSpectrumToSpectrumChannel((FrequencySpectrum)params[0], ((FrequencySpectrum)params[0]).getChannelName(), (PgStatSetup)params[1]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetup2)) {
    				// With two elements a MeasurementSetup2 lands here, so the longer shapes below
    				// are reached only by length 3 or 4.
    				tree().addSpectrumToSetupChannel((FrequencySpectrum)params[0], ((FrequencySpectrum)params[0]).getChannelName(), (MeasurementSetup2)params[1]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 3) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetup2) && (params[2] instanceof MeasurementSetupCollection)) {
    				tree().addSpectrumToMeasurement((FrequencySpectrum)params[0], ((MeasurementSetup2)params[1]).toString(), (MeasurementSetupCollection)params[2]);
    				continue;
    			}
    			
    			//frequency spectrum data and a setup
    			else if ((params.length == 4) && (params[0] instanceof FrequencySpectrum) && (params[1] instanceof MeasurementSetup2) 
    					&& (params[2] instanceof MeasurementSetupCollection) && (params[3] instanceof MeasurementSetupExperiment)) {
    				tree().addSpectrumToSetupRoot((FrequencySpectrum)params[0], (MeasurementSetupExperiment)params[3]);
    				continue;
    			}
    			
    			//frequency spectrum data and a string, which may be null
    			else if ((params.length == 2) && (params[0] instanceof FrequencySpectrum)  && ((params[1] instanceof String) || (params[1] == null))) {
    				// A null second element is accepted here and passed on as a null String.
    				tree().addSpectrumToFolder((FrequencySpectrum)params[0], (String)params[1]);
    				continue;
    			}
    		
    		//------------------------------------------------setup---------------------------------------------------
    			
    			//setup and matrix data
    			else if ((params.length == 2) && (params[1] instanceof Matrix)  && (params[0] instanceof MeasurementSetup3)) {
    				tree().addObject((Matrix)params[1], ((MeasurementSetup3)params[0]).toString());
    				continue;
    			}
    		
    		//------------------------------------------------Eit---------------------------------------------------
    			
    			//Eit data, a string and a setup, handed on to the data tree
    			else if ((params.length == 3) && (params[0] instanceof EitData)  && (params[2] instanceof MeasurementSetup3)) {
    				tree().addEitDataToChannel((EitData)params[0], (String)params[1], (MeasurementSetup3)params[2]);
    				continue;
    			}
    			
    		// Unmatched arrays are only logged and dropped; no exception reaches the producer.
    		MathDspUtils.printTimestamped("Add data thread - parameter combination is not implemented " + Arrays.toString(params));
    	}
    	
    	MathDspUtils.printTimestamped("Thread for adding data in data tree - " + this.getName() + " - is stopped. " + System.currentTimeMillis());
	}
	
	/**
	 * Appends at the tail, so items are handled in the order they were enqueued.
	 */
	public final void enqueue(Object[] params) {
		
         // an interrupt neither loses the item nor the thread's interrupt status
         lock.acquireUninterruptibly();
         pendingParams.addElement(params);
         lock.release();
		
	}
	
	/**
	 * Removes and returns the oldest entry, or null when the queue is empty.
	 */
	private Object[] takeNext() {
		
         Object[] params = null;
         
         try {
        	 
        	 lock.acquire();
             
        	 //get first element if there is any
             if (pendingParams.size() > 0) {
            	 
            	 // Removing index 0 shifts the rest of the Vector, so each removal costs time in
            	 // proportion to the queue length.
            	 params = pendingParams.remove(0);
			
             } 
             
             lock.release();
             
         } 
         catch (InterruptedException e) {} //maybe add a log message
         catch (ArrayIndexOutOfBoundsException e) {lock.release(); return null;} //maybe add a log message
          
         return params;
		
	}
	
	/** The data tree of the panel the main window shows. */
	private DataTree tree() {
		return dataTreeController.getMainWindow().getDeviceView().getData();
	}

	public final void requestStop() {stopRequested = true;}
	public final boolean isStopRequested() {return stopRequested;}
	
	/**
	 * Read without the semaphore; the answer can already be stale when it is returned.
	 */
	public final boolean hasPendingParams() {
		
		if(pendingParams.size() > 0)
			return true;
		else
			return false;
		
	}
}
