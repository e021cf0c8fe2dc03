/*
 * Builds the byte frames that drive a DDS signal generator board, and opens a Swing window to send
 * them by hand. Every frame starts and ends with the command tag, followed by a payload length and
 * the board address. Power frames carry one on/off byte; frequency and amplitude frames carry a
 * channel and a four-byte float. Subclasses supply the tag, address, channel count and maximum
 * amplitude through the constructor, and add frequency rounding for their chip. The transport is
 * stored only by buildTestWindow, and every button and transmit call sends through that stored
 * connection.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class DdsControl implements FrameSender {
	
	/**
	 * Written at both ends of every frame; the subclasses here pass 0xDF.
	 */
	private int cmdTag;

	/**
	 * Board address byte, sent third in every frame.
	 */
	private int optByte;
	
	/**
	 * Number of channels offered in the test window, where they are numbered 1 to channelCount.
	 */
	private int channelCount;
	
	/**
	 * Amplitude limits are kept for callers through the getters; the frame builders below do not
	 * read them.
	 */
	private double maxAmplitude;
	
	private double minAmplitude;
	
	/**
	 * Always becomes the minimum amplitude, because the constructor that takes a minimum is
	 * private.
	 */
	private static double defaultMinAmplitude = 0.1;
	
	/**
	 * Set only by buildTestWindow, so transmit uses the Connection of the most recently opened
	 * window.
	 */
	private Connection transport;
	
	private Device device;

	/**
	 * Maps a requested frequency to the nearest one the chip's tuning word can produce, using each
	 * subclass's own clock and word width.
	 */
	public abstract double roundFrequency(double inFreq);

	public DdsControl(int cmdtag, int optaddr, int channelcount, double maxamp, Device dev) {
		this(cmdtag, optaddr, channelcount, maxamp, defaultMinAmplitude, dev);
	}
	private DdsControl(int cmdtag, int optaddr, int channelcount, double maxamp, double minamp, Device dev) {
		cmdTag = cmdtag;
		optByte = optaddr;
		channelCount = channelcount;
		maxAmplitude = maxamp;
		minAmplitude = minamp;
		device = dev;
	}

	/**
	 * Six-byte frame: tag, payload length 3, address, parameter 1, value 1 for on, tag.
	 * powerDownCommand differs only in the value byte, which is 0.
	 */
	public final int[] powerUpCommand() {
		return new int[] { cmdTag, 3, optByte, 1, 1, cmdTag };
	}

	public final int[] powerDownCommand() {
		return new int[] { cmdTag, 3, optByte, 1, 0, cmdTag };
	}

	public final double getMaxAmplitude() {
		return maxAmplitude;
	}
	public final double getMinAmplitude() {
		return minAmplitude;
	}
	
	/**
	 * Ten-byte frame with parameter identifier 2. The payload length 7 counts the address,
	 * parameter, channel and four float bytes. The channel is sent as given, so the 1-based
	 * numbers from the test window reach the board unchanged.
	 */
	public final int[] buildFrequencyCommand(int channelnumber, double frequencyInHz) {
		int[] out = new int[10];
		// The double is narrowed to float first, so 1000.0 becomes the bytes 0x44 0x7A 0x00 0x00.
		int[] tmp = floatToBytes(frequencyInHz);
		out[0] = cmdTag; // frame tag
		out[1] = 7; // payload size
		out[2] = optByte; // dds address
		out[3] = 2; // board parameter identifier
		out[4] = channelnumber; // channel
		for (int i = 0; i < 4; i++) {
			out[i + 5] = tmp[i];
		}
		out[9] = cmdTag; // frame tag

		return out;
	}

	/**
	 * Splits the IEEE 754 single-precision bits into four ints, most significant first, each 0 to
	 * 255. The unsigned shift keeps the top byte in range even when the sign bit is set, e.g.
	 * -1.0f (0xBF800000) gives 0xBF, 0x80, 0x00, 0x00.
	 */
	private static int[] floatToBytes(double value) {
		int[] out;
		int intBits = Float.floatToIntBits((float) value);
		out = new int[4];
		out[0] = intBits >>> 24;
		out[1] = (intBits >> 16) & 0xFF;
		out[2] = (intBits >> 8) & 0xFF;
		out[3] = intBits & 0xFF;

		return out;
	}
	/**
	 * Builds the command that sets the amplitude in volt of one channel.
	 * 
	 * @param channelnumber the channel
	 * @param amplitude amplitude for that channel
	 * @return array containing the command bytes
	 */
	public final int[] buildAmplitudeCommand(int channelnumber, double amplitude) {
		int[] out = new int[10];
		int[] tmp = floatToBytes(amplitude);
		out[0] = cmdTag; // frame tag
		out[1] = 7; // payload size
		out[2] = optByte; // dds address
		// Parameter 3 selects amplitude; otherwise the frame matches buildFrequencyCommand byte
		// for byte.
		out[3] = 3; // board parameter identifier
		out[4] = channelnumber; // channel
		for (int i = 0; i < 4; i++) {
			out[i + 5] = tmp[i];
		}
		out[9] = cmdTag; // frame tag

		return out;
	}
	/**
	 * Each call opens a new frame and replaces the stored transport. Each button press then sends
	 * one frame for the channel selected at that moment.
	 */
	protected final void buildTestWindow(Connection trans) {
		// create frame
		JFrame frame = new JFrame();
		frame.setTitle("test DDS");
		transport = trans;
		// create powerDown button
		JButton powerDown = new JButton("power down");
		powerDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				transmit(powerDownCommand());
			}
		});
		// create powerUp button
		JButton powerUp = new JButton("power up");
		powerUp.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						transmit(powerUpCommand());
					}
				});
		// create ComboBox with all possible channels
		Integer[] getChannels = new Integer[channelCount];
		for (int i = 0; i < getChannels.length; i++) {
			getChannels[i] = i + 1;
		}
		JComboBox<Integer> channelBox;
		JLabel cbxlabel = new JLabel("choose the channel: ");
		cbxlabel.setHorizontalAlignment(JLabel.CENTER);
		channelBox = new JComboBox<Integer>(getChannels);
		((JLabel) channelBox.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		
		// create Formatted Text field to enter the amplitude
		JFormattedTextField ampField;
		// One formatter serves both fields with two decimals. Parsed values come back as Long or
		// Double, hence the cast to Number in the listeners.
		NumberFormat formatter = new DecimalFormat("####0.00");
		ampField = new JFormattedTextField(formatter);
		// Defaults are 100.00 V for amplitude and 1000.00 Hz for frequency.
		ampField.setValue(100.00);
		ampField.setColumns(10);
		JLabel ampLabel = new JLabel("amplitude in V: ");
		ampLabel.setHorizontalAlignment(JLabel.CENTER);
		// create Formatted Text field to enter the frequency
		JFormattedTextField frequField;
		frequField = new JFormattedTextField(formatter);
		frequField.setValue(1000.00);
		frequField.setColumns(10);
		JLabel frequLabel = new JLabel("frequency in Hz: ");
		frequLabel.setHorizontalAlignment(JLabel.CENTER);
		
		// create buttons to set amplitude and frequency
		JButton setAmp = new JButton("set amplitude");
		setAmp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				transmit(buildAmplitudeCommand((Integer) channelBox.getSelectedItem(), ((Number)ampField.getValue()).doubleValue()));
			}
		});
		JButton setFrequ = new JButton("set frequency");
		setFrequ.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				transmit(buildFrequencyCommand((Integer) channelBox.getSelectedItem(), ((Number)frequField.getValue()).doubleValue()));
			}
		});
		
		// create content pane, attach elements and make frame visible
		JPanel contentPane = new JPanel(new GridBagLayout());
		// Two columns with five rows: the power buttons, then channel, amplitude and frequency
		// each with its label on the left, then the two set buttons.
		MathDspUtils.addToGridBag(contentPane, powerDown, 0, 0, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, powerUp, 1, 0, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, cbxlabel, 0, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, channelBox, 1, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, ampLabel, 0, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, ampField, 1, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, frequLabel, 0, 3, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, frequField, 1, 3, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, setAmp, 0, 4, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, setFrequ, 1, 4, 1, 1, 1, 1);
		frame.setContentPane(contentPane);
		frame.setSize(300, 200);
		frame.setVisible(true);
	}
	
	/**
	 * Hands the frame to FrameSender.send with this board's device and the stored transport, and
	 * returns its boolean result.
	 */
	protected final boolean transmit(int[] arrToSend) {
		return FrameSender.send(arrToSend, device, transport, 1000);
	}
}
