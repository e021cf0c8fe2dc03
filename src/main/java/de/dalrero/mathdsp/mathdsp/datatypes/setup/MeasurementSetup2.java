/*
 * Holds one measurement setup as a block matrix of sweep definitions (11 columns per block), a
 * setup matrix of per-frequency hardware rows (13 columns), a 12-slot settings array, parallel mux
 * and port/channel lists, measurement flags and an optional calibration set. addBlockRow expands a
 * sweep block into frequency rows, using either computeBlockRows with computeSetupParams or an
 * inline sample-count rule chosen by device type and firmware, while addBlockFull and setRow
 * insert single-frequency rows and rebuild the internal calibration. writeSetup emits a line-based
 * "Version: 4" text format whose header order readVersion4 expects line by line; readSetup
 * dispatches on the version line, and version 4 channel lines go through parseChannelLine.
 * Equivalence checks compare settings, blocks, mux names and port data of two setups.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.javagui.gui.MuxRouting;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.firmware.PrimaryFirmwareVersion;
import de.dalrero.mathdsp.firmware.SecondaryFirmwareVersion;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.SineFitDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;
import de.dalrero.mathdsp.mathdsp.models.RelaxationModel;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * Inherits the fields used here but not declared here (device, connectedDevice, name, date,
 * firmware, software, measurementMode, teerMode) from BaseSetup. clone and copy both go through
 * the copy constructor. That constructor copies the matrices, arrays and calibration, duplicates
 * the device objects with copy(), and clones the port and label collections shallowly.
 */
public class MeasurementSetup2 extends BaseSetup implements Cloneable
{

    public static int DEFAULT_MODE = 0, MODE_SECONDARY = 1;
    /**
     * 20 equals the PLL factor that computeBlockRows and addBlockRow pick for frequencies of 100
     * kHz and above.
     */
    public static int DEFAULT_PLL_FACTOR = 20;

    /**
     * Per-frequency hardware rows with 13 columns: 0 DDS frequency, 1 ADC frequency, 2 sample
     * count, 3 INA gain, 4 VGA gain, 5 repeat count per frequency, 6 frequency estimate, 7
     * amplitude, 8 time step, 9 PLL factor, 10 SRAM flag, 11 point delay, 12 phase sync. addRow
     * tags each row with the index of the block it came from, or with -1 for rows read directly
     * from a version -4 file.
     */
    private SetupMatrix setupMatrix;
    /**
     * Sweep definitions with 11 columns: 0 start frequency, 1 stop frequency, 2 step count, 3
     * scale (0 linear, 1 logarithmic), 4 precision, 5 amplitude, 6 PLL factor, 7 time step, 8
     * point delay, 9 phase sync, 10 amplitude unit. One block can expand into many setup rows. The
     * single-frequency helpers store start = stop and one step.
     */
    private Matrix blockMatrix;
    /**
     * Twelve slots, written in this order to the "Settings:" line: 0 ZRef decade code, 1 repeat, 2
     * ZLoad, 3 range index, 4 discarded samples, 5 set to 0 by the constructors, 6 TIA gain index,
     * 7 mean count, 8 time interval, 9 cell constant, 10 alpha, 11 voltage range value.
     * getSettingsWithoutRepeat leaves out slots 1 and 7 for equivalence checks.
     */
    private final double[] settings;
    /**
     * When true, addBlockRow expands blocks with computeBlockRows even for devices that would
     * otherwise use its inline sample-count rule.
     */
    public boolean useSineFit = false;
    public boolean rawMode = false;
    public boolean newGenerateSetup = false;
    /**
     * Written to the file only when false, as "Add spectra in data tree: disabled".
     */
    private boolean addSpectra = true;
    /**
     * Both offsets take part in isEquivalentSetup and are copied by the copy constructor.
     * getTimeVector declares its own local timeOffset and does not read this field.
     */
    private double timeOffset = 0, phaseOffset = 0;
    /**
     * One entry per channel line, in file order. getMuxLines pairs entry i with portSettings entry
     * i, so port or channel data for mux entries that carry it must be appended in the same order.
     */
    private Vector<String> muxSettings = new Vector<>();
    /**
     * Calibration port numbers from CALPORT lines, stored apart from portSettings.
     */
    private Vector<Integer> channelNumbers = new Vector<>();
    /**
     * Each entry is either a four-element port tuple (current source, read, write, guard) from
     * addPortSettings or a channel array of any length from addChannelSetting. Elements are boxed
     * Integers.
     */
    private Vector<Integer[]> portSettings = new Vector<>();
    /**
     * Keys are int arrays, which hash and compare by identity, so get with a freshly built array
     * finds nothing. getChannelLabel therefore scans the keys with MathUtil.arraysEqual.
     */
    private HashMap<int[], String> channelLabels = new HashMap<>();
    /**
     * When non-empty, this list replaces the mux lines in the file with a ChannelInfo block,
     * decides getChannelCount and suppresses the MeasureConfig lines on write.
     */
    private List<String> channelInfo = new ArrayList<>();
    /**
     * getChannelNames prefers this list over channelInfo whenever it is non-empty.
     */
    private List<String> customChannelNames = new ArrayList<>();
    /**
     * Equivalence checks compare these values after truncation to int, so 30.4 and 30.9 count as
     * equal.
     */
    private double[] accSettings = {30, 5, 100};  // accSynTime, accMeasTime, accSampleCount
    private boolean[] measurementFlags = {true, false, false, false};  // measureImpedance, measureAcc, measureNtc1, measureNTC2
    /**
     * Compared with 0, 1 and 2 in this class. Values 1 and 2 make updateCalibration build an
     * internal 2-point or 4-point calibration. Value 0 changes getChannelCount, getPortName and
     * getEffectiveRepeats when a second port is in use.
     */
    private int measureConfig;
    /**
     * Values 0 and -1 mean no second port. Any other value doubles getEffectiveRepeats when
     * measureConfig is non-zero, and switches getChannelCount and getPortName to the
     * main/secondary port scheme.
     */
    private int measureConfigPort2;

    private CalibrationSet calibration;
    /**
     * Optional values, written as the "TempCalData:" line with ", " separators and parsed back
     * with trimming.
     */
    private double[] tempCalData;
    /**
     * settings[11] mirrors this range's value. setVoltRange keeps the two in step, and
     * readVersion4 restores the range from slot 11.
     */
    private CommandFactory.VoltageRange voltRange = CommandFactory.VoltageRange.X1;


    /**
     * Creates a default setup with no device, so addBlockRow refuses every block until a device is
     * assigned. The single-frequency helpers addBlockFull and setRow do not check the device.
     */
    public MeasurementSetup2()
    {
        // Slots 9 and 10 (cell constant, alpha) keep Java's default 0.
        settings = new double[12];
        //set default vlaues
        settings[0] = 5;                    //ZRef
        settings[3] = 1;                    //Range
        settings[1] = 0;                    //Repeat
        settings[4] = 60;                   //Discard Samples for Legacy ARM Firmware
        settings[2] = 1000;                 //ZLoad
        settings[5] = 0;
        settings[6] = 1.0;                  //TiaGainSetting
        settings[7] = 1.0;                  //MeanCount
        settings[8] = 0;                    //TimeInterval
        settings[11] = voltRange.getValue();         //Voltage Range

        measureConfig = 1;      // default: 2-pt configuration
        // Starts with zero rows and 11 columns; rows are appended with setRow at index
        // getRowCount.
        blockMatrix = new Matrix(0, 11);
        setupMatrix = new SetupMatrix(13);

    }

    /**
     * Converts a legacy setup. Settings come from its range and repeat values, each legacy row
     * becomes one single-frequency block via addBlockWithSRam, and its port names, calibration
     * ports and port pairs are carried over.
     */
    public MeasurementSetup2(MeasurementSetup setup)
    {

        this.measurementMode = setup.getMeasurementMode();            // measurement mode
        this.addSpectra = setup.isEnabled();            // add spectra to datatree

        //set default vlaues
        settings = new double[12];
        settings[0] = 5;                        //ZRef
        // Range index and ZLoad come straight from the legacy setup. setRange is not called, so
        // slots 0 and 6 keep the defaults set here.
        settings[3] = setup.getRangeIndex();    //Range
        settings[1] = setup.getRepeat();        //Repeat
        settings[4] = setup.getDiscardSamples();//Discard Samples for Legacy ARM Firmware
        settings[2] = setup.getRangeValue();    //ZLoad
        settings[5] = 0;
        settings[6] = 1.0;                      //TiaGainSetting
        settings[7] = 1.0;                      //MeanCount
        settings[8] = 0;                        //TimeInterval
        settings[11] = voltRange.getValue();            //Voltage Range


        measureConfig = 1;      // default: 2-pt configuration
        blockMatrix = new Matrix(0, 11);
        setupMatrix = new SetupMatrix(13);

        for (int k = 0; k < setup.getFrequencyCount(); k++)
            {
            double[] tmpr = setup.getRow(k);
            // Legacy row columns map as follows: 0 DDS, 6 estimate, 1 ADC frequency, 2 samples, 3
            // INA, 4 VGA, 5 repeat count. Amplitude and PLL come from the legacy setup as a whole,
            // time step and point delay are 0, and phase sync and SRAM flag are 1. Each call ends
            // in updateCalibration, which replaces the calibration again because measureConfig is
            // 1.
            addBlockWithSRam(tmpr[0], tmpr[6], tmpr[1], (int) tmpr[2], (int) tmpr[3], tmpr[4], (int) tmpr[5], setup.getAmplitude(), setup.getPll(), 0.0, 0.0, 1.0, 1.0);
            }

        for (int q = 0; q < setup.getPorts().size(); q++)
            {
            addMuxSetting(setup.getPorts().get(q));
            }

        // Vector.clone copies the list but not its elements, so the Integer[] port arrays stay
        // shared with the legacy setup.
        this.channelNumbers = (Vector<Integer>) setup.getCalPorts().clone();
        this.portSettings = (Vector<Integer[]>) setup.getPortPairs().clone();
    }

    /**
     * Copy constructor, used by copy() and clone().
     */
    public MeasurementSetup2(MeasurementSetup2 setup)
    {
        this.measurementMode = setup.getMeasurementMode();
        this.teerMode = setup.getTeerMode();
        this.addSpectra = setup.isEnabled();

        // Matrices and primitive arrays are copied, so edits to the copy do not reach the source.
        // The vectors below are cloned shallowly.
        this.setupMatrix = setup.setupMatrix.copy();
        this.blockMatrix = setup.blockMatrix.copy();
        this.settings = setup.settings.clone();
        this.accSettings = setup.accSettings.clone();
        this.measurementFlags = setup.measurementFlags.clone();
        this.measureConfig = setup.measureConfig;

        if (setup.getName2() != null)
            this.name = setup.getName2();
        else
            this.name = null;

        // Mux names go through addMuxSetting, so its OrganoPlate hook runs with whatever device
        // this object holds at that point. The device is copied only further down.
        for (int k = 0; k < setup.getMuxSettings().size(); k++)
            {
            addMuxSetting(setup.getMuxSettings().get(k));
            }
        this.portSettings = (Vector<Integer[]>) setup.getPortSettings().clone();
        // The HashMap clone shares its int-array keys and label strings with the source.
        this.channelLabels = (HashMap) setup.channelLabels.clone();
        this.channelNumbers = (Vector<Integer>) setup.getChannelNumbers().clone();

        this.calibration = setup.getCalibration() == null ? null : setup.getCalibration().copy();

        this.date = (Date) setup.date.clone();
        // Device objects are duplicated with copy() rather than shared.
        if (setup.connectedDevice != null)
            this.connectedDevice = setup.connectedDevice.copy();
        if (setup.device != null)
            this.device = setup.device.copy();
        this.useSineFit = setup.useSineFit;
        this.timeOffset = setup.timeOffset;
        this.phaseOffset = setup.phaseOffset;
        this.measureConfig = setup.getMeasureConfig();
        this.measureConfigPort2 = setup.measureConfigPort2;
        this.voltRange = setup.voltRange;
        this.firmware = setup.firmware;
        this.software = setup.software;
        this.channelInfo = new ArrayList<>(setup.channelInfo);
        this.customChannelNames = new ArrayList<>(setup.customChannelNames);
        this.tempCalData = setup.tempCalData == null ? null : setup.tempCalData.clone();
    }

    /**
     * The overloads fill in defaults. Forms taking two electrode arrays wrap them as {e1, e2, e1,
     * e2}. Forms without parentDev pass null. Forms without mean count and interval pass 1 and 0.
     * The measureConfigPort2 forms set that field after the private constructor returns.
     */
    public MeasurementSetup2(Device parentDev, Device connectedDevice, int repeat, int measureConfig, int measureConfigPort2, String muxARM, int[] electrodes1, int[] electrodes2, int range, int meanCount, int interval) throws Exception
    {

        // With e1 = {1, 3} and e2 = {2, 4}, column k = 0 yields current 1, read 2, write 1, guard
        // 2 in the port-tuple branches of the private constructor.
        this(parentDev, connectedDevice, repeat, measureConfig, muxARM, new int[][]{electrodes1, electrodes2, electrodes1, electrodes2}, range, meanCount, interval);
        this.measureConfigPort2 = measureConfigPort2;
    }

    public MeasurementSetup2(Device connectedDevice, int repeat, int measureConfig, String muxARM, int[] electrodes1, int[] electrodes2, int range) throws Exception
    {
        this(null, connectedDevice, repeat, measureConfig, muxARM, new int[][]{electrodes1, electrodes2, electrodes1, electrodes2}, range, 1, 0);
    }

    public MeasurementSetup2(Device connectedDevice, int repeat, int measureConfig, String muxARM, int[][] electrodes, int range) throws Exception
    {
        this(null, connectedDevice, repeat, measureConfig, muxARM, electrodes, range, 1, 0);
    }

    public MeasurementSetup2(Device parentDev, Device connectedDevice, int repeat, int measureConfig, int measureConfigPort2, String muxARM, int[][] electrodes, int range, int meanCount, int interval) throws Exception
    {
        this(parentDev, connectedDevice, repeat, measureConfig, muxARM, electrodes, range, meanCount, interval);
        this.measureConfigPort2 = measureConfigPort2;
    }

    public MeasurementSetup2(Device connectedDevice, int repeat, int measureConfig, String muxARM, int[][] electrodes, int range, int meanCount, int interval) throws Exception
    {
        this(null, connectedDevice, repeat, measureConfig, muxARM, electrodes, range, meanCount, interval);
    }

    /**
     * Builds a setup for the given device from electrode data. electrodes is read by column, one
     * column per channel, except for the EISfe64ch1907 and SLIDE CHIP ADAPTER 1910 names, where
     * each row is one channel. Throws IllegalArgumentException when measureConfig is not among the
     * device's supported modes, and a plain Exception for an incompatible MEA routing.
     */
    private MeasurementSetup2(Device parentDev, Device connectedDevice, int repeat, int measureConfig, String muxARM, int[][] electrodes, int range, int meanCount, int interval) throws Exception
    {

        this();
        // The connectedDevice field receives parentDev, while the connectedDevice parameter
        // becomes the device field further down.
        this.connectedDevice = parentDev;
        this.muxSettings = new Vector<>();
        this.channelNumbers = new Vector<>();
        this.portSettings = new Vector<>();
        this.date = new Date();
        this.name = "";

        // Uses zero discarded samples on hardware whose control revision is at least 0x102 and not
        // 0x357, and 60 otherwise. getTotalTime applies the same revision test to device to choose
        // its timing formula.
        if ((connectedDevice != null) && (connectedDevice.getHardwareInfo() != null) && (connectedDevice.getHardwareInfo().getControlRevision() >= 0x102) && (connectedDevice.getHardwareInfo().getControlRevision() != 0x357))
            settings[4] = 0;
        else
            settings[4] = 60;

        // load device settings
        settings[1] = repeat;
        settings[7] = meanCount;
        settings[8] = interval;

        // Each device family checks measureConfig against its own list. Isx3Device2 and devices
        // without a mux config accept any value.
        if (connectedDevice instanceof OrganoPlateDevice)
            {
            if (!MathUtil.contains(OrganoPlateDevice.getDefaultMode(), measureConfig))
                throw new IllegalArgumentException("MeasurementConfig is not applicable for this Device");
            }
        else if (connectedDevice instanceof TvisDevice)
            {
            if (!MathUtil.contains(TvisDevice.getSupportedMeasureConfigs(), measureConfig))
                throw new IllegalArgumentException("MeasurementConfig is not applicable for this Device");
            }
        else if (connectedDevice instanceof Eis64ChDevice)
            {
            if (!MathUtil.contains(Eis64ChDevice.getDefaultModes(), measureConfig))
                throw new IllegalArgumentException("MeasurementConfig is not applicable for this Device");
            }
        else if (!(connectedDevice instanceof Isx3Device2) && connectedDevice.getMuxConfig() != null && !MathUtil.contains(connectedDevice.getMuxConfig().modes(), measureConfig))
            throw new IllegalArgumentException("MeasurementConfig is not applicable for this Device");

        this.measureConfig = measureConfig;

        // setRange also overwrites slots 0, 2 and 6 (ZRef code, ZLoad, TIA gain index).
        setRange(range);

        device = connectedDevice;

        // A null or empty electrode array, or an empty first row, leaves a single mux entry with
        // no port data.
        if (electrodes != null && electrodes.length != 0 && electrodes[0] != null && electrodes[0].length != 0)
            {
            // For these two names every row of electrodes becomes one channel setting, whatever
            // its length, with one mux entry per row.
            if (muxARM.equals("EISfe64ch1907"))
                {
                for (int rowNumber_Eis64 = 0; rowNumber_Eis64 < electrodes.length; rowNumber_Eis64++)
                    {
                    getMuxSettings().addElement(muxARM);
                    addChannelSetting(electrodes[rowNumber_Eis64]);
                    }
                }
            else if (muxARM.equals("SLIDE CHIP ADAPTER 1910"))
                {
                for (int rowNumber_Scp = 0; rowNumber_Scp < electrodes.length; rowNumber_Scp++)
                    {
                    getMuxSettings().addElement(muxARM);
                    addChannelSetting(electrodes[rowNumber_Scp]);
                    }
                }
            else
                {
                // One mux entry is appended per column before the branch runs, so the branches
                // below only add the port or channel data for that column.
                for (int k = 0; k < electrodes[0].length; k++)
                    {
                    getMuxSettings().addElement(muxARM);

                    // An MEA mux without an MeaDevice parent needs MuxRouting to accept the four
                    // ports. With an MeaDevice parent, the next branch stores them without that
                    // check.
                    if (muxARM.equals("MEA") && ((parentDev == null) || !(parentDev instanceof MeaDevice)))
                        {

                        if (!new MuxRouting().isCompatible(electrodes[0][k], electrodes[1][k], electrodes[2][k], electrodes[3][k]))
                            throw new Exception("Invalid port-settings");

                        addPortSettings(electrodes[0][k], electrodes[1][k], electrodes[2][k], electrodes[3][k]);
                        }
                    else if (muxARM.equals("EXTMUX32") || (muxARM.equals("MUX32") || (connectedDevice instanceof Isx3Device2 && ((Isx3Device2) connectedDevice).getExtPortName() != null && muxARM.equals(((Isx3Device2) connectedDevice).getExtPortName()))) || muxARM.equals("MUX96") || (muxARM.equals("MEA") && parentDev != null && parentDev instanceof MeaDevice))
                        {

                        addPortSettings(electrodes[0][k], electrodes[1][k], electrodes[2][k], electrodes[3][k]);
                        }
                    else if ((muxARM.equals("EXT2") || (connectedDevice instanceof Isx3Device2 && ((Isx3Device2) connectedDevice).getInternalMuxName() != null && muxARM.equals(((Isx3Device2) connectedDevice).getInternalMuxName()))))
                        {
                        // Takes column k across all rows: electrodes {{1, 2}, {5, 6}} at k = 1
                        // gives channel {2, 6}.
                        int[] channels = new int[electrodes.length];
                        for (int kk = 0; kk < channels.length; kk++)
                            channels[kk] = electrodes[kk][k];
                        addChannelSetting(channels);
                        }
                    else if (muxARM.equals("ECISadapter"))
                        {
                        addChannelSetting(new int[]{
                            electrodes[0][k]
                                                   });
                        }
                    else if ((muxARM.equals("ORGANO PLATE")) || (muxARM.equals("ORGANO PLATE 2LANE")) || (muxARM.equals("ORGANO PLATE 3LANE")) || (muxARM.equals("ORGANO PLATE 3LANE 4003")) || (muxARM.equals("ORGANO PLATE TESTADAPTER")) || (muxARM.equals("ORGANO PLATE TRANSWELL 1711")) || (muxARM.equals("ORGANO PLATE ALIEB 2212")) || (muxARM.equals("ORGANO PLATE UNIFLOW1 2307")) || (muxARM.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")) || (muxARM.equals("ORGANO PLATE UNIFLOW2 2307")) || (muxARM.equals("ORGANO PLATE UNIFLOW3PO 2405")) || (muxARM.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")) || (muxARM.equals("ORGANO PLATE UNIFLOW32 2508")) || (muxARM.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")) || (muxARM.equals("ORGANO PLATE 3LANE 6405")) || (muxARM.equals("ORGANO PLATE 640X")) || (muxARM.equals("ORGANO PLATE 640I")) || (muxARM.equals("PIA")) || (muxARM.equals("BiSfeHF1710")) || (muxARM.equals("Cell-Z-scope 2")) || (muxARM.equals("Port")) || (muxARM.equals("ORGANO PLATE 3LANE HD")))

                        {
                        // Single-channel boards store only row 0 of column k; the remaining rows
                        // are ignored.
                        addChannelSetting(new int[]{
                            electrodes[0][k]
                                                   });
                        }
                    else if (muxARM.equals("TVIS"))
                        {
                        addChannelSetting(new int[]{
                            electrodes[0][k]
                                                   });
                        }
                    else if (muxARM.equals("SLIDE CHIP ADAPTER"))
                        {
                        addChannelSetting(new int[]{
                            electrodes[0][k], electrodes[1][k]
                                                   });
                        }
                    else if (muxARM.equals("CALPORT"))
                        {
                        // CALPORT reads electrodes[0][k], like the other branches.
                        addCalPort(electrodes[0][k]);
                        }
                    else
                        {
                        // An unrecognised mux name ends the constructor here, leaving the mux
                        // entry just appended without port data. Columns handled earlier keep
                        // theirs.
                        return;
                        }
                    }
                }
            }
        else
            getMuxSettings().addElement(muxARM);
    }


    /**
     * Chooses the ADC frequency, sample count and mean count for one DDS frequency, returning
     * {estimate, ADC frequency, samples, mean count}. Precision p sets a minimum span (1 period
     * below p = 1, else floor(2p) periods) and a minimum of 30000·4^p samples, truncated. Example:
     * fdds 100 Hz, ADC {1e5, 1e6}, p 0, limit 65535. One period at 1 MHz gives 10000 samples,
     * under 30000, so 3 periods are used: 30000 samples at 1 MHz, mean count 1, estimate 99.999999
     * Hz.
     */
    public static double[] computeSetupParams(double fdds, double[] ADCfreqs, double prec, int absolutMaximumsamples) throws Exception
    {
        // determine parameters for this measurement
        if (prec < 0)
            throw new Exception("prec cannot be negative.");

        double minimumPeriod;
        if (prec < 1)
            minimumPeriod = 1;
        else
            minimumPeriod = Math.floor(2 * prec);

        // p = 1 gives 120000 samples and p = 1.5 gives 240000 (4^1.5 = 8).
        long minimumSamples = 30000L * (long) Math.pow(4, prec);

        // find minimum sample freq
        double minADCfreq = ADCfreqs[0];
        // Finds the slowest ADC frequency, used for the applicability test. An empty array already
        // fails on the first-element read.
        for (int j = 0; j < ADCfreqs.length; j++)
            {
            double freq = ADCfreqs[j];
            if (minADCfreq > freq) minADCfreq = freq;
            }

        if (fdds == 0)
            throw new Exception("fdds should not be zero");

        // if the maximum number of samples is too low, give up
        if (absolutMaximumsamples < 30000)
            throw new Exception("Too low samples");

        // Measurement Setup is applicable only if the number of samples is assessable with the maximum samples
        boolean isApplicable = !(minimumPeriod / fdds * minADCfreq > absolutMaximumsamples);

        // Throws when even the slowest ADC frequency needs more than the sample limit for the
        // minimum span. Example: 1 period of 1 Hz at 100 kHz is 100000 samples, more than 65535.
        if (!isApplicable)
            throw new Exception("Measurement Setup is not applicable because of either too low signal frequency or too high sample frequency");

        // determine if we need a meancount to enlarge the period
        long freqMeanCount = 1;
        // When the minimum sample count exceeds the limit, the excess becomes a mean count and the
        // target is capped. Example: 120000 against 65535 gives mean count 120000 / 65535 + 1 = 2
        // and a target of 65535.
        if (minimumSamples > absolutMaximumsamples)
            {
            freqMeanCount = (minimumSamples / absolutMaximumsamples) + 1;
            minimumSamples = absolutMaximumsamples;
            }

        // Determine the optimal samples per period according to the available Fadc
        double fadc = minADCfreq;

        // estimate initial sample value
        double sampleEstimated = minimumPeriod / fdds * minADCfreq;

        // Picks the ADC frequency that gives the most samples for the minimum span without passing
        // the limit. Equal counts keep the frequency found first.
        for (int j = 0; j < ADCfreqs.length; j++)
            {
            double sampleTmp = minimumPeriod / fdds * ADCfreqs[j];

            if (sampleEstimated < sampleTmp && sampleTmp <= absolutMaximumsamples)
                {
                sampleEstimated = sampleTmp;
                fadc = ADCfreqs[j];
                }
            }

        // True when the minimum span at that ADC frequency already reaches the minimum sample
        // count, so samples are taken straight from the span.
        boolean test1 = !(minimumPeriod * fadc / fdds < minimumSamples);

        // Determine the final sampling frequency, number of samples and estimate
        boolean useDirect = (test1);
        long samples;
        double fest;
        if (useDirect)
            {
            // Direct case example: 1 period of 1 Hz at 100 kHz, with p 0 and a limit of 262143,
            // gives 100000 samples, above the 30000 minimum.
            samples = (int) Math.round(minimumPeriod / fdds * fadc);
            }
        else
            {
            // Counts the whole periods needed to reach the minimum samples at the chosen ADC
            // frequency. The loop below then picks the ADC frequency whose sample count for that
            // many periods lies nearest the minimum, even above the limit; the limit is applied
            // afterwards.
            double periods = Math.ceil(minimumSamples / fadc * fdds);
            double distance = +Double.POSITIVE_INFINITY;

            // get nearest fADC from predefined adc frequency values
            for (int j = 0; j < ADCfreqs.length; j++)
                {
                double sampleTmp = periods / fdds * ADCfreqs[j];
                double distTemp = Math.abs(minimumSamples - sampleTmp);
                if (distTemp < distance)
                    {
                    distance = distTemp;
                    fadc = ADCfreqs[j];
                    }
                }
            // rounding reduces the number of samples by up to 5%
            samples = (int) Math.round(periods * fadc / fdds);

            // if we sampled too few, then we go for the minimum samples
            if (samples < minimumSamples * 0.95)
                samples = minimumSamples;
            }

        // limit to the maximum number of samples
        if (samples > absolutMaximumsamples)
            samples = absolutMaximumsamples;

        // Frequency cannot be directly half of ADC freq
        // set minimum distance to 1uHz
        fest = fdds;
        // Lowers the estimate by 1e-6 Hz whenever 2·fadc/fdds lies within 1e-6 of a whole number,
        // not only at exactly half the ADC rate. Example: 100 Hz at 1 MHz gives 20000, so the
        // estimate becomes 99.999999 Hz.
        double uhzIssue = fadc * 2 / fest;
        boolean discontinuity = (Math.abs(Math.round(uhzIssue) - uhzIssue) < 1e-6);
        if (discontinuity)
            fest -= 1e-6;

        double[] params = new double[4];
        params[0] = fest;
        params[1] = fadc;
        params[2] = samples;
        params[3] = freqMeanCount;

        return params;
    }

    /**
     * Opens the file, hands the reader to readSetup and closes it in finally. A missing file
     * prints the stack trace and returns null. readSetup may already have closed the reader, and
     * closing a BufferedReader twice has no further effect.
     */
    public static MeasurementSetup2 loadFromFile(File fomeMesFile, Device connectedDevice)
    {

        BufferedReader fis = null;

        try
            {
            fis = new BufferedReader(new FileReader(fomeMesFile));
            }
        catch (FileNotFoundException e)
            {

            e.printStackTrace();

            return null;
            }

        try
            {
            return readSetup(fis, connectedDevice);
            }
        finally
            {
            try
                {
                fis.close();
                }
                catch (IOException e)
                {
                e.printStackTrace();
                }
            }
    }

    /**
     * Accepts an optional "Setup type" line, then expects "Version: N" and dispatches to the
     * matching reader. Version 1 throws IllegalArgumentException. An unknown version, a missing
     * version line or an IOException yields null.
     */
    public static MeasurementSetup2 readSetup(BufferedReader br, Device connectedDevice)
    {
        try
            {
            String tmpRow;

            if ((tmpRow = br.readLine()).startsWith("Setup type"))
                tmpRow = br.readLine();

            int version = -1;
            //find the version
            if (tmpRow.startsWith("Version"))
                {
                // The pattern strips "Version" plus one following non-word character, and every
                // whitespace character: "Version: 4" becomes "4".
                version = Integer.parseInt(tmpRow.replaceAll("Version\\W|\\s", ""));

                if (version == 1)
                    throw new IllegalArgumentException("This Version is not supported anymore");
                else if (version == 2)
                    return readVersion2(br, connectedDevice);
                else if (version == 3)
                    return readVersion3(br, connectedDevice);
                else if (version == 4)
                    return readVersion4(br, connectedDevice);
                else if (version == -4)
                    return readVersionMinus4(br, connectedDevice);
                else
                    System.err.println("try to load unknown MeasurementSetup version: " + version);
                }
            else
                {
                System.out.println("unknown syntax while trying to read MeasurementSetup");
                }

            br.close();

            return null;
            }
        catch (IOException e)
            {
            }

        return null;
    }

    /**
     * Reads the version -4 layout in this order: name, date, device (built from hardware info),
     * comma-continued channel lines, and a "Settings:" line with exactly 12 values. Then come
     * 11-value block rows, 13-value setup rows stored directly without expansion, and an optional
     * CalData section with four spectra. Returns null when the settings line is missing or has the
     * wrong count.
     */
    private static MeasurementSetup2 readVersionMinus4(BufferedReader br, Device connectedDevice)
    {
        MeasurementSetup2 ms = new MeasurementSetup2();

        if (connectedDevice != null)
            ms.connectedDevice = connectedDevice.copy();

        try
            {
            // "Name:" is removed with one following non-word character and all whitespace, so
            // "Name: My Setup" loads as "MySetup". readVersion4 keeps the inner spaces.
            String tmpRow;
            // Name
            if ((tmpRow = br.readLine()).startsWith("Name"))
                ms.setName(tmpRow.replaceAll("Name:\\W|\\s", ""));

            // Date
            if ((tmpRow = br.readLine()).startsWith("Date"))
                ms.date = new Date(Long.parseLong(tmpRow.replaceAll("Date:\\W|\\s", "")));

            // Device
            if ((tmpRow = br.readLine()).startsWith("Device"))
                ms.device = (new Device2(new DeviceHardwareInfo(tmpRow.replaceAll("Device:\\W|\\s", "")))).getHandler();

            boolean more;
            do
                {
                // A trailing comma marks that another channel line follows. Commas are then
                // stripped and the line is split on single spaces, so "MUX32 1 2 3 4," adds MUX32
                // with port tuple {1, 2, 3, 4} and reads on.
                more = (tmpRow = br.readLine()).endsWith(",");
                //Channel lines
                String[] tmp = (tmpRow = tmpRow.replaceAll(",", "")).split(" ");

                if (tmp[0].equals("MEA"))
                    {
                    ms.addMuxSetting("MEA");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("EXTMUX32"))
                    {
                    ms.addMuxSetting("EXTMUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX32"))
                    {
                    ms.addMuxSetting("MUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX96"))
                    {
                    ms.addMuxSetting("MUX96");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("CALPORT"))
                    {
                    ms.addMuxSetting("CALPORT");
                    ms.addCalPort(Integer.parseInt(tmp[1]));
                    }
                else if (tmp[0].equals("MAIN PORT") || tmp[0].equals("BNC"))
                    {
                    ms.addMuxSetting("MAIN PORT");
                    }
                }
            while (more);

            //Settings
            if (!(tmpRow = br.readLine()).startsWith("Settings"))
                return null;

            //Setting settings
            String[] tmp = (tmpRow = tmpRow.replace("Settings:", "")).split(",");

            // Exactly twelve values are required here, unlike readVersion4, which accepts up to
            // twelve.
            if (tmp.length != 12)
                return null;

            for (int i = 0; i < 12; i++)
                ms.settings[i] = Double.parseDouble(tmp[i]);
            double[] block = new double[11];

            // Block rows are read while they have 11 comma-separated fields. The first line that
            // does not, normally "SetupMatrix", is consumed and ends the loop.
            while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("SetupMatrix") && (tmp = tmpRow.split(",")).length == 11)
                {
                //Matrix
                for (int i = 0; i < tmp.length; i++)
                    block[i] = Double.parseDouble(tmp[i]);

                // Appended at index getRowCount without expansion into setup rows; the setup rows
                // come verbatim from the following section.
                ms.blockMatrix.setRow(ms.blockMatrix.getRowCount(), block);
                }

            block = new double[13];

            // Reads setup rows with 13 fields until "CalData" or EOF. Block index -1 leaves them
            // unlinked from any block row.
            while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("CalData") && (tmp = tmpRow.split(",")).length == 13)
                {
                //SetupMatrix
                for (int i = 0; i < tmp.length; i++)
                    block[i] = Double.parseDouble(tmp[i]);

                ms.setupMatrix.addRow(block, -1);
                }

            //CalData
            if (tmpRow != null && tmpRow.startsWith("CalData"))
                {
                tmpRow = br.readLine();
                tmp = tmpRow.split(";");

                // The first CalData line holds "type;model". Internal_Comp needs the model part
                // and throws without it, Extension_MUX32 takes the model when present, and other
                // types ignore it.
                ImpedanceCompensation.CompensationType calType = ImpedanceCompensation.CompensationType.valueOf(tmp[0]);

                CompensationModel compModel = null;
                if (calType == ImpedanceCompensation.CompensationType.Internal_Comp)
                    {
                    if (tmp.length != 2)
                        {
                        throw new IllegalArgumentException("Could not parse compensationModel");
                        }

                    compModel = CompensationModel.parse(tmp[1]);
                    }
                else if (calType == ImpedanceCompensation.CompensationType.Extension_MUX32)
                    {
                    if (tmp.length == 2)
                        compModel = CompensationModel.parse(tmp[1]);
                    }

                FrequencySpectrum openSpec = null, shortSpec = null, loadSpec = null, zLoadSpec = null;

                // Any failure while reading or deserialising the four spectra is swallowed. Unless
                // all four are present, the calibration is created without spectra.
                try
                    {
                    tmpRow = br.readLine();
                    openSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    shortSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    loadSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    zLoadSpec = FrequencySpectrum.deserialize(tmpRow);
                    }
                    catch (Exception e)
                    {
                    }

                if (openSpec != null && shortSpec != null && loadSpec != null && zLoadSpec != null)
                    ms.setCalibration(new CalibrationSet(new FrequencySpectrum[]{
                        openSpec, shortSpec, loadSpec, zLoadSpec
                                                         }, calType, compModel));
                else
                    ms.setCalibration(new CalibrationSet(calType, compModel));
                }

            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

        return ms;
    }

    /**
     * Reads the version 4 layout written by writeSetup. Fixed name, date and device lines come
     * first, then optional header lines, each consumed only when its prefix matches. Next come the
     * channel section, MeasureConfig values, optional temperature data, the mandatory Settings
     * line, block rows expanded through addBlockRow and optional calibration spectra. Returns null
     * for a missing Settings line, more than twelve settings, a bad MeasureConfig number or too
     * many accelerometer values.
     */
    private static MeasurementSetup2 readVersion4(BufferedReader br, Device connectedDevice)
    {
        MeasurementSetup2 ms = new MeasurementSetup2();

        try
            {
            br.mark(0);
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

        if (connectedDevice != null)
            ms.connectedDevice = connectedDevice.copy();

        try
            {
            // replaceFirst removes only "Name:" and the whitespace after it, so "Name: My Setup"
            // keeps its inner space.
            String tmpRow;
            //Name and Date
            if ((tmpRow = br.readLine()).startsWith("Name"))
                ms.setName(tmpRow.replaceFirst("Name:\\s*", ""));

            // The date is stored as epoch milliseconds, as writeSetup writes it with Date.getTime.
            if ((tmpRow = br.readLine()).startsWith("Date"))
                ms.date = new Date(Long.parseLong(tmpRow.replaceAll("Date:\\W|\\s", "")));

            // Device
            if ((tmpRow = br.readLine()).startsWith("Device"))
                ms.device = (new Device2(new DeviceFirmwareInfo(tmpRow.replaceAll("Device:\\W|\\s", "")))).getHandler();

            // From here on, tmpRow always holds the next line not yet consumed. Each optional
            // block checks its prefix and reads on only when it matched, so the optional headers
            // must appear in the order writeSetup writes them.
            tmpRow = br.readLine();

            // The electrode-board identity line is looked for only when the device built from the
            // Device line is an OrganoPlateDevice.
            if (ms.device != null && ms.device instanceof OrganoPlateDevice && tmpRow.startsWith("DeviceID ElectrodeBoard: "))
                {
                ((OrganoPlateDevice) ms.device).setDeviceIdentity(new DeviceFirmwareInfo(tmpRow.replaceAll("DeviceID ElectrodeBoard:\\W|\\s", "")));
                tmpRow = br.readLine();
                }

            // Module and channel-count lines are read only for an Isx3Device2; other devices leave
            // such lines to the checks below.
            if (ms.device != null && ms.device instanceof Isx3Device2)
                {
                if (tmpRow.startsWith("ExtPortModul"))
                    {
                    ((Isx3Device2) ms.device).setExtPortModule(Integer.parseInt(tmpRow.replaceAll("ExtPortModul:\\W|\\s", "")));
                    tmpRow = br.readLine();
                    }

                if (tmpRow.startsWith("ExtPortModulChannelCount"))
                    {
                    ((Isx3Device2) ms.device).setExtPortChannelCount(Integer.parseInt(tmpRow.replaceAll("ExtPortModulChannelCount:\\W|\\s", "")));
                    tmpRow = br.readLine();
                    }

                if (tmpRow.startsWith("InternalMuxModul"))
                    {
                    ((Isx3Device2) ms.device).setInternalMuxModule(Integer.parseInt(tmpRow.replaceAll("InternalMuxModul:\\W|\\s", "")));
                    tmpRow = br.readLine();
                    }

                if (tmpRow.startsWith("InternalMuxModulChannelCount"))
                    {
                    ((Isx3Device2) ms.device).setInternalMuxChannelCount(Integer.parseInt(tmpRow.replaceAll("InternalMuxModulChannelCount:\\W|\\s", "")));
                    tmpRow = br.readLine();
                    }

                if (tmpRow.startsWith("InternalMuxModulPortCount"))
                    {
                    ((Isx3Device2) ms.device).setInternalMuxPortCount(Integer.parseInt(tmpRow.replaceAll("InternalMuxModulPortCount:\\W|\\s", "")));
                    tmpRow = br.readLine();
                    }
                }

            // Firmware
            if (tmpRow.startsWith("Firmware"))
                {
                // Whitespace is removed from the firmware text. With a device and at least two
                // comma-separated parts, the first part is parsed as the FPGA (secondary) version
                // and the second as the ARM (primary) version.
                ms.firmware = tmpRow.replaceAll("Firmware:\\W|\\s", "");

                String[] firmVersions;

                if (ms.device != null)
                    {
                    if ((firmVersions = ms.firmware.split(",")) != null && firmVersions.length > 1)
                        {
                        ms.device.getFirmwareInfo().setFpgaFirmware(SecondaryFirmwareVersion.parse(firmVersions[0]));
                        ms.device.getFirmwareInfo().setArmFirmware(PrimaryFirmwareVersion.parse(firmVersions[1]));
                        }
                    }

                tmpRow = br.readLine();
                }

            //Software
            if (tmpRow.startsWith("Software"))
                {
                ms.software = tmpRow.replaceAll("Software:\\W|\\s", "");
                tmpRow = br.readLine();
                }

            //Accelerometer
            if (tmpRow.startsWith("Acceleration Measurement: "))
                {
                ms.measurementFlags[1] = tmpRow.replaceAll("Acceleration Measurement:\\W|\\s", "").equals("enabled") ? true : false;
                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("Accelerometer Settings: "))
                {
                String[] tmp = (tmpRow = tmpRow.replace("Accelerometer Settings:", "")).split(",");

                // More values than the three accelerometer slots rejects the whole file; fewer
                // values overwrite only the leading slots.
                if (tmp.length > ms.accSettings.length)
                    return null;

                for (int i = 0; i < tmp.length; i++)
                    ms.accSettings[i] = Double.parseDouble(tmp[i]);

                tmpRow = br.readLine();
                }

            //NTC's
            if (tmpRow.startsWith("NTC1 Measurement: "))
                {

                if (tmpRow.replaceAll("NTC1 Measurement:\\W|\\s", "").equals("enabled"))
                    ms.measurementFlags[2] = true;
                else
                    ms.measurementFlags[3] = false;
                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("NTC2 Measurement: "))
                {
                ms.measurementFlags[3] = tmpRow.replaceAll("NTC2 Measurement:\\W|\\s", "").equals("enabled") ? true : false;
                tmpRow = br.readLine();
                }

            //MeasurementMode
            if (tmpRow.startsWith("Kinetic mode: "))
                {
                // Kinetic mode sets mode 3 and conductivity mode sets 4. A later "Measurement
                // mode:" line sets the mode again, because each line is applied in file order.
                if (tmpRow.replaceAll("Kinetic mode:\\W|\\s", "").equals("enabled"))
                    ms.setMeasurementMode(3);

                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("Conductivity mode: "))
                {
                if (tmpRow.replaceAll("Conductivity mode:\\W|\\s", "").equals("enabled"))
                    ms.setMeasurementMode(4);

                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("Measurement mode: "))
                {
                ms.setMeasurementMode(MeasurementUtils.measureModeToCode(tmpRow.replaceAll("Measurement mode:\\W|\\s", "")));
                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("TEER mode"))
                {
                // Strips "TEER mode:" and at most one following space before converting the level
                // name.
                ms.setTeerMode(MeasurementUtils.teerLevelToCode(tmpRow.replaceAll("TEER mode:\\s?", "")));
                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("Add spectra in data tree: "))
                {
                // Any value other than "disabled" counts as enabled, matching writeSetup, which
                // writes this line only for the disabled case.
                ms.setEnabled(!tmpRow.replaceAll("Add spectra in data tree:\\W|\\s", "").equals("disabled"));
                tmpRow = br.readLine();
                }

            //Impedance Measurement
            if (tmpRow.startsWith("Impedance Measurement: "))
                {
                ms.measurementFlags[0] = tmpRow.replaceAll("Impedance Measurement:\\W|\\s", "").equals("enabled") ? true : false;
                tmpRow = br.readLine();
                }

            // Interval and termination time are read back as whole seconds.
            if (tmpRow.startsWith("IntervalInSeconds: "))
                {
                ms.setIntervalInSeconds(Long.parseLong(tmpRow.replaceAll("IntervalInSeconds:\\W|\\s", "")));
                tmpRow = br.readLine();
                }

            if (tmpRow.startsWith("TerminationTimeInSeconds: "))
                {
                ms.setTerminationTimeInSeconds(Long.parseLong(tmpRow.replaceAll("TerminationTimeInSeconds:\\W|\\s", "")));
                tmpRow = br.readLine();
                }

            //Channel info
            if (tmpRow.startsWith("ChannelInfo:"))
                {
                // ChannelInfo lines are collected, with commas removed, while they split into
                // exactly four space-separated tokens. The first line with another token count
                // ends the list and stays in tmpRow for the checks below.
                List<String> completeChannelInfo = new ArrayList<>();
                while ((tmpRow = br.readLine()).split(" ").length == 4)
                    {
                    completeChannelInfo.add(tmpRow.replace(",", ""));
                    }

                ms.channelInfo = completeChannelInfo;

                if (tmpRow != null && tmpRow.startsWith("CustomChannelNames:"))
                    {
                    List<String> customChannelInfo = new ArrayList<>();
                    // Custom names run until a MeasureConfig, TempCalData or Settings header, a
                    // blank line or EOF. That stopping line is what the next checks see.
                    while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("MeasureConfig") && !tmpRow.startsWith("TempCalData") && !tmpRow.startsWith("Settings") && !tmpRow.trim().isEmpty())
                        {

                        customChannelInfo.add(tmpRow.replace(",", ""));
                        }

                    ms.customChannelNames = customChannelInfo;
                    }

                }
            //ECIS Channel Settings
            else
                {
                // Without ChannelInfo the section holds channel lines. The first is already in
                // tmpRow, so the loop reads a new line only after a trailing comma announced one.
                boolean more = false;
                do
                    {
                    if (more)
                        tmpRow = br.readLine();
                    more = (tmpRow.endsWith(","));
                    String[] tmp = (tmpRow = tmpRow.replaceAll(",", "")).split(" ");
                    parseChannelLine(tmp, ms);
                    }
                while (more);

                // The line after the channel section is always read. If it is not "ChannelLabels",
                // it is handed on as tmpRow, typically the MeasureConfig line.
                if ((tmpRow = br.readLine()).startsWith("ChannelLabels"))
                    {
                    String[] tmp;
                    ms.channelLabels.clear();
                    boolean isChannel = true;

                    while (isChannel)
                        {
                        // Each label line is "n1,n2,...,label": all fields but the last form the
                        // key, and the last is the label. A line with at most one comma field,
                        // such as "MeasureConfig: 1", ends the loop and is left in tmpRow.
                        if ((tmp = (tmpRow = br.readLine()).split(",")) == null || tmp.length <= 1)
                            {
                            isChannel = false;
                            continue;
                            }

                        int[] channel = new int[tmp.length - 1];
                        for (int k = 0; k < channel.length; k++)
                            {
                            try
                                {
                                channel[k] = Integer.parseInt(tmp[k]);
                                }
                                catch (Exception e)
                                {
                                isChannel = false;
                                break;
                                }
                            }

                        ms.channelLabels.put(channel, tmp[tmp.length - 1]);
                        }
                    }
                }

            //MeasurementConfig
            if (tmpRow.startsWith("MeasureConfig"))
                {
                // The "MeasureConfig" prefix also matches "MeasureConfigPort2", and writeSetup
                // writes the plain line first, so this check meets it first. A non-integer value
                // aborts the load with null.
                tmpRow = tmpRow.replace("MeasureConfig: ", "");
                try
                    {
                    ms.measureConfig = Integer.parseInt(tmpRow);
                    }
                    catch (NumberFormatException e)
                    {
                    return null;
                    }
                tmpRow = br.readLine();
                }

            //MeasurementConfigPort2
            if (tmpRow.startsWith("MeasureConfigPort2"))
                {
                tmpRow = tmpRow.replace("MeasureConfigPort2: ", "");
                try
                    {
                    ms.measureConfigPort2 = Integer.parseInt(tmpRow);
                    }
                    catch (NumberFormatException e)
                    {
                    return null;
                    }
                tmpRow = br.readLine();
                }

            //TempCalData
            if (tmpRow.startsWith("TempCalData"))
                {
                // Values are split on commas and trimmed, matching the ", " separator writeSetup
                // uses. The array is stored as a copy.
                tmpRow = tmpRow.replace("TempCalData: ", "");
                String[] tmp = tmpRow.split(",");
                double[] tempCalData = new double[tmp.length];
                for (int i = 0; i < tmp.length; i++)
                    tempCalData[i] = Double.parseDouble(tmp[i].trim());
                ms.tempCalData = tempCalData.clone();
                tmpRow = br.readLine();
                }

            //Settings
            if (!tmpRow.startsWith("Settings"))
                return null;

            //Setting settings
            String[] tmp = (tmpRow = tmpRow.replace("Settings:", "")).split(",");

            // Up to twelve settings are accepted. A shorter line overwrites only the leading slots
            // and leaves the rest at the no-arg constructor's defaults.
            if (tmp.length > 12)
                return null;

            for (int i = 0; i < tmp.length; i++)
                ms.settings[i] = Double.parseDouble(tmp[i]);

            // Only a full twelve-value line restores voltRange from slot 11; otherwise voltRange
            // stays X1.
            if (tmp.length > 11)
                ms.setVoltRange(CommandFactory.VoltageRange.fromValue((int) ms.settings[11]));
            double[] block = new double[11];

            // Block rows have 11 fields, or 10 without the amplitude unit, which then defaults to
            // 0. Double.parseDouble ignores the blank left by the ", " separator.
            while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("CalData") && (((tmp = tmpRow.split(",")).length == 11) || (tmp.length == 10)))
                {
                //Matrix
                for (int i = 0; i < tmp.length; i++)
                    block[i] = Double.parseDouble(tmp[i]);

                if (tmp.length == 10)
                    block[10] = 0.0;

                // Each block is expanded into setup rows against the loaded device. A block that
                // addBlockRow rejects (no device, too many frequencies, computation error) is left
                // out of the loaded setup.
                ms.addBlockRow(block);
                }

            //CalData
            if (tmpRow != null && tmpRow.startsWith("CalData"))
                {
                tmpRow = br.readLine();
                tmp = tmpRow.split(";");

                ImpedanceCompensation.CompensationType calType = ImpedanceCompensation.CompensationType.valueOf(tmp[0]);

                CompensationModel compModel = null;
                if (calType == ImpedanceCompensation.CompensationType.Internal_Comp)
                    {
                    if (tmp.length != 2)
                        {
                        throw new IllegalArgumentException("Could not parse compensationModel");
                        }

                    compModel = CompensationModel.parse(tmp[1]);
                    }
                else if (calType == ImpedanceCompensation.CompensationType.Extension_MUX32)
                    {
                    if (tmp.length == 2)
                        compModel = CompensationModel.parse(tmp[1]);
                    }

                // Spectra are read until a blank line or EOF; writeSetup ends the file with a
                // blank line.
                Vector calSpecs = new Vector();
                while ((tmpRow = br.readLine()) != null && !tmpRow.isEmpty())
                    {
                    calSpecs.addElement(FrequencySpectrum.deserialize(tmpRow));
                    }

                FrequencySpectrum[][] cal;
                // Spectra fill sets of four in order: 8 spectra give two sets, 3 give one set
                // whose last slot stays null, and none gives an empty array.
                if (calSpecs.size() / 4 == 0 && calSpecs.size() > 0)
                    cal = new FrequencySpectrum[1][4];
                else
                    cal = new FrequencySpectrum[calSpecs.size() / 4][4];

                // i / 4 picks the set and i % 4 the slot, so spectrum 5 goes to set 1, slot 1.
                for (int i = 0; i < calSpecs.size(); i++)
                    cal[i / 4][i % 4] = (FrequencySpectrum) calSpecs.get(i);

                ms.setCalibration(new CalibrationSet(cal, calType, compModel));
                }

            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

        return ms;
    }

    /**
     * Turns one space-split version 4 channel line into a mux entry plus its port, channel or
     * calibration-port data. getMuxLines writes mux names with spaces removed, so each branch
     * compares against the space-free form; for example, "MAIN PORT" is matched as "MAINPORT".
     * Branch order matters, because the canonical-name fallback only sees tokens the earlier
     * branches did not take.
     */
    private static void parseChannelLine(String[] tmp, MeasurementSetup2 ms)
    {
        // Resolved up front, but used only by the fallback branch further down.
        String mux = MuxConfig.toCanonicalBis(tmp[0]);

        if (tmp[0].equals(("MEA").replaceAll(" ", "")))
            {
            ms.addMuxSetting("MEA");
            ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
            }
        else if (tmp[0].equals(("EXTMUX32").replaceAll(" ", "")))
            {
            ms.addMuxSetting("EXTMUX32");
            ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
            }
        else if (tmp[0].equals(("MUX32").replaceAll(" ", "")) || (
            tmp[0].startsWith("MUX") && tmp[0].endsWith("(Ext)")))
            {
            // MUX32 and tokens such as "MUX32(Ext)" go through parseMuxLine, which restores the
            // space before the bracket. A four-value port tuple follows.
            parseMuxLine(tmp[0], ms);
            ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
            }
        else if (tmp[0].equals(("MUX96").replaceAll(" ", "")))
            {
            ms.addMuxSetting("MUX96");
            ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
            }
        else if (tmp[0].equals(("ECISadapter").replaceAll(" ", "")))
            {
            ms.addMuxSetting("ECISadapter");
            ms.addChannelSetting(new int[]{
                Integer.parseInt(tmp[1])
                                           });
            }
        else if (tmp[0].equals(("SLIDE CHIP ADAPTER").replaceAll(" ", "")))
            {
            ms.addMuxSetting("SLIDE CHIP ADAPTER");
            ms.addChannelSetting(new int[]{
                Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2])
                                           });
            }
        else if (tmp[0].equals(("SLIDE CHIP ADAPTER 1910").replaceAll(" ", "")))
            {
            ms.addMuxSetting("SLIDE CHIP ADAPTER 1910");

            // All tokens after the name form the channel, so "SLIDECHIPADAPTER1910 1 2 3" gives
            // {1, 2, 3}.
            int[] port = new int[tmp.length - 1];

            for (int i = 0; i < port.length; i++)
                port[i] = Integer.parseInt(tmp[i + 1]);

            ms.addChannelSetting(port);
            }
        else if (mux != null)
            {
            ms.addMuxSetting(mux);

            // Only ORGANO PLATE and its test adapter read a channel here. The other OrganoPlate
            // names are handled by the isOrganoPlate step at the end, and the two sets of names do
            // not overlap, so each channel is added once.
            if (tmp.length > 1 && (mux.equals("ORGANO PLATE") || mux.equals("ORGANO PLATE TESTADAPTER")))
                {
                ms.addChannelSetting(new int[]{
                    Integer.parseInt(tmp[1])
                                               });
                }

            }
        else if (tmp[0].equals(("PIA").replaceAll(" ", "")))
            {
            ms.addMuxSetting("PIA");

            if (tmp.length > 1)
                {
                ms.addChannelSetting(new int[]{
                    Integer.parseInt(tmp[1])
                                               });
                }

            }
        else if (tmp[0].equals(("Cell-Z-scope 2").replaceAll(" ", "")))
            {
            ms.addMuxSetting("Cell-Z-scope 2");

            if (tmp.length > 1)
                {
                ms.addChannelSetting(new int[]{
                    Integer.parseInt(tmp[1])
                                               });
                }

            }
        else if ((tmp[0].equals("Channel") && ms.getDevice() != null && ms.getDevice().getMuxConfig() != null && ms.getDevice().getMuxConfig() instanceof FixedChannelMux) || tmp[0].equals(("BiSfeHF1710").replaceAll(" ", "")))
            {
            ms.addMuxSetting("BiSfeHF1710");
            if (tmp.length > 1)
                {
                ms.addChannelSetting(new int[]{
                    Integer.parseInt(tmp[1])
                                               });
                }

            }
        else if (tmp[0].equals("Port"))
            {
            ms.addMuxSetting("Port");
            if (tmp.length > 1)
                {
                ms.addChannelSetting(new int[]{
                    Integer.parseInt(tmp[1])
                                               });
                }

            }
        else if (tmp[0].equals(("EISfe64ch1907").replaceAll(" ", "")))
            {
            ms.addMuxSetting("EISfe64ch1907");
            int[] channelSettings = new int[tmp.length - 1];
            for (int i = 0; i < channelSettings.length; i++)
                {
                channelSettings[i] = Integer.parseInt(tmp[i + 1]);
                }
            ms.addChannelSetting(channelSettings);
            }
        else if (tmp[0].equals(("TVIS").replaceAll(" ", "")))
            {
            ms.addMuxSetting("TVIS");
            ms.addChannelSetting(new int[]{
                Integer.parseInt(tmp[1])
                                       });
            }
        else if (tmp[0].equals(("CALPORT").replaceAll(" ", "")))
            {
            ms.addMuxSetting("CALPORT");
            ms.addCalPort(Integer.parseInt(tmp[1]));
            }
        else if (tmp[0].equals(("MAIN PORT").replaceAll(" ", "")) || tmp[0].equals("BNC"))
            {
            ms.addMuxSetting("MAIN PORT");
            }
        else if (tmp[0].equals(("EXT PORT ADAPTER 1709").replaceAll(" ", "")))
            {
            ms.addMuxSetting("EXT PORT ADAPTER 1709");
            }
        else if (tmp[0].equals(("EXT2").replaceAll(" ", "")) || (
            tmp[0].startsWith("MUX") && tmp[0].endsWith("(Int)")))
            {
            parseMuxLine(tmp[0], ms);

            // The remaining tokens form the channel. A bare name adds the mux entry with no port
            // data.
            int[] channel = new int[tmp.length - 1];
            for (int i = 0; i < channel.length; i++)
                channel[i] = Integer.parseInt(tmp[i + 1]);

            if (channel.length > 0)
                ms.addChannelSetting(channel);
            }

        // For the OrganoPlate names listed in isOrganoPlate, judged by the first mux entry, the
        // second token is a channel label. It is normalised through the selection panel and turned
        // into a channel index.
        if (ms.isOrganoPlate() && tmp.length > 1)
            {
            String channelString = tmp[1];
            if (ms.getChannelSelection() instanceof OrganoPlateSelectionPanelBase && !channelString.equals(ms.getChannelSelection().normalizeName(channelString)))
                {
                channelString = ms.getChannelSelection().normalizeName(channelString);
                }

            ms.addChannelSetting(new int[]{
                ms.getChannelSelection().channelIndexOf(channelString).intValue()
                                           });
            }

    }

    /**
     * Adds the mux entry for EXT2, MUX32, or a MUX name ending in "(Int)" or "(Ext)"; any other
     * token adds nothing.
     */
    private static void parseMuxLine(String tmp, MeasurementSetup2 ms)
    {
        //Channel lines
        if (tmp.equals(("EXT2").replaceAll(" ", "")))
            {
            ms.addMuxSetting("EXT2");
            }
        else if (tmp.equals(("MUX32").replaceAll(" ", "")))
            {
            ms.addMuxSetting("MUX32");
            }
        else if (tmp.startsWith("MUX") && (tmp.endsWith("(Int)") || tmp.endsWith("(Ext)")))
            {
            // Reinserts the space removed on write: "MUX32(Int)" becomes "MUX32 (Int)".
            ms.addMuxSetting(tmp.substring(0, tmp.indexOf("(")) + " " + tmp.substring(tmp.indexOf("(")));
            }

    }

    /**
     * Reads the version 3 layout. Name, date and channel lines match version -4, but the device is
     * built from firmware info. Next come two settings lines (PLL, amplitude, range, repeat; then
     * ZRef name, ZLoad), block lines expanded through addBlock, and an optional four-spectrum
     * calibration.
     */
    private static MeasurementSetup2 readVersion3(BufferedReader br, Device connectedDevice)
    {
        MeasurementSetup2 ms = new MeasurementSetup2();

        if (connectedDevice != null)
            ms.connectedDevice = connectedDevice.copy();

        try
            {
            String tmpRow;
            //Name and Date
            if ((tmpRow = br.readLine()).startsWith("Name"))
                ms.setName(tmpRow.replaceAll("Name:\\W|\\s", ""));

            if ((tmpRow = br.readLine()).startsWith("Date"))
                ms.date = new Date(Long.parseLong(tmpRow.replaceAll("Date:\\W|\\s", "")));

            // Device
            if ((tmpRow = br.readLine()).startsWith("Device"))
                ms.device = (new Device2(new DeviceFirmwareInfo(tmpRow.replaceAll("Device:\\W|\\s", "")))).getHandler();

            //Channel Settings
            boolean more;
            do
                {
                more = (tmpRow = br.readLine()).endsWith(",");
                String[] tmp = (tmpRow = tmpRow.replaceAll(",", "")).split(" ");

                if (tmp[0].equals("MEA"))
                    {
                    ms.addMuxSetting("MEA");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("EXTMUX32"))
                    {
                    ms.addMuxSetting("EXTMUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX32"))
                    {
                    ms.addMuxSetting("MUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX96"))
                    {
                    ms.addMuxSetting("MUX96");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("CALPORT"))
                    {
                    ms.addMuxSetting("CALPORT");
                    ms.addCalPort(Integer.parseInt(tmp[1]));
                    }
                else if (tmp[0].equals("MAIN PORT") || tmp[0].equals("BNC"))
                    {
                    ms.addMuxSetting("MAIN PORT");
                    }
                }
            while (more);

            //Settings
            if (!(tmpRow = br.readLine()).startsWith("Settings"))
                return null;

            String[] tmp;
            //ARM amp frequ repeat ina vga
            String settingLine1 = br.readLine();
            tmp = settingLine1.split(",");

            int tmpPll = Integer.parseInt(tmp[0]);
            double amp = Double.parseDouble(tmp[1]);

            int range = Integer.parseInt(tmp[2]);

            // setRange sets default ZRef and ZLoad values first, and the second settings line then
            // overwrites them, so this order has to stay.
            ms.setRange(range);

            int repeat = Integer.parseInt(tmp[3]);

            ms.setRepeat(repeat);

            //Zref Zload
            String settingLine2 = br.readLine();
            tmp = settingLine2.split(",");
            // ZRef is read as a decade name such as "1k"; an unknown name stores
            // Integer.MIN_VALUE.
            ms.setZRef(tmp[0]);
            ms.setZLoad(Double.parseDouble(tmp[1]));

            //Setup
            while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("CalData"))
                {
                tmp = tmpRow.split(",");
                // Field 3 goes in as the step count and field 2 as the scale type. Amplitude and
                // PLL from the settings line apply to every block; time step and point delay are
                // 0, and phase sync is 1.
                ms.addBlock(Double.parseDouble(tmp[0]), Double.parseDouble(tmp[1]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[2]), Double.parseDouble(tmp[4]), amp, tmpPll, 0.0, 0.0, 1.0);
                }

            //CalData
            if (tmpRow != null && tmpRow.startsWith("CalData"))
                {
                tmpRow = br.readLine();
                tmp = tmpRow.split(";");

                ImpedanceCompensation.CompensationType calType = ImpedanceCompensation.CompensationType.valueOf(tmp[0]);

                CompensationModel compModel = null;
                if (calType == ImpedanceCompensation.CompensationType.Internal_Comp)
                    {
                    if (tmp.length != 2)
                        {
                        throw new IllegalArgumentException("Could not parse compensationModel");
                        }

                    compModel = CompensationModel.parse(tmp[1]);
                    }
                else if (calType == ImpedanceCompensation.CompensationType.Extension_MUX32)
                    {
                    if (tmp.length == 2)
                        compModel = CompensationModel.parse(tmp[1]);
                    }

                FrequencySpectrum openSpec = null, shortSpec = null, loadSpec = null, zLoadSpec = null;

                try
                    {
                    tmpRow = br.readLine();
                    openSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    shortSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    loadSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    zLoadSpec = FrequencySpectrum.deserialize(tmpRow);
                    }
                    catch (Exception e)
                    {
                    }

                if (openSpec != null && shortSpec != null && loadSpec != null && zLoadSpec != null)
                    ms.setCalibration(new CalibrationSet(new FrequencySpectrum[]{
                        openSpec, shortSpec, loadSpec, zLoadSpec
                                                         }, calType, compModel));
                else
                    ms.setCalibration(new CalibrationSet(calType, compModel));
                }

            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

        return ms;
    }

    /**
     * Same layout as version 3, except that the device is built from hardware info.
     */
    private static MeasurementSetup2 readVersion2(BufferedReader br, Device connectedDevice)
    {
        MeasurementSetup2 ms = new MeasurementSetup2();

        if (connectedDevice != null)
            ms.connectedDevice = (connectedDevice).copy();

        try
            {
            String tmpRow;
            //Name and Date
            if ((tmpRow = br.readLine()).startsWith("Name"))
                ms.setName(tmpRow.replaceAll("Name:\\W|\\s", ""));

            if ((tmpRow = br.readLine()).startsWith("Date"))
                ms.date = new Date(Long.parseLong(tmpRow.replaceAll("Date:\\W|\\s", "")));

            // Device
            if ((tmpRow = br.readLine()).startsWith("Device"))
                ms.device = (new Device2(new DeviceHardwareInfo(tmpRow.replaceAll("Device:\\W|\\s", "")))).getHandler();

            //Channel Settings
            boolean more;
            do
                {
                more = (tmpRow = br.readLine()).endsWith(",");
                String[] tmp = (tmpRow = tmpRow.replaceAll(",", "")).split(" ");
                if (tmp[0].equals("MEA"))
                    {
                    ms.addMuxSetting("MEA");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("EXTMUX32"))
                    {
                    ms.addMuxSetting("EXTMUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX32"))
                    {
                    ms.addMuxSetting("MUX32");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("MUX96"))
                    {
                    ms.addMuxSetting("MUX96");
                    ms.addPortSettings(Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[4]));
                    }
                else if (tmp[0].equals("CALPORT"))
                    {
                    ms.addMuxSetting("CALPORT");
                    ms.addCalPort(Integer.parseInt(tmp[1]));
                    }
                else if (tmp[0].equals("MAIN PORT") || tmp[0].equals("BNC"))
                    {
                    ms.addMuxSetting("MAIN PORT");
                    }
                }
            while (more);

            //Settings
            if (!(tmpRow = br.readLine()).startsWith("Settings"))
                return null;

            String[] tmp;
            //ARM amp frequ repeat ina vga
            String settingLine1 = br.readLine();
            tmp = settingLine1.split(",");

            int tmpPll = Integer.parseInt(tmp[0]);
            double amp = Double.parseDouble(tmp[1]);

            int range = Integer.parseInt(tmp[2]);

            ms.setRange(range);

            int repeat = Integer.parseInt(tmp[3]);

            ms.setRepeat(repeat);

            //Zref Zload
            String settingLine2 = br.readLine();
            tmp = settingLine2.split(",");
            ms.setZRef(tmp[0]);
            ms.setZLoad(Double.parseDouble(tmp[1]));

            //Setup
            while ((tmpRow = br.readLine()) != null && !tmpRow.startsWith("CalData"))
                {
                tmp = tmpRow.split(",");
                ms.addBlock(Double.parseDouble(tmp[0]), Double.parseDouble(tmp[1]), Integer.parseInt(tmp[3]), Integer.parseInt(tmp[2]), Double.parseDouble(tmp[4]), amp, tmpPll, 0.0, 0.0, 1.0);
                }

            //CalData
            if (tmpRow != null && tmpRow.startsWith("CalData"))
                {
                tmpRow = br.readLine();
                tmp = tmpRow.split(";");

                ImpedanceCompensation.CompensationType calType = ImpedanceCompensation.CompensationType.valueOf(tmp[0]);
                CompensationModel compModel = null;

                // Only Internal_Comp reads a compensation model here. Extension_MUX32 files get
                // none, unlike in versions 3, 4 and -4.
                if (calType == ImpedanceCompensation.CompensationType.Internal_Comp)
                    {
                    if (tmp.length != 2)
                        {
                        throw new IllegalArgumentException("Could not parse compensationModel");
                        }

                    compModel = CompensationModel.parse(tmp[1]);
                    }

                FrequencySpectrum openSpec = null, shortSpec = null, loadSpec = null, zLoadSpec = null;

                try
                    {
                    tmpRow = br.readLine();
                    openSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    shortSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    loadSpec = FrequencySpectrum.deserialize(tmpRow);
                    tmpRow = br.readLine();
                    zLoadSpec = FrequencySpectrum.deserialize(tmpRow);
                    }
                    catch (Exception e)
                    {
                    }

                if (openSpec != null && shortSpec != null && loadSpec != null && zLoadSpec != null)
                    ms.setCalibration(new CalibrationSet(new FrequencySpectrum[]{
                        openSpec, shortSpec, loadSpec, zLoadSpec
                                                         }, calType, compModel));
                else
                    ms.setCalibration(new CalibrationSet(calType, compModel));
                }

            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

        return ms;
    }

    /**
     * Compares two setups field by field and returns false at the first difference. With
     * sameAmplitude false, the per-block amplitude and amplitude unit are left out of the block
     * comparison.
     */
    private static boolean isEquivalentSetup(MeasurementSetup2 ms1, MeasurementSetup2 ms2, boolean sameAmplitude)
    {
        if (ms1 == ms2)
            return true;

        if (ms1.timeOffset != ms2.timeOffset)
            return false;

        if (ms1.phaseOffset != ms2.phaseOffset)
            return false;

        if (ms2 == null)
            {
            return false;
            }

        if (ms1.getRowCount() != ms2.getRowCount())
            {
            return false;
            }

        // Range
        if (ms1.getRange() != ms2.getRange())
            {
            return false;
            }

        // Voltage Range
        if (ms1.voltRange != ms2.voltRange)
            {
            return false;
            }

        if (ms1.getMeasureConfig() != ms2.getMeasureConfig())
            {
            return false;
            }

        // impedance measurement
        if (ms1.measurementFlags[0] != ms2.measurementFlags[0])
            {
            return false;
            }

        // acceleration measurement
        if (ms1.measurementFlags[1] != ms2.measurementFlags[1])
            {
            return false;
            }

        // acc measurement time
        if ((int) ms1.accSettings[1] != (int) ms2.accSettings[1])
            {
            return false;
            }

        // acc sync time
        if ((int) ms1.accSettings[0] != (int) ms2.accSettings[0])
            {
            return false;
            }

        // acc sample count
        if ((int) ms1.accSettings[2] != (int) ms2.accSettings[2])
            {
            return false;
            }

        // Repeat (slot 1) and mean count (slot 7) are excluded, so setups that differ only in
        // those still match.
        if (!Arrays.equals(ms1.getSettingsWithoutRepeat(), ms2.getSettingsWithoutRepeat()))
            {
            return false;
            }

        if (ms1.measureConfig != ms2.measureConfig)
            {
            return false;
            }

        if (ms1.measureConfigPort2 != ms2.measureConfigPort2)
            {
            return false;
            }

        // Outside OrganoPlate devices, when isConfigured is true for either setup, the two never
        // count as equivalent unless they are the same object.
        if (!(ms1.device instanceof OrganoPlateDevice))
            {
            if (ms1.isConfigured() || ms2.isConfigured())
                {
                return false;
                }
            }

        Matrix ms1BlockMatrixCopy = ms1.getBlockMatrixCopy();
        Matrix ms2BlockMatrixCopy = ms2.getBlockMatrixCopy();

        for (int i = 0; i < ms1BlockMatrixCopy.getRowCount(); i++)
            {
            if (sameAmplitude)
                {
                if (!Arrays.equals(ms1BlockMatrixCopy.getRow(i), ms2BlockMatrixCopy.getRow(i)))
                    {
                    return false;
                    }
                }
            else
                {
                // After dropping index 5 (amplitude), index 9 holds what was column 10, the
                // amplitude unit. Given that dropAt removes the element at that index, both values
                // are left out.
                double[] tmp1 = ms1BlockMatrixCopy.getRow(i);
                tmp1 = Matrix.dropAt(tmp1, 5);
                tmp1 = Matrix.dropAt(tmp1, 9);

                double[] tmp2 = ms2BlockMatrixCopy.getRow(i);
                tmp2 = Matrix.dropAt(tmp2, 5);
                tmp2 = Matrix.dropAt(tmp2, 9);

                if (!Arrays.equals(tmp1, tmp2))
                    {
                    return false;
                    }

                }
            }

        // Mux names are compared position by position with Objects.equals, which also treats two
        // nulls as equal.
        if (ms1.getMuxSettings().size() != ms2.getMuxSettings().size())
            {
            return false;
            }

        for (int i = 0; i < ms1.getMuxSettings().size(); i++)
            {
            if (!Objects.equals(ms1.getMuxSettings().get(i), ms2.getMuxSettings().get(i)))
                {
                return false;
                }
            }

        // Compares customChannelNames when present, otherwise channelInfo.
        if (!ms1.getChannelNames().equals(ms2.getChannelNames()))
            {
            return false;
            }

        if (ms1.getPortSettings().size() != ms2.getPortSettings().size())
            {
            return false;
            }

        for (int i = 0; i < ms1.getPortSettings().size(); i++)
            {
            if (!Arrays.equals(ms1.getPortSettings().get(i), ms2.getPortSettings().get(i)))
                {
                return false;
                }
            }

        // channelInfo must be present on both sides or on neither, and then match entry by entry.
        if (ms1.hasChannelInfo() != ms2.hasChannelInfo())
            {
            return false;
            }

        if (ms1.hasChannelInfo())
            {
            if (ms1.channelInfo.size() != ms2.channelInfo.size())
                {
                return false;
                }

            for (int i = 0; i < ms1.channelInfo.size(); i++)
                if (!ms1.channelInfo.get(i).equals(ms2.channelInfo.get(i)))
                    {
                    return false;
                    }

            }

        return true;
    }

    /**
     * A lighter check than isEquivalentSetup. Setup rows, mux names and port arrays must match
     * exactly, while calibration ports are compared only by count and settings not at all.
     */
    public static boolean isSameMeasurement(MeasurementSetup2 ms, MeasurementSetup2 setup)
    {
        if (ms == setup)
            return true;

        if (ms == null || setup == null)
            return false;

        if (ms.getRowCount() != setup.getRowCount())
            return false;

        if (ms.getMuxSettings().size() != setup.getMuxSettings().size())
            return false;

        if (ms.getPortSettings().size() != setup.getPortSettings().size())
            return false;

        if (ms.getChannelNumbers().size() != setup.getChannelNumbers().size())
            return false;

        for (int i = 0; i < ms.getRowCount(); i++)
            if (!Arrays.equals(ms.getRow(i), setup.getRow(i)))
                return false;

        for (int i = 0; i < ms.getMuxSettings().size(); i++)
            if (!ms.getMuxSettings().get(i).equals(setup.getMuxSettings().get(i)))
                return false;

        for (int i = 0; i < ms.getPortSettings().size(); i++)
            if (!MathUtil.arraysEqual(ms.getPortSettings().get(i), setup.getPortSettings().get(i)))
                return false;

        return true;
    }

    /**
     * Maps ARM range codes to reference codes: 1→2, 2→0, 3→1, 4→3, 0→6. Each result is a case that
     * setRange handles. Any other input throws IllegalArgumentException.
     */
    public static int mapArmRangeToRef(int armRange)
    {
        if (armRange == 1)
            return 2;
        else if (armRange == 2)
            return 0;
        else if (armRange == 3)
            return 1;
        else if (armRange == 4)
            return 3;
        else if (armRange == 0)
            return 6;
        else
            throw new IllegalArgumentException("Ref is not available for this hardware.");
    }

    /**
     * Expands one 11-column block into 13-column setup rows. Steps: linear or logarithmic
     * frequency spacing, a PLL factor per frequency, device-specific frequency rounding, then
     * computeSetupParams for ADC frequency, sample count, mean count and estimate. Works on a
     * device copy, so setPll calls leave this setup's device untouched; failures are thrown to
     * addBlockRow.
     */
    public double[][] computeBlockRows(double[] block) throws Exception
    {
        /*
         * Compute Setup params:
         */
        if (!(device instanceof Isx3Device2) && !(device instanceof OrganoPlateDevice) && !(device instanceof Eis64ChDevice))
            {
            }

        Device dev = device.copy();

        double fmin = block[0];             // start frequency
        double fmax = block[1];             // stop frequency
        int steps = (int) block[2];         // number of steps
        int scale = (int) block[3];         // linear, logarithmic scale
        double prec = (block[4]);           // precision
        double amp = block[5];              // amplitude
        int pll = (int) block[6];
        double deltaT = block[7];
        double pointDelay = block[8];
        double phaseSync = block[9];

        int absolutMaximumsamples;
        double[] ADCfreqs;
        int ina;
        double fdds[];

        if (prec < 0)
            throw new Exception("A negative precision is not possible!");

        // The device turns the requested point delay into the value stored in column 11.
        pointDelay = dev.getPointDelay(pointDelay);

        // Maximum samples per frequency: 125000 for OrganoPlate and Eis64Ch devices, 262143 (2^18
        // − 1) for Isx3Device, 65535 for TvisDevice, and 8191 otherwise.
        if (dev instanceof OrganoPlateDevice || dev instanceof Eis64ChDevice)
            absolutMaximumsamples = 125000;
        else if (dev instanceof Isx3Device || dev instanceof TvisDevice)
            {
            absolutMaximumsamples = 65535;

            if (dev instanceof Isx3Device)
                {
                absolutMaximumsamples = (int) Math.pow(2.0, 18) - 1;

                if (getDevice().getFirmwareInfo() != null && getDevice().getFirmwareInfo().getArmFirmware() >= 0x27)
                    {
                    absolutMaximumsamples = (int) Math.pow(2.0, 18) - 1;
                    }

                }

            }
            else if (dev instanceof SineFitDevice)
            absolutMaximumsamples = 8191;
            else
            absolutMaximumsamples = Math.min(65535, 8191);

        // Parameters to determine the sampling count
        if (device instanceof OrganoPlateDevice || device instanceof Eis64ChDevice)
            {
            // Fixed table of 1000 ADC frequencies, 11.5 MHz / (32 + 2i): 359375 Hz at i = 0, about
            // 338235 Hz at i = 1, about 5665 Hz at i = 999.
            ADCfreqs = new double[1000];

            for (int i = 0; i < 1000; i++)
                ADCfreqs[i] = 11500000.0 / (32 + 2 * i);
            }
        else if (device instanceof TvisDevice)
            ADCfreqs = ((TvisDevice) dev).getFrameSource().getAdcFrequencies();
        else
            {
            // conversion: Double[] --> double[]
            Double[] adcFreqsBoxed = dev.getAdcCommands().getFrequencies();
            // Unboxed copy of the device's ADC frequency list, for computeSetupParams.
            ADCfreqs = new double[adcFreqsBoxed.length];
            for (int i = 0; i < ADCfreqs.length; i++)
                ADCfreqs[i] = adcFreqsBoxed[i];
            }

        // MuxConfig2 boards always use gain 1. Otherwise the gain is 8 up to 12.5, 4 up to 25 and 2 up to 125.
        if (getDevice().getMuxConfig() != null && getDevice().getMuxConfig() instanceof MuxConfig2)
            ina = 1;
        else if (amp <= 12.5)
            ina = 8;
        else if (amp <= 25)
            ina = 4;
        else if (amp <= 125)
            ina = 2;
        else
            ina = 1;

        // get frequency range
        switch (scale)
            {
            // Scale 0 spaces the steps linearly and 1 logarithmically between start and stop; 2
            // and any other value throw.
            case 0:
                fdds = MathUtil.linspace(fmin, fmax, steps);
                break;
            case 1:
                fdds = MathUtil.logspace(fmin, fmax, steps);
                break;
            case 2:
                throw new Exception("UNDEFINDSCALE is deprecated");
            default:
                throw new Exception("Wrong Scale selected");
            }

        // choose the PLL factor per frequency
        for (int i = 0; i < fdds.length; i++)
            {
            // PLL factor is 1 below 10 kHz, 4 below 100 kHz, and 20 from 100 kHz upward. The
            // copy's PLL is set before the frequency is rounded.
            if (fdds[i] < 1e4)
                pll = 1;
            else if (fdds[i] < 1e5)
                pll = 4;
            else
                pll = 20;

            dev.setPll(pll);

            if (device instanceof OrganoPlateDevice)
                fdds[i] = ((OrganoPlateDevice) dev).getAccelerometerHandler().roundFrequency(fdds[i]);
            else if (device instanceof TvisDevice)
                fdds[i] = ((TvisDevice) dev).getTransport().roundFrequency(fdds[i]);
            else if (device instanceof Eis64ChDevice)
                fdds[i] = ((Eis64ChDevice) dev).getFrequencySweep().roundFrequency(fdds[i]);
            else
                fdds[i] = dev.getAdcController().computeCode(fdds[i]);

            // A frequency rounded to 0 becomes 0.1 Hz, because computeSetupParams throws for a
            // zero DDS frequency.
            if (fdds[i] == 0)
                fdds[i] = 0.1;
            }

        Matrix fddsMatrix = new Matrix(fdds.length, 1);
        fddsMatrix.setColumn(0, fdds);

        // Rejects the whole block when it asks for more frequencies than the device allows.
        if (fdds.length > dev.getMaxFrequencyCount())
            throw new Exception("Too many frequencies requested (max " + dev.getMaxFrequencyCount() + ")");

        double[] fest = fdds.clone();
        double[] fadc = new double[fdds.length];
        int[] samples = new int[fdds.length];
        int[] freqRepeatCount = new int[fdds.length];

        for (int i = 0; i < fdds.length; i++)
            {

            // Any frequency that computeSetupParams rejects aborts the whole block.
            double[] params = computeSetupParams(fdds[i], ADCfreqs, prec, absolutMaximumsamples);
            fest[i] = params[0];
            fadc[i] = params[1];
            samples[i] = (int) params[2];
            freqRepeatCount[i] = (int) params[3];
            }

        // Row layout matches setupMatrix. Expanded rows always have VGA 1 and SRAM flag 0.
        double[][] ret = new double[fdds.length][13];
        double[] currentRow = new double[13];

        for (int i = 0; i < fdds.length; i++)
            {
            currentRow[0] = fdds[i];

            currentRow[1] = fadc[i];
            currentRow[2] = samples[i];
            currentRow[3] = ina;
            currentRow[4] = 1;                                              // VGA
            currentRow[5] = freqRepeatCount[i];
            currentRow[6] = fest[i];

            currentRow[7] = amp;
            currentRow[8] = deltaT;
            currentRow[9] = pll;
            currentRow[10] = 0.0; // SRAM flag

            currentRow[12] = phaseSync;
            currentRow[11] = pointDelay;

            ret[i] = currentRow.clone();                                    // DO NOT FORGET cloning the row, otherwise leads to reference issues
            }

        return ret;
    }

    /**
     * Adds a sweep block with amplitude unit 0.
     */
    public boolean addBlock(double startFrequency, double stopFrequency, int numberSteps, int scalingType, double precision, double currentAmplitude, int pllFactor, double timeStep, double pointDelay, double phaseSync)
    {
        return addBlockWithUnit(startFrequency, stopFrequency, numberSteps, scalingType, precision, currentAmplitude, pllFactor, timeStep, pointDelay, phaseSync, 0);
    }

    public boolean addBlockWithUnit(double startFrequency, double stopFrequency, int numberSteps, int scalingType, double precision, double currentAmplitude, int pllFactor, double timeStep, double pointDelay, double phaseSync, double unitFlag)
    {
        double[] blockMatrixRow = new double[11];
        blockMatrixRow[0] = startFrequency;
        blockMatrixRow[1] = stopFrequency;
        blockMatrixRow[2] = numberSteps;
        blockMatrixRow[3] = scalingType;
        blockMatrixRow[4] = precision;
        blockMatrixRow[5] = currentAmplitude;

        blockMatrixRow[6] = pllFactor;
        blockMatrixRow[7] = timeStep;
        blockMatrixRow[8] = pointDelay;
        blockMatrixRow[9] = phaseSync;
        blockMatrixRow[10] = unitFlag;

        return addBlockRow(blockMatrixRow);
    }

    /**
     * Validates and expands a block, then stores the block row and its setup rows together.
     * Returns false, with nothing stored, when there is no device, the device's frequency limit
     * would be exceeded, or expansion throws.
     */
    public boolean addBlockRow(double[] block)
    {
        /*
        Check Board / Outfunction buffer
         */
        if (device == null)
            {
            return false;
            }
        // The limit counts existing setup rows plus requested steps: 900 rows plus 200 steps
        // against a limit of 1000 is refused.
        if ((getRowCount() + block[2]) > device.getMaxFrequencyCount())
            {
            //over max frequencies
            return false;
            }

        double[][] rows;
        try
            {
            // ARM firmware defaults to 0x14. It is taken from connectedDevice when that has the
            // same class as device, and otherwise from the device's firmware info.
            int armFirmware = 0x14;

            if (connectedDevice != null && device != null && connectedDevice.getClass().equals(device.getClass()))
                {
                armFirmware = connectedDevice.getFirmwareInfo().getArmFirmware();
                }
            else if (device != null && device.getFirmwareInfo() != null)
                {
                armFirmware = device.getFirmwareInfo().getArmFirmware();
                }


            // computeBlockRows serves Isx3Device2 with ARM firmware above 0x27, OrganoPlate and
            // Eis64Ch devices, and any device when useSineFit is set. All others use the inline
            // rule below.
            if (((device instanceof Isx3Device2) && armFirmware > 0x27) || (device instanceof OrganoPlateDevice) || (device instanceof Eis64ChDevice))
                {
                rows = computeBlockRows(block);
                }
            else
                {
                if (useSineFit == true)
                    rows = computeBlockRows(block);
                else
                    {

                    double blockRow[] = block;

                    if (!(this.device instanceof Isx3Device2) && !(this.device instanceof OrganoPlateDevice) && !(this.device instanceof TvisDevice))
                        {
                        }

                    // Inline rule: a device copy again isolates the PLL changes, and frequencies
                    // and PLL are chosen as in computeBlockRows. Sample counts come from a
                    // precision factor instead of computeSetupParams.
                    Device dev = this.device.copy();

                    double fmin = blockRow[0];             // start frequency
                    double fmax = blockRow[1];             // stop frequency
                    int steps = (int) blockRow[2];         // number of steps
                    int scale = (int) blockRow[3];         // linear, logarithmic scale
                    double prec = blockRow[4];           // precision
                    double amp = blockRow[5];              // amplitude
                    int pll = (int) blockRow[6];
                    double deltaT = blockRow[7];
                    double pointDelay2 = blockRow[8];
                    double phaseSync = blockRow[9];

                    double pointDelay = dev.getPointDelay(pointDelay2);

                    int ina;

                    // Same INA choice as computeBlockRows: amplitude 10 gives 8, 20 gives 4, 100
                    // gives 2 and 200 gives 1, while MuxConfig2 boards get 1 at any amplitude.
                    if (this.getDevice().getMuxConfig() != null && this.getDevice().getMuxConfig() instanceof MuxConfig2)
                        ina = 1;
                    else if (amp <= 12.5)
                        ina = 8;
                    else if (amp <= 25)
                        ina = 4;
                    else if (amp <= 125)
                        ina = 2;
                    else
                        ina = 1;

                    double[] dds;

                    switch (scale)
                        {
                        case 0:
                            dds = MathUtil.linspace(fmin, fmax, steps);
                            break;
                        case 1:
                            dds = MathUtil.logspace(fmin, fmax, steps);
                            break;
                        case 2:
                            throw new Exception("UNDEFINDSCALE is deprecated");
                        default:
                            throw new Exception("Wrong Scale selected");
                        }

                    for (int i = 0; i < dds.length; i++)
                        {
                        if (dds[i] < 1e4)
                            pll = 1;
                        else if (dds[i] < 1e5)
                            pll = 4;
                        else
                            pll = 20;

                        dev.setPll(pll);

                        if (this.device instanceof OrganoPlateDevice)
                            dds[i] = ((OrganoPlateDevice) dev).getAccelerometerHandler().roundFrequency(dds[i]);
                        else if (this.device instanceof TvisDevice)
                            dds[i] = ((TvisDevice) dev).getTransport().roundFrequency(dds[i]);
                        else if (this.device instanceof Eis64ChDevice)
                            dds[i] = ((Eis64ChDevice) dev).getFrequencySweep().roundFrequency(dds[i]);
                        else
                            dds[i] = dev.getAdcController().computeCode(dds[i]);
                        }

                    Matrix freqMatrix = new Matrix(dds.length, 1);
                    freqMatrix.setColumn(0, dds);

                    dds = freqMatrix.getColumn(0);

                    if (dds.length > dev.getMaxFrequencyCount())
                        throw new Exception("Too many frequencies requested (max " + dev.getMaxFrequencyCount() + ")");

                    // factor = 10·(prec + 1)^4, so precision 0 gives 10 and precision 1 gives 160.
                    // The device receives 50000 / factor as the target ADC rate: 5000 Hz and 312.5
                    // Hz for those two.
                    double initialADCfreq = 50000.0;
                    double correctionFactor = 0.1;
                    double iniPrec = prec + 1.0;
                    double iniNumSamples = correctionFactor / (iniPrec * iniPrec * iniPrec * iniPrec);
                    double factor = 1 / iniNumSamples;

                    double[] ADCfreq;

                    if (this.device instanceof OrganoPlateDevice)
                        ADCfreq = ((OrganoPlateDevice) dev).getBankHandler().toAdcFrequencies(dds, initialADCfreq / factor);
                    else if (this.device instanceof TvisDevice)
                        ADCfreq = ((TvisDevice) dev).getFrameSource().toAdcFrequencies(dds, initialADCfreq / factor);
                    else if (this.device instanceof Eis64ChDevice)
                        ADCfreq = ((Eis64ChDevice) dev).getBurstHandler().toAdcFrequencies(dds, initialADCfreq / factor);
                    else
                        ADCfreq = dev.getAdcCommands().toAdcFrequencies(dds, initialADCfreq / factor);

                    // Estimates start as the rounded DDS frequencies and change only through
                    // folding or the 1e-6 nudge.
                    double[] estimate = dds.clone();

                    for (int idx = 0; idx < dds.length; idx++)
                        {
                        // A DC point (frequency 0) takes the first ADC frequency and keeps
                        // estimate 0.
                        if (dds[idx] == 0)
                            {
                            if (this.device instanceof OrganoPlateDevice)
                                ADCfreq[idx] = ((OrganoPlateDevice) dev).getBankHandler().getAdcFrequencies()[0];
                            else if (this.device instanceof TvisDevice)
                                ADCfreq[idx] = ((TvisDevice) dev).getFrameSource().getAdcFrequencies()[0];
                            else if (this.device instanceof Eis64ChDevice)
                                ADCfreq[idx] = ((Eis64ChDevice) dev).getBurstHandler().getAdcFrequencies()[0];
                            else
                                ADCfreq[idx] = dev.getAdcCommands().getFrequencies()[0];
                            }
                        else
                            {
                            // Below two ADC samples per period, the estimate is replaced by the
                            // folded frequency. Then the same 1e-6 Hz nudge as in
                            // computeSetupParams applies when 2·ADC/estimate is near a whole
                            // number.
                            if ((ADCfreq[idx] / dds[idx]) < 2)
                                {
                                estimate[idx] = MeasurementUtils.foldFrequency(dds[idx], ADCfreq[idx]);
                                }

                            double uhzIssue = 2 * ADCfreq[idx] / estimate[idx];
                            boolean discontinuity = (Math.abs(Math.round(uhzIssue) - uhzIssue) < 1e-06);

                            if (discontinuity)
                                estimate[idx] = estimate[idx] - 1e-06;

                            }

                        }

                    if (prec < 0)
                        throw new Exception("A negative precision is not possible!");

                    int samples[] = new int[dds.length];

                    // Sample limit is 65535 for Isx3Device, OrganoPlate and Tvis devices, and 8191
                    // otherwise.
                    int maxSamples = 8191;

                    if (dev instanceof Isx3Device || dev instanceof OrganoPlateDevice || dev instanceof TvisDevice)
                        maxSamples = 65535;
                    else if (dev instanceof SineFitDevice)
                        maxSamples = 8191;
                    else
                        maxSamples = Math.min(65535, 8191);

                    int freqRepeatCount[] = new int[dds.length];      // Auto-repeat counter

                    for (int idx = 0; idx < dds.length; idx++)
                        {

                        // DC points get 10000 samples and a single repeat instead of the
                        // period-based count.
                        if (dds[idx] == 0) // DC bias NEEDS a special case because of the mathematics
                            {
                            freqRepeatCount[idx] = 1;
                            samples[idx] = (int) (10000 + prec * 0.0);
                            }
                        else
                            {
                            // Samples cover factor periods: factor 10 with a 100 kHz ADC and a 1
                            // kHz estimate gives 1000 samples.
                            double numSamples = factor * ADCfreq[idx] / estimate[idx];

                            double r = ADCfreq[idx] / dds[idx];

                            int signOfR =
                                (r < 25000) ? -1 :
                                    ((r == 25000) ? 0 : 1);

                            freqRepeatCount[idx] = 1;
                            samples[idx] = ((int) Math.ceil(numSamples));

                            // More than 12 seconds of samples is cut to 12 seconds; at a 1 kHz ADC
                            // that is 12000 samples.
                            boolean moreThanFullPeriodSample = ((samples[idx] / ADCfreq[idx]) > 12);

                            if (moreThanFullPeriodSample)
                                samples[idx] = (int) Math.floor(12 * (ADCfreq[idx]));

                            // make sure at least one full period is sampled
                            boolean intervalWiderThanPeriod = ((samples[idx] / ADCfreq[idx]) < 1 / estimate[idx]);

                            // Keeps at least one full period: samples rise to ceil(ADC/estimate)
                            // when the window is shorter than 1/estimate.
                            if (intervalWiderThanPeriod)
                                samples[idx] = (int) Math.ceil(ADCfreq[idx] / estimate[idx]);

                            }

                        // Fewer than 2000 samples are raised past 2000 to a whole number of
                        // periods. Period 100 gives 2000 + 100 − 0 = 2100, and period 300 gives
                        // 2000 + 300 − 200 = 2100.
                        boolean lessThanMininumSampleCount = (samples[idx] < 2000);

                        if (lessThanMininumSampleCount)
                            {
                            int period = (int) (ADCfreq[idx] / estimate[idx]);
                            samples[idx] = 2000 + period - (2000 % period);
                            }

                        // Beyond the limit, extra full blocks become repeats, and the sample count
                        // is cut to the limit rounded down to whole periods. Example: 150000
                        // samples, limit 65535 and period 100 give repeat 2 and 65500 samples.
                        if (samples[idx] > maxSamples)
                            {
                            int rest = samples[idx] - maxSamples;
                            while (rest > maxSamples)
                                {
                                rest -= maxSamples;
                                freqRepeatCount[idx]++;
                                }

                            int period = (int) (ADCfreq[idx] / estimate[idx]);
                            samples[idx] = maxSamples;                      // Max is used for the full measurement blocks
                            samples[idx] = (samples[idx] - (samples[idx] % period));//  re-adjust to the right number
                            }

                        // The repeat count is capped at the device maximum.
                        if (freqRepeatCount[idx] > dev.getMaxRepeatCount())
                            freqRepeatCount[idx] = dev.getMaxRepeatCount();

                        // When bit 0x100 is set, the count keeps only its bits under mask 0xFE00
                        // and gains 0xFF: 256 and 300 both become 255, and 768 becomes 767.
                        if ((freqRepeatCount[idx] & 0x100) == 0x100)
                            freqRepeatCount[idx] = (freqRepeatCount[idx] & 0xFE00) + 0xFF;

                        }

                    // Same 13-column layout as computeBlockRows. Amplitude, time step, point delay
                    // and phase sync repeat the block's values for every frequency.
                    double[][] ret = new double[dds.length][13];
                    double[] currentRow = new double[13];

                    for (int i = 0; i < dds.length; i++)
                        {
                        currentRow[0] = dds[i];

                        currentRow[1] = ADCfreq[i];
                        currentRow[2] = samples[i];
                        currentRow[3] = ina;
                        currentRow[4] = 1;                                              // VGA
                        currentRow[5] = freqRepeatCount[i];
                        currentRow[6] = estimate[i];

                        currentRow[7] = amp;
                        currentRow[8] = deltaT;
                        currentRow[9] = pll;
                        currentRow[10] = 0.0; // SRAM flag

                        currentRow[12] = phaseSync;
                        currentRow[11] = pointDelay;

                        ret[i] = currentRow.clone();                                    // DO NOT FORGET cloning the row, otherwise leads to reference issues
                        }

                    rows = ret;
                    }

                }

            }
            catch (Exception e)
            {
            e.printStackTrace();
            return false;
            }

        // The block row is stored only after every setup row was computed, and each setup row is
        // tagged with the new block index.
        int newBlockNumber = blockMatrix.getRowCount();
        blockMatrix.setRow(newBlockNumber, block);

        for (int i = 0; i < rows.length; i++)
            setupMatrix.addRow(rows[i], newBlockNumber);

        // Adding a block passes null to setCalSpecs on an existing calibration, unless the
        // device's mux config is a MuxConfig2.
        if (calibration != null)
            {
            if (!((device.getMuxConfig() instanceof MuxConfig2)))
                getCalibration().setCalSpecs((FrequencySpectrum[]) null);
            }


        return true;
    }

    /**
     * Replaces the calibration with an empty internal one chosen by measureConfig: 4-point for 2,
     * 2-point for 1, sized per channel for Tvis. Other values keep the current calibration. For an
     * Isx3Device2 it then fills one spectrum from a RelaxationModel evaluated at the current DDS
     * frequencies.
     */
    private void updateCalibration()
    {
        if (device instanceof TvisDevice)
            {
            if (measureConfig == 2)
                calibration = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_4Pt, null, ((TvisDevice) device).getChannelCount());
            else if (measureConfig == 1)
                calibration = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_2Pt, null, ((TvisDevice) device).getChannelCount());
            }
        else if (measureConfig == 2)
            calibration = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_4Pt, null);
        else if (measureConfig == 1)
            calibration = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_2Pt, null);

        if (!(device instanceof Isx3Device2))
            return;

        // The TIA gain index in settings[6] selects both the gain read from the device's
        // MuxConfig2 and the model constants. Indices 1, 3, 4 and 5 share one set of constants.
        final int chIndex = (int) settings[6];
        double tiaGainValue = ((MuxConfig2) device.getMuxConfig()).tiaGain(chIndex);

        // Frequencies are taken in setupMatrix order, which resetCalibration sorts before calling
        // here.
        double[] freqs = getDdsFrequencies();

        RelaxationModel func = null;

        switch (chIndex)
            {
            case 0:
                func = new RelaxationModel(tiaGainValue, 1, 10e9);
                break;
            case 1:
                func = new RelaxationModel(tiaGainValue, 1.61352, 13.0799e6);
                break;
            case 2:
                func = new RelaxationModel(tiaGainValue, 1.71031, 6.04619e6);
                break;
            case 3:
                func = new RelaxationModel(tiaGainValue, 1.61352, 13.0799e6);
                break;
            case 4:
                func = new RelaxationModel(tiaGainValue, 1.61352, 13.0799e6);
                break;
            case 5:
                func = new RelaxationModel(tiaGainValue, 1.61352, 13.0799e6);
                break;
            }

        // One phasor per DDS frequency; the resulting spectrum becomes the calibration's only
        // spectrum set.
        Complex[] spectrum = func.spectrumAt(freqs);

        FrequencySpectrum spec = new FrequencySpectrum(freqs.length);
        spec.phasors = spectrum;
        spec.setFrequencies(freqs);

        calibration.setCalSpecs(new FrequencySpectrum[]{
            spec
                                              });
    }

    /**
     * Sorts the setup rows on column 0, the DDS frequency, then rebuilds the calibration.
     */
    public void resetCalibration()
    {
        setupMatrix.sortRows(0);
        updateCalibration();
    }

    /**
     * Appends a four-element port tuple to portSettings, the same list addChannelSetting appends
     * to.
     */
    public void addPortSettings(int currentSource, int readSource, int writeSource, int guardSignal)
    {
        portSettings.addElement(new Integer[]{
            currentSource, readSource, writeSource, guardSignal
                                   });
    }

    public void addChannelSetting(int[] channelSetting)
    {
        portSettings.addElement(MathUtil.toIntegerObjects(channelSetting));
    }

    /**
     * Calibration ports go to channelNumbers, not portSettings.
     */
    public void addCalPort(int channel)
    {
        channelNumbers.addElement(channel);
    }

    /**
     * Setting the first mux entry on an OrganoPlate device also sets its contact board type and
     * builds its selection panel, which getChannelSelection and parseChannelLine use. The device
     * must therefore be assigned before the first mux setting is added.
     */
    public void addMuxSetting(String muxSetting)
    {
        muxSettings.addElement(muxSetting);

        if (device != null && device instanceof OrganoPlateDevice && muxSettings.size() == 1)
            {
            ((OrganoPlateDevice) device).setTypeContactBoardByName(muxSetting);
            ((OrganoPlateDevice) device).createSelectionPanel();
            }

    }

    public CalibrationSet getCalibration()
    {
        return calibration;
    }

    public void setCalibration(CalibrationSet calibration)
    {
        this.calibration = calibration;
    }


    final public boolean isImpedanceEnabled()
    {
        return measurementFlags[0];
    }

    final public boolean isAccelerationEnabled()
    {
        return measurementFlags[1];
    }

    final public boolean isNtc1Enabled()
    {
        return measurementFlags[2];
    }

    final public boolean isNtc2Enabled()
    {
        return measurementFlags[3];
    }

    final public void setAccelerationEnabled(boolean measureAccelerometer)
    {
        this.measurementFlags[1] = measureAccelerometer;
    }

    final public void setNtc1Enabled(boolean enabled)
    {
        this.measurementFlags[2] = enabled;
    }

    final public void setNtc2Enabled(boolean enabled)
    {
        this.measurementFlags[3] = enabled;
    }

    final public void setImpedanceEnabled(boolean measureImpedance)
    {
        this.measurementFlags[0] = measureImpedance;
    }

    /**
     * Cell constant and alpha live in settings slots 9 and 10, so they are written with the
     * Settings line and take part in equivalence checks.
     */
    public final double getCellConstant()
    {
        return settings[9];
    }

    final public void setCellConstant(double cellConstant)
    {
        settings[9] = cellConstant;
    }

    public final double getAlpha()
    {
        return settings[10];
    }

    final public void setAlpha(double alpha)
    {
        settings[10] = alpha;
    }

    /**
     * Values are stored as doubles and written back as, for example, "30.0,5.0,100.0".
     */
    final public void setAccelerometer(int synTime, int measTime, int sampleCount)
    {
        this.accSettings[0] = synTime;
        this.accSettings[1] = measTime;
        this.accSettings[2] = sampleCount;

    }

    /**
     * OrganoPlate devices always count as configured. Otherwise the calibration needs spectra;
     * MuxConfig2 devices then need load, open and short spectra. Tvis devices need compensation
     * specs for index 0, 2 or 3 and return at that test. All remaining devices need load, open,
     * short and ZLoad spectra.
     */
    @Override
    public boolean isConfigured()
    {

        if (device instanceof OrganoPlateDevice)
            {
            return true;
            }

        if (calibration == null)
            {
            return false;
            }

        if (calibration.getCalSpecs() == null)
            {
            return false;
            }

        if (device.getMuxConfig() instanceof MuxConfig2 && (calibration.getLoadSpec() == null || calibration.getOpenSpec() == null || calibration.getShortSpec() == null))
            {
            return false;
            }

        if (device instanceof TvisDevice && !calibration.areCompensationSpecsAvailable(0) && !calibration.areCompensationSpecsAvailable(2) && !calibration.areCompensationSpecsAvailable(3))
            return false;

        if (device instanceof TvisDevice && (calibration.areCompensationSpecsAvailable(0) || calibration.areCompensationSpecsAvailable(2) || calibration.areCompensationSpecsAvailable(3)))
            return true;

        if (!(device.getMuxConfig() instanceof MuxConfig2) && (calibration.getLoadSpec() == null || calibration.getOpenSpec() == null || calibration.getShortSpec() == null || calibration.getZLoadSpec() == null))
            {
            return false;
            }

        return true;
    }

    /**
     * Adds one frequency whose estimate equals its DDS frequency, with repeat 1 and phase sync 1.
     */
    public void addSingleBlock(double dds, double adc, int samplecount, int ina, double vga, int freqRepeatCount, double amp, int pll)
    {
        addBlockWithEstimate(dds, dds, adc, samplecount, ina, vga, 1, amp, pll, 0.0, 0.0, 1.0);
    }

    /**
     * Adds one frequency with time step, point delay, SRAM flag and amplitude unit all 0.
     */
    public void addBlockWithEstimate(double dds, double estimate, double adc, int samplecount, int ina, double vga, int freqRepeatCount, double amp, int pll, double deltaT, double pointDelay, double usePhaseSync)
    {
        addBlockFull(dds, estimate, adc, samplecount, ina, vga, freqRepeatCount, amp, pll, 0.0, 0.0, usePhaseSync, 0.0, 0.0);
    }

    public void addBlockWithSRam(double dds, double estimate, double adc, int samplecount, int ina, double vga, int freqRepeatCount, double amp, int pll, double deltaT, double pointDelay, double usePhaseSync, double useSRam)
    {
        addBlockFull(dds, estimate, adc, samplecount, ina, vga, freqRepeatCount, amp, pll, deltaT, pointDelay, usePhaseSync, useSRam, 0.0);
    }


    /**
     * Stores one single-frequency block (start = stop = dds, 1 step, linear, precision 0) and its
     * single setup row, linked by index, then rebuilds the calibration. Unlike addBlockRow, it
     * checks neither the device nor its frequency limit.
     */
    public final void addBlockFull(double dds, double estimate, double adc, int samplecount, int ina, double vga, int freqRepeatCount, double amp, int pll, double deltaT, double pointDelay, double usePhaseSync, double useSRam, double ampUnit)
    {
        double inaGain = ina;
        double adcGain = vga;

        int currentRow = blockMatrix.getRowCount();

        double[] block = new double[11];
        block[0] = dds;
        block[1] = dds;
        block[2] = 1;
        block[3] = 0;
        block[4] = 0;
        block[5] = amp;

        block[10] = ampUnit;

        block[6] = pll;

        block[7] = deltaT;
        block[8] = pointDelay;
        block[9] = usePhaseSync;

        double[] row = new double[13];
        row[0] = dds;
        row[1] = adc;
        row[2] = samplecount;
        row[3] = inaGain;
        row[4] = adcGain;
        row[5] = freqRepeatCount;
        row[6] = estimate;
        row[7] = amp;
        row[9] = pll;
        row[8] = deltaT;

        row[10] = useSRam;
        row[11] = pointDelay;
        row[12] = usePhaseSync;

        blockMatrix.setRow(currentRow, block);

        setupMatrix.addRow(row, currentRow);

        updateCalibration();
    }

    /**
     * Returns a setup row (13 columns) by index, not a block row.
     */
    public double[] getRow(int row)
    {
        return setupMatrix.getRow(row);
    }

    /**
     * Empties both matrices but keeps mux, port and calibration data.
     */
    public void clearBlocks()
    {
        setupMatrix.removeAllElements();
        blockMatrix.clear();
    }

    /**
     * Replaces setup row rowNumber and appends a new single-frequency block built from the row's
     * columns 7, 9, 8, 11 and 12 (amplitude, PLL, time step, point delay, phase sync), with
     * amplitude unit 0. Rows not 13 long are refused. Every call adds a block row, even when it
     * replaces an existing setup row.
     */
    public boolean setRow(double[] row, int rowNumber)
    {
        if (row.length != 13)
            return false;

        int currentRow = blockMatrix.getRowCount();

        double[] block = new double[11];
        block[0] = row[0];
        block[1] = row[0];
        block[2] = 1;
        block[3] = 0;
        block[4] = 0;
        block[5] = row[7];

        block[6] = row[9];

        block[7] = row[8];

        block[8] = row[11];
        block[9] = row[12];

        blockMatrix.setRow(currentRow, block);

        setupMatrix.setRow(rowNumber, row, currentRow);

        updateCalibration();

        return true;
    }

    /**
     * @return count of samples
     */
    public int getTotalSamples()
    {
        // Sums samples times per-frequency repeat count over all setup rows; each addition
        // truncates the double result back to int.
        int sum = 0;
        double[] samples = setupMatrix.getColumn(2);
        double[] freqRepeatCount = setupMatrix.getColumn(5);

        for (int j = 0; j < samples.length; j++)
            sum += samples[j] * freqRepeatCount[j];
        return sum;
    }

    /**
     * Estimates the measurement time in seconds over all setup rows. One formula serves hardware
     * passing the control-revision test that the private constructor also uses, another serves the
     * rest.
     */
    public double getTotalTime()
    {
        double s = 0.0;

        if (device != null && device.getHardwareInfo() != null && device.getHardwareInfo().getControlRevision() >= 0x102 && device.getHardwareInfo().getControlRevision() != 0x357)
            {

            for (int i = 0; i < setupMatrix.size(); i++)
                {
                double[] blockRow = setupMatrix.get(i);
                boolean isDC = blockRow[0] == 0;

                // DC rows add (samples + 7) / ADC · repeat, plus point delay, time step and
                // 0.000315 s. Other rows drop the time step and add two periods when phase sync is
                // 1. Example: 2100 samples at 100 kHz, repeat 1, no delay, 1 kHz with phase sync
                // gives 0.02107 + 0.000315 + 0.002 = 0.023385 s.
                if (isDC)
                    s += (blockRow[2] + 7) / blockRow[1] * blockRow[5] + blockRow[11] + blockRow[8] + 0.000315;
                else
                    {
                    double singleWaitTime = (blockRow[12] == 1) ? 2 / blockRow[0] : 0;
                    s += (blockRow[2] + 7) / blockRow[1] * blockRow[5] + blockRow[11] + 0.000315 + singleWaitTime;
                    }

                }

            }
            else
            {
            double[] samples = setupMatrix.getColumn(2);

            double[] freqRepeatCount = setupMatrix.getColumn(5);
            double[] adcFrequency = setupMatrix.getColumn(1);
            for (int j = 0; j < samples.length; j++)
                {
                // Below a 1.25 MHz ADC, each discarded sample (slot 4) counts 0.8 µs; otherwise it
                // counts one ADC period. Per repeat, 2000 samples at 100 kHz with 60 discarded
                // give 0.02 + 0.000048 + 0.000315 = 0.020363 s.
                if (adcFrequency[j] < 1.25e6)
                    s += (1 / adcFrequency[j] * samples[j] + 0.8e-6 * settings[4] + 0.000315) * freqRepeatCount[j];
                else
                    s += (1 / adcFrequency[j] * (samples[j] + settings[4]) + 0.000315) * freqRepeatCount[j];
                }

            }

        return s;
    }

    public double[] getDdsFrequencies()
    {
        return setupMatrix.getColumn(0);
    }

    public double[] getAdcFrequencies()
    {
        return setupMatrix.getColumn(1);
    }

    public double[] getFreqRepeatCounts()
    {
        return setupMatrix.getColumn(5);
    }

    public double[] getEstimates()
    {
        return setupMatrix.getColumn(6);
    }

    /**
     * Amplitudes, units, point delays and phase syncs come from blockMatrix, one per block. The
     * DDS, ADC, repeat, estimate, PLL and sample arrays come from setupMatrix, one per frequency.
     */
    public double[] getAmplitudes()
    {
        return blockMatrix.getColumn(5);
    }

    public double[] getAmplitudeUnits()
    {
        return blockMatrix.getColumn(10);
    }

    public int[] getPllFactors()
    {
        return MathUtil.truncate(setupMatrix.getColumn(9));
    }

    public double[] getPointDelays()
    {
        return blockMatrix.getColumn(8);
    }

    public double[] getPhaseSyncs()
    {
        return blockMatrix.getColumn(9);
    }

    public int[] getSampleCounts()
    {
        return MathUtil.truncate(setupMatrix.getColumn(2));
    }

    public double[] getStartFrequencies()
    {
        return blockMatrix.getColumn(0);
    }

    public double[] getStopFrequencies()
    {
        return blockMatrix.getColumn(1);
    }

    public int[] getStepCounts()
    {
        return MathUtil.truncate(blockMatrix.getColumn(2));
    }

    public int[] getScaleTypes()
    {
        return MathUtil.truncate(blockMatrix.getColumn(3));
    }

    public final double[] getPrecisions()
    {
        return blockMatrix.getColumn(4);
    }

    public double getFirstDds()
    {
        return setupMatrix.firstElement()[0];
    }

    public double getLastDds()
    {
        return setupMatrix.lastElement()[0];
    }

    public int getRepeat()
    {
        return (int) settings[1];
    }

    public void setRepeat(int repeat)
    {
        settings[1] = repeat;
    }

    /**
     * Doubles the repeats when both ports are in use: repeat 3 with measureConfig 1 and
     * measureConfigPort2 2 gives 6.
     */
    final public int getEffectiveRepeats()
    {
        int nRep = getRepeat();
        return (getMeasureConfig() != 0 && (this.measureConfigPort2 != 0) && (this.measureConfigPort2 != -1)) ? nRep << 1 : nRep;
    }

    public int getMeanCount()
    {
        return (int) settings[7];
    }

    public void setMeanCount(int meancount)
    {
        settings[7] = meancount;
    }

    public int getTimeInterval()
    {
        return (int) settings[8];
    }

    public void setTimeInterval(int seconds)
    {
        settings[8] = seconds;
    }

    final public int getAccSynTime()
    {
        return (int) accSettings[0];
    }

    final public int getAccMeasTime()
    {
        return (int) accSettings[1];
    }

    final public int getAccSampleCount()
    {
        return (int) accSettings[2];
    }

    /**
     * Counts setup rows (frequencies), not blocks.
     */
    public int getRowCount()
    {
        return setupMatrix.size();
    }

    public int getRange()
    {
        return (int) settings[3];
    }

    /**
     * Sets range slot 3 and the matching ZRef code, ZLoad and TIA gain index. Range 4 and other
     * unlisted values print a message and take the values of range 1.
     */
    final public void setRange(int range)
    {
        settings[3] = range;

        switch (range)
            {
            case 0:
                settings[0] = 4;
                settings[2] = 10000.0;
                settings[6] = 2;
                break;

            case 1:
                settings[0] = 5;
                settings[2] = 10000.0;
                settings[6] = 3;
                break;

            case 2:
                settings[0] = 2;
                settings[2] = 100;
                settings[6] = 1;
                break;

            case 3:
                settings[0] = 6;
                settings[2] = 10000.0;
                settings[6] = 4;
                break;

            case 5:
                settings[0] = 7;
                settings[2] = 10000.0;
                settings[6] = 5;
                break;

            case 6:
                settings[0] = 8;
                settings[2] = 100.0;
                settings[6] = 1;
                break;

            default:
                System.err.println("Range not specified...RANGE_MEGAOHM");
                settings[0] = 5;
                settings[2] = 10000.0;
                settings[6] = 3;

                break;
            }
    }

    public double getZLoad()
    {
        return settings[2];
    }

    public void setZLoad(double zLoad)
    {
        settings[2] = zLoad;
    }

    public int getTiaGainSetting()
    {
        return (int) settings[6];
    }

    /**
     * Returns the 10 settings other than repeat (1) and mean count (7), in order.
     */
    private double[] getSettingsWithoutRepeat()
    {
        double[] returnArray = new double[settings.length - 2];
        int indexReturnArray = 0;

        for (int i = 0; i < settings.length; i++)
            {
            if (i != 1 && i != 7)
                returnArray[indexReturnArray++] = settings[i];
            }

        return returnArray;
    }

    public int getMeasureConfig()
    {
        return measureConfig;
    }

    /**
     * Only assigns the value: unlike the private constructor, no device check is made, and the
     * calibration is not rebuilt.
     */
    public void setMeasureConfig(int measureConfig)
    {
        this.measureConfig = measureConfig;
    }

    final public int getMeasureConfigPort2()
    {
        return measureConfigPort2;
    }

    final public void setMeasureConfigPort2(int measureConfig)
    {
        measureConfigPort2 = measureConfig;
    }

    /**
     * Returns the live vector. The private constructor appends to it through this getter, which
     * bypasses the OrganoPlate hook in addMuxSetting.
     */
    public Vector<String> getMuxSettings()
    {
        return muxSettings;
    }

    /**
     * Uses the channelInfo size when present. With a second port, measureConfig 0 gives 1 channel
     * and any other value 2; otherwise there is one channel per mux entry.
     */
    final public int getChannelCount()
    {

        if (channelInfo != null && !channelInfo.isEmpty())
            return channelInfo.size();

        if (measureConfigPort2 != 0 && measureConfigPort2 != -1)
            return measureConfig == 0 ? 1 : 2;
        else
            return (muxSettings.size());

    }

    /**
     * With a second port, measureConfig 0 names every channel SECONDARY PORT; otherwise even
     * numbers are MAIN PORT and odd ones SECONDARY PORT. Without a second port, the first mux name
     * is returned for every number.
     */
    final public String getPortName(long num)
    {
        if (measureConfigPort2 != 0 && measureConfigPort2 != -1)
            return measureConfig == 0 ? "SECONDARY PORT" : (num % 2 == 0) ? "MAIN PORT" : "SECONDARY PORT";
        else
            return getMuxSettings().get(0);
    }

    /**
     * Returns null for any device other than OrganoPlateDevice.
     */
    final public OrganoPlateSelectionPanelBase getChannelSelection()
    {
        if (device instanceof OrganoPlateDevice)
            return ((OrganoPlateDevice) device).getSelectionPanel();
        else
            return null;
    }

    public Vector<Integer> getChannelNumbers()
    {
        return channelNumbers;
    }

    public Matrix getBlockMatrixCopy()
    {
        return blockMatrix.copy();
    }

    /**
     * Clears mux names, port data and calibration ports, but not the blocks or channel labels.
     */
    public void clearSetup()
    {
        muxSettings.removeAllElements();
        portSettings.removeAllElements();
        channelNumbers.removeAllElements();
    }

    /**
     * Maps the decade code in slot 0 to a name. setZRef is its inverse except for code 8 ("auto"),
     * which setZRef does not accept: "auto" stores Integer.MIN_VALUE, which reads back as
     * "DISABLE".
     */
    final public String getZRefName()
    {
        int decade = (int) settings[0];
        String decadeName;

        switch (decade)
            {
            case -1:
                decadeName = "100m";
                break;
            case 0:
                decadeName = "1";
                break;
            case 1:
                decadeName = "10";
                break;
            case 2:
                decadeName = "100";
                break;
            case 3:
                decadeName = "1k";
                break;
            case 4:
                decadeName = "10k";
                break;
            case 5:
                decadeName = "100k";
                break;
            case 6:
                decadeName = "1M";
                break;
            case 7:
                decadeName = "100M";
                break;
            case 8:
                decadeName = "auto";
                break;
            default:
                decadeName = "DISABLE";
                break;
            }

        return decadeName;
    }

    final public void setZRef(String zRef)
    {
        if (zRef.equals("100m"))
            settings[0] = (-1);
        else if (zRef.equals("1"))
            settings[0] = (0);
        else if (zRef.equals("10"))
            settings[0] = (1);
        else if (zRef.equals("100"))
            settings[0] = (2);
        else if (zRef.equals("1k"))
            settings[0] = (3);
        else if (zRef.equals("10k"))
            settings[0] = (4);
        else if (zRef.equals("100k"))
            settings[0] = (5);
        else if (zRef.equals("1M"))
            settings[0] = (6);
        else if (zRef.equals("100M"))
            settings[0] = (7);
        else
            settings[0] = (Integer.MIN_VALUE);
    }

    final public CommandFactory.VoltageRange getVoltRange()
    {
        return voltRange;
    }

    /**
     * A null range is stored but leaves settings[11] unchanged.
     */
    public final void setVoltRange(CommandFactory.VoltageRange voltRange)
    {
        this.voltRange = voltRange;

        if (voltRange != null)
            settings[11] = voltRange.getValue();
    }

    public Vector<Integer[]> getPortSettings()
    {
        return portSettings;
    }

    /**
     * Returns the live map; setChannelLabels stores a copy instead.
     */
    public final HashMap<int[], String> getChannelLabels()
    {
        return channelLabels;
    }

    /**
     * Stores a shallow copy, so the int-array keys stay shared with the caller's map.
     */
    public final void setChannelLabels(HashMap<int[], String> channelLabels)
    {
        this.channelLabels = (HashMap) channelLabels.clone();
    }

    /**
     * Parses the strings to ints, throwing NumberFormatException on a non-number, and scans every
     * key with arraysEqual. If several keys match, the last one visited wins.
     */
    public final String getChannelLabel(String[] channel)
    {
        String res = null;
        int[] channelRes = new int[channel.length];
        for (int i = 0; i < channelRes.length; i++)
            channelRes[i] = Integer.parseInt(channel[i]);

        for (int[] ictArray : channelLabels.keySet())
            if (MathUtil.arraysEqual(ictArray, channelRes))
                res = channelLabels.get(ictArray);

        return res;
    }

    /**
     * Writes the setup with calibration data. An IOException is printed, not rethrown.
     */
    @Override
    public void saveToFile(File file)
    {
        try
            {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));

            this.writeSetup(bw, true);

            bw.close();
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }
    }

    /**
     * Same output as saveToFile, but to a caller-supplied writer, which writeSetup flushes and
     * does not close.
     */
    protected void writeTo(BufferedWriter writer)
    {
        writeSetup(writer, true);
    }

    /**
     * Writes the version 4 text format. The line order matches the prefix checks in readVersion4,
     * which finds optional headers only in this sequence, so a new line has to be added at the
     * same position on both sides.
     */
    private void writeSetup(BufferedWriter fos, boolean saveCalData)
    {

        try
            {
            // The type is always written as ISX3, whatever the device; readSetup skips this line
            // by its prefix without checking the value.
            fos.write("Setup type: ISX3");
            fos.newLine();
            fos.write("Version: 4");
            fos.newLine();

            fos.write("Name: " + getName2());
            fos.newLine();

            // Stored as epoch milliseconds, which the readers parse with Long.parseLong.
            fos.write("Date: " + date.getTime());
            fos.newLine();

            // The Device line is written even without a device, as "Device: " with nothing after
            // it.
            fos.write("Device: ");

            if (device != null && device.getFirmwareInfo() != null)
                fos.write(device.getFirmwareInfo().toLongString());

            fos.newLine();

            if (device != null && device instanceof OrganoPlateDevice)
                {
                if (((OrganoPlateDevice) device).getDeviceIdentity() != null)
                    {
                    fos.write("DeviceID ElectrodeBoard: ");
                    fos.write(((OrganoPlateDevice) device).getDeviceIdentity().toLongString());
                    fos.newLine();
                    }

                }

            if (device != null && device instanceof Isx3Device2)
                {

                // Each module line appears only for a positive value, and readVersion4 treats a
                // missing line as absent.
                if (((Isx3Device2) device).getExtPortModule() > 0)
                    {
                    fos.write("ExtPortModul: ");
                    fos.write(Integer.toString(((Isx3Device2) device).getExtPortModule()));
                    fos.newLine();
                    }

                if (((Isx3Device2) device).getExtPortChannelCount() > 0)
                    {
                    fos.write("ExtPortModulChannelCount: ");
                    fos.write(Integer.toString(((Isx3Device2) device).getExtPortChannelCount()));
                    fos.newLine();
                    }

                if (((Isx3Device2) device).getInternalMuxModule() > 0)
                    {
                    fos.write("InternalMuxModul: ");
                    fos.write(Integer.toString(((Isx3Device2) device).getInternalMuxModule()));
                    fos.newLine();
                    }

                if (((Isx3Device2) device).getInternalMuxChannelCount() > 0)
                    {
                    fos.write("InternalMuxModulChannelCount: ");
                    fos.write(Integer.toString(((Isx3Device2) device).getInternalMuxChannelCount()));
                    fos.newLine();
                    }

                if (((Isx3Device2) device).getInternalMuxPortCount() > 0)
                    {
                    fos.write("InternalMuxModulPortCount: ");
                    fos.write(Integer.toString(((Isx3Device2) device).getInternalMuxPortCount()));
                    fos.newLine();
                    }

                }

            if (firmware != null)
                {
                fos.write("Firmware: " + firmware);
                fos.newLine();
                }

            if (software != null)
                {
                fos.write("Software: " + software);
                fos.newLine();
                }

            // Flag lines are always written, so readVersion4 finds them in order.
            if (measurementFlags[1])
                fos.write("Acceleration Measurement: enabled");
            else
                fos.write("Acceleration Measurement: disabled");

            fos.newLine();
            fos.write("Accelerometer Settings: ");
            for (int i = 0; i < accSettings.length; i++)
                {
                fos.write(accSettings[i] + "");

                if (i != accSettings.length - 1)
                    fos.write(",");

                }

            fos.newLine();

            if (measurementFlags[2])
                fos.write("NTC1 Measurement: enabled");
            else
                fos.write("NTC1 Measurement: disabled");

            fos.newLine();

            if (measurementFlags[3])
                fos.write("NTC2 Measurement: enabled");
            else
                fos.write("NTC2 Measurement: disabled");

            fos.newLine();

            // Written only for a mode other than -1. The TEER line is written only for OrganoPlate
            // devices.
            if (measurementMode != -1)
                {
                fos.write("Measurement mode: " + MeasurementUtils.codeToMeasureMode(measurementMode));
                fos.newLine();
                }

            if (device != null && device instanceof OrganoPlateDevice)
                {
                fos.write("TEER mode: " + MeasurementUtils.codeToTeerLevel(teerMode));
                fos.newLine();
                }

            if (!addSpectra)
                {
                fos.write("Add spectra in data tree: disabled");
                fos.newLine();
                }

            if (measurementFlags[0])
                fos.write("Impedance Measurement: enabled");
            else
                fos.write("Impedance Measurement: disabled");

            fos.newLine();

            saveInterval(fos);
            saveTerminationTime(fos);

            writeChannels(fos);

            // MeasureConfig lines are left out when channelInfo is present; readVersion4 then
            // keeps the default config 1 and port2 value 0.
            if (!hasChannelInfo())
                {
                fos.write("MeasureConfig: " + measureConfig);
                fos.newLine();

                fos.write("MeasureConfigPort2: " + measureConfigPort2);
                fos.newLine();
                }

            if (tempCalData != null)
                {
                fos.write("TempCalData: ");
                for (int i = 0; i < tempCalData.length; i++)
                    {
                    fos.write(Double.toString(tempCalData[i]));
                    if (i < tempCalData.length - 1)
                        fos.write(", ");
                    }

                fos.newLine();
                }

            // Writes twelve comma-separated values with no trailing comma; the check against 11
            // assumes the array has exactly twelve slots.
            fos.write("Settings: ");

            for (int i = 0; i < settings.length; i++)
                {
                fos.write("" + settings[i]);

                if (i != 11)
                    fos.write(",");

                }

            fos.newLine();

            // Block rows use ", " as separator; Double.parseDouble in readVersion4 ignores the
            // blanks.
            for (int i = 0; i < blockMatrix.getRowCount(); i++)
                {
                for (int j = 0; j < 11; j++)
                    {
                    fos.write("" + blockMatrix.getValue(i, j));

                    if (j != 11 - 1)
                        fos.write(", ");

                    }

                fos.newLine();
                }

            // First comes the line "type;model", with the model part empty when absent. Then one
            // spectrum per line, set by set, with "null" for empty slots.
            if (calibration != null && saveCalData)
                {
                fos.write("CalData:");
                fos.newLine();
                fos.write(calibration.getModelType() + ";");
                if (calibration.getCompensationModel() != null)
                    fos.write(calibration.getCompensationModel().toString());

                fos.newLine();

                if (calibration.getAllCalSpecs() != null)
                    {
                    for (int i = 0; i < calibration.getAllCalSpecs().length; i++)
                        {
                        for (int j = 0; j < calibration.getAllCalSpecs()[i].length; j++)
                            {
                            if (calibration.getAllCalSpecs()[i][j] != null)
                                fos.write(calibration.getAllCalSpecs()[i][j].serialize());
                            else
                                fos.write("null");

                            fos.newLine();
                            }

                        }

                    }
                }

            // Closing blank line, which also stops readVersion4's spectrum loop.
            fos.newLine();

            fos.flush();
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }

    }

    /**
     * Writes either the mux lines plus optional ChannelLabels, when there is no channelInfo, or
     * the ChannelInfo block plus optional CustomChannelNames. All list lines but the last get a
     * trailing comma, which the mux-line reader uses as its continuation marker. Any exception is
     * reported, and the remaining channel lines are skipped.
     */
    private void writeChannels(BufferedWriter fos)
    {
        try
            {
            if (!hasChannelInfo())
                {
                Vector<String> lines = getMuxLines(true);

                for (int i = 0; i < lines.size(); i++)
                    {
                    fos.write(lines.get(i));

                    // Compares with muxSettings.size(), which equals lines.size() because
                    // getMuxLines builds one line per mux entry.
                    if (i < muxSettings.size() - 1)
                        fos.write(",");

                    fos.newLine();
                    }

                // write channel labels
                if (channelLabels != null && channelLabels.size() > 0)
                    {
                    fos.write("ChannelLabels: ");
                    fos.newLine();

                    for (int[] ictArray : channelLabels.keySet())
                        {
                        for (int i = 0; i < ictArray.length; i++)
                            {
                            // Writes each key number followed by a comma, then the label: key {1,
                            // 2} with label "A" gives "1,2,A".
                            fos.write((ictArray[i]) + ",");
                            }

                        fos.write(channelLabels.get(ictArray));
                        fos.newLine();
                        }

                    }

                }
            else
                {
                // readVersion4 checks for this header before it tries mux-line parsing.
                fos.write("ChannelInfo: ");
                fos.newLine();

                for (int i = 0; i < channelInfo.size(); i++)
                    {
                    fos.write(channelInfo.get(i));

                    if (i < channelInfo.size() - 1)
                        fos.write(",");

                    fos.newLine();
                    }

                // Write custom channel names if available
                if (!(customChannelNames == null || customChannelNames.isEmpty()))
                    {
                    fos.write("CustomChannelNames: ");
                    fos.newLine();

                    for (int i = 0; i < customChannelNames.size(); i++)
                        {
                        fos.write(customChannelNames.get(i));

                        if (i < customChannelNames.size() - 1)
                            {
                            fos.write(",");
                            }
                        fos.newLine();
                        }

                    }

                }

            }
        catch (Exception e)
            {
            MathDspUtils.printWithCaller("Error: channels could not be written " + e.getMessage());
            }

    }

    /**
     * Builds one line per mux entry: the name with spaces removed, or "Channel" for BiSfeHF1710.
     * For the listed names, the values of the port entry at the same index follow. For OrganoPlate
     * devices with a selection panel, each value is written as the channel label of value − 1
     * instead of a number.
     */
    private Vector<String> getMuxLines(boolean removeWhiteSpaceInChannelName)
    {
        Vector<String> lines = new Vector<>();
        OrganoPlateSelectionPanelBase selectionPanel = null;

        if (portSettings.size() > 0 && device != null && device instanceof OrganoPlateDevice && muxSettings.size() > 0)
            {
            // Creates a fresh panel for the first mux name, separate from the device's own panel.
            selectionPanel = OrganoPlateDevice.createSelectionPanelByName(muxSettings.get(0));
            }

        for (int i = 0; i < muxSettings.size(); i++)
            {
            StringBuilder lineBuffer = new StringBuilder();

            if (muxSettings.get(i).equals(("BiSfeHF1710")))
                {
                lineBuffer.append("Channel");
                }
            else
                {
                lineBuffer.append(muxSettings.get(i).replaceAll(" ", ""));
                }

            // Example: MEA with port {1, 2, 3, 4} gives "MEA 1 2 3 4". Names outside this list, or
            // any name when portSettings is empty, get no values.
            if ((muxSettings.get(i).equals("MEA") || muxSettings.get(i).equals("EXTMUX32") || MuxConfig.isExternalLabel(muxSettings.get(i)) || muxSettings.get(i).equals("MUX96") || MuxConfig.isInternalLabel(muxSettings.get(i)) || muxSettings.get(i).equals("ECISadapter") || muxSettings.get(i).equals("SLIDE CHIP ADAPTER") || muxSettings.get(i).equals("SLIDE CHIP ADAPTER 1910") || (muxSettings.get(i).equals("ORGANO PLATE")) || (muxSettings.get(i).equals("ORGANO PLATE 2LANE")) || (muxSettings.get(i).equals("ORGANO PLATE 3LANE")) || (muxSettings.get(i).equals("ORGANO PLATE 3LANE 4003")) || (muxSettings.get(i).equals("ORGANO PLATE 3LANE 6405")) || (muxSettings.get(i).equals("ORGANO PLATE ALIEB 2212")) || (muxSettings.get(i).equals("ORGANO PLATE TESTADAPTER")) || (muxSettings.get(i).equals("ORGANO PLATE 640X")) || (muxSettings.get(i).equals("ORGANO PLATE 640I")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW1 2307")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW2 2307")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW3PO 2405")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW32 2508")) || (muxSettings.get(i).equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")) || (muxSettings.get(i).equals("ORGANO PLATE TRANSWELL 1711")) || (muxSettings.get(i).equals("PIA")) || (muxSettings.get(i).equals("TVIS")) || (muxSettings.get(i).equals("BiSfeHF1710")) || (muxSettings.get(i).equals("Cell-Z-scope 2")) || (muxSettings.get(i).equals("Port")) || (muxSettings.get(i).equals("ORGANO PLATE 3LANE HD")) || muxSettings.get(i).equals("EISfe64ch1907")) && portSettings.size() > 0)
                {
                // Reads portSettings entry i for mux entry i, so the two lists must stay aligned
                // for every listed name.
                for (int pp = 0; pp < portSettings.get(i).length; pp++)

                    if (device != null && device instanceof OrganoPlateDevice && selectionPanel != null)
                        lineBuffer.append(" ").append(selectionPanel.channelLabel(portSettings.get(i)[pp] - 1));
                    else
                        lineBuffer.append(" ").append(portSettings.get(i)[pp]);

                }

            lines.add(lineBuffer.toString());
            }

        return lines;
    }

    public void resetRepeat()
    {
        setRepeatCount(1);
    }

    /**
     * Sets the per-frequency repeat count (column 5) of every setup row; settings[1], the
     * setup-level repeat, is untouched.
     */
    public void setRepeatCount(int count)
    {
        for (int i = 0; i < setupMatrix.size(); i++)
            setupMatrix.setValue(i, 5, count);
    }


    /**
     * Same value as getRowCount: the number of setup rows, not block rows.
     */
    public int getBlockRowCount()
    {
        return setupMatrix.size();

    }

    /**
     * Setups on devices other than Isx3Device2 must match including amplitudes. An Isx3Device2
     * setup also matches when everything else agrees and only the amplitudes or their units
     * differ.
     */
    final public boolean isEquivalentTo(MeasurementSetup2 setup)
    {
        if (!(setup.getDevice() instanceof Isx3Device2))
            return isEquivalentSetup(this, setup, true);
        else if (isEquivalentSetup(this, setup, true))
            return true;
        else if (isEquivalentSetup(this, setup, false) && !(sameAmplitudesAndUnits(this, setup)))
            return true;
        else
            return false;
    }

    public final boolean isSameWithAmp(MeasurementSetup2 setup)
    {
        return isEquivalentSetup(this, setup, true);
    }

    /**
     * Compares the per-block amplitude and amplitude-unit columns of the two block matrices.
     */
    public static boolean sameAmplitudesAndUnits(MeasurementSetup2 s1, MeasurementSetup2 s2)
    {
        if (!Arrays.equals(s1.getAmplitudes(), s2.getAmplitudes()))
            return false;

        if (!Arrays.equals(s1.getAmplitudeUnits(), s2.getAmplitudeUnits()))
            return false;

        return true;
    }


    public final boolean isSameWithoutAmp(MeasurementSetup2 setup)
    {
        return isEquivalentSetup(this, setup, false);
    }

    public MeasurementSetup2 copy()
    {
        return new MeasurementSetup2(this);
    }

    /**
     * Computes the series of time points (in seconds) as function of sampling rate and number of samples.
     */
    public double[] getTimeVector()
    {
        // Concatenates sample times over all rows and repeats without gaps, each step being 1/ADC
        // frequency. Example: a row at 100 kHz with 2 samples and repeat 2 gives 0, 1e-5, 2e-5 and
        // 3e-5 s, and the next row continues from 4e-5. The local timeOffset hides the field of
        // that name.
        double[] timeVector = new double[getTotalSamples()];
        double timeOffset = 0.0;
        int globalIndex = 0;

        for (int p = 0; p < setupMatrix.size(); p++)
            {
            double[] currentRow = getRow(p);
            for (int k = 0; k < (int) currentRow[5]; k++)           // das ist die repeat counter
                {
                for (int j = 0; j < (int) currentRow[2]; j++)
                    {
                    timeVector[globalIndex++] = timeOffset; // time in Sekunden
                    double timeIncrement = 1.0 / currentRow[1];
                    timeOffset += timeIncrement;
                    }

                }

            }

        return timeVector;
    }

    /**
     * Computes the series of time points (in milliseconds) as function of sampling rate and number of samples.
     */
    public final double[] getTimeVectorMs()
    {
        double[] time = getTimeVector();

        for (int i = 0; i < time.length; i++)
            time[i] *= 1000;

        return time;

    }

    final public double getTimeOffset()
    {
        return timeOffset;
    }

    final public void setTimeOffset(double timeOffset)
    {
        this.timeOffset = timeOffset;
    }

    final public double getPhaseOffset()
    {
        return phaseOffset;
    }

    final public void setPhaseOffset(double phaseOffset)
    {
        this.phaseOffset = phaseOffset;
    }

    /**
     * Uses the current time rather than the setup's date. A null format falls back to the
     * inherited DATE_FORMAT.
     */
    final public String buildComment(String dateFormat)
    {
        String overview = "Setup name: " + getName2() + "\n";
        if (dateFormat == null)
            {
            overview += "Start time: " + new SimpleDateFormat(DATE_FORMAT).format(System.currentTimeMillis()) + "\n\n";
            }
        else
            overview += "Start time: " + new SimpleDateFormat(dateFormat).format(System.currentTimeMillis()) + "\n\n";

        overview += "Accelerometer settings: \n";
        overview += "Time Interval [s]: " + (int) accSettings[0] + "\n";
        overview += "Measurement Time [s]: " + (int) accSettings[1] + "\n";
        overview += "Sample Count: " + (int) accSettings[2] + "\n\n";

        return overview;
    }

    public final void clearCalibration()
    {
        this.calibration = null;
    }

    /**
     * Returns the stored array itself, so changes by the caller reach this setup; setTempCalData
     * stores a copy.
     */
    public final double[] getTempCalData()
    {
        return tempCalData;
    }

    /**
     * Stores a copy of the given array; null clears the data.
     */
    public final void setTempCalData(double[] tempCalData)
    {

        if (tempCalData == null)
            {
            this.tempCalData = null;
            return;
            }

        this.tempCalData = new double[tempCalData.length];

        System.arraycopy(tempCalData, 0, this.tempCalData, 0, tempCalData.length);
    }

    public final void clearTempCalData()
    {
        tempCalData = null;
    }

    /**
     * Judged by the first mux entry alone. Plain ORGANO PLATE and ORGANO PLATE TESTADAPTER are not
     * in the list, so parseChannelLine adds their channel in its own branch and not again at its
     * end.
     */
    public final boolean isOrganoPlate()
    {
        return (getMuxSettings().size() > 0 && (getMuxSettings().get(0).equals("ORGANO PLATE 2LANE") || getMuxSettings().get(0).equals("ORGANO PLATE 3LANE") || getMuxSettings().get(0).equals("ORGANO PLATE 3LANE 4003") || getMuxSettings().get(0).equals("ORGANO PLATE 3LANE 6405") || getMuxSettings().get(0).equals("ORGANO PLATE ALIEB 2212") || getMuxSettings().get(0).equals("ORGANO PLATE 3LANE HD") || getMuxSettings().get(0).equals("ORGANO PLATE TRANSWELL 1711") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW1 2307") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW1 2307 GRAFT") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW2 2307") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW3PO 2405") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW32 2508") || getMuxSettings().get(0).equals("ORGANO PLATE UNIFLOW3LANE32COMBINED") || getMuxSettings().get(0).equals("ORGANO PLATE 640I") || getMuxSettings().get(0).equals("ORGANO PLATE 640X")));
    }

    /**
     * Custom names take precedence over channelInfo; isEquivalentSetup compares this result.
     */
    private List<String> getChannelNames()
    {
        if (customChannelNames != null && !customChannelNames.isEmpty())
            return customChannelNames;

        return channelInfo;
    }

    private boolean hasChannelInfo()
    {
        if (channelInfo != null && !channelInfo.isEmpty())
            return true;

        return false;
    }

    /**
     * Delegates to copy, so the clone has the same mix of deep and shallow copies as the copy
     * constructor.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
