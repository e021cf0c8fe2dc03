package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;

import java.util.HashMap;

/**
 * The {@link GridAdc} provides a behavior which reveals a frequency grid {@link Double} array {@link #frequencies} built from the M and N
 * factors of {@link #gridFrequency(int, int, double)}.
 */
public class GridAdc extends PowerOfTwoAdc
{

	/**
	 * Maps each grid frequency to its M and N factors for fast extraction in {@link #getAcquisitionCommands(double, int)}.
	 */
	protected HashMap<Double, int[]> gridIndices;

	/**
	 * Creates a {@link GridAdc} ADC object.
	 * 
	 * @param adcType
	 *          the ADC type as for {@link PowerOfTwoAdc}
	 * @param channel
	 *          the spectroscopy section/IADC channel
	 */
	public GridAdc(int adcType, int channel)
	{
		super(adcType, channel);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.PowerOfTwoAdc#initFrequencies()
	 */
	@Override
	protected void initFrequencies()
	{
		// M runs 1..122 or 1..123 and N from -1 upward, depending on whether range includes its
		// end. That gives 122 to 123 times 16 candidates before duplicates are removed.
		int[] m = MathUtil.truncate(MathUtil.rangeByIncrement(1.0, 123.0, 1.0));
		int[] n = MathUtil.truncate(MathUtil.rangeByIncrement(-1.0, 15.0, 1.0));
		SetupMatrix mat = new SetupMatrix(3);

		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < n.length; j++)
			{
				mat.add(new double[] { m[i], n[j], gridFrequency(m[i], n[j], 250e6) });
			}

		// Equal frequencies from different (M, N) pairs keep only one pair.
		mat.removeDuplicateRows(new int[] { 2 }, 0, false);
		mat.sortByColumn(2, false);
		frequencies = new Double[mat.size()];
		gridIndices = new HashMap<Double, int[]>(mat.size());
		for (int i = 0; i < mat.size(); i++)
		{
			double[] tmp = mat.get(i);
			gridIndices.put(tmp[2], new int[] { (int) tmp[0], (int) tmp[1] });
			frequencies[i] = tmp[2];
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.PowerOfTwoAdc#toAdcFrequencies(double[], double)
	 */
	@Override
	public final double[] toAdcFrequencies(double[] dblArr, double precission)
	{
		double[] adcFrequs = new double[dblArr.length];
		for (int i = 0; i < adcFrequs.length; i++)
		{
			// A request of zero maps to frequencies[0].
			if (dblArr[i] == 0)
			{
				adcFrequs[i] = frequencies[0];
			} else
			{
				adcFrequs[i] = frequencies[MathUtil.indexOfClosest(precission * dblArr[i], frequencies)];
			}
		}
		return adcFrequs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.PowerOfTwoAdc#getAcquisitionCommands(double, int)
	 */
	@Override
	public final byte[][] getAcquisitionCommands(double frequ, int samples)
	{
		byte[] data = new byte[8];
		data[0] = (byte) address;
		data[1] = 0x05;
		data[2] = 0x01;

		int[] tmp = gridIndices.get(frequ);
		// An unknown frequency gives null here, so callers must check for it.
		if (tmp == null)
			return null;
		int downSampleEnable;
		int downSampleCode;

		if (tmp[1] == -1)
		{
			downSampleEnable = 0; // disable down sample
			downSampleCode = 0; // no shift
		} else
		{
			downSampleEnable = 1; // enable down sample
			downSampleCode = tmp[1]; // set downsample factor
		}
		data[3] = (byte) tmp[0];
		// Byte 4 holds N in the high nibble, the enable flag in bit 3 and sample bits 18..16 in
		// bits 2..0. N = -1 is sent as code 0 with downsampling disabled.
		data[4] = (byte) ((downSampleCode << 4) + (downSampleEnable << 3) + ((samples >> 16) & 0x07));
		data[5] = (byte) (samples >> 8);
		data[6] = (byte) samples;
		data[7] = (byte) address;

		return new byte[][] { data };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.PowerOfTwoAdc#getSetupCommands()
	 */
	@Override
	public byte[][] getSetupCommands()
	{
		byte[][] cmds = new byte[2][];
		if (channel == 2)
			cmds[0] = new byte[] { (byte) address, 0x01, 0x07, (byte) address };
		else
			cmds[0] = new byte[] { (byte) address, 0x01, 0x08, (byte) address };

		cmds[1] = getChannelCommand();

		return cmds;
	}

	/**
	 * Calculates a frequency according to:
	 * 
	 * f_adc = 250 MHz / (2 * M + 4) / (2^(N+1))
	 * 
	 * @param m
	 *          the M factor
	 * @param n
	 *          the N factor, -1 disables down sampling
	 * @param fclk
	 *          not used, the clock is fixed at 250 MHz
	 * @return the generated frequency
	 */
	public static double gridFrequency(int m, int n, double fclk)
	{
		// fclk is ignored and the clock is always 250e6.
		return (250e6 / (2.0 * m + 4.0) / (1 << n + 1));
	}

}
