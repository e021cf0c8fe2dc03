/*
 * Builds the integer frames that drive the measurement board, with one method per command. Each
 * command method gets its frame from MathDspUtils.newFrame, called with a command code and a
 * payload count, and writes the payload from index 2 on. Multi-byte numbers go out most
 * significant byte first. Floats are sent as their IEEE-754 bits from Float.floatToIntBits,
 * doubles as the bits from Double.doubleToLongBits, and integers are split by shifts. Many frame
 * codes carry a subcommand byte at index 2, so 0xB6, 0xB7 and 0xDF each serve several methods. The
 * parse and format helpers turn channel and reference names into the codes that
 * setMeasurementConfig checks against the two static tables. No method reads or writes mutable
 * state, so the calls are independent of each other.
 */
package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Builds the command frames for setting and changing parameters of the board.
 */
public final class CommandFactory {
	
  /**
	* Enum for easy distinguishing between 1V and divided 90mV.
	*/
  public enum VoltageRange {
	    
	  /**
	   * X1 sends byte 1 and allows ±1.0 V. X11 sends byte 2 and allows ±0.09 V.
	   * setMeasurementConfig writes this byte as the fourth payload entry.
	   */
	  X1 (1, 1.0, "± 1V"),
	  X11 (2, 0.09, "± 0.09V");
	    
	  /**
	   * Byte written into the command frame and matched by fromValue. The two constants hold
	   * distinct values, so the lookup can only find one match.
	   */
	  private final int value;
	  /**
	   * Largest amplitude in volts for this range, read through getAmplitude.
	   */
	  private final double amplitude;
	  /**
	   * Display text returned by toString, so lists that show the enum display this text rather
	   * than the constant name.
	   */
	  private final String label;

	  /**
	   * Constructor.
	   */
	  VoltageRange(final int setValue, final double maxAmplitudeInVolt, final String displayName) {
		  this.value = setValue;
		  this.amplitude = maxAmplitudeInVolt;
		  this.label = displayName;
	  }

	  public final int getValue() { return this.value; }
	  
	  public final double getAmplitude() { return this.amplitude; }
	  
	  @Override
	  public final String toString() { return this.label; }

	/**
	 * Converts the given value-byte to the corresponding VoltageRange
	 * @param setValue value-byte
	 * @return corresponding voltage range, X1 if the value is unknown
	 */
	public static VoltageRange fromValue(int setValue) {
		// Linear scan over both constants. For example, 2 returns X11, while 0, 3 or any other
		// byte falls through to X1 below instead of throwing.
		for (VoltageRange voltageRange : VoltageRange.values()) {
			if (voltageRange.value == setValue) {
				return voltageRange;
			}
		}
		return X1;
	}

  }
	
  /**
   * Every code that parseRef can return. setMeasurementConfig rejects a ref outside this table
   * unless it is 255, and its error message prints the table in hex.
   */
  private static final int[] refSettings = {
    1, // 100
    2, // 10k
    3, // 100k
    4, // 1M
    5, // 10M
    6, // 100M
    0  // Auto
  };
  /**
   * Every code that parseChannel can return, used the same way for channel validation. Code 131 is
   * absent, so 128, 129, 130 and 132 are the only accepted values above 3.
   */
  private static final int[] channelSettings = {
    0, // Disable
    1, // Main port
    2, // External MUX
    3, // Internal MUX
    128, // Open
    129, // Load 1
    130, // Load 2
    132 // Short
  };
  
  /**
   * Converts a channel name to the corresponding value.
   * @param channelString The name of the channel as a string.
   * @returns Corresponding channel code as <code>int</code>.
   * @throws IllegalArgumentException If channel constant is unknown.
   */
  public static int parseChannel(String channelString) {
    // The comparisons are case-sensitive and exact. A null argument throws NullPointerException.
    // Several adapter names share code 2 (external) or code 3 (internal). A name starting with
    // "MUX" is sorted by its "(Ext)" or "(Int)" suffix.
    // The internal standards are 128 plus their select code on the front end less 3 (MuxConfig2
    // and MuxCodec8Flags: OPEN 3, LOAD1 4, LOAD2 5; MuxCodec8Flags: SHORT 7).
    if (channelString.equals("MAIN PORT")) return 1;
    else if (channelString.equals("SHORT")) return 132;
    else if (channelString.equals("LOAD1")) return 129;
    else if (channelString.equals("LOAD2")) return 130;
    else if (channelString.equals("OPEN")) return 128;
    else if (channelString.equals("MEA") ||
             channelString.equals("EXTMUX32") ||
             channelString.equals("MUX32") ||
             (channelString.startsWith("MUX") && channelString.endsWith("(Ext)")) ||
             channelString.equals("MUX96") ||
             channelString.equals("ECISadapter") ||
    		 channelString.equals("SLIDE CHIP ADAPTER") ||
    		 channelString.equals("SLIDE CHIP ADAPTER 1910") ||
	   	 	 channelString.equals("EXT PORT ADAPTER 1709")) return 2;
    else if (channelString.equals("EXT2") ||
             (channelString.startsWith("MUX") &&
             channelString.endsWith("(Int)")) ||
             channelString.equals("ORGANO PLATE")) return 3;
    else if (channelString.equals("DISABLE")) return 0;

    else throw new IllegalArgumentException("Port is not available for this hardware.");
  }
  
  /**
   * Converts a channel-int to the corresponding channel name.
   * @param channelInt The code of the channel
   * @returns Corresponding channel name
   * @throws IllegalArgumentException If channel constant is unknown.
   */
  public static String formatChannel(int channelInt) {
    // Not an exact inverse of parseChannel. Every name that parses to code 2 comes back as
    // "EXTMUX32", and every name that parses to 3 comes back as "EXT2". Code 0 has no name here,
    // so formatting the result of parseChannel("DISABLE") throws.
    if (channelInt == 1) return "MAIN PORT";
    else if (channelInt == 132) return "SHORT";
    else if (channelInt == 129) return "LOAD1";
    else if (channelInt == 130) return "LOAD2";
    else if (channelInt == 128) return "OPEN";
    else if (channelInt == 2) return "EXTMUX32";
    else if (channelInt == 3) return "EXT2";
    else throw new IllegalArgumentException("Port is not available for this hardware.");
  }
  
  /**
   * Converts a smu reference resistor to the corresponding value.
   * @param refString The name of the reference resistor as a string.
   * @returns Corresponding SMU reference code as <code>int</code>.
   * @throws IllegalArgumentException If reference constant is unknown.
   */
  public static int parseRef(String refString) {
    // Exact, case-sensitive match, so "auto" must be lower case and "100K" throws. For example,
    // "1M" gives 4. formatRef turns each of these codes back into the same name.
    if (refString.equals("100")) return 1;
    else if (refString.equals("100k")) return 3;
    else if (refString.equals("10k")) return 2;
    else if (refString.equals("1M")) return 4;
    else if (refString.equals("10M")) return 5;
    else if (refString.equals("100M")) return 6;
    else if (refString.equals("auto")) return 0;
    else throw new IllegalArgumentException("Ref is not available for this hardware.");
  }
  
  /**
   * Converts a range index of the measurement setup to its reference code (the ZRef decade that
   * MeasurementSetup2.setRange sets: 0 = 10k, 1 = 100k, 2 = 100, 3 = 1M, 5 = 10M, 6 = 100M;
   * unknown ranges fall back to range 1 as there).
   * @param range range index of the setup
   * @returns Corresponding SMU reference code as <code>int</code>.
   */
  public static int getRangeCode(int range) {
    // Goes through parseRef so the codes are defined in one place. Ranges 1 and 4, and any
    // negative or larger index, hit the default and yield 3. Range 5 gives parseRef("10M") = 5,
    // and range 2 gives 1.
    switch (range) {
      case 0: return parseRef("10k");
      case 2: return parseRef("100");
      case 3: return parseRef("1M");
      case 5: return parseRef("10M");
      case 6: return parseRef("100M");
      default: return parseRef("100k");
    }
  }

  /**
   * Converts a reference code to the corresponding reference resistor name.
   * @throws IllegalArgumentException If reference constant is unknown.
   */
  public static String formatRef(int armRange) {
	    // Inverse of parseRef for the seven codes 0 to 6. The wildcard 255, which
	    // setMeasurementConfig accepts, throws here.
	    if (armRange == 1) return "100";
	    else if (armRange == 3) return "100k";
	    else if (armRange == 2) return "10k";
	    else if (armRange == 4) return "1M";
	    else if (armRange == 5) return "10M";
	    else if (armRange == 6) return "100M";
	    else if (armRange == 0) return "auto";
	    else throw new IllegalArgumentException("Ref is not available for this hardware.");
  }
  
  /**
   * Creates command for device query.
   * @returns Command array.
   */
  public static int[] queryStatus() {
    // A 0xA1 frame with an empty payload. readDevice, readStateA, readStateB and readConfig are
    // built the same way with their own frame codes.
    return MathDspUtils.newFrame(0xA1, 0);
  }
  
  /**
   * Creates command for setting measurement configuration. There is also a simplified 
   * version of this command called <code>setMeasurementConfigDefault</code>.
   * @param setting Measurement setting. Possible values are 1, 2, 3 or 255.
   * @param channel Channel as returned by <code>parseChannel</code>, or 255.
   * @param ref Reference as returned by <code>parseRef</code>, or 255.
   * @param voltRange Voltage range, or null for the command without it.
   * @returns Command array.
   */
  public static int[] setMeasurementConfig(int setting,
                                           int channel,
                                           int ref, 
                                           VoltageRange voltRange) {
	  
    int[] data;
    
    // The checks run in the order setting, channel, ref, so the first bad argument decides which
    // exception is thrown. 255 (0xFF) passes all three checks.
    if (setting != 1 && setting != 2 && setting != 3 && setting != 0xFF)
      throw new IllegalArgumentException("Invalid measurement config. " 
                                         + setting + "\nValid settings:" +
                                         " 1 or 2 or 3");
    // MathUtil.contains searches the table, and the separate 255 test admits that one value from
    // outside it.
    if (!MathUtil.contains(channelSettings, channel) && (channel != 255))
      throw new IllegalArgumentException("Invalid channel setting." +
                                         "\nValid settings: " + 
                                         MathDspUtils.intsToHex(channelSettings));
    if (!MathUtil.contains(refSettings, ref) && (ref != 255))
      throw new IllegalArgumentException("Invalid ref setting." +
                                         "\nValid settings: " + 
                                         MathDspUtils.intsToHex(refSettings));
    
    // A null voltRange gives a three-entry payload, otherwise four. Worked example: setting 1 with
    // parseChannel("MAIN PORT") = 1, parseRef("10k") = 2 and X11 gives entries 1, 1, 2, 2 at
    // indices 2 to 5.
    if (voltRange == null) {
      data = MathDspUtils.newFrame(0xB0, 3);
      data[2] = setting;
      data[3] = channel;
      data[4] = ref;
      
    } else {
      data = MathDspUtils.newFrame(0xB0, 4);
      data[2] = setting;
      data[3] = channel;
      data[4] = ref;
      data[5] = voltRange.getValue();
      
    }
    
    return data;
  }
  
  /**
   * Creates command for selecting the measurement mode (1 standard, 2 two complex values per set,
   * 3 two real values per set).
   * @param mode measurement mode
   * @returns Command array.
   */
  public static int[] createModeCommand(int mode) {
    // Produces the same layout that buildDebugCommand(0x12, new int[] {mode}) would. The mode is
    // written unmasked and unchecked, so values other than 1 to 3 go out as given.
    int[] data = MathDspUtils.newFrame(0xDF, 2);
    data[2] = 0x12;
    data[3] = mode;
    return data;
  }

  /**
   * Declared as an instance method although it reads no field, so callers need a CommandFactory
   * object. The same holds for every other non-static method in this class.
   */
  public final int[] setMeasurementConfigDefault(int setting, int channel, int ref) {
    return setMeasurementConfig(setting, channel, ref, null);
  }
  
  /**
   * Creates command for device read.
   * @returns Command array.
   */
  public static int[] readDevice() {
    return MathDspUtils.newFrame(0xB1, 0);
  }
  
  /**
   * Creates command for starting measurement.
   * @returns Command array.
   */
  public static int[] startMeasurement() {
    // Subcommand 0x04 of the 0xB7 frame. The same frame code also carries startAcquisition (0x01),
    // row commands (0x02), selectSlot (0x20) and stopSweep (0x33).
    int[] data = MathDspUtils.newFrame(0xB7, 1);
    data[2] = 0x04;
    return data;
  }

  public static int[] setRegisters4(int cSetting, int rSetting, 
                                    int wsSetting, int wSetting) {
    
    // The 0xB2 payload holds the settings in argument order. setRegisters3, setRegisters2 and
    // setRegister1 drop entries from the middle outward, so a setting's position depends on the
    // variant: wSetting sits at index 5, 4 or 3.
    int[] cmd = MathDspUtils.newFrame(0xB2, 4);
    cmd[2] = cSetting;
    cmd[3] = rSetting;
    cmd[4] = wsSetting;
    cmd[5] = wSetting;
    
    return cmd;
  }

  public static int[] setRegisters3(int cSetting, int rSetting, int wSetting) {
    int[] cmd = MathDspUtils.newFrame(0xB2, 3);
    cmd[2] = cSetting;
    cmd[3] = rSetting;
    cmd[4] = wSetting;
    
    return cmd;
  }
  
  public static int[] setRegisters2(int cSetting, int wSetting) {
    int[] cmd = MathDspUtils.newFrame(0xB2, 2);
    cmd[2] = cSetting;
    cmd[3] = wSetting;
    
    return cmd;
  }
  
  public static int[] setRegister1(int setting) {
    int[] cmd = MathDspUtils.newFrame(0xB2, 1);
    cmd[2] = setting;
    
    return cmd;
  }
  
  public static int[] readStateA() {
    int[] data = MathDspUtils.newFrame(0xB3, 0);
    return data;
  }

  public static int[] readStateB() {
    int[] data = MathDspUtils.newFrame(0xB5, 0);

    return data;
  }
  
    public static int[] setGainStage1(int setting, double gain){

        // data[2] is the stage number: 1 here, and 2, 3, 4 or 5 in the sibling methods. The double
        // gain is narrowed to float before its bits are split, so only about seven significant
        // digits survive.
        int[] data = MathDspUtils.newFrame(0x8B, 6);
        data[2] = 1;

        int gainInt = Float.floatToIntBits((float)gain);

        // The (byte) casts keep the low eight bits as a signed value. A setting of 200 is
        // therefore stored as -56, and any byte of 0x80 or more comes out negative.
        data[3] = (byte) setting;

        // Worked example: a gain of 1.0 has float bits 0x3F800000 and is stored as 63, -128, 0, 0
        // at indices 4 to 7.
        data[4] = (byte) (gainInt >>> 24);
        data[5] = (byte) (gainInt >>> 16);
        data[6] = (byte) (gainInt >>> 8);
        data[7] = (byte) gainInt;

        return data;
    }

    public static int[] setGainStage2(int setting, double gain){

        // Stage byte 2; the rest of the layout matches setGainStage1.
        int[] data = MathDspUtils.newFrame(0x8B, 6);
        data[2] = 2;

        int gainInt = Float.floatToIntBits((float)gain);

        data[3] = (byte) setting;

        data[4] = (byte) (gainInt >>> 24);
        data[5] = (byte) (gainInt >>> 16);
        data[6] = (byte) (gainInt >>> 8);
        data[7] = (byte) gainInt;

        return data;
    }

    public static int[] setGainStage3(int setting, double gain){

        // Stage byte 3; the rest of the layout matches setGainStage1.
        int[] data = MathDspUtils.newFrame(0x8B, 6);
        data[2] = 3;

        int gainInt = Float.floatToIntBits((float)gain);

        data[3] = (byte) setting;

        data[4] = (byte) (gainInt >>> 24);
        data[5] = (byte) (gainInt >>> 16);
        data[6] = (byte) (gainInt >>> 8);
        data[7] = (byte) gainInt;

        return data;
    }

    public static int[] setGainStage4(int setting, double gain){

        // Stage byte 4; the rest of the layout matches setGainStage1.
        int[] data = MathDspUtils.newFrame(0x8B, 6);
        data[2] = 4;

        int gainInt = Float.floatToIntBits((float)gain);

        data[3] = (byte) setting;

        data[4] = (byte) (gainInt >>> 24);
        data[5] = (byte) (gainInt >>> 16);
        data[6] = (byte) (gainInt >>> 8);
        data[7] = (byte) gainInt;

        return data;
    }

    public static int[] setPowerModeA(int setting) {
    	
        // Subcommand 0x2F of the 0xDF frame with one setting byte. setPowerModeB uses 0x2D.
        // resetPowerMode (0x30) and clearPowerMode (0x2E) send the subcommand alone.
        int[] data = MathDspUtils.newFrame(0xDF, 2);
        data[2] = 0x2F;
        data[3] = (byte) setting;

        return data;
    }

    public static int[] resetPowerMode(){

        int[] data = MathDspUtils.newFrame(0xDF, 1);
        data[2] = 0x30;
        return data;
    }

    public static int[] setPowerModeB(int setting){

        int[] data = MathDspUtils.newFrame(0xDF, 2);
        data[2] = 0x2D;
        data[3] = (byte) setting;
        return data;
    }

    public static int[] clearPowerMode(){

        int[] data = MathDspUtils.newFrame(0xDF, 1);
        data[2] = 0x2E;
        return data;
    }
    
    public static int[] setParameterDouble(int setting, int paramIndex, double value){
        // Subcommand 0x29 followed by the setting, the parameter index and the eight bytes of the
        // double, which is 11 entries at indices 2 to 12.
        int[] data = MathDspUtils.newFrame(0xDF, 11);
        
        data[2] = 0x29;
        data[3] = (byte) setting;
        data[4] = (byte) paramIndex;
        
        // doubleToLongBits keeps full double precision, unlike the float-based commands. Each byte
        // is masked and then cast to byte, so byte values of 0x80 and up turn negative. For
        // example, 1.0 has bits 0x3FF0000000000000 and becomes 63, -16 and six zeros.
        long tmp = Double.doubleToLongBits(value);
        
        data[5] = (byte)((tmp >> 56) & 0xFF);
        data[6] = (byte)((tmp >> 48) & 0xFF);
        data[7] = (byte)((tmp >> 40) & 0xFF);
        data[8] = (byte)((tmp >> 32) & 0xFF);
        data[9] = (byte)((tmp >> 24) & 0xFF);
        data[10] = (byte)((tmp >> 16) & 0xFF);
        data[11] = (byte)((tmp >>  8) & 0xFF);
        data[12] = (byte)(tmp & 0xFF);
        
        return data;
    }
    
    public static int[] selectParameter(int setting, int paramIndex){

        // Subcommand 0x2A carries the setting and the parameter index but no value.
        int[] data = MathDspUtils.newFrame(0xDF, 3);
        data[2] = 0x2A;
        data[3] = (byte) setting;
        data[4] = (byte) paramIndex;

        return data;
    }
    
    public static int[] setParameterValue(int setting, double value) {

        // Subcommand 0x2B carries the setting and a double but no parameter index. The value
        // therefore lands at indices 4 to 11, one place earlier than in setParameterDouble.
        int[] data = MathDspUtils.newFrame(0xDF, 10);

        data[2] = 0x2B;
        data[3] = (byte) setting;

        long tmp = Double.doubleToLongBits(value);

        data[4] = (byte)((tmp >> 56) & 0xFF);
        data[5] = (byte)((tmp >> 48) & 0xFF);
        data[6] = (byte)((tmp >> 40) & 0xFF);
        data[7] = (byte)((tmp >> 32) & 0xFF);
        data[8] = (byte)((tmp >> 24) & 0xFF);
        data[9] = (byte)((tmp >> 16) & 0xFF);
        data[10] = (byte)((tmp >>  8) & 0xFF);
        data[11] = (byte)(tmp & 0xFF);

        return data;
    }
    
    public static int[] selectParameterIndex(int setting){

        // Subcommand 0x2C carries only the setting byte.
        int[] data = MathDspUtils.newFrame(0xDF, 2);

        data[2] = 0x2C;
        data[3] = (byte) setting;

        return data;
    }
    
    /**
     * The gain argument is not used; the gain sent is always 1.0.
     */
    public static int[] setGainStage5(int setting, double gain){

        // Stage byte 5. The four gain entries are always 63, -128, 0, 0.
        int[] data = MathDspUtils.newFrame(0x8B, 6);
        data[2] = 5;

        int gainInt = Float.floatToIntBits(1.0F);

        data[3] = (byte) setting;

        data[4] = (byte) (gainInt >>> 24);
        data[5] = (byte) (gainInt >>> 16);
        data[6] = (byte) (gainInt >>> 8);
        data[7] = (byte) gainInt;

        return data;
    }
    
    public static int[] setOption4(int optionByte){
        int[] data = MathDspUtils.newFrame(0x9C, 1);
        data[2] = 0x04;
        return data;
    }
    
    public static int[] setDirection(int direction) {

        // The 0x99 frame uses subcommand 1 for direction and 2 for setState. Masking keeps the low
        // eight bits in the range 0 to 255, so 256 becomes 0 and -1 becomes 255.
        int[] data = MathDspUtils.newFrame(0x99, 2);
        data[2] = 0x01;
        data[3] = direction & 0xFF;
        return data;
    }
    
    public static int[] setState(int state) {
        int[] data = MathDspUtils.newFrame(0x99, 2);
        data[2] = 0x02;
        data[3] = state & 0xFF;
        return data;
    }
    
    public static int[] startStream() {
        // 0x9A subcommand 1 starts the stream and stopStream's 2 stops it. Neither carries a
        // value.
        int[] data = MathDspUtils.newFrame(0x9A, 1);
        data[2] = 0x01;                                            
        return data;
    }
    
    public static int[] stopStream() {
        int[] data = MathDspUtils.newFrame(0x9A, 1);
        data[2] = 0x02;                                            
        return data;
    }
    
    public static int[] setOption158(int optionByte) {
        int[] data = MathDspUtils.newFrame(0x9E, 1);
        data[2] = 0x04;                                            
        return data;
    }
    
    public static int[] enableOutput() {
        // Subcommand 0x01 of the 0xB6 frame. Most configuration commands below share this frame
        // code and differ only in data[2].
        int[] data = MathDspUtils.newFrame(0xB6, 1);
        data[2] = 0x01;                                            
        return data;
    }
    
    public static int[] startAcquisition() {
        int[] data = MathDspUtils.newFrame(0xB7, 1);
        data[2] = 0x01;
        return data;
    }
    
    
    /**
     * 0x10, 0x11 and 0x12 are 16, 17 and 18 in decimal, which the three method names follow.
     */
    public static int[] setAcquisitionMode16() {
        int[] data = MathDspUtils.newFrame(0xB6, 1);
        data[2] = 0x10;                                            
        return data;
    }
    
    public static int[] setAcquisitionMode17() {
        int[] data = MathDspUtils.newFrame(0xB6, 1);
        data[2] = 0x11;                                            
        return data;
    }
    
    public static int[] setAcquisitionMode18() {
        int[] data = MathDspUtils.newFrame(0xB6, 1);
        data[2] = 0x12;
        return data;
    }
    
    /**
     * Sets the load resistance for the wired load.
     * @param zLoadInOhm load impedance in Ohm
     */
    public static int[] setLoadResistance(float zLoadInOhm) {
    	// Subcommand 0x16 with selector 1 for resistance; setLoadCapacitance uses selector 2 with
    	// the same layout. Here the top byte uses >>> and the others use & 0xFF, so every entry
    	// stays within 0 to 255. Worked example: 50 Ω has float bits 0x42480000 and is sent as
    	// 0x42, 0x48, 0, 0.
    	int[] data = MathDspUtils.newFrame(0xB6, 6);
    	data[2] = 0x16;
    	data[3] = 0x01;
    	int tmp = Float.floatToIntBits(zLoadInOhm);
    	data[4] = tmp >>> 24;
    	data[5] = (tmp >> 16) & 0xff;
    	data[6] = (tmp >> 8) & 0xff;
    	data[7] = tmp & 0xff;
    	return data;
    }
    
    /**
     * Sets the load capacitance for the wired load.
     * @param zLoadInFarad load-capacity in Farad
     */
    public static int[] setLoadCapacitance(float zLoadInFarad) {
    	// Capacitances are small numbers such as 1e-9 F. The float keeps about seven significant
    	// digits of the value.
    	int[] data = MathDspUtils.newFrame(0xB6, 6);
    	data[2] = 0x16;
    	data[3] = 0x02;
    	int tmp = Float.floatToIntBits(zLoadInFarad);
    	data[4] = tmp >>> 24;
    	data[5] = (tmp >> 16) & 0xFF;
    	data[6] = (tmp >> 8) & 0xFF;
    	data[7] = tmp & 0xFF;
    	return data;
    }
   
    public static int[] setOffset(double offsetValue) {
        // Subcommand 0x33 of 0xB6 with a float at indices 3 to 6; resetOffset sends 0x32 with no
        // value. Under the 0xB7 frame, 0x33 means stopSweep instead, so the frame code decides the
        // meaning.
        int[] data = MathDspUtils.newFrame(0xB6, 5);
        data[2] = 0x33;        
        int offsetInt = Float.floatToIntBits((float)offsetValue);
        data[3] = offsetInt >>> 24;
        data[4] = (offsetInt >> 16) & 0xFF;
        data[5] = (offsetInt >> 8) & 0xFF;
        data[6] = offsetInt & 0xFF;
        return data;
    }
    
    public static int[] resetOffset() {
        int[] data = MathDspUtils.newFrame(0xB6, 1);
        data[2] = 0x32;        
        return data;
    }
        
    public static int[] enableCalibration() {
        // Subcommand 0x30 with flag 1. disableCalibration sends the same subcommand with 0.
        int[] data = MathDspUtils.newFrame(0xB6, 2);
        data[2] = 0x30;
        data[3] = 0x01;
        
        return data;
    }
    
    public static int[] disableCalibration() {
        int[] data = MathDspUtils.newFrame(0xB6, 2);
        data[2] = 0x30;
        data[3] = 0x00;
        
        return data;
    }
            
    public static int[] stopSweep() {
        int[] data = MathDspUtils.newFrame(0xB7, 1);
        data[2] = 0x33;
    
        return data;
    }
    
    
    public static int[] selectSlot(int slotNumber) {
    	// Uses the same subcommand 0x20 as selectSlotForMode, but in the 0xB7 frame rather than
    	// 0xB6. The slot number is copied without masking.
    	int[] data = MathDspUtils.newFrame(0xB7, 2);
        data[2] = 0x20;
        data[3] = slotNumber;
    
        return data;
    }
        
    public static int[] selectSlotForMode(int slotNumber) {
        int[] data = MathDspUtils.newFrame(0xB6, 2);
        data[2] = 0x20;
        data[3] = slotNumber;
        return data;
    }
        
    public static int[] setSignalParameters(double signalFrequency, double prec, double amp) {
        // Subcommand 0x02 followed by frequency, precision and amplitude as three big-endian
        // floats at indices 3 to 14.
        int[] data = MathDspUtils.newFrame(0xB6, 17);
        data[2] = 0x02;
        
        // Frequency
        int frequencyInt = Float.floatToIntBits((float)signalFrequency);
        
        data[3] = frequencyInt >>> 24;
        data[4] = (frequencyInt >> 16) & 0xFF;
        data[5] = (frequencyInt >> 8) & 0xFF;
        data[6] = frequencyInt & 0xFF;

        // Precision
        int precInt = Float.floatToIntBits((float)prec);

        data[7] = precInt >>> 24;
        data[8] = (precInt >> 16) & 0xFF;
        data[9] = (precInt >> 8) & 0xFF;
        data[10] = precInt & 0xFF;
        
        // Amplitude
        int amplitudeInt = Float.floatToIntBits((float)amp);

        data[11] = amplitudeInt >>> 24;
        data[12] = (amplitudeInt >> 16) & 0xFF;
        data[13] = (amplitudeInt >> 8) & 0xFF;
        data[14] = amplitudeInt & 0xFF;
        
        return data;
    }
    
    /**
     * Same as buildSweepCommand with usePhaseSync set to false.
     */
    public final int[] buildSweepCommandDefault(double sampleFrequency, double signalAmpInVolt, int sampleCount,
            double signalFrequency, int frequencyRepeat, double prec, double pointDelay) {
    	// Forwards with false, so its frames match buildSweepCommand's byte for byte.
    	return buildSweepCommand(sampleFrequency, signalAmpInVolt, sampleCount, signalFrequency, frequencyRepeat, prec, pointDelay, false);
    }
    
    /**
     * Builds the sweep command. The sample count and frequency repeat are sent as float values.
     * @param usePhaseSync not used
     * @return command frame
     */
    public static int[] buildSweepCommand(double sampleFrequency, double signalAmpInVolt, int sampleCount,
            double signalFrequency, int frequencyRepeat, double prec, double pointDelay, boolean usePhaseSync) {
    	
        // Subcommand 0x82 followed by eight big-endian floats, filling indices 3 to 34. The order
        // is sample frequency, amplitude, sample count, signal frequency, repeat, precision, point
        // delay and a fixed 0.0.
        int[] data = MathDspUtils.newFrame(0xB6, 33);
        data[2] = 0x82;
        
        // SAMPLE FREQUENCY
        int frequencyInt = Float.floatToIntBits((float) sampleFrequency);
        
        data[3] = frequencyInt >>> 24;
        data[4] = (frequencyInt >> 16) & 0xFF;
        data[5] = (frequencyInt >> 8) & 0xFF;
        data[6] = frequencyInt & 0xFF;
        
        // AMPLITUDE
        int amplitudeInt = Float.floatToIntBits((float) signalAmpInVolt);

        data[7] = amplitudeInt >>> 24;
        data[8] = (amplitudeInt >> 16) & 0xFF;
        data[9] = (amplitudeInt >> 8) & 0xFF;
        data[10] = amplitudeInt & 0xFF;
        
        // SAMPLE COUNT
        int sampleCountInt = Float.floatToIntBits(sampleCount);

        // The int is converted to float before its bits are taken, so counts are exact only up to
        // 16777216 (2^24). For example, 1000 becomes 1000.0f with bits 0x447A0000, sent as 0x44,
        // 0x7A, 0, 0.
        data[11] = sampleCountInt >>> 24;
        data[12] = (sampleCountInt >> 16) & 0xFF;
        data[13] = (sampleCountInt >> 8) & 0xFF;
        data[14] = sampleCountInt & 0xFF;
                
        // SIGNAL FREQUENCY
        int signalFreqInt = Float.floatToIntBits((float) signalFrequency);
        
        data[15] = signalFreqInt >>> 24;
        data[16] = (signalFreqInt >> 16) & 0xFF;
        data[17] = (signalFreqInt >> 8) & 0xFF;
        data[18] = signalFreqInt & 0xFF;
        
        // REPEAT
        int freqRepeatInt = Float.floatToIntBits(frequencyRepeat);

        // The repeat count goes through the same int-to-float conversion as the sample count.
        data[19] = freqRepeatInt >>> 24;
        data[20] = (freqRepeatInt >> 16) & 0xFF;
        data[21] = (freqRepeatInt >> 8) & 0xFF;
        data[22] = freqRepeatInt & 0xFF;
        
        // PRECISION
        int precInt = Float.floatToIntBits((float) prec);

        data[23] = precInt >>>24; 
        data[24] = (precInt >> 16) & 0xFF;
        data[25] = (precInt >> 8) & 0xFF;
        data[26] = precInt & 0xFF;
        
        // POINT DELAY
        int delayInt = Float.floatToIntBits((float) pointDelay);

        data[27] = delayInt >>> 24;
        data[28] = (delayInt >> 16) & 0xFF;
        data[29] = (delayInt >> 8) & 0xFF;
        data[30] = delayInt & 0xFF;
        
        // Always 0.0
        int offsetInt = Float.floatToIntBits(0.0F);

        // A zero float has every bit clear, so these four entries are always 0.
        data[31] = offsetInt >>> 24;
        data[32] = (offsetInt >> 16) & 0xFF;
        data[33] = (offsetInt >> 8) & 0xFF;
        data[34] = (offsetInt >> 0) & 0xFF;
                
        return data;
    }
    
    /**
     * Like buildSweepCommand, extended by amplitude unit.
     */
    public static int[] buildSweepCommandWithAmpUnit(double sampleFrequency, double signalAmpInVolt, int sampleCount,
            double signalFrequency, int frequencyRepeat, double prec, double pointDelay, boolean usePhaseSync, double ampUnit) {
    	
        // Holds the same first 33 payload entries as buildSweepCommand plus a ninth float at
        // indices 35 to 38, for 37 in all.
        int[] data = MathDspUtils.newFrame(0xB6, 37);
        data[2] = 0x82;
        
        // SAMPLE FREQUENCY
        int frequencyInt = Float.floatToIntBits((float) sampleFrequency);
        
        data[3] = frequencyInt >>> 24;
        data[4] = (frequencyInt >> 16) & 0xFF;
        data[5] = (frequencyInt >> 8) & 0xFF;
        data[6] = frequencyInt & 0xFF;
        
        // AMPLITUDE
        int amplitudeInt = Float.floatToIntBits((float) signalAmpInVolt);

        data[7] = amplitudeInt >>> 24;
        data[8] = (amplitudeInt >> 16) & 0xFF;
        data[9] = (amplitudeInt >> 8) & 0xFF;
        data[10] = amplitudeInt & 0xFF;
        
        // SAMPLE COUNT
        int sampleCountInt = Float.floatToIntBits(sampleCount);

        data[11] = sampleCountInt >>> 24;
        data[12] = (sampleCountInt >> 16) & 0xFF;
        data[13] = (sampleCountInt >> 8) & 0xFF;
        data[14] = sampleCountInt & 0xFF;
                
        // SIGNAL FREQUENCY
        int signalFreqInt = Float.floatToIntBits((float) signalFrequency);
        
        data[15] = signalFreqInt >>> 24;
        data[16] = (signalFreqInt >> 16) & 0xFF;
        data[17] = (signalFreqInt >> 8) & 0xFF;
        data[18] = signalFreqInt & 0xFF;
        
        // REPEAT
        int freqRepeatInt = Float.floatToIntBits(frequencyRepeat);

        data[19] = freqRepeatInt >>> 24;
        data[20] = (freqRepeatInt >> 16) & 0xFF;
        data[21] = (freqRepeatInt >> 8) & 0xFF;
        data[22] = freqRepeatInt & 0xFF;
        
        // PRECISION
        int precInt = Float.floatToIntBits((float) prec);

        data[23] = precInt >>>24; 
        data[24] = (precInt >> 16) & 0xFF;
        data[25] = (precInt >> 8) & 0xFF;
        data[26] = precInt & 0xFF;
        
        // POINT DELAY
        int delayInt = Float.floatToIntBits((float) pointDelay);

        data[27] = delayInt >>> 24;
        data[28] = (delayInt >> 16) & 0xFF;
        data[29] = (delayInt >> 8) & 0xFF;
        data[30] = delayInt & 0xFF;
        
        // Always 0.0
        int offsetInt = Float.floatToIntBits(0.0F);

        data[31] = offsetInt >>> 24;
        data[32] = (offsetInt >> 16) & 0xFF;
        data[33] = (offsetInt >> 8) & 0xFF;
        data[34] = (offsetInt >> 0) & 0xFF;

        // AMP UNIT: 2.0 if ampUnit is 1, else 1.0
        int ampUnitInt = Float.floatToIntBits(ampUnit == 1.0 ? 2.0F : 1.0F);

        // ampUnit is compared exactly with 1.0. A value of 1 sends 2.0f (0x40000000, so 64, 0, 0,
        // 0). Any other value, even 0.999, sends 1.0f (63, 128, 0, 0).
        data[35] = ampUnitInt >>> 24;
        data[36] = (ampUnitInt >> 16) & 0xFF;
        data[37] = (ampUnitInt >> 8) & 0xFF;
        data[38] = (ampUnitInt >> 0) & 0xFF;
                
        return data;
    }
    
    /**
     * Creates command for frequency scan. 
     * @param fMin Lower boundary of the frequency scan in Hz.
     * @param fMax Higher boundary of the frequency scan in Hz.
     * @param fCount Number of frequency points to measure.
     * @param scale Scale byte.
     * @param prec Requested precision.
     * @param ampInVolt Amplitude in Volt.
     * @returns Command array.
     */
    public static int[] buildFrequencyScan(double fMin, double fMax, int fCount, int scale, double prec, double ampInVolt){
        // Subcommand 0x03 with start and end frequency and the point count as a float. Then comes
        // one scale byte at index 15, followed by precision and amplitude, up to index 23.
        int[] data = MathDspUtils.newFrame(0xB6, 26);
        data[2] = 0x03;
        
        // START
        int freqInt = Float.floatToIntBits((float)fMin);
        
        data[3] = freqInt >>> 24;
        data[4] = (freqInt >> 16) & 0xFF;
        data[5] = (freqInt >> 8) & 0xFF;
        data[6] = freqInt & 0xFF;
        
        // END
        freqInt = Float.floatToIntBits((float)fMax);
        
        data[7] = freqInt >>> 24;
        data[8] = (freqInt >> 16) & 0xFF;
        data[9] = (freqInt >> 8) & 0xFF;
        data[10] = freqInt & 0xFF;
        
        // COUNT
        int counts = Float.floatToIntBits((float) fCount);

        // fCount goes out as float bits, so 101 points are sent as 101.0f rather than as the
        // integer 101.
        data[11] = counts >>> 24;
        data[12] = (counts >> 16) & 0xFF;
        data[13] = (counts >> 8) & 0xFF;
        data[14] = counts & 0xFF;
        
        // SCALE
        data[15] = scale & 0xFF;
        
        // PREC
        freqInt = Float.floatToIntBits((float) prec);

        data[16] = freqInt >>> 24;
        data[17] = (freqInt >> 16) & 0XFF;
        data[18] = (freqInt >> 8) & 0xFF;
        data[19] = (freqInt & 0xFF);
        
        // Amplitude
        freqInt = Float.floatToIntBits((float) ampInVolt);

        data[20] = freqInt >>> 24;
        data[21] = (freqInt >> 16) & 0xFF;
        data[22] = (freqInt >> 8) & 0xFF;
        data[23] = (freqInt & 0xFF);
        
        return data;
    }

    
    /**
     * Frequency scan extended by point delay and phase sync.
     */
    public static int[] buildFrequencyScanWithPhase(double fMin, double fMax, int fCount, int scale, double prec, double ampInVolt,
            int pointDelayIn_us, boolean usePhaseSync){
        // Begins with the same entries up to index 23 as buildFrequencyScan. It then adds a fixed
        // 1 at index 24, the point delay, a fixed group 2, 0, 0, 0 and the phase-sync flag at
        // index 33.
        int[] data = MathDspUtils.newFrame(0xB6, 33);
        data[2] = 0x03;
        
        // START
        int freqInt = Float.floatToIntBits((float)fMin);
        
        data[3] = freqInt >>> 24;
        data[4] = (freqInt >> 16) & 0xFF;
        data[5] = (freqInt >> 8) & 0xFF;
        data[6] = freqInt & 0xFF;
        
        // END
        freqInt = Float.floatToIntBits((float)fMax);
        
        data[7] = freqInt >>> 24;
        data[8] = (freqInt >> 16) & 0xFF;
        data[9] = (freqInt >> 8) & 0xFF;
        data[10] = freqInt & 0xFF;
        
        // COUNT
        int counts = Float.floatToIntBits((float) fCount);

        data[11] = counts >>> 24;
        data[12] = (counts >> 16) & 0xFF;
        data[13] = (counts >> 8) & 0xFF;
        data[14] = counts & 0xFF;
        
        // SCALE
        data[15] = scale & 0xFF;
        
        // PREC
        freqInt = Float.floatToIntBits((float) prec);

        data[16] = freqInt >>> 24;
        data[17] = (freqInt >> 16) & 0XFF;
        data[18] = (freqInt >> 8) & 0xFF;
        data[19] = (freqInt & 0xFF);
        
        // Amplitude
        freqInt = Float.floatToIntBits((float) ampInVolt);

        data[20] = freqInt >>> 24;
        data[21] = (freqInt >> 16) & 0xFF;
        data[22] = (freqInt >> 8) & 0xFF;
        data[23] = (freqInt & 0xFF);

        data[24] = 1;
        
        // POINT DELAY
        freqInt = pointDelayIn_us;
        
        // Unlike the sweep command, the point delay is sent as a raw 32-bit integer of
        // microseconds, not as float bits. For example, 1500 µs gives 0, 0, 5, 220.
        data[25] = freqInt >>> 24;
        data[26] = (freqInt >> 16) & 0xFF;
        data[27] = (freqInt >> 8) & 0xFF;
        data[28] = freqInt & 0xFF;
        
        // PHASE SYNC
        data[29] = 2;
        data[30] = 0;
        data[31] = 0;
        data[32] = 0;

        data[33] = usePhaseSync ? 0x01 : 0x00;
        
        return data;
    }
    
    public static int[] setRowAmplitude(int row, double ampInVoltOrAmp, double ampUnit, boolean setAll) {
        int[] data;
        
        // setAll leaves out the two row bytes. The payload then has 6 entries instead of 8, and
        // the unit and amplitude move two places forward.
        if (setAll) {
            data = MathDspUtils.newFrame(0xB6, 6);
        } else {
            data = MathDspUtils.newFrame(0xB6, 8);
        }
        
        // index tracks the next free entry, so one sequence of writes serves both layouts.
        int index = 2;
        data[index++] = 5;
        
        if (!setAll) {
            // The row goes out as a 16-bit number, high byte first. Rows above 65535 lose their
            // higher bits.
            data[index++] = (row >> 8) & 0xFF;
            data[index++] = row & 0xFF;
        }
        
        // Worked example: row 258, ampUnit 1, amplitude 0.5 and setAll false give 5, 1, 2, 2 at
        // indices 2 to 5. The amplitude 0.5f then follows as 63, 0, 0, 0 at indices 6 to 9.
        if (ampUnit == 1) {
            data[index++] = 2;
        } else {
            data[index++] = 1;
        }
        
        // NEW AMPLITUDE
        int freqInt = Float.floatToIntBits((float) ampInVoltOrAmp);

        data[index++] = freqInt >>> 24;
        data[index++] = (freqInt >> 16) & 0xFF;
        data[index++] = (freqInt >> 8) & 0xFF;
        // The last write does not advance index, which by then points at the final entry in both
        // layouts.
        data[index] = (freqInt & 0xFF);
        
        return data;
    }
    
    /**
     * Like buildFrequencyScanWithPhase, extended by amplitude unit.
     * @param ampUnit 1 selects unit byte 2, anything else unit byte 1
     */
    public static int[] buildFrequencyScanWithAmpUnit(double fMin, double fMax, int fCount, int scale, double prec, double ampInVolt,
            int pointDelayIn_us, boolean usePhaseSync, double ampUnit) {
        // Extends the entries of buildFrequencyScanWithPhase with a fixed 3 at index 34 and a
        // four-byte unit field, for 37 entries in all.
        int[] data = MathDspUtils.newFrame(0xB6, 37);
        data[2] = 0x03;
        
        // START
        int freqInt = Float.floatToIntBits((float)fMin);
        
        data[3] = freqInt >>> 24;
        data[4] = (freqInt >> 16) & 0xFF;
        data[5] = (freqInt >> 8) & 0xFF;
        data[6] = freqInt & 0xFF;
        
        // END
        freqInt = Float.floatToIntBits((float)fMax);
        
        data[7] = freqInt >>> 24;
        data[8] = (freqInt >> 16) & 0xFF;
        data[9] = (freqInt >> 8) & 0xFF;
        data[10] = freqInt & 0xFF;
        
        // COUNT
        int counts = Float.floatToIntBits((float) fCount);

        data[11] = counts >>> 24;
        data[12] = (counts >> 16) & 0xFF;
        data[13] = (counts >> 8) & 0xFF;
        data[14] = counts & 0xFF;
        
        // SCALE
        data[15] = scale & 0xFF;
        
        // PREC
        freqInt = Float.floatToIntBits((float) prec);

        data[16] = freqInt >>> 24;
        data[17] = (freqInt >> 16) & 0XFF;
        data[18] = (freqInt >> 8) & 0xFF;
        data[19] = (freqInt & 0xFF);
        
        // Amplitude
        freqInt = Float.floatToIntBits((float) ampInVolt);

        data[20] = freqInt >>> 24;
        data[21] = (freqInt >> 16) & 0xFF;
        data[22] = (freqInt >> 8) & 0xFF;
        data[23] = (freqInt & 0xFF);

        data[24] = 1;
        
        // POINT DELAY
        freqInt = pointDelayIn_us;
        
        data[25] = freqInt >>> 24;
        data[26] = (freqInt >> 16) & 0xFF;
        data[27] = (freqInt >> 8) & 0xFF;
        data[28] = freqInt & 0xFF;
        
        // PHASE SYNC
        data[29] = 2;
        data[30] = 0;
        data[31] = 0;
        data[32] = 0;

        data[33] = usePhaseSync ? 0x01 : 0x00;
        
        data[34] = 3;
        
        // AMP UNIT
        freqInt = 0;
        
        // The unit field is first written as the integer 0, and its low byte is then replaced
        // below. It therefore reads as the integer 2 or 1, not as float bits as in
        // buildSweepCommandWithAmpUnit.
        data[35] = freqInt >>> 24;
        data[36] = (freqInt >> 16) & 0xFF;
        data[37] = (freqInt >> 8) & 0xFF;
        data[38] = freqInt & 0xFF;

        // An ampUnit of 1 gives 2 and any other value gives 1, the same choice as
        // setRowAmplitude's unit byte.
        if (ampUnit == 1) {
            data[38] = 2;
        } else {
            data[38] = 1;
        }
        
        return data;
    }
    
    /**
     * Subcommand 0x02 of 0xB7, then the row as two bytes, then the option entries copied unmasked.
     * The payload count is 3 plus the number of options.
     */
    private static int[] buildRowCommand(int rowNo, int[] opt) {
        int[] data = MathDspUtils.newFrame(0xB7, 3 + opt.length);
        data[2] = 0x02;
        data[3] = (rowNo >> 8) & 0xFF;
        data[4] = rowNo & 0xFF;
        
        int index = 5;
        for (int i = 0; i < opt.length; i++) { 
            data[index++] = opt[i];
        }
        
        return data;
    }
    
    
    public final int[] buildRowCommandForFirmware(int row, int armFirmwareVersion) {
        
        // Firmware 57 and later get options {1, 2, 3}, earlier firmware gets {1, 2}. For example,
        // row 7 with firmware 57 gives 2, 0, 7, 1, 2, 3, and with firmware 56 it gives 2, 0, 7, 1,
        // 2.
        if (armFirmwareVersion >= 57) {
            return buildRowCommand(row, new int[] {1, 2, 3});
        } else {
            return buildRowCommand(row, new int[] {1, 2});
        }
    }
    
    public static int[] stopBurst() {
        // 0xB8 subcommand 0 stops the burst. startBurst uses subcommand 1 and adds the burst
        // count.
        int[] data = MathDspUtils.newFrame(0xB8, 1);
        data[2] = 0x00;
        return data;
    }
       
    public static int[] startBurst(int burstCount) {
        int[] data = MathDspUtils.newFrame(0xB8, 3);
        data[2] = 0x01;
        // The count goes out as two bytes, high byte first, so 300 gives 1 and 44.
        data[3] = burstCount >> 8;
        data[4] = burstCount & 0xFF;
        return data;
    }
    
    /**
     * input data in seconds.
     * NOTE: Time is integral number of microseconds. 
     *       This way, the function can accept time periods as long as 1.19 hours.
     * @param syncTimeInSec
     * @return
     */
    public static int[] setSyncTime(double syncTimeInSec) {
        int[] data = MathDspUtils.newFrame(0xB9, 4);
        
        //Convert time in seconds to microseconds
        long timeInUs = Math.round(syncTimeInSec * 1000000);
        // Clamps the time to the largest unsigned 32-bit value, 4294967295 µs, so the four bytes
        // below can hold it.
        if (timeInUs > 0xFFFFFFFFL) {
            timeInUs = 0xFFFFFFFFL;
        }
        
        // Worked example: 2.5 s rounds to 2500000 µs = 0x002625A0, sent as 0x00, 0x26, 0x25, 0xA0.
        data[2] = (int) ((timeInUs >> 24) & 0xFF);
        data[3] = (int) ((timeInUs >> 16) & 0xFF);
        data[4] = (int) ((timeInUs >> 8) & 0xFF);
        data[5] = (int) (timeInUs & 0xFF);
        
        return data;
    }
    
    public static int[] setBufferConfig(int size) {
        int[] data = MathDspUtils.newFrame(0xF0, 5);
        data[2] = 1;
        data[3] = 0;
        data[4] = 0;
        data[5] = 64;
        data[6] = 0;
        return data;
    }
    
    /**
     * Set scalar value
     * @param value scalar value
     * @return command frame
     */
    public static int[] setScalar(float value) {
        // 0xF0 subcommand 4 with the float at indices 3 to 6. setOffsetValue uses subcommand 2 of
        // the same frame.
        int[] data = MathDspUtils.newFrame(0xF0, 5);
        int scalarInt = Float.floatToIntBits(value);
        data[2] = 4;
        data[3] = scalarInt >>> 24;
        data[4] = (scalarInt >> 16) & 0xFF;
        data[5] = (scalarInt >> 8) & 0xFF;
        data[6] = scalarInt & 0xFF;
        return data;
    }
        
    /**
     * Convert a mac address to a valid mac command.
     * @param mac Mac address to set.
     * @returns Command array.
     */
    public static int[] setMacAddress(int[] mac) {
        // 0x88 subcommand 4 followed by the first six entries of mac, in order. A shorter array
        // throws ArrayIndexOutOfBoundsException, and any extra entries are ignored. Entries are
        // copied without masking.
        int[] data = MathDspUtils.newFrame(0x88, 7);
        data[2] = 4;
        data[3] = mac[0];
        data[4] = mac[1];
        data[5] = mac[2];
        data[6] = mac[3];
        data[7] = mac[4];
        data[8] = mac[5];
        return data;
    }
    
    public static int[] disconnect() {
        // 0xBE subcommand 2. connect uses 1 and queryNetwork uses 3.
        int[] data = MathDspUtils.newFrame(0xBE, 1);
        data[2] = 2;
        return data;
    }
    
    public static int[] connect() {
        int[] data = MathDspUtils.newFrame(0xBE, 1);
        data[2] = 1;
        return data;
    }
    
    public static int[] setIpAddress(int[] ipAddress) {
        // 0xBD subcommand 1 followed by the first four entries of the array, in order. An array
        // with fewer than four entries throws ArrayIndexOutOfBoundsException.
        int[] data = MathDspUtils.newFrame(0xBD, 5);
        data[2] = 1;
        data[3] = ipAddress[0];
        data[4] = ipAddress[1];
        data[5] = ipAddress[2];
        data[6] = ipAddress[3];

        return data;
    }
    
    /**
     * Sets the dhcp state.
     */
    public static int[] setDhcp(boolean enable) {
        // Subcommand 3 of the same 0xBD frame as setIpAddress, with 1 for on and 0 for off.
        int[] data = MathDspUtils.newFrame(0xBD, 2);
        data[2] = 3;
        data[3] = enable ? 1 : 0;
        return data;
    }
    
    public static int[] queryNetwork() {
        int[] data = MathDspUtils.newFrame(0xBE, 1);
        data[2] = 3;
        return data;
    }

    /**
     * Sets a float value at the given offset.
     * @param offset offset to set the value for
     * @param value value as float (!) value
     * @return command frame
     */
    public static int[] setOffsetValue(int offset, float value) {
        // The value comes first at indices 3 to 6 and the offset follows at 7 to 10, the reverse
        // of the argument order. The offset is a plain 32-bit integer, not float bits, so 70000
        // gives 0, 1, 17, 112.
        int[] data = MathDspUtils.newFrame(0xF0, 9);
        int valueInt = Float.floatToIntBits(value);
        data[2] = 2;
        data[3] = valueInt >>> 24;
        data[4] = (valueInt >> 16) & 0xFF;
        data[5] = (valueInt >> 8) & 0xFF;
        data[6] = valueInt & 0xFF;

        data[7] = offset >>> 24;
        data[8] = (offset >> 16) & 0xFF;
        data[9] = (offset >> 8) & 0xFF;
        data[10] = offset & 0xFF;
        
        return data;
    }
    
    /**
     * Requests all settings of the device.
     * @returns Command array.
     */
    public static int[] readConfig() {
        int[] data = MathDspUtils.newFrame(0x90, 0);
        return data;
    }
    
    /**
     * Sets filter for arm data
     * @param setting filter setting
     * @return command frame
     */
    public static int[] setFilter(int setting) {
        // 0x8C subcommand 1. The (byte) cast stores settings of 128 and up as negative numbers.
        int[] data = MathDspUtils.newFrame(0x8C, 2);
        data[2] = 1;
        data[3] = (byte) setting;
        
        return data;
    }
        
    /**
     * Command to set broadcast option. The enable argument is not used;
     * the command always sends 1.
     * @returns Command array.
     */
    public static int[] setBroadcast(boolean enable) {
        
        int[] data = MathDspUtils.newFrame(0x88, 2);
        data[2] = 1;
        data[3] = 1;
        
        return data;
    }
   
    /**
     * Resets the device. 
     * @returns Command array.
     */
    public static int[] resetDevice() {
        
        // 0xEF subcommand 2. reset() below builds a different frame, debug subcommand 0x01 of
        // 0xDF.
        int[] data = MathDspUtils.newFrame(0xEF, 1);
        data[2] = 2;
        return data;
    }
         
    /**
     * Debug: read the version.
     */
    public final int[] readVersion(){
        // Debug subcommand 0x13 with no arguments, which gives a one-entry payload.
        return buildDebugCommand(0x13, new int[] {});
    }
    
    /**
     * Reset
     */
    public final int[] reset(){
        return buildDebugCommand(0x01, new int[] {});
    }
    
    /**
     * Set Gain
     */
    public final int[] setGain(int gain) {
    	// The gain is split into two bytes, high byte first, so 1000 gives 3 and 232. Only the low
    	// 16 bits are sent.
    	int[] tmpArr = new int[] {
                (gain >> 8) & 0xFF, 
                gain & 0xFF
            };
        
        return buildDebugCommand(0x03, tmpArr);
    }
    
    /**
     * Set Tia configuration
     */
    public final int[] setTiaSetting(int tiaSetting){
        // Debug subcommand 0x02 with the setting copied unmasked. setPllSetting does the same with
        // 0x27.
        return buildDebugCommand(0x02, new int[] {tiaSetting});
    }
    
    /**
     * Set Pll configuration
     */
    public final int[] setPllSetting(int pllSetting){
        return buildDebugCommand(0x27, new int[] {pllSetting});
    }
    
    /**
     * Power up
     */
    public final int[] setPowerUp(boolean pwUp){
        // Debug subcommand 0x04; true sends 1 and false sends 0.
        return buildDebugCommand(0x04, new int[] {pwUp ? 1 : 0 });
    }
    
    /**
     * Set amplitude for selected channel
     */
    public final int[] setChannelAmplitude(int channel, double ampInVolt){
        // Debug subcommand 0x05 with the channel, then the amplitude as a big-endian float.
        // setChannelFrequency uses 0x06 with the same layout.
        int ampInt = Float.floatToIntBits((float) ampInVolt);
        return buildDebugCommand(0x05, new int[] {
                channel, 
                ampInt >>> 24, 
                (ampInt >> 16) & 0xFF, 
                (ampInt >> 8) & 0xFF, 
                ampInt &0xFF 
            });
    }
    
    /**
     * Set frequency for selected channel
     */
    public final int[] setChannelFrequency(int channel, double frequencyInHz){
        int freqInt = Float.floatToIntBits((float) frequencyInHz);
        return buildDebugCommand(0x06, new int[] {
                channel, 
                freqInt >>> 24, 
                (freqInt >> 16) & 0xFF, 
                (freqInt >> 8) & 0xFF, 
                freqInt &0xFF 
            });
    }
    
    @Deprecated
    public static int[] setStreamingMode(int streamingMode) {
        
        // Gives the same frame as buildDebugCommand(11, new int[] {streamingMode}).
        int[] data = MathDspUtils.newFrame(0xDF, 2);
        data[2] = 11;
        data[3] = streamingMode;
        
        return data;
    }
     
    public final int[] setDdsOffset(double ddsOffset){
        // Debug subcommand 0x16 starts with a selector. It is 1 for setInaOffset, 2 for
        // setInaFactor, 3 for setTiaOffset, 4 for setTiaFactor, 5 here and 6 for setDdsFactor.
        // Selectors 1 and 3 carry two floats, the others carry one.
        int offset = Float.floatToIntBits((float) ddsOffset);
        int[] tmpArr = new int[] {
                            5,
                            offset >>> 24,
                            (offset >> 16) & 0xFF,
                            (offset >> 8) & 0xFF,
                            offset & 0xFF
                        };
        return buildDebugCommand(0x16, tmpArr);
    }
    
    public final int[] setDdsFactor(double ddsFactor){
        int factor = Float.floatToIntBits((float) ddsFactor);
        int[] tmpArr = new int[] {
                            6,
                            factor >>> 24,
                            (factor >> 16) & 0xFF,
                            (factor >> 8) & 0xFF,
                            factor & 0xFF
                        };
        return buildDebugCommand(0x16, tmpArr);
    }

    public final int[] setVoltageLow(double vOut){
        // Debug subcommand 0x0D with a bare float and no selector. setVoltageHigh and
        // setVoltageOffset use 0x0E and 0x0F.
        int tmp = Float.floatToIntBits((float) vOut);
        int[] tmpArr = new int[] {
            tmp >>> 24,
            (tmp >> 16) & 0xFF,
            (tmp >> 8) & 0xFF,
            tmp & 0xFF
        };

        return buildDebugCommand(0x0D, tmpArr);
    }
    
    public final int[] setInaOffset(double inaOffset, double inaOffsetErr){
        // Eight value bytes follow the selector: the offset first, then the error, each sent high
        // byte first.
        int inaOffsetInt = Float.floatToIntBits((float) inaOffset);
        int inaOffsetErrInt = Float.floatToIntBits((float) inaOffsetErr);
        int[] tmpArr = new int[] {
                            1,
                            inaOffsetInt >>> 24,
                            (inaOffsetInt >> 16) & 0xFF,
                            (inaOffsetInt >> 8) & 0xFF,
                            inaOffsetInt & 0xFF,
                            inaOffsetErrInt >>> 24,
                            (inaOffsetErrInt >> 16) & 0xFF,
                            (inaOffsetErrInt >> 8) & 0xFF,
                            inaOffsetErrInt & 0xFF
                        };

        return buildDebugCommand(0x16, tmpArr);
    }
    
    public final int[] setInaFactor(double inaFactor){
        int factorInt = Float.floatToIntBits((float) inaFactor);
        int[] tmpArr = new int[] {
                            2,
                            factorInt >>> 24,
                            (factorInt >> 16) & 0xFF,
                            (factorInt >> 8) & 0xFF,
                            factorInt & 0xFF
                        };
        return buildDebugCommand(0x16, tmpArr);
    }
    
    public final int[] setVoltageHigh(double vOut){
        int tmp = Float.floatToIntBits((float) vOut);
        int[] tmpArr = new int[] {
            tmp >>> 24,
            (tmp >> 16) & 0xFF,
            (tmp >> 8) & 0xFF,
            tmp & 0xFF
        };

        return buildDebugCommand(0x0E, tmpArr);
    }
        
    public final int[] setTiaOffset(double tiaOffset, double tiaOffsetErr){
        // Same two-float layout as setInaOffset, but under selector 3.
        int tiaOffsetInt = Float.floatToIntBits((float) tiaOffset);
        int tiaOffsetErrInt = Float.floatToIntBits((float) tiaOffsetErr);
        int[] tmpArr = new int[] {
                3,
                tiaOffsetInt >>> 24,
                (tiaOffsetInt >> 16) & 0xFF,
                (tiaOffsetInt >> 8) & 0xFF,
                tiaOffsetInt & 0xFF,
                tiaOffsetErrInt >>> 24,
                (tiaOffsetErrInt >> 16) & 0xFF,
                (tiaOffsetErrInt >> 8) & 0xFF,
                tiaOffsetErrInt & 0xFF
            };

        return buildDebugCommand(0x16, tmpArr);
    }
    
    public final int[] setTiaFactor(double tiaFactor){
        int factorInt = Float.floatToIntBits((float) tiaFactor);
        int[] tmpArr = new int[] {
                            4,
                            factorInt >>> 24,
                            (factorInt >> 16) & 0xFF,
                            (factorInt >> 8) & 0xFF,
                            factorInt & 0xFF
                        };
        return buildDebugCommand(0x16, tmpArr);
    }
        
    public final int[] setVoltageOffset(double vOut){
        int tmp = Float.floatToIntBits((float) vOut);
        int[] tmpArr = new int[] {
            tmp >>> 24,
            (tmp >> 16) & 0xFF,
            (tmp >> 8) & 0xFF,
            tmp & 0xFF
        };

        return buildDebugCommand(0x0F, tmpArr);
    }
    
    /**
     * The blockSize argument is not used; the command always sends {1, 2}.
     */
    public final int[] setBlockSize(int blockSize){
        int[] tmpArr = new int[] {
                            1,
                            2
                        };
        return buildDebugCommand(0x18, tmpArr);
    }
    
    /**
     * Debug subcommand 0x19 here and 0x20 in setTracing, each followed by a flag of 1 or 0.
     */
    public final int[] setLogging(boolean enable){
        return buildDebugCommand(0x19, new int[] {enable ? 1 : 0});
    }
    
    public final int[] setTracing(boolean enable){
        return buildDebugCommand(0x20, new int[] {enable ? 1 : 0});
    }

    /**
     * converts the debug command to data frame
     */
    public static int[] buildDebugCommand(int debugCommand, int[] data){
        // The payload is the subcommand at index 2 followed by data copied unmasked from index 3.
        // An empty array gives a one-entry payload, and null throws NullPointerException on
        // data.length. createModeCommand, setStreamingMode and the power-mode and parameter
        // builders write this same 0xDF layout by hand.
        int[] tmpData = MathDspUtils.newFrame(0xDF, data.length + 1);
        tmpData[2] = debugCommand;
        for(int i=0; i<data.length; i++){
            tmpData[i+3] = data[i];
        }

        return tmpData;
    }
   
}
