/*
 * Writes command frames to a device over a Connection and, in most overloads, waits for the device
 * to acknowledge them. A waiting send clears the acknowledgement state, writes the frame (wrapped
 * with a tag first if asked), then polls once per millisecond until acknowledged or the count runs
 * out, logging the frame in hex on timeout. Implementers receive the connection through show.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

public interface FrameSender
{
    
    /**
     * Receives the connection that later sends go through.
     */
    void show (Connection trans);
    
    /**
     * Sends the given frame and waits up to <code>globalAckTimeOut</code> ms for an
     * acknowledgement. If none arrives in time, a timeout message is logged.
     *
     * @return <code>true</code> if the frame was acknowledged, <code>false</code> if not
     */
    static boolean send(int[] arrToSend, Device device, Connection trans, int globalAckTimeOut){
        return send(arrToSend, device, trans, globalAckTimeOut, false, -1);
    }
    static boolean send(int[] arrToSend, Device device, Connection trans, int globalAckTimeOut, boolean wrapFrame, int frameTag){
        // Cleared before writing so the wait below reacts to an acknowledgement after this write,
        // not an earlier one.
        device.resetAck();

        if(wrapFrame) arrToSend = MathDspUtils.wrapFrame(arrToSend, frameTag);


        trans.write2(arrToSend);
        int emTimeout=globalAckTimeOut;
        // Post-decrement: with a timeout of 3 and no acknowledgement the loop sleeps three times
        // and leaves emTimeout at -1, so a timeout of zero or less returns false.
        while(!device.isAckReceived() && emTimeout-->0)
            MathDspUtils.sleepMillis(1);

        if(emTimeout<=0) MathDspUtils.printTimestamped("No Ack on: " + MathDspUtils.intsToHex(arrToSend));
        if(emTimeout>0) return true;
        else return false;
    }

    static boolean send(byte[] arrToSend, Device device, Connection trans, int globalAckTimeOut){
         return send(arrToSend, device, trans, globalAckTimeOut, false, -1);
    }

    /**
     * Sends each frame in order and returns false at the first unacknowledged one, skipping the
     * rest; an empty array returns true.
     */
    static boolean send(byte[][] arrToSend, Device device, Connection trans, int globalAckTimeOut, boolean wrapFrame, int frameTag){
        for(int i=0;i<arrToSend.length;i++)
            if(!send(arrToSend[i], device, trans, 1000, wrapFrame, frameTag))
                return false;

        return true;
    }

    static boolean send(byte[] arrToSend, Device device, Connection trans, int globalAckTimeOut, boolean wrapFrame, int frameTag){
        device.resetAck();
        byte[] bytestToSend = arrToSend;
        // The wrapped frame is what gets written and logged.
        if(wrapFrame) bytestToSend = MathDspUtils.wrapFrame(arrToSend, frameTag);

        trans.write3(bytestToSend);

        int emTimeout=globalAckTimeOut;
        while(!device.isAckReceived() && emTimeout-->0)
            MathDspUtils.sleepMillis(1);

        if(emTimeout<=0) MathDspUtils.printTimestamped("No Ack on: " + MathDspUtils.bytesToHex(bytestToSend));
        if(emTimeout>0) return true;
        else return false;

    }

    /**
     * Writes without waiting and reports nothing; the acknowledgement state is still cleared
     * first.
     */
    static void send(int[] arrToSend, Device device, Connection trans, boolean wrapFrame, int frameTag){
        device.resetAck();

        if(wrapFrame) arrToSend = MathDspUtils.wrapFrame(arrToSend, frameTag);

        trans.write2(arrToSend);
    }
}
