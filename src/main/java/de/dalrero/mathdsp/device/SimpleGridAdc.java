package de.dalrero.mathdsp.device;

/**
 * This class does not add any new functionality. all methods are implemented in the super class {@link GridAdc}.
 */
public class SimpleGridAdc extends GridAdc
{

	/**
	 * Creates a {@link SimpleGridAdc} ADC object.
	 * 
	 * @param adcType
	 *          the ADC type as for {@link PowerOfTwoAdc}
	 * @param channel
	 *          the spectroscopy section/IADC channel
	 */
	public SimpleGridAdc(int adcType, int channel)
	{
		super(adcType, channel);
	}

}
