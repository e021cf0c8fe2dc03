/*
 * Runs one measurement on its own thread: run() configures the connected device through the
 * controller's comm link, starts streaming, then polls results until the repeat limit is reached,
 * a stop is requested or the device restarts. Each step picks its commands through an instanceof
 * chain over the device type, and a MeaDevice is streamed through its sub-device. Polled spectra
 * are copied, labelled and queued, and extra data rows are boxed and queued; readers drain both
 * queues through getSpectra and takeData, each guarded by a one-permit semaphore. abort and finish
 * end every path except the disconnected one.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.AbstractEisfeDevice;
import de.dalrero.mathdsp.hardware.DeviceType;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.PortNameFormatter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * Streams spectra and additional data from the measurement devices.
 *
 */
public final class Streamer extends MeasurementThread {

    /**
     * The setup that drives every command and label; run() reads it throughout and getSetup hands
     * it out.
     */
    private MeasurementSetup2 setup2;
    /**
     * FIFO of labelled spectrum sets, one element per polled sweep; run() appends at the end and
     * getSpectra removes from the front, both while holding spectraLock.
     */
    private Vector<FrequencySpectrum[]> pendingSpectra;
    /**
     * FIFO of boxed extra data rows (accelerometer samples, plate data, frames), filled by addData
     * and drained oldest-first by takeData under dataLock.
     */
    private Vector<Object[]> pendingData;
    /**
     * Created with one permit, so it acts as a mutex between the streaming thread and the reader
     * of pendingSpectra.
     */
    private Semaphore spectraLock;
    /**
     * The same single-permit guard for pendingData.
     */
    private Semaphore dataLock;
    private boolean keepRaw = false;
    /**
     * Reference point in milliseconds for the OrganoPlate start delay; with this default of 0 and
     * timeInterval 0 no wait happens.
     */
    private long startTime = 0;
    /**
     * Minimum gap in milliseconds between startTime and the OrganoPlate burst command; run()
     * sleeps for whatever part of it remains.
     */
    private long timeInterval = 0;


    /**
     * Create a new Streamer for spectra.
     *
     * @param controller The MainController for the UI.
     * @param subDev the device to stream from
     * @param setup the measurement setup
     */
    public Streamer(final MainController controller,
            final Device subDev, final MeasurementSetup2 setup) {
        // Delegates with calibrating set to false.
        this(controller, subDev, setup, false);
    }

    /**
     * Create a new Streamer for spectra.
     *
     * @param controller The MainController for the UI.
     * @param subDev the device to stream from
     * @param setup the measurement setup
     * @param calibrating not evaluated
     */
    public Streamer(final MainController controller,
            final Device subDev, final MeasurementSetup2 setup,
            final boolean calibrating) {
        // Names the thread after the device id in hex, so a device with id 26 gives
        // "StreamerISX3-0x1a".
        super("StreamerISX3-0x" + Integer.toHexString(subDev.getId()));
        keepRaw = setup.isMode3();
        // Starts in state 0 with no stop or reset pending; finish later reads stopRequested and
        // resetRequested to choose the final state and whether stop commands are sent.
        this.progress = 0;
        this.state = 0;
        this.stopRequested = false;
        this.resetRequested = false;

        // Other device types only get a log line; construction still proceeds, and run() logs
        // again at each step that has no branch for them.
        if (!(subDev instanceof Isx3Device)
                && !(subDev instanceof OrganoPlateDevice)
                && !(subDev instanceof TvisDevice)
                && !(subDev instanceof Eis64ChDevice)
                && !(subDev instanceof MeaDevice)) {
            MathDspUtils.printTimestamped("Please check the file StreamerISX3 if the casting lines matches the subdevice "
                    + subDev);
        }

        this.controller = controller;
        // For a MeaDevice the spectra come from its sub-device, which becomes device, while the
        // MEA itself is kept as dataDevice; run() checks dataDevice to send the MEA mode and reset
        // commands. dataDevice is assigned only on this path.
        if (subDev instanceof MeaDevice) {
            this.device =
                    ((MeaDevice) subDev).getSubDevice();
            this.dataDevice = subDev;
        } else {
            this.device = subDev;
        }

        this.setup2 = setup;
        // Queues and locks are created per instance, so each streamer has its own FIFOs.
        this.pendingSpectra = new Vector<>();
        this.pendingData = new Vector<>();
        this.spectraLock = new Semaphore(1);
        this.dataLock = new Semaphore(1);
    }


    /**
     * The main method of this Streamer.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public final void run() {

        // Holds the last command built; on failure it is passed to setCommand so the error report
        // names the command that failed.
        int[] cmd;

        // A disconnected device ends the thread at once in state -2, before any command is sent
        // and without calling finish, so closeDevice is not called on this path.
        if (!device.isConnected()) {
            state = -2; // error
            return;
        }

        // Any exception from the steps below lands in the catch at the end, which records it
        // through setFailure and still runs finish.
        try {

            reset();

            // Carries the result of each later command; each failing step sets an error code and
            // aborts.
            boolean status;

            // Send measurement parameters.
            if (device instanceof Isx3Device2
                    && !setup2.rawMode
                    && ((Isx3Device2) device).getSetup() != null
                    && ((Isx3Device2) device).getSetup().isEquivalentTo(setup2)) {
                // nothing to do.
            } else {

                // Parameter sending above is skipped only for an Isx3Device2 outside raw mode
                // whose registered setup is equivalent to setup2; otherwise these per-range
                // arrays, all indexed by range i, feed the device branches below.
                double[] fmin   = setup2.getStartFrequencies();
                double[] fmax   = setup2.getStopFrequencies();
                int[] step      = setup2.getStepCounts();
                int[] scale     = setup2.getScaleTypes();
                double[] prec   = setup2.getPrecisions();
                double[] delay  =  setup2.getPointDelays();
                double[] pSync =  setup2.getPhaseSyncs();


                // An MEA front end is first switched to measurement mode 3, sent with retry
                // argument 2500; on failure a stop is requested before aborting.
                if (dataDevice != null && dataDevice instanceof MeaDevice) {
                    if (!this.controller.getCommLink()
                            .sendCommandWithRetry(
                                    MeaDevice.createMeasurementModeCommand(3),
                                    2500)) {
                        requestStop();
                        abort();
                        return;
                    }
                }


                // For an Isx3Device2 the whole parameter exchange is delegated to
                // MeasurementUtils.sendMeasureSetup, which also receives this streamer; a false
                // result aborts.
                if (device instanceof Isx3Device2) {
                    if (!MeasurementUtils.sendMeasureSetup(setup2, device, controller, this)) {
                        abort();
                        return;
                    }
                } else if (device instanceof OrganoPlateDevice) {
                    // The OrganoPlate gets a status command first; its failure reports error code
                    // 1, the same code the Tvis and Eis64 branches use for their first command.
                    cmd = OrganoPlateDevice.buildStatusCommand();
                    if (!this.controller.getCommLink().sendCommand(cmd)) {
                        setErrorCode(1);
                        setCommand(cmd);
                        abort();
                        return;
                    }


                    // Acceleration timing is sent only when acceleration is enabled, with error 4
                    // on failure.
                    if (setup2.isAccelerationEnabled()) {
                        cmd = OrganoPlateDevice.buildMeasureTimingCommand(
                                setup2.getAccSynTime(),
                                setup2.getAccMeasTime(),
                                setup2.getAccSampleCount());
                        if (!this.controller.getCommLink().sendCommand(cmd)) {
                            setErrorCode(4);
                            setCommand(cmd);
                            abort();
                            return;
                        }
                    }

                    // Frequency commands are sent only with impedance enabled, and the first
                    // amplitude of the setup is used for every range.
                    if (setup2.isImpedanceEnabled()) {
                        double ampl = setup2.getAmplitudes()[0];
                        ampl /= 1000.f; //mVoltage

                        // Normal mode sends one range command per entry of prec, so fmin, fmax,
                        // step, scale, delay and pSync must each be at least as long as prec.
                        if (!setup2.rawMode) {
                            for (int i = 0; i < prec.length; i++) {
                                // Hardware reporting the NACS project id gets the variant that
                                // also carries the point delay and a phase-sync flag, which is
                                // true only when pSync is exactly 1.
                                if (this.device.getFirmwareInfo().getHardwareId() == DeviceType.NACS.getProjectId()) {
                                    cmd = OrganoPlateDevice.buildFrequencyRangeCommandWithSync(
                                            fmin[i], fmax[i], step[i], scale[i], prec[i], ampl, delay[i], pSync[i] == 1);
                                } else {
                                    cmd = OrganoPlateDevice.buildFrequencyRangeCommand(
                                            fmin[i], fmax[i], step[i], scale[i], prec[i], ampl);
                                }

                                if (!this.controller.getCommLink().sendCommand(cmd)) {
                                    setErrorCode(2);
                                    setCommand(cmd);
                                    abort();
                                    return;
                                }
                            }

                        } else {

                            // Raw mode sends one sweep command per setup row instead, reading
                            // columns 0, 1, 2, 5, 6 and 7 of each row; columns 3 and 4 are not
                            // read here.
                            for (int i = 0; i < setup2.getRowCount(); i++) {
                                double[] data_single = setup2.getRow(i);

                                double   freq_DDS        = data_single[0];
                                double   freq_ADC        = data_single[1];
                                int      samplingNumber  = (int)data_single[2];
                                int      amount_Freq     = (int)data_single[5];
                                double   freq_DDSest     = data_single[6];
                                double   amplitude = data_single[7];

                                // Prints the row for inspection; the row's own amplitude is only
                                // printed, while the command below uses ampl taken from
                                // getAmplitudes.
                                System.out.println("=================================================");
                                System.out.println("Amplitude[" + i + "]    = " + amplitude);
                                System.out.println("FrequenciesDDS[" + i + "]    = " + freq_DDS);
                                System.out.println("FrequenciesDDSest[" + i + "] = " + freq_DDSest);
                                System.out.println("FrequenciesADC[" + i + "] = " + freq_ADC);
                                System.out.println("FreqRepeatCount[" + i + "] = " + amount_Freq);
                                System.out.println("SamplingCounts[" + i + "] = " + samplingNumber);
                                System.out.println("Measuring time [" + i + "] = " + (samplingNumber / freq_ADC));


                                // Number of DDS periods in one measuring window: samples divided
                                // by the ADC rate gives the window length, times the DDS
                                // frequency. For 1000 samples at 100000 Hz and a 50 Hz DDS, 0.01 s
                                // times 50 gives 0.5.
                                double test = (1 * samplingNumber / freq_ADC) *  freq_DDS;

                                // Fewer than one period in the window goes through the timestamped
                                // logger so it stands out; otherwise the value goes to plain
                                // stdout.
                                if (test < 1) {

                                    MathDspUtils.printTimestamped("Period of Measuring [" + i + "] = " + ((1 * samplingNumber / freq_ADC) *  freq_DDS));
                                } else {
                                    System.out.println("Period of Measuring [" + i + "] = " + ((1 * samplingNumber / freq_ADC) *  freq_DDS));
                                }

                                // Averaging is fixed at zero steps for every row.
                                int avrgSteps = 0;
                                cmd = OrganoPlateDevice.buildSweepCommand(
                                        freq_ADC,
                                        samplingNumber,
                                        freq_DDS,
                                        freq_DDSest,
                                        amount_Freq,
                                        ampl,
                                        avrgSteps);

                                // A failed sweep command reports error 2, the same code as the
                                // normal-mode range commands.
                                if (!this.controller.getCommLink().sendCommand(cmd)) {
                                    setErrorCode(2);
                                    setCommand(cmd);
                                    abort();
                                    return;
                                }
                            }
                            System.out.println("==================================================================================================");

                        }

                        // Only contact board type 64 gets the sync command; the setup's time
                        // interval is multiplied by 1000 here, while the Tvis branch passes it
                        // unchanged.
                        if (((OrganoPlateDevice) device).getTypeContactBoard() == 64) {
                            cmd = OrganoPlateDevice.buildSyncCommand(setup2.getTimeInterval() * 1000);
                            if (!this.controller.getCommLink().sendCommand(cmd)) {
                                setErrorCode(5);
                                setCommand(cmd);
                                abort();
                                return;
                            }
                        }
                    }

                } else if (device instanceof TvisDevice) {

                    // Tvis configuration is not gated by the impedance flag: request, one sweep
                    // per range and sync are always sent, in that order.
                    cmd = TvisDevice.buildRequestCommand();
                    if (!this.controller.getCommLink().sendCommand(cmd)) {
                        setErrorCode(1);
                        setCommand(cmd);
                        abort();
                        return;
                    }

                    // As in the OrganoPlate branch, only the first amplitude is used for every
                    // range.
                    double ampl = setup2.getAmplitudes()[0];
                    ampl /= 1000.f; //mVoltage

                    for (int i = 0; i < prec.length; i++) {
                        // A pSync value of exactly 1 turns phase sync on; any other value leaves
                        // it off.
                        boolean sync = pSync[i] == 1;
                        // The point delay is scaled by 1e6 and truncated to int, so 0.0025 becomes
                        // 2500.
                        cmd = TvisDevice.buildSweepCommand(
                                fmin[i], fmax[i], step[i], scale[i], prec[i], ampl, (int) (delay[i] * 1e6), sync);

                        if (!this.controller.getCommLink().sendCommand(cmd)) {
                            setErrorCode(2);
                            setCommand(cmd);
                            abort();
                            return;
                        }
                    }
                    // A sync failure reports error 5, shared with the OrganoPlate board-64 sync.
                    cmd = TvisDevice.buildSyncCommand(setup2.getTimeInterval());
                    if (!this.controller.getCommLink().sendCommand(cmd)) {
                        setErrorCode(5);
                        setCommand(cmd);
                        abort();
                        return;
                    }

                } else if (device instanceof Eis64ChDevice) {

                    // Eis64 starts with a status command, reporting error 1 on failure.
                    cmd = Eis64ChDevice.createStatusCommand();
                    if (!this.controller.getCommLink().sendCommand(cmd)) {
                        setErrorCode(1);
                        setCommand(cmd);
                        abort();
                        return;
                    }

                    if (setup2.isImpedanceEnabled()) {
                        // Unlike the other branches, each range i uses its own amplitude ampl[i],
                        // each divided by 1000 in place in the array returned by the setup.
                        double[] ampl = setup2.getAmplitudes();
                        for (int i = 0; i < ampl.length; i++) {
                            ampl[i] /= 1000.0; //mVoltage
                        }
                        if (!setup2.rawMode) {
                            // One frequency command per precision entry, so ampl needs at least as
                            // many entries as prec.
                            for (int i = 0; i < prec.length; i++) {
                                cmd = Eis64ChDevice.createFrequencyCommand(
                                        fmin[i], fmax[i], step[i], scale[i], prec[i], ampl[i]);
                                if (!this.controller.getCommLink().sendCommand(cmd)) {
                                    setErrorCode(2);
                                    setCommand(cmd);
                                    abort();
                                    return;
                                }
                            }

                        } else {

                            // Raw mode mirrors the OrganoPlate raw branch but indexes ampl by row,
                            // so ampl needs an entry for every setup row.
                            for (int i = 0; i < setup2.getRowCount(); i++) {
                                double[] data_single = setup2.getRow(i);

                                double   freq_DDS        = data_single[0];
                                double   freq_ADC        = data_single[1];
                                int      samplingNumber  = (int)data_single[2];
                                int      amount_Freq     = (int)data_single[5];
                                double   freq_DDSest     = data_single[6];
                                double   amplitude = data_single[7];

                                System.out.println("=================================================");
                                System.out.println("Amplitude[" + i + "]    = " + amplitude);
                                System.out.println("FrequenciesDDS[" + i + "]    = " + freq_DDS);
                                System.out.println("FrequenciesDDSest[" + i + "] = " + freq_DDSest);
                                System.out.println("FrequenciesADC[" + i + "] = " + freq_ADC);
                                System.out.println("FreqRepeatCount[" + i + "] = " + amount_Freq);
                                System.out.println("SamplingCounts[" + i + "] = " + samplingNumber);
                                System.out.println("Measuring time [" + i + "] = " + (samplingNumber / freq_ADC));


                                // The same DDS-period count as in the OrganoPlate branch; a value
                                // below 1 is logged with a timestamp.
                                double test = (1 * samplingNumber / freq_ADC) *  freq_DDS;

                                if (test < 1) {

                                    MathDspUtils.printTimestamped("Period of Measuring [" + i + "] = " + ((1 * samplingNumber / freq_ADC) *  freq_DDS));
                                } else {
                                    System.out.println("Period of Measuring [" + i + "] = " + ((1 * samplingNumber / freq_ADC) *  freq_DDS));
                                }

                                int avrgSteps = 0;

                                // Built with zero averaging steps and the scaled amplitude of this
                                // row.
                                cmd = Eis64ChDevice.createSweepCommand(freq_ADC, samplingNumber, freq_DDS, freq_DDSest, amount_Freq, ampl[i], avrgSteps);
                                if (!this.controller.getCommLink().sendCommand(cmd)) {
                                    setErrorCode(2);
                                    setCommand(cmd);
                                    abort();
                                    return;
                                }
                            }
                            System.out.println("==================================================================================================");

                        }
                    }

                } else {
                    // Unknown device types are only logged; run() continues to the next step
                    // without sending parameters.
                    MathDspUtils.printTimestamped("implement sendParameterStack in StreamerISX3 for "
                            + device.toString());
                }
            }

            // Clear spectra FIFO.
            while (device.pollSpectra() != null) {
                // nothing to do.
            }

            // Spectra left in the device FIFO were dropped just above; stale accelerometer samples
            // are drained the same way, each loop ending when its poll returns null.
            if (device instanceof OrganoPlateDevice) {
                while (((OrganoPlateDevice) device).pollAccelerometerData() != null) {
                    // nothing to do.
                }
            }

            // Prepare Measurement.
            int currentAccSample = 0;
            // Accelerometer samples form a second completion target: with acceleration enabled the
            // loop runs until samples per repeat times repeats have arrived, so 50 samples and 4
            // repeats give 200; otherwise this stays 0 and never keeps the loop alive.
            long accSampleCount = 0;
            if (setup2.isAccelerationEnabled()) {
                accSampleCount = setup2.getAccSampleCount() * setup2.getRepeat();
            }
            // Repeats count finished sweeps, or full channel cycles when several channels are
            // multiplexed.
            long numberOfRepeats = setup2.getEffectiveRepeats();
            long currentRepeat = 0;
            FrequencySpectrum[] spectra = new FrequencySpectrum[0];

            // Zero effective repeats means endless streaming: both limits become Long.MAX_VALUE,
            // so only a stop request or a device restart ends the loop.
            if (numberOfRepeats == 0) {
                numberOfRepeats = Long.MAX_VALUE;
                accSampleCount = Long.MAX_VALUE;
            }

            // Stays null for devices without an extra-data poll, so for them only a spectrum can
            // skip the idle sleep in the loop.
            double[] tmpData = null;

            // stop request?
            if (stopRequested) {
                // A stop requested during configuration ends the run here through finish, before
                // any channel is configured.
                finish();
                return;
            }

            // Preset to true so device types that skip channel configuration pass the check after
            // it; cmd is cleared so only a command built below is reported.
            status = true;
            cmd = null;

            // Send channel configuration.
            if (device instanceof Isx3Device2) {
                // Electrode commands are skipped when the registered setup matches including
                // amplitude; a failed transmitAll reports error 52.
                if (((Isx3Device2) device).getSetup() != null
                        && ((Isx3Device2) device).getSetup().isSameWithAmp(setup2)) {
                    // nothing to do.
                } else {
                    status = this.controller.getCommLink().transmitAll(
                            ((Isx3Device2) device).getElectrodeCommands(setup2));
                    if (!status) {
                        setErrorCode(52);
                        abort();
                        return;
                    }
                }
            } else if (device instanceof OrganoPlateDevice) {

                if (setup2.isImpedanceEnabled()) {
                    // Channel 0 is sent before the setup's channels, then each channel in order;
                    // the first failure stops the loop and leaves status false and cmd on the
                    // failing command for the shared check below.
                    cmd = OrganoPlateDevice.buildChannelCommand(0);
                    status = this.controller.getCommLink().sendCommand(cmd);
                    if (status) {
                        int[] channels = OrganoPlateDevice.channelsOf(setup2);
                        for (int i = 0; i < channels.length; i++) {
                            cmd = OrganoPlateDevice.buildChannelCommand(channels[i]);
                            status = this.controller.getCommLink().sendCommand(cmd);
                            if (!status) {
                                break;
                            }
                        }
                    }
                }
            } else if (device instanceof Eis64ChDevice) {

                if (setup2.isImpedanceEnabled()) {
                    // Eis64 does the same with five-element channel records, starting from an
                    // all-zero record.
                    cmd = Eis64ChDevice.createChannelCommand(new int[]{0, 0, 0, 0, 0});
                    status = this.controller.getCommLink().sendCommand(cmd);
                    if (status) {
                        int[][] channels = Eis64ChDevice.getChannelsFromSetup(setup2);
                        for (int i = 0; i < channels.length; i++) {
                            cmd = Eis64ChDevice.createChannelCommand(channels[i]);
                            status = this.controller.getCommLink().sendCommand(cmd);
                            if (!status) {
                                break;
                            }
                        }
                    }
                }

            } else if (device instanceof TvisDevice) {

                // Tvis channels are sent regardless of the impedance flag.
                cmd = TvisDevice.buildChannelCommand(0);
                status = this.controller.getCommLink().sendCommand(cmd);
                if (status) {
                    int[] channels = TvisDevice.getChannels(setup2);
                    for (int i = 0; i < channels.length; i++) {
                        cmd = TvisDevice.buildChannelCommand(channels[i]);
                        status = this.controller.getCommLink().sendCommand(cmd);
                        if (!status) {
                            break;
                        }
                    }
                }
            } else {
                // Unhandled types only log, and only when impedance is enabled.
                if (setup2.isImpedanceEnabled()) {
                    MathDspUtils.printTimestamped("send channel configuration is not implemented in StreamerISX3 for "
                            + device.toString());
                }
            }

            // All channel failures share error 6; cmd is attached only if one was built, which
            // never happens for Isx3Device2 or unhandled types.
            if (!status) {
                this.setErrorCode(6);
                if (cmd != null) {
                    this.setCommand(cmd);
                }
                abort();
                return;
            }

            // Prepare device.
            if (device instanceof Isx3Device2) {
                // The controller applies the setup to an Isx3Device2 unless the registered setup
                // already matches including amplitude; failure reports error 7.
                if (((Isx3Device2) device).getSetup() != null
                        && ((Isx3Device2) device).getSetup().isSameWithAmp(setup2)) {
                    // nothing to do.
                } else {
                    status =
                            controller.applySetup((Isx3Device2) device, setup2);

                    if (!status) {
                        setErrorCode(7);
                        abort();
                        return;
                    }
                }
            }

            // Start measurement.
            if (device instanceof Isx3Device2) {
                // The start command is skipped when the device held by MeasurementControl is a
                // MeaDevice with a sub-device; status then stays true and the run continues.
                status = true;
                if (!(MeasurementControl.getInstance().getDevice()
                instanceof MeaDevice)
                        || ((MeaDevice) (MeasurementControl.getInstance().getDevice())).getSubDevice()
                        == null) {
                    status = MeasurementUtils.startMeasurement(setup2, device, controller, this);

                }

                // error abort.
                if (!status) {
                    abort();
                    return;
                }
            }

            // set setup.
            if (device instanceof Isx3Device) {
                ((Isx3Device) device).applySetup(setup2);
            } else if (device instanceof OrganoPlateDevice) {
                ((OrganoPlateDevice) device).setSetup(setup2);
            } else if (device instanceof Eis64ChDevice) {
                ((Eis64ChDevice) device).applySetup(setup2);
            } else if (device instanceof TvisDevice) {
                ((TvisDevice) device).applySetup(setup2);
            }


            // get confirm from user
            if (device instanceof OrganoPlateDevice
                    && (((OrganoPlateDevice) device).getTypeContactBoard()
                    == 64)) {

                // Board type 64 gets the current wall-clock time; the result of that send is
                // ignored, but the option byte that follows must succeed or error 8 aborts.
                controller.getCommLink().sendCommand(
                        OrganoPlateDevice.buildTimestampCommand(System.currentTimeMillis()));

                status = controller.getCommLink().sendCommand(
                        OrganoPlateDevice.buildOptionByteCommand(1));
                if (!status) {
                    setErrorCode(8);
                    abort();
                    return;
                }

                // Blocks this thread until the user answers; any answer but Yes, including closing
                // the dialog, requests a stop and finishes without streaming.
                int retVal = JOptionPane.showConfirmDialog(
                        controller.getMainWindow(),
                        "Configuration for measurement is ready. Do you want to start the measurement now?",
                        "Start measurement",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE);
                if (retVal != JOptionPane.YES_OPTION) {
                    requestStop();
                    finish();
                    return;
                }
            }

            // organoplate: activate acc.
            if (device instanceof OrganoPlateDevice
                    && (((OrganoPlateDevice) device).getTypeContactBoard()
                    == 4)
                    && device.hasAccelerometer()) {
                // Board type 4 with an accelerometer has its acceleration flag switched on;
                // stopMeasurement switches it off again under the same condition.
                status = controller.getCommLink().sendCommand(
                        OrganoPlateDevice.buildFlagCommand(true));
                if (!status) {
                    setErrorCode(36);
                    abort();
                    return;
                }
            }

            // eis64ch: activate acc.
            if (device instanceof Eis64ChDevice
                    && device.hasAccelerometer()) {
                // The Eis64 counterpart enables output when an accelerometer is present; both
                // failures share error 36.
                status = controller.getCommLink().sendCommand(
                        Eis64ChDevice.createOutputEnableCommand(true));
                if (!status) {
                    setErrorCode(36);
                    abort();
                    return;
                }
            }

            // isx3: set timestamp mode.
            if (device != null
                    && device instanceof Isx3Device2
                    && setup2.isMode3()) {
                // In mode 3 an Isx3Device2 is switched to timestamp mode, which stopMeasurement
                // switches off again; failure reports error 47.
                status =
                        controller.getCommLink().sendCommand(
                                ((Isx3Device2) device).getTimestampCommand(true));
                if (!status) {
                    setErrorCode(47);
                    abort();
                    return;
                }
            }


            // Without firmware info the value stays 0x14, which is below 0x37, so the timestamp
            // option below is not attempted.
            int firmWare = 0x14;
            if (device.getFirmwareInfo() != null) {
                firmWare = device.getFirmwareInfo().getArmFirmware();
            }
            // Option 4 is tried only for an Isx3Device2 without an MEA data device; its success
            // becomes the range-index flag instead of causing an abort, and the range list is
            // cleared either way.
            if (device != null
                    && device instanceof Isx3Device2
                    && !(dataDevice instanceof MeaDevice)
                    && firmWare >= 0x37) {
                status =
                        controller.getCommLink().sendCommand(
                                Isx3Device2.getTimestampOption4Command());
                ((Isx3Device2) device).setRangeIndexEnabled(status);
                ((Isx3Device2) device).clearRangeList();
            }


            if (dataDevice != null && dataDevice instanceof MeaDevice) {


                // A failed MEA reset aborts, which releases the device and sets the final state.
                boolean resetFine = controller.getCommLink().sendCommandWithRetry(MeaDevice.createResetCommand(), 2500);
                // The failure is reported as error 51 with a freshly built reset command, and a
                // stop is requested before aborting.
                if (!resetFine) {
                    setErrorCode(51);
                    setCommand(MeaDevice.createResetCommand());
                    requestStop();
                    abort();
                    return;
                }

            }

            if (device instanceof OrganoPlateDevice
                    && ((OrganoPlateDevice) device).needsInit()) {
                // On a mode failure this also aborts.
                boolean modeFine = controller.getCommLink().sendCommand(OrganoPlateDevice.buildMeasureModeCommand(device.getMeasureMode()));
                // A failed mode command reports error 39, with the command rebuilt from the
                // device's current measure mode.
                if (!modeFine) {
                    setErrorCode(39);
                    setCommand(OrganoPlateDevice.buildMeasureModeCommand(device.getMeasureMode()));
                    requestStop();
                    abort();
                    return;
                }
            }


            // Set state to streaming.
            this.state = 1;

            // Start measurement.
            this.controller.getCommLink().setWaitEnabled(true);
            // Preparation and the start check below go through the device held by
            // MeasurementControl, not through this streamer's device field.
            MeasurementControl.getInstance().getDevice().prepareMeasurement();

            // Each type gets its own start command; Isx3Device2 and both plate types start a burst
            // with argument 0.
            if (device instanceof Isx3Device2) {
                this.controller.getCommLink().sendCommand(
                        new CommandFactory().startBurst(0));
            } else if (device instanceof OrganoPlateDevice) {
                // The OrganoPlate waits out the rest of timeInterval after startTime: with
                // startTime t, an interval of 5000 and the clock at t+1200, it sleeps 3800 ms
                // before the burst.
                long currentTime = System.currentTimeMillis();
                if ((currentTime - startTime) < timeInterval) {
                    double sleepTime = timeInterval - (currentTime - startTime);
                    MathDspUtils.sleepMillis((int) sleepTime);
                }
                this.controller.getCommLink().sendCommand(
                        OrganoPlateDevice.buildBurstCommand(0));
            } else if (device instanceof Eis64ChDevice) {
                this.controller.getCommLink().sendCommand(
                        AbstractEisfeDevice.createBurstCommand(0));
            } else if (device instanceof TvisDevice) {
                // Tvis drains its pending spectra by count before starting, so spectra polled
                // later come after the start command.
                while (((TvisDevice) device).getPendingSpectraCount() != 0) {
                    ((TvisDevice) device).pollSpectra();
                }
                this.controller.getCommLink().sendCommand(
                        TvisDevice.buildStartCommand(true));
            } else {
                MathDspUtils.printTimestamped("send startStreaming is not implemented in StreamerISX3 for "
                        + device.toString());
            }
            // Waits up to 2000 polls of 10 ms, about 20 s, for the device to report it has
            // started; comm-link waiting stays enabled for the whole start phase.
            int timeOut = 2000;
            while (!MeasurementControl.getInstance().getDevice().isStarted()
                    && timeOut-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            this.controller.getCommLink().setWaitEnabled(false);

            // On timeout the post-decrement leaves timeOut at -1; stopRequested is set directly,
            // so the loop is skipped and finish records state -1 alongside error 9.
            if (timeOut <= 0) {
                stopRequested = true;
                setErrorCode(9);
            }



            int port_num;
            // For an Eis64 whose setup expands to more than one channel pair, one cycle covers
            // every expanded pair, so 4 pairs give 4; otherwise a cycle is the number of mux
            // settings.
            if ((device instanceof Eis64ChDevice) && !(AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2)) == null) && AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2)).length > 1) {
                port_num = AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2)).length;
            } else {
                port_num = setup2.getMuxSettings().size();
            }
            // Index into the setup's port settings for the spectrum set being labelled; advanced
            // per set and wrapped at port_num.
            int currentChannel = 0;



            // Process data.

            while (!stopRequested
                    && (currentRepeat < numberOfRepeats
                    || currentAccSample < accSampleCount)
                    && !device.wasRestarted()) {

                // Pause requested: stop streaming and re-apply the setup.
                if (paused) {
                    // Pausing acts once per pause: only while streaming does it send the stop
                    // commands, re-register the setup and move to state 3.
                    if (state == 1) {
                        this.stopMeasurement();

                        if (device instanceof Isx3Device) {
                            ((Isx3Device) device).applySetup(setup2);
                        } else if (device instanceof OrganoPlateDevice) {
                            ((OrganoPlateDevice) device).setSetup(setup2);
                        } else if (device instanceof Eis64ChDevice) {
                            ((Eis64ChDevice) device).applySetup(setup2);
                        } else if (device instanceof TvisDevice) {
                            ((TvisDevice) device).applySetup(setup2);
                        } else {
                            MathDspUtils.printTimestamped("initMeasurement is not implemented in StreamerISX3 for "
                                    + device.toString());
                        }

                        state = 3; // paused
                    }
                }

                // Resuming from state 3 discards whatever the device queued during the pause,
                // returns to state 1 and sends the start command again; this resume path checks
                // Isx3Device where the first start checked Isx3Device2.
                if (state == 3 && !paused) {

                    // Clear spectra FIFO.
                    while (device.pollSpectra() != null) {
                        // nothing to do.
                    }

                    if (device instanceof OrganoPlateDevice) {
                        while (((OrganoPlateDevice) device).pollAccelerometerData() != null) {
                            // nothing to do.
                        }
                    }

                    state = 1; // streaming

                    if (device instanceof Isx3Device) {
                        this.controller.getCommLink().sendCommand(
                                new CommandFactory().startBurst(0));
                    } else if (device instanceof OrganoPlateDevice) {
                        this.controller.getCommLink().sendCommand(
                                OrganoPlateDevice.buildBurstCommand(0));
                    } else if (device instanceof Eis64ChDevice) {
                        this.controller.getCommLink().sendCommand(
                                AbstractEisfeDevice.createBurstCommand(0));
                    } else if (device instanceof TvisDevice) {
                        this.controller.getCommLink().sendCommand(
                                TvisDevice.buildStartCommand(true));
                    } else {
                        MathDspUtils.printTimestamped("send startStreaming is not implemented in StreamerISX3 for "
                                + device.toString());
                    }
                }

                // Get data and add to queues.
                if (device instanceof OrganoPlateDevice) {
                    // Each accelerometer sample counts toward accSampleCount.
                    tmpData = ((OrganoPlateDevice) device).pollAccelerometerData();
                    if (tmpData != null) {
                        addData(tmpData);
                        currentAccSample++;
                    }
                }

                if (device instanceof OrganoPlateDevice) {
                    // The plate's other data is queued too but does not count; tmpData is
                    // overwritten here, so from now on it reflects only pollData.
                    tmpData = ((OrganoPlateDevice) device).pollData();
                    if (tmpData != null) {
                        addData(tmpData);
                    }
                }

                if (device instanceof Eis64ChDevice) {
                    // Eis64 frames go to the same data queue as plate data.
                    tmpData = ((Eis64ChDevice) device).pollFrame();
                    if (tmpData != null) {
                        addData(tmpData);
                    }
                }

                // With neither a spectrum nor data from the last poll the thread sleeps 10 ms and
                // polls again; an interrupt during the sleep marks the thread as interrupted again
                // and the loop goes on.
                spectra = device.pollSpectra();
                if (spectra == null && tmpData == null) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        interrupt();
                    }
                    continue;
                }

                this.controller.getCommLink();

                if (spectra != null) {

                    // Add a copy of spectra to queue.
                    FrequencySpectrum[] clone = new FrequencySpectrum[spectra.length];
                    // Each spectrum's copy(), not the polled object, is labelled and queued, with
                    // the commentary set on it explicitly. A copy without voltage ranges but with
                    // phasors gets the setup's range for every phasor, so 3 phasors give 3 equal
                    // entries.
                    for (int i = 0; i < spectra.length; i++) {
                        clone[i] = spectra[i].copy();
                        clone[i].setCommentary(spectra[i].getCommentary());
                        if (clone[i].getVoltRanges() == null
                                && clone[i].phasors.length > 0) {
                            CommandFactory.VoltageRange[] voltRanges =
                                    new CommandFactory.VoltageRange[clone[i].phasors.length];
                            Arrays.fill(
                                    voltRanges,
                                    setup2.getVoltRange());
                            clone[i].setVoltRanges(voltRanges);
                        }

                        // The channel name is looked up by currentRepeat, while the sub-channels
                        // below use currentChannel.
                        clone[i].setChannelName(setup2.getPortName(currentRepeat));
                        // Sub-channels are chosen by the first mux label; each branch reads the
                        // port-setting row at currentChannel and takes a fixed number of entries
                        // (four, two or one), the whole row, or labels built from them. Without
                        // port settings no sub-channels are set here.
                        if (this.setup2.getPortSettings().size() > 0) {
                            if (this.setup2.getMuxSettings().get(0).equals("MEA")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0],
                                                    this.setup2.getPortSettings().get(currentChannel)[1],
                                                    this.setup2.getPortSettings().get(currentChannel)[2],
                                                    this.setup2.getPortSettings().get(currentChannel)[3]
                                        });
                            } else if (this.setup2.getMuxSettings().get(0).equals("MAIN PORT")) {
                                clone[i].setSubChannels(
                                        new int[]{});
                            } else if (this.setup2.getMuxSettings().get(0).equals("EXTMUX32")) {
                                // EXTMUX32 turns each of the first four port entries into a name
                                // through a 32-port formatter.
                                clone[i].setSubChannels(
                                        new String[]{(new PortNameFormatter(32)).portName(this.setup2.getPortSettings().get(currentChannel)[0]),
                                                    (new PortNameFormatter(32)).portName(this.setup2.getPortSettings().get(currentChannel)[1]),
                                                    (new PortNameFormatter(32)).portName(this.setup2.getPortSettings().get(currentChannel)[2]),
                                                    (new PortNameFormatter(32)).portName(this.setup2.getPortSettings().get(currentChannel)[3])
                                        });
                            } else if (this.setup2.getMuxSettings().get(0).equals("ECISadapter")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (this.setup2.getMuxSettings().get(0).equals("SLIDE CHIP ADAPTER")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0],
                                                    this.setup2.getPortSettings().get(currentChannel)[1]
                                        });
                            } else if (this.setup2.getMuxSettings().get(0).equals("SLIDE CHIP ADAPTER 1910")) {
                                clone[i].setSubChannels(
                                        MathDspUtils.toIntArray(this.setup2.getPortSettings().get(currentChannel)));
                            } else if (this.setup2.getMuxSettings().get(0).equals("EXT2")
                                    || MuxConfig.isInternalLabel(this.setup2.getMuxSettings().get(0))
                                    ||this.setup2.getMuxSettings().get(0).equals("MUX32")
                                    || MuxConfig.isExternalLabel(this.setup2.getMuxSettings().get(0))
                                    ||this.setup2.getMuxSettings().get(0).equals("MUX96")) {
                                clone[i].setSubChannels(
                                        MathUtil.unboxToInts(this.setup2.getPortSettings().get(currentChannel)));
                            } else if (this.setup2.getMuxSettings().get(0).equals("ORGANO PLATE")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (this.setup2.getMuxSettings().get(0).equals("ORGANO PLATE TESTADAPTER")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (MuxConfig.isKnownBis(setup2.getMuxSettings().get(0))) {
                                // For known BIS labels the device is cast to OrganoPlateDevice;
                                // its selection panel is created on first use when the board type
                                // is positive, and the port entry is shifted down by one before
                                // the label lookup, so port 1 reads panel index 0.
                                if ((((OrganoPlateDevice) device).getSelectionPanel() == null)
                                        && (((OrganoPlateDevice) device).getTypeContactBoard() > 0)) {
                                    ((OrganoPlateDevice) device).createSelectionPanel();
                                }
                                if (((OrganoPlateDevice) device).getSelectionPanel() != null) {
                                    clone[i].setSubChannels(
                                            new String[]{((OrganoPlateDevice) device).getSelectionPanel()
                                                .channelLabel(this.setup2.getPortSettings().get(currentChannel)[0] - 1)});
                                }
                            } else if (this.setup2.getMuxSettings().get(0).equals("PIA")
                                    || this.setup2.getMuxSettings().get(0).equals("Port")) {
                                clone[i].setSubChannels(
                                        new String[]{"" + this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (this.setup2.getMuxSettings().get(0).equals("BiSfeHF1710")
                                    || this.setup2.getMuxSettings().get(0).equals("Cell-Z-scope 2")) {
                                clone[i].setSubChannels(
                                        new String[]{"" + this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (this.setup2.getMuxSettings().get(0).equals("TVIS")) {
                                clone[i].setSubChannels(
                                        new int[]{this.setup2.getPortSettings().get(currentChannel)[0]});
                            } else if (this.setup2.getMuxSettings().get(0).equals("EISfe64ch1907")) {
                                // Copies the expanded channel pair at currentChannel element by
                                // element into a new int array.
                                int channel_num = AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2))[currentChannel].length;
                                int[] channels_err = new int[channel_num];
                                for (int j = 0; j < channel_num; j++) {
                                    channels_err[j] = AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2))[currentChannel][j];
                                }
                                clone[i].setSubChannels(channels_err);
                            } else {
                                // Unmatched labels leave the sub-channels as the copy carried them
                                // and only log.
                                MathDspUtils.printTimestamped("clone is not implemented in StreamerISX3 for "
                                        + device.toString());
                            }
                        }

                        // Names: board type 64 gives "bioz_ch_<port>_recording_<recording>_<n>";
                        // Tvis gives "Ch", a sub-channel and n padded to five digits; plates that
                        // need init use name2 and plain n; all others use name2 and padded n, so
                        // repeat 0 ends in "_00001". In every case n is currentRepeat + 1.
                        if (device instanceof OrganoPlateDevice
                                && (((OrganoPlateDevice) device).getTypeContactBoard()
                                == 64)) {

                            clone[i].setName("bioz_ch_"
                                    + this.setup2.getPortSettings().get(currentChannel)[0]
                                    + "_recording_"
                                    + clone[i].getRecording()
                                    + "_"
                                    + (currentRepeat + 1));

                        } else if (device instanceof TvisDevice) {
                            clone[i].setName(
                                    "Ch"
                                    + clone[i].getSubChannels()[i]
                                    + "_"
                                    + String.format("%05d", currentRepeat + 1));
                        } else if (device instanceof OrganoPlateDevice
                                && ((OrganoPlateDevice) device).needsInit()) {
                            clone[i].setName(this.setup2.getName2() + "_" +
                                        (currentRepeat + 1));
                        } else {
                            clone[i].setName(
                                    setup2.getName2()
                                    + "_"
                                    + String.format("%05d", currentRepeat + 1));
                        }

                        // Spectrum type depends on the measure mode of the device.
                        if (device instanceof Isx3Device2) {
                            // Isx3Device2 mode 1 is impedance; in modes 2 and 3 even repeats are
                            // voltage and odd repeats current, so repeats 0, 1, 2 give voltage,
                            // current, voltage. Other modes keep the copy's type.
                            if (((Isx3Device2) device).getMeasureMode() == 1) {
                                clone[i].type = FrequencySpectrum.SpectrumType.IMPEDANCE;
                            } else if (((Isx3Device2) device).getMeasureMode() == 2) {
                                if (currentRepeat % 2 == 0) {
                                    clone[i].type = FrequencySpectrum.SpectrumType.VOLTAGE;
                                } else {
                                    clone[i].type = FrequencySpectrum.SpectrumType.CURRENT;
                                }
                            } else if (((Isx3Device2) device).getMeasureMode() == 3) {
                                if (currentRepeat % 2 == 0) {
                                    clone[i].type = FrequencySpectrum.SpectrumType.VOLTAGE;
                                } else {
                                    clone[i].type = FrequencySpectrum.SpectrumType.CURRENT;
                                }
                            }
                        } else if (device instanceof OrganoPlateDevice) {
                            // OrganoPlate mode 2 gives voltage and mode 3 current; other modes
                            // leave the type unchanged.
                            if (((OrganoPlateDevice) device).getMeasureMode() == 2) {
                                clone[i].type = FrequencySpectrum.SpectrumType.VOLTAGE;
                            } else if (((OrganoPlateDevice) device).getMeasureMode() == 3) {
                                clone[i].type = FrequencySpectrum.SpectrumType.CURRENT;
                            }
                        } else if (device instanceof Eis64ChDevice) {
                            // Eis64 maps mode 4 to impedance, 2 to current and 1 to voltage, while
                            // mode 3 alternates by repeat parity like the Isx3 modes.
                            if (((Eis64ChDevice) device).getMeasureMode() == 4) {
                                clone[i].type = FrequencySpectrum.SpectrumType.IMPEDANCE;
                            } else if (((Eis64ChDevice) device).getMeasureMode() == 3) {
                                if (currentRepeat % 2 == 0) {
                                    clone[i].type = FrequencySpectrum.SpectrumType.VOLTAGE;
                                } else {
                                    clone[i].type = FrequencySpectrum.SpectrumType.CURRENT;
                                }
                            } else if (((Eis64ChDevice) device).getMeasureMode() == 2) {
                                clone[i].type = FrequencySpectrum.SpectrumType.CURRENT;
                            } else if (((Eis64ChDevice) device).getMeasureMode() == 1) {
                                clone[i].type = FrequencySpectrum.SpectrumType.VOLTAGE;
                            }
                        }
                    }

                    // The whole labelled set is queued as one element, so getSpectra returns the
                    // spectra of one poll together.
                    try {
                        spectraLock.acquire();
                        pendingSpectra.addElement(clone);
                        spectraLock.release();
                    } catch (InterruptedException ex) {
                        spectraLock.release();
                    }

                    // Progress cycles through 0 to 99, wrapping back to 0 on the hundredth set.
                    progress = (progress + 1) % 100;

                    // With several mux settings or several expanded Eis64 pairs, each set advances
                    // the channel and a repeat completes only after a full cycle: with port_num 3,
                    // channels 0, 1, 2 arrive and then currentRepeat rises by one. With a single
                    // channel every set is a repeat.
                    if (setup2.getMuxSettings().size() > 1 || (device instanceof Eis64ChDevice && !(AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2)) == null) && AbstractEisfeDevice.expandChannelPairs(AbstractEisfeDevice.getChannelsFromSetup(setup2)).length > 1)) {
                        currentChannel++;

                        if (currentChannel >= port_num) {
                            currentChannel = 0;
                            currentRepeat++;
                        }
                    } else {
                        currentRepeat++;
                    }
                }
            }// end of while

            // Normal end after the repeat limit, a stop request or a device restart; finish sets
            // state 2 unless a stop was requested.
            finish();
        } catch (Exception ex) {
            // Any exception is logged with its stack trace and stored through setFailure, and the
            // run still ends through finish so the device is closed.
            MathDspUtils.printTimestamped("unknown Exception while measuring");
            ex.printStackTrace();
            setFailure(ex);
            finish();
        }
    }

    /**
     * Aborts the measurement: releases the setup, requests a reset and finishes.
     */
    private void abort() {
        // Deregisters the setup on Isx3, OrganoPlate and Eis64 devices, as releaseSetup does; Tvis
        // devices are left as they are.
        if (device != null && device instanceof Isx3Device) {
            ((Isx3Device) device).setSetup(null);
        } else if (device != null && device instanceof OrganoPlateDevice) {
            ((OrganoPlateDevice) device).setSetup(null);
        } else if (device != null && device instanceof Eis64ChDevice) {
            ((Eis64ChDevice) device).setSetup(null);
        }
        // The reset is requested before finish, which checks resetRequested to decide whether stop
        // commands are sent.
        this.requestReset(true);
        finish();
    }

    /**
     * @see de.dalrero.javagui.streamer.MeasurementThread#getSpectra()
     */
    @Override
    public final FrequencySpectrum[][] getSpectra() {

        // Stays null when the queue is empty.
        FrequencySpectrum[] spec = null;

        try {
            spectraLock.acquire();
            // Removes the oldest set while holding the lock, matching the append in run().
            if (pendingSpectra.size() > 0) {
                spec = pendingSpectra.remove(0);
            }
            spectraLock.release();
        } catch (InterruptedException ex) {
            spectraLock.release();
        }

        // Always returns a one-element outer array whose only entry is null when nothing was
        // pending, so callers must check the inner element.
        return new FrequencySpectrum[][]{spec};
    }

    /**
     * Takes the oldest pending additional data record from the queue.
     */
    public final Object[][] takeData() {
        // Stays null when no data row is pending.
        Object[] data = null;

        try {
            dataLock.acquire();
            // Removes the oldest row while holding dataLock, matching the append in addData.
            if (pendingData.size() > 0) {
                data = pendingData.remove(0);
            }
            dataLock.release();
        } catch (InterruptedException ex) {
            dataLock.release();
        }

        // Like getSpectra, always a one-element outer array, with a null entry when the queue was
        // empty.
        return new Object[][]{data};
    }

    /**
     * @see de.dalrero.javagui.streamer.MeasurementThread#getSetup()
     */
    @Override
    public final Object getSetup() {
        // Returns the setup object passed to the constructor.
        return setup2;
    }

    /**
     * de-register the setup
     */
    public final void releaseSetup() {
        // The same deregistration as in abort, without requesting a reset or closing the device.
        if (device != null && device instanceof Isx3Device) {
            ((Isx3Device) device).setSetup(null);
        } else if (device != null && device instanceof OrganoPlateDevice) {
            ((OrganoPlateDevice) device).setSetup(null);
        } else if (device != null && device instanceof Eis64ChDevice) {
            ((Eis64ChDevice) device).setSetup(null);
        }
    }

    /**
     * Stops streaming on the device.
     */
    @Override
    public final void stopMeasurement() {
        // Stop measurement.
        if (device instanceof Isx3Device) {
            // Each type gets its own stop command, sent without checking the result; Tvis is
            // stopped through its start command with false.
            this.controller.getCommLink().sendCommand(
                    new CommandFactory().stopBurst());
        } else if (device instanceof OrganoPlateDevice) {
            this.controller.getCommLink().sendCommand(
                    OrganoPlateDevice.buildStopCommand());
        } else if (device instanceof Eis64ChDevice) {
            this.controller.getCommLink().sendCommand(
                    Eis64ChDevice.createStopCommand());
        } else if (device instanceof TvisDevice) {
            this.controller.getCommLink().sendCommand(
                    TvisDevice.buildStartCommand(false));
        } else {
            MathDspUtils.printTimestamped("send stopStreaming is not implemented in StreamerISX3 for "
                    + device.toString());
        }

        // organoplate, low res: deactivate acc.
        if (device instanceof OrganoPlateDevice
                && (((OrganoPlateDevice) device).getTypeContactBoard()
                == 4)
                && device.hasAccelerometer()) {
            // Undoes the board-type-4 acceleration flag set in run(), under the same condition.
            this.controller.getCommLink().sendCommand(
                    OrganoPlateDevice.buildFlagCommand(false));
        }

        // eis64ch: deactivate acc.
        if (device instanceof Eis64ChDevice
                && device.hasAccelerometer()) {
            // Undoes the Eis64 output enable from run().
            this.controller.getCommLink().sendCommand(
                    Eis64ChDevice.createOutputEnableCommand(false));
        }

        // isx3: deactivate timestamp mode.
        if (device != null
                && device instanceof Isx3Device2
                && setup2.isMode3()) {
            // Timestamp mode is switched off with retry argument 500, mirroring the mode-3 switch
            // in run().
            this.controller.getCommLink().sendCommandWithRetry(
                    ((Isx3Device2) device).getTimestampCommand(false), 500);
        }


    }

    /**
     * Stops streaming unless a reset was requested, releases the device and sets the final state.
     */
    private void finish() {
        // Stop commands are skipped when a reset was requested; the device is closed in every
        // case.
        if (!this.resetRequested) {
            stopMeasurement();
        }
        device.closeDevice();
        // Final state 2 for a normal end, -1 when a stop was requested.
        if (!stopRequested) {
            state = 2; // finished
        } else {
            state = -1; // stopped
        }
    }

    private void addData(final double[] tmpData) {
        // Boxes each double so the row fits the Object[] queue; [1.5, 2.0] becomes Double[]{1.5,
        // 2.0}.
        Double[] data = new Double[tmpData.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = tmpData[i];
        }
        try {
            // Appended while holding dataLock, matching the removal in takeData.
            dataLock.acquire();
            pendingData.addElement(data);
            dataLock.release();
        } catch (InterruptedException ex) {
            dataLock.release();
        }
    }

    /**
     * Only read just before the OrganoPlate burst in run(), so it must be set before run reaches
     * that point.
     */
    public final void setStartTime(final long startInMilli) {
        this.startTime = startInMilli;
    }

    /**
     * Interval in milliseconds; with 0 the OrganoPlate start never waits.
     */
    public final void setTimeInterval(final long intervalInMilli) {
        this.timeInterval = intervalInMilli;
    }
}
