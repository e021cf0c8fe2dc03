/*
 * Loads frequency-to-factor pairs from alphafactors.txt in the working directory when constructed,
 * and publishes the frequencies, highest first, in a static array shared by all instances.
 * toAdcFrequencies snaps requested rates onto that array. getAcquisitionCommands takes one of
 * those exact values, looks up its factor and packs it with the sample count into one 16-byte
 * command.
 */
package de.dalrero.mathdsp.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import de.dalrero.mathdsp.mathdsp.MathUtil;

/**
 * Reads the available frequencies and their factors from the file alphafactors.txt.
 */
public final class FileFactorAdc implements AdcCommands
{
	/**
	 * scaleValue adds this, so a dacVal of 2^63 maps to 0, then weights the result by 2^-15 or
	 * 2^-31.
	 */
	private final BigDecimal offset = new BigDecimal("2").pow(63).negate();

	private final BigDecimal highScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(15));

	private final BigDecimal lowScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(31));;

	/**
	 * Static, so each construction rebuilds it from its own table and replaces what earlier
	 * instances published.
	 */
	private static Double[] frequencies;

	private HashMap<Double, String[]> factorTable;

	public FileFactorAdc()
	{
		factorTable = new HashMap<>();
		loadFactors();
		Iterator<Double> availableFrquencies = factorTable.keySet().iterator();
		frequencies = new Double[factorTable.keySet().size()];
		for (int i = 0; i < frequencies.length; i++)
		{
			frequencies[i] = availableFrquencies.next();
		}
		// Highest frequency first, so toAdcFrequencies can take index pos - 1 as the next higher
		// rate.
		Arrays.sort(frequencies, Collections.reverseOrder());
	}

	private void loadFactors()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(new File("alphafactors.txt")));
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] lineParts = line.split(",");
				// Left-pads the factor with zeros to 18 hex digits, the nine bytes read in
				// getAcquisitionCommands. Longer fields are kept, and only their first 18 digits
				// are used.
				while (lineParts[0].length() < 18)
				{
					lineParts[0] = "0" + lineParts[0];
				}
				// Each line needs at least three comma-separated fields, and a repeated frequency
				// replaces the earlier entry.
				factorTable.put(Double.parseDouble(lineParts[1]), new String[] { lineParts[0], lineParts[2] });
			}
		} catch (FileNotFoundException e)
		{
			// a missing file leaves the table empty
		} catch (IOException e)
		{
			// a read error keeps the entries read so far
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#toAdcFrequencies(double[], double)
	 */
	@Override
	public final double[] toAdcFrequencies(double[] dblArr, double precission)
	{
		double[] adcFrequs = new double[dblArr.length];
		for (int i = 0; i < adcFrequs.length; i++)
		{
			int pos = MathUtil.indexOfClosest(precission * dblArr[i], frequencies);
			// If the closest entry lies below the target, the higher neighbour is taken so the
			// rate is not under the request, except at index 0, which has no higher neighbour. For
			// example, with {1000, 500, 250} and a target of 1.5 × 400 = 600, if the index of 500
			// comes back, 1000 is returned.
			if (frequencies[pos] < precission * dblArr[i] && pos > 0)
				adcFrequs[i] = frequencies[pos - 1];
			else
				adcFrequs[i] = frequencies[pos];
		}
		return adcFrequs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getBytesPerSample()
	 */
	@Override
	public final int getBytesPerSample()
	{
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getFrequencies()
	 */
	@Override
	public final Double[] getFrequencies()
	{
		return frequencies;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getResetCommands()
	 */
	@Override
	public final byte[][] getResetCommands()
	{
		return new byte[][] {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getSetupCommands()
	 */
	@Override
	public final byte[][] getSetupCommands()
	{
		return new byte[][] { new byte[] { 0x02, 0x01, 0x0d, 0x02 } };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#convertRaw(long)
	 */
	@Override
	public final double convertRaw(long rawVal)
	{
		// Offset binary over 16 bits: 0 gives -1.0, 32768 gives 0.0 and 65535 gives about 0.99997.
		return rawVal / 32768.0d - 1;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getAcquisitionCommands(double, int)
	 */
	@Override
	public final byte[][] getAcquisitionCommands(double frequency, int samples)
	{
		byte[] command = new byte[16];
		command[0x00] = 0x02;
		command[0x01] = 0x0d;
		command[0x02] = 0x05;
		// samples is written as 24 bits, big-endian, in bytes 3 to 5. For example, 1000 = 0x0003E8
		// gives 0x00, 0x03, 0xE8. Negative values or values above 16777215 give a longer string,
		// and its leading 24 bits are taken.
		String samplesBits = Integer.toBinaryString(samples);
		while (samplesBits.length() < 24)
			samplesBits = "0" + samplesBits;
		command[0x03] = (byte) Integer.parseInt(samplesBits.substring(0, 8), 2);
		command[0x04] = (byte) Integer.parseInt(samplesBits.substring(8, 16), 2);
		command[0x05] = (byte) Integer.parseInt(samplesBits.substring(16, 24), 2);

		// frequency must be an exact key of the table, such as a value from getFrequencies or
		// toAdcFrequencies. Any other value makes get return null here.
		String rawFactor = factorTable.get(frequency)[0];

		// Each pair of hex digits becomes one byte; pairs above 7F turn negative in the cast but
		// keep their bit pattern.
		command[0x06] = (byte) Integer.parseInt(rawFactor.substring(0, 2), 16);
		command[0x07] = (byte) Integer.parseInt(rawFactor.substring(2, 4), 16);
		command[0x08] = (byte) Integer.parseInt(rawFactor.substring(4, 6), 16);
		command[0x09] = (byte) Integer.parseInt(rawFactor.substring(6, 8), 16);
		command[0x0a] = (byte) Integer.parseInt(rawFactor.substring(8, 10), 16);
		command[0x0b] = (byte) Integer.parseInt(rawFactor.substring(10, 12), 16);
		command[0x0c] = (byte) Integer.parseInt(rawFactor.substring(12, 14), 16);
		command[0x0d] = (byte) Integer.parseInt(rawFactor.substring(14, 16), 16);
		command[0x0e] = (byte) Integer.parseInt(rawFactor.substring(16, 18), 16);

		command[0x0f] = 0x02;

		return new byte[][] { command };
	}

}
