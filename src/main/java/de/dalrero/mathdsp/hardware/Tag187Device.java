/*
 * A Tag154Device subclass; each construction sets the shared static Tag154Device.defaultTag to
 * 0xBB for all readers.
 */
package de.dalrero.mathdsp.hardware;

public class Tag187Device extends Tag154Device{
    
    public static int defaultTag2 = 0xBB;
    
    public Tag187Device(int tag, DeviceFirmwareInfo deviceId){
        super(tag, deviceId);
        Tag154Device.defaultTag = 0xBB;
    }
}
