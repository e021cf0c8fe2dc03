package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;

import java.util.HashMap;

/**
 * The {@link PreciseGridAdc} is a {@link SplitRangeAdc} behavior that preserves the same frequency grid as in the {@link SplitRangeAdc}
 * but provides only a sub set of selected discrete frequencies.
 */
public final class PreciseGridAdc extends SplitRangeAdc
{

	/**
	 * Used in the {@link #initFrequencies()} method to filter the simple ADC grid.
	 */
	private final static double[] knownFrequencies = new double[] { 4.1666666666666664E07, 2.5E07, 1.25E07, 6.25E06, 3.125E06, 2.5E06, 1.25E06, 1E06,
			625000.0, 500000.0, 390625.0, 250000.0, 125000.0, 78125.0, 62500.0, 19531.25, 10067.654639175258,
			7076.539855072464, 5033.827319587629, 2516.9136597938145, 1000.5763319672132, 701.5535201149426,
			500.2881659836066, 250.1440829918033, 100.38677014802632, 70.64254195601852, 50.19338507401316,
			25.09669253700658, 15.2587890625 };

	/**
	 * Creates a {@link PreciseGridAdc} ADC object. The arguments are ignored; the ADC type 0 and channel 4 are used.
	 * 
	 * @param adcType
	 *          ignored
	 * @param channel
	 *          ignored
	 */
	public PreciseGridAdc(int adcType, int channel)
	{
		super(0/* ignore */, 4);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dalrero.mathdsp.device.GridAdc#initFrequencies()
	 */
	@Override
	protected final void initFrequencies()
	{

		int[] m = MathUtil.truncate(MathUtil.rangeByIncrement(1.0, 123.0, 1.0));
		int[] n = MathUtil.truncate(MathUtil.rangeByIncrement(-1.0, 15.0, 1.0));
		SetupMatrix mat = new SetupMatrix(3);

		for (int i = 0; i < m.length; i++)
		{
			for (int j = 0; j < n.length; j++)
			{
				double tmpFreq = gridFrequency(m[i], n[j], 250e6);
				if (MathUtil.contains(knownFrequencies, tmpFreq))
				{
					mat.add(new double[] { m[i], n[j], gridFrequency(m[i], n[j], 250e6) });
				}
			}
		}
		// Drops rows whose frequency repeats, then sorts by frequency so the array order matches
		// that of GridAdc.
		mat.removeDuplicateRows(new int[] { 2 }, 0, false);
		mat.sortByColumn(2, false);
		frequencies = new Double[mat.size()];
		gridIndices = new HashMap<Double, int[]>(mat.size());
		for (int i = 0; i < mat.size(); i++)
		{
			double[] tmp = mat.get(i);
			// Every row passed this test when it was added, so each index is filled.
			if (MathUtil.contains(knownFrequencies, tmp[2]))
			{
				gridIndices.put(tmp[2], new int[] { (int) tmp[0], (int) tmp[1] });
				frequencies[i] = tmp[2];
			}
		}
	}
}
