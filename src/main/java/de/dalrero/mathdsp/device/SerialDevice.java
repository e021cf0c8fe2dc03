/*
 * Opens a serial port at 115200 baud with even parity, writes raw byte commands and collects
 * received bytes as ints from 0 to 255 in the public receivedData vector, which callers read
 * directly. openPort has to succeed before writeBytes or reading, since it creates the streams and
 * registers serialEvent, which the serial library calls on its own thread. listPorts is static and
 * works without an open port.
 */
package de.dalrero.mathdsp.device;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

/**
 * Communication with a generic device over a serial port.
 *
 */
public final class SerialDevice implements SerialPortEventListener {

    private SerialPort port = null;
    private CommPortIdentifier portIdentifier = null;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Shared between the event thread, which appends, and callers, which read it; Vector's
     * synchronized methods make each single call atomic. It starts with room for a million values
     * and grows by 100,000 at a time.
     */
    public Vector<Integer> receivedData = new Vector<>(1000000, 100000);
    public static String deviceName = "Serial";
    private int baudRate = 115200;

    /**
     * Sends a command via Serial, one byte per array element.
     *
     * @param hexCommand
     * @throws IOException
     */
    public final void writeBytes(int[] hexCommand) throws IOException {
        byte[] out = new byte[hexCommand.length];
        // Only the low eight bits of each int are sent, so 0xFF, 0x1FF and -1 all go out as the
        // byte 0xFF.
        for(int i=0; i<out.length; i++){out[i] = (byte)hexCommand[i];}
        // The whole array goes out in one write and is flushed at once, with no pause.
        outputStream.write(out);
        outputStream.flush();
    }
    public static String[] listPorts() {
        // Collects the names of every port the library enumerates, not only serial ones; with none
        // found, an empty array is returned.
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier i;
        Vector ports = new Vector();
        String[] p;
        while (portList.hasMoreElements()) {
            i = (CommPortIdentifier) portList.nextElement();
            ports.add(i.getName());
        }

        p = new String[ports.size()];
        for (int k = 0; k < p.length; k++) {
            p[k] = (String) ports.get(k);
        }
        return p;
    }

    public final boolean openPort(String portName) throws NoSuchPortException, PortInUseException {
        // NoSuchPortException from the lookup and PortInUseException from open reach the caller;
        // only setup failures after the port is opened return false.
        CommPortIdentifier i = CommPortIdentifier.getPortIdentifier(portName);

        if (i.isCurrentlyOwned()) {
            if (!i.getCurrentOwner().equals("ME")) {
                return false;//ComPort ist schon in besitzt von anderem programm
            }else{
                System.out.println("ComPort schon in besitz");
            }
        }
        try {
            if(port != null)
            {
                port.close();
            }
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            port = (SerialPort) portIdentifier.open("Meterlab - " + GregorianCalendar.getInstance().getTimeInMillis(), 2000);

            inputStream = port.getInputStream();
            port.setInputBufferSize(500000);
            outputStream = port.getOutputStream();

            // 8 data bits, 1 stop bit and even parity, with RTS and DTR both held low.
            port.setSerialPortParams(baudRate,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_EVEN);

            port.setRTS(false);
            port.setDTR(false);

            // Data, overrun, parity and framing events are enabled; serialEvent beeps on overrun
            // and prints the numeric type of any other non-data event.
            port.notifyOnDataAvailable(true);
            port.notifyOnOverrunError(true);
            port.notifyOnParityError(true);

            port.notifyOnFramingError(true);

            // Draining before the listener is added keeps bytes that were waiting before opening
            // out of receivedData.
            while (inputStream.available() > 0) {inputStream.read();}
            receivedData.removeAllElements();
            port.addEventListener(this);
            System.out.println("Owner: "+portIdentifier.getCurrentOwner());

        } catch (IOException ev) {
            ev.printStackTrace();
            return false;
        } catch (UnsupportedCommOperationException eve) {
            eve.printStackTrace();
            return false;
        } catch (TooManyListenersException ev) {
            ev.printStackTrace();
            return false;
        }
        return true;

    }

    public final void closePort() {
        if (port != null) {
            try {
                // An IOException while closing the streams is logged, and the port is still closed
                // after it.
                inputStream.close();
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            port.close();
        }
    }

    @Override
    public final void serialEvent(SerialPortEvent event) {
        try {
            if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try {
                    int i;
                    TimeUnit.MICROSECONDS.sleep(15);
                    while (inputStream.available() != 0) {
                        i = inputStream.read();
                        // For data, read() already returns 0 to 255; this branch only turns a -1
                        // into 255 before it is stored.
                        if (i < 0) {
                            i += 256;
                        }
                        receivedData.addElement(i);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else if (event.getEventType() == SerialPortEvent.OE) {
                System.err.println("overrun.error");
                Toolkit.getDefaultToolkit().beep();
            } else {
                System.err.println("SerialEvent detected: " + event.getEventType());
            }
        } catch (Exception e) {
            System.out.println("Exception e: " + e);
            e.printStackTrace();
        }
    }
}
