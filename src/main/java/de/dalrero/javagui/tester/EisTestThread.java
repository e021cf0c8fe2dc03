/*
 * Runs an EIS frequency sweep from a parameter window. The window's button gets a
 * ParamsStartListener holding this thread and the input fields. run waits until the window is
 * hidden, then uses this thread's fields to build one sweep block and streams it. If the streamer
 * ends in the expected state, the newest file in directory is loaded, and if it is an .h5 file its
 * spectra are added to the device view. The fields are package-visible so the listener can set
 * them; amplitudes, channels and directory have no defaults and must be set before the window is
 * hidden.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Thread that asks for the EIS test parameters, runs the measurement
 * and loads the resulting spectra into the controller
 * 
 */
final class EisTestThread extends Thread
{
	/**first frequency of the sweep*/
	double freqStart = 5e3;
	/**last frequency of the sweep*/
	double freqStop = 15e3;
	/**number of frequency steps of the sweep*/
	int stepCount = 3;
	/**
	 * Passed as the fourth argument of the sweep block.
	 */
	int channel = 0;
	/**
	 * Passed as the fifth argument of the sweep block; it is private, so only its default is used
	 * here.
	 */
	private double amplitude = 1.0;
	/**true if the streamer of the last measurement reported an error*/
	private boolean measurementFailed = false;
	/**
	 * runMeasurement reads amplitudes[0], so this array must hold at least one value before the
	 * measurement starts.
	 */
	double[] amplitudes = null;
	int[] channels = null;
	/**
	 * Used by runMeasurement as the channel selection of the setup.
	 */
	int sampleCount = 0;
	/**directory searched for the latest measurement file*/
	String directory; 
	
	/**parameter dialogue*/
	JFrame window = null;
	/**
	 * Gives access to the device, controller and hardware through host.dialog.
	 */
	final HybridAmpTestHost host;
	
	EisTestThread(HybridAmpTestHost owner,String name) 
	{
		super(name);
		host = owner;
	}
	
	
	@Override
	public final void run() 
	{
        // These text fields hold the defaults shown in the window; they are read by the listener,
        // not by this thread.
        JTextField channelsField = new JTextField("64",6);
        
        JTextField measCh = new JTextField("61",6);
        JTextField freqStartField = new JTextField("1e3",6);
        JTextField freqStopField = new JTextField("10e3",6);
        JTextField intervalField = new JTextField("11",6);
        JComboBox stepcombo = new JComboBox(new String[]
        {
        		"lin",
        		"log"
        });
        
        JTextField amplitudeField = new JTextField("5.0", 6);  
        
        final JButton paramsButton = new JButton("Start Test");
        paramsButton.addActionListener(new ParamsStartListener(this, freqStartField, freqStopField, intervalField, amplitudeField,
        		stepcombo, channelsField, measCh));
        
        JPanel panel;
        MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), new JLabel("    Channels: "), 0, 0);
        MathDspUtils.addToGridBag(panel, channelsField, 1, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    DDS channel: "),2,0);
        MathDspUtils.addToGridBag(panel, measCh, 3, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    fStart[Hz]: "),4,0);
        MathDspUtils.addToGridBag(panel, freqStartField, 5, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    fStop[Hz]: "),6,0);
        MathDspUtils.addToGridBag(panel, freqStopField, 7, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    fStep: "),8,0);
        MathDspUtils.addToGridBag(panel,intervalField, 9, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    Scale: "),10,0);
        MathDspUtils.addToGridBag(panel, stepcombo, 11, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("    Amp[mV]: "),12,0);
        MathDspUtils.addToGridBag(panel, amplitudeField, 13, 0);
        MathDspUtils.addToGridBag(panel, new JSeparator(JSeparator.HORIZONTAL),0,3,14,1,1.0,1.0,GridBagConstraints.BOTH,GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(panel, paramsButton,0,3,14,1,1.0,1.0,GridBagConstraints.BOTH,GridBagConstraints.CENTER);

        // The window is shown from this worker thread, and the loop below polls its visibility
        // every 100 ms; hiding the window is the signal to continue.
        window = new JFrame("EIS Test");
        window.setContentPane(panel);
        window.pack();
        window.setVisible(true);
        
        // wait until the parameter dialogue is closed
        while(window.isVisible())  MathDspUtils.sleepMillis(100);
        
        // The spectra are loaded only when the streamer did not report an error.
        runMeasurement();
        if (measurementFailed)
        	return;
        HashMap<Float, FrequencySpectrum> specs = loadSpectraFromFile();
    
     if (specs == null)
    	 return;
     // Spectra are added in HashMap iteration order, which is not sorted by frequency key.
     for (Map.Entry<Float, FrequencySpectrum> e : specs.entrySet())
     {
    	 host.dialog.controller.getMainWindow().getDeviceView().getData().addSpectrum(e.getValue());
     }
	}
	
	private void runMeasurement()
	{

		System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis())+ ": Start");
				
		MeasurementSetup_FrequencySweep setup;
    	setup = new MeasurementSetup_FrequencySweep();
    	setup.setDevice(host.dialog.hardware);
    	// This selection from the settings is replaced by sampleCount before the streamer starts.
    	setup.setChannelSelection(host.dialog.controller.getSettings().getChannelSelection());
		setup.setName("EIS_Modus_Test");
		setup.setChannelIndices(channels);
		
		setup.addBlock(freqStart, freqStop, stepCount, channel, amplitude,
		amplitudes[0], 0, 0, 0, 0, 0);														
		
		setup.setChannelSelection(sampleCount);
		// Channel 2 is enabled on the device before the streamer is created.
		host.dialog.sendCommand(MeaDevice.createChannelEnableCommand(2, true));
		
		PhenoCorStreamer streamer = new PhenoCorStreamer(host.dialog.controller, host.dialog.hardware, setup);
		// The hardware receives the setup before the streamer starts.
		host.dialog.hardware.setSetup(setup);	
		streamer.start();
	
		while (!streamer.isFinished())
			MathDspUtils.sleepMillis(10);
		// Any first state value other than 2 counts as a failure; finish is called in both cases,
		// and the error message is printed only on failure.
		measurementFailed = streamer.getState()[0] != 2;
		streamer.finish();
		if (measurementFailed)
			System.err.println(streamer.getErrorMessage());
	
	System.err.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis())+ ": Stop");
  } 
	
	private HashMap<Float,FrequencySpectrum> loadSpectraFromFile()
	{
		HashMap<Float,FrequencySpectrum> specs = null;
		File latest = null;
		
		// With no file found, null is returned and run stops without adding spectra.
		if ((latest = MeasurementUtils.findLatestFile(directory)) == null)
		{
			System.err.println("Ephys measurment - no file in directory " + directory);
			return specs;
		}
	
		// The name is lower-cased so ".H5" also matches; any other extension leaves specs null.
		String name = latest.getName().toLowerCase();
		
		if (name.endsWith(".h5"))
		{
			Hdf5Loader loader = null;
			// The file is opened again once after one second. If the second attempt throws, the
			// exception is not caught here and ends the thread.
			try
			{
				loader = new Hdf5Loader(latest.getPath(),0);
			}
			catch (Exception e)
			{
				System.err.println("Exception: try to open " + latest.getPath() + "again.");
				MathDspUtils.sleepMillis(1000);
				loader = new Hdf5Loader(latest.getPath(),0);
			}
			specs = loader.getSpectra();
		}
		
		return specs;
	}
	
}
