/*
 * Drives the NTC sensors of a PcM1909Device found inside an Isx5Device. initialize locates that
 * sub-device, observes it, selects its channel and switches every sensor off. The command methods
 * build PcM1909Device commands and send them over the controller's link, recording error 36 when a
 * send fails. Replies arrive through update, which copies each flagged value into the Swing fields
 * held in NtcViewState and appends monitoring values to a plotted signal, optionally saving it.
 * setViewFields must bind those fields before startAll or any notification, because the default
 * view state holds only the active and registered flags.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.nio.file.Paths;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public final class NtcManager extends MeasurementThread implements Observer {
    
    /**
     * Created when the class loads; getInstance returns this single object.
     */
    private static final NtcManager instance = new NtcManager();
    
    /**
     * Static flags: initialized marks a finished initialize, and viewInitialized makes
     * setViewFields a one-time call.
     */
    private static boolean initialized = false;
    private static boolean viewInitialized = false;
    
    private PcM1909Device pcm;
    private MeasurementSetup2 currentSetup;
    
    private String outputDir;
    /**
     * 1-based position of the PcM1909Device in the Isx5Device's device list, used to select its
     * channel.
     */
    private int pcmIndex;
    
    /**
     * Holds the bound Swing fields, the plot and the per-sensor flags; the default version made in
     * initialize has null field arrays.
     */
    private NtcViewState viewState;
    
    final class NtcViewState{
        public JTextField[] betaFields;
        public JTextField[] refFields;
        public JTextField[] tnFields;
        public JTextField[] tempFields;
        public JTextField[] tempMonitoringFields;
        public Signal[] tempSignals;
        
        public JCheckBox[] autoSaveBoxes;
        public JSpinner[] timeIntervalSpinners;
        public Plotter plot;
        
        public int index = 0;
        public int count = 0;
        /**
         * Zero until the first setSensorActive call; sample times in update are milliseconds after
         * it.
         */
        public long startTime = 0;
        /**
         * Per-sensor on or off state as last set; registered marks signals already added to the
         * device view. Both arrays are sized by PcM1909Device.sensorCount.
         */
        public boolean[] active;
        public boolean[] registered;
        
        public NtcViewState(JTextField[] ntcBetaFieldArray, JTextField[] ntcRefFieldArray,
                JTextField[] ntcTnFieldArray, JTextField[] ntcTempFieldArray, 
                JTextField[] ntcTempMonitoringFieldArray, Signal[] tempSigNtcArray, 
                JCheckBox[] autoSaveCheckboxNtcArray, JSpinner[] timeIntervallSpinnerNtcArray, Plotter plot2dNtc) {

            active = new boolean[PcM1909Device.sensorCount];
            for(int i = 0; i<active.length; i++){
                active[i] = false;
            }
            registered = new boolean[PcM1909Device.sensorCount];
            for(int i = 0; i<registered.length; i++){
                registered[i] = false;
            }
            this.betaFields = ntcBetaFieldArray;
            this.refFields = ntcRefFieldArray;
            this.tnFields = ntcTnFieldArray;
            this.tempFields = ntcTempFieldArray;
            this.tempMonitoringFields = ntcTempMonitoringFieldArray;
            this.tempSignals = tempSigNtcArray;
            
            
            this.autoSaveBoxes = autoSaveCheckboxNtcArray;
            this.timeIntervalSpinners = timeIntervallSpinnerNtcArray;
            this.plot = plot2dNtc;
        }
        public NtcViewState(){
            active = new boolean[PcM1909Device.sensorCount];
            for(int i = 0; i<active.length; i++){
                active[i] = false;
            }
            registered = new boolean[PcM1909Device.sensorCount];
            for(int i = 0; i<registered.length; i++){
                registered[i] = false;
            }
        }
    }
    
    //____Constructor_&_Singleton_pattern
    private NtcManager() {
        super("StreamerPCM");
    }
    
    public static NtcManager getInstance() {      // get the only object available
      return instance;
    }
    
    
    
    /**
     * Only the first call, and one with a new device (a reconnect makes one), have any effect. The
     * device must be an Isx5Device, or the cast throws.
     */
    public final void initialize(MainController controller, Device device) {
        if (initialized && device == this.device) {
            return;
        }
        
        this.controller = controller;
        this.device = device;
        Vector<Device> deviceVector = ((Isx5Device)device).getDevices();
        
        // Auto-saved signals go below a folder named from the time of this call, so each new
        // device gets its own folder.
        outputDir = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
        
        // Counts list positions from 1; for example, with [A, PcM1909Device, B] the one step for A
        // leaves 2. With no PcM1909Device the count ends at the list size plus one, and pcm keeps
        // its earlier value.
        int pcmIndex = 1;
        
        for (Device dev : deviceVector) {
            if (dev instanceof PcM1909Device) {
                pcm = (PcM1909Device) dev;
                // Registers update for this sub-device's notifications; the loop stops at the
                // first match.
                pcm.addObserver(this);        
                break;
            }
            pcmIndex++;
        }
        this.pcmIndex = pcmIndex;
        // the fields of the view stay bound over a new device
        if (viewState == null) {
            viewState = new NtcViewState();
        }
        
        int[] cmd = PcM1909Device.buildSelectChannelCommand(pcmIndex);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
        // Every sensor is switched off after the channel select, so a new device starts with
        // nothing active.
        stopAll();
        
        initialized = true;
    }
    
    public final void setViewFields(JTextField[] ntcBetaFieldArray, JTextField[] ntcRefFieldArray,
                JTextField[] ntcTnFieldArray, JTextField[] ntcTempFieldArray, 
                JTextField[] ntcTempMonitoringFieldArray, Signal[] tempSigNtcArray, 
                JCheckBox[] autoSaveCheckboxNtcArray, JSpinner[] timeIntervallSpinnerNtcArray, Plotter plot2dNtc){
    
        // Only the first call binds fields; it replaces the whole view state, so the active,
        // registered and startTime values set earlier start over.
        if (viewInitialized) {
            return;
        }
        
        viewState = new NtcViewState(ntcBetaFieldArray, ntcRefFieldArray, ntcTnFieldArray, ntcTempFieldArray,
                ntcTempMonitoringFieldArray, tempSigNtcArray, autoSaveCheckboxNtcArray, timeIntervallSpinnerNtcArray, plot2dNtc);
        viewInitialized = true;
        
    }
    
    public final void stopAll() {
        for (int sensor = 1; sensor <= PcM1909Device.sensorCount; sensor++) {
            // Interval 1 with active false switches each sensor off; the interval is sent along
            // regardless.
            setSensorActive(sensor, 1, false);
        }
    }
    
    public final void startAll() {
        
        // Everything is switched off first so each sensor restarts with its current spinner
        // interval.
        stopAll();
            
        final int multiplicationFactor = 10;
        for (int sensor = 1; sensor <= PcM1909Device.sensorCount; sensor++) {
            // The spinner value must be an Integer and is multiplied by 10, so 5 becomes an
            // interval of 50; setViewFields must have run, or the spinner array is null.
            int timeInterval = (int) (viewState.timeIntervalSpinners[sensor - 1].getValue()) * multiplicationFactor;
            setSensorActive(sensor, timeInterval, true);
        }
    }
    
    public final void setSensorActive(int sensor, int interval, boolean active) {
        
        // The first call after the view state is made fixes the time origin for all plotted
        // samples.
        if (viewState.startTime == 0) {
            viewState.startTime = System.currentTimeMillis();
        }
        
        // Each sensor's signal is added to the device view's data once, and only when signals are
        // bound.
        if ((viewState.tempSignals != null) && !viewState.registered[sensor - 1]) {
            controller.getMainWindow().getDeviceView().getData().addSignal(viewState.tempSignals[sensor - 1]);
            viewState.registered[sensor - 1] = true;
        }

        if (active) {
            viewState.active[sensor - 1] = true;
        } else {
            viewState.active[sensor - 1] = false;
        }

        // The active flag is updated before sending, so it shows the wished-for state even when
        // the send fails.
        int[] cmd = PcM1909Device.buildSetIntervalCommand(sensor, interval, active);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    /**
     * The request and set methods below differ only in the command builder; a failed send records
     * error 36 and the built command.
     */
    public final void requestValue1(int sensor) {
        int[] cmd = PcM1909Device.buildGetValue1Command(sensor);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void requestValue2(int sensor) {
        int[] cmd = PcM1909Device.buildGetValue2Command(sensor);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void requestValue3(int sensor) {
        int[] cmd = PcM1909Device.buildGetValue3Command(sensor);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void requestValue4(int sensor) {
        int[] cmd = PcM1909Device.buildGetValue4Command(sensor);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void setValue1(int sensor, double val) {
        int[] cmd = PcM1909Device.buildSetValue1Command(sensor, val);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void setValue2(int sensor, double val) {
        int[] cmd = PcM1909Device.buildSetValue2Command(sensor, val);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }
    
    public final void setValue3(int sensor, double val) {
        int[] cmd = PcM1909Device.buildSetValue3Command(sensor, val);
        if (!(controller.getCommLink().sendCommand(cmd))) {
            setErrorCode(36);
            if (cmd != null) {
                setCommand(cmd);                        
            }
        }
    }

    @Override
    public final void update(Observable obs, Object obj) {
        // At most one value type is handled per sensor per notification, checked in order 1 to 5;
        // any other flagged type waits for the next notification, because only the handled flag is
        // cleared.
        for (int sensor = 1; sensor <= PcM1909Device.sensorCount; sensor++) {
            if (pcm.isValidType1(sensor)) {
                // Type 1 fills the beta field, type 2 the ref field, type 3 the tn field and type
                // 4 the temp field.
                viewState.betaFields[sensor - 1].setText(Double.toString(pcm.getValueType1(sensor)));
                pcm.clearValidType1(sensor);
            } else if (pcm.isValidType2(sensor)) {                   
                viewState.refFields[sensor - 1].setText(Double.toString(pcm.getValueType2(sensor)));
                pcm.clearValidType2(sensor);
            } else if (pcm.isValidType3(sensor)) {
                viewState.tnFields[sensor - 1].setText(Double.toString(pcm.getValueType3(sensor)));
                pcm.clearValidType3(sensor);
            } else if (pcm.isValidType4(sensor)) {
                viewState.tempFields[sensor - 1].setText(Double.toString(pcm.getValueType4(sensor)));
                pcm.clearValidType4(sensor);
            } else if (pcm.isValidType5(sensor)) {
                // The monitoring case reads getValueType4; for example, with startTime 1000 and
                // the current time 3500, the sample is added at 2500 ms.
                double value = pcm.getValueType4(sensor);
                viewState.tempMonitoringFields[sensor - 1].setText(Double.toString(value));
                viewState.tempSignals[sensor - 1].addSample((System.currentTimeMillis() - viewState.startTime), value);

                viewState.plot.repaint();
                
                // With auto-save ticked, the whole signal is written again on each new sample, to
                // outputDir/temp under the signal's name.
                if (viewState.autoSaveBoxes[sensor - 1].isSelected()) {
                    Signal sig = viewState.tempSignals[sensor - 1];
                    String path = Paths.get(outputDir, "temp").normalize().toString();
                    Signal[] sigs = {sig};
                    String nme = sigs[0].getName();
                    sigs[0].setName(nme);
                    sigs[0].saveToFile(Paths.get(path, nme).toString());
                    sigs[0].setName(nme);
                }
                pcm.clearValidType5(sensor);
            }
        }
    }

    @Override
    public final Object getSetup() {
        return this.currentSetup;
    }
    @Override
    public final void requestStop(){
        // Stop, reset, pause and stopMeasurement each only switch sensor 1 off; their arguments
        // are not read.
        setSensorActive(1, 1, false);
    }
    
    @Override
    public final void requestReset(boolean doReset) {
        setSensorActive(1, 1, false);
    }
    
    @Override
    public final void setPaused(boolean doPause) {
        setSensorActive(1, 1, false);
    }
    
    @Override
    public final void stopMeasurement() {
        setSensorActive(1, 1, false);
    }
    
    @Override
    public final int[] getProgress() {
        // Progress and state are fixed at 0, and isFinished below never returns true.
        return new int[]{0};
    }
    
    @Override
    public final int[] getState() {
        return new int[]{0};
    }
    
    @Override
    public final boolean isFinished() {
        return false;
    }
    
    @Override
    public final boolean isBusy() {
        return false;
    }
    
    public final boolean isActive(int sensor) {
        return viewState.active[sensor - 1];
    }
    
    public final boolean allActive() {
        // Checks every sensor without stopping early; any inactive one makes the result false.
        boolean isMeasuring = true;
        for (int i = 0; i < PcM1909Device.sensorCount; i++) {
            if (!viewState.active[i]) {
                isMeasuring = false;
            }
        }
        return isMeasuring;
    }
    
    
}
