/*
 * Builds and runs the main window of a plate measurement application on JavaFX. The constructor
 * wires key handlers, creates the setup folders, trims and opens a session log, and records the
 * connected device and contact board; when it receives a setup collection or experiment it loads
 * the measurement window at once. loadMeasurementWindow loads the FXML view, hands the setup to
 * its controller, swaps the scene root and starts a connection check thread. startMeasurement,
 * runCalibration and initDataAnalyzer then start work on background threads that share
 * experimentSetup, setupCollection, dataAnalyzer and precheck with the FX thread. Every alert
 * helper funnels into one callable run on the FX thread. Power commands are retried with
 * acknowledgement polling, and confirmClose writes the shutdown marker that the log trimmer
 * searches for.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.MimetasRuntimeBoardChanger;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.tester.firmware.FirmwareUpdater;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;

/**
 * Main window of the plate measurement application.
 */
public final class MimetasMainWindow {
	
	/**
	 * Application icon image.
	 */
	Image icon;

	/**
	 * Swing version of the application icon.
	 */
	private ImageIcon swingIcon;

	/**
	 * Replaced as a whole by setPrecheckResults; getPrecheckResults returns this same map object,
	 * so every caller reads and can change one shared instance.
	 */
	private Map<Integer, Boolean> precheckResults = new HashMap<Integer, Boolean>();

	/**
	 * The experiment setup.
	 */
	MeasurementSetupExperiment experimentSetup = null;

	/**
	 * MeasSetupCollection as generated when loading a collection into the window.
	 */
	MeasurementSetupCollection setupCollection = null;

	/**
	 * Reference to Measurement window Controller.
	 */
	MeasurementWindowMimetasController measurementWindowController = null;

	/**
	 * The Hardware.
	 */
	Device hardware;
	
	/**
	 * The Main controller.
	 */
	MainController mainController;

	/**
	 * experimentIndex and plateIndex start at 1, but initDataAnalyzer sets both to 0 before it
	 * uses them. setupCollectionIndex changes only through setSetupCollectionIndex and selects
	 * which setup of the plate sizes the analyzer labels.
	 */
	private int experimentIndex = 1;
	private int setupCollectionIndex = 1;
	private int plateIndex = 1;

	/**
	 * The Analyzer.
	 */
	Analyzer dataAnalyzer = null;

	/** Pause of the connection check thread (ConnectionCheckThread) between two passes, in ms. */
	static final int sleepIntervalMs = 500;
	/** Period of the device power check of that thread, in ms. */
	static final int maxWaitMs = 5000;
	/** Wait of that thread when no serial port is present, in ms. */
	static final int pollIntervalMs = 2000;

	/**
	 * Stays null unless the setup folder step in the constructor finishes without an exception.
	 * The import dialog lists the files here that end in "setup", together with those in
	 * lastMeasuredSetupDir.
	 */
	private String defaultSetupDir = null;
	/**
	 * Measurement setups from previous measurements.
	 */
	String lastMeasuredSetupDir = null;

	/**
	 * Each showImportSetupDialog call creates a new label. Its text is the selection prefix
	 * followed by a file name, and after Import the prefix is cut off again to recover that name.
	 */
	private Label selectedSetupLabel = null;

	/**
	 * Set only through setSetupSelectedLabel's file argument. When it is non-null it wins over
	 * both list selections on Import; picking a list entry resets it to null, because the list
	 * listener passes no file.
	 */
	private File pendingSetupFile = null;

	/**
	 * PrintSteam for logs.
	 */
	private PrintStream logStream;
	/**
	 * log is enabled when it is true.
	 */
	private boolean logEnabled = true;

	/**
	 * timeFormat prints HH:mm:ss for the stop and finish log lines. finishMeasurement subtracts
	 * measurementStartTime from System.currentTimeMillis, so it must hold an epoch millisecond
	 * value; this class never assigns it.
	 */
	SimpleDateFormat timeFormat;
	long measurementStartTime;
	/**
	 * Counted up by finishMeasurement and written to the log by confirmClose. startupTime is the
	 * base for the run time printed at shutdown.
	 */
	private int measurementCount;
	private Date startupTime;

	/**
	 * Instantiates a new mimetas main window.
	 */
	private MimetasMainWindow(Scene scene, Stage stage, MainController mainController, MeasurementSetupCollection setupColl, MeasurementSetupExperiment experimentSetup) {
		// scene and stage are stored first because the key handlers, the log alert and every
		// dialog below use them, for example scene.getWindow() as the dialog owner.
		this.scene = scene;
		this.stage = stage;
		this.mainController = mainController;
		
		// Keys are tracked by the name of their key code, so auto-repeated KEY_PRESSED events for
		// a key that is held down are ignored. Any single release clears anyKeyPressed, even when
		// other keys are still held.
		scene.setOnKeyPressed(e -> {
			anyKeyPressed = true;
			String code = e.getCode().toString();
			if(pressedKeys.containsKey(code)) return;
			pressedKeys.put(code, true);
		});
		scene.setOnKeyReleased(e -> {
			anyKeyPressed = false;
			pressedKeys.remove(e.getCode().toString());
		});

		// An event filter on the scene sees Escape before the focused control's handlers do.
		// Escape is forwarded only after an Analyzer exists, so before initDataAnalyzer has run it
		// has no effect here.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					if (dataAnalyzer != null) {
						dataAnalyzer.handleEscape();
					}
				}
			}
		});

		// A second KEY_PRESSED filter on the same scene; both filters receive every key press.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new AnalyzerQuitKeyHandler(this));


		getSetupPath();
		// Backslash separators are joined directly onto the data directory, so these paths are
		// built in Windows style.
		String setupDir = MathDspUtils.mimetasDataDir + "\\MimetasSetups";

		File defaultDirectory = null;
		boolean setupDirCreated = true;
		// mkdirs reports failure through its return value, which is ignored here. setupDirCreated
		// therefore turns false only when an exception, such as a SecurityException, is thrown.
		try {
			defaultDirectory = new File(setupDir);
			defaultDirectory.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(setupDir + " could not be created");
			setupDirCreated = false;
		}

		if (setupDirCreated) {
			// Both subfolders are created under the setup folder; the import dialog reads its two
			// lists from them.
			defaultSetupDir = setupDir + "\\DefaultSetups";
			lastMeasuredSetupDir = setupDir + "\\LastMeasuredSetups";

			System.err.println("setups will be saved under " + setupDir);
			defaultDirectory = new File(defaultSetupDir);
			defaultDirectory.mkdirs();
			defaultDirectory = new File(lastMeasuredSetupDir);
			defaultDirectory.mkdirs();
		}


		// Registers this window with the device view when that view is a MeasurementPanel6.
		// checkFirmwareVersion later asks that same panel for its measurement window.
		if(mainController.getMainWindow().getDeviceView() instanceof MeasurementPanel6) {
			MeasurementPanel6 measpane6 = ((MeasurementPanel6) mainController.getMainWindow().getDeviceView());
			measpane6.setMeasurementWindow(this);
		}

		// There are three cases. With no setup, the device comes from the live connection. With an
		// experiment, its device is used and the collection becomes the first setup of its first
		// plate. Otherwise the given collection and its device are used.
		if (setupColl == null && experimentSetup == null) {
			hardware = mainController.getConnection().getHandler();
		}else {
			if(experimentSetup != null) {
				 this.experimentSetup = experimentSetup;
				 hardware = experimentSetup.getDevice();
				 this.setupCollection = experimentSetup.getFirstPlate().getFirstSetup();
			}else {
				this.setupCollection = setupColl;
				hardware = setupColl.getDevice();
			}

			// Apply the first channel settings to all channels.
			MeasurementSetupCollection.applyFirstChannelSettings(this.setupCollection);
		}

		// The same resource is loaded twice, once as a JavaFX Image for stages and dialogs and
		// once as a Swing ImageIcon for getSwingIcon.
		icon = new Image(MainClass.class.getResource(OrganoPlateDevice.mimetasLogoIcon).toExternalForm());
		swingIcon = new ImageIcon(MainClass.class.getResource(OrganoPlateDevice.mimetasLogoIcon));

		timeFormat = new SimpleDateFormat("HH:mm:ss");

		String outputFile = "logfile_Mimetas.log";
		logStream = null;

		if(logEnabled == true) {
			outputFile = MathDspUtils.mimetasDataDir + outputFile;
			File logfile = new File(outputFile);
			// 40960 KB is 40 MiB. A 51200 KB log enters the loop, and each pass removes the block
			// that starts at the startup marker findSessionLines finds before the first shutdown
			// marker, then measures again. A missing file has length 0 and is never trimmed.
			long maxFileSize = 40960; // KB
			long logfileSizeInKb = logfile.length() / 1024;

			if(logfileSizeInKb > maxFileSize) {
				int blockLines[];
				while(logfileSizeInKb > maxFileSize) {
					long lengthBefore = logfile.length();
					blockLines = findSessionLines(logfile);
					deleteLogLines(logfile, blockLines[0], blockLines[1]);
					// Trimming stops when no complete session could be removed.
					if(logfile.length() >= lengthBefore) {
						break;
					}
					logfileSizeInKb = logfile.length() / 1024;
				}
			}

			try {
				// Opens in append mode with autoflush on, so each println reaches the file without
				// an explicit flush. Any failure becomes a RuntimeException, which aborts
				// construction of the window.
				logStream = new PrintStream(new FileOutputStream(outputFile, true), true);
			}catch (Throwable e) {
				throw new RuntimeException("Could not open output file " + outputFile + " " + e.getMessage());
			}
			// This existence check runs only after the stream has opened without throwing.
			if(new File(outputFile).exists() == false) {
				showAlert("Could not create the file " + outputFile, "Error");	
			}
		}
		startupTime = GregorianCalendar.getInstance().getTime();
		// The dash run and, in confirmClose, the equals run contain "-----Startup" and
		// "======ShutDown", the markers findSessionLines searches for. Changing either text
		// changes which sessions log trimming can find.
		log("\n--------------------Startup " + startupTime + "\n--------------------");

		// Device and firmware details are logged only when a connection object exists.
		if (mainController.getConnection() != null) {
			log("Connected Device:\t" + mainController.getConnection().getDeviceId());
			log("Firmware:\t\t" + mainController.getConnection().getDeviceId().getArmFirmware());
			log("\t\t\t" + mainController.getConnection().getDeviceId().getArmBuild());
		} else {
			log("Connected Device:\tNot Connected");
		}

		// The casts require hardware to be an OrganoPlateDevice. The board name is read only when
		// the device reports needsInit, and the placeholder text covers both the skipped read and
		// a null name.
		contactBoardName = null;
		if(((OrganoPlateDevice) hardware).needsInit() == true) {
			contactBoardName = ((OrganoPlateDevice) hardware).getBoardName();
		}

		if(contactBoardName == null) {
			contactBoardName = "No Contact Board";
		}
		log("Contact Board: " + contactBoardName);
		
		if(((OrganoPlateDevice) hardware).getDeviceIdentity() != null) {
			log("Contact Board deviceID: " + ((OrganoPlateDevice) hardware).getDeviceIdentity());
		}
		
		// Reset here so the shutdown count covers only this window's session.
		measurementCount = 0;

		stage.getIcons().add(icon);
		stage.setTitle("Example Plate Reader");
		stage.setResizable(true);
		// Consuming the close event keeps the window open when the user does not confirm. On Yes,
		// confirmClose has already disconnected, written the log and shut down before the stage
		// closes.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				boolean isConfirmed = confirmClose();
				if(isConfirmed == false) {
					event.consume();
				}
			}
		});

		// Font.loadFont registers each font family with JavaFX so stylesheets can use it by name.
		// The size argument only affects the returned Font, which is discarded here.
		Font.loadFont(MainClass.class
				.getResource("fxml/mimetas/Digital_Sans_EF_Medium.ttf").toExternalForm(),
				24);
		Font.loadFont(MainClass.class.getResource(
				"fxml/mimetas/Eurostile.ttf").toExternalForm(),
				10);
		Font.loadFont(MainClass.class.getResource(
				"fxml/mimetas/fonts/OpenSans.ttf").toExternalForm(),
				10);
		Font.loadFont(MainClass.class.getResource(
				"fxml/mimetas/fonts/OpenSans-Bold.ttf").toExternalForm(),
				10);
		Font.loadFont(MainClass.class.getResource(
				"fxml/mimetas/fonts/OpenSans-LightItalic.ttf").toExternalForm(),
				10);
		Font.loadFont(MainClass.class.getResource(
				"fxml/mimetas/fonts/Quicksand-Regular.ttf").toExternalForm(),
				10);

		// With an experiment, setupColl is null, so loadMeasurementWindow clears setupCollection
		// and calls startSetupTask on the stored experiment. With only a collection,
		// experimentSetup is null and the collection goes to startMeasurementTask.
		if ((experimentSetup != null) || (setupColl != null)) {
			loadMeasurementWindow(setupColl, null, -1);
		}
	}

	/**
	 * Find the lines of one measurement session.
	 *
	 * @param file the file
	 * @return the int[]
	 */
	private static int[] findSessionLines(File file) {

		// Both entries default to 0 and are returned unchanged when the file cannot be opened.
		// Line numbers count from 1.
		int[] resultLinesArray = new int[2];

		try {
			Scanner sc = new Scanner(file);
			int totalLines = 0;
			int startupLine = 0;
			int shutdownLine = 0;
			String line = "";

			while(sc.hasNextLine() == true) {
				line = sc.nextLine();
				totalLines++;
				if(line.contains("-----Startup") == true) {
					startupLine = totalLines;
				}
				
				if(line.contains("======ShutDown") == true) {
					shutdownLine = totalLines;
					break;
				}

			}
			resultLinesArray[0] = startupLine;
			resultLinesArray[1] = shutdownLine; 
			return resultLinesArray;
		} catch (FileNotFoundException e) {
			System.out.println("Something went wrong in Searching process of logfile: " + e.getMessage());
		}
		return resultLinesArray;
	}

	/**
	 * deletes lines from file, starting with a certain line-number.
	 *
	 * @param file the file
	 * @param startl the startl
	 * @param numberOfLinewToBeDeleted the number of linew to be deleted
	 */
	private static void deleteLogLines(File file, int startl, int numberOfLinewToBeDeleted) {
		try {

			BufferedReader br = new BufferedReader( new FileReader(file));
			String line;
			StringBuffer sb = new StringBuffer("");
			int linenumber = 1;
			while ((line = br.readLine()) != null) {
				if (linenumber < startl || linenumber >= startl + numberOfLinewToBeDeleted) {
					// readLine strips the original line terminators, so the rewritten file ends
					// every line with a single \n.
					sb.append(line + "\n");
				}
				linenumber++;
			}
			if (startl + numberOfLinewToBeDeleted > linenumber) {
				System.out.println("End of file reached.");
			}
			br.close();

			// FileWriter truncates the file and writes the kept text back from memory in one pass.
			FileWriter fw = new FileWriter(file);
			fw.write(sb.toString());
			fw.close();


		}	catch (Exception e) {
			System.out.println("Something went wrong in Deletion process of logfile: " + e.getMessage());
		}

	}

	/**
	 * Instantiates a new mimetas main window.
	 */
	public MimetasMainWindow(Scene scene, Stage stage, MainController mainController) {
		// Opens with no setup. Hardware comes from the live connection, and no measurement window
		// is loaded until one is requested.
		this(scene, stage, mainController, null, null);		
	}

	/**
	 * Instantiates a new mimetas main window.
	 */
	public MimetasMainWindow(Scene scene, Stage stage, MainController mainController, MeasurementSetupCollection setupColl) {
		// Opens with a ready setup collection, whose device becomes the hardware. The measurement
		// window is loaded during construction.
		this(scene, stage, mainController, setupColl, null);
	}

	public MimetasMainWindow(Scene scene, Stage stage, MainController mainController, MeasurementSetupExperiment expSetup) {
		// Opens with an experiment, whose first plate's first setup becomes the collection. The
		// window is loaded with startSetupTask.
		this(scene, stage, mainController, null, expSetup);
	}

	/**
	 * Updates the setup from the inputs of the measurement window.
	 */
	public final void updateSetupFromWindow() {
		// Without a loaded measurement window there is nothing to read from, so the stage is
		// closed instead.
		if(measurementWindowController == null) {
			stage.close();
			return;
		}
		if(setupCollection == null) {
			// With no collection yet, one is built from the window inputs and added to the first
			// plate of experimentSetup, which must therefore be set. The device view must then be
			// a MeasurementPanel6, whose measurement is stopped.
			setupCollection = measurementWindowController.buildSetupCollection();
			if(setupCollection != null) {
				experimentSetup.getFirstPlate().addSetup(setupCollection);
				((MeasurementPanel6) mainController.getMainWindow().getDeviceView()).stopMeasurement();
			}
		}
		else {
			// An existing collection is filled in place from the window inputs, so any other
			// holder of the same object sees the change.
			measurementWindowController.buildSetupCollectionFrom(setupCollection);
		}
		// Experiment and plate names are copied back on both paths.
		experimentSetup.setExperimentId(measurementWindowController.getExperimentName());
		experimentSetup.getFirstPlate().setPlateId(measurementWindowController.getPlateName());
	}

	/**
	 * Gets current hardware.
	 */
	public final Device getHardware() {
		return hardware;
	}

	public final Parent createWindowForExperiment(String experimentName, String plateName) {
		// The new experiment holds one plate, named plateName, and no collection.
		// loadMeasurementWindow therefore takes its startSetupTask branch.
		MeasurementSetupExperiment experiment = new MeasurementSetupExperiment(hardware);
		experiment.setExperimentId(experimentName);
		experiment.addPlate(plateName);
		Parent root = loadMeasurementWindow(null, experiment, -1);
		// the window is built: MeasurementPanel6 shows it and closes the splash
		MeasurementPanel6.showOnStart.set2(true);
		return root;
	}

	/**Starts the measurement with given setup.
	 *
	 * @param setupCollection the setup collection
	 * @param experimentSetup the experiment setup
	 *
	 * @return the task
	 */
	public final Task<Void> startMeasurement(MeasurementSetupCollection setupCollection,
			MeasurementSetupExperiment experimentSetup) {

		// Cleared first, so a collection is kept only when one is passed. A null experiment
		// parameter keeps the experiment that is already stored.
		this.setupCollection = null;

		if (experimentSetup != null) {
			this.experimentSetup = experimentSetup;
		}

		// Attached again before starting, so the controller refers to this window even if it was
		// built elsewhere.
		measurementWindowController.attachMainWindow(this);

		Task<Void> measurementTask;
		// With an experiment, the passed collection (or null) goes along with it; without one,
		// only the cleared collection, now null, is passed. Every call here passes true as the
		// last argument, where loadMeasurementWindow passes false.
		if (this.experimentSetup != null) {
			if (setupCollection != null) {
				this.setupCollection = setupCollection;
				measurementTask = measurementWindowController.startMeasurementTask(this.setupCollection, this.experimentSetup, -1, true);
			} else {
				measurementTask = measurementWindowController.startMeasurementTask(null, this.experimentSetup, -1, true);
			}
		} else {
			measurementTask = measurementWindowController.startMeasurementTask(this.setupCollection, null, -1, true);
		}

		measurementWindowController.setInputsEditable(true);		
		return measurementTask;
	}

	/**
	 * Load measurement window with given setup. 
	 *
	 * @param setupCollection the setup collection
	 * @param experimentSetup the experiment setup
	 * @param selectedTest the selected test (not used)
	 *
	 * @return the parent
	 */
	public final Parent loadMeasurementWindow(MeasurementSetupCollection setupCollection,
			MeasurementSetupExperiment experimentSetup, int selectedTest) {

		// The thread is created first but started only after the scene root has been swapped. If
		// the FXML load throws, it is never started.
		Thread checkConnectionThread = new ConnectionCheckThread(this, "checkConnectionThread");
		// Clearing the field means this method only keeps a collection when one is passed.
		this.setupCollection = null;

		if(experimentSetup != null) {
			this.experimentSetup = experimentSetup;
		}

		try {
			FXMLLoader fxmlLoader = new FXMLLoader( MainClass.class.getResource("fxml/mimetas/MeasurementWindowMimetas.fxml") );
			Parent root = fxmlLoader.load();

			// The controller comes from the FXML loader, so the view file must name
			// MeasurementWindowMimetasController as its controller or this cast fails.
			measurementWindowController = (MeasurementWindowMimetasController)fxmlLoader.getController();
			measurementWindowController.attachMainWindow(this);

			// An experiment with a collection starts a measurement task, an experiment alone
			// starts the setup task, and a missing experiment sends the given collection, possibly
			// null, to startMeasurementTask.
			if (this.experimentSetup != null) {
				if (setupCollection != null) {
					this.setupCollection = setupCollection;
					measurementWindowController.startMeasurementTask(this.setupCollection, this.experimentSetup, -1, false);
				}else {
					measurementWindowController.startSetupTask(this.experimentSetup);
				}				
			}else  {
				this.setupCollection = setupCollection;
				measurementWindowController.startMeasurementTask(this.setupCollection, null, -1, false);
			}

			// Replaces the whole content of the main scene with the loaded view. Later calls
			// replace it again, along with the controller reference.
			scene.setRoot(root);
			checkConnectionThread.start();
		 
			return root;
		} catch (IOException e) {
			// An IOException while loading the view is rethrown unchecked, so callers get no root.
			throw new RuntimeException(e);
		}
	}

	/**Choose the setup path and set it at relevant places.
	 *
	 * @param application the application
	 *            (0 and 1 update the save location, 2 and 3 the measurement path)
	 */
	public final void chooseSetupPath(int application) {

		// A cancelled chooser returns null and leaves every path unchanged.
		String setupPath = null;
		setupPath = FxUtils.chooseDirectory(mainController.getSaveDirectories()[0], stage);
		if(setupPath == null) {
			return;
		}
		// Writes into the array returned by getSaveDirectories, so getSetupPath reports the new
		// path from now on. Application 0 also stores the autosave location and 1 only the save
		// location; 2 and 3 set the measurement path with the flag true and false. Any other value
		// changes only the array entry.
		mainController.getSaveDirectories()[0] = setupPath;
		if(application == 0) {
			mainController.getSettings().setAutosaveLocation1(mainController.getSaveDirectories()[0]);
		}
		if(application == 0 || application == 1) {
			measurementWindowController.setSaveLocation(mainController.getSaveDirectories()[0]);
		}
		else if(application == 2 || application == 3) {
			measurementWindowController.setMeasurementPath(setupPath, (application == 2));
		}
	}

	/**
	 * Gets the setup path.
	 *
	 * @return the setup path
	 */
	public final String getSetupPath() {
		return mainController.getSaveDirectories()[0];
	}

	/**Start calibration measurement.
	 */
	public final void startCalibration() {
		runCalibration(null, -1);
	}

	/**Start a measurement .
	 *
	 * @param setupCalibration the setup collection for calibration
	 * @param modus selected modus in the application
	 */
	public final void runCalibration(MeasurementSetupCollection setupCalibration, int modus) {

		// The precheck holder is fetched from the controller on first use and kept afterwards.
		if (precheck == null) {
			precheck = measurementWindowController.getPrecheckHolder();
		}

		//we do not need to prepare a new measurement for calibration.
		if((precheck == null || (precheck != null && (precheck.get2() == null || !precheck.get2().isPassed()))) && setupCalibration == null) {
			measurementWindowController.prepareNewMeasurement();
		}
		// The thread does the measurement start, so this method returns before the measurement
		// begins.
		MeasurementStartThread measThread = new MeasurementStartThread(this, setupCalibration, -1);
		measThread.start();
	}

	/**Stops the measurement.
	 */
	public final void stopMeasurement() {
		// Unselects the device view's toggle button, resets the progress display and marks the
		// analyzer as not measuring, then logs the stop time.
		mainController.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
		measurementWindowController.setMeasurementRunning(false);
		measurementWindowController.getProgressBar().setProgress(0);
		measurementWindowController.setProgressText("Measurement is stopped");
		if(dataAnalyzer != null) {
			dataAnalyzer.setMeasuring(false);
		}

		Date currentTime = new Date();
		log(" Measurement Stopped " + timeFormat.format(currentTime));
	}

	/**Open save dialog & save setups at the desired location.
	 */
	public final boolean saveSetupWithDialog() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save setup");

		File defaultDirectory = new File(getSetupPath());
		// When the save folder does not exist, the chooser opens at the filesystem root instead.
		if (! defaultDirectory.exists() ) {
			defaultDirectory = new File("\\");
		}

		fileChooser.setInitialDirectory(defaultDirectory);
		FileChooser.ExtensionFilter extensionFilter =
				new FileChooser.ExtensionFilter("Measurement Experiment Setup (.setup)", "*.setup");
		fileChooser.getExtensionFilters().add(extensionFilter);
		fileChooser.setSelectedExtensionFilter(extensionFilter);

		// A cancelled dialog returns null, and the method reports false without saving.
		File selectedFile = fileChooser.showSaveDialog(scene.getWindow());
		if (selectedFile == null) {
			return false;
		}


		// Software version and connection data are stamped onto the experiment just before
		// writing. Any exception from saveToFile shows an alert and returns false.
		experimentSetup.setSoftwareAndFirmware(MainController.getVersion(), mainController.getConnection());
		try {
			experimentSetup.saveToFile(selectedFile);
		} catch (Exception e) {
			e.printStackTrace();
			showAlert("Could not save the setup", "Information");
			return false;
		}


		return true;
	}

	/**
	 * Shows current measured EIDATA.
	 *
	 * @param eidata the eidata
	 */
	public final void showCurrentMeasurement(double eidata) {
		measurementWindowController.updateProgress(eidata);		
	}

	/**
	 * Show loaded setup.
	 *
	 * @param setup the setup
	 */
	public final void showSetup(MeasurementSetup2 setup) {
		measurementWindowController.updateSpectraEstimate(setup);
	}

	/**
	 * Show status.
	 *
	 * @param status the status
	 */
	public final void showStatus(String status) {
		measurementWindowController.setProgressText(status);
	}

	/**
	 * Init data analyzer.
	 *
	 * @param isOnlyShowQuickTeer A boolean value indicating whether to show only Quick TEER values.
	 */
	public final void initDataAnalyzer(boolean isOnlyShowQuickTeer) {

		// Runs on its own thread (started at the end) and waits on the FX thread twice: once for
		// the Analyzer it creates, once for setupCollection. It then sizes labels and tab index
		// tables and hands the built pane to the controller.
		Runnable initMimetasAnalyzerRunnable = () ->  {
			System.out.println("MeasurementWindowMimetas : initMimetasAnalyzer");
			// Any earlier analysis task is cancelled and the old analyzer dropped before a new one
			// is built, so escape and quit keys never reach a stale instance.
			if(dataAnalyzer != null && dataAnalyzer.getAnalysisTask() != null) {
				dataAnalyzer.getAnalysisTask().cancel();
			}
			dataAnalyzer = null;
			measurementWindowController.clearAnalyzer();

			System.gc();

				// The Analyzer is constructed on the FX thread. This thread polls every 5 ms until
				// the field is assigned; an interrupt only logs a message and the polling goes on.
				FxGui.runLater(() -> {
				dataAnalyzer = new Analyzer(mainController, experimentSetup, isOnlyShowQuickTeer);			
					});
			//Waiting for Analyzer to be created.
			while (dataAnalyzer == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					MathDspUtils.printTimestamped("InterruptedException " + e.toString());
				}
			}
			MathDspUtils.printTimestamped("mimetasDataAnalyzerFx null? " + (dataAnalyzer == null));

			// Pushes the current quick TEER view choice into the new analyzer before its status
			// update is posted to the FX thread.
			dataAnalyzer.setQuickTeerView(quickTeerView);		

			Platform.runLater(new TeerStatusUpdater(this));

			// Analyzer data are always read from experiment 0 and plate 0 here;
			// setupCollectionIndex keeps its last set value.
			experimentIndex = 0;
			plateIndex = 0;
			int totalMeasNumber = 0;
			// Blocks until another path has set setupCollection, polling every 5 ms with no time
			// limit.
			while (setupCollection == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}

			ArrayList<double[]> queues = setupCollection.getQueues();
			// Entry 1 of each queue is its repeat count. The count is multiplied by the number of
			// setups in the matching sequence of the selected plate setup. Queues repeating 3 and
			// 1 times over 2 and 4 setups give 3*2 + 1*4 = 10 labels.
			for (int i = 0; i < queues.size(); i++) {
				totalMeasNumber += (int) queues.get(i)[1]
						* (experimentSetup.getPlate(experimentIndex).getSetup(setupCollectionIndex).getSetupSequences()
								.get(i)).size();
			}

			String[] measLabels = new String[totalMeasNumber];

			ArrayList<ArrayList<MeasurementSetup2>> collections = setupCollection.getSetupSequences();

			// The loops walk setupCollection's sequences, which must have the same sizes as those
			// counted above for the arrays to line up. measurementTabIndices[i][k] collects the
			// tab index of every repetition of setup k in queue i.
			Vector<Integer> measurementTabIndices[][] = new Vector[queues.size()][];
			int tabIndex = 0;
			int tCounter = 0;
			for (int i = 0; i < queues.size(); i++) {
				measurementTabIndices[i] = new Vector[collections.get(i).size()];

				for (int j = 0; j < queues.get(i)[1]; j++) {
					for (int k = 0; k < collections.get(i).size(); k++) {

						// For queue 0 repeated 2 times with 2 setups, tabs 0 to 3 are labelled
						// "Timelapse1 Measurement1", "Timelapse1 Measurement2", "Timelapse1
						// Measurement1 (2)", "Timelapse1 Measurement2 (2)", giving [0][0] = {0, 2}
						// and [0][1] = {1, 3}.
						if (j > 0) {
							measLabels[tCounter] = "Timelapse" + (i + 1) + " Measurement"
									+ (k + 1) + " (" + (j + 1) + ")";
						}else {
							measLabels[tCounter] = "Timelapse" + (i + 1) + " Measurement"
									+ (k + 1);
						}
						if (j == 0) {
							measurementTabIndices[i][k] = new Vector<Integer>(); 
						}
						measurementTabIndices[i][k].add(tabIndex);
						tabIndex++;
						tCounter++;
					}
				}				
			}

			// The channel count comes from the analyzer's contact board panel. Without one, the
			// plate type, taken from the first mux setting of the first setup, must occur within
			// the test adapter literal to get 132 channels; otherwise the method ends without
			// building a pane.
			OrganoPlateSelectionPanelBase contactboardX = dataAnalyzer.getContactBoardPanel();
			int numChannel;
			String organoPlateType = experimentSetup.getPlate(experimentIndex).getSetup(setupCollectionIndex).getSetupSequences()
					.get(0).get(0).getMuxSettings().get(0);

			if (contactboardX != null) {
				numChannel = contactboardX.getChannelCount();
			}else if("ORGANO PLATE TESTADAPTER".contains(organoPlateType)) {
				numChannel = 132;
			}else {
				System.err.println("OrganoPlateType is not implemented");
				return;
			}

			// One row per measurement label and one slot per channel. All slots start as null and
			// are passed to the analyzer that way.
			String[][] dataFileNames = new String[totalMeasNumber][];
			for(int i = 0; i < dataFileNames.length; i++) {
				dataFileNames[i] = new String[numChannel];
			}

			AnchorPane pane = null;
			// The device handler is passed only when a connection exists; otherwise the pane is
			// built with null.
			if(mainController.getConnection() != null) {
				pane = dataAnalyzer.createAnalyzerPane(measLabels,
						dataFileNames, measurementTabIndices, mainController.getSettings(),
						MainController.getVersion(), experimentSetup, experimentIndex,
						setupCollectionIndex, plateIndex, mainController.getConnection().getHandler());
			}else {
				pane = dataAnalyzer.createAnalyzerPane(measLabels,
						dataFileNames, measurementTabIndices, mainController.getSettings(),
						MainController.getVersion(), experimentSetup, experimentIndex,
						setupCollectionIndex, plateIndex, null);
			}
			measurementWindowController.showInAnchorPane(pane);		

				};
		// Starting a separate thread keeps the caller, usually the FX thread, free while the
		// runnable waits for the analyzer and the collection.
		Thread t = new Thread(() -> initMimetasAnalyzerRunnable.run(), "initMimetasAnalyzer");
		t.start();
	}

	/**
	 * Gets the data analyzer.
	 *
	 * @return the data analyzer
	 */
	public final Analyzer getDataAnalyzer() {
		return dataAnalyzer;
	}

	/**A new measurement notification.
	 */
	public final void notifyMeasurement(int measNo) {
		// Measurement notices that arrive before an analyzer exists are dropped.
		if(dataAnalyzer != null) {
			dataAnalyzer.notifyMeasurement(measNo);
		}
	}

	/**Confirms for close when exiting the software.
	 */
	public final boolean confirmClose() {
		// The answer is matched by button text. Anything other than "Yes", including Cancel,
		// returns false and shutdown does not happen.
		Optional<ButtonType> result = showAlertWithButtons(
				"Do you really want to close the software?", "Close software",
				new ButtonType[] { new ButtonType("Yes"),
						new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE) });
		String answer = result.get().getText();

		if (!answer.equals(new String("Yes"))) {
			return false;
		}

		// In order: cancel analysis, disconnect if connected, log the count and run time, close
		// the log, then shut down the controller.
		if(dataAnalyzer != null && dataAnalyzer.getAnalysisTask() != null) {
			dataAnalyzer.getAnalysisTask().cancel();
		}
		if (mainController.getConnection() != null) {
			mainController.disconnect();
		}

		log("Total number of executed measurements : " + measurementCount);

		Date currentTime = GregorianCalendar.getInstance().getTime();
		long diffInMillis = currentTime.getTime() - startupTime.getTime();
		// For 3,725,000 ms, seconds are 3725 % 60 = 5, minutes are 62 % 60 = 2 and hours are 1,
		// which prints "01:02:05". Hours do not wrap, so 100 hours prints as "100".
		long second = (diffInMillis / 1000) % 60;
		long minute = (diffInMillis / (1000 * 60)) % 60;
		long hour = (diffInMillis / (1000 * 60 * 60));
		String time = String.format("%02d:%02d:%02d", hour, minute, second);
		log("====================ShutDown " + currentTime + "==================== (Run time : " + time + ") ");
		if(logStream != null) {
			logStream.close();
		}

		mainController.shutdown();

		return true;
	}

	/**Get measurement window controller.
	 * 
	 */
	public final MeasurementWindowMimetasController getMeasurementWindowController() {
		return measurementWindowController;
	}

	/**Sets setup collection selection from the gui.
	 *
	 * @param setupCollIndex the new setup collection selection index
	 */
	public final void setSetupCollectionIndex(int setupCollIndex) {
		setupCollectionIndex = setupCollIndex;
	}

	/**
	 * Logs the given log info.
	 *
	 * @param logInfo the info about the log
	 */
	public final void log(String logInfo) {
		// Does nothing while no stream is open, that is, before the constructor opens it or when
		// logging is disabled.
		if(logStream != null) {
			logStream.println(logInfo);
		}
	}

	/**A measurement is finished.
	 */
	public final void finishMeasurement() {
		Date currentTime = new Date();

		long endTime = System.currentTimeMillis();
		long diffInMillis = endTime - measurementStartTime;		
		// Hours are not wrapped and milliseconds are printed without padding. For 3,661,250 ms
		// this gives "01:01:01.250".
		long mili = diffInMillis % 1000;
		long second = (diffInMillis / 1000) % 60;
		long minute = (diffInMillis / (1000 * 60)) % 60;
		long hour = (diffInMillis / (1000 * 60 * 60));
		String time = String.format("%02d:%02d:%02d.%d", hour, minute, second, mili);

		log(">Measurement Finished " + timeFormat.format(currentTime) + " (Elapsed time : " + time + ")");
		measurementCount++;
	}

	/**Shows an alert dialog with information box.
	 */
	public final Optional<ButtonType> showAlert(String message, String type) {
		// An empty button array makes runAlertOnFx keep the Alert's default button, and the call
		// waits for the user's answer.
		return showAlertWithButtons(message, type, new ButtonType[] {});
	}

	/**Shows an alert dialog with information box.
	 */
	public final Optional<ButtonType> showAlertWithoutButtons(String message, String type, boolean showWithWait) {
		// Takes the non-waiting path, so the alert is shown and null is returned instead of an
		// answer.
		return showAlertChecked(message, type, new ButtonType[] {}, false);
	}

	/**Shows an alert dialog with information box.
	 */
	public final Stage showAlertStage(String message, String type, boolean showWithWait, boolean showAsDialog) {
		// Takes the stage path of runAlertOnFx and returns the alert's stage.
		return showAlertDialog(message, type, new ButtonType[] {}, showWithWait, true);
	}

	/**Shows an alert dialog with information box.
	 */
	public final Optional<ButtonType> showAlertWithButtons(String message, String type, ButtonType[] buttonTypes) {
		return showAlertChecked(message, type, buttonTypes, true);
	}

	/**Shows an alert dialog with information box on FX thread.
	 *
	 * @param message the message
	 * @param type the type
	 * @param buttonTypes the button types
	 * @param showWithWait the show with wait
	 * @return the optional
	 */
	@SuppressWarnings("unchecked")
	private Optional<ButtonType> showAlertChecked(String message, String type, ButtonType[] buttonTypes, boolean showWithWait) {
		// Safe to cast only on the waiting path, which returns showAndWait's Optional; the
		// non-waiting path returns null.
		return (Optional<ButtonType>) runAlertOnFx(message, type, buttonTypes, showWithWait, false);
	}

	/**
	 * Shows an alert dialog with information box on FX thread.
	 *
	 * @param message the message
	 * @param type the type
	 * @param buttonTypes the button types
	 * @param showWithWait the show with wait
	 * @return the stage
	 */
	private Stage showAlertDialog(String message, String type, ButtonType[] buttonTypes, boolean showWithWait, boolean showWithDialog) {
		// A result that is not a Stage yields null, as does a null result from runAlertOnFx.
		try {
			return (Stage) runAlertOnFx(message, type, buttonTypes, showWithWait, showWithDialog);
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * Runs an alert or dialog on the FX thread.
	 *
	 * @param message the message
	 * @param type the type
	 * @param buttonTypes the button types
	 * @param showWithWait the show with wait
	 * @param showWithDialog the show with dialog
	 * @return the object
	 */
	private Object runAlertOnFx(String message, String type, ButtonType[] buttonTypes, boolean showWithWait, boolean showWithDialog) {
		try {
			// All alert variants build their dialog here, run on the FX thread through
			// FxUtils.runOnFxThread. Any exception in that path is logged and turns into null.
			Callable<Object> showAlertCallable = () -> {

				Alert dialog = new Alert(Alert.AlertType.INFORMATION);
				dialog.initModality(Modality.APPLICATION_MODAL);
				dialog.setTitle(type);
				dialog.setHeaderText(null);
				if(message != null) {
					// The message is used as plain text, so a literal percent sign in it is shown as is.
					dialog.setContentText(message);					
				}
				// Owned by the main window and application-modal, so the alert blocks input to all
				// other windows while it is open.
				dialog.initOwner(scene.getWindow());
				dialog.getDialogPane().getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
				dialog.getDialogPane().getStyleClass().add("dialog-pane");

				// A non-empty array replaces the default buttons entirely; an empty one keeps the
				// INFORMATION alert's own button.
				if(buttonTypes.length != 0) {
					dialog.getButtonTypes().setAll(buttonTypes);
				}

				Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
				stage.getIcons().add(icon);

				// When the board changer window is open, its always-on-top flag is cleared so the
				// alert is not hidden behind it, and a listener is added on the alert's showing
				// property.
				if(MimetasRuntimeBoardChanger.getInstance() != null && MimetasRuntimeBoardChanger.getInstance().getWindow() != null) {
					MimetasRuntimeBoardChanger.getInstance().getWindow().setAlwaysOnTop(false);
					dialog.showingProperty().addListener(new BoardChangerOnTopListener(this));
				}

				// A static field, so every alert overwrites the stage stored there.
				MeasurementWindowMimetasController.mainStage = stage;
				// There are three return modes. Waiting without dialog returns the Optional
				// answer. The dialog mode shows the stage, waiting or not, and returns it.
				// Otherwise the alert is shown and null is returned at once.
				if (showWithWait && !showWithDialog) {
					return dialog.showAndWait();
				} else if(showWithDialog) {
					if(showWithWait) {
						stage.showAndWait();
					}
					else {
						stage.show();
					}
					return stage;
				} else {
					dialog.show();
					return null;
				}
			};


			return FxUtils.runOnFxThread(showAlertCallable, false);			
		} catch (Exception e) {
			MathDspUtils.printTimestamped("Exception in showAlertPrivate method.");
			return null;
		}
	}

	/**Gets the main controller.
	 *
	 * @return the main controller
	 */
	public final MainController getMainController() {
		return this.mainController;
	}

	/**
	 * Gets the application icon.
	 *
	 * @return the application icon
	 */
	public final Image getIcon() {
		return icon;
	}

	/**
	 * Gets the contact board name.
	 */
	public final String getContactBoardName() {
		return contactBoardName;
	}

	/** holds the information, if showing only Teer value on the GUI. */
	boolean onlyShowQuickTeer =  false;

	private String contactBoardName;	

	public final boolean getOnlyShowQuickTeer() {
		return onlyShowQuickTeer;
	}

	/**
	 * Sets current boolean is showing only Teer.
	 *
	 * @param value the new value
	 */
	public final void setOnlyShowQuickTeer(boolean value) {
		// Forwarded only to an existing analyzer. initDataAnalyzer takes its own flag and does not
		// read this field.
		onlyShowQuickTeer = value;
		if(dataAnalyzer != null) {
			dataAnalyzer.setOnlyShowQuickTeer(value);
		}
	}

	/**
	 * Set once by the constructor and used as the owner of every dialog.
	 */
	private Scene scene = null;

	public final Scene getScene2() {
		return scene;
	}

	public final ImageIcon getSwingIcon() {
		return swingIcon;
	}

	private Stage stage;

	public final Stage getStage() {
		return stage;
	}

	public final void showImportSetupDialog() {
		// Accepts any name ending in "setup", with or without a dot before it.
		FilenameFilter textFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith("setup")) {
					return true;
				} else {
					return false;
				}
			}
		};

		// The same prefix is shown in the label and later cut off its text, so both must use this
		// exact string.
		String selectedElement = "Selected setup for import: \n    ";

		ButtonType bTImport = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);

		Button bSelectFromDirectory = new Button("Select setup from file directory ...");
		bSelectFromDirectory.getStyleClass().add("button_with_WhiteBorderAndWhiteText");

		// The directory button's handler gets the same prefix as the list selections.
		bSelectFromDirectory.setOnMouseClicked(new SetupFileSelectHandler(this, selectedElement));

		// A missing folder makes listFiles return null, which is replaced by an empty array below.
		File[] defaultFileList = new File(defaultSetupDir ).listFiles(textFilter);
		File[] acquiredFileList =  new File(lastMeasuredSetupDir).listFiles(textFilter);
		// a missing setup directory yields no files
		if (defaultFileList == null) {
			defaultFileList = new File[0];
		}
		if (acquiredFileList == null) {
			acquiredFileList = new File[0];
		}

		Map<String, String> fileName_Project = new HashMap<>();
		ObservableList<String> projectItems = FXCollections.observableArrayList();
		MeasurementSetupExperiment expDataSpec = null;

		// Every acquired file is loaded in full just to read its experiment id. Files that fail to
		// load are logged and skipped, and each project name enters the combo box once.
		for(int i = 0; i < acquiredFileList.length; i++) {
			Object setup = MainController.loadSetupFile(acquiredFileList[i], hardware);
			if(setup == null) {
				MathDspUtils.printTimestamped("Problem in loading setup from file list in import setup dialog. " + acquiredFileList[i].getAbsolutePath());
			}
			else if(setup instanceof MeasurementSetupExperiment){
				expDataSpec = (MeasurementSetupExperiment) setup;
				String projectName = expDataSpec.getExperimentId();
				fileName_Project.put(acquiredFileList[i].getName(), projectName);

				if(projectItems.contains(projectName) == false) {
					projectItems.add(projectName);
				}
			}
		}


		ComboBox<String> cboProjects = new ComboBox<String>(projectItems);
		ObservableList<String> acquiredItems = FXCollections.observableArrayList();
		ListView<String> lvLastMeasuredSetups = new ListView<String>(acquiredItems);

		ObservableList<String> defaultItems = FXCollections.observableArrayList();
		for(int i = 0; i < defaultFileList.length; i++) {
			defaultItems.add(defaultFileList[i].getName());
		}

		ListView<String> lvDefaultSetups = new ListView<String>(defaultItems);
		lvDefaultSetups.setPrefWidth(300);
		lvDefaultSetups.setPrefHeight(140);

		lvLastMeasuredSetups.setPrefWidth(300);
		lvLastMeasuredSetups.setPrefHeight(140);

		selectedSetupLabel = new Label(selectedElement);

		ChangeListener<String> changeListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> arg0, String oldValue, String newValue) {
				setSelectedSetupLabel(selectedElement + newValue, null);
			}
		};
		// Both lists share one listener, which passes no file, so a list pick also clears
		// pendingSetupFile.
		lvDefaultSetups.getSelectionModel().selectedItemProperty().addListener(changeListener);

		lvLastMeasuredSetups.getSelectionModel().selectedItemProperty().addListener(changeListener);


		//Populate acquired setups ListView.
		for(int i = 0; i < acquiredFileList.length; i++) {
			acquiredItems.add(acquiredFileList[i].getName());
		}

		// The filter listener is attached after the acquired list is filled. selectFirst then
		// triggers it for the first project; with no projects, nothing is selected and the list
		// stays unfiltered.
		cboProjects.valueProperty().addListener(new ProjectSetupsFilterListener(this, 
				acquiredItems,
				acquiredFileList,
				fileName_Project, cboProjects, lvLastMeasuredSetups));
		cboProjects.getSelectionModel().selectFirst();

		HBox hbProject = new HBox();
		hbProject.setSpacing(3);
		hbProject.getChildren().add(new Label("   Project:"));
		hbProject.getChildren().add(cboProjects);

		// Preselecting the first default setup also writes it into the label through the listener.
		if(defaultItems.size() > 0) {
			lvDefaultSetups.getSelectionModel().select(0);
		}

		VBox vb = new VBox();
		Label lSetups = new Label("Default setups");
		Label lAcquiredSetups = new Label("Acquired setups");
		addWithSpacer(vb, lSetups);		
		addWithSpacer(vb, lvDefaultSetups);		
		addWithSpacer(vb, lAcquiredSetups);
		addWithSpacer(vb, hbProject);
		addWithSpacer(vb, lvLastMeasuredSetups);
		// addWithSpacer adds its own spacer after each node, so these spacer entries give 6-pixel
		// gaps.
		addWithSpacer(vb, createSpacer(vb));		
		addWithSpacer(vb, bSelectFromDirectory);
		addWithSpacer(vb, createSpacer(vb));		
		addWithSpacer(vb, selectedSetupLabel);
		// Only the Import button is offered. Closing the dialog another way gives an empty result
		// and the method returns.
		Optional<ButtonType> result = showDialogWithButtons("Import setup", vb, new ButtonType[] {bTImport});

		if (!result.isPresent()) {
			return;
		}

		// Lookup order: a file picked from disk first, then a default setup, then an acquired
		// setup with the same name. A name present in both folders loads from the default one.
		if (result.get() == bTImport) {
			String selectedItem = selectedSetupLabel.getText();
			selectedItem = selectedItem.substring(selectedElement.length());
			if(pendingSetupFile != null) {
				loadSetupAsync(pendingSetupFile);
				return;
			}

			for(int i = 0; i < defaultFileList.length; i++) {
				if(defaultFileList[i].getName().equals(selectedItem)){
					loadSetupAsync(defaultFileList[i]);
					return;
				}
			}
			for(int i = 0; i < acquiredFileList.length; i++) {
				if(acquiredFileList[i].getName().equals(selectedItem)){
					loadSetupAsync(acquiredFileList[i]);
					return;
				}
			}
		} else {
			System.err.println("button action is missing"); 
		}		
	}

	/**
	 * Sets the selected setup label for the default and acquired setup files.
	 *
	 * @param labelTitle the new selected setup label
	 * @param file the file
	 */
	final void setSelectedSetupLabel(String labelTitle, File file) {
		// A null file leaves the title as it is; otherwise the file name is appended.
		// pendingSetupFile is always overwritten, null included.
		if(file == null) {
			selectedSetupLabel.setText(labelTitle);
		}
		else {
			selectedSetupLabel.setText( labelTitle + file.getName());
		}
		pendingSetupFile = file;
	}

	/**
	 * Loads the setup asynchronously.
	 *
	 * @param selectedFile the selected file
	 */
	private void loadSetupAsync(final File selectedFile) {
		// The status text appears before loading; the thread does the loading, so the dialog
		// caller is not blocked.
		measurementWindowController.setProjectInfo("load data...");
		SetupLoadThread loadSetupThread = new SetupLoadThread(this, selectedFile);
		loadSetupThread.start();
	}

	/**
	 * Adds a control to a container with a spacer.
	 *
	 * @param parent the parent
	 * @param widget the control
	 */
	private void addWithSpacer(VBox parent, Node widget) {
		// Every widget is followed by its own spacer pane.
		parent.getChildren().add(widget);
		parent.getChildren().add(createSpacer(parent));		
	}

	/**
	 * Creates a spacer with the right size depending on given container.
	 *
	 * @param parent the parent
	 * @return the spacing pane
	 */
	private static Pane createSpacer(Object parent) {
		// The gap is fixed at 3 pixels because minimum and maximum follow the preferred size. It
		// is vertical for a VBox and horizontal for anything else.
		Pane spacer = new Pane();
		if (parent instanceof VBox) {
			spacer.setMinHeight(Pane.USE_PREF_SIZE);
			spacer.setPrefHeight(3);
			spacer.setMaxHeight(Pane.USE_PREF_SIZE);
		} else {
			spacer.setMinWidth(Pane.USE_PREF_SIZE);
			spacer.setPrefWidth(3);
			spacer.setMaxWidth(Pane.USE_PREF_SIZE);
		}
		return spacer;
	}

	/**
	 * Shows a dialog for a custom widget.
	 *
	 * @param title the dialog title
	 * @param content the content
	 */
	public final Optional<ButtonType> showDialog(String title, Node content) {
		return showDialogWithButtons(title, content, null);
	}
	/**
	 * Shows a dialog for a custom widget.
	 *
	 * @param title the dialog title
	 * @param content the content
	 * @param options button types, or null for a single OK button
	 * @return the pressed button
	 */
	public final Optional<ButtonType> showDialogWithButtons(String title, Node content, ButtonType[] options) {
		final DialogPane dialogPane = new DialogPane();
		dialogPane.setContent(content);
		// lookupButton finds a button only after its type has been added, so each type is added
		// before it is styled. A null array falls back to a single OK button.
		if(options != null) {
			for(int i = 0; i < options.length; i++) {
				dialogPane.getButtonTypes().add(options[i]);

				Button optionButton = (Button) dialogPane.lookupButton(options[i]);
				optionButton.getStyleClass().add("button_with_WhiteBorderAndWhiteText");
			}
		}
		else {
			dialogPane.getButtonTypes().add(ButtonType.OK);
			Button okButton = (Button) dialogPane.lookupButton( ButtonType.OK );
			okButton.getStyleClass().add("button_with_WhiteBorderAndWhiteText");

		}
		// Application-modal and owned by the main window; showAndWait blocks until the dialog is
		// closed.
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setDialogPane(dialogPane);
		dialog.setTitle(title);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initOwner(scene.getWindow());
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.getIcons().add(icon);
		return dialog.showAndWait();

	}

	boolean controlsEnabled = true;
	
	boolean autoStart = true;	
	
	/**
	 * keeps track if pressed key is held down.
	 */
	private boolean anyKeyPressed = false;
	/**
	 * Holds the key code names that are currently held down, filled and emptied by the scene's key
	 * handlers.
	 */
	private HashMap<String, Boolean> pressedKeys = new HashMap<String, Boolean>();
	
	
	/**
	 * Starts true. Once an analyzer exists, getQuickTeerView reports the analyzer's value instead
	 * of this field.
	 */
	private boolean quickTeerView = true;

	public final boolean isAnyKeyPressed() {
		return anyKeyPressed;
	}

	public final void toggleQuickTeerView() {
		quickTeerView = !quickTeerView;
		if(dataAnalyzer != null) {
			dataAnalyzer.setQuickTeerView(quickTeerView);
		}
	}

	public final boolean getQuickTeerView() {
		if(dataAnalyzer != null) {
			return dataAnalyzer.isQuickTeerView();
		}
		return quickTeerView;
	}

	Observable2<PrecheckScreen> precheck; // usually comes from MeasurementWindowMimetasController

	static int maxWaintTimeMs = 5000;
	static int poolingIntervalWithInitialCommandsSent = 1000;
	static int onStatusMsPollDelay = 1000;
	
	Observable2<Boolean> powerState = new Observable2<>(false);	
	public final boolean sendPowerCommand(boolean powerDown) {
		// Allows up to maxNumTry * 2 = 40 attempts with 2 s sleeps between failures, that is, up
		// to 78 s of sleeping plus each attempt's own timeout. On success the precheck screen and
		// the device handler record the new power state.
		final int maxNumTry = 20;
		final int msBetweenTries = 2 * 1000;

		boolean isSend = false;
		int numTry = 0;
		while (!isSend && numTry < (maxNumTry * 2)) {
			isSend = sendPowerCommandWithAck(powerDown, mainController);
			if (!isSend) {
				MathDspUtils.printTimestamped("send power up/down again after " + (msBetweenTries / 1000) + "sec");
				numTry++;
				MathDspUtils.sleepMillis(msBetweenTries);
			} else {
				if(precheck != null && precheck.get2() != null) {
					precheck.get2().setPoweredOn(!powerDown);
				}
				mainController.getConnection().getHandler().setPoweredDown(powerDown);
				break;
			}
		}		
		return isSend;
	}
	
	public static boolean sendPowerCommandWithAck(boolean powerDown, MainController mainController) {
		// The device's power command flag stays set for the whole exchange and is cleared on both
		// the timeout and the send path.
		boolean isAckOrRestarted = false;
		int maxTry = 36000;

		((OrganoPlateDevice) mainController.getConnection().getHandler()).setPowerCommandActive(true);


		// Waits in 10 ms steps, up to 36000 steps or 360 s, until the device allows a power
		// command.
		while (!((OrganoPlateDevice) mainController.getConnection().getHandler()).canSendPowerCommand() && maxTry-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		if (maxTry <= 0) {
			MathDspUtils.printTimestamped(
					"CommunicationError ... method sendCommandPowerDownWithAckHandling with timeout for waiting that isPowerUpPowerDownCouldBeSend() is true ");
		} else {
			// Waiting on the link is enabled only for the duration of the command.
			mainController.getCommLink().setWaitEnabled(true);

			// The acknowledgement is reset before sending, so only an acknowledgement arriving
			// after this command can end the wait.
			mainController.getConnection().getHandler().resetAck();
			int[] controlCommand = ((OrganoPlateDevice) mainController.getConnection().getHandler())
					.buildPowerOffCommand(powerDown);

			// For power up the restart flag is cleared too, so isPowerCommandPending waits for a
			// restart caused by this command.
			if (powerDown == false) {
				((OrganoPlateDevice) mainController.getConnection().getHandler()).resetArmRestartFlag();
			}

			mainController.getCommLink().sendCommand(controlCommand);
			int initialTimeOut;
			// The limits are 200 * 10 ms = 2 s for power down and 4000 * 10 ms = 40 s for power
			// up.
			if (powerDown) {
				initialTimeOut = 200;
			} else {
				initialTimeOut = 4000;
			}
			maxTry = initialTimeOut;
			while (isPowerCommandPending(powerDown, mainController) && maxTry-- > 0) {
				MathDspUtils.sleepMillis(10);
			}

			// On timeout the post-decrement leaves maxTry at -1, so a power down timeout logs (200
			// + 1) * 10 = 2010 ms.
			if (maxTry <= 0) {
				if (!mainController.getConnection().getHandler().isAckReceived()) {
					MathDspUtils.printTimestamped("CommunicationError ... No ACK on power down(" + powerDown + ") after "
							+ (initialTimeOut - maxTry) * 10 + "ms.");
				}
				if (!powerDown) {
					if (!mainController.getConnection().getHandler().wasRestarted()) {
						MathDspUtils.printTimestamped("CommunicationError ... Arm was not restarted after send power down(" + powerDown + ") after "
								+ (initialTimeOut - maxTry) * 10 + "ms.");
					}
				}
				isAckOrRestarted = false;
			} else {
				isAckOrRestarted = true;
			}
			mainController.getCommLink().setWaitEnabled(false);
		}

		((OrganoPlateDevice) mainController.getConnection().getHandler()).setPowerCommandActive(false);
		return isAckOrRestarted;
	}	

	/**
	 * Pending while no acknowledgement has arrived, or, for power up only, while the arm has not
	 * restarted. A power up thus needs both the acknowledgement and the restart to finish.
	 */
	private static boolean isPowerCommandPending(boolean isPowerDown, MainController mainController) {
		Device device = mainController.getConnection().getHandler();
		boolean isAckMissing = !device.isAckReceived();
		boolean isPowerUpWithNoArmRestart = !device.wasRestarted();
		if (!(isAckMissing || (!isPowerDown && isPowerUpWithNoArmRestart))) {
			return false;
		}
		return true;
	}
	
	public final void setControlsEnabled(boolean enabled) {
		controlsEnabled = enabled;
	}

	public final void requestShutDown() {
		shutDownRequested = true;
	}

	boolean shutDownRequested = false;

	public final void checkFirmwareVersion() {
		Device dev = hardware;
		// Compares the firmware bundled with the software against the device's firmware. Returns
		// silently when an "updateFile" or "device" key is present, or when neither fpga nor arm
		// reports newer or older.
		FirmwareUpdater firmwareUpdater = new FirmwareUpdater(dev, mainController.getCommLink().getTransceiver(), MainController.getManufacturer());
		HashMap<String, String> results = firmwareUpdater.compareFirmwareVersions();
		
		String paneText = "";
		if (results.containsKey("updateFile")) {
			return;
		}
		if(results.containsKey("device")) {
			return;
		}
		if ((results.get("fpga") == "notFound" || results.get("fpga") == "upToDate") 
				&& (results.get("arm") == "notFound" || results.get("arm") == "upToDate")) {
			return;
		}
		paneText = "The firmware contained in the software\n";
		String shownText;
		// Text choice: "newer" when one part is newer and the other is newer, missing or current;
		// "older" the same way; "do not match" when one part is newer and the other older. Any
		// other combination shows nothing.
		if ((results.get("fpga") == "newer" && results.get("arm") == "newer")
				|| results.get("fpga") == "newer" && (results.get("arm") == "notFound" || results.get("arm") == "upToDate")
				|| results.get("arm") == "newer" && (results.get("fpga") == "notFound" || results.get("fpga") == "upToDate")) {
			paneText += "is newer than the firmware on the device.";
		} else if((results.get("fpga") == "older" && results.get("arm") == "older")
				|| results.get("fpga") == "older" && (results.get("arm") == "notFound" || results.get("arm") == "upToDate")
				|| results.get("arm") == "older" && (results.get("fpga") == "notFound" || results.get("fpga") == "upToDate")) {
			paneText += "is older than the firmware on the device.";
		}else if((results.get("fpga") == "newer" && results.get("arm") == "older")
				|| (results.get("fpga") == "older" && results.get("arm") == "newer")){
			paneText += "and the firmware on the device do not match.";
		} else {
			return;
		}
		
		String updateTimeNote = "\n\nThe update needs 5 minutes.";
		shownText = paneText + updateTimeNote;
		shownText += "\nUpdate the firmware on the device?";
		final String shownText2 = shownText;

		// The pane is built inside the runLater task and its sleep runs there too, so the FX
		// thread is held until 2 s after the task began before showDialog.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				long starttime = System.currentTimeMillis();
				MimetasMainWindow mainWindow = ((MeasurementPanel6) mainController.getMainWindow().getDeviceView())
						.getMeasurementWindow();
				MimetasFirmwareUpdatePane fw = new MimetasFirmwareUpdatePane(mainWindow);
				fw.setUpdateInfo(shownText2);

				// wait until two seconds have passed before showing the dialog
				while(System.currentTimeMillis() - starttime < 2000) {
					try {
						TimeUnit.MILLISECONDS.sleep(2000 - (System.currentTimeMillis() - starttime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
				fw.showDialog();
			}
		});
	}

	public final void applyDefaultSettings() {
		// Sends the device defaults from OrganoPlateDevice over the communication link in a single
		// transmitAll call.
		mainController.getCommLink().transmitAll(OrganoPlateDevice.getDefaultSettings());
	}

	public final boolean isExperimentRunnable() {
		// Requires experimentSetup to be set; true only when its first plate has a first setup.
		return experimentSetup.getFirstPlate() != null && experimentSetup.getFirstPlate().getFirstSetup() != null;
	}

	public final boolean isPrecheckPassed() {
		// Reports false when there is no holder or no screen, the same rule isPrecheckBusy and
		// isPrecheckComplete follow.
		if (precheck == null || precheck.get2() == null) {
			return false;
		}
		// A holder that holds no screen yet counts as false for these precheck queries.
		return precheck.get2().isPassed();
	}

	public final boolean isPrecheckBusy() {
		if (precheck == null || precheck.get2() == null) {
			return false;
		}
		return precheck.get2().isBusy();
	}

	public final boolean isPrecheckComplete() {
		if (precheck == null || precheck.get2() == null) {
			return false;
		}
		return precheck.get2().isComplete();
	}

	public final Map<Integer, Boolean> getPrecheckResults() {
		return precheckResults;
	}

	public final void setPrecheckResults(Map<Integer, Boolean> map) {
		this.precheckResults = map;
	}

	/* ===== state the measurement worker reads and writes (javagui.measurement.MeasurementWorker) ===== */

	/** Per channel (plate label or channel number): true when its current spectrum shows compensation data. */
	private final Map<Object, Boolean> compensationMap = new HashMap<Object, Boolean>();
	/** When true, no temperature is polled and the worker does not save the spectra of a run. */
	private volatile boolean temperatureDisabled = false;
	/** False while the data of a run are still being written. */
	private volatile boolean dataSaved = true;

	/**
	 * Returns the live map. The worker and updateCompensation share it, and updateCompensation
	 * writes it while holding the map's own lock.
	 */
	public final Map<Object, Boolean> getCompensationMap() {
		return compensationMap;
	}

	/** Takes over the worker's per-channel compensation flags and refreshes the compensation tab. */
	public final void updateCompensation(Map<?, ?> map) {
		// Passing this same map skips the copy; clearing it first would empty the source being
		// read. Only Boolean.TRUE values become true, so null or any other value is stored as
		// false.
		if (map != compensationMap) {
			synchronized (compensationMap) {
				compensationMap.clear();
				for (Map.Entry<?, ?> e : map.entrySet()) {
					compensationMap.put(e.getKey(), Boolean.TRUE.equals(e.getValue()));
				}
			}
		}
		final MeasurementWindowMimetasController controller = getMeasurementWindowController();
		if (controller != null) {
			// The tab refresh is posted to the FX thread, because this method can be called from
			// the worker thread.
			Platform.runLater(new Runnable() {
				public void run() {
					controller.refreshCompensationTab();
				}
			});
		}
	}

	/**
	 * Volatile so the worker thread sees a change made on the FX thread without further locking.
	 */
	public final boolean isTemperatureDisabled() {
		return temperatureDisabled;
	}

	public final void setTemperatureDisabled(boolean disabled) {
		this.temperatureDisabled = disabled;
	}

	/**
	 * Volatile for the same reason, because the worker sets it while writing and other threads
	 * read it.
	 */
	public final boolean isDataSaved() {
		return dataSaved;
	}

	public final void setDataSaved(boolean saved) {
		this.dataSaved = saved;
	}
}
