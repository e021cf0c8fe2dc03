package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.io.HexDump;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The Class ScioStatDevice.
 */
public final class ScioStatDevice extends Device {
	
	/** The overload flags. */
	private int[] overloadFlags;
	
	/** The channel count. */
	private final int channelCount;

	/**
	 * Gets the channel type name.
	 *
	 * @param channelType the channel type
	 * @return the channel type name
	 */
	public static String channelTypeName(int channelType) {
		// Codes 1 to 5 map to names; any other code, including 0, yields null, so callers must
		// handle a missing name.
		switch (channelType) {
		case 1:
			return "Constant";
		case 2:
			return "Cyclic";
		case 3:
			return "Rectangular";
		case 4:
			return "Sinosoidal";
		case 5:
			return "Linear Sweep";
		default:
			return null;
		}
	}

	/** The channel list. */
	private int[] channelList;
	
	/** The frame queue. */
	private Vector<double[]> frameQueue;

	/**
	 * Instantiates a new scio stat device.
	 *
	 * @param tag the tag
	 * @param id the id
	 */
	public ScioStatDevice(int tag, DeviceHardwareInfo id) {
		// The tag argument is ignored; 144 is always passed up, the same value used as the start
		// and stop measure command header.
		super(144, id, -1);
		ackReceived = false;
		statusFlags = 0;

		// Until a channel selection is built, frames decode as 16 values for channels 1 to 16.
		channelList = new int[16];

		for (int i = 0; i < channelList.length; i++) {
			channelList[i] = i + 1;
		}

		frameQueue = new Vector<double[]>();
		// Overload flags are sized from this value of 8, while getChannelCount reports 1.
		channelCount = 8;
		overloadFlags = new int[channelCount];

		// Each key maps to a pair of ints. The keys are exact doubles, so lookups must use these
		// literal values; 0.5 has no entry here although getFrequencyIndex knows it.
		frequencySettings = new HashMap<Double, int[]>(12);
		frequencySettings.put(0.01d, new int[] { 256, 2500 });
		frequencySettings.put(0.02d, new int[] { 256, 1250 });
		frequencySettings.put(0.05d, new int[] { 256, 500 });
		frequencySettings.put(0.1d, new int[] { 256, 250 });
		frequencySettings.put(0.2d, new int[] { 256, 125 });
		frequencySettings.put(1d, new int[] { 256, 25 });
		frequencySettings.put(2d, new int[] { 128, 25 });
		frequencySettings.put(5d, new int[] { 128, 10 });
		frequencySettings.put(10d, new int[] { 128, 5 });

	}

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
		return 1;
	}

	@Override
	public final int getMaxRepeatCount() {
		return -1;
	}

	@Override
	public final Device copy() {
		return null;
	}

	/**
	 * Instantiates a new scio stat device.
	 */
	public ScioStatDevice() {
		this(144, new DeviceHardwareInfo());
	}

	/**
	 * Gets the overload flags.
	 *
	 * @return the overload flags
	 */
	public final int[] getOverloadFlags() {
		return overloadFlags;
	}

	/**
	 * Clear overload flags.
	 */
	public final void clearOverloadFlags() {
		for (int i = 0; i < overloadFlags.length; i++) {
			overloadFlags[i] = 0;
		}
	}

	/**
	 * Clear overload.
	 *
	 * @param channel
	 *            the channel
	 */
	public final void clearOverload(int channel) {
		// Channels are 1-based, so channel 1 clears index 0; 0 or anything above 8 throws
		// ArrayIndexOutOfBoundsException.
		overloadFlags[channel - 1] = 0;
	}

	/**
	 * Gets the frequencies.
	 *
	 * @return the frequencies
	 */
	public final double[] getFrequencies() {
		// HashMap iteration order is unspecified, so the returned frequencies are not sorted.
		double[] freq = new double[frequencySettings.size()];
		Iterator<Double> it = frequencySettings.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			freq[i++] = it.next();
		}
		return freq;
	}

	/**
	 * Gets the frequency index.
	 *
	 * @param frequency
	 *            the frequency
	 * @return the frequency index
	 */
	public static int getFrequencyIndex(final double frequency) {
		// Exact double comparison: only these literal values match, and anything else, such as a
		// computed 0.1000001, returns 0.
		if (frequency == 0.01d) {
			return 1;
		} else if (frequency == 0.02d) {
			return 2;
		} else if (frequency == 0.05d) {
			return 3;
		} else if (frequency == 0.1d) {
			return 4;
		} else if (frequency == 0.2d) {
			return 5;
		} else if (frequency == 0.5d) {
			return 6;
		} else if (frequency == 1d) {
			return 7;
		} else if (frequency == 2d) {
			return 8;
		} else if (frequency == 5d) {
			return 9;
		} else if (frequency == 10d) {
			return 10;
		}

		return 0;
	}

	/** The frequency settings. */
	private HashMap<Double, int[]> frequencySettings;

	/**
	 * Gets the sync bytes.
	 *
	 * @return the sync bytes
	 */
	public static byte[] getSyncBytes() {
		return new byte[] { 23, 0, 23 };
	}

	/**
	 * Gets the offset value.
	 *
	 * @param mode the mode
	 * @param channelType the channel type
	 * @param scale the scale
	 * @return the offset value
	 */
	public static double getOffsetValue(int mode, int channelType, int scale) {
		// Values not covered by a branch fall through to 0.0.
		double retVal = 0.0;
		if (mode == 2) {
			if (scale == 1) {
				if (channelType == 0)
					retVal = 0.24;
				else if (channelType == 1)
					retVal = 3.0;
			} else if (scale == 2) {
				if (channelType == 0)
					retVal = 0.0;
				else if (channelType == 1)
					retVal = 0.0;
			} else if (scale == 3) {
				if (channelType == 0)
					retVal = 0.4;
				else if (channelType == 1)
					retVal = 5.0;
			}
		} else if (mode == 1) {
			if (scale == 1) {
				if (channelType == 0)
					retVal = 0.08;
				else if (channelType == 1)
					retVal = 1.0;
			} else if (scale == 2) {
				if (channelType == 0)
					retVal = 0.0;
				else if (channelType == 1)
					retVal = 0.0;
			} else if (scale == 3) {
				if (channelType == 0)
					retVal = 0.13;
				else if (channelType == 1)
					retVal = 1.5;
			}
		}

		return retVal;
	}

	/**
	 * Gets the offset step.
	 *
	 * @param mode the mode
	 * @param channelType the channel type
	 * @param scale the scale
	 * @return the offset step
	 */
	public static double getOffsetStep(int mode, int channelType, int scale) {
		// Unknown combinations return 0.0, the same as the explicit zero entries.
		double retVal = 0.0;
		if (mode == 2) {
			if (scale == 1) {
				if (channelType == 0)
					retVal = -0.24;
				else if (channelType == 1)
					retVal = -3.0;
			} else if (scale == 2) {
				if (channelType == 0)
					retVal = -0.4;
				else if (channelType == 1)
					retVal = -5.0;
			} else if (scale == 3) {
				if (channelType == 0)
					retVal = 0.0;
				else if (channelType == 1)
					retVal = 0.0;
			}
		} else if (mode == 1) {
			if (scale == 1) {
				if (channelType == 0)
					retVal = -0.08;
				else if (channelType == 1)
					retVal = -1.0;
			} else if (scale == 2) {
				if (channelType == 0)
					retVal = -0.13;
				else if (channelType == 1)
					retVal = -1.5;
			} else if (scale == 3) {
				if (channelType == 0)
					retVal = 0.0;
				else if (channelType == 1)
					retVal = 0.0;
			}
		}
		return retVal;
	}

	/**
	 * Gets the calibration tolerance.
	 *
	 * @param mode the mode
	 * @param channelType the channel type
	 * @return the calibration tolerance
	 */
	public static double getCalibrationTolerance(int mode, int channelType) {
		double retVal = 0.0;
		if (mode == 2) {
			if (channelType == 0)
				retVal = 0.000003;
			else if (channelType == 1)
				retVal = 0.0003;
		} else if (mode == 1) {
			if (channelType == 0)
				retVal = 0.000001;
			else if (channelType == 1)
				retVal = 0.0001;
		}
		return retVal;
	}

	/**
	 * Builds the channel selection command.
	 *
	 * @param channelSelection the channel selection
	 * @return the int[]
	 */
	public final int[] buildChannelSelection(final int channelSelection) {
		// The frame is header, length 1, channel mask, header again; the same layout is used by
		// the other fixed commands.
		int[] out = new int[4];
		out[0] = out[3] = 145;
		out[1] = 1;
		// Only the low 8 bits count, so at most 8 channels can be selected.
		int ch = channelSelection & 0xFF;
		int count = 0;
		for (int i = 0; i < 8; i++) {
			if (((ch >> i) & 1) == 1) {
				count++;
			}
		}
		// This replaces the channel list used to size decoded frames, so frames received after
		// this call have 2 values per selected channel. Example: mask 0x05 selects channels 1 and
		// 3, giving list [1,1,3,3].
		channelList = new int[2 * count];

		// every selected channel occupies two slots in a frame
		count = 0;
		for (int i = 0; i < 8; i++) {
			if (((ch >> i) & 1) == 1) {
				channelList[count++] = i + 1;
				channelList[count++] = i + 1;
			}
		}
		out[2] = channelSelection & 0xFF;
		return out;
	}

	/**
	 * Builds the parameters command.
	 *
	 * @param channel the channel
	 * @param method the method
	 * @param values the values
	 * @return the int[]
	 */
	public static int[] buildParamsCommand(int channel, int method, double[] values) {
		// Four bytes per value plus five framing bytes. Example: 2 values give length 13, with
		// length byte 10 covering channel, method and the 8 value bytes.
		int[] out = new int[5 + (values.length << 2)];
		out[0] = out[out.length - 1] = 149;
		out[1] = out.length - 3;
		out[2] = channel;
		out[3] = method;
		for (int i = 0; i < values.length; i++) {
			// Values are narrowed to float and sent most significant byte first; the >>> keeps the
			// top byte in the range 0 to 255.
			int tmp = Float.floatToIntBits((float) values[i]);
			out[4 + (i << 2)] = tmp >>> 24;
			out[5 + (i << 2)] = (tmp >> 16) & 0xFF;
			out[6 + (i << 2)] = (tmp >> 8) & 0xFF;
			out[7 + (i << 2)] = tmp & 0xFF;
		}
		return out;
	}

	/**
	 * Builds the mode command.
	 *
	 * @param channel the channel
	 * @param mode the mode
	 * @return the int[]
	 */
	public static int[] buildModeCommand(int channel, int mode) {
		int[] out = new int[5];
		out[0] = out[4] = 151;
		out[1] = 2;
		out[2] = channel;
		out[3] = mode;
		return out;
	}

	/**
	 * Builds the range command.
	 *
	 * @param scale the scale
	 * @param capacitorA the capacitor A
	 * @param capacitorB the capacitor B
	 * @return the int[]
	 */
	public static int[] buildRangeCommand(int scale, int capacitorA, int capacitorB) {
		int[] data = MathDspUtils.newFrame(154,1);
		// Bit 4 selects scale 2; bits 0-1 carry capacitor A and bits 2-3 capacitor B, each coded 1
		// to 3. Other codes leave their bits at zero.
		if(scale == 2) data[2] |= 0x10;
		
		if (capacitorA == 1) {
			data[2] |= 1;
		} else if (capacitorA == 2) {
			data[2] |= 2;
		} else if (capacitorA == 3) {
			data[2] |= 3;
		}

		if (capacitorB == 1) {
			data[2] |= 4;
		} else if (capacitorB == 2) {
			data[2] |= 8;
		} else if (capacitorB == 3) {
			data[2] |= 12;
		}

		return data;
	}

	/**
	 * Builds the enable command.
	 *
	 * @param enable the enable
	 * @return the int[]
	 */
	public static int[] buildEnableCommand(final boolean enable) {
		// The payload byte is 1 to enable and 0 to disable.
		int[] cmd = new int[] { 162, 1, 0, 162 };
		cmd[2] = enable ? 1 : 0;
		return cmd;
	}

	/**
	 * Sets the offset.
	 *
	 * @param channel the channel
	 * @param channelType the channel type
	 * @param value the value
	 * @return the int[]
	 */
	public final int[] setOffset(int channel, int channelType, double value) {
		return buildCalibrationCommand(channel, 1, channelType, value);
	}

	/**
	 * Sets the gain.
	 *
	 * @param channel the channel
	 * @param channelType the channel type
	 * @param value the value
	 * @return the int[]
	 */
	public final int[] setGain(int channel, int channelType, double value) {
		return buildCalibrationCommand(channel, 2, channelType, value);
	}

	/**
	 * Builds the calibrate command.
	 *
	 * @return the int[]
	 */
	public static int[] buildCalibrateCommand() {
		int[] cmd = { 176, 1, 3, 176 };
		return cmd;
	}

	/**
	 * Builds the read calibration command.
	 *
	 * @return the int[]
	 */
	public static int[] buildReadCalibrationCommand() {
		int[] out = { 178, 0, 178 };
		return out;
	}

	/**
	 * Builds the calibration command.
	 *
	 * @param channel the channel
	 * @param type the type
	 * @param method the method
	 * @param value the value
	 * @return the int[]
	 */
	private int[] buildCalibrationCommand(final int channel, final int type, final int method, final double value) {
		final int[] cmd = generateCalibrationCommand(channel, type, method, Float.floatToIntBits((float) value));
		return cmd;
	}

	/**
	 * Generate calibration command.
	 *
	 * @param channel the channel
	 * @param type the type
	 * @param method the method
	 * @param value the value
	 * @return the int[]
	 */
	private static int[] generateCalibrationCommand(final int channel, final int type, final int method,
			final int value) {
		int[] cmd = new int[9];
		cmd[8] = cmd[0] = 176;
		cmd[1] = 6;
		cmd[2] = type;
		// Two slots per channel: channel 1 gives 0+method and channel 2 gives 2+method. The result
		// is masked to one byte.
		cmd[3] = (2 * (channel - 1) + method) & 0xFF;
		// value bits, most significant byte first
		cmd[4] = value >>> 24;
		cmd[5] = (value >> 16) & 0xFF;
		cmd[6] = (value >> 8) & 0xFF;
		cmd[7] = value & 0xFF;
		return cmd;
	}

	/**
	 * Builds the speed command.
	 *
	 * @param measureSpeed the measure speed
	 * @return the int[]
	 */
	public static int[] buildSpeedCommand(int measureSpeed) {
		int[] cmd = MathDspUtils.newFrame(147,1);
		cmd[2] = measureSpeed & 0xFF;
		return cmd;
	}

	/**
	 * Builds the start measure command.
	 *
	 * @return the int[]
	 */
	public static int[] buildStartMeasureCommand() {
		int[] out = new int[4];
		out[0] = out[3] = 144;
		out[1] = 1;
		out[2] = 1;
		return out;
	}

	/**
	 * Builds the stop measure command.
	 *
	 * @return the int[]
	 */
	public static int[] buildStopMeasureCommand() {
		int[] out = new int[4];
		out[0] = out[3] = 144;
		out[1] = 1;
		out[2] = 0;
		return out;
	}

	
	protected final boolean formatDeviceId(int[] data) {
	    final String s = MathDspUtils.toHexPadded(data[0], 2) + "-" +
	    		 MathDspUtils.toHexPadded((data[1] << 8) + data[2], 4) + "-" +
	    		 MathDspUtils.toHexPadded((data[3] << 8) + data[4], 4) + "-" +
	    		 MathDspUtils.toHexPadded((data[5] << 8) + data[6], 4) + "-" +
	    		 MathDspUtils.toHexPadded((data[7]), 2) + "-" +
	    		 MathDspUtils.toHexPadded((data[8] << 8) + data[9], 4) + "-" +
	    		 MathDspUtils.toHexPadded((data[10] << 8) + data[11], 4);

		return true;
	}

	@Override
	public final boolean handleFrame(int tag, int[] data) throws MessageException {
		switch (tag) {
		case 23:
			break;
		case 24:
			return parseGenericFrame( data);
		case 137:
			// data[0] is a 1-based channel; a value outside 1 to 8 throws
			// ArrayIndexOutOfBoundsException.
			int ch = data[0] - 1;
			switch (data[1]) {
			case 0x91:
				overloadFlags[ch] |= data[1] & 0xF;
				break;
			case 0x92:
				overloadFlags[ch] |= data[1] & 0xF;
				break;
			case 0x94:
				overloadFlags[ch] |= data[1] & 0xF;
				break;
			case 0x98:
				overloadFlags[ch] |= data[1] & 0xF;
				break;
			default:
				System.err.println("unknown overload detected");
			}
			break;
		case 177:
			if (data[0] == 4) {
				MathDspUtils.toSignedInt((data[3] << 8) + data[4], 16);
			}
			break;
		case 144:
			// each value is a float sent least significant byte first
			double[] frame = new double[channelList.length];
			for (int i = 0; i < frame.length; i++) {
				// The top byte is shifted as a long and then cast back to int so that the four
				// bytes combine into one bit pattern.
				frame[i] = Float.intBitsToFloat((int) (
						0 + data[(i << 2)] + (data[(i << 2) + 1] << 8) + (data[(i << 2) + 2] << 16) + (((long) (data[(i << 2) + 3])) << 24)));
			}
			frameQueue.addElement(frame);
			break;
		case 2:
			System.out.print("Received UART1-Data: ");
			HexDump.printHex(data);
			break;
		case 49:
			System.out.print("Received DAC-Data: ");
			HexDump.printHex(data);
			break;
		case 179:
			int dacCh = data[0];
			// This value is read most significant byte first, the opposite order to frame data
			// under tag 144.
			int bitValue = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
			float dacValue = Float.intBitsToFloat(bitValue);
			System.out.println("Set Value DAC Ch "+dacCh+": "+dacValue+"V");
			break;
		case 209:
			formatDeviceId(data);
			break;
		case 208:
			parseFirmwareVersion(data);
			break;

		default:
			System.out.println("Unknown Tag:"+tag);
			return false;
		}
		// Known tags report true; only unknown tags return false.
		return true;
	}

	@Override
	protected final boolean parseGenericFrame(int[] data) throws MessageException{
		// 0x84 and 0x04 abort dispatching by throwing an exception; other codes are ignored.
		switch( data[0]) {
		case 0x81:
			statusFlags|=1;
			break;
		case 0x83:
			ackReceived = true;
			break;
		case 0x84:
			throw new MessageException("ARM Restarted");
		case 0x04:
			throw new MessageException("FPGA Restarted");
		}
		return true;
	}
	
	/**
	 * Poll frame.
	 *
	 * @return the double[]
	 */
	public final double[] pollFrame() {
		// Returns null when empty; otherwise frames come out oldest first.
		if (frameQueue.size() == 0) {
			return null;
		}
		return frameQueue.remove(0);
	}

	/**
	 * Clear frames.
	 */
	public final void clearFrames() {
		frameQueue.removeAllElements();
	}

	/**
	 * Gets the frame count.
	 *
	 * @return the frame count
	 */
	public final int getFrameCount() {
		return frameQueue.size();
	}

	@Override
	public final double getPointDelay(double frequency) {
		return -1;
	}

	@Override
	public final void setPll(int speed) {
	}

	@Override
	public final byte[][] getRawFrames() {
		return new byte[0][];
	}

	@Override
	public final void openSetDeviceIdDialog(TesterBase tester) {
		System.err.println(
				"The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the ScioStat devices.");

	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return null;
	}

}
