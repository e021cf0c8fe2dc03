/*
 * Describes a simpler front-end model to the PGStatDevice framework through fixed lookup tables.
 * Each constructor hands the superclass static counts and codes, then calls initModes. initModes
 * builds the one-entry channel map, turns bypass on, attaches a DdsControl28Bit bound to this
 * instance and registers mode 4. Index lookups use 1 to 9 for the current decades 200mA to 2nA and
 * 10 for a per-instance offset or the custom label, and return -1, "unknown" or null otherwise.
 * Several option lists are empty arrays, and most label getters return null.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class BasicFrontEnd extends PGStatDevice{
	/**
	 * Static and not final, so all instances share it. channelCount4 also sizes the channel array
	 * in initModes, so raising it lengthens the map and fillChannelIndices numbers the extra
	 * entries.
	 */
	private static int channelCount4=1;
	/**
	 * Null until initModes allocates it; getChannelMap returns this same array.
	 */
	private int[] channels;
	private static int stageCount=3;
	private static int modeIndex=7;
	private static boolean ramp=false;
	private static int modeCode=0;
	/**
	 * Labels for getModeName index 10 and for getRangeLabel indexes 0 and 1.
	 */
	private String customRangeLabel="custom";
	private String voltageRange10V="10V";
	private String voltageRange1V="1V";
	private static double voltageLimitPos=10;
	private static double voltageFloor=-10;
	private static double sampleRate=0.01;
	private static int tagCount=9;
	private static int repeatCount=2;
	
	private static String currentRange200mA="200mA";
	private static String currentRange20mA="20mA";
	private static String currentRange2mA="2mA";
	private static String currentRange200uA="200µA";
	private static String currentRange20uA="20µA";
	private static String currentRange2uA="2µA";
	private static String currentRange200nA="200nA";
	private static String currentRange20nA="20nA";
	private static String currentRange2nA="2nA";
	
	/**
	 * Positive decade limits for getCurrentRangeValue indexes 1 to 9, each a tenth of the
	 * previous; index 2 gives 0.02, next to the "20mA" label in getModeName.
	 */
	private static double rangeLimit200mA=0.2;
	private static double rangeLimit20mA=0.02;
	private static double rangeLimit2mA=0.002;
	private static double rangeLimit200uA=0.0002;
	private static double rangeLimit20uA=0.00002;
	private static double rangeLimit2uA=0.000002;
	private static double rangeLimit200nA=0.0000002;
	private static double rangeLimit20nA=0.00000002;
	private static double rangeLimit2nA=0.000000002;
	/**
	 * Index 10 result of getCurrentRangeValue, as minOffset, highOffset and lowOffset are for the
	 * other three tables; all are private and never reassigned in this class, so they stay 0.
	 */
	private double zeroOffset=0;
	
	/**
	 * Negated limits, served by getVoltageRangeValue.
	 */
	private static double negativeRangeLimit200mA=-0.2;
	private static double negativeRangeLimit20mA=-0.02;
	private static double negativeRangeLimit2mA=-0.002;
	private static double negativeRangeLimit200uA=-0.0002;
	private static double negativeRangeLimit20uA=-0.00002;
	private static double negativeRangeLimit2uA=-0.000002;
	private static double negativeRangeLimit200nA=-0.0000002;
	private static double negativeRangeLimit20nA=-0.00000002;
	private static double negativeRangeLimit2nA=-0.000000002;
	private double minOffset=0;
	
	/**
	 * Positive limits again, served by getFrequencyAt.
	 */
	private static double highRangeLimit200mA=0.2;
	private static double highRangeLimit20mA=0.02;
	private static double highRangeLimit2mA=0.002;
	private static double highRangeLimit200uA=0.0002;
	private static double highRangeLimit20uA=0.00002;
	private static double highRangeLimit2uA=0.000002;
	private static double highRangeLimit200nA=0.0000002;
	private static double highRangeLimit20nA=0.00000002;
	private static double highRangeLimit2nA=0.000000002;
	private double highOffset=0;
	
	/**
	 * Negative limits, served by getPhaseAt.
	 */
	private static double negativeHighRangeLimit200mA=-0.2;
	private static double negativeHighRangeLimit20mA=-0.02;
	private static double negativeHighRangeLimit2mA=-0.002;
	private static double negativeHighRangeLimit200uA=-0.0002;
	private static double negativeHighRangeLimit20uA=-0.00002;
	private static double negativeHighRangeLimit2uA=-0.000002;
	private static double negativeHighRangeLimit200nA=-0.0000002;
	private static double negativeHighRangeLimit20nA=-0.00000002;
	private static double negativeHighRangeLimit2nA=-0.000000002;
	private double lowOffset=0;
	
	/**
	 * Constants behind the fixed getters; maxFrequency is 10E6, that is 1e7, and getVoltageStop
	 * returns it.
	 */
	private static double voltageThresholdPos=9;
	private static double voltageThresholdNeg=-9;
	private static double maxFrequency=10E6;
	private static double minFrequency=0.01;
	private static double settlingTime=9.5;
	private static double timeout=0.03;
	private static double delayTime=0.06;
	private static double minVoltage=-5;
	private static double maxVoltage=5;
	
	/**
	 * Forwards id and the three module flags, passing false and code 0 in the calibration and mode
	 * slots; copy uses this form.
	 */
	public BasicFrontEnd(int id, DeviceFirmwareInfo deviceId, boolean moduleA, boolean moduleB, boolean moduleC) {
		super(id, deviceId, channelCount4, moduleA, tagCount, moduleB, moduleC, modeIndex, stageCount, false, 0, repeatCount, 3);
		initModes();		
	}
	
	/**
	 * Passes the hardware info object where the other constructor passes firmware info. It ignores
	 * id and the three flags, passing device id 0, true for the first flag and false for the next
	 * two.
	 */
	public BasicFrontEnd(int id, DeviceHardwareInfo deviceId, boolean moduleA, boolean moduleB, boolean moduleC) {
		super(0, deviceId, channelCount4, true, tagCount, false, false,modeIndex , stageCount, false, 0, repeatCount, 3);
		initModes();		
	}
	
	/**
	 * The array must exist before fillChannelIndices writes into it, or that loop would throw
	 * NullPointerException. Bypass is then turned on, the DdsControl28Bit settings object is
	 * created with this device, and mode 4 is registered.
	 */
	private void initModes(){
		channels=new int[channelCount4];
		fillChannelIndices();
		setBypass(true);
		settings = new DdsControl28Bit(this);
		modes.add(4);
	}
	
	/**
	 * Stores 1-based channel numbers: slot i gets i+1, so with channelCount4 at 1 the map is {1}.
	 */
	private void fillChannelIndices(){
		for(int channel=0;channel<channelCount4;channel++){
			channels[channel]=channel+1;
		}		
	}

	/**
	 * Each call returns a new array, so callers may change it freely.
	 */
	@Override
	public int[] getAdcRanges() {
		return new int[]{1, 3, 2};
	}

	@Override
	public int[] getAdcSettings() {
		return new int[]{1, 0, 2};
	}

	/**
	 * These return zero-length arrays, not null, so callers can loop over them without a null
	 * check; this device lists no sample-rate, filter, gain, offset or band choices.
	 */
	@Override
	public int[] getSampleRates() {
		return new int[0];
	}

	@Override
	public int[] getFilterSettings() {
		return new int[0];
	}

	@Override
	public int[] getGainSettings() {
		return new int[0];
	}

	@Override
	public int[] getOffsetSettings() {
		return new int[0];
	}

	@Override
	public int[] getBandSettings() {
		return new int[0];
	}

	/**
	 * Maps 0, 1 and 2 to high, normal and low; other channels give null.
	 */
	@Override
	public String getChannelLabel(int channel){
    	switch(channel){
    	case 0:
    		return "high";
		case 1:
			return "normal";
		case 2:
			return "low";
		default:
			return null;
    	}
    }

	/**
	 * Labels for 1 to 9 line up with the value lookups; for example 6 gives "2µA" and 0.000002.
	 * Index 10 gives the custom label, and anything else gives "unknown".
	 */
	@Override
	public String getModeName(int range){
    	switch(range){
    	case 1:
    		return currentRange200mA;
    	case 2:
    		return currentRange20mA;
    	case 3:
    		return currentRange2mA;
    	case 4:
    		return currentRange200uA;
    	case 5:
    		return currentRange20uA;
    	case 6:
    		return currentRange2uA;
    	case 7:
    		return currentRange200nA;
    	case 8:
    		return currentRange20nA;
    	case 9:
    		return currentRange2nA;
    	case 10:
    		return customRangeLabel;
    	default:
    		return "unknown";
    	}
    }

	/**
	 * No event names; every index gives null, as it does for getRangeUnit, getTypeName,
	 * getStateName and getOptionName below.
	 */
	@Override
	public String getEventName(int range){
    	return null;
    }
	
	/**
	 * 0 gives 10V, 1 gives 1V and anything else gives "unknown".
	 */
	@Override
	public String getRangeLabel(int range) {
    	switch(range){
    	case 0:
    		return voltageRange10V;
    	case 1:
    		return voltageRange1V;
    	default:
    		return "unknown";
    	}
    }

	@Override
	public String getRangeUnit(int range){
    	return null;
    }
	
	@Override
    public String getTypeName(int range){
    	return null;
    }
	
	@Override
    public String getStateName(int range){
    	return null;
    }
	
	@Override
    public String getOptionName(int range){
    	return null;
    }
	
	/**
	 * 1 to 9 return the positive limits, 10 returns zeroOffset and any other index returns -1.
	 */
	@Override
	public double getCurrentRangeValue(int range){
    	switch(range){
    	case 1:
    		return rangeLimit200mA;
    	case 2:
    		return rangeLimit20mA;
    	case 3:
    		return rangeLimit2mA;
    	case 4:
    		return rangeLimit200uA;
    	case 5:
    		return rangeLimit20uA;
    	case 6:
    		return rangeLimit2uA;
    	case 7:
    		return rangeLimit200nA;
    	case 8:
    		return rangeLimit20nA;
    	case 9:
    		return rangeLimit2nA;
    	case 10:
    		return zeroOffset;
    	default:
    		return -1;
    	}
    }
	
	/**
	 * Negated table; for example 7 gives -0.0000002. A bad index also yields -1, so a negative
	 * result alone does not mark an invalid index.
	 */
	@Override
	public double getVoltageRangeValue(int range){
    	switch(range){
    	case 1:
    		return negativeRangeLimit200mA;
    	case 2:
    		return negativeRangeLimit20mA;
    	case 3:
    		return negativeRangeLimit2mA;
    	case 4:
    		return negativeRangeLimit200uA;
    	case 5:
    		return negativeRangeLimit20uA;
    	case 6:
    		return negativeRangeLimit2uA;
    	case 7:
    		return negativeRangeLimit200nA;
    	case 8:
    		return negativeRangeLimit20nA;
    	case 9:
    		return negativeRangeLimit2nA;
    	case 10:
    		return minOffset;
    	default:
    		return -1;
    	}
    }

	/**
	 * Ignores the index and returns 10; the next three methods return -10, 9 and -9 the same way.
	 */
	@Override
	public double getDacValueAt(int range){
    	return voltageLimitPos;
    }
	
	@Override
	public double getDacMinAt(int range){
    	return voltageFloor;
    }

	@Override
	public double getDacMaxAt(int range){
		return voltageThresholdPos;
	}

	@Override
	public double getDacStepAt(int range){
    	return voltageThresholdNeg;
    }
	
	/**
	 * Positive table with highOffset at index 10 and -1 outside 1 to 10.
	 */
	@Override
	public double getFrequencyAt(int range){
    	switch(range){
    	case 1:
    		return highRangeLimit200mA;
    	case 2:
    		return highRangeLimit20mA;
    	case 3:
    		return highRangeLimit2mA;
    	case 4:
    		return highRangeLimit200uA;
    	case 5:
    		return highRangeLimit20uA;
    	case 6:
    		return highRangeLimit2uA;
    	case 7:
    		return highRangeLimit200nA;
    	case 8:
    		return highRangeLimit20nA;
    	case 9:
    		return highRangeLimit2nA;
    	case 10:
    		return highOffset;
    	default:
    		return -1;
    	}
    }
	
	/**
	 * Negative table with lowOffset at index 10 and -1 outside 1 to 10.
	 */
	@Override
	public double getPhaseAt(int range){
    	switch(range){
    	case 1:
    		return negativeHighRangeLimit200mA;
    	case 2:
    		return negativeHighRangeLimit20mA;
    	case 3:
    		return negativeHighRangeLimit2mA;
    	case 4:
    		return negativeHighRangeLimit200uA;
    	case 5:
    		return negativeHighRangeLimit20uA;
    	case 6:
    		return negativeHighRangeLimit2uA;
    	case 7:
    		return negativeHighRangeLimit200nA;
    	case 8:
    		return negativeHighRangeLimit20nA;
    	case 9:
    		return negativeHighRangeLimit2nA;
    	case 10:
    		return lowOffset;
    	default:
    		return -1;
    	}
    }

	/**
	 * Rebuilds through the firmware-info constructor from tag and the flag getters, duplicating
	 * hardwareInfo with its copy constructor only when it is set. The offset fields are not
	 * carried over.
	 */
	@Override
	public Device copy() {
		BasicFrontEnd device=new BasicFrontEnd(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
		if(hardwareInfo!=null) device.hardwareInfo=new DeviceHardwareInfo(hardwareInfo);
		return device;
	}

	/**
	 * All five capability checks report false for this device.
	 */
	@Override
	public boolean isGainEnabled() {
		return false;
	}

	@Override
	public boolean isOffsetEnabled() {
		return false;
	}

	@Override
	public boolean isRangeActive() {
		return false;
	}

	@Override
	public boolean isChannelActive() {
		return false;
	}

	@Override
	public boolean isAutoRange() {
		return false;
	}

	/**
	 * Returns the internal array itself, so writes by a caller change the device's map.
	 */
	@Override
	public int[] getChannelMap() {
		return channels;
	}

	/**
	 * Fixed values: 0.01 here, then 1E7, 0.01, 9.5 and 0.03 from the next four getters.
	 */
	@Override
	public double getVoltageStart() {
		return sampleRate;
	}

	@Override
	public double getVoltageStop() {
		return maxFrequency;
	}

	@Override
	public double getVoltageStep() {
		return minFrequency;
	}

	@Override
	public double getVoltageResolution() {
		return settlingTime;
	}

	@Override
	public double getMinVoltage() {
		return timeout;
	}

	/**
	 * Largest finite double.
	 */
	@Override
	public double getMinCurrent() {
		return Double.MAX_VALUE;
	}

	/**
	 * Returns 0.06.
	 */
	@Override
	public double getMaxCurrent() {
		return delayTime;
	}

	/**
	 * This device has no state labels and no stimulator module, so these three methods return
	 * null.
	 */
	@Override
	public String getStateLabelA(boolean enabled) {
		return null;
	}

	@Override
	public String getStateLabelB(boolean enabled) {
		return null;
	}

	@Override
	public StimulatorState getStimulatorModule() {
		return null;
	}

	/**
	 * getMeanValue and getMaxVoltage both return -10; the two getters after them return -5 and 5.
	 */
	@Override
	public double getMeanValue() {
		return voltageFloor;
	}

	@Override
	public double getMaxVoltage() {
		return voltageFloor;
	}

	@Override
	public double getPeakValue() {
		return minVoltage;
	}

	@Override
	public double getRmsValue() {
		return maxVoltage;
	}

	/**
	 * Delegates to copy(), so the checked CloneNotSupportedException is never thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}	
}
