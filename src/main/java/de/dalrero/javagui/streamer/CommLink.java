package de.dalrero.javagui.streamer;

import de.dalrero.mathdsp.hardware.Device;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.datastream.DataStreamParser;
import de.dalrero.mathdsp.datastream.InterfaceChecker;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.serial.PureCommSerialPort;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the device communication including links to the
 * communication interface API.
 *
 */
public final class CommLink implements PropertyChangeListener {
    private volatile boolean globalDataReady = false;

    /** Wait for an acknowledge after sending */
    private boolean waitAck = true;
    /**
     * Represent the communication interface including driver and hardware
     * link.
     */
    private Connection transceiver = null;
    /** The controller whose connection and device handler the link serves */
    private MainController controller;
    private boolean busy;
    /** Represent the binary datastream from the connected device */
    private InterfaceChecker dataStream;
    /**
     * Parser that converts the binary datastream into measured values or
     * system feedback.
     */
    private DataStreamParser dataStreamParser;
    /** Guards exclusive access to the device communication */
    private Semaphore lock;
    /** The default timeout waiting for an acknoledge feeback */
    private int defaultSleepCounter = 400;

    /** 
     * Create new object that is responsible for the device communication
     * 
     * @param    controller    the main controller
     */
    public CommLink(final MainController controller) {
        this.controller = controller;
        this.busy = false;
        this.lock = new Semaphore(1);
    }

    /** 
     * Select the interface that is required for the device communication.
     * 
     * 0  USB
     * 1  TCP/IP
     * 2  serial_data
     * 3  USB3
     * 
     * @param    comtype    interface that should be used for communication
     */
    public final void selectInterface(final int comtype) {
        if (comtype == 0) {
            System.out.println("trans wird auf USB interface gesetzt");
            transceiver = new FT_Transceiver();
        } else if (comtype == 1) {
            System.out.println("");
            transceiver = new EthernetConnection();
        } else if (comtype == 2) {
            System.out.println("trans wird auf serial interface gesetzt");
            transceiver = new JSerialCommSerialPort();
        } else if (comtype == 3) {
            System.out.println("trans wird auf USB3 interface gesetzt");
            transceiver = new ComUsb3();
        } else {
            System.out.println("set communication interface"
                    + " should be implemented for that case!");
        }
        dataStream = new InterfaceChecker(transceiver);
    }

    /** 
     * Returns the hardware link object that is used for the Java - USB
     * communication.
     * 
     * @return   The Java - USB communication link 
     */
    public final Connection getTransceiver() {
        return transceiver;
    }

    /** 
     * Returns the location of the communication interface.
     * 
     * @return   the location of the communication interface
     */
    public final Object getData() {
        return transceiver.getLocation();
    }

    /** 
     * Returns {@code true} if the communication link to the device was
     * established.
     * 
     * @return   is the communication link ready?
     */
    public final boolean isReady() {
        return transceiver.isConnected();
    }

    /**
     * While on, every data frame (not a 0x18 status frame) marks the connected device as data
     * ready ({@link Device#markDataReady()}); streamers wait for the first value with it.
     */
    public final void setGlobalDataReady(final boolean on) {
        this.globalDataReady = on;
    }

    /** 
     * Lock access to the communication with the device. Prevents multi
     * threading measuring. 
     */
    public final void lock() {
        try {
            lock.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /** 
     * Unlock access to the communication with the device. 
     */
    public final void unlock() {
        lock.release();
    }

    /** 
     * Set the Request to send (RTS) value of the communication interface. 
     * 
     * @param    b    true/false == high/low level
     */
    private void setRts(final boolean b) {
        ((FT_Transceiver) transceiver).setRtsState(b);
    }

    /** 
     * Closes the communication connection and disconnect the objects that 
     * are involved with device setup from the serial connection.
     */
    public final void closePort() {
        dataStream.deleteObserver(dataStreamParser);
        MathDspUtils.printTimestamped("close port ... dataStreamParser deleted");
        dataStream.stop();
        transceiver.disconnect();
    }

    /** 
     * Sends an empty buffer without waiting for an acknowledge.
     */
    public final void flushBuffer() {
        byte[] out = {};
        this.waitAck = false;
        this.sendBytes(out);
        this.waitAck = true;
    }

    /** 
     * Fetches the device id without checking the additional features.
     */
    public final void resetStream() {
        this.fetchMeasurement(false);
    }

    /** 
     * Sends an empty buffer and waits until the parser reports a device id
     * that differs from the one known before sending, then passes it to the
     * controller.
     * 
     * @param    checkAdditionalFeature    should the device check its
     *                                     additional features?
     */
    public final void fetchMeasurement(final boolean checkAdditionalFeature) {
        byte[] out = {};
        DeviceFirmwareInfo tmpId = dataStreamParser.getDeviceId();
        this.waitAck = false;
        this.sendBytes(out);
        this.waitAck = true;
        int t = 0;
        while ((dataStreamParser.getDeviceId() == tmpId) && (t++ < 300)) {
            MathDspUtils.sleepMillis(10);
        }
        if (dataStreamParser.getDeviceId() != null) {
            if (controller.getConnection() == null) {
                controller.createDeviceSetup(dataStreamParser.getDeviceId());
            }
            controller.updateDeviceId(dataStreamParser.getDeviceId());
            if ((controller.getConnection() != null)
                    && (controller.getConnection().getHandler() != null) && checkAdditionalFeature) {
                controller.getConnection().getHandler().setDeviceId(dataStreamParser.getDeviceId());
                controller.getConnection().getHandler().checkAdditionalFeatures();
            }
        }
    }

    /** 
     * Requests the device id from the connected device. 
     * 
     * @return    the device id if one was received, otherwise {@code null}
     */
    public final DeviceFirmwareInfo pollNextFrame() {
        byte[] out = {};
        this.waitAck = false;
        this.sendBytes(out);
        this.sendBytes(new byte[]{});
        MathDspUtils.sleepMillis(1000);
        this.sendBytes(out);
        this.waitAck = true;
        MathDspUtils.sleepMillis(1000);
        int t = 0;
        while ((dataStreamParser.getDeviceId() == null) && (t++ < 300)) {
            MathDspUtils.sleepMillis(10);
        }
        this.sendBytes(new byte[]{});
        if (dataStreamParser.getDeviceId() != null) {
            return dataStreamParser.getDeviceId();
        } else {
            return null;
        }
    }

    /** 
     * Opens the serial port. Allocates the corresponding classes for
     * device setup (value population depending on the connected device)
     * and device measurement (measured values)..
     */
    public final boolean openSerialPort(final String port) {
        if (transceiver.getName() == EthernetConnection.DEFAULT_NAME) {
            ((EthernetConnection) transceiver).setHost(port);
            ((EthernetConnection) transceiver).setPort(5000);
            if (!transceiver.connect(port)) {
                return false;
            }
        } else if (port.equals(JSerialCommSerialPort.placeholderName)){
            return false;
        }
        else {
            if (!transceiver.connect(port)) {
                System.err.println("openPort " + port
                    + " was not successfull");
                return false;
            }
        }
        // the parser notifies propertyChange(PropertyChangeEvent evt)
        // for each parsed dataset
        dataStreamParser = new DataStreamParser();
        dataStreamParser.addListener(this);
        dataStream.addObserver(dataStreamParser);
        MathDspUtils.printTimestamped("open port ... dataStreamParser added");
        dataStream.start();
        return true;
    }

    /** 
     * Opens the TCP port.
     */
    public final boolean openTcpPort(final String ipaddress, final int port) {
        if (transceiver.getName() == EthernetConnection.DEFAULT_NAME) {
            ((EthernetConnection) transceiver).setHost(ipaddress);
            ((EthernetConnection) transceiver).setPort(port);
            if (!transceiver.connect(port)) {
                return false;
            }
            
            // the parser notifies propertyChange(PropertyChangeEvent evt)
            // for each parsed dataset
            dataStreamParser = new DataStreamParser();
            dataStreamParser.addListener(this);
            dataStream.addObserver(dataStreamParser);
            MathDspUtils.printTimestamped("open port ... dataStreamParser added");
            dataStream.start();
            return true;
        } 
        return false;
    }

    /** 
     * Opens the usb port and set up the communication 
     * Configure D2XX connection for selected device.
     */
    public final boolean openUsbDevice(final long deviceLoc) {
        if (!transceiver.connect(deviceLoc)) {
            return false;
        }
        // only the FTDI interface needs further configuration
        if (transceiver instanceof FT_Transceiver) {
            if (!((FT_Transceiver) transceiver).configureBaudRate(768000)) {
                return false;
            }
            if (!((FT_Transceiver) transceiver).configureDataFormat(8, 0, 0)) {
                return false;
            }
            if (!((FT_Transceiver) transceiver).setDefaultBitMode()) {
                return false;
            }
            this.setWaitEnabled(true);
            MathDspUtils.sleepMillis(100);
            ((FT_Transceiver) transceiver).clearInput();
            ((FT_Transceiver) transceiver).setRtsState(true);
        }
        // the parser notifies propertyChange(PropertyChangeEvent evt)
        // for each parsed dataset
        dataStreamParser = new DataStreamParser();
        dataStreamParser.addListener(this);
        dataStream.addObserver(dataStreamParser);
        MathDspUtils.printTimestamped("open port ... dataStreamParser added");
        dataStream.start();
        this.setWaitEnabled(false);
        return true;
    }

    /** 
     * Sends a command to the connected device and waits for an
     * acknowledge.
     * 
     * @param    stateOut    integer array of the state command
     * 
     * @return    success of the sending of the command
     */
    public final boolean sendCommandAndWaitAck(final int[] stateOut) {
        boolean wasSend = true;
        this.setWaitEnabled(true);
        controller.getConnection().getHandler().resetAck();
        this.sendCommand(stateOut);
        int t = 1000;
        while (!controller.getConnection().getHandler().isAckReceived() && (t-- > 0)) {
            MathDspUtils.sleepMillis(10);
        }
        if (t <= 0) {
            System.out.println("no acknoledge after 10 sek: "
                    + Arrays.toString(stateOut));
            wasSend = false;
        }
        this.setWaitEnabled(false);
        return wasSend;
    }

    /** 
     * Send a command to the connected device.
     * 
     * @param    sendBuff    the send integer buffer
     * 
     * @return    success of the sending of the command
     */
    public final boolean sendCommand(final int[] sendBuff) {
        return sendCommandWithRetry(sendBuff, defaultSleepCounter);
    }

    /** 
     * Send a command to the connected device.
     * 
     * @param    sendBuff    the send integer buffer
     * @param    timeout    the timeout waiting for an answer
     * 
     * @return    success of the sending of the command
     */
    public final boolean sendCommandWithRetry(final int[] sendBuff,
            final int timeout) {
        byte[] byteCopy = new byte[sendBuff.length];
        for (int i = 0; i < byteCopy.length; i++) {
            byteCopy[i] = (byte) sendBuff[i];
        }
        return sendBytesWait(byteCopy, timeout);
    }

    /** 
     * Writes bytewise the byteOut array to target device. writes the whole
     * byte buffer to the connected device.
     * 
     * @param    byteOut    the send buffer
     * 
     * @return    success of the sending of the command
     */
    public final boolean transmit(final byte[] byteOut) {
        return sendBytes(byteOut);
    }

    /** 
     * Writes bytewise the byteOut array to target device. writes the whole
     * byte buffer to the connected device. Waits for an acknoledge feedback.
     * 
     * @param    byteOut    the send buffer
     * @param    timeout    the timeout for the acknoledge
     * 
     * @return    success of the sending of the command
     */
    public final boolean transmitWithWait(final byte[] byteOut,
            final int timeout) {
        return sendBytesWait(byteOut, timeout);
    }

    /** 
     * Writes bytewise the byteOut array to target device. writes the whole
     * byte buffer to the connected device.
     * 
     * @param    byteOut    the send buffer
     * 
     * @return    success of the sending of the command
     */
    public final boolean transmitAll(final byte[][] byteOut) {
        for (int i = 0; i < byteOut.length; i++) {
            if (!sendBytes(byteOut[i])) {
                return false;
            }
        }
        return true;
    }

    /** 
     * Disables waiting for an acknowledge. 
     * 
     * @param    ignore    should the acknowledge be ignored?
     */
    public final void setWaitEnabled(final boolean ignore) {
        this.waitAck = !ignore;
    }

    /** 
     * Write the byteOut array to target device. writes the whole byte buffer
     * to the connected device.
     * 
     * @param    byteOut    the send buffer
     * 
     * @return    success of the sending of the command
     */
    private boolean sendBytes(final byte[] byteOut) {
        return sendBytesWait(byteOut, defaultSleepCounter);
    }

    /** 
     * Write the byteOut array to target device. writes the whole byte buffer
     * to the connected device.
     * 
     * @param    byteOut    the send buffer
     * @param    sleepCounter    the max sleep for acknowledge
     * 
     * @return    success of the sending of the command
     */
    private boolean sendBytesWait(final byte[] byteOut,
            final int sleepCounter) {
        
        if (byteOut == null) {
            if (controller.debug) {
                System.out.println("warning ... trying to send null");
            }
            return false;
        }
        try {
            if (this.waitAck) {
                this.controller.getConnection().getHandler().resetAck();
            }
            if (this.waitAck) {
                this.controller.getConnection().getHandler().resetNack();
            }
            
            CommLink.this.transceiver.write3(byteOut);
            int t = 0;
            if (CommLink.this.waitAck) {
                while (!CommLink.this.controller.getConnection().getHandler().isAckReceived() && (t++ < sleepCounter)) { // one iteration sleeps 5ms
                    try {

                         TimeUnit.MILLISECONDS.sleep(5);

                        if (CommLink.this.controller.getConnection().getHandler().isNackReceived()) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        return true;
                    }
                }
                if (!CommLink.this.controller.getConnection().getHandler().isAckReceived()) {
                    throw new IOException();
                }
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            MathDspUtils.printTimestamped("" + MathDspUtils.bytesToHex(byteOut));
            return false;
        }
    }

    /**
     * Handles the events of the data stream parser: parsed datasets and
     * requests to clear the input buffer.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();

        if (propertyName == DataStreamParser.getParsedDataProperty()) {
            int[] data = (int[]) evt.getNewValue();
            if (data[0] != 0x17) {
                try {
                    if (controller.getConnection() != null) {
                        controller.getConnection().execute(data[0], Arrays.copyOfRange(data, 2, data.length - 1));
                        if (globalDataReady && data[0] != Device.STATUS_TAG && controller.getConnection().getHandler() != null) {
                            controller.getConnection().getHandler().markDataReady();
                        }
                    } else {
                        System.out.println("No device initialized");
                    }
                } catch (MessageException ex) {
                    reportError("DeviceRestartedException", data, ex);
                } catch (TimeoutException ex) {
                    reportError("OverCurrentException", data, ex);
                } catch (ConnectionException ex) {
                    reportError("OverVoltageException", data, ex);
                } catch (DeviceException ex) {
                    reportError("DataHoldUpException", data, ex);
                } catch (NullPointerException ex) {
                    reportError("null", data, ex);
                } catch (ChannelException ex) {
                    reportError("UnderCurrentException", data, ex);
                } catch (CommandException ex) {
                    reportError("UnderVoltageException", data, ex);
                }
            } else {
                // binary data frame
                int t = 0;
                while ((dataStreamParser.getFrame() == null) && (t++ < 300)) {
                    MathDspUtils.sleepMillis(10);
                }
                if (dataStreamParser.getFrame() != null) {
                    controller.handleFrame(dataStreamParser.getFrame());
                }
            }

        } else if (propertyName == DataStreamParser.getClearBufferProperty()) {
            System.out.println("clearInput");
            if (this.transceiver.getName() == FT_Transceiver.typeName) {
                this.setRts(false);
                ((FT_Transceiver) this.transceiver).clearInput();
                this.setRts(true);
            } else if (this.transceiver.getName() == EthernetConnection.DEFAULT_NAME) {
                ((EthernetConnection) this.transceiver).clearInput();
            } else {
                if (!(this.transceiver instanceof PureCommSerialPort)) {
                    // jSerialComm or USB3
                    this.transceiver.clearInput();
                }
                else {
                    ((PureCommSerialPort) this.transceiver).clearInput();
                }
            }
        } else {
            MathDspUtils.printTimestamped("PropertyChangeEvent from datastreamparser should be handeled in Transmit2");
        }
    }

    private static void reportError(final String e, final int[] data,
            final Exception ex) {
        ex.printStackTrace();
        MathDspUtils.printTimestamped("" + data[0] + " causes an error (" + e + "):");
        MathDspUtils.printTimestamped(MathDspUtils.intsToHex(data));
    }

    /**
     * Binds the runtime {@link #dataStream} interface to the corresponding
     * device object of the controller.
     */
    public final void bindDevice() {
        if ((controller.getConnection() != null) && (dataStream != null)) {
            if (controller.getConnection().getHandler() != null) {
                dataStream.setDevice(controller.getConnection().getHandler());
                // the streamers start and stop the device through the measurement control
                MeasurementControl.getInstance().initialize(controller, controller.getConnection().getHandler());
            }
        }
    }
}
