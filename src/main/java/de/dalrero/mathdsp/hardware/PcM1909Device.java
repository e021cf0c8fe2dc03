package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.testtools.I2cTestPanel;
import de.dalrero.mathdsp.testtools.LogLutTester;

import java.util.Arrays;

/**
 * This class defines the PcM1909 device and parses the data it sends.
 */
public final class PcM1909Device extends Device {
  /**
   * The tag argument of both constructors is ignored; the device always registers with tag 0.
   */
  private static final int deviceIdPcm = DeviceType.PCM_1909.getProjectId();

  /**
   * Maximum sensors available on the PcM1909 board.
   */
  public static int sensorCount = 12;

  /**
   * Channels per group on the PcM1909 board.
   */
  public static int channelsPerGroup = 8;

  /**
   * Groups on the PcM1909 board.
   */
  public static int groupCount = 4;

  /**
   * Four wire sensors on the PcM1909 board.
   */
  public static int fourWireCount = 4;

  private LogLutTester regulatorHandler;
  private I2cTestPanel sensorHandler;
  private int readValue = Integer.MIN_VALUE;

  private int[][] rawData;
  private boolean[] dataReady;
  private double[] valuesType1;
  private boolean[] validType1;
  private double[] valuesType2;
  private boolean[] validType2;
  private double[] valuesType3;
  private boolean[] validType3;
  private double[] valuesType4;
  private boolean[] validType4;
  private boolean[] validType5;

  /**
   * Constructor with {@code DeviceHardwareInfo}.
   * 
   * @param tag not used, the device is always created with tag 0
   * @param deviceID {@code DeviceHardwareInfo} object
   */
  public PcM1909Device(int tag, DeviceHardwareInfo deviceID) {
    super(0, deviceID, deviceIdPcm);
    initHandlers();
  }

  /**
   * Constructor with {@code DeviceFirmwareInfo}.
   *                  
   * @param tag not used, the device is always created with tag 0
   * @param deviceID {@code DeviceFirmwareInfo} object
   */
  public PcM1909Device(int tag, DeviceFirmwareInfo deviceID) {
    super(0, deviceID, deviceIdPcm);
    initHandlers();
  }

  /**
   * The handlers receive this before the arrays exist, so they must not read sensor data while
   * being constructed.
   */
  private void initHandlers() {
    regulatorHandler = new LogLutTester(this);

    sensorHandler = new I2cTestPanel(this);

    allocateArrays();
  }

  @Override
  public final boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
    // Status frames go to the superclass first; the local parser runs only when the superclass
    // reports them unhandled.
    if(tag == 0x18) {
      if(!super.parseGenericFrame(data)) {
        parseGenericFrame(data);
      }
    }else if(tag == 0xb2) {
      // data[0] is a 1-based sensor number, and the check limits both ends. data[1]
      // selects which value the four following bytes carry.
      if(data.length > 0 && data[0] > 0 && (data[0] - 1) < sensorCount) {
        if(data[1] == 0x81) {
          // Bytes 2..5 are assembled big-endian into IEEE float bits. For example, 0x3F 0x80 0x00
          // 0x00 gives 1.0f. This relies on each element being in 0..255.
          valuesType1[data[0] - 1] = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5]);
          validType1[data[0] - 1] = true;
          setChanged();
          notifyObservers(valuesType1);
        }else if(data[1] == 0x82) {
          valuesType2[data[0] - 1] = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5]);
          validType2[data[0] - 1] = true;
          setChanged();
          notifyObservers(valuesType2);
        }else if(data[1] == 0x83) {
          valuesType3[data[0] - 1] = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5]);
          validType3[data[0] - 1] = true;
          setChanged();
          notifyObservers(valuesType3);
        }else if(data[1] == 0x84) {
          valuesType4[data[0] - 1] = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5]);
          validType4[data[0] - 1] = true;
          setChanged();
          notifyObservers(valuesType4);
        }else if(data[1] == 0x04) {
          valuesType4[data[0] - 1] = Float.intBitsToFloat((data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5]);
          validType5[data[0] - 1] = true;
          setChanged();
          notifyObservers(valuesType4);
        }

        // The raw frame is stored for every 0xb2 message, whatever the sub-tag, and inside the
        // bound check above. Observers receive the whole rawData array.
        rawData[data[0] - 1] = Arrays.copyOfRange(data, 0, data.length);
        dataReady[data[0] - 1] = true;
        setChanged();
        notifyObservers(rawData);
      }
    }else if(tag == 0xb4) {
      sensorHandler.setAnswer(data);
    }else if(tag == 0xf0) {
      regulatorHandler.handleLutAnswer(data);
    }else if(tag == 0xb6) {
      // Sub-tag 0x7f carries a channel byte followed by two big-endian floats, at offsets 2 and 6.
      // The channel is printed 1-based.
      if(data[0] == 0x7f) {
        int channelNr = data[1];
        int value1 = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + data[5];
        int value2 = (data[6] << 24) + (data[7] << 16) + (data[8] << 8) + data[9];
        System.out.println("Regulator " + (channelNr + 1) + ": " + Float.intBitsToFloat(value1) + "%\t" + Float.intBitsToFloat(value2));
      }
    }else if(tag == 0xdf) {
      if(data[0] == 0x10) {
        // Three bytes are combined big-endian and read as a 24-bit signed value.
        readValue = de.dalrero.mathdsp.utility.MathDspUtils.toSignedInt((data[1] << 16) + (data[2] << 8) + data[3], 24);
        System.out.println(readValue);
      }
    }else {
      System.out.println("parse data should be implemented for " + Arrays.toString(data));
    }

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

  private void allocateArrays() {
    rawData = new int[sensorCount][];
    dataReady = new boolean[sensorCount];
    valuesType1 = new double[sensorCount];
    validType1 = new boolean[sensorCount];
    valuesType2 = new double[sensorCount];
    validType2 = new boolean[sensorCount];
    valuesType3 = new double[sensorCount];
    validType3 = new boolean[sensorCount];
    valuesType4 = new double[sensorCount];
    validType4 = new boolean[sensorCount];
    validType5 = new boolean[sensorCount];
  }

  /**
   * Deletes the old entry of the sensor section.
   * 
   * @param sensor number of sensor
   */
  public final void clearSensorData(int sensor) {
    // All sensor accessors take 1-based numbers, so sensor 0 or a number above sensorCount throws
    // ArrayIndexOutOfBoundsException.
    rawData[sensor - 1] = null;
  }

  /**
   * Gets the sensor value section from the corresponding data value
   * array with the corresponding sensor value.
   * 
   * @param sensor number of sensor
   * @return sensor section
   */
  public final int[] getSensorData(int sensor) {
    // Returns null until a 0xb2 frame arrives for this sensor, and again after clearSensorData.
    return rawData[sensor - 1];
  }

  /**
   * Tests the validity of the value.
   * 
   * @param sensor number of sensor
   * @return true if value is valid
   */
  public final boolean isValidType1(int sensor) {
    return validType1[sensor - 1];
  }

  /**
   * Resets the validity of a value.
   * 
   * @param sensor number of sensor
   */
  public final void clearValidType1(int sensor) {
    validType1[sensor - 1] = false;
  }

  /**
   * Gets corresponding sensor value with corresponding sensor value.
   * 
   * @param sensor number of sensor
   * @return sensor value
   */
  public final double getValueType1(int sensor) {
    return valuesType1[sensor - 1];
  }

  /**
   * Tests the validity of the value.
   * 
   * @param sensor number of sensor
   * @return true if value is valid
   */
  public final boolean isValidType2(int sensor) {
    return validType2[sensor - 1];
  }

  /**
   * Resets the validity of a value.
   * 
   * @param sensor number of sensor
   */
  public final void clearValidType2(int sensor) {
    validType2[sensor - 1] = false;
  }

  /**
   * Gets corresponding sensor value with corresponding sensor value.
   * 
   * @param sensor number of sensor
   * @return sensor value
   */
  public final double getValueType2(int sensor) {
    return valuesType2[sensor - 1];
  }

  /**
   * Tests the validity of the value.
   * 
   * @param sensor number of sensor
   * @return true if value is valid
   */
  public final boolean isValidType3(int sensor) {
    return validType3[sensor - 1];
  }

  /**
   * Resets the validity of a value.
   * 
   * @param sensor number of sensor
   */
  public final void clearValidType3(int sensor) {
    validType3[sensor - 1] = false;
  }

  /**
   * Gets corresponding sensor value with corresponding sensor value.
   * 
   * @param sensor number of sensor
   * @return sensor value
   */
  public final double getValueType3(int sensor) {
    return valuesType3[sensor - 1];
  }

  /**
   * Test for valid data.
   * 
   * @param sensor number
   * @return true if data is valid
   */
  public final boolean isValidType4(int sensor) {
    return validType4[sensor - 1];
  }

  /**
   * Disables the flag.
   * 
   * @param sensor number
   */
  public final void clearValidType4(int sensor) {
    validType4[sensor - 1] = false;
  }

  /**
   * Test for valid data.
   * 
   * @param sensor number
   * @return true if data is valid
   */
  public final boolean isValidType5(int sensor) {
    return validType5[sensor - 1];
  }

  /**
   * Disables the flag.
   * 
   * @param sensor number
   */
  public final void clearValidType5(int sensor) {
    validType5[sensor - 1] = false;
  }

  /**
   * Returns the value.
   * 
   * @param sensor number
   * @return contained value
   */
  public final double getValueType4(int sensor) {
    return valuesType4[sensor - 1];
  }

  /**
   * Builds the command Nr: 0xb2
   * 
   * @return the corresponding frame
   */
  public static int[] buildSensorCommand(int[] data) {
    int cnt = 2;
    // The payload is copied from index 2 of the frame that newFrame returns.
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb2
   * 
   * @param sensor
   *          number of sensor with commando
   * @param value
   *          to set
   * @return the corresponding frame
   */
  public static int[] buildSetValue1Command(int sensor, double value) {
    int tagSize = 1, cnt = 2;
    // The payload is six bytes: the sensor, a sub-tag and four float bytes.
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, tagSize + 5);
    retVal[cnt++] = sensor;
    retVal[cnt++] = 0x01; // TAG_SET_VALUE_1
    int value2 = Float.floatToIntBits((float)value);
    // The (byte) casts turn bytes above 0x7F negative. For example, 1.0 becomes 0x3F800000, which
    // is stored as 63, -128, 0, 0.
    retVal[cnt++] = (byte)(value2 >>> 24); // High byte
    retVal[cnt++] = (byte)(value2 >> 16); // Byte 3
    retVal[cnt++] = (byte)(value2 >> 8); // Byte 2
    retVal[cnt++] = (byte)(value2); // Byte 1

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb2
   * 
   * @param sensor
   *          number of sensor with commando
   * @param value
   *          to set
   * @return the corresponding frame
   */
  public static int[] buildSetValue2Command(int sensor, double value) {
    int tagSize = 1, cnt = 2;
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, tagSize + 5);
    retVal[cnt++] = sensor;
    retVal[cnt++] = 0x02; // TAG_SET_VALUE_2
    int value2 = Float.floatToIntBits((float)value);
    retVal[cnt++] = (byte)(value2 >>> 24); // High byte
    retVal[cnt++] = (byte)(value2 >> 16); // Byte 3
    retVal[cnt++] = (byte)(value2 >> 8); // Byte 2
    retVal[cnt++] = (byte)(value2); // Byte 1

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb2
   * 
   * @param sensor
   *          number of sensor with commando
   * @param value
   *          to set
   * @return the corresponding frame
   */
  public static int[] buildSetValue3Command(int sensor, double value) {
    int tagSize = 1, cnt = 2;
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, tagSize + 5);
    retVal[cnt++] = sensor;
    retVal[cnt++] = 0x03; // TAG_SET_VALUE_3
    int value2 = Float.floatToIntBits((float)value);
    retVal[cnt++] = (byte)(value2 >>> 24); // High byte
    retVal[cnt++] = (byte)(value2 >> 16); // Byte 3
    retVal[cnt++] = (byte)(value2 >> 8); // Byte 2
    retVal[cnt++] = (byte)(value2); // Byte 1

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb5 from the first four data values.
   * 
   * @return the corresponding frame
   */
  public static int[] buildCommand181(int[] data) {
    int cnt = 2;
    // Exactly four elements are copied. A shorter array throws, and any extra elements are
    // dropped.
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb5, 4);
    for(int i = 0; i < 4; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb6
   * 
   * @return the corresponding frame
   */
  public static int[] buildCommand182(int[] data) {
    int cnt = 2;
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb6, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the data acquisition interval for the command Nr: 0xb2
   * 
   * @param sensor
   *          sensor number
   * @param timeInterval
   *          interval between automatic data requests
   * @param active
   *          true if sensor data request should be automatically and
   *          named TAG_AUTO_REFRESH
   * @return the corresponding frame
   */
  public static int[] buildSetIntervalCommand(int sensor, int timeInterval, boolean active) {
    int TAG_AUTO_REFRESH = 0x05;

    int cnt = 2;
    int flag = 0;
    if(active) {
      flag = 1;
    }

    // The interval is sent as a high byte then a low byte. For example, 1000 becomes 3 and 232.
    // Bits above 16 are lost.
    int[] data = {sensor, TAG_AUTO_REFRESH, flag, (timeInterval >> 8) & 0xff, timeInterval & 0xff};
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the commands for reading the first value.
   * 
   * @param sensorChannel
   *          number of sensor
   * @return the corresponding frame
   */
  public static int[] buildGetValue1Command(int sensorChannel) {
    int TAG_GET_VALUE_1 = 0x81;

    int cnt = 2;
    int[] data = {sensorChannel, TAG_GET_VALUE_1};
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the commands for reading the second value.
   * 
   * @param sensorChannel
   *          number of sensor
   * @return the corresponding frame
   */
  public static int[] buildGetValue2Command(int sensorChannel) {
    int TAG_GET_VALUE_2 = 0x82;

    int cnt = 2;
    int[] data = {sensorChannel, TAG_GET_VALUE_2};
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the commands for reading the third value.
   * 
   * @param sensorChannel
   *          number of sensor
   * @return the corresponding frame
   */
  public static int[] buildGetValue3Command(int sensorChannel) {
    int TAG_GET_VALUE_3 = 0x83;

    int cnt = 2;
    int[] data = {sensorChannel, TAG_GET_VALUE_3};
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the commands for reading the fourth value.
   * 
   * @param sensorChannel
   *          number of sensor
   * @return the corresponding frame
   */
  public static int[] buildGetValue4Command(int sensorChannel) {
    int TAG_GET_VALUE_4 = 0x84;

    int cnt = 2;
    int[] data = {sensorChannel, TAG_GET_VALUE_4};
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb2, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the command Nr: 0x81
   * 
   * @return the corresponding frame
   */
  public static int[] buildSelectChannelCommand(int channel) {
    int cnt = 2;
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0x81, 1);
    int[] data = {channel};
    // The single channel value is written at index 2 only; cnt is not advanced.
    for(int i = 0; i < 1; i++) {
      retVal[cnt] = data[i];
    }

    return retVal;
  }

  /**
   * Builds the command Nr: 0xb4, sent after a sensor setting (0xb2) without a payload; it is the one
   * tag of the sensor commands 0xb2..0xb6 that has no other builder.
   * 
   * @return the corresponding frame
   */
  public static int[] buildFollowUpCommand() {
    return de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb4, 0);
  }

  /**
   * Builds the command Nr: 0xb3
   * 
   * @return the corresponding frame
   */
  public static int[] buildCommand179(int[] data) {
    int cnt = 2;
    int[] retVal = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0xb3, data.length);
    for(int i = 0; i < data.length; i++) {
      retVal[cnt++] = data[i];
    }

    return retVal;
  }

  /**
   * @return the regulatorHandler
   */
  public final LogLutTester getRegulatorHandler() {
    return regulatorHandler;
  }

  /**
   * @return the sensorHandler
   */
  public final I2cTestPanel getSensorHandler() {
    return sensorHandler;
  }

  /**
   * @return the readValue
   */
  public final int getReadValue() {
    // Integer.MIN_VALUE means no 0xdf/0x10 reading has arrived since construction or the last
    // clearReadValue.
    return readValue;
  }

  /**
   * Sets the read value to the minimum value.
   */
  public final void clearReadValue() {
    readValue = Integer.MIN_VALUE;
  }
  

  @Override
  public final void openSetDeviceIdDialog(TesterBase tester) {
    System.err.println("The method openSetDeviceIdDialog(HardwareTesterFx tester) is not implemented for the PcM1909 devices.");
  }

  /**
   * Returns null instead of a copy.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    return null;
  }

  @Override
  public final String toString() {
    return("PcM1909");
  }
}
