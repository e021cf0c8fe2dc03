package de.dalrero.mathdsp.hardware;

/**
 * The Class TaggedDeviceA.
 */
public final class TaggedDeviceA extends MuxDevice {

	/** The default tag. */
	public static int defaultTag = 51;

	/**
	 * Instantiates a new tagged device A.
	 *
	 * @param tag the tag
	 * @param deviceID the device ID
	 */
	public TaggedDeviceA(int tag, DeviceHardwareInfo deviceID) {
		// Both constructors pass the tag through unchanged; defaultTag is not applied here.
		super(tag, deviceID);
	}

	/**
	 * Instantiates a new tagged device A.
	 *
	 * @param tag the tag
	 * @param info the info
	 */
	public TaggedDeviceA(int tag, DeviceFirmwareInfo info) {
		super(tag, info);

	}

}
