/*
 * Measures 13 test loads through the multiplexer on each selected slot and plots their impedance
 * spectra. After asking for amplitude and range, it builds one 51-point setup from 1 kHz to 10
 * MHz, opens a four-plot window per slot and starts the frequency scan. For each load it sets the
 * measurement config and mux registers, drains every slot, starts a burst and collects 20 spectra
 * per slot. It turns their statistics into magnitude, phase and deviation curves. Rows build up
 * per slot in a matrix, which is stored with the device data at the end.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class SlotMuxRunThread extends Thread{

    private TestPanel owner;

    SlotMuxRunThread(TestPanel owner, String s){
        super(s);
        this.owner = owner;
    }

    @Override
    public final void run(){
        int[] slotSelection;
        String ranges[];
        javax.swing.JPanel panel;
        javax.swing.JTextField txtAmp;
        javax.swing.JComboBox cmbRange;
        int answer;
        // Row cPort of muxTestReg and entry cPort of dutStr describe the same load. Each pair is
        // sent as its first value twice, then its second value twice.
        final int muxTestReg[][] = {{1,9},{2,10},{3,11},{4,12},{5,13},{6,14},{7,15},{8,16},{17,25},{18,26},{19,27},{23,31},{24,32}};
        final String dutStr[] = {"10m","100m","1","10","100","1k","10k","100k","1M","10M","10pF","Open","Short"};
        double amplitude;
        int rangeSetting;
        double setupFrequency[];
        PlotterWindow pwBode[];
        Signal sBodeAbs, sBodeRelDev, sBodePhi, sBodePhiDev;
        Plotter pltBodeAbs, pltBodeRelDev, pltBodePhi, pltBodePhiDev;
        Matrix matResult[];
        int rowCounter[];

        // rangeSetting is the combo index plus one, so 100, 10k, 100k and 1M map to 1 through 4.
        ranges = new String[]{"100","10k","100k","1M"};

        // A null selection clears writeLogLutToggle and returns before anything is sent.
        if((slotSelection = owner.selectSlots()) == null){
            owner.writeLogLutToggle.setSelected(false);
            return;
        }

        owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));

        panel = new javax.swing.JPanel(new java.awt.GridLayout(0,3));

        panel.add(new javax.swing.JLabel("Amp"));
        panel.add(txtAmp = new javax.swing.JTextField("500."));
        panel.add(new javax.swing.JLabel("mV"));
        panel.add(new javax.swing.JLabel("Range"));
        panel.add(cmbRange = new javax.swing.JComboBox(ranges));
        panel.add(new javax.swing.JLabel("Ohm"));

        // Any answer other than OK ends the run after the slot selection has already been sent.
        answer = JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), panel);
        if(answer != JOptionPane.OK_OPTION)
            return;

        // Entered millivolts become volts, e.g. 500 gives 0.5. Text that is not a number throws
        // here and ends the thread.
        amplitude = Double.parseDouble(txtAmp.getText())/1000;
        rangeSetting = cmbRange.getSelectedIndex()+1;

        // These 51 frequencies are the x values of every curve, so their count has to match the 51
        // points of the block and the length of the statistics arrays.
        setupFrequency = MathUtil.logspace(1e3, 1e7, 51);

        pwBode = new PlotterWindow[slotSelection.length];
        matResult = new Matrix[slotSelection.length];
        rowCounter = new int[slotSelection.length];

        // The setup is built from handler device 0 and applied to every selected slot. If
        // construction fails, the stack trace is printed and setup stays null.
        MeasurementSetup2 setup = null;
        try {
            setup = new MeasurementSetup2(((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(0),
                20,
                2,
                "MAIN PORT",
                new int[][]{},
                0, 1, 0);
            setup.addBlock(1e3, 1e7, 51, 1, 1., amplitude, 20, 0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // After each clearPlotter call, the last plotter is fetched and labeled again. addSignalAt
        // later puts magnitude, relative deviation, phase and phase deviation on plotters 0 to 3.
        for(int slot = 0; slot < slotSelection.length; slot++){
            owner.controller.createPlotterWindow();
            pwBode[slot] = owner.controller.getPlotterWindows().lastElement();

            pltBodeAbs = (Plotter)pwBode[slot].getPlotters().get(pwBode[slot].getPlotters().size()-1);
            pltBodeAbs.setXAxisLabel("Frequency [Hz]");
            pltBodeAbs.setYAxisLabel("|Z| [Ohm]");
            pwBode[slot].clearPlotter();

            pltBodeRelDev = (Plotter)pwBode[slot].getPlotters().get(pwBode[slot].getPlotters().size()-1);
            pltBodeRelDev.setXAxisLabel("Frequency [Hz]");
            pltBodeRelDev.setYAxisLabel("relSD[%]");
            pwBode[slot].clearPlotter();

            pltBodePhi = (Plotter)pwBode[slot].getPlotters().get(pwBode[slot].getPlotters().size()-1);
            pltBodePhi.setXAxisLabel("Frequency [Hz]");
            pltBodePhi.setYAxisLabel("Phase[°]");
            pwBode[slot].clearPlotter();

            pltBodePhiDev = (Plotter)pwBode[slot].getPlotters().get(pwBode[slot].getPlotters().size()-1);
            pltBodePhiDev.setXAxisLabel("Frequency [Hz]");
            pltBodePhiDev.setYAxisLabel("phaseSD[°]");

            ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[slot])).applySetup(setup);

            // These two commands sit inside the slot loop, so they are sent once per selected slot
            // while all slots are selected.
            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(1e3,1e7,51,1,1.,amplitude));

            // There is one row per frequency per load, 51 × 13 = 663 rows. rowCounter fills them
            // in load order, so load 2 takes rows 102 to 152.
            matResult[slot] = new Matrix((setupFrequency.length*13),5);
            matResult[slot].setLabels(new String[]{"freq","Zabs","ZrelSD","Zphi","ZphiSD"});
            matResult[slot].setDescription("TIA: (aus der RangeVariable generiert .. im arm); rRef: "+rangeSetting+"; Amp: "+amplitude+"; INA: 1(Default wird nicht gesetzt)");

            rowCounter[slot] = 0;
        }

        FrequencySpectrum fx[];

        for(int cPort = 0; cPort < 13; cPort++){
            owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2, 2, rangeSetting));
            owner.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(muxTestReg[cPort][0], muxTestReg[cPort][0], muxTestReg[cPort][1], muxTestReg[cPort][1]));

            // The 20-element array is reused for each slot and overwrites the previous slot's
            // spectra.
            fx = new FrequencySpectrum[20];

            // Reapplying the setup and draining each device means only spectra from the coming
            // burst are counted.
            for(int slot = 0; slot < slotSelection.length; slot++){
                ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[slot])).applySetup(setup);
                while(((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[slot])).getPendingSpectraCount() != 0){
                    ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[slot])).pollSpectra();          //leere Buffer
                }
            }
            owner.controller.getProgressBar().setValue(0);

            owner.controller.getCommLink().sendCommand(owner.commandFactory.startBurst(0));

            for(int slot = 0; slot < slotSelection.length; slot++){
                Isx3Device2 currentDevice = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelection[slot]));
                // Spectra are collected slot by slot with no timeout. Only the first element of
                // each poll is kept. Progress rises by 5 percent per spectrum and starts over for
                // each slot.
                for(int idx = 0; idx < 20; idx++){
                    while(currentDevice.getPendingSpectraCount() == 0){
                        MathDspUtils.sleepMillis(10);
                    }
                    fx[idx] = currentDevice.pollSpectra()[0];

                    owner.controller.getProgressBar().setValue((int)((idx+1)*100./20.));
                }

                // The statistics are computed over the 20 spectra, with means and deviations given
                // per frequency.
                SpectrumStatistics stat = new SpectrumStatistics(fx);
                System.out.println("Dut: "+dutStr[cPort]);
                System.out.println("Overall rel Deviation: "+stat.getMeanRelativeSD());
                System.out.println("Maximum rel Deviation: "+stat.getMaxRelativeSD());

                double Zabs[] = stat.getAbsMean();
                double ZrelSD[] = stat.getRelativeAbsSD();
                double Zphi[] = stat.getPhaseMean();
                double ZphiSD[] = stat.getPhaseSD();

                // Each curve is shown through showSignal and is also added to the matching plotter
                // of this slot's window.
                sBodeAbs = new Signal(setupFrequency, Zabs, "Zabs - "+dutStr[cPort]);
                owner.controller.showSignal(sBodeAbs);
                pwBode[slot].addSignalAt(0, sBodeAbs);

                sBodeRelDev = new Signal(setupFrequency, ZrelSD, "ZrelSD - "+dutStr[cPort]);
                owner.controller.showSignal(sBodeRelDev);
                pwBode[slot].addSignalAt(1, sBodeRelDev);

                sBodePhi = new Signal(setupFrequency, Zphi, "Zphi - "+dutStr[cPort]);
                owner.controller.showSignal(sBodePhi);
                pwBode[slot].addSignalAt(2, sBodePhi);

                sBodePhiDev = new Signal(setupFrequency, ZphiSD, "ZphiSD - "+dutStr[cPort]);
                owner.controller.showSignal(sBodePhiDev);
                pwBode[slot].addSignalAt(3, sBodePhiDev);

                for(int reihe = 0; reihe < setupFrequency.length; reihe++)
                    matResult[slot].setRow(rowCounter[slot]++,new double[]{setupFrequency[reihe],Zabs[reihe],ZrelSD[reihe],Zphi[reihe],ZphiSD[reihe]});



            }
            // The burst is stopped once per load, after all slots have been read.
            owner.controller.getCommLink().sendCommand(owner.commandFactory.stopBurst());
        }

        for(int slot = 0; slot < slotSelection.length; slot++){
            // Matrix names use 1-based slot numbers, and each matrix is stored under the current
            // time in milliseconds.
            matResult[slot].setName("MuxRun Slot#"+(slotSelection[slot]+1));
            owner.controller.getMainWindow().getDeviceView().getData().addMatrixUnsorted(System.currentTimeMillis(), matResult[slot]);
        }
    }
}
