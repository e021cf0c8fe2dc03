package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener {
	PGStatDevice hardwareDevice;
	PGStatDevice measurementDevice;
	private Vector<AbstractButton> buttons;
	private JButton actionButton;

	ProgressDialog controller;

	enum TestType {
		DEVICE_ID, MAC_ADRESS, LOG_LUT, RE_INPUT_BIAS, VOLTAGE_GAINSTAGE_TEST, CTRLAMP_BW_TEST, CTRLAMP_INTEGRATOR_TEST,
		COMPLIANCE_TEST, TIA_CAPLOAD_CH1, TIA_CAPLOAD_CH2, DC_TEST, DC_TEST_CH2, AMPLITUDE_TEST, TIA_BW_TEST, PULSE_TEST, W2_BIAS_TEST, NTC_TEST, FRONTEND_RELAIS_TEST
	}

	DataStore dataStore = new DataStore();
	SetupBuilder setupFactory = new SetupBuilder();

	private ConfigState configState = new ConfigState();
	String closeMessage = "close Multimeter connection / open Mux";

	/**
	 * Contains local helper functions for a quantitative evaluation of the
	 * calibration results.
	 * 
	 */
	final class ResultEvaluator {

		/**
		 * builds array of DC results and prints table of result to text file
		 * 
		 * @param measurementDevice device that took the measurement
		 * @param connectDUT        DUT identifier; e.g. 100k
		 * @param dutsClone         DUT resistance values for calculating the
		 *                          expectation value
		 * @param rootSavePath      root-save path to reload Matlab data matrix and
		 *                          add text file
		 * @return returns TRUE for a totally passed test sequence
		 */
		private boolean evaluateDcIbn(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath) {
			boolean pass = true;
			boolean w2;

			int setupIndexArray;

			// DC string buffer
			String dataPanel1 = "";
			String dataPanel2 = "";
			String extractError;

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			// mats and setups are read from the same folder and paired by index; the loop is
			// bounded by the setup count, so fewer matrices than setups throws.
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			setupIndexArray = setups.size();

			w2 = false;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);
				double rDut = 0;
				String setupName = setup.getName2();

				extractError = extractMatSetup(mat, setup);

				// A null result from extractMatSetup ends the whole evaluation as failed, before
				// any text file is written.
				if (extractError == null)
					return false;

				String dutString = "";

				String[] tmpName = setupName.split("_");
				int tmpNameLength = tmpName.length;

				// The outer loop runs while the inner loop broke early (tmpNameLength below
				// tmpName.length), so it stops at the first DUT whose identifier appears as a
				// "_"-separated token of the setup name; later DUTs are not checked.
				for (int k = 0; k < connectDUT.length && tmpNameLength >= tmpName.length; k++) {

					for (tmpNameLength = 0; tmpNameLength < tmpName.length; tmpNameLength++) {

						if (tmpName[tmpNameLength].equals(connectDUT[k])) {

							rDut = dutsClone[k];

							dutString = tmpName[tmpNameLength];
							break;

						}
					}
				}

				// currentRange
				int currentRangeIndex = (int) setup.getBlockAt(0)[1][0];
				String currentRange = hardwareDevice.getModeName(currentRangeIndex);

				String[] measureMode = new String[setup.getTotalBlockCount()];
				String[] modes = { "NoCtrl", "Galv", "Pot" };

				for (int k = 0; k < setup.getTotalBlockCount(); k++) {
					int modeIdx = (int) setup.getBlockAt(k)[0][0];
					// The mode index from block column 0 must be 0, 1 or 2, otherwise the lookup
					// throws.
					measureMode[k] = modes[modeIdx];
				}

				// A single three-channel setup switches the output to the W2 file names for the
				// whole run.
				if (setup.getChannels() == 3)
					w2 = true;

				double[][] results;

				// buildExpectedValues must return one column per setup block; rows 0 and 1 hold
				// expected voltage and current, rows 2 and 3 the measured averages. On a mismatch
				// the remaining setups are skipped, but the partial tables are still written.
				if ((results = buildExpectedValues(setup, mat, rDut, w2))[0].length != setup.getTotalBlockCount()) {
					MathDspUtils.printTimestamped("data-setup mismatch. abort");
					break;
				}

				for (int k = 0; k < results[0].length; k++) {

					double expVoltage = results[0][k];

					double avgVoltage = results[2][k];
					double diffVoltage = Math.abs(results[0][k] - results[2][k]);
					// Relative deviation in percent, e.g. expected 1.0 V and measured 0.8 V gives
					// 20. An expected value of zero yields Infinity or NaN here.
					double relDiffVoltage = Math.abs(100.0 * (diffVoltage) / results[0][k]);

					double expCurrent = results[1][k];
					double avgCurrent = results[3][k];
					double diffCurrent = Math.abs(results[1][k] - results[3][k]);
					double relDiffCurrent = Math.abs(100.0 * (diffCurrent) / results[1][k]);

					dataPanel1 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
							+ MathDspUtils.formatScientific(expVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(avgVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(diffVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(relDiffVoltage, 3);

					dataPanel2 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
							+ MathDspUtils.formatScientific(expCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(avgCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(diffCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(relDiffCurrent, 3);

					// The 25 % limit and the "X" fail mark apply only to SpgStatBase devices;
					// other devices only get their values tabulated.
					if (measurementDevice instanceof SpgStatBase) {
						if (relDiffVoltage > 25) {
							dataPanel1 += "\tX";
							pass = false;
						}
					}

					if (measurementDevice instanceof SpgStatBase) {
						if (relDiffCurrent > 25) {
							dataPanel2 += "\tX";
							pass = false;
						}
					}

					dataPanel1 += "\n";
					dataPanel2 += "\n";

				}
			}

			String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL IBN";

			if (w2) {
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "voltageDataW2", headerPanel1 + "\n" + dataPanel1);
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "currentDataW2", headerPanel1 + "\n" + dataPanel2);
			} else {
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "voltageData", headerPanel1 + "\n" + dataPanel1);
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "currentData", headerPanel1 + "\n" + dataPanel2);
			}

			return pass;
		}

		/**
		 * uses AC result data to verify each passed step for this test
		 * 
		 * @param rootSavePath saving path for root and text file output
		 * @param id           ID for this run
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateTiaBw(String rootSavePath, String id) {
			boolean pass = true;

			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
			ArrayList<FrequencySpectrum> specs = DataStore.loadSpecs(rootSavePath);

			int setupsSize = setups.size();
			double[] absValues = new double[setupsSize];
			String[] tiaBWSetting = new String[setupsSize];
			String[] tiaBWLabels = new String[] { "high", "normal", "low" };

			String dataPanel1 = "";

			for (int i = 0; i < setupsSize; i++) {

				PgStatSetup setup = setups.get(i);
				// Spectra are assumed stored setup by setup, totalSpecCount per setup, e.g. 9
				// spectra over 3 setups gives indices 3*i to 3*i+2. Only the first value of the
				// last spectrum of each setup is kept.
				int totalSpecCount = specs.size() / setupsSize;
				FrequencySpectrum[][] specsSorted = new FrequencySpectrum[setupsSize][totalSpecCount];
				for (int j = 0; j < totalSpecCount; j++) {

					specsSorted[i][j] = specs.get(totalSpecCount * i + j);
					absValues[i] = specsSorted[i][j].getAbsoluteValues()[0];
					// getTiaBandwidth must be 0, 1 or 2 to index the labels.
					tiaBWSetting[i] = tiaBWLabels[setup.getTiaBandwidth()];
				}
				dataPanel1 += "100k\u2126\t" + tiaBWSetting[i] + "\t"
						+ MathDspUtils.formatScientific(absValues[i], 3) + "\n";

			}
			// Passes only if the values rise strictly from the first to the third setup; this
			// reads indices 0 to 2 and so requires at least three setups.
			if (!(absValues[0] < absValues[1] && absValues[1] < absValues[2]))
				pass = false;

			String headerPanel1 = "DUT\tTiaBW\tAbsValue";
			DataStore.writeTextFile(rootSavePath, "TIA_BW_Test_" + id, "TIA_BW_results",
					headerPanel1 + "\n" + dataPanel1);

			return pass;
		}

		/**
		 * checks if the filtered compliance power stays below the limit
		 * 
		 * @param rootSavePath saving path for root and text file output
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateCompliancePower(String rootSavePath) {

			boolean pass = true;

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			String extractError;

			int setupsIdx = setups.size();

			for (int i = 0; i < setupsIdx; i++) {

				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				int pgStatRowCount = setup.getTotalBlockCount();
				// Mode and parameters are taken from the last block of the setup.
				int mode = (int) setup.getBlockAt(pgStatRowCount - 1)[2][0];
				double[] params = setup.getBlockAt(pgStatRowCount - 1)[3];
				double[][] dataSet = computeVoltageError(mat, mode, params);
				double[] powerSet = dataSet[2];
				// Drops the first 2000 power samples before comparing the peak against the 50
				// limit.
				double[] filteredPower = MathUtil.subRange(powerSet, 2000, 0);

				double maxPower = 50;
				if (MathUtil.maxAbsValue(filteredPower) > maxPower)
					pass = false;
			}

			return pass;
		}

		final boolean evaluateW2Bias(double[] w2Bias, String rootSavePath, String id) {
			String dataPanel1 = "";
			boolean pass = true;
			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupIndexArray = setups.size();
			double diff;
			double absRelDiff;
			String extractError;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				double w2BiasData = meanWorkVoltage(mat, false);
				// w2Bias is indexed by setup, so it needs at least as many entries as there are
				// setups.
				diff = Math.abs(w2Bias[i] - w2BiasData);

				dataPanel1 += MathDspUtils.formatScientific(w2Bias[i], 3) + "\t"
						+ MathDspUtils.formatScientific(w2BiasData, 3);

				absRelDiff = 0;

				// A zero set voltage has no relative difference; it prints "-" and can never fail.
				if (w2Bias[i] != 0)
					absRelDiff = Math.abs(diff / w2Bias[i]) * 100.0;

				if (w2Bias[i] == 0)
					dataPanel1 += "\t-";
				else
					dataPanel1 += "\t" + MathDspUtils.formatScientific(absRelDiff, 3);

				// Fails above 10 % deviation, or, for small set voltages where 10 % is below 1 mV
				// (|set| under 10 mV), when the absolute deviation exceeds 1 mV. E.g. set 5 mV,
				// measured 7 mV: 40 % fails either way.
				if (w2Bias[i] != 0 && (absRelDiff > 10 || Math.abs(0.1 * w2Bias[i]) < 1e-3 && diff > 1e-3)) {
					dataPanel1 += "\tX";
					pass = false;
				}
				dataPanel1 += "\n";
			}

			String headerPanel1 = "setVoltage [V]\tmeasVoltage [V]\t|rel.Diff| [%]\tFAIL?";
			DataStore.writeTextFile(rootSavePath, "W2_BiasCheck_" + id, "W2_BiasCheckData",
					headerPanel1 + "\n" + dataPanel1);
			return pass;
		}

		final boolean evaluateAmplitude(String rootSavePath, String id) {
			boolean pass = true;
			String dataPanel1 = "";

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupIndexArray = setups.size();
			int sampleCount;
			double frequency;
			double fSample;
			double ampSet;
			double ampMeas;
			double[] absRelDiff;
			String extractError;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				frequency = setup.getImpedanceLine(0)[0];
				// Block row 10 holds the sample period, so its reciprocal is the sample rate.
				fSample = 1.0 / setup.getBlockAt(0)[10][0];
				sampleCount = mat.getSampleCount();

				// Impedance line column 5 is divided by 10 to give the set amplitude in volts.
				ampSet = setup.getImpedanceLine(0)[5] / 10.0;
				ampMeas = fitAmplitude(mat, frequency, fSample, sampleCount);

				absRelDiff = Statistics.relativeDifferences(new double[] { ampMeas }, new double[] { ampSet });

				dataPanel1 += MathDspUtils.formatScientific(ampSet, 3) + "\t"
						+ MathDspUtils.formatScientific(ampMeas, 3) + "\t"
						+ MathDspUtils.formatScientific(absRelDiff[0], 3) + "\n";
				// Only amplitudes above 0.5 V are judged, with a 50 % limit, so small amplitudes
				// never fail.
				if (ampSet > 0.5 && absRelDiff[0] > 50.0)
					pass = false;
			}

			String headerPanel1 = "setAmp [V]\tmeas [V]\trelDiff[%]";
			DataStore.writeTextFile(rootSavePath, "Amplitude_IBN_" + id, "rawData_" + id,
					headerPanel1 + "\n" + dataPanel1);
			return pass;
		}

		/**
		 * Looks if compliance--voltage corresponds to chosen limit voltage.
		 * 
		 * @param rootSavePath      saving path for root and text file output
		 * @param measurementDevice device that took the measurement
		 * @param connectDUT        DUT identifier; e.g. 100k
		 * @param dutsClone         DUT resistance values for calculating the
		 *                          expectation value
		 * @param id                ID for this run
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateCompliance(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath, String id) {

			boolean pass = true;

			String stringResults = "";

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupsIdx = setups.size();

			double[][][] avgValues = new double[setupsIdx][][];

			for (int i = 0; i < setupsIdx; i++) {

				Matrix mat = mats.get(i);
				PgStatSetup setup;
				String setupName = (setup = setups.get(i)).getName2();

				String extractError;

				if ((extractError = extractMatSetup(mat, setup)) == null)
					return false;

				int rowCount = setup.getTotalBlockCount();

				String dutString = "";
				String setupNumber = "";
				String[] tmpName = setupName.split("_");

				int tmpNameLength = tmpName.length;

				for (int k = 0; k < connectDUT.length && tmpNameLength >= tmpName.length; k++) {

					for (tmpNameLength = 0; tmpNameLength < tmpName.length; tmpNameLength++) {

						// The first name token is kept as the setup number; it is compared with
						// "009" below.
						if (tmpNameLength == 0)

							setupNumber = tmpName[tmpNameLength];

						if (tmpName[tmpNameLength].equals(connectDUT[k])) {

							dutString = tmpName[tmpNameLength];
							break;

						}
					}
				}

				// All DUTs but "10R" are averaged with parameter 20 and keep every block row.
				if (!dutString.equals("10R"))
					avgValues[i] = averageSteps(mat, 20);

				else {
					// cut-off values
					int arrayIndex_1 = 0;
					int arrayIndex_2 = 0;

					// For "10R" only two rows are printed, and two columns per row are kept,
					// chosen by device type; for other device types both indices stay 0 and the
					// same column is copied twice.
					rowCount = 2;
					avgValues[i] = averageSteps(mat, 0);

					if (measurementDevice instanceof SpgStatBase) {
						arrayIndex_1 = 3;
						arrayIndex_2 = 9;
					} else if (measurementDevice instanceof AdvancedFrontEnd) {
						arrayIndex_1 = 2;
						arrayIndex_2 = 6;
					}

					// keep only the two selected columns of each row
					double[][] tmp = new double[avgValues[i].length][];
					for (int j = 0; j < avgValues[i].length; j++) {

						tmp[j] = new double[] { avgValues[i][j][arrayIndex_1], avgValues[i][j][arrayIndex_2] };
					}
					avgValues[i] = tmp;
				}

				// Row 1 of the averaged data is treated as the compliance voltage; the loop below
				// also reads row 2, so the result must have at least three rows.
				double[] voltageAtC = MathUtil.toVoltages(avgValues[i][1]);

				for (int g = 0; g < rowCount; g++) {

					stringResults += dutString + "\t" + MathDspUtils.formatScientific(avgValues[i][1][g], 3) + "\t"
							+ MathDspUtils.formatScientific(avgValues[i][0][g], 3) + "\t"
							+ MathDspUtils.formatScientific(avgValues[i][2][g], 3) + "\n";
				}

				// Setup "009" and the "10R" DUT are only tabulated. Otherwise each compliance
				// voltage must lie within 1 V of 10 V, e.g. 9.2 passes and 8.9 fails.
				if (!dutString.equals("10R") && !setupNumber.equals("009")) {

					for (double value : voltageAtC) {
						if (Math.abs(10 - value) > 1)
							pass = false;
					}
				}
			}

			String headerPanel1 = "DUT\tvoltCompl.\tvoltage\tcurrent";

			DataStore.writeTextFile(rootSavePath, "Compliance_IBN_" + id, "Compliance_" + id,
					headerPanel1 + "\n" + stringResults);

			return pass;
		}
	}

	/**
	 * Starts test runs and creates the setups for the tests.
	 */
	final class ConfigState {

		private ConfigState() {
		}

		/**
		 * Starts the test thread.
		 */
		private void startTestThread() {
			// The test thread is started once per call; nothing here prevents a second concurrent
			// run.
			new XCClosure(this, "Pruef-Test").start();
		}

		/**
		 * Helper to conveniently create setups for the basic calibration test type.
		 * 
		 * @param testKind            Type of test
		 * @param dutIndices          DUT indices to used for biasing
		 * @param chEn                Enables channel 1 and 2
		 * @param duts                Array containing DUT resistor values
		 * @param w2Bias              W2 bias values
		 * @param amplitude           Amplitude values
		 * @param setValuesXDAC       Dac set values
		 * @param setValuesXDAC_Check Dac check values
		 * @param gainRanges          Gain Range
		 * 
		 * @return Array of Arrays holding setup definitions.
		 */
		final Object[][] createTestSetups(ExtendedTestKind testKind, int[] dutIndices, int chEn, double[] duts,
				double[] w2Bias, double[] amplitude, double[] setValuesXDAC, double[] setValuesXDAC_Check,
				int[] gainRanges) {

			// Line-change tests use only the first DUT index and build a single setup.
			if (testKind.equals(ExtendedTestKind.LINECHANGE_CONST_TEST))
				return new Object[][] { { SetupBuilder
						.createLineChangeConstSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0])) } };

			else if (testKind.equals(ExtendedTestKind.LINECHANGE_CYCLIC_TEST))
				return new Object[][] { { SetupBuilder
						.createLineChangeCyclicSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0])) } };

			else if (testKind.equals(ExtendedTestKind.RAMP_HR_TEST)) {
				Object[][] setups = new Object[dutIndices.length][];
				for (int i = 0; i < dutIndices.length; i++) {
					// The ramp tests differ only in the last argument, 1 for HR and 2 for HS;
					// gainRanges must have one entry per DUT index.
					setups[i] = new Object[] { setupFactory.buildRampTest(hardwareDevice, chEn,
							duts[dutIndices[i]], dutIndices[i], Multiplexer.channelName(dutIndices[i]), 0, gainRanges[i], 1) };
				}
				return setups;
			}

			else if (testKind.equals(ExtendedTestKind.RAMP_HS_TEST)) {
				Object[][] setups = new Object[dutIndices.length][];
				for (int i = 0; i < dutIndices.length; i++) {
					setups[i] = new Object[] { setupFactory.buildRampTest(hardwareDevice, chEn,
							duts[dutIndices[i]], dutIndices[i], Multiplexer.channelName(dutIndices[i]), 0, gainRanges[i], 2) };
				}
				return setups;
			} else if (testKind.equals(ExtendedTestKind.EPSILON_VOLTAGE_TEST)) {
				// Four epsilon-voltage setups cover both DAC selections 1 and 2, each with the
				// flag 0 and 1, all on the first DUT and first gain range.
				Object[][] setups = new Object[4][];
					setups[0] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0]), 2, 1, 0, gainRanges[0]) };
					setups[1] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0]), 2, 1, 1, gainRanges[0]) };
					setups[2] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0]), 2, 2, 0, gainRanges[0]) };
					setups[3] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.channelName(dutIndices[0]), 2, 2, 1, gainRanges[0]) };
				return setups;

			} else if (testKind.equals(ExtendedTestKind.EPSILON_CURRENT_TEST)) {
				int[] dacCurrent = new int[] { 1, 2 };

				// Two setups per DUT: all DUTs with DAC current 1 first, then all with DAC current
				// 2, so setup k*n+i belongs to DUT i.
				Object[][] setups = new Object[dutIndices.length << 1][];
				for (int k = 0; k < 2; k++) {
					for (int i = 0; i < dutIndices.length; i++) {
						setups[k * dutIndices.length
								+ i] = new Object[] { SetupBuilder.createEpsilonSetup(hardwareDevice,
										Multiplexer.channelName(dutIndices[i]), 1, dacCurrent[k], 0, gainRanges[i]) };

					}
				}
				return setups;
			} else {
				CalibrationTestKind calTest = null;

				// The matching is done by enum name. If no CalibrationTestKind shares the name,
				// calTest stays null and is passed on as null.
				for (CalibrationTestKind k : CalibrationTestKind.values())
					if (k.toString().equals(testKind.toString()))
							calTest = k;

				return buildSetups(calTest, dutIndices, chEn, duts, w2Bias, amplitude, 0, setValuesXDAC,
						setValuesXDAC_Check, null, null, 0, gainRanges, null, null);
			}
		}
	}
}
