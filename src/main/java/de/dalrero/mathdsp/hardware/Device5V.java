/*
 * Describes a sixteen-channel PGStatDevice with one voltage range and one current range, and
 * builds command frames for it. The constructor passes the static counts and modes to the
 * superclass, numbers the channels 1 to 16 and installs a DdsControl28Bit settings object. Range
 * lookups answer only code 1 (or 0 for labels) and return -1.0 or "unknown" otherwise. Each static
 * builder starts a frame with MathDspUtils.newFrame(178, n), puts a sub-command in slot 2 and
 * fills n entries from slot 2 onward, so n must match the count written.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class Device5V extends PGStatDevice {
    private static int channelCount3 = 16;
    private static int electrodeCount = 16;
    private static int contactCount = 16;
    private static boolean enabledFlag = false;
    private static int defaultMode = 0;
    private static int primaryMode = 1;
    private static int secondaryMode = 1;
    private String voltageRange = "5V";
    private static String currentRange = "1mA";
    private static double upperLimitCurrent = 0.001d;
    private static double lowerLimitCurrent = -0.001d;
    private static double upperLimitVoltage = 1.0d;
    private static double maxSampleRate = 100000.0d;
    private static double minAmplitude = 0.1d;
    private static double maxAmplitude = 100.0d;
    private int[] channelIndexes = new int[channelCount3];

    public Device5V(int id, DeviceFirmwareInfo info, boolean isInput, boolean isOutput, boolean hasSynthesis) {
        super(id, info, channelCount3, isInput, primaryMode, isOutput, hasSynthesis, contactCount, electrodeCount, false, 0, secondaryMode, 1);
        // The channel map is one-based: slot 0 holds 1 and slot 15 holds 16.
        for (int i = 0; i < channelCount3; i++) {
            this.channelIndexes[i] = i + 1;
        }
        this.settings = new DdsControl28Bit(this);
    }

    /**
     * Only mode 1 has a name, "1mA"; every other mode gives "unknown".
     */
    @Override
    public final String getModeName(int mode) {
        if (mode == 1) {
            return currentRange;
        }
        return "unknown";
    }

    @Override
    public final String getRangeLabel(int range) {
        if (range == 0) {
            return this.voltageRange;
        }
        return "unknown";
    }

    /**
     * Code 1 gives 0.001 here. For the same code getVoltageRangeValue and getPhaseAt give -0.001
     * and getFrequencyAt gives the literal 0.001; all four give -1.0 for any other code.
     */
    @Override
    public final double getCurrentRangeValue(int range) {
        if (range == 1) {
            return upperLimitCurrent;
        }
        return -1.0d;
    }

    @Override
    public final double getVoltageRangeValue(int range) {
        if (range == 1) {
            return lowerLimitCurrent;
        }
        return -1.0d;
    }

    @Override
    public final double getFrequencyAt(int range) {
        if (range == 1) {
            return 0.001d;
        }
        return -1.0d;
    }

    @Override
    public final double getPhaseAt(int range) {
        if (range == 1) {
            return lowerLimitCurrent;
        }
        return -1.0d;
    }

    // The value is sent as the big-endian bits of a float.
    public static int[] buildSetAmplitudeCommand(int channel, int range, double amplitude) {
        // The double is narrowed to float first, so only float precision reaches the device. 1.0
        // becomes bits 0x3F800000 and is sent as 63, 128, 0, 0 in slots 5 to 8.
        int v = Float.floatToIntBits((float) amplitude);
        int[] command = MathDspUtils.newFrame(178, 7);
        // Sub-command 129 goes in slot 2, then channel and range are stored in slots 3 and 4 as
        // given, without masking.
        command[2] = 129;
        command[3] = channel;
        command[4] = range;
        // The unsigned shift keeps only the top byte, so a negative amplitude's sign bit gives a
        // value of at most 255 rather than a negative int.
        command[5] = v >>> 24;
        command[6] = (v >> 16) & 255;
        command[7] = (v >> 8) & 255;
        command[8] = v & 255;
        return command;
    }

    public static int[] buildSetModeCommand(int mode, int range) {
        // Three entries: sub-command 130, then mode and range as given.
        int[] command = MathDspUtils.newFrame(178, 3);
        command[2] = 130;
        command[3] = mode;
        command[4] = range;
        return command;
    }

    public static int[] buildStatusCommand() {
        // One entry, sub-command 131, with no payload.
        int[] command = MathDspUtils.newFrame(178, 1);
        command[2] = 131;
        return command;
    }

    @Override
    public final Device copy() {
        // Rebuilds through the constructor, which supplies a fresh channel map and settings;
        // hardwareInfo is duplicated only when present.
        Device5V newDevice = new Device5V(this.tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
        if (this.hardwareInfo != null) {
            newDevice.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        }
        return newDevice;
    }

    /**
     * Returns a new empty array on every call, as do the five int[] getters after it.
     */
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

    @Override
    public final int[] getChannelMap() {
        return this.channelIndexes;
    }

    /**
     * This getter and the next three return the static values 1.0, 100000.0, 0.1 and 100.0 in
     * turn.
     */
    @Override
    public final double getVoltageStart() {
        return upperLimitVoltage;
    }

    @Override
    public final double getVoltageStop() {
        return maxSampleRate;
    }

    @Override
    public final double getVoltageStep() {
        return minAmplitude;
    }

    @Override
    public final double getVoltageResolution() {
        return maxAmplitude;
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
     * getMaxVoltage and getMeanValue both return the literal -4.0.
     */
    @Override
    public final double getMaxVoltage() {
        return -4.0d;
    }

    @Override
    public final double getMaxCurrent() {
        return 0.0d;
    }

    @Override
    public final double getMeanValue() {
        return -4.0d;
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
     * This and the other string getters below return null for every argument.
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
    public final int[] getBandSettings() {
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
     * The DAC getters ignore the channel and return 0.0.
     */
    @Override
    public final double getDacValueAt(int channel) {
        return 0.0d;
    }

    @Override
    public final double getDacMinAt(int channel) {
        return 0.0d;
    }

    @Override
    public final double getDacMaxAt(int channel) {
        return 0.0d;
    }

    @Override
    public final double getDacStepAt(int channel) {
        return 0.0d;
    }

    /**
     * Delegates to copy, so it never throws and returns a newly constructed device.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
