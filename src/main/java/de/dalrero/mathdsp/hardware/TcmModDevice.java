/*
 * Buffers measurement values that arrive as tagged frames from a device. handleFrame decodes tag
 * 185 frames into five per-channel FIFO queues, which pollChannelValue drains one value at a time.
 * buildChannelCommand builds a tag 185 request for one channel. Tag 223 frames fill paired time
 * and ADC-value vectors. The Device hooks for mux, ADC, frequency and raw-frame support return
 * null or zero here.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.Serializable;
import java.util.Vector;

/**
 * The Class TcmModDevice.
 */
public final class TcmModDevice extends Device implements Serializable {
	
	/** The channel 1 values. */
	private Vector<Double> channel1Values = new Vector<Double>();
	
	/** The channel 2 values. */
	private Vector<Double> channel2Values = new Vector<Double>();
	
	/** The channel 3 values. */
	private Vector<Double> channel3Values = new Vector<Double>();
	
	/** The channel 4 values. */
	private Vector<Double> channel4Values = new Vector<Double>();
	
	/** The channel 5 values. */
	private Vector<Double> channel5Values = new Vector<Double>();
	
	/** The time values. */
	private Vector<Double> timeValues = new Vector<Double>();
	
	/** The data values. */
	private Vector<Double> dataValues = new Vector<Double>();

	/**
	 * Instantiates a new tcm mod device.
	 *
	 * @param tag the tag
	 * @param deviceId the device id
	 */
	public TcmModDevice(int tag, DeviceHardwareInfo deviceId) {
		super(tag, deviceId, -1);
	}

	@Override
	public final boolean handleFrame(int tag, int[] data)
			throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException,
			CommandException {

		// The result of parseGenericFrame is returned directly only for tag 24; every other tag
		// falls through to the final return.
		if (tag == 24) {
			return parseGenericFrame(data);
		} else if (tag == 7) {
			parseSystemStatus(data);
		} else if (tag == 29) {
			parseEventBuffer(data);
		} else if (tag == 185) {
			// Bytes 1 to 4 carry float bits with the most significant byte first. For example,
			// 0x3F, 0x80, 0x00, 0x00 decodes to 1.0. Byte 0 picks the queue, and a channel number
			// outside 1 to 5 is decoded but dropped.
			double value = Float
					.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
			if (data[0] == 1) {
				channel1Values.add(value);
			} else if (data[0] == 2) {
				channel2Values.add(value);
			} else if (data[0] == 3) {
				channel3Values.add(value);
			} else if (data[0] == 4) {
				channel4Values.add(value);
			} else if (data[0] == 5) {
				channel5Values.add(value);
			}
		} else if (tag == 183) {

		} else if (tag == 189) {
			
		} else if (tag == 223) {
			// Only subtype 3 is stored. Bytes 1 to 4 hold a time and bytes 5 to 8 an ADC value,
			// both big-endian floats. The two are appended together, so entry i of timeValues
			// pairs with entry i of dataValues.
			if (data[0] == 3) {
				double time = Float.intBitsToFloat((data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]));
				timeValues.add(time);
				double adcValue = Float
						.intBitsToFloat((data[5] << 24) + (data[6] << 16) + (data[7] << 8) + (data[8]));
				dataValues.add(adcValue);
			}
		}
		// False is returned for every tag other than 24, including frames whose values were just
		// stored.
		return false;
	}

	/**
	 * Builds the channel command.
	 *
	 * @param channel the channel
	 * @return the int[]
	 */
	public static int[] buildChannelCommand(int channel) {
		int[] out;
		// Channels outside 1 to 5 yield null, so callers must check before sending. The single
		// payload slot at index 2 carries the channel number.
		if (channel > 0&&channel<=5) {
			out = MathDspUtils.newFrame(185,1);
			out[2] = channel;
			return out;
		}
		return null;
	}

	
	/**
	 * Poll channel value.
	 *
	 * @param channel the channel
	 * @return the double
	 */
	public final Double pollChannelValue(int channel) {
		// Removes and returns the oldest queued value. Null comes back both when the queue is
		// empty and for a channel outside 1 to 5, so null alone does not tell these cases apart.
		if (channel == 1) {
			if(channel1Values.size()==0) return null;
			return channel1Values.remove(0);
		} else if (channel == 2) {
			if(channel2Values.size()==0) return null;
			return channel2Values.remove(0);
		} else if (channel == 3) {
			if(channel3Values.size()==0) return null;
			return channel3Values.remove(0);
		} else if (channel == 4) {
			if(channel4Values.size()==0) return null;
			return channel4Values.remove(0);
		} else if (channel == 5) {
			if(channel5Values.size()==0) return null;
			return channel5Values.remove(0);
		}
		return null;
	}

	/**
	 * From here to the end, each override returns only null or 0, or does nothing apart from
	 * printing an error, so Device callers get no mux, ADC, delay or raw-frame support from this
	 * class.
	 */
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
	public final double getPointDelay(double frequency) {
		return 0;
	}

	@Override
	public final void setPll(int speed) {

	}

	@Override
	public final byte[][] getRawFrames() {
		return null;
	}

	@Override
	public final void openSetDeviceIdDialog(TesterBase tester) {
		System.err.println(
				"The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the TcmMod devices.");
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return null;
	}

}
