/*
 * Drives a Keithley 2010 multimeter by writing SCPI text commands, each ended with CR LF, over a
 * serial port and parsing its ASCII replies. openPort has to succeed first, because it creates the
 * streams and registers this object as the port listener. After that, serialEvent appends incoming
 * bytes to a shared buffer on the serial library's thread. The configuration methods only write
 * commands. readSamples and readValue clear the buffer, send a query, poll until enough bytes
 * arrive or a timeout passes, and parse the text into doubles. closePort asks the meter to leave
 * remote control before releasing the port.
 */
package de.dalrero.mathdsp.device;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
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
 * Controls a Keithley 2010 digital multimeter over a serial port.
 *
 */
public final class KeithleyMeter implements SerialPortEventListener {

    /**
     * Stays null until openPort succeeds; write and the read methods depend on the streams that
     * openPort sets up.
     */
    private SerialPort port = null;
    private CommPortIdentifier portIdentifier = null;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Filled by serialEvent on the event thread and drained by the read methods on the caller's
     * thread; Vector's synchronized methods make each add, size and remove call atomic. It starts
     * with room for a million bytes and grows by 100,000 at a time.
     */
    private Vector<Byte> receiveBuffer = new Vector<>(1000000, 100000);
    private int baudRate = 19200;
    /**
     * Number of 16-byte replies readSamples waits for and parses; only setSampleCount changes it
     * and tells the meter.
     */
    private int sampleCount = 1;
    private double lineFrequency = 50d;

    public enum MeasureMode {

        CURRENT_AC, CURRENT_DC, VOLTAGE_AC, VOLTAGE_DC, RESISTANCE_2PT, RESISTANCE_4PT, PERIOD, FREQUENCY, TEMPERATURE, DIODE, CONTINUITY
    }

    /**
     * Sends a command via Serial and waits 100 ms before flushing.
     *
     * @param hexCommand
     * @throws IOException
     */
    private void write(byte[] hexCommand) throws IOException {
        outputStream.write(hexCommand, 0, hexCommand.length);
        // Every command pays a fixed 100 ms pause between writing and flushing, so reset, which
        // sends two commands, takes at least 200 ms.
        MathDspUtils.sleepMillis(100);
        outputStream.flush();
    }

    public final boolean openPort(String portName) {

        CommPortIdentifier i;
        try {
            // An unknown port name makes the lookup throw, which is logged and answered with
            // false.
            i = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException ex) {
            MathDspUtils.printTimestamped("NoSuchPortException in openPort Keithley2010: " + portName + " nicht verfügbar!");
            ex.printStackTrace();
            return false;
        }
        if (i == null) {
            MathDspUtils.printTimestamped("No port identifier available for :" + portName + "in openPort Keithley2010.");
            return false;
        }
        // A port that is already held is refused unless its owner name is exactly "ME"; in that
        // case only a notice is printed and opening goes on.
        if (i.isCurrentlyOwned()) {
            if (!i.getCurrentOwner().equals("ME")) {
                return false;//ComPort ist schon in besitzt von anderem programm
            }else{
                MathDspUtils.printTimestamped("ComPort schon in besitz");
            }
        }
        try {
            // A port left from an earlier openPort is closed before the new one is opened.
            if (port != null) {
                port.close();
            }
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 2000 ms to get the port; the owner name carries the current time in
            // milliseconds.
            port = (SerialPort) portIdentifier.open("Meterlab - " + System.currentTimeMillis(), 2000);
            inputStream = port.getInputStream();
            port.setInputBufferSize(500000);
            port.setOutputBufferSize(100000);
            outputStream = port.getOutputStream();

            // 19200 baud, 8 data bits, 1 stop bit, no parity and no flow control; the meter has to
            // be set to the same serial settings.
            port.setSerialPortParams(baudRate,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            port.setRTS(true);
            port.setDTR(false);
            port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            port.notifyOnDataAvailable(true);
            port.notifyOnOverrunError(true);
            // Stale bytes are drained and the buffer is emptied before the listener is added, so
            // the buffer starts empty when this object is registered as listener.
            while (inputStream.available() > 0) {  // Clear system buffer
                inputStream.read();
            }
            receiveBuffer.removeAllElements();
            port.addEventListener(this);
            System.out.println("Owner: "+portIdentifier.getCurrentOwner());
            return true;
        } catch (IOException | UnsupportedCommOperationException | TooManyListenersException ex) {
            port.close();
            port = null;
            return false;
        } catch (NoSuchPortException ex) {
            return false;
        } catch (PortInUseException ex) {
            return false;
        }
    }

    public final void closePort() {
        if (port != null) {
            try {
                String s;
                byte[] cmd;
                // Asks the meter to leave remote mode, then waits a second before the streams and
                // port are closed.
                s = ":SYSTem:LOCal\r\n";
                cmd = s.getBytes();
                write(cmd);
                MathDspUtils.sleepMillis(1000);
                inputStream.close();
                outputStream.close();
                port.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            port.close();
        }
    }

    public static String[] listPorts() {
        return SerialDevice.listPorts();
    }

    public static String[] getMeasureModeNames() {
        // Sized for the eleven MeasureMode constants, so adding a constant without raising this
        // size would throw ArrayIndexOutOfBoundsException. The names come from toString, which the
        // enum does not override, so they equal the constant names.
        String[] modesStr = new String[11];
        MeasureMode[] measureModes = MeasureMode.values();
        for (int i = 0; i < measureModes.length; i++) {
            modesStr[i] = measureModes[i].toString();
        }
        return modesStr;
    }

    /**
     * Collects the received bytes into the receive buffer.
     */
    @Override
    public final void serialEvent(SerialPortEvent event) {
        try {
            if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try {
                    TimeUnit.MICROSECONDS.sleep(15);
                    int i;
                    // Reads until no more bytes are waiting; bytes that arrive later raise another
                    // DATA_AVAILABLE event and are appended behind these.
                    while (inputStream.available() != 0) {
                        i = inputStream.read();
                        receiveBuffer.addElement((byte) i);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Overrun errors are reported because openPort enabled them; they are only logged and
            // signalled with a beep.
            if (event.getEventType() == SerialPortEvent.OE) {
                System.err.println("overrun.error");
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (Exception e) {
            MathDspUtils.printTimestamped("Exception e: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the number of samples per read.
     *
     * @param count 1 to 1024
     */
    public final void setSampleCount(int count) {
        String s;
        byte cmd[];
        // Only 1 to 1024 is accepted; anything else leaves both the field and the meter unchanged.
        // The field is set before the write, so readSamples waits for the new count even if
        // sending fails. For example, 10 sends ":SAMP:COUN 10" and makes readSamples wait for 160
        // bytes.
        if (count > 0 && count <= 1024) {
            sampleCount = count;
            s = ":SAMP:COUN " + count + "\r\n";
            cmd = s.getBytes();
            try {
                write(cmd);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            System.err.println("Wrong Sample Count Setting, 1<=sampleCount<=1024");
        }
    }

    public final double getLineFrequency() {
        return lineFrequency;
    }

    public final void setMeasureMode(MeasureMode m) {
        String s;
        // Clearing the buffer first drops any unread reply, so a later read does not parse bytes
        // that arrived before this call.
        receiveBuffer.removeAllElements();
        byte[] cmd;
        s = ":CONF:";
        // For example, VOLTAGE_AC builds ":CONF:VOLT:AC", which is sent with CR LF; the console
        // echo below leaves the line ending off.
        switch (m) {
            case VOLTAGE_AC:
                s += "VOLT:AC";
                break;
            case VOLTAGE_DC:
                s += "VOLT:DC";
                break;
            case CURRENT_AC:
                s += "CURR:AC";
                break;
            case CURRENT_DC:
                s += "CURR:DC";
                break;
            case RESISTANCE_2PT:
                s += "RES";
                break;
            case RESISTANCE_4PT:
                s += "FRES";
                break;
            case PERIOD:
                s += "PER";
                break;
            case FREQUENCY:
                s += "FREQ";
                break;
            case TEMPERATURE:
                s += "TEMP";
                break;
            case CONTINUITY:
                s += "CONT";
                break;
            case DIODE:
                s += "DIOD";
                break;
            default:
                s += "VOLT:DC";
                break;
        }
        cmd = (s + "\r\n").getBytes();
        try {
            write(cmd);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println(s);
    }

    /**
     * Triggers a reading and waits for sampleCount values of 16 bytes each.
     *
     * @return Array of sampleCount values. Values that could not be read or
     * parsed stay NaN.
     */
    public final double[] readSamples() {
        // Every slot starts as NaN, so a timeout or a reply that fails to parse shows up as NaN
        // rather than zero.
        double[] ret = new double[sampleCount];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Double.NaN;
        }

        // Emptying the buffer first means that the byte count below covers only this reply.
        receiveBuffer.removeAllElements();

        DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        df.format(MathDspUtils.roundToDigits(((50 / lineFrequency) * 0.4), 2));
        
        String[] cmd = new String[]{
            ":READ?",
        };
        for (int i = 0; i <= 0; i++) {
            try {
                write((cmd[i] + "\r\n").getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        long start = System.currentTimeMillis();
        int c = 0;
        byte[] rec;
        // Polls every 200 ms for 16 bytes per sample, for up to 2000 polls, which is about 400 s.
        // With sampleCount 3 it waits for 48 bytes.
        while ((receiveBuffer.size() < 16 * sampleCount) && (c++ < 2000)) {
            MathDspUtils.sleepMillis(200);
        }
        if (c < 2000) {
            System.out.println("runTime: " + (System.currentTimeMillis() - start) / (double) 1000 + "s");
            for (int j = 0; j < sampleCount; j++) {
                rec = new byte[16];
                // Each value is taken from the first 15 bytes of its 16-byte slot; the last
                // element of rec is never written and stays zero.
                for (int i = 0; i < 15; i++) {
                    rec[i] = receiveBuffer.remove(0);
                }
                receiveBuffer.remove(0); // remove last value "\n"
                try {
                    // A malformed value keeps its NaN, and parsing moves on to the next slot.
                    ret[j] = Double.parseDouble(new String(rec));
                } catch (NumberFormatException e) {
                }
            }
            return ret;
        } else {
            // On timeout every value is still NaN and the received bytes stay in the buffer.
            MathDspUtils.sleepMillis(1000);
            MathDspUtils.printTimestamped("TimeOut @ Ketihley");
            return ret;
        }
    }

    public final double readValue() {
        // Sends ":DATA?" and waits for at least 16 bytes, for up to 100 polls of 10 ms, about 1 s.
        receiveBuffer.removeAllElements();
        double ret = Double.NaN;
        String[] cmd = new String[]{":DATA?"};
        try {
            write((cmd[0] + "\r\n").getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        int c = 0;
        byte[] rec;
        while ((receiveBuffer.size() < 16) && (c++ < 100)) {
            MathDspUtils.sleepMillis(10);
        }
        if (c < 100) {
            // Takes everything received by then, which can be more than 16 bytes, and parses it as
            // one number; text that does not parse leaves NaN.
            rec = new byte[receiveBuffer.size()];
            for (int i = 0; i < rec.length; i++) {
                rec[i] = receiveBuffer.remove(0);
            }
            try {
                ret = Double.parseDouble(new String(rec));
            } catch (NumberFormatException e) {
            }
            return ret;
        } else {
            MathDspUtils.sleepMillis(100);
            MathDspUtils.printTimestamped("TimeOut @ Keithley");
            return ret;
        }
    }

    public final void reset() {
        String[] cmd = new String[]{
            "*RST",
            "*CLS"
        };
        // Sends *RST and then *CLS, the IEEE 488.2 reset and clear-status commands. A failed write
        // is logged and the next command is still sent.
        for (int i = 0; i < cmd.length; i++) {
            try {
                write((cmd[i] + "\r\n").getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
