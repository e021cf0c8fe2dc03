/*
 * Defines a MuxDevice subclass with a public SYNC_VALUE of 170 and passes its constructor
 * arguments straight to the superclass.
 */
package de.dalrero.mathdsp.hardware;

public final class SyncCommandDevice extends MuxDevice {
    
    public static int SYNC_VALUE = 170;
    
    public SyncCommandDevice(
            int tag, 
            DeviceFirmwareInfo deviceId){
        super(
                tag,
                deviceId);
        }
}
