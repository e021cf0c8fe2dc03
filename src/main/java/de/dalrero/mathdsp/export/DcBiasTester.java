/*
 * Calibrates a device's DC bias over a USB serial link. calibrateDcBias connects, starts a
 * StreamParser thread, then sends commands and polls fields that the parser fills from reply
 * frames. Each reply frame is a tag byte, a length byte, that many payload bytes and a repeat of
 * the tag byte. The two threads share voltage, current, channelCount, channelData and the three
 * mode fields: the main thread resets a field to a sentinel (NaN, -1, 0 or null), writes a request
 * and sleeps in a loop until the parser overwrites it. dataProcessor must exist before any tag
 * 0x34 frame arrives, since the parser feeds every such frame through it.
 */
package de.dalrero.mathdsp.export;

import BrabeTia.FT_Transceiver;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.device.SplitRangeAdc;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final public class DcBiasTester {
  
  /**
   * Created in calibrateDcBias before the parser starts; the parser reads every frame through it.
   */
  FT_Transceiver usbTransceiver;
  Device2 hardware;
  private CommandFactory commandBuilder;
  /**
   * Set true by the StreamParser constructor and false at teardown; the parser keeps reading only
   * while it is true.
   */
  boolean connected = false;
  /**
   * Latest solved values from a tag 0x34 frame; NaN means the main thread is still waiting for the
   * next one.
   */
  double voltage, current;
  /**
   * Holds the final rest voltage once calibration converges.
   */
  private double offsetVoltage;
  private StreamParser parser;
  
  /**
   * Background reader that reassembles tagged frames from the transceiver and writes their decoded
   * values into the enclosing tester's fields.
   */
  public final class StreamParser extends Thread {
    
    private DcBiasTester owner;
    
    /**
     * Runs on the caller's thread, so connected is already true when start returns and the wait
     * loop in calibrateDcBias passes at once.
     */
    public StreamParser() {
      super("DataStreamParser");
      owner = DcBiasTester.this;
      owner.connected = true;
    } // Constructor: StreamParser
    
    @Override
    public final void run() {
      // -1 in dataTag or dataLength means that part of the current frame has not been read yet;
      // timeOut counts the 1 ms waits allowed for a payload.
      int dataLength = -1, dataTag = -1, timeOut = 0;
      int[] fullData = null;
      // Stops when connected is cleared or the transceiver reports a negative available count.
      while(owner.connected && owner.usbTransceiver.available2() >= 0) {
        if(owner.usbTransceiver.available2() == 0) { MathDspUtils.sleepMillis(10); continue; }
        // The first byte of a frame is its tag; reading it arms the payload timeout with 10000
        // polls.
        if(dataTag == -1) { dataTag = owner.usbTransceiver.read2(); timeOut = 10000; continue; }
        // The second byte is the payload length and sizes fullData; a length of 0 gives an empty
        // array.
        if(dataLength == -1) { dataLength = owner.usbTransceiver.read2(); fullData = new int[dataLength]; continue; }
        else {
          // Waits until the payload plus the trailing tag byte are buffered, so the bulk read and
          // the end-tag read find their bytes; each 1 ms wait lowers the counter, and once it
          // passes below zero the frame state is reset and a timeout is logged.
          if(owner.usbTransceiver.available2() >= fullData.length + 1) {
            owner.usbTransceiver.readInto(fullData);
          }
          else { MathDspUtils.sleepMillis(1); if(timeOut-- < 0) { dataTag = -1; dataLength = -1; MathDspUtils.printTimestamped("TIMEOUT HARDWARETESTER"); } continue; }
        }
        // The byte after the payload must repeat the start tag; on a mismatch all buffered input
        // is dropped and parsing restarts at the next byte as a tag.
        int dataTagEnd = owner.usbTransceiver.read2();
        if(dataTag != dataTagEnd) {
          System.out.println("ComErr-StartTag " + "(" + dataTag + ") - EndTag" + "(" + dataTagEnd + ") + available bytes: " + owner.usbTransceiver.available2());
          owner.usbTransceiver.clearInput();
          dataTag = -1;
          dataLength = -1;
          continue;
        }
        
        // Tags not listed below fall through the switch and are dropped after the end-tag check.
        switch(dataTag) {
        
        case 0x34:
          // The payload holds two groups of 16 bytes, each a 4-byte offset reading followed by two
          // 6-byte readings, all big-endian; for example offset bytes 00 00 01 02 give 258. Each
          // group goes through scaleRaw and then dataProcessor, and element 1 of the first solve
          // becomes voltage, of the second becomes current.
          final double[] data2 = new double[3];
          
          //AdcOffset
          long toProcessRaw2 = ((long)fullData[0]<<24) + (fullData[1]<<16) + (fullData[2]<<8) + (fullData[3]);
          data2[0] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(true, toProcessRaw2);
          
          //AdcVoltage
          toProcessRaw2 = ((long)fullData[4]<<40) + ((long)fullData[5]<<32)  + ((long)fullData[6]<<24)  + (fullData[7]<<16) + (fullData[8]<<8) + (fullData[9]);
          data2[1] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(false, toProcessRaw2);
          
          //AdcCurrent
          toProcessRaw2 = ((long)fullData[10]<<40) + ((long)fullData[11]<<32)  + ((long)fullData[12]<<24)  + (fullData[13]<<16) + (fullData[14]<<8) + (fullData[15]);
          data2[2] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(false, toProcessRaw2);
          
          owner.dataProcessor.setRightHandSide(data2[0], data2[1], data2[2]);
          final Object[] result2 = owner.dataProcessor.solveWithOffset();
          // Writing a non-NaN value here releases the outer wait loop in calibrateDcBias.
          final double voltage = ((Double)result2[1]);
          // voltage is stored before the second group is decoded; the inner calibration loop waits
          // on current and then reads voltage.
          double tmp2 = voltage;
          owner.voltage = tmp2;
          
          //AdcOffset
          toProcessRaw2 = ((long)fullData[16]<<24) + (fullData[17]<<16) + (fullData[18]<<8) + (fullData[19]);
          // The second group uses bytes 16 to 31 in the same layout.
          data2[0] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(true, toProcessRaw2);
          
          //AdcVoltage
          toProcessRaw2 = ((long)fullData[20]<<40) + ((long)fullData[21]<<32)  + ((long)fullData[22]<<24)  + (fullData[23]<<16) + (fullData[24]<<8) + (fullData[25]);
          data2[1] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(false, toProcessRaw2);
          
          //AdcCurrent
          toProcessRaw2 = ((long)fullData[26]<<40) + ((long)fullData[27]<<32)  + ((long)fullData[28]<<24)  + (fullData[29]<<16) + (fullData[30]<<8) + (fullData[31]);
          data2[2] = ((SplitRangeAdc)owner.hardware.getHandler().getAdcCommands()).scaleRaw(false, toProcessRaw2);
          
          owner.dataProcessor.setRightHandSide(data2[0], data2[1], data2[2]);
          final Object[] result3 = owner.dataProcessor.solveWithOffset();
          final double current = ((Double)result3[1]);
          double tmp3 = current;
          owner.current = tmp3;
          break;
        
        // Mode reply: bytes 0 to 2 are measure, range and filter mode; calibrateDcBias waits for
        // filterMode to turn nonzero.
        case 177:
          owner.measureMode = fullData[0];
          owner.rangeMode = fullData[1];
          owner.filterMode = fullData[2];
          break;
        
        case 183:
          // Sub-type 1 carries a big-endian 16-bit count, e.g. bytes 1, 0x01, 0x02 give 258, which
          // releases the wait on channelCount.
          if(fullData[0] == 1) { // receiving number of entries
            owner.channelCount = (fullData[1] << 8) + fullData[2];
          }
          else if(fullData[0] == 2) { // receiving entry-data-packet
            // Sub-type 2 copies the bytes after the sub-type into the slot chosen by channelIndex,
            // which the main thread sets before each request; the slot holds 12 entries, so at
            // most 13 payload bytes fit, and the new array releases the wait on that slot.
            owner.channelData[owner.channelIndex] = new int[12];
            for(int i = 0; i < fullData.length - 1; i++) {
              owner.channelData[owner.channelIndex][i] = fullData[i + 1];
            }
          }
        } // Switch: Datatag
        
        // reset
        dataTag = -1;
        dataLength = -1;
        
      } // While: Run-Loop
      
    } // Method: parser.run
    
  } // Class: StreamParser
  
  /**
   * Written by the parser from tag 177 replies, or set to fixed values when no channels exist, and
   * sent with the measurement configuration.
   */
  int rangeMode, filterMode, measureMode;
  /**
   * channelCount is -1 while waiting for the count reply; channelIndex picks the channelData slot
   * for the next entry reply.
   */
  int channelCount, channelIndex;
  int[][] channelData;
  /**
   * Created in calibrateDcBias after the setup is built; solves each decoded group of a tag 0x34
   * frame.
   */
  SineFit dataProcessor;
  
  /**
   * Connects, reads the channel table and modes, configures one fixed-frequency measurement, then
   * runs nested feedback loops: the outer loop drives the measured voltage to zero through
   * setVoltageHigh, the inner loop drives current to zero through setVoltageOffset, and
   * setVoltageLow is stepped until the rest voltage is within 0.01 of offsetValue. Ends by calling
   * System.exit(0) after teardown.
   */
  public final void calibrateDcBias(final double offsetValue) {
    usbTransceiver = new FT_Transceiver();
    
    // Element 1 of each listed device is compared as lowercase hex with a fixed ID and element 0
    // is passed to connect; only the first match is tried.
    final long[][] foundDevices = FT_Transceiver.listDevices();
    final String[] foundDeviceIDs = new String[foundDevices.length];
    for(int i = 0; i < foundDeviceIDs.length; i++) {
      foundDeviceIDs[i] = Long.toHexString(foundDevices[i][1]);
    }
    boolean deviceFound = false;
    if(foundDeviceIDs.length != 0) {
      for(int i = 0; i < foundDeviceIDs.length; i++) {
        if(foundDeviceIDs[i].equals("89d0")) {
          deviceFound = usbTransceiver.connect(foundDevices[i][0]);
          break;
        } // If: device found
      } // For: found devices
    }
    else {
      System.out.println("No devices found");
    }
    // If no device matches or connect fails, returns without starting the parser or exiting.
    if(deviceFound) { // Found something?
      usbTransceiver.setDefaultBitMode(); // Reset device
      usbTransceiver.configureBaudRate(768000); // Set baud rate
    }
    else return;
    
    usbTransceiver.configureDataFormat(8, 0, 0); // Databits,Stopbits,Parity
    usbTransceiver.setRtsState(true); // Set RTS flow-control
    usbTransceiver.clearInput(); // Cleanup RX-buffer
    usbTransceiver.configureLatencyTimer(1); // Set latency-timer to 1 ms
    System.out.println("connected");
    
    hardware = new Device2(4);
    commandBuilder = new CommandFactory();
    
    parser = new StreamParser();
    parser.start();
    
    while(!connected) { MathDspUtils.sleepMillis(1); }
    
    final double target = offsetValue;
    double lowVoltage = 0;
    double highVoltage = 0;
    double currentOffset = 0;
    
    // The sentinel is set before the command is written so a fast reply is not overwritten; the
    // wait has no timeout.
    channelCount = -1; // reset channel count
    final int[] cmd = MathDspUtils.newFrame(183, 1);
    cmd[2] = 1; // request number of entries
    usbTransceiver.write2(cmd);
    while(channelCount == -1) { MathDspUtils.sleepMillis(1); }
    
    // With channels present, the modes are zeroed and a tag 177 request fetches the device's
    // current modes; the wait ends when filterMode turns nonzero.
    if(channelCount > 0) {
      measureMode = 0;
      rangeMode = 0;
      filterMode = 0;
      final int[] enable = MathDspUtils.newFrame(177, 0);
      usbTransceiver.write2(enable);
      while(filterMode == 0) { MathDspUtils.sleepMillis(1); }
      
      // Each channel is requested by 1-based index split into two bytes, e.g. i = 299 sends 0x01,
      // 0x2C; channelIndex is set first so the parser stores the reply in slot i, and the loop
      // waits for that slot before moving on.
      channelData = new int[channelCount][];
      for(int i = 0; i < channelCount; i++) {
        channelIndex = i;
        final int[] readIdx = MathDspUtils.newFrame(183, 3);
        readIdx[2] = 2; // read single channel
        readIdx[3] = ((i+1) >> 8) & 0xFF; // high uint8 byte
        readIdx[4] = (i+1) & 0xFF; // low uint8 byte
        usbTransceiver.write2(readIdx);
        while(channelData[i] == null) { MathDspUtils.sleepMillis(1); }
      }
    }
    else {
      // Without channels, fixed modes 2, 1 and 1 are used.
      measureMode = 2;
      rangeMode = 1;
      filterMode = 1;
    }
    // Sweep parameters for the offset measurement
    final double EXCITATION_AMPLITUDE = 1;
    // Builds a single sweep block with 10 kHz start and stop; only its row data is used below.
    final double AMPLITUDE = 1;
    MeasurementSetup2 setup = null;
    try {
      final double frequency = 10e3;
      final double frequencyStop = 10e3;
      final double tickPerMeasurement = 0.1;
      final double stopOnStart = 0;
      setup = new MeasurementSetup2(hardware.getHandler(), 1, 2, "MAIN PORT", new int[0][], 0);
      final int measurementDelay = 20;
      setup.addBlock(frequency, frequencyStop, 1, 0, AMPLITUDE, tickPerMeasurement, measurementDelay, stopOnStart, 0, 0);
      setup.resetRepeat();
    } catch(Exception e1) { e1.printStackTrace(); }
    dataProcessor = new SineFit();
    // Sampling is taken from columns 0 to 2 of row 0 of the setup.
    dataProcessor.setSampling(setup.getRow(0)[0],
                              setup.getRow(0)[1],
                              (int)setup.getRow(0)[2]);
    
    // EnableMux command
    usbTransceiver.write2(CommandFactory.enableOutput());
    // measurment settings to MUX
    usbTransceiver.write2(commandBuilder.setMeasurementConfigDefault(measureMode, rangeMode, filterMode));
    
    // One sweep command per setup row, using columns 1, 2, 0, 5 and 11 plus a fixed 0.1 and the
    // excitation amplitude.
    for(int i = 0; i < setup.getRowCount(); i++) {
      final double [] setupData = setup.getRow(i);
      final int[] sweepSettings = commandBuilder.buildSweepCommandDefault(setupData[1],
                                                                          0.1,
                                                                          (int)setupData[2],
                                                                          setupData[0],
                                                                          (int)setupData[5],
                                                                          EXCITATION_AMPLITUDE,
                                                                          setupData[11]);
      usbTransceiver.write2(sweepSettings);
    } // For: Parts of measurement setup
    
    // Setting voltages to zero
    usbTransceiver.write2(commandBuilder.setVoltageOffset(0));
    usbTransceiver.write2(commandBuilder.setVoltageHigh(0));
    usbTransceiver.write2(commandBuilder.setVoltageLow(0));
    // set AdcGain to high
    usbTransceiver.write2(hardware.setAdcGainHigh());
    // set AdcOffset to two's complement
    usbTransceiver.write2(hardware.setAdcOffsetFormat(true));
    // Do the following until voltage offset is near 0 (< 0.01V)
    voltage = Double.NaN;
    current = Double.NaN;
    
    // Each pass fires one burst and waits for the parser to replace the NaN sentinels. highVoltage
    // accumulates the negated voltage, e.g. readings 0.3 then 0.02 give -0.3 then -0.32, until the
    // voltage is within 0.01; at a magnitude of 8.1 or more all outputs are zeroed and calibration
    // ends. The ADC gain and offset format set above are restored only on success.
    calibration:
    do {
      voltage = Double.NaN;
      current = Double.NaN;
      final int[] cmdS = CommandFactory.startBurst(1);
      usbTransceiver.write2(cmdS);
      while(Double.isNaN(voltage)) { MathDspUtils.sleepMillis(10); }
      // compensate the measured voltage
      highVoltage = highVoltage - voltage;
      if(Math.abs(highVoltage) >= 8.1) {
        JOptionPane.showMessageDialog(null, "Could not reach offsetValue.", "Offset-Error", JOptionPane.WARNING_MESSAGE);
        usbTransceiver.write2(commandBuilder.setVoltageOffset(0));
        usbTransceiver.write2(commandBuilder.setVoltageHigh(0));
        usbTransceiver.write2(commandBuilder.setVoltageLow(0));
        break;
      }
      usbTransceiver.write2(commandBuilder.setVoltageHigh(highVoltage));
      // continue jumps to the always-true condition, so the loop repeats with a new burst.
      if(Math.abs(voltage) > 0.01) continue;

      // The inner loop does the same for current through currentOffset and setVoltageOffset,
      // limited to magnitude 4; break calibration leaves both loops for teardown.
      do {
        voltage = Double.NaN;
        current = Double.NaN;
        final int[] cmdCg = CommandFactory.startBurst(1);
        usbTransceiver.write2(cmdCg);
        while(Double.isNaN(current)) { MathDspUtils.sleepMillis(10); }
        // set VoltageOffset
        currentOffset = currentOffset - current;
        // This tests currentOffset, which the inner loop is adjusting.
        if(Math.abs(currentOffset) >= 4) {
          System.out.println("Could not reach offsetValue.");
          usbTransceiver.write2(commandBuilder.setVoltageOffset(0));
          usbTransceiver.write2(commandBuilder.setVoltageHigh(0));
          usbTransceiver.write2(commandBuilder.setVoltageLow(0));
          break calibration;
        }
        usbTransceiver.write2(commandBuilder.setVoltageOffset(currentOffset));
      } while(Math.abs(current) > 0.01);
      // Calculating the rest voltage
      final double uRest = voltage + (highVoltage) * -1;
      double diff = uRest - target;
      lowVoltage -= MathDspUtils.clampToTenth(diff, -0.1, 0.1);
      usbTransceiver.write2(commandBuilder.setVoltageLow(lowVoltage));
      // The new low voltage is written before the 12.2 limit check and overwritten with 0 if the
      // check fails.
      if(Math.abs(lowVoltage) >= 12.2) {
        System.out.println("Could not reach offsetValue.");
        usbTransceiver.write2(commandBuilder.setVoltageOffset(0));
        usbTransceiver.write2(commandBuilder.setVoltageHigh(0));
        usbTransceiver.write2(commandBuilder.setVoltageLow(0));
        break;
      }
      // Any diff above 0.01 repeats the whole sequence, re-nulling voltage and current before the
      // next step.
      if(Math.abs(diff) > 0.01) continue;
      // set AdcOffset to binary 
      usbTransceiver.write2(hardware.setAdcOffsetFormat(false));
      // set AdcGain to normal
      usbTransceiver.write2(hardware.setAdcGainNormal());
      // store the resulting offset
      offsetVoltage = voltage + (highVoltage) * -1;
      // show data in console
      System.out.println("Offset-Adjustment successful. Offset: " + offsetVoltage + " V");
      // On success, channel entries are written back as frames 182, length+1, 2, entry bytes, 182;
      // a 12-entry slot gives length byte 13 and 16 bytes in all, with 50 ms between frames.
      if(channelCount > 0) {
        usbTransceiver.write2(CommandFactory.enableOutput());
        // measurment settings to MUX
        usbTransceiver.write2(commandBuilder.setMeasurementConfigDefault(measureMode, rangeMode, filterMode));
        for(int i = 0; i < channelData.length; i++) {
          int[] sendList = new int[] { 182, channelData[i].length + 1, 2 };
          sendList = MathUtil.concat(sendList, channelData[i]);
          final int[] saveList = new int[] { 182 };
          usbTransceiver.write2(MathUtil.concat(sendList, saveList));
          MathDspUtils.sleepMillis(50);
        }
      }
      break;
    } while(true);
    
    // Teardown and give Transceiver some time to receive commands
    connected = false;
    MathDspUtils.sleepMillis(100);
    
    usbTransceiver.disconnect();
    System.out.println("disconnected");
    System.exit(0);
    
  } // Method: calibrateDcBias
  
}
