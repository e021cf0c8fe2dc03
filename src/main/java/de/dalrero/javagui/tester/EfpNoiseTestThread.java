/*
 * Runs an EFP noise test on its own thread: a small frame collects sample rate, channel block size
 * and repeat count, and once that frame is hidden every channel is measured block by block. For
 * each block it builds an Epix setup, runs a PhenoCorStreamer until it finishes, loads the newest
 * HDF5 file of the first save directory, and reduces each channel to the median of its segment
 * standard deviations. Channels whose median is above 1.5E-6 or exactly zero fail; they are added
 * to the device view's data tree and listed on stderr. A final log-scale plot shows every block,
 * coloured by pass or fail, against a red limit line.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.tester.TesterDialog.EfpTestHost;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

final class EfpNoiseTestThread extends Thread {
	JFrame frame;
	private String dataDir;

	/**
	 * run never assigns these; runNoiseTest reads sampleRate, channelBlockSize and sampleCount
	 * after the frame is hidden, so they must be set by then.
	 */
	int sampleRate;
	int channelBlockSize; // number of measured channels at the same time
	int repeatCount; // number of measured blocks
	int sampleCount;

	/**
	 * Blocks cover channels 1 to (totalChannels / channelBlockSize) * channelBlockSize.
	 */
	private int totalChannels = 512; // maximum channel count
	/**
	 * Collects failed channel names across all blocks of one run.
	 */
	private Vector<String> failedChannels;
	private EfpTestHost owner;

	EfpNoiseTestThread(EfpTestHost owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.dataDir = this.owner.dialog.controller.getSaveDirectories()[0];
		this.failedChannels = new Vector();

		String[] blockSizes = new String[] { "32", "64", "128", "256", "510", "512" };
		JComboBox sRate = new JComboBox(MeaDevice.presetSampleRates);
		JComboBox blockSize = new JComboBox(blockSizes);
		JTextField repeat = new JTextField("3");
		JButton start;
		(start = new JButton("Start Test")).addActionListener(new NoiseStartListener(this, sRate, blockSize, repeat));
		JPanel mainPanel;
		MathDspUtils.addToGridBag(mainPanel = new JPanel(new GridBagLayout()), new JLabel("SampleRate [S/s]: "), 0, 0);
		MathDspUtils.addToGridBag(mainPanel, sRate, 1, 0);
		MathDspUtils.addToGridBag(mainPanel, new JLabel(" ChannelBlockSize: "), 2, 0);
		MathDspUtils.addToGridBag(mainPanel, blockSize, 3, 0);
		MathDspUtils.addToGridBag(mainPanel, new JLabel(" MeasurementRepeatCount: "), 4, 0);

		MathDspUtils.addToGridBag(mainPanel, repeat, 5, 0);
		MathDspUtils.addToGridBag(mainPanel, new JSeparator(JSeparator.HORIZONTAL), 0, 3, 6, 1, 1.0, 1.0,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(mainPanel, new JSeparator(JSeparator.HORIZONTAL), 0, 3, 6, 1, 1.0, 1.0,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(mainPanel, start, 1, 3, 3, 1, 1.0, 1.0, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER);
		this.frame = new JFrame("EFP Noise Test");
		this.frame.setContentPane(mainPanel);
		this.frame.pack();
		this.frame.setVisible(true);
		// Any way the frame gets hidden starts the test, closing it included, since a JFrame hides
		// on close by default.
		while (this.frame.isVisible()) {
			MathDspUtils.sleepMillis(100);
		}
		runNoiseTest();
	}

	private void runNoiseTest() {
		MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
		int nEls = this.channelBlockSize;

		int[] ids = new int[nEls];

		int[] props = { 3 };
		int[] ch_t = { 0 };

		int nBlock;
		int block;

		// Integer division: 512 / 64 gives 8 blocks, 512 / 510 gives one block of channels 1 to
		// 510; a block size of 0 throws here.
		boolean[] blockPass = new boolean[nBlock = this.totalChannels / ids.length];

		Signal[] resultMedian = new Signal[nBlock];
		Signal[] resultStdDevs = new Signal[nBlock];
		for (block = 0; block < nBlock; block++) {
			int z;
			// Channel ids are 1-based: block 2 of size 64 gets 129 to 192.
			for (z = 0; z < ids.length; z++)
				ids[z] = block * ids.length + z + 1;
			MeasurementSetup_Epix m;
			(m = new MeasurementSetup_Epix()).setChannelIndices(ids);
			m.setPropertyForChannel(props, ch_t);
			m.setFrequencyAndBurstCount(this.sampleRate, this.sampleCount);
			m.setEnabled2(false);
			m.setName("EFP-Noise");
			m.setDevice(this.owner.dialog.hardware);
			PhenoCorStreamer streamer;
			(streamer = new PhenoCorStreamer(this.owner.dialog.controller, this.owner.dialog.hardware, m)).start();
			// Blocks until the streamer has written this block's measurement file.
			while (!streamer.isFinished()) {
				MathDspUtils.sleepMillis(10);
			}

			int[] channels_arr;
			// Names follow the sorted indices, and each loaded signal is paired with a name by
			// position, so the file's signal order must match this sorted order.
			Arrays.sort(channels_arr = m.getChannelIndices());
			String[] chNames = new String[channels_arr.length];
			for (z = 0; z < chNames.length; z++) {
				chNames[z] = this.owner.dialog.hardware.getChannelName(channels_arr[z]);
			}
			// Takes the newest file in the save directory as this block's data.
			Signal[] tmpSignals = loadLatestMeasurement(dataDir);
			Signal[] signals = tmpSignals;
			MeasurementSetup_Epix ephysSetup = m;
			int signalCount = signals.length;
			int isNumber = ephysSetup.getFrequency();
			// Number of whole segments of frequency samples: 3000 samples at 1000 S/s give 3
			// segments.
			int x = signals[0].getY().length / isNumber;
			// per channel: [0] = std dev of each sweep (first one skipped), [1] = median of these
			double[][][] ds = new double[signalCount][2][];
			for (int ch = 0; ch < signalCount; ch++) {
				ds[ch][0] = new double[x - 1];

				double[] signalY = signals[ch].getY();
				// Starts at segment 1, so segment 0 is skipped and x segments give x - 1 standard
				// deviations.
				for (int sweep = 1; sweep < x; sweep++)
					ds[ch][0][sweep - 1] = Statistics
							.stdDev(de.dalrero.mathdsp.mathdsp.MathUtil.subArray(signalY, isNumber, isNumber * sweep));
				ds[ch][1] = new double[] { Statistics.median(ds[ch][0]) };
			}
			double[][][] stdDevsMedian = ds;

			int tmp_isNumber = block;
			String[] tmp_chNames = chNames;
			Signal[] tmp_tmpSignals = tmpSignals;
			double[][][] tmp_stdDevsMedian = stdDevsMedian;
			boolean pass = true;
			for (int ch = 0; ch < tmp_stdDevsMedian.length; ch++) {
				// A median of exactly zero also fails, as does one above the 1.5E-6 limit.
				if ((tmp_stdDevsMedian[ch][1][0] > 1.5E-6D) || (tmp_stdDevsMedian[ch][1][0] == 0.0D)) {
					pass = false;
					this.failedChannels.add(tmp_chNames[ch]);
					// The failed signal is renamed to its channel number before it goes into the
					// data tree.
					tmp_tmpSignals[ch].setName(Integer.toString(this.owner.dialog.hardware.getChannelNumber(tmp_chNames[ch])));
					this.owner.dialog.controller.getMainWindow().getDeviceView().getData().addSignal(tmp_tmpSignals[ch]);
				}
			}
			blockPass[tmp_isNumber] = pass;
			resultMedian[block] = new Signal("MedianStdDev");
			resultStdDevs[block] = new Signal("StdDevs");
			for (int ch = 0; ch < stdDevsMedian.length; ch++) {
				// Points use the channel index as x: one median per channel, and one point per
				// segment standard deviation.
				resultMedian[block].addSample(channels_arr[ch], stdDevsMedian[ch][1][0]);
				for (int zRep = 0; zRep < stdDevsMedian[ch][0].length; zRep++)
					resultStdDevs[block].addSample(channels_arr[ch], stdDevsMedian[ch][0][zRep]);
			}
		}
		PlotWindow plotWindow;
		(plotWindow = MathDspUtils.createPlotterWindow()).setDebug(true);
		((Plotter) plotWindow.getPlotters().get(0)).setXAxisLabel("Channel#");
		((Plotter) plotWindow.getPlotters().get(0)).setYAxisLabel("SD Deviation");
		((Plotter) plotWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);

		Signal limit;
		(limit = new Signal("Limit")).addSample(1.0D, 1.5E-6D);
		limit.addSample(512.0D, 1.5E-6D);
		plotWindow.updateSignal(0, limit);
		((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(limit, true);
		((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(limit, false);
		((Plotter) plotWindow.getPlotters().get(0)).setLineColor(limit, Color.RED);
		((Plotter) plotWindow.getPlotters().get(0)).setSignalColor(limit, Color.RED);
		// Colouring is per block: a single failed channel marks its whole block as failed.
		for (int isNumber = 0; isNumber < blockPass.length; isNumber++)
			if (blockPass[isNumber]) {
				plotWindow.updateSignalColor(0, resultStdDevs[isNumber], de.dalrero.mathdsp.plotter.PlotData.passedPoints());
				plotWindow.updateSignalColor(0, resultMedian[isNumber], de.dalrero.mathdsp.plotter.PlotData.passedMedian());
			} else {
				plotWindow.updateSignalColor(0, resultStdDevs[isNumber], de.dalrero.mathdsp.plotter.PlotData.failedPoints());
				plotWindow.updateSignalColor(0, resultMedian[isNumber], de.dalrero.mathdsp.plotter.PlotData.failedMedian());
			}
		plotWindow.repaint();

		String s = "";
		// Each name is followed by ", ", the last one too.
		for (int iChFail = 0; iChFail < this.failedChannels.size(); iChFail++)
			s = s + this.failedChannels.get(iChFail) + ", ";
		System.err.println("Failed Channels");
		System.err.println(s);
	}

	private Signal[] loadLatestMeasurement(String dataDir) {
		File lastModifiedFile = null;
		Signal[] tmpSig = null;
		// Returns null when the directory holds no file, and also when the newest file does not
		// end in .h5, case ignored.
		if ((lastModifiedFile = MeasurementUtils.findLatestFile(dataDir)) == null) {
			System.err.println("Ephys measurment - no file in directory " + dataDir);
		} else {
			String filename = lastModifiedFile.getName().toLowerCase();

			if (filename.endsWith(".h5")) {
				Hdf5Loader data;
				try {
					data = new Hdf5Loader(lastModifiedFile.getPath(), 0, this.sampleCount);
				} catch (Exception e) {
					// Waits one second and tries once more; an exception on that second attempt is
					// not caught here.
					System.err.println("Exception: try to open " + lastModifiedFile.getPath() + "again.");
					MathDspUtils.sleepMillis(1000);
					data = new Hdf5Loader(lastModifiedFile.getPath(), 0, this.sampleCount);
				}
				tmpSig = data.getSignals();
			}
		}
		return tmpSig;
	}
}
