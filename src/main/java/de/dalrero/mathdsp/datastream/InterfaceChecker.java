/*
 * Runs a polling loop on its own thread that reads from a Connection and passes each chunk, as an
 * int array, to this Observable's observers. start creates and launches a CheckerThread, and stop
 * sets a shared stop flag and joins that thread. The thread reads the owner's dataSource, device
 * and changeSupport directly. When the connection reports -1 available, the loop fires a
 * CONNECTION event and calls the type-specific reconnect until it succeeds. setDevice supplies the
 * device used during lost-connection handling.
 */
package de.dalrero.mathdsp.datastream;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.serial.PureCommSerialPort;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.beans.PropertyChangeSupport;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the connection in a background thread and forwards received data to the observers.
 */
public class InterfaceChecker extends Observable {

    /**
     * Building one clears the owner's stop flag, so a stop requested before a new start does not
     * halt the new thread.
     */
    final class CheckerThread extends Thread {

        /**
         * Running total of ints read since this thread was created.
         */
        private int totalSamples = 0;
        private InterfaceChecker owner;

        public CheckerThread() {
            super("InterfaceCheckerThread");
            owner = InterfaceChecker.this;
            InterfaceChecker.this.stopRequested = false;
        }

        @Override
        public final void run() {
            // Time of the last connection-lost log line, so that message is logged at most once a
            // second while the outage lasts.
            long connectionLostLastPrint = 0;
            MathDspUtils.logMessage("InterfaceChecker is running", LOGGER, org.slf4j.event.Level.INFO);
            try {
                while (true) {
                    // The flag is checked once per pass, so stop takes effect only after the
                    // current read, sleep or reconnect attempt returns.
                    if (owner.stopRequested == true) {
                        return;
                    }
                    if ((owner.dataSource.isConnected() == true) && (owner.dataSource.available2() > 0)) {
                        
                        // Reads at most 258 ints per pass: with 600 available, this pass reads 258
                        // and the rest come in later passes.
                        int[] data = new int[(owner.dataSource.available2() <= 258) ? owner.dataSource.available2(): 258];

                        // Observable delivers notifyObservers only when the changed flag is set,
                        // so the flag is set before each chunk is sent.
                        owner.setChanged();
                        
                        owner.dataSource.readInto(data);

                        totalSamples += data.length;

                            // An exception from an observer is logged and fired as
                            // PRINT_INPUT_PANEL, and polling continues rather than ending the
                            // thread.
                            try {
                                owner.notifyObservers(data);
                            } catch (Exception e) {
                                MathDspUtils.logMessage("Error in InterfaceChecker - notifyObservers: " + e, LOGGER, org.slf4j.event.Level.ERROR, e);
                                owner.changeSupport.firePropertyChange(PRINT_INPUT_PANEL_PROPERTY, null, e);

                            }
                    }
                    else if (owner.dataSource.available2() == -1)
                    {
                           // An available count of -1 is treated as a lost connection. The
                           // timestamp check limits the log line, but the CONNECTION event below
                           // fires on every failed pass.
                           if (System.currentTimeMillis() - connectionLostLastPrint> 1000)
                           {
                               connectionLostLastPrint = System.currentTimeMillis();
                               MathDspUtils.logMessage("connection lost", LOGGER, org.slf4j.event.Level.ERROR);
                           }
                           owner.changeSupport.firePropertyChange(CONNECTION_PROPERTY, null, null);
                            
                            boolean reconnectionSuccessfull = false;
                            // Passes the owner's device, which is null until setDevice has been
                            // called.
                            Device.onConnectionLost(device);
                            // Only these four connection types can reconnect; any other type
                            // leaves the flag false, so the loop retries every 100 ms.
                            if (owner.dataSource instanceof FT_Transceiver) {
                                reconnectionSuccessfull = ((FT_Transceiver)owner.dataSource).reconnect();
                            }
                            else if (owner.dataSource instanceof ComUsb3) {
                                reconnectionSuccessfull = ((ComUsb3)owner.dataSource).reconnect();
                            }
                            else if (owner.dataSource instanceof PureCommSerialPort)  {
                                reconnectionSuccessfull = ((PureCommSerialPort)owner.dataSource).reconnect();
                            }
                            else if (owner.dataSource instanceof JSerialCommSerialPort)  {
                                reconnectionSuccessfull = ((JSerialCommSerialPort)owner.dataSource).reconnect();
                            }

                            // After a successful reconnect, the device's restart state is only
                            // logged; the next pass resumes normal reading.
                            if (reconnectionSuccessfull == true) {
                                if (owner.device != null) {
                                    
                                    MathDspUtils.logMessage("data handler: was device restarted in this time " + owner.device.wasRestarted(), LOGGER, org.slf4j.event.Level.INFO);

                                }
                                else
                                {
                                    MathDspUtils.logMessage("data handler: was device restarted in this time? device null ", LOGGER, org.slf4j.event.Level.ERROR);
                                }
                            }
                            else
                            {
                                //pause 100 ms and then try again
                                MathDspUtils.sleepMillis(100);
                            }

                    }
                    else
                    {
                        // Nothing to read, so a short sleep keeps the loop from spinning.
                        MathDspUtils.sleepMillis(10);
                    }
                }
            } catch (Exception e) {
                // Any exception outside the observer call, such as one from the connection, ends
                // the thread, and nothing here restarts it.
                MathDspUtils.logMessage("Error in InterfaceChecker" + e, LOGGER, org.slf4j.event.Level.ERROR, e);
            } finally {
                MathDspUtils.logMessage("InterfaceChecker is stopped. ", LOGGER, org.slf4j.event.Level.INFO);
            }
        }
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceChecker.class);
    
    private final Connection dataSource;
    /**
     * Replaced on every start call; stop joins only the most recent thread.
     */
    private CheckerThread checkerThread;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    public static String CONNECTION_PROPERTY = "CONNECTION";
    public static String PRINT_INPUT_PANEL_PROPERTY = "PRINT_INPUT_PANEL";
    /**
     * Written by start and stop on the caller's thread and read by the polling thread on each
     * pass.
     */
    private boolean stopRequested = false;

    private Device device = null;

    public InterfaceChecker(Connection dataInput) {
        this.dataSource = dataInput;
    }

    /**
     * Returns once the new thread has left NEW, that is once it has been started.
     */
    public final void start() {
        this.checkerThread = new CheckerThread();
        this.checkerThread.start();
        while (this.checkerThread.getState() == Thread.State.NEW) {
            MathDspUtils.sleepMillis(10);
        }
    }

    public final void stop() {
        // The flag is set even when no thread exists, but a later start clears it again in the
        // CheckerThread constructor.
        stopRequested = true;
        if (this.checkerThread == null) {
            return;
        }
        try {
            // Waits up to 10 seconds; a thread still blocked after that is left running and only
            // logged.
            this.checkerThread.join(10000);
        } catch (InterruptedException e) {
            MathDspUtils.logMessage("InterruptedException in stop interface checker" + e.toString(), LOGGER, org.slf4j.event.Level.ERROR, e);
        }
        if (this.checkerThread.getState() != Thread.State.TERMINATED) {
            MathDspUtils.logMessage("could not terminate InterfaceCheckerThread", LOGGER, org.slf4j.event.Level.ERROR);
        }
    }

    /**
     * Stores the device used by the polling thread for lost-connection handling and reconnect
     * logging, and registers it as the connection's listener.
     */
    public final void setDevice(Device device) {
        this.device = device;
        this.dataSource.setListener(device);
        
    }

}
