/*
 * Builds command frames for a multi-channel acquisition board and decodes the frames it sends
 * back, choosing by tag. Each encoder returns an int array with the same start byte at both ends
 * and a payload length in position 1. handleFrame sends status, generic, event and firmware-info
 * frames to parsers and prints debug frames. It turns tags 32..128 into double arrays queued in
 * streamData, which callers drain with takeStreamData. encodeBurst switches decoding from the
 * per-channel layout (mode 1) to the packed layout (mode 2), so it and setStreamChannelCount must
 * come before packed data arrives.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.io.HexDump;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;
import java.util.Vector;

public final class Daq96ChDevice extends Device{
    
    /**
     * Given to the superclass constructor as its third argument for every instance.
     */
    private static final int CMD_TAG = DeviceType.NANION_CARDIO_EXCITE_96_STACK_2019.getProjectId();
    
    /**
     * Works out to 6553.5 × 262144 = 1717960704.0.
     */
    private static final double FIXED_POINT_SCALE = 65535.0d / 10.0d * Math.pow(2d, 18d);
    
    private static int burstCount = 30;
    /**
     * Holds the payload of the most recent tag-235 frame, replaced by each new one, until
     * clearPendingFrame sets it back to null.
     */
    private int[] pendingFrame;
    private int[] responseFrame;
    private static int channelCount = 48+1;
    private static int sampleCount = 48+1;
    
    /**
     * FIFO of decoded samples; element 0 of each array is the channel slot, element 1 the value,
     * and element 2 the flag or divisor if present.
     */
    private Vector<double[]> streamData;
    
    private int stepCount;

	public int getStepCount() {
		return stepCount;
	}

	/**
	 * 1 selects per-channel decoding of tags 32..128. encodeBurst sets it to 2 for packed frames,
	 * and nothing in this class sets it back to 1.
	 */
	private int mode = 1;
    /**
     * In mode 1, a channel of type 2 uses the layout with no divisor when this is 1 (after
     * encodeBurst), and a single float otherwise.
     */
    private int dataMode = 0;
    private int idleCount = 0;
    /**
     * In mode 1, entry i is the number of frames the decoder takes for entry i before it moves on.
     * Entries of 0 are skipped. This list and channelTypes must be filled before mode-1 frames
     * arrive, because handleFrame reads both at currentIndex.
     */
    private Vector<Integer> channelIndexes;
    private Vector<Integer> channelTypes;
    private int currentIndex;
    private int receivedCount;
    /**
     * Mode 2 uses this both as the number of 16-bit samples per frame and as the point where the
     * flag bytes start. It must be set to a non-negative count first, because a negative value
     * makes the flag array allocation throw.
     */
    private int streamChannelCount = -1;
    /**
     * Goes up by one for each generic frame whose first byte is 0x87.
     */
    private int basisAckCount;
    private boolean running = false;
    
    public Daq96ChDevice(
            int tag,
            DeviceFirmwareInfo deviceID){
        super(
                0,
                deviceID,
                CMD_TAG);
        this.streamData = new Vector<>();
        this.pendingFrame = null;
        this.responseFrame = null;
        // Fixed at 96 and exposed only through getStepCount.
        this.stepCount = 96;
        this.channelIndexes = new Vector<>();
        this.channelTypes = new Vector<>();
        this.currentIndex = 0;
    }

    
    public final int[] getPendingFrame() {
        return this.pendingFrame;
    }

    
    public final void clearPendingFrame() {
        this.pendingFrame = null;
    }

    
    /**
     * Returns a new array on each call, with length 0 between the two 0xA0 bytes.
     */
    public final int[] getStartFrame() {
        return new int[]{0xA0,0x00,0xA0};
    }

    
    public final int[] getResponseFrame() {
        return this.responseFrame;
    }

    
    public final void clearResponseFrame() {
        this.responseFrame = null;
    }
    
    /**
     * Removes and returns the oldest entry. It returns null once the queue is empty, so a caller
     * can loop until null.
     */
    public final double[] takeStreamData(){
        if(this.streamData.size() > 0)
            return this.streamData.remove(0);
        else
            return null;
    }
    
    public final void clearStreamData(){
        this.streamData.removeAllElements();
    }
    
    public final int getStreamDataCount(){
        return this.streamData.size();
    }
    
    /**
     * Narrows the rate to float and writes its IEEE 754 bits most significant byte first. For
     * example, 1000.0 has the bits 0x447A0000 and gives AA 04 44 7A 00 00 AA; digits beyond float
     * precision are lost.
     */
    public static int[] encodeMeasureRate(double measureRate){
        int intBits = Float.floatToIntBits((float)measureRate);
        int[] frame = new int[]{
            0xAA,
            0x04,
            (intBits >>> 24),
            (intBits >> 16 & 0xFF),
            (intBits >>  8 & 0xFF),
            (intBits      & 0xFF),
            0xAA
        };
        return frame;
    }
    
    public final void setStreamChannelCount(int value){
        this.streamChannelCount = value;
    }
    
    /**
     * Gives 92 05 01 followed by four float bytes, then 92. The 01 selects frequency, while
     * encodeAmplitude writes 02 in the same place.
     */
    public static int[] encodeFrequency(double frequency){
        int[] frame = new int[8];
        frame[0] = 0x92;
        frame[1] = 5;
        frame[frame.length - 1] = frame[0];
        frame[2] = 1;
        int intBits = Float.floatToIntBits((float) frequency);
        frame[3] = intBits >>> 24;
        frame[4] = intBits >> 16 & 0xFF;
        frame[5] = intBits >>  8 & 0xFF;
        frame[6] = intBits       & 0xFF;
        return frame;
    }
    
    public static int[] encodeAmplitude(double amplitude){
        int[] frame = new int[8];
        frame[0] = 0x92;
        frame[1] = 5;
        frame[frame.length - 1] = frame[0];
        frame[2] = 2;
        int intBits = Float.floatToIntBits((float) amplitude);
        frame[3] = intBits >>> 24;
        frame[4] = intBits >> 16 & 0xFF;
        frame[5] = intBits >>  8 & 0xFF;
        frame[6] = intBits       & 0xFF;
        return frame;
    }
    
    /**
     * Writes selector 3 at index 2 and only the low 24 bits of the divisor in big-endian order.
     * For example, 0x01ABCDEF sends AB CD EF and the 0x01 is dropped.
     */
    public static int[] encodeDivisor(int divisor){
        int[] frame = MathDspUtils.newFrame(0xDF, 4);
        frame[2] = 3;
        frame[3] = (divisor >> 16) & 0xFF;
        frame[4] = (divisor >>  8) & 0xFF;
        frame[5] = (divisor      ) & 0xFF;
        return frame;
    }
    
    /**
     * Three-byte frame with an empty payload between the two 0xC1 bytes.
     */
    public static int[] encodeReset(){
        int[] frame = new int[3];
        frame[0] = 0xC1;
        frame[1] = 0x00;
        frame[2] = frame[0];
        
        return frame;
    }
    
    /**
     * Channels count from 1. Channel c sets bit (c-1)%8 in byte 11-(c-1)/8, so channel 10 adds 2
     * to byte 10. Because bits are added, a channel listed twice carries into the next bit.
     * Numbers above 96 give a negative index and throw.
     */
    public final int[] encodeChannelMask(int[] activeChannels){
        /* Versendet werden 12 Bytes. Das erste Byte ist für die Kanäle 89-96, das 
         * Nächste für 81-88, usw.
         */
        int[] channelSettings = new int[12];
        for(int i = 0; i < activeChannels.length; i++){
            channelSettings[11 - ((activeChannels[i]-1) / 8)] += (1 << ((activeChannels[i]-1) %8));
        }
        int[] settingsCopy = channelSettings;
        int[] frame = new int[15]; //SYNC-Length-Data(12)...-SYNC
        frame[0] = 0x96;
        frame[14] = frame[0];
        frame[1] = 12;
        for(int i = 0; i < 12; i++){
            frame[i+2] = settingsCopy[i];
        }
        int[] frameCopy = frame;
        return frame;
    }
    
    /**
     * Changes the decoder state as well as building the frame, and does so even when enable is
     * false. The burst length is cut to its low 24 bits, most significant byte first.
     */
    public final int[] encodeBurst(boolean enable, int burstLength){
        this.dataMode = 1;
        this.mode = 2;
        int[] frame = new int[7];
        frame[0] = 0xA9;
        frame[frame.length-1] = frame[0];
        frame[1] = 0x04;
        frame[2] = enable ? 0x01 : 0x00;
        frame[3] = (burstLength >> 16) & 0xFF;
        frame[4] = (burstLength >>  8) & 0xFF;
        frame[5] = (burstLength      ) & 0xFF;
        return frame;
    }

    @Override
    public final boolean handleFrame(int tag, int[] data) throws MessageException, DeviceException, TimeoutException, ConnectionException, ChannelException, CommandException {
        // Returns false on every path; any results come from side effects on fields or from
        // printed output.
        switch(tag){
            case 2:
                System.out.print("Received UART1-Data: ");
                HexDump.printHex(data);
                break;
            case 7:
                this.parseSystemStatus(data);
                break;
            // These tags are accepted and have no effect.
            case 23:
            case 154:
            case 168:
            case 208:
            case 240:
                break;
            case 24:
                this.parseGenericFrame(data);
                break;
            case 29:
                this.parseEventBuffer(data);
                break;
            case 147:
                // Bytes 1..4 are put together as float bits. Because each byte is 0..255, adding
                // them gives the same result as a bitwise OR.
                System.out.println("EstFreq:\t" + Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4]));
                break;
            case 158:
                HexDump.printHex(data);
                break;
            case 192:
                // data[0] picks the layout: 2 holds six 4-byte floats, 5 holds five 40-bit values
                // of 5 bytes each, and 3 is accepted without output.
                if(data[0] == 2){
                    int ne01 = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
                    System.out.println("NE01: " + Float.intBitsToFloat(ne01));
                    int ne02 = (data[5] << 24) + (data[6] << 16) + (data[7] << 8) + data[8];
                    System.out.println("NE02: " + Float.intBitsToFloat(ne02));
                    int ne11 = (data[9] << 24) + (data[10] << 16) + (data[11] << 8) + data[12];
                    System.out.println("NE11: " + Float.intBitsToFloat(ne11));
                    int ne12 = (data[13] << 24) + (data[14] << 16) + (data[15] << 8) + data[16];
                    System.out.println("NE12: " + Float.intBitsToFloat(ne12));
                    int ne22 = (data[17] << 24) + (data[18] << 16) + (data[19] << 8) + data[20];
                    System.out.println("NE22: " + Float.intBitsToFloat(ne22));
                    int den = (data[21] << 24) + (data[22] << 16) + (data[23] << 8) + data[24];
                    System.out.println("DEN: " + Float.intBitsToFloat(den));
                } else if (data[0] == 5){
                    // The first two bytes are cast to long because an int shift by 32 would be
                    // taken mod 32 and leave the byte where it was.
                    long ne01 = ((long) data[1] << 32) + ((long) data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5];
                    System.out.println("NE01: 0x" + Long.toHexString(ne01));
                    long ne02 = ((long) data[6] << 32) + ((long) data[7] << 24) + (data[8] << 16) + (data[9] << 8) + data[10];
                    System.out.println("NE02: 0x" + Long.toHexString(ne02));
                    long ne11 = ((long) data[11] << 32) + ((long) data[12] << 24) + (data[13] << 16) + (data[14] << 8) + data[15];
                    System.out.println("NE11: 0x" + Long.toHexString(ne11));
                    long ne12 = ((long) data[16] << 32) + ((long) data[17] << 24) + (data[18] << 16) + (data[19] << 8) + data[20];
                    System.out.println("NE12: 0x" + Long.toHexString(ne12));
                    long ne22 = ((long) data[21] << 32) + ((long) data[22] << 24) + (data[23] << 16) + (data[24] << 8) + data[25];
                    System.out.println("NE22: 0x" + Long.toHexString(ne22));
                } else if (data[0] == 3){
                    // ignored
                } else {
                    System.out.println("Unknown data in SineFitDebugFrame");
                }
                break;
            case 233: {
                // Copies the payload from index 2 onward, behind the two header entries from
                // newFrame, so that parseFromData gets a complete tag-233 frame.
                int[] frame = MathDspUtils.newFrame(233, data.length);
                for(int i = 0; i < data.length; i++){
                    frame[i+2] = data[i];
                }
                this.firmwareInfo = DeviceFirmwareInfo.parseFromData(frame);
                break;
            }
            case 235:
                // Stores the array by reference and replaces any earlier frame.
                this.pendingFrame = data;
                break;
            default:
                // Tags outside 32..128 that have no case above are only printed.
                if((tag >= 32) && (tag <= 128)){
                    if(this.mode == 1){
                        double[] valuesDouble;
                        // Tag 0x56 is read as a single 16-bit value, and its slot is set to 97 in
                        // place of tag-32.
                        if(tag == 0x56){
                            valuesDouble = Daq96ChDevice.parseSingleValue(data);
                            valuesDouble[0] = 97;
                        } else{
                            // Auswertung abhängig vom Kanaltyp und Datenmodus
                            int mode = (this.channelTypes.get(this.currentIndex) == 2) ? (this.dataMode == 1 ? 4 : 5) : 0;
                            int[] values = data;
                            switch(mode){
                                case 0:
                                    // With exactly four entries, no divisor follows and the
                                    // divisor stays 0.
                                    if(values.length < 4){
                                        System.err.println("not enough data for parseStreamingData_Formel_Division " + Arrays.toString(values));
                                        valuesDouble = new double[]{-1, -1, -1};
                                    } else{
                                        float product = Float.intBitsToFloat((values[0] << 24) + (values[1] << 16) + (values[2] << 8) + values[3]);
                                        float divisor = 0;
                                        if(values.length > 4)
                                            divisor = Float.intBitsToFloat((values[4] << 24) + (values[5] << 16) + (values[6] << 8) + values[7]);
                                        System.out.println(product + " " + divisor);
                                        valuesDouble = new double[]{0, product, divisor};
                                    }
                                    break;
                                // Reads only the first four entries, as one float dividend.
                                case 5:
                                    float dividend = Float.intBitsToFloat((values[0] << 24) + (values[1] << 16) + (values[2] << 8) + values[3]);
                                    valuesDouble = new double[]{0, dividend};
                                    break;
                                default:
                                    valuesDouble = Daq96ChDevice.parseSingleValue(values);
                            }
                            // Tag 32 maps to slot 0 and tag 128 to slot 96.
                            valuesDouble[0] = (tag - 32);
                        }
                        this.streamData.addElement(valuesDouble);
                        // Counts frames for the current entry, including tag-0x56 frames. For
                        // example, with channelIndexes [2,0,1] the decoder takes two frames at
                        // entry 0, skips entry 1, takes one frame at entry 2, and wraps back to
                        // entry 0.
                        this.receivedCount++;
                        if(this.receivedCount == this.channelIndexes.get(this.currentIndex)){
                            this.receivedCount = 0;
                            do{
                                this.currentIndex++;
                                if(this.currentIndex == this.channelIndexes.size())
                                    this.currentIndex = 0;
                            } while(this.channelIndexes.get(currentIndex) == 0);
                        }
                    } else{
                        int[] values = data;
                        // A short frame is only reported on stderr, and decoding carries on.
                        if(values.length < (2 * this.streamChannelCount)){
                            System.err.println("not enough data for parseStreamingData_Mode2 and channelcount "+ this.streamChannelCount + ", data " + Arrays.toString(values));
                        }
                        // Bitfeld in umgekehrter Reihenfolge (letztes Byte enthält Bit 0)
                        boolean[] flags = new boolean[this.streamChannelCount];
                        for(int i = 0; i < flags.length; i++){
                            flags[i] = false;
                        }
                        
                        int flagIndex = 0;
                        
                        for(int index = values.length - 1; index >= (2 * this.streamChannelCount); index--){
                            int currentByte = values[index];
                            for(int bit = 0; bit < 8; bit++){
                                if((currentByte & (1 << bit)) != 0){
                                    flags[flagIndex] = true;
                                }
                                flagIndex++;
                            }
                        }
                        
                        int index = 0;
                        
                        for(int channels = 0; channels < this.streamChannelCount; channels++){
                        	
                            double[] valuesDouble = new double[3];
                            valuesDouble[0] = channels;
                            // The two postfix increments read the high byte, then the low byte,
                            // before the value goes through toSignedInt with width 16.
                            int value = (values[index++] << 8) + values[index++];
                            valuesDouble[1] = MathDspUtils.toSignedInt(value, 16);
                            
                            // The channel's flag becomes element 2, as 1.0 or 0.0.
                            if(flags[channels] == true)
                                valuesDouble[2] = 1.0d;
                            else
                                valuesDouble[2] = 0.0d;

                            this.streamData.addElement(valuesDouble);
                        }
                    }
                } else{
                	System.out.println("unknown Tag: 0x" + Integer.toHexString(tag));
                }
        }
        return false;
    }
    
    /**
     * Reads the first two entries as a big-endian 16-bit value. Slot 0 is left as 0 for the caller
     * to overwrite.
     */
    private static double[] parseSingleValue(int[] data){
        int tmp = (data[0] << 8) + data[1];
        int value = MathDspUtils.toSignedInt(tmp, 16);
        
        double[] valuesDouble = new double[2];
        valuesDouble[0] = 0d;
        valuesDouble[1] = value;
        
        return valuesDouble;
    }
    
    @Override
    protected final boolean parseGenericFrame(int[] data) throws MessageException, DeviceException, ConnectionException, TimeoutException, ChannelException, CommandException{
        // An empty payload counts as handled. First bytes 0x85, 0x86 and 0x87 are handled here,
        // and any other goes to the superclass.
        if(data.length == 0)
            return true;
        if(data[0] == 0x85){
            System.out.println("Measurement Done");
            return true;
        }
        if(data[0] == 0x87){
            this.basisAckCount++;
            System.out.println("BasisAck: " + MathDspUtils.intsToHex(data));
            return true;
        }
        if(data[0] == 0x86){
            int[] values = new int[] {
                data[1],
                data[2],
            };
            System.out.println("StackAck: " + MathDspUtils.intsToHex(data));
            return true;
        }
        return super.parseGenericFrame(data);
    }
    
    @Override
    public final byte[][] getRawFrames(){
        return null;
    }

    @Override
    public final MuxConfig getMuxConfig(){
        return null;
    }
    
    @Override
    public final ChannelMap getChannelMapper(){
        return null;
    }
    
    @Override
    public final AdcCommands getAdcCommands(){
        return null;
    }
    
    @Override
    public final AdcController getAdcController(){
        return null;
    }
    
    /**
     * Returns -1 here and in getMaxRepeatCount, while the other overrides below return null or NaN
     * or do nothing.
     */
    @Override
    public final int getMaxFrequencyCount(){
        return -1;
    }
    
    @Override
    public final int getMaxRepeatCount(){
        return -1;
    }

    @Override
    public final Device copy() {
        return null;
    }

    @Override
    public final double getPointDelay(double pointDelay) {
        return Double.NaN;
    }
    
    @Override
    public final void setPll(int pll){
    }

    @Override
    public final void openSetDeviceIdDialog(TesterBase tester) {
        System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not "
                + "implemented for the DAQ96Ch1301 devices.");
    }
    
    /**
     * Returns null, as copy does, and does not throw.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException{
        return null;
    }
}
