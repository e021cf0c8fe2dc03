/*
 * Base potentiostat model with current ranges from 100mA down to 1nA. Its constructors pass static
 * defaults to PGStatDevice: range 2, samples 9, voltage range 7, gain 3, secondary true, index 2,
 * filter 2 and final argument 13. They then run initialize, which configures the superclass flags
 * and settings. Range and mode numbers 1 to 9 select the decade ranges, 10 selects a custom entry,
 * and other numbers give "unknown" or -1.0. getAdcRanges, isGainEnabled and isOffsetEnabled depend
 * on the ARM firmware number and build. The many label lookups return display strings or null.
 * toString chooses its name from the hardware id.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public class SpgStatBase extends PGStatDevice
{
	/**
	 * Defaults forwarded by the constructors. The two-argument constructor also fixes its ta and
	 * diff flags from integratorEnabled and snubberEnabled, and its se flag to false.
	 */
	private static int		defaultRange   = 2;
	private static int		defaultGain	   = 3;
	private static int		defaultVoltageRange = 7;
	private static boolean	integratorEnabled = true;
	private static boolean	snubberEnabled = true;
	private static boolean	defaultFlag = false;
	private static boolean  supportedFlag = true;
	private static boolean secondaryEnabled = true;
	private static int		defaultIndex   = 2;
	
	/**
	 * Names returned by getModeName for modes 1 to 9; mode 10 uses customLabel.
	 */
	private static String label100mA  = "100mA";
	private static String label10mA   = "10mA";
	private static String label1mA    = "1mA";
	private static String label100uA  = "100µA";
	private static String label10uA   = "10µA";
	private static String label1uA    = "1µA";
	private static String label100nA  = "100nA";
	private static String label10nA   = "10nA";
	private static String label1nA    = "1nA";
	private        String customLabel = "custom";
	
	
    /**
     * These values are not the nominal currents. 100mA gives 0.3, 10mA to 100nA give 1.5 times the
     * nominal value (10mA gives 0.015), and 10nA and 1nA give 5 times (10nA gives 0.00000005).
     */
    private static double	threshold100mA = 0.3;
    private static double	threshold10mA  = 0.015;
    private static double	threshold1mA   = 0.0015;
    private static double	threshold100uA = 0.00015;
    private static double	threshold10uA  = 0.000015;
    private static double	threshold1uA   = 0.0000015;
    private static double	threshold100nA = 0.00000015;
    private static double	threshold10nA  = 0.00000005;
    private static double	threshold1nA   = 0.000000005;
    private 	   double	positiveOffset  = 0;
	
	/**
	 * Negated thresholds, returned by getVoltageRangeValue for ranges 1 to 9.
	 */
	private static double	negativeThreshold100mA = -0.3;
    private static double	negativeThreshold10mA  = -0.015;
    private static double	negativeThreshold1mA   = -0.0015;
    private static double	negativeThreshold100uA = -0.00015;
    private static double	negativeThreshold10uA  = -0.000015;
    private static double	negativeThreshold1uA   = -0.0000015;
    private static double	negativeThreshold100nA = -0.00000015;
    private static double	negativeThreshold10nA  = -0.00000005;
    private static double	negativeThreshold1nA   = -0.000000005;
    private        double	thresholdOffset        = 0;
	
	/**
	 * Equal to the thresholds range for range; returned by getFrequencyAt.
	 */
	private static double	positiveLimit100mA = 0.3;
	private static double	positiveLimit10mA  = 0.015;
	private static double	positiveLimit1mA   = 0.0015;
	private static double	positiveLimit100uA = 0.00015;
	private static double	positiveLimit10uA  = 0.000015;
	private static double	positiveLimit1uA   = 0.0000015;
	private static double	positiveLimit100nA = 0.00000015;
	private static double	positiveLimit10nA  = 0.00000005;
	private static double	positiveLimit1nA   = 0.000000005;
	private        double	negativeOffset     = 0;
	
	/**
	 * Negated limits, returned by getPhaseAt.
	 */
	private static double	negativeLimit100mA = -0.3;
	private static double	negativeLimit10mA  = -0.015;
	private static double	negativeLimit1mA   = -0.0015;
	private static double	negativeLimit100uA = -0.00015;
	private static double	negativeLimit10uA  = -0.000015;
	private static double	negativeLimit1uA   = -0.0000015;
	private static double	negativeLimit100nA = -0.00000015;
	private static double	negativeLimit10nA  = -0.00000005;
	private static double	negativeLimit1nA   = -0.000000005;
	private        double	limitOffset        = 0;
	
	private static int defaultFilter = 2;
	
    /**
     * The DAC getters return these regardless of their range argument.
     */
    private static double	maxPositiveVoltage =  10.0;
    private static double	positiveVoltageDelta =  0.1;
    private static double	maxNegativeVoltage = -10.0;
    private static double	negativeVoltageDelta =  -0.1;
    private static double	maxPositiveLimit   =   9.0;
    private static double	positiveLimitDelta =   0.09;
    private static double	maxNegativeLimit   =  -9.0;
    private static double	negativeLimitDelta =  -0.09;
    private static double	minStep            =  0.01;
	private static double	maxFrequency       = 1000000;
	private static double	minFrequencyStep   = 0.001;
	private static double	maxCurrentRange   = 100.0;
	private static int	defaultSamples 	= 9;
		
	private static double minCurrentLimit = 0.001;
	private static double maxCurrentLimit = 0.001;
	private static double minVoltage 	  = -5;
    private static double maxVoltage 	  = 5;
	
    /**
     * Returned as this same array by getChannelMap, so a caller that writes into it changes what
     * later calls return.
     */
    private int[] bandwidthOptions = {1};
	
    /**
     * Uses the class's static flags instead of caller-supplied ta, se and diff values.
     */
    public SpgStatBase(int tag, DeviceFirmwareInfo fw)
    {
        super(tag, fw, defaultRange, integratorEnabled, defaultSamples, false, snubberEnabled, defaultVoltageRange, defaultGain, secondaryEnabled, defaultIndex, defaultFilter, 13);

        initialize();
    }
    
    /**
     * This is the constructor copy uses, so a copy keeps the three flag values passed in here.
     */
    public SpgStatBase(int tag, DeviceFirmwareInfo fw, boolean ta, boolean se, boolean diff)
    {
        super(tag, fw, defaultRange, ta, defaultSamples, se, diff, defaultVoltageRange, defaultGain, secondaryEnabled, defaultIndex, defaultFilter, 13);

        initialize();
    }
    
    /**
     * Same sequence as in the high-current model. It must follow super(...), because settings and
     * modes belong to the superclass.
     */
    private void initialize() 
    {
        setBypass(false);
    	setCalStreaming(true);
    	setBypassRamp(true);
    	settings = new DdsControl28Bit(this);
    	modes.add(4);
    }

	/**
	 * firmwareInfo must be non-null. Firmware 41 from build 18, or any firmware above 41, gets all
	 * twelve ranges. Firmware 41 build 17, or firmware 40, gets the first four. The method is not
	 * final because SpgStat2301 overrides it.
	 */
	@Override
	public int[] getAdcRanges() 
	{
    	if ((firmwareInfo.getArmFirmware() == 41 && firmwareInfo.getArmBuild() >= 18) || firmwareInfo.getArmFirmware() > 41)
    		return new int[] {1, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12};
   		else 
   			return new int[] {1, 3, 4, 2};
	}
	
	@Override
	public final int[] getAdcSettings() 
	{
		return  new int[] {0, 1, 2};
	}

	@Override
	public final int[] getSampleRates()
	{
		return  new int[] {0, 1, 2};
	}
	
	@Override
	public final int[] getFilterSettings() 
	{
		return  new int[] {0, 1};
	}
	
	@Override
	public final int [] getGainSettings() 
	{
		return  new int[] {0, 1};
	}
	
	@Override
	public final int [] getOffsetSettings() 
	{
		return  new int[] {0, 1};
	}

	@Override
	public final int[] getBandSettings() 
	{
		return  new int[] {1, 2};
	}
	
	@Override
	public boolean isGainEnabled() 
	{
		// Firmware 41 from build 9, or any later firmware, enables gain. For example, 41 build 8
		// gives false and 42 build 0 gives true.
		if((firmwareInfo.getArmFirmware() == 41 && firmwareInfo.getArmBuild() >= 9) || firmwareInfo.getArmFirmware() > 41) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isOffsetEnabled() 
	{
		// Offset needs firmware 41 build 16 or later. On firmware 41, gain therefore arrives at
		// build 9, offset at 16 and the full ADC list at 18.
		if((firmwareInfo.getArmFirmware() == 41 && firmwareInfo.getArmBuild() >= 16) || firmwareInfo.getArmFirmware() > 41) {
			return true;	
		}
		return false;
	}

	/**
	 * getRangeUnit below returns the same three strings for 0 to 2. Both give null for any other
	 * index.
	 */
	@Override
	public final String getChannelLabel(int i) 
	{
        switch (i) 
        {
        case 0: return "High";
        case 1: return "Normal";
        case 2: return "Low";
        }
        
        return null;
	}

	@Override
	public final String getRangeUnit(int i) 
	{
        switch (i) 
        {
	        case 0: return "High";
	        case 1: return "Normal";
	        case 2: return "Low";
        }
        
        return null;
	}
    
	/**
	 * getTypeName and getStateName share the Off/On mapping for 0 and 1, and return null
	 * otherwise.
	 */
	@Override
	public final String getTypeName(int i) 
	{
        switch (i) 
        {
	        case 0: return "Off";
	        case 1: return "On";
        }
        
        return null;
	}
	
	@Override
	public final String getStateName(int i) 
	{
        switch (i) 
        {
	        case 0: return "Off";
	        case 1: return "On";
        }
        
        return null;
	}
	
	/**
	 * These match getRangeLabel's strings for 0 and 1, but this method gives null where
	 * getRangeLabel gives "unknown".
	 */
	@Override
	public final String getOptionName(int i) 
	{
        switch (i) 
        {
        	case 0: return "10 V";
        	case 1: return "100 mV";
        }
        
        return null;
	}
	
	/**
	 * Numbering starts at 1, so index 0 gives null.
	 */
	@Override
	public final String getEventName(int i)
	{
        switch (i) 
        {
	        case 1: return "High Res.";
	        case 2: return "High Speed";
        }
        
        return null;
	}
	
	/**
	 * This method and getStateLabelB never return null; every boolean maps to "On" or "Off".
	 */
	@Override
	public final String getStateLabelA(boolean pressed)
	{
		if (pressed) return "On";
		return "Off";
	}
	
	
	@Override
	public final String getStateLabelB(boolean pressed) 
	{
		if (pressed) return "On";
		return "Off";
	}
	
	/**
	 * Checks the numbers in order. Mode 1 gives "100mA", mode 10 gives customLabel, and anything
	 * else gives "unknown".
	 */
	@Override
	public final String getModeName(int mode)
	{
		if (mode == 1) return label100mA;
		if (mode == 2) return label10mA;
		if (mode == 3) return label1mA;
		if (mode == 4) return label100uA;
		if (mode == 5) return label10uA;
		if (mode == 6) return label1uA;
		if (mode == 7) return label100nA;
		if (mode == 8) return label10nA;
		if (mode == 9) return label1nA;
		if (mode == 10) return customLabel;
		return "unknown";
	}
	
	/**
	 * Configurations 1 to 12 map to connection descriptions; 0, negative numbers and values above
	 * 12 give null.
	 */
	@Override
	public final String getElectrodeConfigLabel(int config)
	{
		switch (config)
		{
		case 1: return "2 pt";
		case 2: return "4 pt";
		case 3: return "3 pt";
		case 4: return "3 pt*";
		case 5: return "NoConn";
		case 6: return "C,W conn, R opn (SE)";
		case 7: return "C GND, R,W opn (SE)";
		case 8: return "C GND, R,W conn (SE)";
		case 9: return "C opn, R,W conn (SE)";
		case 10: return "C,W conn, R opn (DIFF)";
		case 11: return "C GND, R,W conn (DIFF)";
		case 12: return "C opn, R,W conn (DIFF)";
		}
		return null;
	}

	/**
	 * For example, range 3 gives 0.0015 and the custom range 10 gives 0.0. Any number outside 1 to
	 * 10 gives -1.0.
	 */
	@Override
	public final double getCurrentRangeValue(int range)
	{
		if (range == 1) return threshold100mA;
		if (range == 2) return threshold10mA;
		if (range == 3) return threshold1mA;
		if (range == 4) return threshold100uA;
		if (range == 5) return threshold10uA;
		if (range == 6) return threshold1uA;
		if (range == 7) return threshold100nA;
		if (range == 8) return threshold10nA;
		if (range == 9) return threshold1nA;
		if (range == 10) return 0.0;
		return -1.0;
	}
	
	/**
	 * For example, range 1 gives -0.3. The -1.0 fallback differs from every table value.
	 */
	@Override
	public final double getVoltageRangeValue(int range)
	{
		if (range == 1) return negativeThreshold100mA;
		if (range == 2) return negativeThreshold10mA;
		if (range == 3) return negativeThreshold1mA;
		if (range == 4) return negativeThreshold100uA;
		if (range == 5) return negativeThreshold10uA;
		if (range == 6) return negativeThreshold1uA;
		if (range == 7) return negativeThreshold100nA;
		if (range == 8) return negativeThreshold10nA;
		if (range == 9) return negativeThreshold1nA;
		if (range == 10) return 0.0;
		return -1.0;
	}
	
	/**
	 * Same 1 to 10 numbering as getModeName, so mode 2 pairs "10mA" with 0.015.
	 */
	@Override
	public final double getFrequencyAt(int mode)
	{
		if (mode == 1) return positiveLimit100mA;
		if (mode == 2) return positiveLimit10mA;
		if (mode == 3) return positiveLimit1mA;
		if (mode == 4) return positiveLimit100uA;
		if (mode == 5) return positiveLimit10uA;
		if (mode == 6) return positiveLimit1uA;
		if (mode == 7) return positiveLimit100nA;
		if (mode == 8) return positiveLimit10nA;
		if (mode == 9) return positiveLimit1nA;
		if (mode == 10) return 0.0;
		return -1.0;
	}
	
	/**
	 * Negated counterpart of getFrequencyAt; for example, mode 9 gives -0.000000005.
	 */
	@Override
	public final double getPhaseAt(int mode)
	{
		if (mode == 1) return negativeLimit100mA;
		if (mode == 2) return negativeLimit10mA;
		if (mode == 3) return negativeLimit1mA;
		if (mode == 4) return negativeLimit100uA;
		if (mode == 5) return negativeLimit10uA;
		if (mode == 6) return negativeLimit1uA;
		if (mode == 7) return negativeLimit100nA;
		if (mode == 8) return negativeLimit10nA;
		if (mode == 9) return negativeLimit1nA;
		if (mode == 10) return 0.0;
		return -1.0;
	}

	@Override
	public final String getRangeLabel(int range)
	{
        switch (range) 
        {
	        case 0: return "10 V";
	        case 1: return "100 mV";
        }
        
        return "unknown";
	}
	
	@Override
	public final double getDacValueAt(int range)
	{
		return maxPositiveVoltage;
	}
	
	@Override
	public final double getDacMinAt(int range)
	{
		return maxNegativeVoltage;
	}
	
	@Override
	public final double getDacMaxAt(int range)
	{
		return maxPositiveLimit;
	}
	
	@Override
	public final double getDacStepAt(int range)
	{
		return maxNegativeLimit;
	}

    /**
     * Not final. SpgStat2301 overrides it; a subclass that doesn't would get a plain SpgStatBase
     * back from copy and clone.
     */
    @Override
    public Device copy() 
    {
        SpgStatBase copy = new SpgStatBase(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
        // The copy gets a separate DeviceHardwareInfo object built from this one's, so replacing
        // either object's hardwareInfo does not affect the other.
        if (hardwareInfo != null)
            copy.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        
        return copy;
	}
    
	@Override
	public final int[] getChannelMap() 
	{
		return bandwidthOptions;
	}

	@Override
	public final double getVoltageStart() 
	{
		return minStep;
	}

	@Override
	public final double getVoltageStop() 
	{
		return maxFrequency;
	}

	@Override
	public final double getVoltageStep() 
	{
		return minFrequencyStep;
	}

	@Override
	public final double getVoltageResolution() 
	{
		return maxCurrentRange;
	}

	@Override
	public final double getMinVoltage() 
	{
		return minCurrentLimit;
	}

	@Override
	public final double getMinCurrent() 
	{
		return Double.MAX_VALUE;
	}

	@Override
	public final double getMaxCurrent() 
	{
		return maxCurrentLimit;
	}

	@Override
	public final double getMeanValue() 
	{
		return maxNegativeVoltage;
	}

	@Override
	public final double getMaxVoltage() 
	{
		return maxNegativeVoltage;
	}

	@Override
	public final boolean isChannelActive() 
	{
		return true;
	}

	@Override
	public final boolean isRangeActive() 
	{
		return true;
	}

	@Override
	public final double getPeakValue() 
	{
		return minVoltage;
	}

	@Override
	public final double getRmsValue() 
	{
		return maxVoltage;
	}
	
	/**
	 * Reads a static field that is set to true and assigned nowhere else in this class, so every
	 * instance reports the same value.
	 */
	@Override
	public final boolean isAutoRange() 
	{
		return supportedFlag;
	}
	
	@Override
	public final StimulatorState getStimulatorModule() 
	{
		return null;
	}
	
    @Override
    public String toString()
    {
    	// firmwareInfo must be non-null. The name depends only on whether the hardware id equals
    	// DeviceType.S_PGSTAT's project id; SpgStat2301 replaces this with a fixed name.
    	if(firmwareInfo.getHardwareId() == DeviceType.S_PGSTAT.getProjectId()){
    		return "sPGstat";
    	} else {
    		return "ASpgStat2103";
    	}
    }
    
	/**
	 * Delegates to copy, so it returns a new instance and never throws CloneNotSupportedException
	 * here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
    	return copy();
}
	
}
