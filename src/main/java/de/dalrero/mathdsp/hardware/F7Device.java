/*
 * Models an F7-based system whose front end is an Isx3Device2 built with fixed tag 0x81 and fixed
 * firmware info. handleFrame dispatches incoming frames by tag: generic frames go to the base
 * parser, version frames rebuild the hardware and firmware info, 0xB8 frames are forwarded to the
 * front end, and 0xCE metadata frames drive a session state. That state is startTime, which
 * anchors marker times, and the markers list, to which each session start (command 0x01 or 0x05)
 * appends a new Signal. Command 0x03 adds a sample to the newest marker signal. getMainSetup stays
 * null until createMainSetup has run.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * F7 based system with an ISX-3 front end. Metadata frames (tag 0xCE) start
 * and end sessions and add markers with their time relative to the session
 * start.
 */
public final class F7Device extends Device {

    private static final int deviceSystemType = DeviceType.F7_BASED_SYSTEMS.getProjectId();
    /**
     * Created by the constructors through initFrontEnd and replaced by nothing else, so
     * getFrontEnd never returns null after construction.
     */
    private Isx3Device2 frontEnd = null;
    private MeasurementSetup2 mainSetup;
    /**
     * Start of the current session, or null when no start time is known; a 0x03 marker is only
     * recorded while this is set, and its time is in seconds relative to it.
     */
    private Calendar startTime = null;
    /**
     * One Signal per session start, kept across sessions until clearMarkers; 0x03 frames always
     * add to the last entry.
     */
    private ArrayList<Signal> markers = new ArrayList<>();

    /**
     * The tag argument is not used; the base device always gets tag 0.
     */
    public F7Device(int tag, DeviceHardwareInfo deviceID) {
        super(0, deviceID, F7Device.deviceSystemType);
        this.initFrontEnd();
    }

    public F7Device(int tag, DeviceFirmwareInfo deviceID2) {
        super(0, deviceID2, F7Device.deviceSystemType);
        this.initFrontEnd();
    }

    private void initFrontEnd() {
        final int frontEndTag = 0x81;
        final DeviceFirmwareInfo frontEndFirmwareInfo
                = new DeviceFirmwareInfo("01-000B-00BC-0807-02-0059-0059-0059-0000");
        this.frontEnd = new Isx3Device2(frontEndTag, frontEndFirmwareInfo);
    }

    public final Isx3Device2 getFrontEnd() {
        return this.frontEnd;
    }

    /**
     * build the output option command (0xCF) for the given option
     */
    public static int[] buildCommand(final int option) {
        // Frame layout is tag, length, payload, tag; e.g. option 2 gives {0xCF, 0x01, 0x02, 0xCF}.
        int[] out = new int[4];
        out[0] = 0xCF;
        out[1] = 0x01;
        out[2] = option;
        out[3] = 0xCF;
        return out;
    }

    /**
     * get current measurement setup
     */
    public final MeasurementSetup2 getMainSetup() {
        return this.mainSetup;
    }

    /**
     * create the main measurement setup
     */
    public final MeasurementSetup2 createMainSetup() {
        // Builds a one-block setup on the front end from these fixed values; the frequency table
        // has one row that is left null.
        final double threshold = 10000;
        final double ohm = 300000;
        final int channelMask = 31;
        final int readingsPerBlock = 1;
        final double blocksPerSecond = 1;
        final int pll = 250;
        final int block = 0;

        int[][] frequencyTable = null;
        // If the constructor throws, the stack trace is printed and the following calls act on
        // whatever mainSetup held before.
        try {
            frequencyTable = new int[1][];
            this.mainSetup = new MeasurementSetup2(this.frontEnd, block, 1, "MAIN PORT", frequencyTable, 1, 1, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mainSetup.addBlock(threshold, ohm, channelMask, readingsPerBlock, blocksPerSecond, pll, block, 0.0, 0.0, 0.0);
        this.mainSetup.setName("Measurement");
        return this.mainSetup;
    }

    @Override
    public final boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
        // Returns false for every tag, including frames that were handled.
        if (tag == 0x18) {
            if (!super.parseGenericFrame(data)) {
                this.parseGenericFrame(data);
            }
        } else if (tag == 0xDF) {
            MathDspUtils.printTimestamped("implement parseDebugData in F7ct1907 " + MathDspUtils.intsToHex(data));
        } else if (tag == 0xD2) // Version data
        {
            // data[0..8] - hardware info
            int[] deviceId = new int[9];
            // The nine hardware-info values are wrapped as 0x17, 0x09, data[0..8], 0x17, the same
            // tag, length, payload, tag layout the command builders here produce, before
            // DeviceHardwareInfo.parse reads them.
            System.arraycopy(data, 0, deviceId, 0, deviceId.length);
            int[] prepended = MathUtil.concat(new int[]{0x17, 0x09}, deviceId);
            int[] tailed = MathUtil.concat(prepended, new int[]{0x17});
            this.hardwareInfo = DeviceHardwareInfo.parse(tailed);
            this.firmwareInfo.setFpgaFirmware(this.hardwareInfo.getControlRevision(), this.hardwareInfo.getSerialExtra(), this.hardwareInfo.getProject());

            // data[9] - Version data identifier
            if (data[9] != 1) {
                MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
            } else {
                // data[10..14] - version number
                final int majorRev = data[10];
                // Minor and engineering revisions are big-endian 16-bit values; e.g. data[11] =
                // 0x01 and data[12] = 0x2C give 256 + 44 = 300.
                final int minorRev = (data[11] << 8) + data[12];
                final int engineeringRev = (data[13] << 8) + data[14];
                if (this.firmwareInfo != null) {
                    this.firmwareInfo.setArmFirmware(minorRev, engineeringRev, majorRev);
                }
            }
        } else if (tag == 0xB8) {
            // Front-end data frames are passed on unchanged and the front end's return value is
            // dropped.
            this.frontEnd.handleFrame(tag, data);
        } else if (tag == 0xCE) {
            // metadata frame: data[0] is the command, followed by a timestamp
            // (data[1..6]) or a measurement id (data[1..4])
            if (data != null && data.length > 0) {
                // parseTimestamp reads data[1..6], hence the length check. Every such frame
                // updates the front-end timestamp, but only the first one after startTime was
                // cleared sets startTime.
                if ((data[0] == 0x02) && (data.length > 6)) // start timestamp
                {
                    this.frontEnd.setTimestamp(parseTimestamp(data).getTime());
                    if (this.startTime == null) {
                        this.startTime = parseTimestamp(data);
                    }
                } else if (data[0] == 0x01) // session started
                {
                    System.out.println("Start session an");
                    this.frontEnd.resetMarkers();
                    // Unlike command 0x02, command 0x01 overwrites the start time; a frame
                    // without a timestamp clears it, so a following 0x02 frame sets it.
                    this.startTime = (data.length > 6) ? parseTimestamp(data) : null;
                    // Each session start appends a fresh marker signal, so markers grows by one
                    // per session.
                    Signal marker = new Signal("Marker");
                    marker.setLabels("Time in s", "Marker");
                    this.markers.add(marker);
                } else if (data[0] == 0x03) {
                    this.frontEnd.markNextSpectrum();
                    // Markers are rejected until a start time exists, e.g. after a 0x05 or 0x04
                    // frame until the next 0x02 frame.
                    if (this.startTime != null && this.markers.size() > 0) {
                        if (data.length < 7) {
                            // Without a timestamp the marker is placed at time 0; the sample value
                            // is data[0], which is always 3 here.
                            this.markers.get(this.markers.size() - 1).addSample(0, data[0]);
                        } else {
                            // Example: start 10:00:00 and marker 10:01:30 give 90000 ms / 1000 =
                            // 90.0 s.
                            this.markers.get(this.markers.size() - 1).addSample((parseTimestamp(data).getTimeInMillis() - this.startTime.getTimeInMillis()) / 1000., data[0]);
                        }
                    } else {
                        MathDspUtils.printTimestamped("get Marker without start time stamp");
                    }
                } else if (data[0] == 0x05) {
                    this.frontEnd.resetMarkers();
                    this.startTime = null;
                    // parseMeasurementId returns -1 for frames shorter than five entries, and that
                    // -1 then becomes both the front-end marker id and part of the signal name.
                    this.frontEnd.setMarkerId(parseMeasurementId(data));
                    Signal marker;
                    marker = new Signal("Marker " + parseMeasurementId(data));
                    marker.setLabels("Time in s", "Marker");
                    this.markers.add(marker);
                } else if (data[0] == 0x04) {
                    // Command 0x04 is logged and then ends the session: front-end markers are
                    // reset and startTime is cleared.
                    MathDspUtils.printTimestamped("not parsed metadata " + MathDspUtils.intsToHex(data));

                    this.frontEnd.resetMarkers();
                    this.startTime = null;
                } else {
                    MathDspUtils.printTimestamped("not parsed metadata " + MathDspUtils.intsToHex(data));
                }
            }
        } else {
            System.out.println("parse data should be implemented for " + MathDspUtils.intsToHex(data) + " , tag " + MathDspUtils.intsToHex(new int[]{tag}));
        }

        return false;
    }
    
    /**
     * Empties the marker list that getMarkers returns; it does not touch startTime or the front
     * end.
     */
    public final void clearMarkers() {
        this.markers.clear();
    }

    /**
     * Reads data[1..6] as year, month, day, hour, minute and second into a Calendar in the default
     * time zone; callers must ensure data has at least seven entries.
     */
    private static Calendar parseTimestamp(int[] data) {
        final int offsetYear = 1;
        final int offsetMonth = 2;
        final int offsetDay = 3;
        final int offsetHrs = 4;
        final int offsetMin = 5;
        final int offsetSec = 6;

        // Year is an offset from 2000; e.g. 24 gives 2024. Month counts from 1, Calendar's months
        // from 0.
        final int year = 2000 + data[offsetYear];
        final int month = data[offsetMonth] - 1;
        final int day = data[offsetDay];
        final int hrs = data[offsetHrs];
        final int min = data[offsetMin];
        final int sec = data[offsetSec];

        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hrs, min, sec);
        return c;
    }

    /**
     * Reads data[1..4] as a big-endian 32-bit id; e.g. 0x00, 0x00, 0x01, 0x02 give 258. A data[1]
     * of 0x80 or more yields a negative id through int overflow.
     */
    private static int parseMeasurementId(int[] data) {
        if (data.length < 5) {
            MathDspUtils.printTimestamped("data length to small for parseMeasurementID" + MathDspUtils.intsToHex(data));
            return -1;
        }
        return (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
    }

    /**
     * return all collected markers
     */
    public final ArrayList<Signal> getMarkers() {
        return this.markers;
    }

    /**
     * This device supplies no mux configuration, channel map, ADC commands or ADC controller, so
     * all four getters return null.
     */
    @Override
    public final MuxConfig getMuxConfig() {
        return null;
    }

    @Override
    public final ChannelMap getChannelMapper() {
        return null;
    }

    @Override
    public final AdcCommands getAdcCommands() {
        return null;
    }

    @Override
    public final AdcController getAdcController() {
        return null;
    }

    /**
     * PLL settings have no effect on this device.
     */
    @Override
    public final void setPll(int pll) {
    }

    @Override
    public final double getPointDelay(double pointDelay) {
        // Clamps the delay to at most 200 and turns anything below 0.000000288, negatives
        // included, into 0; e.g. 250 gives 200, 0.0000001 gives 0 and 0.5 stays 0.5.
        final double maxDelay = 200;
        final double minDelay = 0.000000288;

        double delay = pointDelay > maxDelay ? maxDelay : pointDelay;
        delay = delay < minDelay ? 0 : delay;

        return delay;
    }

    @Override
    public final void openSetDeviceIdDialog(TesterBase tester) {
    }

    @Override
    public final int getMaxFrequencyCount() {
        final int numberOfFrequencies = 128;
        return numberOfFrequencies;
    }

    @Override
    public final int getMaxRepeatCount() {
        // The repeat limit is 0x400, i.e. 1024.
        final int bitMask = 0x400;
        return bitMask;
    }


    @Override
    public final Device copy() {
        // The copy gets a new front end from the constructor and a DeviceHardwareInfo built from
        // this one; mainSetup, startTime and markers start empty.
        F7Device copy = new F7Device(0, this.getFirmwareInfo());
        copy.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        return copy;
    }

    @Override
    public final String toString() {
        return "F7ct1907";
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * This device produces no raw frames and returns null.
     */
    @Override
    public final byte[][] getRawFrames() {
        return null;
    }
}
