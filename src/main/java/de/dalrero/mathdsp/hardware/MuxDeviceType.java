package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.tester.stat.Tester2508Status;

import java.util.function.BiFunction;

/**
 * This enum holds values for supported mux devices.
 */
public enum MuxDeviceType {
  /**
   * The first argument is the id that fromDeviceId matches against. Only the third argument, the
   * firmware-info constructor, is kept.
   */
  AS_PGSSTAT_TESTER_2508 (287, null, Tester2508Status::new),
  DAQ96_EIS_MUX_2109 (SyncCommandDevice.SYNC_VALUE, null, SyncCommandDevice::new),
  ECIS_PLATE_ADAPTER_1604 (ChipDevice48.defaultCount, ChipDevice48::new, ChipDevice48::new),
  EITSLIDE_CHIP_ADAPTER_1702 (EitslideChipDevice.defaultLimit, EitslideChipDevice::new, EitslideChipDevice::new),
  MUX16_X4 (Tag49Device.defaultTag, Tag49Device::new, Tag49Device::new),
  MUX32_X2 (Tag50Device.defaultTag, Tag50Device::new, Tag50Device::new),
  MUX32_ANY_2_ANY_2011 (Tag154Device.defaultTag, null, Tag154Device::new),
  MUX32_ANY_2_ANY_2022 (Tag187Device.defaultTag2, null, Tag187Device::new),
  ORGANO_PLATE_MUX_1607 (OrganoPlateMux1607Device.channelCount, OrganoPlateMux1607Device::new, OrganoPlateMux1607Device::new),
  SLIDE_CHIP_ADAPTER_1606 (TaggedDeviceA.defaultTag, TaggedDeviceA::new, TaggedDeviceA::new),
  SLIDE_CHIP_ADAPTER_1910 (TaggedDeviceB.defaultSpeedTag, TaggedDeviceB::new, TaggedDeviceB::new);
  
  /**
   * Both fields are set once in the constructor and never change afterwards.
   */
  private int deviceIdValue;
  private BiFunction<Integer, DeviceFirmwareInfo, MuxDevice> deviceConstructor;
  
  /**
   * The hardware-info constructor reference is accepted but not stored, so a null there has no
   * effect.
   */
  private MuxDeviceType(int deviceId, BiFunction<Integer, DeviceHardwareInfo, MuxDevice> deviceIdConstructor, BiFunction<Integer, DeviceFirmwareInfo, MuxDevice> deviceId2Constructor) {
    deviceIdValue = deviceId;
    deviceConstructor = deviceId2Constructor;
  }

  /**
   * Creates the mux device specified by this enum entry.
   * 
   * @param tag not used, the device is created with tag 0
   * @param deviceId DeviceId of the device
   * @return MuxDevice of this enum entry
   */
  public final MuxDevice createDevice(int tag, DeviceFirmwareInfo deviceId) {
    // The tag passed in is discarded; each device is built with tag 0.
    return deviceConstructor.apply(0, deviceId);
  }
  
  /**
   * Finds the enum entry associated with the passed device id.
   * 
   * @param deviceId the device id
   * @return the mux type enum specified by the id
   */
  public static MuxDeviceType fromDeviceId(int deviceId) {
    // This is a linear scan in declaration order. If two entries share an id, the earlier one
    // always wins.
    for (MuxDeviceType muxProjectDeviceId : values()) {
      if(muxProjectDeviceId.deviceIdValue == deviceId) {
        return muxProjectDeviceId;
      }
    }
    
    // An id that matches no entry is rejected rather than returning null.
    throw new IllegalArgumentException("Unknown device id for mux project: " + deviceId);
  }
}
