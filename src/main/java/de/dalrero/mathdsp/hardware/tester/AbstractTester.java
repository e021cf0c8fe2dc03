/*
 * Base for hardware testers that own one Connection and read framed data from it on a background
 * thread. A constructor fixes the transceiver: it is either passed in, built from a type name, or
 * taken from a ConnectionChooser. startIfConnected then connects through the chooser and starts a
 * DataStreamParser. The parser hands each complete frame to the device until disconnect clears
 * running or the connection reports a negative byte count, and then calls onConnectionLost. The
 * send methods pass commands to FrameSender with the same device and transceiver.
 */
package de.dalrero.mathdsp.hardware.tester;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.mathdsp.device.SerialDevice;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.gui.dialog.ConnectionChooser;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionListener;
import java.io.BufferedWriter;

public abstract class AbstractTester extends TesterBase implements ActionListener{

	protected final Connection transceiver;
	private ConnectionChooser connectionChooser = null;

	/**
	 * {@link Device} to test communication with.
	 */
	public Device device;
	/**
	 * Shared with DataStreamParser: it is set true when a parser is created and cleared by
	 * disconnect or when the parser ends, and the parser loop runs only while it is true.
	 */
	protected boolean running;
	private boolean parsing;

	/**
	 * Passing no {@link Connection} object lets a
	 * {@link ConnectionChooser} supply the transceiver.
	 */
	public AbstractTester(Device device, Connection trans) {
		// Both public constructors that take no folder use MathDspUtils.dalreroDataDir.
		this(device, trans, MathDspUtils.dalreroDataDir);
	}
	
	public AbstractTester(Device device, Connection trans, String appDataFolder) {
		
		// With no connection given, the chooser is built first and supplies the transceiver;
		// otherwise the chooser is built around the given one, so a chooser exists for
		// startIfConnected either way.
		if (trans==null) {
			this.device=device;
			this.connectionChooser = new ConnectionChooser(appDataFolder);
			this.transceiver=this.connectionChooser.getTransceiver();		
		}
		else {
			this.device=device;
			this.transceiver = trans;
			this.connectionChooser = new ConnectionChooser(appDataFolder, trans);
		}
		
	}

	/**
	 * Creates the transceiver matching the given type name. For an unknown
	 * type name a {@link ConnectionChooser} supplies the transceiver.
	 */
	public AbstractTester(Device device, String type) {
		this(device, type, MathDspUtils.dalreroDataDir);
	}
	private AbstractTester(Device device, String type, String appDataFolder) {

		this.device = device;
		
		// type must not be null, since equals is called on it; known type names create the
		// transceiver directly.
		if (type.equals(FT_Transceiver.typeName)) {
			transceiver = new FT_Transceiver();
		} else if (type.equals(ComUsb3.typeName)) {
			transceiver = new ComUsb3();
		} else if (type.equals(EthernetConnection.DEFAULT_NAME)) {
			transceiver = new EthernetConnection();
		} else if (type.equals(SerialDevice.deviceName)) {
			transceiver = new JSerialCommSerialPort();
		} else {
			connectionChooser = new ConnectionChooser(appDataFolder);
			transceiver = connectionChooser.getTransceiver();
		}

		// A directly created transceiver still gets a chooser wrapped around it, because
		// startIfConnected connects only through the chooser.
		if (connectionChooser == null && transceiver != null) {
			connectionChooser = new ConnectionChooser(appDataFolder, transceiver);
		}

	}

	/**
	 * Connects via the connection chooser and starts parsing the incoming
	 * data stream on success.
	 * 
	 * @return <tt>true</tt>, if the connection was successful, <tt>false</tt> otherwise
	 */
	protected final boolean startIfConnected() {
		
		boolean posConnection;
		
		// The parser is started only when connect reports success; running is set true in the
		// parser's constructor, before start, so the loop sees it true on its first check.
		if((posConnection=connectionChooser.connect()))
			new DataStreamParser().start();
		
		return posConnection;
	}

	protected final void disconnect(){
	
		transceiver.disconnect();
		running = false;
	}

	protected abstract void onConnectionLost();

	@Override
	public final Connection getTransceiver(){
		return transceiver;
	}

	@Override
	public boolean send(final int[] arrToSend) {
		// The int[], byte[] and byte[][] overloads pass the same fixed arguments to FrameSender
		// and return its result.
		return FrameSender.send(arrToSend, device, transceiver, 1000, false, 0);
	}

	protected final boolean send(final byte[] arrToSend){
		return FrameSender.send(arrToSend, device, transceiver, 1000, false, 0);
	}

	@Override
	protected final boolean send(final byte[][] cmds) {
		return FrameSender.send(cmds, device, transceiver, 1000, false, 0);
	}

	protected void sendFast(final int[] arrToSend) {
		// Uses the FrameSender overload without the 1000 argument and discards its result.
		FrameSender.send(arrToSend, device, transceiver, false, 0);
	}

	protected final void flush(){
		transceiver.clearInput();
	}

	public final class DataStreamParser extends Thread {

		private BufferedWriter writer;
		private AbstractTester tester=AbstractTester.this;

		public DataStreamParser(){
			super("DataStreamParser");
			running = true;
			parsing = false;
			writer = null;
		}

		@Override
		public final void run(){

			// Frame layout read here: start tag, data length, that many values, then an end tag
			// equal to the start tag. startTag and dataLength stay -1 until read, so each pass
			// takes one step; for example, incoming 7, 3, a, b, c, 7 gives handleFrame(7, [a, b,
			// c]).
			int startTag = -1;
			int endTag;
			int dataLength = -1;
			int[] data = null;
			// Set to 10000 when a start tag is read and counted down once per 1 ms wait for the
			// rest of the frame; waiting for the length does not count down.
			int timeout = 0;

			while (tester.running) {

				// A negative count ends the loop as a lost connection; zero means nothing to read,
				// so the thread sleeps 10 ms and polls again.
				if (tester.transceiver.available2() < 0) {
					break;
				} else if (tester.transceiver.available2() == 0) {
					MathDspUtils.sleepMillis(10);
					continue;
				} else if (startTag == -1) {
					startTag = tester.transceiver.read2();
					timeout = 10000;
					continue;
				} else if (dataLength == -1) {
					dataLength = tester.transceiver.read2();
					data = new int[dataLength];
					continue;
				} else if (tester.transceiver.available2() >= dataLength + 1) {
					tester.transceiver.readInto(data);
					endTag = tester.transceiver.read2();
					if (startTag == endTag) {
						try {
							tester.device.handleFrame(startTag, data);
						} catch (MessageException | TimeoutException
								| ConnectionException | DeviceException | ChannelException
								| CommandException e) {
							// Exceptions from the device are only printed, so one rejected frame
							// does not stop the parser.
							e.printStackTrace();
						}
						startTag = -1;
						dataLength = -1;
					} else {
						MathDspUtils.printTimestamped("ComErr-StartTag (" + startTag + ") - EndTag(" + endTag + ")"
								+ " + available bytes: " + tester.transceiver.available2());

						// On a tag mismatch the input is cleared and the state reset, so parsing
						// restarts with whatever arrives next as a start tag.
						tester.flush();
						startTag = -1;
						dataLength = -1;
					}
				} else {
					// rest of the frame not yet available
					MathDspUtils.sleepMillis(1);
					// The post-decrement compares the old value, so from 10000 the partial frame
					// is dropped after 10001 waits; values still to come are then read as a new
					// start tag.
					if (timeout-- < 0) {
						startTag = -1;
						dataLength = -1;
						MathDspUtils.printTimestamped("TIMEOUT HARDWARETESTER");
					}
				}
			}
			MathDspUtils.printTimestamped("connection lost or disconnected");
			// Reached both after a lost connection and after disconnect, so onConnectionLost runs
			// in either case.
			tester.onConnectionLost();
			running = false;
		}
	}
}
