package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.hardware.tester.TesterBase;

/**
 * This class is meant to hold methods to communicate with a Mux 14 08 device.
 * The class extends the Device class.
 */
public final class Mux1408Device extends Device {
  /**
   * This device uses the MUX_1408 project id, not the shared mux-module id.
   */
  private static final int mux1408DeviceId = DeviceType.MUX_1408.getProjectId();
  
  /**
   * Constructor with {@code DeviceFirmwareInfo}.
   * 
   * @param tag not used, the device is always created with tag 0
   * @param deviceId {@code DeviceFirmwareInfo} object
   */
  public Mux1408Device(int tag, DeviceFirmwareInfo deviceId) {
    // The tag argument is ignored; the device is always registered with tag 0.
    super(0, deviceId, mux1408DeviceId);
  }

  /**
   * Every incoming message is ignored and reported as not handled.
   */
  @Override
  public final boolean handleFrame(int tag, int[] data) throws MessageException {
    return false;
  }
  
  // ######################################## Unsupported Methods ########################################
  // The methods below are not implemented for this Device.
  
  @Override
  public final MuxConfig getMuxConfig() {
    return null;
  }
  
  @Override
  public final ChannelMap getChannelMapper() {
    return null;
  }

  @Override
  public final AdcCommands getAdcCommands() {
    return null;
  }
  
  @Override
  public final AdcController getAdcController() {
    return null;
  }
  
  @Override
  public final int getMaxFrequencyCount() {
    return 0;
  }
  
  @Override
  public final int getMaxRepeatCount() {
    return 0;
  }
  
  @Override
  public final Device copy() {
    return null;
  }

  @Override
  public final double getPointDelay(double pointDelay) {
    return 0;
  }

  @Override
  public final void setPll(int pll) { /* do nothing */ }

  @Override
  public final byte[][] getRawFrames() {
   return null;
  }
  // ########################################################################################################

  @Override
  public final void openSetDeviceIdDialog(TesterBase tester) {
    System.err.println("The method openSetDeviceIdDialog(HardwareTesterFx tester) is not implemented for the Mux1408 devices.");
  }
  
  /**
   * Returns null instead of a copy.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    return null;
  }
}
