package de.dalrero.javagui.worker;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Background consumer for save requests: each queued parameter array is matched by length and
 * element types to one controller saveData overload, oldest first.
 */
public final class SaveDataThread extends Thread {

	//Fields
	private MainController dataTreeController;
	/**
	 * Not volatile; the stop flag is read across threads without its own synchronization.
	 */
	private boolean stopRequested = false;
	private Vector<Object[]> pendingParams = new Vector<Object[]>();
	private Semaphore lock = new Semaphore(1);

	public SaveDataThread(MainController dataTreeController) {
		super("SaveDataThread");
		this.dataTreeController = dataTreeController;
	}

	@Override
	public final void run() {
		
		MathDspUtils.printTimestamped("Thread for saving data - " + this.getName() + " - is started.");
		System.out.println(this.getName() + " is started.");

		// Keeps looping after a stop request until every queued save is done, so stopping never
		// discards pending saves.
		Object[] params = null; //params for saving to a data tree item

		//run until stop was requested and there are no pending params anymore
		while (!stopRequested || pendingParams.size() > 0) {

			//wait few ms if there are no params
			if ((params = takeNext()) == null) {

				// With nothing queued it sleeps 10 ms and checks again.
				try {TimeUnit.MILLISECONDS.sleep(10);}
				catch (InterruptedException e) {this.interrupt();}

				//go to start of loop to check again for params or stop
				continue;
			}

			//----------------------------------------------raw data-----------------------------------------------

			//string and any data
			if ((params.length == 2) && (params[0] instanceof String)) {
				// Any two-element array whose first element is a String is caught here, whatever
				// the second element is, so no later two-element shape can ever match.
				dataTreeController.saveData((String)params[0], "", params[1]); continue;
			}
			
			//two strings and eit data
			else if ((params.length == 3) && (params[0] instanceof String) && (params[1] instanceof String) 
					&& (params[2] instanceof EitData)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (EitData)params[2]); continue;
			}

			//two strings and frequency spectrum data
			else if ((params.length == 3) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof FrequencySpectrum)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (FrequencySpectrum)params[2]); continue;
			}

			//two strings and matrix data
			else if ((params.length == 3) && (params[0] instanceof String) && (params[1] instanceof String) && (params[2] instanceof Matrix)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (Matrix)params[2]); continue;
			}

			//two strings and a setup
			else if ((params.length == 3) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof BaseSetup)) {
				// This broad BaseSetup check sits after the more specific three-element shapes, so
				// those are tested first.
				dataTreeController.saveData((String)params[0], (String)params[1], (BaseSetup)params[2]); continue;
			}

			//two strings, setup collection, string and frequency spectrum data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetupCollection)
					&& (params[3] instanceof String) && (params[4] instanceof FrequencySpectrum)) {
				// The five-element branches differ only in the setup class and in the type of the
				// last element; their order decides which one is chosen when a setup class extends
				// another.
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetupCollection)params[2], (String)params[3], (FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup collection, string and raw signal data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetupCollection)
					&& (params[3] instanceof String) && (params[4] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetupCollection)params[2], (String)params[3], (Signal[])params[4]); continue;
			}

			//two strings, setup and eit data
			else if ((params.length == 4) && (params[0] instanceof String) && (params[1] instanceof String) 
					&& (params[2] instanceof MeasurementSetup3) && (params[3] instanceof EitData)) {
				dataTreeController.saveFile((String)params[0], (String)params[1], (MeasurementSetup3)params[2], (EitData)params[3], null); continue;
			}
			
			//two strings, setup, eit data and raw signal data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup3) 
					&& (params[3] instanceof EitData) && (params[4] instanceof Signal[])) {
				dataTreeController.saveFile((String)params[0], (String)params[1], (MeasurementSetup3)params[2], (EitData)params[3], (Signal[])params[4]); continue;
			}

			//two strings, setup, string and raw signal data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup4)
					&& (params[3] instanceof String) && (params[4] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup4)params[2], (String)params[3], (Signal[])params[4]); continue;
			}
			
			//two strings, setup, string and frequency spectrum data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup5)
					&& (params[3] instanceof String) && (params[4] instanceof FrequencySpectrum)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup5)params[2], (String)params[3], (FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup, string, frequency spectrum data and a flag
			else if ((params.length == 6) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup5)
					&& (params[3] instanceof String) && (params[4] instanceof FrequencySpectrum) && (params[5] instanceof Boolean)) {
				// The spectrum is saved as in the five-element shape; the flag is not used.
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup5)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup, string, frequency spectrum data, a flag, an index and spectra
			else if ((params.length == 8) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup5)
					&& (params[3] instanceof String) && (params[4] instanceof FrequencySpectrum) 
					&& (params[5] instanceof Boolean) && (params[7] instanceof FrequencySpectrum[][])) {
				// Only the spectrum is saved; the flag, the index and the spectra are not used.
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup5)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); 
				continue;
			}

			//two strings, setup, string and matrix data
			else if ((params.length == 5) && (params[0] instanceof String) && (params[1] instanceof String) 
					&& (params[2] instanceof MeasurementSetup5) && (params[3] instanceof String) && (params[4] instanceof Matrix)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup5)params[2], (String)params[3], (Matrix)params[4]); continue;
			}

			//two strings, pg stat setup and frequency spectrum data
			else if ((params.length == 4) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof FrequencySpectrum)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], null, (FrequencySpectrum)params[3]); continue;
			}

			//two strings, pg stat setup and matrix data
			else if ((params.length == 4) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof Matrix)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], null, (Matrix)params[3]); continue;
			}

			//two strings, pg stat setup and raw signal data
			else if ((params.length == 4) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], null, (Signal[])params[3]); continue;
			}

			//two strings, pg stat setup, string and frequency spectrum data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof String) 
					&& (params[4] instanceof FrequencySpectrum)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); continue;
			}

			//two strings, pg stat setup, string and matrix data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof String) 
					&& (params[4] instanceof Matrix)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], (String)params[3], 
						(Matrix)params[4]); continue;
			}

			//two strings, pg stat setup, string and raw signal data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof PgStatSetup) && (params[3] instanceof String) 
					&& (params[4] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (PgStatSetup)params[2], (String)params[3], 
						(Signal[])params[4]); continue;
			}

			//two strings, setup, a string or null and frequency spectrum data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup2) 
					&& ((params[3] instanceof String) || (params[3] == null))  && (params[4] instanceof FrequencySpectrum)) {
				// The fourth element may be null here, and null is passed on as a null String.
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup2)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup, string, frequency spectrum data and a flag
			else if ((params.length == 6) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup2) 
					&& (params[3] instanceof String) && (params[4] instanceof FrequencySpectrum) &&
					(params[5] instanceof Boolean)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup2)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup, string, frequency spectrum data, an index, spectra and two double arrays
			else if ((params.length == 9) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup2) 
					&& (params[4] instanceof FrequencySpectrum) && (params[6] instanceof FrequencySpectrum[][])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup2)params[2], (String)params[3], 
						(FrequencySpectrum)params[4]); continue;
			}

			//two strings, setup, string and matrix data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof MeasurementSetup2) 
					&& (params[3] instanceof String) && (params[4] instanceof Matrix)) {
				dataTreeController.saveData((String)params[0], (String)params[1], (MeasurementSetup2)params[2], (String)params[3], 
						(Matrix)params[4]); continue;
			}

			//two strings, setup, string and raw signal data
			else if ((params.length == 5) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof BaseSetup) 
					&& (params[3] instanceof String) && (params[4] instanceof Signal[])) {
				// The broad BaseSetup check comes after the specific setup classes so they are
				// tried first.
				dataTreeController.saveData((String)params[0], (String)params[1], (BaseSetup)params[2], 
						(String)params[3], (Signal[])params[4]); continue;
			}

			//two strings, setup, string, raw signal data and a flag
			else if ((params.length == 6) && (params[0] instanceof String) 
					&& (params[1] instanceof String) && (params[2] instanceof BaseSetup) 
					&& (params[3] instanceof String) && (params[4] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (BaseSetup)params[2], 
						(String)params[3], (Signal[])params[4]); continue;
			}

			//two strings and raw signal data
			else if ((params.length == 3) && (params[0] instanceof String) && (params[1] instanceof String) 
					&& (params[2] instanceof Signal[])) {
				dataTreeController.saveData((String)params[0], (String)params[1], (Signal[])params[2]); continue;
			}

			//two strings, raw signal data and a flag
			else if ((params.length == 4) && (params[0] instanceof String) && (params[1] instanceof String) 
					&& (params[2] instanceof Signal[]) && (params[3] instanceof Boolean)) {
				// A four-element array of two Strings, signals and a flag also fits the
				// PgStatSetup checks above only if element 2 is a setup, so these shapes do not
				// overlap.
				dataTreeController.saveData((String)params[0], (String)params[1], (Signal[])params[2]); continue;
			}

			// Unmatched arrays are only logged; the save is dropped.
			MathDspUtils.printTimestamped("Saving thread - parameter combination is not implemented " + Arrays.toString(params));

		}

		MathDspUtils.printTimestamped("Thread for saving data - " + this.getName() + " - is stopped. " + System.currentTimeMillis());
	}

	/**
	 * Adds a save request at the tail of the queue.
	 */
	public final void enqueue(Object[] params) {

		// an interrupt neither loses the request nor the thread's interrupt status
		lock.acquireUninterruptibly();
		pendingParams.addElement(params);
		lock.release();

	}

	/**
	 * Returns the oldest request, or null when none is queued.
	 */
	private Object[] takeNext() {

		Object[] params = null;

		try {

			lock.acquire();

			//get first element if there is any
			if (pendingParams.size() > 0) {

				params = pendingParams.remove(0);

			}

			lock.release();

		}
		catch (InterruptedException e) {} //maybe add a log message
		catch (ArrayIndexOutOfBoundsException e) {lock.release(); return null;} //maybe add a log message

		return params;

	}

	public final void requestStop() {stopRequested = true;}
	public final boolean isStopRequested() {return stopRequested;}

	/**
	 * Reads the queue size without taking the semaphore.
	 */
	public final boolean hasPendingParams() {

		if(pendingParams.size() > 0) {
			return true;
		}
		else {
			return false;
		}

	}
}
