package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.math.BigDecimal;

/**
 * In contrast to the {@link SimpleGridAdc} implementation of {@link AdcCommands} the {@link SplitRangeAdc} scales the values as signed
 * integers of 29 and 48 bits instead of using the offsets of {@link PowerOfTwoAdc}.
 */
public class SplitRangeAdc extends SimpleGridAdc
{

	private int bitsPrimary = 29;
	private int bitsSecondary = 48;
	private double scalePrimary;
	private double scaleSecondary;

	/**
	 * Creates a {@link SplitRangeAdc} ADC object.
	 * 
	 * @param adcType
	 *          the ADC type as for {@link PowerOfTwoAdc}
	 * @param channel
	 *          the spectroscopy section/IADC channel
	 */
	public SplitRangeAdc(int adcType, int channel)
	{
		super(adcType, channel);
		// Runs after the super constructor, so scale is still 0.5 while the base class
		// initializes.
		scale = 1.0;
		scalePrimary = 2.0 * scale / 16383.0;
		// The secondary scale is the primary divided by a further 2^18.
		scaleSecondary = 2.0 * scale / 16383.0 / 262144.0;
		address = 0x37;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.PowerOfTwoAdc#scaleValue(boolean, java.math.BigDecimal)
	 */
	@Override
	public final double scaleValue(boolean isFirstParam, BigDecimal dacVal)
	{
		// longValue drops any fraction and keeps only the low 64 bits.
		return scaleRaw(isFirstParam, dacVal.longValue());
	}

	public final double scaleRaw(boolean isFirstParam, long longVal)
	{
		double retVal;
		if (isFirstParam)
		{
			// The raw value is read as signed 29 or 48 bit two's complement before scaling.
			retVal = MathDspUtils.toSignedLong(longVal, bitsPrimary) * scalePrimary;
		} else
		{
			retVal = MathDspUtils.toSignedLong(longVal, bitsSecondary) * scaleSecondary;
		}
		return retVal;
	}

	@Override
	public final byte[][] getSetupCommands()
	{
		// Unlike the base class, only one command is returned, with no channel command.
		return new byte[][] { channel == 2 ? new byte[] { (byte) address, 0x01, 0x07, (byte) address } : channel == 3 ? new byte[] { (byte) address, 0x01, 0x08, (byte) address }
				: new byte[] { (byte) address, 0x01, 0x0b, (byte) address } };

	}

}
