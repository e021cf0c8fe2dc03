/*
 * Talks to an EIT measurement device in both directions. The build methods produce int-array
 * frames laid out as tag, payload length, payload, then the tag again; the payload starts at index
 * 2. handleFrame dispatches each incoming tagged frame. It stores replies in fields, which callers
 * read and then clear. Measurement frames are assembled into 16-channel groups and then into
 * stacks indexed by excitation and frequency. A finished stack is queued; when a setup is set, it
 * is also turned into EitData through per-frequency correctors and queued under a semaphore for
 * pollFrameQueue. setSetup, setNumOfChannels and initStackBuffers must run before measurement
 * frames arrive.
 */
package de.dalrero.mathdsp.hardware;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.device.DdsSynthesizer;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.gui.fx.DeviceIdPane;
import de.dalrero.mathdsp.hardware.battery.AdcDataBuffer;
import de.dalrero.mathdsp.hardware.battery.BatteryModeController;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

public class EitDevice extends Device {
	
	public double ddsGainDefault = 10;
	public double toleranceDefault = 0.0001;
	private static final int eitSystemType = DeviceType.EITSYSTEM.getProjectId();
	/**
	 *  Default Values
	 */
	// 16 channels per device by default
	protected int channelCount = 16;
	/**
	 * Counted by the firmware-info constructor at revision 3 as the number of extra IDs equal to
	 * 0x8f or 0xba; each one adds 16 channels.
	 */
	private int frontendCount = 0;
	
	/**
	 * Tag of the reply that handleFrame decodes bit by bit into a time code and prints together
	 * with the host time.
	 */
	private static int statusTag = 0xCE;
	private static int stateFlag = 0;
	
	/**
	 * Set only by the firmware-info constructor, and only for revision 3 and below; the other
	 * constructors leave it null.
	 */
	private EitType deviceType;
	
	/**
	 * Tag of most configuration frames built here; the first payload element is one of the op
	 * codes that follow.
	 */
	protected int commandTag = 0xb0;
	private static int setupTag = 0xB1;
	private static int opStart = 1;
	private static int opBurst = 2;
	private static int opFrameRate = 3;
	private static int opFrequencyRange = 4;
	protected static int opCurrent = 5;
	private static int opMux = 6;
	private static int opEnable = 7;
	/**
	 * Op code written first in buildMeasurementChannelsCommand. It starts at 8, and
	 * applyDeviceVersionQuirks can raise it to channelCountOpCode (10) for newer firmware; nothing
	 * sets it back.
	 */
	private int measurementMode = 8;
	private static int channelCountOpCode = 10;
	
	private static int boundaryOpCode = 8;
	private static int gainOpCode = 9;
	private static int channelSelectOpCode = 10;
	private static int offsetOpCode = 11;
	private static int switchOpCode = 12;
	private static int adcModeOpCode = 13;
	private static int avgDataTag = 11;
	private static int deviceSetupTag = 0xB2;
	
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_THREE = 3;
	public static int MODE_FOUR = 4;
	
	/**
	 * Tag of both the measurement start/stop command and the incoming measurement data frames
	 * parsed in handleFrame.
	 */
	protected int measureTag = 0xB4;
	private static int sourceCurrentTag = 0xB6;
	
	/**
	 * limits of the excitation current in mA
	 */
	public static final double minExcitationCurrent = 0.001;
	public static final double maxExcitationCurrent = 10;
	
	public static int MODE_ONE_ALT = 1;
	public static int MODE_TWO_ALT = 2;
	
	/**
	 * Tag of buildChannelSelectCommand, whose payload is a single channel number.
	 */
	private static int channelTag = 194;
	/**
	 * Used by buildOverwriteCommandEmpty for an empty-payload frame; a reply with this tag puts
	 * its first byte into sequenceCounter.
	 */
	private static int sequenceTag = 197;
	
	private static int sineFitOpCode = 1;
	private static int activeChannelsOpCode = 2;
	private static int resetOpCode = 3;
	private static int opFlagFour = 4;
	private static int amplitudeOpCode = 5;
	private static int frequencyOpCode = 6;
	private static int opFlagEight = 8;
	private static int injectionOpCode = 9;
	private static int opFlagTen = 10;
	private static int overwriteOpCode = 12;
	private static int outputOpCode = 22;
	
	public static int OUTPUT_OPTION_ONE = 1;
	
	private static int sourceOpCode = 23;
	private static int rowOpCode = 24;
	private static int adcRangeOpCode = 50;
	private static int powerOpCode = 45;
	private static int statusOpCode = 46;
	private static int calibrateOpCode = 49;
	private static int calibrationReplyOpCode = 49;
	
	/**
	 * current source codes of a setup (MeasurementSetup3.currentSource), sent with
	 * {@link #buildSourceCommand(int)}: SETTING_ONE = DC, SETTING_TWO = AC
	 */
	public static final int SETTING_ONE = 1;
	public static final int SETTING_TWO = 2;
	
	public static int SOURCE_ONE = 1;
	public static int ACK_ONE = 0x81;
	public static int SOURCE_TWO = 2;
	public static int ACK_TWO = 0x82;
	
	/**
	 * Reply holding three big-endian signed integers of 5, 7 and 7 bytes; handleFrame scales them
	 * and queues them for pollPhaseData.
	 */
	private static int neTag = 0x22;
	/**
	 * Reply holding signed 16-bit amplitudes that handleFrame queues for pollAmplitudeData.
	 */
	private static int spectrumTag = 0x3f;
	
	/**
	 * Measurement Settings */
	//flag for different types of data in eit data frame sent by device
	private boolean outputExcitationFlag;
	/**
	 * These flags and outputExcitationFlag must match what the device is configured to send.
	 * handleFrame skips or reads the optional leading fields of each measurement frame according
	 * to them, so a mismatch shifts every channel value.
	 */
	private boolean outputParamFlag;
	private boolean outputTimeStampFlag;
	private boolean outputPhaseFlag;

	/**
	 * Returned by getAdcController.
	 */
	private AdcController timeSource = new DdsSynthesizer();
	/**
	 * folder of the reconstruction data of this hardware configuration
	 */
	private String dataPath;
	/**
	 * Set from bit 1 of the first extra ID. When true, every incoming frame is offered to
	 * extension before any other handling.
	 */
	private boolean extensionEnabled = false;
	private BatteryModeController extension;
	private AdcDataBuffer adcBuffer;
	private StimulatorState stimulatorState;
	/**
	 * Binary semaphore around frameQueue. handleFrame takes it while appending finished EitData,
	 * and pollFrameQueue takes it while removing.
	 */
	private final Semaphore frameQueueLock = new Semaphore(1);
	/**
	 * Scale per ADC count applied to averaged data. It stays NaN until updateAdcResolution runs,
	 * which handleFrame forces on the first averaged sample if needed.
	 */
	private double adcResolution = Double.NaN;
	//to determine when the resolution has to be updated
	private boolean adcRangeSet = false;
	
	/**
	 * Float from the setupTag reply carrying opFrameRate. clearMeasurementStart sets it to NaN, so
	 * a non-NaN value means a reply has arrived since then.
	 */
	private double avgTime;
	
	//Device Settings
	private double[] statusValues = null;
	/**
	 * Together with statusValues, holds the latest 0xdf status and calibration replies; each is
	 * null until a reply arrives or after its clear method.
	 */
	private double[] calibrationValues = null;
	
	// Frame data inputBuffer
	private MeasurementSetup3 setup;
	
	//sineFit
	private SineFit[] sineFitStages;
	/**
	 * One array per setup row, sized by row element 5. When buildMeasurementData fails, each array
	 * is replaced with an empty one of the same length and its stackIndex is zeroed.
	 */
	private Complex[][] phaseStack;
	private int[] stackIndex;
	
	/**
	 * Frequency of each setup row as reported by its SineFit. These form the frequency axis of
	 * every spectrum built in buildMeasurementData, and they index correctors.
	 */
	private double[] frequencyValues;
	
	/**
	 * FIFO queues filled by handleFrame and emptied by the poll methods. Index 0 is the oldest
	 * entry, and each poll returns null when its queue is empty.
	 */
	private Vector<EitData[]> frameQueue;
	private Vector<double[]> amplitudeQueue;
	private Vector<Complex[][][]> stackQueue;
	private Vector<Complex[][]> phaseQueue;
	private Vector<double[]> phaseDataQueue;
	
	/**
	 * Write position in currentStack. frequencyIndex advances once per completed frame, and
	 * excitationIndex advances each time frequencyIndex reaches frequenciesPerSweep.
	 */
	private int excitationIndex = 0;
	private int frequencyIndex = 0;
	
	/**
	 * Stack being filled, as [excitation][frequency][channel], plus the matching phase values when
	 * outputPhaseFlag is set.
	 */
	private Complex[][][] currentStack;
	private Complex[][] currentPhase;
	
	/**
	 * Both are zero until initStackBuffers runs. While both are zero, handleFrame drops completed
	 * frames instead of stacking them.
	 */
	private int frequenciesPerSweep = 0;
	private int excitationPatterns = 0;
	
	/**
	 * Channel count of incoming measurement frames, set through setNumOfChannels. It sizes
	 * currentFrame and the number of 16-channel groups, and is separate from channelCount.
	 */
	private int numOfChannels;
	
	/**
	 * First byte of the latest sequenceTag reply; resetSequenceCounter sets it to 0.
	 */
	private int sequenceCounter = 0;
	
	/**
	 * Reply snapshots set by handleFrame and reset by their clear methods, so a caller can clear a
	 * field, send a query and wait for it to become non-null.
	 */
	private int[] deviceInfo = null;
	private int[] versionInfo = null;
	private int[] statusInfo = null;
	
	/**
	 * -1 means no self-test reply since the last clearSelfTestResult.
	 */
	private int selfTestResult = -1;
	
	/**
	 * Five values from the 0xdf reply with rowOpCode: excitation frequency, sample frequency,
	 * amplitude, sample count and row.
	 */
	private double[] signalParams;
	
	private boolean configFlag = false;

	private PlotWindow plotterA = null;
	private PlotWindow plotterB = null;

	private Signal dataSeriesA = null;
	private Signal dataSeriesB = null;
	
	private Signal dataSeriesC = null;
	private Signal dataSeriesD = null;
	
	private Signal dataSeriesE = null;
	private Signal dataSeriesF = null;
	
	//timing
	private long startTimeMillis = System.currentTimeMillis();
	
	/**
	 * Channel values of the frame being assembled. Each measurement frame carries one group of up
	 * to 16 channels.
	 */
	private Complex[] currentFrame;
	/**
	 * Bit n is set once group n+1 of currentFrame has arrived; the frame is complete when all low
	 * bits up to the group count are set.
	 */
	private long frameGroupMask = 0L;
	
	/**
	 * Shared by all instances. It is set from the firmware version reply or from
	 * setPhaseCorrection, and only takes effect in correctors built afterwards by setSetup or
	 * createCorrectors.
	 */
	private static double phaseCorrection;
	
	//LUT for corrector values
	private Complex[] correctors;
	
	private LogLutTester eitExtension;
	
	/**
	 * Per-channel plot signals and their channel IDs, built by initAvgDataMeasurement; handleFrame
	 * fills the signals from averaged-data frames.
	 */
	private Signal[] avgDataSignals;
	private Integer[] avgChannelIds;
	
	/**
	 * Completed rows of averaged data, one per full pass over all channels, read by
	 * pollAvgDataRow.
	 */
	private Vector<double[]> avgDataQueue = new Vector<>();
	/**
	 * Row under construction. Element 0 is set to 2, and element i+1 holds the latest value of
	 * channel i.
	 */
	private double[] avgDataRow = null;
	
	/**
	 * Filled from the setupTag reply carrying offsetOpCode. avgSampleScale is 1/avgSampleCount and
	 * avgTimeScale is 1000/avgFrameTime; both scale averaged samples in handleFrame.
	 */
	private double avgFrameTime;
	private double avgSampleCount;
	private double avgSampleScale;
	private double avgTimeScale;
	
	/**
	 * Zero-based ADC mode stored by buildModeSetCommand. The default 10 matches neither 0 nor 2,
	 * so updateAdcResolution uses its middle value for it.
	 */
	private int adcModeIndex = 10;
	private int adcGainFactor = 1;
	
	/**
	 * Channel slot that the next averaged-data frame fills. It wraps to 0 after the last channel.
	 */
	private int avgIndex = 0;
	private int avgBurstCount = 0;
	
	/**
	 * Used by copy. Carries over tag, hardware and firmware info, measurement mode and data
	 * folder; the queues, flags, buffers and detected type are not copied.
	 */
	private EitDevice(EitDevice eit) {
		super(eit.tag, eit.hardwareInfo, eitSystemType);
		firmwareInfo = eit.firmwareInfo;
		eitExtension = new LogLutTester(this);
		measurementMode = eit.measurementMode;
		dataPath = eit.dataPath;
	}
	
	/**
	 * Keeps the default 16 channels; no device type or data folder is set here.
	 */
	public EitDevice(int tag, DeviceHardwareInfo deviceID) {
		super(tag, deviceID, eitSystemType);
		frameQueue = new Vector<EitData[]>();
		amplitudeQueue = new Vector<double[]>();
		stackQueue = new Vector<Complex[][][]>();
		phaseQueue = new Vector <Complex[][]>();
		phaseQueue = new Vector<Complex[][]>();
		phaseDataQueue = new Vector<double[]>();
		
		outputExcitationFlag = false;
		outputParamFlag = false;
		outputTimeStampFlag = false;
		outputPhaseFlag = false;
		
		eitExtension = new LogLutTester(this);
		
	}
	
	/**
	 * Derives channel count, device type, optional modules and the reconstruction data folder from
	 * the firmware IDs. The tag argument is not passed on: the base class gets 0.
	 */
	public EitDevice(int tag, DeviceFirmwareInfo deviceId) {
		super(0, deviceId, eitSystemType);
		frameQueue = new Vector<EitData[]>();
		amplitudeQueue = new Vector<double[]>();
		stackQueue = new Vector<Complex[][][]>();
		phaseQueue = new Vector <Complex[][]>();
		phaseDataQueue = new Vector<double[]>();
		outputExcitationFlag = false;
		outputParamFlag = false;
		outputTimeStampFlag = false;
		outputPhaseFlag = false;
		
		dataPath = "EIT/";
		// Before revision 3 the type is read from fixed values of the first one to three extra
		// IDs. Unmatched IDs print a message and fall back to 16 channels without setting a type.
		if (deviceId.getRevision() < 3) {
			if (deviceId.getExtraIds()[0] == 0x35 || deviceId.getExtraIds()[0] == 0x36
					|| deviceId.getExtraIds()[0] == 0x58) {
				channelCount = 16;
				deviceType = EitType.EitCtl1807;
			} else if (deviceId.getExtraIds()[0] == 0x1c
					&& deviceId.getExtraIds()[1] == 0x2f) {
				channelCount = 8;
				deviceType = EitType.EitCtl1511;
			} else if (deviceId.getExtraIds()[0] == 0x67){
				channelCount = 24;
				deviceType = EitType.EitFe1907;
			} else if(deviceId.getExtraIds()[0] == 0x8d && (deviceId.getExtraIds()[1] == 0x8f 
					|| deviceId.getExtraIds()[1] == 0xba)) {
				// The third ID chooses the size: 0x00 gives 16 channels, and 0x8f (or a second ID
				// of 0xba) gives 32.
				if(deviceId.getExtraIds()[2] == 0x00) {
					channelCount = 16;
					deviceType = EitType.EitFe2020;
				} else if (deviceId.getExtraIds()[2] == 0x8f || deviceId.getExtraIds()[1] == 0xba){
					channelCount = 32;
					deviceType = EitType.EitFe2020;
				} else {
					System.err.println("EITfe2020 is dectected, "
							+ "but the number of channels are not dectected");
				}
			} else {
				System.err.println("There is no EIT device. Please check device specific data");
				channelCount = 16;	
			}
		} else if (deviceId.getRevision() == 3) {
			// At revision 3, a second ID of 0x8d marks the frontend type, and the channel count is
			// derived from how many IDs are frontend IDs.
			if (deviceId.getExtraIds()[1] == 0x8d){
				
				frontendCount = 0;
				for (int i=0; i < deviceId.getExtraIds().length; i++){
					if (deviceId.getExtraIds()[i] == 0x8f || 
							deviceId.getExtraIds()[i] == 0xba ) {
						frontendCount++;
					}
				}
				// Determine the channel count of the device (depending on the number of the Eit2020)
				
				if (frontendCount > 0) {
					// Sixteen channels per frontend ID found; for example, two matching IDs give
					// 32 channels.
					channelCount = frontendCount << 4;
				} else {
					System.err.println("EITfe2020 is dectected, "
							+ "but the number of channels are not dectected");
					channelCount = 16;
				}
				
				deviceType = EitType.EitFe2020;
				
			} else {
				System.err.println("There is no EIT device. Please check device specific data");
				channelCount = 16;
				deviceType = EitType.EitCtl1807; 
			}
			
			// Bits of the first extra ID switch on optional modules. Bits 4, 64 and 16 also append
			// a configuration folder in that order, so bits 4 and 16 give
			// "EIT/HWconfig43/HWconfig41/".
			if ((deviceId.getExtraIds()[0] & 1) != 0) extensionEnabled = true;
			if ((deviceId.getExtraIds()[0] & 4) != 0) {
				ioPortState = new IsoIoPortState();
				dataPath = dataPath+"HWconfig43/";
			}
			if ((deviceId.getExtraIds()[0] & 32) != 0) adcBuffer = new AdcDataBuffer(this);
			if ((deviceId.getExtraIds()[0] & 64) != 0) {
				plotData = new PlotData();
				dataPath = dataPath+"HWconfig44/";
			}
			if ((deviceId.getExtraIds()[0] & 16) !=0 ) {
				stimulatorState = new StimulatorState(this);
				dataPath = dataPath+"HWconfig41/";
			}
			
			
		}
		// With no module folder, the default folder includes the channel count; for example, 24
		// channels gives "EIT/HWconfig37/24channels/".
		if (!dataPath.contains("HWconfig")) { 
			dataPath = dataPath+"HWconfig37/";
			dataPath = dataPath+channelCount+"channels/";
		}
	
		
		System.out.println("EIT device Type : "+deviceType);

		// Only created when bit 1 was set, because handleFrame and getControlPanel depend on
		// extension only in that case.
		if (extensionEnabled) {
			extension = new BatteryModeController(this, 198, 199);
		} 
		
		eitExtension = new LogLutTester(this);
		
	}

	/**
	 * Builds one corrector per frequency in the same form setSetup uses: 1.0 paired with frequency
	 * times the shared phaseCorrection. For example, 1000 Hz with phaseCorrection 4e-5 gives a
	 * second component of 0.04, and with phaseCorrection 0 it is 0.
	 */
	public static Complex[] createCorrectors(double[] frequency) {
		
		Complex[] corrector = new Complex[frequency.length];
	
		for (int i = 0; i < corrector.length; i++) {
			corrector[i] = new Complex(1.0, frequency[i]*phaseCorrection, (byte) 0);
		}
		
		return corrector;
	}
	
	/**
	 * Returns and removes the oldest amplitude array from a spectrumTag reply, or null when none
	 * is queued.
	 */
	public final double[] pollAmplitudeData() {
		if (amplitudeQueue.size() == 0) return null;
		return amplitudeQueue.remove(0);
	}
	
	public final void clearDeviceInfo() {
		deviceInfo = null;
	}
	
	public final int[] getDeviceInfo() {
		return deviceInfo;
	}
	
	public final int[] getVersionInfo() {
		return versionInfo;
	}
	
	public final void clearVersionInfo() {
		versionInfo = null;
	}
	
	public final int[] getStatusInfo() {
		return statusInfo;
	}
	
	public final void clearStatusInfo() {
		statusInfo = null;
	}
	
	public final int getSelfTestResult() {
		return selfTestResult;
	}
	
	public final void clearSelfTestResult() {
		selfTestResult = -1;
	}
	
	public final void resetSequenceCounter() {
		sequenceCounter = 0;
	}
	
	public final int getSequenceCounter() {
		return sequenceCounter;
	}

	public final void clearSignalParams() {
		signalParams = null ;
	}
	
	public final double[] getSignalParams() {
		return signalParams;
	}
	
	public final int getChannelCount() {
		return channelCount;
	}
	
	public final void setChannelCount(int channelcount){
		this.channelCount = channelcount;
	}

	/**
	 * Returns the oldest finished stack, or null. When a setup is set, buildMeasurementData
	 * removes stacks through this same call, so they rarely remain here.
	 */
	public final Complex[][][] pollFrameStack() {
		if (stackQueue.size() == 0) return null;
		
		return stackQueue.remove(0);
	}
	
	public final Complex[][] pollPhaseStack(){
		if (phaseQueue.size() == 0) return null;
		
		return phaseQueue.remove(0);
	}
	
	public final double[] pollPhaseData() {
		if (phaseDataQueue.size() == 0) return null;
		
		return phaseDataQueue.remove(0);
	}
	
	/**
	 * Must run before measurement frames arrive. It sizes the stack by channelCount, but after
	 * each full stack handleFrame reallocates it by numOfChannels. Both index counters restart at
	 * zero, which drops any partly filled stack.
	 */
	public final void initStackBuffers(int expectedExcitationPattern,
			int expectedFrequenciesPerSweep) {
		excitationPatterns = expectedExcitationPattern;
		frequenciesPerSweep = expectedFrequenciesPerSweep;
		
		frequencyIndex = 0;
		excitationIndex = 0;
		
		currentStack = new Complex[expectedExcitationPattern][expectedFrequenciesPerSweep][channelCount];
		
		currentPhase = new Complex[expectedExcitationPattern][expectedFrequenciesPerSweep];
		
	}
		
	//build output command
	public final int[] buildOutputCommand(int op, boolean enable) {
		// Besides building the frame, records locally which optional field the device will add to
		// measurement frames. This keeps handleFrame's parsing in step only if the command is
		// actually sent; op codes other than MODE_ONE to MODE_FOUR change no flag.
		int[] cmd = MathDspUtils.newFrame(deviceSetupTag, 2);
		cmd[2] = op;
		cmd[3] = enable ? 1 : 0;
		
		if (op == MODE_ONE) outputExcitationFlag = enable;
		else if (op == MODE_THREE) outputTimeStampFlag = enable;
		else if (op == MODE_TWO) outputParamFlag = enable;
		else if (op == MODE_FOUR) outputPhaseFlag = enable;
		
		return cmd;
	}
	
	public final int[] buildModeCommand(int mode) {
		// The WLAN builders pass a sub-command number and payload to buildWlanCommand from the
		// base class.
		return buildWlanCommand(1, new int[] { mode });
	}
	
	public final int[] buildEnableCommand(boolean enable) {
		return buildWlanCommand(2, new int[] { enable ? 1 : 0 });
	}
	
	public final int[] buildStaticIpCommand(int[] staticIp) {
		return buildWlanCommand(3, staticIp);
	}
	
	public final int[] buildWifiPasswordCommand(String wifiPasswd) {
		// Each UTF-16 char of the string becomes one array element, with no further encoding.
		int[] ssidArray = new int[wifiPasswd.length()];
		for (int i = 0; i < ssidArray.length; i++) {
			ssidArray[i] = wifiPasswd.charAt(i);
		}
			
		return buildWlanCommand(5, ssidArray);

	}
	
	public final int[] buildSsidCommand(String ssid) {
		int[] ssidArray = new int[ssid.length()];
		for (int i = 0; i < ssidArray.length; i++) {
			ssidArray[i] = ssid.charAt(i);
		}
		
		return buildWlanCommand(4, ssidArray);
	}
	
	public final int[] buildWifiEnableCommand(boolean enable) {
		return buildWlanCommand(6, new int[] { enable ? 1 : 0 });
	}
	
	public final int[] buildPortCommand(int port) {
		// Sends the port as two bytes, high byte first; for example, 8080 becomes 0x1F, 0x90.
		return buildWlanCommand(7, new int[] { port >> 8 & 0xff, port & 0xff });
	}
	
	/**
	 * Queries for the WLAN settings, by the same sub-command numbers as the setters above.
	 */
	public final int[] buildInfoQuery1() {
		return buildWlanQuery(1);
	}
	
	public final int[] buildInfoQuery2() {
		return buildWlanQuery(2);
	}
	
	public final int[] buildInfoQuery3() {
		return buildWlanQuery(3);
	}
	
	public final int[] buildInfoQuery4() {
		return buildWlanQuery(4);
	}
	
	public final int[] buildInfoQuery6() {
		return buildWlanQuery(6);
	}
	
	public final int[] buildInfoQuery7() {
		return buildWlanQuery(7);
	}
	
	public final int[] buildResetCommand() {
		
		int[] cmd = MathDspUtils.newFrame(commandTag, 1);
		cmd[2] = opStart;
		return cmd;
	}
	
	public final int[] buildBurstCommand(int burstCount) {
		// Burst count as 16 bits, high byte first; for example, 300 becomes 1, 44. Counts above
		// 65535 lose their upper bits.
		int[] cmd = MathDspUtils.newFrame(commandTag, 3);
		cmd[2] = opBurst;
		cmd[3] = (burstCount >> 8) & 0xff;
		cmd[4] = (burstCount >> 0) & 0xff;
		return cmd;
	}

	/**
	 * Uses setupTag with opFrameRate and no value. The reply on the same tag and op code fills
	 * avgTime in handleFrame.
	 */
	public static int[] buildStartCommand() {
		int[] cmd = (MathDspUtils.newFrame(setupTag,1));
		cmd[2] = opFrameRate;
		return cmd;
	}
	
	public final int[] buildFrameRateCommand(double frameRate) {
		int[] cmd = MathDspUtils.newFrame(commandTag, 5);
		cmd[2] = opFrameRate;
		// The rate is narrowed to a float and sent as its four IEEE-754 bytes, most significant
		// first. The unsigned shift keeps the top byte within 0..255; the float fields in the
		// other builders use the same layout.
		int tmp = Float.floatToIntBits((float) (frameRate));
		cmd[3] = tmp >>> 24;
		cmd[4] = (tmp >> 16) & 0xFF;
		cmd[5] = (tmp >> 8) & 0xFF;
		cmd[6] = tmp & 0xFF;
		return cmd;
	}
	
	public final int[] buildStreamCommand(boolean enable) {
		int[] cmd = MathDspUtils.newFrame(commandTag, 2);
		cmd[2] = opEnable;
		cmd[3] = enable ? 1 : 0;
		return cmd;
	}
	
	public final int[] buildMeasurementChannelsCommand(
			ArrayList<Integer> measurementChannels) {
		
		// Payload is the measurementMode op code followed by one element per channel number.
		int[] cmd = MathDspUtils.newFrame(commandTag, measurementChannels.size() + 1);
		int counter = 2;// Index to command.  start at 2, because first two indexes are: 
						// (0)tag and (1)size of data field.
		cmd[counter++] = measurementMode;
		
		for( int i = 0; i < measurementChannels.size(); i++, counter++) {
			cmd[counter] = measurementChannels.get(i);
		}
		return cmd;
	}
	
	/**
	 * Payload: boundaryOpCode, mode value, boundary value, with the values taken from the setup
	 * enums by buildBoundaryModeCommand.
	 */
	private int[] buildBoundaryCommand(int mode, int boundary) {
		int[] cmd = MathDspUtils.newFrame(commandTag, 3);
		cmd[2] = boundaryOpCode;
		cmd[3] = mode;
		cmd[4] = boundary;
		return cmd;
	}
	
	public final int[] buildBoundaryModeCommand(MeasurementSetup3.MeasureMode mode,
			MeasurementSetup3.Boundary boundary) {
		
		return buildBoundaryCommand(mode.getSetValue(), boundary.getSetValue());
	}
	
	/**
	 * Always uses gain mode 1, whatever mode is passed in.
	 */
	public final int[] buildDdsGainCommand(int mode, double ddsGain) {
		return buildGainCommand(1, ddsGain, -1, null);
	}
	
	public final int[] buildGainPerInjectionCommand(int mode,
			int excitationNumber, byte[] gainPerInjCombi) {
		return buildGainCommand(2, Double.NaN, excitationNumber, gainPerInjCombi);
	}
	
	/**
	 * Mode 1 sends a single gain setting and also updates the ADC scale. Any other mode sends a
	 * 16-bit excitation number followed by per-injection gains packed two per byte.
	 */
	private int[] buildGainCommand(int mode, double ddsGain, int excitationNumber, byte[] gainPerInjCombi) {
		 int length;
		 int gainSetting = 0;
		if (mode == 1) {
			length = 3;
			// The gain also divides adcResolution. The resolution is only recomputed when
			// buildModeSetCommand has run since the last gain command, and the flag is then
			// cleared.
			adcGainFactor = (int)ddsGain;
			if(adcRangeSet) {
				updateAdcResolution();
			}else {
				System.err.println("check if adcRange was set before");
			}
			adcRangeSet = false;
			// Only 10, 100 and 1000 map to settings 1, 2 and 3; any other gain sends 0.
			if (ddsGain == 10.0) {
				gainSetting = 1;
			} else if (ddsGain == 100.0) {
				gainSetting = 2;
			} else if (ddsGain == 1000.0) {
				gainSetting = 3;
			}
		} else {
			// Four fixed elements plus one byte per pair of gains, rounded up. For example, three
			// gains give 4 + round(1.5) = 6.
			length = 4 + (int)Math.round((double) gainPerInjCombi.length / 2.0);
		}
		
		int[] cmd = MathDspUtils.newFrame(commandTag, length);
		int count = 2;
		cmd[count++] = gainOpCode;
		cmd[count++] = mode;
		
		if (mode == 1) {
			cmd[count] = gainSetting;
		} else {
		
			cmd[count++] = (excitationNumber>>8) & 0xff;
			cmd[count++] = (excitationNumber>>0) & 0xff;
			// The first gain of each pair goes into the high nibble. For example, gains {3, 5, 2}
			// pack into 0x35 and 0x20, since an odd last gain gets a zero low nibble.
			for (int i =0; i < gainPerInjCombi.length; i=i+2) {
				if (i < gainPerInjCombi.length-1) {
					cmd[count++] = (byte)(gainPerInjCombi[i+1] | (gainPerInjCombi[i] << 4));
				} else {
					cmd[count++] = (byte) (0 | gainPerInjCombi[i] << 4);
				}
			}
		}

		return cmd;
	}
	
	public final int[] buildAdcRangeCommand(double fMin, double fMax,
			int fCount, int scaleType) {
		// Payload of 12: op code, fMin and fMax as floats, fCount as 16 bits high byte first, and
		// the low byte of scaleType.
		int[] cmd = MathDspUtils.newFrame(commandTag, 12);
		cmd[2] = opFrequencyRange;
		int tmp = Float.floatToIntBits((float) fMin);
		cmd[3] = tmp >>> 24;
		cmd[4] = (tmp >> 16) & 0xFF;
		cmd[5] = (tmp >> 8) & 0xFF;
		cmd[6] = tmp & 0xFF;
		tmp = Float.floatToIntBits((float) fMax);
		cmd[7] = tmp >>> 24;
		cmd[8] = (tmp >> 16) & 0xFF;
		cmd[9] = (tmp >> 8) & 0xFF;
		cmd[10] = tmp & 0xFF;
		cmd[11] = (fCount >> 8) & 0xFF;
		cmd[12] = fCount & 0xFF;
		cmd[13] = scaleType & 0xFF;
		return cmd;
	}

	public final int[] buildCurrentCommand(double ampInAmpere) {
		int[] cmd;
		
		// 8 channel devices take the amplitude as float, the others as double
		if (channelCount == 8) {
			cmd = MathDspUtils.newFrame(commandTag, 5);
			cmd[2] = opCurrent;
			MeasurementUtils.putFloat(cmd, 3, ampInAmpere);
		} else {
			cmd = MathDspUtils.newFrame(commandTag, 9);
			cmd[2] = opCurrent;
			MeasurementUtils.putDouble(cmd, 3, ampInAmpere);
		}
		return cmd;
	}
	
	public final int[] buildChannelCommand(int out, int in) {
		// Channel numbers take one byte each below 256 channels, and two bytes high first from 256
		// up, which adds two to the payload.
		int length = 3;
		if (channelCount >= 256) {
			length = length + 2;
		}
		int[] cmd = MathDspUtils.newFrame(commandTag, length);
		cmd[2] = opMux;
		if (channelCount < 256) {
			cmd[3] = out;
			cmd[4] = in;
		} else {
			cmd[3] = (out >> 8) & 0xff;
			cmd[4] = out & 0xff;
			cmd[5] = (in >> 8) & 0xff;
			cmd[6] = in & 0xff;
		}
		return cmd;
	}
	
	public final int[] buildOffsetValueCommand(int i1, double valueD) {
		int[] cmd = MathDspUtils.newFrame(commandTag, 6);
		int valueI = 0;
		// When valueD is NaN, i1 is converted to a float and sent instead; for example, i1 = 3
		// sends the bits of 3.0f. The leading 1 precedes the value.
		if (!Double.isNaN(valueD)) {
			valueI = Float.floatToIntBits((float) valueD);
		} else {
			valueI = Float.floatToIntBits(i1);
		}
		cmd[2] = offsetOpCode;
		cmd[3] = 1;
		cmd[4] = valueI >> 24;
		cmd[5] = (valueI >> 16) & 0xFF;
		cmd[6] = (valueI >> 8 ) & 0xFF;
		cmd[7] = valueI & 0xFF;

		return cmd;
	}
	
	/**
	 * Uses setupTag with offsetOpCode. The reply on the same tag and op code fills avgFrameTime,
	 * avgSampleCount and the two derived scales in handleFrame.
	 */
	public static int[] buildReadVersionCommand() {
		int[] cmd = MathDspUtils.newFrame(setupTag, 2);
		cmd[2] = offsetOpCode;
		cmd[3] = 1;
		return cmd;
	}


	public final int[] buildActiveChannelsCommand(int[] selectedChannels) {
		// Payload is channelSelectOpCode followed by the selected channel numbers in the given
		// order.
		int[] cmd = MathDspUtils.newFrame(commandTag,
				selectedChannels.length + 1);
		int count = 2;
		cmd[count++] = channelSelectOpCode;
		for (int i = 0; i < selectedChannels.length; i++) {
			cmd[count++] = selectedChannels[i];
		}
		
		return cmd;
	}
	

	private int[] buildSwitchCommand(int switchType) {
		int[] cmd = MathDspUtils.newFrame(commandTag, 2);
		cmd[2] = switchOpCode;
		cmd[3] = switchType;
		
		return cmd;
	}
	
	public final int[] buildSwitchTypeCommand(MeasurementSetup3.SwitchType switchType) {
		return buildSwitchCommand(switchType.getSetValue());
	}

	
	public static int[] buildChannelSelectCommand(int channel) {
		int[] cmd = MathDspUtils.newFrame(channelTag, 1);
		cmd[2] = channel;
		return cmd;
	}


	public static int[] buildOverwriteCommandEmpty() {
		int[] cmd = MathDspUtils.newFrame(sequenceTag, 0);
		return cmd;
	}
	
	/**
	 * Two ranges are offered when the battery extension is present, and three otherwise.
	 */
	public final String[] getSupportedRanges() {
		if (extensionEnabled) {
			return new String[] { "+/-1", "+/-5" };
		} else {
			return new String[] { "+/-1", "+/-5", "+/-10" };
		}
	}
	
	/**
	 * Accepts modes 1 to 3 only and returns null otherwise. It stores mode-1 for
	 * updateAdcResolution and marks that the next mode-1 gain command should recompute the
	 * resolution.
	 */
	public final int[] buildModeSetCommand(int mode) {
		if (mode != 1 && mode != 2 && mode != 3) {
			System.err.println("Invalid mode : "+mode);
			return null;
		}
		adcModeIndex = mode-1;
		adcRangeSet = true;
		int[] cmd = MathDspUtils.newFrame(commandTag, 2);
		cmd[2] = adcModeOpCode;
		cmd[3] = mode;
		return cmd;
	}
	

	/**
	 * Accepts modes 1, 2, 3 and 128, else returns null. The payload is op code, mode, the range as
	 * float bytes and the resistor value as a 32-bit integer, each high byte first.
	 */
	public static int[] buildFullscaleRangeCommand(int mode,
			float fullscaleRange, int adcPwrResistor) {
		if (mode != 1 && mode != 2 && mode != 3 && mode != 128) {
			System.err.println("Invalid mode : "+mode);
			return null;
		}
		int[] cmd = MathDspUtils.newFrame(0xDF, 10);
		cmd[2] = adcRangeOpCode;
		cmd[3] = mode;
		int tmp = Float.floatToIntBits(fullscaleRange);
		cmd[4] = tmp >>> 24;
		cmd[5] = (tmp >> 16) & 0xFF;
		cmd[6] = (tmp >> 8) & 0xFF;
		cmd[7] = tmp & 0xFF;
		
		cmd[8] = adcPwrResistor >>> 24;
		cmd[9] = (adcPwrResistor >> 16) & 0xFF;
		cmd[10] = (adcPwrResistor >> 8) & 0xFF;
		cmd[11] = adcPwrResistor & 0xFF;
		
		return cmd;
	}
	
	/**
	 * The start time is the base to which buildMeasurementData adds device time stamps, so it is
	 * reset whenever a start command is built.
	 */
	protected final void setMeasurementStarted(boolean startMeasurement) {
		if (startMeasurement) {
			startTimeMillis = System.currentTimeMillis();
		}
	}
	
	/**
	 * Not final, so a subclass may change the frame; this version builds a one-element payload of
	 * 1 or 0 and records the start time.
	 */
	public int[] buildMeasureStartCommand(boolean start) {
		//index of start flag:
		int startFlagIndex = 2;
		int[] cmd = MathDspUtils.newFrame(measureTag, 1);
		// start stream
		if (!start) {
			cmd[startFlagIndex] = 0;
		} else {
			cmd[startFlagIndex] = 1;
		}
		setMeasurementStarted(start);
		
		return cmd;
	}
	

	/**
	 * The payload holds only the flag, 2 to start and 0 to stop.
	 */
	public final int[] buildBurstStartCommand(boolean start, int burstCount) {
		int[] cmd = MathDspUtils.newFrame(measureTag, 1);
		cmd[2] = start ? 2 : 0;
		return cmd;
	}

	
	public static int[] buildSourceCommand(int currentSource) {
		int[] cmd = MathDspUtils.newFrame(sourceCurrentTag, 1);
		cmd[2] = currentSource;
		return cmd;
	}
	

	/**
	 * Inverse of computeSampleFrequencyFromDivider. For example, 100 kHz gives round(115) - 1 =
	 * 114, which maps back to exactly 100 kHz. 1 MHz gives round(11.5) - 1 = 11, which maps back
	 * to about 958.3 kHz.
	 */
	public static int computeDividerFromSampleFrequency(double adcSampleFrequency) {
		int divider = (int) (Math.round(11.5e6 / adcSampleFrequency) - 1);
		return divider;
	}
	
	public static double computeSampleFrequencyFromDivider(int acdFrequencyDivider) {
		return 11.5e6 / ((double) (acdFrequencyDivider + 1));
	}
	
	
	
	public static int[] buildSettingCommand(int setting) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = 0x34;
		// The byte cast keeps only the low 8 bits of setting, as a signed value.
		cmd[3] = (byte) setting;
		return cmd;
	}
	

	public static int[] buildSineFitCommand(
			double fExcitation, double fSample, double signalAmpInAmpere, int sampleCount) {
		
		// Payload of 17 in this order: op code, excitation frequency, sample frequency, sample
		// count as 32 bits, then amplitude. The sample count comes before the amplitude, unlike
		// the parameter order.
		int[] cmd = MathDspUtils.newFrame(0xDF, 17);
		cmd[2] = sineFitOpCode;

		int tmp = Float.floatToIntBits((float)fExcitation);
		cmd[3] = tmp >>> 24;
		cmd[4] = (tmp >> 16) & 0xFF;
		cmd[5] = (tmp >> 8 ) & 0xFF;
		cmd[6] = tmp & 0xFF;
		
		tmp = Float.floatToIntBits((float)fSample);
		cmd[7] = tmp >>> 24;
		cmd[8] = (tmp >> 16) & 0xFF;
		cmd[9] = (tmp >> 8 ) & 0xFF;
		cmd[10] = tmp & 0xFF;
		
		cmd[11] = sampleCount >>> 24;
		cmd[12] = (sampleCount >> 16) & 0xFF;
		cmd[13] = (sampleCount >> 8 ) & 0xFF;
		cmd[14] = sampleCount & 0xFF;
		
		tmp = Float.floatToIntBits((float)signalAmpInAmpere);
		cmd[15] = tmp >>> 24;
		cmd[16] = (tmp >> 16) & 0xFF;
		cmd[17] = (tmp >> 8 ) & 0xFF;
		cmd[18] = tmp & 0xFF;
		
		return cmd;
	}
	

	public static int[] buildSineFitRepeatCommand(
			double fExcitation, double fSample, double signalAmpInAmpere,
			int sampleCount, double frequencyRepeat) {
	
		// Same layout as buildSineFitCommand plus frequencyRepeat as a fifth float, for a payload
		// of 21.
		int[] cmd = MathDspUtils.newFrame(0xDF, 21);
		cmd[2] = sineFitOpCode;

		int tmp = Float.floatToIntBits((float)fExcitation);
		cmd[3] = tmp >>> 24;
		cmd[4] = (tmp >> 16) & 0xFF;
		cmd[5] = (tmp >> 8 ) & 0xFF;
		cmd[6] = tmp & 0xFF;
		
		tmp = Float.floatToIntBits((float)fSample);
		cmd[7] = tmp >>> 24;
		cmd[8] = (tmp >> 16) & 0xFF;
		cmd[9] = (tmp >> 8 ) & 0xFF;
		cmd[10] = tmp & 0xFF;
		
		cmd[11] = sampleCount >>> 24;
		cmd[12] = (sampleCount >> 16) & 0xFF;
		cmd[13] = (sampleCount >> 8 ) & 0xFF;
		cmd[14] = sampleCount & 0xFF;
		
		tmp = Float.floatToIntBits((float)signalAmpInAmpere);
		cmd[15] = tmp >>> 24;
		cmd[16] = (tmp >> 16) & 0xFF;
		cmd[17] = (tmp >> 8 ) & 0xFF;
		cmd[18] = tmp & 0xFF;
		
		tmp = Float.floatToIntBits((float)frequencyRepeat);
		cmd[19] = tmp >>> 24;
		cmd[20] = (tmp >> 16) & 0xFF;
		cmd[21] = (tmp >> 8 ) & 0xFF;
		cmd[22] = tmp & 0xFF;
		
		return cmd;
	}

	public static int[] buildActiveChannelMaskCommand(int activeChannels) {
		// The mask goes out as 32 bits, high byte first.
		int[] cmd = MathDspUtils.newFrame(0xDF, 5);
		cmd[2] = activeChannelsOpCode;

		cmd[3] = activeChannels >>> 24;
		cmd[4] = (activeChannels >> 16) & 0xFF;
		cmd[5] = (activeChannels >> 8 ) & 0xFF;
		cmd[6] = activeChannels & 0xFF;
		
		return cmd;
	}



	public static int[] buildResetEnableCommand(boolean enable) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = resetOpCode;
		cmd[3] = enable ? 1 : 0;
		return cmd;
	}
	

	public static int[] buildSwitchEnableCommand(boolean enable) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = opFlagEight;
		cmd[3] = enable ? 1 : 0;
		return cmd;
	}
	
	
	public static int[] buildOptionEnableCommand(boolean enable) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = opFlagFour;
		cmd[3] = enable ? 1 : 0;
		return cmd;
	}

	public static int[] buildAmplitudeCommand(int channel, double ampInVolt) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 6);
		cmd[2] = amplitudeOpCode;
		cmd[3] = channel;
		int tmp = Float.floatToIntBits((float) (ampInVolt));
		cmd[4] = tmp >>> 24;
		cmd[5] = (tmp >> 16) & 0xFF;
		cmd[6] = (tmp >> 8) & 0xFF;
		cmd[7] = tmp & 0xFF;
		return cmd;
	}
	
	public static int[] buildFrequencyCommand(int channel, double fInHz) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 6);
		cmd[2] = frequencyOpCode;
		cmd[3] = channel;
		int tmp = Float.floatToIntBits((float) (fInHz));
		cmd[4] = tmp >>> 24;
		cmd[5] = (tmp >> 16) & 0xFF;
		cmd[6] = (tmp >> 8) & 0xFF;
		cmd[7] = tmp & 0xFF;
		return cmd;
	}


	public static int[] buildInjectionCommand(int injectPlus,
			int injectMinus, int gain) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 6);
		cmd[2] = injectionOpCode;
		// 16 bits each: a channel number, or a mask of up to 16 channels
		cmd[3] = (injectPlus >> 8) & 0xFF;
		cmd[4] = injectPlus & 0xFF;
		cmd[5] = (injectMinus >> 8) & 0xFF;
		cmd[6] = injectMinus & 0xFF;
		cmd[7] = gain;
		return cmd;
	}
	
	
	public static int[] buildOpFlagTenCommand(boolean enable) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = opFlagTen;
		cmd[3] = enable ? 1 : 0;
		return cmd;
	}
	

	public static int[] buildOverwriteCommand(
			boolean enableOverwrite, boolean enable) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = overwriteOpCode;
		cmd[3] = enable ? 1 : 0;
		// The low bit carries enable and bit 0x80 carries enableOverwrite; for example, both true
		// give 0x81.
		cmd[3] |= enableOverwrite ? 0x80 : 0;
		return cmd;
	}
	
	
	public static int[] buildOutputOptionCommand(int outputOption) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = outputOpCode;
		cmd[3] = outputOption;
		return cmd;
	}
	

	public static int[] buildSourceOptionCommand(int sourceOption) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = sourceOpCode;
		cmd[3] = sourceOption;
		return cmd;
	}
	

	public static int[] buildRowCommand(int row) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = rowOpCode;
		cmd[3] = row;
		return cmd;
	}

	
	public static int[] buildSizeCommand(int size) {
		// Frames with tag 240 address the LUT side; replies with that tag go to
		// eitExtension.handleLutAnswer.
		int[] cmd = MathDspUtils.newFrame(240, 5);
		cmd[2] = 1;
		cmd[3] = 0;
		cmd[4] = 0;
		cmd[5] = 64;
		cmd[6] = 0;
		return cmd;
	}

	public static int[] buildMemoryWriteCommand(int offset, float value) {
		// Sub-command 2, then the float value, then the 32-bit offset, each high byte first.
		int[] cmd = MathDspUtils.newFrame(240, 9);
		int tmp = Float.floatToIntBits(value);
		cmd[2] = 2;
		cmd[3] = tmp >>> 24;
		cmd[4] = (tmp >> 16) & 0xFF;
		cmd[5] = (tmp >> 8 ) & 0xFF;
		cmd[6] = tmp & 0xFF;
		cmd[7] = offset >>> 24;
		cmd[8] = (offset >> 16) & 0xFF;
		cmd[9] = (offset >> 8 ) & 0xFF;
		cmd[10] = offset & 0xFF;
		return cmd;
	}


	public static int[] buildPowerCommand(int setting) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = powerOpCode;
		cmd[3] = (byte)setting;
		return cmd;
	}


	/**
	 * The reply comes on tag 0xdf with statusOpCode and lands in statusValues.
	 */
	public static int[] buildStatusCommand() {
		int[] cmd = MathDspUtils.newFrame(0xDF, 1);
		cmd[2] = statusOpCode;
		return cmd;
	}
	

	/**
	 * The reply comes on tag 0xdf with calibrationReplyOpCode and lands in calibrationValues as a
	 * single float.
	 */
	public static int[] buildCalibrationCommand(int option, float value) {
		int tmp = Float.floatToIntBits(value);
		int[] cmd = MathDspUtils.newFrame(0xDF, 6);
		cmd[2] = calibrateOpCode;
		cmd[3] = option;
		cmd[4] = tmp >>> 24;
		cmd[5] = (tmp >> 16) & 0xFF;
		cmd[6] = (tmp >> 8) & 0xFF;
		cmd[7] = tmp & 0xFF;
		return cmd;
	}

	public static int[] buildCalibrateOptionCommand(int option) {
		int[] cmd = MathDspUtils.newFrame(0xDF, 2);
		cmd[2] = calibrateOpCode;
		cmd[3] = option;
		return cmd;
	}
	

	/**
	 * Turns the oldest queued stack into one EitData. The spectrum for excitation i and channel k
	 * gets, at slot j, the stack value [i][j][k] times corrector j. Any exception, such as a
	 * missing stack or a setup row count that differs from frequenciesPerSweep, resets the
	 * sine-fit buffers and returns null, and handleFrame then queues nothing.
	 */
	private EitData buildMeasurementData(int timeStamp) {
		
		int[][] currentExcitationSetting = setup.getCurrentExcitationSetting();
		EitData newData = new EitData(numOfChannels, setup);

		// With device time stamps, the stamp is relative to the last start command. Without them,
		// the host clock is used and the timeStamp argument is ignored.
		if (outputTimeStampFlag) newData.setTimeStamp(startTimeMillis + timeStamp);
		else newData.setTimeStamp(System.currentTimeMillis());

		
		try {
			// The outer size is the number of excitation settings in the setup, which must equal
			// the excitation count of the polled stack.
			FrequencySpectrum[][] frame = new FrequencySpectrum[currentExcitationSetting[0].length][numOfChannels];
	
			for (int i = 0; i < frame.length; i++) {
				for (int j = 0; j < frame[i].length; j++) {
					frame[i][j] = new FrequencySpectrum(frequenciesPerSweep);
					frame[i][j].setFrequencies(frequencyValues);
				}
			}
				
				Complex[][][] complex = pollFrameStack();
				
				for (int i = 0; i < complex.length; i++) {
					for (int j = 0; j < complex[i].length; j++){
						for (int k = 0; k < complex[i][j].length; k++){
							FrequencySpectrum spectrum = frame[i][k];
							spectrum.setValue(j, complex[i][j][k].multiply(correctors[j]), frequencyValues[j]);
						}
					}
				}
				
				newData.setSpecs(frame);
				newData.setPhaseCorrection(phaseCorrection); 
	
		} catch (Exception e) {
			System.err.println("Stack not corretly send ... resetting dataStructure");
			System.err.println("Error in getSineFitStack");
			System.err.println(e);
			e.printStackTrace();
			
			for (int i = 0; i < sineFitStages.length; i++) {
				phaseStack[i] = new Complex[phaseStack[i].length];
				stackIndex[i] = 0;
			}
			return null;
		}
		
		newData.markDataHoldup();	
		return newData;
	}
	
	/**
	 * For example, index 0 with gain factor 10 gives 3.0518e-05 / 10 = 3.0518e-06. A gain factor
	 * of 1, the default, leaves the base value unchanged.
	 */
	private void updateAdcResolution() {
		/** Selects the resolution that belongs to the ADC input range (adcModeIndex)
		 *  and scales it by the gain factor */
		if (adcModeIndex == 2) {
			adcResolution = 0.00030518043793392844;
		} else if (adcModeIndex == 0) {
			adcResolution = 3.0518043793392844e-05;
		} else {
			adcResolution = 0.00015259021896696422;
		}
		
		adcResolution = adcResolution / adcGainFactor;
	}
	
	public final LogLutTester getEitExtension(){
		return eitExtension;
	}

	@Override
	public final BatteryModeController getControlPanel() {
		return extension;
	}

	/**
	 * @return true if the device has the ECG module (its samples come on tag 205 into the plot data)
	 */
	public final boolean isEcgEnabled() {
		return plotData != null;
	}

	/**
	 * @return the buffer of the auxiliary ADC data (tag 12), null without the auxiliary ADC
	 */
	public final AdcDataBuffer getAuxStream() {
		return adcBuffer;
	}

	/**
	 * @return the stimulator state, null without the stimulator module
	 */
	public final StimulatorState getStimulator() {
		return stimulatorState;
	}

	/**
	 * Returns true only when the extension consumes the frame, when it is a measurement frame, or
	 * as returned by parseGenericFrame for tag 0xf1; every other tag returns false after its side
	 * effects. The tag checks are exclusive, and the first match wins.
	 */
	@Override
	public final boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException,
			ConnectionException, DeviceException, ChannelException, 
			CommandException {
		
		
		int[] tmp = new int[data.length+3];
		tmp[0] = tag;
		tmp[tmp.length-1] = tag;
		tmp[1] = data.length;
		
		// The extension sees every frame first, and a frame it accepts is handled nowhere else.
		if (extensionEnabled) {
			if (extension.handleResponse(tag, data)) return true;
		}

		// Tag 0xca (iso I/O port replies) goes to the port state only when one is set. Otherwise it
		// falls through the remaining tag checks.
		if (getIsoIoPortState() != null && tag == 0xca) {
			getIsoIoPortState().parseResponse(data);
		} else if (tag == spectrumTag) {
			// Each pair of bytes forms a signed 16-bit value, high byte first; for example, 0xFF,
			// 0xFE gives -2. An odd trailing byte is ignored.
			double[] ds = new double[data.length/2];
			int pos = 0;
			
			for (int i = 0; i < ds.length; i++) {
				ds[i] = MathDspUtils.toSignedInt((data[pos]<<8) + data[pos+1], 16);
				pos = pos + 2;
			}
			
			amplitudeQueue.addElement(ds);
		} else if (tag == measureTag) {
			int position = 0;
			int frameNo = 1;
			// Number of 16-channel groups per full frame; for example, 16 channels give 1 and 24
			// or 32 give 2.
			int groups = ((numOfChannels - 1) / 16) + 1;
			
			//first byte contains frameNo of new firmware
			if (firmwareInfo.getHardwareId() >= 12) {
				position++;
				frameNo = data[0];
			}
			
			if (currentFrame == null) {
				currentFrame = new Complex[numOfChannels];
				frameGroupMask = 0;
			}
			
			//parse values received by another configuration
			if (outputExcitationFlag) {
				if (channelCount >= 256) {
					position++;					//minusChannel256
					position++;					//plusChannel256
				}
				position++;					//minusChannel
				position++;					//plusChannel
			}
			
			if (outputParamFlag) {
				position++;					//dacGain
				position++;					//injectionType
			}
			
			int timeStamp = 0;
			if (outputTimeStampFlag) {
				int a1 = data[position++]<<24;
				int a2 = data[position++]<<16;
				int a3 = data[position++]<<8;
				int a4 = data[position++];
				
				timeStamp = a1 + a2 + a3 + a4;
				
			} else {
				// This value is only passed on to buildMeasurementData, which uses the host clock
				// itself when stamps are off.
				timeStamp = (int) System.currentTimeMillis();
			}			
	
			
			double re = 0;
			double im = 0;
			
			if (outputPhaseFlag) {
				int re1 = data[position++]<<24;
				int re2 = data[position++]<<16;
				int re3 = data[position++]<<8;
				int re4 = data[position++];
				
				int re32 = re1 + re2 + re3 + re4;
			
				re = Float.intBitsToFloat(re32);
				System.out.print(Float.intBitsToFloat(re32)+"\t");

				int im1 = data[position++]<<24;
				int im2 = data[position++]<<16;
				int im3 = data[position++]<<8;
				int im4 = data[position++];
				
				int im32 = im1 + im2 + im3 + im4;
							
				im = Float.intBitsToFloat(im32);
				
				System.out.print("I=" + Float.intBitsToFloat(im32)+"\t");	
				
				// Requires currentPhase from initStackBuffers; the phase is stored at the current
				// stack position before the position advances.
				currentPhase[excitationIndex][frequencyIndex] = new Complex(re, im);
			}
			
			int j=0;
			// Each channel value takes 8 bytes: the real part, then the imaginary part, as
			// big-endian floats.
			int total = (data.length-position)/8;// 8 byte: float multplied by 2 (Re, Img)

			while (position < data.length) {
								
				int a1 = data[position++]<<24;
				int a2 = data[position++]<<16;
				int a3 = data[position++]<<8;
				int a4 = data[position++];
				
				int b1 = data[position++]<<24;
				int b2 = data[position++]<<16;
				int b3 = data[position++]<<8;
				int b4 = data[position++];
				
				re = Float.intBitsToFloat(a1 + a2 + a3 + a4);
					
				im = Float.intBitsToFloat(b1 + b2 + b3 + b4);
				// The group number offsets the slot by 16 per group; for example, group 2 writes
				// slots 16 to 31.
				currentFrame[((frameNo-1) << 4)+j++] = 
						new Complex(re, im);
			}
			
			if(j < total) {
				System.out.println("This EIT data frame is not filled fully");
				while (j < total){
					currentFrame[j] = new Complex();
					j++;
				}
			}
			
			// For example, with 2 groups the frame is complete when the mask reaches 2^2 - 1 = 3.
			frameGroupMask |= (1 << (frameNo-1));
			
			if (frameGroupMask != Math.pow(2,groups) - 1) {
				if (frameNo > groups) {
					System.err.println("Channel group index exceeds the total number of channel group");
				}
			} else if (excitationPatterns != 0 || frequenciesPerSweep != 0) {
				// The frame is stored, and a fresh buffer is started. The position advances below,
				// and those advance checks run only in this completed-frame branch.
				currentStack[excitationIndex][frequencyIndex++] = currentFrame;
				currentFrame = new Complex[numOfChannels];
				frameGroupMask = 0;
					
			if (frequencyIndex == frequenciesPerSweep) {
				excitationIndex++;
				frequencyIndex = 0;
			}
			
			// A full stack is queued. If a setup exists, it is also converted to EitData and
			// queued under the lock, and then the stack, phases and positions start over.
			if (excitationIndex == excitationPatterns) {
				stackQueue.addElement(currentStack);
				if(outputPhaseFlag) {
					phaseQueue.addElement(currentPhase);
				}
				if (setup != null) {
					EitData eitData = buildMeasurementData(timeStamp);
					if (eitData != null ) {
						try {
							frameQueueLock.acquire();
			
							frameQueue.addElement(new EitData[] { eitData });
							frameQueueLock.release();
						} catch (InterruptedException e) {
							frameQueueLock.release();
						}
					
					}
				}
				currentStack = new Complex[excitationPatterns][frequenciesPerSweep][numOfChannels];
				currentPhase = new Complex[excitationPatterns][frequenciesPerSweep];
				excitationIndex = 0;
				frequencyIndex = 0;
				}
			}
			
			return true;
			
		} else if (tag == 24) {

			parseGenericFrame(data);
			
		} else if (tag == 7) {
			
			parseSystemStatus(data);
			
		} else if (tag == 29) {
			
			parseEventBuffer(data);
			
		} else if (tag == 240) {
			
			eitExtension.handleLutAnswer(data);
			
		} else if (adcBuffer != null && tag == 12) {
			
			adcBuffer.addFrame(data);
			
		} else if (plotData != null && tag == 205) {
			
			plotData.addSamples(data);
			
		} else if (tag == statusTag) {
			// Each group of flag bits is summed with weights 1, 2, 4, 8, 10, 20 (and 40), giving
			// two-digit values from the bits of two bytes.
			int firstHour = 0;
			if ((data[1] & 0x80) != 0) firstHour++;
			if ((data[1] & 0x40) != 0) firstHour +=2;
			if ((data[1] & 0x20) != 0) firstHour +=4;
			if ((data[1] & 0x10) != 0) firstHour +=8;
			if ((data[2] & 0x80) != 0) firstHour +=10;
			if ((data[2] & 0x40) != 0) firstHour +=20;
			
			int secondHour = 0;
			if ((data[3] & 0x80) != 0) secondHour ++;
			if ((data[3] & 0x40) != 0) secondHour +=2;
			if ((data[3] & 0x20) != 0) secondHour +=4;
			if ((data[3] & 0x10) != 0) secondHour +=8;
			if ((data[4] & 0x80) != 0) secondHour +=10;
			if ((data[4] & 0x40) != 0) secondHour +=20;
			if ((data[4] & 0x20) != 0) secondHour +=40;
			
			int firstMin = 0;
			if ((data[5] & 0x80) != 0) firstMin++;
			if ((data[5] & 0x40) != 0) firstMin +=2;
			if ((data[5] & 0x20) != 0) firstMin +=4;
			if ((data[5] & 0x10) != 0) firstMin +=8;
			if ((data[6] & 0x80) != 0) firstMin +=10;
			if ((data[6] & 0x40) != 0) firstMin +=20;
			if ((data[6] & 0x20) != 0) firstMin +=40;
			
			int secondMin = 0;
			if ((data[7] & 0x80) != 0) secondMin ++;
			if ((data[7] & 0x40) != 0) secondMin +=2;
			if ((data[7] & 0x20) != 0) secondMin +=4;
			if ((data[7] & 0x10) != 0) secondMin +=8;
			if ((data[8] & 0x80) != 0) secondMin +=10;
			if ((data[8] & 0x40) != 0) secondMin +=20;
			
			
			// The first value counts in 1/25 s, the second in seconds, the third in minutes and
			// the last in hours; for example, a first value of 5 adds 200 ms.
			long time = (long)(1000.0*firstHour/25.0 + secondHour*1000.0 + firstMin*1000*60 + secondMin*1000*60*60);
			// The host time is a 32-bit millisecond count from bytes 11 to 14. The split that
			// follows turns it into hours, minutes, seconds and milliseconds; for example,
			// 3,723,456 gives 1:2:3,456.
			long timeHost = (data[11] << 24) + (data[12] << 16) + (data[13] << 8) + data[14];
			long diff = time - timeHost;
			
			int hour = (int) (1.0*timeHost/3.6E06);
			long timeHour = (long) (timeHost - hour*1000.0*60.0*60.0);
			int minutes = (int) (1.0*timeHour/60000.0);
			long timeMin = (long) (timeHour - minutes*1000.0*60.0);
			int seconds = (int) (1.0*timeMin/1000.0);
			long timeSec = (long) (timeMin - (seconds*1000.0));
			int milliseconds = (int) timeSec;

			System.out.println("LTC:   "+ secondMin + ":" + firstMin + ":" 
			+ secondHour+"," + (int)(1000.0*firstHour/25.0) + " \t " +hour + ":"
					+minutes + ":" + seconds + "," + milliseconds +"\t" + diff);
			
		} else if (tag == 0xd2) {
			/**
			 * DeviceInfo
			 */
			int begin = 0;
			// Payloads longer than 9 bytes carry 6 leading bytes that are skipped. Exactly 9 info
			// bytes are then wrapped as 0x17, 9, data, 0x17 so DeviceHardwareInfo.parse sees a whole
			// frame.
			if (data.length > 9) {begin = 6;}
			int[] inData = new int[9];
			System.arraycopy(data,begin,inData,0,9);			
			hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[] {0x17, 0x9},  
					inData), new int[] {0x17}));
			// The reparsed hardware info also updates the FPGA fields of the firmware info.
			this.firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
		} else if (tag == 0xd0) {
			parseFirmwareVersion(data);
			// Sets the shared phase correction from the extra IDs for hardware ID 9 and below, and
			// to 0 above. Unmatched IDs keep the previous value. Correctors built before this
			// reply keep the old value until setSetup runs again.
			if (firmwareInfo.getHardwareId() <= 9) {
				if (firmwareInfo.getExtraIds()[0] == 0x35 || firmwareInfo.getExtraIds()[0] == 0x36) {
					phaseCorrection = -0.0006112286803729534;
				} else if (firmwareInfo.getExtraIds()[0] == 0x58){
					phaseCorrection = 4.014771206262487e-5;
				} else if (firmwareInfo.getExtraIds()[0] == 0x1C && firmwareInfo.getExtraIds()[1] ==
						0x2F){
					phaseCorrection = -0.0005663848108583238;
				} else if (firmwareInfo.getExtraIds()[0] == 0x1C && firmwareInfo.getExtraIds()[1] ==
						0x36){
					phaseCorrection = -0.0006112286803729534;
				}
				
			} else {
				phaseCorrection = 0.0000000000000000;
			}
			System.out.println("phaseCorrection = " +phaseCorrection);
		} else if (tag == 23) {
			parseDeviceId(data);
		} else if (tag == 0xd1) {
			forwardData(data);
		} else if (tag == 0xbc) {
			// Stores the payload without its first byte.
			deviceInfo = new int[data.length-1];
			for (int i = 0; i < deviceInfo.length; i++) {
				deviceInfo[i] = data[i+1];
			}
			parseWlanFrame(data);
		} else if (tag == neTag) {
			long val3 = 0;
			
			// Reads three big-endian integers of 5, 7 and 7 bytes in a row, sign-extends each to
			// its bit width, scales them by fixed factors and prints them.
			for (int i = 0; i < 5/*NE_03_SIZE*/; i++) {
				val3 = (val3 << 8) + data[i];
			}
			System.out.print("Ne03: "+MathDspUtils.toSignedLong(val3, 5*8) +"\t -> "+
			MathDspUtils.toSignedLong(val3, 5*8)*3.0517578125e-5*10.0);
			
			long val13 = 0;
			
			for (int i = 5/*NE_03_SIZE*/; i < 5/*NE_03_SIZE*/+7/*NE_13_SIZE*/; i++) {
				val13 = (val13 << 8) + data[i];
			}
			System.out.print("\tNe13: "+MathDspUtils.toSignedLong(val13, 7*8) +"\t -> "+
					MathDspUtils.toSignedLong(val13, 7*8)*1.16415321826934814453125e-10*10.0);
			
			long val23 = 0;
			
			for (int i = 5/*NE_03_SIZE*/+7/*NE_13_SIZE*/; i < 5/*NE_03_SIZE*/+7/*NE_13_SIZE*/+7/*NE_23_SIZE*/; i++) {
				val23 = (val23 << 8) + data[i];
			}
			System.out.println("\tNe23: "+MathDspUtils.toSignedLong(val23, 7*8) +"\t -> "+
					MathDspUtils.toSignedLong(val23, 7*8)*1.16415321826934814453125e-10*10.0);
			
			double[] ds = new double[] {
					MathDspUtils.toSignedLong(val3, 5*8)*3.0517578125e-5*10.0, 
					MathDspUtils.toSignedLong(val13, 7*8)*1.16415321826934814453125e-10*10.0, 
					MathDspUtils.toSignedLong(val23, 7*8)*1.16415321826934814453125e-10*10.0 
			};
			phaseDataQueue.addElement(ds);
			
		} else if (tag == sequenceTag) {
			sequenceCounter = data[0];
		} else if (tag == 0xdf) {
			// The first payload byte selects the reply: row parameters, status or calibration.
			if (data[0] == rowOpCode) {
				double fExcitation = Float.intBitsToFloat((data[1]<<24) + (data[2]<<16) +
						(data[3]<<8) + (data[4]<<0));
				double fSample = Float.intBitsToFloat((data[5]<<24) + (data[6]<<16) +
						(data[7]<<8) + (data[8]<<0));
				double signalAmpInAmpere = Float.intBitsToFloat((data[9]<<24) + (data[10]<<16) +
						(data[11]<<8) + (data[12]<<0));
				double samples = (data[13]<<24) + (data[14]<<16) + (data[15]<<8) + (data[16]<<0);
				// The row is built from bytes 17 and 18 exactly as written here.
				double row = (data[17]<<16) + data[18];

				signalParams = new double[] {fExcitation, fSample, signalAmpInAmpere,
						samples, row};
				
			} else if (data[0] == statusOpCode) {
				statusValues = new double[] {(double)data[1]};
			} else if(data[0] == calibrationReplyOpCode) {
				double add = Float.intBitsToFloat((data[1]<<24) + (data[2]<<16)
						+ (data[3]<<8) + (data[4]<<0));
				calibrationValues = new double[] {add};
			}
		} else if (tag == setupTag) {
			if (data[0] == opFrameRate) {
				avgTime = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) +
					(data [3] << 8) + data[4]);
			} else if (data[0] == offsetOpCode) {
				avgFrameTime =  Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) +
						(data [3] << 8) + data[4]);
				avgSampleCount = ((data[5] << 8) + data[6]);
				// A sample count of 0 makes avgSampleScale infinite, and a frame time of 0 does
				// the same for avgTimeScale.
				avgSampleScale = 1 / avgSampleCount;
				avgTimeScale = 1000/avgFrameTime;
			}
		} else if (tag == avgDataTag) {
			/** Average Data */
			double avgValue = MathDspUtils.toSignedInt(
					(data[2]<<24) + (data[3] << 16) + (data[4]<<8) + data[5], 24);
			avgValue = avgValue * avgSampleScale;
			if (Double.isNaN(adcResolution)) {
				System.err.println("check adcRes in parseAverageData");
				updateAdcResolution();
			}
			// The sample's time is the number of samples already in this channel's signal times
			// avgTimeScale; for example, with a frame time of 500 the 10th sample sits at 10 * 2 =
			// 20.
			double time = avgDataSignals[avgIndex].getLength() * avgTimeScale;
			double value = avgValue * adcResolution;
			
			/** Avg data -> fill plot signal up to the burst count */
			if (avgDataSignals[avgIndex].getLength() <= avgBurstCount) {
				avgDataSignals[avgIndex].addSample(time, value);
			}
			
			if (avgDataRow[0] != 2) {
				avgDataRow[0] = 2;
			}
			avgDataRow[avgIndex+1] = value;
			// Attach avgDataRow to avgDataQueue once every channel has a value
			if (avgIndex == avgDataSignals.length-1){
				avgDataQueue.add(avgDataRow);
			}
			avgIndex++;
			//if all channels are processed, reset index and start a new avgDataRow
			if (avgDataSignals.length == avgIndex){
				avgIndex = 0;
				avgDataRow = new double[avgDataSignals.length+1];
			}
			
			
		} else if (tag == 0xf1) {
			return parseGenericFrame(data);
		} else if (tag == 0xbe) {
			if (data[0] == 0x01) {
				versionInfo = new int[] {data[1], data[2], data[3], data[4]};
				System.out.println(MathDspUtils.intsToHex(versionInfo));
			} else if (data[0] == 0x02) {
				statusInfo = new int[] {data[1], data[2], data[3], data[4], data[5], data[6]};
			} else if (data[0] == 0x03) {
				selfTestResult = data[1];
			}
			
		} else if (tag == 0xeb) {
			parseExtensionFrame(data);
		}
		
		return false;
	}

	@Override
	public final MuxConfig getMuxConfig() {
		return null;
	}

	@Override
	public final ChannelMap getChannelMapper() {
		return null;
	}

	@Override
	public final AdcCommands getAdcCommands() {
		return null;
	}

	@Override
	public final AdcController getAdcController() {
		return timeSource;
	}

	@Override
	public final int getMaxFrequencyCount() {
		return 128;
	}

	@Override
	public final int getMaxRepeatCount() {
		return 10;
	}

	/**
	 * The copy shares this device's plot data object.
	 */
	@Override
	public final Device copy() {
		EitDevice s = new EitDevice(this);
		s.plotData = getPlotData();
		
		return s;
	}

	@Override
	public final byte[] getSyncBytes(double syncTime) {
		return null;
	}

	@Override
	public final double getSyncValue(double syncTime) {
		return Double.NaN;
	}

	@Override
	public final double getPointDelay(double pointDelay) {
		return Double.NaN;
	}

	@Override
	public final void setPll(int pll) {
	}

	@Override
	public final byte[][] getRawFrames() {
		return null;
	}
	
	@Override
	public String toString() {
		return "EIT";
	}
	
	/**
	 * Stores a copy of the setup; null clears it and returns before any buffer is touched.
	 */
	public final void setSetup(MeasurementSetup3 setup) {
		
		if (setup == null) {
			this.setup = null;
		} else {
			this.setup = new MeasurementSetup3(setup);
		}

		if (this.setup == null) {
			return;
		}
		
		// The burst count passed on is getChannel2nd() when it is not -1, and otherwise
		// getRange().
		if (setup.isTimeDataEnabled() && setup.getChannelNames() != null) {
			if (setup.getChannel2nd() != -1) {
				initAvgDataMeasurement(setup.getChannelNames().size(), 
						setup.getChannelNames(), setup.getChannel2nd());
			} else {
				initAvgDataMeasurement(setup.getChannelNames().size(), 
						setup.getChannelNames(), setup.getRange());
			}
		}
		
		// Clear plotData
		if (adcBuffer != null) {
			adcBuffer.clear();
		}
		
		if (getPlotData() != null) {
			getPlotData().reset();
		}
		
		// One sine fit, phase buffer, frequency and corrector per setup row. Correctors use the
		// phaseCorrection value current at this call.
		int size = this.setup.getRowCount();
		frequencyValues = new double[size];
		
		// initiate sinefits
		sineFitStages = new SineFit[size];
		phaseStack = new Complex[size][];
		correctors = new Complex[size];

		for (int i = 0; i < size; i++) {
			double[] row = this.setup.getRow(i);
			
			sineFitStages[i] = new SineFit();
			// Row elements 0, 1 and 2 configure the sine fit sampling, and element 5 sizes the
			// phase buffer.
			sineFitStages[i].setSampling(row[0], row[1], (int)row[2]);
			phaseStack[i] = new Complex[(int)row[5]];
			frequencyValues[i] = sineFitStages[i].getFrequency();
			correctors[i] = new Complex(1.0, frequencyValues[i]*phaseCorrection, (byte) 0);

		}
		stackIndex = new int[size];
		
	}
	
	/**
	 * Empties only the EitData queue, the auxiliary ADC buffer, the plot samples and the averaged
	 * rows; the other queues keep their contents.
	 */
	public final void drainAll() {

		while (pollFrameQueue() != null);
		if(adcBuffer != null) {
			while (adcBuffer.poll() != null);
		}
		if (getPlotData() != null) {
			while (getPlotData().takeSamples() != null);
		}
		while (pollAvgDataRow() != null);
		
		
	}
	
	/**
	 * Returns and removes the oldest EitData array under the lock, or null when the queue is
	 * empty.
	 */
	public final EitData[] pollFrameQueue() {
		
		EitData[] params = null;
		
		try {
			frameQueueLock.acquire();
			if (frameQueue.size() > 0) {
				params = frameQueue.remove(0);
			}
			frameQueueLock.release();
		} catch (InterruptedException e) {
			frameQueueLock.release();
		}catch(ArrayIndexOutOfBoundsException e) {
			frameQueueLock.release();
			return null;
		}
		
		return params;
	}
	

	public final int getFrameQueueSize() {
		// Reads the size without taking frameQueueLock.
		return frameQueue.size();
	}
	
	//Calculation of sweep period
	public static double computeSweepPeriod(double[] frequency, int numOfInjection) {
		double sum = 0.0;
			for (int i = 0; i < frequency.length; i++) {
				sum = sum + 1.0 / frequency[i];
			}
		final double tMin = 1e-4;
		final double tAD = 5e-4;
		double tSweep = numOfInjection * (frequency.length * tMin + tAD + sum);
		double fSweep = 1.0 / tSweep;

		return Math.max(1000, fSweep);
	}
	
	public static double getPhaseCorrection() {
		return phaseCorrection;
	}
	
	public static void setPhaseCorrection(double phaseCorrect) {
		phaseCorrection = phaseCorrect;
	}
	
	public static byte[] getPhaseCorrectionBytes() {
		// A tag 0xd2 frame with an empty payload; 0xd2 is also the tag of the device info reply
		// that handleFrame parses.
		return new byte [] {(byte)0xd2, (byte)0x00, (byte)0xd2};
	}

	public final double[] getStatusValues() {
		return statusValues;
	}
	
	public final void clearStatusValues() {
		statusValues = null;
	}
	public final void clearCalibrationValues() {
		calibrationValues = null;
	}

	public final double[] getCalibrationValues() {
		return calibrationValues;
	}

	public final long getStartTimeMillis() {
		return startTimeMillis;
	}
	
	/**
	 * These setters change how handleFrame parses measurement frames without sending anything to
	 * the device.
	 */
	public final void setOutputExcitationFlag(boolean outputConfigExcitationSetting) {
		outputExcitationFlag = outputConfigExcitationSetting;		
	}
	
	public final void setOutputParamFlag(boolean outputConfigParamStackRow) {
		outputParamFlag = outputConfigParamStackRow;
	}
	
	public final void setOutputTimeStampFlag(boolean outputConfigTimeStamp) {
		outputTimeStampFlag = outputConfigTimeStamp;
	}
	
	/* EIT device Types*/
	public enum EitType {EitCtl1511, EitCtl1606, EitCtl1807, EitFe1907, EitFe2020}
	
	/**
	 * Dialog for setting frontend IDs. Every selection change calls applyTags with the same two
	 * values, and getDeviceInfo returns the frontend and control selections.
	 */
	final class DeviceIdDialog extends DeviceIdPane {
		
		private String[] pcbNumberValues;
		private ComboBox<String> pcbNumberBox;
		private String[] pcbIdCtlValues;
		private ComboBox<String> pcbIdCtlBox;
		private String[] pcbIdFeValues;
		private ComboBox<String> pcbIdFeBox;
		
		public DeviceIdDialog(TesterBase tester, Device device) {
			// The base pane is created with tag 0xdf, and the dialog is shown as soon as it is
			// constructed.
			super(tester, device, 0xdf);
			addButton(createSetIdButton("0x37", "0x02"));
			setTitle("Set Device ID for Frontends");
			showDialog();
		}
		
		
		
		@Override
		protected final VBox buildBoardPane() {
		
			
			VBox box = new VBox(5.0);
			
			GridPane gpEntries = new GridPane();
			box.getChildren().add(gpEntries);
			
			pcbNumberValues = new String[] {"0x01","0x02"};
			pcbNumberBox = new ComboBox<>();
			for (int i = 0; i < pcbNumberValues.length; i++) {
				pcbNumberBox.getItems().add(pcbNumberValues[i]);
			}
			pcbNumberBox.valueProperty().addListener(new ChangeListener() {
			
				@Override
				public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
					applyTags("0x37", "0x02");
				}
			});
			
			pcbNumberBox.getSelectionModel().select(0);
			gpEntries.add(new Label("PCB Number"), 0, 0);
			gpEntries.add(pcbNumberBox, 0, 1);
			
			
			pcbIdFeValues = new String[] {"0x008F", "0x00BA"};
			pcbIdFeBox = new ComboBox<>();
			for (int i = 0; i < pcbIdFeValues.length; i++) {
				pcbIdFeBox.getItems().add(pcbIdFeValues[i]);
			}
			pcbIdFeBox.valueProperty().addListener(new ChangeListener() {

				@Override
				public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
					applyTags("0x37", "0x02");
				}
			});

			pcbIdFeBox.getSelectionModel().select(0);
			gpEntries.add(new Label("PCB ID fe"), 1, 0);
			gpEntries.add(pcbIdFeBox, 1, 1);
			
			pcbIdCtlValues = new String[] {"0x0090", "0x0096", "0x0097", "0x0098"};
			pcbIdCtlBox = new ComboBox<>();
			for (int i = 0; i < pcbIdCtlValues.length; i++) {
				pcbIdCtlBox.getItems().add(pcbIdCtlValues[i]);
			}
			
			pcbIdCtlBox.valueProperty().addListener(new ChangeListener() {

				@Override
				public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
					applyTags("0x37", "0x02");
				}
			});

			pcbIdCtlBox.getSelectionModel().select(0);
			gpEntries.add(new Label("PCB ID ctl"), 2, 0);
			gpEntries.add(pcbIdCtlBox, 2, 1);
			
			return box;
		}

		@Override
		protected final Object[] getDeviceInfo() {
			return new Object[] { pcbIdFeBox.getSelectionModel().getSelectedItem(),
					pcbIdCtlBox.getSelectionModel().getSelectedItem()};
		}

		@Override
		protected final String getDeviceAddress() {
			// Removes the "0x" prefix; for example, "0x01" becomes "01".
			return pcbNumberBox.getSelectionModel().getSelectedItem().replace("0x", "");
		}
	
	}
	
	/**
	 * Dialog for setting PCB IDs. The frontend choice only applies when the control ID "0x0067" is
	 * selected.
	 */
	final class PcbIdDialog extends DeviceIdPane {

		private ComboBox<String> pcbIdCtlBox;
		private String[] pcbIdCtlValues;
		private ComboBox<String> pcbIdFeBox;
		private String[] pcbIdFeValues;
		
		public PcbIdDialog(TesterBase tester, Device device) {
			super(tester, device);
		}

		@Override
		protected final VBox buildBoardPane() {
		
			
			VBox box = new VBox(3.0);
			
			GridPane gpEntries = new GridPane();
			box.getChildren().add(gpEntries);
			
			pcbIdCtlValues = new String[] {"0x0067","0x0058"};
			pcbIdCtlBox = new ComboBox<>();
			for (int i = 0; i < pcbIdCtlValues.length; i++) {
				pcbIdCtlBox.getItems().add(pcbIdCtlValues[i]);
			}
			pcbIdCtlBox.valueProperty().addListener(new PcbIdChangeListener(this));
			
			pcbIdCtlBox.getSelectionModel().select(0);
			gpEntries.add(new Label("PCB ID ctl"), 0, 0);
			gpEntries.add(pcbIdCtlBox, 0, 1);
			
			
			pcbIdFeValues = new String[] {"0x006B"};
			pcbIdFeBox = new ComboBox<>();
			for (int i = 0; i < pcbIdFeValues.length; i++) {
				pcbIdFeBox.getItems().add(pcbIdFeValues[i]);
			}
			pcbIdFeBox.valueProperty().addListener(new ChangeListener() {

				@Override
				public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
					refreshIdText();
				}
			});

			pcbIdFeBox.getSelectionModel().select(0);
			gpEntries.add(new Label("PCB ID fe"), 1, 0);
			gpEntries.add(pcbIdFeBox, 1, 1);
			
			buildForm();

			return box;
		}

		/**
		 * Disables the frontend box unless "0x0067" is the selected control ID, including when
		 * nothing is selected.
		 */
		final void buildForm() {
			if (pcbIdFeBox != null) {
				pcbIdFeBox.setDisable(pcbIdCtlBox == null || pcbIdCtlBox.getSelectionModel() == null
						|| pcbIdCtlBox.getSelectionModel().getSelectedItem() == null
						|| !pcbIdCtlBox.getSelectionModel().getSelectedItem().equals("0x0067"));
				
			}
		}

		@Override
		protected final Object[] getDeviceInfo() {
			// Returns null without a control selection, the control and frontend IDs for "0x0067",
			// and only the control ID otherwise.
			if (pcbIdCtlBox == null || pcbIdCtlBox.getSelectionModel() == null
					|| pcbIdCtlBox.getSelectionModel().getSelectedItem() == null) {
				return null;
			}
		
			else if (pcbIdCtlBox.getSelectionModel().getSelectedItem().equals("0x0067")) {
				return new Object[] { pcbIdCtlBox.getSelectionModel().getSelectedItem(),
						pcbIdFeBox.getSelectionModel().getSelectedItem()};
			}
			return new Object[] { pcbIdCtlBox.getSelectionModel().getSelectedItem()};
		}

		@Override
		protected final String getDeviceAddress() {
			return null;
		}

	}

	

	@Override
	public final void openSetDeviceIdDialog(TesterBase tester) {
		
		// Schedules the launcher on the Swing event dispatch thread rather than running it on the
		// calling thread.
		SwingUtilities.invokeLater(new PcbIdDialogLauncher(this, tester, this));
	}
	
	public final void openSetDeviceIdDialog2(TesterBase tester) {

		SwingUtilities.invokeLater(new DeviceIdDialogLauncher(this, tester, this));
	}
	
		
		//return the type of the currently used EIT device
		public final EitType getDeviceType() {
		return deviceType;
		}
		
		
		/** Getter / Setter*/
		public final void clearMeasurementStart() {
			// avgTime becomes non-NaN again only when the next setupTag reply with opFrameRate
			// arrives.
			avgTime = Double.NaN;
		}
		
		public final double getAvgTime() {
			return avgTime;
		}
		
		/**
		 * Must be set before measurement frames arrive, because it sizes currentFrame and the
		 * group count in handleFrame.
		 */
		public final void setNumOfChannels(int numOfChannels) {
			this.numOfChannels = numOfChannels;
		}
		
		public final void resetAvgFrameTime() {
			avgFrameTime = Double.NaN;
		}
		
		public final double getAvgFrameTime() {
			return avgFrameTime;
		}
		
		/**
		 * Channel names are set only when the list has exactly channelCount entries; otherwise the
		 * IDs become 1 to n. The queue and the current row are reset, so rows queued before are
		 * lost.
		 */
		public final void initAvgDataMeasurement(int channelCount, 
				ArrayList<Integer> measurementChannels, int burstCount) {
			boolean setChannelName = false;
			if (measurementChannels != null && measurementChannels.size() != channelCount) {
				System.err.println("initAvgDataMeasurement: measurementChannels.size != " +
						"channelCount ... Time data signal name could not set.");
			} else if(measurementChannels != null && measurementChannels.size() == channelCount) {
				setChannelName = true;
			}
			
			avgDataSignals = new Signal[channelCount];
			avgChannelIds = new Integer[channelCount];
	
			this.avgBurstCount = burstCount;
	
			// reset DataQueue
			avgDataQueue.clear();
			//reset avgDataRow with array size.
			avgDataRow = new double[channelCount + 1];
			
			for (int i = 0; i < avgDataSignals.length; i++) {
				avgDataSignals[i] = new Signal();
				
				if (setChannelName) {
					avgDataSignals[i].setName(Integer.toString(measurementChannels.get(i)));
					avgChannelIds[i] = measurementChannels.get(i);
				} else { 
					//unknown channel, no channel names for avgSignals will be set
					avgChannelIds[i] = i+1;
					System.err.println("channels unknown for avgDataSigs");
				}
				avgDataSignals[i].setLabels("t [ms]", "U [V]");
				avgDataSignals[i].enableXAxisTime(true);
				avgDataSignals[i].setBufferSize(1000);
			}
		}
		
		public final Signal[] getAvgDataSignals() {
			return avgDataSignals;
		}
		
		public final void resetAdcMode() {
			// Returns to the default 10, for which updateAdcResolution uses its middle value.
			adcModeIndex = 10;
		}
		
		public final void resetAdcGain() {
			adcGainFactor = 1;
		}
		
		public final double[] pollAvgDataRow() {
			if (avgDataQueue.size() == 0) return null;
			return avgDataQueue.remove(0);
			
		}
		
		public final int getFrontendCount(){
			return frontendCount;
		}

		/**
		 * True for firmware revision above 23, or revision 23 with hardware ID 12 or more; for
		 * example, revision 23 with hardware ID 11 gives false.
		 */
		public static boolean isEitDevice(Device device) {
			return device != null && device.getFirmwareInfo() != null && 
					(device.getFirmwareInfo().getRevision() > 23 || 
					(device.getFirmwareInfo().getRevision() == 23 && device.getFirmwareInfo().getHardwareId() >= 12));
		}
		
		/**
		 *  Switches the measurement channel opCode to channelCountOpCode for
		 *  firmware versions newer than 58.0.
		 */
		public final void applyDeviceVersionQuirks(Device device) {
			// The passed device's firmware is checked, but it is this instance's measurementMode
			// that changes. It applies above revision 58, or at 58 with a hardware ID above 0.
			if (device != null && (device instanceof EitDevice || (device instanceof Isx3Device2 && 
					((Isx3Device2) device).isEitConfigured())) && device.getFirmwareInfo() != null && 
					(device.getFirmwareInfo().getRevision() > 58 || (device.getFirmwareInfo().getRevision() == 58 &&
					device.getFirmwareInfo().getHardwareId() > 0))){
				measurementMode = channelCountOpCode; // 0x0A
			}
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			// Delegates to copy, so the clone has the same limited state as copy.
			return copy();
		}
	
}
