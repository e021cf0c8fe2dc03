/*
 * Holds the stimulator values last reported by the device and builds commands that set or query
 * them. parseResponse dispatches on a reply's first element and stores the start delay, repeat
 * count, range or the five signal settings in fields. The getters read those fields, and the clear
 * methods reset them to their "not received" markers: -1 for the integers and null for the
 * settings array. The static builders frame with tag 196 and put no channel byte, so arguments
 * follow the option byte directly.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

public final class StimulatorState {
    
    /**
     * Stays null until a 16-element reply is decoded. Order: range, sweep start frequency, sweep
     * end frequency, duration, sync pulse.
     */
    private double[] signalSettings = null;
    /**
     * -1 marks that no reply has set the value yet; clearRange and the other clear methods restore
     * this marker.
     */
    private int      range          = -1;
    private int      repeatCount    = -1;
    private int      startDelay     = -1;


    public StimulatorState(final Device device) {

    }

    public final void clearSignalSettings(){ signalSettings = null; }
    public final double[] getSignalSettings() { return signalSettings; }

    public final void clearRange(){ range = -1; }
    public final int getRange() { return range; }

    public final void clearRepeatCount(){ repeatCount = -1; }
    public final int getRepeatCount() { return repeatCount; }

    public final void clearStartDelay(){ startDelay = -1; }
    public final int getStartDelay() { return startDelay; }

    /**
     * Out-of-range values are only logged and the frame is still built. The range is sent high
     * byte first, so 0x80 gives 0x00, 0x80 and -1 gives 0xFF, 0xFF.
     */
    public static int[] buildRangeCommand(final int range) {
        if (range < 0 || range > 0x80){
            MathDspUtils.printTimestamped("range setting out of range " + range);
        }

        int[] parameter = MathDspUtils.newFrame(196, 3);
        parameter[2] = 0x82;
        parameter[3] = (range >> 8) & 0xff;
        parameter[4] = range & 0xff;

        return parameter;
    }

    public final int[] buildDefaultRangeCommand() {
        return buildRangeCommand(0x00);
    }
    
    /**
     * The delay occupies elements 3 to 6, high byte first, straight after the option byte; for
     * example 1000 gives 0x00, 0x00, 0x03, 0xE8. The unsigned shift by 24 already leaves only 8
     * bits, so it needs no mask.
     */
    public static int[] buildStartDelayCommand(final int startDelay, final boolean start) 
    {    
        int[] parameter = MathDspUtils.newFrame(196, 5);
        if (start) parameter[2] = 0x07;
        else     parameter[2] = 0x08;
        parameter[3] = startDelay >>> 24;
        parameter[4] = (startDelay >> 16) & 0xff;
        parameter[5] = (startDelay >> 8) & 0xff;
        parameter[6] = startDelay & 0xff;

        return parameter;
    }

    /**
     * Generates a diffrent Command if you want start or stop the stimulator
     */

    public static int[] buildStartStopCommand(final boolean start){
        // 0x87 and 0x88 are the same codes that parseResponse reads as start-delay replies.
        int[] parameter = MathDspUtils.newFrame(196, 1);

        if (start){
            parameter[2] = 0x87;
        } else {
            parameter[2] = 0x88;
        }
        
        return parameter;
    }

    /**
     * data must hold at least one element, because data[0] is read before any length check.
     */
    public final void parseResponse(final int[] data) 
    {   
        if (data[0] == 0x87 || data[0] == 0x88) {
            if (data.length != 5){
                MathDspUtils.printTimestamped("parseparseStartDelay - not enough data: " + Arrays.toString(data));
                return;
            }
            // The start delay is rebuilt from elements 1 to 4, high byte first, which is why
            // exactly five elements are required.
            int pos = 0x01;
            if (data[0] != 0x87 && data[0] != 0x88){ 
                MathDspUtils.printTimestamped("parseparseStartDelay - optionbyte is unknown: " + data[0]);
                return;
            }
            startDelay = (data[pos++] << 24) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos];
            return;
        }

        else if (data[0] == 0x86){
            if (data.length != 3){
                MathDspUtils.printTimestamped("parseRepeatCount - not enough data: " + Arrays.toString(data));
                return;
            }
            if (data[0] == 0x86){
                // For example, elements 0x00, 0x0A store a repeat count of 10.
                repeatCount = (data[1] << 8) + data[2];
                return;
            }
            else {
                MathDspUtils.printTimestamped("parseRepeatCount - optionbyte is unknown: " + data[0]);
                return;
            }
        }
        
        else if (data[0] == 0x82){
            if (data[0] != 0x82){
                MathDspUtils.printTimestamped("parseSignalSettings - optionbyte is unknown: " +data[0]);
                return;
            }
            else if (data.length == 3){
                // A three-element reply updates only the range field.
                range = (data[1] << 8) + data[2];
                return;
            }    
            else if ((data.length != 3) && (data.length != 16)){
                MathDspUtils.printTimestamped("SignalSettings - not enough data: " + Arrays.toString(data));
                return;
            }
            else {
                // This local variable shadows the field, so a 16-element reply leaves getRange
                // unchanged and puts the range only into signalSettings[0].
                int range = (data[1] << 8) + data[2];
                double sweepStartFrequency = Float.intBitsToFloat(( data[3] << 24 ) + (data[4] << 16) + (data[5] << 8) + data[6] );
                double sweepEndFrequency = Float.intBitsToFloat((data[7] << 24) + (data[8] << 16) + (data[9] << 8) + data[10] );
                int sweepDuration = (data[11] << 24) + (data[12] << 16) + (data[13] << 8) + data[14];
                int syncPulse = data[15];

                signalSettings = new double[]{ range, sweepStartFrequency, sweepEndFrequency, sweepDuration, syncPulse };
                System.out.println("signalSettings: " + Arrays.toString(signalSettings));
                return;
            }
        }
        else
            MathDspUtils.printTimestamped("Stimulator modul data could not parsed " + Arrays.toString(data));    
    }    
}
