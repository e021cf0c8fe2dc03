/*
 * Builds integer frames for stimulator commands and checks the stimulator's replies. Each static
 * builder gets a frame from MathDspUtils.newFrame with tag 196 (0xc4), writes an option byte at
 * index 2 that selects the command and a channel or stimulator number at index 3, and writes any
 * arguments from index 4 on. parseResponse works the other way: it dispatches on a reply's first
 * element, checks the length expected for that reply and returns whether the reply was accepted.
 * It keeps no state, so decoded values are only printed.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

public final class StimulatorCommands {

    /**
     * Option byte 0x02 selects the sweep. Each put call returns the index just after what it
     * wrote, so start value, stop value, duration in microseconds and the 0/1 sync flag follow one
     * another without gaps from index 4.
     */
    public static int[] buildSweepCommand(int stimulatorNumber, double startValue, double stopValue, int durationInMicroSec, boolean enableSyncPoint) {
        int[] parameter = MathDspUtils.newFrame(0xc4, 15);

	    parameter[2] = 0x02;
        parameter[3] = stimulatorNumber;

        int reg = 4;

        reg = MeasurementUtils.putFloat(parameter, reg, startValue);
        reg = MeasurementUtils.putFloat(parameter, reg, stopValue);
        reg = MeasurementUtils.putInt(parameter, reg, durationInMicroSec);
        parameter[reg++] = (enableSyncPoint) ? 1 : 0;
        
        return parameter;
    }

    /**
     * Returns true only for a known reply code arriving with its expected length. Each element is
     * expected to hold one unsigned byte (0..255), because multi-byte fields are rebuilt by
     * shifting and adding.
     */
    public final boolean parseResponse(int[] data) 
    {
        // The empty check has to come first, since the switch below reads data[0].
        if (data.length == 0) {
            MathDspUtils.printTimestamped("Stimulator modul data could not parsed - no data " + MathDspUtils.intsToHex(data));
            return false;
        } 

        switch (data[0])
        {
            // Enable and disable acknowledgements must be exactly three elements long; their
            // payload is not decoded.
            case 0x87: /* enable */
            case 0x88: /* disable */
            {
                if (data.length != 3){
                    MathDspUtils.printTimestamped("parseparseStartDelay - not enough data: " + MathDspUtils.intsToHex(data));
                    return false;
                }
                if ((data[0] != 0x87) && (data[0] != 0x88)){ 
                    MathDspUtils.printTimestamped("parseparseStartDelay - optionbyte is unknown: " + data[0]);
                    return false;
                }
                return true;
            }
            case 0x86: /* repeats */
            {
                if (data.length != 3){
                    MathDspUtils.printTimestamped("parseRepeatCount - not enough data: " + MathDspUtils.intsToHex(data));
                    return false;
                }
                if (data[0] != 0x86){
                    MathDspUtils.printTimestamped("parseRepeatCount - optionbyte is unknown: " + data[0]);
                    return false;
                }

                return true;
            }
            case 0x82: /* signal settings */
            {
                if (data[0] != 0x82){
                    MathDspUtils.printTimestamped("parseSignalSettings - optionbyte is unknown: " +data[0]);
                    return false;
                }
                    
                // A three-element signal-settings reply carries only the range and is rejected
                // without a message. Only the 16-element form goes on to be decoded.
                if (data.length == 3){
                
                    return false;
                }    
                else if ((data.length != 3) && (data.length != 16)){
                    MathDspUtils.printTimestamped("SignalSettings - not enough data: " + MathDspUtils.intsToHex(data));
                    return false;
                }
            
                // Range is big-endian in elements 1 and 2; for example 0x01, 0x00 gives 256.
                int range = (data[1] << 8) + data[2];
                // Elements 3 to 6 are the IEEE-754 bit pattern of a float, highest byte first; for
                // example 0x3F, 0x80, 0x00, 0x00 decodes to 1.0.
                double sweepStartFrequency = Float.intBitsToFloat((data[3] << 24) + (data[4] << 16) + (data[5] << 8) + data[6] );
                double sweepEndFrequency = Float.intBitsToFloat((data[7] << 24) + (data[8] << 16) + (data[9] << 8) + data[10] );
                int sweepDuration = (data[11] << 24) + (data[12] << 16) + (data[13] << 8) + data[14];
                int syncPulse = data[15];

                // The five values are packed in the order range, start, end, duration, sync and
                // only printed; nothing is stored.
                double[] signalSettings = new double[]{ range, sweepStartFrequency, sweepEndFrequency, sweepDuration, syncPulse };
                System.out.println("signalSettings: " + Arrays.toString(signalSettings));
                return true;
            }
            default:
            {
                MathDspUtils.printTimestamped("Stimulator modul data could not parsed " + MathDspUtils.intsToHex(data)); 
                return false;
            }
        }

    }    

    /**
     * Enable, disable, reset and status frames differ only in the option byte at index 2 (3, 4, 5
     * and 9), each followed by the channel.
     */
    public static int[] buildEnableCommand(int channel) {
        int[] parameter = MathDspUtils.newFrame(196, 2);
        parameter[2] = 3;
        parameter[3] = channel;
        return parameter;
    }

    public static int[] buildDisableCommand(int channel) {
        int[] parameter = MathDspUtils.newFrame(196, 2);
        parameter[2] = 4;
        parameter[3] = channel;
        return parameter;
    }

    public static int[] buildResetCommand(int channel) {
        int[] parameter = MathDspUtils.newFrame(196, 2);
        parameter[2] = 5;
        parameter[3] = channel;
        return parameter;
    }
    
    /**
     * The repeat count is sent as 16 bits, high byte first. For example 300 gives 0x01, 0x2C; bits
     * above 16 are dropped.
     */
    public static int[] buildRepeatCommand(int channel, int repeat) {
        int[] parameter = MathDspUtils.newFrame(196, 4);
        parameter[2] = 6;
        parameter[3] = channel;
        parameter[4] = (repeat >> 8) & 0xff;
        parameter[5] = repeat & 0xff;
        return parameter;
    }
    
    public static int[] buildStartDelayCommand(int channel, int startDelay, boolean start) 
    {    
        // Option 7 is sent when start is true and 8 otherwise. putInt writes the delay from index
        // 4, after the channel byte.
        int[] parameter = MathDspUtils.newFrame(196, 6);
        
        if (start) {
            parameter[2] = 7;
        } else {
            parameter[2] = 8;
        }
        parameter[3] = channel;
        MeasurementUtils.putInt(parameter, 4, startDelay);
        return parameter;
    }
    
    public static int[] buildStatusCommand(int channel) {
        int[] parameter = MathDspUtils.newFrame(196, 2);
        parameter[2] = 9;
        parameter[3] = channel;
        return parameter;
    }
}
