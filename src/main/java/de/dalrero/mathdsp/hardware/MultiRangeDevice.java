/*
 * Describes a single-channel PGStatDevice whose current ranges run from 100 mA down to 10 nA. Both
 * constructors pass the static counts and modes to the superclass and call initModes. initModes
 * sets the one-entry channel map, turns bypass on, installs a DdsControl28Bit and adds mode 4 to
 * the inherited modes collection. Range lookups share one numbering: codes 1 to 7 select 100mA,
 * 10mA, 1mA, 100µA, 10µA, 100nA and 10nA, code 8 reads instance fields, and other codes give
 * "unknown" or -1.0. Impedance is reported off, and copy passes false for it.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class MultiRangeDevice extends PGStatDevice {
    /**
     * Sizes channelIndexes and is the channel count given to the superclass: one channel.
     */
    private static int rangeName1 = 1;
    private static int electrodeCount = 1;
    private static int contactCount = 7;
    private static String label100mA = "100mA";
    private static String label10mA = "10mA";
    private static String label1mA = "1mA";
    private static String label100uA = "100µA";
    private static String label10uA = "10µA";
    private static String label100nA = "100nA";
    private static String label10nA = "10nA";
    private String defaultRangeName = "unknown";
    private static double upperLimit100mA = 0.1d;
    private static double upperLimit10mA = 0.01d;
    private static double upperLimit1mA = 0.001d;
    private static double upperLimit100uA = 1.0E-4d;
    private static double upperLimit10uA = 1.0E-5d;
    private static double upperLimit100nA = 1.0E-7d;
    private static double upperLimit10nA = 1.0E-8d;
    /**
     * Code 8 is answered from this and the other instance fields holding 0.0, and from
     * defaultRangeName for the label.
     */
    private double upperLimitReserve = 0.0d;
    private static double lowerLimit100mA = -0.1d;
    private static double lowerLimit10mA = -0.01d;
    private static double lowerLimit1mA = -0.001d;
    private static double lowerLimit100uA = -1.0E-4d;
    private static double lowerLimit10uA = -1.0E-5d;
    private static double lowerLimit100nA = -1.0E-7d;
    private static double lowerLimit10nA = -1.0E-8d;
    private double lowerLimitReserve = 0.0d;
    private static double upperBound100mA = 0.1d;
    private static double upperBound10mA = 0.01d;
    private static double upperBound1mA = 0.001d;
    private static double upperBound100uA = 1.0E-4d;
    private static double upperBound10uA = 1.0E-5d;
    private static double upperBound100nA = 1.0E-7d;
    private static double upperBound10nA = 1.0E-8d;
    private double upperBoundReserve = 0.0d;
    private static double lowerBound100mA = -0.1d;
    private static double lowerBound10mA = -0.01d;
    private static double lowerBound1mA = -0.001d;
    private static double lowerBound100uA = -1.0E-4d;
    private static double lowerBound10uA = -1.0E-5d;
    private static double lowerBound100nA = -1.0E-7d;
    private static double lowerBound10nA = -1.0E-8d;
    private double lowerBoundReserve = 0.0d;
    /**
     * The DAC getters return these four values for every argument; getMaxVoltage and getMeanValue
     * also reuse dacMinLimit.
     */
    private static double dacValueLimit = 10.0d;
    private static double dacMinLimit = -10.0d;
    private static double dacMaxLimit = 9.0d;
    private static double dacStepLimit = -9.0d;
    private static double voltageStart = 0.01d;
    private static double voltageStop = 100000.0d;
    private static double voltageStep = 0.01d;
    private static double voltageResolution = 9.5d;
    private static int primaryMode = 7;
    private static int secondaryMode = 1;
    private String voltageRange = "10V";
    private int[] channelIndexes = new int[rangeName1];

    public MultiRangeDevice(int id, DeviceFirmwareInfo info, boolean isInput, boolean isOutput, boolean hasSynthesis) {
        super(id, info, rangeName1, isInput, primaryMode, isOutput, hasSynthesis, contactCount, electrodeCount, false, 0, secondaryMode, 1);
        initModes();
    }

    public MultiRangeDevice(int id, DeviceHardwareInfo hwInfo, boolean isInput, boolean isOutput, boolean hasSynthesis) {
        // This constructor builds the device from hardware info with the given id and capability
        // flags.
        super(id, hwInfo, rangeName1, isInput, primaryMode, isOutput, hasSynthesis, contactCount, electrodeCount, false, 0, secondaryMode, 1);
        initModes();
    }

    /**
     * Runs from both constructors after super returns. Mode 4 is added to the inherited modes
     * collection here, so a copy gets it through its own constructor.
     */
    private void initModes() {
        fillChannelIndexes();
        setBypass(true);
        this.settings = new DdsControl28Bit(this);
        this.modes.add(Integer.valueOf(4));
    }

    /**
     * Yields the single-entry map [1].
     */
    private void fillChannelIndexes() {
        for (int i = 0; i < rangeName1; i++) {
            this.channelIndexes[i] = i + 1;
        }
    }

    @Override
    public final int[] getAdcRanges() {
        return new int[0];
    }

    @Override
    public final int[] getAdcSettings() {
        return new int[0];
    }

    @Override
    public final int[] getSampleRates() {
        return new int[0];
    }

    @Override
    public final int[] getFilterSettings() {
        return new int[0];
    }

    @Override
    public final int[] getGainSettings() {
        return new int[0];
    }

    @Override
    public final int[] getOffsetSettings() {
        return new int[0];
    }

    /**
     * Unlike the sixteen-channel devices, band settings here are an empty array rather than null.
     */
    @Override
    public final int[] getBandSettings() {
        return new int[0];
    }

    /**
     * Always false for this device; copy passes false in the matching constructor argument as
     * well.
     */
    @Override
    public final boolean isImpedanceEnabled() {
        return false;
    }

    /**
     * Codes 1 to 7 step down by a factor of ten, except between 10µA and 100nA where 1µA is
     * skipped. Code 8 gives defaultRangeName, "unknown".
     */
    @Override
    public final String getModeName(int mode) {
        if (mode == 1) {
            return label100mA;
        }
        if (mode == 2) {
            return label10mA;
        }
        if (mode == 3) {
            return label1mA;
        }
        if (mode == 4) {
            return label100uA;
        }
        if (mode == 5) {
            return label10uA;
        }
        if (mode == 6) {
            return label100nA;
        }
        if (mode == 7) {
            return label10nA;
        }
        if (mode == 8) {
            return this.defaultRangeName;
        }
        return "unknown";
    }

    /**
     * Only range 0, "10V", has a label.
     */
    @Override
    public final String getRangeLabel(int range) {
        if (range == 0) {
            return this.voltageRange;
        }
        return "unknown";
    }

    /**
     * Each code gives the positive current matching its label: 1 gives 0.1 (100mA) and 7 gives
     * 1.0E-8 (10nA). Code 8 gives upperLimitReserve and other codes give -1.0.
     */
    @Override
    public final double getCurrentRangeValue(int range) {
        if (range == 1) {
            return upperLimit100mA;
        }
        if (range == 2) {
            return upperLimit10mA;
        }
        if (range == 3) {
            return upperLimit1mA;
        }
        if (range == 4) {
            return upperLimit100uA;
        }
        if (range == 5) {
            return upperLimit10uA;
        }
        if (range == 6) {
            return upperLimit100nA;
        }
        if (range == 7) {
            return upperLimit10nA;
        }
        if (range == 8) {
            return this.upperLimitReserve;
        }
        return -1.0d;
    }

    /**
     * Same codes with the negated values, 1 giving -0.1 and 7 giving -1.0E-8. Unmatched codes give
     * -1.0, which is also negative, so the code rather than the sign marks an unknown range.
     */
    @Override
    public final double getVoltageRangeValue(int range) {
        if (range == 1) {
            return lowerLimit100mA;
        }
        if (range == 2) {
            return lowerLimit10mA;
        }
        if (range == 3) {
            return lowerLimit1mA;
        }
        if (range == 4) {
            return lowerLimit100uA;
        }
        if (range == 5) {
            return lowerLimit10uA;
        }
        if (range == 6) {
            return lowerLimit100nA;
        }
        if (range == 7) {
            return lowerLimit10nA;
        }
        if (range == 8) {
            return this.lowerLimitReserve;
        }
        return -1.0d;
    }

    /**
     * The four DAC getters ignore the range and return 10.0, -10.0, 9.0 and -9.0 in turn.
     */
    @Override
    public final double getDacValueAt(int range) {
        return dacValueLimit;
    }

    @Override
    public final double getDacMinAt(int range) {
        return dacMinLimit;
    }

    @Override
    public final double getDacMaxAt(int range) {
        return dacMaxLimit;
    }

    @Override
    public final double getDacStepAt(int range) {
        return dacStepLimit;
    }

    /**
     * Mirrors getCurrentRangeValue value for value, with code 8 read from upperBoundReserve.
     */
    @Override
    public final double getFrequencyAt(int range) {
        if (range == 1) {
            return upperBound100mA;
        }
        if (range == 2) {
            return upperBound10mA;
        }
        if (range == 3) {
            return upperBound1mA;
        }
        if (range == 4) {
            return upperBound100uA;
        }
        if (range == 5) {
            return upperBound10uA;
        }
        if (range == 6) {
            return upperBound100nA;
        }
        if (range == 7) {
            return upperBound10nA;
        }
        if (range == 8) {
            return this.upperBoundReserve;
        }
        return -1.0d;
    }

    /**
     * Mirrors getVoltageRangeValue value for value, with code 8 read from lowerBoundReserve.
     */
    @Override
    public final double getPhaseAt(int range) {
        if (range == 1) {
            return lowerBound100mA;
        }
        if (range == 2) {
            return lowerBound10mA;
        }
        if (range == 3) {
            return lowerBound1mA;
        }
        if (range == 4) {
            return lowerBound100uA;
        }
        if (range == 5) {
            return lowerBound10uA;
        }
        if (range == 6) {
            return lowerBound100nA;
        }
        if (range == 7) {
            return lowerBound10nA;
        }
        if (range == 8) {
            return this.lowerBoundReserve;
        }
        return -1.0d;
    }

    @Override
    public final Device copy() {
        // Rebuilds through the firmware-info constructor with impedance false, so initModes gives
        // the copy bypass, mode 4, a new channel map and new settings. hardwareInfo is duplicated
        // only when present.
        MultiRangeDevice newDevice = new MultiRangeDevice(this.tag, getFirmwareInfo(), false, isPolypot(), isSecondaryWork());
        if (this.hardwareInfo != null) {
            newDevice.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        }
        return newDevice;
    }

    @Override
    public final int[] getChannelMap() {
        return this.channelIndexes;
    }

    /**
     * This getter and the next three return the static values 0.01, 100000.0, 0.01 and 9.5 in
     * turn.
     */
    @Override
    public final double getVoltageStart() {
        return voltageStart;
    }

    @Override
    public final double getVoltageStop() {
        return voltageStop;
    }

    @Override
    public final double getVoltageStep() {
        return voltageStep;
    }

    @Override
    public final double getVoltageResolution() {
        return voltageResolution;
    }

    @Override
    public final double getMinVoltage() {
        return 0.0d;
    }

    @Override
    public final double getMinCurrent() {
        return Double.MAX_VALUE;
    }

    /**
     * getMaxVoltage and getMeanValue both return dacMinLimit, -10.0.
     */
    @Override
    public final double getMaxVoltage() {
        return dacMinLimit;
    }

    @Override
    public final double getMaxCurrent() {
        return 0.0d;
    }

    @Override
    public final double getMeanValue() {
        return dacMinLimit;
    }

    @Override
    public final boolean isChannelActive() {
        return false;
    }

    /**
     * This device has no stimulator module, so callers receive null.
     */
    @Override
    public final StimulatorState getStimulatorModule() {
        return null;
    }

    @Override
    public final boolean isAutoRange() {
        return false;
    }

    @Override
    public final double getPeakValue() {
        return 0.0d;
    }

    @Override
    public final double getRmsValue() {
        return 0.0d;
    }

    /**
     * This and the remaining string getters return null for every argument.
     */
    @Override
    public final String getChannelLabel(int channel) {
        return null;
    }

    @Override
    public final String getRangeUnit(int range) {
        return null;
    }

    @Override
    public final String getTypeName(int type) {
        return null;
    }

    @Override
    public final String getStateName(int state) {
        return null;
    }

    @Override
    public final boolean isRangeActive() {
        return false;
    }

    @Override
    public final String getOptionName(int option) {
        return null;
    }

    @Override
    public final String getEventName(int event) {
        return null;
    }

    @Override
    public final boolean isGainEnabled() {
        return false;
    }

    @Override
    public final String getStateLabelA(boolean hasData) {
        return null;
    }

    @Override
    public final boolean isOffsetEnabled() {
        return false;
    }

    @Override
    public final String getStateLabelB(boolean hasData) {
        return null;
    }

    /**
     * Delegates to copy, so it never throws and returns a freshly constructed device.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
