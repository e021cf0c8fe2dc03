/*
 * Keeps one shared controller for the NTC temperature sensors of the connected device. initialize
 * sizes the per-sensor arrays from the device and subscribes to its NTC controller. Incoming NTC
 * events are re-fired to this object's own listeners, and temperature events are also cached per
 * sensor. The send and save methods build commands through the device's NTC controller and push
 * them over the controller's link, recording error 36 for failed requests and 37 for failed set or
 * save commands. startMonitor spawns an NtcMonitorThread per sensor, which reads the
 * package-visible monitoring and monitorThreads arrays to know when to stop; sensors are numbered
 * from 1 and initialize must run first.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public final class MeasurementControl extends MeasurementThread implements PropertyChangeListener {
    
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance,
     * so all callers share the same sensor arrays.
     */
    private static final MeasurementControl instance = new MeasurementControl();//singleton pattern
    /**
     * Static and set only after a full setup in initialize; together with ntcDevice it decides
     * whether a later call is skipped.
     */
    private static boolean initialized = false;
    /** the device whose NTC values are forwarded */
    private Device ntcDevice;
    
    /**
     * Fires with this object as source; propertyChange passes each incoming NTC event through it
     * unchanged.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    private int sensorCount;
    /**
     * Package-visible because each NtcMonitorThread compares its own slot to itself and exits once
     * it has been replaced.
     */
    Thread[] monitorThreads;
    /**
     * Milliseconds the monitor thread sleeps between requests; the default of 1000 makes a new
     * monitor poll once a second.
     */
    private long[] intervals;
    /**
     * Read by the monitor thread on every loop pass; false makes it exit after its current sleep.
     */
    boolean[] monitoring;
    /**
     * Last temperature received per sensor, NaN until the first ntcTemp event for that sensor.
     */
    private double[] ntcValues;
    /**
     * Codes used here are -1 stopped, 1 running and 3 paused; targetStates holds the wished-for
     * state in the same codes.
     */
    private int[] states;
    private int[] targetStates;

    //____Constructor_&_Singleton_pattern
    private MeasurementControl() {//singleton pattern
        super("StreamerNTC");
        
    }
    
    public static MeasurementControl getInstance() {      // get the only object available
      return instance;
    }
    
    /**
     * The Isx5v2Device case controls the NTCs through the given device; any other active device
     * controls them itself. device is set before the early return, even when the method has
     * already run.
     */
    public final void initialize(MainController controller, Device device) {

        // Commands later go through this.device, but the skip check, sensor count and listener
        // below use the device parameter.
        this.device = controller.getConnection().getHandler();
        if (controller.getConnection().getHandler() instanceof Isx5v2Device) {
            this.device = device;
        }
        
        // Only the first call on a device with NTC sensors sets things up, and a call with a new
        // device (a reconnect makes one), whose NTC values are then forwarded; others return early.
        if (!(device.hasNtc()) || initialized && device == ntcDevice) {
            return;
        }
        ntcDevice = device;
        
        this.controller = controller;
        
        // All arrays are rebuilt for a new device, so states drop back to stopped and older
        // monitor threads exit because their slot in the new monitorThreads array is empty.
        sensorCount = device.getNtcSensorCount();
        monitorThreads = new Thread[sensorCount];
        
        states = new int[sensorCount];
        targetStates = new int[sensorCount];
        intervals = new long[sensorCount];
        monitoring = new boolean[sensorCount];
        ntcValues = new double[sensorCount];
        
        final int intervalDefault = 1000;
        for (int sensor = 0; sensor < sensorCount; sensor++) {
            states[sensor] = -1;
            targetStates[sensor] = -1;
            intervals[sensor] = intervalDefault;
            monitoring[sensor] = false;
            ntcValues[sensor] = Double.NaN;
        }
        
        // The listener is added for each new device, so its events reach propertyChange.
        device.getNtcController().addListener(this);//its a listener behaviour
        
        initialized = true;
    }
    
     //____listener
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        changeSupport.firePropertyChange(evt);
        
        // The event name ends in one digit giving the 1-based sensor; for example "ntcTemp3"
        // splits into type "ntcTemp" and sensor 3, stored at index 2. A name whose last character
        // is not a digit makes Integer.valueOf throw after the event has already been forwarded.
        String type = evt.getPropertyName().substring(0, evt.getPropertyName().length() - 1);
        int sensor = Integer.valueOf(evt.getPropertyName().substring(evt.getPropertyName().length() - 1,
                evt.getPropertyName().length()));
        if (type.equals("ntcTemp")) {
            // The new value must be a Double; the cast unboxes it.
            ntcValues[sensor - 1] = (double) evt.getNewValue();
        }
    }
    
    public final void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    //=================NTCInterFace============
    public final void sendCommandB(int sensor) {
        // reset() runs before each command is built; a failed send sets error 36 and stores the
        // command through setCommand when one was built.
        reset();
                
        int[] cmd = device.getNtcController().buildBetaRequest(sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }

    }
    
    public final void sendCommandC(int sensor) {
        reset();
                
        int[] cmd = device.getNtcController().buildRefRequest(sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
       
    }
    
    public final void sendCommandD(int sensor) {
        reset();
        
        int[] cmd = device.getNtcController().buildTnRequest(sensor);
        
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
                
    }    
    
    public final void sendCommandE(int sensor) {
        reset();        
        
        int[] cmd = device.getNtcController().buildTempRequest(sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
                
    }
    
    /**
     * Set commands carry the value and record error code 37 on failure instead of 36.
     */
    public final void sendValueA(double val, int sensor) {
        reset();
        
        int[] cmd = device.getNtcController().buildBetaSet(val, sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(37);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
        
    }
    
    public final void sendValueB(double val, int sensor) {
        reset();
                        
        int[] cmd = device.getNtcController().buildRefSet(val, sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(37);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
                
    }
    
    public final void sendValueC(double val, int sensor) {
        reset();
        
        int[] cmd = device.getNtcController().buildTnSet(val, sensor);
                
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(37);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
                
    }
    
    public final void saveSettings() {
        // Wait mode is on only while the ACK is awaited and is switched off again at the end, ACK
        // or not.
        controller.getCommLink().setWaitEnabled(true);
        // The ACK flag is cleared before sending so that an earlier ACK cannot end the wait below.
        device.resetAck();
        
        int[] cmd = device.getNtcController().buildSaveRequest();
        
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(37);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
                
        int timeOutCount = 200;//2 seconds max wait time 

        // Polls every 10 ms up to 200 times, about 2 seconds; with no ACK the post-decrement
        // leaves the count at -1.
        while (!device.isAckReceived() && timeOutCount-- > 0) {
            MathDspUtils.sleepMillis(10);
        }
        // On timeout only a message is printed; no error code is set here.
        if (timeOutCount <= 0){
            MathDspUtils.printTimestamped("CommunicationError ... No ACK on save Settings");
        }
        controller.getCommLink().setWaitEnabled(false);
    }
    
    //=================NTCSpecific_Controller============
    public final double getNtcValue(int sensor) {
        // Gives NaN until a temperature event for the sensor arrives; the sensor must lie between
        // 1 and the NTC sensor count.
        return ntcValues[sensor - 1];
    }
    
    public final long getInterval(int sensor) {
        return intervals[sensor - 1];
    }
    
    /**
     * The target keeps the state from before the start. The flag is set true only just before
     * start(), so the new thread's loop sees it. An older monitor for this sensor is not joined;
     * it ends when it next reads the flag, as it is no longer the sensor's monitor.
     */
    public final void startMonitor(int sensor) {
        targetStates[sensor - 1] = states[sensor - 1];
        
        // Clearing the flag first lets any older monitor of this sensor see false and leave its
        // loop.
        monitoring[sensor - 1] = false;                    
        monitorThreads[sensor - 1] = new NtcMonitorThread(this, "NtcMonitoring" 
                + (Integer.toString(sensor - 1)), sensor, intervals[sensor - 1]);
        monitoring[sensor - 1] = true;                    
        monitorThreads[sensor - 1].start();
        
        // The state becomes running at once, whether or not the thread has sent its first request.
        states[sensor - 1] = 1;        
    }
    
    public final void setTargetRunning(int sensor) {
        // Marks only the wished-for state; no thread is started or stopped.
        targetStates[sensor - 1] = 1;
    }
    
    public final void stopMonitor(int sensor) {
        // The previous state becomes the target; clearing the flag ends the monitor after its
        // current sleep, without a join.
        targetStates[sensor - 1] = states[sensor - 1];
        states[sensor - 1] = -1;        
        monitoring[sensor - 1] = false;
    }
    
    public final void setTargetStopped(int sensor) {
        targetStates[sensor - 1] =  -1;
    }
    
    public final void pauseMonitor(int sensor) {
        targetStates[sensor - 1] = states[sensor - 1];
        // Pausing ends the thread just as stopMonitor does, with only the state code 3 differing;
        // a later startMonitor makes a fresh thread.
        states[sensor - 1] = 3;
        monitoring[sensor - 1] =  false;        
    }
    
    public final void setTargetPaused(int sensor) {
        targetStates[sensor - 1] =  3;
    }
    
    public final void setInterval(long interval, int sensor) {
        // Only monitors started after this call use the new value, because each thread copies its
        // interval when it is created.
        intervals[sensor - 1] = interval;
    }
    
    public final boolean isRunning(int sensor) {
        if (states[sensor - 1] == 1) {
            return true;
        }
        return false;
    }
    
    public final boolean isTargetRunning(int sensor) {
        if (targetStates[sensor - 1] == 1) {
            return true;
        }
        return false;
    }
    
    public final boolean isStopped(int sensor) {
        if (states[sensor - 1] == -1) {
            return true;
        }
        return false;
    }
    
    public final boolean isTargetStopped(int sensor) {
        if (targetStates[sensor - 1] == -1) {
            return true;
        }
        return false;
    }
    
    public final boolean isPaused(int sensor) {
        if (states[sensor - 1] == 3) {
            return true;
        }
        return false;
    }
    
    public final boolean isTargetPaused(int sensor) {
        if (targetStates[sensor - 1] == 3) {
            return true;
        }
        return false;
    }

    //=================interface============
    @Override
    public final void stopMeasurement() {
        
    }
    
    
}
