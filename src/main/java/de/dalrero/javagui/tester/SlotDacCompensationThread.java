/*
 * Calibrates each selected slot by adjusting correction values against live readings, with the
 * operator wiring shorts between steps. It first builds one measurement setup from the first
 * selected slot and applies it to every slot. It then enables output, sends the sweep commands and
 * zeroes the voltage outputs, and writes starting offset and factor values to each slot. Per slot
 * it then corrects the INA offset and the INA factor, and in a second pass the DDS offset; each
 * reading is taken by draining pending spectra, waiting for two new ones and reading sampleReal.
 * It ends by reselecting all slots and sending a read-config command.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class SlotDacCompensationThread extends Thread{

        private TestPanel owner;

        SlotDacCompensationThread(TestPanel owner, String s){
            super(s);
            this.owner = owner;
        }

        @Override
        public final void run(){
            int slotSelection[];
            double[] setupRow;
            MeasurementSetup2 setup;

            // A null selection ends the run before anything is sent. An empty selection reaches
            // the setup block below, where slotSelection[0] throws inside the try and the catch
            // returns.
            slotSelection = owner.selectSlots();
            if(slotSelection == null)
                return;

            try {
                // Any failure while building the setup prints the stack trace and stops the run
                // before any command is sent.
                setup = new MeasurementSetup2(((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[0]),
                    1,
                    2,
                    "MAIN PORT",
                    new int[][]{},
                    0, 1, 0);
                setup.addBlock(1e3, 1e3, 1, 1, 1., 0.1, 20, 0, 0, 0);
                setup.resetRepeat();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            // With all chosen slots selected at once, the following enable, config, sweep and
            // voltage commands reach every slot together; later loops narrow the selection to one
            // slot at a time.
            owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));

            for(int idx = 0; idx < slotSelection.length; idx++){
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).applySetup(setup);
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).getRealValueModeCommand();
            }

            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());

            owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2,1,1));

            // One sweep command goes out per setup row, taking the row's second column as its
            // first argument.
            for(int idx = 0; idx < setup.getRowCount(); idx++){
                setupRow = setup.getRow(idx);
                owner.controller.getCommLink().sendCommand(owner.commandFactory.buildSweepCommandDefault(setupRow[1], 0., 10000, 0., 1, 1., 0.));
            }

            // Wait mode is on only around the three voltage commands, which set offset, high and
            // low to 0 before any reading is taken.
            owner.controller.getCommLink().setWaitEnabled(true);

            owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageOffset(0.));
            owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageHigh(0.));
            owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageLow(0.));

            owner.controller.getCommLink().setWaitEnabled(false);

            //clearBuffer
            while(owner.controller.getConnection().getHandler().getPendingSpectraCount() != 0)
                owner.controller.getConnection().getHandler().pollSpectra();

            // Per-slot correction state, indexed like slotSelection: offsets start at 0 and
            // factors at 1. The Err arrays hold the reading left over after the offset loop, which
            // the gain step adds back.
            double[] offsetIna = MathUtil.fill(0, slotSelection.length);
            double[] offsetInaErr = MathUtil.fill(0, slotSelection.length);
            double[] factorIna = MathUtil.fill(1, slotSelection.length);

            double[] offsetTia = MathUtil.fill(0, slotSelection.length);
            double[] offsetTiaErr = MathUtil.fill(0, slotSelection.length);
            double[] factorTia = MathUtil.fill(1, slotSelection.length);

            double[] offsetDds = MathUtil.fill(0, slotSelection.length);
            double[] factorDds = MathUtil.fill(1, slotSelection.length);

            // Sent once, while all selected slots are still selected, using the first slot's
            // device to build the command.
            owner.controller.getCommLink().sendCommand(((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[0])).getRealValueModeCommand());

            // Each slot is selected alone and given zero offsets and unit factors, so every loop
            // below starts from an uncorrected slot.
            for(int idx = 0; idx < slotSelection.length; idx++){
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).sampleReal = 0;
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).sampleImag = 0;

                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).sampleReal = 0.d;
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx])).sampleImag = 0.d;

                owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[]{slotSelection[idx]}));

                owner.controller.getCommLink().sendCommand(owner.commandFactory.setInaOffset(offsetIna[idx], offsetTiaErr[idx]));
                owner.controller.getCommLink().sendCommand(owner.commandFactory.setInaFactor(factorIna[idx]));

                owner.controller.getCommLink().sendCommand(owner.commandFactory.setTiaOffset(offsetTia[idx],offsetInaErr[idx]));
                owner.controller.getCommLink().sendCommand(owner.commandFactory.setTiaFactor(factorTia[idx]));

                owner.controller.getCommLink().sendCommand(owner.commandFactory.setDdsOffset(offsetDds[idx]));
                owner.controller.getCommLink().sendCommand(owner.commandFactory.setDdsFactor(factorDds[idx]));
            }

            double val;
            System.out.println("Calibrating INA-DAC Offset");
            // INA pass: for each slot the operator wires the short shown in the dialog, whose slot
            // number is 1-based, and both loops then run with only that slot selected and a burst
            // running.
            for(int idx = 0; idx < slotSelection.length; idx++){
                JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "DacCompensation: INA\nShort: R-WS\non Slot "+(slotSelection[idx]+1));
                owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[]{slotSelection[idx]}));
                Isx3Device2 currentDevice = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx]));

                owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(0));
                // With 0.1 on the high output, each reading is subtracted from the offset until a
                // reading is within 0.01 of zero. Example: readings 0.05 then 0.004 give offsets
                // -0.05 then -0.054 and stop. The waits have no timeout, so the thread blocks if
                // two spectra never arrive.
                do{
                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageHigh(0.1));
                    MathDspUtils.sleepMillis(100);//auf Einschwingen warten

                    //clearBuffer
                    while(currentDevice.getPendingSpectraCount() != 0)
                        currentDevice.pollSpectra();

                    // Because of the drain just before, sampleReal is read only after two spectra
                    // have arrived since the last command.
                    while(currentDevice.getPendingSpectraCount() < 2)
                        MathDspUtils.sleepMillis(10);

                    val = currentDevice.sampleReal;
                    System.out.println(val);
                    offsetIna[idx] -= val;
                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setInaOffset(offsetIna[idx], offsetInaErr[idx]));
                }while(Math.abs(val) > 0.01);

                // The last correction is undone and its reading kept as the residual instead: in
                // the example above the offset returns to -0.05 and offsetInaErr becomes 0.004.
                offsetIna[idx] += val;
                offsetInaErr[idx] = val;
                owner.controller.getCommLink().sendCommand(owner.commandFactory.setInaOffset(offsetIna[idx], offsetInaErr[idx]));

                while(currentDevice.getPendingSpectraCount() != 0)
                    currentDevice.pollSpectra();

                System.out.println("Calibrating INA-DAC Gain");
                PlotWindow pw;
                Signal s1;
                Signal s2;
                s1 = new Signal("factor");
                s2 = new Signal("value");
                pw = new PlotWindow(s1);
                pw.addSignalPlotter(s2);
                pw.showWindow();

                // Drives -0.9, waits one second, and moves the factor 20 percent of the way toward
                // factor*(-0.9)/val, where val includes the residual. Example: factor 1 and val
                // -1.0 give a target of 0.9 and a new factor of 0.98. The loop ends once
                // sampleReal plus the residual is within 1e-4 of zero.
                do{
                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageHigh(-0.9));
                    MathDspUtils.sleepMillis(1000);//auf Einschwingen warten

                    //clearBuffer
                    while(currentDevice.getPendingSpectraCount() != 0)
                        currentDevice.pollSpectra();

                    while(currentDevice.getPendingSpectraCount() < 2)
                        MathDspUtils.sleepMillis(10);

                    val = -0.9+currentDevice.sampleReal+offsetInaErr[idx];
                    s1.addSample(s1.getLength(), factorIna[idx]);
                    factorIna[idx] -= ((factorIna[idx]-(factorIna[idx]*(-.9)/val))*.2);

                    System.out.println("InaFactor: "+factorIna[idx]+"\t"+val+"\t"+Math.abs(currentDevice.sampleReal));
                    s2.addSample(s2.getLength(), val);
                    pw.repaint();

                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setInaFactor(factorIna[idx]));
                }while(Math.abs(currentDevice.sampleReal+offsetInaErr[idx]) > 0.0001);

                // The high output returns to 0 and the burst stops before the next slot is
                // prompted.
                owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageHigh(0.));
                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            }

            // DDS pass: a second round of prompts asks for a different short on each slot. Only
            // the DDS offset is adjusted, so factorDds keeps the 1 sent earlier.
            for(int idx = 0; idx < slotSelection.length; idx++){
                JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "DacCompensation: DDS\nShort: C-R & WS-GND\non Slot "+(slotSelection[idx]+1));
                owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[]{slotSelection[idx]}));
                Isx3Device2 currentDevice = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[idx]));

                owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(0));

                //clearBuffer
                while(currentDevice.getPendingSpectraCount() != 0)
                    currentDevice.pollSpectra();

                System.out.println("Calibrating DDS-DAC Offset");
                //OFFSET
                do{
                    // Each pass resends 0 for the low output without a settling pause and
                    // subtracts the reading from the DDS offset until a reading is within 1e-4.
                    // Unlike the INA loop, the last correction stays applied and no residual is
                    // kept.
                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setVoltageLow(0.));

                    //clearBuffer
                    while(currentDevice.getPendingSpectraCount() != 0)
                        currentDevice.pollSpectra();

                    while(currentDevice.getPendingSpectraCount() < 2)
                        MathDspUtils.sleepMillis(10);

                    val = currentDevice.sampleReal;
                    System.out.println(val);
                    offsetDds[idx] -= val;
                    owner.controller.getCommLink().sendCommand(owner.commandFactory.setDdsOffset(offsetDds[idx]));
                }while(Math.abs(val) > 0.0001);

                System.out.println("OffsetDacIna Offset: "+offsetIna[idx]);
                System.out.println("OffsetDacIna Error: "+offsetInaErr[idx]);

                System.out.println("OffsetDacDds Offset: "+offsetDds[idx]);

                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            }

            // Reselects all chosen slots together before the final read-config command.
            owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));
            owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
        }
    }
