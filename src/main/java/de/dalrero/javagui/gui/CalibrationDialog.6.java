package de.dalrero.javagui.gui;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

public final class CalibrationDialog extends JDialog implements ActionListener {
	de.dalrero.javagui.measurement.MainController controller2;
	de.dalrero.mathdsp.hardware.PGStatDevice measurementDevice;
	de.dalrero.javagui.analysis.ProgressDialog controller;

	enum TestType {
		DEVICE_ID,
		MAC_ADRESS,
		LOG_LUT,
		RE_INPUT_BIAS,
		VOLTAGE_GAINSTAGE_TEST,
		CTRLAMP_BW_TEST,
		CTRLAMP_INTEGRATOR_TEST,
		COMPLIANCE_TEST,
		TIA_CAPLOAD_CH1,
		TIA_CAPLOAD_CH2,
		DC_TEST,
		DC_TEST_CH2,
		AMPLITUDE_TEST,
		TIA_BW_TEST,
		PULSE_TEST,
		W2_BIAS_TEST,
		NTC_TEST,
		FRONTEND_RELAIS_TEST
	}

	final class DataStore {
		private CalibrationDialog owner;

		/**
		 * saves each recording as a Signal file named after its mean value
		 * @param rootDir
		 * 				- working directory
		 * @param saveDir
		 * 				- saving path
		 * @param recordedData
		 * 				- recordings
		 */
		private void saveRecordings(String rootDir, String saveDir, Vector<Vector<Double>> recordedData) {
			// create one Signal per recording
			Vector<de.dalrero.mathdsp.mathdsp.datatypes.Signal> signals = new Vector<>();
			double scale = Math.pow(10.0, 2.0); // round mean value to 2 digits
			for (Iterator<Vector<Double>> iterator = recordedData.iterator(); iterator.hasNext();) {
				Vector<Double> vec = iterator.next();
				double[] dataOfMeas = new double[vec.size()];

				for (int i = 0; i < dataOfMeas.length; i++)
					dataOfMeas[i] = vec.remove(0); // also empties the vector
				double mean = de.dalrero.mathdsp.mathdsp.Statistics.mean(dataOfMeas);
				// Rounds to two decimals; for example a mean of 3.14159 becomes 314.159, rounds to
				// 314 and is divided back to 3.14. The formatted value becomes the Signal name and
				// therefore the file name, so two recordings with the same rounded mean write to
				// the same .sig path and the later one overwrites the earlier.
				double mean2Digit = Math.round(mean * scale) / scale;
				// The x axis is the sample index, stepping by 1.0 from 0.0 up to the sample count.
				double[] xScale = de.dalrero.mathdsp.mathdsp.MathUtil.range(0.0, (double) dataOfMeas.length, 1.0);
				signals.add(new de.dalrero.mathdsp.mathdsp.datatypes.Signal(xScale, dataOfMeas, de.dalrero.mathdsp.utility.MathDspUtils.formatNumber(mean2Digit, 2)));
			}
			saveSignals(rootDir, saveDir, signals);
		}

		/**
		 * saves each Signal as .sig file named after the Signal
		 *
		 * @param rootDir
		 * @param saveDir
		 * @param signals
		 */
		private static void saveSignals(String rootDir, String saveDir, Vector<de.dalrero.mathdsp.mathdsp.datatypes.Signal> signals) {
			(new File(rootDir + "\\" + saveDir)).mkdirs();
			int i;
			for (i = 0; i < signals.size(); i++) {
				signals.get(i).save(rootDir + "\\" + saveDir + "\\" + signals.get(i).getName() + ".sig");
			}
		}

		private static void saveSignalArray(String rootDir, String saveDir, de.dalrero.mathdsp.mathdsp.datatypes.Signal[] signals) {
			(new File(rootDir + "\\" + saveDir)).mkdirs();
			int i;
			for (i = 0; i < signals.length; i++) {
				signals[i].save(rootDir + "\\" + saveDir + "\\" + signals[i].getName() + ".sig");
			}
		}

		/**
		 * saves text as TXT
		 *
		 * @param rootDir
		 * 				- working directory
		 * @param saveDir
		 * 				- path to write/find .txt-file
		 * @param fileName
		 * @param stringToSave
		 */
		static void writeTextFile(String rootDir, String saveDir, String fileName, String stringToSave) {
			(new File(rootDir + "\\" + saveDir)).mkdirs();
			PrintWriter out = null;
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + "\\" + saveDir + "\\" + fileName;
			else {
				filePath = rootDir + "\\" + fileName;
			}
			filePath += ".txt";

			try {
				out = new PrintWriter(filePath);
				out.print(stringToSave);
			} catch (FileNotFoundException e) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("FileNotFoundException: " + filePath);
			} finally {
				if (out != null)
					out.close();
			} // finally
		}

		/**
		 * saves Plotter as PNG
		 *
		 * @param rootDir
		 * @param saveDir
		 * @param fileName
		 * @param plotter
		 * 				- contains figure to save
		 * @param scaling
		 * 				- scale of figures coordinate system
		 * @return always true
		 */
		private static boolean savePlotAsPng(String rootDir, String saveDir, String fileName, de.dalrero.mathdsp.plotter.Plotter plotter, de.dalrero.mathdsp.plotter.CoordinateSystem scaling) {
			(new File(rootDir + "\\" + saveDir)).mkdirs();
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + "\\" + saveDir + "\\" + fileName + ".png";
			else {
				filePath = rootDir + "\\" + fileName + ".png";
			}

			double max = ((de.dalrero.mathdsp.mathdsp.datatypes.Signal) plotter.getSignals().get(0)).getMaxX();
			double min = ((de.dalrero.mathdsp.mathdsp.datatypes.Signal) plotter.getSignals().get(0)).getMinX();
			// Tick spacing on both axes is one tenth of the x span of the first signal. For
			// example x values from 0 to 50 give a tick every 5. The plotter must hold at least
			// one signal.
			double intervall = (max - min) * .1;

			plotter.setSize(780, 780);

			plotter.setXTickInterval(intervall);
			plotter.setYTickInterval(intervall);

			plotter.setScaling(scaling);
			plotter.saveAsImage(filePath, true);
			return true;
		}

		private static void appendTimestampedLine(String rootDir, final String idString, String saveDir, String fileName, String stringToSave) {
			rootDir = rootDir + "\\" + idString;
			(new File(rootDir + "\\" + saveDir)).mkdirs();
			PrintWriter out = null;
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + "\\" + saveDir + "\\" + fileName;
			else {
				filePath = rootDir + "\\" + fileName;
			}
			filePath += ".tmp";

			// encode with timestamp
			stringToSave = de.dalrero.mathdsp.utility.MathDspUtils.formatTimestamp(System.currentTimeMillis()) + "\t" + stringToSave;

			try {
				File file;
				// Both branches print the same line; the only difference is whether FileWriter
				// opens the file in append mode. Each call adds one timestamped line to the .tmp
				// file under rootDir\idString.
				if (!(file = new File(filePath)).exists()) {
					out = new PrintWriter(new FileWriter(filePath));
					out.println(stringToSave);
				} else {
					out = new PrintWriter(new FileWriter(filePath, true));
					out.println(stringToSave);
				}
			} catch (IOException e) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("FileNotFoundException: " + filePath);
			} finally {
				if (out != null)
					out.close();
			} // finally
		}

		/** find and load setup in given directory */
		private static de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup loadSetup(String pathToSetup) {
			FileReader setupReader = null;
			de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup setup = null;
			String pathToMatData;
			String[] files = (new File(pathToSetup)).list();
			for (int i = 0; i < files.length; i++) {
				// If several .setup files are present, each one is loaded in turn and only the
				// last one is returned. If none is present, the method returns null.
				if (files[i].endsWith(".setup") || files[i].endsWith(".setUp")) {
					pathToMatData = pathToSetup + files[i];
					try {
						setupReader = new FileReader(new File(pathToMatData));
					} catch (FileNotFoundException e) {
						de.dalrero.mathdsp.utility.MathDspUtils.printError("FileNotFoundException: " + pathToMatData);
					}
					setup = de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup.load(new BufferedReader(setupReader));
				}
			}
			return setup;
		}

		static ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.Matrix> loadMatFiles(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.Matrix> mats = new ArrayList<>();
			String pathToMat;
			int retriesCounter = 0;
			int x = 10;
			String err = "Timeout exceeded. Retry #";
			String[] datafoldersSetupsModule = (new File(rootSavePath)).list();
			for (String str0 : datafoldersSetupsModule) {
				if (str0.startsWith("0")) { // is setup?
					String[] datafoldersTimeStamp = (new File(rootSavePath + "\\" + str0)).list();
					// Only the last entry returned by list() is used as the timestamp folder.
					// list() gives no ordering guarantee, so which folder counts as the last one
					// depends on the file system. An empty setup folder throws
					// ArrayIndexOutOfBoundsException here.
					String pathToModuleDir = rootSavePath + "\\" + str0 + "\\" + datafoldersTimeStamp[datafoldersTimeStamp.length - 1] + "\\";
					for (String module : (new File(pathToModuleDir)).list()) {
						// grep all folders except setup
						if (!module.endsWith("setup") && !module.endsWith("setUp")) {
							String[] matFiles = (new File(pathToModuleDir + module)).list();
							for (String str1 : matFiles) {
								if (str1.endsWith(".mat")) {
									pathToMat = pathToModuleDir + module + "\\" + str1;
									System.out.println("Loading " + pathToMat);
									mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat));

									// wait for matrix
									retriesCounter = 0;
									// Only the most recently added matrix is checked and replaced,
									// so the remove and add below must stay paired to keep the
									// list order matching the file order.
									while (retriesCounter < 30) {
										x = 10;
										// Polls every 100 ms while the last loaded matrix is still
										// empty, for at most 10 polls (about one second). x
										// reaching 0 means the matrix is still empty after that
										// second.
										while (mats.get(mats.size() - 1).getSize() == 0 && x != 0) {
											x--;
											de.dalrero.mathdsp.utility.MathDspUtils.sleep(100);
										}
										// The retry branches back off more and more: retries 0–4
										// wait 1 s, 5–9 wait 5 s, 10–19 wait 10 s and 20–29 wait
										// 30 s after reloading. A matrix that never fills is still
										// left in the list as the last entry once retriesCounter
										// reaches 30.
										if (x == 0 && retriesCounter < 5) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printError(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleep(1000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 5 && retriesCounter < 10) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printError(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleep(5000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 10 && retriesCounter < 20) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printError(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleep(10000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 20) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printError(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleep(30000);
											retriesCounter++;
										} else
											break;
									}
								}
							}
						}
					}
				}
			}
			return mats;
		}

		private static ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum> loadSpecs(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum> specs = new ArrayList<>();
			String pathToSpec;
			File[] datafoldersSetupsModule = new File(rootSavePath).listFiles();
			// Sorting keeps the spectra in a stable, repeatable order, unlike loadMatFiles, which
			// relies on the unsorted list() order.
			Arrays.sort(datafoldersSetupsModule, org.apache.a.a.a.b.a);
			for (File str0 : datafoldersSetupsModule) {
				if (str0.getName().startsWith("0")) { // is setup?
					File[] datafoldersTimeStamp = str0.listFiles();
					Arrays.sort(datafoldersTimeStamp, org.apache.a.a.a.b.a);
					// After sorting, the last timestamp folder is the one whose modules are read.
					File[] moduleFolder = datafoldersTimeStamp[datafoldersTimeStamp.length - 1].listFiles();
					for (File module : moduleFolder) {
						// grep all folders except setup
						if (!module.getName().endsWith("setup") && !module.getName().endsWith("setUp")) {
							File[] matFiles = module.listFiles();
							Arrays.sort(matFiles, org.apache.a.a.a.b.a);
							for (File str1 : matFiles) {
								if (str1.getName().endsWith(".spec")) {
									pathToSpec = str1.getAbsolutePath();
									// Only the first spectrum in each .spec file is kept.
									specs.add(de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum.readSpectra(pathToSpec)[0]);
								}
							}
						}
					}
				}
			}
			return specs;
		}

		final ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup> loadSetups(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup> setups = new ArrayList<>();
			File[] datafoldersSetupsModule = new File(rootSavePath).listFiles();
			Arrays.sort(datafoldersSetupsModule, org.apache.a.a.a.b.a);
			for (File str0 : datafoldersSetupsModule) {
				if (str0.getName().startsWith("0")) { // is setup?
					File[] datafoldersTimeStamp = str0.listFiles();
					// Unlike loadSpecs, this timestamp listing is not sorted before the last
					// folder is picked. The trailing separator is needed because loadSetup appends
					// the file name directly to the path.
					String pathToSetup = datafoldersTimeStamp[datafoldersTimeStamp.length - 1].getAbsolutePath() + "\\";
					setups.add(loadSetup(pathToSetup));
				}
			}
			return setups;
		}

		private static Vector<String> readIdFile(String getIDPath, String fileName) {
			Vector<String> ids = new Vector<String>();
			String context;
			BufferedReader reader = null;
			for (String context1 : (new File(getIDPath)).list()) {
				if (context1.equals(fileName + ".txt")) {
					try {
						reader = new BufferedReader(new FileReader(getIDPath + "\\" + context1));
						while ((context = reader.readLine()) != null)
							ids.add(context);
					} catch (final Exception e2) {
						de.dalrero.mathdsp.utility.MathDspUtils.printError("Exception occurred trying to read " + context1 + ".");
						// On a read failure the method returns null rather than a partial list, so
						// callers must handle a null result. A missing file gives an empty vector
						// instead.
						ids = null;
					} finally {
						try {
							if (reader != null)
								reader.close();
						} catch (final IOException ioe) {
							de.dalrero.mathdsp.utility.MathDspUtils.printError("IOException for try to close BufferedReader.");
						}
					} // finally
					return ids;
				}
			}
			return ids;
		}

		/** searches for setup nodes in the data tree whose setup name contains matchString */
		private ArrayList<DefaultMutableTreeNode> findSetupNodes(String matchString) {

			// check if there are setup-nodes in the tree
			if (owner.controller2.getDataManager().getTreeView().getTree().rootNode.children() != null) {
				int count = owner.controller2.getDataManager().getTreeView().getTree().rootNode.getChildCount();

				ArrayList<DefaultMutableTreeNode> tmpSetupNodeList = new ArrayList<>();
				DefaultMutableTreeNode setupNode;
				for (int i = 0; i < count; i++) {
					// Every child of the root node is assumed to hold a PgStatSetup user object.
					// Any other type throws ClassCastException.
					if ((((de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup) (setupNode = (DefaultMutableTreeNode) owner.controller2.getDataManager().getTreeView()
							.getTree().rootNode.getChildAt(i)).getUserObject()).getSetupName().contains(matchString)))
						tmpSetupNodeList.add(setupNode);
				}
				return tmpSetupNodeList;
			} else
				return null;
		}

		final String getMacAddress() {
			owner.device.releasePortReader();
			owner.sendWordCommand(de.dalrero.mathdsp.hardware.PGStatDevice.buildSelectOptionCmd(2));

			int[] mac;
			if ((mac = owner.device.readMacAddress()) == null)
				return null;
			else {
				String macAdress = "";
				for (Integer intByte : mac) {
					// Values below 16 are padded with a leading zero so that every byte shows as
					// two hex digits. For example 10 becomes "0A" and 171 becomes "AB".
					if (intByte < 16)
						macAdress += "0" + Integer.toHexString(intByte).toUpperCase() + ":";
					else
						macAdress += Integer.toHexString(intByte).toUpperCase() + ":";
				}
				// Strips the trailing ":" left by the loop. An empty mac array would make this
				// call substring(0, -1) and throw.
				return macAdress.substring(0, (macAdress = macAdress).length() - 1);
			}
		}

		/**
		 * parses two character hexadecimal byte strings from string
		 * where ":", " " and "-" are accepted as delimiter
		 * and sends the address to the device
		 *
		 * @param macAdress
		 */
		private void setMacAddress(String macAdress) {
			final int[] adressArray = new int[6];
			String[] tmp = null;
			if (macAdress != null) {
				// The first matching delimiter decides how the string is split, so mixed
				// delimiters produce a part count other than 6 and the method stops. Each part is
				// parsed as base 16; a non-hex part throws NumberFormatException.
				if (macAdress.contains(":")) {
					tmp = macAdress.split(":");
				} else if (macAdress.contains(" ")) {
					tmp = macAdress.split(" ");
				} else if (macAdress.contains("-")) {
					tmp = macAdress.split("-");
				} else
					de.dalrero.mathdsp.utility.MathDspUtils.printError("mac address text format not accepted!");
			}

			if (tmp == null)
				return;

			if (tmp.length != 6) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("not enough adress bytes");
				return;
			}

			for (int i = 0; i < 6; i++) {
				adressArray[i] = Integer.parseInt(tmp[i], 16);
			}

			// The MAC command is sent first and the buildCommand144 command after it; this order
			// is kept.
			owner.sendWordCommand(owner.device.buildMacCmd(adressArray));
			owner.sendWordCommand(de.dalrero.mathdsp.hardware.PGStatDevice.buildCommand144());
		}

		/**
		 * sends the device ID to the device
		 * accepted length: 20, 24 or 28 hex digits
		 * the ID may contain the separators " " or "-"
		 *
		 * @param deviceID
		 * 				- String containing the hex digits of the ID
		 * @return result of sending the command
		 */
		final boolean sendDeviceId(String deviceID) {

			if (deviceID.contains(" "))
				deviceID = deviceID.replace(" ", "");
			if (deviceID.contains("-"))
				deviceID = deviceID.replace("-", "");
			// Only an even number of hex digits is accepted here. Lengths of 20, 24 and 28 select
			// 7, 8 or 9 blocks; any other even length of at least 20 is treated as 7 blocks, and
			// fewer than 20 digits throws StringIndexOutOfBoundsException.
			if ((deviceID.length() % 2) != 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("wrong byteCount");
				return false;
			}

			int deviceIDBlocks = 7;

			if (deviceID.length() == 24 || deviceID.length() == 28)
				deviceIDBlocks++;
			if (deviceID.length() == 28)
				deviceIDBlocks++;

			int[] dataSend = new int[deviceIDBlocks];

			// The digits split into fields of 1, 2, 2, 1, 1, 1 and 2 bytes, plus one optional
			// 2-byte field for each extra block. For example "0A1234..." gives dataSend[0] = 0x0A
			// and dataSend[1] = 0x1234.
			dataSend[0] = Integer.parseInt(deviceID.substring(0, 2), 16);
			dataSend[1] = Integer.parseInt(deviceID.substring(2, 6), 16);
			dataSend[2] = Integer.parseInt(deviceID.substring(6, 10), 16);
			dataSend[3] = Integer.parseInt(deviceID.substring(10, 12), 16);
			dataSend[4] = Integer.parseInt(deviceID.substring(12, 14), 16);
			dataSend[5] = Integer.parseInt(deviceID.substring(14, 16), 16);
			dataSend[6] = Integer.parseInt(deviceID.substring(16, 20), 16);
			if (deviceIDBlocks == 8 || deviceIDBlocks == 9)
				dataSend[7] = Integer.parseInt(deviceID.substring(20, 24), 16);
			if (deviceIDBlocks == 9)
				dataSend[8] = Integer.parseInt(deviceID.substring(24, 28), 16);

			// This converts to hex and straight back, so the result is simply the byte count: 20
			// digits give 10, and 28 digits give 14.
			int length = Integer.parseInt(Integer.toHexString(deviceID.length() / 2), 16);
			int[] cmd2Send = de.dalrero.mathdsp.utility.MathDspUtils.buildCommand(0x00E8, length);
			cmd2Send[2] = dataSend[0];
			// Two-byte fields are written high byte first. For example 0x1234 becomes 0x12
			// followed by 0x34.
			cmd2Send[3] = dataSend[1] >> 8 & 0xFF;
			cmd2Send[4] = dataSend[1] & 0xFF;
			cmd2Send[5] = dataSend[2] >> 8 & 0xFF;
			cmd2Send[6] = dataSend[2] & 0xFF;
			cmd2Send[7] = dataSend[3];
			cmd2Send[8] = dataSend[4];
			cmd2Send[9] = dataSend[5];
			cmd2Send[10] = dataSend[6] >> 8 & 0xFF;
			cmd2Send[11] = dataSend[6] & 0xFF;
			if (deviceIDBlocks == 8 || deviceIDBlocks == 9) {
				cmd2Send[12] = dataSend[7] >> 8 & 0xFF;
				cmd2Send[13] = dataSend[7] & 0xFF;
			}
			if (deviceIDBlocks == 9) {
				cmd2Send[14] = dataSend[8] >> 8 & 0xFF;
				cmd2Send[15] = dataSend[8] & 0xFF;
			}

			return owner.sendWordCommand(cmd2Send);
		}

		/**
		 * may be comm port, ethernet connection or no connection
		 *
		 * @return int value representing the used connection type
		 */
		final int getConnectionType() {
			// check connection
			if (owner.controller2.getCommunicator().getConnection() instanceof de.dalrero.mathdsp.serial.PureCommSerialPort ||
					owner.controller2.getCommunicator().getConnection() instanceof de.dalrero.mathdsp.serial.JSerialCommSerialPort) // com port connected
				return 2;
			else if (owner.controller2.getCommunicator().getConnection() instanceof de.dalrero.mathdsp.serial.EthernetConnection) // Ethernet connected
				return 1;
			else
				return 0;
		}

		/** connects to device via com port */
		final void connectToPort(String comPort) {
			if (comPort == null) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("no port provided!");
				return;
			}
			owner.controller2.getCommunicator().setConnectionType(2);
			owner.controller2.getCommunicator().connectSerial(comPort);
			int wait2Connect = 3000;
			// Polls every 10 ms for up to 3000 polls, about 30 s. After the loop, wait2Connect is
			// -1 on timeout; the check also catches a connection that succeeded on the final poll,
			// which leaves the counter at 0.
			while (!owner.controller2.getCommunicator().getConnection().isConnected() && wait2Connect-- > 0)
				de.dalrero.mathdsp.utility.MathDspUtils.sleep(10);
			if (wait2Connect <= 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("connection timeout!");
				return;
			} else {
				System.out.println("connected to " + comPort);
			}
		}

		/** connects to ethernet device */
		final void connectToIp(String ip) {
			if (ip == null) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("no ip provided!");
				return;
			}
			owner.controller2.getCommunicator().setConnectionType(1);
			owner.controller2.getCommunicator().connectEthernet(ip, 5000);

			int wait = 3000;
			// Uses the same 30 s polling budget as connectToPort. The 5000 passed above is handed
			// to connectEthernet separately.
			while (!owner.controller2.getCommunicator().getConnection().isConnected() && wait-- > 0)
				de.dalrero.mathdsp.utility.MathDspUtils.sleep(10);
			if (wait <= 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("connection timeout!");
				return;
			} else {
				System.out.println("connected to PGstat");
			}
		}
	}

	final class ResultEvaluator {
		private ResultEvaluator() {}

		/** e.g. for comparing the loaded set up with the MAT file */
		private static String extractMatSetup(de.dalrero.mathdsp.mathdsp.datatypes.Matrix m, de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup setup) {
			String matSetup = null;
			String setupName = setup.getSetupName();
			// The first description line is taken as the setup name. A description that is exactly
			// "\n" counts as having no setup, and null is returned in that case without any error.
			if (!m.getDescription().equals("\n"))
				matSetup = m.getDescription().split("\n")[0];
			if (!(matSetup == null) &&
					!matSetup.equals(setupName)) {
				de.dalrero.mathdsp.utility.MathDspUtils.printError("Somethings wrong".concat(" - matSetup != setup name"));
				return null;
			} else
				return matSetup;
		}
	}
}
