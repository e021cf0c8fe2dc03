package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener
{
	PGStatDevice measurementDevice;
	private Vector<AbstractButton> buttons;
	private JButton actionButton;
	ProgressDialog controller;

	static enum TestType
	{
		DEVICE_ID, MAC_ADRESS, LOG_LUT, RE_INPUT_BIAS, VOLTAGE_GAINSTAGE_TEST, CTRLAMP_BW_TEST, CTRLAMP_INTEGRATOR_TEST, COMPLIANCE_TEST, TIA_CAPLOAD_CH1, TIA_CAPLOAD_CH2, DC_TEST, DC_TEST_CH2, AMPLITUDE_TEST, TIA_BW_TEST, PULSE_TEST, W2_BIAS_TEST, NTC_TEST, FRONTEND_RELAIS_TEST
	};

	DataStore dataStore = new DataStore();

	private ConfigState configState = new ConfigState();

	// Evaluates stored measurement results of the individual tests; each check runs in a
	// worker thread, writes its result table and reports whether the test passed.
	final class ResultEvaluator
	{

		private boolean runIntegratorTest(String rootSavePath, String id)
		{
			// The worker thread cannot assign a captured local, so the pass flag lives in element
			// 0 of a one-element Vector that starts as true and is only ever cleared.
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					// Every evaluator reads the matrices and setups back from rootSavePath and
					// pairs them by index, so both lists must be stored in the same order; a
					// matrix list shorter than the setup list throws inside the worker thread and
					// leaves the result at true.
					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = (Matrix) mats.get(i);
						PgStatSetup setup = (PgStatSetup) setups.get(i);

						String error;

						// A null result from extractMatSetup ends the whole evaluation without
						// writing the result file and without clearing pass.
						if ((error = CalibrationDialog.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						// A non-zero first entry of block 0 marks a setup that is not in NoCtrl
						// mode; such a run fails the test and stops further evaluation.
						if (setup.getBlockAt(0)[0][0] != 0.0) {
							MathDspUtils.printTimestamped("Not in NoCtrl-Mode");
							pass.set(0, Boolean.valueOf(false));
							return;
						}

						boolean integrator = setup.getIntegrator() == 1;

						String[] labels = matrix.getLabels();
						int counter = 0;
						double[] voltage = null;
						double[] time = new double[0];
						// The scan stops once two matching labels have been counted; if "Voltage
						// [V]" is absent voltage stays null and the trimming below throws.
						for (int labelIndex = 0; (labelIndex < labels.length) && (counter < 2); labelIndex++) {
							if (labels[labelIndex].equals("Voltage [V]")) {
								voltage = matrix.getColumn(labelIndex);
								counter++;
							}
							if (labels[labelIndex].equals("Time [ms]")) {
								time = matrix.getColumn(labelIndex);
								counter++;
							}
						}
						// Voltage and time are trimmed with identical arguments so both arrays
						// keep the same length for the fit.
						voltage = MathUtil.subArray(voltage, voltage.length - 1, 1);
						double[] timeTrimmed;
						double[] linReg = LinearFit.fit(timeTrimmed = MathUtil.subArray(time, time.length - 1, 1), voltage);

						if (integrator) {
							dataPanel1 = dataPanel1 + "Enable\t" + MathDspUtils.formatScientific(linReg[0], 3) + "\t" + MathDspUtils.formatScientific(linReg[1], 3) + "\n";
							// With the integrator enabled the fitted slope (linReg[0]) must reach
							// at least 1e-7 in magnitude; with it disabled it must stay at or
							// below 1e-7.
							if (Math.abs(linReg[0]) < 1e-07) {
								pass.set(0, Boolean.valueOf(false));
								System.out.println("Integrator: " + integrator + ", Slope: " + MathDspUtils.formatScientific(linReg[0], 2));
							}

						}
						else
						{
							dataPanel1 = dataPanel1 + "Disable\t" + MathDspUtils.formatScientific(linReg[0], 3) + "\t" + MathDspUtils.formatScientific(linReg[1], 3) + "\n";
							if (Math.abs(linReg[0]) > 1e-07) {
								pass.set(0, Boolean.valueOf(false));
								System.out.println("Integrator: " + integrator + ", Slope: " + MathDspUtils.formatScientific(linReg[0], 2));
							}
						}
					}
					String headerPanel1 = "IntegratorMode\tslope[V/s].\tOffset [V]";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "IntegratorTestData_" + id, "integratorTestData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			// The thread is started and then joined right away, so the caller blocks until
			// evaluation finishes; this method gains nothing in parallelism but reads pass only
			// after the worker has stopped.
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				InterruptedException copy = ex;
				ex.printStackTrace();
			}

			return ((Boolean) pass.get(0)).booleanValue();
		}

		private boolean runTiaCapLoadTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					// One averaged current per setup; column 3 of the step averages is used when
					// the setup has three channels, column 2 otherwise.
					double[] currentAvg = new double[setups.size()];

					for (int i = 0; i < currentAvg.length; i++) {
						Matrix matrix = (Matrix) mats.get(i);
						PgStatSetup setup = (PgStatSetup) setups.get(i);

						String error;

						if ((error = CalibrationDialog.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						if (setup.getChannels() == 3)
							currentAvg[i] = averageSteps(matrix, 200)[3][0];
						else {
							currentAvg[i] = averageSteps(matrix, 200)[2][0];
						}

					}

					// Neighbouring measurements are compared pairwise from index 1, so a single
					// setup yields no rows and passes. The difference is scaled by 1e5, and a
					// scaled magnitude above 0.01 fails; for example a raw step of 2e-7 gives 0.02
					// and fails.
					for (int i = 1; i < currentAvg.length; i++) {
						double tmpDiff = (currentAvg[i] - currentAvg[(i - 1)]) * 100000.0D;
						dataPanel1 = dataPanel1 + Integer.toString(i) + "\t" + MathDspUtils.formatScientific(tmpDiff, 3);
						if (Math.abs(tmpDiff) > 0.01D) {
							pass.set(0, Boolean.valueOf(false));
							dataPanel1 = dataPanel1 + "\tX";
						}
						dataPanel1 = dataPanel1 + "\n";
					}

					String headerPanel1 = "#Measurement\t" + "Δ".toUpperCase() + "TIA_Vout [V]\t > 10mV?";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "TiaCapLoad_" + id, "TiaCapLoadData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				InterruptedException copy = ex;
				ex.printStackTrace();
			}

			return ((Boolean) pass.get(0)).booleanValue();
		}

		private boolean runVoltageGainstageTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					// vGain is indexed by getVoltageGain(), so the gain setting must be 0 or 1.
					String[] vGain = { "x1", "x100" };

					double[] setVoltage = new double[setups.size()];
					double[] avg = new double[setups.size()];

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = (Matrix) mats.get(i);
						PgStatSetup setup = (PgStatSetup) setups.get(i);

						String error;

						if ((error = CalibrationDialog.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						int vGainSetting = setup.getVoltageGain();
						setVoltage[i] = setup.getBlockAt(0)[3][0];
						avg[i] = averageSteps(matrix, 100)[0][0];
						dataPanel1 = dataPanel1 + vGain[vGainSetting] + "\t" + MathDspUtils.formatScientific(avg[i], 3) + "\n";
					}

					// The checks are positional: index 1 expects the set voltage times 100 within
					// 0.5, index 3 expects it divided by 100 within 5e-5, and even indices expect
					// it unchanged within 0.005. For example, set 0.01 V at index 1 must read
					// between 0.5 and 1.5 V.
					for (int i = 0; i < setups.size(); i++)
						if ((i == 1) && (Math.abs(avg[i] - setVoltage[i] * 100.0D) > 0.5D)) {
							pass.set(0, Boolean.valueOf(false));
						}
						else if ((i == 3) && (Math.abs(avg[i] - setVoltage[i] / 100.0D) > 5.0E-005D))
							pass.set(0, Boolean.valueOf(false));
						else if ((i % 2 == 0) && (Math.abs(avg[i] - setVoltage[i]) > 0.005D))
						{
							pass.set(0, Boolean.valueOf(false));
							MathDspUtils.printTimestamped("SetValue and MeasValue do not conincide");
						}

					String headerPanel1 = "voltageGain Setup\tmeasValue.";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "VoltageGainstageMeasData_" + id, "VoltageGainstageMeasData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				InterruptedException copy = ex;
				ex.printStackTrace();
			}

			return ((Boolean) pass.get(0)).booleanValue();
		}

		final boolean runCtrlAmpBandwidthTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					String[] bandwidthSettings = { "high", "normal", "low" };

					double[] slopes = new double[3];
					double[] r2 = new double[3];
					String dataPanel1 = "";

					// Exactly three setups are required, one per bandwidth setting; otherwise
					// nothing is written and pass stays true.
					if (setups.size() != 3) {
						MathDspUtils.printTimestamped("Somethings wrong");
						return;
					}

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = (Matrix) mats.get(i);
						PgStatSetup setup;
						int setupBandwidth = (setup = (PgStatSetup) setups.get(i)).getBandwidth();
						int tmp = 0;
						String[] labels = matrix.getLabels();
						double[] measData = null;
						double[] time = null;
						String error;
						if ((error = CalibrationDialog.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						int counter = 0;
						for (int labelIndex = 0; labelIndex < labels.length; labelIndex++) {
							if (labels[labelIndex].equals("Voltage [V]")) {
								measData = matrix.getColumn(labelIndex);
								counter++;
							}
							if (labels[labelIndex].equals("Time [ms]")) {
								time = matrix.getColumn(labelIndex);
								counter++;
							}
							if (counter == 2)
								break;
						}
						// tmp is the first sample above 0.8 V; if none exceeds it, tmp stays 0.
						for (int sampleIndex = 0; sampleIndex < measData.length; sampleIndex++) {
							if (measData[sampleIndex] > 0.8D) {
								tmp = sampleIndex;
								break;
							}
						}

						// The bandwidth value is used directly as an index into slopes, r2 and
						// bandwidthSettings, so it must be 0, 1 or 2; the high setting uses a
						// different subArray argument (20) than the other two (1000).
						if (setupBandwidth == 0) {
							measData = MathUtil.subArray(measData, 20, tmp);
							time = MathUtil.subArray(time, 20, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.fit(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.fit(time, measData)[2];
						}
						else if (setupBandwidth == 1) {
							measData = MathUtil.subArray(measData, 1000, tmp);
							time = MathUtil.subArray(time, 1000, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.fit(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.fit(time, measData)[2];
						}
						else if (setupBandwidth == 2) {
							measData = MathUtil.subArray(measData, 1000, tmp);
							time = MathUtil.subArray(time, 1000, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.fit(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.fit(time, measData)[2];
						}

						dataPanel1 = dataPanel1 + bandwidthSettings[setupBandwidth] + "\t" + MathDspUtils.formatScientific(slopes[setupBandwidth], 3) + "\n";
					}

					// The test fails only when none of the three slope comparisons holds, meaning
					// slope 0 is at most slopes 1 and 2 and slope 1 is at least slope 2.
					if ((slopes[0] > slopes[1]) || (slopes[1] < slopes[2]) || (slopes[0] > slopes[2]))
					{
						;
					}
					else
						pass.set(0, Boolean.valueOf(false));
					String headerPanel1 = "BandwidthSetting\tsettlingSlope [V/s]";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "CtrlAmpBandwidthTestData_" + id, "CtrlAmpBandwidthTestData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				InterruptedException copy = ex;
				ex.printStackTrace();
			}

			return ((Boolean) pass.get(0)).booleanValue();
		}

		private boolean runImpedanceTest(PGStatDevice measurementDevice, String[] connectDUT, double[][] freq_limits, double[] thresholds, String rootSavePath)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					ArrayList<FrequencySpectrum> specs = CalibrationDialog.DataStore.loadSpecs(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					int setupsSize = setups.size();
					int specSize = specs.size();
					String dataPanel1 = "";
					String dataPanel2 = "";

					Signal[][] sRelSDAbs = new Signal[setupsSize][2];
					Signal[][] sStdDevPhi = new Signal[setupsSize][2];
					double[] frequencies = null;

					for (int i = 0; i < setupsSize; i++) {
						FrequencySpectrum[] specs_Freq;
						int specCount;
						PgStatSetup setup;
						String setupName = (setup = (PgStatSetup) setups.get(i)).getSetupName();
						// The spectra are assumed to be divided evenly among the setups, with the
						// first two of each group discarded; for example 12 spectra and 2 setups
						// give 6 per setup, of which 4 are evaluated.
						specs_Freq = new FrequencySpectrum[specCount = specSize / setupsSize - 2];

						String dutString = "";
						String[] tmpName;
						// partIndex starts at the name length so the outer loop runs; it stops as
						// soon as an inner search breaks early on a DUT match.
						int partIndex = (tmpName = setupName.split("_")).length;
						for (int j = 0; (j < connectDUT.length) && (partIndex >= tmpName.length); j++) {
							for (partIndex = 0; partIndex < tmpName.length; partIndex++) {
								if (tmpName[partIndex].equals(connectDUT[j])) {
									dutString = tmpName[partIndex];
									break;
								}
							}
						}

						int range = (int) setup.getBlockAt(0)[1][0];
						String rangeStr = measurementDevice.getModeName(range);

						// Spectra are consumed from the head of the shared list, so the per-setup
						// groups must be stored contiguously and in setup order.
						for (int j = 0; j < specCount; j++) {
							if (j == 0) {
								specs.remove(0);
								specs.remove(0);
							}
							specs_Freq[j] = ((FrequencySpectrum) specs.remove(0));
						}

						frequencies = specs_Freq[0].getFrequencies();
						FrequencySpectrum stdDev = FrequencySpectrum.computeMeanSpectrum(specs_Freq);
						FrequencySpectrum relSD = FrequencySpectrum.variationPercent(specs_Freq);

						dataPanel1 = dataPanel1 + dutString + "\t";

						// The range read from block 0 is 1-based; range 1 selects freq_limits[0].
						double[] rangeLimits = freq_limits[(range - 1)];
						double[] thresholdValues = thresholds;
						double[] bins = rangeLimits;
						double[] freqs = frequencies;
						double[] limitValues = new double[frequencies.length];
						int bitMask = 0;

						// bitMask keeps only the highest bin whose bound the frequency exceeds,
						// since each match overwrites it; up to three bins map to thresholds 1 to
						// 3, and with no bin exceeded threshold 0 applies. bitMask is not reset
						// per frequency, so a frequency below every bound keeps the previous
						// value.
						for (int freqIndex = 0; freqIndex < limitValues.length; freqIndex++) {
							for (int binIndex = 0; binIndex < bins.length; binIndex++) {
								if (freqs[freqIndex] > bins[binIndex]) {
									bitMask = 1 << binIndex;
								}
							}

							if (bitMask == 0) {
								limitValues[freqIndex] = thresholdValues[0];
							}
							if (bitMask == 1) {
								limitValues[freqIndex] = thresholdValues[1];
							}
							if (bitMask == 2) {
								limitValues[freqIndex] = thresholdValues[2];
							}
							if (bitMask == 4) {
								limitValues[freqIndex] = thresholdValues[3];
							}
						}

						double[] limit = limitValues;

						double[] absRelSD = relSD.getAbsoluteValues();
						for (int j = 0; j < absRelSD.length; j++) {
							if (absRelSD[j] > limit[j]) {
								pass.set(0, Boolean.valueOf(false));
								MathDspUtils.printTimestamped("FAILED relSD " + dutString);
							}

							dataPanel1 = dataPanel1 + MathDspUtils.formatScientific(absRelSD[j], 3) + "\t";
						}
						dataPanel1 = dataPanel1 + "\n";

						dataPanel2 = dataPanel2 + dutString + "\t";

						double[] stdDevValues = stdDev.getPhases();
						double[] stdDevPhi = stdDevValues;
						double[] phases = stdDevValues;
						int length = stdDevValues.length;
						for (int k = 0; k < length; k++) {
							double value = phases[k];
							dataPanel2 = dataPanel2 + MathDspUtils.formatScientific(Math.abs(value), 3) + "\t";
							// Each absolute phase value above 0.1 fails the test; the same 0.1
							// constant is drawn as the phase limit line.
							if (Math.abs(value) > 0.1D) {
								pass.set(0, Boolean.valueOf(false));
								MathDspUtils.printTimestamped("FAILED Phi " + dutString);
							}
						}

						dataPanel2 = dataPanel2 + "\n";

						sRelSDAbs[i][0] = new Signal(frequencies, relSD.getAbsoluteValues(), dutString);
						sRelSDAbs[i][1] = new Signal(frequencies, limit, "Limit_" + dutString);

						sStdDevPhi[i][0] = new Signal(frequencies, stdDevPhi, dutString);
						sStdDevPhi[i][1] = new Signal(frequencies, MathUtil.fillArray(new double[frequencies.length], 0.1D), "Limit_" + dutString);

						// The text files are rewritten on every iteration with the accumulated
						// panels, so after the loop they hold every DUT row.
						CalibrationDialog.DataStore.writeTextFile(rootSavePath, "ImpedanceTest", "absRelDiff_Z", dataPanel1);
						CalibrationDialog.DataStore.writeTextFile(rootSavePath, "ImpedanceTest", "absDiff_Phi", dataPanel2);

						CalibrationDialog.DataStore.saveSignalArray(rootSavePath, "ImpedanceTest\\sigsForScreenshot\\relStdDevAbs\\" + rangeStr, sRelSDAbs[i]);
						CalibrationDialog.DataStore.saveSignalArray(rootSavePath, "ImpedanceTest\\sigsForScreenshot\\stdDevPhi\\" + rangeStr, sStdDevPhi[i]);
					}

					String frameTitle = "Impedance Data Data";
					String panelLabel1 = "relStdDev(|Z|)";
					String panelLabel2 = "stdDev(φ)";

					String headerPanel1 = "DUT\t";
					double[] axisFreq = frequencies;
					int length = frequencies.length;
					for (int i1 = 0; i1 < length; i1++) {
						double freq = axisFreq[i1];
						headerPanel1 = headerPanel1 + MathDspUtils.formatScientific(freq, 3) + "\t";
					}

					CalibrationDialog.DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel1, dataPanel1, dataPanel2);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				InterruptedException copy = ex;
				ex.printStackTrace();
			}

			return ((Boolean) pass.get(0)).booleanValue();
		}
	}
}
