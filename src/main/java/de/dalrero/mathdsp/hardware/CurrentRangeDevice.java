/*
 * Describes a current-measuring device to the base device class. Fixed tables of range labels and
 * limits are served by index, the sweep and current-scale values are constants, and most other
 * capability queries answer null, zero, false or an empty array. Range queries take an index from
 * 1 to 8: 1 to 7 map to seven limit pairs, 8 to a custom range with limit 0.0, and any other index
 * yields -1.0 or "unknown". A static helper turns a thermistor voltage into degrees Celsius, and
 * isAboveThreshold compares that result with a public, changeable limit. Copies are made by
 * running the constructor again.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;

/**
 * <p>Device representation with selectable current ranges and a thermistor
 * temperature check.</p>
 */
public final class CurrentRangeDevice extends PGStatDevice {
    
    
    /**
     * Configuration value handed to the base class constructor.
     */
    private static int defaultGain = 15;
    
    
    /**
     * Labels of the selectable current ranges.
     */
    private static String customRangeLabel = "custom", range1mALabel = "1mA", 
                          range100uALabel = "100\u00b5A",
                          range10uALabel = "10\u00b5A", 
                          range1uALabel = "1\u00b5A", 
                          range100nALabel = "100nA",
                          range10nALabel = "10nA";
    
    
    /**
     * Label of the custom range at index 8.
     */
    private String customLabel = "custom";
    
    
    /**
     * Configuration flag, always false.
     */
    private static boolean flagDefaultFalse = false;
    
    
    /**
     * Zero value handed to the base class constructor.
     */
    private static int zeroIndex = 0;
    
    
    /**
     * Configuration value handed to the base class constructor.
     */
    private static int defaultTagLevel = 15;
    
    
    /**
     * Primary mode handed to the base class constructor.
     */
    private static int primaryMode = 1;
    
    
    /**
     * Secondary mode handed to the base class constructor.
     */
    private static int secondaryMode = 1;
    
    
    /**
     * Defines the default secondary level.
     */
    private static int defaultSecondaryLevel = 2;
    
    
    /**
     * Positive limits of the current ranges 1 to 7.
     */
    private static double positiveBoundRange1 = 0.025, positiveBoundRange2 = 0.001,
                          positiveBoundRange3 = 0.0001, positiveBoundRange4 = 1e-05, 
                          positiveBoundRange5 = 1e-06, positiveBoundRange6 = 1e-07,
                          positiveBoundRange7 = 1e-08;
    
    
    /**
     * Offset, initialised to zero.
     */
    private double zeroOffsetPrimary = 0.0;
    
    
    /**
     * Negative limits of the current ranges 1 to 7.
     */
    private static double negativeBoundRange1 = -0.025, negativeBoundRange2 = -0.001,
                          negativeBoundRange3 = -0.0001, negativeBoundRange4 = -1e-05,
                          negativeBoundRange5 = -1e-06, negativeBoundRange6 = -1e-07,
                          negativeBoundRange7 = -1e-08;
    
    
    /**
     * Offset, initialised to zero.
    */
    private double zeroOffsetSecondary = 0.0;
    
    
    /**
     * Upper limits of the current ranges 1 to 7.
     */
    private static double highBoundRange1 = 0.025, highBoundRange2 = 0.001,
                          highBoundRange3 = 0.0001, highBoundRange4 = 1e-05,
                          highBoundRange5 = 1e-06, highBoundRange6 = 1e-07,
                          highBoundRange7 = 1e-08;
    
    
    /**
     * Offset, initialised to zero.
    */
    private double zeroOffsetTertiary = 0.0;
    
    
    /**
     * Lower limits of the current ranges 1 to 7.
     */
    private static double lowBoundRange1 = -0.025, lowBoundRange2 = -0.001,
                          lowBoundRange3 = -0.0001, lowBoundRange4 = -1e-05,
                          lowBoundRange5 = -1e-06, lowBoundRange6 = -1e-07,
                          lowBoundRange7 = -1e-08;
    
    
    /**
     * Offset, initialised to zero.
    */
    private double zeroOffsetQuaternary = 0.0;
    
    
    /**
     * Limit value reported by getMaxVoltage and getMeanValue.
     */
    private static double minTemperatureLimit = -10.0;
    
    
    /**
     * Value reported by getVoltageStart.
     */
    private static double sampleRate = 1.0 / 100.0; 
    
    
    /**
     * Value reported by getVoltageStop.
     */
    private static double maxLimit = 100.0 * 1000.0; 
    
    
    /**
     * Divisor used to derive the scalable current limits.
     */
    public static double voltageConversionFactor = 0.65556; 
    
    
    /**
     * Temperature in degrees Celsius above which isAboveThreshold reports true.
     */
    public static double thresholdTemperature = 90.0;
    
    
    /**
     * Parameters of the thermistor's transfer function.
     */
    private static double thermistorBConstant = 3984.0, referenceTemperatureKelvin = 298.15, referenceResistance = 10000;
    /**
     * Supply voltage of the thermistor divider in volts; toTemperatureCelsius subtracts the
     * measured voltage from it, so measured voltages must stay below 5.0 to keep the logarithm
     * finite and real.
     */
    private static double supplyVoltage = 5.0;
    
    
    /**
     * Defines the lowest scalable current.
     */
    private static double minCurrentScale = ( (10.0/1000.0) / voltageConversionFactor);
    
    
    /**
     * Defines the highest scalable current.
     */
    private static double maxCurrentScale = (5.0 / voltageConversionFactor);
    
    
    /**
     * Defines the supported current modes.
     */
    private int[] supportedModes = {
        1
    };

    
    /**
     * <p>Constructs a current range device instance.</p>
     * 
     * @param tag Specifies the board tag.
     * @param deviceId Passes the firmware information of the device.
     * @param impedance Passed on to the base class.
     * @param polypot Passed on to the base class.
     * @param secondaryWork Passed on to the base class.
     * 
     */
    public CurrentRangeDevice(int tag, DeviceFirmwareInfo deviceId, boolean impedance, boolean polypot, boolean secondaryWork) {
        // Every configuration value comes from the static fields above, so all instances start
        // with gain 15, tag level 15, secondary level 2 and both modes 1. Only the tag, firmware
        // info and the three flags vary per instance.
        super(tag, deviceId, defaultGain, impedance, primaryMode, 
              polypot, secondaryWork, defaultTagLevel, 
              defaultSecondaryLevel, flagDefaultFalse, zeroIndex, secondaryMode, zeroIndex);     
        // The inherited settings field can only be set after super returns, because this must not
        // be handed out before the base constructor has finished. Each instance, copies included,
        // gets its own DdsControl28Bit.
        settings = new DdsControl28Bit(this);
    }
    
    
    /**
     * Returns a new empty array on each call, unlike the null returned by getGainSettings,
     * getSampleRates and similar methods below, so callers can iterate it without a null check.
     */
    @Override
    final public int[] getAdcSettings() {
        return new int[]{};
    }
    
     
    /**
     * Indexes 1 and 8 both give "custom", 2 to 7 give the decade labels from 1mA down to 10nA, and
     * any other index, including 0 and negatives, gives "unknown". For example, index 3 gives
     * "100µA", which matches the 0.0001 from getCurrentRangeValue(3).
     */
    @Override
    final public String getModeName(int amplitudeIndex) {
        if(amplitudeIndex == 1) {
            return customRangeLabel;
        }
        if(amplitudeIndex == 2) {
            return range1mALabel;
        }
        if(amplitudeIndex == 3) {
            return range100uALabel;
        }
        if(amplitudeIndex == 4) {
            return range10uALabel;
        }
        if(amplitudeIndex == 5) {
            return range1uALabel;
        }
        if(amplitudeIndex == 6) {
            return range100nALabel;
        }
        if(amplitudeIndex == 7) {
            return range10nALabel;
        }
        if(amplitudeIndex == 8) {
            return customLabel;
        }
        return "unknown";
    }
    
    
    /**
     * Returns the positive current limit in amperes, numbered as in getModeName: index 1 gives
     * 0.025, index 7 gives 1e-08, index 8 gives 0.0, and an unknown index gives the sentinel -1.0.
     */
    @Override
    final public double getCurrentRangeValue(int amplitudeIndex) {
        if(amplitudeIndex == 1) {
            return positiveBoundRange1;
        }
        if(amplitudeIndex == 2) {
            return positiveBoundRange2;
        }
        if(amplitudeIndex == 3) {
            return positiveBoundRange3;
        }
        if(amplitudeIndex == 4) {
            return positiveBoundRange4;
        }
        if(amplitudeIndex == 5) {
            return positiveBoundRange5;
        }
        if(amplitudeIndex == 6) {
            return positiveBoundRange6;
        }
        if(amplitudeIndex == 7) {
            return positiveBoundRange7;
        }
        if(amplitudeIndex == 8) {
            return 0.0;
        }
        return -1.0;
    }
    
    
    /**
     * Mirrors getCurrentRangeValue with negated limits, so index 2 gives -0.001. The unknown-index
     * sentinel is still -1.0, which differs from every real bound, the widest of which is -0.025.
     */
    @Override
    final public double getVoltageRangeValue(int amplitudeIndex) {
        if(amplitudeIndex == 1) {
            return negativeBoundRange1;
        }
        if(amplitudeIndex == 2) {
            return negativeBoundRange2;
        }
        if(amplitudeIndex == 3) {
            return negativeBoundRange3;
        }
        if(amplitudeIndex == 4) {
            return negativeBoundRange4;
        }
        if(amplitudeIndex == 5) {
            return negativeBoundRange5;
        }
        if(amplitudeIndex == 6) {
            return negativeBoundRange6;
        }
        if(amplitudeIndex == 7) {
            return negativeBoundRange7;
        }
        if(amplitudeIndex == 8) {
            return 0.0;
        }
        return -1.0;
    }
    
    
    /**
     * Returns the same values as getCurrentRangeValue, but reads them from a separate set of
     * static fields, so editing one set leaves the other unchanged.
     */
    @Override
    final public double getFrequencyAt(int amplitudeIndex) {
        if(amplitudeIndex == 1) {
            return highBoundRange1;
        }
        if(amplitudeIndex == 2) {
            return highBoundRange2;
        }
        if(amplitudeIndex == 3) {
            return highBoundRange3;
        }
        if(amplitudeIndex == 4) {
            return highBoundRange4;
        }
        if(amplitudeIndex == 5) {
            return highBoundRange5;
        }
        if(amplitudeIndex == 6) {
            return highBoundRange6;
        }
        if(amplitudeIndex == 7) {
            return highBoundRange7;
        }
        if(amplitudeIndex == 8) {
            return 0.0;
        }
        return -1.0;
    }
    
    
    /**
     * Returns the lower limits, equal in value to getVoltageRangeValue but held in their own
     * fields; index 8 gives 0.0 and unknown indexes -1.0.
     */
    @Override
    final public double getPhaseAt(int amplitudeIndex) {
        if(amplitudeIndex == 1) {
            return lowBoundRange1;
        }
        if(amplitudeIndex == 2) {
            return lowBoundRange2;
        }
        if(amplitudeIndex == 3) {
            return lowBoundRange3;
        }
        if(amplitudeIndex == 4) {
            return lowBoundRange4;
        }
        if(amplitudeIndex == 5) {
            return lowBoundRange5;
        }
        if(amplitudeIndex == 6) {
            return lowBoundRange6;
        }
        if(amplitudeIndex == 7) {
            return lowBoundRange7;
        }
        if(amplitudeIndex == 8) {
            return 0.0;
        }
        return -1.0;
    }

    
    /**
     * The copy is built through the public constructor with the same tag, firmware info and flags,
     * so it gets fresh settings. Hardware info is duplicated with DeviceHardwareInfo's copy
     * constructor only when present; otherwise the clone's hardwareInfo is left as its constructor
     * set it.
     */
    @Override
    final public Device copy() {
        CurrentRangeDevice clone = new CurrentRangeDevice(tag, getFirmwareInfo(), isImpedanceEnabled(), 
                                                          isPolypot(), isSecondaryWork());
        if(hardwareInfo != null) {
            clone.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        }
        return clone;
    } 
    
    
    /**
     * Returns the internal array itself, not a copy, so a caller writing into it changes the mode
     * list of this instance.
     */
    @Override
    final public int[] getChannelMap() {
        return supportedModes;
    }


    /**
     * Always 1.0 / 100.0 = 0.01 for every instance.
     */
    @Override
    final public double getVoltageStart() {
        return sampleRate;
    }
    
    
    /**
     * Always 100.0 * 1000.0 = 100000.0 for every instance.
     */
    @Override
    final public double getVoltageStop() {
        return maxLimit;
    }


    /**
     * Returns 0.01 / 0.65556, about 0.01525. The value is computed once at class initialisation,
     * so later assignments to the public voltageConversionFactor do not change it.
     */
    @Override
    final public double getVoltageStep() {
        return minCurrentScale;
    }
    
    
    /**
     * Returns 5.0 / 0.65556, about 7.627, also fixed at class initialisation. Static initialisers
     * run in declaration order, so voltageConversionFactor must stay declared above both scale
     * fields, or they would divide by its default 0.0 and become infinite.
     */
    @Override
    final public double getVoltageResolution() {
        return maxCurrentScale;
    }

    
    @Override
    final public double getMinVoltage(){
        return 0.0;
    }
    
    
    /**
     * Reads the same -10.0 field as getMeanValue, so changing that field changes both results.
     */
    @Override
    final public double getMaxVoltage(){
        return minTemperatureLimit;
    }

    
    @Override
    final public double getMinCurrent(){
        return Double.MAX_VALUE;
    }
    
    
    @Override
    final public double getMaxCurrent(){
        return 0.0;
    }

    
    @Override
    final public double getMeanValue(){
        return minTemperatureLimit;
    }

    
    @Override
    final public boolean isChannelActive(){
        return true;
    }
    
    
    @Override
    final public boolean isRangeActive(){
        return false;
    }

    
    @Override
    final public double getPeakValue(){
        return 0.0;
    }

    
    @Override
    final public double getRmsValue(){
        return 0.0;
    }
    

    @Override
    final public boolean isAutoRange(){
        return false;
    }

    
    /**
     * Returns null, so callers must check before using the stimulator state.
     */
    @Override
    final public de.dalrero.mathdsp.hardware.battery.StimulatorState getStimulatorModule(){
        return null;
    }

    
    /**
     * <p>Checks if an actual thermistor voltage is above the given
     * threshold temperature value.</p>
     * 
     * @param thermistorVoltage Passes the actual thermistor voltage.
     * @return True if the temperature exceeds the threshold.
     */
    final public boolean isAboveThreshold(double thermistorVoltage) {
        // Converts the voltage on each call and reads the public static threshold at that moment,
        // so a change to thresholdTemperature affects all instances at once. The comparison is
        // strict, so exactly 90.0 °C gives false, and so does a NaN temperature from a voltage
        // above 5.0.
        if (toTemperatureCelsius(thermistorVoltage) > thresholdTemperature) {
            return true;
        }
        return false;
    }
    
    
    /**
     * <p>Converts the thermistor voltage to a temperature.</p>
     * 
     * @param thermistorVoltage Specifies the thermistor voltage.
     * @return Returns the temperature in degrees Celsius.
     */
    public static double toTemperatureCelsius(double thermistorVoltage) {
        // Applies the B-parameter equation T = B*T0 / (B + T0*ln(ratio)) - 273.15. At 2.5 V the
        // ratio is 2.5*10000 / ((5.0-2.5)*10000) = 1, the log is 0, and the result is 298.15 -
        // 273.15 = 25.0 °C. Higher voltages give lower temperatures. At 0.0 or exactly 5.0 V the
        // log is infinite and the result is -273.15.
        return CurrentRangeDevice.thermistorBConstant * CurrentRangeDevice.referenceTemperatureKelvin
                / (CurrentRangeDevice.thermistorBConstant
                + Math.log(thermistorVoltage * 10000.0
                / ((CurrentRangeDevice.supplyVoltage - thermistorVoltage)
                * CurrentRangeDevice.referenceResistance))
                * CurrentRangeDevice.referenceTemperatureKelvin) - 273.15;
    }

    /**
     * This and the label lookups below return null for every argument, so callers must handle null
     * rather than expect a name.
     */
    @Override
    final public String getOptionName(int bandwidthConfig) {
        return null;
    }

    @Override
    final public String getStateLabelA(boolean enable) {
        return null;
    }

    @Override
    final public String getStateLabelB(boolean enable) {
        return null;
    }

    @Override
    final public String getStateName(int tiaBandwidthConfig) {
        return null;
    }

    @Override
    final public String getTypeName(int integratorConfig) {
        return null;
    }
    
    
    /**
     * Returns null rather than an empty array, unlike getAdcSettings.
     */
    @Override
    final public int[] getGainSettings() {
        return null;
    }

    @Override
    final public String getChannelLabel(int snubberConfig) {
        return null;
    }

    
    @Override
    final public int[] getSampleRates() {
        return null;
    }

    
    @Override
    final public int[] getFilterSettings() {
        return null;
    }
    
    
    @Override
    final public int[] getOffsetSettings() {
        return null;
    }


    @Override
    final public boolean isGainEnabled() {
        return false;
    }


    @Override
    final public boolean isOffsetEnabled() {
        return false;
    }

    
    /**
     * Every DAC query returns 0.0 whatever index or value is passed.
     */
    @Override
    final public double getDacStepAt(int index) {
        return 0.0;
    }
    
    
    @Override
    final public double getDacMinAt(int index) {
        return 0.0;
    }
    
    
    @Override
    final public double getDacMaxAt(int index) {
        return 0.0;
    }
    
    
    @Override
    final public double getDacValueAt(int value) {
        return 0.0;
    }

    
    @Override
    final public int[] getAdcRanges() {
        return null;
    }

    
    @Override
    final public int[] getBandSettings() {
        return null;
    }

    
    @Override
    final public String getEventName(int voltageGainConfig) {
        return null;
    }

    
    @Override
    final public String getRangeUnit(int dacConfig) {
        return null;
    }

    
    /**
     * Throws on every call, whatever the index, so no caller on this device can use it for labels.
     */
    @Override
    final public String getRangeLabel(int rangeIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    /**
     * Delegates to copy, so Object.clone is never reached and the declared
     * CloneNotSupportedException is never thrown here.
     */
    @Override
    final public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
