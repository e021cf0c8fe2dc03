/*
 * Models a device that receives command frames from the static build methods and sends back tagged
 * frames that handleFrame decodes. applySetup passes a setup's frequency segments and channels to
 * configureSweep, which builds the frequency grid, the channel-to-row map and an empty sample
 * table. Each tag-184 frame fills one cell of that table. Once the expected number of frames has
 * arrived, one spectrum per channel goes to addSpectra and counting starts again. Other tags
 * update the readings array, the current and temperature lists, the LUT handler, or the inherited
 * hardware and firmware info, so applySetup must run before any sweep data frame arrives.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.DdsControl32Bit;
import de.dalrero.mathdsp.hardware.battery.FrequencyMapper;
import de.dalrero.mathdsp.hardware.battery.QuotientFrequencyMap;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class TvisDevice extends Device
{
  /**
   * Five values, set only by tag 190 frames with a zero first byte or by tag 185 frames; it is
   * null before then and after clearReadings.
   */
  private double[] readings = null;
  /**
   * Sum of all segment step counts, set by configureSweep; it stays -1 until that runs.
   */
  private int pointsPerSweep = -1;
  /**
   * Counts sweep data frames since the last finished sweep; it is compared against channelTotal *
   * pointsPerSweep - 1 to detect the last frame.
   */
  private int receivedCount = 0;
  private double[] frequencyPoints;
  private static final int deviceTag = DeviceType.TVISFE_1705.getProjectId();
  private int channelTotal = -1;
  private int[] channelNumbers = null;
  /**
   * Nothing in this class changes it; only getBufferSize reads it.
   */
  private int bufferSize = 5;
  private double sampleRate; 
  
  /**
   * One row per configured channel (row order given by channelIndex) and one column per frequency
   * point, filled by tag-184 frames.
   */
  private Complex[][] samples;
  
  private int channelCount;
  private DdsControl transport;
  private FrequencyMapper frameSource;
  private LogLutTester extraHandler;
  private Vector<Double> currents;
  private Vector<Double> temperatures;
  /**
   * Per-point values from the setup's getAdcFrequencies, indexed by point number and passed as the
   * second argument of SineFit.setSampling.
   */
  private double[] magnitudes; 
  /**
   * Per-point values from getSampleCounts, passed as the third argument of SineFit.setSampling.
   */
  private int[] scales; 
  /**
   * Maps a channel number from a data frame to its row in samples.
   */
  private Map<Integer, Integer> channelIndex;
  private TcmModDevice dataPort;
  private MeasurementSetup2 measurement;
    
  /**
   * combinedAddress is ignored and super always receives 0; dataPort is built on the inherited
   * connection.
   */
  public TvisDevice(int combinedAddress, DeviceHardwareInfo deviceID)
  { 
    super(0, deviceID, deviceTag);
    sampleRate = 11E3;
    channelCount = 5;
    transport = new DdsControl32Bit(223, 1, sampleRate, this);
    frameSource = new QuotientFrequencyMap(223,2,1, this);
    extraHandler = new LogLutTester(this);
    currents = new Vector<>();
    // Starts with room for 100 elements and grows by 100 at a time; nothing in this class removes
    // elements.
    temperatures = new Vector<>(100, 100);
    dataPort = new TcmModDevice(connection, deviceID); 
  }
  
  /**
   * Unlike the other constructor, dataPort is built from the inherited hardwareInfo field,
   * whatever super left in it.
   */
  public TvisDevice(int combinedAddress, DeviceFirmwareInfo deviceId)
  {
    super(0, deviceId, deviceTag);
    sampleRate = 11E3;
    channelCount = 5;
    transport = new DdsControl32Bit(223 , 1, sampleRate, this);
    frameSource = new QuotientFrequencyMap(223,2,1, this);
    extraHandler = new LogLutTester(this);
    dataPort = new TcmModDevice(connection, hardwareInfo);
    currents = new Vector<>();
    temperatures = new Vector<>(100, 100);
  }
 
  @Override
  public final String toString()
  {
    return "TVIS";
  }

  /**
   * Builds a default setup with one group of channels 1..channelCount, one cycle and one average.
   * The result is stored in the measurement field and also returned.
   */
  private MeasurementSetup2 createMeasurement()
  {
    int[] channels = new int[channelCount];
    for(int i = 0; i<channelCount; i++)
    {
      channels[i] = i+1;
    }
    int cycles = 1;
    int aver = 1;
    try
    {
      // The last argument is 10000 * channelCount, which is 50000 with the constructors' five
      // channels.
      measurement = new MeasurementSetup2(this, 0, 1, "TVIS",new int[][]{channels}, aver, cycles, 10000 * channelCount); 
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // 51 log-spaced points from 10 to 1E6. Each becomes its own block with equal start and stop
    // frequency.
    final double[] freqPointsLogScale = MathUtil.logspace(10, 1E6, 51);
    final int rDrive = 1;
    final int rMeas = 1;
    final double u = 0.182;
    final double i = 500;
    final int windowType = 0;
    final double cwSweepInfo = 0;
    final double numerator = 0;
    final double denominator = 0;
    for (int j = freqPointsLogScale.length - 1; j >= 0; j--) // Start sweep with high frequency
    {
      measurement.addBlock(freqPointsLogScale[j], freqPointsLogScale[j], rDrive, rMeas, u, i, windowType, cwSweepInfo, numerator, denominator);
    }
    measurement.setName("Measurement");
    
    return measurement;
  }
  
  /**
   * Each call builds a new setup and replaces the stored one.
   */
  public final MeasurementSetup2 getMeasurement()
  {
    return createMeasurement();
  }

  public final double[] getReadings()
  {
    return readings;
  }
  
  public final void clearReadings()
  {
    this.readings = null;
  }
  
  public final int getChannelCount()
  {
    return channelCount;
  }
    
  public final DdsControl getTransport()
  {
    return transport;
  }
  
  public final FrequencyMapper getFrameSource()
  {
    return frameSource;
  }
  
  
  /**
   * measure configs of the device: 1 = 2-point, 2 = 4-point
   */
  public static int[] getSupportedMeasureConfigs()
  {
    return new int[]{1, 2};
  }

  /**
   * Each port setting entry is expected to be an Integer[] whose first element is the channel
   * number; any other element type fails the cast.
   */
  public static int[] getChannels(MeasurementSetup2 measurementSpec)
  {
    Vector ports = measurementSpec.getPortSettings();
    int[] channelNumbers = new int[ports.size()];
    for(int i = 0; i < channelNumbers.length; i++)
    {
      channelNumbers[i] = ((Integer[])ports.get(i))[0];
    }
    return channelNumbers;
  }
  
  /**
   * Must be called before sweep frames arrive, because handleFrame indexes frequencyPoints,
   * magnitudes, scales, samples and channelIndex.
   */
  public final void applySetup(MeasurementSetup2 measurementSpec)
  {
    if(measurementSpec != null)
    {
      MeasurementSetup2 spec = new MeasurementSetup2(measurementSpec);
    }
    
    configureSweep(measurementSpec.getStartFrequencies(), measurementSpec.getStopFrequencies(), measurementSpec.getStepCounts(),
                   measurementSpec.getScaleTypes(), getChannels(measurementSpec));
    magnitudes = measurementSpec.getAdcFrequencies();
    scales = measurementSpec.getSampleCounts();
  }

  /**
   * Example: fCount {3, 2} with scale {0, 1} gives pointsPerSweep 5 and a grid of three linear
   * points followed by two log points.
   */
  private void configureSweep(double[] fMin, double[] fMax, int[] fCount, int[] scale, int[] channelNumbers)
  {
    // Set up sweep with given parameters.

    int pointsPerSweep = 0;
    for (int i = 0; i < fCount.length;i++)
    { 
      pointsPerSweep +=fCount[i];
    }
    this.pointsPerSweep = pointsPerSweep; 
    frequencyPoints = null;
    for (int n=0; n<fCount.length; n++)
    {
      double[] frequPointsPart;
      // A scale type of 0 means linear spacing; any other value means logarithmic spacing.
      if (scale[n] == 0)
      {
        frequPointsPart = MathUtil.linspace(fMin[n], fMax[n], fCount[n]);
      } 
      else
      {
        frequPointsPart = MathUtil.logspace(fMin[n], fMax[n], fCount[n]);
      }
      if(frequencyPoints != null)
      {
        frequencyPoints = MathUtil.concat(frequencyPoints,  frequPointsPart);
      }
      else
      {
        // The first segment is cloned and later segments are concatenated, so frequencyPoints
        // never shares an array with MathUtil's result.
        frequencyPoints = frequPointsPart.clone();
      }
    }
    
    channelTotal = channelNumbers.length;
    this.channelNumbers = channelNumbers.clone();
    samples = new Complex[channelTotal][frequencyPoints.length];
    
    // Resetting the count makes a new sweep start clean even if the previous one was cut short.
    this.receivedCount = 0;
    
    // With duplicate channel numbers, the later index overwrites the earlier one in this map, so
    // the earlier row is never filled.
    channelIndex = new HashMap<>();
    for (int i=0; i<channelNumbers.length; i++)
    {
      channelIndex.put(channelNumbers[i], i);
    }
  }

  /**
   * The value 0xD2 is the same as the tag whose frames handleFrame parses into hardware and
   * firmware info.
   */
  public static byte[] getHeaderBytes()
  {
    return new byte[]
    {
      (byte)0xD2,0x00,(byte)0xD2
    };
  }
  
  /**
   * Uses command 184, the same value as the sweep data tag. Payload: data[2] is the start flag,
   * and data[3] and data[4] are the low and high parts of the stage number.
   */
  public static int[] buildStartCommand(boolean startSweep)
  {
    final int dspStageNumber = 0;
    int[] data = MathDspUtils.newFrame(184,3);
    data[2] = (startSweep?1:0);
    data[3] = dspStageNumber;
    data[4] = dspStageNumber >> 8;
    return data;
  }
  
  public static int[] buildEnableCommand(boolean enable)
  {
    int[] data = MathDspUtils.newFrame(194,1);
    data[2] = (enable?1:0);
    return data;
  }
  
  public static int[] buildRequestCommand()
  {
    final int dspStageNumber = 1; 
    int[] data = MathDspUtils.newFrame(182,1);
    data[2] = dspStageNumber;
    return data;
  }
  
  /**
   * The channel goes into data[3] unmasked, so values above 255 are not truncated here.
   */
  public static int[] buildChannelCommand(int channel)
  {
    int[] data = MathDspUtils.newFrame(176,2);
    data[2] = 0;
    data[3] = channel;
    return data;
  }  
  
  /**
   * Payload is a fixed selector of 7 followed by the enable flag.
   */
  public static int[] buildEnableDataCommand(boolean enable)
  {
    int[] data = MathDspUtils.newFrame(0x88, 2);
    data[2] = 7;
    data[3] = enable ? 1 : 0;
    return data;
  }
  
  /**
   * Fills 32 payload slots, data[2] through data[33], after subcommand 3. Floats are sent as
   * big-endian IEEE-754 bits, with >>> 24 giving the top byte as 0..255.
   */
  public static int[] buildSweepCommand(double f_start, double f_end, int c_f, int scale_sweep, double period_min, double exc_amp, int stabilization_time_us, boolean enable_phase_sync)
  {
    int frameLength = 32;
    int[] data = MathDspUtils.newFrame(0xB6, frameLength);
    data[2] = 0x3;
    
    // Example: f_start 1000 gives bits 0x447A0000, so data[3..6] become 0x44, 0x7A, 0x00, 0x00.
    int tmp = Float.floatToIntBits((float)f_start);
    data[3] = tmp >>> 24;
    data[4] = (tmp >> 16) & 0xff;
    data[5] = (tmp >> 8) & 0xff;
    data[6] = tmp & 0xff;
    tmp = Float.floatToIntBits((float)f_end);
    data[7] = tmp >>> 24;
    data[8] = (tmp >> 16) & 0xff;
    data[9] = (tmp >> 8) & 0xff;
    data[10] = tmp & 0xff;
    // The point count is converted to float before encoding, so 51 is sent as the bits of 51.0f,
    // not as an integer.
    tmp = Float.floatToIntBits(c_f);
    data[11] = tmp >>> 24;
    data[12] = (tmp >> 16) & 0xff;
    data[13] = (tmp >> 8) & 0xff;
    data[14] = tmp & 0xff;
    data[15] = scale_sweep & 0xff;
    tmp = Float.floatToIntBits((float)period_min);
    data[16] = tmp >>> 24;
    data[17] = (tmp >> 16) & 0xff;
    data[18] = (tmp >> 8) & 0xff;
    data[19] = tmp & 0xff;
    tmp = Float.floatToIntBits((float)exc_amp);
    data[20] = tmp >>> 24;
    data[21] = (tmp >> 16) & 0xff;
    data[22] = (tmp >> 8) & 0xff;
    data[23] = tmp & 0xff;
    data[24] = 1;
    
    // The stabilization time, unlike the fields before it, is sent as a raw big-endian 32-bit
    // integer.
    data[25] = stabilization_time_us >>> 24;
    data[26] = (stabilization_time_us >> 16) & 0xff;
    data[27] = (stabilization_time_us >> 8) & 0xff;
    data[28] = stabilization_time_us & 0xff;
    data[29] = 0x02;
    data[30] = 0x00;
    data[31] = 0x00;
    data[32] = 0x00;
    data[33] = (enable_phase_sync) ? 0x01 : 0x00; // Enable Phase Sync
    
    return data;
  }
  
  /**
   * Uses the same command as buildSweepCommand but subcommand 6, with the time as a big-endian
   * 32-bit integer.
   */
  public static int[] buildSyncCommand(int syncTimeInMs)
  {
    int frameLength = 5;
    int[] data = MathDspUtils.newFrame(0xB6, frameLength);
    data[2] = 0x6;
    data[3] = syncTimeInMs >>> 24;
    data[4] = (syncTimeInMs >> 16) & 0xff;
    data[5] = (syncTimeInMs >> 8) & 0xff;
    data[6] = (syncTimeInMs) & 0xff;
    return data;
  }
  
  public final int getBufferSize()
  {
    return bufferSize;
  }

  /**
   * Dispatches on the frame tag. Only tag 24 can return true, through parseGenericFrame; every
   * other path ends at return false.
   */
  @Override
  public final boolean handleFrame(int tag,int[] data)
    throws MessageException,TimeoutException,ConnectionException,
    DeviceException,ChannelException,CommandException
  {
    if (tag==24)
     return super.parseGenericFrame(data);
    else if (tag==184)
    {
      // Sweep data frame
      // fill appropriate element in device data (locations correspond to MeasurementPoints)
      // check if all data is gathered and, in that case, complete the measurement
      
      int channelFrame = data[0];
      // The point index is big-endian in data[1] and data[2] and selects the column in samples and
      // the entry in frequencyPoints, magnitudes and scales.
      int numberFrame = ((data[1] << 8)+data[2]);
      
      // A 21-value frame carries three big-endian counters: 32 bits in data[3..6] and 56 bits each
      // in data[7..13] and data[14..20]. Other lengths carry two floats.
      if(data.length == 21)
      {
        long fractionCountsN3 = ((long)data[3] << 24) + ((long)data[4] << 16) + ((long)data[5] << 8) + data[6];
        long fractionCounts1N = ((long)data[7] << 48) + ((long)data[8] << 40) + ((long)data[9] << 32) + ((long)data[10] << 24) + ((long)data[11] << 16) + ((long)data[12] << 8) + data[13];
        
        long fractionCounts2N = ((long)data[14] << 48) + ((long)data[15] << 40) + ((long)data[16] << 32) + ((long)data[17] << 24) + ((long)data[18] << 16) + ((long)data[19] << 8) + data[20];
    
        System.out.println("ch" + channelFrame + "\tRow" + numberFrame + "\tne03 " + fractionCountsN3 + "\tne13 " + fractionCounts1N + "\tne23 " + fractionCounts2N);
      
      
        SineFit fit = new SineFit();
        double target = frequencyPoints[numberFrame];
        double offset = magnitudes[numberFrame];
        int scale = scales[numberFrame];
        fit.setSampling(target, offset, scale);
    
        // Counters are sign-extended to their widths, then scaled: the first divided by 8192, the
        // other two by -2^31, which also flips their sign.
        double re = MathDspUtils.toSignedLong(fractionCountsN3, 32) / 8192.;
        double im = MathDspUtils.toSignedLong(fractionCounts1N, 56) / -2147483648.;
        double im2 = MathDspUtils.toSignedLong(fractionCounts2N, 56) / -2147483648.;
        fit.setRightHandSide(re, im,im2);
      
        // channelFrame must be a channel given to configureSweep; otherwise channelIndex.get
        // returns null and unboxing throws.
        samples[channelIndex.get(channelFrame)][numberFrame] = fit.getComplexAmplitude();
      
      }
      else
      {
        // Shifting each value into place rebuilds the 32-bit pattern, and intBitsToFloat reads it
        // as IEEE-754.
        float real = Float.intBitsToFloat((data[3]<<24) + (data[4]<<16) + (data[5]<<8) + data[6]);
        float imag = Float.intBitsToFloat((data[7]<<24) + (data[8]<<16) + (data[9]<<8) + data[10]);
      
        samples[channelIndex.get(channelFrame)][numberFrame] = new Complex(real,imag);
      }
     
      // The frame counted here is the last one expected. Example: 2 channels × 51 points gives 102
      // frames, and the 102nd arrives while receivedCount is 101. Repeated frames are counted too.
      if (channelTotal * pointsPerSweep - 1 == receivedCount)
      {
        FrequencySpectrum[] spectrums = new FrequencySpectrum[channelTotal];
        // One spectrum object is reused for all channels and overwritten per channel, so each
        // channel's result must be copied out before the next pass.
        FrequencySpectrum spectrum = new FrequencySpectrum(frequencyPoints.length);
        for (int j = 0; j< channelTotal; j++)
        {
          for (int k=0; k<frequencyPoints.length; k++)
          {
            spectrum.setValue(k, samples[j][k], frequencyPoints[k]);
            spectrum.setSubChannels(new int[] {channelNumbers[j]});
          }
          spectrums[j] = spectrum.copy();
          int mag = spectrum.getModule();
          // The copy's module is set from the reused spectrum so the two match.
          spectrums[j].setModule(mag);
        }
       FrequencySpectrum[] spec = spectrums;
       
       for(int spcNumber = 0; spcNumber < spec.length; spcNumber++)
       {   
           addSpectra(new FrequencySpectrum[]{spec[spcNumber]});
       }
       
        // samples is not cleared, so each cell keeps its last value until a later frame overwrites
        // it.
        receivedCount = 0;
      }       
      else
        receivedCount++;
    }
    else if (tag==190)
    {
      // Only a zero first value is decoded, into five big-endian floats stored in order; other
      // subtypes leave readings unchanged.
      if (data[0]==0)
      {
        readings = new double[5];
        float current = Float.intBitsToFloat((data[1]<<24) + (data[2]<<16) + (data[3]<<8) + data[4]);
        readings[0] = current;
        float extControlCurrent = Float.intBitsToFloat((data[5]<<24) + (data[6]<<16) + (data[7]<<8) + data[8]); 
        readings[1] = extControlCurrent;

        float extControlVoltage = Float.intBitsToFloat((data[9]<<24) + (data[10]<<16) + (data[11]<<8) + data[12]); 
        readings[2] = extControlVoltage;
        float extTemp = Float.intBitsToFloat((data[13]<<24) + (data[14]<<16) + (data[15]<<8) + data[16]);
        readings[3] = extTemp;
        float luTemp = Float.intBitsToFloat((data[17]<<24) + (data[18]<<16) + (data[19]<<8) + data[20]); 
        readings[4] = luTemp;
        
      }
    }
    else if (tag==185)
    {
      // readings is replaced before decoding, and three exception types are printed rather than
      // thrown, so polling below still runs after a failed decode.
      this.readings = new double[5];
      try
      {
        this.dataPort.handleFrame(185, data);
      } 
      catch (MessageException ex) 
      {
        ex.printStackTrace();
      } 
      catch (TimeoutException ex) 
      {
        ex.printStackTrace();
      } 
      catch (ConnectionException ex) 
      {
        ex.printStackTrace();
      }
      // Readings 0..4 come from dataPort channels 1..5.
      for(int i = 0; i < this.readings.length; i++)
      {
        this.readings[i] = this.dataPort.pollChannelValue(i + 1);
      }
    }
    else if (tag==240)
    {
      extraHandler.handleLutAnswer(data);
    }
    else if(tag==223)
    {
      // Subtype 9 adds one float to currents. Subtype 0x0A decodes four floats, but only the
      // second is kept, in temperatures; the others are just printed.
      if(data[0] == 0x09)
      {
        int floatBits = (data[1]<<24) + (data[2]<<16) + (data[3]<<8) + data[4];
        float f = Float.intBitsToFloat(floatBits);
        currents.addElement((double) f);
      }
      else if(data[0] == 0x0A)
      {
        int floatBits = (data[1]<<24) + (data[2]<<16) + (data[3]<<8) + data[4];
        double current1 = Float.intBitsToFloat(floatBits);
        floatBits = (data[5]<<24) + (data[6]<<16) + (data[7]<<8) + data[8];
        double tempSensor = Float.intBitsToFloat(floatBits);
        temperatures.addElement(tempSensor);

        floatBits = (data[9]<<24) + (data[10]<<16) + (data[11]<<8) + data[12];
        double tempSensor1 = Float.intBitsToFloat(floatBits);
        floatBits = (data[13]<<24) + (data[14]<<16) + (data[15]<<8) + data[16];
        double tempSensor2 = Float.intBitsToFloat(floatBits);
        
        System.out.println("Current: " + current1 + "A\tTemp: " + tempSensor + "\u00b0CA\tTemp1: " +  tempSensor1 + "\u00b0CA\tTemp2: " + tempSensor2 + "\u00b0C");
      }
    }
    else if(tag == 0xD2)
    {
      // The first nine values are wrapped as {0x17, 9, nine values, 0x17}, a 12-value frame,
      // before DeviceHardwareInfo.parse.
      int[] firmwareData = new int[9];
      System.arraycopy(data, 0, firmwareData, 0, firmwareData.length);

      hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[] {0x17, 9}, firmwareData),new int[] {0x17}));
      firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());

      // data[9] selects the ARM version layout; only layout 1 is decoded.
      if(data[9] != 1)
      {
        MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
      }
      else
      {
        // The build value is one byte, while the other two parts are big-endian 16-bit values;
        // setArmFirmware takes them in the order M, S, B.
        int armVerB = data[10];
        int armVerM = (data[11] << 8) + data[12];
        int armVerS = (data[13] << 8) + data[14];
        if(null != firmwareInfo)
          firmwareInfo.setArmFirmware(armVerM, armVerS, armVerB);
      }
    }
    else
    {
      System.out.println("Unknown Tag: 0x" + Integer.toHexString(tag));
    }
    return false;
  }
  
  /**
   * Returns a bare one-value array, not a frame built with newFrame.
   */
  public static int[] buildModeCommand()
  {
    return new int[] {0x01};
  }

  /**
   * Only the hardware info is copied, through its copy constructor; sweep state, readings and
   * collected lists start empty in the copy.
   */
  @Override
  public final Device copy()
  {
    TvisDevice copiedDevice = new TvisDevice(0, getFirmwareInfo());
    copiedDevice.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
    return copiedDevice;
  }

  @Override
  public final MuxConfig getMuxConfig()
  {
    return null;
  }

  @Override
  public final AdcCommands getAdcCommands()
  {
    return null;
  }

  @Override
  public final ChannelMap getChannelMapper()
  {
    return null;
  }

  @Override
  public final AdcController getAdcController()
  {
    return null;
  }


  @Override
  public final int getMaxFrequencyCount()
  {
    return 2048;
  }
  
  @Override
  public final int getMaxRepeatCount()
  {
    return 0;
  }

  /**
   * The requested delay is ignored and 0 is always returned.
   */
  @Override
  public final double getPointDelay(double pointDelayUs)
  {
    return 0;
  }

  @Override
  public final void setPll(int mode)
  {
    
  }

  @Override
  public final byte[][] getRawFrames()
  {
    return null;
  }

  @Override
  public final void openSetDeviceIdDialog(TesterBase test)
  {
    System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the Tvis devices.");
  }

  /**
   * Delegates to copy, so it never actually throws CloneNotSupportedException.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}
