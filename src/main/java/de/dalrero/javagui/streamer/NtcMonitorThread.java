package de.dalrero.javagui.streamer;

import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Polls one sensor's value-4 command at a fixed interval for as long as the owner's monitoring
 * flag for that sensor stays true and the thread is the sensor's monitor. The interval is fixed
 * when the thread is made.
 */
final class NtcMonitorThread extends Thread {
    
    NtcMonitorThread(MeasurementControl owner, String name, int sensor, long interval) {
        super(name);
        this.owner = owner;
        this.sensor = sensor;
        this.interval = interval;
    }

    private int sensor;
    private long interval;
    private MeasurementControl owner;
    
    @Override
    public final void run() {
        
        // monitoring is a plain array read without synchronisation, so this thread may see a
        // change late.
        while (owner.monitoring[sensor - 1] && owner.monitorThreads[sensor - 1] == this) {
            try {
                int[] cmd = owner.device.getNtcController().buildTempRequest(sensor);
                
                if (!(owner.controller.getCommLink().sendCommand(cmd))) {
                    owner.setErrorCode(36);
                    if (cmd != null) {
                        owner.setCommand(cmd);                        
                    }
                }
                
                // The long interval is cast to int, so values above Integer.MAX_VALUE wrap.
                MathDspUtils.sleepMillis((int) interval);
            } catch (Exception e) {
                MathDspUtils.printTimestamped("unknown Exception while measuring");
                e.printStackTrace();
            }
        }

    }
    
    
}
