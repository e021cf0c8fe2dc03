package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.MatData;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener
{
PGStatDevice hardwareDevice;
PGStatDevice measurementDevice;
private JButton actionButton;
boolean running = false;
ProgressDialog controller;

DataStore dataStore = new DataStore();
private ConfigState configState = new ConfigState();
private String invalidObjectMessage = "Non valid measurement object. return";
String closeMessage = "close Multimeter connection / open Mux";

// Each test evaluates on its own thread; the caller waits for it and reads the verdict.
final class ResultEvaluator
{

private boolean runNtcTest(final PGStatDevice measurementDevice, final String rootSavePath)
{
	// Single-slot Vector holding the verdict, because the anonymous thread cannot assign a local;
	// it starts true and is only ever set to false.
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
		String stringValue = "";
		int ntcCount = measurementDevice.getNtcCount();
		// Never reset inside the loop, so once one NTC is rewritten every later line is also
		// tagged "Reconfigured".
		boolean reset = false;
		double[] ntcTemp = new double[ntcCount];
		double[] ntcTempStdDev = new double[ntcCount];
		double[] ntcBeta = new double[ntcCount];
		double[] ntcRef = new double[ntcCount];
		double[] ntcTn = new double[ntcCount];

		for(int i = 0; i < ntcCount; i++)
		{
			// Clearing first keeps a missing reply from leaving the previous NTC's values in
			// place.
			hardwareDevice.clearStartValue();
			hardwareDevice.clearLowerLimit();
			hardwareDevice.clearUpperLimit();
			hardwareDevice.clearStepValue();

			// Queries parameters 1 to 4 of NTC i+1 (one-based on the device); the replies fill the
			// start, lower-limit, upper-limit and step values cleared above.
			sendWordCommand(PGStatDevice.buildParamQueryCmd(1, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(2, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(3, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(4, i + 1));

			ntcBeta[i] = hardwareDevice.getLowerLimit();
			ntcRef[i] = hardwareDevice.getUpperLimit();
			ntcTn[i] = hardwareDevice.getStepValue();

			// Beta and reference resistance are compared exactly; Tn gets a 0.01 K tolerance
			// because 298.15 does not survive a float round-trip exactly.
			if(ntcBeta[i] != 3892)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(1, i + 1, 3892.0));
				reset = true;
			}
			if(ntcRef[i] != 10000)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(2, i + 1, 10000.0));
				reset = true;
			}
			if(Math.abs(ntcTn[i] - 298.15) > 0.01)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(3, i + 1, 298.15));
				reset = true;
			}

			// ntcTemp is still all zero here; temperatures are measured only after this loop.
			stringValue += "NTC" + Integer.toString(i+1) + "\t" + MathDspUtils.formatScientific(ntcBeta[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcRef[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcTn[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcTemp[i], 3);
			if(reset) stringValue += "\tReconfigured";
			stringValue += "\n";
		}
		// Persists the rewritten parameters once, after all NTCs are checked.
		if(reset) sendWordCommand(PGStatDevice.buildSaveSettingsCmd());

		sendWordCommand(PGStatDevice.buildTimeSettingCmd(100));
		sendWordCommand(PGStatDevice.buildNtcEnableCmd(3,1));
		Vector ntc1 = new Vector();
		Vector ntc2 = new Vector();
		// 500 polls at 100 ms each, about 50 s of sampling; polls with no data are skipped rather
		// than retried.
		int timeout = 500;
		while(timeout-- > 0)
		{
			double[] data;
			if ((data = hardwareDevice.takeNtcData()) != null)
			{
				ntc1.add(data[0]);
				ntc2.add(data[1]);
			}
			MathDspUtils.sleepMillis(100);
		}
		// Only NTC 1 and 2 are averaged, so this needs getNtcCount() of at least 2; any further
		// entries stay 0 and fail the 25 °C check below.
		ntcTemp[0] = Statistics.meanOfVector(ntc1);
		ntcTemp[1] = Statistics.meanOfVector(ntc2);
		ntcTempStdDev[0] = Statistics.stdDevOfVector(ntc1);
		ntcTempStdDev[1] = Statistics.stdDevOfVector(ntc2);

		// Passes only if every mean is within 25 ± 0.25 °C and every standard deviation is at most
		// 0.15.
		for(double d : ntcTemp)
			if(Math.abs(d - 25.0) > 0.25)
				pass.set(0, false);
		for(double d : ntcTempStdDev)
			if(d > 0.15)
				pass.set(0, false);
			
			String sv2 = "";
			for(int x = 0; x < 2; x++)
				sv2 += "NTC" + Integer.toString(x+1) + "\t" + MathDspUtils.formatScientific(ntcTemp[x], 2) + "\t" +
					MathDspUtils.formatScientific(ntcTempStdDev[x], 2) + "\n";

			String headerPanel1 = "NTC-count \t" + "Beta[K] \t" + "Ref[K] \t" + "Tn[K] \t" + "Temp [°C]";
			DataStore.writeTextFile(rootSavePath, "", "NTCTest_ParameterValues", headerPanel1 + "\n" + stringValue );
			DataStore.writeTextFile(rootSavePath, "", "NTCTest_Statisitics", "NTC\t mean\tstdDev\n" + sv2);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	// Reads the verdict only after join, so it reflects every pass/fail change made on the worker
	// thread; if join is interrupted the worker may still be running and the value can be stale.
	return (Boolean)pass.get(0);
}

private boolean runSetupTest(final String rootSavePath, final int type)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
		ArrayList setups = dataStore.loadSetups(rootSavePath);
		ArrayList mats = DataStore.loadMatFiles(rootSavePath);
		int setupCount = setups.size();

		for(int i = 0; i < setupCount; i++)
		{
			// Assumes mats and setups load in the same order and that mats has at least as many
			// entries as setups.
			MatData m = (MatData)mats.get(i);
			PgStatSetup setup = (PgStatSetup)setups.get(i);
			String err;
			// A null result from extractMatSetup ends the whole evaluation early, and the
			// remaining setups are never checked.
			if((err = extractMatSetup(m, setup)) == null) return;

			if(type == 1)
			{
				// Type 1 checks column 3 for outliers: fails if any sample lies more than 5
				// standard deviations from the mean, e.g. mean 1.0 and stdDev 0.01 fail on any
				// sample outside 0.95..1.05.
				double[][] signal = {mapColumns(m)[3]};
				double mean = Statistics.mean(signal[0]);
				double stdDev = Statistics.stdDev(signal[0]);
				double[] arrDev = MathUtil.subtract(signal[0], mean);
				double absMaxDev = MathUtil.max(MathUtil.abs(arrDev));
				if(absMaxDev > 5.0 * stdDev)
				{
					pass.set(0, false);
				}
			}
			else if(type == 2)
			{
				// Type 2 compares column 2 of every step against step 0; any point differing by
				// more than 0.001 fails.
				double[][][] steps = splitCycles(m, 1);
				for(int s = 1; s < steps.length; s++)
				{
					double[] res = MathUtil.subtractArrays(steps[0][2], steps[s][2]);
					double maxRes = MathUtil.max(MathUtil.abs(res));
					if(maxRes > 0.001)
						pass.set(0, false);
				}
			}
		}
	}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}

private boolean runRampTest(final String[] connectDUT, final double[] duts, final String rootSavePath, final String id)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
			ArrayList setups = dataStore.loadSetups(rootSavePath);
			ArrayList mats = DataStore.loadMatFiles(rootSavePath);
			int setupCount = setups.size();
			Vector sigs = new Vector();
			Vector sigsDiff = new Vector();
			String stringValue1 = "";

			for(int i = 0; i < setupCount; i++)
			{
				MatData m = (MatData)mats.get(i);
				PgStatSetup setup = (PgStatSetup)setups.get(i);
				String message1;
				if((message1 = extractMatSetup(m, setup)) == null) return;

				double[][][] data = splitCycles(m, 1);
				int blockCount = setup.getTotalBlockCount();

				if(blockCount != data.length) {
					System.err.println("Data mismatch. Abort");
					return;
				}

				String dutName = setup.getSetupName();
				String tmpName = "";
				String[] dutNames = dutName.split("_");
				int dutNamesCount = dutNames.length;
				// dutNamesCount starts at dutNames.length and is left below it only when an inner
				// search breaks on a match, so the outer loop stops at the first connectDUT entry
				// found.
				for(int d = 0; d < connectDUT.length; d++)
				{
					if(dutNamesCount < dutNames.length) break;
					for(dutNamesCount = 0; dutNamesCount < dutNames.length; dutNamesCount++)
					{
						if(dutNames[dutNamesCount].equals(connectDUT[d]))
						{
							tmpName = dutNames[dutNamesCount];
							break;
						}
					}
				}

				int settingMode = setup.getSettingMode();

				for(int b = 0; b < blockCount; b++)
				{
					// Channel 1 is paired with data column 3 and every other channel with column
					// 2, each plotted against column 1.
					double channel = setup.getBlockAt(b)[0][0];
					double[] params = setup.getBlockAt(b)[3];
					double[][] xy;
					if(channel == 1)
						xy = new double[][]{data[b][1], data[b][3]};
					else
						xy = new double[][]{data[b][1], data[b][2]};

					double[][] calcRamp = computeIdealRamp(xy, params);
					// The baseline is the measured value where the ideal ramp is closest to zero;
					// subtracting it removes the offset before the gain fit.
					int baseIndex = MathUtil.indexOfMin(MathUtil.abs(calcRamp[0]));
					double baseValue = xy[1][baseIndex];
					double[] correctedYs = MathUtil.subtract(xy[1], baseValue);

					double gainFrom = 0.95;
					double gainTo = 1.05;
					double gainStep = 0.001;
					// Candidate gains run from 0.95 to 1.05 in steps of 0.001, about 100 values; a
					// fit result outside ±1 % fails GAIN.
					double[] gains = MathUtil.range(gainFrom, gainTo, gainStep);
					int fitIt = 10;
					double[][] result = findBestGain(calcRamp[0], correctedYs, gains, fitIt);
					
					if (settingMode == 1)
						stringValue1 += "HR";
					else if (settingMode == 2)
						stringValue1 += "HS";
					stringValue1 += "\t" + tmpName + "\t" + MathDspUtils.formatScientific(params[2], 3)
						+ "\t" + MathDspUtils.formatScientific(result[1][0], 3)
						+ "\t" + MathDspUtils.formatScientific(baseValue, 3)
						+ "\t" + MathDspUtils.formatScientific(Statistics.mean(calcRamp[1]), 3);
					if(Math.abs(result[1][0]-1) > 0.01)
					{
						stringValue1 += "\t GAIN";
						pass.set(0, false);
					}
					// An offset above 0.001 in absolute value fails, in the units of the measured
					// column.
					if(Math.abs(baseValue) > 0.001)
					{
						stringValue1 += "\t OFFSET";
						pass.set(0, false);
					}
					stringValue1 += "\n";

					Signal sig1 = new Signal(xy[0], xy[1], tmpName + "_data_" + Double.toString(params[2]));
					Signal sig2 = new Signal(xy[0], calcRamp[0], tmpName + "_ideal_" + Double.toString(params[2]));
					Signal sig3 = new Signal(xy[0], correctedYs, tmpName + "_offset_" + Double.toString(params[2]));
					Signal sig4 = new Signal(xy[0], calcRamp[1], tmpName + "_" + Double.toString(channel) + "_" + Double.toString(params[2]));
					sigs.add(sig1);
					sigs.add(sig2);
					sigs.add(sig3);
					sigsDiff.add(sig4);
				}
			}

			String headerPanel1 = "DAC \t DUT \t scanRate \t Gain \t Offset \t MeanDiff \t Error";
			DataStore.writeTextFile(rootSavePath, "RampTest_" + id, "RampTest", headerPanel1 + "\n" + stringValue1);
			Signal[] sigArray = new Signal[sigs.size()];
			for(int x = 0; x < sigs.size(); x++)
				sigArray[x] = (Signal)sigs.get(x);
			// Both signal arrays go to the same folder under the same name, so what the second
			// write does to the first depends on saveSignalArray.
			DataStore.saveSignalArray(rootSavePath, "RampTest_" + id + "\\signals", sigArray);
			sigArray = new Signal[sigsDiff.size()];
			for(int x = 0; x < sigsDiff.size(); x++)
				sigArray[x] = (Signal)sigsDiff.get(x);
			DataStore.saveSignalArray(rootSavePath, "RampTest_" + id + "\\signals", sigArray);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}

private boolean runEpsilonTest(final double[][] thresholds, final String rootSavePath, final String id)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
			ArrayList setups = dataStore.loadSetups(rootSavePath);
			ArrayList mats = DataStore.loadMatFiles(rootSavePath);
			int setupCount = setups.size();
			Vector sigs = new Vector();
			String stringValue1 = "";

			for(int i = 0; i < setupCount; i++)
			{
				MatData m = (MatData)mats.get(i);
				PgStatSetup setup = (PgStatSetup)setups.get(i);
				String err;
				if((err = extractMatSetup(m, setup)) == null) return;

				double[][][] data = splitCycles(m, 1);
				int blockCount = setup.getTotalBlockCount();
				if(blockCount != data.length) {
					System.err.println("Data mismatch. Abort");
					return;
				}
				
				double channel = setup.getBlockAt(0)[0][0];
				int settingMode = setup.getSettingMode();

				double[][][] steps = splitCycles(m, 1);
				// 1000 is passed to both per-step statistics; the window matches discardPoints
				// below.
				double[][] stdDevs = stdDevSteps(m, 1000);
				double[][] avgs = averageSteps(m, 1000);
				
				if(channel == 2.0)
				{
					MathDspUtils.sleepMillis(200);

					int textIndex = 0;
					// With voltage gain 1 the 100 mV row (index 1) of thresholds is used;
					// otherwise the 10 V row.
					if(setup.getVoltageGain() == 1)
						textIndex = 1;

					double target = setup.getBlockAt(1)[3][0];
					
					int discardPoints = 1000;
					
					double devCurrent = Math.abs(avgs[0][1] - target);
					// Takes the last 1000 samples of step 1, so step 1 must hold at least that
					// many.
					double[] xTimeCurrent = MathUtil.subArray(steps[1][1], steps[1][1].length - discardPoints, discardPoints);
					double[] yCurrent = MathUtil.subArray(steps[1][2], steps[1][2].length - discardPoints, discardPoints);
					double[] yCurrentFiltered1 = FilterUtils.movingAverage(yCurrent, 11);
					// 20 points of the smoothed tail, starting 40 from the end, skip the last 20
					// values affected by the 11-point moving-average edge.
					double[] yCurrentFiltered2 = MathUtil.subArray(yCurrentFiltered1, yCurrentFiltered1.length-40, 20);
					double devCurrentFiltered = Math.abs(MathUtil.average(yCurrentFiltered2) - target);
					
					String chName = "";
					if(textIndex == 0) chName += "10V";
					else if(textIndex == 1) chName += "100mV";
					stringValue1 += chName;
					if (settingMode == 1) {
						stringValue1 += "\t HR";
						chName += "_HR";
					}
					else if (settingMode == 2) {
						stringValue1 += "\t HS";
						chName += "_HS";
					}
					// settingMode must be 1 or 2, otherwise the threshold lookup goes out of
					// range.
					stringValue1 += "\t" + Double.toString(thresholds[textIndex][settingMode-1])
							+ "\t" + Double.toString(stdDevs[0][1]) + "\t"
							+ Double.toString(devCurrent) + "\t" + Double.toString(devCurrentFiltered);
					// Noise above twice epsilon is only reported; MEAN_DEV and MAX_DEV fail, and
					// MAX_DEV is checked only when the mean passes.
					if(stdDevs[0][1] > 2.0 * thresholds[textIndex][settingMode-1])
						stringValue1 += "\tNOISE";
					if(devCurrent > thresholds[textIndex][settingMode-1])
					{
						stringValue1 += "\tMEAN_DEV";
						pass.set(0, false);
					}else if(devCurrentFiltered > 2.0 * thresholds[textIndex][settingMode-1])
					{
						stringValue1 += "\tMAX_DEV";
						pass.set(0, false);
					}
					stringValue1 += "\n";
					Signal sigCurrent = new Signal(xTimeCurrent, MathUtil.subtract(yCurrent, target), chName + "_raw");
					Signal sigCurrentFiltered = new Signal(xTimeCurrent, MathUtil.subtract(yCurrentFiltered1, target), chName + "_filter");
					sigs.add(sigCurrent);
					sigs.add(sigCurrentFiltered);
				}
				else if(channel == 1.0)
				{
					MathDspUtils.sleepMillis(200);

					// The DAC number from block 1 picks the threshold row one-based, so it must be
					// between 1 and thresholds.length.
					int textIndex = (int)setup.getBlockAt(1)[1][0];
					double target = setup.getBlockAt(1)[3][0];
					
					int discardPoints = 1000;
					
					double devVSE = Math.abs(avgs[2][1] - target);
					double[] xTimeVSE = MathUtil.subArray(steps[1][1], steps[1][1].length - discardPoints, discardPoints);
					double[] yVSE = MathUtil.subArray(steps[1][3], steps[1][3].length - discardPoints, discardPoints);
					double[] yVSEFiltered1 = FilterUtils.movingAverage(yVSE, 11);
					double[] yVSEFiltered2 = MathUtil.subArray(yVSEFiltered1, yVSEFiltered1.length-40, 20);
					double devVSEFiltered = Math.abs(MathUtil.average(yVSEFiltered2) - target);
					
					String chName = Integer.toString(textIndex);
					stringValue1 += chName;
					if (settingMode == 1) {
						stringValue1 += "\t HR";
						chName += "_HR";
					}
					else if (settingMode == 2) {
						stringValue1 += "\t HS";
						chName += "_HS";
					}
					stringValue1 += "\t" + Double.toString(thresholds[textIndex-1][settingMode-1])
							+ "\t" + Double.toString(stdDevs[2][1]) + "\t"
							+ Double.toString(devVSE) + "\t" + Double.toString(devVSEFiltered);
					if(stdDevs[2][1] > 2.0 * thresholds[textIndex-1][settingMode-1])
						stringValue1 += "\tNOISE";
					if(devVSE > thresholds[textIndex-1][settingMode-1])
					{
						stringValue1 += "\tMEAN_DEV";
						pass.set(0, false);
					}else if(devVSEFiltered > 2.0 * thresholds[textIndex-1][settingMode-1])
					{
						stringValue1 += "\tMAX_DEV";
						pass.set(0, false);
					}
					stringValue1 += "\n";
					Signal sigVSE = new Signal(xTimeVSE, MathUtil.subtract(yVSE, target), chName + "_raw");
					Signal sigVSEFiltered = new Signal(xTimeVSE, MathUtil.subtract(yVSEFiltered1, target), chName + "_filter");
					sigs.add(sigVSE);
					sigs.add(sigVSEFiltered);
				}

			}
			
			String headerPanel1 = "Range \t DAC \t Epsilon \t stdDev \t absMeanDev \t absMaxDev \t Error";
			DataStore.writeTextFile(rootSavePath, "EpsilonTestData_" + id, "EpsilonTestData", headerPanel1 + "\n" + stringValue1);
			Signal[] sigArray = new Signal[sigs.size()];
			for(int x = 0; x < sigs.size(); x++)
				sigArray[x] = (Signal)sigs.get(x);
			DataStore.saveSignalArray(rootSavePath, "EpsilonTestData_" + id + "\\signals", sigArray);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}

}

}
