/*
 * Runs a scripted firmware update on a device reached through the tester's connection, either from
 * a small Swing window or without any GUI. The resource Revision.txt under updaterPath is read
 * twice: parseRevisionFile counts its command lines to size the progress bars, then
 * runUpdateCommands parses each line again with parseCommand and executes it. Those commands
 * connect, send frames, upload FPGA or ARM images in 240-byte chunks, wait for restarts and check
 * the device state. Every frame goes out through writeFrame, which can wrap it in marker bytes and
 * always clears the device's ack flag, and most sends then poll that flag. A null frame field
 * selects headless behaviour everywhere, and the GUI path needs a constructor that builds the
 * window before startUpdate is called.
 */
package de.dalrero.mathdsp.hardware.tester.firmware;

import static de.dalrero.mathdsp.utility.MathDspUtils.bytesToHex;
import static de.dalrero.mathdsp.utility.MathDspUtils.hexToBytes;
import static de.dalrero.mathdsp.utility.MathDspUtils.intsToHex;
import static de.dalrero.mathdsp.utility.MathDspUtils.joinHexUpper;
import static de.dalrero.mathdsp.utility.MathDspUtils.joinInts;
import static de.dalrero.mathdsp.utility.MathDspUtils.printWithCaller;
import static de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.mathdsp.device.SerialDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.MutaFuFDevice;
import de.dalrero.mathdsp.hardware.tester.AbstractTester;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.communication.EthernetBroadcast;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.serial.PureCommSerialPort;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.ProgressWindow2;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

/**
 * firmware updater including autoconnect
 *
 */
public final class FirmwareUpdater extends AbstractTester implements ActionListener {

	/**
	 * The device cast from the inherited device field; its ack, restart and firmware-state flags
	 * are what every wait loop in this class polls.
	 */
	private MutaFuFDevice hardware;
	/**
	 * Null when built by the headless constructor; each frame != null test uses this to choose
	 * between Swing dialogs and progress bars on one side and FX alerts and observables only on
	 * the other.
	 */
	private JFrame frame;
	private JPanel panel;
	private JToggleButton connectButton;
	private JButton uploadButton;
	/**
	 * Two bars: index 0 counts script lines, index 1 shows the current step in percent or as
	 * indeterminate; created only in GUI mode, by the update thread.
	 */
	private ProgressWindow2 progressTracker;

	/**
	 * Number of non-comment lines in Revision.txt, set by parseRevisionFile and used as the
	 * maximum of the coarse bar.
	 */
	private int totalSteps;

	/**
	 * Append-mode writer to the update log; stays null if the log file could not be opened, and
	 * log then prints to standard output instead.
	 */
	private BufferedWriter outputWriter;

	/**
	 * Texts of sm lines, shared by both passes: parseCommand stores each distinct text once, and
	 * the sm command carries only its index into this list.
	 */
	private Vector<String> messages = new Vector<>();

	/**
	 * Set by wf lines; when true, writeFrame surrounds each frame with frameMarker and a length
	 * byte. The setting holds for all later commands, firmware uploads included.
	 */
	private boolean wrapFrames = false;
	private int frameMarker = 0x8C;

	/**
	 * Selects the log directory in openLogFile; only one value leads to a directory other than the
	 * default.
	 */
	private Manufacturer platform = Manufacturer.NULL;

	/**
	 * Class whose resources hold Revision.txt and the .fuf images, resolved relative to
	 * updaterPath.
	 */
	private Class resourceClass = testerSW.class;
	private String updaterPath = "updater/"; //default
	/**
	 * Optional file-name and build overrides, created by readRevisionVersions; until that has run,
	 * uploads use default names such as F0.fuf and A.fuf.
	 */
	private FirmwareUpdateScanner fileOverrides;

	/**
	 * Published state of the run: running, canceled or successful.
	 */
	private Observable2<String> statusText = new Observable2<>("not available");
	/**
	 * Title and text of the last outcome, shown by the update thread's dialogs or alerts.
	 */
	private String dialogTitle = "";
	private String dialogMessage = "";
	/**
	 * FPGA version, FPGA build, ARM version, ARM build as read by readRevisionVersions; -1 marks a
	 * value that was not found.
	 */
	private int[] firmwareVersions = {-1, -1, -1, -1};

	/**
	 * Sent command frames counter.
	 */
	private int sentFrames = 0;

	/**
	 * -1 means ac lines are used as written; any other value makes parseCommand replace every ac
	 * line with a serial autoconnect on this port.
	 */
	private int comPort = -1;

	/**
	 * Fires Progress events with the progressValue observable as the new value; the old value is
	 * always null, so PropertyChangeSupport delivers every call.
	 */
	private PropertyChangeSupport propertyChanges = new PropertyChangeSupport(this);
	/**
	 * Percent of the current file transfer, or -1 while a fixed wait or a restart wait is running.
	 */
	private Observable2<Integer> progressValue = new Observable2<>(0);
	/**
	 * Overall percent, computed as completedSteps * 100 / totalProgressSteps; for example 7 of 14
	 * steps gives 50.
	 */
	private Observable2<Integer> progressPercent = new Observable2<>(0);

	/**
	 * Fine steps done so far and their planned total; the total stays 0 until parseRevisionFile
	 * succeeds, and while it is 0 every percent update is skipped.
	 */
	private int completedSteps = 0;
	private int totalProgressSteps = 0;

	/**
	 * GUI constructor: the window is built here but only packed and kept hidden by startUpdate.
	 */
	public FirmwareUpdater(Device device, String typ) {
		super(device, typ);
		initUi();
	}

	/**
	 * Like the GUI constructor, but comPort makes parseCommand turn every ac line into a serial
	 * autoconnect on that port.
	 */
	public FirmwareUpdater(Device device, String typ, int comPort) {
		super(device, typ);
		System.out.println("communication type parameter: " + typ);
		System.out.println("comPort: " + comPort);
		this.comPort = comPort;
		initUi();
	}

	/**
	 * use for updater without GUI
	 */
	public FirmwareUpdater(Device device, Connection connection,
	                       MathDspUtils.Manufacturer platform) {
		// hardware is set here because initUi, which sets it in the other constructors, is not
		// called; a failed log open is ignored, and log then writes to standard output.
		super(device, connection);
		this.platform = platform;
		this.hardware = (MutaFuFDevice) this.device;
		this.device = hardware;
		openLogFile();
	}

	private void initUi() {
		// Throws ClassCastException unless the tester's device is a MutaFuFDevice; all later
		// device calls go through this cast reference.
		hardware = (MutaFuFDevice) this.device;
		this.device = hardware;

		//build Window
		this.frame = new JFrame("Firmware updater");

		try {
			// A missing or unreadable icon only prints a stack trace, and the window is still
			// built.
			final ImageIcon icon = new ImageIcon(testerSW.class.getResource("icons/logoWaves.gif"));
			icon.setImage(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
			this.frame.setIconImage(icon.getImage());
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		// One column with any number of rows, so the label and both buttons stack vertically.
		this.panel = new JPanel(new GridLayout(0, 1));
		this.frame.setContentPane(this.panel);

		final JLabel label = new JLabel("<html><font size=\"-2\">Dalrero Firmware-Updater<br>Version 1.06.5</font></html>");
		this.panel.add(label);

		this.connectButton = new JToggleButton("connect");
		this.connectButton.addActionListener(this);
		this.panel.add(this.connectButton);

		this.uploadButton = new JButton("Upload");
		// Upload stays disabled until the connect toggle succeeds in actionPerformed.
		this.uploadButton.setEnabled(false);
		this.uploadButton.addActionListener(this);
		this.panel.add(this.uploadButton);

		this.totalSteps = 0;
	}

	/**
	 * Uses the frame directly, so it needs a constructor that calls initUi. It packs the window
	 * without showing it, opens the log, writes a start banner and then starts the update thread;
	 * closing the window ends the process.
	 */
	public final void startUpdate(final boolean silentMode) {
		this.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		this.frame.pack();
		this.frame.setVisible(false);

		this.frame.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(final WindowEvent we) {
				// The end marker is written before exit so each run's entries in the appended log
				// are closed off.
				log("-----   EndOfUpdate   -----");
				log("");
				System.exit(0);
			}
		});

		//init Logging
		if (!openLogFile()) {
			// Without a log the GUI run does not start at all, and the process ends with status
			// -1.
			JOptionPane.showMessageDialog(this.frame, "Could not initate/write log file.\n Program will exit", "LogFile write error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

		//write log entries at start of update
		System.out.println();
		log("-------------------------");
		log("-----   NewUpdate   -----");
		log("----- " + MathDspUtils.formatDateTime(System.currentTimeMillis()) + " -----");
		log("-----    V1.06.5    -----");
		log("-------------------------");

		startUpdateThread();
	}

	/**
	 * Creates updateLog.log in the platform's data directory if it is missing and opens it for
	 * appending, so entries from earlier runs are kept. Returns false when the file cannot be
	 * created, is not writable or cannot be opened.
	 */
	private boolean openLogFile() {
		String logDir = MathDspUtils.dalreroDataDir; //default
		if (platform == Manufacturer.MIMETAS) {
			logDir = MathDspUtils.mimetasDataDir;
		}
		final File file = new File(logDir + "updateLog.log");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (final IOException e) {
				return false;
			}
		}

		if (!file.canWrite()) {
			return false;
		}

		try {
			this.outputWriter = new BufferedWriter(new FileWriter(file, true));
		} catch (final IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Each line is flushed at once so that entries written just before the System.exit calls that
	 * end a run are not lost.
	 */
	public final void log(final String out) {
		if (this.outputWriter == null) {
			System.out.println(out);
			return;
		}
		try {
			this.outputWriter.write(out);
			this.outputWriter.newLine();
			this.outputWriter.flush();
		} catch (final IOException e) {
			if (frame != null) {
				JOptionPane.showMessageDialog(this.frame, "Could not write log file.\n Program will exit", "LogFile write error", JOptionPane.ERROR_MESSAGE);
			} else {
				FxUtils.showInfoAlert("Could not write log file.\n Program will exit", "LogFile write error", testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
			}
			MathDspUtils.printTimestamped("Error for write info in updateLog: " + e.getMessage());
		}
	}

	/**
	 * Runs the whole update on a thread named Updater: the counting pass, then the progress
	 * window, then runUpdateCommands. In GUI mode every outcome ends the process, with status -1
	 * after a failure and 0 after success; headless runs show an FX alert instead.
	 */
	private void startUpdateThread() {
		new Thread("Updater") {
			@Override
			public final void run() {
				if (!parseRevisionFile()) {
					FirmwareUpdater.this.statusText.set2("canceled");
					FirmwareUpdater.this.dialogTitle = "Update Error";
					FirmwareUpdater.this.dialogMessage = "Could not start update.\nUpdate file is corrupted.";
					if (frame != null) {
						JOptionPane.showMessageDialog(FirmwareUpdater.this.frame, FirmwareUpdater.this.dialogMessage, FirmwareUpdater.this.dialogTitle, JOptionPane.ERROR_MESSAGE);
						System.exit(-1);
					} else {
						FxUtils.showInfoAlert(dialogMessage, dialogTitle, testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
					}
				}

				//initialize progress tracker
				if (frame != null) {
					// Built only after the counting pass, because totalSteps becomes the coarse
					// bar's maximum while the fine bar always runs to 100.
					FirmwareUpdater.this.progressTracker = new ProgressWindow2(2, new int[]{FirmwareUpdater.this.totalSteps, 100});
				}

				if (!runUpdateCommands()) {
					FirmwareUpdater.this.statusText.set2("canceled");
					FirmwareUpdater.this.dialogTitle = "Update Error";
					FirmwareUpdater.this.dialogMessage = "Update not successful.\nPlease contact support.";

					if (frame != null) {
						FirmwareUpdater.this.progressTracker.close();
						JOptionPane.showMessageDialog(FirmwareUpdater.this.frame, FirmwareUpdater.this.dialogMessage, FirmwareUpdater.this.dialogTitle, JOptionPane.ERROR_MESSAGE);
						System.exit(-1);
					} else {
						FxUtils.showInfoAlert(dialogMessage, dialogTitle, testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
					}
				}

				FirmwareUpdater.this.statusText.set2("successful");
				FirmwareUpdater.this.dialogTitle = "Update successful";
				FirmwareUpdater.this.dialogMessage = "Update successful.\n";

				if (frame != null) {
					FirmwareUpdater.this.progressTracker.close();
					JOptionPane.showMessageDialog(FirmwareUpdater.this.frame, FirmwareUpdater.this.dialogMessage, FirmwareUpdater.this.dialogTitle, JOptionPane.INFORMATION_MESSAGE);
					FirmwareUpdater.this.frame.dispose();
				} else {
					FxUtils.showInfoAlert(dialogMessage, dialogTitle, testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
				}

				System.out.println("done");
				if (frame != null) {
					System.exit(0);
				}
			}
		}.start();
	}

	/**
	 * Connects the transceiver as a parsed ac command describes, acInfo[0] holding the tag and
	 * options and acInfo[1] the ids, and starts a DataStreamParser thread after a successful
	 * connect. The branch is chosen by the transceiver's class, not by the connection type in the
	 * ac line; any other class gives false.
	 */
	private boolean autoConnect(final int[][] acInfo) {
		int id = -1;

		if (!(this.transceiver instanceof EthernetConnection)) {
			// For USB and serial the first id is the device id or port number; the Ethernet branch
			// uses all of acInfo[1] instead.
			id = acInfo[1][0];
		}

		if (this.transceiver instanceof FT_Transceiver) {
			final long[][] deviceInfos = FT_Transceiver.listDeviceInfo();

			for (int i = 0; i < deviceInfos.length; i++) {
				// Column 1 of each listed device is compared with the id and column 0 is passed to
				// connect; only the first match is tried, and no match falls through to false.
				if (deviceInfos[i][1] == id) {
					if (this.transceiver.connect(deviceInfos[i][0])) {
						new DataStreamParser().start();
						return true;
					} else {
						return false;
					}
				}
			}
		} else if ((this.transceiver instanceof PureCommSerialPort) || (this.transceiver instanceof JSerialCommSerialPort)) {
			// Example: ac serial com5 parses to id 5 and connects to the port named COM5.
			if (this.transceiver.connect("COM" + id)) {
				new DataStreamParser().start();
				return true;
			} else {
				return false;
			}
		} else if (this.transceiver instanceof EthernetConnection) {
			final HashMap<String, String> deviceIDIPAdressMap = EthernetBroadcast.discoverDevices(8000);
			String deviceIDAsStringToFind = "";

			if (acInfo[0][2] == 1) {// Check if we already have the IPAdress
				for (int i = 0; i < acInfo[1].length; i++) {
					deviceIDAsStringToFind += String.format("%03d", acInfo[1][i]);
					if (i < acInfo[1].length - 1) {
						deviceIDAsStringToFind += ".";
					}
				}
			} else { //We have to search for the IP address, by the Device ID
				// Otherwise the ids become upper-case hex pairs joined by spaces, so {0x1A, 0x2B}
				// gives 1A 2B, the form in which discovered device ids are compared.
				for (int i = 0; i < acInfo[1].length; i++) {
					deviceIDAsStringToFind += String.format("%02X", acInfo[1][i]);
					if (i < acInfo[1].length - 1) {
						deviceIDAsStringToFind += " ";
					}
				}
			}

			String ipAdressToConnect = null;
			if (acInfo[0][2] == 1) {// When we already have the ip address, we use the ip address
				ipAdressToConnect = deviceIDAsStringToFind;
			} else {  //We search in the deviceIDIPAdressMap ipadress map, for the ip address
				for (final String ipAdress : deviceIDIPAdressMap.keySet()) {
					String deviceID = deviceIDIPAdressMap.get(ipAdress);
					// One leading space is removed from the discovered id before it is compared.
					if (deviceID.startsWith(" ")) {
						deviceID = deviceID.replaceFirst(" ", "");
					}
					// A match on either the address key or the device id value selects that
					// address; with several matches the map's iteration order decides.
					if (ipAdress.equals(deviceIDAsStringToFind) || deviceID.equals(deviceIDAsStringToFind)) {
						ipAdressToConnect = ipAdress;
						break;
					}
				}
			}
			// With no match the host is left as it was, and connect is still tried.
			if (ipAdressToConnect != null) {
				((EthernetConnection) this.transceiver).setHost(ipAdressToConnect);
				//Standard Port
				((EthernetConnection) this.transceiver).setPort(5000);
			}
			// connect gets null because host and port are already set on the Ethernet connection
			// itself.
			if (this.transceiver.connect(null)) {
				new DataStreamParser().start();
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * reads device infos
	 *
	 * @param info 0x01 : device info
	 * 0x02 : firmware version (1)
	 * 0x04 : firmware version (2)
	 * 0x08 : mutafuf info
	 *
	 * @return false if a requested info could not be read
	 */
	private boolean readDeviceInfo(final int info) {
		// Each flagged request polls for its reply up to 100 times with 10 ms pauses, about 1 s,
		// and a timeout returns false before any later flag is tried.
		int timeOut = 100;

		this.hardware.setDeviceId(null);

		// This request is sent on every call, whatever bits info holds, and its reply must arrive
		// before any further request is made.
		sendAndWait(MathDspUtils.newFrame(0xD1, 0), this.wrapFrames);

		//wait for device info
		while ((this.hardware.getFirmwareInfo() == null) && (timeOut-- > 0)) {
			sleepMillis(10);
		}
		if (timeOut <= 0) {
			log("Error: Could not read deviceID. Abort update.");
			return false;
		} else {
			if ((info & 0x01) != 0) {
				final int[] id = MathUtil.unsignedBytesToInts(hexToBytes(this.hardware.getFirmwareInfo().toString().replaceAll("-|\n|\r", "")));
				final int[] data = MathUtil.concat(new int[]{0xD1, id.length}, id);
				MathUtil.concat(data, new int[]{0xD1});
			}
		}

		if ((info & 0x02) != 0) {

			//request and wait for firmware version
			timeOut = 100;
			hardware.getFirmwareInfo().setFpgaFirmware(0, 0, 0); // unset values

			sendAndWait(MathDspUtils.newFrame(0x17, 0), this.wrapFrames);

			//wait for response
			while ((hardware.getFirmwareInfo().getArmFirmware() == 0) && (timeOut-- > 0)) {
				sleepMillis(10);
			}
			if (timeOut <= 0) {
				log("Error: Could not read firmware(1). Abort update.");
				return false;
			}
		}

		if ((info & 0x04) != 0) {

			//request and wait for firmware version
			timeOut = 100;
			hardware.getFirmwareInfo().setArmFirmware(0, 0, 0); // unset values

			writeFrame(MathDspUtils.newFrame(0xD0, 0), wrapFrames);

			//wait for response
			while ((hardware.getFirmwareInfo().getFpgaFirmware() == 0) && (timeOut-- > 0)) {
				sleepMillis(10);
			}
			if (timeOut <= 0) {
				log("Error: Could not read firmware(2). Abort update.");
				return false;
			}
		}

		if ((info & 0x08) != 0) { // mutafuf

			//request and wait for mutafuf info
			timeOut = 100;

			// The cached state is cleared first, so the wait below only ends once a new state has
			// been stored.
			hardware.clearFirmwareState();

			sendAndWait(MutaFuFDevice.buildCommand235(), this.wrapFrames);

			//wait for response
			while ((hardware.firmwareState() == null) && (timeOut-- > 0)) {
				sleepMillis(10);
			}
			if (timeOut <= 0) {
				log("Error: Could not read firmware(2). Abort update.");
				return false;
			}
		}

		// Results are logged only after every requested read has succeeded, in flag order.
		if ((info & 0x01) != 0) {
			log(hardware.getFirmwareInfo().toString());
		}
		if ((info & 0x02) != 0) {
			log(hardware.getFirmwareInfo().toFpgaString());
		}
		if ((info & 0x04) != 0) {
			log(hardware.getFirmwareInfo().toArmString());
		}

		if ((info & 0x08) != 0) { // mutafuf
			log(hardware.firmwareState().toString());
		}
		return true;
	}

	/**
	 * Maps the first ac line of the bundled revision file to a connection type name: usb to the FT
	 * transceiver, usb3 to ComUsb3, serial to the serial device and ethernet to the Ethernet
	 * default name. Returns null when there is no ac line, the line does not parse or its type is
	 * unknown.
	 */
	public static String getAutoConnectType() {
		final int[][] acInfo = readAutoConnectInfo();

		if (acInfo == null) {
			return null;
		}
		// A successful parse always puts tag 13 and a type into acInfo[0], so a shorter row or a
		// different tag is rejected.
		if (acInfo.length == 0 || acInfo[0].length <= 1 || acInfo[0][0] != 13) {
			System.err.println("Autoconnect information from revision file not as expected. Please check the Revision file. ");
			return null;
		}

		//Decision Graph
		if (acInfo[0][1] == 1) {
			return FT_Transceiver.typeName;
		} else if (acInfo[0][1] == 2) {
			return ComUsb3.typeName;
		} else if (acInfo[0][1] == 3) {
			return SerialDevice.deviceName;
		} else if (acInfo[0][1] == 4) {
			return EthernetConnection.DEFAULT_NAME;
		} else {
			System.err.println("connection type unknown: " + acInfo[0][1]);
			return null;
		}
	}

	/**
	 * Always reads updater/Revision.txt beside testerSW, whatever resourceClass and updaterPath an
	 * instance uses. Lines are lower-cased, so AC and ac both match, and a parse error is printed
	 * and gives null.
	 */
	private static int[][] readAutoConnectInfo() {
		final InputStream revisionStream = testerSW.class.getResourceAsStream("updater/Revision.txt");

		final BufferedReader reader = new BufferedReader(new InputStreamReader(revisionStream));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.toLowerCase();
				if (line.startsWith("ac")) {
					return parseAutoConnectLine(line);
				}
			}
			reader.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * First pass over the revision file. It only counts the non-comment lines, so it sets the coarse bar's length,
	 * and it fails if any such line does not parse. Each firmware command (tags 1 to 4) adds two fine
	 * steps, one for writing and one for waiting. Example: 10 lines, 2 of them firmware, gives
	 * totalSteps 10 and totalProgressSteps 14.
	 */
	public final boolean parseRevisionFile() {
		final InputStream revisionStream = this.resourceClass.getResourceAsStream(this.updaterPath + "Revision.txt");

		final BufferedReader reader = new BufferedReader(new InputStreamReader(revisionStream));

		int totalProgressRoughe = 0;
		int i = 0;

		try {
			String line;
			int[][] cmd;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("//")) {
					continue;
				}

				// parseCommand runs here only to check the line and count firmware tags, but it
				// also registers sm message texts in messages for the second pass.
				if (((cmd = parseCommand(line))[0][0] == 1) || (cmd[0][0] == 2) || (cmd[0][0] == 3) || (cmd[0][0] == 4)) {
					totalProgressRoughe += 1;
				}
				i++;
			}
			reader.close();
		} catch (final Exception e) {
			// i counts only the non-comment lines read so far, so the reported number is one-based
			// among those lines rather than the file line.
			final String errorMessage = "Error: Parsingerror in revision file. Line: " + (i + 1);
			this.dialogMessage = errorMessage;
			this.dialogTitle = "error";
			log(errorMessage);
			return false;
		}

		this.totalSteps = i;
		this.totalProgressSteps = this.totalSteps;
		this.totalProgressSteps += 2 * totalProgressRoughe; // 1 for writing, one for waiting

		return true;
	}

	/**
	 * Logs the message stored before this call, then stores the new title and text and marks the
	 * status canceled.
	 */
	private void setError(final String errorMessage) {
		log(this.dialogMessage);
		this.dialogTitle = "error";
		this.dialogMessage = errorMessage;
		this.statusText.set2("canceled");
	}

	/**
	 * Second pass over Revision.txt: each non-comment line is parsed again and executed in file
	 * order, and the first failing command returns false. After each executed line the coarse bar
	 * moves to the number of lines run and completedSteps grows by one, while firmware lines, w
	 * and wrst add further steps inside their handlers. Success sets both progress values to 100
	 * and the status to successful.
	 */
	public final boolean runUpdateCommands() {

		// Open and read Revision.txt
		final InputStream revisionStream = this.resourceClass.getResourceAsStream(this.updaterPath + "Revision.txt");

		if (revisionStream == null) {
			MathDspUtils.printTimestamped("Error update - stream is null: " + this.updaterPath + "Revision.txt");
			return false;
		}

		final BufferedReader reader = new BufferedReader(new InputStreamReader(revisionStream));

		this.statusText.set2("running");

		try {
			int i = 0;
			String line;
			int[][] cmd = null;
			while ((line = reader.readLine()) != null) {

				if (!line.startsWith("//")) {
					cmd = parseCommand(line);

					// Tags from parseCommand: 1 and 2 FPGA image normal and backUp, 3 and 4 ARM
					// image plain and bl, 5 send, 7 fixed wait, 8 restart wait, 9 state check, 10
					// frame wrapping, 11 device info, 12 USB power, 13 autoconnect, 14 message, 15
					// connect, 16 send with its own ack timeout.
					switch (cmd[0][0]) {

						case 1: // F
							log("f " + cmd[1][0] + " " + cmd[1][1]);
							// A nonzero result is one of updateFpga's error codes; the device
							// state is then read and logged before the method returns.
							final int err = updateFpga(cmd[1][0], cmd[1][1], false);
							if (err != 0) {
								MathDspUtils.printTimestamped("Error for TAG_FPGA_FIRMWARE " + err);
								setError("ERROR: " + err);
								checkMutaFufState();
								return false;
							}
							break;

						case 2:
							log("f B " + cmd[1][0] + " " + cmd[1][1]);
							final int err2 = updateFpga(cmd[1][0], cmd[1][1], true);
							if (err2 != 0) {
								MathDspUtils.printTimestamped("Error for TAG_FPGA_BU_FIRMWARE " + err2);
								setError("ERROR: " + err2);
								checkMutaFufState();
								return false;
							}
							break;

						case 3:
							log("a");
							final int err3 = updateArm(cmd[1][0], false);
							if (err3 != 0) {
								MathDspUtils.printTimestamped("Error for TAG_ARM_FIRMWARE " + err3);
								setError("ERROR: " + err3);
								checkMutaFufState();
								return false;
							}
							break;

						case 4:
							log("abl");
							final int err4 = updateArm(cmd[1][0], true);
							if (err4 != 0) {
								MathDspUtils.printTimestamped("Error for TAG_ARM_BL_FIRMWARE " + err4);
								setError("ERROR: " + err4);
								checkMutaFufState();
								return false;
							}
							break;

						case 5: // s
							log("s " + intsToHex(cmd[1]));
							if (this.frame != null) {
								this.progressTracker.setProgress(1, 0);
							}
							// Sends the parsed bytes and needs an ack within about 5 s, with the
							// fine bar reset to 0 first.
							if (!sendAndWait(cmd[1], this.wrapFrames)) {
								MathDspUtils.printTimestamped("Error for TAG_SEND_DATA " + intsToHex(cmd[1]));
								setError("ERROR: s " + intsToHex(cmd[1]) + " was not successfull");
								return false;
							}
							break;

						case 7: // w ms
							log("w" + cmd[1][0]);
							if (this.frame != null) {
								// The fixed wait shows the fine bar as indeterminate and publishes
								// -1, then restores 0 when the sleep ends.
								this.progressTracker.setIndeterminate2(1, true);
							}
							this.progressValue.set2(-1);
							this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);

							sleepMillis(cmd[1][0]);
							if (this.frame != null) {
								this.progressTracker.setIndeterminate2(1, false);
							}
							this.progressValue.set2(0);

							if (this.totalProgressSteps > 0) {
								// This step is counted in addition to the one added after the
								// switch.
								this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
							}
							this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);

							break;

						case 8: // WRST
							log("wrst" + cmd[1][0]);
							if (!waitForResponse(cmd[1][0])) {
								MathDspUtils.printTimestamped("Error for TAG_WAIT_RST wrst " + cmd[1][0]);
								setError("ERROR: wrst " + cmd[1][0] + " was not successfull");
								return false;
							}
							break;

						case 9: // CMFS
							log("cmfs");
							if (!checkMutaFufState()) {
								MathDspUtils.printTimestamped("Error for TAG_CHECK_MUTAFUF_STATE cmfs");
								setError("ERROR: cmfs was not successfull");
								return false;
							}
							break;

						case 10: //WF
							log("wf" + cmd[1][0]);
							// Any value other than 1 turns wrapping off; the marker keeps the
							// value from the last wf 1 line.
							this.wrapFrames = (cmd[1][0] == 1);
							if (this.wrapFrames) {
								this.frameMarker = cmd[1][1];
							}
							break;

						case 11: //CDI
							log("cdi");
							final int infoFlag = cmd[1][0];
							log("cdi" + infoFlag);
							readDeviceInfo(infoFlag);
							break;

						case 12: //USBPWR
							final int pwr = cmd[1][0];
							log("cdi" + pwr);
							final boolean enable = (pwr == 1);
							// Only an FT transceiver acts on this line: it enters bit-bang mode,
							// writes one of two fixed byte triples depending on pwr, and returns
							// to the default bit mode, with 100 ms pauses around the write. Other
							// transceivers skip it.
							if (this.transceiver instanceof FT_Transceiver) {
								((FT_Transceiver) this.transceiver).setBitBangMode();
								sleepMillis(100);
								if (enable) {
									((FT_Transceiver) this.transceiver).write2(new int[]{0x82, 0x80, 0x80});
								} else {
									((FT_Transceiver) this.transceiver).write2(new int[]{0x82, 0x00, 0x80});
								}
								sleepMillis(100);
								((FT_Transceiver) this.transceiver).setDefaultBitMode();
							}
							break;

						case 13:
							String acMsg = "ac";
							acMsg += joinInts(cmd[0], " ");
							acMsg += " - data ";
							// The ids are logged in hex when the options carry flag 2, which
							// parseAutoConnectLine sets for an Ethernet device id.
							if ((cmd[0].length > 2) && (cmd[0][2] == 2)) { // Serial Number is in Hex
								acMsg += joinHexUpper(cmd[1]," ");
							} else {
								acMsg += joinInts(cmd[1]," ");
							}
							log(acMsg);
							if (!autoConnect(cmd)) {
								MathDspUtils.printTimestamped("Error for TAG_AUTO_CONNECT autoconnect was not successfull");
								setError("ERROR: autoconnect was not successfull");
								return false;
							}
							System.out.println("autoconnect was successful");
							break;

						case 14: //TAG_SHOW_MSG
							final int msgIndex = cmd[1][0];
							log("sm" + msgIndex);
							final String msg = this.messages.get(msgIndex);
							Object[] options = {"Continue", "Abort"};
							// The dialog is parented to frame, which is null in headless mode, so
							// there it appears centred on the screen.
							int result = JOptionPane.showOptionDialog(this.frame,
										  msg,
										  "Firmware update",
										  JOptionPane.OK_CANCEL_OPTION,
										  JOptionPane.PLAIN_MESSAGE,
										  null,
										  options,
										  options[0]);

							// Only the first option, Continue, lets the script go on; Abort or
							// closing the dialog (-1) ends the update with false, without calling
							// setError.
							result = (result == 0) ? JOptionPane.YES_OPTION : JOptionPane.CANCEL_OPTION;

							if (result == JOptionPane.CANCEL_OPTION) {
								MathDspUtils.printTimestamped("Error for TAG_SHOW_MSG sm" + msgIndex);
								return false;
							}
							break;

						case 15:
							log("c");
							if (!startIfConnected()) {
								MathDspUtils.printTimestamped("Error for TAG_CONNECT connect was not successfull");
								setError("ERROR: connect was not successfull");
								return false;
							}
							break;
						case 16: // sw
							log("sw " + cmd[1][0] + " " + intsToHex(cmd[2]));
							// cmd[1][0] is the ack timeout in milliseconds and cmd[2] holds the
							// bytes to send.
							if (!sendAndWaitAck(cmd[2], cmd[1][0])) {
								MathDspUtils.printTimestamped("Error for TAG_SEND_DATA_AND_WAIT sw " + cmd[1][0] + " " + intsToHex(cmd[2]));
								setError("ERROR: sw " + cmd[1][0] + " " + intsToHex(cmd[2]) + " was not successfull");
								return false;
							}
							break;
						default:
							break;
					}
					//progressbar:
					if (this.frame != null) {
						// The coarse bar counts executed lines; comment lines are skipped and
						// never counted.
						this.progressTracker.setProgress(0, ++i); // coarse progress bar
					}

					if (this.totalProgressSteps > 0) {
						this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);  //fine
						this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
					}
				}
			}

			reader.close();
		} catch (final Exception e) {
			// Any exception, including a ParseException from parseCommand or one raised inside a
			// command handler, ends the run here.
			setError("Error: Parsingerror in revision file.");
			MathDspUtils.printTimestamped("Exception for update " + this.dialogMessage);
			MathDspUtils.printTimestamped("Exception for update " + e.getMessage());
			return false;
		}
		this.progressValue.set2(100);
		this.progressPercent.set2(100);
		this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		this.statusText.set2("successful");

		MathDspUtils.printTimestamped("Firmware update was successful.");
		return true;
	}

	/**
	 * Uploads the FPGA image for slot and returns 0 or an error code: 1 when the file is missing
	 * or its stream fails, 2 when reading fails, 3 when the start command gets no ack, 5 when a
	 * data chunk gets no ack. It counts one fine step before reading and one after the start
	 * handshake, the two steps parseRevisionFile reserves per firmware line.
	 */
	private int updateFpga(final int slot, final int revision, final boolean backUp) {
		// disable button
		if (this.frame != null) {
			this.uploadButton.setEnabled(false);
		}
		if (this.totalProgressSteps > 0) {
			this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}

		final String backUpLetter;
		if (backUp) {
			backUpLetter = "B";
		} else {
			backUpLetter = "";
		}
		// Example: slot 2 with backUp gives F2B, read as F2B.fuf unless fileOverrides names
		// another file for it.
		final String slotName = "F" + slot + backUpLetter;

		final String fileName;
        if ((this.fileOverrides != null) && (this.fileOverrides.getFileName(slotName) != null)) {
            fileName = this.fileOverrides.getFileName(slotName);
        } else {
            fileName = slotName + ".fuf";
        }

		// read file
		final InputStream in = this.resourceClass.getResourceAsStream(this.updaterPath + fileName);
		if (in == null) {
			MathDspUtils.printTimestamped("FPGA update error: stream is null.");
			return 1;
		}

		if (this.frame != null) {
			this.progressTracker.setProgress(1, 0);
		}

		long available = 0;
		try {
			available = in.available();
		} catch (final IOException ioe) {
			MathDspUtils.printTimestamped("FPGA update error: IOException: " + ioe.getMessage());
			return 1;
		}

		// The whole stream is read until its end.
		final byte[] fileContent;

		final BufferedInputStream reader = new BufferedInputStream(in);

		try {
			fileContent = reader.readAllBytes();
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(null, "Could not read firmware.", "Could not Update Firmware", JOptionPane.ERROR_MESSAGE);
			return 2;
		}

		int fwSelect;

		if (backUp) {
			fwSelect = 0x2200;
		} else {
			fwSelect = 0x2100;
		}

		// Only the low byte of slot is kept; slot 2 gives 0x2202 in backUp mode and 0x2102
		// otherwise.
		fwSelect = fwSelect | ((byte) slot & 0xFF);

		// The start command carries fwSelect, the image length, a CRC that the device class
		// computes over content and revision, and the revision itself.
		long crc = this.hardware.computeCrc(fileContent, revision);

		int[] data = MutaFuFDevice.buildFirmwareStartCommand(fwSelect, fileContent.length, crc, revision);

		//Send update Command 0x2100
		if (!sendAndWait(data, this.wrapFrames)) {
			return 3;
		}

		// A fixed 500 ms pause follows the acknowledged start command before the next frame is
		// written.
		sleepMillis(500);

		data = MutaFuFDevice.buildCommand226();

		// Written without sendAndWait; the loop below polls the ack flag up to 500 times with 10
		// ms pauses, about 5 s.
		writeFrame(data, this.wrapFrames);
		int timeOut = 500;
		while (!this.hardware.isAckReceived() && (timeOut-- > 0)) {
			sleepMillis(10);
		}

		if (this.totalProgressSteps > 0) {
			this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}

		//Prepare packages and send them to hardware device.
		final byte[] fileArray = fileContent;

		// Sends the image in frames of at most 240 bytes, each needing an ack. Example: a 480-byte
		// image goes as two frames, and the fine bar shows 50 and then 100.
		for (int i = 0; i < fileArray.length; ) {

			int to = i + 240;
			if (to > fileArray.length) {
				to = fileArray.length;
			}

			final byte[] tmpbArray = Arrays.copyOfRange(fileArray, i, to);

			data = MutaFuFDevice.buildFirmwareDataCommand(tmpbArray);

			if (!sendAndWait(data, this.wrapFrames)) {
				return 5;
			}

			i += 240;

			if (this.frame != null) {
				this.progressTracker.setProgress(1, (i * 100) / fileArray.length);
			}
			this.progressValue.set2((i * 100) / fileArray.length);
			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}

		return 0;
	}

	/**
	 * @param revision the arm firmware revision
	 */
	private int updateArm(final int revision, final boolean bl) {
		// disable button
		if (this.frame != null) {
			this.uploadButton.setEnabled(false);
		}

		// Works like updateFpga with ARM names and selectors: the file is ABL.fuf when bl is set
		// and A.fuf otherwise, unless fileOverrides names another file. Return codes match
		// updateFpga, plus 4 when the second command gets no ack.
		final String fileName;
		final String slotName;
        if (bl) {
            slotName = "ABL";
        } else {
            slotName = "A";
        }
        if ((this.fileOverrides != null) && (this.fileOverrides.getFileName(slotName) != null)) {
            fileName = this.fileOverrides.getFileName(slotName);
        } else {
            fileName = slotName + ".fuf";
        }

		// read file
		final InputStream in = this.resourceClass.getResourceAsStream(this.updaterPath + fileName);
		if (in == null) {
			MathDspUtils.printTimestamped("arm update IOException stream is null (resourceUpdaterFilePath + fileName) " + this.updaterPath + fileName);
			return 1;
		}

		if (this.frame != null) {
			this.progressTracker.setProgress(1, 0);
		}
		if (this.totalProgressSteps > 0) {
			this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}

		long available = 0;
		try {
			available = in.available();
		} catch (final IOException ioe) {
			MathDspUtils.printTimestamped("arm update IOException " + ioe.getMessage());
			return 1;
		}

		final byte[] fileContent;

		final BufferedInputStream reader = new BufferedInputStream(in);

		try {
			fileContent = reader.readAllBytes();
		} catch (final IOException e) {
			return 2;
		}

		int fwSelect;

		// 0x1200 when bl is set, 0x1100 otherwise; unlike the FPGA path no slot number is added.
		if (bl) {
			fwSelect = 0x1200;
		} else {
			fwSelect = 0x1100;
		}

		final long crc = this.hardware.computeCrc(fileContent, revision);

		int[] data = MutaFuFDevice.buildFirmwareStartCommand(fwSelect, fileContent.length, crc, revision);

		//Send update Command 0x1100
		if (!sendAndWait(data, this.wrapFrames)) {
			return 3;
		}

		// The ARM path pauses 1 s after the start command, twice the FPGA pause.
		sleepMillis(1000);

		data = MutaFuFDevice.buildCommand226();

		// If no ack arrives within 1000 polls of 10 ms, about 10 s, the upload stops with code 4.
		this.hardware.resetAck();
		writeFrame(data, this.wrapFrames);
		int timeOut = 1000;
		while (!this.hardware.isAckReceived() && (timeOut-- > 0)) {
			sleepMillis(10);
		}
		if (timeOut <= 0) {
			return 4;
		}

		if (this.totalProgressSteps > 0) {
			this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}

		//Prepare packages and send them to hardware device.
		final byte[] fileArray = fileContent;

		for (int i = 0; i < fileArray.length; ) {

			int to = i + 240;
			if (to > fileArray.length) {
				to = fileArray.length;
			}

			// Every chunk but the last waits for an ack; the last is only written, then followed
			// by a 10 ms pause. Example: a 480-byte image sends bytes 0 to 240 with an ack wait,
			// then 240 to 480 as the last frame without one.
			if (to < fileArray.length) {
				final byte[] tmpbArray = Arrays.copyOfRange(fileArray, i, to);
				data = MutaFuFDevice.buildFirmwareDataCommand(tmpbArray);
				if (!sendAndWait(data, this.wrapFrames)) {
					return 5;
				}
			} else {  // last packet is sent without waiting for an acknowledgment
				final byte[] tmpbArray = Arrays.copyOfRange(fileArray, i, to);

				data = MutaFuFDevice.buildFirmwareDataCommand(tmpbArray);

				//Write to connection
				writeFrame(data, this.wrapFrames);
				//wait a bit
				sleepMillis(10);
			}
			i += 240;
			if (this.frame != null) {
				this.progressTracker.setProgress(1, (i * 100) / fileArray.length);
			}
			this.progressValue.set2((i * 100) / fileArray.length);

			this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);
		}
		// Both restart flags are cleared so that a following "wrst" only sees restarts that arrive
		// after the upload.
		this.hardware.resetFpgaRestartFlag();
		this.hardware.resetArmRestartFlag();
		return 0;

	}

	/**
	 * The restart flags (ARM 0x01, FPGA 0x02) are cleared first, then the method waits for the
	 * restarts selected by boardFlag. Both
	 * waits share one budget of 3000 polls of 10 ms, about 30 s in total.
	 */
	private boolean waitForResponse(final int boardFlag) {
		if (this.frame != null) {
			this.progressTracker.setIndeterminate2(1, true);
		}
		this.progressValue.set2(-1);
		this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);

		this.hardware.resetFpgaRestartFlag();
		this.hardware.resetArmRestartFlag();

		int timeOut = 3000;

		if ((boardFlag & 0x01) != 0) {
			// Example: with boardFlag 3, if the first restart takes 2000 polls, the second wait
			// has only the remaining 1000 polls, about 10 s.
			while (!this.hardware.wasRestarted() && (timeOut-- > 0)) {
				sleepMillis(10);
			}
		}
		if ((boardFlag & 0x02) != 0) {
			while (!this.hardware.wasFpgaRestarted() && (timeOut-- > 0)) {
				sleepMillis(10);
			}
		}

		if (this.frame != null) {
			this.progressTracker.setIndeterminate2(1, false);
		}
		this.progressValue.set2(0);

		if (this.totalProgressSteps > 0) {
			this.progressPercent.set2(++this.completedSteps * 100 / this.totalProgressSteps);
		}
		this.propertyChanges.firePropertyChange("Progress", null, this.progressValue);

		// A timeout in either wait gives false; the fine bar and the progress event are restored
		// first in both cases.
		if (timeOut <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the device's firmware state, logs its raw bytes in hex and returns whether the state
	 * reports itself valid; no answer within about 1 s gives false. After a failed firmware line
	 * it is called only so that the state is logged.
	 */
	private boolean checkMutaFufState() {
		if (this.frame != null) {
			this.progressTracker.setProgress(1, 0);
		}

		//read mutafuf status
		final MutaFuFDevice.FirmwareInfo state = readDeviceState();

		if (state == null) {
			MathDspUtils.printTimestamped("Error for state in checkMutaFufState");
			return false;
		}

		log("mfst: " + intsToHex(state.getData()));

		if (this.frame != null) {
			this.progressTracker.setProgress(1, 1000);
		}

		if (state.isValid()) {
			return true;
		} else {
			MathDspUtils.printTimestamped("Error in checkMutaFufState state.getLastFirmwareUpdateSuccssfull() " + state.isValid());
			return false;
		}
	}

	/**
	 * The cached state is cleared before the request, so any state found afterwards is the
	 * answer to this request. After about 1 s without an answer, the result is null.
	 */
	private MutaFuFDevice.FirmwareInfo readDeviceState() {
		this.hardware.clearFirmwareState();

		sendAndWait(MutaFuFDevice.buildCommand235(), this.wrapFrames);

		int timeout = 100;

		//wait for answer
		while ((this.hardware.firmwareState() == null) && (timeout-- > 0)) {
			sleepMillis(10);
		}

		return this.hardware.firmwareState();
	}

	/**
	 * Unlike sendAndWait, the ack timeout is measured on the wall clock and given by the caller;
	 * sw 200 waits up to about 200 ms. The result is the ack flag after the loop, so an ack that
	 * arrives during the last pause still counts.
	 */
	public final boolean sendAndWaitAck(final int[] data, final int maxWaitForAckIn_ms) {
		if (this.frame != null) {
			this.progressTracker.setProgress(1, 0);
		}

		this.hardware.resetAck();

		final long timeStart = System.currentTimeMillis();

		//Write to connection
		writeFrame(data, this.wrapFrames);

		//wait for acknowledgment
		while (!this.hardware.isAckReceived()) {

			//wait 1 ms
			sleepMillis(1);

			if ((System.currentTimeMillis() - timeStart) > maxWaitForAckIn_ms) {
				break;
			}
		}
		return this.hardware.isAckReceived();
	}

	/**
	 * compare connected device with firmware updates.
	 *
	 * @return map with the comparison result for fpga and arm firmware
	 */
	public final HashMap<String, String> compareFirmwareVersions() {
		// Reading the versions also creates fileOverrides, which later uploads consult for their
		// file names.
		final int[] fwVersion = readRevisionVersions();

		final HashMap<String, String> hm = new HashMap<>();

		if (fwVersion == null) {
			hm.put("updateFile", "doesNotExist");
			return hm;
		}

		final int oldFpgaVersion = this.device.getFirmwareInfo().getFpgaFirmware();
		final int oldFpgaBuildVersion = this.device.getFirmwareInfo().getFpgaBuild();
		final int oldArmVersion = this.device.getFirmwareInfo().getArmFirmware();
		final int oldArmBuildVersion = this.device.getFirmwareInfo().getArmBuild();

		// -1 for both versions in the device's firmware info is taken to mean that no device has
		// answered.
		if ((oldFpgaVersion == -1) && (oldArmVersion == -1)) {
			hm.put("device", "notFound");
			return hm;
		}

		final int newFPGAVersion = fwVersion[0];
		final int newFPGAVersionBuild = fwVersion[1];
		final int newArmVersion = fwVersion[2];
		final int newArmVersionBuild = fwVersion[3];

		// newer means the update file holds a newer version than the device. Builds are compared
		// only when versions match and the file's build is not negative; device 5 build 3 against
		// file 5 build 7 gives newer, and a file build of -1 gives upToDate.
		if (newFPGAVersion == -1) {
			hm.put("fpga", "notFound");
		} else if (oldFpgaVersion < newFPGAVersion) {
			hm.put("fpga", "newer");
		} else if (oldFpgaVersion > newFPGAVersion) {
			hm.put("fpga", "older");
		} else if ((oldFpgaVersion == newFPGAVersion) && (newFPGAVersionBuild >= 0) && (oldFpgaBuildVersion > newFPGAVersionBuild)) {
			hm.put("fpga", "older");
		} else if ((oldFpgaVersion == newFPGAVersion) && (newFPGAVersionBuild >= 0) && (oldFpgaBuildVersion < newFPGAVersionBuild)) {
			hm.put("fpga", "newer");
		} else {
			hm.put("fpga", "upToDate");
		}

		if (newArmVersion == -1) {
			hm.put("arm", "notFound");
		} else if (oldArmVersion < newArmVersion) {
			hm.put("arm", "newer");
		} else if (oldArmVersion > newArmVersion) {
			hm.put("arm", "older");
		} else if ((oldArmVersion == newArmVersion) && (newArmVersionBuild >= 0) && (oldArmBuildVersion > newArmVersionBuild)) {
			hm.put("arm", "older");
		} else if ((oldArmVersion == newArmVersion) && (newArmVersionBuild >= 0) && (oldArmBuildVersion < newArmVersionBuild)) {
			hm.put("arm", "newer");
		} else {
			hm.put("arm", "upToDate");
		}
		MathDspUtils.printTimestamped("map" + hm);
		return hm;
	}

	/**
	 * read F0 and A versions from revision.txt.
	 *
	 * @return null if the revision file does not exist.
	 */
	private int[] readRevisionVersions() {
		System.out.println("Searching for Firmware Updater in " + this.updaterPath + "Revision.txt");
		// Only lines starting with F0 or an upper-case A are read, and their second
		// space-separated token is the version; builds come from fileOverrides, not from this
		// file.
		final InputStream revisionStream = this.resourceClass.getResourceAsStream(this.updaterPath + "Revision.txt");

		// Replaced on every call, so file-name overrides follow the current resourceClass and
		// updaterPath.
		this.fileOverrides = new FirmwareUpdateScanner(this.resourceClass, this.updaterPath);

		if (revisionStream == null) {
			return null;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(revisionStream));
			String line;
			Integer[] fpgaVersion;
			Integer[] armVersion;
			while ((line = reader.readLine()) != null) {

				if (line.startsWith("F0")) {
					this.firmwareVersions[0] = Integer.parseInt(line.split(" ")[1]);
					if ((fpgaVersion = this.fileOverrides.getF0ReleaseBuild()) != null) {
						this.firmwareVersions[1] = fpgaVersion[1]; // overwrite fpga build version
					}
				}

				// ABL lines also start with A, so the last A or ABL line in the file sets the ARM
				// version.
				if (line.startsWith("A")) {
					this.firmwareVersions[2] = Integer.parseInt(line.split(" ")[1]);
					if ((armVersion = this.fileOverrides.getAReleaseBuild()) != null) {
						this.firmwareVersions[3] = armVersion[1];
					}
				}
			}
		} catch (final IOException e) {
			printWithCaller("Error: for parsing firmware version " + e.getMessage());
		}

		try {
			reader.close();
		} catch (final Exception e) {
			printWithCaller("Error: for close reader " + e.getMessage());
		}

		// The field itself is returned, so callers share it, and it keeps values such as a build
		// set by an earlier call.
		return this.firmwareVersions;
	}

	/**
	 * Turns one script line, matched case-insensitively by prefix, into rows {{tag, options...},
	 * data...}. The test order matters because prefixes overlap: abl and ac precede a, sm, sw and
	 * wrst precede s and w, and wf precedes w. Unknown prefixes and missing or non-numeric
	 * arguments throw, which both passes report as a parse error.
	 */
	private int[][] parseCommand(final String line) throws ParseException {

		final String originalLine = line;
		String lowCaseLine = originalLine.toLowerCase();

		if (lowCaseLine.startsWith("f")) { // f2 4 | f2 4 B
			// Example: f2 4 gives {{1}, {2, 4}} and f2 4 b gives {{2}, {2, 4}}; any other third
			// token is rejected.
			final String[] s = lowCaseLine.replaceFirst("f", "").split(" ");

			final int[] data = new int[2];
			data[0] = Integer.parseInt(s[0]); //fpga select
			data[1] = Integer.parseInt(s[1]);// revision number

			if (s.length > 2) {
				if (s[2].equalsIgnoreCase("B")) {
					return (new int[][]{{2}, data}); // f2 4 B
				} else {
					throw new ParseException("", 0);
				}
			}
			return (new int[][]{{1}, data}); // f2 4
		} else if (lowCaseLine.startsWith("abl")) {
			// Example: abl 7 gives {{4}, {7, 0}}; only the first number is read.
			lowCaseLine = lowCaseLine.replaceFirst("abl ", "");

			final String[] s = lowCaseLine.split(" ");
			final int[] data = new int[2];
			data[0] = Integer.parseInt(s[0]);//revision number

			return (new int[][]{{4}, data});
		} else if (lowCaseLine.startsWith("ac") && (this.comPort != -1)) {
			return (new int[][]{{13, 3}, {comPort}});// {13, 3} → autoconnect with the given com port
		} else if (lowCaseLine.startsWith("ac")) {
			return parseAutoConnectLine(lowCaseLine);
		} else if (lowCaseLine.startsWith("a")) {
			// Example: a 12 gives {{3}, {12}}.
			lowCaseLine = lowCaseLine.replaceFirst("a ", "");
			final String[] s = lowCaseLine.split(" ");
			final int[] data = new int[1];
			data[0] = Integer.parseInt(s[0]);

			return (new int[][]{{3}, data});
		} else if (lowCaseLine.startsWith("sm")) {
			final int[] msgData = new int[1];
			// The text comes from the original line to keep its case, skipping sm and one
			// separator, and equal texts share one index. Example: sm Unplug the device stores
			// Unplug the device.
			final String msgStr = originalLine.substring(3);
			final int index;
			if (this.messages.contains(msgStr)) {
				index = this.messages.indexOf(msgStr);
			} else {
				index = this.messages.size();
				this.messages.addElement(msgStr);
			}
			msgData[0] = index;
			return (new int[][]{{14}, msgData});
		} else if (lowCaseLine.startsWith("sw")) {
			lowCaseLine = lowCaseLine.replaceFirst("sw ", "");

			final String[] s = lowCaseLine.split(" ");

			// The wait is decimal and the bytes are hex: sw 200 a1 b2 gives {{16}, {200}, {0xA1,
			// 0xB2}}.
			final int waitTimeIn_ms = Integer.parseInt(s[0]);

			final int[] data = new int[s.length - 1];
			for (int i = 0; i < data.length; i++) {
				data[i] = Integer.parseInt(s[i + 1], 16);
			}
			return (new int[][]{{16}, {waitTimeIn_ms}, data});
		} else if (lowCaseLine.startsWith("wrst")) {

			lowCaseLine = lowCaseLine.replaceFirst("wrst ", "");

			final String[] s = lowCaseLine.split(" ");

			final int[] data = new int[1];
			// Accepts decimal or 0x-prefixed hex, so wrst 3 and wrst 0x3 both give flag 3.
			if (s[0].startsWith("0x")) {
				data[0] = Integer.parseInt(s[0].replaceFirst("0x", ""), 16);
			} else {
				data[0] = Integer.parseInt(s[0]);
			}

			return (new int[][]{{8}, data});
		} else if (lowCaseLine.startsWith("s")) {
			lowCaseLine = lowCaseLine.replaceFirst("s ", "");
			final String[] s = lowCaseLine.split(" ");

			// Every token is a hex byte: s 01 ff gives {{5}, {0x01, 0xFF}}.
			final int[] data = new int[s.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = Integer.parseInt(s[i], 16);
			}
			return (new int[][]{{5}, data});
		} else if (lowCaseLine.startsWith("wf")) {
			lowCaseLine = lowCaseLine.replaceFirst("wf ", "");
			final String[] s = lowCaseLine.split(" ");
			final int[] data = new int[2];

			data[0] = Integer.parseInt(s[0]);
			// wf 1 needs a marker, decimal or 0x-prefixed hex, while wf 0 leaves the marker entry
			// at 0. Example: wf 1 0x8C gives {{10}, {1, 0x8C}}.
			if ((data[0] == 1) && (s.length < 2)) {
				throw new ParseException("", 0);
			} else if (data[0] == 1) {
				if (s[1].startsWith("0x")) {
					data[1] = Integer.parseInt(s[1].replaceFirst("0x", ""), 16);
				} else {
					data[1] = Integer.parseInt(s[1]);
				}
			}

			return (new int[][]{{10}, data});
		} else if (lowCaseLine.startsWith("w")) {
			lowCaseLine = lowCaseLine.replaceFirst("w ", "");

			// The rest of the line after w and one space must be a single decimal number of
			// milliseconds: w 500 gives {{7}, {500}}.
			final String[] s = {lowCaseLine};
			final int timeInMs = Integer.parseInt(s[0]);

			return (new int[][]{{7}, {timeInMs}});
		} else if (lowCaseLine.startsWith("cmfs")) {
			return (new int[][]{{9}});
		} else if (lowCaseLine.startsWith("cdi")) {

			final int[] data = new int[1];

			// Example: cdi 3 gives {{11}, {3}}, which requests the device info and the first
			// firmware version.
			final String[] tmp = lowCaseLine.replaceFirst("cdi ", "").split(" ");
			data[0] = Integer.parseInt(tmp[0]);

			return (new int[][]{{11}, data});
		} else if (lowCaseLine.startsWith("usbpwr")) {
			final int[] data = new int[1];

			final String[] tmp = lowCaseLine.replaceFirst("usbpwr ", "").split(" ");
			data[0] = Integer.parseInt(tmp[0]);

			return (new int[][]{{12}, data});
		} else {
			throw new ParseException("", 0);
		}
	}

	/**
	 * Turns an ac line into {{13, type[, flag]}, ids}, with type 1 usb, 2 usb3, 3 serial and 4
	 * ethernet. The line must already be lower case, because the type word is compared exactly.
	 */
	private static int[][] parseAutoConnectLine(final String line) throws ParseException {
		String lowCaseLine = line;
		//1: ip address is given
		//2: ethernet device id is given in hex
		int ip_converter_flag = 0;

		// ac usb <hex ids>         → FT USB device
		// ac usb3 <hex ids>        → USB3 device
		// ac serial com<n>         → serial port
		// ac ethernet a.b.c.d      → Ethernet device with ip adress
		// ac ethernet <hex id>     → Ethernet device searched by its device id

		final String[] tokens = lowCaseLine.replaceFirst("ac ", "").split(" ");

		final int connectionType;

		//connectionType
		if (tokens[0].equals("usb")) {
			connectionType = 1;
		} else if (tokens[0].equals("usb3")) {
			connectionType = 2;
		} else if (tokens[0].equals("serial")) {
			connectionType = 3;
		} else if (tokens[0].equals("ethernet")) {
			connectionType = 4;
		} else {
			throw new ParseException("option for autoconnect is unknown", 0);
		}
		int[] tag_Option = {13, connectionType};

		final int[] data;
		if (tokens[1].contains(".")) { //Ethernet IP Mode
			ip_converter_flag = 1;
			tag_Option = new int[]{0x0D, connectionType, ip_converter_flag};
			final String[] tokens_ip = tokens[1].split("\\.");
			data = new int[4];
			for (int i = 0; i < 4; i++) {
				data[i] = Integer.parseInt(tokens_ip[i]);
			}

		} else { // no IP address -> connection by id / serial number
			// An Ethernet id without dots gets flag 2; other types keep a two-entry option row.
			if (connectionType == 4) {
				ip_converter_flag = 2; //Serial Number is in Hex Format
				tag_Option = new int[]{0x0D, connectionType, ip_converter_flag};
			}

			data = new int[tokens.length - 1];
			for (int i = 0; i < data.length; i++) {
				// A com prefix is dropped and every id is read as hex: ac usb 1a gives {{13, 1},
				// {0x1A}} and ac serial com5 gives {{13, 3}, {5}}.
				if (tokens[i + 1].toLowerCase().startsWith("com")) {
					tokens[i + 1] = tokens[i + 1].substring(3);
				}
				data[i] = Integer.parseInt(tokens[i + 1], 16);
			}
		}
		return (new int[][]{tag_Option, data});
	}

	/**
	 * Sends without frame wrapping, whatever wf has set, and waits for the ack as sendAndWait
	 * does.
	 */
	@Override
	public final boolean send(final int[] data) {
		return sendAndWait(data, false);
	}

	/**
	 * Writes without wrapping and without waiting; the ack flag is still cleared and the frame
	 * still counted.
	 */
	@Override
	protected final void sendFast(final int[] data) {
		writeFrame(data, false);
	}

	/**
	 * Writes one frame and polls the ack flag up to 5000 times with 1 ms pauses, about 5 s or
	 * more; on timeout it prints the frame in hex and returns false. Since writeFrame clears the
	 * flag first, only an ack set after the write ends the wait.
	 */
	private boolean sendAndWait(final int[] arrayToSend, final boolean wrapFrame) {
		writeFrame(arrayToSend, wrapFrame);
		int timout = 5000;
		while (!this.hardware.isAckReceived() && (timout-- > 0)) {
			sleepMillis(1);
		}

		if (timout <= 0) {
			System.err.println("No Ack: " + intsToHex(arrayToSend));
			return false;
		}
		return true;
	}

	/**
	 * A wrapped frame is marker, payload length, payload, marker; payload {0x01, 0x02} with marker
	 * 0x8C goes out as {0x8C, 2, 0x01, 0x02, 0x8C}.
	 */
	private void writeFrame(int[] data, final boolean wrapFrame) {
		this.sentFrames++;
		if (wrapFrame) {
			//Add Frame markers:
			final int[] tmp = Arrays.copyOf(data, data.length);

			data = new int[data.length + 3];
			data[0] = this.frameMarker;
			data[1] = tmp.length;
			data[data.length - 1] = this.frameMarker;

			for (int i = 0; i < tmp.length; i++) {
				data[i + 2] = tmp[i];
			}
		}
		// The ack flag is cleared before the write so the waits in sendAndWait and the upload
		// methods start fresh and an ack left from an earlier frame cannot end them.
		this.hardware.resetAck();
		super.sendFast(data);
	}

	@Override
	public final void actionPerformed(final ActionEvent ae) {
		// A successful connect enables Upload and disables the toggle, while a failed one
		// unselects it again; each Upload press starts a new update thread.
		if (ae.getSource() == this.connectButton) {
			if (this.connectButton.isSelected()) {
				if (!startIfConnected()) {
					this.connectButton.setSelected(false);
				} else {
					this.uploadButton.setEnabled(true);
					this.connectButton.setEnabled(false);
				}
			} else {
				disconnect();
			}
		} else if (ae.getSource() == this.uploadButton) {
			startUpdateThread();
		}
	}

	@Override
	protected final Signal createSignal(final double fdds,
	                                    final double fadc, final double amp,
	                                    final int sampleCount, final int channel, final int range,
	                                    final double pointDelay, final boolean showCurrent,
	                                    final double ampUnit, final boolean showImpedance) {
		return null;
	}

	@Override
	protected final void onConnectionLost() {
		disconnect();
	}


    /**
     * @return the progressValue
     */
    public final int getProgressValue() {
        // -1 while a wait is running, otherwise the current file's transfer percent.
        return this.progressValue.get2();
    }

    /**
     * @return the progressPercent
     */
    public final int getProgressPercent() {
        return this.progressPercent.get2();
    }

    /**
     * Listeners get Progress events whose new value is the progressValue observable rather than a
     * number, so they read the numbers through the getters.
     */
    public final void addProgressListener(final PropertyChangeListener listener) {
        this.propertyChanges.addPropertyChangeListener(listener);
    }

    public final void removeProgressListener(final PropertyChangeListener listener) {
        this.propertyChanges.removePropertyChangeListener(listener);
    }
}
