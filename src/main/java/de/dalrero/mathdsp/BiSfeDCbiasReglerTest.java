/*
 * Simulates a DC-bias control loop on a voltage divider. measureVoltage drives the divider with
 * the current bias and returns a noisy reading, and adjustBias moves bias by the distance between
 * that reading and targetVoltage. Both methods share the instance fields, so each step must
 * measure before it adjusts, as main does. main plots two runs of 200 steps, the second after the
 * DUT resistance changes, to show how the loop settles for each divider ratio.
 */
package de.dalrero.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.plotter.PlotWindow;

public class BiSfeDCbiasReglerTest {
    
    /**
     * adjustBias changes only bias. measureVoltage reads bias and rewrites vDUT, iDUT and
     * measuredVoltage, which adjustBias and getDutVoltage then read.
     */
    private double 
            supplyVoltage=140, // Versorgungsspannung
            initialOffset=0,
            baseline=0,
            bias=4.0, // DC-Bias, wird nachgeregelt
            noiseOffset=0.003, // Offset der Messung
            thermalFactor=0.011,
            noiseSigmaA=0.001,
            noiseSigmaB=0.0001,
            dutResistance=1, //Ohm
            seriesResistance=330, //Ohm
            iDUT, // Strom durch DUT
            sourceVoltage =0, 
            measuredVoltage =0, // gemessener, verrauschter Wert
            lastMo=0,
            gain=1,
            vDUT=0,
            targetVoltage=0;
/////////////////////////////////////////////////
    public final double getDutVoltage(){return vDUT;}
/////////////////////////////////////////////////
    public final void setDutResistance(double rdut){ this.dutResistance = 50000;}
/////////////////////////////////////////////////    
    public final double measureVoltage() {
        sourceVoltage = 0.0 + bias;
        // With 1 Ω and 330 Ω the ratio is 1/331, so the starting bias of 4.0 gives about 0.0121 V
        // at the DUT.
        vDUT = ((dutResistance/(dutResistance+seriesResistance))*sourceVoltage); // Spannung an DUT (spannungsteiler)
        iDUT = vDUT/dutResistance;
        //Messen
        Statistics.normal(0, noiseSigmaA); // Ergebnis wird nicht verwendet
        // Because of noiseOffset, the reading reaches 0 only when vDUT is near -0.003. A target of
        // 0 therefore drives bias negative, to about -0.99 in the 1 Ω case.
        measuredVoltage = gain * vDUT + noiseOffset + 0.0 + Statistics.normal(0, noiseSigmaB);
        return measuredVoltage;
    }
//////////////////////////////////////////////////
    public final void adjustBias(){
        double delta=0.0;
        delta+=targetVoltage;
        delta-=measuredVoltage;
        // Prüfen, ob Signal nahe Ziel
        if(Math.abs(delta)>3e-4){
            // The whole error is added to bias, but the reading moves by only the divider ratio
            // times that step. At 1/331 the error shrinks by about 0.3 % per call, while at 50000
            // Ω (ratio about 0.9934) it nearly vanishes in one call. Errors of 3e-4 or less leave
            // bias unchanged.
            bias+=delta;
        }
    }
/////////////////////////////////////////////////
    private void resetTarget(double bias){
        // setzt den Zielwert zurück
        targetVoltage=0;
    }
////////////////////////////////////////////////////////
    public static void main(String[] args) {
         new Thread(){
            public void run(){
                BiSfeDCbiasReglerTest vc = new BiSfeDCbiasReglerTest();
                Signal vDUT = new Signal("vDUT");
                Signal vDUTm = new Signal("vDUT gemessen");
                Signal targetReached = new Signal("1:OK -1:notOK");
                int val = 200;
                PlotWindow pw;
                (pw = new PlotWindow(vDUTm)).updateSignal(0, vDUT);
                pw.addSignalPlotter(targetReached);
                pw.showWindow();
                vc.resetTarget(0);
                for (int i = 0; i < val; i++) {
                        // getDutVoltage returns vDUT from the previous measureVoltage call. This
                        // trace therefore lags the measured one by one step and starts at 0.
                        vDUT.addSample(i, vc.getDutVoltage());
                        vDUTm.addSample(i, vc.measureVoltage());
                        // Any reading below 1e-3 counts as reached, including negative ones,
                        // because no absolute value is taken.
                        if(vDUTm.getY()[i]<1e-3)targetReached.addSample(i, 1);
                        else targetReached.addSample(i, -1);
                        vc.adjustBias();
                        pw.repaint();
                }
                // From here the divider ratio is 50000/50330, so the second loop shows the
                // fast-settling case.
                vc.setDutResistance(50000);
                for (int i = val; i < 2*val; i++) {
                        vDUT.addSample(i, vc.getDutVoltage());
                        vDUTm.addSample(i, vc.measureVoltage());
                        if(vDUTm.getY()[i]<1e-3)targetReached.addSample(i, 1);
                        else targetReached.addSample(i, -1);
                        vc.adjustBias();
                        pw.repaint();
                }
            }
        }.start();
    }
}
