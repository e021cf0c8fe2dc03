package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates frequencies in form of maxFrequency/m = f.
 * The calculated frequencies form an array of frequencies that correspond to 
 * maxFrequency/1 maxFrequency/2 maxFrequency/3 ... maxFrequency/m.
 * Frequencies not above minFrequency are discarded.
 * 
 */

public final class QuotientFrequencyMap extends FrequencyMapper{

	/**
	 * Equals maxFrequency/1000, so the list stops near the divisor 1000.
	 */
	private static double minFrequency = 479.1666666666667;
	/**
	 * 115e6/240 = 479166.67 Hz, the highest frequency, reached at divisor 1.
	 */
	private static double maxFrequency = 115.0e6/240.0;
	
	public QuotientFrequencyMap(Device device){
		super(device);
	}
	
	/**
	 * This Frequency Mapper calculates frequencies in form of maxFrequency/m = f.
	 * The maximum supported frequency reachable is maxFrequency/1.
	 * Frequencies not above minFrequency are discarded.
	 * The arguments are ignored; fixed values are passed to the superclass.
	 */
	public QuotientFrequencyMap(int cmdTag, int optByte, int channelCount, Device device){
		super(223, 2, 1, device);
	}
	
	/**
	 * Returns the frequencies maxFrequency/1, maxFrequency/2, maxFrequency/3, ...
	 * as long as they are above minFrequency.
	 */
	@Override
	public final double[] getAdcFrequencies(){
		int i = 1;
		List<Double> buffer = new ArrayList<>();
		
		// The divisor grows each pass, so the values fall strictly. For example, 479166.67,
		// 239583.33, 159722.22, and so on.
		for(double f = maxFrequency / (i) ; f > minFrequency ; f = maxFrequency/(++i)){
			buffer.add(f);
		}
		double[] buffer2 = new double[buffer.size()];
		for(int j = 0; j < buffer2.length; j++){
			buffer2[j] = buffer.get(j);
		}
		return buffer2;
	}

}
