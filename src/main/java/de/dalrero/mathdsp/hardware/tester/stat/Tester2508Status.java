package de.dalrero.mathdsp.hardware.tester.stat;

import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.Tag187Device;

/**
 * The 2508 AsPGStat tester device.
 *
 */
public final class Tester2508Status extends Tag187Device {

  /**
   * Creates a 2508 AsPGStat with its specific hardware identification.
   *
   * @param tag The device tag.
   * @param deviceId the specific hardware tag of the device.
   */
  public Tester2508Status(final int tag, final DeviceFirmwareInfo deviceId) {
    super(tag, deviceId);
  }

  /**
   * Returns a fixed name for every instance, so the tag and firmware info do not appear in the
   * text.
   */
  @Override
  public final String toString() {
    return "AsPGStatTester2508";
  }

}
