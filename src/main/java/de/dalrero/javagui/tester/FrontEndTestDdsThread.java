/*
 * Runs a repeatability test on one DDS-derived frequency and shows the spread across repeated
 * spectra. run() asks for a channel and reference through a dialog. It builds a one-block
 * measurement setup and sends the device configuration and sweep commands. It then starts a burst
 * of 10 sweeps and waits for each spectrum. The spectra feed a SpectrumStatistics, whose mean and
 * deviation curves go into a new plotter window and a summary dialog, with an optional save.
 * Deselecting tester.frontEndDdsToggle at any point of the collection sends stopBurst and ends the
 * thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.device.DdsSynthesizer;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class FrontEndTestDdsThread extends Thread {

	/**
	 * Set once by the constructor; run() reads its device, controller, helper and
	 * frontEndDdsToggle, so all device I/O and GUI updates go through this object.
	 */
	private MeasurementTester tester;

	FrontEndTestDdsThread(MeasurementTester tester, String name)
	{
		super(name);
		this.tester = tester;
	}

    @Override
    public final void run(){
        // freq is the value computeCode returns for 1e5 on channel 20; it is used as both block
        // bounds and as the sweep frequency below.
        DdsSynthesizer dds = new DdsSynthesizer();
        dds.setChannel(20);
        double freq = dds.computeCode(1e5);
        // fs is element 0 of the ADC frequency list; the loop below prints every entry of the same
        // list.
        double fs = tester.device.getAdcCommands().getFrequencies()[0];
        Double[] sampleRates = tester.device.getAdcCommands().getFrequencies();
        for(int i = 0; i< sampleRates.length; i++){
            System.out.println(sampleRates[i].doubleValue());
        }
        double NumberOfPeriodForMeasure = 1;
        int samplingFlag = 1;
        // The 0.02 here goes to addBlockWithEstimate and SpectrumStatistics; the sweep command
        // below passes the same literal separately, so both must change together.
        double nop = 0.02;
        int     samplingCount = 1000;

        System.out.println("[NumberOfPeriodForMeasure      = " + NumberOfPeriodForMeasure + "]");
        System.out.println("[Frequency      = " + freq     + " Hz]");
        System.out.println("[Sampling freq. = " + fs       + " Hz]");
        System.out.println("[Sampling Count = " + samplingCount + "]");
        
    	JComboBox channelCombo = new JComboBox(new String[]{"MAIN PORT", "EXT2", "LOAD1", "LOAD2"});
    	String[] ref = {"100","10k","100k","1M"};
        JComboBox refCombo = new JComboBox(ref);
        JPanel panel = new JPanel(new GridLayout(2,2));
        panel.add(new JLabel("Channel"));
        panel.add(new JLabel("Ref"));
        panel.add(channelCombo);
        panel.add(refCombo);
    	// Cancel or closing the dialog returns before any command reaches the device.
    	if(JOptionPane.showConfirmDialog(null, panel, "ChannelSelection", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION){
    		return;
    	}
        int  chSel = CommandFactory.parseChannel(channelCombo.getSelectedItem().toString());
        FrequencySpectrum[] specs = new FrequencySpectrum[10];
        int  i;

        MeasurementSetup2 setup = null;
        try {
            // The setup always uses the "MAIN PORT" string; the channel picked in the dialog
            // reaches the device only through setMeasurementConfigDefault below.
            setup = new MeasurementSetup2(tester.device, 10, 2, "MAIN PORT",new int [][] {},0);
		} catch (Exception e) {
			e.printStackTrace();
		}
        setup.addBlockWithEstimate(freq, freq, fs, samplingCount, samplingFlag, 1.0, 1, nop, 1, 0, 0, 0);
        int  refSel = CommandFactory.parseRef(refCombo.getSelectedItem().toString());

        // Command order: apply setup, enable output, measurement config, the register write for
        // channel 3, then the sweep command.
        tester.device.applySetup(setup);
        tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        tester.controller.getCommLink().sendCommand(tester.helper.setMeasurementConfigDefault(2, chSel, refSel));  
		// Only when parseChannel returns 3 are the four registers written with 9.
		if(chSel == 3)
			tester.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(9, 9, 9, 9));
        tester.controller.getCommLink().sendCommand(tester.helper.buildSweepCommandDefault(fs, 0.02, samplingCount, freq, 1, 1.0, 0.0));
          
        // Drains spectra left from earlier runs so that only spectra from the burst started below
        // land in specs.
        while(tester.device.getPendingSpectraCount() != 0)
        	tester.device.pollSpectra();
        tester.controller.getProgressBar().setValue(0);
        tester.controller.getCommLink().sendCommand(tester.device.getStandardModeCommand());
        tester.controller.getCommLink().sendCommand(CommandFactory.startBurst(10));
        // i advances only when a spectrum was taken; the inner loop polls every 10 ms until one is
        // pending or the toggle is cleared.
        for(i = 0; i < 10 && tester.frontEndDdsToggle.isSelected(); ){
			while(tester.device.getPendingSpectraCount() == 0 && tester.frontEndDdsToggle.isSelected())
				MathDspUtils.sleepMillis(10);
			if(tester.frontEndDdsToggle.isSelected()){
				// Only element 0 of each pollSpectra result is kept.
				specs[i] = tester.device.pollSpectra()[0];
	            // Progress is (i+1)*10 percent: the first spectrum gives 10, the tenth gives 100.
	            tester.controller.getProgressBar().setValue((int) ((i + 1) * 100.0 / 10));
	            specs[i].setName("" + i);
	            tester.controller.getMainWindow().getDeviceView().getData().addSpectrum(specs[i]);
				i++;
			}
			else{
				tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				return;
			}
				
		}
		// Reached when the loop header sees the toggle cleared before 10 spectra; the burst is
		// stopped the same way as inside the loop.
		if(i != 10){
            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			return;
		}
       	// Needs all 10 entries of specs filled, which the check above guarantees.
       	SpectrumStatistics statRes = new SpectrumStatistics(specs, fs, samplingCount, nop); 
        tester.controller.createPlotterWindow();
        // createPlotterWindow appends the new window, so lastElement is the one just made.
        PlotterWindow pw = tester.controller.getPlotterWindows().lastElement();
        // Each of the four signals uses specs[0]'s frequencies as x values; each styling block
        // below targets the last plotter in the window, which is the one added by the preceding
        // add or show call.
        Signal signal = new Signal(specs[0].getFrequencies(), statRes.getAbsMean(), "FrontEndTest - ABS");	            
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
        pw.addSignal2(signal);
		((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Abs");
		((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
		((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Z[\u2126]");
        signal = new Signal(specs[0].getFrequencies(), statRes.getRelativeAbsSD(), "FrontEndTest - relSdAbs");	            
        pw.showSignal(signal);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("relative standard deviation of Abs");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("RSD[%]");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(Double.POSITIVE_INFINITY, 0.1, "Error-Threshold");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setColor(Color.RED);
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
        signal = new Signal(specs[0].getFrequencies(), statRes.getPhaseMean(), "FrontEndTest - Phase");	            
		pw.showSignal(signal);
		tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Phase");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Phi[Deg]");
        signal = new Signal(specs[0].getFrequencies(), statRes.getAbsSD(), "FrontEndTest - SdAbs");	            
        pw.showSignal(signal);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("standard deviation of Phase");
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");	            
        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("sdPhi[Deg]");
		double meanRelStd = statRes.getMeanRelativeSD();
		double maxRelSd = statRes.getMaxRelativeSD();
		double maxAbs = statRes.getMeanAbsMaxDev();
		JTextArea resultArea = new JTextArea("FrontEndTestResults:\nMeanRelStd\t= " + meanRelStd + "%" + 
										 "\nMaxRelStd\t= " + maxRelSd + "%" + 
										 "\nMaxAbsDev\t= " + maxAbs);
		JOptionPane.showMessageDialog(null, resultArea);
		// No and Cancel skip saving.
		if(JOptionPane.showConfirmDialog(null, "Save Results?") == JOptionPane.YES_OPTION){
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setCurrentDirectory(new File("\\\\10.19.28.205\\messdaten\\IsX3v2\\"));
            if (chooser.showDialog(tester.controller.getMainWindow(), "Save StatRes")
                    == JFileChooser.CANCEL_OPTION){
            }
            else{
	                File file = chooser.getSelectedFile();
	                // The suffix test is case-insensitive and has no dot: "run1" becomes
	                // "run1.statRes", while "run1.STATRES" is kept as is.
	                if (!file.getName().toLowerCase().endsWith("statres")) {
	                    file = new File(file.getAbsolutePath() + ".statRes");
	            }

	            statRes.save(file.getAbsolutePath());
            }
		}
    }
}
