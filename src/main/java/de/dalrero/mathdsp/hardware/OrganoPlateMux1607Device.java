package de.dalrero.mathdsp.hardware;

/**
 * Concrete implementation of a mux device for the OrganoPlateMux 16 07.
 */
public final class OrganoPlateMux1607Device extends MuxDevice {

  /** Device id identifying this mux device. */
  public static int channelCount = 52;
  
  /**
   * Constructor.
   * 
   * @param tag tag for Device
   * @param deviceID DeviceHardwareInfo
   */
  public OrganoPlateMux1607Device(int tag, DeviceHardwareInfo deviceID) {
    // The device registers under the shared mux-module project id inherited from MuxDevice.
    super(tag, deviceID);
  }

  /**
   * Constructor.
   * 
   * @param tag tag for Device
   * @param deviceId DeviceFirmwareInfo
   */
  public OrganoPlateMux1607Device(int tag, DeviceFirmwareInfo deviceId) {
    super(tag, deviceId);
  }
}
