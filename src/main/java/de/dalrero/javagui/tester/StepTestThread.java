/*
 * Runs five fixed potentiostat setups one after another on the connected device, saves their data
 * under a per-device folder, and plots the saved results. run builds the setups, adds them to the
 * setup tree and points save slot 0 at the test folder. It then starts a measurement thread and
 * joins it, then starts an analysis thread and joins it, and finally restores the save folder. The
 * measurement thread drives each run through the panel's toggle button, the controller and the
 * shared streamer. The analysis thread reloads every saved file and reports, for the last cycle,
 * the change of one data row across a per-setup time range.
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

final class StepTestThread extends Thread {

	private DeviceTester.TestRunner parent;
	
	StepTestThread(DeviceTester.TestRunner parent, String name) {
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
	 * 4. Loads the data
	 * 5. Plots the data
	 */
	@Override
	public final void run () {
		//Create different setups:
		int count = 3;
		// One setup per row; runSetups receives the whole row, so a row could hold several setups
		// run together.
		measurements = new Object[5][];
		measurements[0] = new Object[] { DeviceTester.SetupFactory.create(1.6, 0.06, 0.1, -0.385, 3, 3) };
		measurements[1] = new Object[] { DeviceTester.SetupFactory.create(1.575, -0.025, 0.1, -0.385, 3, 2)  };
		measurements[2] = new Object[] { DeviceTester.SetupFactory.create(1.575, -0.225, 0.1, -0.385, 3, 1)   };
		measurements[3] = new Object[] { 
				DeviceTester.SetupFactory.create(new double[] {0.45, 0, 0.14, 0.35, 1.525},new double[] {5.5, 1.5, 3.0, 2.0, 3.0}, -0.385, 3, 2)};
		measurements[4] = new Object[] { 
				DeviceTester.SetupFactory.create(new double[] {0.45, -0.17, 0.47, 1.525},new double[] {5.0, 3.0, 4.0, 3.0}, -0.385, 3, 1)};
		setupNames = new String[measurements.length];
		for (int i = 0; i < setupNames.length; i++) {
			// numbered in run order, as DataStore.loadMatFiles reads the setup folders
			((PgStatSetup) measurements[i][0]).setName(String.format("%03d_", i) + ((PgStatSetup) measurements[i][0]).getName2());
			setupNames[i] = ((PgStatSetup) measurements[i][0]).getName2();
			DeviceTester.controller.getMainWindow().getDeviceView().getData().addSetup(measurements[i][0]);
		}
		
		// One evaluation window per setup, in seconds of the last cycle: setup 1 is read between
		// 16.0 s and 20.0 s.
		timeRanges = new double[measurements.length][2];
		timeRanges[0][0] = 3.1; timeRanges[0][1]  = 3.4;
		timeRanges[1][0] = 16.0; timeRanges[1][1]  = 20.0;
		timeRanges[2][0] =17.0; timeRanges[2][1]  = 28.0;
		timeRanges[3][0] =7.0; timeRanges[3][1]  = 11.0;
		timeRanges[4][0] =7.0; timeRanges[4][1]  = 11.0;
		
		deviceSerial = DeviceTester.controller.getConnection().getDeviceId().toString();
		dataDir = DeviceTester.controller.getSaveDirectories()[0];
		// The test folder is the current save folder plus the device id; the old folder is kept in
		// dataDir and restored when run ends.
		outputPath = dataDir + "\\LaborTest_" + deviceSerial;
		DeviceTester.controller.getSaveDirectories()[0] = outputPath + java.io.File.separator;
		if (!((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getAutoSaveStates()[0]) {
			((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).setAutoSaveIndex(0, true);
		}
		// When the second auto-save state is on, it is switched off, so saving stays on index 0.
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
					// The timeout is a count of 100 ms polls: the sum of each block's value at
					// [4][0], plus 10000, divided by 100. Blocks summing to 20000 give
					// (20000+10000)/100 = 300 polls, about 30 s.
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
					// runSetups returns before the streamer is necessarily up, so the loop below
					// waits for it to exist and be alive before the device state is polled.
					MathDspUtils.sleepMillis(500);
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
					// Waiting for the streamer to finish keeps the next setup from starting while
					// this run is still stopping.
					while (MainController.streamer == null || !MainController.streamer.isFinished()) {
						MathDspUtils.sleepMillis(100);
					}
					((MeasurementPanel5) DeviceTester.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
					// Resetting line and status clears the end state, so the next setup's poll
					// does not end at once on the previous run's values.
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
				// Each Matrix in the list is one saved run; index i is matched to timeRanges[i],
				// so the list order must follow the setups' numbered order.
				ArrayList data = CalibrationDialog.DataStore.loadMatFiles(outputPath);
				
				for (int i = 0; i < data.size(); i++) {
					int steps2cycle = 1;
					String name = ((Matrix) data.get(i)).getName();
					// These two names split five and four steps into one cycle; every other run
					// counts each step as a cycle.
					if (name.equals("CPVS_10mA")) steps2cycle = 5;
					else if (name.equals("CPVS_100mA")) steps2cycle = 4;
					
					// The result is indexed as [cycle][row][sample], with row 1 as time, rows 2
					// and 4 as the two voltages, row 3 as current and row 6 as the evaluated
					// quantity.
					double[][][] grouped = CalibrationDialog.ResultEvaluator.splitCycles((Matrix) data.get(i), steps2cycle);
					// The first half of the array holds the URE signals and the second half the
					// UCE signals of the same cycles.
					Signal[] voltages = new Signal[2*grouped.length];
					Signal[] currents = new Signal[1*grouped.length];
					double evalDiff = 0.0;
					
					for (int k = 0; k < grouped.length; k++) {
						voltages[k] = new Signal(grouped[k][1], grouped[k][2], "URE_"+(k+1));
						voltages[k+grouped.length] = new Signal(grouped[k][1], grouped[k][4], "UCE_"+(k+1));
						currents[k] = new Signal(grouped[k][1], grouped[k][3], "I_"+(k+1));
						// Only the last cycle is evaluated: the absolute difference of row 6 at
						// the samples closest to the window's start and end times.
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
	
		Thread meas = new Thread (measurement, "Measure");
		Thread ana = new Thread (analyze, "Analyze");
	
		meas.start();
		// Joining before the analysis starts means the files are loaded only after every run has
		// ended; the 5 s pause then precedes loading.
		try { meas.join(); }
		catch (Exception e) { e.printStackTrace(); }
		MathDspUtils.sleepMillis(5000);
		ana.start();
		try { ana.join(); }
		catch (Exception e) { e.printStackTrace(); }
		DeviceTester.controller.getSaveDirectories()[0] = dataDir;
	}

	
}
