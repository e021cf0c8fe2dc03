/*
 * Describes a sixteen-channel PGStatDevice with fixed voltage and current range tables, and
 * estimates how long a frequency sweep takes. Both constructors hand the static channel, contact,
 * electrode and mode counts to the superclass. They then call initModes, which numbers the
 * channels 1 to 16 and installs a DdsControl28Bit settings object. Range lookups answer only codes
 * 1 and 2 (or 0 and 1 for labels) and return -1.0 or "unknown" otherwise. estimateMeasurementTime
 * sums per-point times from estimateSampleTime, which picks an ADC rate through estimateAdcTime
 * and computeDownSamplingCode and reads hardwareInfo, so that field must be set first.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.mathdsp.MathUtil;

public final class Device10V extends PGStatDevice {
    private static int channelCount2 = 16;
    private static int electrodeCount = 16;
    private static int contactCount = 16;
    private static boolean enabledFlag = false;
    private static int defaultMode = 0;
    private String voltageRange = "10V";
    private String lowVoltageRange = "1V";
    private static String highCurrentRange = "100mA";
    private static String lowCurrentRange = "100µA";
    private static double upperLimitVoltage = 0.1d;
    private static double upperLimitCurrent = 1.0E-4d;
    private static double lowerLimitVoltage = -0.1d;
    private static double lowerLimitCurrent = -1.0E-4d;
    private static double minimumLimit = -5.0d;
    private static double upperBoundVoltage = 0.1d;
    private static double upperBoundCurrent = 1.0E-4d;
    private static double lowerBoundVoltage = -0.1d;
    private static double lowerBoundCurrent = -1.0E-4d;
    private static double maxFrequency = 1.0d;
    private static double maxSampleRate = 100000.0d;
    private static double resolution = 0.01d;
    private static double nominalFrequency = 10.0d;
    private static int minSampleCount = 2000;
    private static int maxSamplesPerPeriod = 50000;
    private static int maxSampleValue = 65535;
    private static int adcClockFrequency = 500000;
    private static int primaryMode = 2;
    private static int secondaryMode = 2;
    /**
     * Channel numbers reported by getChannelMap, one-based: once fillChannelIndexes has run, slot
     * 0 holds 1 and slot 15 holds 16. getChannelMap returns this array itself, so every caller
     * shares it.
     */
    private int[] channelIndexes = new int[channelCount2];

    public Device10V(int id, DeviceFirmwareInfo info, boolean isInput, boolean isOutput, boolean hasSynthesis) {
        super(id, info, channelCount2, isInput, primaryMode, isOutput, hasSynthesis, contactCount, electrodeCount, false, 0, secondaryMode, 1);
        initModes();
    }

    public Device10V(int id, DeviceHardwareInfo hwInfo, boolean isInput, boolean isOutput, boolean hasSynthesis) {
        super(0, hwInfo, channelCount2, true, primaryMode, false, false, contactCount, electrodeCount, false, 0, secondaryMode, 1);
        initModes();
    }

    /**
     * Runs from both constructors after super returns, because the channel map and settings are
     * set nowhere else; copy relies on this by going through a constructor.
     */
    private void initModes() {
        fillChannelIndexes();
        this.settings = new DdsControl28Bit(this);
    }

    private void fillChannelIndexes() {
        for (int i = 0; i < channelCount2; i++) {
            this.channelIndexes[i] = i + 1;
        }
    }

    /**
     * Returns a fresh empty array on each call, as do the other int[] getters below except
     * getChannelMap and getBandSettings.
     */
    @Override
    public final int[] getAdcRanges() {
        return new int[0];
    }

    @Override
    public final int[] getAdcSettings() {
        return new int[0];
    }

    /**
     * Mode 1 is labelled "100mA" and mode 2 "100µA"; any other mode, including 0, gives "unknown".
     */
    @Override
    public final String getModeName(int mode) {
        if (mode == 1) {
            return highCurrentRange;
        }
        if (mode == 2) {
            return lowCurrentRange;
        }
        return "unknown";
    }

    /**
     * Range labels are zero-based, unlike the numeric lookups below: 0 gives "10V" and 1 gives
     * "1V".
     */
    @Override
    public final String getRangeLabel(int range) {
        if (range == 0) {
            return this.voltageRange;
        }
        if (range == 1) {
            return this.lowVoltageRange;
        }
        return "unknown";
    }

    /**
     * Code 1 gives 0.1 and code 2 gives 1.0E-4; every other code gives -1.0, so a negative result
     * marks an unknown code here.
     */
    @Override
    public final double getCurrentRangeValue(int range) {
        if (range == 1) {
            return upperLimitVoltage;
        }
        if (range == 2) {
            return upperLimitCurrent;
        }
        return -1.0d;
    }

    /**
     * Negative counterpart for the same codes: 1 gives -0.1 and 2 gives -1.0E-4. Unmatched codes
     * give -1.0, so only the code, not the sign, tells an unknown range here.
     */
    @Override
    public final double getVoltageRangeValue(int range) {
        if (range == 1) {
            return lowerLimitVoltage;
        }
        if (range == 2) {
            return lowerLimitCurrent;
        }
        return -1.0d;
    }

    /**
     * Same values as getCurrentRangeValue for codes 1 and 2, with -1.0 for any other code.
     */
    @Override
    public final double getFrequencyAt(int range) {
        if (range == 1) {
            return upperBoundVoltage;
        }
        if (range == 2) {
            return upperBoundCurrent;
        }
        return -1.0d;
    }

    /**
     * Same values as getVoltageRangeValue for codes 1 and 2, with -1.0 for any other code.
     */
    @Override
    public final double getPhaseAt(int range) {
        if (range == 1) {
            return lowerBoundVoltage;
        }
        if (range == 2) {
            return lowerBoundCurrent;
        }
        return -1.0d;
    }

    /**
     * Rebuilds through the firmware-info constructor, so the copy gets its own channel map and a
     * new DdsControl28Bit rather than this instance's. hardwareInfo is duplicated through its copy
     * constructor only when it is present.
     */
    @Override
    public final Device copy() {
        Device10V newDevice = new Device10V(this.tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
        if (this.hardwareInfo != null) {
            newDevice.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        }
        return newDevice;
    }

    @Override
    public final int[] getChannelMap() {
        return this.channelIndexes;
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
     * This getter and the next three return the static values 1.0, 100000.0, 0.01 and 10.0 in
     * turn.
     */
    @Override
    public final double getVoltageStart() {
        return maxFrequency;
    }

    @Override
    public final double getVoltageStop() {
        return maxSampleRate;
    }

    @Override
    public final double getVoltageStep() {
        return resolution;
    }

    @Override
    public final double getVoltageResolution() {
        return nominalFrequency;
    }

    /**
     * Only distribution 0 (linear spacing) and 1 (logarithmic spacing) produce points; any other
     * value leaves the array empty and the method returns 0.0.
     */
    public final double estimateMeasurementTime(double startFrequency, double stopFrequency, int numberOfFrequencies, int frequencyDistribution, double precision, double amplitude, double measurementDelay, int unit) {
        int i;
        double estimatedTime = 0.0d;
        double[] frequencies = new double[0];
        if (frequencyDistribution == 0) {
            frequencies = MathUtil.linspace(startFrequency, stopFrequency, numberOfFrequencies);
        } else if (frequencyDistribution == 1) {
            frequencies = MathUtil.logspace(startFrequency, stopFrequency, numberOfFrequencies);
        }
        // With unit 0 the delay is divided by 1e6 and added once per point, so 500 adds 0.0005 s.
        // Otherwise the delay is passed into estimateSampleTime, and that point's time is also
        // multiplied by delay + 1.
        for (i = 0; i < frequencies.length; i++) {
            if (unit == 0) {
                estimatedTime += estimateSampleTime(frequencies[i], precision, 0.0d) + (measurementDelay / 1000000.0d);
            } else {
                estimatedTime += estimateSampleTime(frequencies[i], precision, measurementDelay) * (measurementDelay + 1.0d);
            }
        }
        return estimatedTime;
    }

    // Estimated acquisition time in seconds for a single frequency point.
    private double estimateSampleTime(double frequency, double precision, double measurementDelay) {
        // precision sets how many signal periods are recorded, fSampleNom = (precision + 1)^4 /
        // 0.1: precision 0 gives bandwidth 0.1 and 10 periods, precision 1 gives 0.00625 and 160
        // periods.
        double bandwidth = 0.1d / Math.pow(precision + 1.0d, 4.0d);
        double fSampleNom = 1.0d / bandwidth;
        int minimumSamples = minSampleCount;
        // The ADC rate is requested at frequency * 50000 / fSampleNom. With precision 0 at 1 Hz
        // that is 5000 Hz, the divider code becomes 99 and the rate 500000 / 100 = 5000.
        double fSampleAdc = estimateAdcTime(frequency, ((double) maxSamplesPerPeriod) / fSampleNom);
        double fSampleEst = frequency;
        // When the ADC rate is below twice the signal frequency, MeasurementUtils.foldFrequency's
        // result for that rate replaces the frequency used for counting samples.
        if (fSampleAdc / frequency < 2.0d) {
            fSampleEst = MeasurementUtils.foldFrequency(frequency, fSampleAdc);
        }
        // If 2 * rate / frequency lies within 1e-6 of an integer, the frequency is lowered by
        // 1e-6. In the 5000 Hz, 1 Hz case the ratio is exactly 10000, so the ceiling below gives
        // 50001 samples instead of 50000.
        if (Math.abs(Math.round((fSampleAdc * 2.0d) / fSampleEst) - ((fSampleAdc * 2.0d) / fSampleEst)) < 1.0E-6d) {
            fSampleEst -= 1.0E-6d;
        }
        // Samples covering fSampleNom signal periods at the ADC rate: 10 * 5000 / 0.999999 rounds
        // up to 50001.
        int nSamples = (int) Math.ceil((fSampleNom * fSampleAdc) / fSampleEst);
        int hRep = 1;
        // The clamps run in order and later ones win: at most 12 s of samples, then at least one
        // full signal period, then at least 2000 samples, so the last two can exceed the 12 s cap.
        // At 10 kHz with precision 0 the rate is 500000 and the count of 501 is raised to 2000.
        if (((double) nSamples) / fSampleAdc > 12.0d) {
            nSamples = (int) Math.floor(12.0d * fSampleAdc);
        }
        if (((double) nSamples) / fSampleAdc < 1.0d / frequency) {
            nSamples = (int) Math.ceil(fSampleAdc / frequency);
        }
        if (nSamples < minimumSamples) {
            nSamples = minimumSamples;
        }
        // Sample counts beyond the 16-bit limit are split into repeated acquisitions.
        if (nSamples > maxSampleValue) {
            // hRep is counted by repeatedly subtracting 65535. For 200000 samples the remainder
            // goes 134465, 68930, 3395, giving hRep 3 with 65535 samples per acquisition.
            int remainingSamples = nSamples - maxSampleValue;
            while (remainingSamples > maxSampleValue) {
                remainingSamples -= maxSampleValue;
                hRep++;
            }
            nSamples = maxSampleValue;
        }
        // Control revisions below 258, and revision 855, leave out the delay and the 7 extra
        // samples: 50001 samples at 5000 Hz give 10.000515 s. Other revisions give (50001 + 7) /
        // 5000 + 0.000315 = 10.001915 s plus the delay.
        if (hardwareInfo.getControlRevision() < 258 || hardwareInfo.getControlRevision() == 855) {
            return (((double) hRep) * (((1.0d / fSampleAdc) * ((double) nSamples)) + 3.15E-4d)) + 0.0d;
        }
        return (((((double) nSamples) + 7.0d) / fSampleAdc) * ((double) hRep)) + measurementDelay + 3.15E-4d + 0.0d;
    }

    /**
     * Turns the divider code back into a rate, clock / (code + 1), so the result is one the 500000
     * Hz clock divides to exactly, between about 7.63 Hz and 500000 Hz.
     */
    private double estimateAdcTime(double frequency, double multiplicationFactor) {
        return ((double) adcClockFrequency) / (computeDownSamplingCode((double) adcClockFrequency, frequency * multiplicationFactor) + 1);
    }

    // Divider code for the ADC clock, limited to 16 bits.
    private static long computeDownSamplingCode(double clock, double frequency) {
        // q is the rounded divider, and the code is q - 1 so that estimateAdcTime's code + 1
        // restores q. Requests above twice the clock round q to 0, and code 0 then means the full
        // clock; q above 65535 is held at 65535.
        long q = Math.round(clock / frequency);
        if (q == 0) {
            return q;
        }
        if (q > 65535) {
            return 65535;
        }
        return q - 1;
    }

    @Override
    public final double getMinVoltage() {
        return 0.0d;
    }

    @Override
    public final double getMinCurrent() {
        return Double.MAX_VALUE;
    }

    @Override
    public final double getMaxCurrent() {
        return 0.0d;
    }

    /**
     * getMeanValue and getMaxVoltage both return the static -5.0.
     */
    @Override
    public final double getMeanValue() {
        return minimumLimit;
    }

    @Override
    public final double getMaxVoltage() {
        return minimumLimit;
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
     * This and the following label and name getters return null for every argument, so callers
     * must handle a missing string.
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
     * Delegates to copy, so cloning never throws CloneNotSupportedException and yields a freshly
     * constructed device rather than a field-by-field copy.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
