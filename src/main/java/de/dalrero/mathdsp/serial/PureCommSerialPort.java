package de.dalrero.mathdsp.serial;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import static de.dalrero.mathdsp.utility.MathDspUtils.bytesToHex;
import static de.dalrero.mathdsp.utility.MathDspUtils.intsToHex;
import static de.dalrero.mathdsp.utility.MathDspUtils.logMessage;
import static de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis;
import static org.slf4j.event.Level.ERROR;
import static org.slf4j.event.Level.INFO;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TooManyListenersException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

/**
 * Serial Connection built on purejavacomm. It registers itself as the port's event listener, and a
 * failed write triggers reconnect() on the port identifier that was opened last.
 */
public class PureCommSerialPort implements Connection, SerialPortEventListener {
    
        private static final Logger log=LoggerFactory.getLogger(PureCommSerialPort.class);

        private SerialPort port = null;
	private CommPortIdentifier portIdentifier = null;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Passed unchanged to setSerialPortParams each time the port is opened, together with 8 data
	 * bits, 1 stop bit and even parity.
	 */
	private int baudRate = 12000000;
	
	private static String name="serial";

	private String portName = null;
	private boolean closed = false;
	
	private int totalBytesRead = 0;
	private int totalBytesReceived = 0;
	private int readCount=0;
	
        private Device device = null;
        /**
         * Returned by getLocation() as the only entry when no port is found, so callers always
         * receive a non-empty array.
         */
        private static String emptyPortName=" ";
        /**
         * get the name of this connection, appropriate to the design of the connected device
         * @return the name for this connection
         */
        @Override
	public final String getName(){return name;}
        
        /**
         * write (send) a number of 8bit integers to the device
         * @param hexCommand array of 8bit integers to be sent
         */
        @Override
	public final void write2(int[] hexCommand) {
		// Retries until the write succeeds. The loop ends early if disconnect() marked the
		// connection closed or reconnect() gives up. A successful reconnect repeats the same
		// write.
		while (true) {
			byte[] out = new byte[hexCommand.length];
			for (int i = 0; i < out.length; i++)
				out[i] = (byte) hexCommand[i];			
			try {
				System.out.println("Out: " + intsToHex(hexCommand));

				writeBytes(out);
				break;
			} catch (IOException | NullPointerException e) {
				logMessage("IOException in write(int[] hexCommand): try to reconnect:" + e, log, ERROR, e);				
				if (closed)
					return;
				else
				if (!reconnect())
					return;				
			}
		}
	}
	
        /**
         * write (send) a number of bytes to the device
         * @param hexCommand array of bytes to be sent
         */
        @Override
	public final void write3(byte[ ] hexCommand) {		
		// Same retry rule as write2: repeat after each successful reconnect, stop when closed or
		// when reconnect fails.
		while (true) {
			try {
				System.out.println("Out: " + bytesToHex(hexCommand));
				writeBytes(hexCommand);
				break;
			} catch (IOException | NullPointerException e) {
				logMessage("IOException in write(int[] hexCommand): try to reconnect:" + e, log, ERROR, e);
				
				if (closed)
					return;
				else
				if (!reconnect())
					return;			
			}
		}
	}

	private void writeBytes(byte[] hexCommand) throws IOException {
		// With no stream the command is only logged, nothing is thrown, so the calling write loop
		// treats it as sent.
		if (outputStream == null) {
			logMessage("Send command not possible: OutputStream null in SerialInterface", log, ERROR);
		} else {
				outputStream.write(hexCommand);
				// Flushing after every write pushes each command out immediately instead of
				// leaving it buffered.
				outputStream.flush();

		}
	}
        /**
         * openDefaultPort reopens the communications port of the last used port identifier.
         *
         * @see #openNamedPort(String)
         * @return the state if the port was openable
         * @throws PortInUseException - if the port is owned by another process
         */
	private boolean openDefaultPort() throws PortInUseException {

		try {
			// Any previous handle is closed first; otherwise the same identifier could not be
			// opened again.
			if (port != null)
				port.close();
			
			// Requires portIdentifier to have been set by an earlier openNamedPort. Before that
			// this throws a NullPointerException that escapes reconnect(). The millisecond
			// timestamp gives each open a distinct owner name, and 2000 is the open timeout in ms.
			port = (SerialPort) portIdentifier.open("Acme" + " - "
					+ GregorianCalendar.getInstance().getTimeInMillis(),
					2000);
			// timeout for opening port in ms
			inputStream = port.getInputStream();
			// Input buffer of 500000 bytes.
			port.setInputBufferSize(100000 * 5);
			outputStream = port.getOutputStream();

			port.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
			port.setRTS(false);
			port.setDTR(false);

			// The events enabled here are the ones serialEvent receives.
			port.notifyOnDataAvailable(true);
			port.notifyOnOverrunError(true);
			port.notifyOnParityError(true);
			port.notifyOnFramingError(true);

			// clear com port
			while (inputStream.available() > 0) {
				inputStream.read();
			}
			// add event listeners
			port.addEventListener(this);
			System.out.println("Owner: " + portIdentifier.getCurrentOwner());

		} catch (IOException e) {
			e.printStackTrace();
			// Any setup failure returns false, and the port may be left half configured;
			// reconnect() retries on false.
			return false;
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
			return false;
		} catch (TooManyListenersException e) {
			e.printStackTrace();
			return false;
		}
		// Unlike openNamedPort, this does not reset the closed flag.
		return true;
	}
	
	/**
	 * <p>
	 * openNamedPort opens the communications port with the given name.
         * </p>
	 * @param requestedPort name of the port
         * @return boolean if port could be opened successfull
         * @throws PortInUseException - if the port is owned by another process
	 * @throws NoSuchPortException Port does not exist/Could not be found
	 */
	private boolean openNamedPort(String requestedPort)
			throws NoSuchPortException, PortInUseException {
		CommPortIdentifier portID_tmp = null;

		portID_tmp = CommPortIdentifier.getPortIdentifier(requestedPort);
		// Refuses a port held by any owner other than "ME". Owner names set by this class have the
		// form "Acme - <millis>", so a port still held by it is refused too.
		if (portID_tmp.isCurrentlyOwned()) {
			if (!portID_tmp.getCurrentOwner().equals("ME")) {
				return false;
			}
			else{
				System.out.println("ComPort schon in Besitz");
			}
		}

		try {
			if (port != null)
				port.close();
			System.err.println("try open port " + requestedPort);
			// The identifier is stored for later use by openDefaultPort during reconnect.
			portIdentifier = CommPortIdentifier
					.getPortIdentifier(requestedPort);
			port = (SerialPort) portIdentifier.open("Acme" + " - "
					+ GregorianCalendar.getInstance().getTimeInMillis(), 2000);
			// timeout for opening port in ms
			inputStream = port.getInputStream();
			port.setInputBufferSize(100000 * 5);
			outputStream = port.getOutputStream();

			port.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
			port.setRTS(false);
			port.setDTR(false);

			port.notifyOnDataAvailable(true);
			port.notifyOnOverrunError(true);
			port.notifyOnParityError(true);
			port.notifyOnFramingError(true);

			// clear com port
			while (inputStream.available() > 0) {
				inputStream.read();
			}
			// add event listeners
			port.addEventListener(this);
			System.out.println("Owner: " + portIdentifier.getCurrentOwner());

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
			return false;
		} catch (TooManyListenersException e) {
			e.printStackTrace();
			return false;
		}
		// Cleared only on full success, so the write loops may reconnect again.
		closed = false;
		System.err.println("open port " + requestedPort + " was successfull");
		return true;

	}
	
	/**
	 * <p>
	 * disconnect is used to disconnect the State of the port and to close
	 * all open ports which are still owned by the SerialInterface-Object.
	 * </p>
	 */
        @Override
	public final void disconnect() {

		// Streams are closed before the port. An IOException from the streams is only printed, and
		// the port is still closed.
		if (this.port != null) {
			try {
				inputStream.close();
				this.outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			port.close();
			this.port = null;

		}

		// Set even when no port was open; write2 and write3 then stop retrying.
		closed = true;
	}
        /**
         * a user accessable function for determine if this communiation instance is considered to be connected.
         * @return true if the communication channel is connected
         */
        @Override
	public final boolean isConnected(){
            // True whenever a port handle exists. It does not check whether the device is still
            // attached.
            if (this.port!=null)
                return true;
            else
                return false;
        }

	/**
	 * Method declared public within interface SerialPortEventListener.
	 * Events other than received data are logged; an overrun error
	 * additionally causes a beep.
	 * 
	 * @param event the serial port event
	 */
        @Override
	public void serialEvent(SerialPortEvent event) {
	
		try {
			if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				// nothing to do when data has been received
			} else if (event.getEventType() == 7) { // overrun error
				logMessage("overrun.error", log, ERROR);
				Toolkit.getDefaultToolkit().beep();

			} else {
				logMessage("SerialEvent detected: "
						+ event.getEventType(), log, INFO);
			}
		} catch (Exception e) {
			logMessage("Exception: " + e, log, ERROR, e);
		}

	}
        
        /**
         * read a single byte value from the device. A user accessable function.
         * @return an int read
         */
        @Override
	public final int read2() {
	
			try {
				// A return of -1 at end of stream is changed to 255 by the step below, so end of
				// stream is indistinguishable from a 0xFF byte.
				int data = inputStream.read();
			    readCount++;	
			    if(data<0)
			      data = 256+data;
			    return data;
			} catch (IOException e) {
				logMessage("Exception: " + e, log, ERROR,e);
			}
		// Reached only after an IOException.
		return -1;
	}

	private int readBytes(byte[] data) {
		
			try {
				// Counts the requested length, not the number of bytes actually read.
				totalBytesRead += data.length;
				return inputStream.read(data);
			} catch (IOException e) {
				logMessage("Exception: " + e, log, ERROR, e);
			}
		
		return -1;
	}
	
        @Override
	public final void clearInput(){
            try {
                // clear com port
                while (inputStream.available() > 0) {
                    inputStream.read();
                }
            }catch (IOException e) {
                logMessage("Exception: " + e, log, ERROR, e);
            }
        }

        /**
         * determine the available number of bytes to be read;
         * @return the number of bytes that can be read
         * @see #readInto(int[])
         */
        @Override
	public final int available2() {
	
			try {
				return inputStream.available();
			} catch (IOException e) {
				logMessage("Exception: " + e, log, ERROR, e);
			}
		
		return -1;
	}

        @Override
	public final boolean connect(Object deviceLocation){
            // A null location is rejected only when no port name is known. Otherwise portName is
            // overwritten with null and the open fails inside the catch below.
            if (deviceLocation==null && portName==null)
                return false;
            portName=(String)deviceLocation;
            try {
				return openNamedPort(portName);
			} catch (Exception e) {	
				logMessage("Error for try to connect with comPort "+portName+": " +e,log,ERROR,e);
			
            }
            return false;

        }
	
        /**
         * read a number of bytes from the device. A user accessable function.
         * @param data array to be filled with up to data.length bytes read
         * @return the number of bytes actually read
         * @see #available2()
         */
        @Override
	public final int readInto(int[] data){
            byte[] buffer=new byte[data.length];
            // num may be -1 on error, in which case the loop does not run and data is left
            // untouched.
            int num=readBytes(buffer);
            for(int i=0;i<num;i++)
                if(buffer[i] < 0)
                    data[i] = buffer[i]+256;
                else
                    data[i]=buffer[i];
            // Adds the array length even when fewer bytes, or none, were read.
            totalBytesReceived += data.length;
            return num;
	}
	
        
        /**
         * <p>
	 * reconnect is used if the connection was closed but a the port should be open again
	 * </p>
         * 
         * @return true if a reconnect was successfull
         */
        public final boolean reconnect(){
                   try {
                            int test = 0;
                            // The short-circuit means test counts failures. Up to 11 open attempts
                            // run with a 500 ms pause between them, and test reaches 11 after the
                            // last failure.
                            while (!openDefaultPort() && test++ < 10)
                                MathDspUtils.sleepMillis(500);
                            // If the 10th retry succeeds, test is 10 and this still reports
                            // failure even though the port is open.
                            if (test >= 10) {
                               MathDspUtils.logMessage("Reconnect was not possible - tried 10 times.",log,ERROR);
                               return false;
                            }
                            else
                                MathDspUtils.logMessage("Reconnect was possible - tried "
                                                        + (test + 1) + " times.",log,INFO);
                            if (this.device != null) {
                                // The device is told of the reconnect and, if initializable, sent
                                // the pre-command, polled about 10 × 10 ms for initialization,
                                // then sent the post-command regardless of the result.
                                this.device.notifyReconnected(System.currentTimeMillis());				
                                System.out.println("serial interface: was device restarted in this time "
                                                                + device.wasRestarted());
                                if (this.device instanceof OrganoPlateDevice) {
                                    ((OrganoPlateDevice) this.device).resetInitialized();
                                    // These writes call back into the retry loop, so a failure
                                    // here can trigger a nested reconnect.
                                    write2(OrganoPlateDevice.buildInitCommand());
                                    int timeout = 10;
                                    while (!((OrganoPlateDevice)this.device).isInitialized() && timeout-- > 0) {
                                        sleepMillis(10);
                                    }
                                    write3(OrganoPlateDevice.getMagicBytes());
                                }
                           }
                           return true;
                        } catch (PortInUseException e) {
                            e.printStackTrace();
                        }

                    return false;
        }

    @Override
    public final void setListener(Device device) {
       this.device=device;
    }

    /**
     * 
     * @return the names of the available ports
     */
    @Override
    public final Object getLocation() {
        // Port names come from jSerialComm, even though opening uses purejavacomm.
        com.fazecast.jSerialComm.SerialPort[] commPorts = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        ArrayList<String> ports=new ArrayList();
	for (com.fazecast.jSerialComm.SerialPort port : commPorts) {
            ports.add(port.getSystemPortName());
        }
        if(ports.size()>0)
           return ports.toArray(new String[ports.size()]); 
        return new String[]{emptyPortName};
    }
    
    
}
