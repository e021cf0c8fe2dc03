package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.device.KeithleyMeter;
import de.dalrero.mathdsp.device.SerialDevice;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The DUT multiplexer of the PGStat test station. Mux config number i connects the reference DUT
 * named DUT_NAMES[i] to the device under test; the test station names its setups and result lines
 * after that label. The mux board and its four IO lines are driven over their own serial port, and
 * an external meter takes the resistance readings of the IO test.
 */
public final class Multiplexer {

	/** DUT labels in mux config order: the index is the config number sent to the mux. */
	static final String[] DUT_NAMES = {"0.1R", "1R", "10R", "100R", "1kR", "10kR", "100kR", "1MR", "10MR", "100MR", "1GR", "Open", "Short", "W2_Open"};

	/** Owner of the operator dialogs; null centres them on the screen. */
	Component parent;

	KeithleyMeter meter = new KeithleyMeter();

	/** Readings of the running step; finishSampling reports and empties it. */
	Vector<Double> sampleBuffer = new Vector<>();

	private SerialDevice muxPort = new SerialDevice();

	private boolean muxOpen = false;

	/** IO line n is bit n - 1: direction 1 is output, 0 input; state 1 is high. */
	private int ioDirections = 0;

	private int ioStates = 0;


	/**
	 * Label of the DUT that mux config dutIndex connects, e.g. 4 gives "1kR".
	 */
	public static String getMuxNumber(int dutIndex) {
		// Only 0 to 13 are valid. Any other index throws ArrayIndexOutOfBoundsException.
		return DUT_NAMES[dutIndex];
	}


	final void setMuxConfig(int config) {
		// The config number is not range-checked here. The first call may open the port dialog.
		send(CommandFactory.setRegister1(config));
	}


	final void setIoDirection(int io, int direction) {
		// The whole mask is resent, so the other lines keep their settings. Example: io 3 with
		// direction 1 sets bit 2 (value 4).
		ioDirections = direction == 1 ? ioDirections | (1 << (io - 1)) : ioDirections & ~(1 << (io - 1));
		send(CommandFactory.setDirection(ioDirections));
	}


	final void setIoState(int io, int state) {
		ioStates = state == 1 ? ioStates | (1 << (io - 1)) : ioStates & ~(1 << (io - 1));
		send(CommandFactory.setState(ioStates));
	}


	/**
	 * Takes count readings in the given mode from the meter opened on port, keeps them in
	 * sampleBuffer and returns their mean.
	 */
	final double measureResistance(String port, int count, KeithleyMeter.MeasureMode mode) {
		meter.setMeasureMode(mode);
		meter.setSampleCount(count);
		// The meter must already be open; port is only used in the printed line.
		double[] samples = meter.readSamples();
		for (double sample : samples) {
			sampleBuffer.add(sample);
		}
		double mean = Statistics.mean(samples);
		System.out.println(port + ": " + MathDspUtils.formatScientific(mean, 3));
		return mean;
	}


	/**
	 * Ends the readings of one step: closes the meter port, prints the count and mean of the
	 * buffer and empties it.
	 */
	final void finishSampling(Vector<Double> buffer) {
		meter.closePort();
		System.out.println(buffer.size() + " samples, mean " + MathDspUtils.formatScientific(Statistics.mean(buffer), 3));
		// The buffer is cleared only after its count and mean are printed.
		buffer.clear();
	}


	/**
	 * Sends one frame to the mux; the first frame asks for the mux port and opens it.
	 */
	private void send(int[] frame) {
		try {
			if (!muxOpen) {
				String[] muxPorts = SerialDevice.listPorts();
				// The first listed port is preselected, or none when no port is found.
				Object port = JOptionPane.showInputDialog(parent, "Select Mux ComPort", "Mux Connection",
						JOptionPane.QUESTION_MESSAGE, null, muxPorts, muxPorts.length > 0 ? muxPorts[0] : null);
				// After a cancel or failed open, muxOpen stays false and this frame is dropped.
				// The next send asks for the port again.
				if (port == null || !(muxOpen = muxPort.openPort((String) port))) {
					MathDspUtils.printTimestamped("Mux not connected");
					return;
				}
			}
			// Once a port is open, no later frame prompts again.
			muxPort.writeBytes(frame);
		} catch (IOException | purejavacomm.NoSuchPortException | purejavacomm.PortInUseException e) {
			MathDspUtils.printTimestamped("Mux command failed: " + e);
		}
	}
}
