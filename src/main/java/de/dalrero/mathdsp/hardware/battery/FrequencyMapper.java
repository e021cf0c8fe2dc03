package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;

/**
 * Maps requested frequencies onto the frequencies supported by an external device.
 * Subclasses provide the list of supported frequencies via getAdcFrequencies.
 */
public abstract class FrequencyMapper{
	
	/**
	 * Returns the Array corresponding to the frequencies that are supported by the Controller. 
	 * 
	 * @return List of supported frequencies
	 */
	public abstract double[] getAdcFrequencies();
	

	public FrequencyMapper(Device device){
		
	}
	
	/**
	 * The parameters are not used.
	 */
	public FrequencyMapper(int cmdTag, int optByte, int channelCount, Device device){
	}

	
	/**
	 * Maps the frequecies to the supported ADC-Frequencies. 
	 * 
	 * @param  ddsFrequencies ---- The frequencies to be mapped to ADC frequencies.
	 * @param  precission ---- Factor applied to each frequency before mapping
	 * @return ---- The mapped frequencies
	 */	
	public final double[] toAdcFrequencies(double[] ddsFrequencies, double precission){
		double[] adcFrequs = new double[ddsFrequencies.length];
		for(int i = 0; i < adcFrequs.length; i++){
			// Each requested frequency is scaled by precission before the lookup. For example,
			// 1000 Hz at 1.0 looks up 1000 Hz.
			int pos =  MathUtil.indexOfClosest(precission*ddsFrequencies[i], getAdcFrequencies());
			// If the nearest supported value lies below the request, the previous entry is taken.
			// For the descending list of QuotientFrequencyMap, that is the next higher frequency.
			// Index 0 has no predecessor and is kept.
			if(getAdcFrequencies()[pos]<precission*ddsFrequencies[i] && pos>0){
				adcFrequs[i] =getAdcFrequencies()[pos-1];
			}
			else{
				// Getting here means either the match is at or above the request, or it is the
				// first entry.
				adcFrequs[i] = getAdcFrequencies()[pos];
			}
		}
		return adcFrequs;
	}
}
