/*
 * Runs one measurement on a Mince2018Device in its own thread. run empties the device queues and
 * sends the injection, separation, setup-type and counter commands in that order. It then enables
 * measuring, waits for an ACK and polls measurements and spectra until a stop is requested. Each
 * polled measurement and each batch of spectra is queued in resultRows, which takeRows hands out
 * one entry at a time, oldest first. The state moves from 0 (created) to 1 (measuring) and ends at
 * -1 (stopped or failed) or -2 (not connected), which isFinished reports.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup6;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

public final class MeasurementStreamer extends MeasurementThread {
    
    /*===========================================================*
    * Members                                                   *
    * ========================================================= */
    private MeasurementSetup6 measurementSetup;
    private Vector<Object[]> resultRows;

    public MeasurementStreamer(MainController controller, Device subDev, MeasurementSetup6 setup) {
        super("Streamer_Mince");
        
        // A device of another type is only reported here; run casts it to Mince2018Device, which
        // throws ClassCastException for any other type.
        if (subDev instanceof Mince2018Device){
            
        }else{
            MathDspUtils.printTimestamped("Please check the file Streamer_Mince"
                    + " if the casting lines matches the subdevice " + subDev);
        }
        
        this.controller = controller;
        this.device = subDev;
        this.measurementSetup = setup;
        // run only measures while state is still 0, so a stop requested before start makes it
        // return early.
        this.state = 0;
        this.stopRequested = false;
        this.resetRequested = false;
        this.resultRows = new Vector<>();

    }
    
    
    
    @Override
    public final void run() {
        
        // A disconnected device ends the run at once with state -2, before any command is sent,
        // and isFinished then reports true.
        if(!device.isConnected()){
            state = -2;
            return;
        }
        
        // Empties data left in both device queues so that resultRows holds only this run's data.
        while(((Mince2018Device)device).pollSpectra() != null){}
        
        while (((Mince2018Device)device).pollMeasurement() != null){};
        
        resultRows =  new Vector<>();
        
        // A stop requested before this point leaves state at -1, so nothing is sent and the device
        // stays open.
        if (state != 0) {
            return;
        }
        
        try {
            
            boolean successOverall = true;
            
            // Each command is sent only if the one before succeeded; the first failure records its
            // code (10 injection, 11 separation, 13 setup type, 16 counter) with the command, and
            // the chain stops there.
            int[] cmd = Mince2018Device.buildInjectionCmd(measurementSetup.getInjectionDuration(), measurementSetup.getInjectionVoltage());
            if (!(successOverall &=  controller.getCommLink().sendCommand(cmd))) {
                setErrorCode(10);
                setCommand(cmd);     
            }else{
                cmd = Mince2018Device.buildSeparationCmd(measurementSetup.getSeparationDuration(), measurementSetup.getSeparationVoltage());
        
                if (!(successOverall &=  controller.getCommLink().sendCommand(cmd))) {
                    setErrorCode(11);
                    setCommand(cmd);    
                }else{

                    cmd = Mince2018Device.buildSetupTypeCmd(measurementSetup.getAnionType());
        
                    if (!(successOverall &=  controller.getCommLink().sendCommand(cmd))) {
                        setErrorCode(13);
                        setCommand(cmd);
                    }else{ 

                        cmd = Mince2018Device.buildCounterCmd(measurementSetup.getCounter());
        
                        if (!(successOverall &=  controller.getCommLink().sendCommand(cmd))) {
                            setErrorCode(16);
                            setCommand(cmd);
                        }
                    }
                }
            }
            // A failed setup command requests a stop, so finishRun below sends the measure-disable
            // command and closes the device.
            if (!successOverall) {
                requestStop();
            }

            if (stopRequested) {
                finishRun();
                return;
            }
            long timestamp = 0;
            FrequencySpectrum[] frequencySpectrums = new FrequencySpectrum[0];
            
            // 2000 polls of 10 ms give the 20 second limit; the ACK flag is cleared before sending
            // so that only a fresh ACK ends the wait.
            int timeOutCount = 2000;//20 seconds max wait time 

            controller.getCommLink().setWaitEnabled(true);
            controller.getConnection().getHandler().resetAck();
            cmd = Mince2018Device.buildMeasureEnableCmd(true);
            controller.getCommLink().sendCommand(cmd);
                    
            while (!controller.getConnection().getHandler().isAckReceived() && timeOutCount-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
                    
            controller.getCommLink().setWaitEnabled(false);
                    
            // No ACK in time records error 9 with the enable command and ends the run as stopped.
            if (timeOutCount <= 0) {
                setErrorCode(9);
                setCommand(cmd);
                requestStop();
                finishRun();
                return;
            }
                   
            state = 1;
            while (true) {
                if (stopRequested) {
                    finishRun();
                    return;
                }
                // Both queues are polled on each pass, so a measurement row is queued before any
                // spectra from the same pass; the thread sleeps 10 ms only when both were empty.
                double[] measurement = ((Mince2018Device)device).pollMeasurement();
                if (measurement != null) {
                    addRow(measurement);
                }
                frequencySpectrums = ((Mince2018Device)device).pollSpectra();

                if (frequencySpectrums == null && measurement == null) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        interrupt();
                    }
                    continue;
                }
                
                if(frequencySpectrums != null) {

                    FrequencySpectrum[] spectrumCopy = new FrequencySpectrum[frequencySpectrums.length];

                    // Each spectrum is copied before renaming, and all spectra of one batch share
                    // one name; for example the second batch is named with the getName2() value
                    // plus "_2", since timestamp is 1 then.
                    for (int i = 0; i < frequencySpectrums.length; i++) {
                        spectrumCopy[i] = frequencySpectrums[i].copy();
                        spectrumCopy[i].setName(measurementSetup.getName2() + "_" + (timestamp + 1));
                    }

                    resultRows.addElement(spectrumCopy);
                    timestamp++;
                }

            }
            
           
            
        } catch (Exception e) {
            MathDspUtils.printTimestamped("Exception while measuring");
            e.printStackTrace();
            // Any exception in setup or polling ends the run through finishRun, which sets state
            // -1 unless a reset was requested.
            finishRun();
        }
    }
    
    /**
     * A reset skips the stop command and the state change. Otherwise stopMeasurement() sets stopRequested,
     * so this path always ends with state -1, and state 2 is never reached here.
     */
    private void finishRun() {
        if (!resetRequested) {
            stopMeasurement();
            device.closeDevice();
            if (stopRequested) {
                state = -1;
            } else {
                state = 2;
            }
        }
    }
    
    private void addRow(double[] measurement) {
        // Boxes each value so the row fits the Object[] entries of resultRows; an empty
        // measurement gives an empty row.
        Double[] dblArrow = new Double[measurement.length];
        for (int i = 0; i < dblArrow.length; i++) {
            dblArrow[i] = (Double) measurement[i];
        }
        resultRows.addElement(dblArrow);
    }
    
    /**
     * Removes the oldest queued entry and returns it as the only row of a one-row array; that
     * entry is either a Double[] measurement row or a FrequencySpectrum[] batch. The loop runs
     * exactly once, for index 0, and null is returned when the queue is empty.
     */
    public final Object[][] takeRows() {
        Object[][] takenRow = new Object[1][];
        boolean rowsAdded = false;
        for (int i = 0; i <= 0 ; i++) {
            if (resultRows.size() > 0) {
                takenRow[i] = resultRows.remove(0);
                rowsAdded = true;
            }
        }
        if (rowsAdded) {
            return takenRow;
        }
        return null;
    }
    
    @Override
    public final void requestStop() {
        // State -1 is set at once, so isFinished turns true before run has left its loop.
        state = -1;
        stopRequested = true;
    }
    
    @Override
    public final void stopMeasurement() {
        // The disable command is sent without checking its result, and the stop is requested
        // either way.
        controller.getCommLink().sendCommand(Mince2018Device.buildMeasureEnableCmd(false));
        requestStop();
    }
    
    @Override
    public final boolean isFinished() {
        // 2, -1 and -2 are the end states; 0 and 1 count as unfinished.
        if (state == 2 || state == -1 || state == -2) {
            return true;
        }
        return false;
    }
    
    @Override
    public final Object getSetup() {
        return this.measurementSetup;
    }
    
    
}
