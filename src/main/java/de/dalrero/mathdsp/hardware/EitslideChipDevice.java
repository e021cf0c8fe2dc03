package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.tester.TesterBase;

/**
 * Eitslide chip adapter device.
 * 
 * @see Device
 */
public final class EitslideChipDevice extends MuxDevice {

	/** Limit for this {@link Device} type. */
	public static int defaultLimit = 60;

	/**
	 * Creates a new Device with the given hardware info.
	 * 
	 * @param projectId the tag passed to the base class
	 * @param deviceId the hardware info of the device
	 */
	public EitslideChipDevice(int projectId, DeviceHardwareInfo deviceId) {
		// projectId is passed straight through as the base class tag.
		super(projectId, deviceId);
	}
	
	/**
	 * Creates a new Device with the given firmware info.
	 * 
	 * @param projectId the tag passed to the base class
	 * @param deviceId the firmware info of the device
	 */
	public EitslideChipDevice(int projectId, DeviceFirmwareInfo deviceId) {
		super(projectId, deviceId);
	}


	/**
	 * Not implemented for this device, only reports that on the error stream.
	 * 
	 * @param topPane the tester
	 */
	@Override
	public final void openSetDeviceIdDialog(final TesterBase topPane) {
		// The message goes only to the error stream; no exception is thrown.
		System.err.println("The method openSetDeviceIdDialog(HardwareTesterFx tester) "
				+ "is not implemented "
				+ "for the EitslideChipAdapter devices.");
	}
}
