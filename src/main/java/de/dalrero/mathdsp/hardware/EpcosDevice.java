/*
 * Builds the outgoing command frames for this device type as int arrays holding one byte each, and
 * decodes incoming frames into device state. Most builders place a group code and payload into a
 * frame, either through PGStatDevice.buildCommand or through the private buildCommand, which
 * always uses frame id 0xB6; a few call MathDspUtils.newFrame directly. Floats are narrowed to
 * single precision and sent as their IEEE 754 bits, most significant byte first. handleFrame
 * dispatches on the frame id: it stores replies in mode, lutValue and cfgValue, appends to the
 * sampleBlocks and events queues that pollSamples and pollEvent drain oldest-first, and assembles
 * impedance spectra per channel before handing them to addSpectra. setFrequencies must run before
 * impedance results arrive, because that path indexes both the frequency table and the per-channel
 * spectra it allocates.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * <p>Title: EpcosDevice</p>
 */
public final class EpcosDevice
    extends Device implements Serializable {

    /**
     * Last mode reported by an 0xB2 answer frame; after resetMode it holds -1 until the next such
     * answer overwrites it.
     */
    private int mode = 0;
    /**
     * NaN means no LUT value has been received since construction or since the last resetLutValue;
     * an 0xF0 frame whose first byte is 4 sets it.
     */
    private double lutValue = Double.NaN;
    /**
     * Set from bytes 1 to 4 of a 0xDF answer whose first byte is 9 or 0x0F; resetCfgValue puts it
     * back to NaN so a new reply can be detected.
     */
    private double cfgValue = Double.NaN;
    /**
     * Spectrum being filled for each mux channel, indexed by channel number minus one; only slots
     * whose bit was set in setFrequencies are non-null.
     */
    private FrequencySpectrum[] channels = new FrequencySpectrum[16];
    /**
     * Frequency table indexed by the frequency index carried in impedance results; frequencyCount
     * is its length, and reaching the last index completes a spectrum.
     */
    private double[] frequencies = null;
    private int frequencyCount = 0;
    /**
     * Static, so every instance shares it and the most recently constructed device decides its
     * value.
     */
    private static boolean unsupported;
    private static int channelCount = 16;
    /**
     * FIFO of decoded sample arrays: handleFrame appends at the end and pollSamples removes from
     * the front.
     */
    private Vector<double[]> sampleBlocks = new Vector<double[]> ();
    /**
     * FIFO of event and result records; element 0 of each record is the frame id it came from
     * (0xB1 or 0xB0), which tells the consumer which layout follows.
     */
    private Vector<double[]> events = new Vector<double[]> ();
    private static final int epcosType = DeviceType.EPCOS.getProjectId();

    /**
     * @return int - Anzahl der Mux-Kanäle
     */
    public static int getChannelCount() {
        return channelCount;
    }

    public static boolean isUnsupported() {
        return unsupported;
    }

    /**
     * The userID argument is not forwarded; super always receives 0. The second extra id decides
     * support: 0x3A or 0x3B mark the device unsupported, 0x46 or 0x49 supported, and any other
     * value logs a message and counts as unsupported. fw.getExtraIds() must return at least two
     * entries.
     */
    EpcosDevice(int userID, DeviceFirmwareInfo fw) {
        super(0, fw, epcosType);
        int[] data = fw.getExtraIds();
        if (data[1] == 0x3A || data[1] == 0x3B) {
            unsupported = true;
        }
        else if (data[1] == 0x46 || data[1] == 0x49) {
            unsupported = false;
        }
        else {
            System.err.println("epcos case for device specific data[1] is not implemented");
            unsupported = true;
        }
    }
    
      /**
       * Keeps a reference to the given array. Bit i of channelMask, for i from 0 to 15, allocates
       * a fresh spectrum for mux channel i+1; mask 0x5 allocates channels[0] and channels[2].
       * Slots whose bit is clear keep whatever they held before.
       */
      public final  void setFrequencies(int channelMask,
                                 double[] frequencies) {
        this.frequencyCount = frequencies.length;
        this.frequencies = frequencies;
        for (int i = 0; i < 16; i++) {
            if ( (channelMask & 1 << i) != 0) {
                this.channels[i] = new FrequencySpectrum(this.frequencyCount);
            }
        }
    }
      
    public final  int getMode() {
        return this.mode;
    }

    public final  void resetMode() {
        this.mode = -1;
    }
    
    public final  void resetLutValue() {
        this.lutValue = Double.NaN;
    }

    public final  double getLutValue() {
        return this.lutValue;
    }
        
    public final  void resetCfgValue() {
        this.cfgValue = Double.NaN;
    }

    public final  double getCfgValue() {
        return this.cfgValue;
    }
    
    /**
     * Returns the oldest queued record and removes it, or null when the queue is empty.
     */
    public final  double[] pollEvent() {
    	if (this.events.size() == 0) {
    		return null;
    	}
    	return this.events.remove(0);
    }

    /**
     * Returns the oldest queued sample array and removes it, or null when none is queued.
     */
    public final  double[] pollSamples() {
    	if (this.sampleBlocks.size() == 0) {
    		return null;
    	}
    	return this.sampleBlocks.remove(0);
    }
    
    public final  int[] buildEnableCmd(boolean enable) {
        int[] data = new int[1];
        data[0] = enable?1:0;

        int[] c = PGStatDevice.buildCommand(0xC, data);
        return c;
    }

    public static  byte[] getSyncPattern() {
        byte[] ret = new byte[3];
        ret[0] = (byte) 0xd2;
        ret[1] = (byte) 0x00;
        ret[2] = (byte) 0xd2;
        return ret;
    }

    /**
     * Group 1 is shared with buildAmplitudeCmd (first data byte 2), buildFrequencyCmd (3) and this
     * command (1); the first data byte tells them apart.
     */
    public final  int[] buildOutputEnableCmd(boolean en) {
            int data[] = new int[2];
            data[0] = 1;
            data[1] = en?1:0;
            int[] c = PGStatDevice.buildCommand(1, data);
            return c;
    }

    public final  int[] buildAmplitudeCmd(int channel, double ampInVolt) {
        // Example: 1.0 V has bits 0x3F800000 and goes out as 0x3F, 0x80, 0x00, 0x00. The unsigned
        // shift >>> 24 yields the top byte without sign extension, so only the lower three bytes
        // need masking with 0xFF.
        int floatAmpInVolt = Float.floatToIntBits( (float) ampInVolt);

        int[] data = new int[6];
        int i = 0;
        data[i++] = 2;
        data[i++] = channel;
        data[i++] = floatAmpInVolt >>> 24;
        data[i++] = floatAmpInVolt >> 16 & 0xFF;
        data[i++] = floatAmpInVolt >> 8 & 0xFF;
        data[i] = floatAmpInVolt & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(1, data);
        return c;
    }

    public final  int[] buildFrequencyCmd(int channel, double frequency) {
        // Same six-byte layout as the amplitude command, with selector 3. Narrowing to float keeps
        // about 24 significant bits, so very large or very finely stepped frequencies are rounded.
        int floatFrequency = Float.floatToIntBits( (float) frequency);

        int[] data = new int[6];
        int i = 0;
        data[i++] = 3;
        data[i++] = channel;
        data[i++] = floatFrequency >>> 24;
        data[i++] = floatFrequency >> 16 & 0xFF;
        data[i++] = floatFrequency >> 8 & 0xFF;
        data[i] = floatFrequency & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(1, data);
        return c;
    }

    public final  int[] buildGainCmd(int channel, double gain) {
        int floatGain = Float.floatToIntBits( (float) gain);

        int[] data = new int[6];
        int i = 0;
        // Group 0x0E puts the channel first and the selector second, the reverse of the group 1
        // layout; selector 1 is gain and 2 is offset.
        data[i++] = channel;
        data[i++] = 1; // gain
        data[i++] = floatGain >>> 24;
        data[i++] = floatGain >> 16 & 0xFF;
        data[i++] = floatGain >> 8 & 0xFF;
        data[i] = floatGain & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(0x0E, data);
        return c;
    }

    public final  int[] buildOffsetCmd(int channel, double offset) {
        int floatOffset = Float.floatToIntBits( (float) offset);

        int[] data = new int[6];
        int i = 0;
        // Same layout as buildGainCmd, with selector 2.
        data[i++] = channel;
        data[i++] = 2; // offset
        data[i++] = floatOffset >>> 24;
        data[i++] = floatOffset >> 16 & 0xFF;
        data[i++] = floatOffset >> 8 & 0xFF;
        data[i] = floatOffset & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(0x0E, data);
        return c;
    }

    public final  int[] buildSelectCmd(int channel) {
        int data[] = new int[2];
        // The second byte selects the action in group 15: 1 in buildSelectCmd, 2 in
        // buildDeselectCmd.
        data[0] = channel;
        data[1] = 1;
        int[] c = PGStatDevice.buildCommand(15, data);
        return c;
    }

    public final  int[] buildDeselectCmd(int channel) {
        int data[] = new int[2];
        data[0] = channel;
        data[1] = 2;
        int[] c = PGStatDevice.buildCommand(15, data);
        return c;
    }

    public final  int[] buildChannelMaskCmd(int channel) {

        // Sends the whole 32-bit mask, high byte first: 0x00008001 becomes 0x00, 0x00, 0x80, 0x01.
        int[] data = new int[4];
        int i = 0;
        data[i++] = channel >>> 24;
        data[i++] = channel >> 16 & 0xFF;
        data[i++] = channel >> 8 & 0xFF;
        data[i] = channel & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(2, data);
        return c;
    }

    public final  int[] buildPowerCmd(boolean powerup) {

        int data[] = new int[2];
        // Group 3 sub-commands are chosen by the first data byte: 1 power, 2 frequency, 3
        // averaging.
        data[0] = 1;
        data[1] = powerup?1:0;
        int[] c = PGStatDevice.buildCommand(3, data);
        return c;
    }

    public final  int[] buildSetFrequencyCmd(double frequency) {
        int floatFrequency = Float.floatToIntBits( (float) frequency);

        int[] data = new int[5];
        int i = 0;
        data[i++] = 2;
        data[i++] = floatFrequency >>> 24;
        data[i++] = floatFrequency >> 16 & 0xFF;
        data[i++] = floatFrequency >> 8 & 0xFF;
        data[i] = floatFrequency & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(3, data);
        return c;
    }

    public final  int[] buildAverageCmd(boolean enable, int count) {
        int[] data = new int[4];
        int i = 0;
        data[i++] = 3;
        data[i++] = enable?1:0;
        // Only 16 bits of count are sent, so the usable range is 0 to 65535; 70000 (0x11170) would
        // go out as 0x11, 0x70, which is 4464.
        data[i++] = count >> 8 & 0xFF;
        data[i++] = count & 0xFF;

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(3, data);
        return c;
    }

    public final  int[] buildChannelValuesCmd(int[] channel, double[] value) {

        // channel and value are paired by index, so value needs at least as many entries as
        // channel. Layout is one count byte, then five bytes per pair (channel, float); two
        // channels give 11 data bytes.
        int n = channel.length;
        int i = 0;
        int[] data = new int[5 * n + 1];
        data[i++] = n;
        for (int ii = 0; ii < n; ii++) {
            data[i++] = channel[ii];
            int floatValue = Float.floatToIntBits( (float) value[ii]);
            data[i++] = floatValue >>> 24;
            data[i++] = floatValue >> 16 & 0xFF;
            data[i++] = floatValue >> 8 & 0xFF;
            data[i++] = floatValue & 0xFF;
        }

        // Ende Daten
        int[] c = PGStatDevice.buildCommand(0x4, data);
        return c;
    }
    public final  int[] buildChannelConfigCmd(int channel, int gain, int offset) {
        // Byte order is gain, offset, channel; buildChannelConfigValueCmd uses the same three
        // leading bytes and adds a float.
        int[] data = new int[3];
        data[0] = gain;
        data[1] = offset;
        data[2] = channel;
        return PGStatDevice.buildCommand(0x09, data);
    }

    public final int[] buildChannelConfigValueCmd(int channel, int gain, int offset, double value) {
        int floatValue = Float.floatToIntBits( (float) value);
        int[] data = new int[7];
        data[0] = gain;
        data[1] = offset;
        data[2] = channel;
        data[3] = floatValue >>> 24;
        data[4] = floatValue >> 16 & 0xFF;
        data[5] = floatValue >> 8 & 0xFF;
        data[6] = floatValue & 0xFF;
        return PGStatDevice.buildCommand(0x08, data);
    }
    public final  int[] buildStatusQuery() {
        int[] data = new int[1];
        data[0] = 3;
        return PGStatDevice.buildCommand(0x08, data);
    }
    
    public final  int[] buildModeCmd(int channelMask, int mode) {
        // The channel mask goes out as two bytes, high byte first, followed by the mode code.
        int[] data = new int[]{channelMask>>8, channelMask, mode};
        return PGStatDevice.buildCommand(0x05, data);
    }

    public final  int[] buildChannelEnableCmd(int channel, boolean enable) {
        int[] data = new int[]{channel>>8, channel, enable?1:0};
        return PGStatDevice.buildCommand(0x06, data);
    }

    public static  int[] buildOffsetValueCmd(int interval, float fOffsetVolt) {

        // Payload starts at index 2 and fills the nine ints requested from newFrame: index 2 is
        // selector 2, 3 to 6 the float offset, 7 to 10 the 32-bit interval.
        int[] rc = MathDspUtils.newFrame(0xF0, 9);
        int data = Float.floatToIntBits(fOffsetVolt);
        rc[2] = 2; // offset
        rc[3] = data >>> 24;
        rc[4] = data >> 16 & 0xFF;
        rc[5] = data >> 8 & 0xFF;
        rc[6] = data & 0xFF;

        rc[7] = interval >>> 24;
        rc[8] = interval >> 16 & 0xFF;
        rc[9] = interval >> 8 & 0xFF;
        rc[10] = interval & 0xFF;

        return rc;
    }

    public static  int[] buildBufferCmd(int bytes) {

        // Writes selector 1 and four fixed bytes into the 0xF0 frame.
        int[] rc = MathDspUtils.newFrame(0xF0, 5);
        rc[2] = 1;
        rc[3] = 0;
        rc[4] = 0;
        rc[5] = 64;
        rc[6] = 0;

        return rc;
    }
    
    public static  int[] buildLutValueCmd(float fLutValue) {

        // Selector 4 matches the 0xF0 answer that handleFrame stores in lutValue; a caller can
        // call resetLutValue, send this frame, and wait for getLutValue to stop returning NaN.
        int[] rc = MathDspUtils.newFrame(0xF0, 5);
        int data = Float.floatToIntBits(fLutValue);
        rc[2] = 4;

        rc[3] = data >>> 24;
        rc[4] = data >> 16 & 0xFF;
        rc[5] = data >> 8 & 0xFF;
        rc[6] = data & 0xFF;

        return rc;
    }
    
    public final  int[] buildRunCmd() {
        int data[] = new int[1];
        data[0] = 3;
        // Uses the private buildCommand, so the frame id is 0xB6 rather than whatever
        // PGStatDevice.buildCommand produces.
        int[] c = buildCommand(1, data);
        return c;
    }
    /**
     *
     * @param min :      untere Frequenzgrenze
     * @param max :      obere Frequenzgrenze
     * @param count:     Anzahl der Frequenzschritte
     * @param scale:     0=lin, 1=log
     * @param precision: Aufloesung
     * @param ampInVolt:   Ausgangsamplitude
     * @return int[]: Befehlsdaten
     */
    public final  int[] buildSweepCmd(double min,double max,int count ,int scale,double precision,double ampInVolt){
        // 22 data bytes: four each for min and max, four for count, one for scale, four each for
        // precision and amplitude. count is sent as a float rather than an integer, so 100 goes
        // out as 0x42C80000.
        int[] dat=new int[22];
        int   i=0;
        int   floatMin = Float.floatToIntBits( (float) (min));
        dat[i++] = (floatMin >>> 24);
        dat[i++] = (floatMin >> 16 & 0xFF);
        dat[i++] = (floatMin >> 8  & 0xFF);
        dat[i++] = (floatMin & 0xFF);

        int floatMax = Float.floatToIntBits( (float) (max));
        dat[i++] = (floatMax >>> 24);
        dat[i++] = (floatMax >> 16 & 0xFF);
        dat[i++] = (floatMax >> 8  & 0xFF);
        dat[i++] = (floatMax & 0xFF);

        int floatCount = Float.floatToIntBits( (float) (count));
        dat[i++] = (floatCount >>> 24);
        dat[i++] = (floatCount >> 16 & 0xFF);
        dat[i++] = (floatCount >> 8  & 0xFF);
        dat[i++] = (floatCount & 0xFF);

        dat[i++] = scale;

        int   floatPrecision = Float.floatToIntBits( (float) (precision));
        dat[i++] = (floatPrecision >>> 24);
        dat[i++] = (floatPrecision >> 16 & 0xFF);
        dat[i++] = (floatPrecision >> 8  & 0xFF);
        dat[i++] = (floatPrecision & 0xFF);

        int   floatAmpInVolt = Float.floatToIntBits( (float) (ampInVolt));
        dat[i++] = (floatAmpInVolt >>> 24);
        dat[i++] = (floatAmpInVolt >> 16 & 0xFF);
        dat[i++] = (floatAmpInVolt >> 8  & 0xFF);
        dat[i++] = (floatAmpInVolt & 0xFF);

        // Ende Daten
        int[] c = buildCommand(4, dat);
        return c;
    }
    /**
     *
     * @param FrequencyMin min frequency
     * @param FrequencyMax max frequency
     * @param stepcount number of steps
     * @param log logarithmic scale or linear
     * @param precision precision of the measurement
     * @return estimated duration of one sweep
     */
    public final  double computeSweepTime(double FrequencyMin,double FrequencyMax,int stepcount,int log,double precision){

        // Limit of a 16-bit counter; cycle counts above it are split into repeated full-size
        // blocks.
        int maximumVal = 65535;
        double counttime=0;
        double frequency[] = null;
        // scale 0 spaces points linearly and 1 logarithmically; any other value yields no points
        // and a sweep time of 0.
        if (log == 0) {
            frequency = MathUtil.linspace(FrequencyMin, FrequencyMax, stepcount);
        }
        else if (log == 1) {
            frequency = MathUtil.logspace(FrequencyMin, FrequencyMax, stepcount);
        }
        else {
            frequency = new double[0];
        }

        for (int i = 0; i < frequency.length; i++) {

            // Depends only on precision and equals 10 * (precision + 1)^4, so precision 0 gives 10
            // and precision 1 gives 160.
            double weight = 1.0 / (0.1 / Math.pow(precision + 1.0, 4.0));
            int j = 1;

            double foldedFrequency = frequency[i];
            // 500000 is used as the count rate; only frequencies above 250000 are folded, since
            // then fewer than two counts fall in one period.
            if (500000.0/foldedFrequency < 2.0) { // Nyquist
                foldedFrequency = MeasurementUtils.foldFrequency(foldedFrequency, 500000.0);
            }
            // Period in microseconds. When it is a whole number, the frequency is lowered slightly
            // so the ceil below rounds up. Example: f = 1000, precision 0: weight * 500000 /
            // 999.999999 is about 5000.000005, which gives 5001 counts instead of 5000.
            double foldedPeriod = 1E6/foldedFrequency;
            if (Math.abs(Math.round(foldedPeriod)-foldedPeriod) < 1E-6) { // Numerical inaccuracies
                foldedFrequency -= 1E-6;
            }
            int integrateCycles = (int) Math.ceil(weight * 500000.0 / foldedFrequency);

            // Caps one point at 12 seconds of counts, which is 6,000,000.
            if ( (integrateCycles/500000.0) > 12.0) {
                integrateCycles = (int) Math.floor(12.0 * 500000);
            }
            // Ensures at least one full period of the unfolded frequency: 10 Hz needs 50000
            // counts. This check runs after the 12-second cap, so frequencies below 1/12 Hz can
            // exceed it.
            if ( (integrateCycles/500000.0) < 1.0/frequency[i]) {
                integrateCycles = (int) Math.ceil(500000.0 / frequency[i]);
            }
            // Lower bound of 2000 counts per point.
            if (integrateCycles < 2000) {
                integrateCycles = 2000;
            }
            // counts how often the cycle count wraps at the 16 bit limit
            if (integrateCycles > maximumVal) {
                // Example: 200000 counts leaves tmp = 134465 and then 68930 as j goes to 3. The
                // point is charged as 3 blocks of 65535, which is 0.39321 s.
                int tmp = integrateCycles - maximumVal;
                while (tmp > maximumVal) {
                    tmp -= maximumVal;
                    j++;
                }
                integrateCycles = maximumVal;
            }
            // Each count is charged 2 microseconds, which is the period at 500000 per second, so
            // the sum is in seconds.
            counttime += 2E-6 * integrateCycles * j;
        } //for

        return counttime;
    }
    
    
    /**
     * Payload, in order: logging, nefm and unit as single bytes; four bytes per set value; a
     * 32-bit maxDuration; one subCount byte; float delayAmp; a 16-bit count; float nEndCCurrent;
     * float Range. It is sent as group 2 in an 0xB6 frame.
     */
    public final  int[] buildMeasureCmd(int logging, 
    									int nefm, 
    									int unit, 
    									double[] setValue, 
    									int maxDuration, 
    									int subCount, 
    									double delayAmp, 
    									int count,
    									double nEndCCurrent,
    									double Range 
    									)
    		{
    		
    	int grp = 2;
        // The fixed fields add up to 3 + 4 + 1 + 4 + 2 + 4 + 4 = 22 bytes, so i ends exactly at
        // data_size; two set values give 30 bytes.
        int data_size = 22+4*setValue.length;
        int dat[] = new int[data_size];
        
        int i = 0;

        // 1 byte:  Logging
        dat[i++] = logging;
        
        // 1 byte:  Nefm
        dat[i++] = nefm;

        // 1 byte:  Unit
        dat[i++] = unit;
        
        int floatValue = 0;
        for (int j=0;j<setValue.length;j++)
        {
          	floatValue = Float.floatToIntBits( (float) (setValue[j]));
    		dat[i++] = (floatValue >>> 24);
    		dat[i++] = (floatValue >> 16 & 0xFF);
    		dat[i++] = (floatValue >> 8  & 0xFF);
    		dat[i++] = (floatValue & 0xFF);
         	
        }
        
		dat[i++] = maxDuration >>> 24;
		dat[i++] = maxDuration >> 16 & 0xFF;
		dat[i++] = maxDuration >> 8  & 0xFF;
		dat[i++] = maxDuration & 0xFF;
		
    	dat[i++] = subCount;

		floatValue = Float.floatToIntBits( (float) (delayAmp));

		dat[i++] = floatValue >>> 24;
		dat[i++] = floatValue >> 16 & 0xFF;
		dat[i++] = floatValue >> 8 & 0xFF;
		dat[i++] = floatValue & 0xFF;
		
        // Only the low 16 bits of count are kept.
        dat[i++] = count >> 8 & 0xFF;
        dat[i++] = count & 0xFF;
        
        floatValue = Float.floatToIntBits( (float) (nEndCCurrent));
		dat[i++] = floatValue >>> 24;
		dat[i++] = floatValue >> 16 & 0xFF;
		dat[i++] = floatValue >> 8 & 0xFF;
		dat[i++] = floatValue & 0xFF;
        
        floatValue = Float.floatToIntBits( (float) (Range));
		dat[i++] = floatValue >>> 24;
		dat[i++] = floatValue >> 16 & 0xFF;
		dat[i++] = floatValue >> 8 & 0xFF;
		dat[i++] = floatValue & 0xFF;
		
		

        // Ende Daten
        int[] cmd = buildCommand(grp, dat);
        return cmd;
    }
    
    
    
    public final  int[] buildChannelSelectCmd(int muxChannel) {

        int data[] = new int[2];
        int i = 0;

        // Kanal
        data[i++] = muxChannel>>8 & 0xFF; // Channel
        data[i++] = muxChannel & 0xFF; // Channel

        // Sends the 16-bit channel number as group 3 of an 0xB6 frame, which is separate from
        // PGStatDevice's group 3 used by buildPowerCmd.
        int[] c = buildCommand(3, data);
        return c;
    }
    
    public static  int[] buildSelectChannelsCmd(int mask) {

        // 0xB2 frames carry the group at index 2; group 0x0A is followed by the 16-bit mask, high
        // byte first.
        int[] data = MathDspUtils.newFrame(0xB2, 3);
        int i = 2;
        data[i++] = 0x0A; // Grp
        data[i++] = mask >> 8 & 0xFF; // Channel mask
        data[i] = mask & 0xFF; // Channel mask

        return data;
    }
    
    public static  int[] buildChannelTypeCmd(int chType, int mask) {

        int[] data = MathDspUtils.newFrame(0xB2, 4);
        int i = 2;
        data[i++] = 0x00; // Grp
        data[i++] = chType; // Channel type
        data[i++] = mask >> 8 & 0xFF; // Channel mask
        data[i] = mask & 0xFF; // Channel mask

        return data;
    }
    
    public static  int[] buildModeSelectCmd() {

        // The answer arrives as an 0xB2 frame; when its first byte is 11, handleFrame copies the
        // second byte into mode, where getMode reads it.
        int[] cmd = MathDspUtils.newFrame(0xB2, 1);
        int i = 2;
        cmd[i++] = 0x0B; // Group: Mode select
        return cmd;
    }
    public static  int[] buildStartCmd() {

        int[] cmd = MathDspUtils.newFrame(0xB2, 1);
        int i = 2;
        cmd[i++] = 0x01; // Group: Start burst
        return cmd;
    }
    public static  int[] buildPauseCmd() {

        int[] cmd = MathDspUtils.newFrame(0xB2, 1);
        int i = 2;
        cmd[i++] = 0x02; // Group: Pause
        return cmd;
    }

    private static  int[] buildCommand(int grp, int[] dat) {

        // Requests one extra payload slot for the group byte, so the group sits at index 2 and dat
        // is copied from index 3 onward.
        int[] cmd = MathDspUtils.newFrame(0xB6, dat.length + 1);

        int j = 2;
        cmd[j++] = grp; //grp

        for (int i = 0; i < dat.length; i++) {
            cmd[i + j] = dat[i];
        }
        return cmd;
    }
    
        
    public static  int[] buildBurstCmd(boolean en, int d2Channel) {

        // Writes the enable flag followed by two zero bytes.
        int[] cmd = MathDspUtils.newFrame(0xB0, 3);
        int j = 2;

        cmd[j++] = en == true ? 1 : 0;
        cmd[j++] = 0;
        cmd[j++] = 0;

        return cmd;
    }

    //###################### incoming ##########################
    @Override
    public final  boolean handleFrame(int i, int[] dat) 
    	throws MessageException,TimeoutException,ConnectionException {
        // Returns true only for 0x18 (parseGenericFrame either returns true or throws) and for
        // 0x3F sample frames; every other id, recognised or not, ends in false.
        if (i == 0x18) {
            return parseGenericFrame(dat);
        }
        else if (i == 0x07) {
            parseSystemStatus(dat);
        }
        else if (i == 0x1D) {
            parseEventBuffer(dat);
        }
        else if (i == 0x3F) { //samples
            // Each pair of bytes from index 2 forms one value, high byte first: 0x01, 0x2C gives
            // 300.
            double[] d = new double[ (dat.length - 2) / 2];
            {
                int j = 0;
                for (int i2 = 2; i2 < dat.length; i2 += 2) {
                    d[j++] = (dat[i2] << 8) + dat[i2 + 1];

                }
            }
            sampleBlocks.addElement(d);
            return true;

        }
        else if (i == 0xDF) { //command answer
            // These float arrays go into the same queue as the 16-bit blocks from 0x3F, so
            // pollSamples can return either kind.
            if (dat[0] == 3) {
                double[] d = new double[ (dat.length - 1) / 4];
                int j = 1;
                for (int i2 = 0; i2 < d.length; i2++) {
                    d[i2] = Float.intBitsToFloat( (dat[j++] << 24) +
                                                  (dat[j++] << 16) + (dat[j++] << 8) + dat[j++]);

                }
                sampleBlocks.addElement(d);
                System.out.println(Arrays.toString(d));
            }
            else if (dat[0] == 4) {
                // DAC readback is only printed and not stored.
                String s = "DAC: ";
                for (int j = 1; j < dat.length;) {
                    s += Float.intBitsToFloat( (dat[j++] << 24) +
                                                  (dat[j++] << 16) + (dat[j++] << 8) + dat[j++])+"\t";

                }
                System.out.println(s);
            }
            else if (dat[0] == 9) {
                this.cfgValue = Float.intBitsToFloat( (dat[1] << 24) +
                                                 (dat[2] << 16) + (dat[3] << 8) + dat[4]);
            }
            else if (dat[0] == 0x0F) {
                this.cfgValue = Float.intBitsToFloat( (dat[1] << 24) +
                                                 (dat[2] << 16) + (dat[3] << 8) + dat[4]);
            }
        }
        else if (i == 0xB1) { //events
            // Events share a header: group, mux channel and a 32-bit time in milliseconds.
            // Line-change records have five elements (id, 1, channel, line, time), while
            // compliance records have four (id, group, channel, time).
            int grp = dat[0];
            int muxCh = dat[1];
            int time = (dat[2] << 24) + (dat[3] << 16) + (dat[4] << 8) + dat[5];

            if (grp == 1) {
                int d2 = (dat[6] << 8) + dat[7];
                System.out.println("ch " + muxCh + " changed Line to " + d2 + " at " + time + "ms");
                events.addElement(new double[]{0xB1, 1, muxCh, d2, time});
            }
            else if (grp == 2) {
                System.out.println("ch " + muxCh + " left compliance " + time + "ms");
                events.addElement(new double[]{0xB1, 2, muxCh, time});
            }
            else if (grp == 3) {
                System.out.println("ch " + muxCh + " reached compliance " + time + "ms");
                events.addElement(new double[]{0xB1, 3, muxCh, time});
            }
        }
        else if (i == 0xB0) { //measurement results
            int grp = dat[0];
            if (grp == 2) { ///simple measurement
                int channel = dat[1];
                // Unlike 0xB1 records, this record has no group number at index 1; it is {0xB0,
                // channel, time, rms, mean, peak-to-peak, drift}. Frames of 15 ints or fewer leave
                // the last two as NaN.
                double time = (dat[2] << 24) + (dat[3] << 16) + (dat[4] << 8) + dat[5];
                double rms = Float.intBitsToFloat( (dat[6] << 24) + (dat[7] << 16) + (dat[8] << 8) + dat[9]);
                double mean = Float.intBitsToFloat( (dat[10] << 24) + (dat[11] << 16) + (dat[12] << 8) + dat[13]);
                double peak2Peak = Double.NaN;
                double drift = Double.NaN;
                if (dat.length>15) {
                    peak2Peak = Float.intBitsToFloat( (dat[14] << 24) + (dat[15] << 16) + (dat[16] << 8) + dat[17]);
                    drift = Float.intBitsToFloat( (dat[18] << 24) + (dat[19] << 16) + (dat[20] << 8) + dat[21]);
                }
                events.addElement(new double[]{0xB0, channel, time, rms, mean,peak2Peak,drift});
            }
            else if (grp == 4) { ///impedance spectroscopy
                int channel = dat[1];
                double time = (dat[2] << 24) + (dat[3] << 16) + (dat[4] << 8) + dat[5];
                // freq is an index into the table from setFrequencies, not a frequency in hertz.
                // channel counts from 1, and its slot must have been allocated by setFrequencies.
                int freq = (dat[6] << 8) + dat[7];
                double real = Float.intBitsToFloat( (dat[8] << 24) + (dat[9] << 16) + (dat[10] << 8) +
                                                   dat[11]);
                double imag = Float.intBitsToFloat( (dat[12] << 24) + (dat[13] << 16) + (dat[14] << 8) +
                                                   dat[15]);
                channels[channel - 1].setValue(freq, real, imag, frequencies[freq]);
                // The first point of a sweep stamps the spectrum with its arrival time.
                if (freq == 0) {
                    channels[channel - 1].date = new Date();
                }
                // With 50 frequencies, index 49 completes the spectrum: metadata is set, it is
                // passed on, and the slot is replaced so the next sweep does not write into the
                // spectrum already handed over.
                if (freq == frequencyCount - 1) {
                    channels[channel - 1].setModule(channel);
                    channels[channel - 1].setChannelName("Ch " + channel);
                    channels[channel - 1].setCommentary(time + "ms");
                    addSpectra(new FrequencySpectrum[]{channels[channel -
                                       1]});
                    channels[channel - 1] = new FrequencySpectrum(frequencyCount);

                }
            }
        }
        else if (i == 0xF0) { //lut 
            if (dat[0] == 4) { //lut value
            	this.lutValue = Float.intBitsToFloat( (dat[1] << 24) +
        										  (dat[2] << 16) + 
        										  (dat[3] << 8)  + 
        										   dat[4]);
            }
            else {
            	System.err.println("unknown logLutCtrlCmd: "+dat[1]);
            }
        }
        else if (i == 0xB2) { //command answer
            // Answer codes 3, 4 and 0 become the mode directly, code 11 carries the mode in the
            // second byte, and any other code leaves mode unchanged.
            if (dat[0] == 3) {
                this.mode = 3;
            }
            else if (dat[0] == 4) {
                this.mode = 4;
            }
            else if (dat[0] == 11) {
                this.mode = dat[1];
            }
            else if (dat[0] == 0) {
                this.mode = 0;
            }
        }
        else if (i == 0xB9) {

        }
        else if (i == 0xD2) {
            //copy the first 9 bytes of the hardware info
            int rcv[] = dat;
            int rcvInt[] = new int[9];
            System.arraycopy(rcv, 0, rcvInt, 0, 9);
            //wrap the hardware info in frame header and trailer
            int[] msg = MathUtil.concat(new int[] {0x17, 9}, rcvInt);
            int[] tmp = MathUtil.concat(msg, new int[] {0x17});

            //set the hardware-infos
            this.hardwareInfo = DeviceHardwareInfo.parse(tmp);
            // Copies control revision, serial extra and project from the parsed hardware info into
            // the firmware info as the FPGA firmware version.
            this.firmwareInfo.setFpgaFirmware(this.hardwareInfo.getControlRevision(),
                    this.hardwareInfo.getSerialExtra(), this.hardwareInfo.getProject());
            // Bytes from index 9 carry optional ARM firmware info, read only when byte 9 is 1:
            // byte 10 is the main revision, bytes 11 to 12 the minor revision and bytes 13 to 14 a
            // count, each 16 bits high byte first, so 0x01, 0x02 gives 258.
            if (rcv.length > 9) {

                if (rcv[9] != 1) {
                    System.err.println(
                            "parse version number of ARM firmware frame should be implemented");
                }
                else {
                    int armMainRev = rcv[10];
                    int armMinRev = rcv[11] << 8;
                    armMinRev += rcv[12];
                    int armCount = rcv[13] << 8;
                    armCount += rcv[14];

                    if (this.firmwareInfo != null) {
                        this.firmwareInfo.setArmFirmware(armMinRev, armCount, armMainRev);
                    }
                }
            }
            else {
                System.err.println("D2 has only FPGA info and no ARM info");
            }
        }
        return false;
    }

    @Override
    protected final  boolean parseGenericFrame(int[] msg) throws MessageException {
        // 0x83 marks an acknowledgement, 0x84 sets armRestarted and throws, 0x82 and any other
        // code are only logged; every case that does not throw returns true.
        if (msg[0] == 0x83) {
            ackReceived = true;
        } 
        else if (msg[0] == 0x84) {
            armRestarted = true;
            throw new MessageException("Arm Restarted");
        } 
        else if (msg[0] == 0x82) {
            System.out.println("Received NACK");
        } 
        else {
            System.out.println("notifyFrame says there is an Error: "
                                   + MathDspUtils.intsToHex(msg));
        }
        return true;
    }

    @Override
    public final  MuxConfig getMuxConfig() {
        // This device provides no mux configuration, channel map or ADC objects; callers get null
        // from all four getters and must handle it.
        return null;
    }

    @Override
    public final  ChannelMap getChannelMapper() {
        return null;
    }
    
    @Override
    public final  AdcCommands getAdcCommands() {
        return null;
    }

    @Override
    public final  AdcController getAdcController() {
        return null;
    }

    @Override
    public final  int getMaxFrequencyCount() {
        return 0;
    }

    @Override
    public final  int getMaxRepeatCount() {
        return 0;
    }

    @Override
    public final  Device copy() {
        // Builds a fresh device, so mode, stored values, queues and spectra start empty, and only
        // the hardware info is duplicated through its copy constructor. Constructing also
        // re-evaluates the static unsupported flag from the firmware info's extra ids.
        EpcosDevice ret = new EpcosDevice(0, this.getFirmwareInfo());
        if (this.hardwareInfo != null) {
            ret.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        }

        return ret;
    }
    
    @Override
    public final  double getPointDelay(double nFrequency) {
        return 0;
    }

    @Override
    public final  void setPll(int pll) {
    }
    @Override
    public final  byte[][] getRawFrames() {
        return null;
    }

    @Override
    public final  void openSetDeviceIdDialog(TesterBase tester) {
        System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the epcos devices.");
    }
    
    @Override
    public final  Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so Object.clone is never invoked and no CloneNotSupportedException is
        // thrown.
        return copy();
    }

}
