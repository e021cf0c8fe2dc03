/*
 * Runs a repeatability test over a frequency scan and shows the spread across repeated spectra.
 * run() builds a measurement setup with one block from 100 Hz to 1e7 Hz and asks for a channel and
 * reference through a dialog. Depending on firmware and mux type, it may send a preparatory config
 * command. It then applies the setup, sends the channel config and scan commands, and collects a
 * burst of 10 spectra while tester.frontEndTestToggle stays selected. The spectra go into a
 * SpectrumStatistics, whose curves are plotted on log-frequency axes in a new window. A summary
 * dialog follows, with an optional save.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.AdcInfoReader;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.SlideChipMuxConfig;
import de.dalrero.mathdsp.plotter.BasePlotter;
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

final class FrontEndTestThread extends Thread {

    /**
     * Set once by the constructor; run() uses its device, controller, helper and
     * frontEndTestToggle for every command, poll and GUI update.
     */
    private MeasurementTester tester;

    FrontEndTestThread(MeasurementTester tester, String name) {
        super(name);
        this.tester = tester;
    }

    @Override
    public final void run() {
        int   i;
        // One-element arrays; both i <= 0 loops read index 0 only, once for the setup block and
        // once for the scan command.
        double[] minFreq      = {100.0};
        double[] maxFreq      = {1e7};
        int[] stepFreq     = {101};

        MeasurementSetup2 setup = null;
        try {
            // A throw from the constructor or from addBlock is printed, and run() carries on.
            setup = new MeasurementSetup2(tester.device, 10, 2, "MAIN PORT",new int [][] {},0);
			for (i = 0; i <= 0; i++)
				setup.addBlock(minFreq[i], maxFreq[i], stepFreq[i], 1, 1d, 0.5d, 20, 0,0,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
        String[] channel = {"MAIN PORT", "EXT2", "LOAD1", "LOAD2"};
        JComboBox channelCombo = new JComboBox(channel);
    	// When getDeviceId() returns null, the four-entry list is offered.
    	String[] ref;
    	// The 100M reference is offered only when the low byte of the ARM firmware word is 'Y'.
    	if(tester.controller.getConnection().getDeviceId() != null &&(tester.controller.getConnection().getDeviceId().getArmFirmware() & 0xFF) == 0x59)
    		ref = new String[]{"100","10k","100k","1M","100M"};
    	else
    		ref = new String[]{"100","10k","100k","1M"};
        JComboBox refCombo = new JComboBox(ref);
        JPanel panel = new JPanel(new GridLayout(2,2));
        panel.add(new JLabel("Channel"));
        panel.add(new JLabel("Ref"));
        panel.add(channelCombo);
        panel.add(refCombo);
    	// Cancel or closing the dialog returns before any command is sent.
    	if(JOptionPane.showConfirmDialog(null, panel, "ChannelSelection", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION){
    		return;
    	}
    	// This instance is used only for the setMeasurementConfigDefault(255,255,255) call below.
    	CommandFactory bis = new CommandFactory();
    	// Element 0 of the setup's mux settings; it is compared against the two names in the check
    	// below.
    	String channelString = setup.getMuxSettings().get(0);
    	// 35 is the fallback when no firmware info exists; it passes the > 34 test, so the config
    	// command can still be sent.
    	int armFirmware = 35;
    	if(setup.getDevice().getFirmwareInfo() != null)
    		armFirmware = setup.getDevice().getFirmwareInfo().getArmFirmware();
    	// The config command goes out only for firmware above 34, and only if the mux config is an
    	// AdcInfoReader or a SlideChipMuxConfig, or the channel string matches one of the two
    	// names. It is sent before applySetup.
    	if(armFirmware > 34)
    		if (setup.getDevice().getMuxConfig() instanceof AdcInfoReader || 
    			channelString.equals("BiSfeHF1710") || channelString.equals("Port") || setup.getDevice().getMuxConfig() instanceof SlideChipMuxConfig)
    				tester.controller.getCommLink().sendCommand(bis.setMeasurementConfigDefault(255,255,255));
        tester.device.applySetup(setup);        
		FrequencySpectrum[] specs = new FrequencySpectrum[10];
        // numSweeps bounds the burst size, the collection loop and the progress scaling; specs has
        // length 10, so numSweeps must not exceed it.
        final int    numSweeps = 10;
        int  refSel = CommandFactory.parseRef(refCombo.getSelectedItem().toString()); 
        int  chSel = CommandFactory.parseChannel(channelCombo.getSelectedItem().toString());
        tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        // The dialog's channel and reference reach the device here, after applySetup.
        tester.controller.getCommLink().sendCommand(tester.helper.setMeasurementConfigDefault(2, chSel, refSel) );  
		if(chSel == 3)
			tester.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(9, 9, 9, 9));
        // A single scan command from 100 Hz to 1e7 Hz with 101 steps, the same values as the setup
        // block.
        for (i = 0; i <= 0; i++)
            tester.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(minFreq[i],
                    maxFreq[i], stepFreq[i], 1, 1.0, 0.5));

        //FrontEndTest - Message Emptying
        while(tester.device.getPendingSpectraCount() != 0)
        	tester.device.pollSpectra();
        tester.controller.getProgressBar().setValue(0);
        // Progress is reset and queued spectra are drained before the burst starts, so specs holds
        // only spectra from this burst.
        tester.controller.getCommLink().sendCommand(CommandFactory.startBurst(numSweeps));
        // i advances only on a taken spectrum; the inner loop sleeps 10 ms per check until a
        // spectrum is pending or the toggle is cleared.
        for(i = 0; i < numSweeps && tester.frontEndTestToggle.isSelected(); ){
			while(tester.device.getPendingSpectraCount() == 0 && tester.frontEndTestToggle.isSelected())
				MathDspUtils.sleepMillis(10);
			if(tester.frontEndTestToggle.isSelected()){
				// Only element 0 of each pollSpectra result is stored.
				specs[i] = tester.device.pollSpectra()[0];
	            // With numSweeps = 10, the bar reads 10 after the first spectrum and 100 after the
	            // last.
	            tester.controller.getProgressBar().setValue((int) ((i + 1) * 100.0 / numSweeps));
	            specs[i].setName("" + i);
	            tester.controller.getMainWindow().getDeviceView().getData().addSpectrum(specs[i]);
				i++;
			}
			else{
				tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				return;
			}
				
		}
		// Covers the toggle being cleared at the loop header; the burst is stopped before
		// returning.
		if(i != numSweeps){
            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			return;
		}
       	// Unlike the DDS variant, the statistics get only the spectra, with no sampling
       	// parameters.
       	SpectrumStatistics statRes = new SpectrumStatistics(specs); 
        tester.controller.createPlotterWindow();
        // createPlotterWindow appends to the window list, so lastElement is the new window; the
        // fixed size applies to it alone.
        PlotterWindow pw = tester.controller.getPlotterWindows().lastElement();
        pw. setSize(1100, 860);
        // All four signals take specs[0]'s frequencies as x values; each following block styles
        // the last plotter in the window and sets a log x axis.
        Signal signal = new Signal(specs[0].getFrequencies(), statRes.getAbsMean(), "FrontEndTest - ABS");	            
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
        pw.addSignal2(signal);
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Abs");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Z[\u2126]");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        signal = new Signal(specs[0].getFrequencies(), statRes.getRelativeAbsSD(), "FrontEndTest - relSdAbs");	            
        pw.showSignal(signal);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("relative standard deviation of Abs");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("RSD[%]");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(Double.POSITIVE_INFINITY, 0.1, "Error-Threshold");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setColor(Color.RED);
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        signal = new Signal(specs[0].getFrequencies(), statRes.getPhaseMean(), "FrontEndTest - Phase");	            
		pw.showSignal(signal);
		tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Phase");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("RSD[\u00b0]");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        signal = new Signal(specs[0].getFrequencies(), statRes.getAbsSD(), "FrontEndTest - SdAbs");	            
        pw.showSignal(signal);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(signal);
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("standard deviation of Phase");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");	            
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("RSD[%]");
	            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
		// Summary figures from the statistics, shown in a text area dialog.
		double meanRelStd = statRes.getMeanRelativeSD();
		double maxRelSd = statRes.getMaxRelativeSD();
		double maxAbs = statRes.getMeanAbsMaxDev();
		JTextArea resultArea = new JTextArea("FrontEndTestResults:\nMeanRelStd\t= " + meanRelStd + "%" + 
										 "\nMaxRelStd\t= " + maxRelSd + "%" + 
										 "\nMaxAbsDev\t= " + maxAbs);
		JOptionPane.showMessageDialog(null, resultArea);
		// No and Cancel both skip saving.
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
	                // The case-insensitive suffix check has no dot: "run1" becomes "run1.statRes",
	                // and "run1.StatRes" is unchanged.
	                if (!file.getName().toLowerCase().endsWith("statres")) {
	                    file = new File(file.getAbsolutePath() + ".statRes");
	                }

	            // Writes to the absolute path of the chosen file, with the suffix added if it was
	            // missing.
	            statRes.save(file.getAbsolutePath());
            }
		}
    }
}
