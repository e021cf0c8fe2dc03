/*
 * A MuxDevice subclass whose two constructors pass their arguments straight through, plus a public
 * mutable default tag of 0x32.
 */
package de.dalrero.mathdsp.hardware;

public final class Tag50Device extends MuxDevice {

    public static int defaultTag = 0x32;

    public Tag50Device(int tag, DeviceHardwareInfo deviceID) {
        super(tag, deviceID);
        
    }

        public Tag50Device(int tag, DeviceFirmwareInfo deviceId) {
        super(tag, deviceId);
        
    }
}
