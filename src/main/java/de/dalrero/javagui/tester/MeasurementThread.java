/*
 * Runs a front-end precision sweep on its own thread. For each of five precision values it builds
 * a measurement setup and sends the per-row sweep commands and row commands to the device. It then
 * collects a burst of spectra and writes the spectra, the setup and a statistics report into one
 * output directory, which it creates first if missing. Device, communication link, progress bar,
 * command helper and the cancel toggle are all reached through the owning tester, so this thread
 * shares that state with the GUI. Clearing the toggle stops the burst and ends the thread early.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps only the owner reference; every device or UI action goes through it, so the owner must be
 * fully set up before start() is called.
 */
final class MeasurementThread extends Thread 
{
	private MeasurementTester owner;
	
	MeasurementThread(MeasurementTester owner, String threadName) {
		super(threadName);
		this.owner= owner;
	}
	
	@Override
	public final void run() {
		// Indexed by kk below; the outer loop's bound of 5 matches this array's length.
		double[] prec_All = {0.0, 0.5, 1.0, 1.5, 2.0};
		int repeatCount= 100;// measuring cycles
		long startTime= System.currentTimeMillis();
		String s= "C:\\Users\\operator\\Desktop\\Lab Files\\Data\\20180312_GenerateSetupMethod\\10_Ohm\\";
		// The subfolder name mirrors the addBlock arguments; Java concatenation of 1e6 gives
		// "fmin10.0_fmax1000000.0_steps6".
		String fmin = "fmin"+10.0+"_fmax"+1e6+"_steps"+6;
		String fpath= s+fmin+"\\";
		
		File theDir= new File(fpath);
		
		// A failed mkdirs or a SecurityException is not fatal here; only the success message is
		// skipped, and later file writes report their own errors.
		if(!theDir.exists())
		{
		    System.out.println("creating directory: " + theDir.getName());
		    boolean result= false;

		    try{
		        // mkdirs also creates any missing parent directories in the path.
		        result= theDir.mkdirs();
		    } 
		    catch(SecurityException securityException){
		    	
		    }

		    if(result){    
		        System.out.println("DIR created");  
		    }
		}
		
			double prec;
		for (int kk = 0; kk < 5; kk++) 
		{
			prec= prec_All[kk];
			
			System.out.println("Prec = "+prec);

		// An empty export-channel table is passed to the setup constructor.
		int[][] export_channel= {};
		
		MeasurementSetup2 setup= null;

		// A constructor exception is only printed, and execution continues.
		try {
		setup= new MeasurementSetup2(owner.device, repeatCount, 2, "MAIN PORT", export_channel, 2);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// This flag is read back below as isNewMeasurementSetup and becomes part of every output
		// file name.
		setup.rawMode= true;
		
		setup.addBlock(10, 1e6, 6, 1, prec, 300, 1, 0, 0, 0);
		
		// Read before the rows are sent; only element 0 is written to the report.
		double[] fPrec= setup.getPrecisions();
		
		//single command
		owner.controller.getCommLink().sendCommand( CommandFactory.enableOutput() );
		
		// Reads each row's parameters by fixed column index. The PLL factor is set before that
		// row's sweep command is built, and amp is scaled by 1/1000 for the command.
		for(int i= 0; i < setup.getRowCount(); i++)
		{
			double[] paramsRow = setup.getRow(i);
			double fdds = paramsRow[0];
			double fadc = paramsRow[1];
			int sample = (int) paramsRow[2];
			int freqRepeatCount = (int) paramsRow[5];
			double amp = paramsRow[7];
			int pllFactor = (int) paramsRow[9];
			double pointDelayY = paramsRow[11];
			owner.device.setPll(pllFactor);
			//single command
			owner.controller.getCommLink().sendCommand(  owner.helper.buildSweepCommandDefault(fadc, amp/1000., sample, fdds, freqRepeatCount, 0, pointDelayY)  );

		}

		//start command
		owner.controller.getCommLink().transmitAll( owner.device.getRowCommands(setup, 0) );
		// Applied after the row commands are transmitted, so the device object matches what was
		// sent.
		owner.device.applySetup(setup);
		
		double[] FrequenciesDDS= setup.getDdsFrequencies();
		double[] FrequenciesADC= setup.getAdcFrequencies();
		int[] SamplingCounts= setup.getSampleCounts();
		double[] FrequenciesDDSest= setup.getEstimates();
		double amp= setup.getAmplitudes()[0];
		double[] FreqRepeatCount= setup.getFreqRepeatCounts();

			
			System.out.println("=================================================");
			boolean isNewMeasurementSetup= setup.rawMode;
			System.out.println("isNewMeasurementSetup = "+isNewMeasurementSetup);
			System.out.println("repeatCount = "+repeatCount);
			System.out.println("amp = "+amp+" mV");
				// Example: 1000 samples at fADC 100000 Hz gives 0.01 s measuring time and 100 Hz
				// resolution; at fDDS 1000 Hz that time covers 10 periods.
				for (int i = 0; i < SamplingCounts.length; i++) {
					System.out.println("FrequenciesDDS["+i+"]    = "+FrequenciesDDS[i]);
					System.out.println("FrequenciesDDSest["+i+"] = "+FrequenciesDDSest[i]);
					System.out.println("FrequenciesADC["+i+"] = "+FrequenciesADC[i]);
					System.out.println("FreqRepeatCount["+i+"] = "+FreqRepeatCount[i]);
					System.out.println("SamplingCounts["+i+"] = "+SamplingCounts[i]);
					System.out.println("Measuring time ["+i+"] = "+((double)SamplingCounts[i])/FrequenciesADC[i]);
					System.out.println("Frequency Resolution ["+i+"] = "+(FrequenciesADC[i])/((double)SamplingCounts[i]));
					System.out.println("Period of Measuring ["+i+"] = "+(((double)SamplingCounts[i])/FrequenciesADC[i])*(FrequenciesDDS[i]));
					System.out.println("=================================================");
				}
		
		// Discard any spectra still pending from earlier runs
		while(owner.device.getPendingSpectraCount() != 0) 
		{
			// Emptying the queue before the burst starts means specs[0] comes from this burst, not
			// from a previous run.
			owner.device.pollSpectra();
		}
	
		// Holds one spectrum per burst cycle; a burst of repeatCount cycles is requested below.
		final FrequencySpectrum[] specs= new FrequencySpectrum[repeatCount];
		
		owner.controller.getCommLink().sendCommand( owner.device.getStandardModeCommand() );
		owner.controller.getProgressBar().setValue(0);
		
		owner.controller.getCommLink().sendCommand( CommandFactory.startBurst(repeatCount) );

		
		int i;
		// Also exits early when the toggle is cleared between spectra; the inner loop polls every
		// 10 ms.
		for(i= 0; i < repeatCount && owner.frontEndTestToggle.isSelected(); i++) {
			
			// Block until data is available
			while( owner.device.getPendingSpectraCount() == 0 && owner.frontEndTestToggle.isSelected() ) {
				
				MathDspUtils.sleepMillis(10);
			}
			
			if(	!owner.frontEndTestToggle.isSelected() ) 
			{
				owner.controller.getCommLink().sendCommand( CommandFactory.stopBurst() );
				return;
			}
			
			// Only the first element of each polled array is kept.
			specs[i]= owner.device.pollSpectra()[0];
				
			// Example: after i=49 with repeatCount 100, the bar shows 50.
			owner.controller.getProgressBar().setValue((int)((i+1) * 100./(double)repeatCount));
			
			specs[i].setName(i+"");
			
		}
		
		// Reached with i below repeatCount only when the toggle was cleared after a spectrum
		// arrived, so the burst must be stopped here too.
		if( i != repeatCount )
		{
			owner.controller.getCommLink().sendCommand( CommandFactory.stopBurst() );
			return;
		}
		
		String saveProt= fpath;
		// Example: prec 0.5 with raw mode gives "specs_prec=0.5_true.spec" in the sweep folder.
		final String writePath= saveProt + "specs" + "_prec="+prec+"_"+isNewMeasurementSetup+ ".spec";
		FrequencySpectrum.writeSpectra(writePath, specs);
		
		final String settingPath= saveProt + "setup" + "_prec="+prec+"_"+isNewMeasurementSetup+ ".setup";
		setup.saveToFile(new File(settingPath));
		
		// Computes per-frequency statistics over all repeatCount spectra for the summary and the
		// report table.
		SpectrumStatistics statRes= new SpectrumStatistics(specs, setup);
		
		double meanRelStd= statRes.getMeanRelativeSD();
		double maxRelSd= statRes.getMaxRelativeSD();
		double maxAbs= statRes.getMeanAbsMaxDev();
		
		String text= 
			"FrontEndTestResults:" +
			"\nMeanRelStd\t= " + meanRelStd + "%" +
			"\nMaxRelStd\t= " + maxRelSd + "%" +
			"\nMaxAbsDev\t= " + maxAbs;

		System.out.println(text);
		try {
			// An IOException is printed and the loop moves on to the next precision value.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(saveProt + "Setting&Result" + "_prec="+prec+"_"+isNewMeasurementSetup+ ".txt")));
			bw.write("Name: "+setup.getName2());
			bw.newLine();
			bw.write("repeatCount = "+repeatCount);
			bw.newLine();
			bw.write("isNewMeasurementSetup = "+isNewMeasurementSetup);
			bw.newLine();
			bw.write("amp = "+amp+" mV");
			bw.newLine();
			bw.write("fPrec = "+fPrec[0]);
			bw.newLine();
			bw.write("fDDS(Hz), fDDSest(Hz), fADC(Hz), fRepeat, SamplingCounts, MeasuringTime(sec), FrequencyResolution(Hz), PeriodOfMeasuring");
			bw.newLine();
				for (int ii = 0; ii < SamplingCounts.length; ii++) {
					bw.write(FrequenciesDDS[ii]+", ");
					
					bw.write(FrequenciesDDSest[ii]+", ");
					
					bw.write(FrequenciesADC[ii]+", ");
					
					bw.write(FreqRepeatCount[ii]+", ");
					
					bw.write(SamplingCounts[ii]+", ");
					
					bw.write(((double)SamplingCounts[ii])/FrequenciesADC[ii]+", ");
					
					bw.write((FrequenciesADC[ii])/((double)SamplingCounts[ii])+", ");
					
					bw.write(""+(((double)SamplingCounts[ii])/FrequenciesADC[ii])*(FrequenciesDDS[ii]));
					
					bw.newLine();
				}
				
			bw.write("Frequency(Hz), AbsMean(ohm), AbsRelSD(%), PhaseMean(degree) PhaseSD(degree)");
			bw.newLine();		
			// The frequency axis comes from the first spectrum, and each statistics array is
			// indexed with the same ii, so they must be at least as long.
			final double[] 	freqBase= specs[0].getFrequencies(),
							AbsMean= statRes.getAbsMean(),
							AbsRelSD= statRes.getRelativeAbsSD(),
							PhaseMean= statRes.getPhaseMean(),
							PhaseSD= statRes.getPhaseSD();
			for(int ii= 0; ii < freqBase.length; ii++)
			{
				bw.write(freqBase[ii]+", ");
				bw.write(AbsMean[ii]+", ");
				bw.write(AbsRelSD[ii]+", ");
				bw.write(PhaseMean[ii]+", ");
				bw.write(""+PhaseSD[ii]);
				bw.newLine();
			}
			
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			System.out.println("("+(kk+1)+" of "+5+")");
	}

		// Covers all five runs; it is not printed when a cancel return ended the thread.
		long totalTime = System.currentTimeMillis()-startTime;
System.out.println("Total Time = "+((double)totalTime)*(0.001)+" sec");
	}
	
}
