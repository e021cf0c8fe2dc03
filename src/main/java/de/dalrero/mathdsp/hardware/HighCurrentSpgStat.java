/*
 * Models a potentiostat with current ranges from 200mA down to 2nA. Both constructors pass fixed
 * defaults to PGStatDevice: range 7, samples 10, voltage range 7, gain 3, index 0, filter 1 and
 * final argument 3. They then run initialize, which configures the superclass flags and settings.
 * Numbers 1 to 9 select the nine decade ranges in getModeName and in the four numeric lookup
 * methods, and 10 selects a custom entry. Any other number gives "unknown" or -1.0. Most other
 * overrides return fixed constants, empty arrays or null. copy and clone build a fresh instance
 * from the firmware info and three flag getters.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class HighCurrentSpgStat extends PGStatDevice
{
	/**
	 * Static defaults that both constructors pass to the superclass constructor.
	 */
	private static int	defaultRange   = 7;
	private static int	defaultGain	   = 3;
	private static int	defaultVoltageRange = 7;
	private static boolean secondaryEnabled = false;
	private static int	defaultIndex   = 0;
	
	/**
	 * Names returned by getModeName for modes 1 to 9, from largest range to smallest.
	 */
	private static String label200mA  = "200mA";
	private static String label20mA   = "20mA";
	private static String label2mA    = "2mA";
	private static String label200uA  = "200µA";
	private static String label20uA   = "20µA";
	private static String label2uA    = "2µA";
	private static String label200nA  = "200nA";
	private static String label20nA   = "20nA";
	private static String label2nA    = "2nA";
	/**
	 * Name for mode 10. Unlike the other labels, this is per instance.
	 */
	private        String customLabel = "custom";
	
	
    /**
     * Values returned by getCurrentRangeValue for ranges 1 to 9. Each equals its label's current
     * in amperes, for example 200mA gives 0.2 and 2nA gives 0.000000002.
     */
    private static double	threshold200mA = 0.2;
    private static double	threshold20mA  = 0.02;
    private static double	threshold2mA   = 0.002;
    private static double	threshold200uA = 0.0002;
    private static double	threshold20uA  = 0.00002;
    private static double	threshold2uA   = 0.000002;
    private static double	threshold200nA = 0.0000002;
    private static double	threshold20nA  = 0.00000002;
    private static double	threshold2nA   = 0.000000002;
    private 	   double	currentOffset  = 0;
	
	/**
	 * Negated copies of the thresholds above, returned by getVoltageRangeValue in the same order.
	 */
	private static double	negativeThreshold200mA = -0.2;
    private static double	negativeThreshold20mA  = -0.02;
    private static double	negativeThreshold2mA   = -0.002;
    private static double	negativeThreshold200uA = -0.0002;
    private static double	negativeThreshold20uA  = -0.00002;
    private static double	negativeThreshold2uA   = -0.000002;
    private static double	negativeThreshold200nA = -0.0000002;
    private static double	negativeThreshold20nA  = -0.00000002;
    private static double	negativeThreshold2nA   = -0.000000002;
    private        double	thresholdOffset        = 0;
	
	/**
	 * Values returned by getFrequencyAt. In this class they equal the positive thresholds, range
	 * for range.
	 */
	private static double	positiveLimit200mA = 0.2;
	private static double	positiveLimit20mA  = 0.02;
	private static double	positiveLimit2mA   = 0.002;
	private static double	positiveLimit200uA = 0.0002;
	private static double	positiveLimit20uA  = 0.00002;
	private static double	positiveLimit2uA   = 0.000002;
	private static double	positiveLimit200nA = 0.0000002;
	private static double	positiveLimit20nA  = 0.00000002;
	private static double	positiveLimit2nA   = 0.000000002;
	private        double	positiveOffset     = 0;
	
	/**
	 * Values returned by getPhaseAt: the positive limits with their signs flipped.
	 */
	private static double	negativeLimit200mA = -0.2;
	private static double	negativeLimit20mA  = -0.02;
	private static double	negativeLimit2mA   = -0.002;
	private static double	negativeLimit200uA = -0.0002;
	private static double	negativeLimit20uA  = -0.00002;
	private static double	negativeLimit2uA   = -0.000002;
	private static double	negativeLimit200nA = -0.0000002;
	private static double	negativeLimit20nA  = -0.00000002;
	private static double	negativeLimit2nA   = -0.000000002;
	private        double	negativeOffset     = 0;
	
    /**
     * Fixed values returned by the DAC getters, which ignore their range argument.
     */
    private static double	maxPositiveVoltage =  10.0;
    private static double	maxNegativeVoltage = -10.0;
    private static double	maxPositiveLimit   =   9.0;
    private static double	maxNegativeLimit   =  -9.0;
    private static double	minStep            =  0.01;
	private static double	maxFrequency       = 100000;
	private static double	minFrequencyStep   = 0.01;
	private static double	maxCurrentRange   = 9.5;
	private static int	defaultSamples 	= 10;
	private static int	defaultFilter  	= 1;
		
	/**
	 * The only range label; getRangeLabel returns it for range 0 alone.
	 */
	private String	voltageLabel            = "10V";
	private static double minCurrentLimit = 0.03;
	private static double maxCurrentLimit = 0.06;
	private static double minVoltage 	  = -5;
    private static double maxVoltage 	  = 5;
	
    /**
     * getChannelMap returns this array itself, so a caller that writes into it changes what later
     * calls return.
     */
    private int[] bandwidthOptions = {1};
	
    public HighCurrentSpgStat(int tag, DeviceFirmwareInfo fw, boolean ta, boolean se, boolean diff)
    {
        // Like the hardware-info constructor, this one passes the caller's tag and ta/se/diff
        // flags straight through.
        super(tag, fw, defaultRange, ta, defaultSamples, se, diff, defaultVoltageRange, defaultGain, false, defaultIndex, defaultFilter, 3);

        initialize();
    }
    
    /**
     * The DeviceHardwareInfo counterpart of the firmware constructor: same defaults, then the same
     * initialize step.
     */
    public HighCurrentSpgStat(int tag, DeviceHardwareInfo production, boolean ta, boolean se, boolean diff)
    {
        super(tag, production, defaultRange, ta, defaultSamples, se, diff, defaultVoltageRange, defaultGain, false, defaultIndex, defaultFilter, 3);

        initialize();
    }
    
    /**
     * Runs only after super(...) has returned, so the superclass state it touches, such as
     * settings and modes, already exists. The DdsControl28Bit it creates gets a reference back to
     * this device. modes.add appends, so each new instance adds one 4 to its own modes.
     */
    private void initialize() 
    {
    	setBypass(false);
    	setCalStreaming(true);
    	setBypassRamp(true);
    	settings =  new DdsControl28Bit(this);     
    	modes.add(4);
    }

	/**
	 * Tests the numbers in order and returns at the first match. For example, mode 4 gives "200µA"
	 * and mode 10 gives the custom label, while 0 or 11 gives "unknown".
	 */
	@Override
	public final String getModeName(int mode)
	{
		if (mode == 1) return label200mA;
		if (mode == 2) return label20mA;
		if (mode == 3) return label2mA;
		if (mode == 4) return label200uA;
		if (mode == 5) return label20uA;
		if (mode == 6) return label2uA;
		if (mode == 7) return label200nA;
		if (mode == 8) return label20nA;
		if (mode == 9) return label2nA;
		if (mode == 10) return customLabel;
		return "unknown";
	}


    /**
     * Only range 0 has a name; every other value, including negative ones, gives "unknown".
     */
    @Override
    public final String getRangeLabel(int range) 
    {
		if (range == 0) return voltageLabel;
		return "unknown";
    }

	/**
	 * Maps a range number to its threshold, for example range 3 gives 0.002. The custom range 10
	 * gives 0.0, and any number outside 1 to 10 gives -1.0.
	 */
	@Override
	public final double getCurrentRangeValue(int range)
	{
		if (range == 1) return threshold200mA;
		if (range == 2) return threshold20mA;
		if (range == 3) return threshold2mA;
		if (range == 4) return threshold200uA;
		if (range == 5) return threshold20uA;
		if (range == 6) return threshold2uA;
		if (range == 7) return threshold200nA;
		if (range == 8) return threshold20nA;
		if (range == 9) return threshold2nA;
		if (range == 10) return 0.0;
		
		return -1.0;
	}
	
	/**
	 * Same numbering as getCurrentRangeValue, but reads the negative table, so range 2 gives
	 * -0.02. The -1.0 fallback for unknown numbers is still distinct from every table entry.
	 */
	@Override
	public final double getVoltageRangeValue(int range)
	{
		if (range == 1) return negativeThreshold200mA;
		if (range == 2) return negativeThreshold20mA;
		if (range == 3) return negativeThreshold2mA;
		if (range == 4) return negativeThreshold200uA;
		if (range == 5) return negativeThreshold20uA;
		if (range == 6) return negativeThreshold2uA;
		if (range == 7) return negativeThreshold200nA;
		if (range == 8) return negativeThreshold20nA;
		if (range == 9) return negativeThreshold2nA;
		if (range == 10) return 0.0;
		return -1.0;
	}
	
	/**
	 * The range argument is not used: every range gets 10.0.
	 */
	@Override
	public final double getDacValueAt(int range)
	{
		return maxPositiveVoltage;
	}
	
	/**
	 * Returns -10.0 for every range.
	 */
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
	
	/**
	 * Uses the same 1 to 10 numbering as getModeName, so mode 1 pairs "200mA" with 0.2, and mode
	 * 10 gives 0.0.
	 */
	@Override
	public final double getFrequencyAt(int mode)
	{
		if (mode == 1) return positiveLimit200mA;
		if (mode == 2) return positiveLimit20mA;
		if (mode == 3) return positiveLimit2mA;
		if (mode == 4) return positiveLimit200uA;
		if (mode == 5) return positiveLimit20uA;
		if (mode == 6) return positiveLimit2uA;
		if (mode == 7) return positiveLimit200nA;
		if (mode == 8) return positiveLimit20nA;
		if (mode == 9) return positiveLimit2nA;
		if (mode == 10) return 0.0;
		return -1.0;
	}
	
	/**
	 * Mirror of getFrequencyAt with negated values. Mode 5 gives -0.00002, and unknown modes give
	 * -1.0.
	 */
	@Override
	public final double getPhaseAt(int mode)
	{
		if (mode == 1) return negativeLimit200mA;
		if (mode == 2) return negativeLimit20mA;
		if (mode == 3) return negativeLimit2mA;
		if (mode == 4) return negativeLimit200uA;
		if (mode == 5) return negativeLimit20uA;
		if (mode == 6) return negativeLimit2uA;
		if (mode == 7) return negativeLimit200nA;
		if (mode == 8) return negativeLimit20nA;
		if (mode == 9) return negativeLimit2nA;
		if (mode == 10) return 0.0;
		return -1.0;
	}

	/**
	 * Builds a new array on each call, so callers may change it freely. The entries come back in
	 * the listed order, 1, 3, 2, not sorted.
	 */
	@Override
	public final int[] getAdcRanges() 
	{
		return new int[] {1, 3, 2};
	}
	
	/**
	 * Five settings, 0 to 4, matching the five labels in getChannelLabel.
	 */
	@Override
	public final int[] getAdcSettings() 
	{
		return  new int[] {0, 1, 2, 3, 4};
	}

	/**
	 * These four methods return empty arrays rather than null, so callers can loop over them
	 * without a null check.
	 */
	@Override
	public final int[] getSampleRates()
	{
		return new int[0];
	}
	
	@Override
	public final int[] getFilterSettings() 
	{
		return new int[0];
	}
	
	@Override
	public final int[] getGainSettings()
	{
		return new int[0];
	}
	
	@Override
	public final int[] getOffsetSettings()
	{
		return new int[0];
	}

	/**
	 * Labels for indices 0 to 4; any other index gives null.
	 */
	@Override
	public final String getChannelLabel(int i) 
	{
        switch (i) 
        {
	        case 0: return "off";
	        case 1: return "snubber";
	        case 2: return "integrator";
	        case 3: return "add. P";
	        case 4: return "low";
        }
        
        return null;
	}
	
	@Override
	public final int[] getChannelMap()
	{
		return bandwidthOptions;
	}

	/**
	 * Only the three constructor flags and hardwareInfo carry over. Anything else set on this
	 * instance after construction is rebuilt by the new instance's initialize or left at its
	 * default.
	 */
	@Override
    public final Device copy()
    {
        HighCurrentSpgStat copy = new HighCurrentSpgStat(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
        // Without hardware info, the copy keeps whatever its firmware constructor left there.
        // Otherwise it gets a separate DeviceHardwareInfo object built from this one's, not a
        // shared reference.
        if (hardwareInfo != null)
            copy.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        
        return copy;
    }
	
	@Override
	public final double getMinVoltage() {
		return minCurrentLimit;
	}

	@Override
	public final double getMinCurrent() {
		return Double.MAX_VALUE;
	}

	@Override
	public final double getMaxCurrent() {
		return maxCurrentLimit;
	}

	@Override
	public final double getMeanValue() {
		return maxNegativeVoltage;
	}

	@Override
	public final double getMaxVoltage() {
		return maxNegativeVoltage;
	}

	/**
	 * This method and isRangeActive are constant true, whatever the device state.
	 */
	@Override
	public final boolean isChannelActive() {
		return true;
	}

	@Override
	public final boolean isRangeActive() {
		return true;
	}

	@Override
	public final double getPeakValue() {
		return minVoltage;
	}

	@Override
	public final double getRmsValue() {
		return maxVoltage;
	}
	
	/**
	 * This method and the five lookups after it return null for every index. Unlike the empty
	 * arrays above, getBandSettings therefore needs a null check before use.
	 */
	@Override
	public final String getRangeUnit(int index) {
		return null;
	}
	@Override
	public final String getTypeName(int index) {
		return null;
	}
	@Override
	public final String getStateName(int index) {
		return null;
	}
	@Override
	public final String getOptionName(int index) {
		return null;
	}
	
	@Override
	public final int[] getBandSettings() {
		return null;
	}
	
	@Override
	public final String getEventName(int index) {
		return null;
	}
	
	@Override
	public final boolean isGainEnabled() {
		return false;
	}
	@Override
	public final String getStateLabelA(boolean state) {
		return null;
	}
	@Override
	public final boolean isOffsetEnabled() {
		return false;
	}
	@Override
	public final String getStateLabelB(boolean state) {
		return null;
	}
	/**
	 * Constant true; unlike the base class, this does not read a shared static flag.
	 */
	@Override
	public final boolean isAutoRange() {
		return true;
	}
	@Override
	public final StimulatorState getStimulatorModule() {
		return null;
	}
	
    /**
     * Delegates to copy and never calls Object.clone, so the declared CloneNotSupportedException
     * is never thrown here.
     */
    @Override
	public final Object clone() throws CloneNotSupportedException 
	{
    	return copy();
	}
}
