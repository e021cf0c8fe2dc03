/*
 * Describes one front-end device model to the shared PGStatDevice framework by answering its
 * lookup methods from fixed tables. Both constructors hand the superclass static counts and codes,
 * then call initModes. initModes sets the bypass and calibration flags, attaches a DdsControl28Bit
 * settings object bound to this instance and registers mode 4. Most lookups take an index: 1 to 9
 * select a decade from 0.2 down to 2e-9 (labels 200mA to 2nA), 10 selects a per-instance offset or
 * the custom label, and any other index yields -1, "unknown" or null. copy and clone rebuild an
 * equivalent instance through the five-argument constructor.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class AdvancedFrontEnd extends PGStatDevice{
	/**
	 * These are static and not final, so every instance shares them; changing one at runtime
	 * changes it for every AdvancedFrontEnd, including objects already built.
	 */
	private static int channelCount5=1;
	private static int stageCount=3;
	private static int modeIndex=7;
	private static boolean ramp=true;
	private static boolean bypass=false;
	private static boolean calMode=false;
	private static boolean autoMode=false;
	private static int modeCode=4;
	/**
	 * Per-instance label texts: getModeName returns customRangeLabel for index 10, and
	 * getOptionName and getRangeLabel return the two voltage labels.
	 */
	private String customRangeLabel="custom";
	private String voltageRange10V="10V";
	private String voltageRange100mV="100mV";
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
	 * Positive decade limits returned by getCurrentRangeValue for indexes 1 to 9, each a tenth of
	 * the one before; for example index 3 gives 0.002, matching the "2mA" label at the same index
	 * in getModeName.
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
	 * Index 10 result of getCurrentRangeValue; it is private and never reassigned in this class,
	 * so it stays 0.
	 */
	private double zeroOffset=0;
	
	/**
	 * Negated copies of the decade limits, returned by getVoltageRangeValue; index 3 gives -0.002.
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
	 * The same magnitudes again, served by getFrequencyAt for indexes 1 to 9, with highOffset (0)
	 * at index 10.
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
	 * Negative counterparts served by getPhaseAt, with lowOffset (0) at index 10.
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
	 * Constants behind the parameterless getters and the DAC getters, which ignore their index;
	 * for example getDacMaxAt gives 9 and getVoltageStop gives 1E6.
	 */
	private static double voltageThresholdPos=9;
	private static double voltageThresholdNeg=-9;
	private static double maxFrequency=1E6;
	private static double minFrequency=0.001;
	private static double settlingTime=10;
	private static double timeout=0.001;
	private static double delayTime=0.001;
	private static double minVoltage=-5;
	private static double maxVoltage=5;
	/**
	 * Single-entry channel map that getChannelMap hands out as the same array object on every
	 * call.
	 */
	private int[] channels={1};
	
	/**
	 * Ignores its id argument and passes 0 as the device id. Where the other constructor takes
	 * module flags, it uses the static ramp value (true), a fixed false and the static bypass
	 * value (false).
	 */
	public AdvancedFrontEnd(int id, DeviceFirmwareInfo deviceId) {
		super(0, deviceId, channelCount5, ramp, tagCount, false, bypass, modeIndex, stageCount, calMode, modeCode, repeatCount, 3);
		initModes();
	}
	
	/**
	 * Forwards id and the three module flags unchanged; copy relies on this form to rebuild a
	 * device from its own getters.
	 */
	public AdvancedFrontEnd(int id, DeviceFirmwareInfo deviceId, boolean moduleA, boolean moduleB, boolean moduleC) {
		super(id, deviceId, channelCount5, moduleA, tagCount, moduleB, moduleC, modeIndex, stageCount, calMode, modeCode, repeatCount, 3);
		initModes();
	}
	
	/**
	 * Runs from both constructors. It clears bypass and turns on calibration streaming and ramp
	 * bypass, then creates the DdsControl28Bit with this device after those flags are set. Last,
	 * it adds modeCode (4) to the inherited modes collection.
	 */
	private void initModes(){
		setBypass(false);
		setCalStreaming(true);
		setBypassRamp(true);
		settings = new DdsControl28Bit(this);
		modes.add(modeCode);
	}
	
	/**
	 * Each call builds a new array, so callers may change the result without affecting later
	 * calls; the other option getters below do the same.
	 */
	@Override
	public int[] getAdcRanges() {
		return new int[]{1, 3, 4, 2};
	}

	@Override
	public int[] getAdcSettings() {
		return new int[]{1, 0, 2};
	}

	@Override
	public int[] getSampleRates() {
		return new int[]{0, 1, 2};
	}

	@Override
	public int[] getFilterSettings() {
		return new int[]{0, 1};
	}

	@Override
	public int[] getGainSettings() {
		return new int[]{0, 1};
	}

	@Override
	public int[] getOffsetSettings() {
		return new int[]{0, 1};
	}

	@Override
	public int[] getBandSettings() {
		return new int[]{2, 1};
	}

	/**
	 * Maps 0, 1 and 2 to high, normal and low; any other channel gives null, so callers must check
	 * before using the text.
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
	 * Uses the same 0/1/2 to high/normal/low table as getChannelLabel and returns null for other
	 * values.
	 */
	@Override
    public String getRangeUnit(int range){
    	switch(range){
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
	 * 0 gives off, 1 gives on and anything else gives null; getStateName uses the identical table.
	 */
	@Override
    public String getTypeName(int range){
    	switch(range){
    	case 0:
    		return "off";
		case 1:
			return "on";
		default:
			return null;
    	}
    }

	@Override
    public String getStateName(int range){
    	switch(range){
    	case 0:
    		return "off";
		case 1:
			return "on";
		default:
			return null;
    	}
    }

	/**
	 * Gives the two voltage labels for 0 and 1. getRangeLabel has the same pairs, but this method
	 * returns null for other values where that one returns "unknown".
	 */
	@Override
    public String getOptionName(int range){
    	switch(range){
    	case 0:
    		return voltageRange10V;
		case 1:
			return voltageRange100mV;
		default:
			return null;
    	}
    }

	/**
	 * Indexes 1 to 9 give the decade label that matches getCurrentRangeValue at the same index;
	 * for example 4 gives "200µA" and 0.0002. Index 10 gives the custom label, and 0 or any other
	 * value gives "unknown".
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

	@Override
    public String getRangeLabel(int range){
    	switch(range){
    	case 0:
    		return voltageRange10V;
		case 1:
			return voltageRange100mV;
		default:
			return "unknown";
    	}
    }
	
	/**
	 * Only 1 and 2 have names; 0 and all other values give null.
	 */
	@Override
	public String getEventName(int range){
    	switch(range){
    	case 1:
    		return "High Res.";
    	case 2:
    		return "High Speed";
    	default:
    		return null;
    	}
    }

	/**
	 * 1 to 9 return the positive decade limit and 10 returns zeroOffset. Any other index returns
	 * -1, which differs from every limit here.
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
	 * Mirrors getCurrentRangeValue with negated limits; for example 2 gives -0.02. A bad index
	 * also yields -1, so a negative result alone does not mark an invalid index.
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
	 * Ignores range and returns 10 for every index; the next three methods likewise return -10, 9
	 * and -9.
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
	 * Same positive decade table as getCurrentRangeValue, except that index 10 returns highOffset.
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
	 * Negated decade table with lowOffset at index 10; indexes outside 1 to 10 return -1.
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
	 * Gain is reported as available, while the four capability checks after it all report false.
	 */
	@Override
	public boolean isGainEnabled() {
		return true;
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
	 * Returns the internal array, not a copy, so a caller writing into it changes this device's
	 * channel map.
	 */
	@Override
	public int[] getChannelMap() {
		return channels;
	}

	/**
	 * Fixed values: 0.01 here, then 1E6, 0.001, 10 and 0.001 from the next four getters.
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
	 * Double.MAX_VALUE, the largest finite double.
	 */
	@Override
	public double getMinCurrent() {
		return Double.MAX_VALUE;
	}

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
	 * getMeanValue and getMaxVoltage both return -10; getPeakValue returns -5 and getRmsValue
	 * returns 5.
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
	 * Delegates to copy() instead of Object.clone, so the checked CloneNotSupportedException is
	 * never thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Builds a new instance from tag, the firmware info and the three flag getters, and duplicates
	 * hardwareInfo with its copy constructor only when it is set. The private offset fields are
	 * not transferred, so the copy starts with them at 0.
	 */
	@Override
	public Device copy() {
		AdvancedFrontEnd newDevice=new AdvancedFrontEnd(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
		if(hardwareInfo!=null) newDevice.hardwareInfo=new DeviceHardwareInfo(hardwareInfo);
		return newDevice;
	}	
}
