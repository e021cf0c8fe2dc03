/*
 * Builds the command frames for a potentiostat/galvanostat and parses the frames it sends back.
 * Static and instance builders turn settings into int[] frames. handleFrame routes each incoming
 * frame by its tag into volatile fields, such as limits, potentials, pendingValue and IP or DHCP
 * data, or into the curveData, pendingEvents and ntcValues queues, which callers drain with the
 * take methods. Impedance spectra need initImpedanceSpectra first; after that, 0xB1 line changes
 * pick the active setting and 0xB0 subcode 4 points fill one FrequencySpectrum per setting and
 * channel, which is handed to addSpectra when its last point arrives. Calibration tables are read
 * one value at a time through sendCalCommand, which waits for parseReply to set pendingValue, and
 * saveCalibration writes them back with the matching write opcodes. Several flags are read from
 * the last PGStatDevice in the front-end chain, not from this instance.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.battery.NtcSensor;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Base class for potentiostat/galvanostat devices.
 */
public abstract class PGStatDevice extends Device
{
	
	// ============================================================
	// CONSTANTS
	// ============================================================
	
	private static final int pgStatTag = DeviceType.PGSTAT.getProjectId();
	
	// ============================================================
	// HARDWARE IDENTIFICATION & CONFIGURATION
	// ============================================================
	
	/** Number of channels */
	private volatile int channelCount;
	/** Number of ADC channels */
	private volatile int adcChannelCount;
	/** Number of DAC channels */
	private volatile int dacCount;
	/** Number of current ranges */
	private volatile int rangeCount;
	/** Number of voltage ranges */
	private volatile int voltageRangeCount;
	/** Number of electrode configurations */
	private volatile int electrodeConfigCount;
	
	/** Firmware project identifier */
	protected int firmwareProject = 21;
	
	/**
	 * When true, modes() offers only mode 3; isPolypot reads this field from the last PGStatDevice
	 * in the front-end chain.
	 */
	private volatile boolean polypot;
	/**
	 * Read through isSecondaryWork from the end of the front-end chain, not from this instance.
	 */
	private volatile boolean secondaryWork;
	/** Whether impedance measurements are possible */
	private volatile boolean impedanceEnabled;
	/** Whether NTC temperature sensors are available */
	private volatile boolean ntcAvailable;
	/** Attached frontend device */
	private volatile Device frontend = null;
	
	/** Current range calibration values */
	private volatile double[][][] calCurrentRangeTable;
	/** DAC calibration values */
	private volatile double[][] calDacTable;
	/** Voltage range calibration values */
	private volatile double[][] calVoltageTable;
	/** DDS amplitude calibration values */
	private volatile double[] calDdsAmpTable;
	
	// ============================================================
	// RUNTIME STATE
	// ============================================================
	
	/** buffer state reported by the device */
	private volatile int bufferState = 0;
	
	/** last status byte received in an impedance spectrum measurement */
	private volatile int lineStatus = 0x00;
	/** current line in an impedance spectrum measurement */
	private volatile int currentLine = 0x00000101;
	
	/** list of freshly arrived rawCurveData packets */
	private volatile Vector<double[]> curveData;
	/**
	 * Queue of 0xB0 measurement events and 0xB1 line events, drained oldest first by
	 * takePendingEvent.
	 */
	private volatile Vector<double[]> pendingEvents;
	/**
	 * Queue of two-sensor readings from 0xc8 subcode 0x01 frames; it is created only when NTC
	 * support is enabled in the constructor.
	 */
	private volatile Vector<double[]> ntcValues;
	
	/** last value received by a reply frame */
	protected volatile double pendingValue = Double.NaN;
	/**
	 * Float from 0xF0 subcode 0x04 replies; it is NaN until one arrives and again after
	 * clearLogLutValue.
	 */
	private volatile double logLutValue = Double.NaN;
	
	/** last DAC settings received */
	private volatile double[] dacValues = null;
	
	/**
	 * These four fields hold parameter values from 0xc2 subcode 0x82 replies, chosen by parameter
	 * id: 4 is start, 2 upper, 1 lower and 3 step.
	 */
	private volatile double startValue;
	private volatile double upperLimit;
	private volatile double lowerLimit;
	private volatile double stepValue;
	
	/**
	 * Set by 0xb9 replies, either as a raw byte or as a float depending on the subcode.
	 */
	private volatile double currentValue;
	/** cell voltage limit */
	private volatile double voltageLimit;
	/** current limit */
	private volatile double currentLimit;
	/** working potential */
	private volatile double workingPotential;
	/** compliance voltage */
	private volatile double complianceVoltage;
	
	/**
	 * Static, so one value is shared by all instances; it is taken from 0xc7 replies.
	 */
	private static volatile int timeSetting;
	
	/** current spectra from an impedance measurement */
	private volatile FrequencySpectrum[][] impedanceSpectra;
	/** list of ids for current impedance setting */
	private volatile int[] impedanceSettingsIds;
	/** list of current impedance ids */
	private volatile int[] pgStatImpedanceIds;
	/** current impedance id */
	private volatile int activeImpedanceId;
	
	/** for each possible impedance: frequencies of the data points */
	private volatile double[][] impedanceFrequencies = null;
	
	/** supported operating modes */
	protected volatile ArrayList<Integer> modes = new ArrayList<Integer>();
	
	/** last IP settings received */
	private volatile int[] ipSettings = null;
	/**
	 * Six values from 0xBE subcode 0x02 replies; null when none has arrived since the last clear.
	 */
	private volatile int[] extendedSettings = null;
	/**
	 * -1 means no 0xBE subcode 0x03 reply has arrived since the last clear.
	 */
	private volatile int dhcpState = -1;
	/**
	 * stopStreaming clears this flag; like the three flags below, it is read from the end of the
	 * front-end chain.
	 */
	private volatile boolean streamingFlag = false;
	private volatile boolean bypassFlag = false;
	private volatile boolean calStreamingFlag = false;
	private volatile boolean bypassRampFlag = false;
	
	protected DdsControl settings;
	/**
	 * One flag per NTC sensor, set by 0xc8 subcode 0x81 replies; the array is null without NTC
	 * support.
	 */
	private volatile boolean ntcDetected[];
	/** delay between two NTC measurements */
	private volatile int ntcDelay;
	
	
	/**
	 * Constructor based on hardware info entity
	 */
	public PGStatDevice(int tag, DeviceHardwareInfo deviceID, int channelCount, boolean impedance, int rangeCount, boolean polypot, boolean secondaryWork, int adcChannelCount, int dacCount, boolean ntcAvailable, int ntcCount, int voltageRangeCount, int electrodeConfigCount) 
	{
		// Passes the PGSTAT project id as the third Device argument. Both constructors run the
		// same body and differ only in the info type handed to Device, so a change to one must be
		// copied to the other.
		super(tag, deviceID, pgStatTag);
		this.channelCount = channelCount;
		this.adcChannelCount = adcChannelCount;
		this.dacCount = dacCount;
		this.rangeCount = rangeCount;
		this.voltageRangeCount = voltageRangeCount;
		this.ntcAvailable = ntcAvailable;
		this.impedanceEnabled = impedance;
		this.polypot = polypot;
		this.secondaryWork = secondaryWork;
		this.electrodeConfigCount = electrodeConfigCount;
		
		curveData = new Vector<double[]>();
		pendingEvents = new Vector<double[]>();
		impedanceFrequencies = null;
		// hasNtc is checked after setNtcAvailable, so the NTC controller, delay, detection flags
		// and ntcValues exist only when support is on. The 0xc8 branch of handleFrame relies on
		// them. The 0xc2, 0x02 and 0x82 arguments equal the tag and subcodes that
		// buildParamValueCmd and buildParamQueryCmd use.
		setNtcAvailable(ntcAvailable);
		if(hasNtc()){
			setNtcController(new NtcSensor(this, 0xc2, 0x02, 0x82, 0x00, 1, 2, 3, 4));
			setNtcCount(ntcCount);
			ntcDelay = 1000;
			ntcDetected = new boolean[]{false, false};
			ntcValues = new Vector<double[]>();
		}
		
		// modes() reads polypot and secondaryWork, so this call must stay after those fields are
		// assigned.
		modes();
	}
	
	/**
	 * Constructor based on firmware info entity
	 */
	public PGStatDevice(int tag, DeviceFirmwareInfo deviceId, int channelCount, boolean impedance, int rangeCount, boolean polypot, boolean secondaryWork, int adcChannelCount, int dacCount, boolean ntcAvailable, int ntcCount, int voltageRangeCount, int electrodeConfigCount) 
	{
		super(tag, deviceId, pgStatTag);
		this.channelCount = channelCount;
		this.adcChannelCount = adcChannelCount;
		this.dacCount = dacCount;
		this.rangeCount = rangeCount;
		this.voltageRangeCount = voltageRangeCount;
		this.ntcAvailable = ntcAvailable;
		this.impedanceEnabled = impedance;
		this.polypot = polypot;
		this.secondaryWork = secondaryWork;
		this.electrodeConfigCount = electrodeConfigCount;
		
		curveData = new Vector<double[]>();
		pendingEvents = new Vector<double[]>();
		impedanceFrequencies = null;
		setNtcAvailable(ntcAvailable);
		if(hasNtc()){
			setNtcController(new NtcSensor(this, 0xc2, 0x02, 0x82, 0x00, 1, 2, 3, 4));
			setNtcCount(ntcCount);
			ntcDelay = 1000;
			ntcDetected = new boolean[]{false, false};
			ntcValues = new Vector<double[]>();
		}
		
		modes();
	}


	/**
	 * The front end is what the isPolypot-style getters follow. A chain ends at the first front
	 * end that is null or not a PGStatDevice.
	 */
	public final Device getFrontend()
	{
		return frontend;
	}


	public final void setFrontend(Device frontend2)
	{
		frontend = frontend2;
	}

	/**
	 * Fills the mode list once per construction: a polypot gets only mode 3, any other device gets
	 * modes 0, 1 and 2 in that order.
	 */
	private void modes(){
		if(polypot){
			modes.add(3);
		} else{
			if(secondaryWork){
				modes.add(0);
				modes.add(1);
				modes.add(2);
			} else{
				modes.add(0);
				modes.add(1);
				modes.add(2);
			}
		}
	}

	/**
	 * Filled from 0xBE subcode 0x02 replies with six values; null means nothing has arrived since
	 * the last clearExtendedSettings.
	 */
	public final int[] getExtendedSettings()
	{
		return extendedSettings;
	}
	

	public final void clearExtendedSettings()
	{
		extendedSettings = null;
	}
	

	/**
	 * Four values from 0xBE subcode 0x01 replies, the same length buildIpCmd requires for option
	 * 1; null until a reply arrives or after clearIpSettings.
	 */
	public final int[] getIpSettings()
	{
		return ipSettings;
	}
	

	public final void clearIpSettings()
	{
		ipSettings = null;
	}

	/**
	 * Set from 0xBE subcode 0x03 replies. -1 is both the initial and the cleared value, so any
	 * other value came from a reply.
	 */
	public final int getDhcpState()
	{
		return dhcpState;
	}
	

	public final void clearDhcpState()
	{
		dhcpState = -1;
	}
	
	@Override
	public String toString(){
		return "PGStat";
	}
	
	
	public abstract String getModeName(int mode);
	
	public abstract String getRangeLabel(int rangeIndexL);
	
	public abstract double getCurrentRangeValue(int rangeValue);
	
	public abstract double getVoltageRangeValue(int index);
	
	
	public abstract double getDacValueAt(int index);
	
	public abstract double getDacMinAt(int index);

	public abstract double getDacMaxAt(int index);

	public abstract double getDacStepAt(int index);
	
	public abstract double getVoltageStart();
	
	public abstract double getVoltageStop();
	
	public abstract double getVoltageStep();
	
	public abstract double getVoltageResolution();
	
	public abstract double getFrequencyAt(int index);
	
	public abstract double getPhaseAt(int index);

	public abstract int[] getAdcRanges();
	
	public abstract int[] getAdcSettings();
	
	public abstract int[] getSampleRates();
	
	public abstract int[] getFilterSettings();
	
	public abstract int[] getGainSettings();
	
	public abstract int[] getOffsetSettings();
	
	public abstract int[] getBandSettings();
	

	/**
	 * Returns the label of the specified channel.
	 */
	public abstract String getChannelLabel(int ch);

	public abstract String getRangeUnit(int index);

	public abstract String getTypeName(int index);

	public abstract String getStateName(int index);
	
	public abstract String getOptionName(int index);
	
	public abstract String getEventName(int index);
	
	public abstract int[] getChannelMap();
	
	public abstract double getMinVoltage();
	
	public abstract double getMaxVoltage();
	
	public abstract double getMinCurrent();
	
	public abstract double getMaxCurrent();
	
	public abstract double getMeanValue();
	
	public abstract boolean isChannelActive();
	
	public abstract boolean isRangeActive();
	
	public abstract double getPeakValue();
	
	public abstract double getRmsValue();
	
	public abstract boolean isAutoRange();
	
	public abstract boolean isGainEnabled();
	
	public abstract boolean isOffsetEnabled();
	
	public abstract String getStateLabelA(boolean flag);
	
	public abstract String getStateLabelB(boolean flag);
	
	
	/**
	 * Returns the stimulator module associated with this device.
	 */
	public abstract StimulatorState getStimulatorModule();
	

	/**
	 * Returns the supported operating modes as an array.
	 */
	public final Integer[] getModeArray()
	{
		// Copies the list into a new Integer array. Callers get a snapshot: later changes to modes
		// do not reach it, and changes to it do not reach modes.
		Integer[] modeArray = new Integer[modes.size()];
		for (int i = 0; i < modeArray.length; i++)
		{
			modeArray[i] = modes.get(i);
		}
		return modeArray;
	}


	/**
	 * Returns a fresh array on each call, so callers may change it. As unsigned bytes, -46 is 0xD2
	 * and -48 (in getPreambleB) is 0xD0; each array is laid out as value, zero, value, like the
	 * literal frame in buildSaveToEepromCmd.
	 */
	public static byte[] getPreambleA(){
		byte[] prea = new byte[]{-46, 0, -46};
		return prea;
	}
	
	public static byte[] getPreambleB(){
		byte[] preb = new byte[]{-48, 0, -48};
		return preb;
	}
	

	/**
	 * Index 1 gives "2 pt", 2 gives "4 pt", 3 gives "3 pt" and 4 gives "3 pt*". Any other index,
	 * including 0, returns null.
	 */
	public String getElectrodeConfigLabel(int index)
	{
		switch (index)
		{
		case 1: 
			return "2 pt";
		case 2: 
			return "4 pt";
		case 3: 
			return "3 pt";
		case 4: 
			return "3 pt*";
		
		}
		return null;
	}
	
	/**
	 * These header-only builders pass a payload length of 0 to newFrame, so nothing is written
	 * after the header.
	 */
	public static int[] buildGetStatusCmd(){
		return MathDspUtils.newFrame(0xA1, 0x00);
	}
	
	public static int[] buildGetInfoCmd(){
		return MathDspUtils.newFrame(0xBB, 0);
	}
	
	/**
	 * select a device option
	 */
	public static int[] buildSelectOptionCmd(int option)
	{
		// The option goes into index 2, the first payload slot in every newFrame-based builder of
		// this class.
		int[] cmd = MathDspUtils.newFrame(0xBE, 1);
		cmd[2] = option;
		return cmd;
	}
	
	
	/**
	 * Asks for one parameter of one channel on tag 0xc2 with subcode 0x82. The 0xc2 branch of
	 * handleFrame reads the reply and stores ids 1 to 4 as lowerLimit, upperLimit, stepValue and
	 * startValue.
	 */
	public static int[] buildParamQueryCmd(int paramId, int channel)
	{
		int[] cmd = MathDspUtils.newFrame(0xc2, 3);
		cmd[2] = 0x82;
		cmd[3] = paramId;
		cmd[4] = channel;
		return cmd;
	}
	
	
	
	public static int[] buildStartCmd199()
	{
		int[] cmd = MathDspUtils.newFrame(0xc7, 1);
		cmd[2] = 0x01;
		return cmd;
	}
	
	// build the settling time command
	public static int[] buildSettlingTimeCmd(int settlingTime)
	{
		// The time goes out as a 16-bit big-endian value after subcode 0x01, so only the low 16
		// bits count: 1000 becomes 0x03, 0xE8.
		int[] cmd = MathDspUtils.newFrame(0xc6, 3);
		cmd[2] = 0x01;
		cmd[3] = (settlingTime >> 8) & 0xFF;
		cmd[4] = settlingTime & 0xFF;
		return cmd;
	}
	
	public static int[] buildNtcEnableCmd(int ntcId, int enable)
	{
		// Tag 0xc8 with subcode 0x01 carries a sensor id and an enable byte. NTC readings and
		// detection replies come back on the same tag and are parsed in handleFrame.
		int cmd[] = MathDspUtils.newFrame(0xc8, 3);
		cmd[2] = 0x01;
		cmd[3] = ntcId;
		cmd[4] = enable;
		return(cmd);
	}
	
	public static int[] buildTimeSettingCmd(int time)
	{
		int[] cmd = MathDspUtils.newFrame(0xc8, 5);
		cmd[2] = 0x02;
		// The full 32-bit time goes out big-endian after subcode 0x02. The unsigned shift >>> 24
		// keeps the top byte in 0..255 even for a negative time; the other three bytes are masked.
		cmd[3] = time >>> 24;
		cmd[4] = (time >> 16) & 0xff;
		cmd[5] = (time >> 8) & 0xff;
		cmd[6] = time &0xff;
		return cmd;
	}
	
	// build the parameter value command
	public static int[] buildParamValueCmd(int param, int channel, double value)
	{
		// Same tag and header layout as buildParamQueryCmd, but with subcode 0x02 and a trailing
		// float. The value is narrowed to float and sent most significant byte first, so 1.0
		// becomes 0x3F, 0x80, 0x00, 0x00.
		int[] cmd = MathDspUtils.newFrame(0xc2, 7);
		cmd[2] = 0x02;
		cmd[3] = param;
		cmd[4] = channel;
		int data = Float.floatToIntBits((float) value);
		cmd[5] = (data >>> 24);
		cmd[6] = (data >> 16) & 0xff;
		cmd[7] = (data >> 8) & 0xff;
		cmd[8] = (data) & 0xff;
		return cmd;
	}
	
	//build the channel setting command
	public static int[] buildChannelSettingCmd(int chanNo) 
	{
		// On tag 0xbb, subcode 2 sets and subcode 1 (buildChannelQueryCmd) queries. handleFrame
		// reads 0xbb replies that start with these subcodes as a current limit.
		int[] cmd = MathDspUtils.newFrame(0xbb, 2);
		cmd[2] = 2;
		cmd[3] = chanNo;
		return cmd;
	}
	
	//build the channel query command
	public static int[] buildChannelQueryCmd(int chanNo)
	{
		int[] cmd = MathDspUtils.newFrame(0xbb, 2);
		cmd[2] = 1;
		cmd[3] = chanNo;
		return cmd;
	}

	public static int[] buildStartCmd193()
	{
		// Subcode 0x01 on tag 0xc1 is the only option byte the 0xc1 branch of handleFrame accepts
		// when it reads the working potential.
		int[] cmd = MathDspUtils.newFrame(0xc1, 1);
		cmd[2] = 0x01;
		return cmd;
	}
	
	public static int[] buildStartCmd188(int option)
	{
		int[] cmd = MathDspUtils.newFrame(0xbc, 1);
		cmd[2] = 0x01;
		return cmd;
	}
	
	/**
	 * Builds a buffer event command (0x8a)
	 */
	public final int[] buildBufferEventCmd()
	{
		int[] cmd = MathDspUtils.newFrame(0x8a, 3);
		// Copies the first three entries of getEventBuffer into the payload, so that buffer must
		// hold at least three values; later entries are not sent.
		int[] bufferEvent = getEventBuffer();
		cmd[2] = bufferEvent[0];
		cmd[3] = bufferEvent[1];
		cmd[4] = bufferEvent[2];
		return cmd;
	}
	
	public static int[] buildDefaultCmd138(){
		// A fixed 16-byte payload on the same 0x8a tag as buildBufferEventCmd. Every byte is a
		// constant; nothing here depends on device state.
		int[] cmd = MathDspUtils.newFrame(0x8a, 16);
		cmd[2] = 0x3b;
		cmd[3] = 0x0d;
		cmd[4] = 0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;
		cmd[7] = 0x01;
		cmd[8] = 0x0f;
		cmd[9] = 0x00;
		cmd[10] = 0x00;
		cmd[11] = 0x00;
		cmd[12] = 0x00;
		cmd[13] = 0x00;
		cmd[14] = 0x30;
		cmd[15] = 0x00;
		cmd[16] = 0x00;
		cmd[17] = 0x3b;
		return cmd;
	}
	
	/**
	 * Initializes the array of impedance spectra that will receive incoming data.
	 */
	public final void initImpedanceSpectra(int channelMask, double frequencies[][], int[] impIds, int pgstatImpIds[])
	{
		// One row per impedance setting. frequencies and impIds are indexed together, so impIds
		// must not be longer than frequencies.
		this.impedanceFrequencies = frequencies;
		this.impedanceSpectra = new FrequencySpectrum[frequencies.length][];
		this.impedanceSettingsIds = impIds;
		this.pgStatImpedanceIds = pgstatImpIds;
		for(int i=0; i < impedanceSettingsIds.length; i++)
		{		
			impedanceSpectra[i] = new FrequencySpectrum[channelCount];
			for (int ch = 0; ch < channelCount; ch++)
			{
				// Bit ch stands for the 1-based channel ch+1 used in 0xB0 frames. With mask 0b101
				// only channels 1 and 3 get spectra, and points for any other channel have no
				// spectrum to fill.
				if ((channelMask & (1 << ch)) == 0)
				{
					continue;
				}
				impedanceSpectra[i][ch] = new FrequencySpectrum(frequencies[i].length);
			}
		}
		// The first pgstat id stays active until a 0xB1 line-change frame selects another, so
		// pgstatImpIds must not be empty.
		this.activeImpedanceId = pgStatImpedanceIds[0];
	}


	/**
	 * Start value, parameter id 4 of the 0xc2 reply. The fields below hold upper limit (id 2),
	 * lower limit (id 1) and step (id 3); each starts at 0.0 and reads NaN after its clear method
	 * until a new reply arrives.
	 */
	public final double getStartValue()
	{
		return startValue;
	}
	
	public final void clearStartValue()
	{
		this.startValue = Double.NaN;
	}
	

	public final double getUpperLimit()
	{
		return upperLimit;
	}
	
	public final void clearUpperLimit()
	{
		this.upperLimit = Double.NaN;
	}
	

	public final double getLowerLimit()
	{
		return lowerLimit;
	}
	
	public final void clearLowerLimit()
	{
		this.lowerLimit = Double.NaN;
	}


	public final double getStepValue()
	{
		return stepValue;
	}
	
	public final void clearStepValue()
	{
		this.stepValue = Double.NaN;
	}
	

	/**
	 * Set from 0xdf subcode 0x1c frames in handleDataFrame.
	 */
	public final double getComplianceVoltage()
	{
		return complianceVoltage;
	}
	
	public final void clearComplianceVoltage()
	{
		this.complianceVoltage = Double.NaN;
	}

	/**
	 * Set from 0xb9 replies; clearCurrentValue resets it to NaN.
	 */
	public final double getCurrentValue()
	{
		return currentValue;
	}
	
	public final void clearCurrentValue()
	{
		this.currentValue = Double.NaN;
	}
	
	/**
	 * Both the voltage limit and the current limit below come from 0xbb replies; which one a frame
	 * updates depends on its subcode and length.
	 */
	public final double getVoltageLimit()
	{
		return voltageLimit;
	}

	public final void clearVoltageLimit()
	{
		this.voltageLimit = Double.NaN;
	}
	
	public final double getCurrentLimit()
	{
		return currentLimit;
	}

	public final void clearCurrentLimit()
	{
		this.currentLimit = Double.NaN;
	}


	/**
	 * Set from 0xc1 replies that carry option byte 0x01 and at least five bytes.
	 */
	public final double getWorkingPotential()
	{
		return workingPotential;
	}
	
	public final void clearWorkingPotential()
	{
		this.workingPotential = Double.NaN;
	}
	
	/**
	 * Returns the buffer state reported by the device
	 */
	public final int getBufferState()
	{
		return bufferState;
	}
	
	/**
	 * -1 differs from the initial 0. Any buffer state a later 0xb2 reply stores replaces it.
	 */
	public final void resetBufferState()
	{
		bufferState = -1;
	}
	
	public final void clearLogLutValue()
	{
		this.logLutValue = Double.NaN;
	}
	
	/**
	 * Filled from 0xF0 subcode 0x04 replies; buildValueCmd240 sends on the same tag and subcode.
	 */
	public final double getLogLutValue()
	{
		return logLutValue;
	}
	
	public final void clearPendingValue()
	{
		this.pendingValue = Double.NaN;
	}
	

	/**
	 * Set by parseReply for 0xdf replies with subcode 0x09 or 0x0f. sendCalCommand clears it to
	 * NaN before each request and then polls it.
	 */
	public final double getPendingValue()
	{
		return pendingValue;
	}
	
	/**
	 * Returns and removes the oldest queued event, or null when the queue is empty. Element 0 is
	 * the source tag, 0xB0 or 0xB1, which tells the consumer which layout follows.
	 */
	public final double[] takePendingEvent()
	{
		if (pendingEvents.size() == 0)
		{
			return null;
		}
		return pendingEvents.remove(0);
	}
	
	/**
	 * Each entry is [sensor 1, sensor 2], with 0 in the slot a frame did not carry. The queue
	 * exists only when NTC support was enabled at construction.
	 */
	public final double[] takeNtcData()
	{
		if (ntcValues.size() == 0)
		{
			return null;
		}
		return ntcValues.remove(0);
	}


	/**
	 * Static, so the value is shared by every PGStatDevice, and the last 0xc7 reply from any of
	 * them wins.
	 */
	public static int getTimeSetting()
	{
		return timeSetting;
	}


	/**
	 * Returns the next curve data packet.
	 * 
	 * @return the oldest received curve data - or null if no data is available
	 */
	public final double[] takeCurveData()
	{
		// Both 0x3f frames (16-bit integers) and 0xdf subcode 0x03 frames (floats) feed this
		// queue. The length and meaning of an array depend on which kind of frame produced it.
		if (curveData.size() == 0)
		{
			return null;
		}
		return curveData.remove(0);
	}
	
	// ============================================================
	// COMMAND BUILDERS - Legacy builder pattern
	// ============================================================
	
	
	public final int[] buildCalibrationFlagCmd(boolean setMeasure)
	{
		// Opcode 0x12 with selector 0x02, followed by a 0/1 flag. buildBypassCmd (0x03),
		// buildStreamCmd (0x04) and buildRampCmd (0x05) share opcode 0x12 and differ only in the
		// selector.
		int data[] = { 0x02, (setMeasure) ? 0x01 : 0x00 };
		return buildCommand(0x12, data);
	}
	
	
	public static int[] buildCommand223(){
		// Written out in full as tag, length, payload, tag. Subcode 0x1c is the one
		// handleDataFrame reads back as the compliance voltage.
		return new int[]{0xdf, 0x01, 0x1c, 0xdf};
	}
	
	
	
	public final int[] buildGainCmd(int channelIndex, int mode, double value)
	{
		// Writes one DAC calibration value and sends mode plus one. saveCalibration passes the
		// same option index that loadCalibration read with buildChannelOptionCmd, so DAC reads use
		// opcode 0x0f and writes use 0x0e.
		int data = Float.floatToIntBits((float) value);
		int[] bdata = { channelIndex, mode + 1, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
		return buildCommand(0x0e, bdata);
	}
	
	
	public final int[] buildChannelOptionCmd(int channelIndex, int value)
	{
		// Reads one DAC calibration value. The option is sent plus one, so options 0 and 1 go out
		// as 1 and 2, matching buildGainCmd.
		int data[] = { channelIndex, value + 1 };
		return buildCommand(0x0f, data);
	}
	
	
	public final int[] buildZeroCmd(int channelIndex)
	{
		int data[] = { 0x00, 0x00, 0x00, 0x03 };
		return buildCommand(0x02, data);
	}
	

	public final int[] buildPowerCmd(boolean power)
	{
		// Opcode 0x03 is shared by power (selector 0x01), frequency (0x02) and averaging (0x03);
		// the selector byte tells them apart.
		int data[] = { 0x01, (power) ? 0x01 : 0x00 };
		return buildCommand(0x03, data);
	}
	

	public final int[] buildFrequencyCmd(double value)
	{
		// The frequency is narrowed to float, so it is sent with float precision only.
		int data = Float.floatToIntBits((float) value);
		int bdata[] = { 0x02, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
		return buildCommand(0x03, bdata);
	}
	

	public final int[] buildAverageCmd(boolean mode, int value)
	{
		// The count goes out as 16-bit big-endian: 300 becomes 0x01, 0x2C, and bits above the
		// sixteenth are dropped.
		int data[] = { 0x03, mode ? 0x01 : 0x00, (value >> 8) & 0xFF, value & 0xFF };
		return buildCommand(0x03, data);
	}
	

	public final int[] buildValuesCmd(int[] channelIndices, double[] values)
	{
		// The payload is a count byte, then five bytes per channel: the index and its float value.
		// Two channels give 1 + 2 * 5 = 11 bytes, and values must have at least as many entries as
		// channelIndices.
		int nChannels = channelIndices.length;
		int[] data = new int[1 + nChannels * 5];
		int i = 0;
		data[i++] = nChannels;
		for (int ch = 0; ch < nChannels; ch++)
		{
			data[i++] = channelIndices[ch];
			int value = Float.floatToIntBits((float) values[ch]);
			data[i++] = value >>> 24;
			data[i++] = (value >> 16) & 0xFF;
			data[i++] = (value >> 8) & 0xFF;
			data[i++] = value & 0xFF;
		}
		return buildCommand(0x04, data);
	}
	

	public int[] buildGainSetCmd(int channelIndex, int value, int mode)
	{
		// Read request for one current-range calibration value on opcode 0x09. loadCalibration
		// calls it with (channel+1, range, option 1 to 4), so the payload is range, option,
		// channel, the same prefix buildChannelGainValueCmd writes on opcode 0x08.
		int data[] = { value, mode, channelIndex };
		return buildCommand(0x09, data);
	}
	

	public final int[] buildCalCmd(int mode)
	{
		// Reads one DDS amplitude value on opcode 0x09. Only modes 0 and 1 exist; any other mode
		// returns an empty array instead of a frame.
		if (mode == 0)
		{
			int data[] = { 0x00, 0x05 };
			return buildCommand(0x09, data);
		}
		else if (mode == 1)
		{
			int data[] = { 0x00, 0x06 };
			return buildCommand(0x09, data);
		}
		return new int[0];
	}
	

	public final int[] buildGainStageCmd(int value, int mode)
	{
		if (mode == 0)
		{
			// Voltage-range reads use selectors 0x07 and 0x08 and send the range plus one.
			// buildGainStageValueCmd writes with mode + 7, which gives the same two selectors.
			int data[] = { 0x00, 0x07, value + 1 };
			return buildCommand(0x09, data);
		}
		else if (mode == 1)
		{
			int data[] = { 0x00, 0x08, value + 1 };
			return buildCommand(0x09, data);
		}
		return new int[0];
	}
	

	public final int[] buildOptionValueCmd(int mode, double value)
	{
		int data = Float.floatToIntBits((float) value);
		if (mode == 0)
		{
			// Write counterpart of buildCalCmd on opcode 0x08: the same selector 0x05 or 0x06,
			// then a zero byte, then the float. Modes other than 0 and 1 give an empty array.
			int data2[] = { 0x00, 0x05, 0x00, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
			return buildCommand(0x08, data2);
		}
		else if (mode == 1)
		{
			int data2[] = { 0x00, 0x06, 0x00, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
			return buildCommand(0x08, data2);
		}
		return new int[0];
	}
	

	public int[] buildChannelGainValueCmd(int channelIndex, int value, int mode, double gainValue)
	{
		int data = Float.floatToIntBits((float) gainValue);
		// saveCalibration calls this with (channel+1, range, option+1), so the first three payload
		// bytes are range, option, channel, matching what buildGainSetCmd requested.
		int data2[] = { value, mode, channelIndex, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
		return buildCommand(0x08, data2);
	}
	

	public final int[] buildGainStageValueCmd(int value, int mode, double gainValue)
	{
		int data = Float.floatToIntBits((float) gainValue);
		// Mode 0 or 1 becomes selector 7 or 8, and value is sent plus one, mirroring
		// buildGainStageCmd.
		int[] data2 = { 0x00, mode + 7, value + 1, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
		return buildCommand(0x08, data2);
	}
	

	public final int[] buildModeCmd(int channelIndex, int value)
	{
		// The channel index goes out as two bytes, high byte first; buildGainEnableCmd and
		// buildChannelEnableCmd use the same layout.
		int data[] = { channelIndex >> 8, channelIndex, value };
		return buildCommand(0x05, data);
	}
	
	
	public final int[] buildGainEnableCmd(int channelIndex, int value)
	{
		int data[] = { channelIndex >> 8, channelIndex, value };
		return buildCommand(0x0b, data);
	}
	

	public final int[] buildMacPairCmd(int[] values)
	{
		int[] data = new int[4];
		// Sends the first two entries of values as 16-bit big-endian numbers. values must hold at
		// least two entries; later entries are not sent.
		data[0] = (values[0] >> 8) & 0xFF;
		data[1] = values[0] & 0xFF;
		data[2] = (values[1] >> 8) & 0xFF;
		data[3] = values[1] & 0xFF;
		return buildCommand(0x14, data);
	}
	
	public final int[] buildOptionFloatCmd(int value, int mode, double gainValue)
	{
		int data = Float.floatToIntBits((float) gainValue);
		int data2[] = { value, mode, data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF };
		return buildCommand(0x10, data2);
	}
	
	public final int[] buildBypassCmd(boolean value){
		int[] data = new int[]{0x03, (value) ? 0x01 : 0x00};
		return buildCommand(0x12, data);
	}
	
	public final int[] buildRampCmd(boolean value){
		int[] data = new int[]{0x05, (value) ? 0x01 : 0x00};
		return buildCommand(0x12, data);
	}
	
	public final int[] buildMacCmd(int[] macAdress){
		// The given array is the payload as is, one entry per byte, and its length sets the frame
		// length.
		int[] data = macAdress;
		return buildCommand(0x15, data);
	}
	
	public final int[] buildStreamCmd(boolean streamCalData){
		int[] data = new int[]{0x04, (streamCalData) ? 0x01 : 0x00};
		return buildCommand(0x12, data);
	}
	
	// -------------------------------------
	
	public final int[] buildChannelEnableCmd(int channelIndex, boolean values)
	{
		int data[] = { channelIndex >> 8, channelIndex, (values) ? 0x01 : 0x00 };
		return buildCommand(0x06, data);
	}

	
	public static int[] buildCommand239(){
		// A literal frame laid out as tag, length, payload, tag, like buildCommand223.
		return new int[]{0xef, 0x01, 0x02, 0xef};
	}
	
	public static int[] buildCommand136(boolean streamData){
		return new int[]{0x88, 0x02, 0x01, 0x01, 0x88};	
	}
	
	public static int[] buildOffsetValueCmd(int offset, float value)
	{
		// Subcode 0x02, then the float value, then the 32-bit offset, both most significant byte
		// first, for nine payload bytes.
		int[] cmd = MathDspUtils.newFrame(0xf0, 9);
		int data = Float.floatToIntBits(value);
		cmd[2] = 0x02;
		cmd[3] = data >>> 24;
		cmd[4] = (data >> 16) & 0xff;
		cmd[5] = (data >> 8) & 0xff;
		cmd[6] = data & 0xff;

		cmd[7] = offset >>> 24;
		cmd[8] = (offset >> 16) & 0xff;
		cmd[9] = (offset >> 8) & 0xff;
		cmd[10] = offset & 0xff;
		return cmd;
	}
	
	
	public static int[] buildCommand240(int len)
	{	
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xf0, 5);
		cmd[2] = 0x01;
		cmd[3] = 0x0;
		cmd[4] = 0x0;
		cmd[5] = 0x40;
		cmd[6] = 0x00;
		return cmd;
	}
	
	public static int[] buildValueCmd240(float option){
		// Subcode 0x04 on tag 0xf0, the same subcode under which handleFrame stores logLutValue.
		int[] cmd = MathDspUtils.newFrame(0x0f0, 5);
		int data = Float.floatToIntBits(option);
		cmd[2] = 0x04;
		cmd[3] = data >>> 24;
		cmd[4] = (data >> 16) & 0xff;
		cmd[5] = (data >> 8) & 0xff;
		cmd[6] = data & 0xff;
		return cmd;
	}
	
	
	/**
	 * Builds a measurement speed command (0x01)
	 */
	public final int[] buildMeasureSpeedCmd(int speed)
	{
		
		int data [] = new int[0];

		// Without firmware info the ARM version is taken as 21. The speed byte is sent only for
		// ARM firmware below 21; otherwise the frame carries only opcode 0x01.
		int ft = 21;

		if (getFirmwareInfo() != null)
		{
			ft = getFirmwareInfo().getArmFirmware();
		}
		
		if (ft < 21)
		{
			data = new int[] { speed };

		}
		
		return wrapCmd(0x01, data);
	}
	
	/**
	 * Builds the sweep command including impedance setting id and point delay.
	 */
	public final int[] buildSweepCmdFull(double fStart, double fEnd, int fStepCount, int fScale, double gain, double rms, int impedanceId, double dataDelay, int dataDelayUnit)
	{
		// Payload layout, 31 bytes: start, end and step count as floats (12 bytes), a scale byte
		// (1), gain and rms floats (8), marker 0x03 with the impedance id as a raw 32-bit integer
		// (5), then a unit byte and the delay float (5).
		int[] cmdn = new int[31];
		int data = Float.floatToIntBits((float) fStart);
		cmdn[0] = data >>> 24;
		cmdn[1] = (data >> 16) & 0xFF;
		cmdn[2] = (data >> 8) & 0xFF;
		cmdn[3] = data & 0xFF;
		
		data = Float.floatToIntBits((float) fEnd);
		cmdn[4] = data >>> 24;
		cmdn[5] = (data >> 16) & 0xFF;
		cmdn[6] = (data >> 8) & 0xFF;
		cmdn[7] = data & 0xFF;
		
		// The step count is sent as a float, not as an integer, so 50 goes out as the bits of
		// 50.0f.
		data = Float.floatToIntBits((float) fStepCount);
		cmdn[8] = data >>> 24;
		cmdn[9] = (data >> 16) & 0xFF;
		cmdn[10] = (data >> 8) & 0xFF;
		cmdn[11] = data & 0xFF;
		
		cmdn[12] = fScale;

		data = Float.floatToIntBits((float) gain);
		cmdn[13] = data >>> 24;
		cmdn[14] = (data >> 16) & 0xFF;
		cmdn[15] = (data >> 8) & 0xFF;
		cmdn[16] = data & 0xFF;
		
		data = Float.floatToIntBits((float) rms);
		cmdn[17] = data >>> 24;
		cmdn[18] = (data >> 16) & 0xFF;
		cmdn[19] = (data >> 8) & 0xFF;
		cmdn[20] = data & 0xFF;

		data = impedanceId;
		cmdn[21] = 0x03;
		cmdn[22] = data >>> 24;
		cmdn[23] = (data >> 16) & 0xFF;
		cmdn[24] = (data >> 8) & 0xFF;
		cmdn[25] = data & 0xFF;
		
		data = Float.floatToIntBits((float) dataDelay);
		// Unit 0 is sent as 1, and any other unit as 4; estimateSweepTime makes the same split
		// between 0 and every other unit.
		if(dataDelayUnit == 0){
			cmdn[26] = 1;
		} else{
			cmdn[26] = 4;
		}
		
		cmdn[27] = data >>> 24;
		cmdn[28] = (data >> 16) & 0xFF;
		cmdn[29] = (data >> 8) & 0xFF;
		cmdn[30] = data & 0xFF;
		
		return wrapCmd(0x04, cmdn);
	}
	
	
	/**
	 * Builds a sweep command.
	 */
	public final int[] buildSweepCmd(double fStart, double fEnd, int fStepCount, int fScale, double gain, double rms)
	{
		// The first 21 bytes match buildSweepCmdFull without the id and the delay. The array has
		// 22 entries, so index 21 is sent as 0.
		int[] cmdn = new int[22];
		int data = Float.floatToIntBits((float) fStart);
		cmdn[0] = data >>> 24;
		cmdn[1] = (data >> 16) & 0xFF;
		cmdn[2] = (data >> 8) & 0xFF;
		cmdn[3] = data & 0xFF;
		
		data = Float.floatToIntBits((float) fEnd);
		cmdn[4] = data >>> 24;
		cmdn[5] = (data >> 16) & 0xFF;
		cmdn[6] = (data >> 8) & 0xFF;
		cmdn[7] = data & 0xFF;
		
		data = Float.floatToIntBits((float) fStepCount);
		cmdn[8] = data >>> 24;
		cmdn[9] = (data >> 16) & 0xFF;
		cmdn[10] = (data >> 8) & 0xFF;
		cmdn[11] = data & 0xFF;
		
		cmdn[12] = fScale;

		data = Float.floatToIntBits((float) gain);
		cmdn[13] = data >>> 24;
		cmdn[14] = (data >> 16) & 0xFF;
		cmdn[15] = (data >> 8) & 0xFF;
		cmdn[16] = data & 0xFF;
		
		data = Float.floatToIntBits((float) rms);
		cmdn[17] = data >>> 24;
		cmdn[18] = (data >> 16) & 0xFF;
		cmdn[19] = (data >> 8) & 0xFF;
		cmdn[20] = data & 0xFF;
		
		
		return wrapCmd(0x04, cmdn);
	}
	
	
	/**
	 * Estimates the duration of a sweep measurement in seconds.
	 */
	public final double estimateSweepTime(double fStart, double fEnd, int fStepCount, int fScale, double gain, double point_delay, int delay_unit)
	{
		double sweepTime = 0;
		double[] fList = null;
		// fScale 0 spaces fStepCount frequencies linearly and 1 spaces them logarithmically. Any
		// other scale gives no points and an estimate of 0.
		if (fScale == 0)
		{
			fList = MathUtil.linspace(fStart, fEnd, fStepCount);
		}
		else if (fScale == 1)
		{
			fList = MathUtil.logspace(fStart, fEnd, fStepCount);
		}
		else
		{
			fList = new double[0];
		}
		
		for (int i = 0; i < fList.length; i++)
		{
			// Unit 0 adds point_delay / 1e6 seconds per point, so 500 adds 0.0005 s. Any other
			// unit multiplies each point's ADC time by point_delay + 1, so a delay of 2 triples
			// it.
			if(delay_unit == 0){
				sweepTime += estimateAdcTime(fList[i], gain) + point_delay / 1.E6;
			} else{
				sweepTime += estimateAdcTime(fList[i], gain) * (point_delay+1);
			}
		}
		return sweepTime;
	}
	
	// ADC time estimation for a single frequency
	private static double estimateAdcTime(double fsig, double InputPrecision){
		double[] sampleRates = { 1000, 3125, 6250, 15625, 31250, 62500, 125000, 250000 };
		double[] setParams = null;
		
		try {
			// If computeSetupParams throws, its stack trace is printed and setParams stays null
			// for the lines below.
			setParams = MeasurementSetup2.computeSetupParams(fsig, sampleRates, InputPrecision, 160000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		double time = 0.0;
		// Result entries 1, 2 and 3 are used as ADC rate, points per period and number of periods.
		// The time is points × periods / rate, so 1000 Hz, 100 points and 2 periods give 0.2 s.
		double fADC = setParams[1];
		int numberMeasungsPerPeriod = (int) (setParams[2]);
		int periods = (int) (setParams[3]);

		time = 1 / fADC * numberMeasungsPerPeriod * periods;
		return time;
	}
	
	/**
	 * Builds a general measurement command without impedance setting id and electrode configuration.
	 */
	public final int[] buildMeasureCmd(int voltageSetValue, int measureMode, int loadSetting, double[] dcBias, int durationMs, int condition, double conditionValue, int impSpecCount, double complianceCurrent, double measureInterval)
	{
		// Passes -1 for both the impedance index and the connection type, so neither the id bytes
		// nor the electrode-configuration byte is appended.
		return buildMeasureCmdFull(voltageSetValue, measureMode, loadSetting, dcBias, durationMs, condition, conditionValue, impSpecCount, -1, complianceCurrent, measureInterval, -1);
	}
	
	/**
	 * Builds a general measurement command with impedance setting id, without electrode configuration.
	 */
	public final int[] buildMeasureCmdWithId(int voltageSetValue, int measureMode, int loadSetting, double[] dcBias, int durationMs, int condition, double conditionValue, int impSpecCount, int impIndex,  double complianceCurrent, double measureInterval)
	{
		return buildMeasureCmdFull(voltageSetValue, measureMode, loadSetting, dcBias, durationMs, condition, conditionValue, impSpecCount, impIndex, complianceCurrent, measureInterval, -1);
	}
	
	/**
	 * Builds the measurement command; impedance setting id and electrode configuration are appended when given.
	 */
	public final int[] buildMeasureCmdFull(int voltageSetValue, int measureMode, int loadSetting, double[] dcBias, int durationMs, int condition, double conditionValue, int impSpecCount, int impSpecIndex, double complianceCurrent, double measureInterval, int connectionType)
	{
		// firmwareInfo is read directly, so it must be set before this is called. The project, ARM
		// version and build decide the optional parts of the layout.
		int armfirmware = firmwareInfo.getArmFirmware();
		int firmwareTyp = getFirmwareProject();
		int serialn = firmwareInfo.getArmBuild();
		
		// Each bias value normally takes four float bytes, so three values take 12.
		int biasLeninc = dcBias.length *4;
		int timeLeninc = 0;
		int idLeninc = 0;
		
		// Soft start applies to load settings 3 and 4, either on project 33 or on project 21 with
		// ARM firmware below 31.
		boolean s = (loadSetting == 3 || loadSetting == 4) && ((firmwareTyp == 33) || ((firmwareTyp == 21) && (armfirmware < 31)));

		
		// If selected Bias type has soft start, there is an one byte shorter Bias Array
		if(s){
			// With soft start the last bias value shrinks to one byte, so three values take 2 * 4
			// + 1 = 9 bytes.
			biasLeninc = (dcBias.length-1)*4+1;
		}
		
		// if the electrode configuration byte is supported by the firmware
		if(((firmwareTyp == 21 && armfirmware == 41 && serialn >= 18 && connectionType != -1) || armfirmware >= 41 || firmwareTyp == 33) && connectionType != -1){
			// The whole test comes down to connectionType != -1, together with ARM firmware 41 or
			// later or project 33.
			timeLeninc = 1;
		}
		
		// if ImpID is relevant 
		if(impSpecIndex != -1){
			idLeninc=2;
		}
		
		// The 22 fixed bytes are three header bytes, duration (4), condition (1), condition value
		// (4), spectrum count (2), compliance current (4) and interval (4). For example, 3 bias
		// values plus an id and a connection byte give 22 + 12 + 2 + 1 = 37.
		int[] cmdn = new int[22 + biasLeninc + timeLeninc + idLeninc];
		int i = 0;
		
		cmdn[i++] = voltageSetValue;
		cmdn[i++] = measureMode;
		cmdn[i++] = loadSetting;
		for (int j = 0; j < dcBias.length; j++){
			if(s && j == dcBias.length-1){
				// with soft start the last bias value is sent as a single byte
				cmdn[i++] = ((int) dcBias[j]);
			} else{
				int tempInt = Float.floatToIntBits((float) dcBias[j]);
				cmdn[i++] = tempInt >>> 24;
				cmdn[i++] = (tempInt >> 16) & 0xFF;
				cmdn[i++] = (tempInt >> 8) & 0xFF;
				cmdn[i++] = (tempInt) & 0xFF;
			}
		}
		
		// The duration is a 32-bit big-endian integer, not a float.
		cmdn[i++] = durationMs >>> 24;
		cmdn[i++] = (durationMs >> 16) & 0xFF;
		cmdn[i++] = (durationMs >> 8) & 0xFF;
		cmdn[i++] = (durationMs >> 0) & 0xFF;
		
		cmdn[i++] = condition;
		
		int conditionVal = Float.floatToIntBits((float) conditionValue);

		cmdn[i++] = conditionVal >>> 24;
		cmdn[i++] = (conditionVal >> 16) & 0xFF;
		cmdn[i++] = (conditionVal >> 8) & 0xFF;
		cmdn[i++] = (conditionVal >> 0) & 0xFF;
		
		// The spectrum count is 16-bit, so values above 65535 lose their high bits.
		cmdn[i++] = (impSpecCount >> 8) & 0xFF;
		cmdn[i++] = (impSpecCount >> 0) & 0xFF;
		
		int compliCurr = Float.floatToIntBits((float) complianceCurrent);
		cmdn[i++] = compliCurr >>> 24;
		cmdn[i++] = (compliCurr >> 16) & 0xFF;
		cmdn[i++] = (compliCurr >> 8) & 0xFF;
		cmdn[i++] = (compliCurr >> 0) & 0xFF;
		
		int measInt = Float.floatToIntBits((float) measureInterval);
		cmdn[i++] = measInt >>> 24;
		cmdn[i++] = (measInt >> 16) & 0xFF;
		cmdn[i++] = (measInt >> 8) & 0xFF;
		cmdn[i++] = (measInt >> 0) & 0xFF;
		
		// The id comes before the connection byte; 300 is sent as 0x01, 0x2C.
		if(idLeninc != 0){
			cmdn[i++] = (impSpecIndex >> 8) & 0xFF;
			cmdn[i++] = (impSpecIndex >> 0) & 0xFF;
		}
		
		if(timeLeninc != 0){
			// i is not advanced here because nothing follows this last byte.
			cmdn[i] = connectionType;
		}	
		
		return wrapCmd(0x02, cmdn);
	}
	
	
	/**
	 * These one-byte settings all go through wrapCmd on tag 0xb6 and differ only in their opcode.
	 */
	public final int[] buildConfigCmd(int config)
	{
		return wrapCmd(0x06, new int[] { config });
	}
	
	public final int[] buildBandwidthCmd(int bandwidthVal)
	{
		return wrapCmd(0x07, new int[] { bandwidthVal});
	}

	public final int[] buildTiaBandwidthCmd(int bandwidthVal){
		return wrapCmd(0x0c, new int[]{bandwidthVal});
	}
	
	public final int[] buildIntegratorCmd(int integratorVal)
	{
		return wrapCmd(0x08, new int[] { integratorVal });
	}
	
	public final int[] buildSnubberCmd(int snubberVal)
	{
		return wrapCmd(0x09, new int[] { snubberVal });
	}
	
	public final int[] buildVoltageGainCmd(int voltageGainVal)
	{
		return wrapCmd(0x0a, new int[] { voltageGainVal });
	}
	
	public final int[] buildChannelMaskCmd(int channelIndex)
	{
		// The mask is sent as 16 bits, high byte first, so bits above the sixteenth are dropped.
		return wrapCmd(0x03, new int[] { (channelIndex >> 8) & 0xFF, channelIndex & 0xFF });
	}
	
	public final int[] buildDacConfigCmd(int value)
	{
		return wrapCmd(0x0d, new int[] { value });
	}
	
	public final int[] buildStateCmd14(boolean value)
	{
		return wrapCmd(0x0e, new int[] {(value) ? 0x01 : 0x00});
	}

	public final int[] buildStateCmd15(boolean value)
	{
		return wrapCmd(0x0f, new int[] {(value) ? 0x01 : 0x00});
	}
	
	public final int[] buildChannelsCmd(int[] values)
	{
		// values becomes the payload unchanged, and its length sets the frame length.
		return wrapCmd(0x05, values);
	}

	
	public static int[] buildCommand178(int channel)
	{
		int[] cmd;
		// Subcode 0x0a with a 16-bit channel number on the same 0xb2 tag as buildCommand.
		// buildStopCmd, buildPauseCmd and buildResumeCmd use subcodes 0x0b, 0x01 and 0x02 with no
		// data.
		cmd = MathDspUtils.newFrame(0xb2, 3);
		cmd[2] = 0x0a;
		cmd[3] = (channel >> 8) & 0xff;
		cmd[4] = (channel) & 0xff;
		return cmd;
	}
	
	public static int[] buildTypeChannelCmd(int type, int channel)
	{   
		int cmd[] = MathDspUtils.newFrame(0xb2, 4);
		cmd[2] = 0x00;
		cmd[3] = type;
		cmd[4] = (channel >> 8) & 0xff;
		cmd[5] = (channel) & 0xff;
		return cmd;
	}
	
	public static int[] buildStopCmd()
	{
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xb2, 1);
		cmd[2] = 0x0b;
		return cmd;
	}
	
	public static int[] buildPauseCmd()
	{
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xb2, 1);
		cmd[2] = 0x01;
		return cmd;
	}
	
	public static int[] buildResumeCmd()
	{
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xb2, 1);
		cmd[2] = 0x02;
		return cmd;
	}

	public static int[] buildIntervalCmd(int intervall)
	{
		int[] cmd;
		// A 32-bit big-endian interval after subcode 0x00 on tag 0xc5.
		cmd = MathDspUtils.newFrame(0xc5, 5);
		cmd[2] = 0x00;
		cmd[3] = intervall >>> 24;
		cmd[4] = (intervall >> 16) & 0xFF;
		cmd[5] = (intervall >> 8) & 0xFF;
		cmd[6] = intervall & 0xFF;
		return cmd;
	}

	
	/**
	 * Wraps a channel subcommand into a 0xb2 frame whose length counts the opcode byte plus the
	 * data; the device answers under the same tag.
	 */
	protected static int[] buildCommand(int opcode, int[] data)
	{
		// For example, buildPowerCmd's two data bytes give length 3, with opcode 0x03 at index 2
		// and the data at indices 3 and 4.
		int[] cmd = MathDspUtils.newFrame(0xb2, data.length + 1);
		cmd[2] = opcode;
		for (int i = 0; i < data.length; i++)
		{
			cmd[i + 3] = data[i];
		}
		return cmd;
	}

	private static int[] wrapCmd(int opcode, int[] data)
	{
		// Same layout as buildCommand but on tag 0xb6; the measurement, sweep and analog-setting
		// builders use it.
		int[] cmd = MathDspUtils.newFrame(0xb6, data.length + 1);
		cmd[2] = opcode;
		for (int i = 0; i < data.length; i++)
		{
			cmd[i + 3] = data[i];
		}
		return cmd;
	}
	
	public final int[] buildFlagCmd(boolean power)
	{
		// Opcode 0x01 on tag 0xb8 with a 0/1 flag; buildResistanceCmd uses opcode 0x02 on the same
		// tag with a float.
		return wrapCmd184(0x01, new int[] { (power) ? 0x01 : 0x00 });
	}
	
	/**
	 * Sets the measurement resistor
	 * @param resValueInOhm
	 */
	public final int[] buildResistanceCmd(double resValueInOhm)
	{
		int data = Float.floatToIntBits((float) resValueInOhm);
		return wrapCmd184(0x02, new int[] { data >>> 24, (data >> 16) & 0xFF, (data >> 8) & 0xFF, data & 0xFF });
	}
	
	public static int[] buildIpCmd(int option, int[] value){
		int[] cmd = null;
		
		// Option 1 needs four values (frame length 5) and option 3 needs one (length 2). A wrong
		// length prints a message and returns null without building a frame.
		if(option != 1 || value.length == 4){
			if(option != 3 || value.length == 1){
				if(option == 1){
					cmd=MathDspUtils.newFrame(0xbd, 5);
				} 
				if(option == 3){
					cmd=MathDspUtils.newFrame(0xbd, 2);
				} 
				// The option byte sits at index 2, and the values follow from index 3.
				cmd[2] = option;
				for(int i = 0; i < value.length; i++){
					cmd[i+3] = value[i];
				}
			} else{
				System.err.println("DHCP state is not of valid length!");
			}
		} else{
			System.err.println("IP is not of valid length");
		}
		
		return cmd;
	}
	
	
	public static int[] buildVoltageLimitCmd(double maxCellVoltage)
	{
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xba, 4);
		// There is no subcode here: the float follows the 0xba header directly. buildVoltageSetCmd
		// and buildChannelEnableStaticCmd on the same tag start with subcodes 0x02 and 0x01.
		int value = Float.floatToIntBits((float) maxCellVoltage);
		cmd[2] = value >>> 24;
		cmd[3] = (value >> 16) & 0xFF;
		cmd[4] = (value >> 8) & 0xFF;
		cmd[5] = value & 0xFF;
		return cmd;
	}

	
	public static int[] buildVoltageSetCmd(int channel, double voltageValue)
	{
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xba, 6);
		cmd[2] = 0x02;
		cmd[3] = channel;
		int value = Float.floatToIntBits((float) voltageValue);
		cmd[4] = value >>> 24;
		cmd[5] = (value >> 16) & 0xFF;
		cmd[6] = (value >> 8) & 0xFF;
		cmd[7] = value & 0xFF;
		return cmd;
	}
	
	public static int[] buildChannelEnableStaticCmd(int channelIndex, boolean values)
	{
		int cmd[] = MathDspUtils.newFrame(0xba, 3);
		cmd[2] = 0x01;
		cmd[3] = channelIndex;
		cmd[4] = (values) ? 0x01 : 0x00;
		return cmd;
	}
	
	public static int[] buildVoltageCmd192(double voltage){
		int[] cmd;
		cmd = MathDspUtils.newFrame(0xc0, 5);
		cmd[2] = 0x01;
		int data = Float.floatToIntBits((float) voltage);
		cmd[3] = data >>> 24;
		cmd[4] = (data >> 16) & 0xFF;
		cmd[5] = (data >> 8) & 0xFF;
		cmd[6] = data & 0xFF;
		
		return cmd;
	}
	
	private static int[] wrapCmd184(int opcode, int[] data)
	{
		// Same layout as buildCommand but on tag 0xb8.
		int[] cmd = MathDspUtils.newFrame(0xb8, data.length + 1);
		cmd[2] = opcode;
		for (int i = 0; i < data.length; i++)
		{
			cmd[i + 3] = data[i];
		}
		return cmd;
	}
	
	public final int getChannelCount()
	{
		return channelCount;
	}
	
	public final int getAdcChannelCount()
	{
		return adcChannelCount;
	}
	
	public final int getDacCount()
	{
		return dacCount;
	}
	
	public final int getRangeCount()
	{
		return rangeCount;
	}
	
	public final int getVoltageRangeCount()
	{
		return voltageRangeCount;
	}
	
	public final int getElectrodeConfigCount()
	{
		return electrodeConfigCount;
	}
	
	/**
	 * Status byte of the last 0xB1 frame; setLineStatus can overwrite it.
	 */
	public final int getLineStatus()
	{
		return lineStatus;
	}
	
	public final int getCurrentLine()
	{
		return currentLine;
	}
	
	/**
	 * Starts with the constructor argument and changes with every 0xbc subcode 0x01 reply. It is
	 * not final, so subclasses may override it.
	 */
	public boolean isImpedanceEnabled()
	{
		return this.impedanceEnabled;
	}
	
	
	
	public final boolean isPolypot()
	{
		// Walks the front-end chain to its last PGStatDevice and reads that device's flag. With A
		// → B → a non-PGStat device, the answer comes from B; with no front end, it comes from
		// this device. The chain must not loop back on itself.
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice)
		{
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.polypot;
	}
	
	public final boolean isSecondaryWork()
	{
		// Same chain walk as isPolypot.
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice)
		{
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.secondaryWork;
	}
	
	/**
	 * Clears the streaming flag of the device (and of the front end that holds it).
	 */
	@Override
	public final void stopStreaming(){
		// The superclass step runs first. Then the flag is cleared on the chain end, the same
		// device isStreaming reads.
		super.stopStreaming();
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice)
		{
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		pgStat.streamingFlag = false;
	}

	public final boolean isStreaming(){
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice)
		{
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.streamingFlag;
	}
	
	/**
	 * isBypass, isCalStreaming and isBypassRamp all read their flag from the last PGStatDevice in
	 * the front-end chain.
	 */
	public final boolean isBypass(){
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice){
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.bypassFlag;
	}
	
	public final boolean isCalStreaming(){
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice){
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.calStreamingFlag;
	}

	public final boolean isBypassRamp(){
		PGStatDevice pgStat = this;
		while(pgStat.getFrontend() != null && pgStat.getFrontend() instanceof PGStatDevice){
			pgStat = (PGStatDevice) pgStat.getFrontend();
		}
		return pgStat.bypassRampFlag;
	}
	
	/**
	 * These setters write only this instance. The matching getters read the chain end, so the
	 * value is seen there only when set on that device.
	 */
	public final void setBypass(boolean bool){
		bypassFlag = bool;
	}
	
	public final void setCalStreaming(boolean calBool){
		calStreamingFlag = calBool;
	}
	
	public final void setBypassRamp(boolean rampBool){
		bypassRampFlag = rampBool;
	}
	
	public final int[] buildCommand185a(){
		return wrapCmd185(0x01, new int[]{});
	}
		
	public final int[] buildCommand185b(){
		return wrapCmd185(0x02, new int[]{});
	}
	
	private static int[] wrapCmd185(int opcode, int[] data)
	{
		// A one-byte 0xb9 frame that holds only the opcode. handleFrame reads 0xb9 replies with
		// subcodes 0x01 and 0x02 into currentValue.
		int[] cmd = MathDspUtils.newFrame(0xb9, 1);
		cmd[2] = opcode;
		return cmd;
	}
	
	public static int[] buildSaveToEepromCmd(){
		// A literal frame with tag 0x90 on both ends and a zero length, so it carries no payload.
		return new int[]{0x90, 0x00, 0x90};
	}
	
	public static int[] buildCommand176(boolean enable, int burst){
		int[] cmd = MathDspUtils.newFrame(0xb0, 3);
		// Only the enable flag is encoded; the two following payload bytes are sent as 0.
		cmd[2] = (enable == true) ? 0x01 : 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		return cmd;
	}
	
	/********************* PARSING **************************************************/
	
	@Override
	public final boolean handleFrame(int opcode, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
	{
		// ---------------- control commands ---------------------
		
		if (opcode == 0x18)
		{
			// Tag 0x18 frames go to parseGenericFrame, and its result is returned. Apart from 0x3f
			// curve data, every other branch falls through to the final return false.
			return parseGenericFrame(data);
		}
		
		// ---------------- simple commands -----------------------
		
		
		if (opcode == 0x07)
		{
			parseSystemStatus(data);
		}
		
		else if (opcode == 0x1D)
		{
			parseEventBuffer(data);
		}
		
		else if(opcode == 0x3f){
			// Two header bytes are skipped, and each following byte pair forms a 16-bit big-endian
			// value: 0x01, 0x02 gives 258, and a 6-byte frame yields two values.
			double[] rawCurveData = new double[(data.length - 2) / 2];
			int i = 0;
			for (int idx = 2; idx < data.length;)
			{
				rawCurveData[i++] = (data[idx++] << 8) + data[idx++];
			}
			curveData.addElement(rawCurveData);
			return true;
		}
		
		/// ---------------- asynchronous commands -----------------------
		
		
		else if (opcode == 0xBE)
		{
			// Subcode 0x01 carries four IP bytes, 0x02 six extended settings and 0x03 the DHCP
			// state; other subcodes are ignored.
			if (data[0] == 0x01)
			{
				ipSettings = new int[]{data[1], data[2], data[3], data[4]};
			} else if(data[0] == 0x02){
				extendedSettings = new int[]{data[1], data[2], data[3], data[4], data[5], data[6]}; 
			} else if(data[0] == 0x03){
				dhcpState = data[1];
			}
		}
		else if (opcode == 0xB1)
		{
			// lineStatus is stored for every 0xB1 frame, even for status values that queue no
			// event. The channel is data[1], and the time is a 32-bit integer in data[2..5].
			lineStatus = data[0];
			int number = data[1];
			int time = (data[2]<<24) + (data[3]<<16) + (data[4]<<8) + data[5];
			if (lineStatus == 1)
			{
				// changed line
				this.currentLine = (data[6]<<8) + data[7];
				System.out.println("ch "+number+" changed Line to "+currentLine+" at "+time+"ms");
				// A line-change event has five values, {0xB1, 1, channel, line, time}. Statuses 2
				// to 5 queue four values, {0xB1, status, channel, time}.
				pendingEvents.addElement(new double[] { 0xB1, 0x01, number, this.currentLine, time});
				if (currentLine == 0)
				{
					activeImpedanceId = pgStatImpedanceIds[currentLine];
				}
				else
				{
					activeImpedanceId = pgStatImpedanceIds[currentLine-1];
					System.out.println(activeImpedanceId);
				}
			}
			else if (lineStatus == 2)
			{
				pendingEvents.addElement(new double[] { 0xB1, 0x02, number, time});

			}
			else if (lineStatus == 3 || lineStatus == 5)
			{
				pendingEvents.addElement(new double[] { 0xB1, lineStatus, number, time});

			}
			else if (lineStatus == 4)
			{
				pendingEvents.addElement(new double[] { 0xB1, 0x04, number, time});
			}
		}
		else if (opcode == 0xB0)
		{
			// Subcode 0x02 is one measurement point: the time as a 32-bit integer, voltage and
			// current as floats, charge and energy when the frame is longer than 15 bytes, and any
			// further floats from index 22.
			if (data[0] == 0x02)
			{
				int channelIndex = data[1];
				double time = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
				double voltage = Float.intBitsToFloat((data[6] << 24) + (data[7] << 16) + (data[8] << 8) + data[9]);
				double current = Float.intBitsToFloat((data[10] << 24) + (data[11] << 16) + (data[12] << 8) + data[13]);
				double charge = Double.NaN;
				double energy = Double.NaN;
				if (data.length > 15)
				{
					charge = Float.intBitsToFloat((data[14] << 24) + (data[15] << 16) + (data[16] << 8) + (data[17]));
					energy = Float.intBitsToFloat((data[18] << 24) + (data[19] << 16) + (data[20] << 8) + (data[21]));
				}
				
				ArrayList<Double> timeList = new ArrayList<Double>();
				int index2 = 22;
				while (data.length > index2 + 1)
				{
					timeList.add(Double.valueOf(Float.intBitsToFloat((data[index2] << 24) + (data[index2 + 1] << 16) + (data[index2 + 2] << 8) + (data[index2 + 3]))));
					index2 += 4;
				}
				
				String result = channelIndex + "\t" + time + "ms\t" + voltage + "\t" + current + "\t" + charge + "\t" + energy;
				for (int i = 0; i < timeList.size(); i++)
				{
					result += "\t" + timeList.get(i);
				}
				
				// Once a 0xdf subcode 0x04 frame has stored DAC settings, the charge slot holds
				// the DAC value of this 1-based channel instead.
				if (dacValues != null)
				{
					charge = dacValues[channelIndex-1];
				}
				
				// Both branches give the same order, {0xB0, channel, time, voltage, current,
				// charge, energy}, with any extra floats appended at the end.
				double[] vals;
				if (timeList.size() == 0)
				{
					vals = new double[] {0xB0 , channelIndex, time, voltage, current, charge, energy};
				}
				else
				{
					vals = new double[7+timeList.size()];
					int index = 0;
					vals[index++] = 0xB0;
					vals[index++] = channelIndex;
					vals[index++] = time;
					vals[index++] = voltage;
					vals[index++] = current;
					vals[index++] = charge;
					vals[index++] = energy;
					for (int i = 0; i < timeList.size(); i++)
					{
						vals[index++] = timeList.get(i);
					}
				}
				pendingEvents.addElement(vals);
			}
			else if (data[0] == 0x04)
			{
				// Subcode 0x04 is one impedance point: the point index is in data[6..7], followed
				// by the real and imaginary parts as floats.
				int channelIndex = data[1];
				double time = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
				int point = (data[6] << 8) + data[7];
				double realValue = Float.intBitsToFloat((data[8] << 24) + (data[9] << 16) + (data[10] << 8) + data[11]);
				double imagValue = Float.intBitsToFloat((data[12] << 24) + (data[13] << 16) + (data[14] << 8) + data[15]);
				System.out.println("Imp Data Ch " + channelIndex + "(" + point + "): " + time + "s " + realValue + " " + imagValue);
				int id = activeImpedanceId;
				// The spectrum row is found from activeImpedanceId, which the last 0xB1 line
				// change set. An id that is not in impedanceSettingsIds is logged, and the point
				// is dropped.
				int index = MathUtil.lastIndexOf(id, impedanceSettingsIds);
				if (index == -1)
				{
					MathDspUtils.printTimestamped("could not parse spec: unknown impId");
				}
				else
				{
					// Channels in frames are 1-based, while the spectrum arrays are 0-based.
					impedanceSpectra[index][channelIndex - 1].setValue(point, realValue, imagValue, impedanceFrequencies[index][point]);
					if (point == 0)
					{
						impedanceSpectra[index][channelIndex - 1].date = new Date();
					}
					// The last point (19 for 20 frequencies) completes the spectrum: it is
					// labelled, passed to addSpectra and replaced by an empty one, so the next
					// sweep does not overwrite the spectrum just delivered.
					if (point == impedanceFrequencies[index].length - 1)
					{
						impedanceSpectra[index][channelIndex - 1].setModule(channelIndex);
						impedanceSpectra[index][channelIndex - 1].setChannelName("Ch " + channelIndex);
						impedanceSpectra[index][channelIndex - 1].setCommentary("" + time + "ms");
						addSpectra(new FrequencySpectrum[] { impedanceSpectra[index][channelIndex - 1] });
						impedanceSpectra[index][channelIndex - 1] = new FrequencySpectrum(impedanceFrequencies[index].length);
					}
				}
			}
		}
		else if (opcode == 0xdf)
		{
			handleDataFrame(data);
		}
		
		else if (opcode == 0xF0)
		{
			// Subcode 0x04 carries the float stored as logLutValue; other subcodes are only
			// logged.
			if (data[0] == 0x04)
			{
				logLutValue = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4]);
			}
			else
			{
				MathDspUtils.printTimestamped("unknown logLutCtrlCmd: " + data[1]);
			}
		}

		else if (opcode == 0xb2)
		{
			
			// Subcode 0x0b, the same one buildStopCmd sends, carries the buffer state in data[1].
			// Subcode 0x82 is only printed. Any other non-empty frame is read as a buffer state in
			// data[0].
			if (data[0] == 0x0b){
				bufferState = data[1];
			} 
			
			else if (data[0] == 0x82)
			{
				float sValue = (data[3] << 24) + (data[4] << 16) + (data[5] << 8) + (data[6]);
				System.out.println("type "+data[1] + ", channel " + data[2] + ", value " + sValue);	
			}
			
			else if (data.length > 0)
	        {
	          bufferState = data[0];
	        }
		}
		
		else if (opcode == 0xb9){
			// Subcode 0x01 stores a single byte as the value and 0x02 a float; these are the
			// opcodes that buildCommand185a and buildCommand185b send.
			if(data[0] == 0x01){
				currentValue = data[1];
			} else if(data[0] == 0x02){
				currentValue = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			}
		}
		else if(opcode == 0xc2){
			// Replies to buildParamQueryCmd: data[1] is the parameter id, data[2] the channel and
			// data[3..6] the float. Ids 4, 3, 2 and 1 fill start, step, upper and lower.
			if(data[0] == 0x82){
				if(data[1] == 0x04){
					startValue = Float.intBitsToFloat((data[3] << 24) + (data[4] << 16) + (data[5] << 8) + (data[6]));
				} else if(data[1] == 0x03){
					stepValue = Float.intBitsToFloat((data[3] << 24) + (data[4] << 16) + (data[5] << 8) + (data[6]));
				} else if(data[1] == 0x02){
					upperLimit = Float.intBitsToFloat((data[3] << 24) + (data[4] << 16) + (data[5] << 8) + (data[6]));
				} else if(data[1] == 0x01){
					lowerLimit = Float.intBitsToFloat((data[3] << 24) + (data[4] << 16) + (data[5] << 8) + (data[6]));
				}
				// the NTC dialog's fields and monitor listen to the NTC control
				if (getNtcController() != null) {
					getNtcController().dispatchFrame(data);
				}
			} 

		}
		
		else if(opcode == 0xc8){
			// Subcode 0x01 readings: selector 1 or 2 carries one float for sensor 1 or 2 with 0 in
			// the other slot, and selector 3 carries both. These writes need the NTC queue built
			// at construction.
			if(data[0] == 0x01){
				if(data[1] == 0x01){
					int ch1 = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
					ntcValues.add(new double[]{Float.intBitsToFloat(ch1), 0});
				}
				if(data[1] == 0x02){
					int ch2 = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
					ntcValues.add(new double[]{0, Float.intBitsToFloat(ch2)});
				}
				
				if(data[1] == 0x03){
					int ch1 = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
					int ch2 = (data[6] << 24) + (data[7] << 16) + (data[8] << 8) + (data[9]);
					ntcValues.add(new double[]{Float.intBitsToFloat(ch1), Float.intBitsToFloat(ch2)});
				}
			}
			// Subcode 0x81 marks sensors as detected; the flags are only ever set here, never
			// cleared.
			if(data[0] == 0x81){
				if(data[1] == 0x01){
					ntcDetected[0] = true;
				} else if(data[1] == 0x02){
					ntcDetected[1] = true;
				} else if(data[1] == 0x03){
					ntcDetected[0] = true;
					ntcDetected[1] = true;
				}
			}
			
			// Subcode 0x82 replaces the NTC delay, which starts at 1000, with a 32-bit value.
			if(data[0] == 0x82){
				ntcDelay = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]);
			}
		}
		
		//logging opcodes
		else if(opcode == 0x57){
			logAluInput(data);
		} 
		else if(opcode == 0x58){
			logSflInput(data);
		} else if(opcode == 0xbb) {
			// The tests run in order. A two-byte frame starting with 0x01 is an integer current
			// limit; a frame starting with 0x02 and longer than four bytes is a float current
			// limit; any other frame of at least four bytes is a voltage limit read from
			// data[0..3].
			if(data[0] == 0x01 && data.length == 2){
				currentLimit = data[1]; 
			} else if(data[0] == 0x02 && data.length > 4){
				currentLimit = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			} else if(data.length > 3){
				voltageLimit = Float.intBitsToFloat((data[0] << 24) + (data[1] << 16) + (data[2] << 8) + (data[3]));
			} else{
				MathDspUtils.printTimestamped("problem in parseVoltageLimit: " + Arrays.toString(data));
			}
		} else if(opcode == 0xc1){
			// Needs five bytes and option 0x01; otherwise the frame is logged, and
			// workingPotential is left unchanged.
			if(data.length < 5){
				MathDspUtils.printTimestamped("not enough data elements in parseWorkingPotential: " + Arrays.toString(data));
			} else if (data[0] != 0x01){
				MathDspUtils.printTimestamped("option byte is not implemented in parseWorkingPotential: " + Arrays.toString(data));
			} else{
				workingPotential = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			}
		} else if(opcode == 0xbc){
			// The device's reply overrides the impedance support given to the constructor: 0 turns
			// it off, and any other value turns it on.
			if(data[0] == 0x01){
				if(data[1] == 0x00){
					impedanceEnabled = false;
				} else{
					impedanceEnabled = true;
				}
			}
		} else if(opcode == 0xd2){
			try{
				// When present, the first nine bytes are re-framed as 0xd2, 9, payload, 0xd2 and
				// parsed as hardware info. Shorter frames skip that step and start the version
				// parse at index 0.
				int index = 9;
				if(data.length >= 9){
					hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[]{0xd2, 9}, Arrays.copyOf(data, 9)), new int[]{0xd2}));
					if(hardwareInfo != null && firmwareInfo != null){
						firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
					}
				} else{
					index = 0;
				}
				
				// With 15 bytes, index 9 is the result, 10 the ARM firmware, 11 and 12 the PCB
				// version, and 13 and 14 the PCB option. Reading past the end is caught below and
				// logged.
				if(data.length >= index + 1){ // at least one byte remaining for answer of version number command
					int res = data[index++];
					if(res != 1){
						//TODO: implement parsing of other result byte values 
						MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
					} else{	
						int armFW = data[index++];
						int fwPcbVersion = (data[index++] << 8) + data[index++];
						int fwPcbOption = (data[index++] << 8) + data[index];
						
						if(firmwareInfo != null){
							firmwareInfo.setArmFirmware(fwPcbVersion, fwPcbOption, armFW);
						}
					}
				}
			}catch(ArrayIndexOutOfBoundsException e){
				MathDspUtils.printTimestamped("error in parsing D2 answer - not enough data elements");
			}
		} else if(opcode == 0xd0){
			parseFirmwareVersion(data);	
		} else if(opcode == 0xc4){
			if(getStimulatorModule() != null){
				getStimulatorModule().parseResponse(data);
			} else{
				MathDspUtils.printTimestamped("Stimulator modul is null - data could not parsed");
			}
		} else if(opcode == 0xc2){
			getStimulatorModule().parseResponse(data);
		}	
		else if (opcode == 0xc7){
			// A 16-bit value from data[1] and data[2]; data[0] is not read.
			timeSetting = (data[1] << 8) + data[1+1];
		}
		
		
		return false;
	}
	
	
	
	private static void logAluInput(int[] data)
	{
		// Reads eight-byte groups as little-endian doubles: i << 3 shifts byte i left by 8·i bits,
		// so the first byte is the least significant, unlike the big-endian values elsewhere here.
		// A 16-byte frame prints two values.
		int index = 0;
		int index2 = 0;
		double[] data2 = new double[data.length / 8];
		while (index < data.length)
		{
			long value = 0;
			for (int i = 0; i < 8; i++)
			{
				value += ((long) data[index++]) << (i << 3);
			}
			data2[index2++] = Double.longBitsToDouble(value);
		}
		
		System.out.print("ALU IN: ");
		for (int i = 0; i < data2.length; i++)
		{
			System.out.print(data2[i] + "\t");
		}
		System.out.println();
	}
	
	
	private static void logSflInput(int[] data)
	{
		// Same decoding as logAluInput, printed with a different prefix.
		int index = 0;
		int index2 = 0;
		double[] data2 = new double[data.length / 8];
		while (index < data.length)
		{
			long value = 0;
			for (int i = 0; i < 8; i++)
			{
				value += ((long) data[index++]) << (i << 3);
			}
			data2[index2++] = Double.longBitsToDouble(value);
		}
		
		System.out.print("SFL IN: ");
		for (int i = 0; i < data2.length; i++)
		{
			System.out.print(data2[i] + "\t");
		}
		System.out.println();
	}
	
	/**
	 * Handles an incoming 0xdf frame.
	 */
	private void handleDataFrame(int data[]){
		if (data[0] == 0x03)
		{
			// (length - 1) / 4 floats follow the subcode byte, so 9 bytes give two values, which
			// are queued for takeCurveData.
			double[] rawCurveData = new double[(data.length - 1) / 4];
			int index = 1;
			for (int i = 0; i < rawCurveData.length; i++)
			{
				int value = (data[index++] << 24) + (data[index++] << 16) + (data[index++] << 8) + data[index++];
				rawCurveData[i] = Float.intBitsToFloat(value);
			}
			curveData.addElement(rawCurveData);
			return;
		}
		
		else if (data[0] == 0x04)
		{
			String dacString = "DAC: ";
			// One slot per channel; each four bytes fill the next slot, so a frame may carry at
			// most channelCount values, and unused slots stay 0.
			double[] dacSettings = new double[channelCount];
			int index2 = 0;
			int index = 1;
			while(index < data.length){
				int value = (data[index++] << 24) + (data[index++] << 16) + (data[index++] << 8) + data[index++];
				dacSettings[index2] = Float.intBitsToFloat(value);
				dacString += dacSettings[index2] + "\t";
				index2++;
			}
			// The 0xB0 subcode 0x02 branch later uses these values in place of charge.
			this.dacValues = dacSettings;
			return;
		}
		
		else if (data[0] == 0x09 || data[0] == 0x0f)
		{
			// Replies to the calibration reads on opcodes 0x09 and 0x0f arrive here and set
			// pendingValue.
			parseReply(data);
		}
		
		else if (data[0] == 0x1c)
		{
			int value = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
			complianceVoltage = Float.intBitsToFloat(value);
		}
	}
	
	/**
	 * Parse reply frames coming from the device
	 */
	public void parseReply(int[] data){
		// The float in data[1..4] becomes pendingValue, the value sendCalCommand polls for.
		int value = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
		pendingValue = Float.intBitsToFloat(value);
	}
	
	@Override
	protected final boolean parseGenericFrame(int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
	{
		// Null or empty frames and the 0x11 heartbeat reply count as handled here; every other
		// frame goes to the Device implementation.
		if (data == null || data.length == 0)
		{
			return true;
		}
		else if (data[0] == 0x11)
		{
			// heartbeat reply from the device
			System.out.println("Received TCP HearBeat");
			return true;
		}
		
		return super.parseGenericFrame(data);
	}
	
	/********************* END PARSING **************************************************/
	
	
	@Override
	public final MuxConfig getMuxConfig()
	{
		return null;
	}

	/**
	 * Like getMuxConfig above, these overrides report no channel mapper, ADC commands or
	 * controller, and zero frequency and repeat limits. getPointDelay below returns 0 for any
	 * input, and setPll does nothing.
	 */
	@Override
	public final ChannelMap getChannelMapper()
	{
		return null;
	}

	@Override
	public final AdcCommands getAdcCommands()
	{
		return null;
	}

	@Override
	public final AdcController getAdcController()
	{
		return null;
	}

	@Override
	public final int getMaxFrequencyCount()
	{
		return 0;
	}

	@Override
	public final int getMaxRepeatCount()
	{
		return 0;
	}

	
	@Override
	public abstract Device copy();

	@Override
	public final double getPointDelay(double pointDelay)
	{
		return 0;
	}

	@Override
	public final void setPll(int index){
		
	}
	
	@Override
	public final byte[][] getRawFrames() {
		return null;
	}
	
	public final DdsControl getSettings() {
		return settings;
	}
	
	
	@Override
	public final void openSetDeviceIdDialog(TesterBase tester)
	{
		// Only prints a message on the error stream; no dialog is opened.
		System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the xchpgstat devices.");
		return;
	}

	

	/**
	 * Sends every value of the current-range, DAC, DDS and voltage tables back with the write
	 * builders, each through FrameSender.send with 100 as the last argument. All four tables must
	 * be set first, by loadCalibration or the setters; calVoltageTable is set only by
	 * loadCalibration.
	 */
	public final void saveCalibration(Device self, Connection conn)
	{

		for (int rangeIndex = 0; rangeIndex < calCurrentRangeTable.length; rangeIndex++)
		{
			for (int chanIndex = 0; chanIndex < calCurrentRangeTable[rangeIndex].length; chanIndex++)
			{
				for (int optionIndex = 0; optionIndex < calCurrentRangeTable[rangeIndex][chanIndex].length; optionIndex++)
				{
					// Indices are turned back into the values loadCalibration requested: channel +
					// 1 and option + 1, with the range unchanged.
					FrameSender.send(buildChannelGainValueCmd(chanIndex + 1, rangeIndex, optionIndex + 1, calCurrentRangeTable[rangeIndex][chanIndex][optionIndex]), self, conn, 100);
				}
			}
		}
		
		for (int i = 0; i < calDacTable.length; i++)
		{
			for (int option = 0; option < calDacTable[i].length; option++)
			{
				// DAC values go out on opcode 0x0e; loadCalibration read them on opcode 0x0f.
				FrameSender.send(buildGainCmd(i, option, calDacTable[i][option]), self, conn, 100);
			}
		}
		
		for (int i = 0; i < calDdsAmpTable.length; i++)
		{
			FrameSender.send(buildOptionValueCmd(i, calDdsAmpTable[i]), self, conn, 100);
		}
		
		for (int i = 0; i < calVoltageTable.length; i++)
		{
			for (int option = 0; option < calVoltageTable[i].length; option++)
			{
				FrameSender.send(buildGainStageValueCmd(i, option, calVoltageTable[i][option]), self, conn, 100);
			}
		}
		
	}
	
	
	public final void loadCalibration(Device self, Connection conn)
	{
		// Allocates fresh tables from the counts given to the constructor and fills each entry
		// with one request/reply round trip. A device with 2 ranges and 4 ADC channels needs 2 * 4
		// * 4 = 32 current-range requests; entries that time out stay NaN.
		int nChannels = this.channelCount;
		int nAdcChannels = this.adcChannelCount;
		int nDacChannels = this.dacCount;
		int nRanges = this.rangeCount;
		int nVoltageRanges = this.voltageRangeCount;

		// The current-range table is [range][ADC channel][4 options], DAC is [dac][2], DDS is [2]
		// and voltage is [range][2].
		calCurrentRangeTable = new double[nRanges][nAdcChannels][4];
		calDacTable = new double[nDacChannels][2];
		calDdsAmpTable = new double[2];
		calVoltageTable = new double[nVoltageRanges][2];

		calDdsAmpTable[0] = sendCalCommand(buildCalCmd(0), self, conn);
		calDdsAmpTable[1] = sendCalCommand(buildCalCmd(1), self, conn);

		for (int i = 0; i < nDacChannels; i++)
		{
			calDacTable[i][0] = sendCalCommand(buildChannelOptionCmd(i, 0), self, conn);
			calDacTable[i][1] = sendCalCommand(buildChannelOptionCmd(i, 1), self, conn);
		}

		for (int rangeIndex = 0; rangeIndex < nRanges; rangeIndex++)
		{
			for (int i = 0; i < nAdcChannels; i++)
			{
				// Options are 1 to 4 on the wire and 0 to 3 in the table.
				for (int option = 1; option < 5; option++)
				{
					calCurrentRangeTable[rangeIndex][i][option - 1] = sendCalCommand(buildGainSetCmd(i + 1, rangeIndex, option), self, conn);
				}
			}
		}

		for (int i = 0; i < nVoltageRanges; i++)
		{
			calVoltageTable[i][0] = sendCalCommand(buildGainStageCmd(i, 0), self, conn);
			calVoltageTable[i][1] = sendCalCommand(buildGainStageCmd(i, 1), self, conn);
		}

	}
	

	private double sendCalCommand(int[] cmd, Device self, Connection conn)
	{
		// pendingValue is cleared before the send, so a reply left from an earlier request cannot
		// be taken for this one. The loop then sleeps 10 ms per check for up to 101 checks, and
		// the NaN remains when no reply comes.
		this.pendingValue = Double.NaN;
		FrameSender.send(cmd, self, conn, 100);
		int errCount = 100;
		while (Double.isNaN(this.pendingValue) && errCount-- >= 0)
		{
			MathDspUtils.sleepMillis(10);
		}
		if (errCount <= 0)
		{
			System.err.println("TimeOut on Cmd: " + MathDspUtils.joinInts(cmd, " "));
		}
		return this.pendingValue;
	}
	
	
	/**
	 * These setters store the given array reference as is; saveCalibration later sends its
	 * contents.
	 */
	public final void setCalCurrentRangeTable(double[][][] calCurrentRangeTable)
	{
		this.calCurrentRangeTable = calCurrentRangeTable;
	}


	public final void setCalDacTable(double[][] calDacTable)
	{
		this.calDacTable = calDacTable;
	}


	public final void setCalDdsAmpTable(double[] calDdsAmpTable)
	{
		this.calDdsAmpTable = calDdsAmpTable;
	}

	public final void setLineStatus(int lineStatus)
	{
		this.lineStatus = lineStatus;
	}

	public final void setCurrentLine(int currentLine)
	{
		this.currentLine = currentLine;
	}

	public final double[][][] getCalCurrentRangeTable()
	{
		return calCurrentRangeTable;
	}

	public final double[][] getCalDacTable()
	{
		return calDacTable;
	}

	public final double[] getCalDdsAmpTable()
	{
		return calDdsAmpTable;
	}
	
	/**
	 * firmwareProject defaults to 21; buildMeasureCmdFull compares it with 21 and 33.
	 */
	public final int getFirmwareProject()
	{
		return this.firmwareProject;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Delegates to the subclass's copy, so Object.clone is not used, and this code raises no
		// CloneNotSupportedException.
		return copy();
	}
	
}
