/*
 * Runs an ADC rate versus sample count test on a worker thread. After an acknowledged power-off
 * and parsing of the owner's text fields, it rounds one DDS frequency, then walks 9972 ADC rates
 * and, at each rate, the sample counts that pass a period and duration check. Each accepted count
 * gets a new MeasurementSetup2, sweep and burst commands, and a polled set of spectra whose
 * statistics land in per-count arrays shared across rates. After each rate, the accepted counts
 * become seven signals, filed under tree nodes and plotter windows created on the first rate.
 * Deselecting the owner's adcFrequencyButton stops the device and ends the thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

import javafx.scene.control.TextField;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Worker thread that sweeps sample counts and ADC sample rates at one DDS frequency, collects
 * spectrum statistics per combination, and adds the results to the data tree and the last seven
 * plotter windows.
 */
final class AdcFrequencyTestThread extends Thread
{
    /**
     * Text inputs from the owner's form; run reads each of them once at its start, so edits made
     * while the thread is running have no effect.
     */
    private TextField amplitudeField;
    private TextField fminField;
    private TextField repeatCountField;
    private TextField sampleMinField;
    private TextField sampleMaxField;
    private TextField sampleStepField;
    /**
     * Entry count passed to logspace; the constructor sets it to 1, so the loops over fdds run
     * once.
     */
    private int freqCount;
    /**
     * Only passed to each MeasurementSetup2; commands and polling go through the owner's device
     * field, cast to OrganoPlateDevice.
     */
    private OrganoPlateDevice hardware;
    /**
     * Supplies the controller for commands, plot windows and the data tree, the device itself, and
     * the button whose selection keeps the test running.
     */
    private Mimetas1607TesterFx owner;
    
    /**
     * The int n argument is not stored; freqCount is always 1, so only a single frequency is
     * swept.
     */
    AdcFrequencyTestThread(
    final Mimetas1607TesterFx tester, final String threadName, final TextField amplitudeField, final TextField fminField, final TextField repeatCountField, final TextField sampleMinField, final TextField sampleMaxField, final TextField sampleStepField, final int n, final OrganoPlateDevice hardware) {
        super(threadName);
        this.owner = tester;
        this.amplitudeField = amplitudeField;
        this.fminField = fminField;
        this.repeatCountField = repeatCountField;
        this.sampleMinField = sampleMinField;
        this.sampleMaxField = sampleMaxField;
        this.sampleStepField = sampleStepField;
        this.freqCount = 1;
        this.hardware = hardware;
    }
    
    /**
     * Returns early on a failed power command, a parse error, a deselected button or an unfinished
     * repeat loop; only a pass through all rates reaches the total-time print.
     */
    @Override
    public final void run() {
        // The power-off command must be acknowledged before measuring; without an ACK the thread
        // exits at once.
        if (!MimetasMainWindow.sendPowerCommandWithAck(false, this.owner.controller)) {
            return;
        }
        double amplitude = 0.0;
        double fmin = 0.0;
        int nRepeats = 0;int sampleMin = 0;int sampleMax = 0;int sampleStep = 0;
        // Any unparsable field ends the thread with nothing but a printed exception.
        try {
            amplitude = Double.parseDouble(this.amplitudeField.getText());
            // fmin alone goes through the SI-number parser; the amplitude and the four counts must
            // be plain numbers.
            fmin = MathDspUtils.parseSiNumber(this.fminField.getText());
            nRepeats = Integer.parseInt(this.repeatCountField.getText());
            sampleMin = Integer.parseInt(this.sampleMinField.getText());
            sampleMax = Integer.parseInt(this.sampleMaxField.getText());
            sampleStep = Integer.parseInt(this.sampleStepField.getText());
        }
        catch (Exception error) {
            System.out.println(error);
            return;
        }
        // sampleStep is the number of sample counts to test, not a step width; min 100, max 1000,
        // count 4 gives 100, 400, 700, 1000.
        final int[] sampleCountAll = new int[sampleStep];
        // A negative count has already thrown at the array above; a count of 0 leaves every
        // per-count loop empty, though the plot windows and tree nodes are still created on the
        // first rate.
        final double[] sampleTemp = MathUtil.linspace(sampleMin, sampleMax, sampleStep);
        for (int indx = 0; indx < sampleStep; ++indx) {
            // Rounding can produce duplicate counts: min 1, max 2, count 3 gives 1, 1.5, 2 and so
            // 1, 2, 2, and both 2s are measured separately.
            sampleCountAll[indx] = (int)Math.round(sampleTemp[indx]);
        }
        // fmax equals fmin, so logSpace yields a single frequency.
        final double fmax = fmin;
        System.out.println(fmax);
        System.out.println(fmin);
        // Only used as a label in node names, signal descriptions and captions; it is never sent
        // to the device.
        String BIS_Range = "GIGAOHM";
        // Start of the wall-clock time printed at the end; an early return skips that print.
        final long startTime = System.currentTimeMillis();
        // Amplitude is entered in volts and handled in millivolts from here on; 0.25 V becomes 250
        // mV.
        double amp = amplitude * 1000.0;
        // Upper amplitude bound in mV, as the dialog text states; the lower bound of 0.1 mV is
        // fixed in the code.
        final double maxAmp = ((OrganoPlateDevice)this.owner.device).getAccelerometerHandler().getMaxAmplitude();
        // The dialog's answer is ignored; the value is clamped whichever button is pressed.
        if (amp < 0.1) {
            JOptionPane.showConfirmDialog(null, "Specified amplitude is smaller than 0.1 -> set to 0.1?", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            amp = 0.1;
        }
        else if (amp > maxAmp) {
            JOptionPane.showConfirmDialog(null, "Specified amplitude is greater than the dds specific maximum amplitude -> set to maximum " + maxAmp + " mV", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            // Clamped values skip the rounding below, so maxAmp is used exactly as the handler
            // returns it.
            amp = maxAmp;
        }
        else {
            // Only in-range values are rounded, to 0.1 mV; 12.34 mV becomes 12.3 mV.
            amp = Math.rint(amp * 10.0) / 10.0;
        }
        // fdds holds freqCount entries; every later loop over k2 runs once per entry.
        double[] fdds = MathUtil.logspace(fmin, fmax, freqCount);
        int pllFactor = 0;
        // The PLL factor chosen for the last frequency is also the one passed to configureBlock
        // below; with one frequency that is the only factor.
        for (int k = 0; k < fdds.length; ++k) {
            // PLL factor by frequency range: below 10 kHz gives 1, from 10 kHz to below 100 kHz
            // gives 4, 100 kHz and above gives 20; 50 kHz gives 4 and exactly 10 kHz also gives 4.
            if (fdds[k] < 10000.0) {
                pllFactor = 1;
            }
            else if (fdds[k] < 100000.0) {
                pllFactor = 4;
            }
            else {
                pllFactor = 20;
            }
            ((OrganoPlateDevice)this.owner.device).setPll(pllFactor);
            // Snaps the frequency to one the DDS can produce, after setting the PLL factor that
            // conversion depends on.
            fdds[k] = ((OrganoPlateDevice)this.owner.device).getAccelerometerHandler().roundFrequency(fdds[k]);
        }
        int[][] sampInx = new int[0][0];
        // Per-sample-count results, indexed by jj and reused for every rate without clearing; only
        // the indices recorded in sampleIndxList for the current rate are read back for plotting.
        final double[] freqBase = new double[sampleStep];
        final double[] AbsMean = new double[sampleStep];
        final double[] AbsRelSD = new double[sampleStep];
        final double[] PhaseMean = new double[sampleStep];
        final double[] PhaseSD = new double[sampleStep];
        final double[] RealMean = new double[sampleStep];
        final double[] RealSD = new double[sampleStep];
        final double[] AbsSD = new double[sampleStep];
        FrequencySpectrum[] specs = null;
        MeasurementSetup2 setup = null;

        // Declared outside the rate loops so the group nodes made on the first rate stay
        // available; later rates add their signals under them.
        DefaultMutableTreeNode Node_AbsMean = null;
        DefaultMutableTreeNode Node_AbsRelSD = null;
        DefaultMutableTreeNode Node_PhaseMean = null;
        DefaultMutableTreeNode Node_PhaseSD = null;
        DefaultMutableTreeNode Node_RealMean = null;
        DefaultMutableTreeNode Node_RealSD = null;
        DefaultMutableTreeNode Node_AbsSD = null;

        // ADC sample rates derived from the 11.5 MHz clock with dividers 29..10000
        final int start = 29;
        // Holds 9972 rates, for dividers 29 through 10000; divider 29 gives about 396.6 kHz.
        final double[] fadcAll = new double[10001 - start];
        for (int n2 = start; n2 < 10001; ++n2) {
            // Rates fall as the index grows: index 0 is divider 29, about 396.6 kHz, and the last
            // index is divider 10000, giving 1150 Hz.
            fadcAll[n2 - start] = 1.15E7 / n2;
        }
        // Counts measurement blocks started across all rates; it is only printed.
        int iter = 0;
        for (int k2 = 0; k2 < fdds.length; ++k2) {
            // Each candidate rate is tried in full, including its plot step, before the next one
            // starts.
            for (int j = 0; j < fadcAll.length; ++j) {
                double fadc = fadcAll[j];
                double fest = fdds[k2];
                // A frequency of zero (DC) replaces the candidate rate with the ADC's first listed
                // frequency, so every j repeats the same rate.
                if (fdds[k2] == 0.0) {
                    fadc = ((OrganoPlateDevice)this.owner.device).getAdcCommands().getFrequencies()[0];
                }
                else {
                    // Below the Nyquist ratio the estimated frequency is folded to its alias as
                    // seen at this sample rate.
                    if (fadc / fdds[k2] < 2.0) {
                        fest = MeasurementUtils.foldFrequency(fdds[k2], fadc);
                    }
                    // When 2*fadc/fest is within 1e-6 of an integer, fest is nudged down by 1e-6
                    // Hz to break that exact ratio.
                    if (Math.abs(Math.round(fadc * 2.0 / fest) - fadc * 2.0 / fest) < 1.0E-6) {
                        // With fadc 100 kHz and fest 1 kHz the ratio 2*fadc/fest is exactly 200,
                        // so fest becomes 999.999999 Hz.
                        fest -= 1.0E-6;
                    }
                }
                // New for each rate; collects the jj values measured at this rate, boxed as
                // Integer, in the order they were measured.
                final Vector sampleIndxList = new Vector();
                for (int jj = 0; jj < sampleStep; ++jj) {
                    // Skips sample counts that capture less than one period of fest; 100 samples
                    // at 100 kHz with fest 500 Hz is only 0.5 periods.
                    if (sampleCountAll[jj] / fadc * fest < 1.0) {
                        System.err.println("Skipped : sampleCount / fadc * fest = " + sampleCountAll[jj] / fadc * fest + " (fadc = " + fadc + " Hz, fest=" + fest + " Hz)");
                    }
                    else if (1.0 * sampleCountAll[jj] / fadc > Math.max(2.0 / fest, 2.0)) {
                        System.err.println("Skipped : Too long time measuring, sampleCount / fadc = " + sampleCountAll[jj] / fadc + " (fadc = " + fadc + " Hz)");
                    }
                    else {
                        // Undersampling is only reported; the measurement still goes ahead with
                        // the folded fest.
                        if (fadc / fdds[k2] < 2.0) {
                            System.err.println("Undersampling, fadc/fdds[k] = " + fadc / fdds[k2] + " (fadc = " + fadc + " Hz)");
                        }
                        // Recorded before measuring; an aborted measurement returns from run, so a
                        // recorded index is never plotted without results.
                        sampleIndxList.addElement(jj);
                        final int[][] extPortChannels = { new int[] { 8 } };
                        try {
                            // If construction throws, setup keeps its previous value, or stays
                            // null on the first pass and configureBlock fails.
                            setup = new MeasurementSetup2(this.hardware, nRepeats, OrganoPlateDevice.getDefaultMode()[0], "ORGANO PLATE TESTADAPTER", extPortChannels, 3, 1, 0);
                            setup.setName("setup");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The block uses the DDS frequency, the possibly folded and nudged
                        // estimate, this rate, this sample count, the rounded amplitude in mV and
                        // the PLL factor chosen above.
                        setup.addBlockWithEstimate(fdds[k2], fest, fadc, sampleCountAll[jj], 1, 1.0, 1, amp, pllFactor, 0.0, 0.0, 0.0);
                        ++iter;
                        // The printed period value is sampleCount / fadc * fdds, using the
                        // unfolded DDS frequency, and the amplitude is shown in volts.
                        System.out.format("k=%d (%d of %d), fdds = %f, fest = %f, fadc = %f, samples = %d, ampInV = %f, pll = %d, period = %f\n", k2, j, fadcAll.length, fdds[k2], fest, fadc, sampleCountAll[jj], amp / 1000.0, pllFactor, sampleCountAll[jj] / fadc * fdds[k2]);
                        System.out.println("Number of measuring data = " + iter);
                        // A status command goes out before the sweep commands for this setup.
                        this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStatusCommand());
                        // Sends one measurement command per setup row; the row indices follow the
                        // column layout of MeasurementSetup2.
                        for (int i = 0; i < setup.getRowCount(); ++i) {
                            final double[] row = setup.getRow(i);
                            final double fddsS = row[0];
                            final double festT = row[6];
                            final double fadcC = row[1];
                            final int sample = (int)row[2];
                            final int freqRepeatCount = (int)row[5];
                            final double ampP = row[7];
                            final int pllFactorR = (int)row[9];
                            final double pointDelayY = row[11];
                            setup.getAmplitudeUnits();
                            ((OrganoPlateDevice)this.owner.device).setPll(pllFactorR);
                            // Amplitude is stored in mV and sent in volts, so 250 mV goes out as
                            // 0.25; the point delay is truncated to an int.
                            this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildSweepCommand(fadcC, sample, fddsS, festT, freqRepeatCount, ampP / 1000.0, (int)pointDelayY));
                        }
                        // drain buffers left over from earlier measurements
                        while (((OrganoPlateDevice)this.owner.device).getPendingSpectraCount() != 0) {
                            ((OrganoPlateDevice)this.owner.device).pollSpectra();
                        }
                        // A channel command for bank 0 is sent first, followed by one for each
                        // bank the setup uses.
                        if (this.owner.device instanceof OrganoPlateDevice && setup.isImpedanceEnabled()) {
                            int[] gamry_banks = { 0 };
                            this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildChannelCommand(gamry_banks[0]));
                            // The array is replaced by the banks the setup reports; bank 0 is sent
                            // a second time if it is among them.
                            gamry_banks = OrganoPlateDevice.channelsOf(setup);
                            for (int i = 0; i < gamry_banks.length; ++i) {
                                this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildChannelCommand(gamry_banks[i]));
                            }
                        }
                        ((OrganoPlateDevice)this.owner.device).setSetup(setup);
                        // Sized by the repeat count; nRepeats below 1 makes specsTmp below fail
                        // with a negative size.
                        specs = new FrequencySpectrum[nRepeats];
                        FxGui.runLater(new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
                        // Starting the burst after the drain above keeps buffers that were already
                        // pending from being taken as repeats.
                        this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildBurstCommand(0));
                        // Declared outside the loop so the number of collected repeats can be
                        // checked after it ends.
                        int i;
                        // Deselecting the button between repeats also ends this loop early; the
                        // check after the stop command then returns.
                        for (i = 0; i < nRepeats && this.owner.adcFrequencyButton.isSelected(); ++i) {
                            // Polls every 10 ms for a buffer; deselecting the button stops the
                            // device and ends the whole thread, with no plots for this rate.
                            while (((OrganoPlateDevice)this.owner.device).getPendingSpectraCount() == 0 && this.owner.adcFrequencyButton.isSelected()) {
                                MathDspUtils.sleepMillis(10);
                            }
                            if (!this.owner.adcFrequencyButton.isSelected()) {
                                this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStopCommand());
                                return;
                            }
                            // Only element 0 of each poll is kept; any further spectra returned by
                            // the same poll are dropped.
                            specs[i] = ((OrganoPlateDevice)this.owner.device).pollSpectra()[0];
                            FxGui.runLater(new Runnable() {
                                @Override
                                public final void run() {
                                }
                            });
                            // Spectra are named by repeat index, "0", "1" and so on, before the
                            // first one is dropped.
                            specs[i].setName("" + i);
                        }
                        // The stop command is sent here whenever the abort path above did not
                        // send its own; an incomplete run ends the thread.
                        this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildStopCommand());
                        if (i < nRepeats) {
                            return;
                        }
                        // the first spectrum is discarded, unless it is the only one
                        if (nRepeats > 1) {
                            // With nRepeats 5, spectra 1 to 4 are kept and the statistics use 4
                            // spectra; with nRepeats 1 the single spectrum is used as is.
                            final FrequencySpectrum[] specsTmp = new FrequencySpectrum[nRepeats - 1];
                            for (int kkk = 0; kkk < specsTmp.length; ++kkk) {
                                specsTmp[kkk] = specs[kkk + 1];
                            }
                            specs = specsTmp;
                        }
                        // Statistics are taken over the remaining spectra together with the setup
                        // that produced them.
                        final SpectrumStatistics statRes = new SpectrumStatistics(specs, setup);
                        // Only index 0, the first frequency point of each spectrum, is recorded
                        // per sample count.
                        freqBase[jj] = specs[0].getFrequencies()[0];
                        AbsMean[jj] = statRes.getAbsMean()[0];
                        AbsRelSD[jj] = statRes.getRelativeAbsSD()[0];
                        PhaseMean[jj] = statRes.getPhaseMean()[0];
                        PhaseSD[jj] = statRes.getPhaseSD()[0];
                        AbsSD[jj] = statRes.getAbsSD()[0];
                        // The real-part mean and deviation are computed here from index 0 of each
                        // kept spectrum rather than taken from statRes.
                        final double[] tempDouble = new double[specs.length];
                        for (int ijk = 0; ijk < tempDouble.length; ++ijk) {
                            tempDouble[ijk] = specs[ijk].getReal()[0];
                        }
                        RealMean[jj] = Statistics.mean(tempDouble);
                        RealSD[jj] = Statistics.stdDev(tempDouble);

                        // The console report leaves out AbsSD, RealMean and RealSD, which are
                        // still plotted.
                        final String s = "FrontEndTestResults:\nsampleCount\t= " + sampleCountAll[jj] + "\nfreqBase\t= " + freqBase[jj] + " Hz" + "\nAbsMean\t= " + AbsMean[jj] + "\nAbsRelSD\t= " + AbsRelSD[jj] + " %" + "\nPhaseMean\t= " + PhaseMean[jj] + " deg" + "\nPhaseSD\t= " + PhaseSD[jj];
                        System.out.println(s);
                    }
                }
                // This part runs for every candidate rate, including those where every sample
                // count was skipped.
                final DataTree tree = this.owner.controller.getMainWindow().getDeviceView().getData();
                final DefaultMutableTreeNode rootNode = tree.rootNode;
                // Nodes are inserted through the DefaultTreeModel, which notifies its listeners;
                // adding children to rootNode directly would not fire those events.
                final DefaultTreeModel model = (DefaultTreeModel)this.owner.controller.getMainWindow().getDeviceView().getData().getModel();
                // The seven plot windows and group nodes are created only on the very first rate;
                // later signals are all filed under them.
                if (k2 == 0 && j == 0) {
                    // Later lookups count back seven windows from the end of the window list, so
                    // they find these only while no window is added after them.
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    this.owner.controller.createPlotterWindow();
                    // Node labels use the amplitude as typed in volts, not the clamped and rounded
                    // value in mV that was sent.
                    Node_AbsMean = new DefaultMutableTreeNode("AbsMean (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_AbsMean, rootNode, rootNode.getChildCount());
                    Node_AbsRelSD = new DefaultMutableTreeNode("AbsRelSD (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_AbsRelSD, rootNode, rootNode.getChildCount());
                    Node_AbsSD = new DefaultMutableTreeNode("AbsSD (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_AbsSD, rootNode, rootNode.getChildCount());
                    Node_PhaseMean = new DefaultMutableTreeNode("PhaseMean (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_PhaseMean, rootNode, rootNode.getChildCount());
                    Node_PhaseSD = new DefaultMutableTreeNode("PhaseSD (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_PhaseSD, rootNode, rootNode.getChildCount());
                    Node_RealMean = new DefaultMutableTreeNode("RealMean (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_RealMean, rootNode, rootNode.getChildCount());
                    Node_RealSD = new DefaultMutableTreeNode("RealSD (fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(Node_RealSD, rootNode, rootNode.getChildCount());
                }
                // A rate at which every count was skipped adds no signals, nodes or plot lines.
                if (!sampleIndxList.isEmpty()) {
                    // The seven result plots use the last seven plotter windows in this order:
                    // AbsMean, AbsRelSD, AbsSD, PhaseMean, PhaseSD, RealMean, RealSD.
                    PlotterWindow plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 7);
                    // Holds only the sample-count indices measured at this rate, so each signal
                    // has a point for each accepted count.
                    final Object[] indices = sampleIndxList.toArray();
                    final double[] sampleCounAllDouble = new double[indices.length];
                    final double[] TmpARSD = new double[indices.length];
                    final double[] TmpPSD = new double[indices.length];
                    final double[] TmpAbsMean = new double[indices.length];
                    final double[] TmpPhaseMean = new double[indices.length];
                    final double[] TmpAbsSD = new double[indices.length];
                    final double[] TmpRealMean = new double[indices.length];
                    final double[] TmpRealSD = new double[indices.length];
                    // Compacts the results to the accepted counts: with counts 100, 400, 700, 1000
                    // and only jj 1 and 2 accepted, the x values are 400 and 700.
                    for (int ss = 0; ss < indices.length; ++ss) {
                        sampleCounAllDouble[ss] = sampleCountAll[(int)indices[ss]];
                        TmpARSD[ss] = AbsRelSD[(int)indices[ss]];
                        TmpPSD[ss] = PhaseSD[(int)indices[ss]];
                        TmpAbsMean[ss] = AbsMean[(int)indices[ss]];
                        TmpPhaseMean[ss] = PhaseMean[(int)indices[ss]];
                        TmpAbsSD[ss] = AbsSD[(int)indices[ss]];
                        TmpRealMean[ss] = RealMean[(int)indices[ss]];
                        TmpRealSD[ss] = RealSD[(int)indices[ss]];
                    }
                    Signal signal = new Signal(sampleCounAllDouble, TmpAbsMean, "fadc=" + fadc);
                    signal.setDescription("AbsMean(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_AbsMean, Node_AbsMean.getChildCount());
                    // The signal is added to the window and then, with caption and labels, to the
                    // window's last plotter; the coordinate system is set on plotter 0, which is
                    // the same plotter only when the window holds a single one. Caption and labels
                    // are rewritten with the same text for each rate.
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("AbsMean (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Ohm");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // Second of the seven windows: relative spread of the magnitude in percent
                    // against sample count, drawn with both axes logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 6);
                    signal = new Signal(sampleCounAllDouble, TmpARSD, "fadc=" + fadc);
                    signal.setDescription("AbsRelSD(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_AbsRelSD, Node_AbsRelSD.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("AbsRelSD (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("%");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // Third window: absolute spread of the magnitude in Ohm, both axes
                    // logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 5);
                    signal = new Signal(sampleCounAllDouble, TmpAbsSD, "fadc=" + fadc);
                    signal.setDescription("AbsSD(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_AbsSD, Node_AbsSD.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("AbsSD (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Ohm");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // Fourth window: mean phase in degrees, with only the x axis logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 4);
                    signal = new Signal(sampleCounAllDouble, TmpPhaseMean, "fadc=" + fadc);
                    signal.setDescription("PhaseMean(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_PhaseMean, Node_PhaseMean.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("PhaseMean (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Degree");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // Fifth window: phase spread in degrees, both axes logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 3);
                    signal = new Signal(sampleCounAllDouble, TmpPSD, "fadc=" + fadc);
                    signal.setDescription("PhaseSD(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_PhaseSD, Node_PhaseSD.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("PhaseSD (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Degree");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // Sixth window: mean of the real part, labelled in Ohm, with only the x axis
                    // logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().get(this.owner.controller.getPlotterWindows().size() - 2);
                    signal = new Signal(sampleCounAllDouble, TmpRealMean, "fadc=" + fadc);
                    signal.setDescription("RealMean(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_RealMean, Node_RealMean.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("RealMean (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Ohm");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                    // The last window, the same as size minus 1: spread of the real part, both
                    // axes logarithmic.
                    plotter = this.owner.controller.getPlotterWindows().lastElement();
                    signal = new Signal(sampleCounAllDouble, TmpRealSD, "fadc=" + fadc);
                    signal.setDescription("RealSD(fadc=" + fadc + ", fdds=" + fdds[k2] + ", " + BIS_Range + ", " + amplitude + "V)");
                    model.insertNodeInto(new DefaultMutableTreeNode(signal), Node_RealSD, Node_RealSD.getChildCount());
                    plotter.addSignal2(signal);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setCaption("RealSD (fdds = " + fdds[k2] + " Hz) " + BIS_Range + ", " + amplitude + "V)");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("Sample Count");
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("Ohm");
                    ((Plotter)plotter.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).addSignal(signal);
                }
            }
        }
        // Elapsed milliseconds for the whole test, including dialogs, waits and plotting.
        final long estimatedTime = System.currentTimeMillis() - startTime;
        // Milliseconds are scaled to seconds for the print; 12345 ms is shown as 12.345 sec.
        System.out.println("Total Time = " + estimatedTime * 0.001 + " sec");
    }
}
