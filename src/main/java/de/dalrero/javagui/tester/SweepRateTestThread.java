/*
 * Runs a grid of sweep setups on the connected device and saves their data under a per-device
 * folder. run builds three DC settings times six signal amplitudes, adds them to the setup tree,
 * redirects save slot 0 and enables auto-save there. It then starts a measurement thread that
 * drives each run through the panel's toggle button, the controller and the shared streamer. When
 * that thread ends, run restores the save folder. An analysis runnable that reloads the saved
 * files and plots each cycle is also defined here.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.CalibrationDialog;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.javagui.gui.MeasurementPanel5;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;

final class SweepRateTestThread extends Thread {

	private DeviceTester.TestRunner parent;
	
	SweepRateTestThread(DeviceTester.TestRunner parent, String name) {
		super(name);
		this.parent = parent;
	}
	
	Object[][] measurements = null;


	private String dataDir;
	String outputPath;
	private String deviceSerial;
	private String[] setupNames;
	
	double[][] timeRanges = null;
	
	/**
	 * Threads entry point
	 * 1. Creates some PgStatSetups and stores them in Setup Tree
	 * 2. Runs all Setups in sequence with a break of 5 seconds between the runs
	 * 3. Saves all data automatically
	 */
	@Override
	public final void run () {
		//Create different setups:
		int count = 9;
		
		// Cycles, signal amplitudes and DC pairs are read by the same DC index k, so each DC row
		// sets its own cycle count (1, 2 or 3).
		int[] cycles = new int[] {1, 2, 3};
		double signal[] = new double[] {0.1, 0.15, 0.2, 0.3, 0.4, 0.5};
		double[][] dc = new double[][] {{1.575, -0.225},{1.575, -0.125},{1.575, 0.09}};
		int s = 0;
		// 3 DC rows * 6 amplitudes = 18 setups, filled row by row: k=1, j=2 gives slot 8 with DC
		// {1.575, -0.125}, amplitude 0.2 and 2 cycles.
		measurements = new Object[dc.length*signal.length][];
			for(int k=0; k<dc.length; k++)
			{
				for(int j=0; j<signal.length; j++)
				{
					measurements[s++] = new Object[] { DeviceTester.SetupFactory.create(dc[k][0], dc[k][1], signal[j], -0.385, 9, cycles[k]) };
					
				}
			}
		
		setupNames = new String[measurements.length];
		for (int i = 0; i < setupNames.length; i++) {
			// The factory's names are kept unchanged and are not prefixed with a run number.
			setupNames[i] = ((PgStatSetup) measurements[i][0]).getName2();
			DeviceTester.controller.getMainWindow().getDeviceView().getData().addSetup(measurements[i][0]);
		}
		
		// The table has a row per setup, 18 in all; only rows 0 to 4 are set and the rest stay
		// 0.0.
		timeRanges = new double[measurements.length][2];
		timeRanges[0][0] = 3.1; timeRanges[0][1]  = 3.4;
		timeRanges[1][0] = 16.0; timeRanges[1][1]  = 20.0;
		timeRanges[2][0] =17.0; timeRanges[2][1]  = 28.0;
		timeRanges[3][0] =7.0; timeRanges[3][1]  = 11.0;
		timeRanges[4][0] =7.0; timeRanges[4][1]  = 11.0;
		
		deviceSerial = DeviceTester.controller.getConnection().getDeviceId().toString();
		dataDir = DeviceTester.controller.getSaveDirectories()[0];
		// The test folder is the current save folder plus the device id; dataDir keeps the old
		// folder, which is restored when run ends.
		outputPath = dataDir + "\\SweepRateTest_" + deviceSerial;
		DeviceTester.controller.getSaveDirectories()[0] = outputPath + java.io.File.separator;
		if (!((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getAutoSaveStates()[0]) {
			((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).setAutoSaveIndex(0, true);
		}
		// When the second auto-save state is on, it is switched off, so index 0 stays enabled.
		if (((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getAutoSaveStates()[1]) {
			((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).setAutoSaveIndex(1, false);
		}
		
		/**
		 * Defines what to do with the PgStatSetups previously created
		 */
		Runnable measurement = new Runnable() {
			public final void run() {
	
				for (int i = 0; i < measurements.length; i++) {
					PgStatSetup setUp = (PgStatSetup) measurements[i][0];
					// The poll budget is (sum of each block's [4][0] value + 10000) / 100 polls of
					// 100 ms: blocks summing to 40000 give 500 polls, about 50 s.
					int count = setUp.getTotalBlockCount();
					int time = 0;
					for (int k = 0; k < count; k++) {
						time += setUp.getBlockAt(k)[4][0];
					}
					time += 10000;
					time /= 100;
					MathDspUtils.sleepMillis(500);
					((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(true);
					DeviceTester.controller.runSetups(measurements[i]);
					MathDspUtils.sleepMillis(500);
					// runSetups returns before the streamer is necessarily up, so the wait here
					// keeps the device polling from starting too early.
					while (MainController.streamer == null || !MainController.streamer.isAlive()) {
						MathDspUtils.sleepMillis(100);
					}
					while (DeviceTester.device.getLineStatus() != 1 || DeviceTester.device.getCurrentLine() != 0) {
						if (time-- > 0) {
							MathDspUtils.sleepMillis(100);
						} else break;
					}
					// the setup has ended (line 0) or its time is up: the run is stopped, as the
					// panel's measure button stops it
					MainController.streamer.requestStop();
					while (MainController.streamer == null || !MainController.streamer.isFinished()) {
						MathDspUtils.sleepMillis(100);
					}
					((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
					DeviceTester.device.setCurrentLine(257);
					DeviceTester.device.setLineStatus(0);
					MathDspUtils.sleepMillis(5000);
				}
			}
		};
		
		/**
		 * Defines what to do with the measured Data after it has been saved to a file
		 */
		Runnable analyze = new Runnable() {
			public final void run () {
				ArrayList data = CalibrationDialog.DataStore.loadMatFiles(outputPath);
				
				for (int i = 0; i < data.size(); i++) {
					String name = ((Matrix) data.get(i)).getName();
					// With one step per cycle, each step of a run becomes its own group, indexed
					// [cycle][row][sample].
					double[][][] grouped = CalibrationDialog.ResultEvaluator.splitCycles((Matrix) data.get(i), 1);
					Signal[] voltages = new Signal[2*grouped.length];
					Signal[] currents = new Signal[1*grouped.length];
					double evalDiff = 0.0;
					
					for (int k = 0; k < grouped.length; k++) {
						voltages[k] = new Signal(grouped[k][1], grouped[k][2], "URE_"+(k+1));
						voltages[k+grouped.length] = new Signal(grouped[k][1], grouped[k][4], "UCE_"+(k+1));
						currents[k] = new Signal(grouped[k][1], grouped[k][3], "I_"+(k+1));
						// Only the last cycle is evaluated, between the samples closest to
						// timeRanges[i]; rows past index 4 of that table are 0.0.
						if (k == grouped.length-1) {
							int startIndex = MathUtil.indexOfClosest(timeRanges[i][0], grouped[k][1]);
							int endIndex = MathUtil.indexOfClosest(timeRanges[i][1], grouped[k][1]);
							evalDiff = Math.abs(grouped[k][6][startIndex] - grouped[k][6][endIndex]);
						}
					}
					CalibrationDialog.DataStore.showDualPlotWindow(name,
							currents,"Current, Eval: " + MathDspUtils.formatScientific(evalDiff,3),"t [s]", "I [A]", true, CoordinateSystem.linear,
							voltages, "Voltages", "time [s]", "U [V]", true, CoordinateSystem.linear);
				}
			}
		};
		
		// the analysis thread is created but not started here
		Thread meas = new Thread (measurement, "Measure");
		Thread ana = new Thread (analyze, "Analyze");
	
		// The join blocks until every setup has run; the save folder is restored only after that
		// and a further 5 s pause.
		meas.start();
		try { meas.join(); }
		catch (Exception e) { e.printStackTrace(); }
		MathDspUtils.sleepMillis(5000);
		DeviceTester.controller.getSaveDirectories()[0] = dataDir;
	}
}
