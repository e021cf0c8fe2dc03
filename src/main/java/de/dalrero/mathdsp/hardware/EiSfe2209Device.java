package de.dalrero.mathdsp.hardware;

/**
* The class EiSFE2209Device is the class to handle the EiSFE device.
*/
public final class EiSfe2209Device extends AbstractEisfeDevice {


/**
* Constructs a new device for the given hardware info.
* The passed ID is ignored; the device is always created with 0.
*/
public EiSfe2209Device(int i__ID, DeviceHardwareInfo info) {
	// The ID passed in is ignored and 0 is always used.
	super(0,info);
	}

private EiSfe2209Device(int i__ID, DeviceFirmwareInfo info) {
	super(0,info);
	}

@Override
public final String toString() {  return "EiSfe2209";     }

  @Override
  public final Device copy() {
    EiSfe2209Device copy =
      new EiSfe2209Device(0,getFirmwareInfo());
    // The hardware info is copied, so the copy does not share it with the original.
    copy.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
    return copy;
  }

  @Override
  public final Object clone ()
      throws CloneNotSupportedException
  {
  return copy();
  }
}
