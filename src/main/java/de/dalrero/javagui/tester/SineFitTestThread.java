/*
 * Asks for a channel block size and repeat count in a small Swing frame, and blocks this thread
 * until that frame is hidden. It then sets up stimulus inputs 1 to 4 once and records the 512
 * channels block by block for every repeat. Each block is streamed, the newest .h5 file in the
 * save directory is loaded, and its traces are split into 32-channel slots in one five-level
 * array. From that array it computes per-channel sine-fit amplitude statistics over repeats, mean
 * and std-dev waveforms, differences to each slot's first channel and differences of each slot's
 * mean to slot 0. These results are shown in four plot windows.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.tester.TesterDialog.EfpTestHost;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Defined sine frequency 
 * Defined number of samples
 * 16 slots á 32 channels can be measured
 * 
 * A predefined setup will be measured for the chosen Channelblocksize 
 * and each repeat measurement. Result signals will be calculated from each slot of each channel of each repeat measurement
 * This results will be plot
 */

final class SineFitTestThread extends Thread {

	/**
	 * Created in run and polled there. Hiding it from the start button's listener is what lets the
	 * measurement begin.
	 */
	JFrame frame = null;
	private String dataDir;
				
	/**
	 * These three stay package-private and are read by measureChannels only after the wait loop in
	 * run has ended.
	 */
	int channelBlockSize;	
	int frequencyDivider;
	int repeatCount;
					
	/**
	 * The result arrays are sized slotCount*slotSize and the channel-number axis runs to
	 * channelCount, so 16*32 must equal 512.
	 */
	private int slotSize = 32;					// defined by 32 MUXIO channels	
	private int channelCount = 512;			// = maximum EPHYS channel count				
	private int slotCount = 16;					// defined by SlotSize and ChannelCount					
    
	/**
	 * Used twice: as the burst count for setFrequencyAndBurstCount, and as the second argument to
	 * SineFit.setSampling.
	 */
	int sampleCount = 4000;		
	/**
	 * Passed as the first argument to SineFit.setSampling for every channel and repeat.
	 */
	private double sineFrequency = 84;					

	private EfpTestHost owner;

	SineFitTestThread(EfpTestHost owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
			
		// Only the first save directory is used; findLatestH5 later searches it for the recorded
		// file.
		dataDir = owner.dialog.controller.getSaveDirectories()[0];
				
				
		// Every choice is a multiple of 32 that divides 512, so the block and slot counts come out
		// whole. For 128 that gives 4 blocks of 4 slots.
		String[] blockSizes = { "32","64", "128", "256", "512" };		
		JComboBox blockSize = new JComboBox(blockSizes);
		JTextField repeat = new JTextField("5");				
		
		JButton start;
		(start = new JButton("Start Test")).addActionListener(new ParamFieldListener(this, blockSize, repeat));

		JPanel mainPanel;
		MathDspUtils.addToGridBag(mainPanel = new JPanel(new GridBagLayout()), new JLabel("ChannelBlocksize: "),	0, 0);
		MathDspUtils.addToGridBag(mainPanel, blockSize, 													1, 0);		
		MathDspUtils.addToGridBag(mainPanel, new JLabel(" Repeats: "), 										2, 0);
		MathDspUtils.addToGridBag(mainPanel, repeat,					                       				3, 0);
		
		
		MathDspUtils.addToGridBag(mainPanel, new JSeparator(JSeparator.HORIZONTAL), 0, 3, 4, 1, 1.0, 1.0,	GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(mainPanel, new JSeparator(JSeparator.HORIZONTAL), 0, 3, 4, 1, 1.0, 1.0,	GridBagConstraints.BOTH, GridBagConstraints.CENTER);		
		MathDspUtils.addToGridBag(mainPanel, start, 														0, 4, 4, 1, 1.0, 1.0,	GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		
		this.frame = new JFrame("EFP Mode Test");
		this.frame.setContentPane(mainPanel);
		this.frame.pack();
		this.frame.setVisible(true);		
		// Polls every 100 ms instead of waiting on the event thread, so run cannot reach
		// measureChannels until the frame is hidden.
		while(frame.isVisible())
			MathDspUtils.sleepMillis(100);
		
		measureChannels(); //repeats must be bigger than 0	
	}
	
	
	private void measureChannels(){
		
		// With block size 128: 512/128 = 4 blocks per repeat and 128/32 = 4 slots per block.
		// Together they fill slot indices 0 to 15.
		int chBlockCount = channelCount/channelBlockSize;
		int slotCountMeas = channelBlockSize/slotSize;
		
		// Layout is [repeat][slot][channel in slot][0 = time, 1 = values][sample]; the last two
		// levels come from extractSlotSignals.
		double[][][][][] chData = new double[repeatCount][slotCount][slotSize][][];
		
		// Setup EFP Mode				
		for (int stimInput = 1; stimInput < 5; stimInput++)
			owner.dialog.controller.getCommLink().sendCommand(
					StimulatorCommands.buildSweepCommand(stimInput, 0.01, 0.0, 1000, false));
		// Each stimulus input 1 to 4 gets three sweep commands in this order, then an enable, then
		// both start delays and its repeat value. All of this is sent once, before any repeat.
		for (int stimInput = 1; stimInput < 5; stimInput++)
			owner.dialog.controller.getCommLink().sendCommand(
					StimulatorCommands.buildSweepCommand(stimInput, -0.02, 0.0, 1000, false));		
		for (int stimInput = 1; stimInput < 5; stimInput++)
			owner.dialog.controller.getCommLink().sendCommand(
					StimulatorCommands.buildSweepCommand(stimInput, 0.01, 0.0, 8000, false));
		for (int stimInput = 1; stimInput < 5; stimInput++)
			owner.dialog.controller.getCommLink().sendCommand(StimulatorCommands.buildEnableCommand(stimInput)); // Enable all stimulus inputs
		for (int stimInput = 1; stimInput < 5; stimInput++){
			owner.dialog.controller.getCommLink().sendCommand(
					StimulatorCommands.buildStartDelayCommand(stimInput, 0, false)); // no start delay
			owner.dialog.controller.getCommLink().sendCommand(
					StimulatorCommands.buildStartDelayCommand(stimInput, 0, true)); // no start delay
			owner.dialog.controller.getCommLink().sendCommand(StimulatorCommands.buildRepeatCommand(stimInput, 0));
		}	
		
		// LOOP over Repeat Count	
		for(int rep=0; rep<repeatCount; rep++){		
			// LOOP over CHANNELS					
			for(int blockIndex=0; blockIndex<chBlockCount; blockIndex++){
										
					// Setup Measurement					
									
					int nEls=channelBlockSize;
					// Copies of the shared fields used for this block's setup.
					int blockSamples=sampleCount;
					int divider=frequencyDivider;					
					int block=blockIndex;
						
					// Setup Measurement						
					int[] ids = new int[nEls];
					// Channel ids are 1-based and contiguous per block. Block 2 with size 128
					// covers ids 257 to 384.
					for (int z = 0; z < ids.length; z++)
						ids[z] = block * ids.length + z + 1;
												
					ArrayList channels = new ArrayList();
					for (int i = 0; i < ids.length; i++)
						channels.add(owner.dialog.hardware.getChannelName(ids[i]));
						
					// The resulting array is 4 at index 0, 1 at indices 12 to 15 and 0 elsewhere.
					int[] props = new int[16];
					for (int i = 0; i < 16; i++) {						
						// MUXIO-Settings - ground is needed too, ampl.mode must enabled
						props[i] = i == 0 ? 4 : 0; 	// mode0 signal
						if (i == 12) props[i] = 1; // AT2-Bit0
						if (i == 13) props[i] = 1; // AT2-Bit1 
						if (i == 14) props[i] = 1; // AT1-Bit0 
						if (i == 15) props[i] = 1; // AT1-Bit1 
					}
												
					MeasurementSetup_Epix m;
					(m = new MeasurementSetup_Epix()).setChannelsByName(channels); 
					m.setProperties(props);													
					m.setFrequencyAndBurstCount(blockSamples, divider);			
					// The hardware is configured before the streamer starts, so the stream records
					// this block's channels.
					owner.dialog.hardware.configure(m);
					PhenoCorStreamer streamer;
					(streamer = new PhenoCorStreamer(owner.dialog.controller, owner.dialog.hardware, m)).start();					
					// Loading the .h5 file below relies on the streamer having finished writing
					// it.
					while(!streamer.isFinished())
						MathDspUtils.sleepMillis(10);
																
					// Read recorded channel indices from h5
					int[] channels_arr;
					Arrays.sort(channels_arr = m.getChannelIndices()); // list of channels actually measured!
					String[] chNames = new String[channels_arr.length];
					for (int z = 0; z < chNames.length; z++)
						chNames[z] = owner.dialog.hardware.getChannelName(channels_arr[z]);
																			
					// LOAD H5
					Signal[] tmpSignals = findLatestH5(dataDir);					
						
					// LOOP over Slots	
					for(int slot=0; slot<slotCountMeas; slot++){
						// Global slot index: block 1 with 4 slots per block and slot 2 gives 1*4+2
						// = 6.
						int slotIndex = blockIndex*slotCountMeas+slot;	
						// Slot k takes entries k*32 to k*32+31 of the loaded signal array, so
						// array order must follow channel order.
						chData[rep][slotIndex]=extractSlotSignals(m, tmpSignals, slot); // extract slots from tmpSignals
					}			
			
			} // LOOP over Channels End
		}// LOOP over Repetition End
			
		// Row 0 holds the mean and row 1 the std-dev of the fitted amplitude over repeats, one
		// entry per channel from 0 to 511.
		double[][] ampStats = computeSineFitStats(chData); // [2][slotIndex]
		double[][][] channelstats_mean = computeChannelStats(chData, 0);
		double[][][] channelstats_stdDev = computeChannelStats(chData, 1);		
		double[][][] channelMismatchData = computeChannelMismatch(channelstats_mean);	
		double[][] slotMismatchData = computeSlotMismatch(channelstats_mean);			
		// One time axis, taken from the first repeat, slot and channel, serves every waveform
		// signal, so all traces are expected to share its length.
		double[] time = chData[0][0][0][0];
		
		// Gives x values 1 to 512, matching the channel index order slot*32+ch used in the
		// amplitude rows.
		double[] channelNumber = de.dalrero.mathdsp.mathdsp.MathUtil.arithmeticSequence(1, channelCount, 1);			
				
		Signal[] amp_stats  = new Signal[2];
		Signal[] channelMean = new Signal[slotCount*slotSize];
		Signal[] channelStdDev = new Signal[slotCount*slotSize];
		// Each slot compares 31 channels against its first channel, 16*31 = 496 in all. The slot
		// mismatch compares 15 slots against slot 0.
		Signal[] channelMis = new Signal[slotCount*(slotSize-1)];
		Signal[] slotMis = new Signal[slotCount-1];
			
		// Create Signals for Plotter
		// Create SineFit Amplitude Signals
		amp_stats[0] = new Signal(channelNumber, ampStats[0], "mean_SineFitAmp");
		amp_stats[1] = new Signal(channelNumber, ampStats[1], "stdDev_SineFitAmp");
	  
		for(int slot=0; slot<slotCount; slot++){
			for(int ch=0; ch<slotSize; ch++){
				
				// Signal names pair the 0-based index with the name of the 1-based channel id
				// index + 1.
				int index = slot*slotSize + ch;
				channelMean[index] = new Signal(time, 
						channelstats_mean[slot][ch], 
						Integer.toString(index)+"_"+owner.dialog.hardware.getChannelName(index + 1));				
				channelStdDev[index] = new Signal(time, 
						channelstats_stdDev[slot][ch], 
						Integer.toString(index)+"_"+owner.dialog.hardware.getChannelName(index + 1));
				
				// The last channel of a slot has no mismatch entry because comparisons start at
				// channel 1 and are stored one position lower.
				if(ch<slotSize-1){
					channelMis[(slot*(slotSize-1)+ch)] = new Signal(time, channelMismatchData[slot][ch]);					
				}
			}
			if(slot<slotCount-1){
				slotMis[slot] = new Signal(time, slotMismatchData[slot]);
			}				
		}
		
		plotResults(amp_stats,
				channelMean, 
				channelStdDev, 
				channelMis, 
				slotMis);	
		
	}

	
	/**
	 * Files are sorted oldest first by modification time, and the .h5 paths keep that order, so
	 * the last one is the newest. With no .h5 file, get(-1) throws ArrayIndexOutOfBoundsException.
	 * If the directory cannot be listed, files is null and the sort throws.
	 */
	private static Signal[] findLatestH5(String dataDir){
	
		File dataFolder = new File(dataDir);
		File[] files = dataFolder.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		Vector vec = new Vector();
		
		for(File file : files)
			if(file.getAbsolutePath().endsWith(".h5"))
				vec.add(file.getAbsolutePath());
		String h5FilePath = (String)vec.get(vec.size()-1);
										
		Signal[] tmp_sig;
		Hdf5Loader data = new Hdf5Loader(h5FilePath, null);
		tmp_sig = data.getSignals();
		return tmp_sig;				
	}
	
	
	/**
	 * Returns [channel][0 = time, 1 = values][sample] for one slot. Time and values are cut with
	 * the same subArray arguments, both taken from getFrequency(), so the two arrays stay aligned.
	 */
	private double[][][] extractSlotSignals(MeasurementSetup_Epix ephysSetup, Signal[] inputSignals, int tmpSlotIndex){
		int blockSize = ephysSetup.getFrequency();		
		double[][][] ret = new double[slotSize][2][];
			
		for(int ch=0; ch<slotSize; ch++){
			double[] tmp_time = inputSignals[tmpSlotIndex*slotSize+ch].getX();
			double[] tmp_value = inputSignals[tmpSlotIndex*slotSize+ch].getY();
					
			ret[ch][0] = de.dalrero.mathdsp.mathdsp.MathUtil.subArray(tmp_time, blockSize, blockSize);
			ret[ch][1] = de.dalrero.mathdsp.mathdsp.MathUtil.subArray(tmp_value, blockSize, blockSize);					
		}
		
		return ret;
		
	}	
	
	
	/**
	 * For each channel, each repeat's value trace gets its own fit, and the magnitude of the
	 * complex amplitude is kept. Mean and std-dev across repeats go to index slot*32+ch.
	 */
	private double[][] computeSineFitStats(double[][][][][] inputData){
		// returns double[2][slotIndex]	
			
		double[][] ret = new double[2][slotCount*slotSize];
		// Reused for every channel; each pass overwrites all repeatCount entries before the
		// statistics read it.
		double[] tmp = new double[repeatCount];
		
		// [rep][slot][ch][1][x] -> [xValues, Yvalues]
		for(int slot=0; slot<inputData[0].length; slot++){
			
			for(int ch=0; ch<slotSize; ch++){	
									
				for(int rep=0; rep<repeatCount; rep++){						
					de.dalrero.mathdsp.mathdsp.models.SineFit sf = new de.dalrero.mathdsp.mathdsp.models.SineFit();
					sf.setSampling(sineFrequency, sampleCount,inputData[rep][slot][ch][1].length);
					sf.accumulateSums(inputData[rep][slot][ch][1]);
					tmp[rep] = sf.getComplexAmplitude().getAbs();										
				}	
			int index = slot*slotSize+ch;
			ret[0][index] = Statistics.mean(tmp); // mean
			ret[1][index] = Statistics.stdDev(tmp); // stdDev	
			}	
		}
		return ret;
	}
	
	/**
	 * Mode 0 gives the mean and mode 1 the std-dev over repeats of each channel's value trace,
	 * stored as one array per channel and plotted against time. Any other mode leaves the entries
	 * null.
	 */
	private double[][][] computeChannelStats(double[][][][][] inputData, int mode){
		// returns double[slot][ch]
		double[][][] ret = new double[slotCount][slotSize][];
		double[][] tmp = new double[repeatCount][];
		
		// [rep][slot][ch][1][x] -> [xValues, Yvalues]
		for(int slot=0; slot<inputData[0].length; slot++){ // goes through all slots
			for(int ch=0; ch<slotSize; ch++){	
			// tmp[rep] take only Y-signal
				for(int rep=0; rep<repeatCount; rep++){						
					tmp[rep] = inputData[rep][slot][ch][1];
				}
				// tmp[rep] = sampled EPHYS-Data at ONE defined slot/channel of ALL repetitions
				switch(mode){
				case 0:
					ret[slot][ch] = Statistics.mean(tmp,0); // mean	
					break;
				case 1:
					ret[slot][ch] = Statistics.stdDev(tmp,0); // stdDev
					break;
				}					
			}			
		}
		return ret;			
	}		
		
	/**
	 * Within each slot, channels 1 to 31 are compared with channel 0 via absDiff and stored at
	 * ch-1, giving 31 entries per slot.
	 */
	private double[][][] computeChannelMismatch(double[][][] inputData){
	
		double[][][] ret = new double[slotCount][slotSize-1][];
		
		for(int slot=0; slot<slotCount; slot++){
			for(int ch=1; ch<slotSize; ch++){
				ret[slot][ch-1] = de.dalrero.mathdsp.mathdsp.MathUtil.absDiff(inputData[slot][ch], inputData[slot][0]);	
			}
		}
		return ret;
	}
	
	/**
	 * Slot 0's mean of its channel means is computed on the first pass, so it is set before any
	 * later slot is compared to it. Results for slots 1 to 15 are stored at slot-1.
	 */
	private double[][] computeSlotMismatch(double[][][] inputData){
	
		double[][] ret = new double[slotCount-1][];
		double[] slot_0_Mean = null;
				
		for(int slot=0; slot<slotCount; slot++){
			if(slot==0)
				slot_0_Mean = Statistics.mean(inputData[slot],0); //mean_alg
			if(slot>0){
				ret[slot-1] = de.dalrero.mathdsp.mathdsp.MathUtil.absDiff(Statistics.mean(inputData[slot],0), slot_0_Mean);
			} 
		}
		return ret;			
	}
	
	/**
	 * Builds four windows. The amplitude and channel-statistics windows call addEmptyPlotter
	 * before plotter index 1 is used; the two mismatch windows use only plotter 0.
	 */
	private void plotResults(Signal[] amp_stats, Signal[] channelstats_mean, Signal[] channelstats_stdDev, Signal[] channelMismatch, Signal[] slotMismatch){
	
	// Create ampPlotWindow
	PlotWindow pw_amp = new PlotWindow();
	pw_amp.addEmptyPlotter();
	for(int i=0; i<2; i++)
		((Plotter) pw_amp.getPlotters().get(i)).setXAxisLabel("channelNumber");
	((Plotter) pw_amp.getPlotters().get(0)).setYAxisLabel("Mean amplitude [V]");
	((Plotter) pw_amp.getPlotters().get(1)).setYAxisLabel("stdDev");		
	
	// Create chStatsPlotWindow
	PlotWindow pw_chStats = new PlotWindow();
	pw_chStats.addEmptyPlotter();
	for(int i=0; i<2; i++){
		((Plotter) pw_chStats.getPlotters().get(i)).setXAxisLabel("time");
		((Plotter) pw_chStats.getPlotters().get(i)).setAutoScale(true);
	}
	((Plotter) pw_chStats.getPlotters().get(0)).setYAxisLabel("mean [V]");
	((Plotter) pw_chStats.getPlotters().get(1)).setYAxisLabel("stdDev [V]");
			
	// Create chMismatchPlotWindow
	PlotWindow pw_chMismatch = new PlotWindow();
	((Plotter) pw_chMismatch.getPlotters().get(0)).setXAxisLabel("time");
	((Plotter) pw_chMismatch.getPlotters().get(0)).setAutoScale(true);				
	((Plotter) pw_chMismatch.getPlotters().get(0)).setYAxisLabel("abs.Diff to Ch1 [V]");
	
	// Create slotMismatchPlotWindow
	PlotWindow pw_slotMismatch = new PlotWindow();
	((Plotter) pw_slotMismatch.getPlotters().get(0)).setXAxisLabel("time");
	((Plotter) pw_slotMismatch.getPlotters().get(0)).setAutoScale(true);
	((Plotter) pw_slotMismatch.getPlotters().get(0)).setYAxisLabel("SlotMismatch [V]");
	
	// Add Signals to Plotters		
	for(int i=0; i<2; i++){
		// Plotter 0 gets the mean amplitude and plotter 1 the std-dev, matching the axis labels
		// set above.
		pw_amp.updateSignal(i, amp_stats[i]); 
	}
	// updateSignal is called once per channel in slot-major order. Mismatch signals skip the last
	// channel of each slot and the last slot, matching how the arrays were filled.
	for(int slot=0; slot<slotCount; slot++){				
		for(int ch=0; ch<slotSize; ch++){
			pw_chStats.updateSignal(0, channelstats_mean[slot*slotSize+ch]);
			pw_chStats.updateSignal(1, channelstats_stdDev[slot*slotSize+ch]);
			
			if(ch<slotSize-1){
				pw_chMismatch.updateSignal(0, channelMismatch[slot*(slotSize-1)+ch]);
			}					
		}			
		if(slot<slotCount-1){
			pw_slotMismatch.updateSignal(0, slotMismatch[slot]);			
		}
	}	

	
	// Windows are shown only after every signal has been passed to them.
	pw_amp.showWindow();
	pw_chStats.showWindow();
	pw_chMismatch.showWindow();
	pw_slotMismatch.showWindow();
	
	}
}
