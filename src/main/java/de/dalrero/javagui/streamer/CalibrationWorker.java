/*
 * Runs a three-phase impedance compensation in the background. It measures a short, a load and an
 * open standard, each repeated calibrationCount times through a fresh Streamer, and averages each
 * phase. It then stores the averages, plus a reference spectrum for the load value, as the setup's
 * new CalibrationSet. The compensation type picks the mux and channel for every phase. For manual
 * types the worker polls before each phase until resume() or continueWithZLoad() clears the
 * waiting flag. Cancel, a stopped streamer or a failed measurement ends the run, and done()
 * removes the progress frame, stops the streamer and turns the CAL LED off.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CompensationType;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx3Device.LedType;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxCodec6Ref100m;
import de.dalrero.mathdsp.mux.MuxCodec8Flags;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose result is always null: only normal completion, cancellation or a thrown
 * exception matter, and done() sorts these out through get().
 */
public final class CalibrationWorker extends SwingWorker {
    private MainController controller;
    /**
     * The caller's setup: read for compensation type and port, written only with the final
     * CalibrationSet or, in one load fallback, with a 10 kOhm zLoad.
     */
    private MeasurementSetup2 setup;
    /**
     * Streamer of the current phase, replaced at each phase; the cancel button and done() stop
     * whichever one is current.
     */
    private Streamer runner;
    private JInternalFrame compensationFrame;
    /**
     * Stays null when the controller has no main window, and progress updates are then skipped.
     */
    private JProgressBar progressBar;
    /**
     * At least 10: both the repeat count of each phase and the number of spectra averaged per
     * standard.
     */
    private int calibrationCount;
    /**
     * Load value handed in by continueWithZLoad; it is used as the load only for manual
     * compensation.
     */
    private double zLoadValue;
    private boolean autoCompensation;
    /**
     * Set by the worker before each manual phase and cleared from outside; the worker polls it
     * every 10 ms.
     */
    private boolean waiting = false;

    public final boolean isAutoCompensation() {
        return this.autoCompensation;
    }

    public CalibrationWorker(MainController controller, MeasurementSetup2 setup, int calibrationCount) {
        this.controller = controller;
        this.setup = setup;
        this.calibrationCount = calibrationCount;
        // Counts below ten are raised, e.g. 3 becomes 10, so each standard is averaged over at
        // least ten spectra.
        if (this.calibrationCount < 10) {
            this.calibrationCount = 10;
        }
        // A setup made in the setup dialog, or loaded without compensation data, carries none yet:
        // it takes the internal compensation, as the simple view's and the socket server's setups.
        if (setup.getCalibration() == null) {
            setup.setCalibration(new CalibrationSet(CompensationType.Internal, null));
        }
        CompensationType calType;
        // Auto types reach each standard through a distinct mux or channel setting. Others, such
        // as External and Extension_MUX32_External, use the same port for all three phases, so the
        // user must swap the standard and confirm each one.
        if ((calType = setup.getCalibration().getModelType()) == CompensationType.Internal || calType == CompensationType.Internal_Comp || calType == CompensationType.Extension_MEA || calType == CompensationType.Extension_MUX32) {
            this.autoCompensation = true;
        } else {
            this.autoCompensation = false;
        }
    }

    @Override
    protected final Object doInBackground() throws Exception {
        return this.calibrate();
    }

    /**
     * Runs on the worker thread and returns null on every path. A cancel returns before the next
     * streamer starts, and a failed measurement throws out of collectSpectra.
     */
    private Void calibrate() throws Exception {
        System.out.println("Server is calibrating ");
        this.progressBar = null;
        // Without a main window, as when the server calibrates, no frame or progress bar is built
        // and compensationFrame stays null.
        if (this.controller.getMainWindow() != null) {
            this.compensationFrame = new JInternalFrame("Compensation", true, false, false, false);
            this.compensationFrame.setFrameIcon(this.controller.frameIcon);
            this.compensationFrame.addComponentListener(new ComponentAdapter() {
                @Override
                public final void componentResized(ComponentEvent e) {
                    // Keeps the width the user chose but pins the height to 50, the one-row
                    // layout's height.
                    CalibrationWorker.this.compensationFrame.setSize(CalibrationWorker.this.compensationFrame.getWidth(), 50);
                }
            });
            this.progressBar = new JProgressBar(0, 100);
            JButton cancelButton;
            (cancelButton = new JButton("cancel")).addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent e) {
                    // requestStop ends the running phase, which collectSpectra then sees as state
                    // -1.
                    CalibrationWorker.this.compensationFrame.dispose();
                    CalibrationWorker.this.controller.getProgressBar().setString("stopping measurement");
                    if (CalibrationWorker.this.runner != null) {
                        CalibrationWorker.this.runner.requestStop();
                    }
                    // ends a wait for a standard to be connected, and keeps the next phase from
                    // starting
                    CalibrationWorker.this.cancel(true);
                }
            });
            JPanel panel;
            // The progress bar spans two grid columns and takes all horizontal weight; the cancel
            // button sits in column 2 with none.
            MeasurementUtils.addToGrid(panel = new JPanel(new GridBagLayout()), (GridBagLayout) panel.getLayout(), this.progressBar, 0, 0, 2, 1, 1.0D, 0.0D);
            MeasurementUtils.addToGrid(panel, (GridBagLayout) panel.getLayout(), cancelButton, 2, 0, 1, 1, 0.0D, 0.0D);
            this.compensationFrame.setContentPane(panel);
            this.compensationFrame.setSize(new Dimension(450, 50));
            // Centres the 450x50 frame on the desktop, e.g. a 1250-wide desktop gives x = 625 -
            // 225 = 400.
            this.compensationFrame.setLocation((int) (this.controller.getMainWindow().getDesktop().getSize().getWidth() / 2.0D - this.compensationFrame.getSize().getWidth() / 2.0D), (int) (this.controller.getMainWindow().getDesktop().getSize().getHeight() / 2.0D - this.compensationFrame.getSize().getHeight() / 2.0D));
            this.compensationFrame.setVisible(true);
            this.controller.getMainWindow().getDesktop().add(this.compensationFrame);
            this.compensationFrame.toFront();
        }

        // All mux and channel settings of the phases go into calSetup; this.setup keeps its own
        // apart from the zLoad fallback and the final calibration.
        MeasurementSetup2 calSetup = new MeasurementSetup2(this.setup);
        // One array serves all three phases, and each phase overwrites every slot, so a phase's
        // average must be taken before the next phase collects.
        FrequencySpectrum[] specs = new FrequencySpectrum[this.calibrationCount];
        // Each streamer run then yields calibrationCount spectra, matching the array length and
        // the loop in collectSpectra.
        calSetup.setRepeat(this.calibrationCount);
        double zLoad;
        zLoad = 0.0D;
        // Phase index: 0 short, 1 load, 2 open. It offsets the progress bar by one third per
        // phase.
        byte step = 0;
        // Switched on here and off in done(), which runs however the worker ends.
        this.controller.getCommLink().transmit(((Isx3Device) this.controller.getConnection().getHandler()).getLedOnCommand(LedType.CAL));

        // short measurement
        calSetup.clearSetup();
        String muxPort;
        if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MEA) {
            // For MEA the channel name of the first port decides the short channel: the ext port
            // uses 205, any other port 100.
            if ((muxPort = ChannelMap.channelName(this.setup.getPortSettings().firstElement()[0].intValue())).equals(ChannelMap.ext)) {
                calSetup.addMuxSetting("MEA");
                calSetup.addChannelSetting(new int[]{205, 205});
            } else {
                calSetup.addMuxSetting("MEA");
                calSetup.addChannelSetting(new int[]{100, 100});
            }
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{24, 45});
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Internal || this.setup.getCalibration().getModelType() == CompensationType.Internal_Comp) {
            calSetup.addMuxSetting("SHORT");
        } else if (this.setup.getCalibration().getModelType() == CompensationType.External) {
            calSetup.addMuxSetting("MAIN PORT");
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
        } else {
            System.err.println("unknown compensationType .. use internalCompensation");
            calSetup.addMuxSetting("SHORT");
        }

        // manual compensation: wait until the user has connected the standard
        if (!this.autoCompensation) {
            this.waiting = true;
            // The interrupt from cancel(true) is swallowed here; the isCancelled check then ends
            // the loop.
            while (this.waiting && !this.isCancelled()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10L);
                } catch (InterruptedException interrupted) {
                }
            }
        }

        if (this.isCancelled()) {
            return null;
        }
        this.runner = new Streamer(this.controller, this.controller.getConnection().getHandler(), calSetup,  true);
        this.runner.start();
        this.collectSpectra(step++, specs);
        FrequencySpectrum shortSpec = FrequencySpectrum.average(specs);

        // load measurement
        calSetup.clearSetup();
        if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MEA) {
                if ((muxPort = ChannelMap.channelName(this.setup.getPortSettings().firstElement()[0].intValue())).equals(ChannelMap.ext)) {
                calSetup.addMuxSetting("MEA");
                calSetup.addChannelSetting(new int[]{201, 201});
                zLoad = 10000.0D;
            } else {
                calSetup.addMuxSetting("MEA");
                calSetup.addChannelSetting(new int[]{-1, -1});
                zLoad = 10000.0D;
            }
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32) {
            // Read from calSetup after clearSetup. Only 1, 10 and 100 kOhm have a channel pair;
            // any other value takes the 10 kOhm pair 26/47.
            zLoad = calSetup.getZLoad();
            calSetup.addMuxSetting("EXTMUX32");
            if (zLoad == 1000.0D) {
                calSetup.addChannelSetting(new int[]{25, 46});
            } else if (zLoad == 10000.0D) {
                calSetup.addChannelSetting(new int[]{26, 47});
            } else if (zLoad == 100000.0D) {
                calSetup.addChannelSetting(new int[]{27, 48});
            } else {
                System.err.println("zLoad-Setting is not valid ... set to 10kOhm");
                calSetup.addChannelSetting(new int[]{26, 47});
                zLoad = 10000.0D;
            }
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Internal || this.setup.getCalibration().getModelType() == CompensationType.Internal_Comp) {
            // Same three values, but the board of the device decides which LOAD setting holds 10
            // kOhm.
            zLoad = calSetup.getZLoad();
            // the ISX3v2's MuxConfig2 boards have LOAD1 and LOAD2 and no LOAD3, as MuxCodec8Flags
            MuxConfig board = ((Isx3Device) this.controller.getConnection().getHandler()).getMuxConfig();
            boolean load2Board = board instanceof MuxCodec8Flags || board instanceof MuxConfig2;
            if (zLoad == 1000.0D) {
                calSetup.addMuxSetting("LOAD1");
            } else if (zLoad == 10000.0D) {
                if (load2Board) {
                    calSetup.addMuxSetting("LOAD2");
                } else {
                    calSetup.addMuxSetting("LOAD3");
                }
            } else if (zLoad == 100000.0D) {
                // Only a MuxCodec6Ref100m board keeps 100 kOhm, on LOAD2. Other boards fall back
                // to 10 kOhm, and a board without LOAD2 also writes 10 kOhm back into this.setup.
                if (((Isx3Device) this.controller.getConnection().getHandler()).getMuxConfig() instanceof MuxCodec6Ref100m) {
                    calSetup.addMuxSetting("LOAD2");
                } else if (load2Board) {
                    calSetup.addMuxSetting("LOAD2");
                    zLoad = 10000.0D;
                } else {
                    calSetup.addMuxSetting("LOAD3");
                    this.setup.setZLoad(10000.0D);
                    zLoad = 10000.0D;
                }
            } else {
                // Any other value takes the board's 10 kOhm load, e.g. 2000 gives LOAD2 on a
                // MuxConfig2 board and LOAD3 on others.
                if (load2Board) {
                    calSetup.addMuxSetting("LOAD2");
                    zLoad = 10000.0D;
                } else {
                    calSetup.addMuxSetting("LOAD3");
                    zLoad = 10000.0D;
                }

                System.err.println("zLoad-Setting is not valid ... set to 10kOhm");
            }
        } else if (this.setup.getCalibration().getModelType() == CompensationType.External) {
            // zLoad stays 0 here, as for Extension_MUX32_External. Both are manual types, so their
            // load value comes from continueWithZLoad below.
            calSetup.addMuxSetting("MAIN PORT");
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
        } else {
            calSetup.addMuxSetting("LOAD3");
            zLoad = 10000.0D;
        }

        // manual compensation: the user also supplies the value of the load
        if (!this.autoCompensation) {
            this.waiting = true;
            while (this.waiting && !this.isCancelled()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10L);
                } catch (InterruptedException interrupted) {
                }
            }
            // The value from outside replaces whatever the branches above chose, so for manual
            // types their zLoad is unused.
            zLoad = this.zLoadValue;
        }

        if (this.isCancelled()) {
            return null;
        }
        this.runner = new Streamer(this.controller, this.controller.getConnection().getHandler(), calSetup, true);
        this.runner.start();
        this.collectSpectra(step++, specs);
        FrequencySpectrum loadSpec = FrequencySpectrum.average(specs);

        // open measurement
        calSetup.clearSetup();
        if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MEA) {
            // The MEA open channel is 204 for every port, unlike the short and load channels.
            calSetup.addMuxSetting("MEA");
            calSetup.addChannelSetting(new int[]{204, 204});
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{28, 49});
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Internal || this.setup.getCalibration().getModelType() == CompensationType.Internal_Comp) {
            calSetup.addMuxSetting("OPEN");
        } else if (this.setup.getCalibration().getModelType() == CompensationType.External) {
            calSetup.addMuxSetting("MAIN PORT");
        } else if (this.setup.getCalibration().getModelType() == CompensationType.Extension_MUX32_External) {
            calSetup.addMuxSetting("EXTMUX32");
            calSetup.addChannelSetting(new int[]{8, 29});
        } else {
            System.err.println("unknown compensationType .. use internalCompensation");
            calSetup.addMuxSetting("OPEN");
        }
        if (!this.autoCompensation) {
            this.waiting = true;
            while (this.waiting && !this.isCancelled()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10L);
                } catch (InterruptedException interrupted) {
                }
            }
        }
        if (this.isCancelled()) {
            return null;
        }
        this.runner = new Streamer(this.controller, this.controller.getConnection().getHandler(), calSetup, true);
        this.runner.start();
        // step is 2 here, so this phase fills the last third of the progress bar.
        this.collectSpectra(step, specs);
        // collectSpectra cancels the worker if this phase was stopped, and nothing is stored then.
        if (this.isCancelled()) {
            return null;
        }
        FrequencySpectrum openSpec = FrequencySpectrum.average(specs);

        // Reference spectrum for the known load, built from zLoad and 0.0 over calSetup's row
        // count. It then gets the DDS frequencies to line up with the measured spectra.
        FrequencySpectrum zLoadSpec = new FrequencySpectrum(zLoad, 0.0D, calSetup.getRowCount());
        zLoadSpec.setFrequencies(calSetup.getDdsFrequencies());

        // The order is open, short, load, reference, not the measuring order; CalibrationSet
        // receives them in exactly this order.
        FrequencySpectrum[] calSpecs = new FrequencySpectrum[]{openSpec, shortSpec, loadSpec, zLoadSpec};
        CalibrationSet calibrationSet = new CalibrationSet(calSpecs, calSetup.getCalibration().getModelType(), calSetup.getCalibration().getCompensationModel() );

        // Waits for the last streamer to report status 2 before the calibration is stored.
        while (this.runner.getState()[0] != 2 || this.runner.getState()[0] < 0) {
            MathDspUtils.sleepMillis(10);
        }
        // Reached only without cancel or failure, so on those paths the setup keeps its earlier
        // calibration.
        this.setup.setCalibration(calibrationSet);
        return null;
    }

    /**
     * True while the worker sits in a manual wait; it stays true if that wait ends through cancel.
     */
    public final boolean isWaiting() {
        return this.waiting;
    }

    /**
     * Clears the flag without a load value. In the load phase the load taken is then the last
     * value given to continueWithZLoad, or 0.0 if none was.
     */
    public final void resume() {
        this.waiting = false;
    }

    /**
     * The value is stored before the flag is cleared, so the worker reads the new value once it
     * leaves its wait.
     */
    public final void continueWithZLoad(double zLoad) {
        this.zLoadValue = zLoad;
        this.waiting = false;
    }

    @Override
    public final void done() {
        if (this.compensationFrame != null) {
            this.compensationFrame.dispose();
        }

        if (this.runner != null) {
            this.runner.requestStop();
        }
        this.controller.getCommLink().transmit(((Isx3Device) this.controller.getConnection().getHandler()).getLedOffCommand(LedType.CAL));
        try {
            // get() rethrows the outcome. An exception from calibrate, such as the
            // IllegalStateException of collectSpectra, arrives wrapped and its message is shown;
            // cancellation stays silent.
            this.get();
        } catch (ExecutionException failed) {
            JOptionPane.showMessageDialog(this.controller.getMainWindow(), "Compensation failed: " + failed.getCause().getMessage(),
                    "Compensation", JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException | CancellationException cancelled) {
        }
    }

    private void collectSpectra(int step, FrequencySpectrum[] specs) {
        // wait until the streamer has started
        while (this.runner.getState()[0] == 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(10L);
            } catch (InterruptedException interrupted) {
            }
        }

        // Polls while the state is positive and not 2; state 2 or any state of 0 or below ends the
        // loop.
        while (this.runner.getState()[0] != 2 && this.runner.getState()[0] > 0) {
            if (this.progressBar != null) {
                // Each phase owns a third of the bar, e.g. step 1 with progress 6 of 10 repeats
                // gives 100/3 + 600/30 = 33.3 + 20, shown as 53.
                this.progressBar.setValue((int) ((double) (step * 100) / 3.0D + (double) (this.runner.getProgress()[0] * 100) / (double) (this.calibrationCount * 3)));
            }
            try {
                TimeUnit.MILLISECONDS.sleep(10L);
            } catch (InterruptedException interrupted) {
            }
        }

        // -1 marks a measurement stopped by cancel: the compensation ends there
        if (this.runner.getState()[0] == -1) {
            // cancel(true) is issued on the worker thread itself; the isCancelled checks in
            // calibrate then return before anything is stored.
            this.cancel(true);
            return;
        }

        // Each slot takes the next pending spectrum of the run, one per repeat.
        for (int i = 0; i < this.calibrationCount; ++i) {
            FrequencySpectrum[] pending = this.runner.getSpectra()[0];
            // a failed measurement (-2, or one an error ended) leaves no spectrum
            if (pending == null) {
                // The message reaches done() as the cause of the ExecutionException and appears in
                // the error dialog.
                throw new IllegalStateException(this.runner.getErrorMessage());
            }
            // Only the first entry of each pending array is kept.
            specs[i] = pending[0];
        }

    }
}
