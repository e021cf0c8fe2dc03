/*
 * Gives the mux devices one shared frame handler on top of Device, and every mux device is built
 * under the MUX_MODULES project id. Incoming frames enter through handleFrame, which picks a
 * parser by tag. Status frames go on to parseGenericFrame, which keeps the per-instance armRunning
 * flag in step with the start and stop codes in the first payload value. The ADC, channel-map,
 * mux-config and frame-copy queries return null or zero here, and because they are final,
 * subclasses cannot supply them.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.hardware.tester.TesterBase;

/**
 * Superclass to the mux devices for providing a common interface for multiple devices.
 */
public abstract class MuxDevice extends Device {
  private static final int muxModulesDeviceId = DeviceType.MUX_MODULES.getProjectId();

  private static int statusTag = 0x18;
  private static int armStoppedTag = 0x82;
  private static int armStartedTag = 0x83;
  private static int armRestartedTag = 0x84;
  /**
   * Set only by parseGenericFrame: true after an arm-started code, false after an arm-stopped
   * code; it starts false.
   */
  private boolean armRunning = false;

  private static int singleModeTag = 0x01;
  private static int dualModeTag = 0x02;
  private static int tripleModeTag = 0x03;

  private static int channelSelectTag = 0x89;
  private static int dataTag = 0x91;
  private static int configTag = 0x94;
  private static int resetTag = 0x95;

  /**
   * Constructor with {@code DeviceHardwareInfo}.
   * 
   * @param tag {@code Device} tag 
   * @param deviceID {@code DeviceHardwareInfo} object
   */
  public MuxDevice(int tag, DeviceHardwareInfo deviceID) {
    // Both constructors pass the same MUX_MODULES project id to Device, so subclasses cannot
    // choose their own.
    super(tag, deviceID, muxModulesDeviceId);
  }

  /**
   * Constructor with {@code DeviceFirmwareInfo}.
   * 
   * @param tag {@code Device} tag 
   * @param deviceId {@code DeviceFirmwareInfo} object
   */
  public MuxDevice(int tag, DeviceFirmwareInfo deviceId) {
    super(tag, deviceId, muxModulesDeviceId);
  }

  @Override
  public final boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException, ConnectionException {
    // Tags 0xd1 and 0xd0 are matched as literals ahead of the status tag; dataTag, configTag and
    // any tag matching no branch are consumed without effect.
    if(tag == 0xd1){
      forwardData(data);
    }else if(tag == 0xd0){
      parseFirmwareVersion(data);
    }else if(tag == statusTag){
      parseGenericFrame(data);
    }else if(tag == dataTag){
      // not implemented
    }else if(tag == configTag){
      // not implemented
    }
    
    // Returns false for every tag, including the handled ones.
    return false;
  }

  @Override
  protected final boolean parseGenericFrame(int[] data) throws MessageException{
    // Only data[0] is read, so an empty array throws ArrayIndexOutOfBoundsException; a code other
    // than the three arm codes leaves armRunning unchanged.
    if(data[0] == armStartedTag){
      armRunning = true;
    }else if(data[0] == armStoppedTag){
      armRunning = false;
    }else if(data[0] == armRestartedTag){
      // An arm restart reaches the caller of handleFrame as a MessageException and leaves
      // armRunning as it was.
      throw new MessageException("Arm Restarted");
    }
    
    // Returns true for every code that does not throw, unknown codes included.
    return true;
  }
  
  // ######################################## Unsupported Methods ########################################
  // The methods below are not implemented for the mux devices.
  // Namely, getMuxConfig(), getAdcCommands(), getAdcController(), getChannelMapper(), getMaxFrequencyCount(),
  // getMaxRepeatCount(), copy(), getPointDelay(double), setPll(int), getRawFrames().
  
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
  public void openSetDeviceIdDialog(TesterBase tester) {
    System.err.println("The method openSetDeviceIdDialog(HardwareTesterFx tester) is not implemented for the mux devices.");
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Returns null instead of a copy, as copy() does above.
    return null;
  }
}
