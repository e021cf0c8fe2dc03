/*
 * A MuxDevice subclass that adds only a public, mutable default tag of 0x9a.
 */
package de.dalrero.mathdsp.hardware;

public class Tag154Device extends MuxDevice {

    public static int defaultTag = 0x9a;

    public Tag154Device(int tag, DeviceFirmwareInfo deviceId){
        super(tag, deviceId);
        
    }
    
}
