package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CompensationType;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mux.MuxCodec8Flags;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Short/load/open compensation of the active channels of an ISX5 setup (socket server,
 * {@link SocketCommunication2}). Each phase measures all active channels at once with an
 * {@link Isx5Streamer} on a copy of the channel setups and averages the spectra per channel.
 * <p>
 * Channels with an external compensation type need the client to connect the standard: before
 * each phase the worker raises {@link #isExternalWait()} and waits for {@link #releaseWait()}
 * (short, open) or {@link #setExternalLoads(double[])} (load, one value per external channel).
 */
public final class CalibrationWorker2 extends SwingWorker<Void, Void> {
    private final MainController controller;
    private final MeasurementSetup5 setups;
    private final int calibrationCount;
    /**
     * Volatile because the client thread clears it through releaseWait or setExternalLoads while
     * doInBackground polls it.
     */
    private volatile boolean externalWait = false;
    private volatile double[] externalLoads;
    /**
     * Kept in a field so done() can stop the streamer of a phase that did not finish.
     */
    private Isx5Streamer runner;

    /**
     * @param controller main controller (connection, command link)
     * @param setups the ISX5 setups; the calibrations are stored in them per channel
     * @param mean number of spectra averaged per phase (at least 10, as in {@link CalibrationWorker})
     */
    public CalibrationWorker2(MainController controller, MeasurementSetup5 setups, int mean) {
        this.controller = controller;
        this.setups = setups;
        // Example: mean 3 still averages 10 spectra per channel, mean 25 averages 25.
        this.calibrationCount = Math.max(10, mean);
    }

    private static boolean isExternal(CompensationType type) {
        return type == CompensationType.External || type == CompensationType.Extension_MUX32_External;
    }

    /** @return true while the worker waits for the client to connect an external standard */
    public final boolean isExternalWait() {
        return externalWait;
    }

    /** The client connected the standard: the worker measures the next phase. */
    public final void releaseWait() {
        externalWait = false;
    }

    /**
     * Load values of the external channels, in the order of the active channels; releases the wait.
     */
    public final void setExternalLoads(double[] loads) {
        // Written before the volatile externalWait is cleared, so the worker sees these loads once
        // it sees the release.
        this.externalLoads = loads;
        externalWait = false;
    }

    @Override
    protected final Void doInBackground() throws Exception {
        int[] channels = setups.getActiveChannels();
        MeasurementSetup2[] base = new MeasurementSetup2[channels.length];
        boolean external = false;
        for (int i = 0; i < channels.length; i++) {
            base[i] = (MeasurementSetup2) setups.getSetup(channels[i]);
            // a slot setup made in the setup dialog carries no compensation yet: the internal one,
            // as CalibrationWorker
            if (base[i].getCalibration() == null) {
                setups.setCalibration(channels[i], new CalibrationSet(CompensationType.Internal, null));
            }
            // One external channel makes every phase wait for the client, for all channels alike.
            if (isExternal(base[i].getCalibration().getModelType())) {
                external = true;
            }
        }

        // phase 0 short, 1 load, 2 open
        FrequencySpectrum[][] phaseSpecs = new FrequencySpectrum[3][];
        // Filled in phase 1 and turned into each channel's zload spectrum after the last phase.
        double[] zLoads = new double[channels.length];
        for (int phase = 0; phase < 3; phase++) {
            // A new MeasurementSetup5 per phase, sized like the original, holding only this
            // phase's standard for each active channel.
            MeasurementSetup5 calSetups = new MeasurementSetup5(lengthOf(setups));
            for (int i = 0; i < channels.length; i++) {
                MeasurementSetup2 calSetup = new MeasurementSetup2(base[i]);
                calSetup.setRepeat(calibrationCount);
                calSetup.clearSetup();
                if (phase == 1) {
                    zLoads[i] = selectLoad(calSetup, base[i]);
                } else if (phase == 0) {
                    selectShort(calSetup, base[i].getCalibration().getModelType());
                } else if (phase == 2) {
                    selectOpen(calSetup, base[i].getCalibration().getModelType());
                }
                calSetups.setIsx3Setup(calSetup, channels[i]);
            }
            calSetups.setActiveChannels(channels);

            if (external) {
                // Raised again before each of the three phases, so the client must release it once
                // per phase.
                externalWait = true;
                while (externalWait && !isCancelled()) {
                    MathDspUtils.sleepMillis(10);
                }
                // Loads go to the external channels in active-channel order. Example: channels {1,
                // 2, 3} with 1 and 3 external and loads {50, 200} give channel 1 50 and channel 3
                // 200. Missing loads leave 0, extra ones are ignored.
                if (phase == 1 && externalLoads != null) {
                    int k = 0;
                    for (int i = 0; i < channels.length && k < externalLoads.length; i++) {
                        if (isExternal(base[i].getCalibration().getModelType())) {
                            zLoads[i] = externalLoads[k++];
                        }
                    }
                }
            }
            // Checked after the wait, so a cancel during it ends before this phase is measured.
            if (isCancelled()) {
                return null;
            }
            phaseSpecs[phase] = measure(calSetups, channels);
            // Null means cancelled or interrupted; nothing has been stored for any channel yet.
            if (phaseSpecs[phase] == null) {
                return null;
            }
        }

        // Calibrations are written only after all three phases succeeded; an earlier return or
        // exception leaves the previous sets, or the internal default set above, in place.
        for (int i = 0; i < channels.length; i++) {
            FrequencySpectrum zLoadSpec = new FrequencySpectrum(zLoads[i], 0.0D, base[i].getRowCount());
            zLoadSpec.setFrequencies(base[i].getDdsFrequencies());
            // Stored as open, short, load, zload, not in the measuring order short, load, open.
            FrequencySpectrum[] calSpecs = new FrequencySpectrum[]{phaseSpecs[2][i], phaseSpecs[0][i], phaseSpecs[1][i], zLoadSpec};
            CalibrationSet set = new CalibrationSet(calSpecs, base[i].getCalibration().getModelType(), base[i].getCalibration().getCompensationModel());
            setups.setCalibration(channels[i], set);
        }
        return null;
    }

    private static int lengthOf(MeasurementSetup5 setups) {
        return setups.getSetups().length;
    }

    /**
     * Runs one phase on all channels and averages the spectra per channel.
     *
     * @return one averaged spectrum per active channel, null if the compensation was cancelled
     * @throws IllegalStateException when the run ended (a standard failed) before all spectra came
     */
    private FrequencySpectrum[] measure(MeasurementSetup5 calSetups, int[] channels) {
        @SuppressWarnings("unchecked")
        Vector<FrequencySpectrum>[] collected = new Vector[channels.length];
        for (int i = 0; i < channels.length; i++) {
            collected[i] = new Vector<FrequencySpectrum>();
        }
        // A new streamer per phase; runner always holds the latest one.
        runner = new Isx5Streamer(controller, controller.getConnection().getHandler(), calSetups);
        runner.start();
        while (true) {
            if (isCancelled()) {
                runner.requestStop();
                return null;
            }
            FrequencySpectrum[][] specs = runner.getSpectra();
            if (specs != null) {
                for (int i = 0; i < channels.length; i++) {
                    // specs is indexed by channel number, not by position; a channel beyond its
                    // length gets nothing this poll, and only s[0] is taken.
                    FrequencySpectrum[] s = channels[i] < specs.length ? specs[channels[i]] : null;
                    if (s != null && s.length > 0 && s[0] != null) {
                        collected[i].addElement(s[0]);
                    }
                }
            }
            // Channels that are ahead keep collecting until all reach calibrationCount, and the
            // extra spectra are averaged too.
            boolean complete = true;
            for (int i = 0; i < channels.length; i++) {
                if (collected[i].size() < calibrationCount) {
                    complete = false;
                }
            }
            if (complete) {
                break;
            }
            // a run that ended without all spectra failed: the compensation ends with its error
            if (specs == null && !runner.isAlive()) {
                throw new IllegalStateException(runner.getErrorMessage());
            }
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                runner.requestStop();
                return null;
            }
        }
        runner.requestStop();
        FrequencySpectrum[] out = new FrequencySpectrum[channels.length];
        for (int i = 0; i < channels.length; i++) {
            out[i] = FrequencySpectrum.average(collected[i].toArray(new FrequencySpectrum[0]));
        }
        return out;
    }

    private static void selectShort(MeasurementSetup2 calSetup, CompensationType type) {
        if (type == CompensationType.Extension_MEA) {
            calSetup.addMuxSetting("MEA");
            calSetup.addChannelSetting(new int[]{100, 100});
        } else if (type == CompensationType.Extension_MUX32) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{24, 45});
        } else if (type == CompensationType.External) {
            calSetup.addMuxSetting("MAIN PORT");
        } else if (type == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
        } else {
            calSetup.addMuxSetting("SHORT");
        }
    }

    /**
     * Selects the load standard as {@link CalibrationWorker} does.
     *
     * @return the load value in ohms (0 for external channels: the client sends it)
     */
    private static double selectLoad(MeasurementSetup2 calSetup, MeasurementSetup2 base) {
        CompensationType type = base.getCalibration().getModelType();
        double zLoad = base.getZLoad();
        if (type == CompensationType.Extension_MEA) {
            calSetup.addMuxSetting("MEA");
            calSetup.addChannelSetting(new int[]{-1, -1});
            // MEA ignores zLoad and always reports 10000.
            return 10000.0D;
        } else if (type == CompensationType.Extension_MUX32) {
            calSetup.addMuxSetting("EXTMUX32");
            // zLoad 1000 and 100000 select their own standard; any other value falls back to the
            // 10000 one and reports 10000.
            if (zLoad == 1000.0D) {
                calSetup.addChannelSetting(new int[]{25, 46});
            } else if (zLoad == 100000.0D) {
                calSetup.addChannelSetting(new int[]{27, 48});
            } else {
                calSetup.addChannelSetting(new int[]{26, 47});
                zLoad = 10000.0D;
            }
            return zLoad;
        } else if (type == CompensationType.External) {
            calSetup.addMuxSetting("MAIN PORT");
            return 0.0D;
        } else if (type == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
            return 0.0D;
        } else if (zLoad == 1000.0D) {
            calSetup.addMuxSetting("LOAD1");
            return zLoad;
        } else {
            // the slots' MuxConfig2 boards have LOAD1 and LOAD2 and no LOAD3, as MuxCodec8Flags
            MuxConfig board = base.getDevice().getMuxConfig();
            calSetup.addMuxSetting(board instanceof MuxCodec8Flags || board instanceof MuxConfig2 ? "LOAD2" : "LOAD3");
            return 10000.0D;
        }
    }

    private static void selectOpen(MeasurementSetup2 calSetup, CompensationType type) {
        if (type == CompensationType.Extension_MEA) {
            calSetup.addMuxSetting("MEA");
            calSetup.addChannelSetting(new int[]{204, 204});
        } else if (type == CompensationType.Extension_MUX32) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{28, 49});
        } else if (type == CompensationType.External) {
            calSetup.addMuxSetting("MAIN PORT");
        } else if (type == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
        } else {
            calSetup.addMuxSetting("OPEN");
        }
    }

    @Override
    protected final void done() {
        // Cleared so a client polling isExternalWait stops waiting once the worker ends.
        externalWait = false;
        if (runner != null) {
            runner.requestStop();
        }
        // get() rethrows a doInBackground exception as ExecutionException, and its cause message,
        // such as the streamer error from measure, is shown; a cancel is silent.
        try {
            get();
        } catch (ExecutionException failed) {
            JOptionPane.showMessageDialog(controller.getMainWindow(), "Compensation failed: " + failed.getCause().getMessage(),
                    "Compensation", JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException | CancellationException cancelled) {
        }
    }
}
