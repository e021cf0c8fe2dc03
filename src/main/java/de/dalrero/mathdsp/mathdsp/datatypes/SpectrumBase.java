package de.dalrero.mathdsp.mathdsp.datatypes;

import java.util.Date;

/**
 * Common data of the spectra (FrequencySpectrum, BioImpMeasurement): when and from which source
 * they were taken.
 */
public abstract class SpectrumBase {

	/** date of the measurement or of the creation */
	public Date date;
	/** time stamp of the measurement */
	public Date timeStamp;
	/** unit of the values */
	public String unit;
	/** tag of the data source */
	public String sourceTag;
	/** index of the data source */
	public int sourceIndex;
}
