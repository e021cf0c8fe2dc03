/*
 * Runs a repeating measurement cycle on its own thread until tester.measuring turns false: each
 * cycle routes the mux for a QCM impedance sweep, then for a ring sweep on the chosen channel,
 * then switches two LEDs on in turn and samples the matching photodiode. The thread shares
 * tester.muxSettings, tester.timestamp and tester.device with the tester, so each mux change is
 * written into muxSettings before the combined frame is sent. Results go to four plots and, per
 * cycle, into a timestamped desktop folder. A stop request does not cut a cycle short; the flag is
 * checked only before a cycle and during the pause that paces cycles to measTime seconds.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.ProgressWindow;

import java.io.File;

/**
 * The measurement thread2.
 */
final class MeasurementThread2 extends Thread {
    
    /** The tester. */
    final MeasurementTester tester;
    
    /** The pd meas. */
    private double pdMeas;
    
    /** The pd intervall. */
    private double pdIntervall;
    
    /** The meas time. */
    final double measTime;
    
    /** The qcm setup. */
    private MeasurementSetup2 qcmSetup;
    
    /** The channel. */
    private String channel;
    
    /** The ring setup. */
    private MeasurementSetup2 ringSetup;
    
    /** The t wait. */
    private double tWait;

    /**
     * Instantiates a new measurement thread2.
     *
     * @param tester the tester
     * @param pdMeas the pd meas
     * @param pdIntervall the pd intervall
     * @param measTime the meas time
     * @param qcmSetup the qcm setup
     * @param channel the channel
     * @param ringSetup the ring setup
     * @param tWait the t wait
     */
    MeasurementThread2(MeasurementTester tester, double pdMeas, double pdIntervall, double measTime, MeasurementSetup2 qcmSetup, String channel, MeasurementSetup2 ringSetup, double tWait) {
        // pdMeas and pdIntervall only set the photodiode sample count; tWait and measTime are in
        // seconds and are converted to milliseconds where they are used.
        this.tester = tester;
        this.pdMeas = pdMeas;
        this.pdIntervall = pdIntervall;
        this.measTime = measTime;
        this.qcmSetup = qcmSetup;
        this.channel = channel;
        this.ringSetup = ringSetup;
        this.tWait = tWait;
    }
    /**
     * Gets called as a results of the invoked start method.
     */

    @Override
    public final void run() {
        // startTime is the zero for every photodiode sample time across all cycles, while
        // tester.timestamp starts here and is reset after each pause, so the pause measures from
        // the start of the current cycle.
        long startTime = System.currentTimeMillis();
        tester.timestamp = startTime;
        // The cast truncates, for example pdMeas 10 and pdIntervall 0.5 give 20 samples, and 1.0 /
        // 0.3 gives 3; samples are then taken back to back, not spaced by the interval.
        final int pdLength = (int)(pdMeas / pdIntervall);
        int run = 0;

        // A new folder named by the start time in milliseconds holds every file this thread
        // writes; the separators are backslashes.
        final String path = MathDspUtils.desktopDir + "BFM\\" + System.currentTimeMillis() + "\\";
        new File(path).mkdirs();

        final ProgressWindow pb = new ProgressWindow(100);
        // The update thread is handed this thread and the progress window, whose text is switched
        // below to show the current phase.
        new ProgressUpdateThread(this, "PB", pb).start();

        // Plotter 0 shows PD1, 1 shows PD2, 2 the QCM spectrum magnitude and 3 the ring spectrum
        // magnitude.
        final PlotWindow pw = MathDspUtils.createPlotterWindow(4);
        
        final Signal pd1Sig = new Signal("PD1");
        final Signal pd2Sig = new Signal("PD2");
        
        pw.updateSignal(0, pd1Sig);
        pw.updateSignal(1, pd2Sig);
        
        // Both matrices are reused every cycle; their three rows are overwritten before each save.
        final Matrix pd1Mat = new Matrix(0, 0);
        final Matrix pd2Mat = new Matrix(0, 0);

        while(tester.measuring) {

            int[] tmp; 
            int[] cmd;

            pb.setText("QCM");

            // The QCM sweep uses 68 for both mux bytes; these values stay in muxSettings until the
            // channel switch below overwrites them.
            tester.muxSettings[1] = 68;
            tester.muxSettings[2] = 68;            

            // two frames joined into one command: header frame followed by the mux settings frame
            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            // The routing frame goes out before the setup is applied and the output is enabled, so
            // the sweep runs on the new path.
            tester.controller.getCommLink().sendCommand(tmp);

            // "10k" maps to range 2, "1M" to 4, "100" to 1 and any other reference name to 0.
            final int armRange;
            switch(qcmSetup.getZRefName()) {
                case "10k":
                    armRange = 2;
                    break;
                case "1M":
                    armRange = 4;
                    break;
                case "100":
                    armRange = 1;
                    break;
                default:
                    armRange = 0;
                    break;
            }

            tester.device.applySetup(qcmSetup);

            tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            tester.controller.getCommLink().sendCommand(tester.helper.setMeasurementConfigDefault(2, 1, armRange) );

            final double[] fMin = qcmSetup.getStartFrequencies();
            final double[] fMax = qcmSetup.getStopFrequencies();
            final int[] fSteps = qcmSetup.getStepCounts();
            final int[] fScale = qcmSetup.getScaleTypes();
            final double[] fPrec = qcmSetup.getPrecisions();
            CommandFactory c = new CommandFactory();
            double[] buf;
            // Amplitudes are divided by 1000 per band, for example 500 becomes 0.5.
            final double[] max = MathUtil.divideScalar(buf = qcmSetup.getAmplitudes(), 1000.0);

            // One scan command per band; the band count comes from the precision array, so the
            // other arrays need at least as many entries.
            for (int i = 0; i < fPrec.length; i++){
                tester.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], max[i]));
            }
            // Stale spectra are drained before the burst starts, so the spectrum read next belongs
            // to this setup.
            while (tester.device.getPendingSpectraCount() != 0) { tester.device.pollSpectra(); }

            tester.controller.getCommLink().sendCommand(c.startBurst(0));

            // Polls every 10 ms with no timeout until at least one spectrum is pending, then keeps
            // only the first.
            while (tester.device.getPendingSpectraCount() == 0) { MathDspUtils.sleepMillis(10); }
            FrequencySpectrum qcmSpec = tester.device.pollSpectra()[0];

            // Clearing first keeps the plot to the latest cycle's spectrum.
            pw.getPlotters().get(2).clearSignals();
            pw.updateSignal(2, new Signal(qcmSpec.getFrequencies(), qcmSpec.getAbsoluteValues()));

            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());            

            pb.setText("Ring");

            // "IMP 1-5" and "IMP 2-4" pick their mux bytes; any other name only prints a message
            // and leaves the 68/68 routing from the QCM step in place.
            switch (channel) {
                case "IMP 1-5":
                    tester.muxSettings[1] = 5;
                    tester.muxSettings[2] = 80;
                    break;
                case "IMP 2-4":
                    tester.muxSettings[1] = 98;
                    tester.muxSettings[2] = 38;
                    break;
                default:
                    System.out.println("Blubb");
                    break;
            }

            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            tester.controller.getCommLink().sendCommand(tmp);

            // Same reference-name-to-range mapping as for the QCM setup.
            final int armRange2;
            switch(ringSetup.getZRefName()) {
                case "10k":
                    armRange2 = 2;
                    break;
                case "1M":
                    armRange2 = 4;
                    break;
                case "100":
                    armRange2 = 1;
                    break;
                default:
                    armRange2 = 0;
                    break;
            }

            tester.device.applySetup(ringSetup);

            tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            tester.controller.getCommLink().sendCommand(c.setMeasurementConfigDefault(2, 1, armRange2) );

            final double[] fMin2 = ringSetup.getStartFrequencies();
            final double[] fMax2 = ringSetup.getStopFrequencies();
            final int[] fSteps2 = ringSetup.getStepCounts();
            final int[] fScale2 = ringSetup.getScaleTypes();
            final double[] fPrec2 = ringSetup.getPrecisions();
            c = new CommandFactory();
            double[] buf2;
            final double[] max2 = MathUtil.divideScalar(buf2 = ringSetup.getAmplitudes(), 1000.0);

            for (int i = 0; i < fPrec2.length; i++){
                tester.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(fMin2[i], fMax2[i], fSteps2[i], fScale2[i], fPrec2[i], max2[i]));
            }
            // As for the QCM sweep, drain old spectra, start the burst, wait without timeout and
            // take the first result.
            while (tester.device.getPendingSpectraCount() != 0) { tester.device.pollSpectra(); }

            tester.controller.getCommLink().sendCommand(c.startBurst(0));

            while (tester.device.getPendingSpectraCount() == 0) { MathDspUtils.sleepMillis(10); }
            final FrequencySpectrum ringSpec = tester.device.pollSpectra()[0];
            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            
            pw.getPlotters().get(3).clearSignals();
            pw.updateSignal(3, new Signal(ringSpec.getFrequencies(), ringSpec.getAbsoluteValues()));

            pb.setText("LED 1 PowerUp");

            // Sets bit 0 of the first mux byte and keeps the other bits, for example 0 becomes 1,
            // then resends the full mux frame.
            tester.muxSettings[0] |= 1;

            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            tester.controller.getCommLink().sendCommand(tmp);

            // Settling delay after the switch, for example tWait 0.5 waits 500 ms.
            MathDspUtils.sleepMillis((int)(tWait * 1000.0));

            pb.setText("PD 1 Meas");

            // The signal is emptied so each cycle collects a fresh pdLength samples.
            pd1Sig.clear();
            while(pd1Sig.getLength() < pdLength) {
                // Reset before each request so the null check below only sees this request's
                // reply.
                tester.device.resetIoOptionData();

                tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 2;
                cmd = MathDspUtils.newFrame(154, 3); cmd[2] = 3; cmd[3] = 72; cmd[4] = 2;
                tmp = MathUtil.concat(tmp, cmd);

                tester.controller.getCommLink().sendCommand(tmp);

                int count = 0;
                // Waits up to 1000 polls of 10 ms, about 10 seconds, for the reply.
                while(tester.device.getIoOptionData() == null && count < 1000) {
                    MathDspUtils.sleepMillis(10);
                    count++;
                }

                // On timeout no sample is added and the loop sends the request again; retries have
                // no limit.
                if(count >= 1000) {
                    System.err.println("Timeout: PhotoMon1");
                    continue;
                }

                final int[] buf1 = tester.device.getIoOptionData();
                double pd1;

                // A reply of the wrong length still adds a NaN sample, so it counts toward
                // pdLength.
                if(buf1.length != 2) {
                    System.err.println("Warning: datasize incorrect");
                    pd1 = Double.NaN;
                } else {
                    // The two bytes are joined high byte first, for example {1, 0} gives 256,
                    // which times 1.25e-4 is 0.032 when toSignedInt leaves it unchanged.
                    pd1 = MathDspUtils.toSignedInt((buf1[0] << 8) + buf1[1], 16) * 1.25e-4;
                }

                // Sample time is seconds since the thread started, not since this phase began.
                pd1Sig.addSample((System.currentTimeMillis() - startTime) / 1000.0, pd1);
                pw.repaint();
            }
            tester.device.resetIoOptionData();

            // Clears bit 0 again and resends the frame.
            tester.muxSettings[0] &= ~1;

            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            tester.controller.getCommLink().sendCommand(tmp);

            pb.setText("LED 2 PowerUp");

            // Same sequence as the first LED, using bit 1 of the first mux byte.
            tester.muxSettings[0] |= 2;

            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            tester.controller.getCommLink().sendCommand(tmp);

            MathDspUtils.sleepMillis((int)(tWait * 1000.0));

            pb.setText("PD 2 Meas");

            pd2Sig.clear();

            // Same sampling loop as for PD1, differing only in tmp[4] of the request frame.
            while(pd2Sig.getLength() < pdLength) {
                tester.device.resetIoOptionData();

                tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 1;
                cmd = MathDspUtils.newFrame(154, 3); cmd[2] = 3; cmd[3] = 72; cmd[4] = 2;
                tmp = MathUtil.concat(tmp, cmd);

                tester.controller.getCommLink().sendCommand(tmp);

                int count = 0;
                while(tester.device.getIoOptionData() == null && count < 1000) {
                    MathDspUtils.sleepMillis(10);
                    count++;
                }

                if(count >= 1000) {
                    System.err.println("Timeout: PhotoMon1");
                    continue;
                }

                final int[] buf1 = tester.device.getIoOptionData();
                double pd2;

                if(buf1.length != 2) {
                    System.err.println("Warning: datasize incorrect");
                    pd2 = Double.NaN;
                } else {
                    pd2 = MathDspUtils.toSignedInt((buf1[0] << 8) + buf1[1], 16) * 1.25e-4;
                }

                pd2Sig.addSample((System.currentTimeMillis() - startTime) / 1000.0, pd2);
                pw.repaint();
            }
            tester.device.resetIoOptionData();

            // Clearing bit 1 returns the first mux byte to its state before the LED phases.
            tester.muxSettings[0] &= ~2;

            tmp = MathDspUtils.newFrame(153, 3); tmp[2] = 3; tmp[3] = 112; tmp[4] = 16;
            cmd = MathDspUtils.newFrame(153, 6); cmd[2] = 3; cmd[3] = 34; cmd[4] = 132; cmd[5] = tester.muxSettings[0]; cmd[6] = tester.muxSettings[1]; cmd[7] = tester.muxSettings[2];
            tmp = MathUtil.concat(tmp, cmd);

            tester.controller.getCommLink().sendCommand(tmp);

            // Row 0 repeats the run index for each sample, for example run 2 with 20 samples gives
            // twenty values of 2.0; rows 1 and 2 hold times and readings.
            pd1Mat.setRow(0, MathUtil.fill((double) run, pd1Sig.getX().length));
            pd1Mat.setRow(1, pd1Sig.getX());
            pd1Mat.setRow(2, pd1Sig.getY());
            pd1Mat.save(path + "pd1.mat", true, false, true);

            pd2Mat.setRow(0, MathUtil.fill((double) run, pd2Sig.getX().length));
            pd2Mat.setRow(1, pd2Sig.getX());
            pd2Mat.setRow(2, pd2Sig.getY());
            pd2Mat.save(path + "pd2.mat", true, false, true);

            // Each cycle's spectra are written to separate files named by the run index.
            qcmSpec.save(path + "qcm_" + run + ".spec", true, null);
            ringSpec.save(path + "ring_" + run + ".spec", true, null);

            pb.setText("Pause");

            
            // Waits in 1 ms steps until measTime seconds have passed since the cycle started, so a
            // 60 s measTime with a 45 s cycle pauses about 15 s; a cycle longer than measTime gets
            // no pause.
            while((System.currentTimeMillis() - tester.timestamp) / 1000.0 < measTime && tester.measuring) {
                MathDspUtils.sleepMillis(1);
            }

            // The next cycle's period is measured from here.
            tester.timestamp = System.currentTimeMillis();
            run++;

        }

    }
}
