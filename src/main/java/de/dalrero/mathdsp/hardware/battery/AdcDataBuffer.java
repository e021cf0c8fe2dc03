package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Data Buffer for the ADCs
 */
public final class AdcDataBuffer {

	private double scale;
	private int dataBits;
	private Vector<double[]> samples;
	
	/**
	 * Creates a new, empty {@code AdcDataBuffer}.
	 */
	public AdcDataBuffer(Device device){
		// Maps the full 16-bit span onto 20 units. For example, a raw value of 32767 becomes about
		// 10.0.
		scale = 20d / ((Math.pow(2, 16)) - 1);
		dataBits = 8;
		samples = new Vector<>();
		new Semaphore(1);
	}
	
	public final double[] poll(){
		if(samples.size() == 0){
			return null;
		}
		else{
			// Removes the oldest frame first, so frames are read in the order they were added.
			return samples.remove(0);
		}
	}
	

	public final void addFrame(int[] buffer){
		// Slot 0 is a fixed 1.0, followed by one value per byte pair from index 2 on. A 6-entry
		// buffer gives [1.0, v(2,3), v(4,5)].
		double[] channelData = new double[(buffer.length - 2)/2 + 1];
		int bytesCount;
		channelData[0] = 1.0;
		// combines the byte pairs from index 2 on into signed 16-bit values and scales them
		for(int i = 2, j = 1; j < channelData.length;bytesCount = (buffer[i] << 8), bytesCount = bytesCount + buffer[i+1], i = i+2, channelData[j] = MathDspUtils.toSignedInt(bytesCount, 16) * scale, j++);
		samples.addElement(channelData);
	}
	

	public final void clear(){
		// Swaps in a new Vector rather than emptying the old one.
		samples = new Vector<>();
	}
	
	public final int getDataBits(){
		return dataBits;
	}
}
