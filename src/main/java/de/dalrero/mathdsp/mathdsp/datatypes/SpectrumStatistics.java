/*
 * Summarises an array of repeated frequency spectra per frequency: mean magnitude, unwrapped mean
 * phase, two spread figures each for magnitude and phase from FrequencySpectrum helpers, and a
 * local smoothness percentage. The public constructors compute these from the array and can also
 * attach hardware settings read from a measurement setup, and save writes everything into one
 * labelled 14-column matrix file. Static helpers turn several such results into surface plots over
 * frequency and impedance magnitude. They either take the cell-wise minimum of matrices whose row
 * 0 and column 0 hold the axes, or interpolate scattered (log f, log |Z|) points onto a given
 * grid. Getters return the internal arrays themselves, so writing into a returned array changes
 * this object.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.plotter.ColorMap;

/**
 *	Description:
 *		Class for the representation of averaged FrequencySpectrum[].
 *
 */

public final class SpectrumStatistics {

	private double[]	frequency	= null;		
	private double[]	absMean		= null;
	private double[]	absSD		= null;
	private double[]  	absMaxDev	= null;
	private double[]	phaseMean	= null;
	private double[]	phaseSD		= null;
	private double[]	phaseMaxDev	= null;
	private double[]	absSmoothness= null;
	/**
	 * Number of spectra that were averaged; each public constructor sets it to specs.length, so
	 * Integer.MIN_VALUE remains only after the private constructor.
	 */
	private int   		sampleCount	= Integer.MIN_VALUE;
	/**
	 * Either one count per setup row or a single-element array, depending on the constructor; null
	 * after the plain array constructor.
	 */
	private int[]  		sampleCounts = null;
	private double[]	adcValues	= null;
	private double[]    vga         = null;
	private int[]   ina     = null;
	private int[]     freqRepeat  = null;
	private String		zRefName	= "";
	private String		muxSetting	= "";
	private double		diverseA	= Double.NaN;
	private double		diverseB	= Double.NaN;
	private double      zLoad       = Double.NaN;
	
	/**
	 * Writes one row per frequency; columns 0 to 7 need their arrays to be non-null and as long as
	 * frequency, while columns 8 to 12 are filled only when their arrays exist.
	 */
	public final void save(String filename){
		Matrix m = new Matrix(this.frequency.length,14);
		m.setLabels(new String[]{"f","absMean","absSD","absMaxDev","phaseMean","phaseSD","phaseMaxDev","absSmoothness","samples","fadc","vga","ina","freqRepeat","diverses"});
		m.setColumn(0, frequency);
		m.setColumn(1, absMean);
		m.setColumn(2, absSD);
		m.setColumn(3, absMaxDev);
		m.setColumn(4, phaseMean);
		m.setColumn(5, phaseSD);
		m.setColumn(6, phaseMaxDev);
		m.setColumn(7, absSmoothness);
		if(sampleCounts!=null){
		   m.setColumn(8, MathUtil.toDoubles(sampleCounts));
        }
		if(adcValues!=null){
		   m.setColumn(9, adcValues);
		}
				 if(vga!=null){
	   m.setColumn(10, vga);
		}
        	        if(ina!=null){
	   m.setColumn(11, MathUtil.toDoubles(ina));
		}
				if(freqRepeat!=null){
	   m.setColumn(12, MathUtil.toDoubles(freqRepeat));
		}
		// Column 13 is a slot for scalar values rather than per-frequency data: sampleCount goes
		// in row 0, diverseB in row 3 and zLoad in row 4, and NaN scalars are left unwritten.
		m.set(0,13, sampleCount);

		if(!Double.isNaN(diverseA)){
			m.set(2,13,diverseA);
		}
		if(!Double.isNaN(diverseB)){
			m.set(3,13,diverseB);
		}
		if(!Double.isNaN(zLoad)){
		    m.set(4,13,zLoad);
		}

		// The matrix comment always has two tab-terminated fields, with "unknown" standing in for
		// an empty reference name or mux setting.
		String com ="";
		if(this.zRefName.length()!=0) com+=this.zRefName+"\t";
		else com+="unknown\t";
		
		if(this.muxSetting.length()!=0){
			com+=this.muxSetting+"\t";
		} else com+="unknown\t";

		m.setComment(com);
		

		m.save(filename, true, false, true);			
	}
	
	private SpectrumStatistics() {
		
	}
	
	
	/**
	 * specs must hold at least one spectrum, because the frequency axis is taken from specs[0];
	 * the SD and MaxDev fields are the magnitudes and phases of the computeMeanSpectrum and
	 * computeMeanSpectrumAlt results.
	 */
	public SpectrumStatistics(FrequencySpectrum[] specs){
		this.frequency = specs[0].getFrequencies();
		this.absMean   = FrequencySpectrum.average(specs).getAbsoluteValues();
		this.phaseMean = Statistics.unwrap(FrequencySpectrum.average(specs).getPhases());
		this.absSD     = FrequencySpectrum.computeMeanSpectrum(specs).getAbsoluteValues();
		this.phaseSD   = FrequencySpectrum.computeMeanSpectrum(specs).getPhases();
		this.absMaxDev = FrequencySpectrum.computeMeanSpectrumAlt(specs).getAbsoluteValues();
		this.phaseMaxDev = FrequencySpectrum.computeMeanSpectrumAlt(specs).getPhases();
		this.absSmoothness = computeSmoothness(FrequencySpectrum.average(specs));
		this.sampleCount = specs.length;
	}
	
	
	/**
	 * Only the averaged fields, a single adc value, samplecount and amp come from the arguments.
	 * sampleCount holds specs.length, diverseB holds amp and sampleCounts holds samplecount.
	 */
	public SpectrumStatistics(FrequencySpectrum[] specs, double adc, int samplecount,double amp){
	    this.frequency = specs[0].getFrequencies();
        this.absMean   = FrequencySpectrum.average(specs).getAbsoluteValues();
        this.phaseMean = Statistics.unwrap(FrequencySpectrum.average(specs).getPhases());
        this.absSD     = FrequencySpectrum.computeMeanSpectrum(specs).getAbsoluteValues();
        this.phaseSD   = FrequencySpectrum.computeMeanSpectrum(specs).getPhases();
        this.absMaxDev = FrequencySpectrum.computeMeanSpectrumAlt(specs).getAbsoluteValues();
        this.phaseMaxDev = FrequencySpectrum.computeMeanSpectrumAlt(specs).getPhases();
        this.absSmoothness = computeSmoothness(FrequencySpectrum.average(specs));
        this.sampleCount=specs.length;
        this.diverseB=amp;
        // Single-element arrays mean save fills only row 0 of columns 8 and 9.
        this.adcValues = new double[] {adc};
        this.sampleCounts = new int[] {samplecount};
	}

	
	/**
	 * Runs the array constructor first, so every statistic exists before the setup fields are
	 * attached.
	 */
	public SpectrumStatistics(FrequencySpectrum[] specs, MeasurementSetup2 setup){
		this(specs);
		this.zRefName  = setup.getZRefName();
		this.muxSetting= setup.getMuxSettings().lastElement();
		this.diverseA  = Double.NaN;
		this.diverseB  = setup.getAmplitudes()[0];
		this.zLoad     = setup.getZLoad();
		
		this.sampleCounts = new int[setup.getRowCount()];
		this.adcValues    = new double[setup.getRowCount()];
		this.ina   = new int[setup.getRowCount()];
		this.vga          = new double[setup.getRowCount()];
		this.freqRepeat   = new int[setup.getRowCount()];
		
		// Setup row columns map as follows: 1 to the ADC value, 2 to the sample count, 3 to ina, 4
		// to vga and 5 to the frequency repeat; column 0 is not read. Integer fields are truncated
		// by the cast.
		for (int i = 0; i < setup.getRowCount(); i++) {
			double[] row    = setup.getRow(i);
			this.adcValues[i]   = row[1];
			this.sampleCounts[i]= (int)row[2];
			this.ina[i] = (int)row[3];
			this.vga[i]        = row[4];
			this.freqRepeat[i] = (int)row[5];
		}
		
	}
	
	public final double[] getFrequency(){
		return this.frequency;
	}
	
	public final double[] getAbsMean(){
		return this.absMean;
	}

	public final double[] getAbsSD(){
		return this.absSD;
	}
	
	public final double getMeanAbsSD(){
		return Statistics.mean(this.absSD);
	}
	
	/**
	 * Gives absSD divided by absMean, in percent, for each frequency; for example absSD 0.5 with
	 * absMean 50 gives 1.0.
	 */
	public final double[] getRelativeAbsSD(){
		return MathUtil.scale(MathUtil.divide(this.absSD, this.absMean), 100);
	}
	
	public final double getMeanRelativeSD(){
		return Statistics.mean(getRelativeAbsSD());
	}
	
	public final double getMaxRelativeSD(){
		return MathUtil.max(getRelativeAbsSD());
	}
	
	public final double getMeanAbsMaxDev(){
		return Statistics.mean(this.absMaxDev);
	}

	public final double[] getPhaseMean(){
		return this.phaseMean;
	}

	public final double[] getPhaseSD(){
		return this.phaseSD;
	}
	
	/**
	 * Measures how far each magnitude lies from the straight line through its two neighbours, in
	 * percent of that magnitude. A spectrum with fewer than two points yields {0}, and one with
	 * exactly two points yields {0, 0}, because the loop body never runs.
	 */
	private static double[] computeSmoothness(FrequencySpectrum spec){
		FrequencySpectrum	s1	= spec;
		if(spec.phasors.length<2){
			return new double[]{0};
		}
		FrequencySpectrum	s2	= spec;
		double[] ret	= new double[spec.phasors.length];

		double[] freq	= spec.getFrequencies();
		double[] abs	= spec.getAbsoluteValues();
		
		// Example: frequencies 10, 20, 30 with magnitudes 1, 3, 2 give a slope of 0.05 and an
		// interpolated y of 1.5 at 20, so ret[1] = |(1.5-3)/3|*100 = 50.
		for(int i=1; i<ret.length-1; i++){
			double x	= freq[i];
			double x1	= freq[i-1];
			double x2	= freq[i+1];
			double y1	= abs[i-1];
			double y2	= abs[i+1];
			double y	= ((y1-y2)/(x1-x2))*(x-x1)+y1;	// interpolation between points[i-1] and points[i+1] at x -> y

			ret[i] = Math.abs(((y - abs[i])/(abs[i]))*100);	// percental variation compared to "normal" value at that point
		}
		// The end points have only one neighbour, so they copy the nearest interior value.
		ret[0]				= ret[1];
		ret[ret.length-1]	= ret[ret.length-2]; 
		return ret;
	}

	/**
	 * Every matrix is expected to carry frequencies in row 0 and |Z| values in column 0, and to be
	 * at least as large as mats[0]. Mismatching axes are only reported on stderr.
	 */
	public static SurfacePlot plotStdDev(Matrix[] mats, boolean isAbsRelSD_or_PhaseSD){

		int 	columns		= mats[0].columnCount();
		int 	rows		= mats[0].getRowCount();
			Matrix 	matMerged  	= new Matrix(rows,columns);

		double[][] frequencies = new double[mats.length][];
		double[][] ysteps      = new double[mats.length][];
		boolean xmatch = true;
		boolean ymatch = true;

		int matNumber = mats.length;  

	 	for (int i = 0; i < matNumber; i++) {    //determine if all matrices share the same frequency and ysteps
			frequencies[i] = mats[i].getRow(0);
		}
	 	for (int i = 0; i < matNumber; i++) {    //determine if all matrices share the same frequency and ysteps
			ysteps[i] =  mats[i].getColumn(0);
		}

	 	int matIndex; //the index of the matrix  
	 	for(int i=0;i<columns;i++){  //spans each individual matrix, each row, by comparing each vector element 
	 		matIndex=0;	
	 		for (int k = 0; k < matNumber-1; k++){
	 			// Java evaluates the left operand first, so this compares matrix matIndex with
	 			// matrix matIndex+1, and matIndex has advanced by one for the next k.
	 			if(frequencies[matIndex++][i]-frequencies[matIndex][i]!=0){
	 				System.err.println("mismatch between "+Integer.toString(matIndex-1)+" and "+matIndex+" at index "+Integer.toString(i));
	 				xmatch=false;
	 			}
	 		} 
	 	}

	 	for(int i=0;i<rows;i++){  //spans each individual matrix, each row, by comparing each vector element 
	 		matIndex=0;	
	 		for (int k = 0; k < matNumber-1; k++){
	 			if(ysteps[matIndex++][i]-ysteps[matIndex][i]!=0){
	 				System.err.println("mismatch between"+Integer.toString(matIndex-1)+" and "+Integer.toString(matIndex)+" at index "+Integer.toString(i));
	 				ymatch=false;
	 			}
	 		}
	 	}

		// Null is returned only when both axes disagree; if just one axis disagrees, the axes of
		// mats[0] are used anyway.
		if(!xmatch && !ymatch){
			System.err.println("axes do not match");
			return null; 
		}

		matMerged.setRow(0, mats[0].getRow(0)); 
		matMerged.setColumn(0, mats[0].getColumn(0));

		double[] tmp = new double[mats.length];
		for(int i=1; i<rows; i++) { // rows, start with 1 to skip error line
			if(i==rows-10){
				System.out.println("");
			}
			for (int col = 1; col <columns; col++) { // ignore index 0, that is zCon
				for (int m = 0; m < mats.length; m++) {
					tmp[m] = mats[m].getValue(i, col);				
				}
				// Each merged cell keeps the smallest value found at that position across all
				// matrices.
				double minimum = MathUtil.min(tmp);
				matMerged.set(i, col, minimum);
			}
		}
		SurfacePlot surfPlot = new SurfacePlot(matMerged,true);
		surfPlot.setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
		surfPlot.setXAxisLabel("Frequency[Hz]");
		surfPlot.setYAxisLabel("|Z| [\u2126]");
		if(isAbsRelSD_or_PhaseSD){
			surfPlot.setZAxisLabel("AbsRelStdDev [%]");
		}else{
			surfPlot.setZAxisLabel("PhaseStdDevAbs [°]");
		}
		surfPlot.turnZLogColorOff(false);
		surfPlot.setColorMap(ColorMap.precisionRange);
		return surfPlot;
	}

	/**
	 * Same plot setup as plotStdDev, but the surface comes from interpolation instead of from
	 * precomputed matrices.
	 */
	public static SurfacePlot plotStdDevGrid(double[] FrequencyGrid, double[] ZabsGrid, FrequencySpectrum[][] specs, boolean isAbsRelSD_or_PhaseSD){
		Matrix matInterp = interpolateGrid(FrequencyGrid, ZabsGrid, specs, isAbsRelSD_or_PhaseSD);
		SurfacePlot surfPlot = new SurfacePlot(matInterp,true);
		surfPlot.setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
		surfPlot.setXAxisLabel("Frequency[Hz]");
		surfPlot.setYAxisLabel("|Z| [\u2126]");
		if(isAbsRelSD_or_PhaseSD){
			surfPlot.setZAxisLabel("AbsRelStdDev [%]");
		}else{
			surfPlot.setZAxisLabel("PhaseStdDevAbs [°]");
		}
		surfPlot.turnZLogColorOff(false);
		surfPlot.setColorMap(ColorMap.precisionRange);
		return surfPlot;
	}
	
	/**
	 * 
	 * @param FrequencyGrid x-Achse, equdistant
	 * @param ZabsGrid y-Achse, equdistant
	 * @param specs [0] specs -> 0 ist |Zabs| wert niedrigste Frequenz / [1]
	 */
	public static Matrix interpolateGrid(double[] FrequencyGrid, double[] ZabsGrid, FrequencySpectrum[][] specs, boolean isAbsRelSD_or_PhaseSD){
		// Each specs[i] is one group of repeated spectra; its mean magnitude serves as the |Z|
		// coordinate of its points, and its own frequencies serve as their x coordinates.
		double[][] AbsMeanAll = new double[specs.length][];
		double[][] valuesAll = new double[specs.length][];
		double[][] Frequency = new double[specs.length][];
		for(int i=0;i<specs.length;i++){
			SpectrumStatistics statRes = new SpectrumStatistics(specs[i]);   //computes the statistics of specs
			Frequency[i] = specs[i][0].getFrequencies();
			AbsMeanAll[i] = statRes.absMean;
				if(isAbsRelSD_or_PhaseSD){
					valuesAll[i] = statRes.getRelativeAbsSD();
				}else{
					// Phase SD is converted from radians to degrees, so 0.01 rad becomes about
					// 0.573°.
					valuesAll[i] = MathUtil.scale(statRes.phaseSD, 180 / Math.PI);
				}
		}
		return interpolate(FrequencyGrid, ZabsGrid, Frequency, AbsMeanAll, valuesAll);
	}
	
	private static Matrix interpolate(double[] FrequncyGrid, double[] ZabsGrid, double[][] Frequency, double[][] Zabs, double[][] values){
		// Only the outer lengths and the lengths of the first inner arrays are compared; on a
		// mismatch, null is returned to the caller.
		if(Frequency.length!=Zabs.length || Frequency[0].length!=Zabs[0].length || Frequency.length != values.length || Frequency[0].length != values[0].length ){
			System.err.println("Dimensions are not the same");
			return null;
		}

		double [] X = new double[values.length*values[0].length];
		double [] Y = new double[values.length*values[0].length];
		double [] interpolant = new double[values.length*values[0].length];
		
		int counter = 0;
		for(int i=0;i<values.length;i++){
			for(int c=0;c<values[0].length;c++){
				// Points are placed in natural-log space, so every frequency and |Z| value must be
				// positive.
				X[counter]= Math.log(Frequency[i][c]);
				Y[counter]= Math.log(Zabs[i][c]);
 				interpolant[counter] = values[i][c];
				counter = counter+1;
			}
		}   
		//x- and y-vector must have the same length

		counter = 0;
		// Target points run |Z|-major, so k = i*FrequncyGrid.length + c; with 4 frequencies, k = 5
		// maps back to i = 1 and c = 1.
		int[][] indices = new int[ZabsGrid.length*FrequncyGrid.length][2];
		double[] Xnew = new double[ZabsGrid.length*FrequncyGrid.length];
		double[] Ynew = new double[ZabsGrid.length*FrequncyGrid.length];
		
		for(int i=0;i<ZabsGrid.length;i++){
			for(int c=0;c<FrequncyGrid.length;c++){
				Xnew[counter]= Math.log(FrequncyGrid[c]);  
				Ynew[counter]= Math.log(ZabsGrid[i]); 
				indices[counter] = new int[]{i, c};
				counter=counter+1;
			}			
		}

		double[] valueInterp = MeasurementUtils.interpolateDelaunay(X, Y, interpolant, Xnew, Ynew);
		Matrix mat = SurfacePlot.createGrid(FrequncyGrid,ZabsGrid);
//		Valueinterp hat die gleiche Anzahl Indexen wie das Raster

		for (int k = 0; k < valueInterp.length; k++) {
			int i= indices[k][0];
			int c= indices[k][1];			
			// The +1 offset leaves row 0 and column 0 untouched, matching the axis layout that
			// plotStdDev also expects.
			mat.set(i+1, c+1, valueInterp[k]);
		}
			return mat;
	}
	
}
