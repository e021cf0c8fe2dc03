/*
 * Plots each selected slot's front-end temperature against elapsed seconds for as long as
 * readSlotFeTempToggle stays selected. Each round clears every slot's compensation value, sends
 * one read-version request, waits for the values and appends one sample per slot before
 * repainting.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class SlotFeTemperatureThread extends Thread{

        private TestPanel owner;

        SlotFeTemperatureThread(TestPanel owner, String s){
            super(s);
            this.owner = owner;
        }

        @Override
        public final void run(){
            int[] slotSelection;
            Signal s[];
            long start;
            Plotter p2d;

            // A null or empty selection clears readSlotTempToggle and ends the run before anything
            // is sent.
            if((slotSelection = owner.selectSlots()) == null || slotSelection.length == 0){
                owner.readSlotTempToggle.setSelected(false);
                return;
            }

            owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));

            s = new Signal[slotSelection.length];

            p2d = new Plotter();

            // The first signal opens through showSignal, and the first plotter of the newest
            // plotter window becomes p2d. Later signals join that window at plotter 0, so all
            // slots share one plot.
            for(int idx = 0; idx < slotSelection.length; idx++){
                s[idx] = new Signal("FeTemp Slot#"+(slotSelection[idx]+1));
                if(idx == 0){
                    owner.controller.showSignal(s[idx]);
                    p2d = (Plotter)(owner.controller.getPlotterWindows().lastElement()).getPlotters().get(0);
                    p2d.setXAxisLabel("t[s]");
                    p2d.setYAxisLabel("Temp[°C]");
                }
                else{
                    owner.controller.getPlotterWindows().lastElement().addSignalAt(0, s[idx]);
                }
            }

            start = System.currentTimeMillis();
            while(owner.readSlotFeTempToggle.isSelected()){
                for(int idx = 0; idx < slotSelection.length; idx++){
                    ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).resetCompensationValue();
                }

                owner.controller.getCommLink().sendCommand(owner.commandFactory.readVersion());

                //auf Antworten warten
                int timeout = 50;
                // The budget of 50 waits of 2 ms is shared by all slots in a round. Once it is
                // spent, the remaining slots are sampled at once, so a slot whose value is still
                // NaN gets a NaN sample.
                for(int idx = 0; idx < slotSelection.length; idx++){
                    while(Double.isNaN(((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getCompensationValue()) && timeout-- > 0){
                        MathDspUtils.sleepMillis(2);
                    }
                    // x is seconds since start, e.g. 2500 ms elapsed gives 2.5.
                    s[idx].addSample((System.currentTimeMillis()-start)*.001, ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getCompensationValue());
                }
                p2d.repaint();
            }
        }
    }
