/*
 * Runs a repeated sweep test until the owner's long-time toggle is cleared. It first creates plot
 * windows, and a second pair when a FixedChannelMux has more than one channel, then asks for sweep
 * limits and options in a dialog. Each pass chooses a sweep, builds a MeasurementSetup2 for it and
 * runs it on a Streamer thread. It then collects one spectrum per repetition and computes
 * per-frequency standard deviations with SpectrumStatistics. Results are plotted and saved under
 * one timestamped desktop folder: the SD curves go to SD and each spectrum to ABS. A pass waits
 * for the streamer to reach state 2 before the next one begins.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

final class LongTimeSweepThread extends Thread {
    private MeasurementTester owner;

    LongTimeSweepThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        //Verzeichnisse erstellen
        long runStart = System.currentTimeMillis();
        // Both folders share runStart, so all output of one run lands under a single folder; the
        // separators are backslashes.
        String sdDir = MathDspUtils.desktopDir + "LongTimeTestIsx3\\" + runStart + "\\SD\\";
        String absDir = MathDspUtils.desktopDir + "LongTimeTestIsx3\\" + runStart + "\\ABS\\";
        (new File(sdDir)).mkdirs();
        (new File(absDir)).mkdirs();
        //PlotterWindow erstellen und konfigurieren
        this.owner.controller.createPlotterWindow();
        // createPlotterWindow appends a window, and lastElement returns it. Captions and axis
        // labels are set on its last plotter. Later, addSignalAt(0, …) receives the SD curves and
        // addSignalAt(1, …) the raw magnitude spectra.
        PlotterWindow absWindow;
        ((Plotter) (absWindow = this.owner.controller.getPlotterWindows().lastElement())
                .getPlotters().get(absWindow.getPlotters().size() - 1))
                .setCaption("Relative SD");
        ((Plotter) absWindow.getPlotters().get(absWindow.getPlotters().size() - 1)).setXAxisLabel("f["
                + "Hz"
                + "]");
        ((Plotter) absWindow.getPlotters().get(absWindow.getPlotters().size() - 1)).setYAxisLabel("RSD [%]");
        absWindow.clearPlotter();
        ((Plotter) absWindow.getPlotters().get(absWindow.getPlotters().size() - 1))
                .setCaption("absolut Impedance");
        ((Plotter) absWindow.getPlotters().get(absWindow.getPlotters().size() - 1)).setXAxisLabel("f["
                + "Hz"
                + "]");
        ((Plotter) absWindow.getPlotters().get(absWindow.getPlotters().size() - 1)).setYAxisLabel("Z ["
                + "Ohm"
                + "]");
        // Same setup for the phase window: SD curves go to index 0 and phase-in-degrees curves to
        // index 1.
        this.owner.controller.createPlotterWindow();
        PlotterWindow phaseWindow;
        ((Plotter) (phaseWindow = this.owner.controller.getPlotterWindows().lastElement())
                .getPlotters().get(phaseWindow.getPlotters().size() - 1))
                .setCaption("SD");
        ((Plotter) phaseWindow.getPlotters().get(phaseWindow.getPlotters().size() - 1)).setXAxisLabel("f["
                + "Hz"
                + "]");
        ((Plotter) phaseWindow.getPlotters().get(phaseWindow.getPlotters().size() - 1)).setYAxisLabel("SD [?");
        phaseWindow.clearPlotter();
        ((Plotter) phaseWindow.getPlotters().get(phaseWindow.getPlotters().size() - 1)).setCaption("phase Impedance");
        ((Plotter) phaseWindow.getPlotters().get(phaseWindow.getPlotters().size() - 1)).setXAxisLabel("f[" + "Hz" + "]");
        ((Plotter) phaseWindow.getPlotters().get(phaseWindow.getPlotters().size() - 1)).setYAxisLabel("\u03C6[?");
        // These stay null unless the mux condition below holds; the channel-2 branch further down
        // tests the same condition before using them.
        PlotterWindow phaseWindow2 = null;
        PlotterWindow absWindow2 = null;
        //Konfiguration falls 2 Kanaele
        if (this.owner.device.getMuxConfig() instanceof FixedChannelMux
                && ((FixedChannelMux) this.owner.device.getMuxConfig()).getChannelCount() != 1) {
            this.owner.controller.createPlotterWindow();
            ((Plotter) (absWindow2 = this.owner.controller.getPlotterWindows().lastElement())
                    .getPlotters().get(absWindow2.getPlotters().size() - 1))
                    .setCaption("Relative SD");
            ((Plotter) absWindow2.getPlotters().get(absWindow2.getPlotters().size() - 1)).setXAxisLabel("f["
                    + "Hz"
                    + "]");
            ((Plotter) absWindow2.getPlotters().get(absWindow2.getPlotters().size() - 1)).setYAxisLabel("RSD [%]");
            absWindow2.clearPlotter();
            ((Plotter) absWindow2.getPlotters().get(absWindow2.getPlotters().size() - 1))
                    .setCaption("absolut Impedance");
            ((Plotter) absWindow2.getPlotters().get(absWindow2.getPlotters().size() - 1)).setXAxisLabel("f["
                    + "Hz"
                    + "]");
            ((Plotter) absWindow2.getPlotters().get(absWindow2.getPlotters().size() - 1)).setYAxisLabel("Z ["
                    + "Ohm"
                    + "]");
            this.owner.controller.createPlotterWindow();
            ((Plotter) (phaseWindow2 = this.owner.controller.getPlotterWindows().lastElement())
                    .getPlotters().get(phaseWindow2.getPlotters().size() - 1))
                    .setCaption("SD");
            ((Plotter) phaseWindow2.getPlotters().get(phaseWindow2.getPlotters().size() - 1)).setXAxisLabel("f["
                    + "Hz"
                    + "]");
            ((Plotter) phaseWindow2.getPlotters().get(phaseWindow2.getPlotters().size() - 1)).setYAxisLabel("SD [?");
            phaseWindow2.clearPlotter();
            ((Plotter) phaseWindow2.getPlotters().get(phaseWindow2.getPlotters().size() - 1))
                    .setCaption("phase Impedance");
            ((Plotter) phaseWindow2.getPlotters().get(phaseWindow2.getPlotters().size() - 1))
                    .setXAxisLabel("f[" + "Hz" + "]");
            ((Plotter) phaseWindow2.getPlotters().get(phaseWindow2.getPlotters().size() - 1)).setYAxisLabel("\u03C6[?");
        }
        // Stays empty for MAIN PORT. With a FixedChannelMux it has one row listing channel 1, or
        // channels 1 and 2.
        int[][] extPortChannels = new int[0][];
        String portName;
        if (this.owner.device.getMuxConfig() instanceof FixedChannelMux) {
            portName = "BiSfeHF1710";
            extPortChannels = new int[1][];
            if (((FixedChannelMux) this.owner.device.getMuxConfig()).getChannelCount() == 1) {
                extPortChannels[0] = new int[]{1};
            } else {
                extPortChannels[0] = new int[]{1, 2};
            }

            System.err.println("Warning: Long time test is not fully implemented for the BiSfeHF1710");
            System.err.println("All available channels are selected.");
        } else {
            portName = "MAIN PORT";
        }

        JPanel panel;
        (panel = new JPanel(new GridLayout(0, 4))).add(new JLabel("Parameter"));
        panel.add(new JLabel("Value"));
        panel.add(new JLabel("Unit"));
        panel.add(new JLabel("fixed"));
        panel.add(new JSeparator());
        panel.add(new JSeparator());
        panel.add(new JSeparator());
        panel.add(new JSeparator());
        panel.add(new JLabel("fmin"));
        // Frequency fields accept SI suffixes such as "1k" and "10M", which parseSiNumber reads
        // below.
        JTextField startFrequencyField = new JTextField("1k");
        panel.add(startFrequencyField);
        panel.add(new JLabel("Hz"));
        JCheckBox startFixedBox = new JCheckBox("");
        panel.add(startFixedBox);
        panel.add(new JLabel("fmax"));
        JTextField stopFrequencyField = new JTextField("10M");
        panel.add(stopFrequencyField);
        panel.add(new JLabel("Hz"));
        JCheckBox stopFixedBox = new JCheckBox("");
        panel.add(stopFixedBox);
        panel.add(new JLabel("min Steps"));
        JTextField minStepsField = new JTextField("1");
        panel.add(minStepsField);
        panel.add(new JLabel(""));
        JCheckBox minStepsFixedBox = new JCheckBox("");
        panel.add(minStepsFixedBox);
        panel.add(new JLabel("max Steps"));
        JTextField maxStepsField = new JTextField("501");
        panel.add(maxStepsField);
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));
        panel.add(new JLabel("min SyncTime"));
        // Sync times are read with parseDuration, so the value can be given in that format.
        JTextField minSyncField = new JTextField("0");
        panel.add(minSyncField);
        panel.add(new JLabel("s"));
        JCheckBox minSyncFixedBox = new JCheckBox("");
        panel.add(minSyncFixedBox);
        panel.add(new JLabel("max SyncTime"));
        JTextField maxSyncField = new JTextField("180");
        panel.add(maxSyncField);
        panel.add(new JLabel("s"));
        panel.add(new JLabel(""));
        panel.add(new JLabel("Amplitude"));
        JTextField amplitudeField = new JTextField("500.0");
        panel.add(amplitudeField);
        panel.add(new JLabel("mV"));
        panel.add(new JLabel(""));
        panel.add(new JLabel("Precision"));
        JTextField precisionField = new JTextField("1.0");
        panel.add(precisionField);
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));
        panel.add(new JLabel("Repeat"));
        JTextField repeatField = new JTextField("10");
        panel.add(repeatField);
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));
        panel.add(new JLabel("Use PhaseSync"));
        JCheckBox phaseSyncBox = new JCheckBox();
        panel.add(phaseSyncBox);
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));
        panel.add(new JLabel("Random Seed"));
        JTextField seedField = new JTextField("5558731");
        panel.add(seedField);
        panel.add(new JLabel("long"));
        // The seed box is ticked by default, so the random sweep sequence repeats; unticked,
        // System.nanoTime() seeds it.
        JCheckBox seedFixedBox = new JCheckBox("", true);
        panel.add(seedFixedBox);
        int choice;
        // Any answer other than OK leaves the test unstarted and clears the toggle.
        if ((choice = JOptionPane.showOptionDialog(null, panel, "Long Time Test", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                MathDspUtils.loadLogoIcon(), (Object[]) null, (Object) null)) != JOptionPane.OK_OPTION) {
            this.owner.longTimeTestToggle.setSelected(false);
        } else {
            // A non-numeric entry throws NumberFormatException out of run, and no pass starts.
            double precision = Double.parseDouble(precisionField.getText());
            double amplitude = Double.parseDouble(amplitudeField.getText());
            int pllFactor = MeasurementSetup2.DEFAULT_PLL_FACTOR;
            // Phase sync is kept as a 1.0/0.0 flag, so only the value 1.0 enables random phase
            // sync per pass.
            double usePhaseSync = phaseSyncBox.isSelected() ? 1.0D : 0.0D;
            double maxFrequency = MathDspUtils.parseSiNumber(stopFrequencyField.getText());
            double minFrequency = MathDspUtils.parseSiNumber(startFrequencyField.getText());
            int minStepCount = Integer.parseInt(minStepsField.getText());
            int maxStepCount = Integer.parseInt(maxStepsField.getText());
            int repeatCount = Integer.parseInt(repeatField.getText());
            long seed = seedFixedBox.isSelected() ? Long.parseLong(seedField.getText()) : System.nanoTime();
            double minSyncTime = MathDspUtils.parseDuration(minSyncField.getText());
            double maxSyncTime = MathDspUtils.parseDuration(maxSyncField.getText());
            MersenneTwister twister = new MersenneTwister(seed);
            int counter = 0;

            // The toggle is read only at the top of each pass, so a pass already running finishes
            // before the loop ends.
            while (this.owner.longTimeTestToggle.isSelected()) {
                this.owner.controller.getProgressBar().setValue(0);
                MeasurementSetup2 setup = null;
                //Setup initialisieren
                try {
                    setup = new MeasurementSetup2(this.owner.device,
                            repeatCount, 2, portName, extPortChannels, 2);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                double fmin;
                double fmax;
                int steps;
                int mode;
                double syncTime;
                double phaseSync;
                // The first pass is a fixed baseline: the full range, 51 steps, mode 1 (printed as
                // "log"), no sync time and no phase sync.
                if (counter == 0) {
                    fmin = minFrequency;
                    fmax = maxFrequency;
                    steps = 51;
                    mode = 1;
                    syncTime = 0.0D;
                    phaseSync = 0.0D;
                } else {
                    if (startFixedBox.isSelected()) {
                        fmin = minFrequency;
                    } else {
                        // Draws log-uniformly. With 1 kHz and 10 MHz the exponent spans 3..7, so u
                        // = 0.5 gives 10^5 = 100 kHz.
                        fmin = Math.pow(10.0D,
                                (Math.log10(maxFrequency) - Math.log10(minFrequency)) * twister.nextDouble() + Math.log10(minFrequency));
                    }

                    if (stopFixedBox.isSelected()) {
                        fmax = maxFrequency;
                    } else {
                        fmax = Math.pow(10.0D,
                                (Math.log10(maxFrequency) - Math.log10(minFrequency)) * twister.nextDouble() + Math.log10(minFrequency));
                    }

                    double swap;
                    // fmin and fmax are drawn independently, so the swap keeps fmin <= fmax.
                    if (fmin > fmax) {
                        swap = fmin;
                        fmin = fmax;
                        fmax = swap;
                    }

                    if (minStepsFixedBox.isSelected()) {
                        steps = minStepCount;
                    } else {
                        // The cast truncates. For example, min 1, max 501 and u = 0.4 give 500 *
                        // 0.4 + 1 = 201 steps.
                        steps = (int) ((maxStepCount - minStepCount) * twister.nextDouble() + (double) minStepCount);
                    }

                    if (minSyncFixedBox.isSelected()) {
                        syncTime = minSyncTime;
                    } else {
                        syncTime = (maxSyncTime - minSyncTime) * twister.nextDouble() + minSyncTime;
                    }

                    // Rounding a uniform draw yields 0 or 1; 0 means linear and any other value
                    // logarithmic spacing.
                    mode = (int) Math.round(twister.nextDouble());
                    if (usePhaseSync == 1.0D) {
                        phaseSync = (double) ((int) Math.round(twister.nextDouble()));
                    } else {
                        phaseSync = 0.0D;
                    }
                }

                this.owner.controller.getCommLink().sendCommand(CommandFactory.setSyncTime(syncTime));
                // Phase sync is applied only at 100 kHz and above. A sweep entirely below that,
                // or a sweep of fewer than two steps, gets a block without it, and any other
                // sweep crossing 100 kHz is split in two.
                if (phaseSync == 1.0D && fmin < 100000.0D) {
                    if (fmax < 100000.0D || steps < 2) {
                        setup.addBlock(fmin, fmax, steps, mode, precision,
                                amplitude, pllFactor, 0.0D, 0.0D, 0.0D);
                    } else {
                        // the sweep is split at 100 kHz; only the upper block uses phase sync
                        double[] frequencies = mode == 0
                                ? MathUtil.linspace(fmin, fmax, steps)
                                : MathUtil.logspace(fmin, fmax, steps);
                        // splitIndex becomes the first frequency at or above 100 kHz. For example,
                        // linear 30k..180k with 4 steps gives 30k, 80k, 130k, 180k. The closest to
                        // 100k is 80k at index 1, which is below, so the index moves to 2: the
                        // blocks are 30k..80k with 2 steps and 130k..180k with 2 steps. Because
                        // fmin < 100k and fmax >= 100k, splitIndex lies in 1..steps-1, so both
                        // blocks get at least one step.
                        int splitIndex = MathUtil.indexOfClosest(100000.0D, frequencies);
                        if (frequencies[splitIndex] < 100000.0D) {
                            ++splitIndex;
                        }

                        double fmin1 = fmin;
                        double fmax1 = frequencies[splitIndex - 1];
                        double fmin2 = frequencies[splitIndex];
                        double fmax2 = fmax;
                        int steps1 = splitIndex;
                        int steps2 = steps - steps1;
                        setup.addBlock(fmin1, fmax1, steps1, mode, precision,
                                amplitude, pllFactor, 0.0D, 0.0D, 0.0D);
                        // The last addBlock argument carries the phase-sync flag, set here only
                        // for the upper block.
                        setup.addBlock(fmin2, fmax2, steps2, mode, precision,
                                amplitude, pllFactor, 0.0D, 0.0D, 1.0D);
                    }
                } else {
                    setup.addBlock(fmin, fmax, steps, mode, precision,
                            amplitude, pllFactor, 0.0D, 0.0D, phaseSync);
                }

                System.out.println("" + fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                        + (mode == 0 ? "lin" : "log") + ";Time:"
                        + MathDspUtils.formatDuration(setup.getTotalTime(), 3));
                // The streamer runs in its own thread and drives the device with this setup. State
                // 0 means it has not progressed yet.
                Streamer streamer = new Streamer(this.owner.controller, this.owner.device, setup);
                //Streamer Thread starten
                streamer.start();
                while (streamer.getState()[0] == 0) {
                    MathDspUtils.sleepMillis(10);
                }

                // States -1 and -2 are only printed; the pass still goes on to collect spectra.
                if (streamer.getState()[0] == -1 || streamer.getState()[0] == -2) {
                    System.out.println("Streamer Error: " + streamer.getState()[0]);
                }

                FrequencySpectrum[] channelSpectra = null;
                //Objekt zum Speichern der Ergebnisse
                Matrix resultMatrix = new Matrix(repeatCount, steps);
                FrequencySpectrum[] spectra = new FrequencySpectrum[repeatCount];

                // When no spectra are available yet, repetition is decremented so the same slot is
                // retried after 10 ms; there is no timeout. Only the first spectrum of each result
                // is kept. Progress is, for example, (4 + 1) * 100 / 10 = 50 for repetition 4 of
                // 10.
                for (int repetition = 0; repetition < repeatCount; ++repetition) {
                    //Abfrage bis das Streamer Objekt die SubChannel Spektren hat
                    if ((channelSpectra = streamer.getSpectra()[0]) == null) {
                        --repetition;
                        MathDspUtils.sleepMillis(10);
                    } else {
                        this.owner.controller.getProgressBar()
                                .setValue((int) ((double) ((repetition + 1)) * 100.0D
                                        / (double) repeatCount));
                        spectra[repetition] = channelSpectra[0];
                        spectra[repetition].setCommentary(fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                                + (mode == 0 ? "lin" : "log"));
                        resultMatrix.setRow(repetition, channelSpectra[0].getAbsoluteValues());
                        // Magnitudes outside 95..105 are flagged on stdout. Because of the
                        // else-if, at most one message prints per repetition.
                        if (MathUtil.min(channelSpectra[0].getAbsoluteValues()) < 95.0D) {
                            System.out.println("Min");
                        } else if (MathUtil.max(channelSpectra[0].getAbsoluteValues()) > 105.0D) {
                            System.out.println("Max");
                        }
                    }
                }

                // The array is empty only when repeatCount is 0; then spectra[0] would not exist.
                if (spectra.length > 0) {
                    if (spectra[0].getSubChannels() != null) {
                        System.out.println("channel first spec: " + spectra[0].getSubChannels()[0]);
                    }

                    System.out.println("Specs.length vor Sortierung: " + spectra.length);
                }

                // With several channels, spectra whose first subchannel is "1" go to channel 1 and
                // all others, including those with no subchannel, go to channel 2. Copies are
                // stored, and the channel-1 array then replaces spectra for the common path below.
                if (this.owner.device.getMuxConfig() instanceof FixedChannelMux
                        && ((FixedChannelMux) this.owner.device.getMuxConfig()).getChannelCount() != 1) {
                    ArrayList channel1List = new ArrayList();
                    ArrayList channel2List = new ArrayList();

                    int index;
                    for (index = 0; index < spectra.length; ++index) {
                        if (spectra[index].getSubChannels().length > 0
                                && spectra[index].getSubChannels()[0].equals("1")) {
                            channel1List.add(spectra[index].copy());
                        } else {
                            channel2List.add(spectra[index].copy());
                        }
                    }

                    FrequencySpectrum[] channel1Spectra;
                    FrequencySpectrum[] channel2Spectra;
                    for (channel1Spectra = new FrequencySpectrum[channel1List.size()], index = 0; index
                            < channel1List.size(); ++index) {
                        channel1Spectra[index] = (FrequencySpectrum) channel1List.get(index);
                    }

                    for (channel2Spectra = new FrequencySpectrum[channel2List.size()], index = 0; index
                            < channel2List.size(); ++index) {
                        channel2Spectra[index] = (FrequencySpectrum) channel2List.get(index);
                    }

                    System.out.println("specs channel 1: " + channel1List.size() + " and channel 2: "
                            + channel2List.size());
                    spectra = channel1Spectra;
                    // Channel 2 gets its own statistics, its own windows and "Ch2"/"Ch 2" signal
                    // names. It writes into the same SD and ABS folders, using its own timestamp.
                    if (channel2Spectra.length > 0) {
                        SpectrumStatistics statistics2;
                        statistics2 = new SpectrumStatistics(channel2Spectra);
                        Signal sdAbs2 = new Signal(setup.getRowCount());
                        Signal sdPhase2 = new Signal(setup.getRowCount());
                        sdAbs2.setXData(setup.getDdsFrequencies());
                        sdPhase2.setXData(setup.getDdsFrequencies());
                        sdAbs2.setYData(statistics2.getAbsSD());
                        sdAbs2.setDescription(
                                fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                                        + (mode == 0 ? "lin" : "log"));
                        sdAbs2.setName("Ch2 " + counter);
                        sdPhase2.setYData(statistics2.getPhaseSD());
                        sdPhase2.setDescription(
                                fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                                        + (mode == 0 ? "lin" : "log"));
                        sdPhase2.setName("Ch2 " + counter);
                        absWindow2.addSignalAt(0, sdAbs2);
                        phaseWindow2.addSignalAt(0, sdPhase2);
                        long timeStamp = System.currentTimeMillis();
                        sdAbs2.saveToFile(sdDir + "resultsSD" + timeStamp + ".sig");

                        for (index = 0; index < channel2Spectra.length; ++index) {
                            FrequencySpectrum spectrum = channel2Spectra[index];
                            String fileName = absDir + timeStamp + "_" + index + ".spec";
                            spectrum.save(fileName, true, null);
                            absWindow2.addSignalAt(1, new Signal(channel2Spectra[index].getFrequencies(),
                                    channel2Spectra[index].getAbsoluteValues(), "Ch 2" + counter + "_" + index));
                            phaseWindow2.addSignalAt(1, new Signal(channel2Spectra[index].getFrequencies(),
                                    channel2Spectra[index].getPhaseDegrees(), "Ch 2" + counter + "_" + index));
                        }
                    }
                }

                // Statistics are taken per frequency across all spectra in the array. The x data
                // comes from the setup's DDS frequencies, and each signal is sized to
                // setup.getRowCount().
                SpectrumStatistics statistics = new SpectrumStatistics(spectra);
                System.out.println("Specs.length nach Sortierung: " + spectra.length);
                Signal sdAbs = new Signal(setup.getRowCount());
                Signal sdPhase = new Signal(setup.getRowCount());
                sdAbs.setXData(setup.getDdsFrequencies());
                sdPhase.setXData(setup.getDdsFrequencies());
                // relativeSd is filled but not used afterwards. resultMatrix stores one row per
                // repetition, so each frequency is a column.
                double[] relativeSd = new double[sdAbs.getLength()];

                int index;
                // Each value is 100 * stdDev / mean of one frequency column. For example, stdDev
                // 0.5 and mean 100 give 0.5 %.
                for (index = 0; index < sdAbs.getLength(); ++index) {
                    relativeSd[index] = 100.0D * Statistics.stdDev(resultMatrix.getColumn(index))
                            / Statistics.mean(resultMatrix.getColumn(index));
                }

                sdAbs.setYData(statistics.getAbsSD());
                sdAbs.setDescription(fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                        + (mode == 0 ? "lin" : "log"));
                sdAbs.setName("" + counter);
                sdPhase.setYData(statistics.getPhaseSD());
                sdPhase.setDescription(fmin + "Hz .. " + fmax + "Hz; " + steps + "Steps; "
                        + (mode == 0 ? "lin" : "log"));
                sdPhase.setName("" + counter);
                absWindow.addSignalAt(0, sdAbs);
                phaseWindow.addSignalAt(0, sdPhase);
                // One timestamp links this pass's resultsSD<ts>.sig file with its
                // <ts>_<index>.spec files.
                long timeStamp = System.currentTimeMillis();
                sdAbs.saveToFile(sdDir + "resultsSD" + timeStamp + ".sig");

                for (index = 0; index < spectra.length; ++index) {
                    FrequencySpectrum spectrum = spectra[index];
                    String fileName = absDir + timeStamp + "_" + index + ".spec";
                    spectrum.save(fileName, true, null);
                    absWindow.addSignalAt(1, new Signal(spectra[index].getFrequencies(),
                            spectra[index].getAbsoluteValues(), "" + counter + "_" + index));
                    phaseWindow.addSignalAt(1, new Signal(spectra[index].getFrequencies(),
                            spectra[index].getPhaseDegrees(), "" + counter + "_" + index));
                }

                // The next pass builds a new setup and streamer, so this loop holds until the
                // current streamer reports state 2.
                while (streamer.getState()[0] != 2) {
                    System.out.println("Streamer Status: " + streamer.getState()[0]);
                    MathDspUtils.sleepMillis(10);
                }

                // counter numbers the passes in signal names and switches every pass after the
                // first to random parameters.
                ++counter;
            }

            // Reached only after the toggle is cleared; a cancelled dialog leaves the progress bar
            // as it was.
            this.owner.controller.getProgressBar().setValue(0);
        }
    }
}
