/*
 * Collects x/y sample pairs and keeps the ones whose x lies in the baseline range. Once at least
 * twice windowSize such points exist, it starts a PeakSearchThread on this object. Peak detection
 * scores each point with one of four windowed difference functions chosen by peakMethod. It keeps
 * points whose score is positive and exceeds the score mean by heightFactor standard deviations,
 * then thins peaks that lie within minDistance of each other in x. fitBaseline fits a line through
 * points outside every peak window, and computeArea integrates around a peak with the trapezoid
 * rule.
 */
package de.dalrero.javagui.analysis;

import de.dalrero.mathdsp.mathdsp.MathFunctions;

import java.util.ArrayList;

public final class PeakAnalyzer {

	/**
	 * Each addValues call resets calculating to false; no method shown here sets either flag to
	 * true.
	 */
	boolean           calculating                           = false;
	boolean           finished                              = false;
	/**
	 * Number of neighbours taken on each side of a point; hasEnoughData requires at least 2 *
	 * windowSize points in range.
	 */
	int               windowSize;
	double            minDistance;
	double            heightFactor;

	/**
	 * Both bounds are inclusive, as applied by filterByBaselineRange.
	 */
	private double            baselineStart;
	private double            baselineEnd;

	/**
	 * Scoring function used by findPeaks: 1 max difference, 2 mean difference, 3 centred
	 * difference, 4 entropy difference. Any other value leaves every score at 0, so no point
	 * passes the positive-score test.
	 */
	int               peakMethod;

	double[]          baseline;

	ArrayList<double[]>   peaks;
	/**
	 * Both lists are rebuilt from scratch by filterByBaselineRange. getNeighborValue indexes into
	 * these lists, not into xValues/yValues.
	 */
	ArrayList<Double> yInRange;
	ArrayList<Double> xInRange;

	ArrayList<Double> peakFunctionValues;

	/**
	 * Every point ever added, in insertion order; nothing here clears them, so repeated addValues
	 * calls accumulate.
	 */
	private ArrayList<Double>   xValues;
	private ArrayList<Double>   yValues;

	public PeakAnalyzer( int peakMethod, int windowSize, double minDistance, double heightFactor, double baselineStart, double baselineEnd ) {

		this.windowSize   = windowSize;
		this.minDistance  = minDistance;
		this.heightFactor = heightFactor;
		this.peakMethod   = peakMethod;

		this.baselineStart = baselineStart;
		this.baselineEnd   = baselineEnd; 

		yValues = new ArrayList<Double>();
		xValues = new ArrayList<Double>();

	}

	/**
	 * Element 0 of each array is x and element 1 is y; further elements are ignored. An array
	 * shorter than 2 returns false, but the pairs before it stay added. It returns true whether or
	 * not a search was started.
	 */
	public final boolean addValues( ArrayList<double[]> values ) { 

		calculating = false;
		
		
		for( int i = 0; i < values.size(); i++ ) {

			if(  values.get(i).length < 2 ) {
				System.err.println("Peakanalyzer try add x and y values was not possible ... Array with double[] without x and y values ");
				return false;
			}
			xValues.add( values.get(i)[0] );
			yValues.add( values.get(i)[1] );
		}
		
		// hasEnoughData re-filters all accumulated points, so the in-range lists are current
		// before the thread starts.
		if( hasEnoughData() ) {
			// peak search runs in a background thread
			new PeakSearchThread( this, "CalculatePeaks_Mince" ).start();

		} else {
			return true;
		}

		return true;
	}

	
	public final ArrayList<Double> getPeakFunctionValues() { return peakFunctionValues; }
	
	/**
	 * This has a side effect: it rebuilds xInRange and yInRange. windowSize << 1 is 2 *
	 * windowSize, so windowSize 5 needs 10 points in range.
	 */
	public final boolean hasEnoughData(){
        filterByBaselineRange();
        if( xInRange.size() < ( windowSize << 1) ) return false;
        else return true;
        
	}
	
	


	public final ArrayList<double[]> getPeaks() {
		return peaks; 
	}

	public final boolean isCalculating() {
		return calculating;
	}

	public final boolean isFinished() {
		return finished;
	}

	/**
	 * Each side's value is the largest rise of y[i] over its windowSize neighbours on that side,
	 * and the score averages the two sides. Points without a full window on both sides get -1.
	 * Example with windowSize 1 and y = 1,4,2: i=1 gives ((4-1)+(4-2))/2 = 2.5.
	 */
	private static double[] computeMaxDifference( int windowSize, ArrayList<Double> yvalues ) {
		double output[] =new double[yvalues.size()];
		double currentfirstmax, currentsecondmax;
		for (int i=0;i<yvalues.size();i++) {
			if (i-windowSize>=0 && i+windowSize <yvalues.size() ) {			
				currentfirstmax = Double.MIN_VALUE;
				currentsecondmax = Double.MIN_VALUE;
				for (int q=0;q<windowSize;q++) {
					currentfirstmax = Math.max( currentfirstmax, yvalues.get(i) - yvalues.get( i-(q+1) ) );
					currentsecondmax = Math.max( currentsecondmax, yvalues.get(i) - yvalues.get( i+(q+1) ) );
				}
				output[i]=(currentfirstmax+currentsecondmax)/2.0;
			}
			else{
				output[i]=-1;
			}		
		}
		return output;
	}

	/**
	 * The score averages the mean rise of y[i] over its left window and over its right window;
	 * edge points get -1. With windowSize 1, y = 1,4,2 also gives 2.5 at i=1.
	 */
	private static double[] computeMeanDifference( int windowSize, ArrayList<Double> yvalues ) {
		double output[] =new double[yvalues.size()];
		double firstsum,secondsum;
		for ( int i=0; i<yvalues.size(); i++ ) {
			if ( i - windowSize >= 0 && i + windowSize < yvalues.size() ) {			
				firstsum=0;
				secondsum=0;
				for (int q=1;q<=windowSize;q++) {
					firstsum+=(yvalues.get(i)-yvalues.get(i-q));
					secondsum+=(yvalues.get(i)-yvalues.get(i+q));
				}
				firstsum/=(double)windowSize;
				secondsum/=(double)windowSize;
				output[i] = (firstsum+secondsum)/2.0;
			}
			else {
				output[i]=-1;
			}		
		}
		return output;
	}

	/**
	 * The score is y[i] minus the mean of each side window, averaged over both sides. Points near
	 * an edge use truncated windows instead of -1. Indices 0 and size-1 are never visited and stay
	 * 0.
	 */
	private static double[] computeCenteredDifference( int windowSize, ArrayList<Double> yvalues ) {
		double output[] = new double[yvalues.size()];
		double firstsum, secondsum;
		for ( int i=1; i<yvalues.size()-1; i++ ) {
			if ( i-windowSize >= 0 && i+windowSize < yvalues.size() ) {
				firstsum=0;
				secondsum=0;
				for (int q=1;q<=windowSize;q++) {
					firstsum+=yvalues.get(i-q);
					secondsum+=yvalues.get(i+q);
				}

				firstsum/=(double)windowSize;
				secondsum/=(double)windowSize;
				output[i] = ((yvalues.get(i) - firstsum)+(yvalues.get(i)-secondsum))/2.0;

			}
			else if (i-windowSize < 0) {
				firstsum=0;
				secondsum=0;
				int q,treshold=0;
				for (q=1;q<=windowSize;q++) {
					if ( i-q>=0 )	 
					{
						firstsum+=yvalues.get(i-q);
						secondsum+=yvalues.get(i+q);
					}
					else {
						treshold++;
						secondsum+=yvalues.get(i+q);
					}
				}

				firstsum/=(double)(windowSize-treshold);
				secondsum/=(double)(windowSize);
				output[i] = ((yvalues.get(i) - firstsum)+(yvalues.get(i)-secondsum))/2.0;
			}
			else if (i+windowSize >= yvalues.size()) {
				firstsum=0;
				secondsum=0;
				int q,treshold=0;
				for (q=1;q<=windowSize;q++) {
					if (i+q<yvalues.size())	 
					{
						firstsum+=yvalues.get(i-q);
						secondsum+=yvalues.get(i+q);
					}
					else {
						firstsum+=yvalues.get(i-q);
						treshold++;
					}
				}

				firstsum/=(double)(windowSize);
				secondsum/=(double)(windowSize-treshold);
				output[i] = ((yvalues.get(i) - firstsum)+(yvalues.get(i)-secondsum))/2.0;
			}
		}
		return output;		        	
	}

	/**
	 * The score is the entropy of a kernel density over 2*windowSize values minus that over
	 * 2*windowSize+1 values. w is the offset of the sample whose distance scales each kernel.
	 * Capping w at 2*windowSize-1 keeps x[l+w] inside both arrays. The test i-windowSize > 0 is
	 * strict, so index windowSize also gets -1.
	 */
	private static double[] computeEntropyDifference( int windowSize, int w, ArrayList<Double> yvalues ) {
		double output[] = new double[yvalues.size()];
		double sigma=0;
		w = Math.min( w, 2*windowSize-1 );

		//firstentropy contains the entropy of window#1 (including current point) & secondentropy the one of window#2
		for (int i=0;i<yvalues.size();i++)
		{
			if ( i-windowSize > 0 && i+windowSize < yvalues.size()) {			
				double firstentropy = 0.0, secondentropy = 0.0;
				double p[] = new double[2*windowSize];
				double x[] = new double[2*windowSize];

				// x[0..windowSize-1] holds y[i-windowSize+1..i] and x[windowSize..] holds
				// y[i+1..i+windowSize].
				for( int k = 0; k < windowSize; k++ ) {
					x[k] = ( yvalues.get(i-(windowSize-k-1)) );
					x[k+windowSize] = ( yvalues.get(i+(k+1)) );
				}
				//compute kernel density p(x)
				for (int l=0;l<2*windowSize-w;l++)
				{
					p[l]=0.0;
					for (int k=0;k<2*windowSize;k++) {									
						p[l]+=(1.0/Math.sqrt(2.0*Math.PI)*Math.pow(Math.E,sigma*Math.pow(( ((x[l]-x[k])/Math.abs(x[l]-x[l+w])) ),2)));
					}						
					p[l]*=(1.0/(2.0*windowSize*Math.abs(x[l]-x[l+w])));
				}
				//compute entropy
				for(int l=0;l<2*windowSize-w;l++)
				{
					firstentropy+=(-p[l]*Math.log(p[l]));
				}

				p = new double[2*windowSize+1];
				x = new double[2*windowSize+1];

				// This array holds y[i-windowSize+2..i+1], then y[i] at position windowSize, then
				// y[i+1..i+windowSize].
				for(int k=0; k<windowSize; k++) {
					x[k] = ( yvalues.get(i-(windowSize-k-2)) );
					x[k+windowSize+1] = ( yvalues.get(i+(k+1)) );
				}
				x[windowSize] = ( yvalues.get(i) );

				//compute kernel density p(x)
				for (int l=0;l<(2*windowSize+1)-w;l++)
				{
					p[l]=0.0;
					for (int k=0;k<2*windowSize+1;k++)
					{									
						p[l]+=(1.0/Math.sqrt(2.0*Math.PI)*Math.pow(Math.E,sigma*Math.pow(( ((x[l]-x[k])/Math.abs(x[l]-x[l+w])) ),2)));
					}						
					p[l]*=(1.0/(2*windowSize*Math.abs(x[l]-x[l+w])));
				}
				//compute entropy
				for(int l=0;l<(2*windowSize+1)-w;l++)
				{
					secondentropy+=(-p[l]*Math.log(p[l]));
				}
				output[i]=(firstentropy-secondentropy);					
			}
			else {
				output[i]=-1;
			}	
		}    		    		
		return output;
	}

	/**
	 * Scores every point, keeps those passing the height test, then merges close neighbours. Each
	 * peak is {x, y, index, y}, with the index stored as a double.
	 */
	final ArrayList<double[]> findPeaks( int peakmethod, int windowSize, double heightFactor, double mindistance,ArrayList<Double> xvalues, ArrayList<Double> yvalues) {
		ArrayList<double[]> peaks = new ArrayList();
		double sum, pair[], standarddeviation, mean;
		double peakfunctionvalue[] = new double[yvalues.size()];
		switch( peakmethod ) {
		case 1: peakfunctionvalue = computeMaxDifference( windowSize, yvalues ); break;
		case 2: peakfunctionvalue = computeMeanDifference( windowSize, yvalues ); break;
		case 3: peakfunctionvalue = computeCenteredDifference( windowSize, yvalues ); break;
		// The 100 passed here is capped inside computeEntropyDifference to 2*windowSize-1.
		case 4: peakfunctionvalue = computeEntropyDifference( windowSize, 100, yvalues );
		}

		sum = 0.0;
		for( int i= 0; i < yvalues.size(); i++ ) {
			sum += peakfunctionvalue[i];	        
		}
		// Mean and spread are taken over the scores, so heightFactor is measured in units of the
		// score spread. An empty list makes both divisions produce NaN.
		mean = sum / yvalues.size();
		sum = 0.0;
		for( int i= 0; i < yvalues.size(); i++ ) {
			sum += Math.pow( peakfunctionvalue[i] - mean, 2 );	        
		}        	
		standarddeviation = Math.sqrt( sum / yvalues.size() ); 
		for( int i= 0; i < yvalues.size(); i++ ) {
			// The positive-score test excludes every edge point scored -1.
			if( ( peakfunctionvalue[i] > 0 ) && ( ( peakfunctionvalue[i] - mean ) > ( heightFactor * standarddeviation ) ) ) {
				pair = new double[4];
				pair[0] = xvalues.get(i);
				pair[1] = yvalues.get(i);
				pair[2] = i;
				pair[3] = yvalues.get(i);
				peaks.add( pair );
			}
		}
		// of two peaks closer than mindistance keep the higher one
		int n=1;  
		// Adjacent peaks are compared in ascending index order. After a removal, n is decremented
		// and then incremented back, so the survivor is compared with the next peak. On equal y
		// the earlier peak stays. Example with x = 1.0, 1.5, 3.0 and mindistance 1: the higher of
		// the first two survives and is then compared with 3.0.
		while ( n<peaks.size() )
		{
			if ( Math.abs( peaks.get(n-1)[0]- peaks.get(n)[0] ) <= mindistance )
			{
				if ( peaks.get(n)[1] > peaks.get(n-1)[1] ) {
					peaks.remove ( peaks.get(n-1) );      
					--n;
				}
				else { 
					peaks.remove ( peaks.get(n) );
					--n;
				}
			}      
			++n; 
		}       		    
		return peaks;
	}

	/**
	 * This is a trapezoid sum over up to windowSize segments on each side of pointindex, and the
	 * whole sum is halved once. An offset is skipped when either side would run past the list
	 * ends. Example with windowSize 1, x = 0,1,2, y = 0,2,0 and pointindex 1: (2*1 + 2*1)/2 = 2.
	 */
	static double computeArea( int windowSize, int pointindex, ArrayList<Double>  xvalues, ArrayList<Double>  yvalues ) {
		double numintegral = 0.0;
		for( int i = 0; i < windowSize; i++ ) {
			if( ( pointindex-i > 0 ) && ( pointindex+i < yvalues.size()-1 ) ) {
				numintegral += ( yvalues.get(pointindex-i)+yvalues.get(pointindex-i-1) ) * ( xvalues.get(pointindex-i)-xvalues.get(pointindex-i-1) );
				numintegral += ( yvalues.get(pointindex+i)+yvalues.get(pointindex+i+1) ) * ( xvalues.get(pointindex+i+1)-xvalues.get(pointindex+i) );
			}
		}
		numintegral = numintegral / 2.0; 		
		return numintegral;
	}

	/**
	 * Background points have a full window and lie strictly outside (x[p-windowSize],
	 * x[p+windowSize]) of every peak p that has a full window. It returns linearFit's first two
	 * results in swapped order. It returns {0, 0} when there is no background point or the fit is
	 * null.
	 */
	static double[] fitBaseline( int windowSize, ArrayList<double[]> peaklist, ArrayList<Double> xvalues, ArrayList<Double> yvalues ) {		
		ArrayList<double[]> background = new ArrayList();
		Boolean ispartofpeak = false, b=false;
		double[] parameters;
		double[] xbackground;
		double[] ybackground;
		for( int i = 0; i < yvalues.size(); i++ ) {
			if( ( i-windowSize >= 0 ) && (i+windowSize < yvalues.size() ) ) {
				ispartofpeak = false;
				for( int j = 0; j < peaklist.size(); j++ ) {					
					if( ( (int)peaklist.get(j)[2] - windowSize >= 0 ) && ((int)peaklist.get(j)[2] + windowSize < yvalues.size() ) ) {
						if( ( xvalues.get(i) > xvalues.get( ( (int)peaklist.get(j)[2] )-windowSize ) )
								&& ( xvalues.get(i) < xvalues.get( ( (int)peaklist.get(j)[2] )+windowSize ) )
								)	{									    							        			
									ispartofpeak = true;
									// Setting j to the list size ends the peak loop after the
									// first matching window.
									j = peaklist.size();
								}	
					}
				}	
				if( !ispartofpeak )	{
					parameters = new double[3];
					parameters[0] = xvalues.get(i);
					parameters[1] = yvalues.get(i);
					parameters[2] = i;
					background.add( parameters );
				}	
			}
		}
		xbackground = new double[background.size()];
		ybackground = new double[background.size()];
		for( int i = 0; i < background.size(); i++ ) {
			xbackground[i] = background.get(i)[0];
			ybackground[i] = background.get(i)[1];
		}
		if ( background.size() > 0 ) {
			parameters=MathFunctions.linearFit( xbackground, ybackground );
			if( parameters != null ) {
				return new double[] { parameters[1], parameters[0] };
			} else {
				System.err.println( "check why no baseline parameters are available!" );
			}
		}
		return new double[] { 0.0, 0.0 };
	}

	final void filterByBaselineRange() {
		yInRange = new ArrayList<Double>();
		xInRange = new ArrayList<Double>();

		for( int index = 0; index < xValues.size(); index++ ) {
			if( ( xValues.get( index ) >= baselineStart ) && ( xValues.get( index ) <= baselineEnd ) ) {

				yInRange.add( yValues.get( index ) );
				xInRange.add( xValues.get( index ) );
			}                
		}
	}

	/**
	 * Returns an x value, not a y value, at indexPeak ± neighborhoodSize, clamped to the first or
	 * last in-range point, or -1 when nothing is in range. Example with 10 points, indexPeak 8,
	 * right side and size 5: index 13 is clamped to 9.
	 */
	public final double getNeighborValue( int neighborhoodSize, int indexPeak, boolean leftSide ) {

		int index;

		if( leftSide ) index = indexPeak - neighborhoodSize;
		else index = indexPeak + neighborhoodSize;

		if( xInRange.size() == 0 ) return -1;
		else if( index < 0 ) return xInRange.get( 0 );
		else if( index < xInRange.size() ) return xInRange.get( index );
		else if( index >= xInRange.size() ) return xInRange.get( xInRange.size()-1 );

		return -1;
	}

	/**
	 * This returns the live list, so changes made by a caller affect later filtering.
	 */
	public final ArrayList<Double> getXValues() {
		return xValues;
	}

	public final ArrayList<Double> getYValues() {
		return yValues;
	}

	public final double[] getBaseline() { return baseline; }
}
