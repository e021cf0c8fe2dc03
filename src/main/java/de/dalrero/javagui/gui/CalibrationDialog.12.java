package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import de.dalrero.javagui.core.GuiController;
import de.dalrero.mathdsp.hardware.CustomPgStatDevice;
import de.dalrero.mathdsp.hardware.FrontendPgStatDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener {

	PGStatDevice hardwareDevice;
	PGStatDevice pgStatDevice;
	private JButton button;
	GuiController guiController;

	DataStore dataStore = new DataStore();
	private ConfigState configState = new ConfigState();
	String closeMultimeterLabel = "close Multimeter connection / open Mux";

	// Evaluates recorded DC setpoint measurements against their set values and limits.
	final class ResultEvaluator {
		private boolean[] evaluateDcSetpointData(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath, String id) {

			// Slot 0 turns false on any relative deviation above 10 %, and slot 1 turns false on
			// any spec failure. Both are only ever cleared, so one failing point fails the whole
			// run.
			final Vector<Boolean> pass = new Vector<Boolean>();
			pass.add(true);	// no relative deviation above 10 %
			pass.add(true);	// all points within spec

			// The evaluation runs on its own thread but is joined right away, so the caller blocks
			// until it ends. The flags are read only after the join.
			Thread auswertung = new Thread("Auswertung") {
				public final void run() {

					String dataPanel1 = "";
					String dataPanel2 = "";

					ArrayList mats = DataStore.loadMatFiles(rootSavePath);

					ArrayList setups = dataStore.loadSetups(rootSavePath);

					int setupsSize = setups.size();
					boolean w2 = false;

					for (int i = 0; i < setupsSize; i++) {

						Matrix m = (Matrix) mats.get(i);

						PgStatSetup setup = (PgStatSetup) setups.get(i);

						double rDut = 0;

						int rangeCount = measurementDevice.getRangeCount();

						String setupName = setup.getName2();

						String s = extractMatSetup(m, setup);
						if (s == null) {
							// A setup whose data cannot be extracted ends the whole thread, so no
							// window is shown and no file is written. The pass flags keep whatever
							// state earlier setups gave them.
							return;
						}

						String dutString = "";

						String[] tmpName = setupName.split("_");
						// The loop ends once a name token matches a DUT: break leaves k below
						// tmpName.length, so the outer condition fails. With no match rDut stays 0
						// and dutString stays empty.
						for (int j = 0, k = tmpName.length; j < connectDUT.length && k >= tmpName.length; j++) {

							for (k = 0; k < tmpName.length; k++) {

								if (tmpName[k].equals(connectDUT[j])) {

									rDut = dutsClone[j];
									dutString = tmpName[k];
									break;
								}
							}
						}

						double[][] currentSpecs = new double[rangeCount][3];
						double[][] voltageSpecs = new double[rangeCount][3];

						for (int j = 0; j < currentSpecs.length; j++) {

							currentSpecs[j][0] = 0.2; // [%] current-error upper
														// threshold

							currentSpecs[j][1] = 2; // [%] current-error under
													// crit

							currentSpecs[j][2] = 1e-05 / Math.pow(10, (int) setup.getBlockAt(j)[1][0] - 1);

							// The top two ranges use a 2 % limit both below and above the 9 V /
							// rDut switch point.
							if (j >= rangeCount - 2) { // index top two ranges

								currentSpecs[j][0] = 2;
								currentSpecs[j][1] = 2;
							}

							// Only row 0 of voltageSpecs is filled, and the checks below read only
							// that row.
							if (j == 0) {
								voltageSpecs[j][0] = 0.2;
								voltageSpecs[j][1] = 2;
								voltageSpecs[j][2] = 0.0001;
							}
						}

						String[] currentRange = new String[setup.getTotalBlockCount()];
						String[] measureMode = new String[setup.getTotalBlockCount()];
						String[] modes = new String[] { "NoCtrl", "Galv", "Pot" };
						int[] currentRangeInt = new int[setup.getTotalBlockCount()];

						for (int k = 0; k < currentRange.length; k++) {

							currentRangeInt[k] = (int) setup.getBlockAt(k)[1][0];

							int tmp2 = (int) setup.getBlockAt(k)[0][0];

							currentRange[k] = measurementDevice.getModeName(currentRangeInt[k]);
							measureMode[k] = modes[tmp2];
						}

						// w2 is never reset, so once any setup has three channels it stays true
						// for every later setup.
						if (setup.getChannels() == 3) {
							w2 = true;
						}
						double[][] results;
						// The expected values come back as rows 0 and 1 (set voltage and current)
						// and rows 2 and 3 (measured averages). There must be one column per setup
						// block; otherwise evaluation stops and the remaining setups are skipped.
						if ((results = buildExpectedValues(setup, m, rDut, w2))[0].length != setup.getTotalBlockCount()) {
							MathDspUtils.printTimestamped("data-setup mismatch. abort");
							break;
						}

						for (int j = 0; j < results[0].length; j++) {

							double diffVoltage = Math.abs(results[0][j] - results[2][j]);
							double diffCurrent = Math.abs(results[1][j] - results[3][j]);

							// A set value of 0 makes this division give Infinity or NaN.
							double relDiffVoltage = Math.abs((diffVoltage * 100) / results[0][j]);
							double relDiffCurrent = Math.abs((diffCurrent * 100) / results[1][j]);

							boolean voltageSpecFail_1 = false;
							boolean voltageSpecFail_2 = false;
							boolean currentSpecFail_1 = false;
							boolean currentSpecFail_2 = false;

							// Up to 9 V the point fails if it is off by more than 0.2 %. When 0.1
							// % of the set value is under 100 µV, it also fails if the absolute
							// error exceeds 100 µV. Above 9 V only the 2 % limit applies.
							if (Math.abs(results[0][j]) <= 9.0) {

								if (relDiffVoltage > voltageSpecs[0][0]
										|| (Math.abs(0.001 * results[0][j]) < voltageSpecs[0][2]
												&& diffVoltage > voltageSpecs[0][2])) {
									voltageSpecFail_1 = true;
								}
							}

							if (Math.abs(results[0][j]) > 9.0 && relDiffVoltage > voltageSpecs[0][1]) {
								voltageSpecFail_2 = true;
							}

							// The current switch point is the current 9 V drives through the DUT.
							// With rDut 0 the bound becomes infinite, so every point takes the
							// lower-level branch.
							if (Math.abs(results[1][j]) <= 9.0 / rDut) {

								// currentRangeInt is 1-based, so range r reads spec row r-1.
								if (relDiffCurrent > currentSpecs[currentRangeInt[j] - 1][0]
										|| (Math.abs(0.001 * results[1][j]) < currentSpecs[currentRangeInt[j] - 1][2]
												&& diffCurrent > currentSpecs[currentRangeInt[j] - 1][2])) {
									currentSpecFail_1 = true;
								}
							}

							if (Math.abs(results[1][j]) > 9.0 / rDut
									&& relDiffCurrent > currentSpecs[currentRangeInt[j] - 1][1]) {
								currentSpecFail_2 = true;
							}

							dataPanel1 += dutString + "\t" + currentRange[j] + "\t" + measureMode[j] + "\t"
									+ MathDspUtils.formatScientific(results[0][j], 3) + "\t"
									+ MathDspUtils.formatScientific(results[2][j], 3) + "\t"
									+ MathDspUtils.formatScientific(diffVoltage, 3) + "\t"
									+ MathDspUtils.formatScientific(relDiffVoltage, 3);

							if (voltageSpecFail_1) {

								dataPanel1 += "\tX";
								pass.set(1, false);
							} else if (voltageSpecFail_2) {

								dataPanel1 += "\tX";
								pass.set(1, false);
							}

							// A point that has a spec failure already owns one X column, so a
							// relative deviation above 10 % adds just one more tab. Without a spec
							// failure it needs two tabs to land in the same column.
							if ((voltageSpecFail_1 || voltageSpecFail_2) && relDiffVoltage > 10) {

								dataPanel1 += "\tX";
								pass.set(0, false);
							} else if (relDiffVoltage > 10) {

								dataPanel1 += "\t\tX";
								pass.set(0, false);
							}

							dataPanel1 += "\n";

							dataPanel2 += dutString + "\t" + currentRange[j] + "\t" + measureMode[j] + "\t"
									+ MathDspUtils.formatScientific(results[1][j], 3) + "\t"
									+ MathDspUtils.formatScientific(results[3][j], 3) + "\t"
									+ MathDspUtils.formatScientific(diffCurrent, 3) + "\t"
									+ MathDspUtils.formatScientific(relDiffCurrent, 3);

							if (currentSpecFail_1) {

								dataPanel2 += "\tX";
								pass.set(1, false);
							} else if (currentSpecFail_2) {

								dataPanel2 += "\tX";
								pass.set(1, false);
							}

							if ((currentSpecFail_1 || currentSpecFail_2) && relDiffCurrent > 10) {

								dataPanel2 += "\tX";
								pass.set(0, false);
							} else if (relDiffCurrent > 10) {

								dataPanel2 += "\t\tX";
								pass.set(0, false);
							}

							dataPanel2 += "\n";
						}
					}

					String frameTitle = "get DcSetpoint Data";
					String panelLabel1 = "<html>voltage</html>";
					String panelLabel2 = "<html>current</html>";
					String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL PRÜF\tFAIL IBN";

					DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1,
							headerPanel1, dataPanel1, dataPanel2);

					// Three-channel setups write extra W2-named files in addition to the regular
					// ones.
					if (w2) {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageDataW2_" + id,
								headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentDataW2_" + id,
								headerPanel1 + "\n" + dataPanel2);
					}

					DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageData_" + id,
							headerPanel1 + "\n" + dataPanel1);
					DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentData_" + id,
							headerPanel1 + "\n" + dataPanel2);
				}
			};

			auswertung.start();
			try {
				auswertung.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return new boolean[] { pass.get(0), pass.get(1) };
		}

		
		private boolean evaluateDcSetpointLimits(PGStatDevice measurementDevice, String[] connectDUT,
				double[] dutsClone, double[][] voltageThresholds_Meas,
				double[][] voltageThresholds_Set, double[][] currentThresholds_Meas,
				double[][] currentThresholds_Set, String rootSavePath) {

			final Vector<Boolean> pass = new Vector<Boolean>();
			pass.add(true);

			Thread auswertung = new Thread("Auswertung") {
				public final void run() {

					String dataPanel1 = "";
					String dataPanel2 = "";

					ArrayList mats = DataStore.loadMatFiles(rootSavePath);
					ArrayList setups = dataStore.loadSetups(rootSavePath);
				
					int setupsSize = setups.size();
					boolean w2 = false;
					
					// One switch point per current range, indexed by range-1. computeLimits uses
					// it with the per-range thresholds.
					double[] currentThresholdSwitch = new double[] { 0.225, 0.0135, 0.00135, 0.000135, 0.0000135,
							0.00000135, 0.000000135, 0.00000005, 0.000000005 };
					
					for (int i = 0; i < setupsSize; i++) {

						Matrix m = (Matrix) mats.get(i);

						PgStatSetup setup = (PgStatSetup) setups.get(i);

						double rDut = 0;

						String setupName = setup.getName2();

						String s = extractMatSetup(m, setup);
						if (s == null) {
							return;
						}

						String dutString = "";

						String[] tmpName = setupName.split("_");
						for (int j = 0, k = tmpName.length; j < connectDUT.length && k >= tmpName.length; j++) {

							for (k = 0; k < tmpName.length; k++) {

								if (tmpName[k].equals(connectDUT[j])) {

									rDut = dutsClone[j];
									dutString = tmpName[k];
									break;
								}
							}
						}

						if (setup.getChannels() == 3) {
							w2 = true;
						}
						
						double[][] results;
						if ((results = buildExpectedValues(setup, m, rDut, w2))[0].length != setup.getTotalBlockCount()) {
							MathDspUtils.printTimestamped("data-setup mismatch. abort");
							break;
						}
						
						double[] absDiffVol = new double[results[0].length];
						double[] absDiffCurr = new double[results[0].length];
						
						double[] absRelDiffVol = new double[results[0].length];
						double[] absRelDiffCurr = new double[results[0].length];
						
						// All blocks of a setup are assumed to share the current range of block 0,
						// which names the panel rows and the signal folders.
						int currentRangeIndex = (int) setup.getBlockAt(0)[1][0];
						String currentRange = "";
						
						// The range name comes from the frontend when there is one, otherwise from
						// a custom device. If neither applies it stays empty.
						if (hardwareDevice.getFrontend() instanceof FrontendPgStatDevice) {
							currentRange = ((PGStatDevice) hardwareDevice.getFrontend()).getModeName(currentRangeIndex);
						} else if (hardwareDevice instanceof CustomPgStatDevice) {
							currentRange = hardwareDevice.getModeName(currentRangeIndex);
						}
						
						String[] measureMode = new String[setup.getTotalBlockCount()];
						String[] modes = new String[] { "NoCtrl", "Galv", "Pot" };
						
						for (int k = 0; k < setup.getTotalBlockCount(); k++) {
							int tmp2 = (int) setup.getBlockAt(k)[0][0];
							measureMode[k] = modes[tmp2];
						}

						for (int k = 0; k < absDiffVol.length; k++) {
							absDiffVol[k] = Math.abs(results[0][k] - results[2][k]);
							absDiffCurr[k] = Math.abs(results[1][k] - results[3][k]);
							
							absRelDiffVol[k] = Math.abs((absDiffVol[k] * 100) / results[0][k]);
							absRelDiffCurr[k] = Math.abs((absDiffCurr[k] * 100) / results[1][k]);
						}
						
						boolean currSpecFail, volSpecFail;
						
						// calculate limits
						double[] voltageMeasLimit = computeLimits(results[0], 
								voltageThresholds_Meas[currentRangeIndex - 1], 0.9 * measurementDevice.getDacValueAt(0));
						
						double[] voltageSetLimit = computeLimits(results[0], 
								voltageThresholds_Set[currentRangeIndex - 1], 0.9 * measurementDevice.getDacValueAt(0));
						
						double[] currentMeasLimit = computeLimits(results[1], 
								currentThresholds_Meas[currentRangeIndex - 1], currentThresholdSwitch[currentRangeIndex - 1]);
						
						double[] currentSetLimit = computeLimits(results[1], 
								currentThresholds_Set[currentRangeIndex - 1], currentThresholdSwitch[currentRangeIndex - 1]); 
						
						Signal sPotVol = new Signal("Deviation " + currentRange);
						Signal sNoCtrlVol = new Signal("Deviation " + currentRange);
						Signal sGalvCurr = new Signal("Deviation " + currentRange);
						
						Signal sLimitGalvCurr = new Signal("Limit " + currentRange);
						Signal sLimitPotVol = new Signal("Limit " + currentRange);
						Signal sLimitNoCtrlVol = new Signal("Limit " + currentRange);
						
						
						
						for (int k = 0; k < results[0].length; k++) {
							
							// In galvanostatic mode current is the controlled quantity, so it is
							// checked against the set limit and voltage against the measurement
							// limit. The other modes swap these.
							if (measureMode[k].equals("Galv")) {
								currSpecFail = absDiffCurr[k] > currentSetLimit[k];
								volSpecFail = absDiffVol[k] > voltageMeasLimit[k];
							} else {
								volSpecFail = absDiffVol[k] > voltageSetLimit[k];
								currSpecFail = absDiffCurr[k] > currentMeasLimit[k];
							}
							

							// Only a failure of the controlled quantity clears the pass flag. The
							// other quantity's failure is flagged with "!" as information only.
							if (measureMode[k].equals("Galv") && currSpecFail || !measureMode[k].equals("Galv") && volSpecFail) {
								pass.set(0, false);
							}
							
							dataPanel1 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
									+ MathDspUtils.formatScientific(results[0][k], 3) + "\t"
									+ MathDspUtils.formatScientific(results[2][k], 3) + "\t"
									+ MathDspUtils.formatScientific(absDiffVol[k], 3) + "\t"
									+ MathDspUtils.formatScientific(absRelDiffVol[k], 3);
							
							if (volSpecFail) {
								if(!measureMode[k].equals("Galv")) {
									dataPanel1 += "\tX";
								} else {
									dataPanel1 += "\t!";
								}
							}
							
							dataPanel2 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
									+ MathDspUtils.formatScientific(results[1][k], 3) + "\t"
									+ MathDspUtils.formatScientific(results[3][k], 3) + "\t"
									+ MathDspUtils.formatScientific(absDiffCurr[k], 3) + "\t"
									+ MathDspUtils.formatScientific(absRelDiffCurr[k], 3);
							
							if (currSpecFail) {
								if(measureMode[k].equals("Galv")) {
									dataPanel2 += "\tX";
								} else {
									dataPanel2 += "\t!";
								}
							}
							
							dataPanel1 += "\n";
							dataPanel2 += "\n";
							
							if (measureMode[k].equals("Galv")) {
								sGalvCurr.addSample(results[1][k], absDiffCurr[k]);
								sLimitGalvCurr.addSample(results[1][k], currentSetLimit[k]);
								
							} else if (measureMode[k].equals("Pot")) {
								sPotVol.addSample(results[0][k], absDiffVol[k]);
								sLimitPotVol.addSample(results[0][k], voltageSetLimit[k]);
							
							} else if (measureMode[k].equals("NoCtrl")) {
								sNoCtrlVol.addSample(results[0][k], absDiffVol[k]);
								sLimitNoCtrlVol.addSample(results[0][k], voltageSetLimit[k]);
								
							}
						}
							
						// Each setup writes deviation and limit signals into a folder per range
						// and mode. Setups that share a range write to the same folder.
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\Potentiostat\\", new Signal[] { sPotVol , sLimitPotVol});
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\Galvanostat\\", new Signal[] { sGalvCurr , sLimitGalvCurr});
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\NoCtrl\\", new Signal[] { sNoCtrlVol , sLimitNoCtrlVol});
					}
					
					String frameTitle = "get DcSetpoint Data";
					String panelLabel1 = "<html>voltage</html>";
					String panelLabel2 = "<html>current</html>";
					String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL PRUEF";
					
					DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1,
							headerPanel1, dataPanel1, dataPanel2);

					// Unlike the data evaluation, the file names carry no id, so W2 and regular
					// outputs are mutually exclusive. Each run overwrites the previous one.
					if (w2) {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageDataW2", headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentDataW2", headerPanel1 + "\n" + dataPanel2);
					} else {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageData", headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentData", headerPanel1 + "\n" + dataPanel2);
					}

					
				}
			};
			
			auswertung.start();
			try {
				auswertung.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return pass.get(0);
		}
		
	} 
}
