package de.dalrero.mathdsp.hardware;

/**
 * Chip adapter device.
 * 
 * @see Device
 */
public final class ChipDevice48 extends MuxDevice {

	/** Count for this {@link Device} type. */
	public static int defaultCount = 48;

	/**
	 * Creates a new Device with the given hardware info.
	 * 
	 * @param projectId the tag passed to the base class
	 * @param deviceId the hardware info of the device
	 */
	public ChipDevice48(int projectId, DeviceHardwareInfo deviceId) {
		// projectId is passed to the base class unchanged, and defaultCount is not used here.
		super(projectId, deviceId);
	}
	
	/**
	 * Creates a new Device with the given firmware info.
	 * 
	 * @param projectId the tag passed to the base class
	 * @param deviceId the firmware info of the device
	 */
	public ChipDevice48(int projectId, DeviceFirmwareInfo deviceId) {
		super(projectId, deviceId);
	}
}
