package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.mux.MuxCodec8Flags;
import de.dalrero.mathdsp.mux.SlideChipMuxConfig;
import de.dalrero.mathdsp.mux.MainPortMuxConfig;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import de.dalrero.mathdsp.mux.SimpleMuxEncoder;
import de.dalrero.mathdsp.mux.AdcInfoReader;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.ModelSetup;
import de.dalrero.mathdsp.io.HexDump;
import de.dalrero.mathdsp.hardware.battery.BatteryModeController;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.hardware.battery.NtcSensor;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.device.FixedPllSynthesizer;
import de.dalrero.mathdsp.device.PowerOfTwoAdc;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * main class for ISX-3 devices
 */
public class Isx3Device2 extends Isx3Device
{
	private int statusFlags;  
	
	private int reservedMode;
	
	/// ADC MUX configuration register value
	private int adcMuxConfig;
	
	/// stream control register value
	private int streamControl;

	private SineFit[] secondarySineFits;
	
	private Complex[][] secondaryResults;
	
	/**
	 * range index and value received with option 0x01 of tag 0x8C
	 */
	private double[] rangeData= null;
	
	private double[] calibrationA = null; 
	
	private double[] calibrationB = null;
	
	private double[] calibrationC = null;
	
	private double[] calibrationD = null;
	
	/**
	 * the module ID of the adapter connected to the main port.
	 * 0 = no module
	 * 1 = MEA
	 * 2 = EXTMUX32
	 * 3 = ECIS adapter
	 * 4 = slide chip adapter
	 * 5 = ext port adapter 1709
	 * 6 = slide chip adapter 1910
	 * 7, 9 = MUX
	 * 8 = MUX96
	 */
	private int extPortModule;
	
	/**
	 * number of channels of the external MUX
	 */
	private int extPortChannelCount = -1;
	
	/**
	 * the module ID of the internal MUX
	 */
	private int internalMuxModule = -1;
	
	/**
	 * number of ports of the internal MUX
	 */
	private int internalMuxPortCount = 0;
	
	/**
	 * number of channels of the internal MUX
	 */
	private int internalMuxChannelCount = 0;
	
	/**
	 * display name of the internal MUX
	 */
	private String internalMuxName = null;
	
	/**
	 * display name of the external MUX
	 */
	private String extPortName = null;
	
	/**
	 * last value of the primary channel
	 */
	public double sampleReal = 0;
	
	/**
	 * last value of the secondary channel
	 */
	public double sampleImag = 0;
	
	public double ntc1Temperature = 0;
	
	public double ntc2Temperature = 0;
	
	/**
	 * io configuration value received with option 0x01
	 */
	/**
	 * IP address the device reported (tag 0xBE, option 1), null until it answered
	 */
	private volatile int[] ipAddress = null;

	public int ioConfigByte1 = 0;
	
	/**
	 * io configuration value received with option 0x02
	 */
	public int ioConfigByte2 = 0;
	
	/**
	 * io options received with option 0x03
	 */
	private int[] ioOptionData;
	
	/**
	 * value received with tag 0xBA
	 */
	public double measuredValue= Double.NaN;
	
	/**
	 * the time domain data filled by ADC frames
	 */
	public Signal timeData;
	
	/**
	 * used to define the position in the timeData vector
	 */
	public int adcCounter;


	/**
	 * sample frames contain a timestamp
	 */
	private boolean timestampEnabled= false;
	
	private boolean rangeIndexEnabled= false;


	/**
	 * range indices collected for the current spectrum
	 */
	private ArrayList<Integer> rangeList= new ArrayList<Integer>();
	
	/**
	 * index of the next set in streaming mode
	 */
	private int setIndex;

	private double logLutValue= Double.NaN;
	
	/**
	 * status received with the compensation frame
	 */
	private int compensationStatus = 0;
	
	/**
	 * step received with the compensation frame
	 */
	private int compensationStep = 0;

	private double sineFitValue = Double.NaN;
	
	/// index of the range received with the compensation frame
	private int deviceRange= -1;
	
	/// parameters received with compensation option 0x02
	private double compensationParams[] = null;
	
	/// raw data received with tag 0xB1 or 0xFF
	private int[] rawData= null;
	private Vector<int[]> muxChannels= new Vector<int[]>();

	/// compensation value received with option 0x13
	private double compensationValue= Double.NaN;
	
	/**
	 * received deviceInfo1 array
	 */
	private int[] deviceInfo1= null;
	
	/**
	 * received deviceInfo2 array
	 */
	private int[] deviceInfo2= null;
	
	/**
	 * the idx of the active channel received with channel parameter
	 */
	private int channelSelect= -1;
	
	/**
	 * value received with tag 0xC1
	 */
	private double parameterValue = Double.NaN;
	
	/**
	 * value received with tag 0xC1 option 0x04
	 */
	private double preParameterValue = Double.NaN;
	
	/**
	 * value received with tag 0xC1 option 0x05
	 */
	private int extMuxIndex = -1;
	
	/**
	 * first frequency received with tag 0x98 option 0x03
	 */
	private float frequencyRangeMin = Float.NaN;
	
	/**
	 * second frequency received with tag 0x98 option 0x03
	 */
	private float frequencyRangeMax = Float.NaN;
	
	/**
	 * three values received with tag 0xDF option 0x25
	 */
	private int[] measurementInfo= null;
	
	/**
	 * contains compensation data
	 */
	private Vector<double[]> compensationData = new Vector<double[]>();
	
	///*****************************
	/// measurement specific values
	///*****************************
	
	/// the number of blocks in the current measurement
	private int blockCount = 0;
	
	private int markerId=-1; 
	
	private boolean markPending=false; 
	    
	/**
	 * counter that is used for creating unique IDs for all measurements
	 */
	private int idCounter=1;
	
	private int markCounter=1; 
	
	/// EIT device
	private EitDevice eitDevice;
	
	private boolean eitConfigured;
	
	private boolean eitMeasurementStarted= false;
	/**
	 * number of bytes of a raw data sample frame
	 */
	private int rawDataLength;
	/**
	 * prefix of the spectrum names
	 */
	private String namePrefix;
	private boolean batteryControlEnabled = false;
	private BatteryModeController batteryController;
	/**
	 * sample frames carry a 5 byte timestamp instead of a 4 byte one
	 */
	private boolean highResolutionTimestamp = false;
	/**
	 * IO resources in use, one bit each
	 */
	private int ioResourceState = 0;
	/**
	 * last fitted time of the secondary channel
	 */
	private double t;
	private boolean primaryNote = false;
	private boolean secondaryNote = false;


	/**
	 * @param id	not used, the device is created with tag 52
	 * @param deviceIdChild the device data of the current device 
	 */
	public Isx3Device2(int id, DeviceHardwareInfo  deviceIdChild)
	{
		super(52, deviceIdChild);
		
		hardwareControlPresent = false; 
		
		extendedControlPresent = false;
		
		rawDataLength =24;
		
		this.tag = 52;
		
		measurementMode = 1;

		// initialize class instances
		basisBoard = new MuxConfig2(); 
		sampler = new PowerOfTwoAdc(0, 4);
		frequencyUnit = new FixedPllSynthesizer();
		channelMapper = new SimpleMuxEncoder();
		routing =  new LedChannelMatrix();

		this.statusFlags= 0x00; 
		
		reservedMode = 0;

		adcMuxConfig = 0x80;
		streamControl= 0x01;
		namePrefix = "ISX3/";
		
		extPortModule = -1;
	}
	
	/**
	 * creates an ISX-3 device from a DeviceFirmwareInfo instance
	 * 
	 * @param id	the tag of the generated device 
	 * @param deviceID the device data of the current device 
	 */
	public Isx3Device2(int id, DeviceFirmwareInfo  deviceID)
	{
		super(id, deviceID);
		
		initialize();
	}
	
	/**
	 * creates an ISX-3 device from a DeviceFirmwareInfo instance
	 * 
	 * @param id	the tag of the generated device 
	 * @param deviceID the device data of the current device 
	 * @param deviceSpecificId the device specific id
	 */
	public Isx3Device2(int id, DeviceFirmwareInfo  deviceID, int deviceSpecificId)
	{
		super(id, deviceID, deviceSpecificId);
		
		initialize();
	}
	
	public final void initialize() {
		rawDataLength = 24;

		this.tag = 52;

		measurementMode = 1;

		// generate the correct front end class
		if (firmwareInfo.getRevision() == 1) {
			// Format 1 reads the front end id from byte 0, while format 2 reads it from byte 1 and
			// its feature bits from byte 3.
			if (firmwareInfo.getExtraIds()[0] == 23)
				basisBoard = new MuxConfig2();
			else
				basisBoard = new MuxCodec8Flags();
		} else if (firmwareInfo.getRevision() == 2) {
			if (firmwareInfo.getExtraIds()[1] == 23 || firmwareInfo.getExtraIds()[1] == 33)
				basisBoard = new MuxConfig2();
			else if (firmwareInfo.getExtraIds()[1] == 39 || firmwareInfo.getExtraIds()[1] == 40)
				basisBoard = new SlideChipMuxConfig();
			else if (firmwareInfo.getExtraIds()[1] == 89)
				basisBoard = new AdcInfoReader(this);
			else if (firmwareInfo.getExtraIds()[1] == 56)
				basisBoard = new MainPortMuxConfig();
			else if (firmwareInfo.getExtraIds()[1] == 75)
				if (firmwareInfo.getExtraIds()[firmwareInfo.getExtraIds().length - 1] == 0)
					basisBoard = new FixedChannelMux(1);
				else
					basisBoard = new FixedChannelMux();
			else
				basisBoard = new MuxCodec8Flags();
			if ((firmwareInfo.getExtraIds()[3] & 0x200) != 0)
				batteryControlEnabled = true;
			if ((firmwareInfo.getExtraIds()[3] & 0x800) != 0)
				this.ioPortState = new IsoIoPortState();
			if ((firmwareInfo.getExtraIds()[3] & 0x400) != 0)
				createEitDevice(32);
			if ((firmwareInfo.getExtraIds()[3] & 0x0001) != 0)
				setExtendedMode(true);
			// bit 0 also enables the IO configuration, as on the main device
			hardwareControlPresent = (firmwareInfo.getExtraIds()[3] & 0x0001) != 0;
		} else {
			MathDspUtils.printTimestamped("Incompatible DeviceFirmwareInfo");
		}

		sampler = new PowerOfTwoAdc(0, 4);
		frequencyUnit = new FixedPllSynthesizer();
		channelMapper = new SimpleMuxEncoder();
		routing = new LedChannelMatrix();

		if (this.batteryControlEnabled)
			this.batteryController = new BatteryModeController(this, 194, 195);
		// the ISX-3 reads its two NTCs (0x9C/0x9E frames, handled in handleFrame)
		this.setNtcAvailable(true);
		if (this.hasNtc())
		{
			// The NTC sensor gets a copy of this device, so it does not share this instance's
			// later state.
			this.setNtcController(new NtcSensor(copy(), 155, 156, 157, 158, 144, 1, 2, 3, 4));
			this.setNtcCount(2);
		}
		this.statusFlags= 0x00; 
		
		reservedMode = 0;

		adcMuxConfig = 0x80;
		streamControl= 0x01;
		namePrefix = "ISX3/";
		
		extPortModule = -1;
	}
	
	
	/** Copy constructor. */
	public Isx3Device2(Isx3Device2 original) {
		// Only the MUX and register configuration is copied. Received values, markers and the EIT
		// device start out fresh.
		super(original);
		
		this.statusFlags= original.statusFlags; 
		this.reservedMode = original.reservedMode;
		this.adcMuxConfig = original.adcMuxConfig;
		this.streamControl= original.streamControl;	
		
		this.extPortModule = original.extPortModule;
		this.extPortChannelCount = original.extPortChannelCount;
		this.internalMuxModule = original.internalMuxModule;
		this.internalMuxPortCount = original.internalMuxPortCount;
		this.internalMuxChannelCount = original.internalMuxChannelCount;
		this.firmwareInfo = original.firmwareInfo;		
	}
	
	@Override
	public final Device copy()
	{		
		Isx3Device2 copy = new Isx3Device2(this);
		
		// the copy constructor takes over the configuration of this device
		return copy;
	}	
	
	
	/**
	 * returns the name of the device
	 * 
	 * @return the name of the device 
	 */
	@Override
	public String toString()
	{
		if(firmwareInfo.getHardwareId() == DeviceType.ISX3V2_MINI.getProjectId())
			return "ISX-3mini";
		else if(firmwareInfo.getHardwareId() == DeviceType.LCR1.getProjectId())
			return "LCR-1";
		else if(firmwareInfo.getHardwareId() == DeviceType.SDS_ACQUISITION_WOM.getProjectId())
			return "WOM";
		else
			return "ISX-3";
	}

	
	/**
	 * returns the command to get the frequency range (option 0x03 of command 0x98)
	 * 
	 * @return  the command to get the frequency range
	 */
	public static int[] getFrequencyRangeCommand()
	{
		return new int[]{152, 1, 3, 152};		
	}
	
	
	/**
	 * returns the command to get the value that is answered with tag 0xBA
	 * 
	 * @return  the command to get the measured value
	 */
	public static int[] getMeasuredValueCommand()
	{
		return MathDspUtils.newFrame(0xBA, 0);
	}
	
	/**
	 * returns the command 0xDF with option 0x15
	 * 
	 * @param activate  true-> enabled ; false-> disabled
	 * @return          the activation command
	 */
	public static int[] getActivationCommand(boolean activate)
	{
		int[] command = MathDspUtils.newFrame(0xDF, 2);
		command[2] = 0x15;
		command[3] = activate? 1 :0;
		return command;	
	}
	

	/**
	 * returns the command to select measurement mode 1
	 * 
	 * @return the command to select measurement mode 1
	 */
	public final int[] getStandardModeCommand()
	{
		int[] command = new CommandFactory().createModeCommand(1);
		measurementMode = 1;
		return command;
	}

	
	/**
	 * returns the command to select measurement mode 2 (two complex values per set)
	 * 
	 * @return  the command to select measurement mode 2
	 */
	public final int[] getDualModeCommand()
	{
		int[] command = new CommandFactory().createModeCommand(2);
		measurementMode = 2;
		return command;
	}
	
	/**
	 * returns the command to select measurement mode 3 (two real values per set)
	 * 
	 * @return the command to select measurement mode 3
	 */
	public final int[] getRealValueModeCommand()
	{
		int[] command = new CommandFactory().createModeCommand(3);
		measurementMode = 3;
		return command;
	}
	
	/**
	 * returns the command to activate the timestamp
	 * 
	 * @param activate     true-> enabled ; false-> disabled
	 * @return             the command to activate the timestamp
	 */
	public final int[] getTimestampCommand(boolean activate)
	{
		/// stored locally because the sample frames do not tell whether a timestamp is included
		timestampEnabled = activate;
		
		int[] command = MathDspUtils.newFrame(0x97, 2);
		if(highResolutionTimestamp)
			command[2] = 2;
		else
			command[2] = 1;
		command[3] = activate? 1 :0;
		
		return command;
	}
	
	
	/**
	 * returns the timestamp command with option 4
	 * 
	 * @return the timestamp command with option 4
	 */
	public static int[] getTimestampOption4Command()
	{
		int[] command = MathDspUtils.newFrame(0x97, 2);
		command[2] = 4;
		command[3] = 1;
		return command;
	}
	
	
	
	/**
	 * @param activate  true-> sample frames contain a range index ; false-> no range index
	 */
	public final void setRangeIndexEnabled(boolean activate)
	{
		rangeIndexEnabled = activate;
	}
	
	/**
	 * clear all saved ranges
	 */
	public final void clearRangeList()
	{
		rangeList.clear();
	}
	
	/**
	 * returns the command to get the range index
	 * 
	 * @param perMeasurement   true -> do a pre measurement
	 * @return                 the command to get the range index
	 */
	public static int[] getRangeIndexCommand(boolean perMeasurement)
	{
		return new int[]{0xDF, 0x02, 0x23, perMeasurement ? 1 : 0, 0xDF};
	}
	
	/**
	 * returns the message 0x90
	 * 
	 * @return  the message 0x90
	 */
	public static byte[] getIdentMessage()
	{
		return new byte[]{(byte)0x90, 0x00, (byte)0x90};
	}
	
	
	/**
	 * @return  the parameterValue
	 */
	public final double getParameterValue()
	{
		return parameterValue;
	}
	
	/**
	 * reset the parameter value before a new command will be send
	 */
	public final void resetParameterValue()
	{
		parameterValue = Double.NaN;
	}
	
	/**
	 * @return  the ext MUX index
	 */
	public final int getExtMuxIndex()
	{
		return extMuxIndex;
	}
	
	/**
	 * reset the ext MUX index
	 */
	public final void resetExtMuxIndex()
	{
		extMuxIndex = -1;
	}
	
	/**
	 * @return  the preParameterValue
	 */
	public final double getPreParameterValue()
	{
		return preParameterValue;
	}
	
	
	/**
	 * @return the compensationValue
	 */
	public final double getCompensationValue()
	{
		return compensationValue;
	}
	
	/**
	 * reset the compensation value
	 */
	public final void resetCompensationValue()
	{
		compensationValue = Double.NaN;
	}
	
	/**
	 * @return  the measured value rounded to six decimal places
	 */
	public final double getRoundedMeasuredValue()
	{
		if(Double.isNaN(measuredValue))
			return 0;
		
		// The value is rounded to six decimals, e.g. 1.23456789 gives 1.234568. NaN is returned as
		// 0.
		return Math.rint((measuredValue)*1000000)/1000000.0;
	}
	
	/**
	 * @return  the received io options
	 */
	public final int[] getIoOptionData()
	{
		return ioOptionData;
	}

	public final void resetIoOptionData()
	{
		ioOptionData = null;
	}
	
	public final double[] getRangeData()
	{
		return rangeData;
	}
	
	public final void resetRangeData()
	{
		rangeData = null;
	}
	
	/**
	 * set the external port MUX module
	 * 
	 * @param module  the external port MUX module
	 */
	public final void setExtPortModule(int module)
	{
		this.extPortModule = module;
		updateExtPortName();
	}
	
	/**
	 * return the external port MUX module
	 * 
	 * @return  the external port MUX module
	 */
	public final int  getExtPortModule()
	{
		return extPortModule;
	}
	
	/**
	 * returns the number of channels of the external MUX at main port
	 * 
	 * @return  the number of channels of the external MUX
	 */
	public final int getExtPortChannelCount()
	{
		return extPortChannelCount;
	}
	
	/**
	 * set the number of channels and create new name for the external MUX
	 * 
	 * @param number  the number of channels
	 */
	public final void setExtPortChannelCount(int number)
	{
		this.extPortChannelCount = number;
		updateExtPortName();
	}
	
	/**
	 * set the module for the internal MUX
	 * 
	 * @param module  the module for the internal MUX
	 */
	public final void setInternalMuxModule(int module)
	{
		this.internalMuxModule = module;
		updateInternalMuxName();
	}

	/**
	 * @return  the module for the internal MUX
	 */
	public final int getInternalMuxModule()
	{
		return internalMuxModule;
	}
	
	/**
	 * set the the number of ports of the internal MUX
	 * 
	 * @param number  the number of ports of the internal MUX
	 */
	public final void setInternalMuxPortCount(int number)
	{
		this.internalMuxPortCount = number;
	}
	
	/**
	 * returns the number of ports of the internal MUX
	 * 
	 * @return  the number of ports of the internal MUX
	 */
	public final int getInternalMuxPortCount()
	{
		return internalMuxPortCount;
	}
	
	/**
	 * set the the number of channels of the internal MUX
	 * 
	 * @param number  the number of channels of the internal MUX
	 */
	public final void setInternalMuxChannelCount(int number)
	{
		this.internalMuxChannelCount = number;
		updateInternalMuxName();
	}
	
	/**
	 * returns the number of channels of the internal MUX
	 * 
	 * @return  the number of channels of the internal MUX
	 */
	public final int getInternalMuxChannelCount()
	{
		return internalMuxChannelCount;
	}
	

	/**
	 * returns the command to get the firmware version (answered with tag 0xD0)
	 * 
	 * @return the command to get the firmware version
	 */
	public static byte[] getFirmwareVersionCommand()
	{
		return new byte[]{(byte)0xd0, 0x00, (byte)0xd0};
	}
	
	/**
	 * returns the command to get the FPGA information (answered with tag 0xD2)
	 * 
	 * @return the command to get the FPGA information
	 */
	public static byte[] getFpgaInfoCommand()
	{
		return new byte[]{(byte)0xd2, 0x00, (byte)0xd2};
	}
	
	
	/**
	 * returns the command 0xC0 with option 0x05
	 * 
	 * @return the command 0xC0 with option 0x05
	 */
	public static int[] getEnableOption5Command(boolean Override)
	{
		int command[] = MathDspUtils.newFrame(0xC0, 2);
		command[2] = 0x05;
		command[3] = Override? 1 :0;
		return command;
	}
	
	
	/**
	 * returns the command to get the ext MUX index (option 0x05 of command 0xC1)
	 * 
	 * @return the command to get the ext MUX index
	 */
	public final int[] getExtMuxIndexCommand()
	{
		return createQueryCommand(5);
	}
	
	
	/**
	 * returns the command to get the preParameterValue (option 0x04 of command 0xC1)
	 * 
	 * @return the command to get the preParameterValue
	 */
	public final int[] getPreParameterValueCommand()
	{
		return createQueryCommand(4);
	}
	
	/**
	 * @param col the sub operation
	 * 
	 * @return command 0xC1 with option 0x02 and the given sub operation
	 */
	public final int[] getIntOption2Command(int col)
	{
		return createIntCommand(0x02, col);
	}
	

	/**
	 * @param value the sub operation
	 * @return command 0xC1 with option 0x03 and the given sub operation
	 */
	public final int[] getIntOption3Command(int value)
	{
		return createIntCommand(0x03, value);
	}
	
	
	/**
	 * @param value the sub operation
	 * @return command 0xC1 with option 0x01 and the given sub operation
	 */
	public final int[] getIntOption1Command(int value)
	{
		return createIntCommand(0x01, value);
	}
	
	/**
	 * @param param  the option
	 * @param value  the sub operation
	 * @return the command 0xC1 with the given option and sub operation
	 */
	private static int[] createIntCommand(int param, int value)
	{
		int command[] = MathDspUtils.newFrame(0xC1, 2);
		command[2] = param;
		command[3] = value;
		return command;
	}
	
	/**
	 * @param param  the option
	 * @return the command 0xC1 with the given option
	 */
	private static int[] createQueryCommand(int param)
	{
		int command[] = MathDspUtils.newFrame(0xC1, 1);
		command[2] = param;
		return command;
	}
	
	/*
	 * returns the command 0xC0 with option 0x00
	 */
	public static int[] getFloatQueryCommand()
	{
		int command[] = MathDspUtils.newFrame(0xC0, 1);
		command[2] = 0;
		return command;
	}
	

	/**
	 * @param col  the sub operation
	 * @param voltage  the value to set
	 * @return the command 0xC0 with option 0x02
	 */
	public final int[] getFloatOption2Command(int col, double voltage)
	{
		return createFloatCommand(2, col, (float) voltage);
	}
	
	/**
	 * @param col  the sub operation
	 * @param voltage  the value to set
	 * @return the command 0xC0 with option 0x03
	 */
	public final int[] getFloatOption3Command(int col, double voltage)
	{
		return createFloatCommand(3, col, (float) voltage);
	}
	
	
	
	/**
	 * @param col  the sub operation
	 * @param voltage  the value to set
	 * @return the command 0xC0 with option 0x01
	 */
	public final int[] getFloatOption1Command(int col, double voltage)
	{
		return createFloatCommand(1, col, (float) voltage);
	}
	
	/**
	 * @param subCommand  the option
	 * @param col  the sub operation
	 * @param value  the value to set
	 * @return the command 0xC0 with a float value
	 */
	private static int[] createFloatCommand(int subCommand, int col, float value)
	{
		int command[] = MathDspUtils.newFrame(0xC0, 6);
		command[2] = subCommand;
		command[3] = col;

		int intFormat= Float.floatToIntBits(value);
		// The float is written big-endian. For example, 1.0f gives 3F 80 00 00 in bytes 4..7.
		command[4] = intFormat >>> 24;
		command[5] = (intFormat >> 16) & 0xFF;
		command[6] = (intFormat >> 8) & 0xFF;
		command[7] = (intFormat ) & 0xFF;
		
		return command;
	}
	
	public final byte[][] getChannelSelectCommands(String channel,String range)
	{
		byte[][] result= new byte[4][];
		
		if (channel.equals("MAIN PORT"))
		{
			// Each call overwrites result[0], so only the last state is returned. ioResourceState
			// still contains both changes.
			result[0] = setIoResourceOn(0x5000);
			result[0] = setIoResourceOff(0x2000);
		}
		else if (channel.equals("MEA") || channel.equals("EXTMUX32"))
		{
			result[0] = setIoResourceOff(0x5000);
			result[0] = setIoResourceOn(0x2000);
		}
		else
		{
			result[0] = setIoResourceOff(0xF001);  
		}

		/// select mux channels
		result[1] = ((MuxConfig2)basisBoard).channelRegisters(1, channel, range)[0];
		
		return result; 
	}
	
	
	/**
	 * returns the command to set IO resource on
	 * 
	 * @param resource 	the IO resource
	 * @return          the command to set IO resource on
	 */
	public final byte[] setIoResourceOn(int resource)
	{
		byte[] command = new byte[]{0x09, 0x02, 0x00, 0x00, 0x09};
		// ioResourceState keeps its bits across calls. Each command sends the whole 16-bit state
		// high byte first, not just the change.
		ioResourceState |= resource;
		command[2] = (byte)(ioResourceState >> 8);
		command[3] = (byte)(ioResourceState);
		return command;
	}
	
	/**
	 * returns the command to set IO resource off
	 * 
	 * @param resource 	the IO resource
	 * @return          the command to set IO resource off
	 */
	public final byte[] setIoResourceOff(int resource)
	{
		byte[] command = new byte[]{0x09, 0x02, 0x00, 0x00, 0x09};
		ioResourceState &= ~resource;
		command[2] = (byte)(ioResourceState >> 8);
		command[3] = (byte)(ioResourceState);
		return command;
	}
	
	/**
	 * returns a list of commands that switch the IO resources on and then off
	 * 
	 * @return          a list of commands for the IO resources
	 */
	@Override
	public final byte[][] getRawFrames()
	{
		byte[][] command = new byte[7][];
		// Index 0 is left null. Callers have to skip null entries.
		command[1] = setIoResourceOn(0xD001);
		command[2] = setIoResourceOn(0x2000);
		command[3] = setIoResourceOn(0x0F00);
		command[4] = setIoResourceOff(0xD001);
		command[5] = setIoResourceOff(0x2000);
		command[6] = setIoResourceOff(0x0F00);
		return command;
	}
	
	
	/**
	 * return the command to set the LNA Gain
	 * 
	 * @param  gain the new gain index
	 * @return      the command to set the LNA Gain
	 */
	@Override
	public final byte[][] getGainCommands(int gain)
	{
		byte[] tmp= ((MuxConfig2)basisBoard).gainRegisters(gain);
		return new byte[][]{tmp};
	}
	
	
	
	/**
	 * returns the command to select the passive ports for a single electrode or all electrodes
	 * 
	 * @param setup   the measurement setup
	 * @return        the command to select the passive ports for a single electrode or all electrodes
	 */
	public final byte[][] getElectrodeCommands(MeasurementSetup2 setup)
	{
		CommandFactory factory = new CommandFactory();
		Vector<int[]> commands = new Vector<int[]>();
		int firmWareVersion = 35;
		String activeElectrode = setup.getMuxSettings().get(0);
		
		if(firmwareInfo != null)
		{
			firmWareVersion = firmwareInfo.getArmFirmware();
		}

		// The closing channel command is only sent for firmware above 34 with these front ends or
		// channels. For slide chip with firmware 39 or later a second one is added.
		if (firmWareVersion > 34 && 
				(setup.getDevice().getMuxConfig() instanceof AdcInfoReader
				|| activeElectrode.equals("BiSfeHF1710")
				|| activeElectrode.equals("Port")
				|| setup.getDevice().getMuxConfig() instanceof SlideChipMuxConfig))
		{
			commands.addElement(factory.setMeasurementConfigDefault(255, 255, 255));
		}

		if (setup.getDevice().getMuxConfig() instanceof SlideChipMuxConfig && setup.getDevice().getFirmwareInfo().getArmFirmware() >= 39)
			commands.addElement(factory.setMeasurementConfigDefault(255, 255, 255));

		// the voltage range is only used with the AdcInfoReader front end
		CommandFactory.VoltageRange voltageRange = null;
		if(setup.getDevice().getMuxConfig() instanceof AdcInfoReader && firmWareVersion >= 56)
			voltageRange =  setup.getVoltRange();
			
		if (activeElectrode.equals("BiSfeHF1710") || activeElectrode.equals("Port"))
		{
			for (int i = 0; i < setup.getPortSettings().size(); i++)
			{
				Integer[] rowCol = setup.getPortSettings().get(i);

				commands.addElement(CommandFactory.setMeasurementConfig(setup.getMeasureConfig(), rowCol[0], 
						CommandFactory.getRangeCode(setup.getRange()), voltageRange));
			}
		}
		else if (activeElectrode.equals("MAIN PORT") && setup.getMeasureConfigPort2() != -1)
		{
				if (setup.getMeasureConfig() != 0)
				{
					commands.addElement(CommandFactory.setMeasurementConfig(setup.getMeasureConfig(), CommandFactory.parseChannel("MAIN PORT"), 
							CommandFactory.getRangeCode(setup.getRange()), voltageRange));
				}
	
				if (setup.getMeasureConfigPort2() != 0)
				{
					commands.addElement(CommandFactory.setMeasurementConfig(setup.getMeasureConfigPort2(), CommandFactory.parseChannel("EXT2"), 
							CommandFactory.getRangeCode(setup.getRange()), voltageRange));
				}	
		}
		else
		{
				String impedancePart = null;
				
				if(setup.getMuxSettings() != null && setup.getMuxSettings() instanceof ChannelMappingDevice)
					impedancePart = "EXT2";
				else
					impedancePart = setup.getMuxSettings().get(0);
					
					commands.addElement(CommandFactory.setMeasurementConfig(setup.getMeasureConfig(), CommandFactory.parseChannel(impedancePart), 
							CommandFactory.getRangeCode(setup.getRange()), voltageRange));

				for (int i = 0; i < setup.getPortSettings().size(); i++)
				{
					Integer[] rowCol = setup.getPortSettings().get(i);

					// channel mapping device
					if(setup.getMuxSettings() instanceof ChannelMappingDevice)
					{
						commands.addElement(CommandFactory.setRegisters4(((ChannelMappingDevice) setup.getMuxSettings()).mapChannel(rowCol[0]), ((ChannelMappingDevice) setup.getMuxSettings()).mapChannel(rowCol[1]), ((ChannelMappingDevice) setup.getMuxSettings()).mapChannel(rowCol[2]), ((ChannelMappingDevice) setup.getMuxSettings()).mapChannel(rowCol[3])));
					}
					// MUX modules 7 and 9
					else if (extPortModule == 7 || internalMuxModule == 7 || extPortModule == 9 || internalMuxModule == 9)
					{
						if(rowCol.length == 2|| (rowCol.length == 4 && rowCol[0].equals(rowCol[1]) && rowCol[2].equals(rowCol[3])))
						{
							// This is a two-point pair, so the first and last electrodes are each
							// repeated, e.g. (1,1,4,4) becomes 1 1 4 4.
							commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[0], rowCol[rowCol.length - 1], rowCol[rowCol.length - 1]));
						}
						else if(rowCol.length == 3 || rowCol[2].equals(rowCol[3]))
						{								
							commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[rowCol.length - 1], rowCol[rowCol.length - 1]));
						}
						else
						{
							commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[2], rowCol[3]));
						}
					}
					// Electrode Array
					else
					{
						// The electrode array uses the shortest command type that fits: equal
						// pairs give two-point, an equal last pair gives three-point.
						if (rowCol.length == 4)
						{
							if (rowCol[0].equals(rowCol[1]) && rowCol[2].equals(rowCol[3]))
							{
								commands.addElement(CommandFactory.setRegisters2(rowCol[0], rowCol[3]));
							}
							else if (rowCol[2].equals(rowCol[3]))
							{
								commands.addElement(CommandFactory.setRegisters3(rowCol[0], rowCol[1], rowCol[3]));
							}
							else
							{
								commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[2], rowCol[3]));
							}
						}
						else if (rowCol.length == 3)
						{
							commands.addElement(CommandFactory.setRegisters3(rowCol[0], rowCol[1], rowCol[2]));
						}
						else if (rowCol.length == 2)
						{
							commands.addElement(CommandFactory.setRegisters2(rowCol[0], rowCol[1]));
						}
						else if (rowCol.length == 1)
						{
							commands.addElement(CommandFactory.setRegister1(rowCol[0]));
						}
					}
				}
		}

		// The int commands are narrowed to bytes, so values above 255 lose their high bits.
		byte[][] result = new byte[commands.size()][];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new byte[commands.get(i).length];
			for (int n = 0; n < result[i].length; n++)
			{
				result[i][n] = (byte) (commands.get(i))[n];
			}
		}
		return result;
	}
	
	/**
	 * returns the command to select the passive ports for the first electrode of the setup
	 * 
	 * @param setup   the measurement setup
	 * @return        the command to select the passive ports
	 */
	@Override
	public final byte[][] getRowCommands(MeasurementSetup2 setup, int setNum)
	{
		CommandFactory factory = new CommandFactory();
		Vector<int[]> commands = new Vector<int[]>();
		
		commands.addElement(factory.setMeasurementConfigDefault(setup.getMeasureConfig(), CommandFactory.parseChannel(setup.getMuxSettings().get(0)),
					CommandFactory.getRangeCode(setup.getRange())));
		
		if (setup.getPortSettings().size() > 0)
		{
			if(setup.getMuxSettings().get(0).equals("MEA"))
			{
				Integer rowCol[] = setup.getPortSettings().get(0);
				commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[2], rowCol[3]));
			} 
			else if (setup.getMuxSettings().get(0).equals("EXTMUX32") || setup.getMuxSettings().get(0).equals("MUX32") || setup.getMuxSettings().get(0).equals("MUX96"))
			{
				Integer rowCol[] = setup.getPortSettings().get(0);
				if (rowCol[0].equals(rowCol[1]) && rowCol[2].equals(rowCol[3]))
				{
					commands.addElement(CommandFactory.setRegisters2(rowCol[0], rowCol[3]));
				}
				else if (rowCol[2].equals(rowCol[3]))
				{
					commands.addElement(CommandFactory.setRegisters3(rowCol[0], rowCol[1], rowCol[3]));
				}
				else
				{
					commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[2], rowCol[3]));
				}
			}
			else if (setup.getMuxSettings().get(0).equals("EXT2"))
			{
				Integer rowCol[] = setup.getPortSettings().get(0);
				if (rowCol[0].equals(rowCol[1]) && rowCol[2].equals(rowCol[3]))
				{
					commands.addElement(CommandFactory.setRegisters2(rowCol[0], rowCol[3]));
				}
				else if (rowCol[2].equals(rowCol[3]))
				{
					commands.addElement(CommandFactory.setRegisters3(rowCol[0], rowCol[1], rowCol[3]));
				}
				else
				{
					commands.addElement(CommandFactory.setRegisters4(rowCol[0], rowCol[1], rowCol[2], rowCol[3]));
				}
			}
		}
		
		byte[][] result = new byte[commands.size()][];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new byte[commands.get(i).length];
			for (int n = 0; n < result[i].length; n++)
			{
				result[i][n] = (byte) (commands.get(i))[n];
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * returns the command for setting the stream control
	 * 
	 * @param outputSamples  true -> stream samples to output ; false no streaming of samples
	 * @param processSine	 not used
	 * @return               the command for setting the stream control
	 */
	public final int[] getStreamControlCommand(boolean outputSamples, boolean processSine)
	{
		// bit 0 is always set
		this.streamControl |= (0x01);
		
		// Bit 1 enables sample output. Bit 0 always stays set.
		if (outputSamples)
			this.streamControl |=  (1 << 1);
		else
			this.streamControl &= ~(1 << 1);
		
		return createRegisterCommand(0x14, new int[]{streamControl});
	}
	
	
	/**
	 * returns the command to enable or disable the first part of the SineFit on the device
	 * 
	 * @param sinFitPart1 	true -> enable ; false -> disable
	 * @return           the command for setting the stream control
	 */
	public final int[] getSineFitPart1Command(boolean sinFitPart1)
	{
		// enabling sets bits 0, 4 and 5, disabling clears bits 4 and 5
		if(sinFitPart1)
			this.streamControl |= 0x31;
		else
			this.streamControl &= ~(0x30);
		
		return createRegisterCommand(0x14, new int[]{streamControl});
	}
	
	/**
	 * returns the command for the ADC MUX configuration
	 * 
	 * @param singleEnded 	true -> set bit 7 ; false -> clear bit 7
	 * @return           the command for the ADC MUX configuration
	 */
	public final int[] getAdcMuxCommand(boolean singleEnded)
	{
		if(singleEnded)
			this.adcMuxConfig |= 0x0080;
		else
			this.adcMuxConfig &= ~0x0080;
		
		// The 16-bit register value is sent high byte first. The reset value 0x80 has bit 7 set,
		// which means single ended.
		return createRegisterCommand(0x12, new int[]{(adcMuxConfig >> 8) & 0xFF, adcMuxConfig & 0xFF});
	}
	
	
	
	/**
	 * @return the received device compensationStatus
	 */
	public final int getCompensationStatus()
	{
		return compensationStatus;
	}
	
	/**
	 * reset compensationStatus to initial value
	 */
	public final void resetCompensationStatus()
	{
		compensationStatus = 0;
	}
	
	/**
	 * @return the received device compensationStep
	 */
	public final int getCompensationStep()
	{
		return compensationStep;
	}
	
	/**
	 * reset compensationStep to initial value
	 */
	public final void resetCompensationStep()
	{
		compensationStep = 0;
	}
	
	/**
	 * @return the sineFitValue
	 */
	public final double getSineFitValue()
	{
		return sineFitValue;
	}
	
	/**
	 * reset sineFitValue to initial value
	 */
	public final void resetSineFitValue()
	{
		sineFitValue = Double.NaN;
	}
	
	/**
	 * @return index of the Range that was measured
	 */
	public final int getDeviceRange()
	{
		return deviceRange;
	}
	
	/**
	 * reset deviceRange to initial value
	 */
	public final void resetDeviceRange()
	{
		deviceRange = -1;
	}
	
	/**
	 * @return compensationParams
	 */
	public final double[] getCompensationParams()
	{
		return compensationParams;
	}
	
	/**
	 * reset compensationParams to initial value
	 */
	public final void resetCompensationParams()
	{
		compensationParams = null;
	}
	
	
	
	/**
	 * @return the received raw data
	 */
	public final int[] getRawData()
	{
		return rawData;
	}
	
	/**
	 * reset rawData to initial value
	 */
	public final void resetRawData()
	{
		rawData = null;
	}
	
	
	/**
	 * @return the received MUX channels
	 */
	public final Vector<int[]> getMuxChannels()
	{
		return muxChannels;
	}
	
	/**
	 * remove all received MUX channels
	 */
	public final void clearMuxChannels()
	{
		muxChannels.removeAllElements();
	}
	
	public final int[] getDeviceInfo1()
	{
		return deviceInfo1;
	}
	
	/**
	 * reset deviceInfo1 to initial value
	 */
	public final void resetDeviceInfo1()
	{
		deviceInfo1 = null;
	}	
	
	public final int[] getDeviceInfo2()
	{
		return deviceInfo2;
	}
	
	/**
	 * reset deviceInfo2 to initial value
	 */
	public final void resetDeviceInfo2()
	{
		deviceInfo2 = null;
	}
	
	/**
	 * return the index of the selected channel
	 * @return the idx of the active channel received with channel parameter
	 */
	public final int getChannelSelect()
	{
		return channelSelect;
	}
	
	
	/**
	 * reset the channel idx
	 */
	public final void resetChannelSelect()
	{
		channelSelect = -1;
	}
	
	/**
	 * reset measurementInfo to initial value
	 */
	public final void resetMeasurementInfo()
	{
		measurementInfo = null;
	}
	
	/**
	 * @return measurementInfo (three values received with tag 0xDF option 0x25)
	 */
	public final int[] getMeasurementInfo()
	{
		return measurementInfo;
	}
	
	/**
	 * @param registerAddress  the register address
	 * @param data  the register data
	 * @return the command to write a register
	 */
	private static int[] createRegisterCommand(int registerAddress, int[] data)
	{
		int command[] = MathDspUtils.newNestedFrame(138, 6, data.length + 1);
		// The register address is shifted left by one in the frame, e.g. 0x14 becomes 0x28.
		command[4] = registerAddress << 1;
		for (int i = 0; i < data.length; i++)
		{
			command[i + 5] = data[i];
		}
		return command;
	}
	
	@Override
	public final void applySetup(MeasurementSetup2 setup)
	{
		super.applySetup(setup);
		// The secondary structures are only created for drive modes 1 or 2. Modes 2 and 3 as well
		// as streaming need them.
		if (setup != null && (setup.getMeasureConfig() == 1 || setup.getMeasureConfig() == 2
				|| setup.getMeasureConfigPort2() == 1 || setup.getMeasureConfigPort2() == 2))
		{
			Object[] res = createFitStacks();
			secondarySineFits = (SineFit[]) res[0];
			secondaryResults = (Complex[][]) res[1];
		}
		setIndex = 0;
		blockCount = 0;
	}
	
	public final void resetLogLutValue()
	{
		logLutValue = Double.NaN;
	}
	
	public final double getLogLutValue()
	{
		return logLutValue;
	}
	
	@Override
	public final boolean handleFrame(int subCmd, int[] data) 
		throws 	MessageException, 
				TimeoutException, 
				ConnectionException,
				DeviceException, 
				ChannelException, 
				CommandException
	{
		// the battery mode controller gets the frames first
		if (batteryControlEnabled && batteryController.handleResponse(subCmd,data))
			return true;
		
		// The EIT device only sees frames after createEitDevice has run and
		// setEitMeasurementStarted(true) has been called. Any frame it accepts goes no further
		// through this parser.
		if (eitConfigured && eitMeasurementStarted && eitDevice.handleFrame(subCmd,data))
		{
			return true;
		}

		// The iso I/O port (0xCA), NTC 1 and NTC 2 checks are plain ifs, not part of the else-if chain.
		// Frames 0x9C and 0x9E still go on to the chain below and are parsed a second time there.
		if (getIsoIoPortState() != null && subCmd == 0xCA)
			getIsoIoPortState().parseResponse(data);
		
		// This calls getNtcController() without a null check, so a 0x9C frame needs the NTC sensor to
		// exist.
		if (subCmd == 0x9C) // ntc 1
			getNtcController().dispatchSensorFrame(data, 1);
		
		if (subCmd == 0x9E) // ntc 2
			getNtcController().dispatchSensorFrame(data, 2);
		
		
		// From here on only one branch runs for each subCmd. Tags not listed fall through to the
		// superclass parser at the end.
		if (subCmd == 0x8C)
		{
			switch (data[0])
			{
			case 0x01:
				// Option 0x01 stores the range index as-is and bytes 2..5 as a big-endian IEEE
				// float, e.g. bytes 3F 80 00 00 give 1.0. The bytes are added, not ORed, so each
				// byte has to be 0..255 already.
				rangeData = new double[]{data[1], Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]))};
				break;
			case 0x02:
				// Options 0x02 to 0x05 are decoded into locals only, so none of them changes the
				// state of the device.
				double[] compensationData= new double[]{data[1], Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) 
						+ (data[4] << 8) + (data[5]))};
				break;
			case 0x03:
				double[] RangeLowerBound= new double[]{data[1], Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) 
						+ (data[4] << 8) + (data[5]))};
				break;
			case 0x04:
				double[] voltageData= new double[]{data[1], Float.intBitsToFloat((data[2] << 24) + (data[3] << 16)
						+ (data[4] << 8) + (data[5]))};
				break;
			case 0x05:
				double[] voltageDataB= new double[]{data[1], Float.intBitsToFloat((data[2] << 24) + (data[3] << 16)
						+ (data[4] << 8) + (data[5]))};
				break;
			default:
				break;
			}
		}
		else if (subCmd == 0x1D)
			parseEventBuffer(data);
		else if (subCmd == 0x07)
			parseSystemStatus(data);
		else if (subCmd == 0xEB)
			parseExtensionFrame(data);
		else if (subCmd == 0xBE && data.length >= 5 && data[0] == 0x01) // IP address (answer to CommandFactory.connect())
		{
			ipAddress = new int[] {data[1], data[2], data[3], data[4]};
			deviceInfo1 = new int[] {data[1], data[2], data[3], data[4]};
		}
		else if (subCmd == 0x9A) // IO configuration
		{
			if (data[0] == 0x01)
				ioConfigByte1 = data[1];
			else if (data[0] == 0x02)
				ioConfigByte2 = data[1];
			else if (data[0] == 0x03)
				ioOptionData = MathUtil.subArray(data, data.length-1, 1);
			else
				MathDspUtils.printTimestamped("received invalide optionByte for IoConfiguration");
		}
		else if (subCmd == 0x9C) // NTC1
		{
			if (data[0] == 0x01)
			{
				
			}
			else if (data[0] == 0x02)
			{
				
			}
			else if (data[0] == 0x03)
			{
				
			}
			else if (data[0] == 0x04)  // sensor value
			{
				ntc1Temperature = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4]);
			}
			else
				MathDspUtils.printTimestamped("received invalide optionByte for NTC1");
		}
		else if (subCmd == 0x9E) // NTC2
		{
			if (data[0] == 0x01)
			{
				
			}
			else if (data[0] == 0x02)
			{
				
			}
			else if (data[0] == 0x03)
			{
				
			}
			else if (data[0] == 0x04)  // sensor value
			{
				ntc2Temperature = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			}
			else
				MathDspUtils.printTimestamped("received invalide optionByte for NTC2");
		}
		else if (subCmd == 0xD0)
			parseFirmwareVersion(data);
		else if (subCmd == 0x17)
			parseDeviceId(data);
		else if (subCmd == 0xD2) // FPGA information and optional ARM firmware version
		{
			// This copies exactly 9 bytes, so a 0xD2 frame shorter than 9 bytes throws here. They
			// are wrapped as 23, 9, <9 bytes>, 23 so that DeviceHardwareInfo.parse can read them like a
			// device id frame.
			int[] fpgaData = new int[9];
			System.arraycopy(data, 0, fpgaData, 0, 9);
			this.hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[] { 23, 9 }, fpgaData), new int[] { 23 }));
			if (this.hardwareInfo != null)
				this.firmwareInfo.setFpgaFirmware(this.hardwareInfo.getControlRevision(), this.hardwareInfo.getSerialExtra(),
						this.hardwareInfo.getProject());
			else
				MathDspUtils.printTimestamped("problems with parsing fpga information " + MathDspUtils.intsToHex(data));
			
			if (data.length > 9)
			{
				if (data[9] != 1)
					MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
				else
				{
					int projectId = data[10];
					// The firmware number and build are big-endian 16-bit values, e.g. bytes 00 2A
					// give 42.
					int firmware = (data[11] << 8) + data[12];
					int build = (data[13] << 8) + data[14];
					if (this.firmwareInfo != null)
						this.firmwareInfo.setArmFirmware(firmware, build, projectId);
				}
			}
		}
		else if (subCmd == 0xB5)
		{
			System.err.println("Data part for parsing of " + Integer.toHexString(0xB5) + ": "
					+ MathDspUtils.intsToHex(data));

			// module at the main port
			if (data[0] == 0x00)
				extPortModule = 0;
			else if (data[0] == 0x01)
				extPortModule = 1;
			else if (data[0] == 0x02)
				extPortModule = 2;
			else if (data[0] == 0x03)
				extPortModule = 3;
			else if (data[0] == 0x04)
				extPortModule = 4;
			else if (data[0] == 0x06)
				extPortModule = 6;
			else if (data[0] == 0x05)
				extPortModule = 5;
			else if (data[0] == 0x07)
				extPortModule = 7;
			else if (data[0] == 0x09)
				extPortModule = 9;
			else if (data[0] == 0x08)
				extPortModule = 8;
			else
				extPortModule = 0;

			// number of channels of the external MUX
			if (extPortModule != 0 && extPortModule != 3 && (data.length == 4 || data.length == 6))
			{
				extPortChannelCount = (data[1] << 8) + data[2];
			}
			else if (extPortModule == 7)
			{
				extPortChannelCount = 32;
			}
			updateExtPortName();

			if (data.length > 1)
			{				
				// internal MUX, its index depends on whether channel count bytes are present
				int dataIndex = 1;
				// With channel count bytes present, the internal MUX code moves from index 1 to
				// index 3. For example, 07 00 40 09 00 60 gives 64 external channels and an
				// internal MUX 9 with 96 channels.
				if(extPortChannelCount > 0 && data.length > 3)
					dataIndex = 3;				
				
				if(data[dataIndex] == 0x01)
				{					 
					internalMuxPortCount = 4;
					internalMuxChannelCount = 16;
					internalMuxModule = 1;
				}
				else if (data[dataIndex] == 2)
				{
					internalMuxPortCount = 2;
					internalMuxChannelCount = 32;
					internalMuxModule = 2;
				}
				else if(data[dataIndex] == 3)
				{
					internalMuxPortCount = 1;
					internalMuxChannelCount = 4;
					internalMuxModule = 3;
				}
				else if(data[dataIndex] == 7)
				{
					internalMuxPortCount = 4;
					internalMuxChannelCount = 32;
					internalMuxModule = 7;
				}
				else if(data[dataIndex] == 9)
				{
					internalMuxPortCount = 4;
					// Module 9 carries its own 16-bit channel count in the two bytes after its
					// code.
					internalMuxChannelCount = (data[dataIndex+1] << 8) + data[dataIndex+2];
					internalMuxModule = 9;
				}
				else if(data[dataIndex] == 8)
				{
					internalMuxPortCount = 2;
					internalMuxChannelCount = 96;
					internalMuxModule = 8;
				}
				else
				{
					internalMuxModule = 0;
					internalMuxPortCount = 0;
					internalMuxChannelCount = 0;
				}

				updateInternalMuxName();
			}
			else
			{
				// A frame with only the module byte leaves internalMuxModule unchanged and sets 4
				// ports with 16 channels.
				internalMuxPortCount = 4;
				internalMuxChannelCount = 16;
			}

			// create the EIT device for the internal MUX if the device id enables it
			if(internalMuxModule > 0)
			{				
				// The EIT device is created again with the channel count of the internal MUX. This
				// replaces any device created in initialize.
				if (internalMuxChannelCount > 0 && ((firmwareInfo.getExtraIds()[3] & 0x400) != 0))
					createEitDevice(internalMuxChannelCount);
			}

			int a12 =  this.getFirmwareInfo().getExtraIds()[3];
			
			// check the consistency of device id frame and the modules reported in the B5 command
			String namedExtmux= getExtPortAdapterName();
			String imux = getInternalMuxName();
			// This is only a consistency check between the device id flags and the reported
			// modules. The result is printed and nothing is changed.
			if((a12 & 0x0002) != 0 && (extPortModule == 0 || namedExtmux == null))
			{
				System.out.println("Extport2 is activated in device ID but extportModul of B5 command is unknown");
			}
			if((a12 & 0x0004) != 0 && imux == null)
			{
				System.err.println("Internal Mux is activated in device ID but intMuxModul of B5 command is unknown");
			}
		}
		else if (subCmd == 0xB8)
		{
			if (setup instanceof ModelSetup)
			{				
				// The set counter is a big-endian 16-bit value followed by a 5-byte timestamp.
				// Values start at byte 7.
				int idxCounter = (data[0] << 8) + data[1];
				long timeStamp = MathDspUtils.readUnsignedValue(data, 2, 5);
				int startIdx = 2+5;
				
				// reset timestamp "time"
				if (idxCounter == 0)
				{
					long newTime = startTime;
					if(highResolutionTimestamp)
					{
						lastTime	= timeStamp;
						newTime += Math.floor(timeStamp/1000);
					}
					else
						newTime += timeStamp;
					timestamp = new Date(newTime);
				}
				
				// Each set is 8 bytes, a real float followed by an imaginary float. For example,
				// 23 bytes give (23-7)/8 = 2 spectra.
				for (int set_ = 0; set_ < (data.length - 7) / 4 / 2; set_++)
				{
					int realImpedance = (data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
					int imagImpedance = (data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);

					fitResults[0][0] = new Complex
							(
									Float.intBitsToFloat(realImpedance),
									Float.intBitsToFloat(imagImpedance)
							);
					FrequencySpectrum res = buildFitResults();
					// attach optional data
					res.setCommentary("Range: " + rangeList.toString());
					
					if(hasPrimaryNote())
						res.setCommentary(res.getCommentary() +"\n"+ OCD_MARKER);
					
					if(hasSecondaryNote())
						res.setCommentary(res.getCommentary() +"\n"+ OVD_MARKER);
					
					addSpectra(new FrequencySpectrum[] {res});

					// Range indices belong to one spectrum, so the list is emptied after each one.
					rangeList.clear();
					
					blockCount++;
				}	
				
				if(hasPrimaryNote())
					clearPrimaryNote();
				if(hasSecondaryNote())
					clearSecondaryNote();
			}
			else
			{
				// data [0..1] - set index
				// optional timestamp and range index, then the values
				int firstIdx = 0;
				// Data byte order: 2-byte set index, an optional timestamp of 5 bytes (high
				// resolution) or 4 bytes, an optional range byte, and then the floats. The flags
				// are kept locally because the frame does not mark which parts are present.
				int idxCounter = (data[firstIdx++] << 8) + data[firstIdx++];
				if (timestampEnabled)
				{
					long timeStamp = 0;
					if(highResolutionTimestamp)
					{
						timeStamp = MathDspUtils.readUnsignedValue(data, 2, 5);
						firstIdx = 7;
					}
					else
					{
						timeStamp = MathDspUtils.readUnsignedValue(data, 2, 4);
						firstIdx = 6;
					}
					
					// reset timestamp "time"
					if (idxCounter == 0)
					{
						long newTime = startTime;
						if(highResolutionTimestamp)
						{
							lastTime	= timeStamp;
							newTime += Math.floor(timeStamp/1000);
						}
						else
							newTime += timeStamp;
						timestamp = new Date(newTime);
					}
				}
				
				if (rangeIndexEnabled)
				{
					rangeList.add(data[firstIdx++]);
				}
				
				if (sineFitStack == null)
					MathDspUtils.printTimestamped("sineFit DataStructure is not initialized");
				else if (sineFitStack.length <= idxCounter)
					MathDspUtils.printTimestamped("incoming SineFitParameterSet is out of range: " + idxCounter);
				else if(lastParameter != idxCounter - 1)
					MathDspUtils.printTimestamped("incoming SineFitParameterSet is out of sync: " + idxCounter);
				else
				{
					// A row whose first parameter is 0 stores no value, but it still counts a
					// sample and can still end the spectrum.
					if (setup.getRow(idxCounter)[0] != 0)
					{
						// Mode 3 carries two real values, and both are stored with an imaginary
						// part of 0.
						if(measurementMode == 3)
						{
							int real = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
								+ (data[firstIdx++]);
							int imag = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
								+ (data[firstIdx]);
							 
							sampleReal = Float.intBitsToFloat(real);
							sampleImag = Float.intBitsToFloat(imag); 
							
							// both values are stored as real parts
							fitResults[idxCounter][0] = new Complex(sampleReal, 0);
							secondaryResults[idxCounter][0] = new Complex(sampleImag,0);
						}
						else
						{
							int real = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
								+ (data[firstIdx++]);
							int imag = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
								+ (data[firstIdx++]);
							
							fitResults[idxCounter][0] = new Complex(Float.intBitsToFloat(real), Float.intBitsToFloat(imag));
							
							if(measurementMode == 2)
							{
								int real2 = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
										+ (data[firstIdx++]);
								int imag2 = (data[firstIdx++] << 24) + (data[firstIdx++] << 16) + (data[firstIdx++] << 8)
										+ (data[firstIdx]);
								
								secondaryResults[idxCounter][0] = new Complex(Float.intBitsToFloat(real2), Float.intBitsToFloat(imag2));
							}
						}
					}
					fitCounts[idxCounter]++;
					
					// The last set of the spectrum finishes it and resets lastParameter to -1, so
					// the next set has to be 0 again.
					if ( (sineFitStack.length - 1) == idxCounter ) // last set of the spectrum
					{
						FrequencySpectrum res = buildFitResults();
						// attach optional data
						if (res != null)
							res.setCommentary("Range: " + rangeList.toString());
						
						// same notes as the single-frequency path above: over-current / over-voltage markers
						if(res != null && hasPrimaryNote())
							res.setCommentary(res.getCommentary() +"\n"+ OCD_MARKER);
						
						if(res != null && hasSecondaryNote())
							res.setCommentary(res.getCommentary() +"\n"+ OVD_MARKER);
						if (res != null)
							addSpectra(new FrequencySpectrum[] {res});

						rangeList.clear();
						blockCount++;
						
						// Modes 2 and 3 add a second spectrum built from secondaryResults. This
						// must come after createSpectrum, because both reset fitCounts.
						if(measurementMode == 2 || measurementMode == 3) 
							addSpectra(new FrequencySpectrum[] {createSecondarySpectrum()});
						 
						lastParameter = -1;	
					}
					else
					{
						lastParameter = idxCounter;
					}
				}
			}
		}
		else if (subCmd == 0xBA)
			// a signed 32-bit value in millionths (an offset can be negative)
			measuredValue = ((data[0] << 24) + (data[1] << 16) + (data[2] << 8) + (data[3])) / 1000000.0;
		else if (subCmd == 0x37)
			parseAdcData(data);
		else if (subCmd == 0xF0)
		{
			if (data[0] == 0x04)
				logLutValue = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			else
				MathDspUtils.printTimestamped("unknown logLutCtrlCmd: " + data[0]);
		}
		else if(subCmd == 0xb7)
		{
			parseCompensationFrame(data);
		}
		else if(subCmd == 0xb1)
		{
			parseRawData(data);
		}
		else if (subCmd == 0xb3)
		{
			parseMuxChannels(data);
		}
		else if (subCmd == 0xff)
		{
			parseRawData(data);
		}	
		else if (subCmd == 0xbe)
		{
			if(data[0] == 0x01) {
				deviceInfo1= new int[]{data[1],data[2],data[3],data[4]};
				System.out.println(MathDspUtils.intsToHex(deviceInfo1));
			}
			else if(data[0] == 0x02) {
				deviceInfo2= new int[]{data[1],data[2],data[3],data[4],data[5],data[6]};					
			}
			else if(data[0] == 0x03) {
				channelSelect= data[1];
			}
		}
		else if (subCmd == 0xdf)
		{
			if (data[0] == 0x13)
			{
				compensationValue = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			}
			else if (data[0] == 0x01)
			{
			}
			else if (data[0] == 0x25)
			{
				measurementInfo = new int[3];
				measurementInfo[0] = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]);
				measurementInfo[1] = (data[5] << 24) + (data[6] << 16) + (data[7] << 8) + (data[8]);
				measurementInfo[2] = (data[9] << 24) + (data[10] << 16) + (data[11] << 8) + (data[12]);
			}
			else if(data[0] == 0x2A)
			{
				// Option 0x2A carries two raw bytes followed by a big-endian 8-byte double.
				calibrationA = new double[] {
						data[1],data[2], Double.longBitsToDouble(
						((long)data[3] << 56) + ((long)data[4] << 48) + ((long)data[5] << 40)
						+ ((long)data[6] << 32) + ((long)data[7] << 24)
						+ ((long)data[8] << 16) + ((long)data[9] << 8) + (data[10]))
				};
			}
			else if (data[0] == 0x2C)
			{
				// Option 0x2C carries one raw byte followed by a big-endian 8-byte double.
				calibrationB = new double[] {
						data[1], Double.longBitsToDouble(
						((long)data[2] << 56) + ((long)data[3] << 48) + ((long)data[4] << 40)
						+ ((long)data[5] << 32) + ((long)data[6] << 24)
						+ ((long)data[7] << 16) + ((long)data[8] << 8) + (data[9]))
				};
			} 
			else if (data[0] == 0x2E)
			{
				calibrationC = new double[] {
						data[1]
				};
			} 

			else if (data[0] == 0x30)
			{
				calibrationD = new double[] {
						data[1]
				};
			} 
			else if ( data[0] == 0x32)
			{
				if (basisBoard != null && basisBoard instanceof AdcInfoReader) {
					((AdcInfoReader) basisBoard).setAdcData(data);
				} else {
					MathDspUtils.printTimestamped("this.basisBoard is not BISfe1807 -> parse data with Optionbyte " + MathDspUtils.intsToHex(new int[]{50}) + " is not implemented.");
				}
			}
			
			// The hex dump runs for every 0xDF option, including unknown ones.
			HexDump.printHex(data);
		}
		else if(subCmd == 0xC1)
		{
			if(data[0] == 0x04)
			{		
				preParameterValue = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));	
			}
			else if(data[0] == 0x05)
			{
				extMuxIndex = data[1];
			}
			else
			{
				// All other options carry a float at bytes 2..5 and do not use byte 1.
				parameterValue = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]));
			}
		}
		else if (subCmd == 0xD1)
		{
			forwardData(data);
		}
		else if (subCmd == 0x98)
		{
			if(data[0] == 0x03)
			{
				frequencyRangeMin = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
				frequencyRangeMax = Float.intBitsToFloat((data[5] << 24) + (data[6] << 16) + (data[7] << 8) + (data[8]));		
			}
		}
		else
			return super.handleFrame(subCmd, data);
	
		// Every tag handled here reports true, even when its option byte was unknown or logged as
		// an error.
		return true;
	}
		
	/**
	 * returns the compensation command (0xB6) with option 0x01
	 */
	public static int[] getCompensationOption1Command()
	{
		int command[] = MathDspUtils.newFrame(0xB6, 2);
		command[2] = 0x17;
		command[3] = 1;
		return command;
	}
	
	/**
	 * returns the compensation command (0xB6) with option 0x03
	 */
	public static int[] getCompensationOption3Command()
	{
		int command[] = MathDspUtils.newFrame(0xB6, 2);
		command[2] = 0x17;
		command[3] = 3;
		return command;
	}
	

	/**
	 * returns the command to set the open, short and load values of a channel and row
	 */
	public static int[] getSetCompensationValuesCommand(int channel, int mode, double openR, double openI, double shortR, double shortI, double loadR, double loadI)
	{
		int command[] = MathDspUtils.newFrame(0xB6, 29);
		command[2] = 0x17;
		command[3] = 0x02;
		
		command[4] = channel;
		command[5] = (mode >> 8) & 0xFF;
		command[6] = (mode) & 0xFF;
				
		int intFormat= Float.floatToIntBits((float) openR);
		command[7] = intFormat >>> 24;
		command[8] = (intFormat >> 16) & 0xFF;
		command[9] = (intFormat >> 8) & 0xFF;
		command[10] = (intFormat ) & 0xFF;
		
		intFormat= Float.floatToIntBits((float) openI);
		command[11] = intFormat >>> 24;
		command[12] = (intFormat >> 16) & 0xFF;
		command[13] = (intFormat >> 8) & 0xFF;
		command[14] = (intFormat ) & 0xFF;
		
		intFormat= Float.floatToIntBits((float) shortR);
		command[15] = intFormat >>> 24;
		command[16] = (intFormat >> 16) & 0xFF;
		command[17] = (intFormat >> 8) & 0xFF;
		command[18] = (intFormat ) & 0xFF;
		
		intFormat= Float.floatToIntBits((float) shortI);
		command[19] = intFormat >>> 24;
		command[20] = (intFormat >> 16) & 0xFF;
		command[21] = (intFormat >> 8) & 0xFF;
		command[22] = (intFormat ) & 0xFF;
		
		intFormat= Float.floatToIntBits((float) loadR);
		command[23] = intFormat >>> 24;
		command[24] = (intFormat >> 16) & 0xFF;
		command[25] = (intFormat >> 8) & 0xFF;
		command[26] = (intFormat ) & 0xFF;
		
		intFormat= Float.floatToIntBits((float) loadI);
		command[27] = intFormat >>> 24;
		command[28] = (intFormat >> 16) & 0xFF;
		command[29] = (intFormat >> 8) & 0xFF;
		command[30] = (intFormat ) & 0xFF;
		
		return command;
	}
	
	/**
	 * parse the compensation frame
	 */
	private void parseCompensationFrame(int[] data)
	{
		if (data[0] == 0x01)
			deviceRange = (data[1] << 8) + (data[2]);
		else if (data[0] == 0x02)
		{
			// The array has room for six values. Three fixed floats take three of them, so more
			// than three trailing entries overflow it.
			compensationParams = new double[6];
			int idx = 0;

			int real0 = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]);
			compensationParams[idx++] = Float.intBitsToFloat(real0);
			int real1 = (data[5] << 24) + (data[6] << 16) + (data[7] << 8) + (data[8]);
			compensationParams[idx++] = Float.intBitsToFloat(real1);
			int real2 = (data[9] << 24) + (data[10] << 16) + (data[11] << 8) + (data[12]);
			compensationParams[idx++] = Float.intBitsToFloat(real2);

			int startIdx = 13;
			// entries of five bytes: type 0x01 is a value in millionths, other types are integers
			for (int i = startIdx; data.length > i;)
			{
				if (data[i] == 0x01)
				{
					double voltage = ((data[i + 1] << 24) + (data[i + 2] << 16) + (data[i + 3] << 8)
							+ (data[i + 4]));
					voltage /= 1000000;

					compensationParams[idx++] = voltage;
					i = i + 5;
				}
				else
				{
					int intVal = (data[i + 1] << 24) + (data[i + 2] << 16) + (data[i + 3] << 8) + (data[i + 4]);

					// type 0x03 holds the setup mode
					if (data[i] == 0x03)
					{
						// The device value 2 maps to MODE_SECONDARY, and any other value maps to
						// DEFAULT_MODE.
						if (intVal == 2)
						{
							intVal = MeasurementSetup2.MODE_SECONDARY;
						}
						else
						{
							intVal = MeasurementSetup2.DEFAULT_MODE;
						}
					}
					compensationParams[idx++] = intVal;
					i = i + 5;
				}
			}
		}
		else if (data[0] == 0x10)
		{
			compensationStatus = 0x10;
			System.out.println("compensationStatus = SETUP_COMPENSATE_OSL");
		}
		else if (data[0] == 0x13)
		{
			compensationStatus = 0x13;
			System.out.println("compensationStatus = SETUP_COMPENSATE_OSL_OPEN");
		}
		else if (data[0] == 0x14)
		{
			compensationStatus = 0x14;
			System.out.println("compensationStatus = SETUP_COMPENSATE_OSL_SHORT");
		}
		else if (data[0] == 0x15)
		{
			compensationStatus = 0x15;
			System.out.println("compensationStatus = SETUP_COMPENSATE_OSL_LOAD");
		}
		else if (data[0] == 0x31)
		{
			compensationStep = 0x31;
		}
		else if (data[0] == 0x32)
		{
			compensationStep = 0x32;
		}
		else if (data[0] == 0x33)
		{
			int sineFitVal = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]);
			sineFitValue = Float.intBitsToFloat(sineFitVal);
		}
		
		// float values of four bytes each, appended to the spectrum data
		else if(data[0] == 0x04)
		{
			// One option byte is followed by 4-byte floats. Leftover bytes beyond a multiple of
			// four are ignored, e.g. 10 bytes give 2 floats.
			int size= (data.length-1)/4;
			int idx=1;
			double[] spectrum= new double[size];
			for(int i=0;i<size;i++)
				spectrum[i] = Float.intBitsToFloat((data[idx++] << 24) +(data[idx++] << 16) + (data[idx++] << 8) + (data[idx++]));
			
			// Each frame is appended to frequencies. Null or an empty array starts a new buffer.
			if(frequencies == null)
				frequencies = spectrum.clone();
			else if(frequencies.length != 0)
			{
				double[] cur= frequencies.clone();				
				frequencies= new double[cur.length+size];
				System.arraycopy(cur,0,frequencies,0,cur.length);
				System.arraycopy(spectrum,0,frequencies,cur.length,size);
			}
			else
				frequencies = spectrum.clone();
		}
		else if(data[0] == 0x17)
		{
			double[] original = new double[8];
			int idx=1;
			
			// A long frame holds one raw byte, a 16-bit value and three complex floats, which fill
			// indices 0 to 7. This needs at least 28 data bytes.
			if(data.length > 2)
			{
				original[0]= data[idx++];
				original[1]= 256*data[idx++]+data[idx++];
				
				int startPos = 2;
				int maxCompReg = 7;
				
				// three complex values
				for( int comPos=startPos;comPos<maxCompReg;)
				{
					int real0 = (data[idx++] << 24) + (data[idx++] << 16) + (data[idx++] << 8) + (data[idx++]);
					int imag0 = (data[idx++] << 24) + (data[idx++] << 16) + (data[idx++] << 8) + (data[idx++]);
					
					Complex z0 = new Complex(Float.intBitsToFloat(real0), Float.intBitsToFloat(imag0));
					
					original[comPos++]= z0.getReal();	
					original[comPos++]= z0.getImag();
				}
			}
			else
			{
				// A frame of one or two bytes is stored as its raw bytes without the option byte.
				original = new double[data.length-1];
				
				for(int i=0;i<original.length;i++)
					original[i] = data[idx++];
			}
			compensationData.add(original);
			System.out.println("compensation data from device " +  MathDspUtils.intsToHex(data));
		}
	}
	
	/*
	 * store the raw data
	 */
	private void parseRawData(int[] data)
	{
		rawData= new int[data.length];
		for(int i=0;i<data.length;i++)
			rawData[i] = data[i];
	}
	
	/**
	 * parse the mux channel setting, the last two values of each group are swapped
	 * @param data 
	 */
	private void parseMuxChannels(int[] data)
	{
		int i=0;
		while(i < data.length)
		{
			// Each group holds four values, and the last two are swapped. For example, 1 2 3 4 is
			// stored as 1 2 4 3. The length must be a multiple of 4.
			int[] muxPattern = new int[4];
			muxPattern[0] = data[i++];
			muxPattern[1] = data[i++];
			muxPattern[3] = data[i++];
			muxPattern[2] = data[i++];
			muxChannels.addElement(muxPattern);
		}
	}
	
	
	@Override
	protected final boolean parseEventBuffer(int[] data)
	{
		eventBuffer = data.clone();
		System.out.println("Eventbuffer: " + MathDspUtils.intsToHex(data));
		return true;
	}
	
	
	@Override
	protected final boolean parseSystemStatus(int[] data)
	{
		systemStatus = data.clone();
		System.out.println("SystemStatus: " + MathDspUtils.intsToHex(data));
		return true;
	}

	
	/**
	 * parse the byte array into an firmware version number
	 * @param data byte array that comes from device after frame version call
	 */
	
	@Override
	protected final boolean parseFirmwareVersion(int[] data)
	{
		if(data[0] == 0x01)
		{
			int subSystem = data[1];
			int versionMajor= ((data[2] << 8) + data[3]);
			int versionMinor= ((data[4] << 8) + data[5]);
			
			if(firmwareInfo != null)
			{
				firmwareInfo.setArmFirmware(versionMajor, versionMinor, subSystem);
			}
			return true;
		}
		return false;
	}
	
	
	
	@Override
	protected final boolean parseDeviceId(int[] data)
	{		
		// The payload is wrapped as 23, length, payload, 23 so that DeviceHardwareInfo.parse can read it.
		DeviceHardwareInfo deviceId = DeviceHardwareInfo.parse(
				MathUtil.concat(
						MathUtil.concat(new int[]{23, data.length}, data),
						new int[]{23})
				);
		
		this.hardwareInfo = deviceId;
		return true;
	}
	

	/**
	 * parse the received sineFit parameters of the device
	 * @return always true
	 */
	
	protected final boolean parseSineFitData(int[] data)
	{		
		if(setup == null)
		{
			MathDspUtils.printTimestamped("sineFit DataStructure is not initialized");
			return true;
		}
		
		if(sineFitStack == null)
			MathDspUtils.printTimestamped("sineFit DataStructure is not initialized");
		else if (sineFitStack.length <= setIndex)
			MathDspUtils.printTimestamped("incoming SineFitParameterSet is out of range... reseting Parameterstack ...");
		else if (fitCounts[setIndex] >= setup.getRow(setIndex)[5])
		{
			MathDspUtils.printTimestamped("StreamingMode .... out of sync (" + (lastParameter + 1) + " " + setIndex + ")");
		}
		else
		{
			double current[] = new double[3];
			
			int startIdx = 0;
			{
				// Real
				long sinWayPart1 = ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[0] = sampler.scaleValue(true, BigDecimal.valueOf(sinWayPart1));
				
				// Sine				
				long sinWayPart2 = ((long)data[startIdx++] << 40) + ((long)data[startIdx++] << 32) + ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[1] = sampler.scaleValue(false, BigDecimal.valueOf(sinWayPart2));
				
				// Cosine
				long sinWayPart3 = ((long)data[startIdx++] << 40) + ((long)data[startIdx++] << 32) + ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[2] = sampler.scaleValue(false, BigDecimal.valueOf(sinWayPart3));
				
				// give the values to the sineFit Class
				if (setup.getRow(setIndex)[0] != 0)
				{
					sineFitStack[setIndex].setRightHandSide(
							current[0],
							current[1],
							current[2]
							);
					
					Object[] fitValues = sineFitStack[setIndex].solveWithOffset();
				
					// fill dataMatrix
					fitResults[setIndex][fitCounts[setIndex]] = (Complex) fitValues[0];
					sampleReal = (Double) fitValues[1];
				}
				else
				{
					// Rows whose first parameter is 0 store the real value divided by row
					// parameter 2 instead of using a fit.
					fitResults[setIndex][fitCounts[setIndex]] = new Complex(current[0]/setup.getRow(setIndex)[2]);	
					System.out.println( current[0]);
				}
			}
			
			// secondary sineFit
			{	
				// Real
				long sinWayPart1 = ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[0] = sampler.scaleValue(true, BigDecimal.valueOf(sinWayPart1));
				
				// Sine				
				long sinWayPart2 = ((long)data[startIdx++] << 40) + ((long)data[startIdx++] << 32) + ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[1] = sampler.scaleValue(false, BigDecimal.valueOf(sinWayPart2));
				
				// Cosine
				long sinWayPart3 = ((long)data[startIdx++] << 40) + ((long)data[startIdx++] << 32) + ((long)data[startIdx++] << 24) + (data[startIdx++] << 16) + (data[startIdx++] << 8) + (data[startIdx++]);
				current[2] = sampler.scaleValue(false, BigDecimal.valueOf(sinWayPart3));
				
				if (setup.getRow(setIndex)[0] != 0)
				{
					// secondarySineFits is only created by prepareSetup for drive modes 1 or 2, so
					// streaming needs one of those modes.
					secondarySineFits[setIndex].setRightHandSide(
							current[0],
							current[1],
							current[2]
							);
						
					Object[] fitValues = secondarySineFits[setIndex].solveWithOffset();
				
					// fill dataMatrix
					secondaryResults[setIndex][fitCounts[setIndex]] = (Complex) fitValues[0];
					
					t = ((Double) fitValues[1]) * 4.35;
					
					t = ((Double) fitValues[1]);
				}
				else
				{
					secondaryResults[setIndex][fitCounts[setIndex]] = new Complex(current[0]/setup.getRow(setIndex)[2]);	
					System.out.println( current[0]);
				}
			}

			fitCounts[setIndex]++;
			
			// end of stream in Cyclic acquisition
			if ( (secondarySineFits.length - 1) == setIndex && (int) setup.getRow(setIndex)[5] == fitCounts[setIndex])
			{
				FrequencySpectrum[] res= new FrequencySpectrum[]{buildFitResults(),createSecondarySpectrum()};
				
				addSpectra(res);
				
				lastParameter = -1;
				setIndex = 0;
			}
			else
			{
				lastParameter = setIndex;
				setIndex += 1;
			}		
		}
		return true;
	}
	
	
	
	/**
	 * returns the spectrum of the secondary sine fit
	 * @return the spectrum or null if the data structure was not complete
	 */
	private FrequencySpectrum createSecondarySpectrum()
	{	
		// Each secondary spectrum entry uses the first sample of its set and the frequency of the
		// secondary fit. The sample buffers and counts are reset afterwards.
		FrequencySpectrum res= new FrequencySpectrum(fitResults.length);
		try
		{
			for(int i=0;i<fitResults.length;i++)
			{
				res.setValue(i, new Complex(secondaryResults[i][0].getReal(),
						secondaryResults[i][0].getImag()), secondarySineFits[i].getFrequency());
				
				secondaryResults[i]= new Complex[secondaryResults[i].length];
				fitCounts[i] = 0;
			}
			return res;
		}
		catch(Exception global)
		{
			MathDspUtils.printTimestamped("Stack not corretly send ... resetting dataStructure");
			for(int i=0;i<sineFitStack.length;i++)
			{	
				secondaryResults[i]= new Complex[secondaryResults[i].length];
				fitCounts[i] = 0;		
			}
		
			return null;
		}
	}
	
	@Override
	protected final FrequencySpectrum buildFitResults()
	{
		FrequencySpectrum res= new FrequencySpectrum(fitResults.length);
		try
		{
			for(int i=0;i<fitResults.length;i++)
			{
				// This reads only index 0 of each set, then clears the row and resets its sample
				// count. It must run before createSecondarySpectrum, because that call resets the
				// counts again.
				res.setValue(i, new Complex(fitResults[i][0].getReal(), fitResults[i][0].getImag()), sineFitStack[i].getFrequency());
				fitResults[i]= new Complex[fitResults[i].length];
				fitCounts[i] = 0;
			}
		}
		catch(Exception global)
		{
			MathDspUtils.printTimestamped("Stack not corretly send ... resetting dataStructure");
			for(int i=0;i<sineFitStack.length;i++)
			{
				fitResults[i]= new Complex[fitResults[i].length];
				fitCounts[i] = 0;
			}
			return null;
		}
		if(timestamp != null)
			res.date = timestamp;
		if(highResolutionTimestamp && lastTime != Long.MIN_VALUE)
			res.timeStamp = new Date(lastTime);
		// IDs are built as "ID<marker>_<n>" with a running counter. A pending mark adds
		// "marked_<m>" once and is then cleared.
		if(markerId != -1)
			res.setRecording("ID" + markerId + "_" + idCounter++);
		if(markPending)
		{
			res.setRecording(res.getRecording() + "marked_" + markCounter++);
			markPending = false;
		}
		return res;
	}
	
	/**
	 * creates the name of the external MUX for the modules 7 and 9
	 */
	private void updateExtPortName()
	{
		// Only modules 7 and 9 get a name. For other modules the previous name is kept. For
		// example, module 9 with 64 channels gives "MUX64 (Ext)", and an unknown count gives
		// "MUX32 (Ext)".
		if(extPortModule == 9 || extPortModule == 7)
		{
			extPortName = "MUX";
			if(extPortChannelCount > 0)
				extPortName = extPortName + extPortChannelCount;
			else
				extPortName = extPortName + "32";
			extPortName = extPortName + " (Ext)";
		}
	}
	
	/**
	 * creates the name of the internal MUX for the modules 7 and 9
	 */
	private void updateInternalMuxName()
	{
		if(internalMuxModule == 7 || internalMuxModule == 9)
		{
			internalMuxName = "MUX";
			if(internalMuxChannelCount > 0)
				internalMuxName = internalMuxName + internalMuxChannelCount;
			else
				internalMuxName = internalMuxName + "32";
			internalMuxName = internalMuxName + " (Int)";
		}
	}
	
	@Override
	protected final boolean parseGenericFrame(int[] data)
		throws 	MessageException, 
				TimeoutException, 
				ConnectionException,
				DeviceException, 
				ChannelException, 
				CommandException
	{
		// Empty frames are accepted without being recorded or passed on.
		if(data.length == 0)
			return true;
		parseRawData(data);
		return super.parseGenericFrame(data);
	}
	
	/**
	 * parse the ADC samples (14 bit in two bytes) into the time data
	 */
	private void parseAdcData(int[] data)
	{
		if(data.length < 2)
		{
			MathDspUtils.printTimestamped("Something's wrong with the ADC-Data-Frame - not enough data "
					+ MathDspUtils.intsToHex(data));
			return;
		}
		if(data.length % 2 != 0)
		{
			MathDspUtils.printTimestamped("Something's wrong with the ADC-Data-Frame "
					+ MathDspUtils.intsToHex(data));
			return;
		}
		if(timeData == null)
		{
			MathDspUtils.printTimestamped("Could parse TimeData... DataStrukture not Initialized "
					+ MathDspUtils.intsToHex(data));
			return;
		}
		int i = 0;
		while(i < data.length)
		{
			// Two big-endian bytes hold one sample, and only the low 14 bits are used. For
			// example, FF FF gives 0x3FFF.
			int raw = (data[i++] << 8) + data[i++];
			int tmp = raw & 0x3fff;
			// adcCounter is never reset here, so the caller has to reset it before each
			// acquisition.
			timeData.setYAt(adcCounter, sampler.convertRaw(tmp));
			if(adcCounter % 100 == 0)
				System.out.println(" adc data: counter " + adcCounter + " value " + sampler.convertRaw(tmp));
			adcCounter++;
		}
	}

	@Override
	public final byte[] getSyncBytes(double time)
	{
		/**
		 *  Sync Sample Rate (Ticks)
		 *	This Field containes the Time interval between the samples being taken in Ticks
		 *	Tick = 50ns
		 */
		
		time= getSyncValue(time);
		
		byte[] res =  new byte[]{0x29,0x05,0x00,0x00,0x00,0x00,0x00,0x29};
		// One tick is 50 ns, so seconds are multiplied by 20,000,000 and the device adds 5 ticks.
		// For example, 1 µs gives 20 - 5 = 15 ticks.
		long count= (long)(time*20000000);		
		count  -= 5;
	
		if(count < 0) count = 0;
		// The tick count is limited to 32 bits and written big-endian into bytes 3..6. Byte 2
		// stays 0.
		if(count > 0xFFFFFFFFl) count= 0xFFFFFFFFl;
		
		res[3] = (byte) ((count>>24) & 0xFF);
		res[4] = (byte) ((count>>16) & 0xFF);
		res[5] = (byte) ((count>>8) & 0xFF);
		res[6] = (byte) ((count) & 0xFF);
		return res;
	}
	
	@Override
	public final double getSyncValue(double time)
	{
		double elnino= time;	
		// The time is limited to 0..200 s. Positive values below 300 ns are raised to 300 ns.
		if(time > 200)
		{
			elnino =200;
		}
		else if(time > 0 & time < 3e-7)
		{
			elnino = 300e-9;
		}
		else if(time <= 0)
		{
			elnino = 0;
		}
		// Seconds
		return elnino;
	}
	
	public final double[] getCalibrationA()
	{
		return calibrationA;
	}
	
	/**
	 * reset calibrationA array to initial value
	 */
	public final void resetCalibrationA()
	{
		calibrationA = null;
	}
	public final double[] getCalibrationB()
	{
		return calibrationB;
	}
	
	/**
	 * reset calibrationB array to initial value
	 */
	public final void resetCalibrationB()
	{
		calibrationB = null;
	}
	
	public final double[] getCalibrationC()
	{
		return calibrationC;
	}
	
	/**
	 * reset calibrationC array to initial value
	 */
	public final void resetCalibrationC()
	{
		calibrationC = null;
	}
	
	public final double[] getCalibrationD()
	{
		return calibrationD;
	}
	
	/**
	 * sets frequencyRangeMax to -1, the parameter is not used
	 */
	public final void resetFrequencyRangeMax(float frequencyRangeMax)
	{
		// The argument is ignored and the field is set to -1.
		this.frequencyRangeMax = -1;
	}
	
	/**
	 * @return the frequencyRangeMax
	 */
	public final float getFrequencyRangeMax()
	{
		return frequencyRangeMax;
	}
	
	/**
	 * sets frequencyRangeMin to -1, the parameter is not used
	 */
	public final void resetFrequencyRangeMin(float frequencyRangeMin)
	{
		this.frequencyRangeMin = -1;
	}
	
	/**
	 * @return the frequencyRangeMin
	 */
	public final float getFrequencyRangeMin()
	{
		return frequencyRangeMin;
	}
	
	/**
	 * reset calibrationD array to initial value
	 */
	public final void resetCalibrationD()
	{
		calibrationD = null;
	}
	
	
	/**
	 * returns the command 0xB7 with option 0x02 for the given channel index
	 * 
	 */
	public static int[] getCompensationDataCommand(int idx)
	{
		int command[] = MathDspUtils.newFrame(0xB7, 3);
		command[2] = 0x17;
		command[3] = 0x02;
		command[4] = idx;
		return command;
	}
	
	
	
	/**
	 * returns the command 0xB7 with option 0x01
	 * 
	 */
	public static int[] getCompensationInfoCommand()
	{
		int command[] = MathDspUtils.newFrame(0xB7, 2);
		command[2] = 0x17;
		command[3] = 0x01;
		return command;
	}
	
	/**
	 * clear compensationData
	 */
	public final void clearCompensationData()
	{
		compensationData = new Vector<double[]>();
	}
	
	/**
	 * @return the compensationData
	 */
	public final Vector<double[]> getCompensationData()
	{
		return compensationData;
	}
	
	/**
	 * @return the IP address of the device (four octets) as answered to {@link de.dalrero.mathdsp.mux.CommandFactory#connect()}, null if not yet known
	 */
	public final int[] getIpAddress()
	{
		return ipAddress;
	}

	public final void setMarkerId(int id)
	{
		markerId = id;
	}
	
	/**
	 * marks the next spectrum, the marker is disabled afterwards
	 */
	public final void markNextSpectrum()
	{
		markPending = true;
	}

	
	/**
	 * disable ID and markers
	 */
	public final void resetMarkers()
	{
		// drop the date
		timestamp = null;
		
		markerId=-1; 
		
		markPending=false;
		
		idCounter=1;
		
		markCounter=1;
	}
	
	/**
	 * return the used internal MUX type
	 *		
	 * @return the name of the internal MUX or null if there is none
	 */
	public final String getInternalMuxName()
	{
		if (internalMuxModule <= 0) 
		{
			return null;
		}
		if(internalMuxName != null)
		{
			return internalMuxName;
		}
		return "EXT2";
	}
	
	/**
	 * return the used external MUX type
	 *		
	 * @return the name of the external MUX
	 */
	public final String getExtPortName()
	{
		return extPortName;
	}
	
	/**
	 * main port adapter name
	 * 	
	 * @return the name of the adapter or null if it is unknown
	 */
	public final String getExtPortAdapterName()
	{
		if (extPortModule == 1)
			return "MEA";
		else if (extPortModule == 2)
			return "EXTMUX32";
		else if (extPortModule == 3)
			return "ECISadapter";
		else if (extPortModule == 4)
			return "SLIDE CHIP ADAPTER";
		else if (extPortModule == 5)
			return "EXT PORT ADAPTER 1709";
		else if (extPortModule == 6)
			return "SLIDE CHIP ADAPTER 1910";
		else if (extPortModule == 7)
			return extPortName;
		else if (extPortModule == 9)
			return extPortName;
		// MUX 96 max
		else if (extPortModule == 8)
			return "MUX96";
		
		return null;
	}
	

	
	/**
	 * creates the EIT device
	 * 
	 * @param channelCount channelCount from the B5 command
	 */
	public final void createEitDevice(int channelCount)
	{
		// The EIT device sends commands with tag 0xC4 and receives data with tag 0xB8. This is why
		// 0xB8 frames reach it first while a measurement is running.
		eitDevice = new EitDevice(0, 
				new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
		eitDevice.setChannelCount(channelCount);
		
		eitDevice.commandTag = 0xc4;
		
		eitDevice.measureTag = 0xb8;
		
		int[] deviceID = new int[]{0x00, 0x2F, 0x0406};
		DeviceFirmwareInfo castorDeviceID = new DeviceFirmwareInfo();
		castorDeviceID.setHardwareId(DeviceType.EITSYSTEM.getProjectId());
		castorDeviceID.setArmFirmware(12, 3, 24);
		
		castorDeviceID.setExtraIds(deviceID);
		
		eitDevice.setDeviceId(castorDeviceID);
		
		eitConfigured = true;
	}
	
	public final EitDevice getEitDevice()
	{
		return eitDevice;
	} 
	
	private boolean hasPrimaryNote()
	{
		return primaryNote;
	}

	private boolean hasSecondaryNote()
	{
		return secondaryNote;
	}

	private void clearPrimaryNote()
	{
		primaryNote = false;
	}

	private void clearSecondaryNote()
	{
		secondaryNote = false;
	}

	@Override
	public final BatteryModeController getControlPanel()
	{
		return batteryController;
	}

	public final boolean isEitConfigured()
	{
		return eitConfigured;
	}
	
	public final void setEitMeasurementStarted(boolean eitMesure)
	{
		eitMeasurementStarted = eitMesure;
	}

	/**
	 * draws the measurable impedance range for the given amplitude and returns a warning text
	 */
	public static String updateAmplitudeRangePlot(double amplitude, double minVoltAmp, double maxVoltAmp, double minCurrAmp,
			double maxCurrAmp, boolean isImpedanceClipper, int defaultTZ, CommandFactory.VoltageRange voltage, Plotter inf)
	{
		double minAmp = 0;
		double maxAmp = 0;
		
		String hint = "";
		boolean warning = false;
		
		// An amplitude of -0.001 clears the plot and returns an empty hint.
		if(amplitude == -0.001)
		{
			inf.clearSignals();
			inf.repaint();
			return hint;
		}

		if(isImpedanceClipper)
		{
			minAmp = minVoltAmp;
			maxAmp = maxVoltAmp;
		}
		else
		{
			minAmp = minCurrAmp;
			maxAmp = maxCurrAmp;
		}
		
		if(isImpedanceClipper && voltage != null)
		{
			maxAmp = voltage.getAmplitude();
		}
		
		// The amplitude is clamped to the amplitude range. Only the voltage clipper mode warns
		// when it is above the maximum.
		if (amplitude > maxAmp)
		{
			amplitude = maxAmp;
			if(isImpedanceClipper )
				warning = true;
		}
		if (amplitude < minAmp)
		{
			amplitude = minAmp;
		}
		
		// HANDLE TIA
		double minI = 0.0;
		double maxI = 0.0;
		
		// The TIA code picks the resistor bounds. Codes not listed leave them at 0.
		switch(defaultTZ){
			case 1:minI = 100.0; maxI = 100.0; break;
	        case 2:minI = 10000.0; maxI = 10000.0;  break;
	        case 4:minI = 1000000.0; maxI = 1000000.0;  break;
			case 5:minI = 100000000.0; maxI = 100000000.0;  break;
	        case 6:minI = 100000000.0; maxI = 100.0;  break;
	        default: break;
		}
		
		Impedance imax; 
		Impedance imin;
		
		if(isImpedanceClipper)
		{
			// The 20 subtracted from each bound and the 1 pF in parallel shape the boundary
			// curves. For example, minI 100 with an amplitude equal to minAmp gives 80.
			imax = Impedance.ohmic((minI*amplitude/minAmp) - 20);
			imax.parallel(Impedance.capacitor(1e-12));
			
			imin = Impedance.ohmic((maxI*amplitude/maxAmp) - 20);
			
			if(warning)
				hint =  "Warning: Value for excitation amplitude may be out of range. "
					+ "The maximum measurable value is " + maxAmp + "V";
				
		}
		else
		{
			if(amplitude*maxI > maxAmp)
			{
				hint =  "Warning: Excitation amplitude to high for current range, "
						+ "select higher current range or lower amplitude!";
				imin = Impedance.ohmic(0);
				imax = Impedance.ohmic(0);
			}
			else if(amplitude*minI < minAmp)
			{
				hint =  "Warning: Excitation amplitude to low for current range, "
						+ "select lower current range or higher amplitude!";
				imin = Impedance.ohmic(0);
				imax = Impedance.ohmic(0);
			}
			else
			{
				// The lower bound is clamped to 0.01..1E9, which keeps it positive on the log
				// plot.
				imin = Impedance.ohmic(Math.max(0.01, Math.min(1E9, minAmp/amplitude - 20)));
				imax = Impedance.ohmic((maxAmp/amplitude) - 20);
				imax.parallel(Impedance.capacitor(1e-12));
			}
		}
		
		inf.clearSignals();
		// logarithmic frequency axis
		double[] set= MathUtil.logspace(0.1, 10000000.0, 1001);
		          
		FrequencySpectrum minSigBry = new FrequencySpectrum(imin, set);
		FrequencySpectrum maxSigBry = new FrequencySpectrum(imax, set);
		
		Signal minSig = new Signal(set, minSigBry.getMagnitudes(), "Min");
		inf.addSignal(minSig);
		Signal maxSig = new Signal(set, maxSigBry.getMagnitudes(), "Max");
		inf.addSignal(maxSig);
				
		inf.addSignalPair(minSig, maxSig);
		inf.setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
		
		inf.setZoomValues(new double[] {0.1, 0.01, 1E7, 1E9});
		
		inf.setXMajorTicks(false);
		inf.setYMajorTicks(false);
		inf.setXMinorTicks(false);
		inf.setYMinorTicks(false);
		
		inf.resetLayout();
		
		inf.setVisible(true);
		
		if(hint != null && !hint.isEmpty() && !hint.isBlank())
			System.out.println("info " + hint);
		return hint;
	}
	
	/**
	 * sets the time the timestamps of the sample frames count from (applySetup sets it to now)
	 */
	public final void setStartTime(long time)
	{
		startTime = time;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
	
}
