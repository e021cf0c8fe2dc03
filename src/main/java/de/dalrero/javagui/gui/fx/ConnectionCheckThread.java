/*
 * Runs an endless background loop that tracks whether the measurement device is powered and, while
 * it is not, tries to reach it through other serial ports. The thread creates the owner's shared
 * power state, attaches a PowerStateListener to it, and then keeps writing polled states into it.
 * Each pass rereads the owner's controlsEnabled, shutDownRequested, autoStart and hardware fields,
 * which other code may change between passes. A reconnect may replace the owner's hardware. Any
 * exception ends the loop and the thread for good.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.serial.PureCommSerialPort;
import de.dalrero.mathdsp.gui.fx.MimetasRuntimeBoardChanger;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

final class ConnectionCheckThread extends Thread {

    final MimetasMainWindow owner;

    ConnectionCheckThread(MimetasMainWindow owner, String name) {
        super(name);
        this.owner=owner;
    }

    @Override
    public final void run() {
        System.err.println("Thread for connection status is started");
        MeasurementWindowMimetasController.applyCompensationType(this.owner.mainController);
        
        // Starting at 0 makes the elapsed-time test true on the first pass, so the device is
        // polled at once.
        long lastPollTime = 0;
        
        try {
            // The power state must exist before the loop reads it. The listener is attached before
            // the first set2, so no polled value goes unobserved.
            this.owner.powerState = new Observable2<>(Boolean.FALSE);
            // Observe changes in boolean value and respond!
            new PowerStateListener(this, this.owner.powerState);
            
            for(;;) {
                // While controls are disabled nothing is polled or opened; the thread only sleeps
                // and checks again.
                if(this.owner.controlsEnabled == false) {
                    MathDspUtils.sleepMillis(MimetasMainWindow.sleepIntervalMs);
                    continue;
                }
                
                // Polling needs an OrganoPlateDevice and either a pending shutdown request or at
                // least maxWaitMs since the last poll. For example, with maxWaitMs at 1000 and the
                // last poll at 5000 ms, the next poll runs at 6000 ms or later.
                if((this.owner.hardware instanceof OrganoPlateDevice) && (this.owner.shutDownRequested 
                        || ((System.currentTimeMillis() - lastPollTime) >= MimetasMainWindow.maxWaitMs))) {
                    if(this.owner.mainController.getConnection() != null) {
                        // An idle device is probed with a fixed three-byte frame, and the transmit
                        // result becomes the power state. A running device is not probed; its
                        // acknowledgement flag is used instead.
                        if(((OrganoPlateDevice)this.owner.mainController.getConnection().getHandler()).isRunningState() == false)
                            this.owner.powerState.set2(this.owner.mainController.getCommLink().transmit(new byte[] { (byte)-47, 0, (byte)-47 }));
                        else
                            this.owner.powerState.set2(((OrganoPlateDevice)this.owner.mainController.getConnection().getHandler()).isWithAck());
                                
                        lastPollTime = System.currentTimeMillis();
                        if(this.owner.powerState.get2().booleanValue() == false) {
                        }
                    }
                    else if(((OrganoPlateDevice)this.owner.hardware).getTypeContactBoard() > 0 || this.owner.powerState.get2().booleanValue()) {
                        // Without a connection, a board type above 0 or a power state still true
                        // is out of date. It is reset to board code 0 and power off, but only when
                        // the board changer asks for a device check.
                        if(MimetasRuntimeBoardChanger.isDeviceCheckRequired()) {
                            ((OrganoPlateDevice)this.owner.hardware).setTypeContactBoardByCode(0);
                            this.owner.powerState.set2(Boolean.valueOf(false));
                        }
                    }
                    // The request is cleared after the pass, so one shutdown request forces only
                    // one immediate poll.
                    this.owner.shutDownRequested = false;
                }
                // Try to connect to other available serial ports automatically
                if(this.owner.autoStart && this.owner.powerState.get2().booleanValue() == false) {
                    // Port scanning works only for the two serial transceiver types. For any other
                    // link, autoStart is switched off, so the message is logged once and scanning
                    // stops until autoStart is set again.
                    if(!(this.owner.mainController.getCommLink().getTransceiver() instanceof PureCommSerialPort) && !(this.owner.mainController.getCommLink().getTransceiver() instanceof JSerialCommSerialPort)) {
                        MathDspUtils.printTimestamped("checkConnectionThread: Device is not connected and interface is not serial interface - check new available devices is not implemented.");
                        this.owner.autoStart = false;
                    }
                    else {
                        this.owner.mainController.getCommLink().getTransceiver();

                        // Now get a list with all available COM ports
                        String[] availPorts = JSerialCommSerialPort.getPortNames();
                        // The port in use is known only for a JSerialCommSerialPort interface; for
                        // other serial interfaces no port is excluded.
                        String usedComPort = (this.owner.mainController.getCommLink().getTransceiver() instanceof JSerialCommSerialPort)
                                ? ((JSerialCommSerialPort)this.owner.mainController.getCommLink().getTransceiver()).getPortName() : null;

                        // A null port list falls through to the normal sleep. An empty one waits
                        // pollIntervalMs instead and starts the next pass.
                        if(availPorts != null) {
                            if(availPorts.length == 0) {
                                MathDspUtils.sleepMillis(MimetasMainWindow.pollIntervalMs);
                                continue;
                            }
                            else {
                                // Try to connect to each available port that is not the one already in use
                                boolean isOpened = false;
                                for(int i = 0; i < availPorts.length; i++) {
                                    // A port is a candidate only if its name contains the port
                                    // prefix and it is neither the port already in use nor the
                                    // placeholder name.
                                    if(availPorts[i].contains(JSerialCommSerialPort.portPrefix) && !availPorts[i].equals(usedComPort)
                                            && !availPorts[i].equals(JSerialCommSerialPort.placeholderName)) {
                                        // Found an available device that is not the one that is already open
                                        MathDspUtils.printTimestamped("try to connect to found available port: " + availPorts[i]);
                                        // On a successful open, the connection's handler becomes
                                        // the owner's hardware and the measurement window's
                                        // device. An OrganoPlateDevice is then initialized, with
                                        // the result written to the power state. The break keeps
                                        // only the first port that opens.
                                        if(isOpened = this.owner.mainController.getCommLink().openSerialPort(availPorts[i])) {
                                            this.owner.mainController.getCommLink().fetchMeasurement(true);
                                            this.owner.hardware = this.owner.mainController.getConnection().getHandler();
                                            this.owner.measurementWindowController.setDevice(this.owner.mainController.getConnection().getHandler());
                                            if(this.owner.mainController.getConnection().getHandler() instanceof OrganoPlateDevice) {
                                                this.owner.powerState.set2(this.owner.mainController.initializeDevice());
                                                // Restore default settings
                                                this.owner.applyDefaultSettings();
                                            }
                                            break;
                                        }
                                        else
                                            MathDspUtils.printTimestamped("return value of openPort was false " + availPorts[i]);
                                    }
                                }
                            }
                        }
                    }
                }

                MathDspUtils.sleepMillis(MimetasMainWindow.sleepIntervalMs);
            }
        }
        catch(Exception ex) {
            System.err.println("Thread for connection status closed ... catched exception:");
            ex.printStackTrace();
        }
    }
}
