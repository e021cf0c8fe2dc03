package de.dalrero.mathdsp.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortIOException;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import static de.dalrero.mathdsp.utility.MathDspUtils.bytesToHex;
import static de.dalrero.mathdsp.utility.MathDspUtils.intsToHex;
import static org.slf4j.event.Level.ERROR;
import static org.slf4j.event.Level.INFO;
import static org.slf4j.event.Level.WARN;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains a JSerialComm based implementation of a Connection to a serial port hardware
 * 
 */
public class JSerialCommSerialPort implements SerialPortDataListener,Connection {

   private static final Logger log=LoggerFactory.getLogger(JSerialCommSerialPort.class);
   private static String typeName="serial";
   
   public static String placeholderName=" ";
   public static String portPrefix="COM";
    
   private InputStream inputStream;
   private OutputStream outputStream;
   
   private  int baudRate=12000000;
    
   private String portName = null;
    
   /**
    * who closed the connection; NONE while the connection is usable
    */
   enum ConnectionState { 
                            NONE, 
                            BY_USER, 
                            /**
                             * Set on an IO exception or physical disconnect. Only a later openPort
                             * resets the state to NONE.
                             */
                            BY_HARDWARE
                        };

   /**
    * volatile because serialEvent runs on the library's event thread.
    */
   private volatile ConnectionState state=ConnectionState.NONE;
   
	
    
	private int totalBytesRead = 0;
	private int totalBytesReceived = 0;
	private int readCount=0;
	
    private Device device = null;

    private SerialPort port = null;
    
    /**
     * Both callbacks are run only if set. Nothing in this class assigns them.
     */
    private Runnable disconnectCallback; 
    private Runnable reconnectCallback; 
       
    @Override
    public final String getName(){return typeName;}

    @Override
    public final void write2(int[] hexCommand){
    	while(true)
    	{
    		byte[] out = new byte[hexCommand.length];
			for (int i = 0; i < out.length; i++)
				out[i] = (byte) hexCommand[i];
    		try {
    			System.out.println("Out: " + intsToHex(hexCommand));
    			writeBytes(out);
    			break;
    		} catch (Exception e) {			
    			MathDspUtils.logMessage("Exception in write(int[] hexCommand): try to reconnect", log, ERROR, e);
    			// A port closed by the user or by the hardware is not retried. writeBytes sets
    			// BY_HARDWARE itself on an IO error, so such a failure is swallowed rather than
    			// retried.
    			if(state!=ConnectionState.NONE)
    				break;
    			if (!this.reconnect())
    				break;
    		} 
    	}
    }
    
    @Override
    public final void write3(byte[] hexCommand){    	
    	while(true)
    	{
    		
    		try {
    			System.out.println("Out: " + bytesToHex(hexCommand));
    			writeBytes(hexCommand);
    			break;
    		} catch (Exception e) {			
    			MathDspUtils.logMessage("Exception in write(int[] hexCommand): try to reconnect", log, ERROR, e);
    			if(state!=ConnectionState.NONE)
    				break;
    			if (!this.reconnect())
    				break;
    		} 
    	}
    }

    private void writeBytes(byte[] hexCommand) throws Exception
    {
    	if (outputStream == null) {
    		// A null stream is only logged; the write counts as done and the loop exits.
    		MathDspUtils.logMessage("Send command not possible: OutputStream null in SerialInterface",log,ERROR);
    	} else {
    		try{
    			outputStream.write(hexCommand);
    			outputStream.flush();
    		}catch(SerialPortIOException e){
             	MathDspUtils.logMessage("SerialPortIOException in sendHex: "+e,log,ERROR,e);
                // The state is set before closing so isConnected is already false during close.
                state=ConnectionState.BY_HARDWARE;
                this.closePort();
    		}
    	}
    }
    
    /**
     * get the properties identifying a connected device
     * @param portName the name of the port to test
     * @return 16bits product ID specifying the specific model of hardware
     */
    static public int getProductId(String portName){
        SerialPort port=findPort(portName);
        // Throws a NullPointerException if no port with this name exists, because findPort returns
        // null.
        return port.getProductID();
    }

    private static SerialPort findPort(String portName){
        SerialPort[] commPorts = SerialPort.getCommPorts();
        SerialPort port=null;
                
        // Exact, case-sensitive match on the system port name; the first match wins.
        for(SerialPort p:commPorts){
            if(p.getSystemPortName().equals(portName)){
                port=p;
                break;
            }
            
        }
        return port;
    }
    /**
     * get the properties identifying a connected device
     * @param portName the name of the port to test
     * @return 16bits vendor ID specifying the type of hardware
     */
    static public int getVendorId(String portName){
        SerialPort port=findPort(portName);
        return port.getVendorID();
    }
    
    
    /**
     * <p>
     * reconnect is used if the connection was closed but a the port should be open again
     * </p>
     * @return an indication that the reconnection was successfull
     */
    public final boolean reconnect(){
        int test = 0;		
        do {
            // Reopens using the name of the last port object, which closePort keeps. Before any
            // connect, port is null and each attempt only logs.
            if(isConnected())
                closePort();     
            boolean connected=false;
            if(port!=null)
                connected=this.connect(port.getSystemPortName());
            else{
                MathDspUtils.logMessage("No previous connected port found for reconnect.",log,ERROR);
            }
            // The same counting as PureCommSerialPort: the 10th retry succeeding still reports
            // failure. At most 11 attempts are made, with 500 ms between them.
            if(connected || test++ >= 10){
                break;
            }
            MathDspUtils.sleepMillis(500);
        } while (true);

        if (test >= 10) {
            MathDspUtils.logMessage("Reconnect was not possible - tried 10 times.",log,ERROR);
           return false;
        } else{
            MathDspUtils.logMessage("Reconnect was possible - tried "+ (test + 1) + " times.",log,INFO);
            if(reconnectCallback!=null)
                try{
                    // Callback exceptions are logged so reconnect still returns true.
                    reconnectCallback.run();
                }catch(RuntimeException e){
                    MathDspUtils.logMessage("Exception in reconnectCallback: "+e,log,ERROR,e);
                }
        }
        if (this.device != null) {
            this.device.notifyReconnected(System.currentTimeMillis());				
            System.out.println("serial interface: was device restarted in this time "
                                            + device.wasRestarted());				
            if (this.device instanceof OrganoPlateDevice) {
                ((OrganoPlateDevice) this.device).resetInitialized();
                // Re-initialization: the pre-command, a wait of up to about 100 ms for
                // isInitialized, then the post-command regardless of the result.
                write2(OrganoPlateDevice.buildInitCommand());
                int timeout = 10;
                while (!((OrganoPlateDevice)this.device).isInitialized() && timeout-- > 0) {
                    MathDspUtils.sleepMillis(10);
                }
                write3(OrganoPlateDevice.getMagicBytes());
            }
        }

        return true;
    }

	/**
	 * <p>
	 * openPort opens the serial port with the given name; an existing connection is closed first.
     * </p>
	 *
	 * @param portName the system name of the port
         * @return true if the port could be open successfully
	 */
	private boolean openPort(String portName) {

		// disconnect() sets the state to BY_USER; it is reset to NONE at the end of a successful
		// open.
		if(isConnected()){
            MathDspUtils.logMessage("There is already a connection to a serial port. -> disconnect portName "+portName,log,INFO);
            disconnect();		
        }

		SerialPort port=findPort(portName);
		if(port==null)
            return false; 
              
		// The baud rate is set before openPort so the port opens with the right speed. Other
		// settings keep the library's values.
		port.setBaudRate(baudRate);
		
		if(port.openPort()!=true){
			MathDspUtils.logMessage("Error while trying to open port.",log,ERROR);
			return false;
		}

        inputStream = port.getInputStream();
		outputStream = port.getOutputStream();
		// Stale data from before the open is discarded.
		port.flushIOBuffers();		
		port.addDataListener(this);   
        // Assigned only after a successful open, so a failed open leaves the old port reference in
        // place for later reconnects.
        this.port = port;
		MathDspUtils.logMessage("Connection to serial port "+portName+" established.",log,INFO);
		this.state=ConnectionState.NONE;
        return true;
	}
	
	/**
	 * <p>
	 * connects to the serial port with the given name. Calls openPort(String).
         * </p>
	 * @param deviceLocation the name of the port
	 * @return true if the port could be opened
	 */
        @Override
	public final boolean connect(Object deviceLocation) {
           
		if(deviceLocation==null && portName==null)
			return false;
                
		portName=(String)deviceLocation;
		try {
                    return openPort(portName);	
		} catch (Exception e) {	
                    MathDspUtils.logMessage("Try to connect with comPort "+portName+" was not successfull: "+e,log,ERROR,e);            
		}
                return false;
	}
	
	private void closePort(){
            if(this.port==null)
                return;
            // The listener is removed first so closing does not fire a disconnect event back into
            // serialEvent.
            port.removeDataListener();
            try{
                if(inputStream != null)
                    inputStream.close();
            }catch(IOException e){};
            try{
                if(outputStream != null)
                    outputStream.close();
            }catch(IOException e){};
            String portName = port.getSystemPortName();
            // The port field is not set to null. isConnected relies on isOpen and the state
            // instead.
            port.closePort();
            MathDspUtils.logMessage("Serial port "+portName
                                            +" closed.",log,INFO);     
	}

	/**
	 * disconnect is used to close the port and to mark the connection as closed by the user.
	 */
        @Override
	public final void disconnect() {
		this.closePort();
		// Set after closePort, so the write loops stop retrying.
		this.state=ConnectionState.BY_USER;	
	}
	
    public static String[] getPortNames(){
        final SerialPort[] commPorts = SerialPort.getCommPorts();
        final java.util.ArrayList<String> availablePorts = new java.util.ArrayList<String>();

	for (final SerialPort port : commPorts) {
            availablePorts.add(port.getSystemPortName());
        }
        if(availablePorts.size()>0)
           return availablePorts.toArray(new String[availablePorts.size()]); 
        return new String[]{};
    }
	/**
	 * Method declared public within interface Connection asks if the serial port is opened and was not closed by the user or the hardware.
         * @return true if the port is open
         */
    @Override
    public final boolean isConnected(){
        if (this.port!=null && this.port.isOpen() && this.state==ConnectionState.NONE)
            return true;
        return false;

    }

        /**
	 * Method declared public within interface SerialPortDataListener.
	 * On a physical disconnect the port is closed and the disconnect
	 * callback is run.
	 * 
	 * @param event the serial port event
	 */
        @Override
	public void serialEvent(SerialPortEvent event) {
	
            // Bit test against the event mask, because the type is a flag set.
            if ((event.getEventType() & SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) != 0){
                String portName=(port!=null)?port.getSystemPortName():"unknown";
                String s;
                MathDspUtils.logMessage(s="Serial port "+portName+" physically disconnected.",
                                        log,WARN);
                // The state is set before closePort so concurrent writes see the hardware closure.
                this.state=ConnectionState.BY_HARDWARE;
                this.closePort();    
                if(disconnectCallback!=null)
                    try{
                        disconnectCallback.run();
                    }catch(RuntimeException e){
                         MathDspUtils.logMessage("Exception in disconnectCallback: "+e,log,ERROR,e);
                    }
            }
	}
        
        /**
         * set up which event types this port might call back on.
         * @return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED
         */
        @Override
        public int getListeningEvents(){
            return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
        }
        
        /**
         * read a single byte value from the device. A user accessable function.
         * @return an int read
         */
        @Override
	public final int read2() {
	
            try {
                int data = inputStream.read();
                readCount++;	
                // As in read2 of PureCommSerialPort, end of stream (-1) becomes 255.
                if(data<0)
                  data = 256+data;
                return data;
            } catch(SerialPortIOException e){
                MathDspUtils.logMessage("SerialPortIOException in read(): "+e,log,ERROR,e);
                this.state=ConnectionState.BY_HARDWARE;
                this.closePort();
		return -1;
            }catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
	}

	private int readBytes(byte[] data) {
		
			try {
				// Counts the requested length, not the bytes actually read.
				totalBytesRead += data.length;
				return inputStream.read(data);
                        } catch(SerialPortIOException e){
                            MathDspUtils.logMessage("SerialPortIOException in read(byte[]): "+e,log,ERROR,e);
                            this.state=ConnectionState.BY_HARDWARE;
                            this.closePort();
                            return -1;
			}catch (IOException e) {
				e.printStackTrace();
			}
		
		return -1;
	}
	
    @Override
    public final void clearInput(){
       // Discards both input and output buffers.
       if(port!=null && port.isOpen())
           port.flushIOBuffers();
    }

    
    /**
     * determine the available number of bytes to be read;
     * @return the number of bytes that can be read. -1 indicates an exception, the port will be closed
     * @see #readInto(int[])
     */
    @Override
	public final int available2() {
	
        try {
            return inputStream.available();
        }catch(SerialPortIOException e){
            MathDspUtils.logMessage("SerialPortIOException in available: "+e,log,ERROR,e);
            this.state=ConnectionState.BY_HARDWARE;
            this.closePort();
		return -1;
	} catch (IOException e) {
            MathDspUtils.logMessage("IOException in available():"+e,log,ERROR,e);
        }
		
		return -1;
	}

    /**
     * read a number of bytes from the device. A user accessable function. The size of the array read
     * @param data array to be filled with up to data.length bytes read
     * @return the number of bytes read or -1 if an error occured and the port will be closed
     * @see #available2()
     */
        @Override
	public final int readInto(int[] data){
            byte[] buffer=new byte[data.length];
            // -1 leaves data untouched. Bytes are stored unsigned, so -1 becomes 255.
            int num=readBytes(buffer);
            for(int i=0;i<num;i++)
                if(buffer[i] < 0)
                    data[i] = buffer[i]+256;
                else
                    data[i]=buffer[i];
            // Adds the array length rather than num.
            totalBytesReceived += data.length;
            return num;
	}

        /**
         * set the earliest device that need to know about the communication problems
         * @param device and object, probably of type device
         */
        @Override
    public final void setListener(Device device) {
      this.device=device;
    }

    /**
     * @return the portName
     */
    public final String getPortName() {
        return portName;
    }

    @Override
    public final Object getLocation() {
        return getPortNames();
    }
        
        
        
}
