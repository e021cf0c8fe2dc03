/*
 * Checks the logarithm lookup of each selected slot: over 1000 rounds it sends a pseudo-random
 * scalar, waits for every slot's LUT result and compares it with log2 of the scalar. Each round
 * clears the result on each device, sends setScalar to all selected slots at once, then polls each
 * device within one shared timeout budget. Differences are plotted per slot against the scalar,
 * next to a red threshold marker. Failures are printed to standard error, and a dialog reports the
 * overall result.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javax.swing.JOptionPane;

final class SlotLogLutCheckThread extends Thread{

    private TestPanel owner;

    SlotLogLutCheckThread(TestPanel owner, String s){
        super(s);
        this.owner = owner;
    }

    @Override
    public final void run(){
        int slotSelection[];
        Signal s1[];
        PlotterWindow pw;
        boolean err;

        // A null selection clears writeLogLutToggle and returns; at the end of the run,
        // checkLogLutToggle is cleared.
        if((slotSelection = owner.selectSlots()) == null){
            owner.writeLogLutToggle.setSelected(false);
            return;
        }

        owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));

        // A fixed seed makes every run test the same 1000 scalars.
        MersenneTwister random = new MersenneTwister(123456789L);

        s1 = new Signal[slotSelection.length];

        // A new plotter window is created, and its last plotter gets a solid red marker at 9e-5
        // labeled Error-Threshold.
        owner.controller.createPlotterWindow();
        pw = owner.controller.getPlotterWindows().lastElement();
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size()-1)).addMarker(Double.NEGATIVE_INFINITY, 9e-5, "Error-Threshold");
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size()-1)).getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size()-1)).getMarkers().lastElement().setColor(Color.RED);

        for(int idx = 0; idx < slotSelection.length; idx++){
            s1[idx] = new Signal("Diff Slot#"+(slotSelection[idx]+1));
            pw.addSignal2(s1[idx]);
        }

        float r;
        err = false;
        for(int i = 0; i < 1000; i++){
            // nextFloat lies in [0, 1), so r lies in [0.5, 2.0) and its log2 in [-1, 1).
            r = random.nextFloat()*1.5f+0.5f;
            if(r < 0)
                continue;

            // This inner loop resets the LUT value of every selected slot.
            for(int idx = 0; idx < slotSelection.length; idx++){
                // Only Isx3Device2 and EpcosDevice slots are cleared; other device types are left
                // as they are.
                if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof Isx3Device2)
                    ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).resetLogLutValue();
                else if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof EpcosDevice)
                    ((EpcosDevice)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).resetLutValue();
            }

            // All selected slots are selected, so one command reaches every slot.
            owner.controller.getCommLink().sendCommand(CommandFactory.setScalar(r));

            int timeout = 100;

            // The timeout budget of 100 waits is shared by every slot in one iteration. logValue
            // is read before the wait loop and again after each wait.
            for(int idx = 0; idx < slotSelection.length; idx++){
                double logValue;
                if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof Isx3Device2)
                    logValue = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getLogLutValue();
                else if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof EpcosDevice)
                    logValue = ((EpcosDevice)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getLutValue();
                else
                    logValue = Double.NaN;

                // For another device type logValue stays NaN, so it uses up the remaining budget
                // and is reported as a timeout. Math.abs of NaN compared with 1e-4 is false, so no
                // calculation error is added for it.
                while(Double.isNaN(logValue) && timeout-- > 0){
                    MathDspUtils.sleepMillis(2);
                    if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof Isx3Device2)
                        logValue = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getLogLutValue();
                    else if((((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])) instanceof EpcosDevice)
                        logValue = ((EpcosDevice)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getLutValue();
                }

                // Once the shared budget reaches zero, this reports a timeout for the current slot
                // and each later slot of the same round, whether or not their value arrived.
                if(timeout <= 0){
                    System.err.println("LogLut error (Timeout) on Slot# "+(slotSelection[idx]+1));
                    err = true;
                }

                double diff;
                // The tolerance is 1e-4 in absolute terms; for r = 1.5 the expected value is about
                // 0.585.
                if((diff = Math.abs(MathFunctions.log2(r) - logValue)) > 1e-4){
                    System.err.println("LogLut error (CalcError) on Slot# "+(slotSelection[idx]+1));
                    err = true;
                }

                // Samples are added in the random order of r, one per slot per round.
                s1[idx].addSample((double)r, diff);
            }

            pw.refresh();
            // Progress runs from 0 to 99 over the rounds and is reset to 0 afterwards.
            owner.controller.getProgressBar().setValue((int)(i*100./1000.));
        }

        if(err){
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed WITH ERRORS.", "Result", JOptionPane.ERROR_MESSAGE);
        }
        else{
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed without errors.", "Result", JOptionPane.PLAIN_MESSAGE);
        }

        owner.controller.getProgressBar().setValue(0);
        owner.checkLogLutToggle.setSelected(false);
    }
}
