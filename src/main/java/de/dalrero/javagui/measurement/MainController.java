package de.dalrero.javagui.measurement;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.NeitFile;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.ChannelStatusPanel;
import de.dalrero.javagui.gui.MeasurementPanel2;
import de.dalrero.javagui.gui.MeasurementPanel3;
import de.dalrero.javagui.gui.MeasurementPanel5;
import de.dalrero.javagui.streamer.CalibrationWorker;
import de.dalrero.javagui.streamer.CalibrationWorker2;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.javagui.streamer.PhenoCorStreamer;
import de.dalrero.javagui.streamer.TimeDataStreamer;
import de.dalrero.javagui.streamer.SocketCommunication2;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.F7Device;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.javagui.gui.IoConfigDialog;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.StatisticsFrame;
import de.dalrero.javagui.gui.fx.NotConnectDialog;
import de.dalrero.javagui.gui.fx.PIASimpleModePane;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.gui.PlotterGrid;
import de.dalrero.javagui.gui.PlotterGridWizard;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.tester.ChannelTestDialog;
import de.dalrero.javagui.tester.DeviceTesterPanel;
import de.dalrero.javagui.tester.MeasurementTester;
import de.dalrero.javagui.tester.TestPanel;
import de.dalrero.javagui.tester.fx.GetCompensationDataController;
import de.dalrero.javagui.streamer.ElectrochemStreamer;
import de.dalrero.javagui.streamer.SocketCommunication;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.javagui.streamer.StreamerXChPgStat2;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.hardware.tester.DeviceTester;
import de.dalrero.mathdsp.gui.dialog.IpAddressDialog;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.PlotterFrame;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.utility.DalreroFileChooser;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.SpectrumDataFileFilter;
import de.dalrero.mathdsp.utility.MathDspUtils.DeviceType;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Controller of the measurement program: loads the settings, connects the device, opens the main
 * window and holds what the windows, panels and measurement threads share (device, link, plot
 * windows, save folders and flags).
 */
public class MainController implements PropertyChangeListener {

	private static final String APP_NAME = "Dalrero Measurement";
	private static final String VERSION = "1.0";

	/** Product line the program runs for; picks the data folder and the windows. */
	private static Manufacturer manufacturer = Manufacturer.NULL;
	/** Family of the connected device, null without a device. */
	private static DeviceType deviceType = null;
	/** Data folder (settings.prop, default save folders), ends with a separator. */
	private static String dataPath = MathDspUtils.dalreroDataDir;

	/** The running measurement streamer, null when none runs. */
	public static de.dalrero.javagui.streamer.MeasurementThread streamer = null;
	/** Takes and saves the data of the PGStat run that runSetups started; done once all is saved. */
	public volatile Future<?> pgStatCollector = null;
	/** The running electrochemical streamer of the ScioStat measurement. */
	public static ElectrochemStreamer electrochemStreamer = null;

	/** Device holder of the connected device, null without a device. */
	private Device2 connection = null;
	/** Communication link to the device. */
	private CommLink commLink = null;
	/** CommLink's number of the interface chosen at the connect (0 USB, 1 Ethernet, 2 serial, 3 USB3). */
	private int interfaceType = 1;
	private MainWindow mainWindow = null;
	private AppSettings settings = null;
	/**
	 * Windows are kept in opening order. ElectrochemMeasurementThread and the modifier modes of
	 * showSpectrum take lastElement as the newest window, so new windows must be appended.
	 */
	private final Vector<PlotterWindow> plotterWindows = new Vector<PlotterWindow>();
	private final Vector<PlotterFrame> plotterManager = new Vector<PlotterFrame>();
	/** Runs the measurement and background jobs of the windows. */
	public final ExecutorService executor = Executors.newCachedThreadPool();
	/** Icon of the internal plot frames. */
	public ImageIcon frameIcon = null;

	/**
	 * In start this is set from the settings' production view flag.
	 */
	public boolean developerMode = false;
	/**
	 * setViewMode sets this to false only for the simple view, mode 1.
	 */
	public boolean advancedMode = false;
	public boolean debug = false;
	public boolean rawMode = false;
	/** The plate tester's choice of the generate setup method. */
	public boolean useNewGenerateSetup = false;
	/** Folder last used in a file chooser. */
	public String lastDirectory = null;
	/** Set once the first spectrum of a TVIS measurement has been plotted. */
	boolean firstSpectrumSeen = false;

	/** Auto save interval of slot group and time data measurements. */
	public long autoSaveIntervalMs = 60000L;
	/** Sub folder of the running plate measurement inside its experiment folder, "" for none. */
	public String subFolder = "";
	/** Spectra of a plate measurement that are kept in memory while saving is off. */
	public final Vector<FrequencySpectrum> spectra = new Vector<FrequencySpectrum>();
	/** Measuring time of the running plate measurement in s, and its last start. */
	public long measurementTime = 0L;
	public long lastStartTime = 0L;
	/** Offset voltage reported with the spectra of an ISX3 plate measurement. */
	public double offsetVoltage = 0.0;
	/** The streamers that run now (ISX5 slot and PGStat streamers add and remove themselves). */
	public final Vector<de.dalrero.javagui.streamer.MeasurementThread> activeStreamers = new Vector<de.dalrero.javagui.streamer.MeasurementThread>();
	/** Plot controller of the EIT measurement of the current panel. */
	private EitPlotController eitPlotController = null;
	/** Slots of the ISX5 that slot group measurements use now. */
	private final java.util.HashSet<Integer> runningSlots = new java.util.HashSet<Integer>();
	/**
	 * Holds the sync times sent by this program, per device handler. getSyncTime answers 0 for a
	 * handler that is not in the map.
	 */
	private final java.util.HashMap<Device, Double> syncTimes = new java.util.HashMap<Device, Double>();

	/** Auto save folders 1 and 2. */
	private final String[] saveDirectories = {"", ""};
	/** Auto save on/off for folders 1 and 2. */
	private final boolean[] autoSaveFlags = {false, false};

	/** The product line picks the data folder and the windows (MIMETAS: the plate window). */
	public MainController(Manufacturer manufacturer) {
		// manufacturer and dataPath are static, so a second controller changes them for every
		// caller.
		MainController.manufacturer = manufacturer;
		// Any other product line, including NULL, uses the Dalrero data folder.
		dataPath = manufacturer == Manufacturer.MIMETAS ? MathDspUtils.mimetasDataDir
				: manufacturer == Manufacturer.MINCE ? MathDspUtils.minceDataDir
				: manufacturer == Manufacturer.IBIDI ? MathDspUtils.ibidiDataDir : MathDspUtils.dalreroDataDir;
	}

	/**
	 * Start order: settings, connection (the user may go on without a device), then the main
	 * window, which picks the panel for the device type.
	 */
	public final void start() {
		// The settings are read first, because the save folders, flags, last directory and
		// developer mode below all come from them.
		this.settings = new AppSettings(dataPath);
		this.settings.loadSettings();
		this.autoSaveFlags[0] = this.settings.isAutosave();
		this.autoSaveFlags[1] = this.settings.isAutosave2();
		// A missing location becomes "", and the equals("") checks elsewhere take that as no
		// folder set.
		this.saveDirectories[0] = this.settings.getAutosaveLocation1() == null ? "" : this.settings.getAutosaveLocation1();
		this.saveDirectories[1] = this.settings.getAutosaveLocation2() == null ? "" : this.settings.getAutosaveLocation2();
		this.lastDirectory = this.settings.getLastSaveLocation();
		this.developerMode = this.settings.isProductionView();
		// This runs after the save folders are read, so the auto save folders are created as well.
		createDirectories();
		ImageIcon icon = new ImageIcon(MainClass.class.getResource("icons/logoWaves.gif"));
		// The icon is scaled to 16x16 for the internal frames.
		this.frameIcon = new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		FxGui.getInstance();
		// The link must exist before connect, which selects its interface.
		this.commLink = new CommLink(this);
		// Only the MIMETAS line stops without a device. Every other line opens the main window
		// even when connect failed or was cancelled.
		if (!connect() && manufacturer == Manufacturer.MIMETAS) {
			// The plate reader has no window without a device; this one exits the program when closed.
			new NotConnectDialog();
			return;
		}
		openMainWindow();
	}

	private void openMainWindow() {
		this.mainWindow = new MainWindow(this);
		// For MIMETAS, the measurement window opens right away when the device view is a
		// MeasurementPanel6.
		if (manufacturer == Manufacturer.MIMETAS
				&& this.mainWindow.getDeviceView() instanceof MeasurementPanel6) {
			((MeasurementPanel6) this.mainWindow.getDeviceView()).openMeasurementWindow();
		}
	}

	/**
	 * Asks for the interface and the port, opens it and identifies the device. Returns false, and
	 * leaves the program without a device, when the user cancels or nothing answers.
	 */
	private boolean connect() {
		// CommLink's interface numbers: 0 USB, 1 Ethernet, 2 serial, 3 USB3
		final String[] options = {"USB", "USB3", "Serial", "Ethernet"};
		// interfaces[i] is CommLink's number for options[i]. For example, "USB3" at index 1 maps
		// to 3 and "Serial" at index 2 maps to 2.
		final int[] interfaces = {0, 3, 2, 1};
		// "Ethernet" is preselected.
		Object selected = JOptionPane.showInputDialog(null, "Select the Connection", "connection type",
				JOptionPane.PLAIN_MESSAGE, null, options, options[3]);
		if (selected == null) {
			return false;
		}
		// selected is always one of options here, so index is never -1.
		int index = java.util.Arrays.asList(options).indexOf(selected);
		this.interfaceType = interfaces[index];
		this.commLink.selectInterface(this.interfaceType);
		Connection transceiver = this.commLink.getTransceiver();
		boolean open = false;
		// A transceiver of no listed kind is treated as serial. With a null transceiver, open
		// stays false.
		if (transceiver instanceof EthernetConnection) {
			if (new IpAddressDialog(transceiver, this.settings).isConnected()) {
				// The dialog's test connection is closed; the link opens its own with the same address.
				transceiver.disconnect();
				open = this.commLink.openTcpPort(((EthernetConnection) transceiver).getHost(),
						((EthernetConnection) transceiver).getPort());
			}
		} else if (transceiver instanceof FT_Transceiver) {
			long[][] locations;
			try {
				// Each entry holds, at [0], the location passed to openUsbDevice and, at [1], the
				// product id shown to the user.
				locations = (long[][]) transceiver.getLocation();
			} catch (UnsatisfiedLinkError e) {
				// without the native USB library no device is listed
				locations = new long[0][];
			}
			String[] pids = new String[locations.length];
			for (int i = 0; i < locations.length; i++) {
				// The PID is shown in lowercase hex. For example, 255 is shown as "0xff".
				pids[i] = "0x" + Long.toHexString(locations[i][1]);
			}
			// choose returns -1 on cancel or an empty list, which leaves open false.
			int choice = choose("Select device (PID) to connect to.", pids);
			open = choice >= 0 && this.commLink.openUsbDevice(locations[choice][0]);
		} else if (transceiver instanceof ComUsb3) {
			ComUsb3[] devices;
			try {
				devices = ComUsb3.listDevices();
			} catch (UnsatisfiedLinkError e) {
				devices = new ComUsb3[0];
			}
			String[] pids = new String[devices.length];
			for (int i = 0; i < devices.length; i++) {
				pids[i] = "0x" + Long.toHexString(devices[i].getPid());
			}
			int choice = choose("Select device (PID) to connect to.", pids);
			// ComUsb3 devices are opened by their index in the list, not by a location.
			open = choice >= 0 && this.commLink.openUsbDevice(choice);
		} else if (transceiver != null) {
			String[] ports = (String[]) transceiver.getLocation();
			int choice = choose("Select port to connect to.", ports);
			open = choice >= 0 && this.commLink.openSerialPort(ports[choice]);
		}
		if (!open) {
			return false;
		}
		// A port that opened but got no identification is closed again, and the program goes on
		// without a device.
		if (!initializeDevice()) {
			JOptionPane.showMessageDialog(null, "The device did not answer.", "Error", JOptionPane.ERROR_MESSAGE);
			this.commLink.closePort();
			return false;
		}
		return true;
	}

	/**
	 * Identifies the device on the open link, binds its handler and sets the device type. False
	 * when no device answered.
	 */
	public final Boolean initializeDevice() {
		// connection is set only in createDeviceSetup, so null after the fetch means no device
		// identified itself.
		this.commLink.fetchMeasurement(true);
		if (this.connection == null) {
			return false;
		}
		this.commLink.bindDevice();
		if (this.connection.getHandler() instanceof OrganoPlateDevice) {
			// the plate readers report their contact board on the init command, as after a reconnect
			OrganoPlateDevice plate = (OrganoPlateDevice) this.connection.getHandler();
			// The init flag is cleared first, so the wait below sees only the answer to this
			// command.
			plate.resetInitialized();
			this.commLink.sendCommand(OrganoPlateDevice.buildInitCommand());
			// The wait lasts at most about 100 ms (10 x 10 ms). The magic bytes are sent whether
			// or not the plate answered.
			for (int t = 0; !plate.isInitialized() && t < 10; t++) {
				MathDspUtils.sleepMillis(10);
			}
			this.commLink.transmit(OrganoPlateDevice.getMagicBytes());
		} else if (this.connection.getHandler() instanceof Isx3Device2) {
			// the ISX-3 types report the modules at their ports (ext port, internal mux), whose
			// channels the setup dialogs offer, on this query
			this.commLink.sendCommand(CommandFactory.readStateB());
		} else if (this.connection.getHandler() instanceof Isx5v2Device && ((Isx5v2Device) this.connection.getHandler()).getIsx3Indices() != null) {
			// and so do the ISX-3 modules of an ISX-5, each selected in its slot
			for (int slot : ((Isx5v2Device) this.connection.getHandler()).getIsx3Indices()) {
				this.commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {slot}));
				this.commLink.sendCommand(CommandFactory.readStateB());
			}
			this.commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {-1}));
		}
		// The device type is set only here. After a failed connect or a disconnect, it keeps the
		// value of the last device.
		deviceType = deviceTypeOf(this.connection.getDeviceId(), this.connection.getHandler());
		return true;
	}

	/** Index of the chosen entry, -1 for none or cancel. */
	private static int choose(String message, String[] entries) {
		// A null or empty list shows a message and is treated as a cancel.
		if (entries == null || entries.length == 0) {
			JOptionPane.showMessageDialog(null, "No product is available.", "Error", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		Object selected = JOptionPane.showInputDialog(null, message, "product selection",
				JOptionPane.QUESTION_MESSAGE, null, entries, entries[0]);
		// indexOf of a cancelled dialog's null is -1.
		return java.util.Arrays.asList(entries).indexOf(selected);
	}

	/**
	 * The panel family of a device, from the project id of its firmware info; an ISX-5 whose slots
	 * all hold potentiostat modules is a PGSTAT, one with Epcos modules a PGEIS (its slot groups).
	 */
	private static DeviceType deviceTypeOf(DeviceFirmwareInfo info, Device handler) {
		// Without firmware info, or when fromProjectId gives null, the type is ISX3.
		de.dalrero.mathdsp.hardware.DeviceType project = info == null ? null
				: de.dalrero.mathdsp.hardware.DeviceType.fromProjectId(info.getHardwareId());
		if (project == null) {
			return DeviceType.ISX3;
		}
		switch (project) {
			case ISX5V2:
				// The all-ISX5 check comes first, so an ISX-5 that matches both checks is a
				// PGSTAT.
				return handler instanceof Isx5v2Device && ((Isx5v2Device) handler).isAllIsx5() ? DeviceType.PGSTAT
						: handler instanceof Isx5v2Device && ((Isx5v2Device) handler).getDevices().stream().anyMatch(EpcosDevice.class::isInstance) ? DeviceType.PGEIS : DeviceType.ISX5;
			case ECX2_32:
				return DeviceType.ECX2_32;
			case ECX8_ELECTROCHEM:
				return DeviceType.ELECTROCHEM;
			case EPCOS:
				return DeviceType.PGEIS;
			case PGSTAT:
			case S_PGSTAT:
			case AS_PGSTAT_2103:
				return DeviceType.PGSTAT;
			default:
				return DeviceType.ISX3;
		}
	}

	/** Called by the link with the id of a device that has no holder yet. */
	public final void createDeviceSetup(DeviceFirmwareInfo deviceId) {
		// A new holder replaces the old one. Its handler is bound afterwards by bindDevice in
		// initializeDevice.
		this.connection = new Device2(deviceId);
	}

	/** Called by the link after each id query; keeps the title of the main window current. */
	public final void updateDeviceId(DeviceFirmwareInfo deviceId) {
		if (this.mainWindow != null) {
			this.mainWindow.buildTitle();
		}
	}

	/** Called by the link with the hardware info frame of the device. */
	public final void handleFrame(DeviceHardwareInfo hardwareInfo) {
		if (this.connection != null) {
			this.connection.setConfig(hardwareInfo);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "progress" events are handled, such as those of the measurement worker registered
		// in startMeasurement. The new value must be an Integer.
		if ("progress".equals(evt.getPropertyName()) && getProgressBar() != null) {
			getProgressBar().setValue((Integer) evt.getNewValue());
		}
	}

	// ------------------------------------------------------------------ identity

	public static String getAppName() {
		return APP_NAME;
	}

	/** Version string; for the MIMETAS line it starts with "MIMETAS ". */
	public static String getVersion() {
		// For example, the MIMETAS line gives "MIMETAS 1.0" and every other line gives "1.0".
		return (manufacturer == Manufacturer.MIMETAS ? "MIMETAS " : "") + VERSION;
	}

	public static Manufacturer getManufacturer() {
		return manufacturer;
	}

	public static DeviceType getDeviceType() {
		return deviceType;
	}

	public static String getDataPath() {
		return dataPath;
	}

	/** Names of the connected devices; one entry "none" without a device. */
	public final String[] getDeviceNames() {
		if (this.connection == null) {
			return new String[] {"none"};
		}
		return new String[] {this.connection.toString()};
	}

	/**
	 * Device id, ARM firmware and FPGA firmware of the connected device, for the about screens
	 * and their copy buttons.
	 */
	public final String[] getSerialStrings() {
		DeviceFirmwareInfo id = this.connection == null ? null : this.connection.getDeviceId();
		if (id == null) {
			// The array always has three entries, so openAbout can read indices 0 to 2 with or
			// without a device.
			return new String[] {"none", "", ""};
		}
		return new String[] {id.toString(), "ARM: " + id.toArmString(), "FPGA: " + id.toFpgaString()};
	}

	// ------------------------------------------------------------------ roles

	/** Device holder of the connected device, null without a device. */
	public final Device2 getConnection() {
		return this.connection;
	}

	public final CommLink getCommLink() {
		return this.commLink;
	}

	public final MainWindow getMainWindow() {
		return this.mainWindow;
	}

	public final AppSettings getSettings() {
		return this.settings;
	}

	public final Vector<PlotterWindow> getPlotterWindows() {
		return this.plotterWindows;
	}

	/** The complex plot frames, the last one is the active one. */
	public final Vector<PlotterFrame> getPlotterManager() {
		return this.plotterManager;
	}

	/** Progress bar of the panel the main window shows. */
	public final JProgressBar getProgressBar() {
		// This is null before the main window exists, for example during start, so callers such as
		// propertyChange check for it.
		if (this.mainWindow == null || this.mainWindow.getDeviceView() == null) {
			return null;
		}
		return this.mainWindow.getDeviceView().getProgressBar();
	}

	// ------------------------------------------------------------------ save folders

	public final String[] getSaveDirectories() {
		// The live array is returned, so a caller that writes into it changes the folders auto
		// save uses.
		return this.saveDirectories;
	}

	/** The auto save flags; the PGEIS panel's are its "Autosave 1" and "Autosave 2" boxes. */
	public final boolean[] getAutoSaveFlags() {
		// With a MeasurementPanel2, the panel's boxes take the place of the stored flags.
		// setAutoSaveEnabled updates both.
		if (this.mainWindow != null && this.mainWindow.getDeviceView() instanceof MeasurementPanel2) {
			return ((MeasurementPanel2) this.mainWindow.getDeviceView()).getAutoSaveStates();
		}
		return this.autoSaveFlags;
	}

	/** Creates the data folder and the auto save folders that are set. */
	public final void createDirectories() {
		// Folders that already exist are left as they are.
		new File(dataPath).mkdirs();
		for (String dir : this.saveDirectories) {
			if (dir != null && !dir.equals("")) {
				new File(dir).mkdirs();
			}
		}
	}

	/**
	 * Lets the user choose auto save folder 1 (index 0) or 2 (index 1) and stores it in the
	 * settings. Returns false when the user cancels.
	 */
	public final boolean chooseDirectory(int index) {
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.Folder,
				DalreroFileChooser.DialogMode.SAVE);
		if (!chooser.confirmSelection()) {
			return false;
		}
		// A separator is appended, because callers append file names directly to the folder
		// string.
		String dir = chooser.getSelectedFile().toString() + File.separator;
		this.saveDirectories[index] = dir;
		if (index == 0) {
			this.settings.setAutosaveLocation1(dir);
		} else {
			// Folder 2 is stored through the generic property key. The change is saved right away,
			// not only at shutdown.
			this.settings.setProperty("autosavelocation2", dir);
		}
		this.settings.saveSettings();
		return true;
	}

	/** Switches auto save to folder 1 on and asks for the folder when none is set. */
	public final void promptSavePath() {
		if (!chooseDirectory(0)) {
			// Cancelling the folder choice switches auto save 1 off.
			this.autoSaveFlags[0] = false;
		}
	}

	/**
	 * Writes spectra into one spectrum data file: path itself, or "path + name.dat" when a name
	 * (the auto save time stamp) is given. chosenFile is the file the user picked, if any.
	 */
	public final void saveSpectra(Vector<FrequencySpectrum> spectra, String path, File chosenFile, String name,
			boolean autoSave) {
		// An empty list writes nothing and leaves lastDirectory unchanged.
		if (spectra.isEmpty()) {
			return;
		}
		// For example, path "out/" and name "run1" give "out/run1.dat".
		String fileName = name == null ? path : path + name + ".dat";
		FrequencySpectrum.writeSpectra(fileName, spectra.toArray(new FrequencySpectrum[0]));
		if (chosenFile != null) {
			this.lastDirectory = chosenFile.getParent();
		}
	}

	/**
	 * "save Leicester": the spectra selected in the data tree as one plain CSV table, a frequency
	 * column followed by |Z| [Ohm] and phase [deg] of each spectrum. All need the same frequencies.
	 */
	public final void saveLeicesterFile() {
		Vector<FrequencySpectrum> specs = new Vector<FrequencySpectrum>();
		Object[] selected = dataTree().selectedObjects();
		for (int i = 0; selected != null && i < selected.length; i++) {
			if (selected[i] instanceof FrequencySpectrum) {
				specs.add((FrequencySpectrum) selected[i]);
			}
		}
		if (specs.isEmpty()) {
			JOptionPane.showMessageDialog(this.mainWindow, "No spectrum selected.", "", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The first spectrum's frequencies are the row base, and every spectrum must match them
		// exactly.
		double[] f = specs.get(0).getFrequencies();
		for (FrequencySpectrum spec : specs) {
			if (!java.util.Arrays.equals(f, spec.getFrequencies())) {
				JOptionPane.showMessageDialog(this.mainWindow, "Frequencybase of selected spectra does not match.",
						"Save Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.CSV,
				DalreroFileChooser.DialogMode.SAVE);
		if (!chooser.confirmSelection()) {
			return;
		}
		this.lastDirectory = chooser.getCurrentDirectory().toString();
		String fileName = chooser.getSelectedFile().toString();
		// The extension check ignores case, so "a.CSV" is kept as it is.
		if (!fileName.toLowerCase().endsWith(".csv")) {
			fileName += ".csv";
		}
		// try-with-resources closes the writer on an error too. With two spectra, a row reads f,
		// |Z|1, phase1, |Z|2, phase2.
		try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter(fileName))) {
			StringBuilder line = new StringBuilder("frequency[Hz]");
			for (FrequencySpectrum spec : specs) {
				line.append(",").append(spec).append(" |Z|[Ohm],").append(spec).append(" phase[deg]");
			}
			out.println(line);
			for (int j = 0; j < f.length; j++) {
				line = new StringBuilder().append(f[j]);
				for (FrequencySpectrum spec : specs) {
					line.append(",").append(spec.getMagnitudes()[j]).append(",").append(spec.getPhaseDegrees()[j]);
				}
				out.println(line);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this.mainWindow, e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ------------------------------------------------------------------ plot windows

	/** A new empty plot window on the desktop, also the last of getPlotterWindows(). */
	public final PlotterWindow createPlotterWindow() {
		PlotterWindow window = new PlotterWindow(this);
		// The window is appended last, so lastElement() right after this call is this window.
		this.plotterWindows.addElement(window);
		return window;
	}

	/** Opens a plot grid with the layout given as cell counts per row, e.g. "1 2". */
	public final void createPlotterGrid(String layout) {
		// For example, "1 2" gives a row of 1 cell and a row of 2 cells. A token that is not a
		// number throws NumberFormatException.
		String[] rows = layout.trim().split(" ");
		int[] cells = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			cells[i] = Integer.parseInt(rows[i]);
		}
		showPlotterGrid(new PlotterGrid(this, cells));
	}

	/** Asks for the layout of a new plot grid. */
	public final void newPlotterGrid() {
		String layout = JOptionPane.showInputDialog(this.mainWindow,
				"Plots per row, separated by blanks (e.g. \"2 3\")", "new Plottergrid", JOptionPane.QUESTION_MESSAGE);
		// Only digits 1 to 9 separated by blanks pass, so "2 10" is rejected. Runs of blanks are
		// squeezed to one.
		if (layout != null && layout.trim().matches("[1-9]( +[1-9])*")) {
			createPlotterGrid(layout.trim().replaceAll(" +", " "));
		}
	}

	/** Opens a saved plot grid. */
	public final void loadPlotterGrid() {
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.Grid,
				DalreroFileChooser.DialogMode.LOAD);
		if (chooser.confirmSelection()) {
			PlotterGrid grid = PlotterGrid.load(this, chooser.getSelectedFile());
			if (grid != null) {
				showPlotterGrid(grid);
			}
		}
	}

	/** Plot grid of |Z| per channel of the setup. */
	public final void addAbsGrid(BaseSetup setup) {
		addGrid(setup, SpectrumTrace.TraceType.IMPEDANCE_ABS);
	}

	/** Plot grid of |Z| and phase per channel of the setup. */
	public final void addAbsPhaseGrid(BaseSetup setup) {
		addGrid(setup, SpectrumTrace.TraceType.IMPEDANCE_ABS, SpectrumTrace.TraceType.IMPEDANCE_PHI_DEG);
	}

	/** Plot grid of conductivity and permittivity per channel of the setup. */
	public final void addConductivityGrid(MeasurementSetup2 setup) {
		addGrid(setup, SpectrumTrace.TraceType.CONDUCTIVITY, SpectrumTrace.TraceType.PERMITTIVITY);
	}

	/** Plot grid of the real and imaginary capacitance per channel of the setup. */
	public final void addComplexCapacitanceGrid(MeasurementSetup2 setup) {
		addGrid(setup, SpectrumTrace.TraceType.CAPACITANCE_REAL, SpectrumTrace.TraceType.CAPACITANCE_IMAG);
	}

	/** Plot grid laid out by the user in the plot grid wizard. */
	public final void addCustomGrid(Object setup) {
		// Every setup other than a MeasurementSetup5 is cast to MeasurementSetup2, so other types
		// throw ClassCastException.
		PlotterGridWizard wizard = setup instanceof MeasurementSetup5 ? new PlotterGridWizard(this, (MeasurementSetup5) setup)
				: new PlotterGridWizard(this, (MeasurementSetup2) setup);
		PlotterGrid grid = wizard.createGrid();
		if (grid != null) {
			showPlotterGrid(grid);
		}
	}

	/**
	 * One row per trace type and one column per channel of the setup, each plot following the
	 * current measurement of its channel. Setups other than MeasurementSetup2 go through the
	 * wizard.
	 */
	private void addGrid(BaseSetup setup, SpectrumTrace.TraceType... types) {
		if (!(setup instanceof MeasurementSetup2)) {
			addCustomGrid(setup);
			return;
		}
		Vector<?> channels = ((MeasurementSetup2) setup).getMuxSettings();
		int[] layout = new int[types.length];
		// Each row has one cell per mux channel. For example, 2 types and 4 channels give the
		// layout {4, 4} with cells 0 to 7.
		java.util.Arrays.fill(layout, channels.size());
		PlotterGrid grid = new PlotterGrid(this, layout);
		for (int t = 0; t < types.length; t++) {
			for (int i = 0; i < channels.size(); i++) {
				Trace source = new Trace(new DefaultMutableTreeNode(channels.get(i)), Trace.TraceType.CURRENT,
						new FrequencySpectrum[] {new FrequencySpectrum(1)}, 1);
				// The cell is type row times channel count plus channel. For example, type 1 and
				// channel 2 of 4 channels is cell 6.
				grid.addPlotter(t * channels.size() + i, new SpectrumTrace[] {new SpectrumTrace(types[t],
						SpectrumTrace.ComparisonMode.SINGLE, new Trace[] {source}, SpectrumTrace.AxisScale.linear)});
			}
		}
		showPlotterGrid(grid);
	}

	private void showPlotterGrid(PlotterGrid grid) {
		javax.swing.JInternalFrame frame = new javax.swing.JInternalFrame("Plottergrid", true, true, true, true);
		frame.setFrameIcon(this.frameIcon);
		frame.setContentPane(grid.getPanel());
		this.mainWindow.getDesktop().add(frame);
		frame.pack();
		frame.setVisible(true);
		try {
			// The frame is maximized after it is shown. A veto leaves it at its packed size.
			frame.setMaximum(true);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------ data tree and plots

	/** The data tree of the panel the main window shows. */
	private DataTree dataTree() {
		// Before the main window exists, this throws NullPointerException.
		return this.mainWindow.getDeviceView().getData();
	}

	/** The setup selected in the data tree, or the setup the selected data lies under; null without one. */
	public final BaseSetup getCurrentSetup() {
		DefaultMutableTreeNode node = dataTree().selectedNode();
		// The walk goes up from the selected node. The result is null when neither the node nor
		// any ancestor holds a BaseSetup.
		while (node != null && !(node.getUserObject() instanceof BaseSetup)) {
			node = (DefaultMutableTreeNode) node.getParent();
		}
		return node == null ? null : (BaseSetup) node.getUserObject();
	}

	/** The handler of the connected device, null without a device. */
	private Device device() {
		return this.connection == null ? null : this.connection.getHandler();
	}

	/** Shows the signal in a new plot window. */
	public final void showSignal(Signal signal) {
		this.plotterWindows.addElement(new PlotterWindow(this, signal));
	}

	/** Shows the measurement in a new plot window. */
	public final void openMeasurement(BioImpMeasurement measurement) {
		this.plotterWindows.addElement(new PlotterWindow(this, measurement));
	}

	/**
	 * Shows the spectrum: with mode 24 as Nyquist plot (-Im over Re) in a new window, otherwise its
	 * magnitude over frequency; with button 1 and shift or ctrl (modes 17, 18) in the last plot
	 * window, otherwise in a new one.
	 */
	public final void showSpectrum(FrequencySpectrum spectrum, int mode) {
		PlotterWindow window;
		// Modes 17 and 18 reuse the last window only when one exists; otherwise a new one is made.
		if ((mode == 17 || mode == 18) && !this.plotterWindows.isEmpty()) {
			window = this.plotterWindows.lastElement();
		} else {
			window = createPlotterWindow();
		}
		if (mode == 24) {
			double[] imag = spectrum.getImag();
			// The imaginary part is negated, so values with a negative imaginary part plot above
			// the axis.
			double[] negated = new double[imag.length];
			for (int i = 0; i < imag.length; i++) {
				negated[i] = -imag[i];
			}
			window.addSignalAt(0, new Signal(spectrum.getReal(), negated, spectrum.toString()));
		} else {
			window.addSignalAt(0, new Signal(spectrum.getFrequencies(), spectrum.getAbsoluteValues(), spectrum.toString()));
		}
		window.refresh();
	}

	/** Shows the signals of a loaded recording in a new plot window. */
	public final void showDataset(Hdf5Loader recording, int modifiers) {
		PlotterWindow window = createPlotterWindow();
		for (Signal signal : recording.getSignals()) {
			window.addSignalAt(0, signal);
		}
		window.refresh();
	}

	/** Shows x-y data in a window of its own. */
	public final void showXYData(XYData data) {
		new PlotWindow(data, this.settings).showWindow();
	}

	/**
	 * Shows a matrix in the given plot window, or in a new one when window is null: for mode 24
	 * (alt, I-V diagram) its current over its voltage, for 17 (shift) its voltage, for 18 (ctrl)
	 * its current and otherwise each column over its time. A new I-V window is titled "I-V", so
	 * later I-V matrices can be added to it.
	 */
	public final void showMatrix(Matrix matrix, int mode, PlotterWindow window) {
		PlotterWindow target = window == null ? createPlotterWindow() : window;
		// For example, the labels Time, Step, Voltage, Current give time 0, voltage 2 and current
		// 3. Without labels the indices are 0, 1 and 2.
		String[] labels = matrix.getLabels();
		// time, voltage and current: the columns of these names (a PGSTAT run's matrix is Time,
		// Step, Voltage, Current ...), else the first three as SetupPanel2 takes them
		int time = column(labels, "Time", 0);
		int voltage = column(labels, "Voltage", 1);
		int current = column(labels, "Current", 2);
		if (mode == 24) {
			if (window == null) {
				// Only a new window is titled. A window passed in keeps its title.
				target.setTitle("I-V");
			}
			target.addSignalAt(0, new Signal(matrix.getColumn(voltage), matrix.getColumn(current), matrix.getName()));
		} else {
			// over time: shift the voltage, ctrl the current, else every column
			for (int c = 0; c < matrix.columnCount(); c++) {
				// Mode 17 takes only the voltage column and mode 18 only the current column. Any
				// other mode takes every column except time.
				if (mode == 17 ? c == voltage : mode == 18 ? c == current : c != time) {
					// A missing or null label becomes "column c", for example "column 4".
					String label = labels != null && c < labels.length && labels[c] != null ? labels[c] : "column " + c;
					target.addSignalAt(0, new Signal(matrix.getColumn(time), matrix.getColumn(c), matrix.getName() + " " + label));
				}
			}
		}
		target.refresh();
	}

	/** The first column whose label starts with name, else the column given. */
	private static int column(String[] labels, String name, int otherwise) {
		for (int c = 0; labels != null && c < labels.length; c++) {
			if (labels[c] != null && labels[c].startsWith(name)) {
				return c;
			}
		}
		return otherwise;
	}

	/** Opens the statistics of a signal on the desktop. */
	public final void showStatistics(Signal signal) {
		StatisticsFrame frame = new StatisticsFrame(signal);
		this.mainWindow.getDesktop().add(frame);
		frame.setVisible(true);
	}

	/** Shows what is known about the object selected in the data tree. */
	public final void showInfo() {
		Object selected = dataTree().selectedObject();
		if (selected == null) {
			return;
		}
		String info;
		if (selected instanceof FrequencySpectrum) {
			FrequencySpectrum spectrum = (FrequencySpectrum) selected;
			double[] f = spectrum.getFrequencies();
			// For example, this gives "Frequencies: 3 (10.0 Hz - 1000.0 Hz)". An empty spectrum
			// shows no range.
			info = "Name: " + spectrum.getName() + "\nChannel: " + spectrum.getChannelName() + "\nFrequencies: " + f.length
					+ (f.length > 0 ? " (" + f[0] + " Hz - " + f[f.length - 1] + " Hz)" : "");
		} else if (selected instanceof Signal) {
			Signal signal = (Signal) selected;
			info = "Name: " + signal.getName() + "\nSamples: " + signal.getLength();
		} else if (selected instanceof Matrix) {
			Matrix matrix = (Matrix) selected;
			info = "Name: " + matrix.getName() + "\nRows: " + matrix.getRowCount() + "\nColumns: " + matrix.columnCount();
		} else {
			info = selected.toString();
		}
		JOptionPane.showMessageDialog(this.mainWindow, info, "Info", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the difference of each spectrum to the first one, of the magnitude (part 1) or the
	 * phase (part 2), absolute or relative to the first spectrum in percent.
	 */
	public final void compareSpectra(FrequencySpectrum[] spectra, boolean relative, int part) {
		// spectra must hold at least one entry. spectra[0] is the reference and gets no curve of
		// its own.
		double[] f = spectra[0].getFrequencies();
		// Part 2 selects the phase. Any other value selects the magnitude.
		double[] reference = part == 2 ? spectra[0].getPhaseDegrees() : spectra[0].getAbsoluteValues();
		for (int i = 1; i < spectra.length; i++) {
			if (!java.util.Arrays.equals(f, spectra[i].getFrequencies())) {
				JOptionPane.showMessageDialog(this.mainWindow, "Frequencybase of selected spectra does not match.",
						"Data-Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		PlotterWindow window = createPlotterWindow();
		for (int i = 1; i < spectra.length; i++) {
			double[] values = part == 2 ? spectra[i].getPhaseDegrees() : spectra[i].getAbsoluteValues();
			window.addSignalAt(0, new Signal(f, difference(values, reference, relative),
					spectra[i].toString() + " - " + spectra[0].toString()));
		}
		window.refresh();
	}

	/** Shows the difference of each signal to the first one, absolute or relative in percent. */
	public final void showSignalDifference(Signal[] signals, boolean relative) {
		for (int i = 1; i < signals.length; i++) {
			// Only the lengths are compared. The x values of signals[0] are used for every curve.
			if (signals[i].getLength() != signals[0].getLength()) {
				JOptionPane.showMessageDialog(this.mainWindow, "The selected signals differ in length.",
						"Data-Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		PlotterWindow window = createPlotterWindow();
		for (int i = 1; i < signals.length; i++) {
			window.addSignalAt(0, new Signal(signals[0].getX(), difference(signals[i].getY(), signals[0].getY(), relative),
					signals[i].getName() + " - " + signals[0].getName()));
		}
		window.refresh();
	}

	private static double[] difference(double[] values, double[] reference, boolean relative) {
		double[] result = new double[values.length];
		for (int k = 0; k < values.length; k++) {
			result[k] = values[k] - reference[k];
			// Relative is (v - r) / r * 100. For example, v = 110 and r = 100 give 10. With r = 0
			// the result is Infinity or NaN.
			if (relative) {
				result[k] = result[k] / reference[k] * 100.0;
			}
		}
		return result;
	}

	/** Joins spectra of adjacent frequency ranges into one and shows it. */
	public final void showStitchedSpectrum(FrequencySpectrum[] spectra) {
		ArrayList<FrequencySpectrum> stitched = DataTreeActions.stitchSpectra(new ArrayList<FrequencySpectrum>(java.util.Arrays.asList(spectra)));
		PlotterWindow window = createPlotterWindow();
		for (FrequencySpectrum spectrum : stitched) {
			window.addSignalAt(0, new Signal(spectrum.getFrequencies(), spectrum.getAbsoluteValues(), spectrum.toString()));
		}
		window.refresh();
	}

	/**
	 * Shows the course of the magnitude at each frequency over the spectra selected in the data
	 * tree, in the order of the tree.
	 */
	public final void showKinetic() {
		ArrayList<FrequencySpectrum> spectra = new ArrayList<FrequencySpectrum>();
		for (Object selected : dataTree().selectedObjects()) {
			if (selected instanceof FrequencySpectrum) {
				spectra.add((FrequencySpectrum) selected);
			}
		}
		// All spectra are read at the first spectrum's frequency indices, so a spectrum with fewer
		// values throws.
		if (spectra.size() < 2) {
			JOptionPane.showMessageDialog(this.mainWindow, "Function needs at least two Frequencyspectra", "Data-Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		double[] f = spectra.get(0).getFrequencies();
		// x is the position in the selection: 0, 1, 2 and so on.
		double[] index = new double[spectra.size()];
		for (int i = 0; i < index.length; i++) {
			index[i] = i;
		}
		PlotterWindow window = createPlotterWindow();
		for (int k = 0; k < f.length; k++) {
			double[] values = new double[spectra.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = spectra.get(i).getAbsoluteValues()[k];
			}
			window.addSignalAt(0, new Signal(index, values, f[k] + " Hz"));
		}
		window.refresh();
	}

	/**
	 * Shows the voltage spectra of one injection pair of an EIT frame, or with an electrode
	 * pattern the differences of the measuring pairs (pattern[0][k] - pattern[1][k], electrodes
	 * numbered from 1). The mode
	 * picks the view: 0 magnitude, 1 real part, 2 Nyquist, 3 phase, 4 imaginary part.
	 */
	public final void showVoltageSpectra(FrequencySpectrum[] spectra, int[] injection, int[][] pattern, String label, int mode) {
		PlotterWindow window = createPlotterWindow();
		window.setTitle(label + " (" + injection[0] + "," + injection[1] + ")");
		double[] f = spectra[0].getFrequencies();
		// With a pattern there is one curve per measuring pair; without one, there is one curve
		// per spectrum.
		int count = pattern == null ? spectra.length : pattern[0].length;
		for (int k = 0; k < count; k++) {
			Complex[] values = new Complex[f.length];
			for (int i = 0; i < f.length; i++) {
				// Electrode numbers start at 1, so the pair (3, 1) subtracts spectra[0] from
				// spectra[2].
				values[i] = pattern == null ? spectra[k].phasors[i]
						: spectra[pattern[0][k] - 1].phasors[i].subtract(spectra[pattern[1][k] - 1].phasors[i]);
			}
			addView(window, f, values, pattern == null ? "U" + (k + 1) : "U(" + pattern[0][k] + "," + pattern[1][k] + ")", mode);
		}
		window.refresh();
	}

	/** Shows the spectra of one channel of an EIT frame under the given names, in the view of the mode (see showVoltageSpectra). */
	public final void showChannelSpectra(FrequencySpectrum[] spectra, int[] injection, String label, String[] names, int mode) {
		PlotterWindow window = createPlotterWindow();
		window.setTitle(label + " (" + injection[0] + "," + injection[1] + ")");
		for (int k = 0; k < spectra.length; k++) {
			if (spectra[k] != null) {
				addView(window, spectra[k].getFrequencies(), spectra[k].phasors, names[k], mode);
			}
		}
		window.refresh();
	}

	/**
	 * U-shape plot of a compensated EIT frame: the compensated voltage of each measuring pair of
	 * the injection at the first frequency, over the pair number; mode 0 magnitude, 1 real part,
	 * 2 Nyquist.
	 */
	public final void showEitDataUShape(EitData data, int injection, int mode) {
		int[][] pattern = data.getElectrodePattern();
		// eitPlotController must be set here, because the calibration spectra come from it.
		FrequencySpectrum[] calibration = this.eitPlotController.getCalibrationSpecs();
		double[] pairs = new double[pattern[0].length];
		Complex[] values = new Complex[pairs.length];
		for (int k = 0; k < pairs.length; k++) {
			// Pair numbers start at 1, so 16 pairs give x values 1 to 16.
			pairs[k] = k + 1;
			values[k] = data.getCalibratedMeasurement(injection, pattern[0][k] - 1, pattern[1][k] - 1, 0, calibration);
		}
		PlotterWindow window = createPlotterWindow();
		window.setTitle(data.getLabel() + " (U-shape Plot)");
		addView(window, pairs, values, data.getLabel(), mode);
		window.refresh();
	}

	/** Adds complex values over x in the view of the mode (see showVoltageSpectra). */
	private static void addView(PlotterWindow window, double[] x, Complex[] values, String name, int mode) {
		double[] a = new double[values.length];
		double[] b = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			// Mode 0 and any mode not listed give |Z|. In mode 2, a is the real part and b is -Im.
			a[i] = mode == 1 || mode == 2 ? values[i].getReal() : mode == 3 ? values[i].getPhase() : mode == 4 ? values[i].getImag() : values[i].getAbs();
			b[i] = -values[i].getImag();
		}
		// Only mode 2 ignores x and plots b over a.
		window.addSignalAt(0, mode == 2 ? new Signal(a, b, name) : new Signal(x, a, name));
	}

	/**
	 * Surface plot of the spectra selected in the data tree: magnitude over frequency and the
	 * number of the spectrum.
	 */
	public final void showSurfacePlot() {
		ArrayList<FrequencySpectrum> spectra = new ArrayList<FrequencySpectrum>();
		for (Object selected : dataTree().selectedObjects()) {
			if (selected instanceof FrequencySpectrum) {
				spectra.add((FrequencySpectrum) selected);
			}
		}
		if (spectra.size() < 2) {
			JOptionPane.showMessageDialog(this.mainWindow, "Function needs at least two Frequencyspectra", "Data-Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		double[] f = spectra.get(0).getFrequencies();
		// Row 0 holds the frequencies, column 0 the spectrum numbers, the cells the magnitudes.
		Matrix raster = new Matrix(spectra.size() + 1, f.length + 1);
		for (int c = 0; c < f.length; c++) {
			raster.set(0, c + 1, f[c]);
		}
		for (int r = 0; r < spectra.size(); r++) {
			raster.set(r + 1, 0, r + 1);
			double[] magnitudes = spectra.get(r).getAbsoluteValues();
			// A spectrum with fewer magnitudes leaves the rest of its row unset.
			for (int c = 0; c < f.length && c < magnitudes.length; c++) {
				raster.set(r + 1, c + 1, magnitudes[c]);
			}
		}
		new PlotWindow(new SurfacePlot(raster, true, this.settings)).showWindow();
	}

	/** Drops the compensation data of the setups selected in the data tree. */
	public final void resetCompensation() {
		// This returns without a selection. The selection is read again for the loop.
		if (dataTree().selectedObjects() == null) {
			return;
		}
		for (Object selected : dataTree().selectedObjects()) {
			// A MeasurementSetup2 loses its calibration. A PgStatSetup with compensation has it
			// initialized again, and one without compensation is left as it is.
			if (selected instanceof MeasurementSetup2) {
				((MeasurementSetup2) selected).clearCalibration();
			} else if (selected instanceof PgStatSetup && ((PgStatSetup) selected).getCompensation() != null) {
				((PgStatSetup) selected).initCompensation();
			}
		}
		dataTree().repaint();
	}

	/** PGSTAT panel: the gain and offset compensation data of the connected PGStat device. */
	public final void showCompensationInfo() {
		// Without a PGStat handler nothing happens, and no message is shown.
		if (this.connection != null && this.connection.getHandler() instanceof PGStatDevice) {
			GetCompensationDataController.setCommunicationInterface(this.commLink);
			GetCompensationDataController.open((PGStatDevice) this.connection.getHandler());
		}
	}

	/** Puts the compensation spectra of the PGStat setup selected in the data tree into a tree folder. */
	public final void addCompensationSpectra() {
		Object selected = dataTree().selectedObject();
		if (!(selected instanceof PgStatSetup) || ((PgStatSetup) selected).getCompensation() == null) {
			return;
		}
		FrequencySpectrum[][][] compensation = ((PgStatSetup) selected).getCompensation();
		for (int range = 0; range < compensation.length; range++) {
			for (int channel = 0; channel < compensation[range].length; channel++) {
				for (int index = 0; index < compensation[range][channel].length; index++) {
					if (compensation[range][channel][index] != null) {
						// Every non-null spectrum of every range and channel goes into one folder,
						// "Compensation <setup>".
						dataTree().addSpectrumToFolder(compensation[range][channel][index].copy(),
								"Compensation " + selected.toString());
					}
				}
			}
		}
	}

	/**
	 * Writes the compensation spectra of the selected PGStat setup into a folder, one file per
	 * spectrum named range_channel_index.spec.
	 */
	public final void saveCompensationData() {
		Object selected = dataTree().selectedObject();
		if (!(selected instanceof PgStatSetup) || ((PgStatSetup) selected).getCompensation() == null) {
			return;
		}
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.Folder,
				DalreroFileChooser.DialogMode.SAVE);
		if (!chooser.confirmSelection()) {
			return;
		}
		File folder = chooser.getSelectedFile();
		folder.mkdirs();
		FrequencySpectrum[][][] compensation = ((PgStatSetup) selected).getCompensation();
		for (int range = 0; range < compensation.length; range++) {
			for (int channel = 0; channel < compensation[range].length; channel++) {
				for (int index = 0; index < compensation[range][channel].length; index++) {
					if (compensation[range][channel][index] != null) {
						// For example, range 1, channel 0, index 2 is written as "1_0_2.spec".
						// loadCompensationData parses this name back.
						FrequencySpectrum.writeSpectra(new File(folder, range + "_" + channel + "_" + index + ".spec").toString(),
								new FrequencySpectrum[] {compensation[range][channel][index]});
					}
				}
			}
		}
	}

	/** Reads compensation spectra written by saveCompensationData into the selected PGStat setup. */
	public final void loadCompensationData() {
		Object selected = dataTree().selectedObject();
		if (!(selected instanceof PgStatSetup)) {
			return;
		}
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.Folder,
				DalreroFileChooser.DialogMode.LOAD);
		// listFiles is null for a path that is not a readable folder.
		if (!chooser.confirmSelection() || chooser.getSelectedFile().listFiles() == null) {
			return;
		}
		PgStatSetup setup = (PgStatSetup) selected;
		// An empty compensation store is made first, so setCompensation has a store to write into.
		if (setup.getCompensation() == null) {
			setup.initCompensation();
		}
		for (File file : chooser.getSelectedFile().listFiles()) {
			// Names not of the form a_b_c.spec are skipped. A non-numeric part throws
			// NumberFormatException. Only the first spectrum of each file is used.
			String[] index = file.getName().replace(".spec", "").split("_");
			if (index.length == 3 && file.getName().endsWith(".spec")) {
				setup.setCompensation(Integer.parseInt(index[0]), Integer.parseInt(index[1]), Integer.parseInt(index[2]),
						FrequencySpectrum.readSpectra(file.toString())[0]);
			}
		}
	}

	/** Redraws the data tree after its nodes were changed. */
	public final void refreshTree() {
		((javax.swing.tree.DefaultTreeModel) dataTree().getModel()).reload();
	}

	/** Lets the user choose files and loads them into the data tree. */
	public final void loadData() {
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.Spectrum,
				DalreroFileChooser.DialogMode.LOAD);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.confirmSelection()) {
			this.lastDirectory = chooser.getCurrentDirectory().toString();
			addFiles(chooser.getSelectedFiles());
		}
	}

	/** Loads files into the "Unsorted" folder of the data tree, each by its extension. */
	public final void addFiles(File[] files) {
		for (File file : files) {
			addFile(file, "");
		}
	}

	/**
	 * Loads the files of a folder (as written by saveData(String, FileFilter)) into a tree folder
	 * of the same name; setups found there become top-level nodes and sub-folders are loaded the
	 * same way.
	 */
	public final void addFolder(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		// The files are sorted by path, so they load in name order within each folder.
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				// A sub-folder goes into a tree folder of its own name, not inside the parent's
				// tree folder.
				addFolder(file);
			} else {
				addFile(file, folder.getName());
			}
		}
	}

	private void addFile(File file, String folder) {
		// The extension is matched without regard to case, so "A.SPEC" is read as a spectrum file.
		String name = file.getName().toLowerCase();
		DataTree tree = dataTree();
		if (name.endsWith(".spec") || name.endsWith(".dat")) {
			FrequencySpectrum[] spectra = FrequencySpectrum.readSpectra(file.toString());
			for (int i = 0; spectra != null && i < spectra.length; i++) {
				tree.addSpectrumToFolder(spectra[i], folder);
			}
		} else if (name.endsWith(".sig")) {
			Signal signal = Signal.loadFromFile(file.toString());
			if (signal != null) {
				tree.addObject(signal, folder);
			}
		} else if (name.endsWith(".mat")) {
			Matrix matrix = Matrix.load(file.toString());
			if (matrix != null) {
				tree.addObject(matrix, folder);
			}
		} else if (name.endsWith(".eit")) {
			EitData eitData = EitData.load(file.toString(), false, null);
			if (eitData != null) {
				tree.addObject(eitData, folder);
			}
		} else if (name.endsWith(".meas")) {
			BioImpMeasurement measurement = BioImpMeasurement.load(file);
			if (measurement != null) {
				tree.addMeasurement(measurement);
			}
		} else if (name.endsWith(".grid")) {
			PlotterGrid grid = PlotterGrid.load(this, file);
			if (grid != null) {
				showPlotterGrid(grid);
			}
		} else if (name.endsWith(".neit") || name.endsWith(".neitb")) {
			// the channels the user selects, as signals over time, and the aux data matrix
			Object[] recording = NeitFile.readNeitFile(file.toString());
			for (int i = 0; recording != null && i < ((ArrayList<?>) recording[0]).size(); i++) {
				tree.addObject(((ArrayList<?>) recording[0]).get(i), folder);
			}
			if (recording != null && recording[2] != null) {
				tree.addObject(recording[2], folder);
			}
		} else if (name.endsWith(".h5")) {
			tree.addDataToSetup(null, new Hdf5Loader(file.toString(), this.mainWindow));
		} else if (name.endsWith(".setup")) {
			BaseSetup setup = loadSetupFile(file, device());
			if (setup != null) {
				tree.addSetup(setup);
			}
		} else {
			System.err.println("file type is not supported: " + file);
		}
	}

	/**
	 * Reads a setup file for the device (null without one); the file's "Setup type" line picks
	 * the setup class. Null when unreadable.
	 */
	public static BaseSetup loadSetupFile(File file, Device device) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// mark/reset lets the first line choose the type while the loaders that take the
			// reader still start at the top. The mark holds for a first line of up to 1024
			// characters; past that, reset throws IOException and the result is null.
			reader.mark(1024);
			String type = reader.readLine();
			reader.reset();
			if (type == null) {
				return null;
			} else if (type.startsWith("Setup type: EITsystem")) {
				return MeasurementSetup3.load(reader);
			} else if (type.startsWith("Setup type: ElectroChem")) {
				// Some loaders open the file again by name instead of using the reader.
				return MeasurementSetup4.load(file);
			} else if (type.startsWith("Setup type: ISX5")) {
				return MeasurementSetup5.loadFromFile(file, device);
			} else if (type.startsWith("Setup type: XchPGStat")) {
				return PgStatSetup.load(reader);
			} else if (type.startsWith("Setup type: MeasurementSetupColl")) {
				return MeasurementSetupCollection.readFrom(reader, device);
			} else if (type.startsWith("Setup type: MeasurementSetupExperiment")) {
				return MeasurementSetupExperiment.read(reader, device, true);
			} else if (type.startsWith("Setup type: ECX2_32")) {
				return MeasurementSetupECX2_32.load(file);
			} else {
				// Any other first line is read as a MeasurementSetup2.
				return MeasurementSetup2.loadFromFile(file, device);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Saves the setup selected in the data tree to a file the user chooses. */
	public final void saveSetup() {
		Object selected = dataTree().selectedObject();
		if (!(selected instanceof BaseSetup)) {
			JOptionPane.showMessageDialog(this.mainWindow, "No setup selected.", "", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow, DalreroFileChooser.FileType.SetUp,
				DalreroFileChooser.DialogMode.SAVE);
		if (chooser.confirmSelection()) {
			this.lastDirectory = chooser.getCurrentDirectory().toString();
			saveSetup(chooser.getSelectedFile().toString(), (BaseSetup) selected);
		}
	}

	/** Writes the setup to fileName, with the extension ".setup". */
	public final void saveSetup(String fileName, BaseSetup setup) {
		// For example, "a" becomes "a.setup", and "a.SETUP" is kept.
		String name = fileName.toLowerCase().endsWith(".setup") ? fileName : fileName + ".setup";
		setup.saveToFile(new File(name));
	}

	/**
	 * Saves the selected tree nodes with all their sub-data into the folder fileName: one
	 * sub-folder per node that has children, setups as .setup, spectra in the format of the
	 * filter (.spec, or .dat for the spectrum data filter), signals .sig, matrices .mat, EIT data
	 * .eit, measurements .meas. addFolder loads such a folder back.
	 */
	public final void saveData(String fileName, FileFilter fileFilter) {
		File folder = new File(fileName);
		// A name with an extension loses it. For example, "run.dat" saves into the folder "run",
		// and "a.b.c" into "a.b".
		if (folder.getName().contains(".")) {
			folder = new File(folder.getParentFile(), folder.getName().substring(0, folder.getName().lastIndexOf('.')));
		}
		folder.mkdirs();
		for (DefaultMutableTreeNode node : dataTree().selectedNodes()) {
			saveNode(node, folder, fileFilter);
		}
	}

	/**
	 * Writes data to fileName + suffix with the extension of its type: spectra .spec, signals
	 * .sig (an array of signals one file each, named after the signal), matrices .mat, EIT data
	 * .eit, setups .setup, measurements .meas. Missing folders are made.
	 */
	public final void saveData(String fileName, String suffix, Object data) {
		String name = fileName + (suffix == null ? "" : suffix);
		// getAbsoluteFile gives a bare relative name a parent folder, so getParentFile is not null
		// here.
		new File(name).getAbsoluteFile().getParentFile().mkdirs();
		if (data instanceof BaseSetup) {
			saveSetup(name, (BaseSetup) data);
		} else if (data instanceof FrequencySpectrum) {
			FrequencySpectrum.writeSpectra(name + ".spec", new FrequencySpectrum[] {(FrequencySpectrum) data});
		} else if (data instanceof Signal) {
			((Signal) data).saveToFile(name + ".sig");
		} else if (data instanceof Signal[]) {
			for (Signal signal : (Signal[]) data) {
				// For example, name "x" and a signal "ch1" give "x_ch1.sig".
				signal.saveToFile(name + "_" + signal.getName() + ".sig");
			}
		} else if (data instanceof Matrix) {
			((Matrix) data).save(name + ".mat", true, false, true);
		} else if (data instanceof EitData) {
			((EitData) data).save(name + ".eit");
		} else if (data instanceof BioImpMeasurement) {
			((BioImpMeasurement) data).save(new File(name + ".meas"), null);
		}
	}

	/** Writes data of a measurement of the setup, into the sub folder when one is given, as {@link #saveData(String, String, Object)}. */
	public final void saveData(String fileName, String suffix, BaseSetup setup, String folder, Object data) {
		saveData(folder == null ? fileName : fileName + File.separator + folder, suffix, data);
	}

	private void saveNode(DefaultMutableTreeNode node, File folder, FileFilter fileFilter) {
		Object data = node.getUserObject();
		// Characters that Windows file names do not allow become "_", so "a/b:c" gives "a_b_c".
		String name = data.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
		if (data instanceof FrequencySpectrum && fileFilter instanceof SpectrumDataFileFilter) {
			FrequencySpectrum.writeSpectra(new File(folder, name + ".dat").toString(), new FrequencySpectrum[] {(FrequencySpectrum) data});
		} else {
			saveData(new File(folder, name).toString(), "", data);
		}
		if (node.getChildCount() > 0) {
			// A setup or the root puts its children into "<name>_data"; any other node puts them
			// into "<name>".
			File subFolder = data instanceof BaseSetup || node.isRoot() ? new File(folder, name + "_data") : new File(folder, name);
			subFolder.mkdirs();
			for (int i = 0; i < node.getChildCount(); i++) {
				saveNode((DefaultMutableTreeNode) node.getChildAt(i), subFolder, fileFilter);
			}
		}
	}

	// ------------------------------------------------------------------ measurements

	public final EitPlotController getEitPlotController() {
		return this.eitPlotController;
	}

	public final void setEitPlotController(EitPlotController controller) {
		this.eitPlotController = controller;
	}

	/** Starts the measurement thread of the connected device family. */
	public final void startMeasurement() {
		if (this.connection == null) {
			return;
		}
		// The order matters: a TvisDevice is checked before the device type, and an EpcosDevice
		// before PGEIS. The EIT branch takes any handler except an ISX3, and an ISX3 only when a
		// MeasurementSetup3 is selected.
		if (this.connection.getHandler() instanceof TvisDevice) {
			new TvisMeasurementThread(this, "TVIS measurement").start();
		} else if (deviceType == DeviceType.ELECTROCHEM) {
			new ElectrochemMeasurementThread(this, "Electrochemical measurement").start();
		} else if (deviceType == DeviceType.ECX2_32) {
			new MeasurementThread(this, "ECX2-32 measurement").start();
		} else if (this.connection.getHandler() instanceof EpcosDevice) {
			toggleMeasurement();
		} else if (deviceType == DeviceType.PGEIS) {
			Object[] setups = dataTree().selectedObjects();
			new SelectionGroupFrame(this, "Slot group measurement", setups).start();
		} else if (deviceType == DeviceType.ISX5) {
			this.executor.execute(this::measureSlots);
		} else if (this.eitPlotController != null && (!(device() instanceof Isx3Device2) || dataTree().selectedObject() instanceof MeasurementSetup3)) {
			// the EIT systems, and the EIT setups of an ISX3 with the EIT extension (its other
			// setups measure as on any ISX3)
			this.eitPlotController.startMeasurement();
		} else {
			// ISX3: the setup selected in the data tree, until the measure button is released
			this.executor.execute(() -> loadDevice(this.connection.getHandler(), 1));
		}
	}

	/** Prepares the ISX3 device for the setup before it streams; true when the device is ready. */
	public final boolean applySetup(Isx3Device2 device, MeasurementSetup2 setup) {
		device.applySetup(setup);
		return true;
	}

	/**
	 * ISX3 measurement of the setup selected in the data tree: streams it from the device and
	 * puts each average of meanCount spectra of a channel into the data tree (under the setup and
	 * the channel's display name, a mux channel's with its electrodes) and a plot window, until the
	 * panel's measure button is released or the streamer ends.
	 */
	public final void loadDevice(Device device, int meanCount) {
		// the simple view measures the setup of its "Generate Setup"
		Object selected = this.mainWindow.getDeviceView() instanceof MeasurementPanel && ((MeasurementPanel) this.mainWindow.getDeviceView()).isFxMode()
				? ((MeasurementPanel) this.mainWindow.getDeviceView()).getMeasurementSetup() : dataTree().selectedObject();
		if (!(selected instanceof MeasurementSetup2)) {
			JOptionPane.showMessageDialog(this.mainWindow, "Please select a setup for measurement.", "Measurement",
					JOptionPane.INFORMATION_MESSAGE);
			this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		MeasurementSetup2 setup = (MeasurementSetup2) selected;
		// the panel's "Autosave": the setup and each spectrum go to save folder 1/start time/
		String folder = this.mainWindow.getDeviceView() instanceof MeasurementPanel && ((MeasurementPanel) this.mainWindow.getDeviceView()).isAutoSave() && (!this.saveDirectories[0].equals("") || chooseDirectory(0))
				? this.saveDirectories[0] + MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + File.separator : null;
		// Folder 1 is asked for only when the panel's auto save is on and none is set. Cancelling
		// leaves folder null, and nothing is saved. The folder is "<folder 1><start time>/".
		if (folder != null) {
			saveData(folder + setup.getName2(), "", setup);
		}
		Streamer measurement = new Streamer(this, device, setup);
		// The static field lets stopMeasurement and disconnect ask this run to stop.
		streamer = measurement;
		measurement.start();
		PlotterWindow window = createPlotterWindow();
		window.setTitle(setup.toString());
		// Spectra wait per display name. Because of Math.max(1, meanCount), a meanCount of 0 still
		// averages every single spectrum on its own.
		java.util.HashMap<String, ArrayList<FrequencySpectrum>> pending = new java.util.HashMap<String, ArrayList<FrequencySpectrum>>();
		while (true) {
			FrequencySpectrum[] spectra = measurement.getSpectra()[0];
			if (spectra == null) {
				int state = measurement.getState()[0];
				// The end conditions are checked only when no spectra are waiting, so queued
				// spectra are taken first.
				if (!this.mainWindow.getDeviceView().getToggleButton().isSelected() || state < 0 || state == 2) {
					break;
				}
				MathDspUtils.sleepMillis(10);
				continue;
			}
			for (FrequencySpectrum spectrum : spectra) {
				if (spectrum == null) {
					continue;
				}
				ArrayList<FrequencySpectrum> channel = pending.computeIfAbsent(spectrum.getDisplayName(),
						k -> new ArrayList<FrequencySpectrum>());
				channel.add(spectrum);
				if (channel.size() >= Math.max(1, meanCount)) {
					FrequencySpectrum measured = FrequencySpectrum.average(channel.toArray(new FrequencySpectrum[0]));
					// The list is cleared after each average, so every average uses new spectra. A
					// remainder below meanCount at the end is not averaged.
					channel.clear();
					// a compensated setup corrects the spectrum with its open, short and load data (a plate
					// reader's setup counts as configured without any)
					FrequencySpectrum average = setup.getCalibration() != null && setup.isConfigured() ? ImpedanceCompensation.compensate(setup.getCalibration(), measured) : measured;
					// Save mode 3 writes .dat, mode 2 writes an .xls sheet, and any other mode
					// goes through saveData as .spec.
					if (folder != null && getSaveMode() == 3) {
						FrequencySpectrum.writeSpectra(folder + average.getName() + ".dat", new FrequencySpectrum[] {average});
					} else if (folder != null && getSaveMode() == 2) {
						// the spreadsheet: frequency, real and imaginary part in three columns
						Matrix values = new Matrix(new double[][] {average.getFrequencies(), average.getReal(), average.getImag()}).transpose();
						// After the transpose there is one row per frequency and three columns.
						values.setLabels(new String[] {"frequency[Hz]", "Re[Ohm]", "Im[Ohm]"});
						values.setName(average.getName());
						values.setDescription(average.getCommentary());
						ExcelWriter.saveMeasurement(MathDspUtils.formatDateTime(average.date.getTime()), new Matrix[] {values},
								folder + average.getName() + ".xls");
					} else if (folder != null) {
						saveData(folder + average.getName(), "", average);
					}
					// The tree and the plot are changed on the Swing event thread, not on this
					// measurement thread.
					javax.swing.SwingUtilities.invokeLater(() -> {
						// with auto save the tree takes the spectra only when "show in tree" is on
						if (folder == null || this.mainWindow.getDeviceView().isShowTreeSelected()) {
							dataTree().addSpectrumToSetupChannel(average, average.getDisplayName(), setup);
						}
						window.addSignalAt(0, new Signal(average.getFrequencies(), average.getAbsoluteValues(), average.toString()));
						window.refresh();
					});
				}
			}
		}
		// streamer is cleared only after both stop calls.
		measurement.requestStop();
		measurement.stopMeasurement();
		streamer = null;
		this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
	}

	/**
	 * ISX5 measurement of the slot setup selected in the data tree: streams its slots and puts
	 * each spectrum into the data tree under the setup and its slot, until the panel's measure
	 * button is released or the streamer ends.
	 */
	private void measureSlots() {
		Object selected = dataTree().selectedObject();
		if (!(selected instanceof MeasurementSetup5)) {
			JOptionPane.showMessageDialog(this.mainWindow, "Please select a setup for measurement.", "Measurement",
					JOptionPane.INFORMATION_MESSAGE);
			this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		MeasurementSetup5 setup = (MeasurementSetup5) selected;
		Isx5Streamer measurement = new Isx5Streamer(this, device(), setup);
		streamer = measurement;
		measurement.start();
		while (true) {
			FrequencySpectrum[][] spectra = measurement.getSpectra();
			if (spectra == null) {
				if (!this.mainWindow.getDeviceView().getToggleButton().isSelected() || measurement.isFinished()) {
					break;
				}
				MathDspUtils.sleepMillis(10);
				continue;
			}
			for (int slot = 0; slot < spectra.length; slot++) {
				// A null slot entry is treated as a slot without spectra.
				for (FrequencySpectrum measured : spectra[slot] == null ? new FrequencySpectrum[0] : spectra[slot]) {
					// a compensated slot corrects its spectra with its open, short and load data, as loadDevice
					MeasurementSetup2 slotSetup = (MeasurementSetup2) setup.getSetup(slot);
					// Every slot setup is cast to MeasurementSetup2.
					FrequencySpectrum spectrum = slotSetup.getCalibration() != null && slotSetup.isConfigured() ? ImpedanceCompensation.compensate(slotSetup.getCalibration(), measured) : measured;
					String channel = "Slot " + (slot + 1);
					// Slots are shown counting from 1, so index 0 is "Slot 1".
					javax.swing.SwingUtilities.invokeLater(() -> dataTree().addSpectrumToEitChannel(spectrum, channel, spectrum.getChannelName(), setup));
				}
			}
		}
		measurement.requestStop();
		// This waits for the streamer thread to end before streamer and the toggle are reset.
		while (measurement.isAlive()) {
			MathDspUtils.sleepMillis(10);
		}
		streamer = null;
		this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
	}

	/**
	 * Starts the PGStat streamer for the first PgStatSetup of the setups and keeps it in
	 * {@link #streamer}; the panel's measure toggle and the test station run setups this way.
	 * Its spectra go into the data tree under the setup and their channel. With auto save 1 on,
	 * the setup, the spectra and the DC data of each channel are also written to
	 * save folder 1/setup name/start time/, the data of channel n in the folder "Ch n".
	 */
	public final void runSetups(Object[] setups) {
		// Only the first PgStatSetup runs. Without one, nothing happens.
		for (Object setup : setups) {
			if (setup instanceof PgStatSetup) {
				final StreamerXChPgStat2 running = new StreamerXChPgStat2(this, this.connection.getHandler(), (PgStatSetup) setup);
				streamer = running;
				running.start();
				// The collector runs in the pool, so runSetups returns right away.
				this.pgStatCollector = this.executor.submit(() -> collectPgStatData(running, (PgStatSetup) setup));
				return;
			}
		}
	}

	/**
	 * Takes the spectra and event rows of a PGStat run until its streamer ends, which it stops
	 * once every channel has reported line 0 (the setup's end), then releases the panel's measure
	 * toggle. The DC rows
	 * (0xB0) of a channel become one matrix, laid out as SelectionGroupFrame's: the time [ms]
	 * (since the run started: the row's time within its step plus the durations of the steps the
	 * line events ended, as SelectionGroupFrame adds them), the step (the line the channel's last
	 * 0xB1 line event reported), voltage, current, counter and work voltage, charge and energy,
	 * and with two channels current and work voltage of channel 2.
	 */
	private void collectPgStatData(StreamerXChPgStat2 running, PgStatSetup setup) {
		// The folder is "<folder 1><setup name>/<start time>/". Unlike loadDevice, no folder is
		// asked for when none is set.
		String folder = getAutoSaveFlags()[0] && !this.saveDirectories[0].equals("") ? this.saveDirectories[0] + setup.getName2()
				+ File.separator + MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + File.separator : null;
		if (folder != null) {
			saveData(folder + setup.getName2(), "", setup);
		}
		java.util.TreeMap<Integer, Matrix> dcData = new java.util.TreeMap<Integer, Matrix>();
		java.util.HashMap<Integer, Integer> steps = new java.util.HashMap<Integer, Integer>();
		java.util.HashMap<Integer, Double> stepTimes = new java.util.HashMap<Integer, Double>();
		while (true) {
			// whether the streamer had ended before the take: what it queued last is still taken
			boolean ended = !running.isAlive();
			Object[][] data = running.takeData();
			if (data == null) {
				if (ended) {
					break;
				}
				MathDspUtils.sleepMillis(10);
			} else if (data[0] instanceof FrequencySpectrum[]) {
				for (FrequencySpectrum spectrum : (FrequencySpectrum[]) data[0]) {
					dataTree().addSpectrumToSpectrumChannel(spectrum, spectrum.getChannelName(), setup);
					if (folder != null) {
						saveData(folder + spectrum.getChannelName() + File.separator + spectrum.getName(), "", spectrum);
					}
				}
			} else if (((Double[]) data[0])[0] == 0xB1 && ((Double[]) data[0])[1] == 1) {
				// Event rows hold the channel at [2], its line at [3] and a step duration at [4].
				// The durations add up per channel; for example, 500 and 300 make the later rows
				// of that channel start at 800 ms.
				steps.put(((Double[]) data[0])[2].intValue(), ((Double[]) data[0])[3].intValue());
				stepTimes.merge(((Double[]) data[0])[2].intValue(), ((Double[]) data[0])[4], Double::sum);
				// line 0 on every channel: the setup has ended, and the run ends with it
				if (steps.values().stream().allMatch(line -> line == 0)) {
					running.requestStop();
				}
			} else if (((Double[]) data[0])[0] == 0xB0) {
				Double[] row = (Double[]) data[0];
				int channel = row[1].intValue();
				// A row of 11 or more values carries channel 2 data and gives 10 columns instead
				// of 8.
				boolean twoChannels = row.length >= 11;
				Matrix matrix = dcData.get(channel);
				if (matrix == null) {
					// A channel's matrix starts empty and grows by one row per DC row.
					matrix = new Matrix(0, twoChannels ? 10 : 8);
					matrix.setLabels(twoChannels ? new String[] {"Time [ms]", "Step", "Voltage [V]", "Current [A] Ch 1",
							"Counter voltage [V]", "Work voltage [V]", "Charge [C]", "Energy [J]", "Current [A] Ch 2", "Work voltage [V] Ch 2"}
							: new String[] {"Time [ms]", "Step", "Voltage [V]", "Current [A] Ch 1", "Counter voltage [V]",
							"Work voltage [V]", "Charge [C]", "Energy [J]"});
					matrix.setName(setup.getName2() + " Ch " + channel);
					matrix.setDescription(setup.getName2() + "\n");
					dcData.put(channel, matrix);
				}
				double[] values = new double[matrix.columnCount()];
				// For example, a row time of 120 on a channel whose past steps add up to 800 is
				// stored as 920.
				values[0] = stepTimes.getOrDefault(channel, 0.0) + row[2];
				values[1] = steps.getOrDefault(channel, 0);
				values[2] = row[3];
				values[3] = row[4];
				values[6] = row[5];
				values[7] = row[6];
				// The extra columns 4 and 5 (and 8 and 9) are filled from row[7] on; values that
				// are missing become NaN. A row of 8 values therefore sets column 5 to NaN.
				int[] extras = twoChannels ? new int[] {4, 5, 8, 9} : new int[] {4, 5};
				for (int i = 0; i < extras.length; i++) {
					values[extras[i]] = row.length > 7 + i ? row[7 + i] : Double.NaN;
				}
				matrix.setRow(matrix.getRowCount(), values);
			}
		}
		// The TreeMap keeps the channels in ascending order, in the tree and on disk.
		for (java.util.Map.Entry<Integer, Matrix> channel : dcData.entrySet()) {
			// The DC matrices go into the tree only after the run has ended.
			dataTree().addObject(channel.getValue(), setup.getName2());
			if (folder != null) {
				saveData(folder + "Ch " + channel.getKey() + File.separator + setup.getName2(), "", channel.getValue());
			}
		}
		this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
	}

	/**
	 * PGSTAT panel: stops the running measurement, or starts the PgStat setup selected in the data
	 * tree.
	 */
	public final void toggleMeasurement() {
		// A press while the streamer runs stops it instead of starting another.
		if (streamer != null && streamer.isAlive()) {
			streamer.requestStop();
			return;
		}
		Object[] selected = dataTree().selectedObjects();
		PgStatSetup setup = null;
		for (Object object : selected != null ? selected : new Object[0]) {
			if (object instanceof PgStatSetup) {
				setup = (PgStatSetup) object;
				break;
			}
		}
		if (setup == null || this.connection == null) {
			JOptionPane.showMessageDialog(this.mainWindow, "Please select a setup for measurement.", "Measurement",
					JOptionPane.INFORMATION_MESSAGE);
			this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		runSetups(new Object[] {setup});
	}

	/**
	 * Starts a plate measurement of the setup collections: the temperature polling and the
	 * measurement worker, which saves into fileName with fileSuffix.
	 */
	public final void startMeasurement(Object[] setups, String fileName, String fileSuffix) {
		// Seven temperature signals named "Temperature 1" to "Temperature 7" are made, and only
		// the first two go to the worker.
		Signal[] temperatures = new Signal[7];
		for (int i = 0; i < temperatures.length; i++) {
			temperatures[i] = new Signal("Temperature " + (i + 1));
		}
		// The polling thread and the worker get the same stop flag.
		AtomicBoolean stop = new AtomicBoolean(false);
		TemperatureThread polling = new TemperatureThread(this, "TemperatureThread", false, temperatures[0],
				temperatures[1], temperatures[2], temperatures[3], temperatures[4], temperatures[5], temperatures[6],
				stop, 0, setups, fileName);
		// the worker starts the polling thread itself unless the temperature is off
		MeasurementWorker worker = new MeasurementWorker(this, false, setups, polling, temperatures[0], temperatures[1],
				fileName, fileSuffix, new SimpleDateFormat("yyyyMMdd_HHmmss"), stop);
		// The worker's progress events reach propertyChange, which sets the progress bar.
		worker.addPropertyChangeListener(this);
		this.executor.execute(worker);
	}

	/** Stops the running streamer. */
	public final void stopMeasurement() {
		if (streamer != null) {
			streamer.requestStop();
		}
		if (this.eitPlotController != null) {
			this.eitPlotController.stopMeasurement();
		}
	}

	/** 1: spectra are saved as .spec files, 2: as Excel, 3: as spectrum data, as the panel's file format says. */
	public final int getSaveMode() {
		// Without a MeasurementPanel the mode is 1.
		if (this.mainWindow.getDeviceView() instanceof MeasurementPanel) {
			return ((MeasurementPanel) this.mainWindow.getDeviceView()).getFileFormatIndex();
		}
		return 1;
	}

	/** Ends a time point of a plate measurement: the spectra kept in memory go into the data tree. */
	public final void finishTimepoint() {
		// The list is emptied afterwards, so each time point adds its spectra only once.
		for (FrequencySpectrum spectrum : this.spectra) {
			dataTree().addSpectrum(spectrum);
		}
		this.spectra.removeAllElements();
	}

	/**
	 * Writes a spectrum of a plate measurement into folder suffix (the run's time stamp) of
	 * fileName; a repeat of a spectrum already written there gets its number.
	 */
	public final void saveSpectrum(String fileName, String suffix, MeasurementSetupCollection setup, String folder,
			FrequencySpectrum spectrum) {
		// a plate run: fileName/timestamp/<contact board> <channel label>/<spectrum name>.spec, where its analyzer reads it
		Device device = this.connection == null ? null : this.connection.getHandler();
		de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase board = device instanceof OrganoPlateDevice
				? ((OrganoPlateDevice) device).getSelectionPanel() : null;
		// the sub channel of a plate spectrum is the board's channel label; a board without a panel
		// (the test adapter) goes by its type name
		String boardName = board != null ? board.toString() : device instanceof OrganoPlateDevice ? ((OrganoPlateDevice) device).getTypeName(-1) : null;
		// For example, board "A" and sub channel "3" give the folder "A 3". Without a plate
		// device, only the sub channel is used.
		String channel = boardName == null ? spectrum.getSubChannels()[0] : boardName + " " + spectrum.getSubChannels()[0];
		File dir = new File(fileName + File.separator + suffix + File.separator + (folder == null ? channel : folder));
		// the repeats of a measurement as MeasurementSetupCollection reads them: <name>.spec, <name>_1.spec ...
		File file = new File(dir, spectrum.getName() + ".spec");
		// A repeat gets _1, _2 and so on. For example, with x.spec and x_1.spec present, the next
		// file is x_2.spec.
		for (int repeat = 1; file.exists(); repeat++) {
			file = new File(dir, spectrum.getName() + "_" + repeat + ".spec");
		}
		// The folder is made after the name is chosen and before the write.
		dir.mkdirs();
		spectrum.save(file.toString());
	}

	/**
	 * Writes a measurement into the folder path/timestamp: the setup, and the EIT data and
	 * signals when given. False when the folder can't be made.
	 */
	public final boolean saveFile(String path, String timestamp, BaseSetup setup, EitData eitData, Signal[] signals) {
		File folder = new File(path, timestamp);
		// A folder that already exists is used as it is.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return false;
		}
		if (setup != null) {
			saveSetup(new File(folder, setup.getName2()).toString(), setup);
		}
		if (eitData != null) {
			eitData.save(new File(folder, eitData.getLabel() + ".eit").toString());
		}
		for (int i = 0; signals != null && i < signals.length; i++) {
			signals[i].saveToFile(new File(folder, signals[i].getName() + ".sig").toString());
		}
		return true;
	}

	/**
	 * Puts the signals of an ECX2-32 measurement into the data tree under its setup and start
	 * time; with auto save on they are also written into auto save folder 1.
	 */
	public final void saveMeasurement(MeasurementSetupECX2_32 setup, long startTime, Signal[] signals) {
		dataTree().addSignalsAtSetupTime(setup, startTime, signals);
		// This reads the stored flag directly, not getAutoSaveFlags, so the boxes of a
		// MeasurementPanel2 are not consulted.
		if (this.autoSaveFlags[0] && !this.saveDirectories[0].equals("")) {
			// For example, signal "V1" is written as "<folder 1><yyyyMMdd_HHmmss>_V1.sig".
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(startTime));
			for (Signal signal : signals) {
				signal.saveToFile(this.saveDirectories[0] + stamp + "_" + signal.getName() + ".sig");
			}
		}
	}

	/** Marks the slots as used or free for slot group measurements. */
	public final synchronized void setSlotsRunning(int[] slots, boolean running) {
		// runningSlots is touched only in this method and isSlotRunning, both synchronized, so a
		// check and a mark from different threads do not interleave.
		for (int slot : slots) {
			if (running) {
				this.runningSlots.add(slot);
			} else {
				this.runningSlots.remove(slot);
			}
		}
	}

	/** True while one of the slots is used by a slot group measurement. */
	public final synchronized boolean isSlotRunning(int[] slots) {
		for (int slot : slots) {
			if (this.runningSlots.contains(slot)) {
				return true;
			}
		}
		return false;
	}

	/** Switches auto save to both folders on or off. */
	public final void setAutoSaveEnabled(boolean enabled) {
		this.autoSaveFlags[0] = enabled;
		this.autoSaveFlags[1] = enabled;
		if (this.mainWindow.getDeviceView() instanceof MeasurementPanel2) {
			((MeasurementPanel2) this.mainWindow.getDeviceView()).setAutoSaveAll(enabled);
		}
	}

	// ------------------------------------------------------------------ main window jobs

	/**
	 * Closes the link to the device; the window stays open without a device. The device type
	 * stays, so the main window keeps offering to reconnect.
	 */
	public final void disconnect() {
		// The streamer is only asked to stop; disconnect does not wait for it.
		if (streamer != null) {
			streamer.requestStop();
		}
		if (this.commLink != null && this.connection != null) {
			this.commLink.closePort();
		}
		// With connection null, device() and the menus behave as without a device.
		this.connection = null;
	}

	/** Disconnects a connected device, or connects anew, and rebuilds the main window. */
	public final void toggleConnection() {
		if (this.connection != null) {
			disconnect();
		} else {
			// A new link is made for each reconnect.
			this.commLink = new CommLink(this);
			connect();
		}
		if (this.mainWindow != null) {
			this.mainWindow.dispose();
		}
		// The main window is rebuilt even when connect failed, and then it shows the state without
		// a device.
		openMainWindow();
	}

	/** Asks the device for its id again and binds the new handler. */
	public final void reloadDevice() {
		if (this.connection == null) {
			return;
		}
		this.commLink.fetchMeasurement(true);
		this.commLink.bindDevice();
	}

	/** Saves the settings, disconnects and ends the program. */
	public final void shutdown() {
		disconnect();
		if (this.settings != null) {
			this.settings.setAutosave(this.autoSaveFlags[0]);
			this.settings.setAutosave2(this.autoSaveFlags[1]);
			if (this.lastDirectory != null) {
				this.settings.setLastSaveLocation(this.lastDirectory);
			}
			this.settings.saveSettings();
		}
		// shutdownNow interrupts the running pool jobs before the exit.
		this.executor.shutdownNow();
		if (this.mainWindow != null) {
			this.mainWindow.dispose();
		}
		// System.exit ends the JVM even while measurement threads still run.
		System.exit(0);
	}

	/** Shows the program and device info with buttons that copy them. */
	public final void openAbout() {
		String software = getAppName() + " " + getVersion();
		String[] deviceInfo = getSerialStrings();
		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
		panel.add(new JLabel("Software: " + software));
		JButton copySoftware = new JButton("copy");
		copySoftware.addActionListener(new SoftwareCopyListener(this, software));
		panel.add(copySoftware);
		panel.add(new JLabel("Device ID: " + deviceInfo[0]));
		JButton copyId = new JButton("copy");
		copyId.addActionListener(new CopyDeviceIdListener(this, deviceInfo));
		panel.add(copyId);
		panel.add(new JLabel(deviceInfo[1] + " " + deviceInfo[2]));
		JButton copyFirmware = new JButton("copy");
		copyFirmware.addActionListener(new FirmwareCopyListener(this, deviceInfo));
		panel.add(copyFirmware);
		panel.add(new JLabel("All"));
		JButton copyAll = new JButton("copy");
		copyAll.addActionListener(new DeviceInfoCopyListener(this, deviceInfo, software));
		panel.add(copyAll);
		JButton dataFolder = new JButton("open data folder");
		dataFolder.addActionListener(new DataFolderOpenAction(this));
		panel.add(dataFolder);
		JOptionPane.showMessageDialog(this.mainWindow, panel, "About", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Test menu: the ISX3 measurement tester. */
	public final void runIsx3Test() {
		// the Epcos device has its own test window (MeasurementTester needs an Isx3Device2)
		if (device() instanceof EpcosDevice) {
			new DeviceTesterPanel(this, device()).createUi();
			return;
		}
		new MeasurementTester(this).showDialog();
	}

	/** Test menu: the ISX5 test panel. */
	public final void runIsx5Test() {
		new TestPanel(this).showDialog();
	}

	/** Test menu: the channel test of a DAQ 96 channel device (no ISX5 slot). */
	public final void daq96Test() {
		// the DAQ module sits in a slot of the ISX-5 (MainWindow offers the item only then)
		if (this.connection != null && this.connection.getHandler() instanceof Isx5v2Device) {
			Vector<Device> slots = ((Isx5v2Device) this.connection.getHandler()).getDevices();
			for (int slot = 0; slot < slots.size(); slot++) {
				if (slots.get(slot) instanceof Daq96ChDevice) {
					new ChannelTestDialog(this, (Daq96ChDevice) slots.get(slot), slot).showDialog();
					return;
				}
			}
		}
		JOptionPane.showMessageDialog(this.mainWindow, "No DAQ 96 channel device connected.", "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Ethernet configuration: shows the device's IP address (prefilled from the settings), lets
	 * the user unlock and change it, copy it, or switch DHCP, and sends the choice to the device.
	 */
	public final void ethConfig() {
		JTextField[] ipFields = new JTextField[4];
		// A missing "ipaddress" property gives 0.0.0.0. Each part is parsed, so " 010" shows as
		// 10; a non-numeric part throws NumberFormatException.
		String[] octets = String.valueOf(this.settings.getProperty("ipaddress", "0.0.0.0")).split("\\.");
		JPanel ipPanel = new JPanel();
		for (int i = 0; i < ipFields.length; i++) {
			// Fields past the stored parts start at "0".
			ipFields[i] = new JTextField(i < octets.length ? String.valueOf(Integer.parseInt(octets[i].trim())) : "0", 3);
			ipFields[i].setEditable(false);
			ipPanel.add(ipFields[i]);
		}
		JCheckBox lockBox = new JCheckBox("locked", true);
		lockBox.addActionListener(new EditableToggleListener(this, ipFields, lockBox));
		JCheckBox dhcpBox = new JCheckBox("DHCP");
		JButton copyButton = new JButton("copy");
		copyButton.addActionListener(new CopyIpAddressListener(this, ipFields));
		ipPanel.add(copyButton);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(ipPanel);
		panel.add(lockBox);
		panel.add(dhcpBox);
		// Cancel, or no device, sends nothing.
		if (JOptionPane.showConfirmDialog(this.mainWindow, panel, "Eth Config", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
				|| this.connection == null) {
			return;
		}
		// With DHCP on, only that command is sent and the fields are ignored.
		if (dhcpBox.isSelected()) {
			this.commLink.sendCommand(CommandFactory.setDhcp(true));
			return;
		}
		int[] ip = new int[4];
		try {
			for (int i = 0; i < ip.length; i++) {
				ip[i] = Integer.parseInt(ipFields[i].getText().trim());
				// Each part must be between 0 and 255. For example, 256 is rejected, and nothing
				// at all is sent.
				if (ip[i] < 0 || ip[i] > 255) {
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this.mainWindow, "Every part should be a number between 0 and 255.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// DHCP is switched off before the fixed address is sent.
		this.commLink.sendCommand(CommandFactory.setDhcp(false));
		this.commLink.sendCommand(CommandFactory.setIpAddress(ip));
	}

	/** Asks for the offset voltage and sends it to the device. */
	public final void offset() {
		String value = JOptionPane.showInputDialog(this.mainWindow, "Offset voltage [V]", String.valueOf(this.offsetVoltage));
		if (value == null || this.connection == null) {
			return;
		}
		try {
			// offsetVoltage changes only when the text parses. dcBias uses it as its prefilled
			// value.
			this.offsetVoltage = Double.parseDouble(value.trim());
			this.commLink.sendCommand(CommandFactory.setOffset(this.offsetVoltage));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this.mainWindow, "No number: " + value, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Asks for the sync time and sends it to the device. */
	/** @return the sync time [s] this program last set on the device, 0 = not set */
	public final double getSyncTime(Isx3Device2 device) {
		Double time = this.syncTimes.get(device);
		return time == null ? 0.0 : time;
	}

	public final void setSynctime() {
		String value = JOptionPane.showInputDialog(this.mainWindow, "Sync time [s]", "0");
		if (value == null || this.connection == null) {
			return;
		}
		try {
			double time = Double.parseDouble(value.trim());
			this.commLink.sendCommand(CommandFactory.setSyncTime(time));
			// The value is stored after sending, so getSyncTime reports the last value sent to
			// this handler.
			this.syncTimes.put(this.connection.getHandler(), time);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this.mainWindow, "No number: " + value, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Extra menu: the IO configuration of one ISX3 of the device. */
	public final void showIoConfigSlot(Isx3Device2 device, int slot) {
		IoConfigDialog dialog = IoConfigDialog.getInstance();
		dialog.initialize(this, device);
		dialog.showDialog();
	}

	/** Test menu: the EIT tester on the connected device. */
	public final void eitTest() {
		// an EIT system, or the EIT extension of an ISX3
		Device device = device() instanceof Isx3Device2 ? ((Isx3Device2) device()).getEitDevice() : device();
		if (!(device instanceof EitDevice)) {
			JOptionPane.showMessageDialog(this.mainWindow, "No EIT device connected.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The tester's connect button opens its link and starts its own parser on it: it gets a link
		// of its own of the same kind, since the program's link is read by the program's parser.
		CommLink testerLink = new CommLink(this);
		testerLink.selectInterface(this.interfaceType);
		new DeviceTester(device, new String[] {""}, testerLink.getTransceiver(), false).buildUi(true);
	}

	/**
	 * Test menu: the resistor phantom test of the EIT tester, with its window hidden and closed
	 * when the test is done.
	 */
	public final void runPerformanceTest(boolean advanced) {
		// This needs a connected device; with connection null it throws NullPointerException.
		DeviceTester tester = new DeviceTester(this.connection.getHandler(), new String[] {""}, this.commLink.getTransceiver(), false);
		tester.buildUi(false);
		tester.startResistorPhantomTest(true, advanced);
	}

	/** View menu: 1 simple, 2 advanced, 3 kinetic, 4 conductivity; all but the simple view show the advanced items. */
	public final void setViewMode(int mode) {
		this.advancedMode = mode != 1;
		if (this.mainWindow.getDeviceView() instanceof MeasurementPanel) {
			((MeasurementPanel) this.mainWindow.getDeviceView()).setMeasureMode(mode);
		}
	}

	/**
	 * Starts the remote control server (it listens on port 2811) and waits for its client in the
	 * background; where the desktop has a tray, the tray reports whether the server runs.
	 */
	public final void openServer() {
		if (this.connection == null) {
			JOptionPane.showMessageDialog(this.mainWindow, "No device connected.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		SocketCommunication server = new SocketCommunication(this, 2811);
		TrayIcon trayIcon = null;
		// Without tray support, or when adding the icon fails, the server waits in the pool and no
		// status is shown.
		if (SystemTray.isSupported()) {
			try {
				trayIcon = new TrayIcon(this.frameIcon.getImage(), getAppName());
				SystemTray.getSystemTray().add(trayIcon);
			} catch (java.awt.AWTException e) {
				trayIcon = null;
			}
		}
		if (trayIcon != null) {
			new ServerStatusTrayWorker(this, server, trayIcon).execute();
		} else {
			this.executor.execute(server::isWaiting);
		}
	}

	// ------------------------------------------------------------------ device menus and tests

	/**
	 * Extra menu: asks for the DC bias voltage, sends it and lets the device calibrate to it; the
	 * device answers the calibration with its status, '1' for success.
	 */
	public final void dcBias() {
		String value = JOptionPane.showInputDialog(this.mainWindow, "DC bias [V]", String.valueOf(this.offsetVoltage));
		if (value == null || !(device() instanceof Isx3Device2)) {
			return;
		}
		final Isx3Device2 device = (Isx3Device2) device();
		try {
			this.offsetVoltage = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this.mainWindow, "No number: " + value, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The step is reset before sending, so the wait below sees only this answer.
		device.resetCompensationStep();
		this.commLink.sendCommand(CommandFactory.setOffset(this.offsetVoltage));
		this.commLink.sendCommand(CommandFactory.enableCalibration());
		this.executor.execute(() -> {
			// This pool thread waits without a timeout until the device reports a step.
			while (device.getCompensationStep() == 0) {
				MathDspUtils.sleepMillis(10);
			}
			// '1' is the character code 49, not the number 1.
			if (device.getCompensationStep() != '1') {
				JOptionPane.showMessageDialog(this.mainWindow, "DC-Bias war nicht erfolgreich", "DC Bias", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Lets the user select the output data of the connected EIT device; the device's status
	 * answer gives the active mode first.
	 */
	public final void switchOutputMode() {
		if (!(device() instanceof EitDevice)) {
			return;
		}
		EitDevice device = (EitDevice) device();
		// The status values are cleared first, so an old status is not taken as the answer.
		device.clearStatusValues();
		this.commLink.sendCommand(EitDevice.buildStatusCommand());
		// waits up to about one second for the status answer
		int timeOut = 100;
		// The wait is 100 x 10 ms, about one second.
		while (timeOut-- > 0 && device.getStatusValues() == null) {
			MathDspUtils.sleepMillis(10);
		}
		if (device.getStatusValues() == null) {
			return;
		}
		String[] modes = {"Impedance", "(Not Used)", "Signal Frequency", "Estimated Frequency", "ADC Frequency",
				"Sample Count", "Frequency Repeat", "Point Delay", "(Not Used)", "(Not Used)", "ne01 (sum of cos)",
				"ne02 (sum of sin)", "ne11 (sum of cos*cos)", "ne12 (sum of cos*sin)", "ne22 (sum of sin*sin)", "den",
				"Sine/Cosine increments * Multipler", "Sine/Cosine increments"};
		// The active mode from status value 0 is preselected. A value outside 0 to 17 throws here.
		Object selected = JOptionPane.showInputDialog(this.mainWindow, "Select Output data", "Mode Selection",
				JOptionPane.QUESTION_MESSAGE, null, modes, modes[(int) device.getStatusValues()[0]]);
		// The list index is the mode sent. A cancel gives -1 and sends nothing.
		int mode = java.util.Arrays.asList(modes).indexOf(selected);
		if (mode >= 0) {
			this.commLink.sendCommand(EitDevice.buildPowerCommand(mode));
		}
	}

	/**
	 * Test menu: the PGStat test station tools for the PGStat device (of the first ISX5 slot), the
	 * stimulator module tester for a PolyPot.
	 */
	public final void xChPgStatTest() {
		// For an ISX5 only slot 0 is checked.
		Device device = device() instanceof Isx5Device ? ((Isx5Device) device()).getDevice(0) : device();
		if (device instanceof de.dalrero.mathdsp.hardware.PolyPotDevice) {
			// a PolyPot's stimulator module: DeviceTesterFx opens its StimulatorModul tester
			new de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx(this.commLink.getTransceiver(), device, getDeviceNames(), this.saveDirectories[0]);
		} else if (device instanceof PGStatDevice) {
			new de.dalrero.javagui.tester.DeviceTester(this, (PGStatDevice) device);
		}
	}

	/**
	 * Extra menu "Short Circuit Detection": asks the device for its system status (tag 0x07) and
	 * shows the answer, or that none came within a second.
	 */
	public final void shortCircuitTest() {
		Device device = device();
		if (device == null) {
			return;
		}
		device.clearSystemStatus();
		this.commLink.sendCommand(Device.buildSystemStatusQuery());
		// The wait is up to 100 x 10 ms.
		for (int i = 0; i < 100 && device.getSystemStatus() == null; i++) {
			MathDspUtils.sleepMillis(10);
		}
		int[] status = device.getSystemStatus();
		JOptionPane.showMessageDialog(this.mainWindow, status == null ? "The device did not answer."
				: "System status: " + MathDspUtils.intsToHex(status), "Short Circuit Detection", JOptionPane.INFORMATION_MESSAGE);
	}

	// ------------------------------------------------------------------ panel jobs

	/**
	 * ISX5, PGEIS and PGSTAT panels: shows the slots of the MeasurementSetup5 that is selected in
	 * the data tree (or above the selection) as ready in the panel's channel view, the others as
	 * idle. While a measurement runs its streamer shows the slots instead.
	 */
	public final void updateSelection() {
		AbstractMeasurePanel panel = this.mainWindow.getDeviceView();
		ChannelStatusPanel view = panel instanceof MeasurementPanel3 ? ((MeasurementPanel3) panel).getChannelSelector()
				: panel instanceof MeasurementPanel2 ? ((MeasurementPanel2) panel).getChannelView()
				: panel instanceof MeasurementPanel5 ? ((MeasurementPanel5) panel).getHardwareView() : null;
		// While a streamer runs, the view is left to it.
		if (view == null || (streamer != null && streamer.isAlive())) {
			return;
		}
		DefaultMutableTreeNode node = dataTree().selectedNode();
		while (node != null && !(node.getUserObject() instanceof MeasurementSetup5)) {
			node = (DefaultMutableTreeNode) node.getParent();
		}
		// count is the slot count of an ISX5 and 1 otherwise. All of them are set to idle before
		// the active ones are marked.
		int count = device() instanceof Isx5Device ? ((Isx5Device) device()).getDeviceCount() : 1;
		for (int i = 0; i < count; i++) {
			view.setChannelStatus(i, 0);
		}
		if (node != null) {
			// The active channels are used directly as indices of the view.
			for (int channel : ((MeasurementSetup5) node.getUserObject()).getActiveChannels()) {
				view.setChannelStatus(channel, 1);
			}
		}
	}

	/**
	 * MEA and CSX panels: streams the frequency sweep or Epix setup selected in the data tree with
	 * the PhenoCor streamer, which puts the spectra into the data tree, and a CSX time data setup
	 * with the time data streamer, whose signals of the setup's channels grow in the data tree.
	 */
	public final void startSweepMeasurement() {
		Object selected = dataTree().selectedObject();
		if (selected instanceof MeasurementSetup_SCX_Timedata) {
			// A time data setup starts without the selection check. Any other setup that is not a
			// sweep releases the toggle.
			streamer = new TimeDataStreamer(this, device(), (BaseSetup) selected);
			streamer.start();
			return;
		}
		if (!(selected instanceof MeasurementSetup_FrequencySweep || selected instanceof MeasurementSetup_Epix)) {
			JOptionPane.showMessageDialog(this.mainWindow, "Please select a setup for measurement.", "Measurement",
					JOptionPane.INFORMATION_MESSAGE);
			this.mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		streamer = new PhenoCorStreamer(this, device(), (BaseSetup) selected);
		streamer.start();
	}

	/**
	 * EpiX tester: measures each sweep setup with the PhenoCor streamer, whose spectra go into the
	 * data tree, until each of its channels has been measured as often as its repetitions say, and
	 * returns when the run has ended.
	 */
	public final void startSweep(Object[] setups) {
		for (Object each : setups) {
			MeasurementSetup_FrequencySweep setup = (MeasurementSetup_FrequencySweep) each;
			PhenoCorStreamer sweep = new PhenoCorStreamer(this, device(), setup);
			sweep.start();
			// Polling runs every 2 ms, and every non-null take counts once. The stop comes after
			// repetitions times channels takes; for example, 3 repetitions of 4 channels stop at
			// 12.
			for (int count = 0; sweep.isAlive(); MathDspUtils.sleepMillis(2)) {
				if (sweep.getSpectra()[0] != null && ++count == setup.getRepetitions() * setup.getChannelIndices().length) {
					sweep.requestStop();
				}
			}
		}
	}

	/**
	 * ISX5 panel "wait": the remote control server for slot setups (port 2811) waits for its
	 * client in the background.
	 */
	public final void waitForData() {
		SocketCommunication2 server = new SocketCommunication2(this, 2811);
		this.executor.execute(server::isWaiting);
	}

	/**
	 * "compensate" of the panels: measures the short, load and open standards for the setup (a
	 * MeasurementSetup2 of an ISX3, or the ISX3 setups of the slots of a MeasurementSetup5) and
	 * stores the compensation in it. Where the device can't switch a standard the user connects
	 * it, and enters the load's value. An ISX3 setup is then applied to the device again; the
	 * compensate button is released.
	 */
	public final void startCompensation(Object setup) {
		final javax.swing.SwingWorker<?, ?> worker;
		if (setup instanceof MeasurementSetup2 && device() instanceof Isx3Device) {
			worker = new CalibrationWorker(this, (MeasurementSetup2) setup, 10);
		} else if (setup instanceof MeasurementSetup5 && device() instanceof Isx5Device) {
			worker = new CalibrationWorker2(this, (MeasurementSetup5) setup, 10);
		} else {
			JOptionPane.showMessageDialog(this.mainWindow, "Please select a setup to compensate.", "Compensation",
					JOptionPane.INFORMATION_MESSAGE);
			releaseCompensateButton();
			return;
		}
		worker.execute();
		this.executor.execute(() -> {
			// One standard is asked for per wait of the worker, in this order. After the third
			// there are no more prompts.
			String[] standards = {"SHORT", "LOAD", "OPEN"};
			int step = 0;
			while (!worker.isDone()) {
				boolean waiting = worker instanceof CalibrationWorker ? ((CalibrationWorker) worker).isWaiting()
						: ((CalibrationWorker2) worker).isExternalWait();
				// The user is prompted only while the worker waits.
				if (!waiting || step > 2) {
					MathDspUtils.sleepMillis(10);
					continue;
				}
				// The default load is 1000 Ohm. Values can be separated by blanks, commas or
				// semicolons, for example "1000, 470".
				String answer = JOptionPane.showInputDialog(this.mainWindow, "Connect the " + standards[step]
						+ (step == 1 ? " and enter its value [Ohm] (one per external channel)" : ""), step == 1 ? "1000" : "");
				if (answer == null) {
					// Cancel cancels the worker with an interrupt and ends the prompts.
					worker.cancel(true);
					break;
				}
				if (step == 1) {
					String[] parts = answer.trim().split("[ ,;]+");
					double[] loads = new double[parts.length];
					try {
						for (int i = 0; i < parts.length; i++) {
							loads[i] = Double.parseDouble(parts[i]);
						}
					} catch (NumberFormatException e) {
						JOptionPane.showMessageDialog(this.mainWindow, "No number: " + answer, "Error", JOptionPane.ERROR_MESSAGE);
						// step does not advance, so the same standard is asked for again.
						continue;
					}
					// The single-device worker takes only the first value.
					if (worker instanceof CalibrationWorker) {
						((CalibrationWorker) worker).continueWithZLoad(loads[0]);
					} else {
						((CalibrationWorker2) worker).setExternalLoads(loads);
					}
				} else if (worker instanceof CalibrationWorker) {
					((CalibrationWorker) worker).resume();
				} else {
					((CalibrationWorker2) worker).releaseWait();
				}
				step++;
			}
			// Only a completed ISX3 compensation applies the setup again; in every other case the
			// button is released here.
			if (worker instanceof CalibrationWorker && !worker.isCancelled()) {
				new SetupApplyWorker(this, (MeasurementSetup2) setup).execute();
			} else {
				releaseCompensateButton();
			}
		});
	}

	private void releaseCompensateButton() {
		AbstractMeasurePanel panel = this.mainWindow.getDeviceView();
		javax.swing.JToggleButton button = panel instanceof MeasurementPanel ? ((MeasurementPanel) panel).getCompensateButton()
				: panel instanceof MeasurementPanel2 ? ((MeasurementPanel2) panel).getCompensateButton()
				: panel instanceof MeasurementPanel3 ? ((MeasurementPanel3) panel).getCompensateButton()
				: panel instanceof MeasurementPanel5 ? ((MeasurementPanel5) panel).getCompensateToggle() : null;
		if (button != null) {
			button.setSelected(false);
		}
	}

	/**
	 * PGSTAT panel "compensate from matrix": writes the current range compensation of the matrix
	 * into the PGStat device, or into each ISX5 slot that holds one, and saves it there. Row
	 * range * channels + channel holds voltage gain, current gain, voltage offset and current
	 * offset, the order of the panel's compensation store.
	 */
	public final void compensateFromMatrix(Matrix matrix) {
		Device handler = device();
		if (handler instanceof Isx5Device) {
			for (int slot = 0; slot < ((Isx5Device) handler).getDeviceCount(); slot++) {
				if (((Isx5Device) handler).getDevice(slot) instanceof PGStatDevice) {
					// Each PGStat slot is selected before its table is written.
					this.commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {slot}));
					writeCompensation((PGStatDevice) ((Isx5Device) handler).getDevice(slot), handler, matrix);
				}
			}
		} else if (handler instanceof PGStatDevice) {
			writeCompensation((PGStatDevice) handler, handler, matrix);
		}
	}

	private void writeCompensation(PGStatDevice device, Device self, Matrix matrix) {
		// The matrix needs ranges x channels rows and 4 columns. For example, 5 ranges of 2
		// channels need 10 rows.
		if (matrix.getRowCount() < device.getRangeCount() * device.getChannelCount() || matrix.columnCount() < 4) {
			JOptionPane.showMessageDialog(this.mainWindow, "The matrix needs " + device.getRangeCount() * device.getChannelCount()
					+ " rows and 4 columns.", "Selection error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		double[][][] table = new double[device.getRangeCount()][device.getChannelCount()][4];
		for (int range = 0; range < table.length; range++) {
			for (int channel = 0; channel < table[range].length; channel++) {
				for (int i = 0; i < 4; i++) {
					// For example, range 2, channel 1 of 2 channels reads row 5.
					table[range][channel][i] = matrix.getValue(range * table[range].length + channel, i);
				}
			}
		}
		device.setCalCurrentRangeTable(table);
		device.saveCalibration(self, this.commLink.getTransceiver());
	}

	/**
	 * "show TEER fit": fits the electrode model to each spectrum selected in the data tree and
	 * shows |Z| with the fitted curve, whose name gives R_TEER.
	 */
	public final void applyPlot() {
		PlotterWindow window = null;
		for (Object selected : dataTree().selectedObjects()) {
			if (!(selected instanceof FrequencySpectrum)) {
				continue;
			}
			FrequencySpectrum spectrum = (FrequencySpectrum) selected;
			ElectrodeModel model = new ElectrodeModel();
			model.fitTo(spectrum);
			// The fit values are turned back into |Z| as powers of ten, so a fit value of 3
			// becomes 1000.
			double[] fit = model.evaluate(MathUtil.log10(spectrum.getFrequencies(), 10));
			for (int i = 0; i < fit.length; i++) {
				fit[i] = Math.pow(10, fit[i]);
			}
			// One window serves all spectra and is made at the first spectrum. Without spectra,
			// none is made.
			if (window == null) {
				window = createPlotterWindow();
				window.setTitle("TEER fit");
			}
			window.addSignalAt(0, new Signal(spectrum.getFrequencies(), spectrum.getAbsoluteValues(), spectrum.toString()));
			window.addSignalAt(0, new Signal(spectrum.getFrequencies(), fit, spectrum + " fit, R_TEER = "
					+ MathDspUtils.formatSiPrefix(model.getRteer(), 3) + "\u2126"));
		}
		if (window != null) {
			window.refresh();
		}
	}

	/** Removes the signal from the data tree. */
	public final void removeSignal(Signal signal) {
		java.util.Enumeration<javax.swing.tree.TreeNode> nodes = dataTree().rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			// Nodes are matched by identity, and only the first node holding this signal is
			// removed.
			if (node.getUserObject() == signal) {
				((javax.swing.tree.DefaultTreeModel) dataTree().getModel()).removeNodeFromParent(node);
				return;
			}
		}
	}

	/**
	 * ISX5 panel "set resistance limits": reads the lower and upper waveform limit of a recipe
	 * from the device, lets the user change them and sends them back.
	 */
	public final void openResistanceLimits() {
		if (!(device() instanceof Isx5v2Device)) {
			return;
		}
		Isx5v2Device device = (Isx5v2Device) device();
		String recipe = JOptionPane.showInputDialog(this.mainWindow, "Recipe number", "1");
		if (recipe == null) {
			return;
		}
		try {
			int number = Integer.parseInt(recipe.trim());
			JTextField[] fields = new JTextField[2];
			JPanel panel = new JPanel(new GridLayout(0, 2));
			for (int i = 0; i < fields.length; i++) {
				boolean max = i == 1;
				// i = 1 asks for the upper limit and i = 0 for the lower one.
				this.commLink.sendCommand(Isx5v2Device.buildRecipeCommand(number, max));
				double limit = -1;
				// Each answer is waited for up to about a second. If the limit is still negative,
				// the field stays empty.
				for (int wait = 0; wait < 100 && limit < 0; wait++) {
					MathDspUtils.sleepMillis(10);
					limit = max ? device.getMaxThreshold() : device.getMinThreshold();
				}
				fields[i] = new JTextField(limit < 0 ? "" : String.valueOf(limit), 10);
				panel.add(new JLabel(max ? "upper limit [Ohm]" : "lower limit [Ohm]"));
				panel.add(fields[i]);
			}
			if (JOptionPane.showConfirmDialog(this.mainWindow, panel, "Resistance limits", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				for (int i = 0; i < fields.length; i++) {
					// An empty or non-numeric field throws here, after the lower limit may already
					// have been sent.
					this.commLink.sendCommand(Isx5v2Device.buildLimitCommand(number, i == 1, Double.parseDouble(fields[i].getText().trim())));
				}
			}
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this.mainWindow, "No number: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ------------------------------------------------------------------ device memory

	/** The device takes the setup stored in its memory slot (1..255) as its current setup. */
	public final void loadFromDevice(int slot) {
		if (this.connection != null) {
			this.commLink.sendCommand(CommandFactory.selectSlot(slot));
		}
	}

	/**
	 * Stores the device's current setup in its memory slot (1..255); an ISX3 setup selected in
	 * the data tree is applied to the device first.
	 */
	public final void saveToDevice(int slot) {
		if (this.connection == null) {
			return;
		}
		Object selected = dataTree().selectedObject();
		if (selected instanceof MeasurementSetup2 && device() instanceof Isx3Device2) {
			((Isx3Device2) device()).applySetup((MeasurementSetup2) selected);
		}
		this.commLink.sendCommand(CommandFactory.selectSlotForMode(slot));
	}

	/**
	 * Has the device (F7 system, plate with 64 contact board) send the data it recorded; its
	 * spectra go into the data tree until none came for a second, then the session markers.
	 */
	public final void loadDataFromDevice() {
		if (this.connection == null) {
			return;
		}
		this.executor.execute(this::readDeviceData);
	}

	/**
	 * "Read Data" of the PIA's simple view: reads the data the device recorded, each record with
	 * the setup the device measured it with; Read Data stays disabled until it is read.
	 */
	public final void startMeasurement(PIASimpleModePane pane) {
		if (this.connection == null) {
			return;
		}
		pane.setReadDataEnabled(false);
		this.executor.execute(() -> {
			readDeviceData();
			Platform.runLater(() -> pane.setReadDataEnabled(true));
		});
	}

	/**
	 * The reading of {@link #loadDataFromDevice()}; without a data tree (the PIA's simple view)
	 * the spectra go into one plot window.
	 */
	private void readDeviceData() {
		// For an F7 system the spectra come from its front end.
		final Device source = device() instanceof F7Device ? ((F7Device) device()).getFrontEnd() : device();
		this.commLink.sendCommand(F7Device.buildCommand(1));
		boolean shown = false;
		long last = System.currentTimeMillis();
		// Reading stops once no spectra came for a second. last is reset on every batch.
		while (System.currentTimeMillis() - last < 1000) {
			FrequencySpectrum[] spectra = source.pollSpectra();
			if (spectra == null) {
				MathDspUtils.sleepMillis(10);
				continue;
			}
			last = System.currentTimeMillis();
			for (FrequencySpectrum spectrum : spectra) {
				// dataTree() is null for the PIA's simple view. The first spectrum opens a window
				// there, and later ones use mode 17 to join the last window.
				if (dataTree() != null) {
					dataTree().addSpectrum(spectrum);
				} else {
					showSpectrum(spectrum, shown ? 17 : 0);
					shown = true;
				}
			}
		}
		// The markers are read after the spectra have stopped coming.
		if (device() instanceof F7Device) {
			for (Signal marker : ((F7Device) device()).getMarkers()) {
				if (dataTree() != null) {
					dataTree().addSignal(marker);
				} else {
					showSignal(marker);
				}
			}
		}
	}

	/** Has the device delete the data it recorded, after the user confirms. */
	public final void deleteDataFromDevice() {
		if (this.connection != null && JOptionPane.showConfirmDialog(this.mainWindow, "Delete all data on the device?",
				"delete data from device", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// The markers held by the F7 handler are cleared as well.
			this.commLink.sendCommand(F7Device.buildCommand(2));
			if (device() instanceof F7Device) {
				((F7Device) device()).clearMarkers();
			}
		}
	}
}
