/*
 * Offers nine fixed sampling rates, each tied to a small code in codeByFrequency, which the
 * constructor builds once. getAcquisitionCommands turns an exact rate into two commands, one
 * carrying the code and one the sample count, and returns null for any rate not in the table.
 * Samples arrive as four bytes, and convertRaw reads their low 24 bits as two's complement.
 */
package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.mathdsp.MathFunctions;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * {@link AdcCommands} with a fixed set of sampling frequencies, each selected by its own code.
 */
public final class FixedRateAdc implements AdcCommands
{

	/**
	 * Each table rate is a megahertz value divided by this, e.g. 2e6 / 8 = 250000 Hz. The keys are
	 * fixed in the constructor, so later changes do not move them.
	 */
	private int divisor = 8;

	/**
	 * scaleValue adds this, so a dacVal of 2^95 maps to 0, then weights the result by 2^-23 or
	 * 2^-47.
	 */
	private final BigDecimal offset = new BigDecimal("2").pow(95).negate();

	private final BigDecimal highScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(23));;

	private final BigDecimal lowScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(47));

	private HashMap<Double, Integer> codeByFrequency = new HashMap<>();

	public FixedRateAdc()
	{
		// Keys are doubles and are matched exactly, so callers should pass values taken from
		// getFrequencies or toAdcFrequencies. Codes 5 and 6 are not mapped.
		codeByFrequency.put(1e6 / divisor, 0);
		codeByFrequency.put(2e6 / divisor, 1);
		codeByFrequency.put(3e6 / divisor, 2);
		codeByFrequency.put(4e6 / divisor, 3);
		codeByFrequency.put(5e6 / divisor, 4);
		codeByFrequency.put(8e6 / divisor, 7);
		codeByFrequency.put(9e6 / divisor, 8);
		codeByFrequency.put(1e7 / divisor, 9);
		codeByFrequency.put(2e7 / divisor, 10);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getAcquisitionCommands(double, int)
	 */
	@Override
	public final byte[][] getAcquisitionCommands(double frequ, int samples)
	{
		byte[][] out = null;
		// Returns null rather than an empty array for an unknown rate, so callers must check.
		if (codeByFrequency.get(frequ) == null)
		{
			return out;
		}
		// An unknown frequency makes get return null, so it is handled here before unboxing.
		String binaryRepresentation = Integer.toBinaryString(codeByFrequency.get(frequ));
		while (binaryRepresentation.length() < 8)
		{
			binaryRepresentation = "0" + binaryRepresentation;
		}
		if (binaryRepresentation == null)
		{
			return out;
		} else
		{
			out = new byte[2][5];
		}
		// the sample count is limited to 19 bits
		if (samples > 0x07FFFF)
		{
			samples = 0x07FFFF;
		}

		// The code goes as a single byte, e.g. 250000 Hz sends 1.
		out[0] = new byte[] { 0x02, 0x02, 0x01, codeByFrequency.get(frequ).byteValue(), 0x02 };
		// The clamped count is split into 3 + 8 + 8 bits: 100000 = 0x0186A0 gives 0x01, 0x86,
		// 0xA0.
		out[1] = new byte[] { 0x02, 0x04, 0x05, (byte) ((samples & 0x070000) >> 16), (byte) ((samples & 0x00ff00) >> 8), (byte) (samples & 0x0000ff),
				0x02 };
		return out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getBytesPerSample()
	 */
	@Override
	public final int getBytesPerSample()
	{
		return 4;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getFrequencies()
	 */
	@Override
	public final Double[] getFrequencies()
	{
		Iterator<Double> availableFrequs = codeByFrequency.keySet().iterator();
		Double[] retVal = new Double[codeByFrequency.size()];
		for (int i = 0; i < retVal.length; i++)
		{
			retVal[i] = availableFrequs.next();
		}
		// Each call builds a new array, sorted lowest first, the reverse of FileFactorAdc's order.
		Arrays.sort(retVal);
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getResetCommands()
	 */
	@Override
	public final byte[][] getResetCommands()
	{
		byte[][] out = new byte[2][8];
		out[0] = new byte[] { 0x02, 0x05, 0x03, 0x00, (byte) 0x02, 0x00, 0x2b, 0x02 };
		out[1] = new byte[] { 0x19, 0x01, 0x50, 0x19 };

		return out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getSetupCommands()
	 */
	@Override
	public final byte[][] getSetupCommands()
	{
		byte[][] out = new byte[4][4];
		out[0] = new byte[] { 0x19, 0x01, (byte) 0xf0, 0x19 };

		out[1] = new byte[] { 0x02, 0x01, 0x06, 0x02 };
		out[2] = new byte[] { 0x02, 0x05, 0x03, 0x00, (byte) 0x01, 0x00, 0x18, 0x02 }; // Select
		// Channel
		// 1
		out[3] = new byte[] { 0x02, 0x05, 0x03, 0x00, (byte) 0x02, 0x00, 0x22, 0x02 }; // Select
		// Channel
		// 2
		return out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#toAdcFrequencies(double[], double)
	 */
	@Override
	public final double[] toAdcFrequencies(double[] dblArr, double precission)
	{
		// A fresh instance builds the same fixed table, giving the rates lowest first.
		Double[] frequencyArr = (new FixedRateAdc()).getFrequencies();
		double[] frequencies = new double[frequencyArr.length];
		for (int i = 0; i < frequencies.length; i++)
		{
			frequencies[i] = frequencyArr[i];
		}

		double[] adcFrequs = new double[dblArr.length];
		for (int i = 0; i < adcFrequs.length; i++)
		{
			adcFrequs[i] = MathFunctions.ceilingValue(frequencies, (dblArr[i] * precission));
		}
		return adcFrequs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#convertRaw(long)
	 */
	@Override
	public final double convertRaw(long rawVal)
	{
		// Bit 23 is the sign, and higher bits are ignored. 0x800000 gives -1.0, 0xFFFFFF gives
		// -1/8388608 and 0x7FFFFF about 0.99999988.
		if ((rawVal & 0x800000l) == 0x800000l)
		{
			return ((-1) * Math.pow(2, 23) + (rawVal & 0x7fffffl)) / (Math.pow(2, 23));
		} else
		{
			return (rawVal & 0xffffffl) / (Math.pow(2, 23));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#scaleValue(boolean, java.math.BigDecimal)
	 */
	@Override
	public final double scaleValue(boolean isFirstParam, BigDecimal dacVal)
	{
		double retVal;
		if (isFirstParam)
		{
			retVal = dacVal.add(offset).multiply(highScale).doubleValue();
		} else
		{
			retVal = dacVal.add(offset).multiply(lowScale).doubleValue();
		}
		return retVal;
	}

}
