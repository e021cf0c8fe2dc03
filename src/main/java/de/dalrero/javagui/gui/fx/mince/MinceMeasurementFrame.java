package de.dalrero.javagui.gui.fx.mince;

import static de.dalrero.mathdsp.utility.MathDspUtils.formatFileTimestamp;
import static de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped;
import static de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.analysis.PeakAnalyzer;
import de.dalrero.javagui.gui.LayoutChooser;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementStreamer;
import de.dalrero.javagui.streamer.MeasurementThread;
import de.dalrero.javagui.tester.MinceMeasurementSettingsController;
import de.dalrero.javagui.tester.MinceRelaySettingsTester;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.mathdsp.datatypes.DataBundle;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup6;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/***********************************************************************
 * This class represents the the main frame (the main window of
 * ChipGenieE2) and initializes the {@link MainWindowMinceController}.
 * Furthermore information for the resolution and properties of the
 * frame are stored. Additionally the method to do the measurement is
 * introduced.
 ***********************************************************************/
public final class MinceMeasurementFrame extends JFrame
{

	/**
	 * Pattern for the start time written into the setup info text, e.g. "05.03.2019 14:07:09:042"
	 * (milliseconds after the last colon).
	 */
	static String timestampPattern = "dd.MM.yyyy HH:mm:ss:SSS";

	/** Controllers of the javafx windows */
	MainWindowMinceController mainWindowController = null;
	/**
	 * Set from FX closures when the secondary settings or relay windows are opened.
	 */
	MinceRelaySettingsTester relaySettingsTester = null;
	MinceMeasurementSettingsController measurementSettingsController = null;

	/** The current setup */
	private MeasurementSetup6 currentSetup = null;

	Device device;
	/** The controller of the application */
	MainController appController;

	/** Panel to embedd the javafx main frame in the swing frame */
	private final JFXPanel fxPanel;
	/**
	 * Replaced each time a secondary window is opened, so it always refers to the most recently
	 * opened one.
	 */
	JFXPanel secondaryFxPanel;

	/** Icon for the window */
	private ImageIcon windowIcon;

	/** Icon for showing with the javafx dialoges */
	private Image fxWindowIcon;

	/** Resolution, timing and style properties of the main frame */
	private static int windowWidth = 1100, windowHeight = 650, tempReadIntervalMs = 10000, pollDelayMs = 1000;
	private String styleSheetPath = "fxml/mince/Mince_style.css";
	private String iconPath = "icons/logoMinceKurve.png";

	/**
	 * Must equal the number of headers written in prepareAnalysisMatrix, and fillAnalysisMatrix
	 * writes indices 0 to 4, so it must be at least 5.
	 */
	private static int analysisColumnCount = 5;
	private PeakAnalyzer peakAnalyzer = null;

	static
	{
		new DecimalFormat("0.000");
	}

	/*******************************************************************
	 * Constructor to create the main window (frame) of ChipGenieE2
	 ******************************************************************/
	public MinceMeasurementFrame(final MainController controller)
	{

		appController = controller;
		getSaveDirectory();
		device = appController.getConnection().getHandler();
		// readSetupFromDevice casts the device to Mince2018Device and talks over the port, so it
		// is only tried on a connected port; otherwise currentSetup stays null until the UI or a
		// load provides one.
		if (appController.getCommLink().isReady()) readSetupFromDevice();

		windowIcon = new ImageIcon(MainClass.class.getResource(iconPath));
		setIconImage(windowIcon.getImage());
		setTitle("ChipGenie edition E2");
		setResizable(true);

		// JavaFX component
		fxPanel = new JFXPanel();
		// The panel is attached before the FX scene exists; the scene is set later from
		// initMainWindow on the FX thread.
		FxGui.attachEmbed(fxPanel);
		final Dimension fxDimension = new Dimension(windowWidth, windowHeight);
		setMinimumSize(fxDimension);
		fxPanel.setMinimumSize(fxDimension);
		getContentPane().add(fxPanel, BorderLayout.CENTER);
		setSize(windowWidth, windowHeight);

		// Keeps the JavaFX runtime alive when its last window closes; the FX content lives in
		// Swing frames that are disposed independently, and later dialogs and panels still need
		// the runtime.
		Platform.setImplicitExit(false);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{

				// The FX work is queued from the Swing thread. MinceMainWindowInitializer is expected to call
				// initMainWindow, which loads the scene and starts the temperature thread.
				FxGui.runLater(new MinceMainWindowInitializer(MinceMeasurementFrame.this));

				// fxWindowIcon is assigned here on the Swing thread, so any alert shown before
				// this runs gets a null icon added to its stage.
				fxWindowIcon = new Image(MainClass.class.getResource(iconPath).toExternalForm());
			}

		});

		// The window is never closed by the system; closing depends entirely on shutdown().
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{ // handle the close button of the window

			public void windowClosed(WindowEvent e)
			{
			}

			public void windowClosing(WindowEvent e)
			{
				// shutdown() saves first when isSaveRequired() reports that a save is required,
				// then disposes the frame.
				shutdown();
			}
		});

		setVisible(true); // show window
	} // end constructor

	/*******************************************************************
	 * Initialize the main window (frame) and start the thread reading
	 * the temperature and the lid state of the device
	 ******************************************************************/

	final void initMainWindow()
	{

		// Background poller for temperature and lid state. It has no normal exit: the loop ends
		// only when a port or device call throws. An unconnected port at start ends it at once.
		Thread temperatureMeasureThread = new Thread("TempBatteryMeasureThread")
		{

			public void run()
			{

				printTimestamped("Thread for temperature and battery status is started");

				printTimestamped("ask for battery status is not activated");

				// check if device is connected
				if (!appController.getCommLink().isReady()) {
					printTimestamped("Thread for temperature and battery status closed ... no device is connected.");
					return;
				}

				// The measurement status is requested from the device only on the first pass.
				// Later passes read whatever value the device object holds at that time.
				boolean firstPass = true;
				double temperatureSensor1;
				long lastTemperatureRead = 0;

				try {
					while (true) {

						if (device instanceof Mince2018Device) {

							// Temperatures are refreshed at most every tempReadIntervalMs (10000
							// ms). With the 1000 ms pass delay, that is about every tenth pass.
							// lastTemperatureRead starts at 0, so the first pass always reads.
							if ((System.currentTimeMillis() - lastTemperatureRead) >= tempReadIntervalMs) {
								for (int i = 0; i < Mince2018Device.getTemperatureSensorCount(); i++) {
									// ask the temperature sensor value
									((Mince2018Device) device).resetTemperature();
									// The reset before sending marks the value as NaN, so the wait
									// only ends on a fresh answer. The wait is up to 50 × 10 ms =
									// 500 ms per sensor. After a timeout, NaN is passed on to the
									// UI.
									int timeOut = 50;
									appController.getCommLink().sendCommand(Mince2018Device.getTemperatureCmd(i + 1));
									while (Double.isNaN(((Mince2018Device) device).getTemperatureValue())
											&& timeOut-- > 0) {
										sleepMillis(10);
									}
									temperatureSensor1 = ((Mince2018Device) device).getTemperatureValue();
									// Sensor numbers sent to the device and the UI are 1-based,
									// while the loop index is 0-based.
									FxGui.runLater(new MinceTemperatureLabelUpdater(mainWindowController,
											temperatureSensor1, i + 1));
								}
								lastTemperatureRead = System.currentTimeMillis();
							}

							if (firstPass) {
								((Mince2018Device) device).resetMeasurementStatus();
								// This uses the same pattern as the temperature read. -1 means no
								// answer yet, and the wait is up to 500 ms.
								int timeOut = 50;
								appController.getCommLink().sendCommand(Mince2018Device.getMeasurementStatusCmd());
								while (((Mince2018Device) device).getMeasurementStatus() == -1
										&& timeOut-- > 0) {
									sleepMillis(10);
								}
							}
							int status = ((Mince2018Device) device).getMeasurementStatus();
							// This is called from this background thread rather than through
							// FxGui.runLater, unlike the temperature update.
							mainWindowController.setLidState(status);
						}
						firstPass = false;

						sleepMillis(pollDelayMs);

					}
				} catch (Exception e) {
					printTimestamped("Thread for temperature and battery status closed ... no device is connected.");
				}
			}
		};

		try { // load the main frame of the gui from a .fxml file
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/mince/MainWindowMince.fxml"));

			final Parent root = loader.load();
			mainWindowController = loader.getController();
			mainWindowController.setMainWindow(this);

			Scene scene = new Scene(root);
			scene.getStylesheets().add(MainClass.class.getResource(styleSheetPath).toExternalForm());
			fxPanel.setScene(scene);
			// The thread is started only after mainWindowController is set, because the loop
			// dereferences it. If FXML loading fails, the poller never starts.
			temperatureMeasureThread.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/*******************************************************************
	 * Delivers the last used directory (where also new directions will
	 * be created).
	 * 
	 * @return the save directory
	 ******************************************************************/

	public String getSaveDirectory()
	{
		// Index 0 is the directory used for measurements and exports throughout this class.
		return appController.getSaveDirectories()[0];
	}

	/*******************************************************************
	 * handles the interaction if the user want to exit or close ChipGenie
	 ******************************************************************/
	public void shutdown()
	{

		if (isSaveRequired()) {
			saveAll();
		}
		this.dispose();
	}

	/*******************************************************************
	 * Delivers the connected device
	 * 
	 * @return the connected device
	 ******************************************************************/
	public Device getDevice()
	{
		return device;
	}

	/*******************************************************************
	 * Starts the measurement in a new thread. <br>
	 * <br>
	 * This method
	 * <ul>
	 * <li>loads the setup from the user interface or, in load mode,
	 * from the device</li>
	 * <li>initializes data structures to store measured data</li>
	 * <li>saves the measured data</li>
	 * <li>completes the peak analysis after the measurement is
	 * completed</li>
	 * </ul>
	 * 
	 * @param loadData
	 *            flag if the last measurement should be read from the
	 *            device instead of starting a new measurement
	 ******************************************************************/
	public void startMeasurement(final boolean loadData)
	{

		// Each call runs on its own thread. The anonymous class fields hold per-run state that
		// finishMeasurement reads on every exit path.
		new Thread("MeasureMethod_Mince")
		{

			private MeasurementThread streamer;
			private boolean started = false;
			private boolean hasData = false;
			private ArrayList<double[]> peakData = new ArrayList<double[]>();
			private boolean separationPhase = false;
			// Starts with 0 rows and analysisColumnCount columns, and is filled by
			// fillAnalysisMatrix.
			private Matrix analysisMatrix = new Matrix(0, analysisColumnCount);
			private String analysisFilePath;

			public void run()
			{

				// In load mode, the start/stop button stays disabled until finishMeasurement
				// re-enables it.
				if (loadData) mainWindowController.getStartStopButton().setDisable(true);
				if (!loadData) {
					// Get setup from the userinterface
					currentSetup = mainWindowController.getSetup();
					if (currentSetup == null) {
						showAlert("Setup could not be created correctly. Measurement method is canceled.",
								"Error", AlertType.ERROR);
						finishMeasurement();
						return;
					}

				} else { // load mode

					// Get setup from the mincedevice
					currentSetup = new MeasurementSetup6(appController.getConnection().getHandler());

					// Lock the user interface for the user ---------------------------------------------------
					mainWindowController.setStartStopEnabled(false);

					// read all pending measured data
					while (((Mince2018Device) device).pollSpectra() != null)
						;

					// read all pending pollMeasurement calls to get the latest measurement
					while (((Mince2018Device) device).pollMeasurement() != null)
						;

					// Read setup from the device ------------------------------------------------------------
					((Mince2018Device) device).resetSetup();
					mainWindowController.setProgress(-1);
					mainWindowController.setProgressLabel("read data from device");
					appController.getCommLink().setGlobalDataReady(true);
					appController.getCommLink().sendCommand(Mince2018Device.getSetupCmd());
					// This waits up to 100 × 10 ms = 1 s for the setup answer. The injection
					// duration field stays NaN until the answer has been parsed.
					int timeOut = 100;
					while (Double.isNaN(((Mince2018Device) device).getSetupInjectionDuration()) && timeOut-- > 0) {
						sleepMillis(10);
					}
					if (timeOut <= 0) {
						showAlert("No setup on get data from device.", "Error in reading data from device",
								AlertType.ERROR);
						finishMeasurement();
						return;
					}

					currentSetup.setSeparationDuration(((Mince2018Device) device).getSetupInjectionDuration());
					currentSetup.setSeparationVoltage(((Mince2018Device) device).getSetupSeparationDuration());
					currentSetup.setInjectionDuration(((Mince2018Device) device).getSetupInjectionVoltage());
					currentSetup.setInjectionVoltage(((Mince2018Device) device).getSetupSeparationVoltage());
					currentSetup.setCounter(((Mince2018Device) device).getSetupOption());
					// Setup type 2 is treated as anion; any other type is treated as non-anion.
					currentSetup
							.setAnionType(((Mince2018Device) device).getSetupType() == 2 ? true : false);

					mainWindowController.setSetup(currentSetup);
				}

				mainWindowController.setLoadEnabled(false);

				// Set the saving directory to the default setup path in case the directory is empty
				if (appController.getSaveDirectories()[0].equals("")) // select Setup_Save directory
				appController.chooseDirectory(0);

				// Check compatibility setup-device
				String connectedDeviceID = appController.getConnection().getHandler().getFirmwareInfo().toString();
				String setupDeviceID = currentSetup.getDevice().getFirmwareInfo().toString();
				// A setup from another device is re-targeted to the connected device, so the saved
				// setup records the hardware actually used.
				if (!connectedDeviceID.equals(setupDeviceID)) {
					currentSetup.setDevice(appController.getConnection().getHandler());
				}
				currentSetup.setSoftwareAndFirmware(MainController.getVersion(), appController
						.getConnection());

				// Create a timestamp
				long startTime = System.currentTimeMillis();
				currentSetup.setTimestamp(startTime);
				final String setupDir = appController.getSaveDirectories()[0] + File.separator + currentSetup.getName2()
						+ File.separator + formatFileTimestamp(startTime) + File.separator;
				new File(setupDir).mkdirs();
				final String pathname = setupDir + currentSetup.getName2() + ".setup";
				currentSetup.saveToFile(new File(pathname));

				double activeSlotMaxRunTime = currentSetup.getTotalTime();
				double timeFromDevice = 0;
				double timeEndLastSepTime = 0;

				// Prepare data matrix for measured data
				String[] header = { "Time [sec]", "Electropherogram [mV]", "HV Voltage [kV]",
						"HV Current [mA]" };
				Matrix dataMatrix = new Matrix(0, 4);
				dataMatrix.setName("MeasurementData");
				dataMatrix.setCapacity(1000);
				dataMatrix.setLabels(header);
				// The comment is built now, so its "Start time" is taken slightly after startTime,
				// not equal to it.
				dataMatrix.setComment(buildSetupInfoText());

				// Prepare autosave of the data matrix
				String dataMatrixAutoSaveName = setupDir + "Data" + File.separator;
				new File(dataMatrixAutoSaveName).mkdirs();
				dataMatrixAutoSaveName = dataMatrixAutoSaveName + dataMatrix.getFileName() + ".mat";
				// first save trial
				boolean b1 = dataMatrix.save(dataMatrixAutoSaveName, true, false, true);
				if (b1) { // continue

					dataMatrix.clear();
					prepareAnalysisMatrix(analysisMatrix);
					// Prepare autosave of matrix
					analysisFilePath = setupDir + "Data" + File.separator;
					new File(analysisFilePath).mkdirs();
					analysisFilePath = analysisFilePath + analysisMatrix.getFileName() + ".mat";
					// first save trial
					b1 = analysisMatrix.save(analysisFilePath, true, false, true);
					if (b1) { // continue
						analysisMatrix.clear();
						// The new data set is the last one in the list, and both matrices are
						// added to it. calculatePeaks later relies on the "Peak" header to tell
						// them apart.
						currentSetup.addDataSet();
						currentSetup.getDataSet(currentSetup.getDataSets().size() - 1).addMatrix(dataMatrix);
						currentSetup.getDataSet(currentSetup.getDataSets().size() - 1)
								.addMatrix(analysisMatrix);

						// Done preparation - start measurement -------------------------------------------
						if (!loadData) {
							mainWindowController.setProgressLabel("preparing the measurement");
						}
						mainWindowController.clearCharts();

						peakAnalyzer = new PeakAnalyzer(currentSetup.getPeakMethod(), currentSetup
								.getMeasurementPoints(), currentSetup.getMinimalDistance(), currentSetup
								.getStandardDeviationMultiplier(), currentSetup.getBaselineStartPoint(),
								currentSetup.getBaselineEndPoint());

						boolean streamerCanceled = false;
						boolean streamerMeasure = false;

						if (!loadData) {

							// Waits up to 100 × 100 ms = 10 s for the device to stop reporting
							// busy before the streamer is created.
							int test = 100;
							while (device != null && device.isBusy() && test-- > 0) {
								sleepMillis(100);
							}
							if (test == 0) {
								printTimestamped("Timing problem with streamer - streamer could not be started!");
							}
							streamer = new MeasurementStreamer(appController, device, currentSetup);
							streamer.start();
							sleepMillis(100);

							// wait until every streamer measures or one of them is canceled
							while (!streamerMeasure) {
								int[] streamerStatus = streamer.getState();
								streamerMeasure = true;
								for (int i = 0; i < streamerStatus.length; i++) {
									if (streamerStatus[i] != -3) {
										if (streamerStatus[i] == -1
												|| streamerStatus[i] == 2) {
											streamerCanceled = true;
											break;
										} else streamerMeasure &= (streamerStatus[i] == 1);
									}
								}
								sleepMillis(10);
							}
							if (streamerCanceled) {
								// An error report is shown only when the first slot failed with
								// -1. A cancel with status 2 ends silently.
								if (streamer.getState()[0] == -1) {
									printTimestamped(streamer.getErrorMessage());
									mainWindowController.setProgressLabel("Measurement canceled.");
									showAlert(streamer.getErrorMessage(),
											"Error", AlertType.ERROR);
								}
								finishMeasurement();
								return;
							}
						}
						started = true;

						mainWindowController.setProgress(-1);
						long autoSaveLastSaveTime = System.currentTimeMillis();
						boolean isRunning = true;

						// Load mode only: this is the number of empty polls allowed before the
						// no-data countdown below may start, unless the device already has a
						// setup.
						int timeOut = 200;
						// Starts below any real time value, so the first sample can never count as
						// a new signal.
						double oldTimeValue = -Double.MAX_VALUE;
						int runningMeasurementNumber = 1;

						double[] values;
						Object[][] allTmpData;
						Double[][] tmpData;
						boolean dataChanged;
						LayoutChooser robot = new LayoutChooser();
						// Number of consecutive empty polls, each about 10 ms, before loading
						// stops. Any received row resets it to 50, so loading ends about 0.5 s
						// after the data stops.
						int counterNoData = 50;
						while (isRunning) {
							// Called on every pass of the acquisition loop.
							robot.nudgeMouse();
							if (!loadData) {
								// In measure mode, the loop ends when the device no longer reports
								// the measurement as running, when the first streamer slot reports
								// -1 or 2, or when the user deselects start/stop.
								isRunning = ((Mince2018Device) device).isMeasurementDone() ? isRunning : false;
							}
							if (!loadData) {
								isRunning = !(((MeasurementStreamer) streamer).getState()[0] == -1
										|| ((MeasurementStreamer) streamer).getState()[0] == 2 || !mainWindowController
										.getStartStopButton().isSelected()) ? isRunning : false;
							}

							dataChanged = false;
							if (!loadData) {
								allTmpData = ((MeasurementStreamer) streamer).takeRows();
							} else {
								// The device returns primitive arrays. They are boxed into
								// Double[] so both modes feed the same row handling below.
								ArrayList<Double[]> tmpData1 = new ArrayList<Double[]>();

								double[] tmpData2;
								while ((tmpData2 = ((Mince2018Device) device).pollMeasurement()) != null) {
									Double[] tmpData3 = new Double[tmpData2.length];
									for (int i = 0; i < tmpData3.length; i++) {
										tmpData3[i] = tmpData2[i];
									}
									tmpData1.add(tmpData3);
								}
								allTmpData = new Double[tmpData1.size()][];
								for (int i = 0; i < tmpData1.size(); i++) {
									allTmpData[i] = tmpData1.get(i).clone();
								}
							}
							// stop loading if no more data arrives
							if (loadData && (appController.getConnection().getHandler().isDataReady() || timeOut-- <= 0)
									&& (allTmpData == null || (allTmpData != null && allTmpData.length == 0))) {
								if (--counterNoData == 0) {
									isRunning = false;
								}
							}
							if (allTmpData != null) {

								if (!hasData && allTmpData.length > 0) hasData = true;
								tmpData = new Double[allTmpData.length][];
								FrequencySpectrum[][] fftDataTmpData = new FrequencySpectrum[allTmpData.length][];

								for (int i = 0; i < allTmpData.length; i++) {
									counterNoData = 50;

									// While in the separation phase, each incoming row first
									// republishes the analyzer's current peaks into the analysis
									// matrix.
									if (separationPhase && peakAnalyzer.isCalculating()) {
										fillAnalysisMatrix(analysisMatrix);
									}

									if (allTmpData[i] != null && allTmpData[i] instanceof Double[]) {
										tmpData[i] = (Double[]) allTmpData[i];

										if (tmpData[i][0] == 0xB0) { // it is a measurement value

											if (tmpData[i].length > 4) {
												values = new double[4];
												// timeFromDevice is the total run time. Device time
												// restarts at each separation phase, so the end time
												// of the previous phase is added.
												timeFromDevice = timeEndLastSepTime + tmpData[i][1];
												// Outside separation, time is shifted by the
												// injection duration. For example, with a 5 s
												// injection, a device time of 3 s is plotted as -2
												// s. Each repetition therefore starts negative.
												double time = !separationPhase ? tmpData[i][1] - currentSetup
														.getInjectionDuration() : tmpData[i][1];

												values[0] = time;
												values[1] = tmpData[i][2];
												values[2] = tmpData[i][3];
												values[3] = tmpData[i][4];
												boolean newSignal = false;
												// A jump from positive to negative time marks the
												// start of the next repetition, e.g. 12.0 followed
												// by -4.9. This is the same rule calculatePeaks uses
												// when it recounts stored rows.
												if (oldTimeValue > 0 && time < 0) {
													newSignal = true;
													runningMeasurementNumber++;
												}
												oldTimeValue = time;

												// Appends at the current size, so rows stay in
												// arrival order.
												dataMatrix.setRow(dataMatrix.getRowCount(), values);
												mainWindowController.addDataPoint(values[0], values[3],
														values[2], values[1], newSignal,
														runningMeasurementNumber);

												// Only the repetition selected as the shown
												// measurement, and only during separation, is
												// collected for peak detection.
												if (separationPhase
														&& runningMeasurementNumber == currentSetup
																.getShownMeasurement()) {
													peakData.add(new double[] { values[0], values[1] });
												}

											} else {
												printTimestamped("not expected data length");
											}
											if (!loadData) {
												double timeLeft = activeSlotMaxRunTime - timeFromDevice;
												mainWindowController.setProgress((int) (timeLeft / activeSlotMaxRunTime));

												if (timeLeft > 0) {
													mainWindowController.setProgressLabel("Remaining time: "
															+ MathDspUtils.formatTimeSpan(timeLeft, 1, 1));
												} else {
													mainWindowController.setProgressLabel("Measurement continues.");
												}
											}
										} else if (tmpData[i][0] == 0xB1) { // Status value

											// Status 2 ends the loop immediately. Status 1 toggles
											// between injection and separation and records the
											// phase end time for the time offset above.
											if (tmpData[i][1] == 2) {
												isRunning = false;
											} else if (tmpData[i][1] == 1) {
												separationPhase = separationPhase ? false : true;
												timeEndLastSepTime = timeFromDevice;
											} else {
												printTimestamped("Measurement_Status not handeled");
											}
										}
									}

								}
								if (allTmpData.length > 0) dataChanged = true;
							}

							if (dataChanged) { // autosave data

								// While data is flowing, both matrices are autosaved at most once
								// every 100 s. An idle pass sleeps 10 ms instead.
								if ((System.currentTimeMillis() - autoSaveLastSaveTime) > 100000) {
									dataMatrix.save(dataMatrixAutoSaveName, true, false, true);
									analysisMatrix.save(analysisFilePath, true, false, true);
									autoSaveLastSaveTime = System.currentTimeMillis();
								}
							} else {
								sleepMillis(10);
							}
						}

						// End measurement-------------------------------------------------------------------
						mainWindowController.setProgress(0);

						if (!loadData) streamer.requestStop();
						boolean a;

						// Check writing of data matrix to file-----------------------------------------------
						if (!dataMatrix.getName().equals("") || dataMatrix.getChangeCount() > 0) {
							a = dataMatrix.save(dataMatrixAutoSaveName, true, false, true);
							if (!a) {
								String text = "The measurement is ready but the last try to save the data was not successfull. Please check if the file "
										+ dataMatrixAutoSaveName + " is closed before continuing.";

								showAlert(text, "Error", AlertType.ERROR);
								printTimestamped(text);
								printTimestamped("Was the last try to save successfull? "
										+ (a = dataMatrix.save(dataMatrixAutoSaveName, true, false, true)));
							}
						}

						// double check the autosave of analysis was done-------------------------------------
						if (!analysisMatrix.getName().equals("") || analysisMatrix.getChangeCount() > 0) {
							analysisMatrix.save(analysisFilePath, true, false, true);
						}
						finishMeasurement();

					} else { // stop the measurement because there is no write permission for the directory

						showAlert("There is no write permission for this directory " + analysisFilePath
								+ ". Measure method is canceled.", "Error", AlertType.ERROR);
						finishMeasurement();
					}
				} else { // stop the measurement because there is no write permission for the directory

					showAlert("There is no write permission for this directory " + dataMatrixAutoSaveName
							+ ". Measure method is canceled.", "Error", AlertType.ERROR);
					finishMeasurement();
				}
			}

			private void finishMeasurement()
			{

				// Peak detection runs on the collected data when loading produced data, or when
				// the run ended inside a separation phase with collected points. Every exit path
				// calls this method, including early cancels.
				if ((loadData && hasData) || (separationPhase && peakData.size() > 0)) {
					runPeakDetection(peakData, analysisMatrix);
					analysisMatrix.save(analysisFilePath, true, false, true);
				}

				// Result messages appear only when the run actually started and the start/stop
				// button is still selected. A user stop deselects the button, so it produces no
				// message.
				if (mainWindowController.getStartStopButton().isSelected() && started && hasData) {
					String text = "Measurement completed.";
					String textProgress = "Measurement completed.";
					// A started run with data that the device no longer reports as running is
					// reported as a cancel caused by an opened cover.
					if (!((Mince2018Device) device).isMeasurementDone()) {
						text = "Measurement canceled. Cover was opened.";
						textProgress = "Measurement canceled.";
						showAlert(text, "Error", AlertType.ERROR);
					} else showAlert(text, "Information", AlertType.INFORMATION);
					mainWindowController.setProgressLabel(textProgress);
				} else if (mainWindowController.getStartStopButton().isSelected() && started && !hasData) {
					String text = "Measurement canceled without measured data. Please check the connection to the device.";
					if (appController.debug) text = "Measurement canceled without measured data. Please check the connection to the device and answers of the device.";
					showAlert(text, "Error", AlertType.ERROR);
					mainWindowController.setProgressLabel("Measurement canceled.");
				}
				if (loadData) {
					if (hasData) showAlert("Load last measurement from device is ready.", "Information",
							AlertType.INFORMATION);
					mainWindowController.setProgressLabel("Load data is ready.");
					mainWindowController.setStartStopEnabled(true);
				}

				// Blocks this thread, without sleeping, until at least one streamer slot reports 2
				// or -1. It is only entered when a streamer was created, i.e. in measure mode.
				if (streamer != null) {
					boolean test;
					do {
						int[] status = streamer.getState();
						test = true;
						for (int i = 0; i < status.length; i++) {
							if (status[i] == 2
									|| status[i] == -1) test = false;
						}
					} while (test);
				}
				mainWindowController.setProgress(0);
				mainWindowController.setLoadEnabled(true);

				// Resets the start/stop state only if the button is still selected, so a user stop
				// is not handled twice.
				if (mainWindowController.getStartStopButton().isSelected()) mainWindowController
						.onMeasurementFinished(false);

				if (loadData) mainWindowController.getStartStopButton().setDisable(false);
			}
		}.start();
	}

	/**
	 * Builds the text stored as the comment of the data and analysis matrices. It reads
	 * currentSetup, which must be non-null.
	 */
	private String buildSetupInfoText()
	{

		String text = "Setup name: " + currentSetup.getName2() + "\n";
		text += "Start time: "
				+ new SimpleDateFormat(timestampPattern).format(System.currentTimeMillis()) + "\n\n";
		text += "Setup configuration: \n";
		text += "Anion: " + currentSetup.getAnionType() + "\n";
		text += "Injection voltage: " + currentSetup.getInjectionVoltage() + "\n";
		text += "Injection duration: " + currentSetup.getInjectionDuration() + "\n";
		text += "Separation voltage: " + currentSetup.getSeparationVoltage() + "\n";
		text += "Separation duration: " + currentSetup.getSeparationDuration() + "\n";
		text += "Repeat counter: " + currentSetup.getCounter() + "\n";
		text += "\n";
		text += "Chip comment: " + currentSetup.getChipComment() + "\n";
		text += "Backgroundbuffer comment: " + currentSetup.getBackgroundComment() + "\n";
		text += "\n";
		text += "Peak method: " + currentSetup.getPeakMethod() + "\n";
		text += "Neighborhood size: " + currentSetup.getMeasurementPoints() + "\n";
		text += "Minimum peak distance: " + currentSetup.getMinimalDistance() + "\n";
		text += "Peak sharpness: " + currentSetup.getStandardDeviationMultiplier() + "\n";
		text += "Baseline start point: " + currentSetup.getBaselineStartPoint() + "\n";
		text += "Baseline end point: " + currentSetup.getBaselineEndPoint() + "\n";
		text += "Shown measurement: " + currentSetup.getShownMeasurement() + "\n";
		text += "\n";
		return text;
	}

	/*******************************************************************
	 * Calculates the peaks with the last available setup and its data.
	 * If no setup or data exists the method is aborted and a user
	 * warning is brought to the UI.
	 ******************************************************************/

	public void calculatePeaks()
	{
		// The new calculation takes its peak parameters from the UI. The data comes from the last
		// stored setup, whose timestamp is kept so saves land in the same timestamp folder.
		MeasurementSetup6 setupNew = mainWindowController.getSetup();
		if (setupNew == null) {
			showAlert("Setup could not be created correctly. Peaks could not be calculated.", "Error",
					AlertType.ERROR);
			return;
		}
		if (currentSetup != null) setupNew.setTimestamp(currentSetup.getTimestamp());

		Matrix data = null;
		boolean showInfo = true;
		if (currentSetup != null && currentSetup.getDataSets() != null) {
			for (int i = 0; i < currentSetup.getDataSets().size(); i++) {
				for (int m = 0; m < currentSetup.getDataSet(i).getMatrices().size(); m++) {
					// A matrix whose first header is "Peak" is an analysis result and is skipped.
					// Of the remaining data matrices, the last one across all data sets wins.
					if (currentSetup.getDataSet(i).getMatrices().get(m).getLabels().length > 0
							&& !currentSetup.getDataSet(i).getMatrices().get(m)
									.getLabels()[0].equals("Peak")) {
						if (data != null && showInfo) {
							showAlert(
									"More than one data sets available. Calculation use the data from the last data set.",
									"Information", AlertType.INFORMATION);
							showInfo = false;
						}
						data = currentSetup.getDataSet(i).getMatrices().get(m);
					}
				}
			}
		} else {
			showAlert("No data available for calculation of the peaks.", "Error", AlertType.ERROR);
			return;
		}
		// Ends silently when no data matrix or an empty one is found.
		if (data == null || data.getRowCount() == 0) return;
		setupNew.addDataSet();
		setupNew.getDataSet(0).addMatrix(data);

		// organise the data to be calculated
		ArrayList<double[]> peakfinderData = new ArrayList<double[]>();
		int subMeasurement = setupNew.getShownMeasurement();
		double[] row;
		double oldTimeValue = -Double.MAX_VALUE;
		int runningMeasurementNumber = 1;
		boolean addedData = false;
		for (int j = 0; j < data.getRowCount(); j++) {
			row = data.getRow(j);
			// count measurements
			if (row.length > 0) {
				// Repetitions are counted by the positive-to-negative time jump. Once the selected
				// repetition has been collected, the next jump ends the scan.
				if (oldTimeValue > 0 && row[0] < 0) {
					runningMeasurementNumber++;
					if (addedData) break;
				}
				oldTimeValue = row[0];
			}
			// store the values of the selected measurement
			if (row.length > 1 && row[0] >= 0 && runningMeasurementNumber == subMeasurement) {
				peakfinderData.add(new double[] { row[0], row[1] });
				if (!addedData) addedData = true;
			}
		}
		if (peakfinderData.size() > 0) {
			peakAnalyzer = new PeakAnalyzer(setupNew.getPeakMethod(), setupNew.getMeasurementPoints(),
					setupNew.getMinimalDistance(), setupNew.getStandardDeviationMultiplier(), setupNew
							.getBaselineStartPoint(), setupNew.getBaselineEndPoint());
			Matrix dataAnalysis = new Matrix(0, analysisColumnCount);
			prepareAnalysisMatrix(dataAnalysis);
			runPeakDetection(peakfinderData, dataAnalysis);
			setupNew.getDataSet(0).addMatrix(dataAnalysis);

			// set new values to current setup
			currentSetup = setupNew.copy();
		}
	}

	/***********************************************************************************************
	 * Creates the file and properties for the {@link Matrix}-object to store the analyzed data.
	 * 
	 * @param dataAnalysis
	 *            the {@link Matrix}-object to store the analyzed data.
	 **********************************************************************************************/

	private void prepareAnalysisMatrix(Matrix dataAnalysis)
	{

		String[] headerAnalysis = new String[analysisColumnCount];
		headerAnalysis[0] = "Peak";
		headerAnalysis[1] = "Time [sec]";
		headerAnalysis[2] = "Electropherogram [mV]";
		headerAnalysis[3] = "Peak Height [mV]";
		headerAnalysis[4] = "Area [mV*sec]";

		dataAnalysis.setName("AnalysedData");
		dataAnalysis.setCapacity(1000);
		dataAnalysis.setLabels(headerAnalysis);
		dataAnalysis.setComment(buildSetupInfoText());
	}

	/***********************************************************************************************
	 * fills the previously prepared {@link Matrix}-object for the analyzed data with the peak data
	 * and areas under a peak.
	 * 
	 * @param dataAnalysis
	 *            the {@link Matrix}-object to store the analyzed data.
	 **********************************************************************************************/

	private void fillAnalysisMatrix(Matrix dataAnalysis)
	{

		ArrayList<double[]> peaklist = peakAnalyzer.getPeaks();
		ArrayList<Double> areas = peakAnalyzer.getPeakFunctionValues();

		// Peaks and areas must pair by index. On a length mismatch, the matrix keeps its previous
		// rows.
		if (areas.size() != peaklist.size()) {
			printTimestamped("update analyzedDataMatrix - peaks and areas have not the same length");
			return;
		}

		// The matrix is rebuilt from scratch on every call, so it always reflects the analyzer's
		// full current peak list.
		dataAnalysis.clear();
		int peakCounter = 1;
		double[] values;
		for (int i = 0; i < peaklist.size(); i++) {
			if (peaklist.get(i).length > 1) {
				values = new double[dataAnalysis.columnCount()];
				// Peak numbers are 1-based and count only the entries that were written. Entries
				// with fewer than two values are skipped without using a number.
				values[0] = peakCounter++;
				values[1] = peaklist.get(i)[0];
				values[2] = peaklist.get(i)[1];
				// The peak height is taken from index 3 of the peak entry; index 2 is not used.
				values[3] = peaklist.get(i)[3];
				values[4] = (double) areas.get(i); // area
				dataAnalysis.setRow(dataAnalysis.getRowCount(), values);
			} else {
				printTimestamped("not enough data for analyze chart");
			}
		}
		FxGui.runLater(new PeakAnalysisViewUpdater(mainWindowController, dataAnalysis));
	}

	/*******************************************************************
	 * Starts the detection of peaks in a (new) dataset.
	 * 
	 * @param peakfinderData
	 * @param dataAnalysis
	 ******************************************************************/

	private void runPeakDetection(ArrayList<double[]> peakfinderData, Matrix dataAnalysis)
	{
		int test = 100;
		// Without an analyzer (no measurement started and no calculation done yet) nothing is
		// detected.
		if (peakAnalyzer == null) return;
		// Waits up to 100 × 100 ms = 10 s while the analyzer still reports finished from a
		// previous run.
		while (peakAnalyzer.isFinished() && test-- > 0) {
			sleepMillis(100);
		}
		if (test == 0) {
			printTimestamped("Time problem with calculation peaks!");
			return;
		}

		if (peakAnalyzer.addValues(peakfinderData)) {
			// The caller's list is emptied once the analyzer has accepted it, so the same points
			// are not added twice.
			peakfinderData.clear();

			if (peakAnalyzer.hasEnoughData()) {
				test = 100;
				// The matrix is filled only after the analyzer reports that it is calculating,
				// with a wait of up to 10 s.
				while (!peakAnalyzer.isCalculating() && test-- > 0) {
					sleepMillis(100);
				}
				if (test == 0) {
					printTimestamped("Time problem with calculation peaks - not ready for show data!");
					return;
				}
				fillAnalysisMatrix(dataAnalysis);
			}
		}
	}

	/*******************************************************************
	 * Exports the data to an new file. Used format is Excel. The
	 * method waits for the user input of the file name.
	 * 
	 * @return false if the export was canceled
	 ******************************************************************/
	public boolean exportData()
	{

		MeasurementSetup6 setup = currentSetup;
		if (setup == null) {
			showAlert("Export data canceled. Setup is null.", "Error", AlertType.ERROR);
			return false;
		}

		String fileName = "";

		if (setup != null) fileName = setup.getName2();
		File directory = new File(getSaveDirectory());
		if (!directory.exists()) {
			// Falls back to the file system root when the last save directory no longer exists.
			directory = new File("\\");
		}
		final String defautPath = directory + "\\" + fileName + ".xls";

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export data");
		fileChooser.setInitialDirectory(directory);

		ExtensionFilter setupExtensionFilter = new FileChooser.ExtensionFilter("Excel file (.xls)",
				"*.xls");
		fileChooser.getExtensionFilters().add(setupExtensionFilter);
		fileChooser.setSelectedExtensionFilter(setupExtensionFilter);
		fileChooser.setInitialFileName(fileName);
		// Requires the main scene to be set, i.e. initMainWindow must have run.
		File file = fileChooser.showSaveDialog(fxPanel.getScene().getWindow());
		if (file == null) return false;
		final String path = file.getAbsolutePath();

		Task<?> worker = new MinceExcelExportTask(this, path, setup);

		// The progress bar is bound to the export task and stays bound after the task ends.
		mainWindowController.getProgressBar().progressProperty().bind(worker.progressProperty());
		mainWindowController.getProgressLabel().setText("Exporting data");
		new Thread(worker).start();

		return true;
	}

	/*******************************************************************
	 * Open a directory chooser dialog to store a new setup file to the
	 * directory.
	 * 
	 * @param useSavedSetup
	 *            use the existing setup for a save ...
	 * @return the success of the setup saving.
	 ******************************************************************/
	public boolean saveSetupTo(boolean useSavedSetup)
	{
		MeasurementSetup6 setup = currentSetup;

		// The UI setup is used when no saved setup is wanted or none exists yet.
		if (!useSavedSetup || setup == null) {
			// Use setup from UI for save process.
			setup = mainWindowController.getSetup();
			if (setup == null) {
				showAlert("Setup could not be created correctly. Setup is not saved.", "Error",
						AlertType.ERROR);
				return false;
			}
		}
		// Let user select path
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose the save location");
		File directory = new File(this.getSaveDirectory());
		if (!directory.exists()) { // in case there is no previous known directory
			directory = new File("\\");
		}
		directoryChooser.setInitialDirectory(directory);

		File selectedDirectory = directoryChooser.showDialog(this.fxPanel.getScene()
				.getWindow());

		if (selectedDirectory == null) {
			// No Directory selected
			return false;
		}
		String setupDir = selectedDirectory.toString();

		if (!useSavedSetup) {
			this.appController.saveSetup(new File(setupDir, setup.getName2()).toString(), setup);
			setupDir = setupDir + File.separator;
		} else {
			// create directory with setupname
			setupDir = setupDir + File.separator + setup.getName2() + File.separator;
			String timestamp = MathDspUtils.formatFileTimestamp(setup.getTimestamp());
			int counter = 1;
			String testPath = setupDir + timestamp + File.separator;
			while (new File(testPath).exists()) {
				testPath = setupDir + timestamp + "_" + counter++ + File.separator;
			}
			setupDir = testPath;
			final String pathname = testPath + setup.getName2() + ".setup";
			new File(setupDir).mkdirs();
			setup.saveToFile(new File(pathname));
		}
		// Every matrix of every data set is exported into the Data subfolder next to the setup.
		if (setup != null && setup.getDataSets() != null && setup.getDataSets().size() > 0) {
			new File(setupDir + "Data" + File.separator).mkdirs();
			for (int i = 0; i < setup.getDataSets().size(); i++) {
				Vector<Matrix> matrices = setup.getDataSets().get(i).getMatrices();
				for (int j = 0; j  < matrices.size(); j++) {
					matrices.get(j).save(setupDir + "Data" + File.separator + matrices.get(j).getName() + ".mat", true, false, true);
				}
			}
		}
		return true;
	}

	/*******************************************************************
	 * Reads the setup values from {@link Mince2018Device}. If at least
	 * one value could be read, the read setup becomes the current
	 * setup.
	 ******************************************************************/
	private void readSetupFromDevice()
	{

		MeasurementSetup6 setup = new MeasurementSetup6(device);
		boolean getValues = false;
		((Mince2018Device) device).resetSetup();
		// Options are requested in the order 1, 3, 2, 4. Each step waits up to 50 × 10 ms = 500 ms
		// for its own field: setup type, injection duration, injection voltage, setup option.
		for (int i = 0; i < 4; i++) {
			int timeOut = 50;
			boolean valueIsNAN = true;
			if (i == 0) {
				appController.getCommLink().sendCommand(Mince2018Device.getSetupSettingsCmd(1));
			} else if (i == 1) {
				appController.getCommLink().sendCommand(Mince2018Device.getSetupSettingsCmd(3));
			} else if (i == 2) {
				appController.getCommLink().sendCommand(Mince2018Device.getSetupSettingsCmd(2));
			} else if (i == 3) {
				appController.getCommLink().sendCommand(Mince2018Device.getSetupSettingsCmd(4));
			}

			while (valueIsNAN && timeOut-- > 0) {
				if (i == 0) {
					// A setup type (and a setup option) of 0 means no answer yet, in the same way
					// that NaN does for the other fields.
					valueIsNAN = ((Mince2018Device) device).getSetupType() != 0 ? false : true;
				} else if (i == 1) {
					valueIsNAN = Double.isNaN(((Mince2018Device) device).getSetupInjectionDuration());
				} else if (i == 2) {
					valueIsNAN = Double.isNaN(((Mince2018Device) device).getSetupInjectionVoltage());
				} else if (i == 3) {
					valueIsNAN = ((Mince2018Device) device).getSetupOption() == 0;
				}
				if (!valueIsNAN) break;
				sleepMillis(10);
			}
			if (!valueIsNAN && !getValues) getValues = true;
			if (!valueIsNAN) {
				if (i == 0) {
					setup.setAnionType(((Mince2018Device) device).getSetupType() == 2 ? true : false);
				} else if (i == 1) {
					setup.setSeparationDuration(((Mince2018Device) device).getSetupInjectionDuration());
					setup.setSeparationVoltage(((Mince2018Device) device).getSetupSeparationDuration());
				} else if (i == 2) {
					setup.setInjectionDuration(((Mince2018Device) device).getSetupInjectionVoltage());
					setup.setInjectionVoltage(((Mince2018Device) device).getSetupSeparationVoltage());
				} else if (i == 3) {
					setup.setCounter(((Mince2018Device) device).getSetupOption());
				}
			}
		}
		// A partly read setup is still adopted if at least one field answered; the fields that did
		// not answer keep the defaults of the new setup.
		if (getValues) currentSetup = setup;
	}

	/*******************************************************************
	 * Tells whether a data matrix of the current setup changed since it
	 * was last written.
	 * 
	 * @return true if the project holds unsaved data
	 ******************************************************************/
	public boolean isSaveRequired()
	{
		if (currentSetup == null) return false;
		for (DataBundle dataSet : currentSetup.getDataSets()) {
			for (Matrix matrix : dataSet.getMatrices()) {
				if (matrix.getChangeCount() > 0) return true;
			}
		}
		return false;
	}

	/*******************************************************************
	 * Writes the current setup with the matrices of its data sets into
	 * its timestamp folder of the save directory, the folder that the
	 * measurement writes.
	 ******************************************************************/
	public void saveAll()
	{
		if (currentSetup == null) return;
		final String setupDir = getSaveDirectory() + File.separator + currentSetup.getName2() + File.separator
				+ formatFileTimestamp(currentSetup.getTimestamp()) + File.separator;
		new File(setupDir + "Data" + File.separator).mkdirs();
		currentSetup.saveToFile(new File(setupDir + currentSetup.getName2() + ".setup"));
		for (DataBundle dataSet : currentSetup.getDataSets()) {
			for (Matrix matrix : dataSet.getMatrices()) {
				matrix.save(setupDir + "Data" + File.separator + matrix.getName() + ".mat", true, false, true);
			}
		}
	}

	/*******************************************************************
	 * Lets the user choose the timestamp folder of a project and loads
	 * its setup file with the matrices of its Data folder as one data
	 * set.
	 * 
	 * @param panel
	 *            the panel whose window owns the chooser
	 * @return the setup and the load result: 1 loaded, 0 no readable
	 *         setup in the folder, -1 no folder chosen, -2 more than one
	 *         setup in the folder; null if the folder can't be read
	 ******************************************************************/
	public Object[] openProject(JFXPanel panel)
	{
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose the project folder");
		File directory = new File(getSaveDirectory());
		if (directory.isDirectory()) directoryChooser.setInitialDirectory(directory);
		File folder = directoryChooser.showDialog(panel.getScene().getWindow());
		if (folder == null) return new Object[] { null, -1 };

		File[] setupFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".setup"));
		if (setupFiles == null) return null;
		if (setupFiles.length == 0) return new Object[] { null, 0 };
		if (setupFiles.length > 1) return new Object[] { null, -2 };
		MeasurementSetup6 setup;
		try (BufferedReader reader = new BufferedReader(new FileReader(setupFiles[0]))) {
			setup = MeasurementSetup6.load(reader);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			setup = null;
		}
		if (setup == null) return new Object[] { null, 0 };

		File[] matrixFiles = new File(folder, "Data").listFiles((dir, name) -> name.toLowerCase().endsWith(".mat"));
		if (matrixFiles != null && matrixFiles.length > 0) {
			Arrays.sort(matrixFiles);
			setup.addDataSet();
			for (File file : matrixFiles) {
				Matrix matrix = Matrix.load(file.toString());
				if (matrix != null) setup.getDataSet(0).addMatrix(matrix);
			}
		}
		return new Object[] { setup, 1 };
	}

	/*******************************************************************
	 * Load a project with its setup, see {@link #openProject(JFXPanel)}.
	 ******************************************************************/
	public void loadProject()
	{

		Object[] objs = openProject(fxPanel);
		if (objs == null) {
			showAlert("Project Load Fail", "Error", AlertType.ERROR);
			// Error loading the project folder
			return;
		}
		
		MeasurementSetup6 setupMince = null;
		if (objs[0] instanceof MeasurementSetup6)
			setupMince = (MeasurementSetup6) objs[0];
		// objs[1] is the load result flag. A value above 0 with a setup means success. 0 and -2
		// show an error, and any other value is ignored silently.
		int flag = (int) objs[1];
		String contentText = "";
		if (setupMince != null && flag > 0) {
			if (setupMince != null) {
				currentSetup = setupMince.copy();
				mainWindowController.clearCharts();
				mainWindowController.setSetup(setupMince);
			}
		} else {
			switch (flag) {
			case 0:
				contentText = "Load setup failed. Please select the timestamp folder with the setup.";
				showAlert(contentText, "Error", AlertType.ERROR);
				break;
			case -2:
				contentText = "There are more than two distinct setups";
				showAlert(contentText, "Error", AlertType.ERROR);
				break;
			default:
				break;
			}
		}
	}

	/*******************************************************************
	 * Set the save directory to the default directory.
	 ******************************************************************/
	public void resetSaveDirectory()
	{
		appController.chooseDirectory(0);
		mainWindowController.setDirectoryLabel(appController.getSaveDirectories()[0]);
	}

	/*******************************************************************
	 * Shows a javafx dialog with the given text.
	 * 
	 * @param content
	 *            text to show in the dialog.
	 * @param title
	 *            the title text.
	 * @param type
	 *            alert type.
	 ******************************************************************/
	public void showAlert(final String content, final String title, final AlertType type)
	{

		FxGui.runLater(new Runnable()
		{

			public void run()
			{

				// The content is used as plain text, so a literal '%' in it is shown as is.
				String contentText = content;

				Alert alert = new Alert(type);
				alert.initModality(Modality.APPLICATION_MODAL);
				alert.setTitle(title);
				alert.setHeaderText(null);
				alert.setContentText(contentText);
				// The owner is the main window's scene, so alerts need initMainWindow to have set
				// it.
				alert.initOwner(fxPanel.getScene().getWindow());
				alert.getDialogPane().getStylesheets().add(
						MainClass.class.getResource(styleSheetPath).toExternalForm());
				alert.getDialogPane().getStyleClass().add("alert");
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(fxWindowIcon);
				alert.showAndWait();
			}
		});
	}

	/*******************************************************************
	 * Show the version information of ChipGenie
	 ******************************************************************/
	public void showDeviceInfo()
	{
		String[] labels = new String[4];
		labels[0] = MainController.getVersion();
		String[] serialString = appController.getSerialStrings();
		labels[1] = serialString[0];
		labels[2] = serialString[2];
		mainWindowController.setVersionLabels(labels);
	}

	/*******************************************************************
	 * Delivers the current setup used ...
	 * 
	 * @return setup
	 ******************************************************************/
	public MeasurementSetup6 getSetup()
	{
		return currentSetup;
	}

	/*******************************************************************
	 * Opens the test windows of the device (DAC, log LUT, DDS, HV) on
	 * the connection of the port.
	 ******************************************************************/
	public void bindChannelA()
	{

		((Mince2018Device) device).getDacControl().show(appController.getCommLink().getTransceiver());

	}

	public void bindChannelB()
	{

		((Mince2018Device) device).getMeasurementDataHolder().show(appController.getCommLink().getTransceiver());

	}

	public void bindChannelC()
	{

		((Mince2018Device) device).getDdsControl().show(appController.getCommLink().getTransceiver());

	}

	public void bindChannelD()
	{

		((Mince2018Device) device).getHvTesterPanel().show(appController.getCommLink().getTransceiver());

	}

	/*******************************************************************
	 * Opens the javafx window with the {@link MinceMeasurementSettingsController}
	 * to adjust the settings of the devices chanels.
	 ******************************************************************/
	public void openMeasurementSettingsWindow()
	{
		final JFrame frame = new JFrame();
		frame.setTitle("Measurement Settings");

		secondaryFxPanel = new JFXPanel();
		FxGui.attachEmbed(secondaryFxPanel);
		frame.setResizable(true);
		final Dimension fxDimension = new Dimension(350, 200);
		frame.setMinimumSize(fxDimension);
		secondaryFxPanel.setMinimumSize(fxDimension);
		frame.getContentPane().add(secondaryFxPanel, BorderLayout.CENTER);
		frame.setSize(350, 200);

		// Same as in the constructor: the FX runtime must outlive this secondary window.
		Platform.setImplicitExit(false);
		SwingUtilities.invokeLater(new MeasurementSettingsSceneScheduler(this));

		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new MeasurementSettingsCloseListener(this, frame));

		frame.setVisible(true);
	}

	/*******************************************************************
	 * Opens the main frame to test the communication and functionality
	 * of the relays for the all four possible electrodes-connection.
	 ******************************************************************/
	public void openRelaySettingsWindow()
	{

		final JFrame frame = new JFrame();
		frame.setTitle("Relay settings test");

		secondaryFxPanel = new JFXPanel();
		FxGui.attachEmbed(secondaryFxPanel);
		frame.setResizable(true);
		final Dimension fxDimension = new Dimension(256, 200);
		frame.setMinimumSize(fxDimension);
		secondaryFxPanel.setMinimumSize(fxDimension);
		frame.getContentPane().add(secondaryFxPanel, BorderLayout.CENTER);
		frame.setSize(256, 200);

		Platform.setImplicitExit(false);
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{

				FxGui.runLater(new RelaySettingsSceneLoader(MinceMeasurementFrame.this));

			}
		});

		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{

			public void windowClosed(WindowEvent e)
			{

			}

			public void windowClosing(WindowEvent e)
			{
				frame.dispose();
			}
		});
		frame.setVisible(true);
	}

	/*******************************************************************
	 * Asks and displays the ID of the connected device with the help of
	 * {@link MainController#getDeviceManager()}.
	 * 
	 ******************************************************************/

	public void showDeviceId()
	{
		try {
			String id = appController.getConnection().getHandler().getFirmwareInfo().toString();
			showAlert("Device ID: " + id, "Device ID ", AlertType.CONFIRMATION);
		} catch (Exception e) {
			e.printStackTrace();
			showAlert("Failed to get Device ID: " + e.getMessage(), "Error", AlertType.ERROR);
		}
	}

	/*******************************************************************
	 * Read the selected adc value of the mince controller. The adc is
	 * selected via parameter ch of this method.
	 * 
	 * @param ch
	 *            channel number
	 ******************************************************************/
	public void readInternalAdc(int ch)
	{
		((Mince2018Device) device).resetDebug();

		int[] cmd = MathDspUtils.newFrame(223, 2);
		cmd[2] = 3;
		cmd[3] = ch;

		appController.getCommLink().getTransceiver().write2(cmd);
		int test = 100;
		// Waits up to 100 × 100 ms = 10 s for the debug answer. The reset before sending clears
		// the previous value, so only a fresh reply is shown.
		while (((Mince2018Device) device).getDebugValue() == null && test-- > 0) {
			sleepMillis(100);
		}
		if (test == 0) {
			printTimestamped("Time problem no info for internal adc!");
			return;
		}

		FxGui.runLater(new InternalAdcAnswerUpdater(mainWindowController,
				((Mince2018Device) device).getDebugValue()));
	}

	/*******************************************************************
	 * Gets the debug flag of the controller.
	 * 
	 * @return the debug settings state as boolean.
	 ******************************************************************/

	public boolean isDeviceDebugMode()
	{
		return appController.debug;
	}

	/*******************************************************************
	 * Gets the {@link Connection}-object of the connected device.
	 * 
	 * @return the connection.
	 ******************************************************************/

	public Connection getAnalysisSource()
	{
		return appController.getCommLink().getTransceiver();
	}

	/*******************************************************************
	 * Gets the {@link PeakAnalyzer}-object.
	 * 
	 * @return the peak analyzer.
	 ******************************************************************/

	public PeakAnalyzer getPeakAnalyzer()
	{
		return peakAnalyzer;
	}

	/*******************************************************************
	 * Gets the {@link MainController}-object.
	 * 
	 * @return MainController.
	 ******************************************************************/

	public MainController getAppController()
	{
		return appController;
	}

	/*******************************************************************
	 * Opens the sensor and actuator test windows of the device on the
	 * connection of the port.
	 ******************************************************************/
	public void bindChannelE()
	{
		((Mince2018Device) device).getLowSideSwitchPanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelF()
	{
		((Mince2018Device) device).getPressureWindow().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelG()
	{
		((Mince2018Device) device).getForcePanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelH()
	{
		((Mince2018Device) device).getLevelPanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelI()
	{
		((Mince2018Device) device).getFlowSensorPanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelJ()
	{
		((Mince2018Device) device).getFanPanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelK()
	{
		((Mince2018Device) device).getNtcMonitor().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelL()
	{
		((Mince2018Device) device).getEptFlowPanel().show(appController.getCommLink().getTransceiver());
	}

	public void bindChannelM()
	{
		((Mince2018Device) device).getSensorTypeHolder().show(appController.getCommLink().getTransceiver());
	}

}
