/*
 * Runs one test measurement on a background thread and plots what it yields. With no current setup
 * in the controller, a dialog offers five fixed test variants and a setup is built from the
 * choice. Otherwise a second dialog chooses between impedance and current/voltage mode, and a
 * Streamer drives the controller's setup. Current/voltage mode waits for one voltage and one
 * current spectrum and compares them with sine fits of the raw time signal. Impedance mode keeps
 * plotting streamed spectra against the first one until the continuous toggle is cleared or the
 * streamer leaves state 1.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Runs one interactive test measurement on owner.device and plots the time signal plus the
 * spectra it yields. It uses the controller's current setup if one exists; otherwise it builds a
 * fixed test setup.
 */
final class ImpedanceTestThread extends Thread {

    /**
     * Supplies the device, controller, command helper and continuous toggle used throughout run();
     * the thread writes the device's timeData, adcCounter, sampleReal and sampleImag fields
     * directly.
     */
    private MeasurementTester owner;

    ImpedanceTestThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // tmp is a running sample offset: first for placing repeat markers, later reset to 0 to
        // slice the time signal row by row.
        int stepFreq = 0,
                tmp = 0;
        double x,
                minFreq = 0,
                maxFreq = 0;
        MeasurementSetup2 fixedSetup = null;
        boolean fixedSetupUsed = false;
        // A null current setup selects the fixed test path; otherwise the controller's setup is
        // used as is and fixedSetupUsed stays false.
        if((fixedSetup = (MeasurementSetup2)owner.controller.getCurrentSetup()) ==null)// Test  Varianten
        {
            fixedSetupUsed = true;
            JPanel panel;
            int result;
            String[] test = new String[]{"Zeile A+A", "Zeile B+B", "Zeile A+B", "nur Zeile A", "nur Zeile B"};

            panel = new JPanel(new GridLayout(0, 2));
            panel.add(new JLabel("Test"));
            JComboBox box = new JComboBox(test);
            panel.add(box);
            result = JOptionPane.showConfirmDialog(null, panel);
            // Any result but OK (cancel, no, closed) returns before any buffer is touched or
            // command sent.
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            // Each variant sets minFreq, maxFreq and stepFreq; an unmatched selection would leave
            // all three at 0. Only minFreq feeds the blocks, while maxFreq and stepFreq are read
            // only by the extra-row check below.
            if (((String) box.getSelectedItem()).equals(test[0])) {

                minFreq = 1000;
                maxFreq = 1000;
                stepFreq = 2;
            } else if (((String) box.getSelectedItem()).equals(test[1])) {

                minFreq = 5000;
                maxFreq = 5000;
                stepFreq = 2;
            } else if (((String) box.getSelectedItem()).equals(test[2])) {

                minFreq = 500;
                maxFreq = 5000;
                stepFreq = 2;
            } else if (((String) box.getSelectedItem()).equals(test[3])) {

                minFreq = 15000;
                maxFreq = 15000;
                stepFreq = 1;
            } else if (((String) box.getSelectedItem()).equals(test[4])) {

                minFreq = 5000;
                maxFreq = 5000;
                stepFreq = 1;
            }
            fixedSetup = null;
            try {
                fixedSetup = new MeasurementSetup2(owner.device, 0, 2, "LOAD1", new int[0][], 0);
                fixedSetup.addBlock(minFreq, minFreq, 1, 1, 1, 0.01, 20, 0.0, 0.0, 0.0);
                // Ten single blocks here plus the one after the loop give eleven rows after the
                // first block, all at minFreq and all copying row 0's ADC frequency and sample
                // count.
                for (int i = 0; i < 10; i++) {
                    fixedSetup.addSingleBlock(minFreq, fixedSetup.getAdcFrequencies()[0], fixedSetup.getSampleCounts()[0], 0, 0.0, 1, 0.01, 20);
                }
                fixedSetup.addSingleBlock(minFreq, fixedSetup.getAdcFrequencies()[0], fixedSetup.getSampleCounts()[0], 0, 0.0, 1, 0.01, 20);
                // The extra row at row 0's DDS frequency is added only when min equals max and
                // stepFreq is 2, i.e. the A+A and B+B variants; A+B (500 vs 5000) and the
                // single-row variants (stepFreq 1) skip it.
                if (minFreq == maxFreq && stepFreq == 2) {
                    fixedSetup.addSingleBlock(fixedSetup.getDdsFrequencies()[0], fixedSetup.getAdcFrequencies()[0], fixedSetup.getSampleCounts()[0], 0, 0.0, 1, 0.01, 20);
                }
                fixedSetup.resetRepeat();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Set only on the non-fixed path, so a fixed test always runs in dual mode and takes the
        // current/voltage branch.
        boolean enableImpedance = false;
        if (!fixedSetupUsed) {
            JPanel panel;
            int result;
            String[] option = new String[]{"impedance", "current and voltage"};

            panel = new JPanel(new GridLayout(0, 2));
            panel.add(new JLabel("Please choise what should be measured: "));
            JComboBox box = new JComboBox(option);
            panel.add(box);
            result = JOptionPane.showConfirmDialog(null, panel);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            // Only "impedance" turns impedance mode on; "current and voltage" leaves it false.
            if (((String) box.getSelectedItem()).equals(option[0])) {
                enableImpedance = true;
            }
        }

        // A fresh time buffer is sized to the setup's total samples, its x axis is taken from the
        // setup's time vector, and adcCounter is reset, all before any stream command goes out.
        owner.device.timeData = new Signal(fixedSetup.getTotalSamples());
        owner.device.timeData.setXData(fixedSetup.getTimeVector());
        owner.device.adcCounter = 0;
        Signal timeSig = owner.device.timeData;
        owner.controller.getMainWindow().getDeviceView().getData().addSignal(timeSig);

        // Captured now and refreshed at the end, after the measurement has filled timeSig.
        PlotterWindow pwtimeData = owner.controller.getPlotterWindows().lastElement();

        // The current/voltage branch waits for exactly two pending spectra after dual mode;
        // impedance mode uses standard mode instead.
        if (!enableImpedance) {
            owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
        } else {
            owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
        }
        owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(true, true));
        owner.controller.getCommLink().sendCommand(owner.device.getTimestampCommand(false));
        owner.controller.getCommLink().sendCommand(owner.helper.setTracing(true));

        // Drains spectra left from earlier runs so the pending counts waited on below start from
        // zero.
        while (owner.device.getPendingSpectraCount() != 0) {
            owner.device.pollSpectra();
        }

        Streamer streamer = null;
        if (fixedSetupUsed) {
            // One marker per repeat at the x value of sample tmp + j1 * sampleCount; e.g. a row of
            // 100 samples repeated 3 times marks samples 0, 100 and 200, and tmp then advances by
            // 300 for the next row.
            for (int i = 0; i < fixedSetup.getRowCount(); i++) {
                int sampleCount = fixedSetup.getSampleCounts()[i];
                for (int j1 = 0; j1 < fixedSetup.getFreqRepeatCounts()[i]; j1++) {
                    x = owner.device.timeData.getX()[(int) (tmp + j1 * (double) sampleCount)];
                    ((Plotter) owner.controller.getPlotterWindows().lastElement().getPlotters().get(owner.controller.getPlotterWindows().lastElement().getPlotters().size() - 1)).addMarker(x, Double.NEGATIVE_INFINITY, "Repeat#" + j1);
                }
                tmp += sampleCount * fixedSetup.getFreqRepeatCounts()[i];
            }

            // The fixed path programs the device itself: apply setup, enable output, default
            // measurement config, one sweep command per row, and only then a single burst.
            owner.device.applySetup(fixedSetup);
            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));
            System.out.println(fixedSetup.getTotalSamples());
            System.out.println(fixedSetup.getTotalTime() + "s");
            for (int i = 0; i < fixedSetup.getRowCount(); i++) {
                double[] row = fixedSetup.getRow(i);
                // Level 0.01 matches the value given to the blocks above; row[2] is truncated to
                // int as the sample count.
                owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], 0.01, (int) row[2], row[0], (int) row[5], 0.0, row[11]));
                System.out.println(Arrays.toString(row));
            }
            owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
        } else {
            // The Streamer works from the controller's setup; the loop waits in 10 ms steps until
            // its state[0] leaves 0.
            streamer = new Streamer(owner.controller, owner.device, fixedSetup);
            streamer.start();
            while (streamer.getState()[0] == 0) {
                MathDspUtils.sleepMillis(10);
            }
        }
        if (!enableImpedance) {
            owner.device.sampleReal = 0;
            owner.device.sampleImag = 0;
            // One phasor slot per setup row, filled below from local sine fits, not from device
            // data.
            FrequencySpectrum specPC = new FrequencySpectrum(fixedSetup.getRowCount());

            // Waits in 10 ms steps until exactly two spectra are pending; the first poll is used
            // as voltage, the second as current.
            while (owner.device.getPendingSpectraCount() != 2) {
                MathDspUtils.sleepMillis(10);
            }
            FrequencySpectrum specU = owner.device.pollSpectra()[0];
            FrequencySpectrum specI = owner.device.pollSpectra()[0];
            System.out.println("Received Spec");
            // Acquisition stops the way it was started: the Streamer is asked to stop, or a
            // stopBurst is sent on the fixed path.
            if (streamer != null) {
                streamer.requestStop();
            } else {
                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            }

            tmp = 0;

            // Each row reads a contiguous slice of timeSig starting at tmp; e.g. rows of 100 and
            // 200 samples read samples 0 to 99 and 100 to 299.
            for (int i = 0; i < fixedSetup.getRowCount(); i++) {
                double[] row = fixedSetup.getRow(i);
                SineFit sine = new SineFit();
                sine.setSampling(row[0], row[1], (int) row[2]);
                double[] segment = MathUtil.subArray(timeSig.getY(), (int) row[2], tmp);
                sine.accumulateSums(segment);
                specPC.phasors[i] = sine.getComplexAmplitude();
                tmp += (int) row[2];
                // Debug output of normal-matrix entries, the determinant and element 1 of
                // solveWithOffset; nothing here is stored.
                System.out.println(sine.getNormalMatrix().getValue(0, 1) + " "
                        + sine.getNormalMatrix().getValue(0, 2) + " "
                        + sine.getNormalMatrix().getValue(1, 1) + " "
                        + sine.getNormalMatrix().getValue(1, 2) + " "
                        + sine.getNormalMatrix().getValue(2, 2) + " "
                        + sine.getDeterminant() + " "
                        + sine.solveWithOffset()[1]);
            }


            owner.controller.getPlotterWindows().lastElement().showSignal(new Signal(specU.getFrequencies(), specU.getAbsoluteValues(), "SpecU"));
            owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specI.getFrequencies(), specI.getAbsoluteValues(), "SpecI"));

            // specPC takes specU's frequencies so the fitted magnitudes plot on the same x values
            // as the device spectra.
            specPC.setFrequencies(specU.getFrequencies());
            owner.controller.getPlotterWindows().lastElement().addSignal2(new Signal(specPC.getFrequencies(), specPC.getAbsoluteValues(), "SpecPC"));
        } else {
            int i = 0;

            ArrayList<FrequencySpectrum> specs = new ArrayList<>();
            PlotterWindow pwTmp;
            // A new window is set up; caption and axis labels are applied three times, each to
            // whatever plotter is last after clearPlotter. addSignalAt then fills slots 0, 1 and 2
            // with magnitude, absolute difference and relative difference.
            owner.controller.createPlotterWindow();
            pwTmp = owner.controller.getPlotterWindows().lastElement();
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("Abs");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("Z[\u2126]");
            pwTmp.clearPlotter();
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("absolut Difference");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("dZ[\u2126]");
            pwTmp.clearPlotter();
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("relative Difference");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
            pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("dZ[%]");

            boolean measuring = true;
            // Each pass takes the first spectrum of the first set from getSpectra, or sleeps 10 ms
            // and retries when none is ready.
            while (owner.continuousToggle.isSelected() && measuring) {
                FrequencySpectrum[] tempSpecs;
                FrequencySpectrum spec;
                if ((tempSpecs = streamer.getSpectra()[0]) == null) {
                    MathDspUtils.sleepMillis(10);
                    continue;
                }
                spec = tempSpecs[0];
                spec.setName("TimeDataTest_StatRes_" + i);
                // Progress is (i+1)/repeat in percent, e.g. the 3rd spectrum of 10 repeats sets
                // 30; the update is skipped when repeat is 0.
                if (fixedSetup.getRepeat() != 0) {
                    owner.controller.getProgressBar().setValue((int) (100 * (i + 1.) / fixedSetup.getRepeat()));
                }
                // The first spectrum is copied once and kept as the reference for every later
                // difference.
                if (specs.size() == 0) {
                    specs.add(spec.copy());
                }

                pwTmp.addSignalAt(0, new Signal(spec.getFrequencies(), spec.getAbsoluteValues(), "" + i));
                pwTmp.addSignalAt(1, new Signal(spec.getFrequencies(), MathUtil.subtract(spec.getAbsoluteValues(), specs.get(0).getAbsoluteValues()), "" + i));
                // Relative difference is 100 * (|Z| - |Zref|) / |Zref|; e.g. 105 Ω against a 100 Ω
                // reference plots 5.
                pwTmp.addSignalAt(2, new Signal(spec.getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(spec.getAbsoluteValues(), specs.get(0).getAbsoluteValues()), specs.get(0).getAbsoluteValues()), 100), "" + i));
                pwTmp.refresh();
                owner.controller.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(spec, spec.getChannelName(), (MeasurementSetup2) owner.controller.getCurrentSetup());
                i++;
                if (streamer != null) {
                    // Any state other than 1 ends the loop, after the current spectrum has been
                    // plotted and stored.
                    if (streamer.getState()[0] != 1) {
                        System.out.println("streamer status " + streamer.getState()[0]);
                        measuring = false;
                    }
                }
            }

            // The streamer is only asked to stop if it is still in state 1.
            if (streamer != null) {
                if (streamer.getState()[0] == 1) {
                    streamer.requestStop();
                }
            } else {
                owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            }
        }

        if (streamer != null) {
            MathDspUtils.sleepMillis(10);
        }
        pwtimeData.refresh();
        // The time signal is removed once its plot has been refreshed; tracing and streaming are
        // then switched off.
        owner.controller.removeSignal(timeSig);
        owner.controller.getCommLink().sendCommand(owner.helper.setTracing(false));
        owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(false, true));

        // Clearing the toggle also resets the condition the impedance loop polls.
        owner.continuousToggle.setSelected(false);
    }
}
