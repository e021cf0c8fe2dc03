/*
 * Describes an eight-channel device with the same seven current ranges plus an eighth lookup slot,
 * backed by per-instance extra fields that stay at 0.0 and "unknown". Both constructors pass the
 * counts to PGStatDevice, number the channels 1 to 8, create a DdsControl28Bit and add index 4 to
 * the inherited modes collection; unlike ChannelDevice they do not call setCalStreaming, setBypass
 * or setBypassRamp. The DAC getters return fixed values of ±10 and ±9 whatever the index, and the
 * voltage getters return fixed constants.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

public final class ExtendedChannelDevice extends PGStatDevice
{
  /**
   * Sizes both the superclass channel count and the channelIndices array.
   */
  private static int channelCount7     = 8;                    // Anzahl der physikalischen Kan‰le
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
  /**
   * Instance field that nothing in this class assigns, so range index 8 is named "unknown", the
   * same text as the fallback for indices outside 1 to 8.
   */
  private String extraLabel      = "unknown";


  // Vorhandene Modi an der AFE
  private static double scale10mA       = 0.01;
  private static double scale4_5mA        = 0.0045    ;
  private static double scale500uA       = 0.5/1000;
  private static double scale50uA        = 5e-05;
  private static double scale5uA        = 5e-06;
  private static double scale50nA       = 5e-08;
  private static double scale5nA       = 5e-09;
  /**
   * Returned for index 8 by getCurrentRangeValue, so getCurrentRangeValue(8) is 0.0 while
   * getCurrentRangeValue(9) is -1.0.
   */
  private double extraScale  = 0.0;

  private static double minusScale10mA       = -0.01;
  private static double minusScale4_5mA        = -0.0045    ;
  private static double minusScale500uA       = -0.5/1000;
  private static double minusScale50uA        = -5e-05;
  private static double minusScale5uA        = -5e-06;
  private static double minusScale50nA       = -5e-08;
  private static double minusScale5nA       = -5e-09;
  /**
   * Returned for index 8 by getVoltageRangeValue and left at 0.0 here.
   */
  private double extraminusScale  = 0.0;
  

  // Max Strom im jeweiligen Modus
  private static double limitPos10mA = 0.01;
  private static double limitPos4_5mA  = 0.0045;
  private static double limitPos500uA = 0.5/1000;
  private static double limitPos50uA  = 5e-05;
  private static double limitPos5uA    = 5e-06;
  private static double limitPos50nA  = 5e-08;
  private static double limitPos5nA  = 5e-09;
  /**
   * Returned for index 8 by getFrequencyAt.
   */
  private double extraLimitPos  = 0.0;

  private static double limitNeg10mA = -0.01;
  private static double limitNeg4_5mA  = -0.0045;
  private static double limitNeg500uA = -0.5/1000;
  private static double limitNeg50uA  = -5e-05;
  private static double limitNeg5uA    = -5e-06;
  private static double limitNeg50nA  = -5e-08;
  private static double limitNeg5nA  = -5e-09;
  /**
   * Returned for index 8 by getPhaseAt.
   */
  private double extraLimitNeg  = 0.0;


  /**
   * ±10 feed getDacValueAt and getDacMinAt, and lowerLimit2 also getMeanValue and getMaxVoltage;
   * 1*9 and (-1)*9 evaluate to 9.0 and -9.0 for getDacMaxAt and getDacStepAt.
   */
  private static double upperLimit2 = 10;
  private static double lowerLimit2 = -10;
  private static double upperLimit9 = 1*9;
  private static double lowerLimit9 = (-1) * 9;

  /**
   * minStep, maxFrequency, resolution and maxVoltage are returned by getVoltageStart,
   * getVoltageStop, getVoltageStep and getVoltageResolution in that order.
   */
  private static double minStep     = 0.01;
  private static double maxFrequency     = 1000000;
  private static double resolution     = 0.01;


  private static double maxVoltage = 9.5;

  /**
   * Range count given to the superclass is 7, although the lookups also answer index 8.
   */
  private static int rangeCount3     = 7;
  // Bereichsindex: 1 = 10mA ... 7 = 5nA, 8 = Zusatzbereich
  private static int defaultRange    = 1;

  private String voltageLabel          = "10V";


  /**
   * Filled with 1 to 8 by the constructors; getChannelMap hands out this array itself.
   */
  private int[] channelIndices = new int[channelCount7];

  public ExtendedChannelDevice(int tag, DeviceFirmwareInfo deviceId, boolean impedance, boolean polypot, boolean secondaryWork)
  {

    // As in ChannelDevice, this constructor forwards the caller's tag and flags, and so does the
    // DeviceHardwareInfo constructor below.
    super(tag, deviceId, channelCount7, impedance, rangeCount3, polypot, secondaryWork, bufferCount, measureCount,
        false, 0, defaultRange, 1);

    // Kanalnummern beginnen bei 1
    for (int i = 0; i < channelCount7; i++)
      channelIndices[i] = i+1;
    
    // settings is created only after the channel map is filled; index 4 added to modes is the 50µA
    // range in getModeName.
    settings = new DdsControl28Bit(this);
    // 50uA-Bereich
    modes.add(4);
  }

  
  
  

  /**
   * Repeats the steps of the firmware-info constructor, including adding index 4 to modes.
   */
  public ExtendedChannelDevice(int tag, DeviceHardwareInfo deviceId, boolean impedance, boolean polypot, boolean secondaryWork)
  {
    super(tag, deviceId, channelCount7, impedance, rangeCount3, polypot, secondaryWork, bufferCount, measureCount,
        false, 0, defaultRange, 1);
    for (int i = 0; i < channelCount7; i++)
      channelIndices[i] = i+1;
    
    settings = new DdsControl28Bit(this);
    modes.add(4);
  }



  /**
   * Indices 1 to 7 give the same currents as ChannelDevice, index 8 gives extraScale (0.0) and any
   * other index -1.0.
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
    else if (index == 8)
      return extraScale;
    else
      return -1.0;
  }

  /**
   * Returns the negated range current; index 8 gives extraminusScale (0.0) and indices outside 1
   * to 8 give -1.0.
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
    else if (index == 8)
      return extraminusScale;
    else
      return -1.0;
  }

  /**
   * Ignores the index and always returns 10.0.
   */
  @Override
  public final double getDacValueAt(int index)
  {
    return upperLimit2;
  }
  /**
   * Ignores the index and always returns -10.0.
   */
  @Override
  public final double getDacMinAt(int index)
  {
    return lowerLimit2;
  }

  /**
   * Ignores the index and always returns 9.0.
   */
  @Override
  public final double getDacMaxAt(int index)
  {
    return upperLimit9;
  }
  /**
   * Ignores the index and always returns -9.0.
   */
  @Override
  public final double getDacStepAt(int index)
  {
    return lowerLimit9;
  }

  /**
   * Positive current limit per range; index 4 gives 5e-05 and index 8 gives 0.0.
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
    else if (index == 8)
      return extraLimitPos;
    else
      return -1.0;
  }
  /**
   * Negative current limit per range; index 4 gives -5e-05 and index 8 gives 0.0.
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
    else if (index == 8)
      return extraLimitNeg;
    else
      return -1.0;
  }

  

  /**
   * Index 8 returns extraLabel, so a caller cannot tell it from an unmapped index by its text
   * alone.
   */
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
    else if (rangeIndex == 8)
      return extraLabel;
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
   * Return the fixed values 0.01, 1000000.0, 0.01 and 9.5 in that order.
   */
  @Override
  public final double getVoltageStart() { return minStep; }
  @Override
  public final double getVoltageStop() { return maxFrequency; }
  @Override
  public final double getVoltageStep() { return resolution; }
  @Override
  public final double getVoltageResolution() { return maxVoltage; }

  /**
   * Minimum voltage and current are reported as 0.0 and maximum current as unbounded.
   */
  @Override
  public final double getMinVoltage(){return 0.0;}
  @Override
  public final double getMaxCurrent(){ return Double.MAX_VALUE;}
  @Override
  public final double getMinCurrent() {	return 0.0; }
  
  
  /**
   * Both return lowerLimit2, -10.0.
   */
  @Override
  public final double getMeanValue(){return lowerLimit2;}
  @Override
  public final double getMaxVoltage(){return lowerLimit2;}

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
   * Because the copy runs a constructor, it gets its own channel map and DdsControl28Bit and adds
   * index 4 to its own modes again.
   */
  @Override
  public final Device copy()
  {
    ExtendedChannelDevice dev = new ExtendedChannelDevice(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
    // When present, hardwareInfo is wrapped in a new DeviceHardwareInfo; nothing else beyond the
    // tag and flags is carried over.
    if (hardwareInfo != null)
      dev.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
    return dev;
  }

  /**
   * Delegates to copy, so Object.clone is never reached.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

  /**
   * Returns the internal array, so caller writes change the map this device reports.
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
   * Both state labels are null whichever flag is passed.
   */
  @Override
  public final String getStateLabelA(boolean sinusCV) { return null; }
  @Override
  public final String getStateLabelB(boolean sinusCV)
  {
    return null;
  }

  /**
   * Event and channel labels are null for every index.
   */
  @Override
  public final String getEventName(int dac) { return null; }
  @Override
  public final String getChannelLabel(int adc) { return null; }
}
