package de.dalrero.mathdsp.hardware;

/**
 * EISfe 64 channel device.
 * 
 * @see Device
 */
public final class Eis64ChDevice extends AbstractEisfeDevice{
    /**
     * Creates a new Device with the given hardware info.
     * 
     * @param projectId not used
     * @param deviceId the hardware info of the device
     */
    public Eis64ChDevice(int projectId, DeviceHardwareInfo deviceId) {
        // The projectId argument is ignored; the base class always receives 0.
        super(0, deviceId);
    }
    
    /**
     * Creates a new Device with the given firmware info.
     * 
     * @param projectId not used
     * @param deviceId the firmware info of the device
     */
    public Eis64ChDevice(int projectId, DeviceFirmwareInfo deviceId) {
        super(0, deviceId);
    }

	/**
	 * Returns the name of the device type.
	 * 
	 * @return the name.
	 */
	@Override
	public final String toString() {
		return "EISfe64ch1907";
	}

	/**
	 * Creates a new {@link Device}-instance with a copy of the hardware info
	 * of this {@link Device}.
	 * 
	 * @return a new {@link Device}-instance
	 */
	@Override
	public final Device copy() {
		// The hardware info is copied into a new object, so changes to the copy do not touch this
		// device.
		final Eis64ChDevice copy = new Eis64ChDevice(0, getFirmwareInfo());
		copy.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
		return copy;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		// Cloning gives the same result as createCopy, not a field-by-field copy.
		return copy();
	}
}
