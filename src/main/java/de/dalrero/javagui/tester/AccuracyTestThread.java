/*
 * Runs an interactive accuracy test on its own thread against a fixed list of 18 resistor values,
 * from 0.1 to 20 M ohm. The user picks a setup in a dialog, and the thread sends it and the
 * frequency scan commands to the device. For each resistor the user confirms, it collects a burst
 * of repeated spectra, derives their statistics and adds five curves to a plotter window. After
 * the last resistor it plots the relative standard deviation over resistors for each frequency and
 * draws a banded surface of it, and it can write each resistor's spectra to files. Clearing the
 * owner's accuracy toggle stops the burst and ends the run.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.MeasurementSetupDialog;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Uses the owner's controller, device and accuracy toggle; every device command and every dialog
 * of the test is issued from run on this thread.
 */
final class AccuracyTestThread extends Thread
{
   private MeasurementTester owner;
   AccuracyTestThread(MeasurementTester owner, String name) {
      super(name);
      this.owner = owner;
   }

   @Override
   public final void run() {
      MeasurementSetupDialog msd = new MeasurementSetupDialog(this.owner.controller, this.owner.device, null);
      MeasurementSetup2 setup;
      // A null setup from the dialog ends the run before anything is sent to the device.
      if((setup = msd.getSetup()) == null) {
         return;
      } else {
         int repeatCount;
         // With a repeat count of zero each burst would yield an empty spectrum array, and spec[0]
         // would not exist, so only a warning is shown; the answer to that yes/no dialog is
         // ignored and the run ends.
         if((repeatCount = setup.getRepeat()) == 0) {
            JOptionPane.showConfirmDialog(null, "repeatCount must not be zero", "Warning", JOptionPane.YES_NO_OPTION);
         } else {
            this.owner.controller.applySetup(this.owner.device, setup);
            boolean isNewGenerateSetup = setup.newGenerateSetup;
            // The first amplitude is divided by 1000, so 500 becomes 0.5. This value and the first
            // precision feed only captions and file names.
            double generateamp = setup.getAmplitudes()[0]/1000; 		//Amp in V
            double prec = setup.getPrecisions()[0];
            System.out.println("setup.getRange() = " + setup.getRange());
            // Maps the range code to a label for captions and file names: 2 gives R100, 0 gives
            // R10k and 3 gives R1M. Any other code leaves the label null, which then prints as
            // "null".
            String Range = null;
            if(setup.getRange() == 2)
            {
            	Range = "R100";
            }
            else if(setup.getRange() == 0)
            {
            	Range = "R10k";
            }
            else if(setup.getRange() == 3)
            {
            	Range = "R1M";
            }
            System.out.println(Range);
             System.out.println("isNewGenerateSetup = " + isNewGenerateSetup);
            // Resistor values in ohms, measured in this order; checkedfreq records indices into
            // this array.
            final double[] resistors = new double[] {
                 0.1,1,3.3,10,33,100,330,1000,3300,10000,33000,82000,100000,330000,1000000,3300000,10000000,20000000
            };
            int TotalResistorPoints = resistors.length;
            // Per-resistor results share the index of resistors. A resistor the user skips leaves
            // its row null, so later code reaches rows only through checkedfreq.
            double[][] freqBaseAll = new double[TotalResistorPoints][];
         	double[][] AbsMeanAll = new double[TotalResistorPoints][];
         	double[][] AbsRelSDAll = new double[TotalResistorPoints][];
         	double[][] PhaseMeanAll = new double[TotalResistorPoints][];
         	double[][] PhaseSDAll = new double[TotalResistorPoints][];
         	double[][] AbsSDAll = new double[TotalResistorPoints][];
         	
         	final long startTime = System.currentTimeMillis();
         	
         	// The per-resistor curves go to a newly created plotter window, taken as the last one
         	// in the controller's list.
         	this.owner.controller.createPlotterWindow();
         	PlotterWindow pw = this.owner.controller.getPlotterWindows().lastElement();
         	pw.clearPlotter();
    	 	pw.clearPlotter();
    	 	pw.clearPlotter();
    	 	pw.clearPlotter();
         	
         	Signal tmpSignal = null;
         	
         	// checkedfreq holds the indices of the confirmed resistors in measurement order and
         	// allspec the matching spectrum arrays, so position k in both refers to the same
         	// resistor.
         	final Vector checkedfreq = new Vector();
         	final Vector allspec = new Vector();
         	
         	
         this.owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
         double[] fMin = setup.getStartFrequencies();
         double[] fMax = setup.getStopFrequencies();
         int[] fSteps = setup.getStepCounts();
         int[] fScale = setup.getScaleTypes();
         double[] fPrec = setup.getPrecisions();
         double[] pointDelay = setup.getPointDelays();
         double[] phaseSync = setup.getPhaseSyncs();
         new CommandFactory();
         
         
         double inputAmpRaw = setup.getAmplitudes()[0];
         	double inputAmp = inputAmpRaw/1000; 		//Amp in V
         	double inputAmplicationUnit = setup.getAmplitudeUnits()[0];
         	
        	this.owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        	// Sends one scan command per precision entry. The start, stop, step, scale, delay and
        	// sync arrays are read at the same index, so each must be at least as long as fPrec.
        	// The point delay is scaled by 1e6 and truncated, so 0.0025 becomes 2500.
        	for(int i = 0; i < fPrec.length; i++) {
    			// Only a phase sync value of exactly 1.0 selects the sync generator.
    			boolean useSyncGen = phaseSync[i] == 1.0D;
    			// devices identifying with 89 accept the amplitude unit in the scan command
    			if(this.owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 89) {
    				this.owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScanWithAmpUnit(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], inputAmp, (int)(pointDelay[i] * 1000000.0D), useSyncGen,inputAmplicationUnit));
    			} else {
    				this.owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScanWithPhase(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], inputAmp, (int)(pointDelay[i] * 1000000.0D), useSyncGen));
    			}
        	}

         this.owner.device.applySetup(setup);
      
         // discard spectra that are still queued
         while(this.owner.device.getPendingSpectraCount() != 0) {
            this.owner.device.pollSpectra();
         }

         this.owner.controller.getCommLink().transmitAll(this.owner.device.getElectrodeCommands(setup));
         int i = 0;
            
         // Each resistor waits for the user's OK. Cancel skips that resistor, leaving it out of
         // checkedfreq and of all later plots and files.
         for(int i1 = 0; i1 < resistors.length; i1++) {
               double Z = resistors[i1];
               FrequencySpectrum[] spec = new FrequencySpectrum[repeatCount];
               int input;
            	   if((input = JOptionPane.showConfirmDialog(null, "Ready to measure " + MathDspUtils.formatSiPrefix(Z, 3) + " Ohm?","Ready to measure " + MathDspUtils.formatSiPrefix(Z, 3) + " Ohm?", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) 
               {
            	   checkedfreq.add(i1);

                  this.owner.controller.getProgressBar().setValue(0);
                  // The burst asks the device for repeatCount spectra, and the loop below takes
                  // them one at a time as they arrive.
                  this.owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(repeatCount));

                  // i is declared outside this loop so that the check after it can tell a full
                  // burst from one interrupted by clearing the toggle.
                  for(i = 0; i < repeatCount && this.owner.accuracyToggle.isSelected(); ++i) {
                     // Polls every 10 ms until a spectrum is pending or the toggle is cleared.
                     for(; this.owner.device.getPendingSpectraCount() == 0 && this.owner.accuracyToggle.isSelected(); MathDspUtils.sleepMillis(10)) {
                        ;
                     }

                     if(!this.owner.accuracyToggle.isSelected()) {
                        this.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
                        return;
                     }

                     // Only the first spectrum of each poll is kept.
                     spec[i] = this.owner.device.pollSpectra()[0];
                     // Progress in percent after each spectrum; with repeatCount 4 it steps
                     // through 25, 50, 75 and 100.
                     this.owner.controller.getProgressBar().setValue((int)((i + 1) * 100.0 / repeatCount));

                     spec[i].setName("(" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + " Ohm)" + i);
                     this.owner.controller.getMainWindow().getDeviceView().getData().addSpectrum(spec[i]);
                  }

                  // This is reached with i short of repeatCount when the toggle was cleared after
                  // a spectrum was stored. The burst is stopped, and the run ends without the
                  // summary plots or saving.
                  if(i != repeatCount) {
                     this.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
                     return;
                  }
                  allspec.add(spec);
                  // Statistics span all repeated spectra. The frequency axis is taken from the
                  // first spectrum, so all spectra of a burst are treated as sharing it.
                  SpectrumStatistics statRes = new SpectrumStatistics(spec, setup);
                  freqBaseAll[i1] = spec[0].getFrequencies();
                  AbsMeanAll[i1] = statRes.getAbsMean();
                  AbsRelSDAll[i1] = statRes.getRelativeAbsSD();
                  PhaseMeanAll[i1] = statRes.getPhaseMean();
                  PhaseSDAll[i1] = statRes.getPhaseSD();
                  AbsSDAll[i1] = statRes.getAbsSD();
             	 
            	  // Each confirmed resistor adds one curve to each of plotters 0 to 4: mean
            	  // magnitude, relative SD, absolute SD, mean phase and phase SD.
            	  tmpSignal = new Signal(freqBaseAll[i1], AbsMeanAll[i1], "signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
            	  tmpSignal.setDescription("signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
            	  pw.addSignalAt(0, tmpSignal);
           		  pw.getPlotters().get(0).setSignalVisible(tmpSignal, true);
           		  
           		  tmpSignal = new Signal(freqBaseAll[i1], AbsRelSDAll[i1], "signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
               	  tmpSignal.setDescription("signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
               	  pw.addSignalAt(1, tmpSignal);
              	  pw.getPlotters().get(1).setSignalVisible(tmpSignal, true);
              	  
              	  tmpSignal = new Signal(freqBaseAll[i1], AbsSDAll[i1], "signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  tmpSignal.setDescription("signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  pw.addSignalAt(2, tmpSignal);
             	  pw.getPlotters().get(2).setSignalVisible(tmpSignal, true);
             	  
             	  tmpSignal = new Signal(freqBaseAll[i1], PhaseMeanAll[i1], "signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  tmpSignal.setDescription("signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  pw.addSignalAt(3, tmpSignal);
             	  pw.getPlotters().get(3).setSignalVisible(tmpSignal, true);
             	  
             	  tmpSignal = new Signal(freqBaseAll[i1], PhaseSDAll[i1], "signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  tmpSignal.setDescription("signal_" + MathDspUtils.formatSiPrefix(resistors[i1], 3) + "Ohm");
              	  pw.addSignalAt(4, tmpSignal);
             	  pw.getPlotters().get(4).setSignalVisible(tmpSignal, true);
             	  
         	   	 // Captions, labels and axis types are set again for every confirmed resistor.
         	   	 // Plotter 3, the mean phase, uses xLog, while the others use doppelLog.
         	   	 pw.getPlotters().get(0).setCaption("AbsMean over Frequencies (amp=" + generateamp + "V" + ", range=" + Range + ", prec=" + prec + ", newGenerateSetup =" + isNewGenerateSetup+")");
           		 pw.getPlotters().get(0).setXAxisLabel("Frequency");
           		 pw.getPlotters().get(0).setYAxisLabel("Ohm");
           		 pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
           		 
           		 
           		 pw.getPlotters().get(1).setCaption("AbsRelSD over Frequencies");
         		 pw.getPlotters().get(1).setXAxisLabel("Frequency");
         		 pw.getPlotters().get(1).setYAxisLabel("%");
         		 pw.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
           		 
                 pw.getPlotters().get(2).setCaption("AbsSD over Frequencies");
                 pw.getPlotters().get(2).setXAxisLabel("Frequency");
                 pw.getPlotters().get(2).setYAxisLabel("Ohm");
                 pw.getPlotters().get(2).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                 
                 pw.getPlotters().get(3).setCaption("PhaseMean over Frequencies");
                 pw.getPlotters().get(3).setXAxisLabel("Frequency");
                 pw.getPlotters().get(3).setYAxisLabel("Degree");
                 pw.getPlotters().get(3).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                 
                 pw.getPlotters().get(4).setCaption("PhaseSD over Frequencies");
                 pw.getPlotters().get(4).setXAxisLabel("Frequency");
                 pw.getPlotters().get(4).setYAxisLabel("Degree");
                 pw.getPlotters().get(4).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                 
               }
         }
         
        long estimatedTime = System.currentTimeMillis() - startTime;
        System.out.println("Total Time = " + ((double)estimatedTime * 1e-3) + " sec" );
            
  	  	// Collects the confirmed resistor values in measurement order. From here on at least one
  	  	// resistor must have been confirmed, because checkedfreq.get(0) supplies the frequency
  	  	// axis.
  	  	double[] resistorToPlot = new double[checkedfreq.size()];
  	  	for(i = 0; i < resistorToPlot.length; i++)
  	  	{
  	  		resistorToPlot[i] = resistors[(Integer) checkedfreq.get(i)];
  	  	}

  	  	double[] SD_FixedFreq = new double[resistorToPlot.length];
  	  	for(i = 0; i < SD_FixedFreq.length; i++)
	  	{
	  		// Takes column 0 of each confirmed resistor's relative SD, which holds the values at
	  		// the first frequency.
	  		SD_FixedFreq[i] = AbsRelSDAll[(Integer) checkedfreq.get(i)][0];
	  	}

  	  	
  	  	this.owner.controller.createPlotterWindow();
		pw = this.owner.controller.getPlotterWindows().lastElement();
  	  	// The frequency axis of the first confirmed resistor names every curve and is assumed to
  	  	// be valid for all resistors, since values are read from AbsRelSDAll at the same column
  	  	// index.
  	  	Signal MeanOverFreq = new Signal(resistorToPlot, SD_FixedFreq, "signal_" + freqBaseAll[(Integer) checkedfreq.get(0)][0] + "Hz");
  	  	MeanOverFreq.setDescription("AbsRelSD over resistors (" + freqBaseAll[(Integer) checkedfreq.get(0)][0] + ")");
		pw.addSignal2(MeanOverFreq);
	    
	    pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("AbsRelSD over resistors (amp=" + generateamp + "V" + ", range=" + Range + ", prec=" + prec + ", newGenerateSetup =" + isNewGenerateSetup + ")");
	    pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("resistors");
	    pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("%");
	    pw.getPlotters().get(pw.getPlotters().size() - 1).setSignalVisible(MeanOverFreq, true);
		// Adds one curve per remaining frequency. SD_FixedFreq is refilled in place for each
		// frequency index before the new Signal is built.
		for(i = 1; i < freqBaseAll[(Integer) checkedfreq.get(0)].length; i++)
		{
			int indxFreq = i;
			for(int j = 0; j < SD_FixedFreq.length; j++) {
				SD_FixedFreq[j] = AbsRelSDAll[(Integer) checkedfreq.get(j)][indxFreq];
			}
				
			MeanOverFreq = new Signal(resistorToPlot, SD_FixedFreq, "signal_" + freqBaseAll[(Integer) checkedfreq.get(0)][indxFreq] + "Hz");
				MeanOverFreq.setDescription("AbsRelSD over resistors (" + freqBaseAll[(Integer) checkedfreq.get(0)][indxFreq] + ")");
				pw.addSignal2(MeanOverFreq);
			pw.getPlotters().get(pw.getPlotters().size() - 1).setSignalVisible(MeanOverFreq, true);
		}
		
		pw.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
		
		// classify the relative standard deviation: 0 (<= 0.05 %) up to 4 (> 10 %)
		Matrix mat = SurfacePlot.createGrid(freqBaseAll[(Integer) checkedfreq.get(0)], resistorToPlot);
  	  	// The tests run from loose to strict thresholds, so a later match overwrites an earlier
  	  	// one. For example, 0.07 first gets 3, then 2, then 1, and stays at 1 because it is above
  	  	// 0.05; the final > 10 test cannot overlap the others. Cells are written at r + 1 and f +
  	  	// 1, leaving row and column 0 as createGrid made them.
  	  	for(int r = 0;r < resistorToPlot.length; r++)
  	  	{
  	  		for(int f = 0; f < freqBaseAll[(Integer) checkedfreq.get(0)].length; f++)
  	  		{
  	  			if(AbsRelSDAll[(Integer) checkedfreq.get(r)][f] <= 10.0) 
  	  			{
  	  				mat.set(r + 1, f + 1, 3.0D);
  	  			}
  	  			if(AbsRelSDAll[(Integer) checkedfreq.get(r)][f] <= 1.0) 
  	  			{
  	  				mat.set(r + 1, f + 1, 2.0D);
  	  			}
  	  			if(AbsRelSDAll[(Integer) checkedfreq.get(r)][f] <= 0.1) 
  	  			{
  	  				mat.set(r + 1, f + 1, 1.0D);
  	  			}
  	  			if(AbsRelSDAll[(Integer) checkedfreq.get(r)][f] <= 0.05) 
  	  			{
  	  				mat.set(r + 1, f + 1, 0.0D);
  	  			}
  	  			if(AbsRelSDAll[(Integer) checkedfreq.get(r)][f] > 10.0) 
  	  			{
  	  				mat.set(r + 1, f + 1, 4.0D);
  	  			}
  	  		}
  	  	}
  	  	
  	    // Shows the classes as a surface over frequency and resistor, with the color scale fixed
  	    // to the class range 0 to 4.
  	    PlotWindow pw1 = new PlotWindow(mat, true);
  	    pw1.showWindow();
  	  	SurfacePlot plotter;
  	  	(plotter = (SurfacePlot)pw1.getPlotters().get(pw1.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
  	  	plotter.setCaption("AbsRelSD (amp=" + generateamp + "V" + ", range=" + Range + ", prec=" + prec + ", newGenerateSetup =" + isNewGenerateSetup + ")");
  	  	plotter.setXAxisLabel("Frequency[Hz]");
  	  	plotter.setYAxisLabel("Resistors");
  	  	plotter.setZLimits(0.0D, 4.0D);
  	  	plotter.setColorMap(ColorMap.linearRGB_intense);
  	  	
        int input2;
        if((input2 = JOptionPane.showConfirmDialog(null, "Save Results?")) == JOptionPane.YES_OPTION) {
        	
			JFileChooser chooser = new JFileChooser();
		
		
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Any chooser result other than 1 (JFileChooser.CANCEL_OPTION) goes on to write files
			// into the selected directory.
			if(chooser.showDialog(this.owner.controller.getMainWindow(), "Save StatRes") != 1) {
				File f = chooser.getSelectedFile();
			  
			  
				for(i = 0; i < allspec.size(); i++) {
					// Writes one .spec file per confirmed resistor, joined to the directory with a
					// backslash, such as
					// Z=100.0_amp=0.5V_range=R100_prec=1.0_newGenerateSetup=false.spec. allspec
					// and resistorToPlot share positions, so index i pairs each resistor with its
					// own spectra.
					FrequencySpectrum.writeSpectra(f.getAbsolutePath() + "\\Z=" + resistorToPlot[i] + "_amp=" + generateamp+ "V" + "_range=" + Range + "_prec=" + prec + "_newGenerateSetup=" + isNewGenerateSetup + ".spec", ((FrequencySpectrum[])allspec.get(i)));
               }
			}	    	  
        }
      }
	}
   }
}
