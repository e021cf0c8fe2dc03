/*
 * A MuxDevice subclass whose two constructors pass straight through, plus a public mutable default
 * tag of 0x31.
 */
package de.dalrero.mathdsp.hardware;

public final class Tag49Device extends MuxDevice {

    public static int defaultTag = 0x31;

    public Tag49Device(int tag, DeviceHardwareInfo deviceID) {
        super(tag, deviceID);
    }

        public Tag49Device(int tag, DeviceFirmwareInfo deviceId) {
        super(tag, deviceId);
    }

}
