package de.dalrero.mathdsp.mathdsp.datatypes;

/**
 * The Histogram class is a simple class for creating and storing histograms
 * of input or output signals.
 * 
 * The samples given to a constructor are automatically put into the
 * histogram bins. It is also possible to rebin the histogram by a change
 * of the limits and/or the number of bins.
 * 
 * Important variables:
 * limits [double, double] = lower and upper limits of the histogram
 * binCount [int] = number of bins
 * binWidth = width of the bins
 * 
 */
public final class Histogram implements Cloneable {
	
	//--- variables ---//
	/**
	 * the lower limit
	 */
	private double lowerLimit;
	
	/**
	 * the upper limit
	 */
	private double upperLimit;

	/**
	 * the number of bins
	 */
	private int binCount;
	
	/**
	 * binning is performed linear with the binWidth
	 */
	private double binWidth;
	
	/**
	 * the edge values for the bins
	 */
	private double[] binEdges;
	
	/**
	 * The samples are considered in the calculation of the histogram
	 */
	private double[] samples = new double[0];

	/**
	 * counts for the bins
	 */
	private int[] counts = null;
	
	/**
	 * The desired number of samples for the histogram to consider.
	 * If set to <= 0, every sample is considered.
	 */
	private int maxSamples = 0;
	
	/**
	 * The number of samples above the upper limit.
	 */
	private int overflowCount = 0;
	
	/**
	 * The number of samples below the lower limit.
	 */
	private int underflowCount = 0;
	
	
	//--- constructor ---//
	
	/**
	 * Constructor creating a Histogram object.
	 * If this constructor is used, values need to be added manually
	 * {@link #addSamples(double[])}.
	 *  
	 * @param binCount The number of histogram bins
	 * @param xLowerLimit The lower limit of the first bin
	 * @param xUpperLimit The upper limit of the last bin
	 */
	private Histogram(int binCount, double xLowerLimit, double xUpperLimit) {
		// The fields keep the limits as given; the swap below only affects the local edge and
		// width computation, so a reversed pair is stored reversed until setLimits is called.
		this.binCount = binCount;
		this.lowerLimit = xLowerLimit;
		this.upperLimit = xUpperLimit;
		if (xLowerLimit>xUpperLimit) {
			double dummy = xUpperLimit;
			xUpperLimit = xLowerLimit;
			xLowerLimit = dummy;
		}		
		// Edges are the lower edges of the bins, spaced by (upper-lower)/binCount; with 4 bins over
		// 0..8 the edges are 0,2,4,6 and the last bin ends at the upper limit.
		binEdges = new double[binCount];
		for (int i=0; i<binCount; i++)
		  binEdges[i] = xLowerLimit+i*(xUpperLimit-xLowerLimit)/binCount;

		counts = new int[binCount];
		for (int i=0; i<binCount; i++)
		  counts[i] = 0;
		binWidth = (xUpperLimit-xLowerLimit)/binCount;
	}
	
	/**
	 * Constructor creating a Histogram object.
	 * 
	 * @param binCount The number of histogram bins
	 * @param xLowerLimit The lower limit of the first bin
	 * @param xUpperLimit The upper limit of the last bin
	 * @param data Input values to use for the histogram calculation
	 */
	public Histogram(int binCount, double xLowerLimit, double xUpperLimit, double[] data) {
		this.binCount = binCount;
		if (xLowerLimit>xUpperLimit) {
			double dummy = xUpperLimit;
			xUpperLimit = xLowerLimit;
			xLowerLimit = dummy;
		}		
		this.lowerLimit = xLowerLimit;
		this.upperLimit = xUpperLimit;

		counts = new int[binCount];
		for (int i=0; i<binCount; i++)
		  counts[i] = 0;
		binEdges = new double[binCount];
		binWidth = (xUpperLimit-xLowerLimit)/binCount;
		for (int i=0; i<binCount; i++)
		  binEdges[i] = xLowerLimit+i*binWidth;
		  binWidth = (xUpperLimit-xLowerLimit)/binCount;
		addSamples(data);
	}
	
	/**
	 * Constructor creating a Histogram object.
	 * 
	 * @param binCount The number of histogram bins
	 * @param xLowerLimit The lower limit of the first bin
	 * @param xUpperLimit The upper limit of the last bin
	 * @param data Signal with the values to use for the histogram calculation
	 */
	public Histogram(int binCount, double xLowerLimit, double xUpperLimit, Signal data) {
		this.binCount = binCount;
		if (xLowerLimit>xUpperLimit) {
			double dummy = xUpperLimit;
			xUpperLimit = xLowerLimit;
			xLowerLimit = dummy;
		}		
		this.lowerLimit = xLowerLimit;
		this.upperLimit = xUpperLimit;

		counts = new int[binCount];
		for (int i=0; i<binCount; i++)
		  counts[i] = 0;
		binEdges = new double[binCount];
		for (int i=0; i<binCount; i++)
		  binEdges[i] = xLowerLimit+i*(xUpperLimit-xLowerLimit)/binCount;
		binWidth = (xUpperLimit-xLowerLimit)/binCount;
		addSamples(data.getY());
	}
	
	
	//--- functional methods ---//
	
	/**
	 * Appends the given values to the stored samples and adds them to the
	 * bin counts and the over-/underflow counters.
	 */
	private void addSamples( double[] data ) {
		// When the cap is exceeded only the newest maxSamples values are kept, oldest first, and
		// the method returns before counting, so the new data never reaches the bins or the
		// over/underflow counters.
		if (maxSamples>0) {
			// Prevent the array from having more samples than maxSamples
			if (samples.length+data.length>maxSamples) {
				double[] newSamples = new double[maxSamples];
				// Slots from maxSamples-data.length upward take the tail of data; lower slots take
				// the tail of the old samples, shifted so both parts end contiguously.
				for (int i=maxSamples-1; i>=0; i--) {
					if (i>=maxSamples-data.length)
						newSamples[i] = data[data.length-(maxSamples-i)];
					else
						newSamples[i] = samples[i+samples.length+data.length-maxSamples];
				}
				samples = newSamples;
				return;
			}
		}
		// With no stored samples the caller's array is kept by reference rather than copied, so
		// later changes to it show up in getSamples.
		if (samples.length>0) {
			double[] newSamples = new double[samples.length+data.length];
			for (int i=0; i<newSamples.length; i++) {
				if (i<samples.length)
					newSamples[i] = samples[i];
				else
					newSamples[i] = data[i-samples.length];
			}
			samples = newSamples;
		} else
			samples = data;
		
		// Collect everything that is beyond the histogram limits in the over-/underflow counters
		for (int i=0; i<data.length; i++) {
			// Samples exactly at a limit are binned, not counted as under- or overflow.
			if (data[i]<lowerLimit)
				underflowCount++;
			else if (data[i]>upperLimit)
				overflowCount++;
			else {
				// Bin index is the truncated offset divided by binWidth; with lower 0 and width 2,
				// a sample of 5 gives index 2. A sample exactly at the upper limit goes to the last
				// bin.
				int pos = Math.min((int)((data[i]-lowerLimit)/binWidth), binCount-1);
				if (( pos >= 0 ) && ( pos < binCount ))
			    	counts[pos]++;
				}
		}
	}

	
	//--- access methods ---//

	/**
	 * returns the histogram sample count vs bin
	 */
	public final int[] getCounts() 
	{
		return counts;
	}
	
	/**
	 * @return the current lower limit for the Histogram
	 */
	public final double getLowerLimit() {
		return lowerLimit;
	}
	
	/**
	 * @return the current upper limit for the Histogram
	 */
	public final double getUpperLimit() {
		return upperLimit;
	}
	/**
	 * Sets new limits for the histogram bins and reprocesses all samples.
	 * 
	 * @param lowerLimit New lower limit
	 * @param upperLimit New upper limit
	 */
	public final void setLimits(double lowerLimit, double upperLimit) {
		this.upperLimit = upperLimit;
		this.lowerLimit = lowerLimit;
		if (this.lowerLimit>this.upperLimit) {
			double dummy = this.upperLimit;
			this.upperLimit = this.lowerLimit;
			this.lowerLimit = dummy;
		}
		rebin();
	}
	
	
	/**
	 * Recreate the bins according to the number of bins in binCount and the upper and
	 * lower limit and reassign all the samples according to this new binning.
	 */
	private void rebin() {
		// Counters and width are reset here because addSamples only increments; binEdges are not
		// recomputed by this method.
		counts = new int[binCount];
		overflowCount=0;
		underflowCount=0;
		binWidth = (upperLimit-lowerLimit)/binCount;
		
		// Copy sample array
	    double[] dummySamples = samples.clone();
	    // Reset sample array
	    samples = new double[0];
	    // Regenerate histogram.
	    addSamples(dummySamples);
	}

	/**
	 * returns the histogram bin edges
	 */
	public final double[] getBinEdges() 
	{
		return binEdges;
	}
	
	/**
	 * returns normalized values of histogram counts devided by total sample count
	 * I.e. the probabilities that a sample is in a certain bin.
	 */
	public final double[] getNormalizedCounts() 
	{
		double[] binVal = new double[binCount]; 
		for (int i=0; i<binCount; i++) {
			// Divides by all stored samples, including under- and overflow, so the values sum to
			// less than one when samples fall outside the limits; with no samples the result is
			// NaN.
			binVal[i] = (double)counts[i]/(double)samples.length;
		}
		
		return binVal;
	}

	/**
	 * returns the densities at the bins
	 * I.e. the probabilities that a sample can be found in a bin divided by the bin width.
	 */
	public final double[] getDensities() 
	{
		double[] binVal = new double[binCount]; 
		for (int i=0; i<binCount; i++) {
			// Same denominator as the normalized counts, further divided by binWidth.
			binVal[i] = (double)counts[i]/((double)samples.length*binWidth);
		}
		
		return binVal;
	}
	
	/**
	 * The array of samples which where used to calculate the Histogram.
	 * 
	 * @return the samples of the histogram
	 */
	public final double[] getSamples()
	{
		return samples;
	}
	
	/**
	 * Sets the number of histogram bins to use in this histogram
	 * and rebins the histogram and all given samples.
	 * 
	 * @param binCount The desired number of histogram bins.
	 */
	public final void setBinCount( int binCount ) {
		this.binCount = binCount;
		this.binEdges = new double[binCount];
		for (int i=0; i<binCount; i++)
		  binEdges[i] = this.lowerLimit+i*(this.upperLimit-this.lowerLimit)/binCount;
		counts = new int[binCount];
		for (int i=0; i<binCount; i++) {
		  counts[i] = 0;
		}
		binWidth = (upperLimit-lowerLimit)/binCount;
		rebin();
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException{
		//Deep copy
		Histogram hist;
		// Builds the edges afresh, then overwrites every derived field from this instance so the
		// copy shares no arrays with it.
		hist = new Histogram(binCount, lowerLimit, upperLimit);
		hist.counts = this.counts.clone();
		hist.binWidth = this.binWidth;
		hist.samples = this.samples.clone();
		hist.overflowCount = this.overflowCount;
		hist.underflowCount = this.underflowCount;
		hist.binEdges = this.binEdges.clone();
		hist.maxSamples = this.maxSamples;
		return hist;
	}
	
} // end
