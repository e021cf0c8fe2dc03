/*
 * Declares what each ADC variant supplies: setup, reset and acquisition command bytes, bytes per
 * sample, conversion of raw and scaled readings, and its frequency list.
 */
package de.dalrero.mathdsp.device;

import java.math.BigDecimal;

public interface AdcCommands {

	public byte[][] getSetupCommands();

	public byte[][] getResetCommands();

	public byte[][] getAcquisitionCommands(double freq, int samples);

	public int getBytesPerSample();

	public double convertRaw(long rawVal);

	public double scaleValue(boolean isFirstParam, BigDecimal dacVal);

	public double[] toAdcFrequencies(double[] dblArr, double precission);

	public Double[] getFrequencies();

}
