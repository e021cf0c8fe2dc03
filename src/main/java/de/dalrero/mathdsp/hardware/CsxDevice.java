/*
 * Turns frames received from the device into measurement data, and builds the int-array command
 * frames sent to it. handleFrame checks the option byte. Generic, event, status and device-info
 * frames go to their parsers. 0x8F time samples are appended to the Signal array that applySetup
 * creates. 0xB5 replies update per-index observables or the two measured values. Any other option
 * goes to the first added sub-device; with none added, 0xB8 frames fill pending rows, assemble EIS
 * spectra or raise the stopped flag. applySetup must run before time-data or EIS frames arrive,
 * because those parsers read the signals, frequencies and maps it creates.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.csx.SettingsStore;
import de.dalrero.mathdsp.mathdsp.datatypes.sweep.FrequencySweep;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public final class CsxDevice extends MutaFuFDevice {

    
    /**
     * Project id of the CSX_64 device type, handed to the base constructor.
     */
    private static final int deviceCode = DeviceType.CSX_64.getProjectId();                                    

    /**
     * Converts a signed 16-bit ADC count to a value: 20 / 65536 is about 0.000305 per count, so
     * -32768 maps to -10.0 and 32767 to about 9.9997.
     */
    private final double adcScale = 20.0 /  ( Math.pow(2, 16) );

    /**
     * Sub-devices; once this list is non-empty, handleFrame hands every option byte it does not
     * match itself to the first entry, so 0xB8 and 0xEB frames are then no longer parsed here.
     */
    private final ArrayList<Device> devices = new ArrayList<>();

    /**
     * One observable per float in a 0xB5/0x81 frame; index k holds the k-th float, and the list
     * grows on demand.
     */
    private final ArrayList<Observable2<Double>> dataChannels = new ArrayList<>();

    private final DdsControl controller;

    /**
     * Created by applySetup for time-data setups, two per selected channel; stays null until then,
     * so 0x8F frames need that setup first.
     */
    private Signal[] signals = null;

    private BaseSetup setup = null;

    /**
     * Spacing of time-data samples, taken from the setup; NaN until applySetup sets it, which
     * makes every x position NaN.
     */
    private double sampleInterval = Double.NaN;

    /**
     * Set by the first 0x81 data frame and cleared again only by clearDataChannels.
     */
    private boolean dataReady = false;  

    /**
     * Values from the last 0x85 reply; NaN means no reply since construction or resetMeasured.
     */
    private double measuredA = Double.NaN;
    private double measuredB = Double.NaN;

    /**
     * Single-permit semaphore guarding pendingData in addData and clearPending.
     */
    private Semaphore lock;
    /**
     * Rows of ten doubles decoded from 0xB8/0x2 frames.
     */
    private Vector<double[]> pendingData;

    /**
     * One Complex array per channel combination, with one slot per frequency; indexByChannels
     * gives the list position, eisTimes holds matching timestamps, and countByChannels counts how
     * many slots are filled.
     */
    private ArrayList<Complex[]> eisData ;
    private List<long[]> eisTimes;
    private HashMap<List<Integer>, Integer> indexByChannels;
    private HashMap<List<Integer>, Integer> countByChannels;
    /**
     * Sweep frequencies built by initEis; their count decides when a spectrum is complete.
     */
    private double[] frequencies;

    /**
     * Raised by the single-byte 0xB8 stop frame; applySetup drops its listeners and resets it to
     * false.
     */
    private Observable2<Boolean> stopped = new Observable2(false);

    /**
     * Wall-clock time of the last applySetup; EIS timestamps are added to it to date each
     * spectrum.
     */
    private long startTime;

    /**
     * folder prefix of the files saved from this device
     */
    private String fileNamePrefix;

    public CsxDevice(int deviceId, DeviceFirmwareInfo deviceInfo) {
        super(deviceId, deviceInfo, deviceCode);

        controller = new DdsControl28Bit(223, 1, 900, this);

        // The channel list is still empty here, so this only makes sure dataReady starts as false.
        this.clearDataChannels();

        this.pendingData = new Vector<double[]>();
        this.lock = new Semaphore(1);
        this.fileNamePrefix = "CSX/";
    }

    /**
     * Builds a new array on each call, so a caller changing it does not affect other callers.
     */
    public final static byte[] getHeader() {
        return new byte[]{-46, 0, -46};
    }

    /**
     * Ids follow the parseDac codes for DAQ_HR, DAQ_HS and B_1 to B_8, in that order.
     */
    public final static int[] getChannelIds() {
        return new int[]{2, 1, 3, 4, 5, 6, 7, 8, 9, 10};
    }


    /**
     * FRONTEND has no case in parseDac, so it parses to -1.
     */
    public final static String[] getDacNames() {
        return new String[]{"DAQ_HR", "DAQ_HS", "FRONTEND", "B_1", "B_2", "B_3", "B_4", "B_5", "B_6", "B_7", "B_8"};
    }


    /**
     * parseTiaRange maps these labels to 1 to 8 in this order.
     */
    public final static String[] getTiaRanges() {
        return new String[]{"100R", "1kR", "10kR", "100kR", "1MR", "10MR", "100MR", "1GR"};
    }


    /**
     * parseInaRange maps these labels to 1 to 4 in this order.
     */
    public final static String[] getInaRanges() {
        return new String[]{"x1", "x10", "x100", "x1000"};
    }


    /**
     * parseBank maps these names to 0 to 7, while parseDac maps the same names to 3 to 10.
     */
    public final static String[] getBankNames() {
        return new String[]{"B_1", "B_2", "B_3", "B_4", "B_5", "B_6", "B_7", "B_8"};
    }


    public final static String[] getModes() {
        return new String[]{"NoCtrl", "Galvanostat", "Potentiostat"};
    }


    public final static String[] getBandwidths() {
        return new String[]{"High", "Normal", "Low"};
    }


    /**
     * The list index is not the code: parseIntegrator maps "Off" to 0 and "On" to 1.
     */
    public final static String[] getIntegratorStates() {
        return new String[]{"On", "Off"};
    }


    public final static String[] getSnubberStates() {
        return new String[]{"On", "Off"};
    }


    /**
     * Codes feed the ctrlAmpBW argument of buildBankCmd; unknown text gives -1, and a null
     * argument throws NullPointerException from the String switch.
     */
    public final static int parseBandwidth(String bw) {
        switch (bw) {
            case "High":
                return 0;
            case "Normal":
                return 1;
            case "Low":
                return 2;
            default:
                return -1;
        }
    }


    /**
     * In buildBankCmd, code 0 clears the 0x08 bit of the bank control byte, and 1 leaves it set.
     */
    public final static int parseIntegrator(String integ) {
        switch (integ) {
            case "Off":
                return 0;
            case "On":
                return 1;
            default:
                return -1;
        }
    }


    /**
     * In buildBankCmd, code 1 clears the 0x04 bit of the bank control byte, and 0 leaves it set.
     */
    public final static int parseSnubber(String snubber) {
        switch (snubber) {
            case "Off":
                return 0;
            case "On":
                return 1;
            default:
                return -1;
        }
    }


    /**
     * Codes go to buildDacReadCmd and buildDacWriteCmd, where 2 and 1 select their own byte layout
     * and scaling.
     */
    public final static int parseDac(String dac) {
        switch (dac) {
            case "DAQ_HR":
                return 2;
            case "DAQ_HS":
                return 1;
            case "B_1":
                return 3;
            case "B_2":
                return 4;
            case "B_3":
                return 5;
            case "B_4":
                return 6;
            case "B_5":
                return 7;
            case "B_6":
                return 8;
            case "B_7":
                return 9;
            case "B_8":
                return 10;
            default:
                return -1;
        }
    }


    /**
     * Codes are 1-based because buildChannelCmd subtracts one before packing the bits.
     */
    public final static int parseTiaRange(String tiaRange) {
        switch (tiaRange) {
            case "100R":
                return 1;
            case "1kR":
                return 2;
            case "10kR":
                return 3;
            case "100kR":
                return 4;
            case "1MR":
                return 5;
            case "10MR":
                return 6;
            case "100MR":
                return 7;
            case "1GR":
                return 8;
            default:
                return -1;
        }
    }


    /**
     * Codes are 1-based; buildChannelCmd shifts the code minus one into the upper nibble.
     */
    public final static int parseInaRange(String inaRange) {
        switch (inaRange) {
            case "x1":
                return 1;
            case "x10":
                return 2;
            case "x100":
                return 3;
            case "x1000":
                return 4;
            default:
                return -1;
        }
    }


    /**
     * Zero-based, unlike parseDac, which maps the same names to 3 to 10.
     */
    public final static int parseBank(String bankString) {
        switch (bankString) {
            case "B_1":
                return 0;
            case "B_2":
                return 1;
            case "B_3":
                return 2;
            case "B_4":
                return 3;
            case "B_5":
                return 4;
            case "B_6":
                return 5;
            case "B_7":
                return 6;
            case "B_8":
                return 7;
            default:
                return -1;
        }
    }


    /**
     * In buildBankCmd, mode 0 clears bit 0x80, mode 1 clears bit 0x02, and mode 2 leaves both set.
     */
    public final static int parseMode(String mode) {
        switch (mode) {
            case "NoCtrl":
                return 0;
            case "Galvanostat":
                return 1;
            case "Potentiostat":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * After the first call, handleFrame forwards unmatched option bytes to the first device added.
     */
    public final void addDevice(Device device) {
        this.devices.add(device);
    }

    /**
     * Returns the live list, so changes by the caller affect frame routing.
     */
    public final ArrayList<Device> getDevices() {
        return this.devices;
    }

    public final boolean hasDevices() {
        if (this.devices.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns true when the frame was consumed. The order of the checks matters: the option bytes
     * this class knows are tested first, then delegation to a sub-device, and only then 0xB8 and
     * 0xEB.
     */
    @Override
    public final boolean handleFrame(int opt, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException{
        if (opt == 24) {
        	return parseGenericFrame(data);
        } else if (opt == 29) {

        	return parseEventBuffer(data);

        } else if (opt == 7) {
        	return parseSystemStatus(data);

        } else if (opt == 208) {
            // The device-info payload is decoded by handleDeviceInfo.
            return handleDeviceInfo(data);
        } else if (opt == 0x8F) {
            // Each sample is placed at the x position sampleInterval times the current length of the
            // first signal, so applySetup must have run with a time-data setup first.
            double signLength = this.sampleInterval * this.signals[0].getLength();
            int signCount = 0;
            double curSample = 0;
            // Samples are big-endian byte pairs starting at index 2, one per signal in order; a
            // count of -32768 becomes -10.0 through adcScale.
            for (int d = 2; d < data.length; d += 2) {
                int value = (data[d] << 8) + data[d + 1];
                curSample = this.adcScale * MathDspUtils.toSignedInt(value, 16);
                // Pairs beyond the number of signals are logged rather than stored.
                if (signCount < signals.length) {
                    this.signals[signCount++].addSample(signLength, curSample);
                } else {
                    MathDspUtils.printTimestamped("parseFpgaTimeData more data as expected " + MathDspUtils.intsToHex(data));
                }
            }
            return true;

        } else if (opt == 0XD2) {
            return handleDeviceInfo(data);
        } else if (opt == 0xB5) {
            int ind = 0;
            // ind becomes 1 here, and the check further down starts again from data[0].
            if (data.length > 4) {
                ind++;
                switch (data[0]) {
                    case 0x81:
                        ind++;
                        // float values, four bytes each, after a two-byte header
                        int dataLen = (((data.length) - 2) / 4);
                        for (int k = 0; k < dataLen; k++) {
                            // The four bytes form the big-endian IEEE bit pattern that
                            // Float.intBitsToFloat decodes.
                            int value = (data[ind++] << 24)
                                    + (data[ind++] << 16)
                                    + (data[ind++] << 8)
                                    + (data[ind++]);

                            double exportValue = Float.intBitsToFloat(value);

                            // Existing observables are kept and updated rather than replaced, so
                            // listeners attached to them stay valid.
                            if (this.dataChannels.size() < k + 1) {
                                this.dataChannels.add(new Observable2<Double>(0.0));
                            }
                            this.dataChannels.get(k).set2(exportValue);

                        }
                        if (!this.dataReady) {
                            this.dataReady = true;
                        }
                        return true;

                }
            }

            // The 0x85 reply carries two big-endian floats in data[1..4] and data[5..8], so it
            // needs at least nine entries. Other 0xB5 frames fall through and still return true.
            if (data.length > 8 ) {
                ind = 0;
                if (data[ind++] == 0x85) {
                    int value = (data[ind++] << 24)
                            + (data[ind++] << 16)
                            + (data[ind++] << 8)
                            + (data[ind++]);
                    this.measuredA = Float.intBitsToFloat(value);

                    value = (data[ind++] << 24)
                            + (data[ind++] << 16)
                            + (data[ind++] << 8)
                            + (data[ind]);
                    this.measuredB = Float.intBitsToFloat(value);
                }

            }
            return true;

        } else if (!this.devices.isEmpty()) {
            // Any option byte not matched above goes to the first sub-device, which decides the
            // return value.
            return this.devices.get(0).handleFrame(opt, data);
        } else {
            if (opt == 0xB8) {
                if (data[0] == 0x2) {
                    // Step number is 16 bits from data[1..2]; the time comes from the four bytes
                    // data[3..6]. The frame needs at least 27 entries.
                    double stepNr = (data[1] << 8) + data[2];
                    double time_ = (data[3] << 24) + (data[4] << 16) + (data[5] << 8) + data[6];
                    double rangeA = data[7];
                    double rangeB = data[8];
                    double rangeR = data[9];
                    double rangeWS = data[10];
                    double rmsA = Float.intBitsToFloat((data[11] << 24) + (data[12] << 16) + (data[13] << 8) + data[14]);
                    double rmsB = Float.intBitsToFloat((data[15] << 24) + (data[16] << 16) + (data[17] << 8) + data[18]);
                    double rmsR = Float.intBitsToFloat((data[19] << 24) + (data[20] << 16) + (data[21] << 8) + data[22]);
                    double rmsWS = Float.intBitsToFloat((data[23] << 24) + (data[24] << 16) + (data[25] << 8) + data[26]);

                    String string = stepNr + "\t" + time_ + "ms\t" + rangeA + "\t" + rangeB + "\t" + rangeR + "\t" + rangeWS + "\t" + rmsA + "\t" + rmsB + "\t" + rmsR + "\t" + rmsWS;

                    // Row layout: step, time, the four ranges, then the four RMS values in the
                    // same A, B, R, WS order.
                    double[] dataSet = new double[10];
                    dataSet[0] = stepNr;
                    dataSet[1] = time_;
                    dataSet[2] = rangeA;
                    dataSet[3] = rangeB;
                    dataSet[4] = rangeR;
                    dataSet[5] = rangeWS;
                    dataSet[6] = rmsA;
                    dataSet[7] = rmsB;
                    dataSet[8] = rmsR;
                    dataSet[9] = rmsWS;
                    this.addData(dataSet);
                    return true;
                } else if (data[0] == 0x1) {
                    // EIS point layout: option byte, channel-identifier elements, four-byte
                    // timestamp, two skipped bytes, then the real and imaginary parts as two
                    // big-endian floats.
                    int position = 1;
                    ArrayList<Integer> measurementIndifier = new ArrayList<Integer>();

                    // Starts from the length minus the option byte, 8 float bytes and 4 timestamp
                    // bytes. Above 4, it subtracts the 2 skipped bytes and the extra byte of the
                    // two-byte first element. Example: 20 entries give 7, then 4 elements at
                    // positions 1-2, 3, 4 and 5; timestamp at 6-9; skip 10-11; floats at 12-19.
                    int elementCount = (data.length - 1 - 8 - 4);

                    if (elementCount > 4) {
                        elementCount -= 2;
                        elementCount -= 1;
                    }

                    // the first element takes two bytes, all others one
                    for (int index = 0; index < elementCount; index++) {

                        int curData = data[position++];
                        if (index == 0) {
                            curData = (curData << 8) + data[position++];
                        }
                        measurementIndifier.add(curData);
                    }

                    // Used as a millisecond offset from startTime when the spectrum's Date is
                    // built.
                    long timeStamp = (data[position++] << 24) + (data[position++] << 16) + (data[position++] << 8) + data[position++];

                    // two bytes that are not evaluated
                    position++;
                    position++;

                    // The identifier list is the map key, and list equality applies, so the same
                    // values in the same order always reach the same slot.
                    if (!this.indexByChannels.containsKey(measurementIndifier)) {
                        this.indexByChannels.put(measurementIndifier, this.eisData.size());
                        this.eisData.add(new Complex[this.frequencies.length]);
                        this.eisTimes.add(new long[this.frequencies.length]);
                        this.countByChannels.put(measurementIndifier, 0);
                    }

                    int raw_real = (data[position++] << 24) + (data[position++] << 16) + (data[position++] << 8) + data[position++];
                    int raw_imag = (data[position++] << 24) + (data[position++] << 16) + (data[position++] << 8) + data[position++];

                    // The n-th point received for a combination goes to frequency index n.
                    int count = this.countByChannels.get(measurementIndifier);

                    this.eisData.get(this.indexByChannels.get(measurementIndifier))[count] = new Complex(Float.intBitsToFloat(raw_real), Float.intBitsToFloat(raw_imag));
                    this.eisTimes.get(this.indexByChannels.get(measurementIndifier))[count] = timeStamp;
                    count++;
                    this.countByChannels.put(measurementIndifier, count);

                    // a spectrum is complete once every frequency has a value
                    if (count == this.frequencies.length) {

                        long[] curTimes = this.eisTimes.get(this.indexByChannels.get(measurementIndifier));
                        // The spectrum is dated by the timestamp of its last frequency point.
                        long lastTime = curTimes[curTimes.length - 1];
                        long absoluteTime = startTime + lastTime;

                        // The arrays are cloned because the next sweep for this combination
                        // overwrites the same arrays.
                        FrequencySpectrum spectrum = new FrequencySpectrum(this.eisData.get(this.indexByChannels.get(measurementIndifier)).clone(), this.frequencies.clone());
                        // A combination [3, 1, 2] is named "3-1-2".
                        spectrum.setRecording(joinChannels(measurementIndifier));
                        spectrum.setName(joinChannels(measurementIndifier));
                        spectrum.setChannelName("");
                        spectrum.date = new Date(absoluteTime);
                        this.addSpectra(new FrequencySpectrum[] {spectrum});

                        // Resetting the counter makes the next sweep start again at frequency
                        // index 0.
                        this.countByChannels.put(measurementIndifier, 0);
                    }
                    return true;
                } else if (data[0] == 0x0 && data.length == 1) {
                    this.stopped.set2(true);
                    MathDspUtils.printTimestamped("measurement stoped from device parsed");
                    return true;
                } else {
                    MathDspUtils.printTimestamped("parse measurement data is not implemented for this optionbyte " + data[0]);
                    return false;
                }
            } else if (opt == 0xEB) {
                // The 0xEB frame is parsed, but the method still returns false below.
                this.parseExtensionFrame(data);
            }
            return false;
        }
    }

    /**
     * Returns true at once for an empty frame; every other frame goes to the base-class parser.
     */
    @Override
    protected final boolean parseGenericFrame(int[] data) throws MessageException, TimeoutException,
            ConnectionException, DeviceException, ChannelException, CommandException {
        // An empty frame is accepted without the base class handling.
        if (data.length == 0) {
            return true;
        }
		return super.parseGenericFrame(data);
    }

    /**
     * Joins the values with "-" between them, so [1, 2, 3] gives "1-2-3" and an empty list gives
     * "".
     */
    private static String joinChannels(ArrayList<Integer> channelCombi) {
        String str = "";
        for (int i = 0; i < channelCombi.size(); i++) {
            if (i != 0) {
                str += "-";
            }
            str += channelCombi.get(i);
        }
        return str;
    }

    /**
     * Clearing to NaN lets a caller tell whether a 0x85 reply arrived after this call.
     */
    public final void resetMeasured() {
        this.measuredA = Double.NaN;
        this.measuredB = Double.NaN;
    }

    public final double getMeasuredA() {
        return this.measuredA;
    }

    public final double getMeasuredB() {
        return this.measuredB;
    }

    /**
     * Listeners are disposed before the list is cleared so observers of the old channels are
     * released; the next 0x81 frame creates fresh observables.
     */
    public final void clearDataChannels() {
        for (int i = 0; i < dataChannels.size(); i++) {
			this.dataChannels.get(i).disposeListeners();
		}
        this.dataChannels.clear();
		this.dataReady = false;
	}

    public final boolean isDataReady() {
        return this.dataReady;
    }

    /**
     * Returns the live list, which handleFrame grows and clearDataChannels empties.
     */
    public final List<Observable2<Double>> getDataChannels() {
        return this.dataChannels;
    }

    /**
     * The first nine bytes are wrapped in the prefix {23, 9} and suffix {23} to form the input for
     * DeviceHardwareInfo.parse. Its values set the FPGA firmware info. When data[9] is 0x01,
     * data[10..14] give the ARM project id and the 16-bit firmware and build numbers, so the frame
     * needs at least 15 entries.
     */
    private boolean handleDeviceInfo(int[] data) {
        int[] fpgaData = new int[9];
        System.arraycopy(data, 0, fpgaData, 0, 9);

        DeviceHardwareInfo deviceId = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[]{23, 9}, fpgaData), new int[]{23}));
        this.hardwareInfo = deviceId;

        firmwareInfo.setFpgaFirmware(
                this.hardwareInfo.getControlRevision(),
                this.hardwareInfo.getSerialExtra(),
                this.hardwareInfo.getProject()
        );

        if (data[9] == 0x01) {
            int armProjectId = data[10];
            int armFirmware = (data[11] << 8) + data[12];
            int armBuild = (data[13] << 8) + data[14];

            if (firmwareInfo != null) {
                firmwareInfo.setArmFirmware(armFirmware, armBuild, armProjectId);
            }

        } else {
            MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
            // Returns false, but the hardware info and FPGA firmware were already updated above.
            return false;
        }

        return true;
    }

    /**
     * Every call records a new start time and resets the stopped flag, dropping its listeners
     * first so old observers do not see the reset.
     */
    public final void applySetup(BaseSetup setup) {
        this.startTime = System.currentTimeMillis();
        this.setup = setup;
        this.stopped.disposeListeners();
        this.stopped.set2(false);
        if (this.setup instanceof MeasurementSetup_SCX_Timedata) {
            // Shifting left by one doubles the count: 3 selected channels give 6 signals.
            signals = new Signal[((MeasurementSetup_SCX_Timedata) this.setup).getSelectedChannels().size() << 1];

            StringBuilder sigName = new StringBuilder();
            Integer[] channel = null;

            this.sampleInterval = ((MeasurementSetup_SCX_Timedata) this.setup).getContactBoard();
            // two signals (A and B) per selected channel
            for (int k = 0; k < signals.length; k++) {
                if (k % 2 == 0) {
                    // The channel is read only on even k, so each A/B pair shares one channel
                    // entry.
                    channel = ((MeasurementSetup_SCX_Timedata) this.setup).getSelectedChannels().get(k / 2);
                }

                sigName.setLength(0);
                // A channel {1, 2, 3, 4, 5} gives "bank1_2,3,4,5_A", and then "..._B" for the next
                // signal.
                sigName.append("bank" + channel[0] + "_" + channel[1] + "," + channel[2] + "," + channel[3] + "," + channel[4]);
                if (k % 2 == 0) {
                    sigName.append("_A");
                } else if ((k + 1) % 2 == 0) {
                    sigName.append("_B");
                }



                this.signals[k] = new Signal(sigName.toString());


                this.signals[k].enableXAxisTime(true);


            }
        } else if (this.setup instanceof SettingsStore) {
            // Pending rows and channels are cleared; EIS state is rebuilt only when a
            // FrequencySweep setting exists, otherwise the previous EIS maps stay as they were.
            this.clearPending();
            this.clearDataChannels();
            if (((SettingsStore) this.setup).getSettings(FrequencySweep.class) != null) {
                initEis();
            }
        }
    }

    /**
     * Fresh maps make combinations from an earlier setup start over. Only the first sweep is used:
     * a second one is logged and the loop returns, keeping the frequencies taken from the first.
     */
    private void initEis() {
        this.eisData = new  ArrayList<>();
        this.eisTimes = new  ArrayList<>();
        this.indexByChannels = new HashMap<>();
        this.countByChannels = new HashMap<>();

        FrequencySweep[] freqList = ((SettingsStore) this.setup).getSettings(FrequencySweep.class);
        for (int k = 0; k < freqList.length; k++) {
            if (k != 0) {

                MathDspUtils.printTimestamped("more than one frequencyList is not implemented for EIS measurement");
                return;
            }

            // Scale 0 selects linearly spaced frequencies; any other value selects logarithmic
            // spacing.
            if (freqList[0].scale == 0) {
                this.frequencies = MathUtil.linspace(freqList[0].startFrequency, freqList[0].stopFrequency, (int) freqList[0].steps);
            } else {
                this.frequencies = MathUtil.logspace(freqList[0].startFrequency, freqList[0].stopFrequency, (int) freqList[0].steps);
            }

        }

    }

    /**
     * Appends one row while holding the lock.
     */
    private void addData(double[] pData) {
        try {
            this.lock.acquire();
            this.pendingData.addElement(pData);
            this.lock.release();
        } catch (InterruptedException e) {
            this.lock.release();
        }
    }

    /**
     * Returns true once the pending rows are cleared under the lock.
     */
    private boolean clearPending() {
        boolean valid = false;
        try {
            this.lock.acquire();
            if (this.pendingData.size() > 0) {
                this.pendingData.clear();
            }
            this.lock.release();
            valid = true;
        } catch (InterruptedException e) {
            this.lock.release();

        } catch (ArrayIndexOutOfBoundsException e) {
            this.lock.release();
        }
        return valid;
    }

    /**
     * Returns the live array, whose signals 0x8F frames keep filling.
     */
    public final Signal[] getSignals() {
        return this.signals;
    }

    /**
     * The nested frame payload starts at index 4; byte 0x4 in the last position enables and 0x5
     * disables.
     */
    public final static int[] buildStartCmd(boolean enable) {
        int[] data = MathDspUtils.newNestedFrame(138, 0x36, 2);

        data[4] = 0x0;

        if (enable) {
            data[5] = 0x4;
        } else {
            data[5] = 0x5;
        }

        return data;
    }

    /**
     * Each nested frame's third argument sets the payload length that the code fills from index 4:
     * 4, 5, 2 and 4 bytes.
     */
    public final static int[][] buildInitCmds() {
        int[] startFPGA = MathDspUtils.newNestedFrame(138, 0x36, 4);
        int[] spiSettings = MathDspUtils.newNestedFrame(138, 0x36, 5);

        int[] skipBlock = MathDspUtils.newNestedFrame(138, 0x36, 2);
        int[] initFpgaFrequency = MathDspUtils.newNestedFrame(138, 0x36, 4);

        startFPGA[4] = 0x00;
        startFPGA[5] = 0x6;
        startFPGA[6] = 0x00;
        startFPGA[7] = 0x2;

        spiSettings[4] = 0x0;
        spiSettings[5] = 0x6;
        spiSettings[6] = 0x0;
        spiSettings[7] = 0x1;
        spiSettings[8] = 0x0;

        skipBlock[4] = 0x0;
        skipBlock[5] = 0x1;

        initFpgaFrequency[4] = 0x0;
        initFpgaFrequency[5] = 0x2;
        initFpgaFrequency[6] = 0x22;
        initFpgaFrequency[7] = 0x0;



        return new int[][]{startFPGA, spiSettings, skipBlock, initFpgaFrequency};
    }

    /**
     * Frequency word = round(f * 2^28 / 57.5e6). For 1000 Hz it is 4668 (0x123C), so data[6] = 64
     * + 18 = 82, data[7] = 0x3C, data[8] = 64 and data[9] = 0. Each 14-bit half is sent as its
     * high 6 bits plus 64, then its low 8 bits.
     */
    public final static int[] buildFrequencyCmd(double frequency) {
        int[] data = MathDspUtils.newNestedFrame(138, 0x36, 6);

        data[4] = 0x0;
        data[5] = 0x2;

        double arbNumber = Math.pow(2, 28);
        double maxDevViaDDsControl = 57500000;

        int freqWord = (int) Math.round((frequency * arbNumber) / maxDevViaDDsControl);

        // the 28-bit word is sent as two 14-bit halves
        int freqWordX = freqWord & 0x3fff;
        int freqWordY = (freqWord >> 14) & 0x3fff;
        data[6] = 64 + (freqWordX >> 8);
        data[7] = freqWordX & 0xff;
        data[8] = 64 + (freqWordY >> 8);
        data[9] = freqWordY & 0xff;

        return data;
    }

    /**
     * Plain frame with the payload at index 2: sub-command 4 followed by 1 or 0.
     */
    public final static int[] buildFpgaEnableCmd(boolean onOff) {
        int[] data = MathDspUtils.newFrame(181, 2);
        data[2] = 4;

        if (onOff) {
            data[3] = 1;
        } else {
            data[3] = 0;
        }
        return data;
    }

    /**
     * Sub-command 5 followed by two floats; putFloat returns the index after the first float,
     * where the second one goes.
     */
    public final static int[] buildRangeCmd(double lowerValue, double upperValue) {
        int[] data = MathDspUtils.newFrame(181, 9);
        data[2] = 5;

        int index = MeasurementUtils.putFloat(data, 3, lowerValue);
        MeasurementUtils.putFloat(data, index, upperValue);
        return data;
    }

    /**
     * Sub-command 0x85 matches the 0xB5 reply that handleFrame decodes into measuredA and
     * measuredB.
     */
    public final static int[] buildReadCmd() {
        int[] data = MathDspUtils.newFrame(181, 1);
        data[2] = 0x85;

        return data;
    }

    /**
     * Same shape as buildFpgaEnableCmd, with sub-command 3.
     */
    public final static int[] buildSweepCmd(boolean onOff) {
        int[] data = MathDspUtils.newFrame(181, 2);
        data[2] = 3;

        if (onOff) {
            data[3] = 1;
        } else {
            data[3] = 0;
        }
        return data;
    }

    /**
     * Same shape, with sub-command 1.
     */
    public final static int[] buildModeCmd(boolean onOff) {
        int[] data = MathDspUtils.newFrame(181, 2);
        data[2] = 1;

        if (onOff) {
            data[3] = 1;
        } else {
            data[3] = 0;
        }
        return data;
    }

    /**
     * Same shape, with sub-command 2.
     */
    public final static int[] buildPowerCmd(boolean onOff) {
        int[] data = MathDspUtils.newFrame(181, 2);
        data[2] = 2;

        if (onOff) {
            data[3] = 1;
        } else {
            data[3] = 0;
        }
        return data;
    }

    /**
     * For amplitude 0, the unit value is 1.15 * 13.3 / 3.3 ≈ 4.6348; times 4096 gives 18984, and
     * dividing by 5 gives 3796. That yields data[6] = 3796 >> 6 = 59 and data[7] = (3796 & 0x3f)
     * << 2 = 20 << 2 = 80.
     */
    public final static int[] buildAmplitudeCmd(double amplitude) {

        int[] data = MathDspUtils.newNestedFrame(138, 0x37, 4);

        data[4] = 0x00;
        data[5] = 0x1;

        double ampToLegacyUnit = (-1) * (amplitude * 6600.0 / 6147.0 - 1.15) * 13.3 / 3.3;

        // The cast applies to the product before the integer division by 5, so both steps truncate
        // toward zero.
        int ampVal = (int) (ampToLegacyUnit * Math.pow(2,12)) / 5;

        data[6] = (ampVal >> 6) & 0xff;
        data[7] = (ampVal & 0x3f) << 2;

        return data;
    }

    private final static int[] buildBlockCmd(int lenght) {

        return MathDspUtils.newNestedFrame(139, 0x0a, lenght);
    }

    private final static int[] buildMeasureCmd(int lenght) {

        return MathDspUtils.newNestedFrame(135, 0x42, lenght);
    }

    /**
     * The DAC code goes at index 4; DAC 2 gets a different fixed three-byte sequence from all the
     * others.
     */
    public final int[] buildDacReadCmd(int dac) {
        int[] data = this.buildBlockCmd(5);
        data[4] = dac;
        data[5] = 0x01;

        if (dac == 2) {
            data[6] = 0x24;
            data[7] = 0x28;
            data[8] = 0xa0;
        } else {
            data[6] = 0x04;
            data[7] = 0x02;
            data[8] = 0x4a;
        }

        return data;
    }

    /**
     * DAC 2 takes a 20-bit value over three bytes, the others a 16-bit value over two. At 0 V, DAC
     * 2 gives 524287 (0x7FFFF), sent as 0x7F, 0xFF, 0xF0. DAC 1 at 0 V gives 32768, sent as 0x80,
     * 0x00. Another DAC at 2.5 V gives 49152, sent as 0xC0, 0x00.
     */
    public final int[] buildDacWriteCmd(int dac, double voltage) {
        int[] data = this.buildBlockCmd(dac == 2 ? 6 : 5);
        int dacValue;

        if (dac == 2) {
            dacValue = (int) (((voltage - 10) / -4) * ((Math.pow(2, 20) - 1) / 5));
        } else if (dac == 1) {
            dacValue = (int) (((voltage / 2 / 2.5) + 2) * (Math.pow(2, 16) / 4));
        } else {
            dacValue = (int) (((voltage / 2.5) + 2) * (Math.pow(2, 16) / 4));
        }

        data[4] = dac;
        if (dac == 2) {
            data[5] = 0x1;
            data[6] = 0x40;
            data[7] = (dacValue >> 12) & 0xff;
            data[8] = (dacValue >> 4) & 0xff;
            data[9] = (dacValue << 4) & 0xf0;
        } else {
            data[5] = 0x1;
            data[6] = 0x03;
            data[7] = (dacValue >> 8) & 0xff;
            data[8] = dacValue & 0xff;
        }

        return data;
    }

    /**
     * Block frame with a 2-byte payload left as initialised.
     */
    public final int[] buildStatusCmd() {
        return this.buildBlockCmd(2);
    }

    /**
     * Each 1-based channel number minus one has its three bits moved to other positions.
     * channels[0] = 6 gives 5 = 0b101, which becomes 0x10 | 0x40 | 0x80 = 0xD0. tiaRange 8 with
     * inaRange 4 gives 0x07 + 0x30 = 0x37. For inputs 1 to 8 the summed fields use separate bits,
     * so + acts like OR.
     */
    public final int[] buildChannelCmd(int bank, int[] channels, int inaRange, int tiaRange) {
        int[] data = this.buildMeasureCmd(8);
        int ch = 0;
        ch |= (((channels[0] - 1) & 4) << 2);
        ch |= (((channels[0] - 1) & 2) << 4);
        ch |= (((channels[0] - 1) & 1) << 6);
        ch |= 0x80;
        ch &= 0xff;

        int rs = 0x01;
        rs |= (((channels[1] - 1) << 1) & 0xff);

        int ch1 = 0;

        ch1 |= (((channels[2] - 1) & 4) << 2);
        ch1 |= (((channels[2] - 1) & 2) << 4);
        ch1 |= (((channels[2] - 1) & 1) << 6);
        ch1 |= 0x80;
        ch1 &= 0xff;

        int ch2 = 0;

        ch2 |= (((channels[3] - 1) & 4) >> 2);
        ch2 |= (((channels[3] - 1) & 2));
        ch2 |= (((channels[3] - 1) & 1) << 2);
        ch2 |= 0x08;
        ch2 &= 0xff;

        int inaRangeCmd = 0x00;
        inaRangeCmd |= ((inaRange - 1) << 4);

        int tiaRangeCmd = 0;
        tiaRangeCmd |= (((tiaRange - 1) & 4) >> 2);
        tiaRangeCmd |= (((tiaRange - 1) & 2));
        tiaRangeCmd |= (((tiaRange - 1) & 1) << 2);

        tiaRangeCmd &= 0xff;


        data[4] = bank;
        data[5] = 0x01;
        data[6] = 0x05;
        data[7] = 0x44;
        data[8] = 0x84;
        data[9] = rs + ch1;
        data[10] = ch2 + ch;
        data[11] = inaRangeCmd + tiaRangeCmd;


        return data;
    }

    /**
     * Fixed payload; the last three bytes are always zero.
     */
    public final int[] buildResetCmd(int bank, boolean all2Output) {
        int[] data = this.buildMeasureCmd(8);
        data[4] = bank;


        data[5] = 0x01;
        data[6] = 0x05;
        data[7] = 0x44;
        data[8] = 0x8c;
        data[9] = 0x00;
        data[10] = 0x00;
        data[11] = 0x00;

        return data;
    }

    /**
     * Starts from 0xFE and clears bits per argument. Mode 2, bandwidth 0, snubber 0 and integrator
     * 1 leave 0xFE. Mode 0, bandwidth 2, snubber 1 and integrator 0 give 0xFE to 0x7E to 0x5E to
     * 0x5A to 0x52.
     */
    public final int[] buildBankCmd(int bank, int mode, int snubber, int integrator, int ctrlAmpBW, boolean globaleSigGenDisable) {

        int[] data = this.buildMeasureCmd(6);

        data[4] = bank;
        data[5] = 0x01;
        data[6] = 0x03;
        data[7] = 0x30;
        data[8] = 0x01;

        // every control bit starts set and is cleared as needed
        data[9] = 0xfe;

        if (globaleSigGenDisable) {
            data[9] &= 0xbf;
        }



        if (mode == 0) {
            data[9] &= ((~0x80) & 0xff);
        } else if (mode == 1) {
            data[9] &= ((~0x02) & 0xff);
        }

        if (ctrlAmpBW == 1) {
            data[9] &= ((~0x10) & 0xff);
        } else if (ctrlAmpBW == 2) {
            data[9] &= ((~0x20) & 0xff);
        }

        if (snubber == 1) {
            data[9] &= ((~0x04) & 0xff);
        }

        if (integrator == 0) {
            data[9] &= ((~0x08) & 0xff);
        }


        return data;
    }

    /**
     * Builds a fixed payload whose last two bytes are 0x03 and 0x01.
     */
    public final int[] buildBankOutputCmd(int bank, boolean set2Output) {


        int[] data = this.buildMeasureCmd(6);

        data[4] = bank;
        data[5] = 0x01;
        data[6] = 0x03;
        data[7] = 0x30;
        data[8] = 0x03;
        data[9] = 0x01;

        return data;
    }

    /**
     * Layout: byte 0 is 1, bytes 1..16 hold two nibble-packed bytes per bank 1 to 8, and bytes
     * 17..20 hold the sample rate as a big-endian float. Combinations must be sorted by bank, with
     * at most one per bank. For [[2, 1, 2, 3, 4]], bank 1 stays zero and bytes 3 and 4 become 0x12
     * and 0x34.
     */
    public final int[] buildChannelSetupCmd(ArrayList<Integer[]> channelCombination, int samplerate) {
        int[] data = new int[21];

      int index = 0;
      data[index++] = 0x1;


      int curChannel = 0;
      for (int bank = 0; bank < 8 && curChannel < channelCombination.size(); bank++) {
          Integer[] activeChannels = channelCombination.get(curChannel);

          if (activeChannels[0] != (bank + 1)) {
              // unused bank keeps its two bytes at zero
              index += 2;
          } else {
              data[index++] = activeChannels[1] << 4 | activeChannels[2];
              data[index++] = activeChannels[3] << 4 | activeChannels[4];
              curChannel++;
          }

      }

        // A sample rate of 1000 gives the float bits 0x447A0000, so bytes 17..20 are 0x44, 0x7A,
        // 0x00, 0x00.
        int val = Float.floatToIntBits((float)(double)samplerate);

        data[17] = (val >>> 24) & 0xFF;
        data[18] = (val >> 16) & 0xFF;
        data[19] = (val >> 8) & 0xFF;
        data[20] = val & 0xFF;

        return AbstractEisfeDevice.createChannelCommand(data);

    }

    /**
     * Same 21-entry layout as buildChannelSetupCmd with every entry zero, wrapped by the same
     * createChannelCommand.
     */
    public final int[] getStartCommand() {
        int[] cmd = new int[21];
        return AbstractEisfeDevice.createChannelCommand(cmd);
    }

    /**
     * No mux configuration; callers receive null here and from the next three getters.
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

    public final DdsControl getController() {
        return controller;
    }

    /**
     * Reports zero for the maximum frequency count and, below, for the maximum repeat count.
     */
    @Override
    public final int getMaxFrequencyCount() {
        return 0;
    }

    @Override
    public final int getMaxRepeatCount() {
        return 0;
    }

    /**
     * The copy gets device id 0 and is passed this device's firmware info; hardware info, when
     * present, goes through the DeviceHardwareInfo copy constructor. Signals, setup and EIS state
     * are not carried over.
     */
    @Override
    public final Device copy() {
        CsxDevice dev = new CsxDevice(0, this.getFirmwareInfo());
        if (this.hardwareInfo != null) {
            dev.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        }
        return dev;
    }

    @Override
    public final byte[] getSyncBytes(double syncTime) {
        return null;
    }

    @Override
    public final double getSyncValue(double syncTime) {
        return 0;
    }

    @Override
    public final double getPointDelay(double pointDelay) {
        return 0;
    }

    @Override
    public final String toString() {
        return "CSX";
    }

    /**
     * Delegates to copy, so it never throws CloneNotSupportedException.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Only logs a message; no dialog is opened.
     */
    @Override
    public final void openSetDeviceIdDialog(TesterBase testerFx) {
        MathDspUtils.printTimestamped("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the CSX devices.");
    }

    @Override
    public final void setPll(int pll) {
    }

    /**
     * No raw frames are kept; returns null.
     */
    @Override
    public final byte[][] getRawFrames() {
        return null;
    }

}
