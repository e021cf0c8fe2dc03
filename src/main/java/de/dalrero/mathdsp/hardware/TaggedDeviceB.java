package de.dalrero.mathdsp.hardware;

/**
 * The Class TaggedDeviceB.
 */
public final class TaggedDeviceB extends MuxDevice {
	
	/** The default speed tag. */
	public static int defaultSpeedTag = 125;

	/**
	 * Instantiates a new tagged device B.
	 *
	 * @param tag the tag
	 * @param deviceID the device ID
	 */
	public TaggedDeviceB(int tag, DeviceHardwareInfo deviceID) {
		super(tag, deviceID);
	}

	/**
	 * Instantiates a new tagged device B.
	 *
	 * @param tag the tag
	 * @param info the info
	 */
	public TaggedDeviceB(int tag, DeviceFirmwareInfo info) {
		super(tag, info);
	}

	/**
	 * Gets the supported types.
	 *
	 * @return the supported types
	 */
	public static int[] getSupportedTypes() {
		// Type codes are returned in the order 1, 3, 2, so callers must not assume they are
		// sorted.
		return new int[] { 1, 3, 2 };
	}

}
