package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.BatteryModeController;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.hardware.battery.NtcSensor;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Observable;
import java.util.Vector;

/**
 * Protocol handler of a Dalrero device: base class of all device classes.<br>
 * It holds the hardware and firmware info, decodes the status frames (tag 0x18) that acknowledge
 * the commands and report restarts, and buffers the spectra that the subclasses parse from their
 * data frames until a streamer polls them.
 */
public abstract class Device extends Observable {

	/**
	 * Values of on/off settings in the WLAN frames, such as DHCP, auto connect and connect.
	 */
	public static final int ON = 1;
	public static final int OFF = 0;

	/**
	 * Comment lines of spectra measured while the device reported an over current or over voltage
	 */
	public static final String OCD_MARKER = "OCD";
	public static final String OVD_MARKER = "OVD";

	/**
	 * Status codes of the 0x18 frame
	 */
	public static final int STATUS_TAG = 0x18;
	public static final int FPGA_RESTARTED = 0x04;
	public static final int NACK = 0x82;
	public static final int ACK = 0x83;
	public static final int ARM_RESTARTED = 0x84;
	public static final int DATA_HOLDUP = 0x92;

	/**
	 * Frame tag of a licence (feature activation) command
	 */
	public static final int LICENSE_TAG = 0xE0;

	/**
	 * Frame tag (address) of the device
	 */
	protected int tag;
	/**
	 * Project id of the device type
	 */
	protected final int typeId;
	protected DeviceHardwareInfo hardwareInfo;
	protected DeviceFirmwareInfo firmwareInfo;
	protected int connection;
	protected int measurementMode;
	protected int statusFlags;

	/**
	 * Volatile because other threads poll these flags, for example while waiting for an ACK.
	 */
	protected volatile boolean ackReceived = false;
	protected volatile boolean nackReceived = false;
	protected volatile boolean started = false;
	protected volatile boolean armRestarted = false;
	protected volatile boolean fpgaRestarted = false;
	/**
	 * Set by a DATA_HOLDUP status frame; no method of this class clears it.
	 */
	public volatile boolean dataHoldup = false;
	protected long armRestartTime = 0;
	protected long lastSeen = 0;
	/**
	 * Held by one streamer at a time; see isConnected() and closeDevice().
	 */
	private boolean reserved = false;
	/**
	 * the device can measure in extended mode
	 */
	protected boolean extendedControlPresent = false;
	/**
	 * the device has the IO configuration (the IO Config dialog)
	 */
	protected boolean hardwareControlPresent = false;
	private boolean extendedMode = false;
	/**
	 * systemStatus and eventBuffer are null until the first answer arrives and again after their
	 * clear methods.
	 */
	protected int[] systemStatus;
	protected int[] eventBuffer;
	private boolean ntcAvailable = false;
	private int ntcCount = 0;
	private NtcSensor ntcController;
	protected PlotData plotData;
	protected IsoIoPortState ioPortState;

	/**
	 * Spectra parsed from the data frames, oldest first
	 */
	private final Vector<FrequencySpectrum[]> spectra = new Vector<FrequencySpectrum[]>();
	/**
	 * Time data measurements parsed from the data frames, oldest first
	 */
	private final Vector<BioImpMeasurement> measurements = new Vector<BioImpMeasurement>();

	/**
	 * Only hardware info is set here; firmware info stays null until a frame supplies it, and
	 * toString falls back accordingly.
	 */
	public Device(int tag, DeviceHardwareInfo hardwareInfo, int typeId) {
		this.tag = tag;
		this.hardwareInfo = hardwareInfo;
		this.typeId = typeId;
	}

	/**
	 * Only firmware info is set here; hardware info stays null until a 0x17 frame arrives.
	 */
	public Device(int tag, DeviceFirmwareInfo firmwareInfo, int typeId) {
		this.tag = tag;
		this.firmwareInfo = firmwareInfo;
		this.typeId = typeId;
	}

	/*
	 * The methods every device type implements
	 */

	public abstract Device copy();

	public abstract AdcCommands getAdcCommands();

	public abstract AdcController getAdcController();

	public abstract ChannelMap getChannelMapper();

	public abstract MuxConfig getMuxConfig();

	/**
	 * Handles one frame that the device sent.
	 *
	 * @param tag frame tag
	 * @param data payload of the frame
	 * @return true if the frame was handled
	 */
	public abstract boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException,
			ConnectionException, DeviceException, ChannelException, CommandException;

	public abstract byte[][] getRawFrames();

	/**
	 * @param delay requested delay between two frequency points in seconds
	 * @return the delay the device can do
	 */
	public abstract double getPointDelay(double delay);

	public abstract void setPll(int value);

	/**
	 * @param frequency frequency or time the sync command is built for
	 * @return the sync command, or null for device types without one
	 */
	public byte[] getSyncBytes( final double frequency )
	{
		return null;
	}

	/**
	 * @return the sync value, or NaN for device types without one
	 */
	public double getSyncValue( final double frequency )
	{
		return Double.NaN;
	}

	public abstract void openSetDeviceIdDialog(TesterBase tester);

	public abstract int getMaxFrequencyCount();

	public abstract int getMaxRepeatCount();

	/**
	 * Decodes a status frame (tag 0x18): acknowledge, not-acknowledge, restarts and data holdup.
	 *
	 * @param data payload of the status frame
	 * @return true if the status code is known
	 * @throws MessageException when the ARM or the FPGA of the device restarted
	 * @throws DeviceException when the device reports a data holdup
	 */
	protected boolean parseGenericFrame(int[] data) throws MessageException, TimeoutException,
			ConnectionException, DeviceException, ChannelException, CommandException {
		// A missing or empty payload counts as handled without changing any flag.
		if (data == null || data.length == 0) {
			return true;
		}
		switch (data[0]) {
			case ACK:
				// An ACK also marks the device as started; see isStarted().
				ackReceived = true;
				started = true;
				return true;
			case NACK:
				nackReceived = true;
				return true;
			case ARM_RESTARTED:
				armRestarted = true;
				// The flag and time are set before the throw, so pollers see the restart even
				// though the exception ends the handling of this frame.
				armRestartTime = System.currentTimeMillis();
				throw new MessageException("Arm Restarted");
			case FPGA_RESTARTED:
				fpgaRestarted = true;
				throw new MessageException("FPGA Restarted");
			case DATA_HOLDUP:
				dataHoldup = true;
				throw new DeviceException();
			default:
				// Unknown status codes are left to the caller.
				return false;
		}
	}

	/*
	 * firmware state frame (tag 0xEB)
	 */

	private MutaFuFDevice.FirmwareInfo firmwareState;

	/**
	 * Keeps the firmware state frame (tag 0xEB, the answer to {@link MutaFuFDevice#buildCommand235()}).
	 */
	protected final void parseExtensionFrame(final int[] data) {
		this.firmwareState = new MutaFuFDevice.FirmwareInfo(data);
	}

	public final void clearFirmwareState() {
		this.firmwareState = null;
	}

	/**
	 * @return the last firmware state frame, null if none arrived since {@link #clearFirmwareState()}
	 */
	public final MutaFuFDevice.FirmwareInfo firmwareState() {
		return this.firmwareState;
	}

	/**
	 * Builds the frame that sends a licence to the device.
	 *
	 * @param license licence bytes as read from the licence file
	 * @return command frame
	 */
	public static int[] parseLicense(int[] license) {
		// The payload goes from index 2 on, after tag and length, as in the other frames built
		// with newFrame.
		int[] frame = MathDspUtils.newFrame(LICENSE_TAG, license.length);
		System.arraycopy(license, 0, frame, 2, license.length);
		return frame;
	}

	/**
	 * Takes the device id frame (tag 0xD1) as the firmware info of this device.
	 */
	protected void forwardData( final int[] inArray )
	{
		// The frame is rebuilt as tag, length, payload and closing tag, with the closing tag
		// repeating the opening one.
		int[] frame = new int[inArray.length + 3];

		frame[0] = 0xD1;
		frame[1] = inArray.length;

		for (int i = 0; i < inArray.length; i++)
			frame[i + 2] = inArray[i];
		frame[frame.length - 1] = frame[0];

		// If parsing gives null, firmwareInfo becomes null as well.
		DeviceFirmwareInfo id = DeviceFirmwareInfo.parseFromData( frame );
		if (id != null && firmwareInfo != null) {
			// the id frame holds no firmware versions: those the device reported stay
			id.setArmFirmware(firmwareInfo.getArmFirmware(), firmwareInfo.getArmBuild(), firmwareInfo.getArmProjectId());
			id.setFpgaFirmware(firmwareInfo.getFpgaFirmware(), firmwareInfo.getFpgaBuild(), firmwareInfo.getFpgaProjectId());
		}
		this.firmwareInfo = id;
	}

	/**
	 * Takes the hardware info frame (tag 0x17).
	 */
	protected boolean parseDeviceId(int[] data) {
		// Rebuilt as a complete frame before parsing; payload {5, 6} gives {0x17, 2, 5, 6, 0x17}.
		hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[] {0x17, data.length}, data), new int[] {0x17}));
		return true;
	}

	/**
	 * Takes the ARM firmware version frame (tag 0xD0: 01, project, version (2), build (2)).
	 */
	protected boolean parseFirmwareVersion(int[] data) {
		// Short payloads, or a first byte other than 0x01, are not version frames and are left to
		// the caller.
		if (data.length < 6 || data[0] != 0x01) {
			return false;
		}
		// Without firmware info the frame still counts as handled, but the version is not stored.
		if (firmwareInfo != null) {
			firmwareInfo.updateArmFromData(data);
		}
		return true;
	}

	/**
	 * Keeps the system status frame (tag 0x07).
	 */
	protected boolean parseSystemStatus(int[] data) {
		// Kept as a copy, so the caller may reuse its array.
		systemStatus = data.clone();
		return true;
	}

	/**
	 * Keeps the event buffer frame (tag 0x1D).
	 */
	protected boolean parseEventBuffer(int[] data) {
		eventBuffer = data.clone();
		return true;
	}

	public final int[] getSystemStatus() {
		return systemStatus;
	}

	public final int[] getEventBuffer() {
		return eventBuffer;
	}

	/**
	 * Forgets the last system status, so that {@link #getSystemStatus()} is null until the next answer.
	 */
	public final void clearSystemStatus() {
		systemStatus = null;
	}

	/**
	 * Forgets the last event buffer, so that {@link #getEventBuffer()} is null until the next answer.
	 */
	public final void clearEventBuffer() {
		eventBuffer = null;
	}

	/**
	 * @return the query of the system status (answered with tag 0x07)
	 */
	public static int[] buildSystemStatusQuery() {
		// Tag, length 0 and the closing tag.
		return new int[]{0x07, 0, 0x07};
	}

	/**
	 * @return the query of the event buffer (answered with tag 0x1D)
	 */
	public final int[] getLookupTableIds() {
		// 29 is 0x1D, the event buffer tag, framed as tag, length 0 and the closing tag.
		return new int[]{29, 0, 29};
	}

	/*
	 * NTC temperature sensors
	 */

	public final boolean hasNtc() {
		return ntcAvailable;
	}

	public final void setNtcAvailable(boolean ntcAvailable) {
		this.ntcAvailable = ntcAvailable;
	}

	public final int getNtcSensorCount() {
		return ntcCount;
	}

	public final void setNtcCount(int ntcCount) {
		this.ntcCount = ntcCount;
	}

	public final NtcSensor getNtcController() {
		return ntcController;
	}

	public final void setNtcController(NtcSensor ntcController) {
		this.ntcController = ntcController;
	}

	/*
	 * acknowledge
	 */

	public final boolean isAckReceived() {
		return ackReceived;
	}

	public final void resetAck() {
		ackReceived = false;
	}

	public final boolean isNackReceived() {
		return nackReceived;
	}

	public final void resetNack() {
		nackReceived = false;
	}

	/**
	 * @return true once the device acknowledged a command after {@link #prepareMeasurement()}
	 */
	public final boolean isStarted() {
		return started;
	}

	/**
	 * Called after the stop command of a streaming measurement was sent: the device is no longer
	 * started ({@link #isStarted()}).
	 */
	public void stopStreaming() {
		started = false;
	}

	/**
	 * Drops the buffered spectra and waits for the next start report.
	 */
	public void prepareMeasurement() {
		// started turns true again only with the next ACK.
		started = false;
		// a restart before the measurement (e.g. at power up) is over; the streamers check for one during it
		resetArmRestartFlag();
		clearBuffers();
	}

	/**
	 * Reserves the device for one streamer.
	 *
	 * @return false if another streamer holds the device
	 */
	public final synchronized boolean isConnected() {
		// The test and the set happen under the device lock, so of two concurrent callers only one
		// gets true. A second call by the holder also returns false.
		if (reserved) {
			return false;
		}
		reserved = true;
		return true;
	}

	/**
	 * Frees the device for the next streamer.
	 */
	public final synchronized void closeDevice() {
		reserved = false;
	}

	/**
	 * @return true while a streamer holds the device (between {@link #isConnected()} and {@link #closeDevice()})
	 */
	public synchronized boolean isBusy() {
		return reserved;
	}

	/*
	 * power state, kept by the program after an acknowledged power command
	 */

	private volatile boolean poweredDown = false;

	public final void setPoweredDown(boolean poweredDown) {
		this.poweredDown = poweredDown;
	}

	public final boolean isPowerOn() {
		// This is only the state the program recorded through setPoweredDown; the device is not
		// asked.
		return !poweredDown;
	}

	/**
	 * @return true for device types that are powered up before and powered down after a run
	 */
	public boolean isPowerRequired() {
		return false;
	}

	/*
	 * data ready: set by the command link on the first data frame after CommLink.setGlobalDataReady(true)
	 */

	private volatile boolean dataArrived = false;

	/**
	 * Marks that a data frame of this device arrived (called by the command link while its global
	 * data-ready flag is on).
	 */
	public final void markDataReady() {
		dataArrived = true;
	}

	/**
	 * @return true once a data frame arrived after {@link #resetDataReady()}
	 */
	public boolean isDataReady() {
		return dataArrived;
	}

	public void resetDataReady() {
		dataArrived = false;
	}

	/*
	 * restarts and reconnects
	 */

	public final boolean wasRestarted() {
		// Stays true until resetArmRestartFlag, prepareMeasurement or onConnectionLost clears it.
		return armRestarted;
	}

	public final void resetArmRestartFlag() {
		armRestarted = false;
	}

	public final boolean wasFpgaRestarted() {
		return fpgaRestarted;
	}

	public final void resetFpgaRestartFlag() {
		fpgaRestarted = false;
	}

	public final void notifyReconnected(long time) {
		lastSeen = time;
	}

	/**
	 * Forgets earlier restarts, so that {@link #wasRestarted()} tells after the reconnect whether
	 * the device restarted while the connection was lost.
	 *
	 * @param device device of the lost connection, may be null
	 */
	public static void onConnectionLost(Device device) {
		if (device != null) {
			device.armRestarted = false;
			device.fpgaRestarted = false;
		}
	}

	/*
	 * spectra
	 */

	protected final void addSpectra(FrequencySpectrum[] spectrum) {
		// Appended at the end while pollSpectra takes from the front, so spectra come out in
		// arrival order.
		spectra.add(spectrum);
	}

	/**
	 * @return the oldest buffered spectra or null if none are buffered
	 */
	public final FrequencySpectrum[] pollSpectra() {
		// Locking the vector keeps another poll from taking the element between isEmpty and
		// remove. Vector's own methods lock the same monitor.
		synchronized (spectra) {
			if (spectra.isEmpty()) {
				return null;
			}
			return spectra.remove(0);
		}
	}

	protected final void addMeasurement(BioImpMeasurement measurement) {
		measurements.add(measurement);
	}

	/**
	 * @return the oldest time data measurement or null if none is buffered
	 */
	public final BioImpMeasurement pollTimeData() {
		// Locked for the same reason as pollSpectra.
		synchronized (measurements) {
			if (measurements.isEmpty()) {
				return null;
			}
			return measurements.remove(0);
		}
	}

	public final int getPendingSpectraCount() {
		// Read without that lock, so a concurrent poll can make the count stale at once.
		return spectra.size();
	}

	public void clearBuffers() {
		spectra.clear();
		measurements.clear();
	}

	/*
	 * identity
	 */

	public final int getId() {
		return tag;
	}

	public final DeviceHardwareInfo getHardwareInfo() {
		return hardwareInfo;
	}

	public final DeviceFirmwareInfo getFirmwareInfo() {
		return firmwareInfo;
	}

	public void setDeviceId(DeviceFirmwareInfo firmwareInfo) {
		// Replaces the firmware info completely; unlike forwardData, it keeps no earlier firmware
		// versions.
		this.firmwareInfo = firmwareInfo;
	}

	public void applyDefaults() {
	}

	public final boolean supportsExtendedMeasure() {
		return extendedControlPresent;
	}

	public final boolean isConfigurable() {
		return hardwareControlPresent;
	}

	public final boolean isExtendedMode() {
		return extendedMode;
	}

	public final void setExtendedMode(boolean extendedMode) {
		this.extendedMode = extendedMode;
	}

	public final int getMeasureMode() {
		return measurementMode;
	}

	public final void setMode(int mode) {
		measurementMode = mode;
	}

	/**
	 * @return true for device types with an accelerometer
	 */
	public boolean hasAccelerometer() {
		return false;
	}

	/**
	 * Re-reads the optional features after the device was identified again; device types without
	 * optional features have nothing to read.
	 */
	public void checkAdditionalFeatures() {
	}

	public final PlotData getPlotData() {
		return plotData;
	}

	public final void setPlotData(PlotData plotData) {
		this.plotData = plotData;
	}

	/**
	 * @return the battery mode controller of device types with the battery extension, else null
	 */
	public BatteryModeController getControlPanel() {
		return null;
	}

	public final IsoIoPortState getIsoIoPortState() {
		return ioPortState;
	}

	public final void setIoPortState(IsoIoPortState ioPortState) {
		this.ioPortState = ioPortState;
	}

	/*
	 * WLAN module: settings frames (tag 0xBB: sub-command, value) and queries (tag 0xBC: sub-command),
	 * answered with tag 0xBC: sub-command, value. Sub-commands: 1 network mode, 2 DHCP, 3 static IP
	 * address, 4 SSID, 5 password (set only), 6 auto connect, 7 socket port (high byte first),
	 * 8 subnet mask, 9 gateway, 10 connect (1) or disconnect (0), queried as the connection status and
	 * answered after a connect, 11 IP address in the WLAN (query only), 12 signal strength in percent
	 * (query only), 13 save the settings in the device memory.
	 */

	public static final int WLAN_SET_TAG = 0xBB;
	public static final int WLAN_QUERY_TAG = 0xBC;
	/**
	 * Sub-commands of the static IP address, the subnet mask and the gateway (address kinds 1, 2, 3)
	 */
	private static final int[] WLAN_ADDRESS_COMMANDS = {3, 8, 9};

	/**
	 * -1 or "" means no answer has arrived since the matching clear method was called.
	 */
	private volatile int wlanConnection = -1;
	private volatile String wlanSsid = "";
	private volatile int wlanDhcp = -1;
	private volatile String wlanIp = "";
	private volatile String wlanSubnetMask = "";
	private volatile String wlanGateway = "";
	private volatile int wlanSocketPort = -1;
	private volatile int wlanRssi = -1;
	private volatile int wlanAutoConnect = -1;

	/**
	 * Payload is the op byte followed by data. For example, port 5000 gives op 7, 0x13, 0x88.
	 *
	 * @param op sub-command
	 * @param data value of the setting
	 * @return the settings frame of the WLAN module
	 */
	protected static int[] buildWlanCommand(int op, int[] data) {
		int[] cmd = MathDspUtils.newFrame(WLAN_SET_TAG, data.length + 1);
		cmd[2] = op;
		for (int i = 0; i < data.length; i++) {
			cmd[i + 3] = data[i];
		}
		return cmd;
	}

	/**
	 * @param op sub-command
	 * @return the query frame of the WLAN module
	 */
	protected static int[] buildWlanQuery(int op) {
		int[] cmd = MathDspUtils.newFrame(WLAN_QUERY_TAG, 1);
		cmd[2] = op;
		return cmd;
	}

	/**
	 * Keeps an answer of the WLAN module (tag 0xBC): sub-command, value.
	 */
	protected final boolean parseWlanFrame(int[] data) {
		// Each answer needs a sub-command and a value. Address answers index up to 4 and the port
		// up to 2, so shorter payloads throw ArrayIndexOutOfBoundsException.
		if (data.length < 2) {
			return false;
		}
		switch (data[0]) {
			case 2:
				wlanDhcp = data[1];
				return true;
			case 3:
			// The static IP (3) and the WLAN IP (11) answers both go to wlanIp.
			case 11:
				wlanIp = toAddress(data);
				return true;
			case 4:
				// Each value becomes one code point, for example 65 gives "A".
				wlanSsid = new String(data, 1, data.length - 1);
				return true;
			case 6:
				wlanAutoConnect = data[1];
				return true;
			case 7:
				// High byte first: 0x13, 0x88 gives 5000.
				wlanSocketPort = (data[1] << 8) + data[2];
				return true;
			case 8:
				wlanSubnetMask = toAddress(data);
				return true;
			case 9:
				wlanGateway = toAddress(data);
				return true;
			case 10:
				wlanConnection = data[1];
				return true;
			case 12:
				wlanRssi = data[1];
				return true;
			default:
				return false;
		}
	}

	private static String toAddress(int[] data) {
		return data[1] + "." + data[2] + "." + data[3] + "." + data[4];
	}

	public final byte[] buildGetStatus() {
		return MathUtil.intsToBytes(buildWlanQuery(10));
	}

	/**
	 * @param connect true connects the WLAN module to the network, false disconnects it
	 */
	public final byte[] buildConnect(boolean connect) {
		return MathUtil.intsToBytes(buildWlanCommand(10, new int[] { connect ? ON : OFF }));
	}

	/**
	 * @return {@link #ON}, {@link #OFF} or -1 while no answer arrived since {@link #clearConnection()}
	 */
	public final int getConnectionStatus() {
		return wlanConnection;
	}

	public final void clearConnection() {
		wlanConnection = -1;
	}

	public final byte[] buildGetSsid() {
		return MathUtil.intsToBytes(buildWlanQuery(4));
	}

	public final byte[] buildSetSsid(byte[] ssid) {
		return MathUtil.intsToBytes(buildWlanCommand(4, toInts(ssid)));
	}

	/**
	 * @return the SSID, "" while no answer arrived since {@link #clearSsid()}
	 */
	public final String getSsid() {
		return wlanSsid;
	}

	public final void clearSsid() {
		wlanSsid = "";
	}

	public final byte[] buildSetPassword(byte[] password) {
		return MathUtil.intsToBytes(buildWlanCommand(5, toInts(password)));
	}

	private static int[] toInts(byte[] bytes) {
		int[] ints = new int[bytes.length];
		for (int i = 0; i < ints.length; i++) {
			// Masked to 0..255, so byte -1 becomes 255.
			ints[i] = bytes[i] & 0xFF;
		}
		return ints;
	}

	public final byte[] buildGetDhcp() {
		return MathUtil.intsToBytes(buildWlanQuery(2));
	}

	public final byte[] buildSetDhcp(boolean enable) {
		return MathUtil.intsToBytes(buildWlanCommand(2, new int[] { enable ? ON : OFF }));
	}

	/**
	 * @return {@link #ON}, {@link #OFF} or -1 while no answer arrived since {@link #clearDhcp()}
	 */
	public final int getDhcpStatus() {
		return wlanDhcp;
	}

	public final void clearDhcp() {
		wlanDhcp = -1;
	}

	/**
	 * @param kind 1 static IP address (answered as {@link #getWifiIp()}), 2 subnet mask, 3 gateway
	 */
	public final byte[] buildGetAddress(int kind) {
		// kind must be 1 to 3, or the lookup throws ArrayIndexOutOfBoundsException; kind 2 gives
		// sub-command 8.
		return MathUtil.intsToBytes(buildWlanQuery(WLAN_ADDRESS_COMMANDS[kind - 1]));
	}

	/**
	 * @param kind 1 static IP address, 2 subnet mask, 3 gateway
	 * @param address the four numbers of the address
	 */
	public final byte[] buildSetAddress(int kind, int[] address) {
		return MathUtil.intsToBytes(buildWlanCommand(WLAN_ADDRESS_COMMANDS[kind - 1], address));
	}

	/**
	 * @return the address the WLAN module has in the network
	 */
	public final byte[] buildGetWifiIp() {
		return MathUtil.intsToBytes(buildWlanQuery(11));
	}

	/**
	 * @return the IP address, "" while no answer arrived since {@link #clearWifiIp()}
	 */
	public final String getWifiIp() {
		return wlanIp;
	}

	public final void clearWifiIp() {
		wlanIp = "";
	}

	public final String getSubnetMask() {
		return wlanSubnetMask;
	}

	public final void clearSubnetMask() {
		wlanSubnetMask = "";
	}

	public final String getGateway() {
		return wlanGateway;
	}

	public final void clearGateway() {
		wlanGateway = "";
	}

	public final byte[] buildGetSocketPort() {
		return MathUtil.intsToBytes(buildWlanQuery(7));
	}

	public final byte[] buildSetSocketPort(int port) {
		// Only the low 16 bits are sent: 5000 gives 0x13, 0x88, while 70000 arrives as 4464.
		return MathUtil.intsToBytes(buildWlanCommand(7, new int[] { port >> 8 & 0xff, port & 0xff }));
	}

	/**
	 * @return the socket port, -1 while no answer arrived since {@link #clearSocketPort()}
	 */
	public final int getSocketPort() {
		return wlanSocketPort;
	}

	public final void clearSocketPort() {
		wlanSocketPort = -1;
	}

	public final byte[] buildGetRssi() {
		return MathUtil.intsToBytes(buildWlanQuery(12));
	}

	/**
	 * @return the signal strength in percent, -1 while no answer arrived since {@link #clearRssi()}
	 */
	public final int getRssi() {
		return wlanRssi;
	}

	public final void clearRssi() {
		wlanRssi = -1;
	}

	public final byte[] buildGetAutoConnect() {
		return MathUtil.intsToBytes(buildWlanQuery(6));
	}

	public final byte[] buildSetAutoConnect(boolean enable) {
		return MathUtil.intsToBytes(buildWlanCommand(6, new int[] { enable ? ON : OFF }));
	}

	/**
	 * @return {@link #ON}, {@link #OFF} or -1 while no answer arrived since {@link #clearAutoConnect()}
	 */
	public final int getAutoConnectStatus() {
		return wlanAutoConnect;
	}

	public final void clearAutoConnect() {
		wlanAutoConnect = -1;
	}

	/**
	 * @return the command that saves the WLAN settings in the device memory
	 */
	public final byte[] buildSaveSettings() {
		// No value follows, so the frame holds only sub-command 13.
		return MathUtil.intsToBytes(buildWlanCommand(13, new int[0]));
	}

	@Override
	public String toString() {
		// Firmware info is preferred, then hardware info, and the class name is the fallback.
		if (firmwareInfo != null) {
			return firmwareInfo.toString();
		}
		if (hardwareInfo != null) {
			return hardwareInfo.toString();
		}
		return getClass().getSimpleName();
	}
}
