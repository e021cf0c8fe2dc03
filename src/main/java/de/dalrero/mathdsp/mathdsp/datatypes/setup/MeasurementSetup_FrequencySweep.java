/*
 * Holds the settings of a frequency-sweep measurement and turns frequency intervals (blocks) into
 * per-frequency sampling rows. addBlock packs its arguments into an 11-value row, and
 * storeBlockRows expands that row into one 13-value row per frequency, with the sampling values
 * from calculateSampling. The block row goes into epixSetup and the per-frequency rows go into
 * blockMatrix, tagged with the block number. The device must be set before addBlock or
 * setChannelsByName, because both read it. clearBlocks empties both matrices together.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;
import de.dalrero.mathdsp.mux.MuxConfig2;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * @brief This class contains all properties of the FrequencySweep measurement. <br>
 * 
 * It can handle several frequency intervals (blocks). This allows to measure with different resolutions
 * in different intervals.
 * 
 * @see SetupMatrix
 */

public final class MeasurementSetup_FrequencySweep extends BaseSetup
{
	/**
	 * Holds period, group size and limit, in that order. The constructor fills it with 30, 5 and
	 * 100, which the getDefault methods read back as ints.
	 */
	private double[] defaults;
	private double[] settings;
	private int[] properties;
	private int[] channelSelection;
	
	private static int defaultGroupSize = 5;

	private static int defaultPeriod = 30;
	private static int defaultLimit = 100;

	/**
	 * Slot 0 is read by isAutoRange and starts true. Slot 1 is read by isNoiseFiltered and starts
	 * false.
	 */
	private boolean[] flags;
	
	private final SetupMatrix blockMatrix;
	
	private int[] channelIndices;
	private final Matrix epixSetup;

	
	
	/**
	 * @brief Initializes the measurement settings.
	 * 
	 */
	public MeasurementSetup_FrequencySweep()
	{
		this.defaults = new double[]{defaultPeriod,defaultGroupSize,defaultLimit};
		this.flags = new boolean[]{true,false,false,false};
		// Starts with zero rows and 11 columns, one column for each value addBlock writes into a
		// block row.
		this.epixSetup = new Matrix(0, 11);
		this.blockMatrix = new SetupMatrix(13);
		this.properties = new int[16];
		this.channelSelection = new int[4];
		this.settings = new double[9];
		this.settings[0] = 5; //inputMeasRepetitions
		this.settings[3] = 1; //operationMode
		this.settings[1] = 0; //startFrequency
		this.settings[4] = 60; //sampleDuration
		this.settings[2] = 1000; //activeStimulators
		this.settings[5] = 0; //addNoiseFrequencies
		this.settings[6] = 1; //adcRefMux
		this.settings[7] = 1; //phaseShift
		this.settings[8] = 0; //use bus sync
		
	}

	// getter methods for the stored settings

	public final double[] getFrequencies()
	{
		return epixSetup.getColumn(0);
	}
	
	public final double[] getAmplitudes()
	{
		return epixSetup.getColumn(1);
	}
	
	public final int[] getFrequencyIndices()
	{
		return MathUtil.truncate(epixSetup.getColumn(2));
	}
	
	public final int[] getStimulatorIndices()
	{
		return MathUtil.truncate(epixSetup.getColumn(3));
	}

	public final double[] getDelays()
	{
		return epixSetup.getColumn(5);
	}
	
	public final double[] getDurations()
	{
		return epixSetup.getColumn(4);
	}
	
	public final int[] getBlockRows()
	{
		return MathUtil.truncate(blockMatrix.getColumn(9));
	}
	
	public final double[] getBlockDelays()
	{
		return blockMatrix.getColumn(11);
	}
	
	public final double[] getBlockPhases()
	{
		return blockMatrix.getColumn(12);
	}
	
	public final int getRepetitions()
	{
		return (int) settings[0];
	}
	
	public final int getStartFrequency()
	{
		return (int) settings[1];
	}
	
	public final int getPhaseShift()
	{
		return (int) settings[7];
	}
	
	public final int getUsePhaseSync()
	{
		return (int) settings[8];
	}
	
	public final int getDefaultPeriod() 
	{
		return (int) defaults[0];
	}

	public final int getDefaultGroupSize() 
	{ 
		return (int) defaults[1];
	}

	public final int getDefaultLimit() 
	{
		return (int) defaults[2];
	}
	
	public final int getBlockCount()
	{
		return blockMatrix.size();
	}
	
	public final int getMode()
	{
		return (int) settings[3];
	}
	
	public final boolean isAutoRange()
	{
		return flags[0];
	}
	
	public final boolean isNoiseFiltered()
	{
		return flags[1];
	}

	
	/**
	 * Only one channel stays selected: ch goes into slot 0 and the other three slots are zeroed.
	 */
	public final void setChannelSelection(int ch)
	{
		this.channelSelection[0] = ch;
		for( int i = 1; i < channelSelection.length; i++)
			this.channelSelection[i] = 0;
	}
	
	public final int[] getChannelSelection()
	{
		return this.channelSelection;
	}
	
	/**
	 * Copies exactly 16 entries. A shorter input throws ArrayIndexOutOfBoundsException partway
	 * through the copy, and entries past 16 are ignored.
	 */
	public final void setProperties( int[] properties )
	{
		for( int i = 0; i < 16; i++ ){
			this.properties[i] = properties[i];
		}
	}

	/**
	 * Returns the internal array itself, so a caller's edits change this setup.
	 */
	public final int[] getProperties()
	{
		return this.properties;
	}
	
	
	/**
	 * @brief sets the channel Indices by ChannelNames (Deprecated)
	 * @param selectedChannels list of channel names
	 */
	public final void setChannelsByName( ArrayList<String> selectedChannels )
	{
		// Throws ClassCastException if the device is not a MeaDevice. A name missing from the map
		// yields null, and unboxing it throws NullPointerException.
		final Map<String,Integer> channelNumberMap = ((MeaDevice) this.device).getChannelNumberMap();
		this.channelIndices = new int[selectedChannels.size()];
		for( int i = 0; i < this.channelIndices.length; i++ ){
			this.channelIndices[i] = channelNumberMap.get(selectedChannels.get(i));
        }
	}
	
	
	
	/**
	 * @brief set the array of channel Indices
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
	 * clear blocks
	 */
	public final void clearBlocks()
	{
		// Both matrices are cleared together so that the next block number, taken from epixSetup's
		// row count, starts again at 0 and matches the tags in blockMatrix.
		blockMatrix.removeAllElements();
		epixSetup.clear();
	}
	
	public final boolean addBlock( double startF, double endF, int steps, int scaleMode, double prec, double epixAmp, int epixPeriod, double sampleDuration, double delayPeriod , double useBusSync, double epixAmpUnit ) 
	{
		// The slot order differs from the parameter order (epixAmpUnit goes to 6, epixPeriod to 9,
		// sampleDuration to 10). storeBlockRows reads the values back by these indices.
		double[] blockRow = new double[11];
		blockRow[0] = startF;
		blockRow[1] = endF;
		blockRow[2] = steps;
		blockRow[3] = scaleMode;
		blockRow[4] = prec;
		blockRow[5] = epixAmp;
		blockRow[6] = epixAmpUnit;
		blockRow[7] = delayPeriod;
		blockRow[8] = useBusSync;
		blockRow[9] = epixPeriod;
		blockRow[10] = sampleDuration;
		return storeBlockRows( blockRow );
	}

	
	private boolean storeBlockRows( double[] blockRow )
	{
		double[][] tmpMatrix;
		// Any failure in here, including a null device, is caught, printed and turned into a false
		// return. Because nothing is stored until after this block, a failed call leaves both
		// matrices unchanged.
		try{
			Device dev = this.device;
			
			double startF = blockRow[0];
			double endF = blockRow[1];
			int steps = (int) blockRow[2];
			int scaleMode = (int) blockRow[3];
			double prec = blockRow[4];
			double epixAmp = blockRow[5];	
			double sampleDuration = blockRow[10];
			double delayPeriod = blockRow[7];
			double useBusSync = blockRow[8];
			
			if( prec < 0 )
				throw new Exception( "A negative precision is not possible!" );
			
			double blockDelay = dev.getPointDelay(delayPeriod);
			
			// Builds 1000 candidate ADC frequencies as 11,500,000 / (2i + 32). Index 0 gives
			// 359,375 and index 999 gives about 5,665, so the values fall as i grows.
			double ADCfreqs[] = new double[1000];
            for (int i = 0; i < 1000; i++){
                ADCfreqs[i] = (1150000000.0 / 100.0) / (2.0 * (double)i + 32.0);
            }
			
			// Gain is picked from the amplitude only when the mux config is absent or not a
			// MuxConfig2; otherwise it stays 1. For example, an amplitude of 20 gives 4, 100 gives
			// 2, and 200 stays 1.
			int af = 1;
            if(this.getDevice().getMuxConfig()== null || !(this.getDevice().getMuxConfig() instanceof MuxConfig2) ){
                if(epixAmp <= 12.5){
                    af = 8;
                }else if(epixAmp <= 25){
                    af = 4;
                }else if(epixAmp <= 125){
                    af = 2;
                }
            }
			
			//Go to a scale frequencies table
			
			double[] freqArray;
			
			// Scale 0 spaces the steps linearly and scale 1 logarithmically. Scale 2 or any other
			// value throws, so the block is rejected.
			switch( scaleMode ){
			
			case 0:
				freqArray = MathUtil.linspace(startF, endF, steps );
				break;
			case 1:
				freqArray = MathUtil.logspace(startF, endF, steps);
				break;
				
			case 2:
				throw new Exception("UNDEFINDSCALE is deprecated");
				
			default:
				throw new Exception( "Wrong Scale selected" );
			
			}
			
			//Go to the PLL Mode ! (one period per frequency row)
			
			int[] epixPeriods = new int[freqArray.length];
			// Sets the period count by frequency band. For example, 5,000 gives 1, 50,000 gives 4,
			// and 200,000 gives 20.
			for( int i=0; i < freqArray.length; i++ ){
				if( freqArray[i] < 10000)
				{
					epixPeriods[i] = 1;
				}
				else if( freqArray[i] < 100000 )
				{
					epixPeriods[i] = 4;
				}
				else
				{
					epixPeriods[i] = 20;
				}
			}

			
			
			Matrix fddsFreqs = new Matrix( freqArray.length, 1 );
			fddsFreqs.setColumn(0, freqArray );
			
			
			double[] freqCM = freqArray.clone();
			double[] fadcs = new double[freqArray.length];
			int[] nT = new int[freqArray.length];
			int[] bb = new int[freqArray.length];
				
			for(int i = 0; i < freqArray.length; i++){
				// 0xFFFF caps the capture samples at 65,535 per group.
				double[] sp = this.calculateSampling(freqArray[i], ADCfreqs, prec, 0xFFFF );
				freqCM[i] = sp[0];
				fadcs[i] = sp[1];
				nT[i] = (int) sp[2];
				bb[i] = (int) sp[3];
			}

				
				
			// Columns 0 to 12 must line up with the blockMatrix getters: column 11 is read by
			// getBlockDelays.
			double[][] tmpMatrix2 = new double[freqArray.length][13];
			double tmpRow2[] = new double[13];
			for( int i=0; i < freqArray.length; i++ ){
				// Column 0 keeps the requested frequency, while column 6 holds the possibly
				// shifted frequency from calculateSampling.
				tmpRow2[0] = freqArray[i];//frequency in float
				tmpRow2[1] = fadcs[i];//adcfrequency in float
				tmpRow2[2] = (double) nT[i];//samples
				tmpRow2[3] = af;//gain 
				tmpRow2[4] = 1;//intgroups
				tmpRow2[5] = (double) bb[i];//intgroups
				tmpRow2[6] = freqCM[i];//norm frequency
				tmpRow2[7] = epixAmp;
				tmpRow2[8] = sampleDuration;
				tmpRow2[9] = epixPeriods[i];
				tmpRow2[10] = 0;
				tmpRow2[12] = useBusSync;
				tmpRow2[11] = blockDelay;//delay in ADCclkDiv
				
				// tmpRow2 is reused on every pass, so each row must be cloned. Without the clone,
				// every row would end up holding the last frequency's values.
				tmpMatrix2[i] = tmpRow2.clone();
			}
			
			// Returns the data of the list calculation
			tmpMatrix = tmpMatrix2;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// The block number is the current number of block rows, so the first block is 0. Each
		// per-frequency row is tagged with it.
		int blockNumber = epixSetup.getRowCount();
		epixSetup.setRow( blockNumber, blockRow );

		for( int i = 0; i < tmpMatrix.length; i++ ){
			blockMatrix.addRow(tmpMatrix[i], blockNumber);
		}

		return true;
		
	}
	
	/**
	 * @brief Calculates the best fitting parameters for a given frequency
	 * @param fdds Frequency that should be generated
	 * @param ADCfreqs the available ADC frequencies
	 * @param prec Adaptive accuracy index (default 2)
	 * @param absolutMaximumsamples Maximum number of samples that are supported
	 * @return the calculated parameters: frequency, ADC frequency, capture samples and groups
	 * @throws Exception
	 */
	private static double[] calculateSampling(double fdds, 
														double[] ADCfreqs, double prec,
														int absolutMaximumsamples ) throws Exception{

        if( prec < 0 )
			throw new Exception( "prec cannot be negative." );

        // With prec below 1 the minimum is one period; otherwise it is floor(2·prec), so prec 2
        // gives 4.
        double  minimumPeriod = ( prec < 1 )
                ? 1
                : Math.floor(prec * 2);
        // The power is cast to int before the multiply, so prec 0.5 gives 30000·2 = 60,000. prec 2
        // gives 480,000, which exceeds 65,535. That makes groups = 480000/65535 + 1 = 8 and caps
        // minimumSamples at 65,535.
        int minimumSamples = 30000 * (int) Math.pow(4.0, prec);
        double minADCfreq = ADCfreqs[0];
        for (int i = 0; i < 1000; i++) {
            if (minADCfreq > ADCfreqs[i])
                minADCfreq = ADCfreqs[i];
        }
        if (fdds == 0.0)
			throw new Exception( "fdds should not be zero" );

        int groups = 1;
        if (minimumSamples > absolutMaximumsamples){
        	groups = (minimumSamples / absolutMaximumsamples) + 1;
        	minimumSamples = absolutMaximumsamples;
        }

        int captureSamples = 0;
        double fadc = minADCfreq;
        double sampleEstimated = minimumPeriod / fdds * minADCfreq;
        // Keeps the ADC frequency that yields the most samples over minimumPeriod periods without
        // exceeding the maximum. If none beats the lowest frequency, fadc stays at the lowest.
        for (int j = 0; j < 1000; j++) {
        	double sampleTmp = minimumPeriod / fdds * ADCfreqs[j];
        	if (sampleEstimated < sampleTmp && sampleTmp <= absolutMaximumsamples) {
        		sampleEstimated = sampleTmp;
        		fadc = ADCfreqs[j];
            }
        }
        
        boolean tooManySamples = true;
        // If minimumPeriod periods at fadc already reach minimumSamples, that count is used
        // directly. Otherwise the period count is raised until the sample minimum is met.
        if (((minimumPeriod * fadc) / fdds) < minimumSamples){
        	tooManySamples = false;
        }

        if (tooManySamples) {
                captureSamples = (int) Math.round((minimumPeriod / fdds)
                                * fadc);
        } else {
                double numberOfPeriods = Math.ceil((minimumSamples / fadc)
                                * fdds);
                double closest = Double.POSITIVE_INFINITY;
                for (int j = 0; j < 1000; j++) {
                        double sampleTmp = (numberOfPeriods / fdds)
                                        * ADCfreqs[j];
                        double distTemp = Math.abs(minimumSamples
                                        - sampleTmp);
                        if (distTemp < closest) {
                                closest = distTemp;
                                fadc = ADCfreqs[j];
                        }
                }
                captureSamples = (int) Math.round(numberOfPeriods * fadc
                                / fdds);
                // If the nearest ADC frequency leaves the count below 95% of the target, the count
                // is raised to the target.
                if (captureSamples < minimumSamples * 0.95)
                        captureSamples = minimumSamples;
        }

        if (captureSamples > absolutMaximumsamples)
                captureSamples = absolutMaximumsamples;

        // shift the frequency slightly if the ADC frequency is an exact multiple of half the frequency
        double fest = fdds;
        double tmp = fadc * 2.0 / fest;
        // When 2·fadc/fdds is within 1e-6 of an integer, the frequency is lowered by 1e-6. For
        // example, 1000 with 359,375 gives 718.75, so there is no shift.
        if (Math.abs(Math.round(tmp) - tmp) < 1E-6) {
                fest -= 1E-6;
        }

        // storeBlockRows copies these four values into columns 6, 1, 2 and 5 of each per-frequency
        // row.
        double[] sampleParameteres = new double[4];
        sampleParameteres[0] = fest;
        sampleParameteres[1] = fadc;
        sampleParameteres[2] = captureSamples;
        sampleParameteres[3] = groups;
        return sampleParameteres;
    }
	

	/**
	 * The index counts per-frequency rows across all blocks, not block numbers.
	 */
	public final double[] getBlockRow( int blockRow )
	{
		return blockMatrix.getRow(blockRow);
	}

	
	/**
	 * Writes nothing to the file; it only prints a message to standard error.
	 */
	@Override
	public final void saveToFile( File file )
	{
		System.err.println( "saving of the setup type is not implemented" );
	}

}
