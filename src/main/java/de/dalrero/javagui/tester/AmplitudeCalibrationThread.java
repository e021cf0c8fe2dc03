/*
 * Runs an amplitude calibration in its own thread. It asks the user to connect the test chip,
 * resets the device calibration to gain 1 and offset 0, and runs one frequency sweep with one
 * block per amplitude. It then fits a gain and an offset to the measured magnitudes and offers the
 * result to the user. If the user accepts, it sends the values to the device and writes them to a
 * text file. runMeasurement feeds fitAmplitudeCalibration, and applyCalibration runs both before
 * the measurement and after the user accepts.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This thread measures the amplitude calibration of the TIA
 *
 */
final class AmplitudeCalibrationThread extends Thread
{
	/**instance of {@link HybridAmpTestHost}*/
	private HybridAmpTestHost owner = null;
	
	/**
	 * Creates an instance of this class (which itself is a thread)
	 * @param owner instance of {@link HybridAmpTestHost}
	 * @param name name of the calibration
	 */
	AmplitudeCalibrationThread(HybridAmpTestHost owner, String name) 
	{
		// The name is handed to Thread, so it becomes the thread name.
		super(name);
		this.owner = owner;
	}
	
	/**
	 * Run the amplitude calibration
	 */
	@Override
	public final void run() 
	{	
		// Abfrage, dass Testchip angeschlossen werden soll und warten auf Antwort des Benutzers
		int answer = JOptionPane.showConfirmDialog(null, "Please connect TestChip, so that there are 10k between Ext1 and Ext2","Attention",JOptionPane.OK_CANCEL_OPTION);
		
		// Im Falle: Cancel -> Abbruch
		if (answer != JOptionPane.OK_OPTION)
			return;
		
		// One row per calibration mode; the mode loop below runs only for mode 0, so one row is
		// enough.
		double[][] calValues = new double[1][];
		double[] found = new double[2];
		
		// Gain 1 and offset 0 are sent and saved first, so the sweep measures the uncorrected
		// characteristic and an earlier calibration does not distort the fit.
		applyCalibration(1.0, 0.0);
		// These amplitudes are both the set-points of the sweep blocks and, scaled by 1000, the x
		// values of the fit.
		double[] amplitudes= MathUtil.rangeByIncrement(25.0, 1.0, -4.0);
		int[] channels = {61};
		
		// The bounds 0..0 run the body exactly once, so channels[cal_Mode] and calValues[cal_Mode]
		// only ever use index 0.
		for (int cal_Mode=0; cal_Mode<=0; cal_Mode++)
		{
			MeasurementSetup_FrequencySweep setup;
	    	setup = new MeasurementSetup_FrequencySweep();
	    	setup.setDevice(owner.dialog.hardware);
	    	
	    	setup.setChannelSelection(owner.dialog.controller.getSettings().getChannelSelection());
			setup.setName("AC-Amps_" + channels[cal_Mode]);
			
			// Define the Stimulation and MeasCh
			setup.setChannelSelection(64); //Hardcoded
			setup.setChannelIndices(channels);
		
			// Settings for the actual measurement
			for (double amp : amplitudes)
			{
				// Each amplitude adds one block with 11 frequency points between 1 kHz and 10 kHz.
				// The fit below is told 11 frequencies per amplitude, so these two counts must
				// stay equal or its index arithmetic reads the wrong samples.
				setup.addBlock(1e3, 10e3, 11, 1, 1.0, amp, 0, 0, 0, 0, 0);								
			}
			
			// With the single channel index 61 this is 1, so runMeasurement waits for one batch of
			// spectra.
			int sampleCount = setup.getChannelIndices().length;

			// Hole die Daten der Messung
			FrequencySpectrum spec = runMeasurement(setup, sampleCount)[0];
			
			// The fit reports no progress, so the bar shows an indeterminate "Analyzing..." state
			// until the fit returns.
			owner.dialog.controller.getProgressBar().setIndeterminate(true);
			owner.dialog.controller.getProgressBar().setString("Analyzing...");
			owner.dialog.controller.getProgressBar().setStringPainted(true);
			
			// The fit returns gain, offset and a capacitance; only the first two are copied into
			// found below.
			calValues[cal_Mode] = fitAmplitudeCalibration(
					spec,
					amplitudes.length, 
					11, 
					MathUtil.scale(amplitudes, 1000.0), 
					true);
			
			owner.dialog.controller.getProgressBar().setIndeterminate(false);
			owner.dialog.controller.getProgressBar().setStringPainted(false);
			found[0] = calValues[0][0];
			found[1] = calValues[0][1];
		}	
		
		// The offset is negated for display, for applyCalibration and for the file, so all three
		// use the same sign.
		int res = JOptionPane.showConfirmDialog(null, "Set: Gain: " + MathDspUtils.formatScientific(found[0], 2) 
					  + "    Offset: " + MathDspUtils.formatScientific(-1.0*found[1], 2), "SetParams", JOptionPane.OK_CANCEL_OPTION);  

		if (res == JOptionPane.OK_OPTION) 
		{
			applyCalibration(found[0], -1.0*found[1]);	
			
			// The directory path is appended to the desktop directory and created before the file
			// is opened.
			String calPath="\\Pcor\\AC-Amp-CalValues\\";
			String calFileName ="AC-Amp-CalValues";			 
			String calValString = MathDspUtils.desktopDir+calPath+calFileName;
			double[] cal = new double[]{found[0],-1.0*found[1]};
			// The result of mkdirs is not checked; if the directory is missing, the PrintWriter
			// constructor throws FileNotFoundException, which is caught below.
			new File(MathDspUtils.desktopDir+calPath).mkdirs();
			PrintWriter calPrinter = null;
			
			try {
				calPrinter = new PrintWriter(calValString+".txt");
				// The file holds one line: gain, a tab, then the negated offset, each formatted
				// with 3 digits.
				calPrinter.print(MathDspUtils.formatScientific(cal[0], 3)
						 + "\t" + MathDspUtils.formatScientific(cal[1],3));
			}catch (FileNotFoundException e) {
				System.out.println("FileNotFound");
			}
			finally {
				// The writer is null when opening failed, so it is closed only if it was created.
				if (calPrinter != null)
					calPrinter.close();
			}
				
		}

	}                   
	
	/**
	 * Fit gain and offset of the amplitude characteristic
	 * @param spec 							Frequency Spektrum
	 * @param amplitudeSets 				Length amplitudes
	 * @param frequencySets   				Count of Fequency
	 * @param measuredTIAGainSets           Amplitudes
	 * @param plotPlease					Plot Results      
	 * @return 								mean gain, mean offset and TIA capacitance
	 */
	private static double[] fitAmplitudeCalibration(FrequencySpectrum spec, int amplitudeSets, int frequencySets, double[] measuredTIAGainSets, boolean plotPlease)
	{
		// Candidate capacitances for the stage model, generated between 35 pF and 45 pF with a
		// 0.01 pF increment. Each candidate is tested in the search loop below.
		double[] capToTest = MathUtil.rangeByIncrement(35e-12, 45e-12, 0.01e-12); // Capacitoraray generieren

		FrequencySpectrum[] measSpec = new FrequencySpectrum[amplitudeSets];
		FrequencySpectrum[] resultSpec = new FrequencySpectrum[amplitudeSets];
		FrequencySpectrum[] tempResultsSpec = new FrequencySpectrum[amplitudeSets];

		Vector<Double> std = new Vector<Double>();

		double gain[] = new double[frequencySets];
		double offset[] = new double[frequencySets];
	

		// Definieren der Daten pro Frequenz je Differential Frequency
		double[][] newMeasuredTIAGainSets= new double[frequencySets][amplitudeSets];
		double[][] gainCorrectedSets = new double[frequencySets][amplitudeSets];
		double[][] pCorPairs= new double[frequencySets][amplitudeSets];
		double[][] absoluteWorstErrorSets = new double[amplitudeSets][frequencySets];
		double[][] absoluteErrorOffset = new double[frequencySets][amplitudeSets];			
		double[][] singleDifferentialMeasurement = new double[amplitudeSets][frequencySets]; 
		double[][] tempAbsStds = new double[amplitudeSets][frequencySets];
		double[][] singleFrequencies = new double[amplitudeSets][frequencySets];


		Signal[] CorrPlots = new Signal[frequencySets];
		Signal[] TIAGainDevCorrPlots = new Signal[frequencySets];
		Signal[] TIAGainRelCorrPlots= new Signal[frequencySets];
		
		for (int amplitudeSetNumber = 0; amplitudeSetNumber < amplitudeSets; ++amplitudeSetNumber)
		{
			// Definieren der Daten pro Frequenz je Differential Frequency
			for (int frequencySet = 0; frequencySet < frequencySets ; ++frequencySet)
			{
				// spec holds the sweep amplitude-major: with 11 frequencies, amplitude set 2 at
				// frequency 3 is index 11*2+3 = 25. Real parts are the measured values; the
				// imaginary array is copied as the second component.
				singleDifferentialMeasurement[amplitudeSetNumber][frequencySet] = spec.getReal()[ frequencySets * amplitudeSetNumber + frequencySet ];  		
				tempAbsStds[amplitudeSetNumber][frequencySet] =  spec.getImag()[ frequencySets * amplitudeSetNumber + frequencySet ]; 
				singleFrequencies[amplitudeSetNumber][frequencySet] =  spec.getFrequencies()[ frequencySets * amplitudeSetNumber + frequencySet ];		
			}

		}

			// Reference stage model: 2 MΩ in parallel with 38.7 pF, evaluated at the frequencies
			// of the first amplitude set and negated.
			Impedance minGain	= Impedance.rcParallel(2e6,3.87e-11);
			
			FrequencySpectrum minGain_Stage = new FrequencySpectrum(minGain,singleFrequencies[0]);
			
			FrequencySpectrum.scale(minGain_Stage, -1.0);
			
			// For each amplitude set, resultSpec becomes the reference stage scaled by the
			// set-point times 1e4, divided by the measured spectrum.
			for (int i = 0; i < amplitudeSets; i++)
			{
				measSpec[i] = new FrequencySpectrum(singleDifferentialMeasurement[i], tempAbsStds[i], singleFrequencies[i]);
				resultSpec[i] = FrequencySpectrum.scale(minGain_Stage.copy(),measuredTIAGainSets[i]*1e4);
				resultSpec[i] = FrequencySpectrum.divideBy(resultSpec[i].copy(), measSpec[i].copy());
			}
			
			minGain = Impedance.rcParallel( 2e6,  3.87e-11);

			Impedance bestGain = null;

			// For each candidate capacitance, the candidate stage spectrum is divided by every
			// resultSpec and its magnitudes are taken. Because only magnitudes are used, the sign
			// of the candidate spectrum does not change the outcome.
			for (double cap : capToTest)
			{
				
				// calculate the current Loading Caps Impedance
				Impedance capImp = Impedance.rcParallel(2e6, cap);

				// build the frequency spectrum with loading cap
				FrequencySpectrum bestStageSpecLoadingCaps = new FrequencySpectrum(capImp, singleFrequencies[0]);

				// Calculate the g differential estimates
				for (int j = 0; j < amplitudeSets; ++j)
				{
					tempResultsSpec[j] = bestStageSpecLoadingCaps.divide(resultSpec[j].copy());					
					absoluteWorstErrorSets[j] = tempResultsSpec[j].getAbsoluteValues();
				}

				// Calculate the gain for each frequency
				for (int j = 0; j < frequencySets; j++) 
				{		
					double[] differentialGain = new double[amplitudeSets];

					for (int k = 0; k < amplitudeSets; k++)
						differentialGain[k] = absoluteWorstErrorSets[k][j];

					double[] linearRegressionGainCorrections = LinearFit.linearRegression(measuredTIAGainSets, differentialGain);
					gain[j] = 1.0 / linearRegressionGainCorrections[0];
			    }	

				// Adds exactly one spread value per candidate, so std index i belongs to
				// capToTest[i].
				std.add(Statistics.stdDev(gain));
			}
				
			// the capacitance with the smallest gain deviation over frequency is the best one
			int bestValue= MathUtil.indexOfClosest(MathUtil.min(std), std.toArray(new Double[0]));
			bestGain = Impedance.rcParallel(2e6,capToTest[bestValue]);
			System.out.println("bestCap "+MathDspUtils.formatScientific(capToTest[bestValue],1)+"F");
			
			FrequencySpectrum bestStageSpec = new FrequencySpectrum(bestGain, singleFrequencies[0]);
			FrequencySpectrum.scale(bestStageSpec, -1.0);
			
			// The search is repeated for the chosen capacitance only, and gain is overwritten with
			// that candidate's per-frequency gains.
			for (int j = 0; j < amplitudeSets; ++j)
			{
				tempResultsSpec[j] = bestStageSpec.divide(resultSpec[j].copy());
				absoluteWorstErrorSets[j] = tempResultsSpec[j].getAbsoluteValues();
			}
			
			// Transposes the magnitudes into frequency-major rows, one per plotted curve.
			for (int i = 0; i < frequencySets; ++i) 
			{
				for (int j = 0; j < amplitudeSets; ++j)
				{
					newMeasuredTIAGainSets[i][j]=absoluteWorstErrorSets[j][i];		
				}
			}
			
			for (int i = 0; i < frequencySets; ++i) 
			{
				double[] differentialGain = new double[amplitudeSets];
				for (int j = 0; j < amplitudeSets; ++j)
					differentialGain[j] = absoluteWorstErrorSets[j][i];
				
				double[] linearRegressionGainCorrections = LinearFit.linearRegression(measuredTIAGainSets, differentialGain);
				gain[i] = 1.0 / linearRegressionGainCorrections[0];
			}
			
			// Mean over frequencies of the per-frequency gains; this mean is the calibration gain.
			double GainMean = Statistics.mean(gain);
											

			for (int i_frequency = 0; i_frequency < frequencySets ; ++i_frequency)				
			{				
				CorrPlots[i_frequency] = new Signal(measuredTIAGainSets, newMeasuredTIAGainSets[i_frequency],"f=" + MathDspUtils.formatScientific(singleFrequencies[0][i_frequency], 0));
				// Each magnitude is divided by the mean gain and the set-point is subtracted. The
				// mean of these residuals per frequency is that frequency's offset.
				gainCorrectedSets[i_frequency] = MathUtil.divideScalar(newMeasuredTIAGainSets[i_frequency], GainMean);
				absoluteErrorOffset[i_frequency] = MathUtil.subtract(gainCorrectedSets[i_frequency],measuredTIAGainSets);
				// The sign of each per-frequency offset is kept, so avgOffset may be negative.
				offset[i_frequency] = Statistics.mean(absoluteErrorOffset[i_frequency]);			
			}

			// Mean offset over all frequencies; this value is returned and negated by run.
			double avgOffset= Statistics.mean(offset);
			//Calculating the absolute DeviationErrorValue                                        
			
			for (int i_frequency = 0; i_frequency < frequencySets ; ++i_frequency)	
			{
				// Residuals after removing the mean offset go to the deviation plot. The relative
				// difference of offset-corrected values against set-points goes to the percent
				// plot.
				double[] tempInputElementsErrors=MathUtil.subtractScalar(absoluteErrorOffset[i_frequency], avgOffset);

				double[] absoluteWorstErrorSet = Statistics.relativeDifference(MathUtil.subtractScalar(gainCorrectedSets[i_frequency], avgOffset),measuredTIAGainSets);
				TIAGainDevCorrPlots[i_frequency]	= new Signal(measuredTIAGainSets, tempInputElementsErrors, "f=" + MathDspUtils.formatScientific(singleFrequencies[0][i_frequency], 0));
				TIAGainRelCorrPlots[i_frequency]	= new Signal(measuredTIAGainSets, absoluteWorstErrorSet, "f=" + MathDspUtils.formatScientific(singleFrequencies[0][i_frequency], 0));
				pCorPairs[i_frequency] = tempInputElementsErrors;
			}		
		
		if (plotPlease == true){
			
		// Plotters 0, 1 and 2 show the raw characteristic, the absolute deviation and the relative
		// deviation. Each frequency adds one curve to each plotter.
		PlotWindow CorrPlots2 = new PlotWindow();
			CorrPlots2.setTitle("Amplituden Kennlinie");
			CorrPlots2.addEmptyPlotter();
			CorrPlots2.addEmptyPlotter();
			CorrPlots2.getPlotters().get(0).setXAxisLabel("Vset[V]");
			CorrPlots2.getPlotters().get(0).setYAxisLabel("Vpeak[V]");
			CorrPlots2.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
			CorrPlots2.getPlotters().get(2).setXAxisLabel("Vset[V]");
			CorrPlots2.getPlotters().get(2).setYAxisLabel("(Vpeak_corr / Vset) [%]");
			CorrPlots2.getPlotters().get(2).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			CorrPlots2.getPlotters().get(1).setXAxisLabel("Vset[V]");
			CorrPlots2.getPlotters().get(1).setYAxisLabel("(Vpeak_corr - Vset) [V]");
			CorrPlots2.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);

			// The caption shows each value with its spread across frequency; the offset is negated
			// here, matching what run displays.
			String legendGainOffset1 = "gain: " 	+ MathDspUtils.formatScientific(GainMean,1) 
													+ " ("+  MathDspUtils.formatScientific(Statistics.stdDev(gain), 0)+")"
									 + "    offset: "+ MathDspUtils.formatScientific(-1.0*avgOffset,1) 
									        +" ("+  MathDspUtils.formatScientific(Statistics.stdDev(offset), 0)+")";
			
			CorrPlots2.getPlotters().get(1).setCaption(legendGainOffset1);	
			for (int i_frequency = 0; i_frequency < frequencySets ; ++i_frequency)	
			{
				CorrPlots2.updateSignal(0, CorrPlots[i_frequency]);
				CorrPlots2.updateSignal(1, TIAGainDevCorrPlots[i_frequency]);
				CorrPlots2.updateSignal(2, TIAGainRelCorrPlots[i_frequency]);

			}			

				// PLOTTER_GAIN_GAIN
		PlotWindow PlotterGainGain = new PlotWindow();
			PlotterGainGain.setTitle("Gain/Offset vs frequency");
			PlotterGainGain.addEmptyPlotter();
			PlotterGainGain.getPlotters().get(0).setXAxisLabel("f[Hz]");
			PlotterGainGain.getPlotters().get(0).setYAxisLabel("Gain");
			PlotterGainGain.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
			PlotterGainGain.getPlotters().get(1).setXAxisLabel("f[Hz]");
			PlotterGainGain.getPlotters().get(1).setYAxisLabel("Offset [V]");
			PlotterGainGain.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
			PlotterGainGain.addSignal(0, singleFrequencies[0], gain);
			PlotterGainGain.addSignal(1, singleFrequencies[0], offset);
			}
		

			// The third element is the fixed reference capacitance, not the one selected by the
			// search; run reads only the first two.
			return new double[]{GainMean, avgOffset, 3.87e-11};

		
}
	
	
	/**
	 * Run a measurement and collect the first spectrum of every received block
	 * @param setup       {@link MeasurementSetup_FrequencySweep} 
	 * @param sampleCount number of spectra to collect
	 * @return the collected spectra
	 */
	private FrequencySpectrum[] runMeasurement(MeasurementSetup_FrequencySweep setup, int sampleCount) 
	{
		// Starts the streamer and polls it every 2 ms. The oldest pending batch is taken each
		// round until sampleCount batches have arrived, and then the streamer is told to finish.
		System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis())+ ": Start");
		Vector<FrequencySpectrum[]> vector = new Vector<FrequencySpectrum[]>();
		
		PhenoCorStreamer streamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, setup);
		streamer.start();
		while (!streamer.isFinished())
		{
			// Takes the oldest pending batch (each batch is handed out once), polled every 2 ms.
			FrequencySpectrum[] spectra = streamer.getSpectra()[0];
			if (spectra != null)
				vector.add(spectra);
			if (vector.size() >= sampleCount)
				streamer.finish();
			MathDspUtils.sleepMillis(2);
		}
		
		// Keeps only the first spectrum of each collected batch. If fewer than sampleCount batches
		// arrived before the streamer finished, the remaining entries stay null.
		FrequencySpectrum[] result = new FrequencySpectrum[sampleCount];
		int index = 0;
		for (FrequencySpectrum[] spectra : vector)
			result[index++] = spectra[0];
		
		System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis())+ ": Stop");
		return result;
	}

	
	/**
	 * Apply the calibration
	 * @param	gain to apply
	 * @param	offset to apply                                                      	
	 */
	private void applyCalibration(double gain,double offset)
	{
		// Scalar index 0 carries the offset and index 1 the gain. The save command is sent after
		// both so it stores the pair.
		double[] send = new double[2];
		send[0] = offset;
		send[1] = gain;
		
		for (int i = 0; i < 2; ++i)
			owner.dialog.controller.getCommLink().sendCommand(
					MeaDevice.createScalarCommand(i, send[i]));
		
		owner.dialog.controller.getCommLink().sendCommand(
				MeaDevice.createSaveCommand());			

	}
	
}
