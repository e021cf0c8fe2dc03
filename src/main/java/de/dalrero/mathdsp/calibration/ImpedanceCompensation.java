/*
 * Corrects measured complex impedance spectra for fixture and cable effects, and estimates
 * parasitic inductance and capacitance from calibration measurements. Two static maps give a
 * display label and a description for each CompensationType. compensate, compensateMulti and
 * compensateDut read a CalibrationSet's model type and route the measured spectrum to one
 * correction formula; several of those formulas first resample the stored standards onto the
 * measurement frequencies through interpolateStandards. Calibration spectra follow one index
 * convention throughout: 0 open, 1 short, 2 load, 3 modelled load impedance. fitSpectra and
 * fitParasitics solve a 3x3 complex system per frequency from three measured standards and reduce
 * the per-frequency parasitics to single L and C values, which applyParasitics then applies.
 * matchCalibration trims a calibration set to the frequencies of a measurement setup, so that
 * formulas indexing standards by position line up with the measured points.
 */
package de.dalrero.mathdsp.calibration;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.TransferFunctionModel;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Holds only static members, and every routine takes its calibration data as arguments, so the two
 * label maps below are the only shared state.
 */
public final class ImpedanceCompensation
{

    /**
     * Selects the correction formula. compensate handles the first six constants,
     * External_Interpolation and the five Internal open/short/load types. compensateMulti handles
     * those plus Internal_2Pt, Internal_3Pt and Internal_4Pt. compensateDut handles the three
     * three-standard types and Internal_MultiLoad. Internal_OpenShortLoadfactor reaches the
     * default branch, which returns null, in all three dispatchers.
     */
    public enum CompensationType{Internal,External,Internal_Comp,Extension_MEA,Extension_MUX32,Extension_MUX32_External,
    	Internal_2Pt, Internal_3Pt, Internal_4Pt, External_Interpolation, 
    	Internal_Open, Internal_Short, Internal_OpenShort, Internal_OpenLoad, Internal_ShortLoad,
    	Internal_OpenLoadLoad,Internal_ShortLoadLoad,Internal_LoadLoadLoad,Internal_MultiLoad,Internal_OpenShortLoadfactor};
    

    /**
     * User-facing label per compensation type, filled once in the static block below; it has an
     * entry for every constant, so getLabel returns null only for a null argument.
     */
    private static HashMap<ImpedanceCompensation.CompensationType, String> labels;
    static
    {
    	labels = new HashMap<ImpedanceCompensation.CompensationType, String>();
    	labels.put(ImpedanceCompensation.CompensationType.Internal,                   "Internal");
    	labels.put(ImpedanceCompensation.CompensationType.External,				      "External (BNC Port)");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_Comp,              "Internal (Compensation)");
    	labels.put(ImpedanceCompensation.CompensationType.Extension_MEA,              "MEA extension module");
    	labels.put(ImpedanceCompensation.CompensationType.Extension_MUX32,            "Extension Mux 32 module");
    	labels.put(ImpedanceCompensation.CompensationType.Extension_MUX32_External,   "External (Extension Mux BNC Port)");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_4Pt,               "Internal 4 Pt");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_3Pt, 		       "Internal 3 Pt");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_2Pt, 	           "Internal 2 Pt");
    	labels.put(ImpedanceCompensation.CompensationType.External_Interpolation, 	   "Interpolation"); 
    	labels.put(ImpedanceCompensation.CompensationType.Internal_Open,			   "Internal Compensation using Open measurement"); 
    	labels.put(ImpedanceCompensation.CompensationType.Internal_Short,			   "Internal Compensation using Short measurement"); 
    	labels.put(ImpedanceCompensation.CompensationType.Internal_OpenShort,		   "Internal Compensation using Open and Short measurements"); 
    	labels.put(ImpedanceCompensation.CompensationType.Internal_OpenLoad, 		   "Internal Compensation using Open and Load measurements"); 
    	labels.put(ImpedanceCompensation.CompensationType.Internal_ShortLoad, 		   "Internal Compensation using Short and Load measurements");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_OpenLoadLoad, 	   "Internal Compensation using Open and two Load measurements");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_ShortLoadLoad, 	   "Internal Compensation using Short and two Load measurements");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_LoadLoadLoad, 	   "Internal Compensation using three Load measurements");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_MultiLoad, 		   "Internal Compensation using multi-Load measurements");
    	labels.put(ImpedanceCompensation.CompensationType.Internal_OpenShortLoadfactor,"Internal Compensation using pre calculated compensation data");
    }

    /**
     * Longer text per type; it holds no entry for Internal_OpenShortLoadfactor, so getDescription
     * returns null for that constant.
     */
    private static HashMap<ImpedanceCompensation.CompensationType, String> descriptions;
    static
    {
    	descriptions = new HashMap<ImpedanceCompensation.CompensationType, String>();
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal,               "Device uses internal references for compensation.");             
    	descriptions.put(ImpedanceCompensation.CompensationType.External,               "The Device must be compensated with external references (open, short and a known load resistor).");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_Comp,          "Device uses internal references for compensation, but tries to compensate for cable effects. The user needs to specify a compensation model.");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Extension_MEA,          "Device uses references on MEA extension module for compensation.");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Extension_MUX32,        "Device uses references on Extension Mux 32 module for compensation. A compensation model can be selected to compensate cable effects.");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Extension_MUX32_External,"The Device must be compensated with external references (open, short and a known load resistor). In this case BNC Ports on Extension Mux module are used.");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_2Pt, 		     "... ;-) ");             
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_3Pt, 		     "... ;-) ");
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_4Pt, 		     "... ;-) ");
    	descriptions.put(ImpedanceCompensation.CompensationType.External_Interpolation, "Interpolation"); 
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_Open, 			 "Internal Compensation using Open measurement"); 
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_Short, 		 "Internal Compensation using Short measurement"); 
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_OpenShort, 	 "Internal Compensation using Open and Short measurements"); 
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_OpenLoad, 		 "Internal Compensation using Open and Load measurements"); 
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_ShortLoad, 	 "Internal Compensation using Short and Load measurements");
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_OpenLoadLoad,	 "Internal Compensation using Open and two Load measurements");
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_ShortLoadLoad,  "Internal Compensation using Short and two Load measurements");
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_LoadLoadLoad,   "Internal Compensation using three Load measurements");
    	descriptions.put(ImpedanceCompensation.CompensationType.Internal_MultiLoad, 	 "Internal Compensation using multi-Load measurements");
    }
    
    /**
     * Value a compensation model carries in its model field. compensateCable switches on it,
     * sending None to the plain open/short/load formula and all three cable constants to the same
     * coax formula, which reads the cable parameters from the model object rather than from this
     * value.
     */
    public enum CableModel{
    	/**
    	 * No cable compensation will be applied (classic compensation).
    	 */
    	None,
    	/**
    	 * coaxial cable with defined inductance L and capacitance C
    	 */
    	GeneralCoaxCable,
    	/**
    	 * standard BNC-RG58 coaxial cable model
    	 */
    	StdBncRG58,
    	/**
    	 * standard SMA-RG174 coaxial cable model
    	 */
    	StdSmaRG174
    };
    
    
    /**
     * Reads the static label map, which is filled during class initialisation before any call can
     * reach it.
     */
    public static String getLabel(ImpedanceCompensation.CompensationType calType)
    {
        return labels.get(calType);
    }

    public static String getDescription(ImpedanceCompensation.CompensationType calType)
    {
        return descriptions.get(calType);
    }

    /**
     * Estimates a transfer function and parasitic L and C from three measured spectra whose load
     * values are not given, shows the results in a four-page plot window, and returns
     * {TransferFunctionModel, Double L, Double C, ZL spectrum, ZC spectrum}. specs needs at least
     * three entries, with specs[1] and specs[2] holding at least as many points as specs[0], whose
     * frequencies serve all three. A null entry returns null, and two entries that are the same
     * object show a dialog and return null. If freqMin and freqMax resolve to the same or reversed
     * indices, L or C comes back as -1 and is still used for the model and the captions.
     */
    public static Object[] fitSpectra(FrequencySpectrum[] specs, double freqMin, double freqMax){
    	double maxFreq = freqMax;
		double minFreq = freqMin; // frequency range to average geometric mean for parasitic model
		
		// Check Input parameter data
  	   	int NrCalDataFiles = specs.length;
  	   	// The null check covers every entry, while the code below reads only indices 0 to 2.
  	   	for (int i=0; i<NrCalDataFiles;i++)
        	if (specs[i]==null) return null;
  	   	// Compares object references only; two distinct objects with equal data pass here, then
  	   	// produce two equal columns and a zero determinant A0.
  	   	if (specs[0]==specs[1] || specs[1]==specs[2] || specs[2]==specs[0]){
  	   		JOptionPane.showConfirmDialog(null, "Spectrums should be different", null, JOptionPane.CLOSED_OPTION);
  	   		return null;
  	   	}
		
		// mean absolute values of the first ten points of each spectrum
		double[]  meanAbs = new double[3];
		// The mean magnitude of the first ten points serves as each standard's real load value;
		// for example, ten magnitudes averaging 100 ohms give zLoads[i] = 100 + 0j. Each spectrum
		// therefore needs at least ten points.
		for (int i=0; i<3; i++)
			meanAbs[i] = Statistics.mean(MathUtil.subArray(specs[i].getAbsoluteValues(), 10, 0)); 
		
        // PARASITICS FITTING (COMPUTING)      
        FrequencySpectrum[] calData = specs;
        // The copy keeps the frequency axis of the first spectrum; its phasors are overwritten
        // point by point with G(w).
        FrequencySpectrum transferFunc = calData[0].copy();     //  G(w)
        Complex[] zLoads = new Complex[3];
        for (int s = 0; s < 3; s++) { zLoads[s] = new Complex(meanAbs[s]); }                // zLoads[3] = { zL[1] zL[2] zL[3] }    
        // A is stored column per standard: A[r][i] is coefficient r for standard i, so replacing a
        // row of A in the determinants below is Cramer's rule on the transposed system.
        Complex[][] A = new Complex[3][3];  // system matrix
        Complex[] b1 = new Complex[3];      // dimension 3
        Complex one = new Complex(1);
        // ZC and ZL collect one parasitic value per frequency, indexed like transferFunc.phasors.
        Complex[] ZC = new Complex[transferFunc.phasors.length];
        Complex[] ZL = new Complex[transferFunc.phasors.length];
        //  solve the linear systems for every frequency     
        for (int f = 0; f < transferFunc.phasors.length; f++) {  //  loop over all frequencies          
            // For each standard i, the unknowns satisfy x0*zL_i + x1 + x2*(m_i - zL_i) = m_i,
            // where m_i is the measured phasor at this frequency; three standards give three
            // equations in x0, x1 and x2.
            for (int i = 0; i < 3; i++) {           //  loop over all calibration data files
                A[0][i] = zLoads[i];
                A[1][i] = one;
                A[2][i] = calData[i].phasors[f].add(-meanAbs[i]);
                b1[i] = calData[i].phasors[f];
            }//for 3 files  
            //Cramer's rule
            Complex A0 = MathFunctions.determinant(A);//det of system matrix
            Complex x0 = MathFunctions.determinant(new Complex[][]{b1,A[1],A[2]}).divide(A0);
            Complex x1 = MathFunctions.determinant(new Complex[][]{A[0],b1,A[2]}).divide(A0);
            Complex x2 = MathFunctions.determinant(new Complex[][]{A[0],A[1],b1}).divide(A0);
            //calculate transfer function
            Complex G_value = x0.subtract(x1.multiply(x2));
            transferFunc.phasors[f] = G_value;
            // precalculate/solve ZC and ZL and stick them out
            Complex ZC_value = new Complex(1).divide(x2);
            Complex ZL_value = x1.divide(G_value);
            ZC[f] = ZC_value;
            ZL[f] = ZL_value;
        }//for all frequencies
        //  compute geometric mean auf parasitic inductance and capacitance
        double[] frequency = transferFunc.getFrequencies();
        // Collapses the per-frequency ZL and ZC into single values inside [minFreq, maxFreq]; the
        // helpers below give the averaging rule and the -1 result for an empty band.
        double inductance = geometricMeanOfInductance(ZL,frequency,minFreq,maxFreq);
        double capacitance = geometricMeanOfCapacitance(ZC,frequency,minFreq,maxFreq);
        // store data in TransferFunctionModel
        TransferFunctionModel transferFunction = new TransferFunctionModel(transferFunc,inductance,capacitance);
        // construct output objects
        Object[] output = { transferFunction,inductance,capacitance,  
                new FrequencySpectrum(ZL,frequency),
                new FrequencySpectrum(ZC,frequency)
        };
        // The casts assume the element order just built: model, inductance, capacitance, ZL
        // spectrum, ZC spectrum. fitParasitics appends a sixth element, the slope, after the same
        // five.
        transferFunction = (TransferFunctionModel) output[0];
        FrequencySpectrum transFuncSpec = transferFunction.getSpectrum();
        inductance = (Double) output[1]; 
        capacitance = (Double) output[2];
        FrequencySpectrum ZL_mat = (FrequencySpectrum)output[3];
        FrequencySpectrum ZC_mat = (FrequencySpectrum)output[4];
        // frequency sweep 
        FrequencySpectrum v1 = transferFunction.simulateSpectrum(MathUtil.linspace(MathUtil.min(specs[0].getFrequencies()), MathUtil.max(specs[0].getFrequencies()),1001)); 
        
        // Plotting starts here; the returned array is already complete, so nothing the window does
        // changes what callers receive.
        PlotWindow pw;
        (pw = new PlotWindow()).showWindow();
        // result view
        Signal s_transFuncABS = new Signal(transFuncSpec.getFrequencies(),transFuncSpec.getAbsoluteValues(),"TransferFunction");        
        Signal s_transFuncPH = new Signal(transFuncSpec.getFrequencies(),transFuncSpec.getPhaseDegrees(),"TransferFunction");
        Signal s_spec1 = new Signal(specs[0].getFrequencies(),specs[0].getAbsoluteValues(),"Spec 1");
        Signal s_spec2 = new Signal(specs[1].getFrequencies(),specs[1].getAbsoluteValues(),"Spec 2");
        Signal s_spec3 = new Signal(specs[2].getFrequencies(),specs[2].getAbsoluteValues(),"Spec 3");
        Signal s_paraInducABS = new Signal(ZL_mat.getFrequencies(),ZL_mat.getAbsoluteValues(),"Para.Inductance");
        Signal s_paraCapABS = new Signal(ZC_mat.getFrequencies(),ZC_mat.getAbsoluteValues(),"Para.Capacitance");
        // Inductive fit line |Z| = 2*pi*f*L built from the averaged L; for example, L = 1e-6 H at
        // f = 1e6 Hz plots 6.28 ohms.
        Signal s_paraInducFit = new Signal(ZL_mat.getFrequencies(),MathUtil.scale(ZL_mat.getFrequencies(),inductance*2*Math.PI),"Para.InductanceFit");
        // fill(1, n) divided by the frequencies gives 1/f, and scaling by 1/(2*pi*C) yields
        // 1/(2*pi*f*C); with C = 1e-12 F at f = 1e6 Hz that is about 159 kohm.
        Signal s_paraCapFit = new Signal(ZC_mat.getFrequencies(),MathUtil.scale(MathUtil.divide(MathUtil.fill(1, ZL_mat.getFrequencies().length), ZC_mat.getFrequencies()),1/(capacitance*2*Math.PI)),"Para.CapacitanceFit");
        Signal s_spec1PH = new Signal(specs[0].getFrequencies(),specs[0].getPhases(),"Spec 1");
        Signal s_spec2PH = new Signal(specs[1].getFrequencies(),specs[1].getPhases(),"Spec 2");
        Signal s_spec3PH = new Signal(specs[2].getFrequencies(),specs[2].getPhases(),"Spec 3");
        Signal s_paraInducPH = new Signal(ZL_mat.getFrequencies(),ZL_mat.getPhases(),"Para.Inductance");
        Signal s_paraCapPH = new Signal(ZC_mat.getFrequencies(),ZC_mat.getPhases(),"Para.Capacitance");
        // Ideal inductive and capacitive phases are constant at +90 and -90 degrees; both arrays
        // take their length from ZL_mat, which shares the frequency axis of ZC_mat.
        Signal s_paraInducFitPH1 = new Signal(ZL_mat.getFrequencies(),MathUtil.fill(90, ZL_mat.phasors.length),"Para.InductanceFit");
        Signal s_paraInducFitPH2 = new Signal(ZC_mat.getFrequencies(),MathUtil.fill(-90, ZL_mat.phasors.length),"Para.CapacitanceFit");
        Signal s_transFuncABSFit = new Signal(v1.getFrequencies(),v1.getAbsoluteValues(),"TransferFuncFit");
        Signal s_transFuncPHFit = new Signal(v1.getFrequencies(),v1.getPhaseDegrees(),"TransferFuncFit");
        
        // add signals to graph
        // 1ST GRAPH (PAGE)
        pw.updateSignal(0,s_spec1);
        pw.updateSignal(0,s_spec2);
        pw.updateSignal(0,s_spec3);
        pw.updateSignal(0,s_paraInducABS);
        pw.updateSignal(0,s_paraCapABS);
        pw.updateSignal(0,s_paraInducFit);
        pw.updateSignal(0,s_paraCapFit);
        ((Plotter) pw.getPlotters().get(0)).setMarkerVisible(s_paraInducFit,true);
        ((Plotter) pw.getPlotters().get(0)).setLineVisible(s_paraInducFit,false);
        ((Plotter) pw.getPlotters().get(0)).setMarkerVisible(s_paraCapFit,true);
        ((Plotter) pw.getPlotters().get(0)).setLineVisible(s_paraCapFit,false);
        // Appends a plotter page. The three appends in this method run before pages 1, 2 and 3 are
        // addressed, so the page indices used below rely on them.
        pw.addEmptyPlotter();
        ((Plotter) pw.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
        // add title
        ((Plotter) pw.getPlotters().get(0)).setCaption("Spectrum (Abs), Parasitic Inductance: " + MathDspUtils.formatSiPrefix(inductance,3) + "H; Parasitic Capacitance: " + MathDspUtils.formatSiPrefix(capacitance,3) + "F");
        ((Plotter) pw.getPlotters().get(0)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(0)).setYAxisLabel("Z[\u2126]");
        
        // 2ND GRAPH (PAGE)
        pw.addEmptyPlotter();
        pw.updateSignal(1,s_spec1PH);
        pw.updateSignal(1,s_spec2PH);
        pw.updateSignal(1,s_spec3PH);
        pw.updateSignal(1,s_paraInducPH);
        pw.updateSignal(1,s_paraCapPH);
        pw.updateSignal(1,s_paraInducFitPH1);
        pw.updateSignal(1,s_paraInducFitPH2);
        ((Plotter) pw.getPlotters().get(1)).setMarkerVisible(s_paraInducFitPH1,true);
        ((Plotter) pw.getPlotters().get(1)).setLineVisible(s_paraInducFitPH1,false);
        ((Plotter) pw.getPlotters().get(1)).setMarkerVisible(s_paraInducFitPH2,true);
        ((Plotter) pw.getPlotters().get(1)).setLineVisible(s_paraInducFitPH2,false);
        ((Plotter) pw.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        ((Plotter) pw.getPlotters().get(1)).setCaption("Spectrum (Phase), Parasitic Inductance: " + MathDspUtils.formatSiPrefix(inductance,3) + "H; Parasitic Capacitance: " + MathDspUtils.formatSiPrefix(capacitance,3) + "F");
        ((Plotter) pw.getPlotters().get(1)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(1)).setYAxisLabel("[°]");
        
        // 3RD GRAPH (PAGE)
        pw.updateSignal(2,s_transFuncABS);
        pw.updateSignal(2,s_transFuncABSFit);
        ((Plotter) pw.getPlotters().get(2)).setMarkerVisible(s_transFuncABSFit,true);
        ((Plotter) pw.getPlotters().get(2)).setLineVisible(s_transFuncABSFit,false);
        ((Plotter) pw.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        ((Plotter) pw.getPlotters().get(2)).setCaption("Transfer Function (Abs)");
        ((Plotter) pw.getPlotters().get(2)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(2)).setYAxisLabel("Z[\u2126]");
        
        // 4TH GRAPH (PAGE)
        pw.addEmptyPlotter();
        pw.updateSignal(3,s_transFuncPH);
        pw.updateSignal(3,s_transFuncPHFit);
        ((Plotter) pw.getPlotters().get(3)).setMarkerVisible(s_transFuncPHFit,true);
        ((Plotter) pw.getPlotters().get(3)).setLineVisible(s_transFuncPHFit,false);
        ((Plotter) pw.getPlotters().get(3)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        ((Plotter) pw.getPlotters().get(3)).setCaption("Transfer Function (Phase)");
        ((Plotter) pw.getPlotters().get(3)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(3)).setYAxisLabel("Z[°]");
        
    	return output;
    }
    
    
    /**
     * Public entry for capacitance averaging on a spectrum of ZC values, such as element 4 of the
     * fitSpectra output; the spectrum's own frequencies drive the band lookup.
     */
    public static double meanCapacitance(FrequencySpectrum spec, double freqMin, double freqMax){
    	double[] frequency = spec.getFrequencies();
    	Complex[] ZC = spec.phasors;
    	return geometricMeanOfCapacitance(ZC,frequency, freqMin, freqMax);
    	
    }
    /**
     * Geometric mean of 1/(2*pi*f*|ZC|) from the point nearest freqMin to the point nearest
     * freqMax, inclusive. If the nearest index for freqMin is not below the one for freqMax, it
     * prints a message and returns -1, which callers receive as an ordinary number. A zero
     * frequency or a zero |ZC| in the band makes a logarithm infinite.
     */
    private static double geometricMeanOfCapacitance(Complex[] ZC, double[] frequency, double freqMin, double freqMax){
    	// cut frequency vector from freqMin to freqMax
        int freqMinIndx = MathUtil.indexOfClosest(freqMin,frequency);
        int freqMaxIndx = MathUtil.indexOfClosest(freqMax,frequency);
        
        if(freqMinIndx >= freqMaxIndx){
        	 System.err.println("Out of frequency range");
        	 return -1;
        }
        // subArray takes (source, length, start); length max-min+1 keeps both end points, so
        // indices 3..7 give five values.
        double[] freqCut = MathUtil.subArray(frequency, freqMaxIndx-freqMinIndx+1, freqMinIndx);
        double[] ZCAbs = new double[freqCut.length];
        for(int i = 0;i<ZCAbs.length;i++){
        	ZCAbs[i]= ZC[i+freqMinIndx].getAbs();
        }
        
        // calculate capacitance according to formula C=exp[-<log(ZC)+log(w)>]
        double sumC = 0;
        // Summing -(log|ZC| + log w) averages log C. For an ideal capacitor |ZC| = 1/(wC), so each
        // term equals log C exactly; for example, C = 1e-9 at every point returns 1e-9 whatever
        // the frequencies.
        for (int f=0; f<ZCAbs.length; f++) {
            double wLog = Math.log(freqCut[f]*2*Math.PI);
            double CLog = Math.log(ZCAbs[f]);
            sumC = sumC-(CLog + wLog);
        }
        double result = Math.exp(sumC/ZCAbs.length);
        return result;
    }
    
    /**
     * Public entry for inductance averaging on a spectrum of ZL values, such as element 3 of the
     * fitSpectra output.
     */
    public static double meanInductance(FrequencySpectrum spec, double freqMin, double freqMax){
    	double[] frequency = spec.getFrequencies();
    	Complex[] ZL = spec.phasors;
    	return geometricMeanOfInductance(ZL,frequency, freqMin, freqMax);
    	
    }
    
    /**
     * Uses the same band selection and -1 result as the capacitance helper, but averages
     * log(|ZL|/w) instead.
     */
    private static double geometricMeanOfInductance(Complex[] ZL, double[] frequency, double freqMin, double freqMax){
    	// cut frequency vector from freqMin to freqMax
        int freqMinIndx = MathUtil.indexOfClosest(freqMin,frequency);
        int freqMaxIndx = MathUtil.indexOfClosest(freqMax,frequency);
        
        if(freqMinIndx >= freqMaxIndx){
        	 System.err.println("Out of frequency range");
        	 return -1;
        }
        double[] freqCut = MathUtil.subArray(frequency, freqMaxIndx-freqMinIndx+1, freqMinIndx);
        double[] ZLAbs = new double[freqCut.length];
        for(int i = 0;i<ZLAbs.length;i++){
        	ZLAbs[i]= ZL[i+freqMinIndx].getAbs();
        }
        // calculate inductance according to formula L=exp[<log(ZL)-log(w)>]
        double sumL = 0;
        // Each term is log(|ZL|/w), so the result is the geometric mean of |ZL|/w. For example, f
        // = 1000 Hz with |ZL| = 6.2832 gives 1e-3 H, f = 2000 Hz with |ZL| = 25.133 gives 2e-3 H,
        // and together they give sqrt(2e-6), about 1.414e-3 H.
        for (int f=0; f<ZLAbs.length; f++) {
            double wLog = Math.log(freqCut[f]*2*Math.PI);
            double LLog = Math.log(ZLAbs[f]);
            sumL = sumL+(LLog-wLog);
        }
        double result = Math.exp(sumL/ZLAbs.length);
        return result;
    }
  
    /**
     * Parasitic fit with known load values: zLoads gives the real impedance of each of the first
     * three measured spectra, and no null or distinctness checks are made. It returns
     * {TransferFunctionModel, Double L, Double C, ZL spectrum, ZC spectrum, Double slope} and
     * opens no window. The parasitics come only from the point nearest 100 kHz up to the last
     * frequency. C is a geometric mean over that band, and L comes from a least-squares line
     * through log(|ZL|/(2*pi)) against log f.
     */
    public static Object[] fitParasitics(FrequencySpectrum[] measSpecs, double[] zLoads) {
        FrequencySpectrum transferFunc = measSpecs[0].copy();     //  G(w)
        Complex[] zLoadsComp = new Complex[3];
        for (int s = 0; s < 3; s++) { zLoadsComp[s] = new Complex(zLoads[s]); }                // zLoads[3] = { zL[1] zL[2] zL[3] }    
        Complex[][] A = new Complex[3][3];  // system matrix
        Complex[] b1 = new Complex[3];      // dimension 3
        Complex one = new Complex(1);
        Complex[] ZC = new Complex[transferFunc.phasors.length];
        Complex[] ZL = new Complex[transferFunc.phasors.length];
        //  solve the linear systems for every frequency     
        for (int f = 0; f < transferFunc.phasors.length; f++) {  //  loop over all frequencies          
            for (int i = 0; i < 3; i++) {           //  loop over all calibration data files
                A[0][i] = zLoadsComp[i];
                A[1][i] = one;
                // Same per-standard equation as in fitSpectra, x0*zL_i + x1 + x2*(m_i - zL_i) =
                // m_i, but using the supplied load values instead of spectrum averages.
                A[2][i] = measSpecs[i].phasors[f].add(-zLoads[i]);
                b1[i] = measSpecs[i].phasors[f];
            }//for 3 files  
            //Cramer's rule
            Complex A0 = MathFunctions.determinant(A);//det of system matrix
            Complex x0 = MathFunctions.determinant(new Complex[][]{b1,A[1],A[2]}).divide(A0);
            Complex x1 = MathFunctions.determinant(new Complex[][]{A[0],b1,A[2]}).divide(A0);
            Complex x2 = MathFunctions.determinant(new Complex[][]{A[0],A[1],b1}).divide(A0);
            //calculate transfer function
            Complex G_value = x0.subtract(x1.multiply(x2));
            transferFunc.phasors[f] = G_value;
            // precalculate/solve ZC and ZL and stick them out
            Complex ZC_value = new Complex(1).divide(x2);
            Complex ZL_value = x1.divide(G_value);
            ZC[f] = ZC_value;
            ZL[f] = ZL_value;
        }//for all frequencies
        //  compute geometric mean in high frequency range
        double[] frequency = transferFunc.getFrequencies();
        // The band runs from the point nearest 100 kHz to the end of the axis, so it holds
        // frequency.length - freqLowIndx points; if 100 kHz is nearest the last point, the band
        // has a single point.
        int freqLowIndx = MathUtil.indexOfClosest(100000,frequency);
        double[] freqCut = MathUtil.subArray(frequency, frequency.length-freqLowIndx, freqLowIndx);        
        double[] ZCAbs= new double[frequency.length-freqLowIndx];
        double[] ZLAbs= new double[frequency.length-freqLowIndx];
        for(int i = 0;i<ZLAbs.length;i++){
        	ZLAbs[i]= ZL[i+freqLowIndx].getAbs();
        	ZCAbs[i]= ZC[i+freqLowIndx].getAbs();
        }
        
        //  calculate capacitance
        double sumC = 0;
        // Same log average as geometricMeanOfCapacitance; it gives C through the exp further down.
        for (int f=0; f<ZLAbs.length; f++) {
            double wLog = Math.log(freqCut[f]*2*Math.PI);
            double CLog = Math.log(ZCAbs[f]);
            sumC = sumC-(CLog + wLog);
        }
        // fit a straight line to the log-log plot of |ZL|
        double[] Frequency = freqCut;
        
        //Fit a linear model 
        int arraysize = Frequency.length;
        double[] b2 = new double[arraysize];
        double[][] A2 = new double[arraysize][2];//matrix with const and regressor
        
        // Design rows are [1, log f] and targets are log|ZL| - log(2*pi). For a pure inductor |ZL|
        // = 2*pi*f*L, so the target is log L + log f and the fit returns intercept log L with
        // slope 1.
        for(int i=0;i<arraysize;i++){
        	A2[i][0] = 1;//[1,1...]
        	A2[i][1] = Math.log(Frequency[i]);//[regressor]
        	b2[i] = Math.log(ZLAbs[i])-Math.log(2*Math.PI);//measured data,[ZObserv(1...n)]
        }
        
        int n = A2.length;
        double[][] AA = new double[2][2];
              
        //A1=[n,Sum[regressor];Sum[regressor],Sum[regressor^2]] 
        for(int i = 0;i< AA.length;i++){
        	for(int j = 0;j<AA[i].length;j++){
        		double sum = 0;
        		for(int k = 0;k<n;k++){
        			sum+=A2[k][i]*A2[k][j];
                }
        		AA[i][j] = sum;
        	}
        }
        
        // Amulb = A2^T*b2 holds [sum y, sum x*y] for the targets y.
        double[]Amulb =new double[2];
        //A2=[Sum[YObserv];Sum[regressor*YObserv]]      
        for(int i = 0;i< 2;i++){
        	double sum = 0;
        	for(int k = 0;k<n;k++){       			
    			sum+=A2[k][i]*b2[k];
            }
        	Amulb[i]=sum;
        }
        //Cramer's rule
        double Det = AA[0][0]*AA[1][1]-AA[0][1]*AA[1][0];
        
        // Cramer's rule on the 2x2 normal equations. Det = n*sum x^2 - (sum x)^2 is exactly zero
        // for a one-point band, so both quotients are then not finite.
        double[] sol = new double[2];
        sol[0] = (Amulb[0]*AA[1][1]-AA[0][1]*Amulb[1])/Det;//log of parasitic inductance
        sol[1] = (AA[0][0]*Amulb[1]-Amulb[0]*AA[1][0])/Det;//slope
        // The intercept is log L, so exp recovers L. m is the fitted exponent in |ZL| =
        // 2*pi*L*f^m, the same form applyParasiticsWithPower uses for its power argument.
        double L = Math.exp(sol[0]);
        double m = sol[1];
        
        double C = Math.exp(sumC/ZCAbs.length);
        // store data in TransferFunctionModel
        TransferFunctionModel transferFunction = new TransferFunctionModel(transferFunc,L,C);
        // construct output objects
        Object[] output = { transferFunction,L,C,  
                new FrequencySpectrum(ZL,frequency),
                new FrequencySpectrum(ZC,frequency),
                m
        };
        return output;
    }
    
    
    //
    // APPLY COMPENSATION 
    //
    /**
     * Computes a compensated spectrum by correcting it with parasitic capacitance and parasitic inductance.
     * @param inductance  inductance that model parasitical properties of measurement device
     * @param capacitance capacitance that model parasitical properties of measurement device
     * @param measSpec  complex-valued spectrum of measured impedance (uncorrected measurement)   
     * @return compensated spectrum
     */
    public static FrequencySpectrum applyParasitics(double inductance, double capacitance, FrequencySpectrum measSpec){
           
    	double[] frequency = measSpec.getFrequencies();
        // The copy keeps the frequency axis; measSpec itself is only read.
        FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 
            // apply calibration
        	// Z = (Zmeas - j*2*Pi*f*L) / (1 - j*2*Pi*f*C*(Zmeas - j*2*Pi*f*L))
        	// b --> measured value
        	// m --> mCal: calibrated value   
        	Complex b = measSpec.phasors[f];
            // Inverts a model in which the device sits in parallel with C and that pair is in
            // series with L: Zmeas = j*w*L + Z/(1 + j*w*C*Z). Subtracting j*w*L and solving gives
            // Z = mL/(1 - j*w*C*mL). With L = 0 and C = 0, the input values come back unchanged.
            Complex mL = b.subtract(new Complex(0., 2*Math.PI*frequency[f]*inductance));
            Complex mCal = mL.divide(( mL.multiply(new Complex(0., -2*Math.PI*frequency[f]*capacitance)) ).add(1));                    
            calibrated.phasors[f] = mCal;
        }
		return calibrated;    
    }
    
    /**
     * Computes a compensated spectrum by correcting it with parasitic capacitance and parasitic inductance, 
     * which are assumed to be frequency dependent.
     * @param inductance  inductance that model parasitical properties of measurement device
     * @param capacitance capacitance that model parasitical properties of measurement device
     * @param measSpec  complex-valued spectrum of measured impedance (uncorrected measurement)
     * @param power  exponent applied to the frequency in the inductive term
     * @return compensated spectrum
     */
    public static FrequencySpectrum applyParasiticsWithPower(double inductance, double capacitance,
    		FrequencySpectrum measSpec, double power){
        
    	double[] frequency = measSpec.getFrequencies();
        FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 
            // apply calibration
        	// Z = (Zmeas - j*2*Pi*f^power*L) / (1 - j*2*Pi*f*C*(Zmeas - j*2*Pi*f^power*L))
        	// b --> measured value
        	// m --> mCal: calibrated value   
        	Complex b = measSpec.phasors[f];
            // Only the inductive term uses f^power; the capacitive term keeps plain f, and power =
            // 1 reproduces applyParasitics. For example, power 0.5 at f = 1e6 Hz makes the
            // subtracted reactance 2*pi*1000*L.
            Complex mL = b.subtract(new Complex(0., 2*Math.PI*Math.pow(frequency[f],power)*inductance));
            Complex mCal = mL.divide(( mL.multiply(new Complex(0., -2*Math.PI*frequency[f]*capacitance)) ).add(1));                    
            calibrated.phasors[f] = mCal;
        }
        
		return calibrated;    
    }
    
    /**
     * Routes one measured spectrum to the formula for the set's model type. Types not listed,
     * including the point-reference and multi-standard types, print a message and return null.
     * Extension_MUX32 uses the cable formula only when the set carries a compensation model.
     */
    public static FrequencySpectrum compensate(CalibrationSet calData, FrequencySpectrum measSpec){
    	switch (calData.getModelType()) {
	        case Internal:                  return compensateOpenShortLoadZ(calData, measSpec);
	        case External:                  return compensateOpenShortLoadZ(calData, measSpec);                    
	        case Extension_MEA:             return compensateOpenShortLoadZ(calData, measSpec);
	        case Extension_MUX32:
					        	if(calData.getCompensationModel()==null)
					        		return compensateOpenShortLoadZ(calData, measSpec);
					        	else
		                			return compensateCable(calData, measSpec);
	        case Extension_MUX32_External:  return compensateOpenShortLoadZ(calData, measSpec);
	        case Internal_Comp:             return compensateCable(calData, measSpec);
	        case External_Interpolation:	return compensateInterpolated(calData, measSpec);
	        case Internal_Open:				return compensateOpen(calData, measSpec);
	        case Internal_Short:			return compensateShort(calData, measSpec);
	        case Internal_OpenShort:		return compensateOpenShort(calData, measSpec);
	        case Internal_OpenLoad:			return compensateOpenLoad(calData, measSpec);
	        case Internal_ShortLoad:		return compensateShortLoad(calData, measSpec);
	        default: {
	            System.err.println("Impedance calculation failed because of invalid compensation type");
	            return null;
	        }
	    } 	
    }
    
    
    /**
     * Entry for types that need a second calibration set: calData holds the measured standards and
     * calDataDUT their nominal values, and both are interpolated onto measSpec's frequencies.
     * Internal_OpenLoadLoad selects the branch that works in admittances, so an open standard may
     * have infinite magnitude. LoadLoadLoad and ShortLoadLoad use the impedance branch, and
     * Internal_MultiLoad fits any number of standards by least squares.
     */
    public static FrequencySpectrum compensateDut(CalibrationSet calData, FrequencySpectrum measSpec, CalibrationSet calDataDUT){
    	switch (calData.getModelType()) {
		case Internal_LoadLoadLoad:
			return compensateTwoLoads(calData, measSpec, calDataDUT, false);
		case Internal_OpenLoadLoad:
			return compensateTwoLoads(calData, measSpec, calDataDUT, true);
		case Internal_ShortLoadLoad:
			return compensateTwoLoads(calData, measSpec, calDataDUT, false);
		case Internal_MultiLoad:{
			//Ld[index]~Ideal DUT standards
			//L[index]~CalSpecsStandards	
			CalibrationSet calSet = calDataDUT;
			FrequencySpectrum freqSpec = measSpec;
			FrequencySpectrum[] calSpecs = interpolateStandards(calData, freqSpec.getFrequencies());
			FrequencySpectrum[] calSpecsDUTInterp = interpolateStandards(calSet, freqSpec.getFrequencies());
			
	        // Both arrays come from interpolateStandards, which returns one slot per stored
	        // standard, so the counts must agree; every slot is null when the measurement range
	        // falls outside that set's calibration range.
	        if( calSpecs.length != calSpecsDUTInterp.length ){
	            System.err.println("lengths of 'calSpecs' and 'calSpecsDut' must be the same");
	            return null;
	        }
	        
	        if( calSpecs==null || calSpecs[0]==null ){
	        	System.err.println("'calSpecs' or calSpecs[0] is null");
	        	return null;
	        }
	        
	        // All spectra are indexed by the same f below, so their point counts must match the
	        // measurement.
	        if( calSpecs[0].phasors.length != calSpecsDUTInterp[0].phasors.length || calSpecs[0].phasors.length != freqSpec.phasors.length){
	            System.err.println("sizes of 'calSpecs', 'calSpecsDUT', and 'measSpec' must be the same");
	            return null;
	        }
	        
	        FrequencySpectrum measCalSpec = freqSpec.copy() ;
	        FrequencySpectrum missingDataCompensation = freqSpec.copy();
	        FrequencySpectrum XCompensation = freqSpec.copy();
	        FrequencySpectrum offsetCompensation = freqSpec.copy();
	        
	        // define vector k and matrix M
	        Complex[] k = new Complex[calSpecs.length];
	        Complex[] l = new Complex[calSpecsDUTInterp.length];
	        Complex[] w = new Complex[calSpecsDUTInterp.length];
	        Complex[] o = new Complex[calSpecsDUTInterp.length];
	        // Matrix M
	        Complex[][] M = new Complex[3][3];
	        Complex[] q = new Complex[3];

	        // least-squares solution of the normal equations for every frequency
	        for (int f = 0; f < measCalSpec.phasors.length; f++) {
	        	// For standard i, k is its measured value and l its nominal value at this
	        	// frequency. The model k = (x0*l + x1)/(1 + x2*l) rearranges to x0*l + x1 - x2*k*l
	        	// = k, which is linear in x0, x1 and x2, with w = -k*l as the third column.
	        	for (int i = 0; i < k.length; i++) {
	        		k[i] = calSpecs[i].phasors[f];
	        		l[i] = calSpecsDUTInterp[i].phasors[f];
	        		w[i] = k[i].multiply(l[i]).negate();
	        		o[i] = new Complex(1, 0);
	        	}

	        	// Definition of system-matrix M
	        	Complex[][] a = {l,o,w};
	        	// M = A^H*A for the N x 3 matrix with columns l, o (ones) and w, conjugating the
	        	// first factor, and q below is A^H*k; M*x = q are the normal equations of the
	        	// complex least-squares fit. With exactly three standards and a nonsingular
	        	// system, the fit passes through all three, matching compensateTwoLoads.
	        	for (int i = 0; i < M.length; i++) {
	        		for (int j = 0; j < M[i].length; j++) {
	        			Complex sum = new Complex(0);
	        			for (int z = 0; z < calSpecs.length; z++) {
	        				sum = sum.add(a[i][z].conjugate().multiply(a[j][z]));
	        			}
	        			M[i][j] = sum;
	        		}
	        	}

	        	// Definition of vector q
	        	for (int i = 0; i < M.length; i++) {
	        		Complex sum = new Complex(0);
	        		for (int j = 0; j < calSpecs.length; j++) {
	        			sum = sum.add(a[i][j].conjugate().multiply(k[j]));
	        		}
	        		q[i] = sum;
	        	}

	        	// transpose M
	        	Complex[][] MTransposed = new Complex[3][3];
	        	for (int i = 0; i < 3; i++) {
	        		for (int j = 0; j < 3; j++) {
	        			MTransposed[i][j] = M[j][i];
	        		}
	        	}
	        	M = MTransposed;

	        	// Computation of solution by Cramer's rule
	        	Complex Det = MathFunctions.determinant(MTransposed);
	        	Complex x0 = MathFunctions.determinant(new Complex[][]{q,M[1],M[2]}).divide(Det);
	        	Complex x1 = MathFunctions.determinant(new Complex[][]{M[0],q,M[2]}).divide(Det);
	        	Complex x2 = MathFunctions.determinant(new Complex[][]{M[0],M[1],q}).divide(Det);
	        	missingDataCompensation.phasors[f] = x0;
	        	XCompensation.phasors[f] = x1;
	        	offsetCompensation.phasors[f] = x2;

	        	// Inverts the fitted model for the reading m: m = (x0*Z + x1)/(1 + x2*Z) gives Z =
	        	// (x1 - m)/(m*x2 - x0). For example, x0 = 1 and x1 = x2 = 0 form the identity and
	        	// return m.
	        	Complex m = freqSpec.phasors[f];
	        	measCalSpec.phasors[f] = x1.subtract(m).divide(m.multiply(x2).subtract(x0));
	        }
		    
		    FrequencySpectrum[] returns = new FrequencySpectrum[]{measCalSpec, 
		    		missingDataCompensation, XCompensation, offsetCompensation};
	        return returns[0];

        }
		default:{
			System.err.println("Impedance calculation failed because of invalid compensation type");
	         return null;
		}
	    } 	
    }
    
    /**
     * Same routing as compensate, applied to measSpec[0], extended with the 2-, 3- and 4-point
     * types; those receive the whole array because their formula reads a second spectrum.
     */
    public static FrequencySpectrum compensateMulti(CalibrationSet calData, FrequencySpectrum[] measSpec){
    	switch (calData.getModelType()) {
	        case Internal:                  return compensateOpenShortLoadZ(calData, measSpec[0]);
	        case External:                  return compensateOpenShortLoadZ(calData, measSpec[0]);                    
	        case Extension_MEA:             return compensateOpenShortLoadZ(calData, measSpec[0]);
	        case Extension_MUX32:
	        	if(calData.getCompensationModel()==null)
	        		return compensateOpenShortLoadZ(calData, measSpec[0]);
	        	else
        			return compensateCable(calData, measSpec[0]);
	        case Extension_MUX32_External:  return compensateOpenShortLoadZ(calData, measSpec[0]);
	        case Internal_Comp:             return compensateCable(calData, measSpec[0]);
	        case External_Interpolation:	return compensateInterpolated(calData, measSpec[0]);
	        case Internal_Open:				return compensateOpen(calData, measSpec[0]);
	        case Internal_Short:			return compensateShort(calData, measSpec[0]);
	        case Internal_OpenShort:		return compensateOpenShort(calData, measSpec[0]);
	        case Internal_OpenLoad:			return compensateOpenLoad(calData, measSpec[0]);
	        case Internal_ShortLoad:		return compensateShortLoad(calData, measSpec[0]);
	        case Internal_4Pt: 				return compensateWithReference(calData, measSpec);
	        case Internal_2Pt:				return compensateWithReference(calData, measSpec);
	        case Internal_3Pt: 				return compensateWithReference(calData, measSpec);
	        default: {
	            System.err.println("Impedance calculation failed because of invalid compensation type");
	            return null;
	        }
	    } 	
    }
    
    /**
     * Open/short/load correction Z = Zmodel*((l-o)*(m-s))/((m-o)*(l-s)), evaluated point by point.
     * It does no interpolation: calibration spectra 0 to 3 are read at the same index as measSpec,
     * so they need at least as many points in matching order, such as matchCalibration or
     * interpolateStandards produce. A reading equal to the load gives Zmodel, and one equal to the
     * short gives 0.
     */
    private static FrequencySpectrum compensateOpenShortLoadZ(CalibrationSet calData, FrequencySpectrum measSpec){

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 
            // read calibration data  
        	Complex o = calData.getCalSpecs()[0].phasors[f];	//open	ZOpen
            Complex s = calData.getCalSpecs()[1].phasors[f];	//short ZShort
            Complex l = calData.getCalSpecs()[2].phasors[f];	//load	Zref
            // Index 3 holds the impedance the load standard is modelled to have, not a reading; it
            // scales the normalised ratio.
            Complex zl = calData.getCalSpecs()[3].phasors[f];   //model ZRefModel
            Complex m = measSpec.phasors[f];					//meas	ZMeas
            // apply calibration
        	Complex a = l.subtract(o);
            Complex b = m.subtract(s);
            Complex c = m.subtract(o);
            Complex d = l.subtract(s);
            Complex e = zl;
            
            calibrated.phasors[f] = e.multiply((a.multiply(b)).divide((c.multiply(d))));
            // When load and short compare equal through equalTo, the factor d vanishes, so the
            // point is forced to 0 + 0j and reported instead of keeping the quotient.
            if (l.equalTo(s)){
            	calibrated.phasors[f].setReal(0);
            	calibrated.phasors[f].setImag(0);
            	System.err.println("load=short @f="+calibrated.getFrequencies()[f]+"Hz"+" : load=short ["+l+"]");
            }else{
	            // A zero real or imaginary part in c or d clears the matching part of the result
	            // and reports the point; the other part is kept.
	            if ( (c.getReal()==0) || (d.getReal()==0)) {
	            	calibrated.phasors[f].setReal(0);
	            	System.err.println("real=0 @f="+calibrated.getFrequencies()[f]+"Hz"+" : meas="+measSpec.phasors[f]+"; open="+o+"; load="+l+"; short="+s) ;
	            }
	            if ( (c.getImag()==0) || (d.getImag()==0)){
	            	calibrated.phasors[f].setImag(0);
	            	System.err.println("imag=0 @f="+calibrated.getFrequencies()[f]+"Hz"+" : meas="+measSpec.phasors[f]+"; open="+o+"; load="+l+"; short="+s) ;
	            }
            }
            
        }
        return calibrated;
    }
    
    /**
     * The interpolated spectra are set on calDataInterp, the object returned by calData.copy(),
     * and that object is passed to the open/short/load formula, which needs standards on the
     * measurement grid.
     */
    private static FrequencySpectrum compensateInterpolated(CalibrationSet calData, FrequencySpectrum measSpec){
    	// get copy
        CalibrationSet calDataInterp = calData.copy();
        // interpolate to match frequency
        FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );
        calDataInterp.setCalSpecs(calSpecsInterp);
        // apply calibration
        return compensateOpenShortLoadZ(calDataInterp, measSpec);
    }
    
    /**
     * Treats the open reading o as an admittance in parallel with the device: 1/m = 1/Z + 1/o
     * gives Z = m*o/(o - m). For example, o = 1000 and m = 500 give 1000. Only standard 0 is read.
     */
    private static FrequencySpectrum compensateOpen(CalibrationSet calData, FrequencySpectrum measSpec){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 

        	Complex o = calSpecsInterp[0].phasors[f];	//open	ZOpen
        	Complex m = measSpec.phasors[f];
        	// apply compensation
        	calibrated.phasors[f] = m.multiply(o).divide( o.subtract(m) );
        }
        return calibrated;
    }
    
    /**
     * Series short correction Z = m - s using standard 1; for example, m = 100 + 5j and s = 0.5 +
     * 5j give 99.5.
     */
    private static FrequencySpectrum compensateShort(CalibrationSet calData, FrequencySpectrum measSpec){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 

        	Complex s = calSpecsInterp[1].phasors[f];	//short	ZShort
        	Complex m = measSpec.phasors[f];
        	// apply compensation
        	calibrated.phasors[f] = m.subtract(s);
        }
        return calibrated;
    }
    
    /**
     * Removes the short in series first, then the open in parallel: with m' = m - s, Z = m'*o/(o -
     * m'). The open value o is used as measured, without the short taken out of it.
     */
    private static FrequencySpectrum compensateOpenShort(CalibrationSet calData, FrequencySpectrum measSpec){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 

        	Complex o = calSpecsInterp[0].phasors[f];	//open	ZOpen
        	Complex s = calSpecsInterp[1].phasors[f];	//short	ZShort
        	Complex m = measSpec.phasors[f];
        	// apply compensation
        	calibrated.phasors[f] = (m.subtract(s)).divide( (o.subtract(m.subtract(s))) ).multiply(o);

        }
        return calibrated;
    }
    
    /**
     * Open/load correction using standards 0, 2 and 3: Z = (o*(l - m) + Zmodel*(l - o))/(m - o). A
     * reading equal to the load l gives Zmodel, and m = o leaves a zero denominator.
     */
    private static FrequencySpectrum compensateOpenLoad(CalibrationSet calData, FrequencySpectrum measSpec){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 

            Complex o = calSpecsInterp[0].phasors[f];	//open	ZOpen
            Complex l = calSpecsInterp[2].phasors[f];	//load	ZLoad
            Complex zl = calSpecsInterp[3].phasors[f];  //model ZLoadModel
            Complex m = measSpec.phasors[f];
            // apply compensation
            Complex a = o.multiply(l.subtract(m));
            Complex b = zl.multiply(l.subtract(o));
            calibrated.phasors[f] = a.add(b).divide(m.subtract(o));
            
        }
        return calibrated;
    }
    
    /**
     * Short/load correction using standards 1, 2 and 3: Z = (m - s)*l*Zmodel/(l*(m + Zmodel) -
     * m*(Zmodel + s)). For m = l the denominator reduces to l*(l - s) and the result to Zmodel; m
     * = s gives 0.
     */
    private static FrequencySpectrum compensateShortLoad(CalibrationSet calData, FrequencySpectrum measSpec){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );

    	FrequencySpectrum calibrated = measSpec.copy();
        for (int f = 0; f < calibrated.phasors.length; f++) { 

            Complex s = calSpecsInterp[1].phasors[f];	//short	ZShort
            Complex l = calSpecsInterp[2].phasors[f];	//load	ZLoad
            Complex zl = calSpecsInterp[3].phasors[f];  //model ZLoadModel
            Complex m = measSpec.phasors[f];
            // apply compensation
            Complex a = m.subtract(s);
            Complex b = l.multiply(zl);
            Complex c = l.multiply(m.add(zl));
            Complex d = m.multiply(zl.add(s));			
            
            calibrated.phasors[f] = (a.multiply(b)).divide(c.subtract(d));


        }
        return calibrated;
    }
    
      	
    /**
     * Three-standard bilinear correction: calData holds the measured standards L0..L2 and
     * calDataDUT their nominal values Ld0..Ld2, both interpolated to measSpec's frequencies. Each
     * point solves a 3x3 system by Cramer's rule and then inverts the model for the reading m.
     * Only indices 0 to 2 of each set are read.
     */
    private static FrequencySpectrum compensateTwoLoads(CalibrationSet calData, FrequencySpectrum measSpec, CalibrationSet calDataDUT, boolean isOpenIncluded){
    	// read calibration data
    	FrequencySpectrum[] calSpecsInterp = interpolateStandards( calData, measSpec.getFrequencies() );
    	FrequencySpectrum[] calSpecsDUTInterp = interpolateStandards( calDataDUT, measSpec.getFrequencies());
    	FrequencySpectrum calibrated = measSpec.copy();
    	// Shared by every frequency and by both branches; it is only read.
    	Complex[] ones = {new Complex(1,0),new Complex(1,0),new Complex(1,0)};
    	if(!isOpenIncluded){
	    	for (int f = 0; f < calibrated.phasors.length; f++) {
					        	
				Complex L0 = calSpecsInterp[0].phasors[f];
				Complex L1 = calSpecsInterp[1].phasors[f];
				Complex L2 = calSpecsInterp[2].phasors[f];
				Complex Ld0 = calSpecsDUTInterp[0].phasors[f];
				Complex Ld1 = calSpecsDUTInterp[1].phasors[f];
				Complex Ld2 = calSpecsDUTInterp[2].phasors[f];
				
			    // For each standard, a*Ld + b - c*L*Ld = L, that is L = (a*Ld + b)/(1 + c*Ld). The
			    // arrays are coefficient rows, so replacing one with cals is Cramer's rule on the
			    // transposed system.
			    Complex[] cals = {L0,L1,L2};
			    Complex[] a0 = {Ld0,Ld1,Ld2};
				Complex[] a1 = ones;
				Complex[] a2 = {L0.multiply(Ld0).negate(),L1.multiply(Ld1).negate(),L2.multiply(Ld2).negate()};
				Complex Det = MathFunctions.determinant(new Complex[][]{a0,a1,a2});
				Complex a = MathFunctions.determinant(new Complex[][]{cals,a1,a2}).divide(Det);
				Complex b = MathFunctions.determinant(new Complex[][]{a0,cals,a2}).divide(Det);
				Complex c = MathFunctions.determinant(new Complex[][]{a0,a1,cals}).divide(Det);
				
				Complex m = measSpec.phasors[f];
	
				// Solves m = (a*Z + b)/(1 + c*Z) for Z; for example, a = 1 and b = c = 0 return m
				// unchanged.
				calibrated.phasors[f] = b.subtract(m).divide(m.multiply(c).subtract(a));
	        }
    	}else{
	    	Complex zero = new Complex (0);
	    	for (int f = 0; f < calibrated.phasors.length; f++) { 
				        	
				Complex L0 = calSpecsInterp[0].phasors[f];
				Complex L1 = calSpecsInterp[1].phasors[f];
				Complex L2 = calSpecsInterp[2].phasors[f];
				Complex Ld0 = calSpecsDUTInterp[0].phasors[f];
				Complex Ld1 = calSpecsDUTInterp[1].phasors[f];
				Complex Ld2 = calSpecsDUTInterp[2].phasors[f];
				// Works with nominal admittances, so an open standard of infinite magnitude
				// becomes 0 instead of an infinite coefficient; any finite nominal value is
				// inverted.
				Complex Ld0inv;
				if (Ld0.absSquared()==Double.POSITIVE_INFINITY) Ld0inv=zero.copy(); 
				else Ld0inv = Ld0.reciprocal();
				Complex Ld1inv; 
				if (Ld1.absSquared()==Double.POSITIVE_INFINITY) Ld1inv= zero.copy();
				else Ld1inv = Ld1.reciprocal();
				Complex Ld2inv;
				if (Ld2.absSquared()==Double.POSITIVE_INFINITY) Ld2inv= zero.copy();
				else Ld2inv = Ld2.reciprocal();
					    
			    Complex[] cals = {L0,L1,L2};
			    Complex[] a0 = ones;
				Complex[] a1 = {Ld0inv,Ld1inv,Ld2inv};
				// The equations a + b/Ld - d*L/Ld = L are the model L = (a*Ld + b)/(Ld + d)
				// divided by Ld. For an open standard (1/Ld = 0) this reduces to a = L, so a
				// equals the measured open.
				Complex[] a2 = {L0.multiply(Ld0inv).negate(),L1.multiply(Ld1inv).negate(),L2.multiply(Ld2inv).negate()};
				Complex Det = MathFunctions.determinant(new Complex[][]{a0,a1,a2});
				Complex a = MathFunctions.determinant(new Complex[][]{cals,a1,a2}).divide(Det);
				Complex b = MathFunctions.determinant(new Complex[][]{a0,cals,a2}).divide(Det);
				Complex d = MathFunctions.determinant(new Complex[][]{a0,a1,cals}).divide(Det);
				
				Complex m = measSpec.phasors[f];
	
				// Inverts m = (a*Z + b)/(Z + d) to Z = (b - m*d)/(m - a), so a reading equal to
				// the measured open a leaves a zero denominator.
				calibrated.phasors[f] = (b.subtract(m.multiply(d))).divide(m.subtract(a));
	
	        }
    	}
    	return calibrated;
    	
    }
    
    /**
     * Interpolates complex-valued calibration data (standards) to match a given frequency base.
     * @param calData calibration data holding the standards
     * @param FrequencyBase frequencies to interpolate to
     * @return interpolated standards; all entries stay null if the frequency base is out of range
     */
    private static FrequencySpectrum[] interpolateStandards(CalibrationSet calData, double[] FrequencyBase){
    	// Does interpolation make sense?
    	double[] freqCal = calData.getCalSpecs()[0].getFrequencies();
    	// The range test uses the frequencies of standard 0 only; each standard is later resampled
    	// against its own frequency axis.
    	double[] freqMeas = FrequencyBase;
    	// read Range of data
    	double minFCal = freqCal[0], maxFCal = freqCal[0], minFMeas = freqMeas[0], maxFMeas = freqMeas[0]; 
    	// Minimum and maximum are found by scanning, so neither axis has to be sorted for the
    	// range test.
    	for (int i=1; i < freqCal.length; i++){
    		if (minFCal > freqCal[i]) minFCal = freqCal[i];
    		if (maxFCal < freqCal[i]) maxFCal = freqCal[i];
    	}
		for (int i=1; i < freqMeas.length; i++){
	   		if (minFMeas > freqMeas[i]) minFMeas = freqMeas[i];
	   		if (maxFMeas < freqMeas[i]) maxFMeas = freqMeas[i];
	   	}
			
		// The test below compares round(f/0.14), which lets the measurement range reach slightly
		// past the calibration range. minFCal = 100.0 and minFMeas = 99.95 both round to 714 and
		// pass, while minFCal = 100.05 rounds to 715 and rejects a measurement start of 100.0
		// (714).
		FrequencySpectrum[] calSpecs = calData.getCalSpecs();
    	// Create processed data array
    	FrequencySpectrum[] calSpecsInterp = new FrequencySpectrum[ calSpecs.length ];
    	// Error Handling:
    	if( Math.round(minFCal/0.14)<=Math.round(minFMeas/0.14) & Math.round(maxFMeas/0.14)<=Math.round(maxFCal/0.14) ){
    		// Interpolate Data:
	    	for (int i = 0; i < calSpecsInterp.length; i++){
	    		// Null standards stay null, and the result keeps the same length and index meaning
	    		// as calData's array.
	    		if ( calSpecs[i] != null ) 
		    	{	
	    			freqCal = calData.getCalSpecs()[i].getFrequencies();
	    			// log-log interpolation of Absolute Values
	    			double[] AbsValIp = MeasurementUtils.interpolateLogLinear(freqCal, calSpecs[i].getAbsoluteValues(), freqMeas); 
	    			double[] PhaseValIp = MeasurementUtils.interpolateLinear(freqCal, calSpecs[i].getPhases(), freqMeas);
	    			calSpecsInterp[i] = new FrequencySpectrum(AbsValIp, PhaseValIp, freqMeas,true);
				}
	    	}
    	}else{
    		// Out-of-range input is reported on stderr and in a modal dialog, and the returned
    		// array then keeps null in every slot.
    		System.err.println("Out of Range of Frqeuency Base: cal. data : " + minFCal + ", " + maxFCal + " meas. data : " + minFMeas + ", " + maxFMeas);
    		JOptionPane.showMessageDialog(null, "Out of Range of Frequency Base" +
            		"\n     cal. data : (" + minFCal + ", " + maxFCal +")"+
            		"\n meas. data : (" + minFMeas + ", " + maxFMeas +")"
                , "Compensation Failed", JOptionPane.WARNING_MESSAGE);
    	}
    	
    	
		return calSpecsInterp;
    }
    
	/**
	 * Chooses between the plain open/short/load formula and the coax formula from the model field
	 * of the set's compensation model. The three cable constants all take the coax path, and the
	 * code after the switch runs only for a value none of the cases lists.
	 */
	private static FrequencySpectrum compensateCable(CalibrationSet calData, FrequencySpectrum measSpec) {
		switch(calData.getCompensationModel().model){
			case None: 					return compensateOpenShortLoadZ(calData, measSpec);
										
			case GeneralCoaxCable:		return compensateCoaxCable(calData, measSpec);
			case StdBncRG58: 			return compensateCoaxCable(calData, measSpec);
			case StdSmaRG174: 			return compensateCoaxCable(calData, measSpec);
		}
		// default
		System.err.println("Could not use compensation since there was no model specified");
		return compensateOpenShortLoadZ(calData, measSpec);
		
	}
		
	/**
	 * Open/short/load correction extended with a cable described by a series term zl and a shunt
	 * term zc, both evaluated at each frequency from the compensation model cast to
	 * GeneralCoaxCable. Calibration spectra are read at the measurement index, without
	 * interpolation. With zl = 0 the a term vanishes, and as |zc| grows the d term becomes
	 * negligible, leaving Zmodel*((l-o)*(m-s))/((m-o)*(l-s)), the plain open/short/load result.
	 */
	private static FrequencySpectrum compensateCoaxCable(CalibrationSet calData, FrequencySpectrum measSpec) {	
	
		FrequencySpectrum calibrated = measSpec.copy();
		Complex two = new Complex(2);
		Impedance zlImp = ((GeneralCoaxCable)calData.getCompensationModel()).getImpedance();
		Impedance zcImp = ((GeneralCoaxCable)calData.getCompensationModel()).getCapacitance();
		for (int cal_array_coord = 0; cal_array_coord < calibrated.phasors.length; cal_array_coord++) {
		    
		            Complex meas = measSpec.phasors[cal_array_coord];
		            Complex open = calData.getCalSpecs()[0].phasors[cal_array_coord]	;
		            Complex short1 = calData.getCalSpecs()[1].phasors[cal_array_coord];
		            Complex load = calData.getCalSpecs()[2].phasors[cal_array_coord];
		            Complex zload = calData.getCalSpecs()[3].phasors[cal_array_coord];
		    
		            double frequency = calibrated.getFrequencies()[cal_array_coord];
		            
		            Complex zl = zlImp.evaluate(frequency);
		            Complex zc = zcImp.evaluate(frequency);

		            Complex a = two.multiply(meas.subtract(open)).multiply(load.subtract(short1)).multiply(zc).multiply(zl).negate();
		            Complex b = load.subtract(open).multiply(zload).multiply(short1.negate().multiply(zc).add(meas.multiply(zc.add(two.multiply(zl)))));
		            Complex c = zc.multiply(meas.subtract(open)).multiply(load.subtract(short1));
		            Complex d = meas.multiply(zload).multiply(open.subtract(load));
		        calibrated.phasors[cal_array_coord] = a.add(b).divide(c.add(d));
		}
		return calibrated;		
	}
	
	
	/**
	 * Reference-resistor method: measSpec[1] divided by zRef from calibration spectrum 0 and
	 * negated gives the current i, and Z = measSpec[0]/i. For example, u = 2, measSpec[1] = -1 and
	 * zRef = 100 give i = 0.01 and Z = 200. measSpec needs two spectra, and zRef needs at least as
	 * many points as measSpec[0].
	 */
	private static FrequencySpectrum compensateWithReference(CalibrationSet calData, FrequencySpectrum[] measSpec){
		FrequencySpectrum calibrated = measSpec[0].copy();
		Complex[] zRef = calData.getCalSpecs()[0].phasors;
		      for (int k = 0; k < calibrated.phasors.length; k++) { 
		          Complex u = measSpec[0].phasors[k];	
		          Complex i = measSpec[1].phasors[k].divide(zRef[k]).negate();
		          calibrated.phasors[k] = u.divide(i);
		          
		      }
		      return calibrated;
		      
		  }
	
	/**
	 * Checks a given setup (in particular the frequency spectrum) for compatibility with a given calibration data set.
	 * If incompatible, it returns null. Otherwise the calibration values at the setup frequencies are picked.
	 * @param setupToCheck the measurement setup to check
	 * @param calData the given calibration data set
	 * @return a new calibration set matching the setup frequencies, the given set if it needs no processing, or null
	 */
	public static CalibrationSet matchCalibration(MeasurementSetup2 setupToCheck, CalibrationSet calData) {
		
	// Check startup conditions
        if (calData==null || setupToCheck== null) return null; //null as error number
        // no calibration, no frequency dependency
        if (calData.getCalSpecs() == null)
        	// no processing needed
        	return calData; 
        // check if the cal data contains enough info for interpolation
        if (calData.getShortSpec() == null || calData.getOpenSpec() == null ||
        	calData.getLoadSpec() == null || calData.getZLoadSpec() == null){
        	// Incomplete standards clear the spectra on the passed calData object itself, not on a
        	// new set, and return it.
        	calData.setCalSpecs((FrequencySpectrum[]) null);
        	return calData;
        }
        // get the frequencies from the measurement setup
	    double[] setupFreqs = setupToCheck.getDdsFrequencies();
	    // get the frequencies from the calibration file
	    double[] calFreqs = calData.getShortSpec().getFrequencies();
	    // If it requires aditional frequencies, then return calibration failed
	    if (setupFreqs.length > calFreqs.length)
	    	return null;
	    
	    // initialize new spectra taking into account the setup frequencies
	    FrequencySpectrum[] calSpecs = new FrequencySpectrum[4];
	    // Four empty spectra sized to the setup, filled in setup order at slot counter.
	    calSpecs[0] = new FrequencySpectrum(setupFreqs.length);
	    calSpecs[1] = new FrequencySpectrum(setupFreqs.length);
	    calSpecs[2] = new FrequencySpectrum(setupFreqs.length);
	    calSpecs[3] = new FrequencySpectrum(setupFreqs.length);
	    
	    int counter = 0;
	    // step over the setup frequencies
	    for (int i = 0; i < setupFreqs.length; i++){
	    	// check all available frequencies in the cal file to find the value
	    	// needed from the setup
	        for (int j = 0; j < calFreqs.length; j++){
	            // A calibration point matches when it lies within 1e-3 Hz; the first match wins,
	            // and the stored frequency is the calibration one. For example, setup {1000, 2000}
	            // against calibration {500, 1000.0004, 2000} matches both, giving points at
	            // 1000.0004 and 2000.
	            if( Math.abs(setupFreqs[i]-calFreqs[j]) < 1e-3 ){ //  check similarity
	            	// set values for every spectrum
	            	calSpecs[0].setValue(counter, calData.getOpenSpec().phasors[j].getReal(),
	            			calData.getOpenSpec().phasors[j].getImag(), calFreqs[j]);
	            	calSpecs[1].setValue(counter, calData.getShortSpec().phasors[j].getReal(),
	            			calData.getShortSpec().phasors[j].getImag(), calFreqs[j]);
	            	calSpecs[2].setValue(counter, calData.getLoadSpec().phasors[j].getReal(),
	            			calData.getLoadSpec().phasors[j].getImag(), calFreqs[j]);
	            	calSpecs[3].setValue(counter, calData.getZLoadSpec().phasors[j].getReal(),
	            			calData.getZLoadSpec().phasors[j].getImag(), calFreqs[j]);	
	            	
	                counter++;
	                break;
	            }
	        }
	    }
	    // Every setup frequency must find a match; a single miss returns null rather than a
	    // partial set. A duplicated setup frequency matches the same calibration point again and
	    // fills two slots.
	    if(counter==setupFreqs.length){
	    	return new CalibrationSet(calSpecs, calData.getModelType(), calData.getCompensationModel());
	    }else{
	    	return null;
	    }
	}
}
