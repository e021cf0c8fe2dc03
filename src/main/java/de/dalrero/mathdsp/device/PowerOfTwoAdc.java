package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Provides the default behavior for {@link AdcCommands} compatible devices with frequencies that are powers of two apart. The
 * {@link SimpleGridAdc} provides a grid-based frequency resolution instead and the {@link SplitRangeAdc} is based on the
 * {@link SimpleGridAdc}.
 */
public class PowerOfTwoAdc implements AdcCommands
{
	/**
	 * The full-scale factor used in convertRaw. SplitRangeAdc sets it to 1.0.
	 */
	public double scale = 0.5;

	protected final int channel;

	protected int address;

	protected Double[] frequencies;

	private BigDecimal offset = new BigDecimal("2").pow(95).negate();

	private BigDecimal highScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(14));;

	private BigDecimal lowScale = BigDecimal.ONE.divide(new BigDecimal("2").pow(32));

	private double clockFactor;

	private HashMap<Double, String> binaryCodes;

	/**
	 * Creates a {@link PowerOfTwoAdc} ADC object.
	 * 
	 * @param adcType
	 *          0: clock factor 2
	 *          <p>
	 *          1: clock factor 1
	 *          <p>
	 *          2: frequencies only, no binary codes and no address
	 * @param channel
	 *          the spectroscopy section/IADC channel
	 */
	public PowerOfTwoAdc(int adcType, int channel)
	{
		this.channel = channel;

		if (adcType == 1)
		{
			clockFactor = 1.0;
		} else if (adcType == 0)
		{
			clockFactor = 2.0;
		} else if (adcType == 2)
		{
			initFrequencies();
			return;
		} else
		{
			clockFactor = 2.0;
			System.err.println("warning: ADC_Type does not fit ... useing 40MHz AD9248");
		}
		// Binary codes are built from indices into frequencies, so initFrequencies must run first.
		initFrequencies();

		binaryCodes = new HashMap<Double, String>();
		for (int i = 0; i < frequencies.length; i++)
		{
			// The code is the array index as 4 bits, e.g. index 5 becomes "0101". Indices over 15
			// give more than 4 bits.
			String teiler = Integer.toBinaryString(i);
			while (teiler.length() < 4)
			{
				teiler = "0" + teiler;
			}
			binaryCodes.put(frequencies[i], teiler);
		}// for
		address = 0x02;
	}

	/**
	 * Creates the {@link Double} array with the available frequencies of the corresponding subclass.
	 */
	protected void initFrequencies()
	{
		frequencies = new Double[] {
				/* 0 */20000000.0 * clockFactor,
				/* 1 */10000000.0 * clockFactor,
				/* 2 */5000000.0 * clockFactor,
				/* 3 */2500000.0 * clockFactor,
				/* 4 */1250000.0 * clockFactor,
				/* 5 */625000.0 * clockFactor,
				/* 6 */312500.0 * clockFactor,
				/* 7 */156250.0 * clockFactor,
				/* 8 */78125.0 * clockFactor,
				/* 9 */39062.5 * clockFactor,
				/* 10 */19531.250 * clockFactor,
				/* 11 */9765.625 * clockFactor,
				/* 12 */4882.8125 * clockFactor,
				/* 13 */2441.406250 * clockFactor,
				/* 14 */1220.703125 * clockFactor,
				/* 15 */610.3515625 * clockFactor };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#toAdcFrequencies(double[], double)
	 */
	@Override
	public double[] toAdcFrequencies(double[] dblArr, double precission)
	{
		double[] adcFrequs = new double[dblArr.length];
		for (int i = 0; i < adcFrequs.length; i++)
		{
			// The quotient max/request is rounded up to a power of two, then one is taken off the
			// exponent. For a max of 40e6 and a request of 3e6: log2(13.3) rounds up to 4, so the
			// result is 40e6/2^3 = 5e6.
			adcFrequs[i] = frequencies[0]/* maximum */ / (/* round value... */Math.pow(2,
					Math.ceil(Math.log(/* round value... */(frequencies[0]/* maximum */)
							/ (dblArr[i] * precission) /* expected */) / Math.log(2)) - 1));
			// Results are clamped to the range between the last and first entries.
			if (adcFrequs[i] > frequencies[0])
				adcFrequs[i] = frequencies[0];
			else if (adcFrequs[i] < frequencies[frequencies.length - 1])
				adcFrequs[i] = frequencies[frequencies.length - 1];
		}
		return adcFrequs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getSetupCommands()
	 */
	@Override
	public byte[][] getSetupCommands()
	{
		byte[][] cmds = new byte[2][];
		cmds[0] = new byte[] { (byte) address, 0x01, 0x0b, (byte) address };
		if (channel == 2)
		{
			cmds[0][2] = 0x07;
		} else if (channel == 3)
		{
			cmds[0][2] = 0x08;
		} else
		{
			cmds[0][2] = 0x0b;
		}

		cmds[1] = getChannelCommand();

		return cmds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getResetCommands()
	 */
	@Override
	public final byte[][] getResetCommands()
	{
		return new byte[][] { new byte[] { (byte) address, 0x01, 0x0c, (byte) address }, };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#getAcquisitionCommands(double, int)
	 */
	@Override
	public byte[][] getAcquisitionCommands(double frequ, int samples)
	{
		String tmp = binaryCodes.get(frequ);
		String binSamples = Integer.toBinaryString(samples);
		while (binSamples.length() < 19)
		{
			binSamples = "0" + binSamples;
		}
		// The first byte is the 4-bit code, one 0 bit, then the top 3 of 19 sample bits. Counts
		// over 19 bits make the string longer and push the wrong bits into the fields.
		tmp = tmp + '0' + binSamples.substring(0, 3);
		byte[] data = new byte[7];
		data[0] = (byte) address;
		data[1] = 0x04;
		if (channel == 2)
		{
			data[2] = 0x01;
		} else
		{
			data[2] = 0x02;
		}
		data[3] = (byte) Integer.parseInt(tmp, 2);
		data[4] = (byte) Integer.parseInt(binSamples.substring(3, 11), 2);
		data[5] = (byte) Integer.parseInt(binSamples.substring(11, 19), 2);
		data[6] = (byte) address;

		return new byte[][] { data };
	}

	/**
	 * Returns the byte array with the channel command, framed by the address byte.
	 * 
	 * @return size 4 byte array (address, 0x01, channel command, address)
	 */
	public final byte[] getChannelCommand()
	{
		return new byte[] { (byte) address, 0x01, 0x0d, (byte) address };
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
	 * @see de.dalrero.mathdsp.device.AdcCommands#convertRaw(long)
	 */
	@Override
	public final double convertRaw(long rawVal)
	{
		// Only the low 14 bits are kept. They are read as signed and divided by 8191, so full
		// scale equals scale.
		long intermediate = rawVal & 0x3FFF;
		return MathDspUtils.toSignedLong(intermediate, 14) * scale / 8191;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.AdcCommands#scaleValue(boolean, java.math.BigDecimal)
	 */
	@Override
	public double scaleValue(boolean isFirstParam, BigDecimal dacVal)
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
	 * @see de.dalrero.mathdsp.device.AdcCommands#getFrequencies()
	 */
	@Override
	public final Double[] getFrequencies()
	{
		return frequencies;
	}

}
