/*
 * Describes a fixed eight-channel device with seven current ranges for the PGStatDevice base. Both
 * constructors hand the channel, range, buffer and measure counts to the superclass, number the
 * channels 1 to 8, switch calibration streaming and both bypass options off, and attach a
 * DdsControl28Bit built on this device. All range lookups share one index scheme, 1 for 10mA
 * through 7 for 5nA, and return -1.0 or "unknown" for any other index. Most remaining overrides
 * return fixed constants, zeros, empty arrays or null, independent of device state.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class ChannelDevice extends PGStatDevice
{
  /**
   * Sizes both the channel count given to the superclass and the channelIndices array, so changing
   * it changes both together.
   */
  private static int channelCount6     = 8;                    // Anzahl der physikalischen Kan‰le
  private static int measureCount      = 8;
  private static int bufferCount      = 8;

  // labels f√ºr die hinterlegten Modi
  private static String label10mA      = "10mA";
  private static String label4_5mA     = "4.5mA";
  private static String label500uA     = "500\u00B5A";
  private static String label50uA      = "50\u00B5A";
  private static String label5uA     = "5\u00B5A";
  private static String label50nA     = "50nA";
  private static String label5nA     = "5nA";


  // Vorhandene Modi an der AFE
  private static double scale10mA       = 0.01;
  private static double scale4_5mA        = 0.0045    ;
  private static double scale500uA       = 0.5/1000;
  private static double scale50uA        = 5e-05;
  private static double scale5uA        = 5e-06;
  private static double scale50nA       = 5e-08;
  private static double scale5nA       = 5e-09;


  /**
   * Negated copies of the scale values, returned by getVoltageRangeValue.
   */
  private static double minusScale10mA       = -0.01;
  private static double minusScale4_5mA        = -0.0045    ;
  private static double minusScale500uA       = -0.5/1000;
  private static double minusScale50uA        = -5e-05;
  private static double minusScale5uA        = -5e-06;
  private static double minusScale50nA       = -5e-08;
  private static double minusScale5nA       = -5e-09;


  // Max Strom im jeweiligen Modus
  private static double limitPos10mA = 0.01;
  private static double limitPos4_5mA  = 0.0045;
  private static double limitPos500uA = 0.5/1000;
  private static double limitPos50uA  = 5e-05;
  private static double limitPos5uA    = 5e-06;
  private static double limitPos50nA  = 5e-08;
  private static double limitPos5nA  = 5e-09;

  private static double limitNeg10mA = -0.01;
  private static double limitNeg4_5mA  = -0.0045;
  private static double limitNeg500uA = -0.5/1000;
  private static double limitNeg50uA  = -5e-05;
  private static double limitNeg5uA    = -5e-06;
  private static double limitNeg50nA  = -5e-08;
  private static double limitNeg5nA  = -5e-09;

  /**
   * Returned by both getMeanValue and getMaxVoltage; unitGain, maxFrequency, minFrequency and
   * maxGain feed getVoltageStart through getVoltageResolution.
   */
  private static double minVoltage = -5;
  private static double unitGain = 1.0;

  private static double maxFrequency     = 100000.0;
  private static double minFrequency     = 0.1;
  private static double maxGain     = 100.0;

  /**
   * Range count given to the superclass, matching the seven branches in every lookup; defaultRange
   * 1 selects the 10mA range.
   */
  private static int rangeCount2     = 7;
  // Bereichsindex: 1 = 10mA ... 7 = 5nA
  private static int defaultRange    = 1;

  /**
   * The only label getRangeLabel can return, and only for index 0.
   */
  private String voltageLabel          = "10V";

  /**
   * Holds channel numbers 1 to 8 once fillChannelIndices has run; getChannelMap hands out this
   * array itself.
   */
  private int[] channelIndices = new int[channelCount6];

  public ChannelDevice(int tag, DeviceFirmwareInfo deviceId, boolean impedance, boolean polypot, boolean secondaryWork)
  {

    // This constructor passes the caller's tag, impedance, polypot and secondaryWork flags through
    // to the superclass. The DeviceHardwareInfo constructor below does the same.
    super(tag, deviceId, channelCount6, impedance, rangeCount2, polypot, secondaryWork, bufferCount, measureCount,
        false, 0, defaultRange, 1);
    // The channel map is filled and calibration streaming, bypass and bypass ramp are switched off
    // before settings is created from this device.
    fillChannelIndices();
    setCalStreaming(false);
    setBypass(false);
    setBypassRamp(false);
    settings = new DdsControl28Bit(this);
  }

  /**
   * Runs the same steps as the firmware-info constructor, so both paths end in the same state
   * apart from the identity object passed to the superclass.
   */
  public ChannelDevice(int tag, DeviceHardwareInfo deviceId, boolean impedance, boolean polypot, boolean secondaryWork)
  {
    // Tag, impedance, polypot and secondaryWork are passed through to the superclass here as
    // well, so a device built through this constructor reports the caller's flags.
    super(tag, deviceId, channelCount6, impedance, rangeCount2, polypot, secondaryWork, bufferCount, measureCount,
        false, 0, defaultRange, 1);
    fillChannelIndices();
    setCalStreaming(false);
    setBypass(false);
    setBypassRamp(false);
    settings = new DdsControl28Bit(this);
  }

  // Kanalnummern beginnen bei 1
  private void fillChannelIndices()
  {
    for (int i = 0; i < channelCount6; i++)
      channelIndices[i] = i+1;
  }

  /**
   * Maps range indices 1 to 7 to their positive current; for example index 3 gives 0.0005, while
   * index 0 or 8 gives -1.0.
   */
  @Override
  public final double getCurrentRangeValue(int index)
  {
    if (index == 1)
      return scale10mA;
    else if (index == 2 )
      return scale4_5mA;
    else if (index == 3 )
      return scale500uA;
    else if (index == 4)
      return scale50uA;
    else if (index == 5)
      return scale5uA;
    else if (index == 6)
      return scale50nA;
    else if (index == 7)
      return scale5nA;
    else
      return -1.0;
  }

  /**
   * Returns the negated current of the range; index 2 gives -0.0045. Indices outside 1 to 7 return
   * -1.0, the same value the positive lookup uses.
   */
  @Override
  public final double getVoltageRangeValue(int index)
  {
    if (index == 1)
      return minusScale10mA;
    else if (index == 2 )
      return minusScale4_5mA;
    else if (index == 3 )
      return minusScale500uA;
    else if (index == 4)
      return minusScale50uA;
    else if (index == 5)
      return minusScale5uA;
    else if (index == 6)
      return minusScale50nA;
    else if (index == 7)
      return minusScale5nA;
    else
      return -1.0;
  }

  
  /**
   * Returns the positive current limit of the range, equal to getCurrentRangeValue for indices 1
   * to 7; index 6 gives 5e-08.
   */
  @Override
  public final double getFrequencyAt(int index)
  {
    if (index == 1)
      return limitPos10mA;
    else if (index == 2)
      return limitPos4_5mA;
    else if (index == 3 )
      return limitPos500uA;
    else if (index == 4)
      return limitPos50uA;
    else if (index == 5)
      return limitPos5uA;
    else if (index == 6)
      return limitPos50nA;
    else if (index == 7)
      return limitPos5nA;
    else
      return -1.0;
  }

  /**
   * Returns the negative current limit of the range; index 7 gives -5e-09, and any other index
   * outside 1 to 7 gives -1.0.
   */
  @Override
  public final double getPhaseAt(int index)
  {
    if (index == 1)
      return limitNeg10mA;
    else if (index == 2)
      return limitNeg4_5mA;
    else if (index == 3 )
      return limitNeg500uA;
    else if (index == 4)
      return limitNeg50uA;
    else if (index == 5)
      return limitNeg5uA;
    else if (index == 6)
      return limitNeg50nA;
    else if (index == 7)
      return limitNeg5nA;
    else
      return -1.0;
  }
  


  @Override
  public final String getModeName(int rangeIndex)
  {
    if (rangeIndex == 1)
      return label10mA;
    else if (rangeIndex == 2)
      return label4_5mA;
    else if (rangeIndex == 3 )
      return label500uA;
    else if (rangeIndex == 4)
      return label50uA;
    else if (rangeIndex == 5)
      return label5uA;
    else if (rangeIndex == 6)
      return label50nA;
    else if (rangeIndex == 7)
      return label5nA;
    else
      return "unknown";
  }

  /**
   * Only index 0 has a label, "10V"; every other index yields "unknown".
   */
  @Override
  public final String getRangeLabel(int tiaOffsetRange)
  {
    if (tiaOffsetRange == 0)
      return voltageLabel;
    else return "unknown";
  }

  /**
   * Return the fixed values 1.0, 100000.0, 0.1 and 100.0 in that order.
   */
  @Override
  public final double getVoltageStart() { return unitGain; }
  @Override
  public final double getVoltageStop() { return maxFrequency; }
  @Override
  public final double getVoltageStep() { return minFrequency; }
  @Override
  public final double getVoltageResolution() { return maxGain; }

  /**
   * Current is reported as unbounded above and zero below, and minimum voltage as 0.0.
   */
  @Override
  public final double getMaxCurrent(){ return Double.MAX_VALUE;}

  @Override
  public final double getMinVoltage(){return 0.0;}
  @Override
  public final double getMinCurrent(){return 0.0;}
  
  /**
   * Both return minVoltage, -5.0.
   */
  @Override
  public final double getMeanValue(){return minVoltage;}
  @Override
  public final double getMaxVoltage(){return minVoltage;}

  /**
   * Every status flag is false and the peak and RMS readings are 0.0.
   */
  @Override
  public final boolean isChannelActive(){return false;}
  @Override
  public final boolean isRangeActive(){return false;}

  @Override
  public final double getPeakValue(){return 0.0;}
  @Override
  public final double getRmsValue(){return 0.0;}
  @Override
  public final boolean isGainEnabled(){return false;}
  @Override
  public final boolean isAutoRange(){return false;}
  
  /**
   * Because the copy is built through a constructor, it gets its own channel map and its own
   * DdsControl28Bit rather than sharing this device's.
   */
  @Override
  public final Device copy()
  {
    // The copy passes the current tag and flags through the DeviceFirmwareInfo-style constructor
    // path. Only hardwareInfo is carried over beyond that, and it is wrapped in a new
    // DeviceHardwareInfo when present.
    ChannelDevice dev = new ChannelDevice(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
    if (hardwareInfo != null)
      dev.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
    return dev;
  }

  /**
   * Delegates to copy and never reaches Object.clone, so the body shown throws no
   * CloneNotSupportedException.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

  /**
   * Returns the internal array, so a caller that writes into it changes the map this device
   * reports; copies are unaffected because they rebuild their own.
   */
  @Override
  public final int[] getChannelMap() { return channelIndices; }

  /**
   * The name lookups return null and most array getters return empty arrays; getBandSettings
   * returns null instead, so callers must check it for null.
   */
  @Override
  public final String getOptionName(int gain) { return null; }
  @Override
  public final String getTypeName(int integrator) { return null; }
  @Override
  public final String getRangeUnit(int opt) { return null; }
  @Override
  public final int[] getFilterSettings() { return new int[0]; }
  @Override
  public final int[] getGainSettings() { return new int[0]; }
  @Override
  public final boolean isOffsetEnabled() { return false; }
  @Override
  public final int[] getSampleRates() { return new int[0]; }
  /**
   * No stimulator module is attached to this device.
   */
  @Override
  public final StimulatorState getStimulatorModule() {	return null; }
  @Override
  public final int[] getBandSettings() { return null; }
  @Override
  public final String getStateName(int bypass) { return null; }
  @Override
  public final int[] getAdcRanges() { return new int[0]; }
  @Override
  public final int[] getAdcSettings() { return new int[0]; }
  @Override
  public final int[] getOffsetSettings() { return new int[0]; }
  /**
   * The DAC value is 0.0 for every index; the DAC minimum, maximum and step below are also 0.0.
   */
  @Override
  public final double getDacValueAt(int selectedDac) {	return 0.0; }

  /**
   * Both state labels are null whichever flag is passed.
   */
  @Override
  public final String getStateLabelA(boolean sinusCV) { return null; }
  @Override
  public final String getStateLabelB(boolean sinusCV)
  {
    return null;
  }

  @Override
  public final double getDacMinAt(int selectedDac) { return 0.0; }
  @Override
  public final double getDacMaxAt(int selectedDac) { return 0.0; }
  @Override
  public final double getDacStepAt(int selectedDac) { return 0.0; }
  /**
   * Event and channel labels are null for every index.
   */
  @Override
  public final String getEventName(int dac) { return null; }
  @Override
  public final String getChannelLabel(int adc) { return null; }
}
