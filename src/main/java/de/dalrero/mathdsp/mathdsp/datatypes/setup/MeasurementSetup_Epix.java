package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.MeaDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class MeasurementSetup_Epix extends BaseSetup
{

	private int[] properties;
	private int[] channelIndices;

	private ArrayList<Integer> channels = new ArrayList<Integer>();
	private ArrayList<Integer> stimulators = new ArrayList<Integer>();
	/**
	 * -1 means no frequency has been set yet.
	 */
	private int frequency = -1;
	private int burstCount;

	private ArrayList<MeasurementSetup_Epix_Stimulator> stimulatorSetups = new ArrayList<MeasurementSetup_Epix_Stimulator>();
	private boolean enabled2 = true;
	
	private int sampleCount = 10;
	private int cycleCount = 1;
	



	/**
	 * Inits measurement mode and sets all setup properties
	 */
	public MeasurementSetup_Epix()
	{
		super();
		properties = new int[16];
		for( int i = 0; i < properties.length; i++ )
			properties[i] = 0;
	}



	/**
	 * add a new epix setup to the global FDDS Stimulator
	 * @param epixSetup new EPIX setup
	 */
	public final void addSetup( MeasurementSetup_Epix_Stimulator epixSetup )
	{
		// Setups are kept in insertion order and duplicates are not rejected.
		stimulatorSetups.add( epixSetup );
	}
	

	/**
	 * delete all FDDS Stimulator setups
	 */
	public final void clearSetups()
	{
		stimulatorSetups.clear();
	}
	
	
	/**
	 * get all FDDS Stimulator setups
	 * @return the setups of the FDDS Stimulators
	 */
	public final ArrayList<MeasurementSetup_Epix_Stimulator> getSetups()
	{
		// Returns the live list, so changes by the caller alter this setup.
		return stimulatorSetups;
	}
	
	/**
	 * checks if any stimulator setup has been defined
	 * @return true if any EPIX setup has been defined
	 */
	public final boolean hasSetups()
	{
		if( !stimulatorSetups.isEmpty() )
			return true;
		return false;
	}

	
	/**
	 * sets the measurement properties
	 * @param properties measurement properties
	 */
	public final void setProperties( int[] properties )
	{
		// Copies as many values as given; more than 16 throws ArrayIndexOutOfBoundsException,
		// fewer leaves the rest unchanged.
		for( int i = 0; i < properties.length; i++ )
			this.properties[i] = properties[i];
	}

	/**
	 * @brief sets the first given property for the first given channel
	 * @param properties The selected measurement property
	 * @param channel The selected channel
	 */
	public final void setPropertyForChannel( int[] properties, int[] channel )
	{
		// Loop runs only for index 0, so just the first property is written at the slot given by
		// the first channel.
		for( int i = 0; i <= 0; i++ )
			this.properties[channel[i]] = properties[i];
	}

	/**
	 * returns the measurement properties
	 * @return the measurement properties
	 */
	public final int[] getProperties()
	{
		return properties;
	}

	/**
	 * sets the channels based on channel names. Note that the device must be set, otherwise this method will fail.
	 * @param selectedChannels List of the channel names.
	 */
	public final void setChannelsByName( ArrayList<String> selectedChannels )
	{
		// The device must be a MeaDevice and every name must be in its channel map, otherwise this
		// throws.
		final Map<String,Integer> channelNumberMap = ((MeaDevice) this.device).getChannelNumberMap();
		channelIndices = new int[selectedChannels.size()];
		for( int i = 0; i < selectedChannels.size(); i++ )
			channelIndices[i] = channelNumberMap.get( selectedChannels.get(i) );
	}
	
	/**
	 * set the array of channel Indices
	 * @param channelIndices The indices of the individual channels
	 */
	public final void setChannelIndices( int[] channelIndices )
	{
		this.channelIndices = channelIndices;
	}
	
	/**
	 * Returns the channel indices
	 * @return the channel indices
	 */
	public final int[] getChannelIndices()
	{
		return this.channelIndices;
	}





	/**
	 * @param frequency the frequency to set
	 * @param burstCount the burst count
	 */
	public final void setFrequencyAndBurstCount( int frequency, int burstCount )
	{
		this.frequency = frequency;
		this.burstCount = burstCount;
	}



	/**
	 * @return the frequency
	 */
	public final int getFrequency()
	{
		return frequency;
	}



	/**
	 * @return the burstCount
	 */
	public final int getBurstCount()
	{
		return burstCount;
	}



	/**
	 * @return the enabled2
	 */
	public final boolean isEnabled2()
	{
		return enabled2;
	}



	/**
	 * @param enabled2 the enabled2 to set
	 */
	public final void setEnabled2( boolean enabled2 )
	{
		this.enabled2 = enabled2;
	}
	
        
        public final void setSampleCount( int sampleCount ){
            this.sampleCount = sampleCount;
        }
        
        public final int getSampleCount(){ 
            return this.sampleCount;
        }

        public final void setCycleCount( int cycleCount ){
            this.cycleCount = cycleCount;
        }
        
        
        public final int getCycleCount(){ 
            return this.cycleCount;
        }

	/**
	 * @param channels The channels to use for the global stimulator groups
	 */
	public final void setChannels( ArrayList<Integer> channels )
	{
		// Stores the caller's list itself, so later changes by the caller are visible here.
		this.channels = channels;
	}



	/**
	 * @return the channels
	 */
	public final ArrayList<Integer> getChannels()
	{
		return channels;
	}



	/**
	 * @param stimulators The stimulators to use
	 */
	public final void setStimulators( ArrayList<Integer> stimulators )
	{
		this.stimulators = stimulators;
	}



	/**
	 * @return the stimulators
	 */
	public final ArrayList<Integer> getStimulators()
	{
		return stimulators;
	}



	@Override
	public final void saveToFile( File file )
	{
		System.err.println( "saving of the setup type is not implemented" );
	}

}
