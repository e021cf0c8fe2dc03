package de.dalrero.mathdsp.mathdsp.datatypes;

import java.util.Vector;

/**
 * The complete data which was measured in one batch.
 * 
 * In a bundle following information can be stored:
 * {@link Signal signals}, {@link FrequencySpectrum spectra}, {@link Matrix matrices}.
 * The bundle can be manipulated as one object.
 */
public final class DataBundle {

	//--- variables ---//
	private Vector<Signal> signals = new Vector<Signal>();
	private Vector<FrequencySpectrum> spectra = new Vector<FrequencySpectrum>();
	private Vector<Matrix> matrices = new Vector<Matrix>();
	
	//--- constructor ---//
	
	/**
	 * Create new DataBundle
	 */
	public DataBundle()
	{		
	}
	
	/**
	 * Copy-Constructor for new DataBundle, containing a copy of all data
	 * of the given bundle.
	 * 
	 * @param bundle DataBundle to be copied
	 */
	private DataBundle(DataBundle bundle)
	{
		// deep copy signals from bundle
		this.copySignals(bundle.signals);
		// deep copy spectrums from bundle
		this.copySpectra(bundle.spectra);
		// deep copy matrices from bundle
		this.copyMatrices(bundle.matrices);
	}
	
	//--- functional methods ---//
	/**
	 * Copies all {@link Signal Signals} into the bundles signals vector {@link #signals}.
	 * Before the copy operation the current vector is deleted.
	 */
	private void copySignals(Vector<Signal> fromSignals)
	{
		signals.removeAllElements();
		for (int i=0; i<fromSignals.size(); i++) {
			signals.add(i, fromSignals.get(i).copy());
		}
	}
	
	/**
	 * Copies all {@link FrequencySpectrum FrequencySpectrums} into the bundles
	 * spectra vector {@link #spectra}.
	 * Before the copy operation the current vector is deleted.
	 */
	private void copySpectra(Vector<FrequencySpectrum> fromSpectra)
	{
		spectra.removeAllElements();
		for (int i=0; i<fromSpectra.size(); i++) {
			spectra.add(i, fromSpectra.get(i).copy());
		}
	}


	/**
	 * Copies all {@link Matrix Matrices} into the bundles
	 * matrices vector {@link #matrices}.
	 * Before the copy operation the current vector is deleted.
	 */
	private void copyMatrices(Vector<Matrix> fromMatrices)
	{
		matrices.removeAllElements();
		for (int i=0; i<fromMatrices.size(); i++) {
			Matrix m = fromMatrices.get(i);
			matrices.add(i, m.copy());
		}		
	}

	//--- access methods ---//
	/**
	 * Returns the spectra saved in the bundle
	 * 
	 * @return vector containing all spectra saved in the bundle
	 */
	public final Vector<FrequencySpectrum> getSpectra()
	{
		// The returned vector is the bundle's own, so changes to it change the bundle.
		return spectra;
	}
	/**
	 * Returns the signals saved in the bundle
	 * 
	 * @return vector containing all signals
	 */
	public final Vector<Signal> getSignals()
	{
		return signals;
	}
	
	/**
	 * Returns the matrices saved in the bundle.
	 * 
	 * @return Vector containing all matrices
	 */
	public final Vector<Matrix> getMatrices() {
		return this.matrices;
	}

	/**
	 * Adds a new signal to the data bundle.
	 * 
	 * @param signal The signal to be added to the data bundle
	 */
	public final void addSignal( Signal signal )
	{
		// The signal is stored by reference, not copied.
		this.signals.add(signal);
	}

	/**
	 * Adds a new spectrum to the data bundle.
	 * 
	 * @param spectrum The spectrum to be added to the data bundle
	 */
	public final void addSpectrum( FrequencySpectrum spectrum )
	{
		this.spectra.add(spectrum);
	}

	/**
	 * Adds a new Matrix to the data bundle.
	 * 
	 * @param matrix The matrix to be added to the data bundle
	 */
	public final void addMatrix( Matrix matrix )
	{
		this.matrices.add(matrix);
	}

	/**
	 * Create a copy of this DataBundle and return the copy.
	 */
	public final DataBundle copy()
	{
		DataBundle dataBundleCopy = new DataBundle(this);
		return dataBundleCopy;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
} // end
