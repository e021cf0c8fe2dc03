package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings for one stimulator: its fixed number, start and stop delays, repeat count and an
 * ordered list of signals.
 */
public final class MeasurementSetup_Epix_Stimulator extends BaseSetup
{

	private ArrayList<SignalSettingsSetStimulatorModul> signals = new ArrayList<SignalSettingsSetStimulatorModul>();
	/**
	 * Set only in the constructor and never changed afterwards.
	 */
	private final int stimulatorNumber;
	private int startDelay = 0;
	private int stopDelay = 0;
	private int repeatCount = 1;


	
	public MeasurementSetup_Epix_Stimulator( int stimulatorNumber )
	{
		super();
		this.stimulatorNumber = stimulatorNumber;
	}
	

	
	public final int getStimulatorNumber()
	{
		return stimulatorNumber;
	}



	/**
	 * @param startDelay the startDelay to set
	 */
	public final void setStartDelay( int startDelay )
	{
		this.startDelay = startDelay;
	}



	/**
	 * @return the startDelay
	 */
	public final int getStartDelay()
	{
		return startDelay;
	}



	/**
	 * @param stopDelay the stopDelay to set
	 */
	public final void setStopDelay( int stopDelay )
	{
		this.stopDelay = stopDelay;
	}



	/**
	 * @return the stopDelay
	 */
	public final int getStopDelay()
	{
		return stopDelay;
	}
	

	/**
	 * @param repeatCount the repeatCount to set
	 */
	public final void setRepeatCount( int repeatCount )
	{
		this.repeatCount = repeatCount;
	}



	/**
	 * @return the repeatCount
	 */
	public final int getRepeatCount()
	{
		return repeatCount;
	}



	/**
	 * adds a signal to the current stimulator setup
	 * @param signalSettingsSetStimulatorModul The signal settings of the new signal
	 */
	public final void addSignal( SignalSettingsSetStimulatorModul signalSettingsSetStimulatorModul )
	{
		// Signals keep the order in which they are added.
		this.signals.add( signalSettingsSetStimulatorModul );
	}




	/**
	 * get the list of signal settings
	 * @return the list of signal settings
	 */
	public final ArrayList<SignalSettingsSetStimulatorModul> getSignals()
	{
		// Returns the live list, so callers can change the signals directly.
		return this.signals;
	}



	@Override
	public final void saveToFile( File file )
	{
		System.err.println( "saving of the setup type is not implemented in MeasurementSetup_Epix_Stimulator" );
	}

}
