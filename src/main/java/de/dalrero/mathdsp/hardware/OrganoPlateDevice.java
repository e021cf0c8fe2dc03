/*
 * Drives one measurement device that takes exchangeable contact boards. Static builders turn
 * settings into int frames, and handleFrame parses the device's reply frames by tag into this
 * object's state. The board code in typeContactBoard comes from a 0xB5 reply, from a code or from
 * a name, and it selects the bank count, the selection panel and how channels are grouped into
 * banks. initMeasurement, called directly or through setSetup, must run before 0xB8 value frames
 * arrive, because those frames are stored through channelIndexMap into measuredValues. When the
 * last expected point arrives, one spectrum per channel goes to addSpectra. For board code 0x40,
 * 0xB9 replies deliver rows, port channels and accelerometer settings, from which
 * createMeasurementSetup builds and starts a setup by itself.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.gui.fx.DeviceIdPane;
import de.dalrero.mathdsp.hardware.battery.DacControl;
import de.dalrero.mathdsp.hardware.battery.DacControlDefault;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.FrequencyMapper;
import de.dalrero.mathdsp.hardware.battery.QuotientFrequencyMap;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.testtools.I2cTestPanel;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate2LaneContactBoard1701SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneHDContactBoard1803SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate640xSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateAlieb2212SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateTranswellContactBoard1711SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow1ContactBoard2307SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow2LaneSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow32_2508SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3Lane32CombinedSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3PO2405SelectionPanelFx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Final subclass of MutaFuFDevice that overrides handleFrame and parseGenericFrame; the mux,
 * channel map, ADC, sync byte and raw frame hooks all return null or zero here.
 */
public final class OrganoPlateDevice extends MutaFuFDevice{


    /**
     * Project id passed to the superclass by the constructor that takes DeviceHardwareInfo; the
     * DeviceFirmwareInfo constructor passes the firmware's own hardware id instead.
     */
    private final static int teerType = DeviceType.MOTS_ORGANO_TEER.getProjectId();
    public static int defaultNumber = 4;

    /**
     * Resource paths handed to the selection panel constructors; the public ones are mutable
     * statics, so changing one affects every panel created afterwards.
     */
    public static String twoLaneBackgroundIcon = "icons/2laneContactBoard_BG_Transparent.png";
    public static String hdBackgroundIcon = "icons/3laneHDContactBoard_BG.png";
    private static String transwellBackgroundIcon = "icons/transWellContactBoard_BG.png";
    private static String icon640x = "icons/640xboard.png";
    public static String mimetasLogoIcon = "icons/MimetasLogoIcon.png";

    /**
     * Helpers created in both constructors with a reference to this device; accelerometerHandler
     * also supplies the amplitude of every block in createMeasurementSetup, and spectrumHandler
     * receives every 0xF0 reply.
     */
    private DdsControl accelerometerHandler;
    private DacControl settingsHandler;
    private FrequencyMapper bankHandler;
    private LogLutTester spectrumHandler;
    /**
     * Created only when the board code becomes 4; while it is null, 0xB4 frames skip its branch in
     * handleFrame and go to the superclass.
     */
    private I2cTestPanel cellZScopeHandler = null;

    //die aktuell angesteckte contact platine
    private Observable2<Integer> typeContactBoard = new Observable2<Integer>(-1);
    /**
     * Set at the end of every setTypeContactBoardByData call, whether or not a panel could be
     * created; only resetInitialized clears it.
     */
    private boolean initialized = false;
    //platine der planned measurement
    private OrganoPlateSelectionPanelBase selectionPanel= null;
    private DeviceFirmwareInfo deviceIdentity = null;

    /**
     * Table value from setTypeContactBoardByData, overwritten by the panel's channel count when a
     * panel exists; a code with no table entry keeps the previous value.
     */
    private int boardBankCount = -1;
    private int channelCount = -1;          //number of channels currently in use (so not the board channels)
    private int[] measurementChannels;      // list of the current in use channels
    /**
     * Filled from a 0xB9 option-1 reply and used as the only channel group when
     * createMeasurementSetup builds a setup.
     */
    private int[] extPortChannels = new int[0];     //list of the external ports
    /**
     * -1 until a 0xB8 frame with channel 0 and index 0 delivers the start time; spectra get a date
     * only once it is set.
     */
    private long measurementStartTime = -1;
    /**
     * Copy of the last setup built by createMeasurementSetup; getMeasurementSetup needs it to be
     * non-null.
     */
    private MeasurementSetup2 measurementSetup = null;

    /**
     * -1 until a 0xB9 row-count reply arrives. While it is -1, an accelerometer-settings reply
     * does not create a setup; a value of 0 makes that reply create one at once.
     */
    private int rowCount = -1;
    /**
     * A -1 in the first slot means no accelerometer settings have been received; takeAccSettings
     * restores this after each use.
     */
    private int[] accSettings = new int[] {-1,-1,-1};
    /**
     * Row indices and frequencies arrive one 0xB9 frame at a time and are cleared by a new
     * row-count frame; only the frequencies are consumed, in arrival order, by
     * createMeasurementSetup.
     */
    private Vector<Integer> rowIndices = new Vector<Integer>();
    private Vector<Float> rowFrequencies = new Vector<Float>();
    /**
     * Maps a channel number to its row in measuredValues; initMeasurement rebuilds it for each
     * run.
     */
    private Map<Integer, Integer> channelIndexMap;
    /**
     * FIFO of float blocks from 0xDF command-3 frames and 0x3F frames, read by pollData and
     * emptied by setSetup and clearData.
     */
    private Vector<double[]> dataBuffers = new Vector<double[]>();
    /**
     * Written only by 0xBE replies, and separate from isRunning, which callers set through
     * setRunning.
     */
    private boolean running = false;
    /**
     * FIFO of {timestamp, x, y, z} arrays filled by parseAccelerometerData and drained by
     * pollAccelerometerData; setSetup replaces it with an empty vector.
     */
    private Vector<double[]> accelerometerData = new Vector<double[]>();
    /**
     * Starts at -1, so the first createMeasurementSetup makes it 0; handleFrame uses it for the
     * spectrum name and recording.
     */
    private int measurementCounter = -1;

    //the set APs during the measurement
    private double[] ampValues = new double[7];

    //copy of MeasurementSetup2
    private MeasurementSetup2 setupCopy;

    // measured values
    private Complex[][] measuredValues;
    //gesamtzahl aller Frequencies aus dem MeasurementSetup
    private int totalFrequencies = -1;
    //Anzahl der bereits gemessenen Spectren
    private int measuredCount = 0;
    // frequencyList der current measurementSetup
    private double[] frequencies;
    /**
     * True once the last expected point of a measurement has been stored, or in demo mode after
     * any 0xB8 frame; resetMeasurement clears it.
     */
    private boolean measurementComplete = false;

    /**
     * Holds the single raw value of the latest 0xDF reply with command 0x2E; null until then, and
     * again after clearLastSample.
     */
    private double[] lastSample = null;

    private boolean isRunning =false;
    /**
     * setRunning(true) forces this back to true.
     */
    private boolean withAck = true;

    /**
     * Static, so the choice between the 4-byte float layout and the 8-byte double layout of 0xB8
     * values applies to every instance.
     */
    private static int nacsDataFormat = 1;        //1=float, 2=double,
    private boolean compensationAvailable = false;
    /**
     * a power command is pending: the temperature polling pauses ({@link #isBusy()})
     */
    private volatile boolean powerCommandActive = false;
    /**
     * the temperature thread runs, and whether it is between two sensor reads
     */
    private volatile boolean pollingActive = false;
    /**
     * Starts as true, so canSendPowerCommand allows power commands until the polling thread
     * reports a read in progress.
     */
    private volatile boolean sensorPolling = true;
    private volatile boolean lastCommandAck = false;

    /**
     * Filled from 0xBF replies: timestamps hold milliseconds derived from a seconds count, and
     * counters hold 16-bit values; the setters below can overwrite them.
     */
    private long timestamp1;
    private long timestamp2;
    private long timestamp3;
    private int counter1;
    private int counter2;

    /**
     * When true, every 0xB8 frame only marks the measurement complete, and no values are read.
     */
    private boolean demoMode = false;


    /**
     * Builds the device from hardware info, registered under teerType, and binds the four helpers
     * to this instance.
     */
    public OrganoPlateDevice(
          int rts_logic_level_on_connect
        , DeviceHardwareInfo deviceID
        ) {
        super(
              0
            , deviceID
            , teerType)
            ;
        accelerometerHandler = new DdsControl28Bit(this);
        settingsHandler = new DacControlDefault(this);
        bankHandler = new QuotientFrequencyMap(this);
        spectrumHandler = new LogLutTester(this);
    }

    /**
     * Same setup as the other constructor, but the project id sent to the superclass is the
     * firmware's hardware id.
     */
    public OrganoPlateDevice(
              int rts_logic_level_on_connect
            , DeviceFirmwareInfo deviceID
            )
    {
        super(
                0
                , deviceID
                , deviceID.getHardwareId());
        accelerometerHandler = new DdsControl28Bit(this);
        settingsHandler = new DacControlDefault(this);
        bankHandler = new QuotientFrequencyMap(this);
        spectrumHandler = new LogLutTester(this);
    }

    public final boolean isActive() {
        if(getPendingSpectraCount() > 0) return true;
        return false;
    }

    /**
     * Payload is selector 0x12 followed by the mode value; getDefaultSettings sends this frame
     * with mode 2.
     */
    public static int[] buildMeasureModeCommand(int measureMode){
        int[] frame = MathDspUtils.newFrame(0xDF, 2);
        frame[2] = 0x12;
        frame[3] = measureMode;
        return frame;
    }
    /**
     * Built by hand: 223 (0xDF) opens and closes the frame, and the second entry, 3, is the
     * payload length, which is the total length minus 3.
     */
    public static int[] buildAdcEnableCommand(boolean enableADC){
        return new int[] {223, 3, 2,1, (byte)(enableADC?1:0), 223};
    }
    /**
     * The first and last byte equal the 0xD2 tag, whose replies handleFrame parses as hardware
     * info.
     */
    public static byte[] getMagicBytes(){return new byte[] {(byte)0xD2, (byte)0x00, (byte)0xD2};}
    /**
     * Frame of 13 entries: 0xDF, payload length 10, selector 2, subcommand 2, the enable flag, the
     * sample as big-endian IEEE float bits, the channel in 24 bits, then 0xDF. For example, a
     * sample of 1.0f has bits 0x3F800000, so entries 5 to 8 are 0x3F, 0x80, 0x00, 0x00.
     */
    public static int[] buildSampleCommand(boolean enableSample, float sample, int channel){
        int[] ret = new int[(11+2)];
        ret[0] = 0xDF;
        ret[1] = (ret.length -3);
        ret[2] = 0x02;
        ret[3] = 0x02;
        ret[4] = (byte) (enableSample?1:0);
        int castInt = Float.floatToIntBits(sample);
        ret[5] = (castInt >>> 24);
        ret[6] = (castInt >> 16) & 0xFF ;
        ret[7] = (castInt >> 8) & 0xFF;
        ret[8] = castInt & 0xFF;
        // Only the low 24 bits of channel are sent; any higher bits are dropped.
        ret[9] = (channel >> 16) & 0xFF;
        ret[10] = (channel >> 8)& 0xFF;
        ret[11] = channel &0xFF;
        ret[ret.length-1] = 0xDF;
        return ret;
    }
    /**
     * Accepts exactly one channel and returns an empty array otherwise, so callers must check the
     * length before sending.
     */
    public static int[] buildChannelTestCommand(int[] selectedChannels){
        int[] ret;
        if (selectedChannels.length != 1) {
            System.out.println("Channel test with OrganoPlate3LaneContactBoard1704SelectionPanel is only implemented for one selected channel!");
            return new int[0];
        } else {
            ret = new int[(1 + 2 + 1 + 2)];
            ret[0] = 0xDF;
            ret[1] = (ret.length - 3);
            ret[2] = 0x05;
            ret[3] = 0x02;
            // The channel is sent one-based: selected channel 0 goes out as 1.
            ret[4] = selectedChannels[0] + 1;
            ret[5] = 0xDF;
            return ret;
        }
    }
    public static int[] buildEnableCommand(boolean enable){
        int[] ret = MathDspUtils.newFrame(0xDF, 2);
        ret[2] = 0x07;
        ret[3] = enable?1:0;
        return ret;
    }
    public static int[] buildFlagCommand(boolean enable){
        int[] ret = MathDspUtils.newFrame(0xDF, 2);
        ret[2] = 0x15;
        ret[3] = enable?1:0;
        return ret;
    }
    /**
     * 0xBE frame with an empty payload; handleFrame treats any 0xBE reply as the run state, and
     * reports running only when the first byte is 1.
     */
    public static int[] buildRunStateQueryCommand(){
        return MathDspUtils.newFrame(0xBE, 0);
    }
    /**
     * Power, watchdog and restart share buildOptionCommand with option bytes 1, 3 and 5. The flag
     * sense differs: powerOff true sends 1, while watchDogOff true or restartOff true sends 0.
     */
    public final int[] buildPowerOffCommand(boolean powerOff){
        int dataByte = powerOff?1:0;
        return buildOptionCommand(1, dataByte);
    }
    public final int[] buildWatchDogCommand(boolean watchDogOff){
        int dataByte = watchDogOff?0:1;
        return buildOptionCommand(3, dataByte);
    }
    public final int[] buildRestartCommand(boolean restartOff){
        int dataByte = restartOff?0:1;
        return buildOptionCommand(5, dataByte);
    }
    public static int[] buildOptionCommand(int optionByte, int dataByte){
        int[] ret = MathDspUtils.newFrame(0xBC, 2);
        ret[2] = optionByte;
        ret[3] = dataByte;
        return ret;
    }

    /**
     * The payload has a fixed header, then 16-bit device id, serial and date, the info count, and
     * 2 bytes per info entry, then a closing 0.
     */
    public static int[] buildDeviceIdCommand(int ptd, int deviceId, int serNo, int deliverDate, int devDependendInfoNumber, int[] devDependendInfo){
        // The payload length is 15 plus two per info entry: 7 fixed bytes, three 16-bit fields,
        // one count byte, the entries, and the closing 0 at the last index written.
        int[] ret = MathDspUtils.newFrame(0xDF, 15 + 2 * devDependendInfo.length);
        int i=2;
        ret[i++] = 0x11;
        ret[i++] = 0x01;
        ret[i++] = 0x55;
        ret[i++] = 0x66;
        ret[i++] = 0x77;
        ret[i++] = 0x02;
        ret[i++] = 0x01;
        // Each 16-bit field keeps only its low 16 bits; serNo 0x12345 is sent as 0x23, 0x45.
        ret[i++] = (deviceId>>8) & 0xFF;
        ret[i++] = deviceId & 0xFF;

        //Serial Number
        ret[i++] = (serNo >> 8) & 0xFF;
        ret[i++] = serNo & 0xFF;

        //Deliver Date
        ret[i++] = (deliverDate >> 8) & 0xFF;
        ret[i++] = deliverDate & 0xFF;

        //Development dependend Info number
        ret[i++] = devDependendInfoNumber;
        for (int j = 0; j < devDependendInfo.length; j++) {
            ret[i++] = (devDependendInfo[j] >> 8) & 0xFF;
            ret[i++] = (devDependendInfo[j]) & 0xFF;
        }
        ret[i] = 0x00;
        return ret;
    }
    public static int[] buildRevisionCommand(){
        int[] ret = MathDspUtils.newFrame(0xEF, 1);
        ret[2] = 2;
        return ret;
    }

    /**
     * Payload is a zero selector followed by the long in big-endian order, most significant byte
     * at index 3. For value 0x0102, index 9 holds 0x01, index 10 holds 0x02, and all other value
     * bytes are 0.
     */
    public static int[] buildTimestampCommand(long value){
        int[] ret = MathDspUtils.newFrame(0xBA, 9);
        ret[2] = 0;
        ret[3] = (int)((value >> 56) & 0xFF);
        ret[4] = (int)((value >> 48) & 0xFF);
        ret[5] = (int)((value >> 40) & 0xFF);
        ret[6] = (int)((value >> 32) & 0xFF);
        ret[7] = (int)((value >> 24) & 0xFF);
        ret[8] = (int)((value >> 16) & 0xFF);
        ret[9] = (int)((value >> 8) & 0xFF);
        ret[10] = (int)((value) & 0xFF);
        return ret;
    }

    /**
     * Values 1, 2 and 3 become selectors 1, 2 and 5, the same codes that handleFrame reads from
     * 5-byte 0xBF replies; any other value writes nothing at index 2.
     */
    public static int[] buildBoardTypeCommand(int value){
        int[] ret = MathDspUtils.newFrame(0xBF, 1);
        if(value == 1){
            ret[2] = 1;
        }if(value == 2){
            ret[2] = 2;
        }if(value == 3){
            ret[2] = 5;
        }
        return ret;
    }

    /**
     * Value 1 gives selector 3 and value 2 gives selector 4, the codes that handleFrame reads from
     * 3-byte 0xBF replies into counter1 and counter2; other values write nothing at index 2.
     */
    public static int[] buildBoardOptionCommand(int value){
        int[] ret = MathDspUtils.newFrame(0xBF, 1);
        if(value == 1) {
            ret[2] = 3;
        }
        if(value == 2){
            ret[2] = 4;
        }
        return ret;
    }

    /**
     * Counter 1 or 2 becomes selector 3 or 4, and action 1 or 2 is copied as it is; any other
     * argument leaves its index unwritten.
     */
    public static int[] buildCounterCommand(int counter, int action){
        int[] ret = MathDspUtils.newFrame(0xBE, 2);
        if(counter == 1) {
            ret[2] = 3;
        }
        if(counter == 2){
            ret[2] = 4;
        }
        if(action == 1) {
            ret[3] = 1;
        }
        if(action == 2){
            ret[3] = 2;
        }

        return ret;
    }

    /**
     * Time 1, 2 or 3 selects code 1, 2 or 5. The millisecond timestamp is cut to whole seconds,
     * and its low 32 bits are sent big-endian. For example, 1500 ms becomes 1 s, sent as 0, 0, 0,
     * 1. handleFrame multiplies a 0xBF reply by 1000, so the sub-second part is lost in the round
     * trip.
     */
    public static int[] buildTimeCommand(int time, long timestamp){
        int[] ret = MathDspUtils.newFrame(0xBE, 5);
        if(time == 1) {
            ret[2] = 1;
        }
        if(time == 2){
            ret[2] = 2;
        }
        if(time == 3){
            ret[2] = 5;
        }
        timestamp = (long) (timestamp / 1000.0);
        ret[3] = (int)((timestamp >> 24) & 0xFF);
        ret[4] = (int)((timestamp >> 16) & 0xFF);
        ret[5] = (int)((timestamp >> 8) & 0xFF);
        ret[6] = (int)(timestamp & 0xFF);
        return ret;
    }

    @Deprecated
    public static int[] buildSweepCommandLegacy(double sampleFrequency, int samples, double signalFrequency, int freqRepeat, double signalAmp, int pointDelay){

        int[] cmd = MathDspUtils.newFrame(0xB6, 29);
        cmd[2] = 0x82;
        //Samplefrequency
        int value = Float.floatToIntBits(10000f);
        cmd[3] = value >>> 24 ;
        cmd[4] = (value >> 16) & 0xFF ;
        cmd[5] = (value >> 8) & 0xFF ;
        cmd[6] = value & 0xFF;
        //Amplitude
        value = Float.floatToIntBits(0.1f);
        cmd[7] = (value >>> 24);
        cmd[8] = (value >> 16) & 0xFF ;
        cmd[9] = (value >> 8) & 0xFF ;
        cmd[10] = value & 0xFF;
        //Samplecount
        value = Float.floatToIntBits(50000f);
        cmd[11] = (value >>> 24);
        cmd[12] = (value >> 16) & 0xFF ;
        cmd[13] = (value >> 8) & 0xFF ;
        cmd[14] = value & 0xFF;
        //Signalfrequency
        value = Float.floatToIntBits(547.9343f);
        cmd[15] = (value >>> 24);
        cmd[16] = (value >> 16) & 0xFF ;
        cmd[17] = (value >> 8) & 0xFF ;
        cmd[18] = value & 0xFF;
        value = Float.floatToIntBits(1f);
        cmd[19] = (value >>> 24);
        cmd[20] = (value >> 16) & 0xFF ;
        cmd[21] = (value >> 8) & 0xFF ;
        cmd[22] = value & 0xFF;
        //Freq Repeat
        value = Float.floatToIntBits(0f);
        cmd[23] = (value >>> 24);
        cmd[24] = (value >> 16) & 0xFF ;
        cmd[25] = (value >> 8) & 0xFF ;
        cmd[26] = value & 0xFF;
        cmd[27] = 0;
        cmd[28] = 0;
        cmd[29] = 0;
        cmd[30] = 0;


        return cmd;
    }

    /**
     * Payload of 33 bytes: selector 0x82, then seven big-endian floats, then a 32-bit integer. The
     * field order differs from the parameter order: sample frequency, amplitude, sample count,
     * signal frequency, fest, freqRepeat, a fixed 0, then pointDelay.
     */
    public static int[] buildSweepCommand(double sampleFrequency, int samples, double signalFrequency, double fest, int freqRepeat, double signalAmp, int pointDelay){

        int[] cmd = MathDspUtils.newFrame(0xB6, 33);
        cmd[2] = 0x82;
        //Samplefrequency
        int value = Float.floatToIntBits((float)sampleFrequency);
        cmd[3] = value >>> 24 ;
        cmd[4] = (value >> 16) & 0xFF ;
        cmd[5] = (value >> 8) & 0xFF ;
        cmd[6] = value & 0xFF;
        //Amplitude
        value = Float.floatToIntBits((float)signalAmp);
        cmd[7] = (value >>> 24);
        cmd[8] = (value >> 16) & 0xFF ;
        cmd[9] = (value >> 8) & 0xFF ;
        cmd[10] = value & 0xFF;
        //Samplecount
        value = Float.floatToIntBits((float)samples);
        cmd[11] = (value >>> 24);
        cmd[12] = (value >> 16) & 0xFF ;
        cmd[13] = (value >> 8) & 0xFF ;
        cmd[14] = value & 0xFF;
        //Signalfrequency
        value = Float.floatToIntBits((float)signalFrequency);
        cmd[15] = (value >>> 24);
        cmd[16] = (value >> 16) & 0xFF ;
        cmd[17] = (value >> 8) & 0xFF ;
        cmd[18] = value & 0xFF;
        value = Float.floatToIntBits((float)fest);
        cmd[19] = (value >>> 24);
        cmd[20] = (value >> 16) & 0xFF ;
        cmd[21] = (value >> 8) & 0xFF ;
        cmd[22] = value & 0xFF;
        //Freq Repeat
        value = Float.floatToIntBits(freqRepeat);
        cmd[23] = (value >>> 24);
        cmd[24] = (value >> 16) & 0xFF ;
        cmd[25] = (value >> 8) & 0xFF ;
        cmd[26] = value & 0xFF;
        value = Float.floatToIntBits(0f);
        cmd[27] = (value >>> 24);
        cmd[28] = (value >> 16) & 0xFF ;
        cmd[29] = (value >> 8) & 0xFF ;
        cmd[30] = value & 0xFF;
        // Pointdelay
        cmd[31] = (pointDelay >>> 24);
        cmd[32] = (pointDelay >> 16) & 0xFF ;
        cmd[33] = (pointDelay >> 8) & 0xFF ;
        cmd[34] = pointDelay & 0xFF;


        return cmd;
    }

    /**
     * Built by hand as tag, zero length, tag; handleFrame passes any 0xB5 reply to
     * setTypeContactBoardByData.
     */
    public static int[] buildInitCommand(){
        return new int[] {0xB5, 0x00, 0xB5};
    }

    /**
     * handleFrame splits 0xB9 replies by length and first byte: option 2 carries row data, option
     * 1 carries port channels, and option 0x40 carries accelerometer settings.
     */
    public static int[] buildOptionByteCommand(int option){
        return new int[] {0xB9, 0x01, option, 0xB9};
    }


    /**
     * -1 means that no board code has been set yet.
     */
    public final int getTypeContactBoard(){
        return typeContactBoard.get2() ;
    }

    public final void resetTypeContactBoard(){
        typeContactBoard.set2(-1);
    }

    public final OrganoPlateSelectionPanelBase getSelectionPanel() {
        return selectionPanel;
    }

    public final DeviceFirmwareInfo getDeviceIdentity() {
        return deviceIdentity;
    }

    /**
     * Passing -1 reads the current board. Code 0 gives "none", and a code with no entry is logged
     * and gives "unknown". Every other returned name is accepted by setTypeContactBoardByName and
     * maps back to the same code.
     */
    public final String getTypeName(int typeContactBoard){
        if (typeContactBoard == -1)     //-1 uses the currently connected board
            typeContactBoard = this.typeContactBoard.get2();
        String contactBoard = "unknown";
        if(typeContactBoard == 0)
            return "none";
        if(typeContactBoard == 1)
            return "ORGANO PLATE 2LANE";
        if(typeContactBoard == 2)
            return "ORGANO PLATE 3LANE";
        if(typeContactBoard == 100)
            return "ORGANO PLATE TESTADAPTER";
        if(typeContactBoard == 99)
            return "ORGANO PLATE 3LANE 4003";
        if(typeContactBoard == 214)
            return "ORGANO PLATE ALIEB 2212";
        if(typeContactBoard == 0x94)
            return "ORGANO PLATE 3LANE 6405";
        if(typeContactBoard == 0x7F)
            return "ORGANO PLATE 640X";
        if(typeContactBoard == 0x81)
            return "ORGANO PLATE 640I";
        if(typeContactBoard == 0xEB)
            return "ORGANO PLATE UNIFLOW1 2307";
        if(typeContactBoard == 0x115)
            return "ORGANO PLATE UNIFLOW1 2307 GRAFT";
        if(typeContactBoard == 0xEC)
            return "ORGANO PLATE UNIFLOW2 2307";
        if(typeContactBoard == 239)
            return "ORGANO PLATE UNIFLOW3PO 2405";
        if(typeContactBoard == 0x116)
            return "ORGANO PLATE UNIFLOW3PO 2405 DOUBLE";
        if(typeContactBoard == 0x11E)
            return "ORGANO PLATE UNIFLOW3LANE32COMBINED";
        if(typeContactBoard == 0x114)
            return "ORGANO PLATE UNIFLOW32 2508";
        if(typeContactBoard == 0x94)
            return "ORGANO PLATE 3LANE 6405";
        if(typeContactBoard == 64)
            return "PIA";

        if(typeContactBoard == 3)
            return "ORGANO PLATE TRANSWELL 1711";
        if(typeContactBoard == 4)
            return "Cell-Z-scope 2";
        if(typeContactBoard == 5)
            return "ORGANO PLATE 3LANE HD";
        if(typeContactBoard == 0x50)
            return "ibidi1";
        if(typeContactBoard == 0x51)
            return "ibidi2";
        MathDspUtils.printTimestamped("typeContactBoard unknown: "+MathDspUtils.intsToHex(new int[]{typeContactBoard}));
        return contactBoard;
    }

    public final int getBoardBankCount(){
        return this.boardBankCount;
    }
    /**
     * NaN marks each sensor that has no reading since the reset; 0xB3 replies fill the slots
     * again.
     */
    public final void resetAmpValues(){
        for (int i = 0; i < ampValues.length; i++) {
            ampValues[i] = Double.NaN;
        }
    }
    public final void resetMeasurementCounter(){
        this.measurementCounter = -1;
    }
    public final int getMeasurementCounter(){
        return this.measurementCounter;
    }
    /**
     * Returns the live array, not a copy, so later 0xB3 replies change what the caller holds.
     */
    public final double[] getAmpValues(){
        return this.ampValues;
    }
    /**
     * setTypeContactBoardByData takes a one-element array as the board code itself and skips
     * identity parsing.
     */
    public final void setTypeContactBoardByCode(int type){
        setTypeContactBoardByData(new int[]{type});
    }
    /**
     * Exact, case-sensitive match against the names that getTypeName returns. An unknown name is
     * logged and leaves the board unchanged, and a null name throws NullPointerException.
     */
    public final void setTypeContactBoardByName(String type){
        if(type.equals("ORGANO PLATE 2LANE")){ setTypeContactBoardByCode(0x01); return; }
        if(type.equals("ORGANO PLATE 3LANE")){ setTypeContactBoardByCode(0x02); return; }
        if(type.equals("ORGANO PLATE 3LANE 4003")){ setTypeContactBoardByCode(99); return; }
        if(type.equals("ORGANO PLATE 3LANE 6405")){ setTypeContactBoardByCode(0x94); return; }
        if(type.equals("ORGANO PLATE ALIEB 2212")){ setTypeContactBoardByCode(214); return; }
        if(type.equals("ORGANO PLATE 3LANE HD")){ setTypeContactBoardByCode(0x05); return; }
        if(type.equals("ORGANO PLATE 640X")){ setTypeContactBoardByCode(0x7F); return; }
        if(type.equals("ORGANO PLATE 640I")){ setTypeContactBoardByCode(0x81); return; }
        if(type.equals("ORGANO PLATE UNIFLOW1 2307")){ setTypeContactBoardByCode(0xEB); return; }
        if(type.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")){ setTypeContactBoardByCode(0x115); return; }
        if(type.equals("ORGANO PLATE UNIFLOW2 2307")){ setTypeContactBoardByCode(0xEC); return; }
        if(type.equals("ORGANO PLATE UNIFLOW3PO 2405")){ setTypeContactBoardByCode(239); return; }
        if(type.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")){ setTypeContactBoardByCode(0x116); return; }
        if(type.equals("ORGANO PLATE UNIFLOW32 2508")){ setTypeContactBoardByCode(0x114); return; }
        if(type.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")){ setTypeContactBoardByCode(0x11E); return; }
        if(type.equals("ORGANO PLATE TRANSWELL 1711")){ setTypeContactBoardByCode(0x03); return; }
        if(type.equals("ORGANO PLATE TESTADAPTER")){ setTypeContactBoardByCode(0x64); return; }
        if(type.equals("ORGANO PLATE 2LANE 9603")){ setTypeContactBoardByCode(0x12); return; }
        if(type.equals("Cell-Z-scope 2")){ setTypeContactBoardByCode(0x04); return; }
        if(type.equals("PIA")){ setTypeContactBoardByCode(0x40); return; }
        if(type.equals("PIA")){ setTypeContactBoardByCode(64); return; }
        if(type.equals("ibidi1")){ setTypeContactBoardByCode(0x50); return; }
        if(type.equals("ibidi2")){ setTypeContactBoardByCode(0x51); return; }
        MathDspUtils.printTimestamped("setTypeContactBoard(String type) not implemented for " + type);
    }

    /**
     * Rebuilds the panel for the current code; the result is null for codes that have no panel.
     */
    public final void createSelectionPanel() {
        selectionPanel = createSelectionPanelFor(typeContactBoard.get2());
    }

    /**
     * Codes 0, 2 and 99 share one panel. Codes without a branch, such as 4, 0x12, 0x40 or 100,
     * give null.
     */
    public static OrganoPlateSelectionPanelBase createSelectionPanelFor(int type) {
        if (type == 0x01)
            return new OrganoPlate2LaneContactBoard1701SelectionPanelFx(twoLaneBackgroundIcon);
        else if (type == 0x02 || type == 99 || type == 0)
            return new OrganoPlate3LaneContactBoard1704SelectionPanelFx();
        else if (type == 0x94)  //6405
            return new OrganoPlate3LaneContactBoard6405SelectionPanelFx();
        else if (type == 0x05)
            return new OrganoPlate3LaneHDContactBoard1803SelectionPanelFx(hdBackgroundIcon);
        else if (type == 0x03)
            return new OrganoPlateTranswellContactBoard1711SelectionPanelFx(transwellBackgroundIcon);
        else if (type == 0x7F || type == 0x81)
            return new OrganoPlate640xSelectionPanelFx(icon640x);
        else if (type == 0xEB)  //2307
            return new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx();
        else if (type == 0x115)  //2307
            return new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx(true);
        else if (type == 214)  //ALIEB 2212
            return new OrganoPlateAlieb2212SelectionPanelFx();
        else if (type == 0xEC)  //2307 (2 lane)
            return new OrganoPlateUniflow2LaneSelectionPanelFx(null);
        else if (type == 239)
            return new OrganoPlateUniflow3PO2405SelectionPanelFx();
        else if (type == 0x116)
            return new OrganoPlateUniflow3PO2405SelectionPanelFx(true);
        else if (type == 0x114)
            return new OrganoPlateUniflow32_2508SelectionPanelFx(true);
        else if (type == 0x11E)
            return new OrganoPlateUniflow3Lane32CombinedSelectionPanelFx();


    return null;

    }

    /**
     * Full names must match exactly, and several names can share a panel; any other name gives
     * null, including the prefix of a valid one.
     */
    public static OrganoPlateSelectionPanelBase createSelectionPanelByName(final String t) {
        if(t.equals("ORGANO PLATE 2LANE"))
            return new OrganoPlate2LaneContactBoard1701SelectionPanelFx(twoLaneBackgroundIcon);
        else if(t.equals("ORGANO PLATE 3LANE") ||t.equals("ORGANO PLATE 3LANE 4003"))
            return new OrganoPlate3LaneContactBoard1704SelectionPanelFx();
        else if(t.equals("ORGANO PLATE 3LANE 6405") || t.equals("ORGANO PLATE ALIEB 2212"))
            return new OrganoPlate3LaneContactBoard6405SelectionPanelFx();
        else if(t.equals("ORGANO PLATE 3LANE HD"))
            return new OrganoPlate3LaneHDContactBoard1803SelectionPanelFx(hdBackgroundIcon);
        else if(t.equals("ORGANO PLATE TRANSWELL 1711"))
            return new OrganoPlateTranswellContactBoard1711SelectionPanelFx(transwellBackgroundIcon);
        else if(t.equals("ORGANO PLATE 640X") || t.equals("ORGANO PLATE 640I"))
            return new OrganoPlate640xSelectionPanelFx(icon640x);
        else if(t.equals("ORGANO PLATE UNIFLOW1 2307"))  //2307
            return new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx();
        else if(t.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT"))  //2307
            return new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx(true);
        else if(t.equals("ORGANO PLATE UNIFLOW2 2307"))  //2307 (2 lane)
            return new OrganoPlateUniflow2LaneSelectionPanelFx(null);
        else if(t.equals("ORGANO PLATE UNIFLOW3PO 2405"))
            return new OrganoPlateUniflow3PO2405SelectionPanelFx();
        else if(t.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE"))
            return new OrganoPlateUniflow3PO2405SelectionPanelFx(true);
        else if(t.equals("ORGANO PLATE UNIFLOW32 2508"))
            return new OrganoPlateUniflow32_2508SelectionPanelFx();
        else if(t.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED"))
            return new OrganoPlateUniflow3Lane32CombinedSelectionPanelFx();
        else
            return null;
    }

    /**
     * Resolves a board code either from a bare code (one element) or from an identity payload,
     * then sets the bank count and the panel. Data of any other length is wrapped as {0, length,
     * data...} for DeviceFirmwareInfo.parseFromData; the last extra id becomes the code, or 0 when
     * there are none.
     */
    private void setTypeContactBoardByData(final int[] data) {
        // Cleared first, so a board without a panel never keeps the previous board's panel, whose
        // channel count would otherwise override boardBankCount below.
        selectionPanel = null;
        if (data == null || data.length != 1) {
            int[] dataNew = new int[data.length + 2];
            dataNew[0] = 0x00;
            dataNew[1] = data.length;
            for (int i = 0; i < data.length; i++) {
                dataNew[i + 2] = data[i];
            }
            deviceIdentity = DeviceFirmwareInfo.parseFromData(dataNew);


            if (deviceIdentity != null && deviceIdentity.getExtraIds() != null && deviceIdentity.getExtraIds().length > 0)
                typeContactBoard.set2(deviceIdentity.getExtraIds()[deviceIdentity.getExtraIds().length - 1]);
            else
                typeContactBoard.set2(0);

        }else {
            this.typeContactBoard.set2( data[0]);
        }

        // Bank count per code; 148 is 0x94 and 278 is 0x116. For example, code 0x94 sets 64 here,
        // then the channel count of the 0x94 panel replaces it at the end.
        if (typeContactBoard.get2() == 1)
            boardBankCount = 96;
        else if (typeContactBoard.get2() == 2 || typeContactBoard.get2() == 99)
            boardBankCount = 80;
        else if (typeContactBoard.get2() == 100)
            boardBankCount = 132;
        else if ((typeContactBoard.get2() == 148) || (typeContactBoard.get2() == 214))
            boardBankCount = 64;
        else if (typeContactBoard.get2() == 5) //HD
            boardBankCount = 64;
        else if (typeContactBoard.get2() == 64)     //BankCount of PIA
            boardBankCount = 80;
        else if (typeContactBoard.get2() == 3)     //1711
            boardBankCount = 24;
        else if (typeContactBoard.get2() == 0x7F || (typeContactBoard.get2() == 0x81))        //640x or 640I
            boardBankCount = 128;
        else if (typeContactBoard.get2() == 0xEB || (typeContactBoard.get2() == 0x115))
            boardBankCount = 48;
        else if (typeContactBoard.get2() == 0xEC)       //#uniflow2
            boardBankCount = 32;
        else if (typeContactBoard.get2() == 239 || typeContactBoard.get2() == 278)       //#uniflow3po2405 single/double
            boardBankCount = 32;
        else if (typeContactBoard.get2() == 0x114)       //#uniflow32 2508
            boardBankCount = 32;
        else if (typeContactBoard.get2() == 0x11E)       //#uniflow3lane32combined
            boardBankCount = 64;
        else if (typeContactBoard.get2() == 4) {
            // Code 4 also creates the cellZScopeHandler used for 0xB4 replies and switches the
            // firmware's hardware id.
            boardBankCount = 24;
            cellZScopeHandler = new I2cTestPanel(this);
            firmwareInfo.setHardwareId(DeviceType.MOTS_ORGANO_TEER_OLD.getProjectId());

        } else if (typeContactBoard.get2() == 0x51 || typeContactBoard.get2() == 0x50) {
            System.err.println("implement setTypeContactBoard(int[] data) for ibidi");
        }

        // Only codes above 0 that need init get a panel. A failure while creating the panel is
        // logged, so the bank count and the initialized flag are still set.
        if(typeContactBoard.get2() > 0 && needsInit() ) {
            try{
                createSelectionPanel();
            }catch(Exception ex){
                MathDspUtils.printTimestamped("initOrganoPlateX failed. " + ex.getMessage());

            }
        }

        // When a panel exists, its channel count decides boardBankCount.
        if(selectionPanel != null) {
            boardBankCount = this.selectionPanel.getChannelCount();
        }
        initialized = true;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }
    public final void resetInitialized() {
        this.initialized = false;
    }
    public final void setDeviceIdentity(DeviceFirmwareInfo id) {
        this.deviceIdentity = id;
    }
    //gibt die Anzahl der Baenke der ausgesuchten Channels.
    public final int countBanks(final int[] channels){
        return countBanksForBoard(channels, typeContactBoard.get2());
    }
    /**
     * Returns 0 for no channels. Otherwise it returns the number of groups from groupBanks, which
     * equals the largest number of selected channels that fall in one bank; banks 1, 1, 2, 1 give
     * 3.
     */
    public final int countBanksForBoard(final int[] channels, final int board){
        if(channels.length == 0)
            return 0;
        int[][] channelStack = groupBanks(board, channels);
        if (channelStack.length == 0)
            return 1;
        return channelStack.length;
    }
    /**
     * Delegates to the board's panel class. Board 0x05 puts every channel in one default bank, and
     * codes without a branch give bank 0 to every channel; in both cases countBanks equals the
     * channel count.
     */
    private static int getBankForBoard(int board, final int channel) {
        int bank = 0;
        if(board == 0x03){
            bank = OrganoPlateTranswellContactBoard1711SelectionPanelFx.bankOfChannel(channel);
        }
        else if(board == 0x01 || board == 0x12){
            bank = OrganoPlate2LaneContactBoard1701SelectionPanelFx.bankOf(channel);
        }
        else if (board == 0x05) {
            bank = OrganoPlate3LaneHDContactBoard1803SelectionPanelFx.defaultBank();
        }
        else if (board == 0x7F || board == 0x81) {
            bank = OrganoPlate640xSelectionPanelFx.bankOfChannel(channel);
        }
        else if(board == 0x02 || board == 99){
            bank = OrganoPlate3LaneContactBoard1704SelectionPanelFx.bankOf(channel);
        }
        else if(board == 0x94 || board == 214)
            bank = OrganoPlate3LaneContactBoard6405SelectionPanelFx.bankOfChannel(channel);
        else if(board==0xEB || board==0x115)      //uniflow1
            bank = OrganoPlateUniflow1ContactBoard2307SelectionPanelFx.bankOfChannel(channel);
        else if(board==0xEC)      //uniflow2
            bank = OrganoPlateUniflow2LaneSelectionPanelFx.bankForChannel(channel);
        else if(board==239 || board==0x116)      //UNIFLOW3po2405
            bank= OrganoPlateUniflow3PO2405SelectionPanelFx.bankFor(channel);
        else if(board==0x114) {     //UNIFLOW32 2508
            bank = OrganoPlateUniflow32_2508SelectionPanelFx.getBank(channel);
        }else if (board == 0x11E) {     //UNIFLOW3-32channel-combining-board 2508
            bank = OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.getBank(channel);
        }
        else if(board == 100) {
            if (channel > 0 && channel <= 11)
                bank = 1;
            else {
                if (channel >= 12 && channel <= 22)
                    bank = 2;
                else {
                    if (channel >= 23 && channel <= 33)
                        bank = 3;
                    else {
                        if (channel >= 34 && channel <= 44)
                            bank = 4;
                        else {
                            if (channel >= 45 && channel <= 55)
                                bank = 5;
                            else {
                                if (channel >= 56 && channel <= 66)
                                    bank = 6;
                                else {
                                    if (channel >= 67 && channel <= 77)
                                        bank = 7;
                                    else {
                                        if (channel >= 78 && channel <= 88)
                                            bank = 8;
                                        else {
                                            if (channel >= 89 && channel <= 99)
                                                bank = 9;
                                            else {
                                                if (channel >= 100 && channel <= 110)
                                                    bank = 10;
                                                else {
                                                    if (channel >= 111 && channel <= 121)
                                                        bank = 11;
                                                    else {
                                                        bank = 12;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return bank;
    }

    /**
     * Greedy layering: each channel's bank goes into the first group that does not yet hold it,
     * and a new group opens when every group holds it. For banks 1, 1, 2, 1 the groups become {1,
     * 2}, {1}, {1}.
     */
    private int[][] groupBanks(int board, final int[] channels) {
        Vector<Vector<Integer>> channelStack = new Vector<Vector<Integer>>();
        for (int i = 0; i < channels.length; i++) {
            final int bank = getBankForBoard(board, channels[i]);
            int j = 0;
            for (j = 0; j < channelStack.size(); j++) {
                if (channelStack.get(j).contains(bank) == false) {
                    channelStack.get(j).add(bank);
                    break;
                }
            }
            // j equals the group count only when the loop ran to the end without a break, which
            // means every group already holds this bank.
            if (j == channelStack.size()) {
                channelStack.add(new Vector<Integer>());
                channelStack.lastElement().add(bank);
            }
        }
        // Each row lists distinct bank numbers; the channels themselves are not kept.
        int[][] channelStackArray = new int[channelStack.size()][];
        for (int j = 0; j < channelStack.size(); j++) {
            channelStackArray[j] = new int[channelStack.get(j).size()];
            for (int i = 0; i < channelStack.get(j).size(); i++)
                channelStackArray[j][i] = channelStack.get(j).get(i);
        }
        return channelStackArray;
    }

    /**
     * Maps channels 1 to 80, in odd/even pairs, to rows 1 to 12; for example, channels 7 and 8
     * give row 7. Any other channel gives -1.
     */
    public static int channelToRow(final int channel)
    {
        if (channel == 2)
            return 6;
        if (channel == 1)
            return 6;
        if (channel == 4)
            return 6;
        if (channel == 3)
            return 6;
        if (channel == 6)
            return 6;
        if (channel == 5)
            return 6;
        if (channel == 8)
            return 7;
        if (channel == 7)
            return 7;
        if (channel == 10)
            return 7;
        if (channel == 9)
            return 7;
        if (channel == 12)
            return 5;
        if (channel == 11)
            return 5;
        if (channel == 14)
            return 5;
        if (channel == 13)
            return 5;
        if (channel == 16)
            return 5;
        if (channel == 15)
            return 5;
        if (channel == 18)
            return 7;
        if (channel == 17)
            return 7;
        if (channel == 20)
            return 7;
        if (channel == 19)
            return 7;
        if (channel == 22)
            return 4;
        if (channel == 21)
            return 4;
        if (channel == 24)
            return 4;
        if (channel == 23)
            return 4;
        if (channel == 26)
            return 8;
        if (channel == 25)
            return 8;
        if (channel == 28)
            return 8;
        if (channel == 27)
            return 8;
        if (channel == 30)
            return 8;
        if (channel == 29)
            return 8;
        if (channel == 32)
            return 4;
        if (channel == 31)
            return 4;
        if (channel == 34)
            return 4;
        if (channel == 33)
            return 4;
        if (channel == 36)
            return 9;
        if (channel == 35)
            return 9;
        if (channel == 38)
            return 9;
        if (channel == 37)
            return 9;
        if (channel == 40)
            return 9;
        if (channel == 39)
            return 9;
        if (channel == 42)
            return 3;
        if (channel == 41)
            return 3;
        if (channel == 44)
            return 3;
        if (channel == 43)
            return 3;
        if (channel == 46)
            return 3;
        if (channel == 45)
            return 3;
        if (channel == 48)
            return 10;
        if (channel == 47)
            return 10;
        if (channel == 50)
            return 10;
        if (channel == 49)
            return 10;
        if (channel == 52)
            return 2;
        if (channel == 51)
            return 2;
        if (channel == 54)
            return 2;
        if (channel == 53)
            return 2;
        if (channel == 56)
            return 2;
        if (channel == 55)
            return 2;
        if (channel == 58)
            return 10;
        if (channel == 57)
            return 10;
        if (channel == 60)
            return 10;
        if (channel == 59)
            return 10;
        if (channel == 62)
            return 1;
        if (channel == 61)
            return 1;
        if (channel == 64)
            return 1;
        if (channel == 63)
            return 1;
        if (channel == 66)
            return 11;
        if (channel == 65)
            return 11;
        if (channel == 68)
            return 11;
        if (channel == 67)
            return 11;
        if (channel == 70)
            return 11;
        if (channel == 69)
            return 11;
        if (channel == 72)
            return 1;
        if (channel == 71)
            return 1;
        if (channel == 74)
            return 1;
        if (channel == 73)
            return 1;
        if (channel == 76)
            return 12;
        if (channel == 75)
            return 12;
        if (channel == 78)
            return 12;
        if (channel == 77)
            return 12;
        if (channel == 80)
            return 12;
        if (channel == 79)
            return 12;
        return -1;
    }

    /**
     * Built by hand: 0xDF, payload length 5, selectors 5 and 1, bench, port code and channel, then
     * 0xDF. Port "C" is 1, "W" is 2, and anything else, including null, is 3.
     */
    public static int[] buildBenchCommand(int bench, int selectedChannel, String port)
    {
        int[] ret = new int[1+2+1+3+1];
        ret[0] = 0xDF;
        ret[1] = 5;
        ret[2] = 5;
        ret[3] = 1;
        ret[4] = bench;
        if("C".equals(port))
            ret[5] = 1;
        else if ("W".equals(port))
            ret[5] = 2;
        else
            ret[5] = 3;

        ret[6] = selectedChannel;
        ret[ret.length-1] = 0xDF;
        return ret;
    }

    @Override
    public final boolean hasAccelerometer() {
        return true;
    }

    public final DdsControl getAccelerometerHandler() {
        return accelerometerHandler;
    }
    public final FrequencyMapper getBankHandler() {
        return bankHandler;
    }
    public final DacControl getSettingsHandler() {return settingsHandler;}
    public final LogLutTester getSpectrumHandler() {return spectrumHandler;}
    public final I2cTestPanel getCellZScopeHandler() {return this.cellZScopeHandler;}



    public static int[] buildStatusCommand() {
        int[] ret = MathDspUtils.newFrame(0xB6, 1);
        ret[2] = 1;
        return ret;
    }

    /**
     * Payload of 13 bytes: selector 0x40 and three big-endian 32-bit integers, in the order sync
     * time, measuring time, sample count.
     */
    public static int[] buildMeasureTimingCommand(int syncTime, int measTime, int sampleCount){
        int[] cmd = MathDspUtils.newFrame(0xB6, 13);
        cmd[2] = 0x40;
        //Synctime
        cmd[3] = syncTime >>> 24;
        cmd[4] = (syncTime >> 16) & 0xFF;
        cmd[5] = (syncTime >> 8) & 0xFF;
        cmd[6] = syncTime & 0xFF;
        //Meastime
        cmd[7] = (measTime >>> 24);
        cmd[8] = (measTime >> 16) & 0xFF ;
        cmd[9] = (measTime >> 8) & 0xFF;
        cmd[10] = measTime & 0xFF;
        //SampleCount
        cmd[11] = (sampleCount >>> 24);
        cmd[12] = (sampleCount >> 16) & 0xFF ;
        cmd[13] = (sampleCount >> 8) & 0xFF ;
        cmd[14] = sampleCount & 0xFF;
        return cmd;
    }


    public static int[] buildChannelCommand(int channel) {
        int[] ret = MathDspUtils.newFrame(0xB6, 2);
        ret[2] = 6;
        ret[3] = channel;
        return ret;
    }
    /**
     * Selector 0x07, then the sync time in milliseconds as a big-endian 32-bit integer.
     */
    public static int[] buildSyncCommand(int syncTimeInMs){
        int[] cmd = MathDspUtils.newFrame(0xB6, 5);
        cmd[2] = 0x07;
        cmd[3] = (syncTimeInMs >>> 24);
        cmd[4] = (syncTimeInMs >> 16) & 0xFF ;
        cmd[5] = (syncTimeInMs >> 8) & 0xFF ;
        cmd[6] = syncTimeInMs & 0xFF;
        return cmd;
    }

    public static int[] buildStopCommand(){
        int[] cmd = MathDspUtils.newFrame(0xB8, 1);
        cmd[2] = 0x00;
        return cmd;

    }

    /**
     * The count is split into a high byte and a low byte; 300 gives 1 and 44.
     */
    public static int[] buildBurstCommand(int burstCount){
        int[] cmd = MathDspUtils.newFrame(0xB8, 3);
        cmd[2] = 0x01;
        cmd[3] = (burstCount >> 8);
        cmd[4] = (burstCount&0xFF);
        return cmd;
    }

    public static int[] buildSlotCommand(int slotNumber){

        int[] cmd = MathDspUtils.newFrame(0xB6, 2);
        cmd[2] = 0x20;
        cmd[3] = 0x01;
        return cmd;

    }
    /**
     * Payload of 22 bytes: selector 3; fMin, fMax and fCount as big-endian floats; scale as one
     * byte (its low 8 bits); then prec and amplitude as floats. The point count is sent as float
     * bits, not as an integer.
     */
    public static int[] buildFrequencyRangeCommand(double fMin, double fMax, int fCount, int scale, double prec, double ampInVolt)
    {
        int[] ret = MathDspUtils.newFrame(0xB6, 22);
        int bitPos = 2;
        int castInt = 0;
        ret[bitPos++] = 0x03;
        castInt = Float.floatToIntBits((float) fMin);
        ret[bitPos++] = (castInt >>> 24);
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF ;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits((float) fMax);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits(fCount);
        ret[bitPos++] = (castInt >>> 24);
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = scale;
        ret[bitPos++] = castInt & 0xFF;


        castInt = Float.floatToIntBits((float) prec);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits((float) ampInVolt);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8)  & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        return ret;
    }

    /**
     * The same 22 bytes as buildFrequencyRangeCommand, followed by two tagged 32-bit fields, which
     * brings the payload to 32 bytes.
     */
    public static int[] buildFrequencyRangeCommandWithSync(double fMin, double fMax, int fCount, int scale, double prec, double ampInVolt, double settlingTimeInSeconds, boolean phaseSync)
    {
        int[] ret = MathDspUtils.newFrame(0xB6, 32);
        int bitPos = 2;
        int castInt = 0;
        ret[bitPos++] = 0x03;
        castInt = Float.floatToIntBits((float) fMin);
        ret[bitPos++] = (castInt >>> 24);
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF ;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits((float) fMax);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits(fCount);
        ret[bitPos++] = (castInt >>> 24);
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = scale;
        ret[bitPos++] = castInt & 0xFF;


        castInt = Float.floatToIntBits((float) prec);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        castInt = Float.floatToIntBits((float) ampInVolt);
        ret[bitPos++] = (castInt >>> 24) ;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8)  & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        ret[bitPos++] = 0x01;   // settling time in microseconds follows
        // Seconds become whole microseconds, truncated by the cast; 0.0025 s gives 2500, sent as
        // 0, 0, 0x09, 0xC4. Values above about 2147 s overflow the int.
        castInt = (int) (settlingTimeInSeconds * 1_000_000);
        ret[bitPos++] = (castInt >>> 24) & 0xFF;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;
        ret[bitPos++] = 0x02;   // phase sync flag follows
        // The flag is sent as a full 32-bit 0 or 1.
        castInt = phaseSync?1:0;
        ret[bitPos++] = (castInt >>> 24) & 0xFF;
        ret[bitPos++] = (castInt >> 16) & 0xFF ;
        ret[bitPos++] = (castInt >> 8) & 0xFF;
        ret[bitPos++] = castInt & 0xFF;

        return ret;
    }




    public static int[] buildResetCommand() {
        int[] ret = MathDspUtils.newFrame(0xB3, 1);
        ret[2] = 4;
        return ret;
    }
    /**
     * Requests one sensor value; handleFrame stores the 0xB3 reply for sensor n in ampValues[n -
     * 1], so n must lie between 1 and 7.
     */
    public static int[] buildSensorCommand(int sensor) {
        int[] ret = MathDspUtils.newFrame(0xB3, 2);
        ret[2] = sensor;
        ret[3] = 4;
        return ret;
    }

    /**
     * Dispatches one received frame by tag. The tag 24, 0xDF, 0x3F, 0xBF and 0xBE branches return
     * their own result. The tags in the later else-if chain reach the final return false after
     * they are handled, unless a branch returns earlier, and unmatched tags go to the superclass.
     */
    @Override
    public final boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException{
        // Tag 24 is a status frame, parsed by the parseGenericFrame override further down.
        if(tag == 24) {
            return super.parseGenericFrame(data);
        }
        if(tag == 0xDF){

            int pos = 0;
            int commandByte = data[pos++];  //Commandbyte
            // One command byte, then 4-byte big-endian floats; the rest of the payload must be a
            // multiple of 4, or the last read runs past the end.
            double[] tmpData = new double[((data.length - 1) / 4)];
            int tmpCnt = 0;
            if (commandByte == 3) {
                while (pos < data.length) {
                    int tmp = (data[pos] << 24) + (data[pos + 1] << 16) + (data[pos + 2] << 8) + data[pos + 3];
                    pos += 4;
                    tmpData[tmpCnt++] = Float.intBitsToFloat(tmp);
                }
                dataBuffers.addElement(tmpData);
                return true;
            }
            // Command 0x2E carries one raw value in the second byte, kept as lastSample without
            // conversion.
            if (data[0] == 0x2E){
                lastSample = new double[]{data[1]};
                return true;
            }
            return false;
        }
        if(tag == 0x3F){

            int pos = 0;
            // In this tag every byte belongs to a float; there is no command byte.
            double[] tmpData = new double[data.length/4];
            int tmpCnt = 0;
            while (pos < data.length) {
                int tmp = ((data[pos++] << 24) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos++]);
                tmpData[tmpCnt++] = Float.intBitsToFloat(tmp);
            }

            dataBuffers.addElement(tmpData);
            return true;
        }
        if (tag == 0xBF) {
            // Five bytes hold a selector and a 32-bit seconds count, stored as milliseconds in
            // timestamp1, 2 or 3 for selector 1, 2 or 5. Three bytes hold a selector and a 16-bit
            // counter for selector 3 or 4. Other lengths change nothing but still return true.
            if (data.length == 5) {
                long seconds = ((long) data[1] << 24) + (data[2] << 16) + (data[3] << 8) + data[4];
                long time = (long) (seconds * 1000.0);
                if (data[0] == 1) {
                    timestamp1 = time;
                } else if (data[0] == 2) {
                    timestamp2 = time;
                } else if (data[0] == 5) {
                    timestamp3 = time;
                }
            } else if (data.length == 3) {
                int counter = (data[1] << 8) + data[2];
                if (data[0] == 3) {
                    counter1 = counter;
                } else if (data[0] == 4) {
                    counter2 = counter;
                }
            }
            return true;
        }
        // Any 0xBE reply updates running: a first byte of 1 means running, anything else means
        // stopped.
        if (tag == 0xBE) {
            if (data[0] == 1) {
                running = true;
            } else {
                running = false;
            }
            return true;
        }
        if (tag == 0xD2) {
            // The first 9 bytes are wrapped as {23, 9, ..., 23}, so DeviceHardwareInfo.parse sees
            // a whole frame; the FPGA firmware fields are then copied from the result.
            int[] hardwareData = new int[9];
            System.arraycopy(data, 0, hardwareData, 0, 9);
            hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[]{23, 9}, hardwareData), new int[]{23}));
            firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
            // A byte 9 of 1 marks the ARM version block: the software byte at index 10, a 16-bit
            // year at 11 and 12, and a 16-bit week at 13 and 14.
            if(data[9] != 0x01) {
                MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
            }
            else {
                int sw = data[10];
                int year = (data[11]<<8) + data[12];
                int week = (data[13]<<8) + data[14];
                if (firmwareInfo != null) {
                    firmwareInfo.setArmFirmware(year, week, sw);
                }
            }
        }
        else if (tag == 0xB5) {
            MathDspUtils.printTimestamped("Parsed B5: " + MathDspUtils.intsToHex(data));
            setTypeContactBoardByData(data);
        }
        else if (tag == 0xEC) {
            // 0xEC replies are only checked for a 2-byte length.
            if(data == null || data.length != 2)
                System.err.println("error in setDemoUnit - data " + MathDspUtils.intsToHex(data));
        }
        else if (tag == 0xB8) {

            // Demo mode ignores the payload and counts every 0xB8 frame as the end of a
            // measurement.
            if (demoMode) {
                measurementComplete = true;
                measuredCount = 0;
            } else {
                int i = 0;
                // Board 0x40 prefixes an option byte: 1 means an accelerometer sample, 0 means the
                // value layout below follows, and anything else is rejected.
                if (typeContactBoard.get2() == 0x40) {
                    int tmp = (data[i++]);
                    if (tmp == 0x01) {
                        if (!parseAccelerometerData(data))
                            return false;
                        return true;
                    } else if (tmp != 0x00) {
                        MathDspUtils.printTimestamped("optionbyte is unknown for PIA and parseSpectrum: " + tmp);
                        return false;
                    }
                }

                // Channel byte and 16-bit frequency index. Channel 0 with index 0 is the
                // start-time frame, which carries a 64-bit millisecond time instead of a value.
                int channelByte = data[i++];
                int index = (data[i++] << 8) + data[i++];
                if (channelByte == 0 && index == 0) {
                    measurementStartTime = (((long) data[i++] << 56) + ((long) data[i++] << 48) + ((long) data[i++] << 40) + ((long) data[i++] << 32)
                            + ((long) data[i++] << 24) + ((long) data[i++] << 16) + ((long) data[i++] << 8) + data[i]);
                } else {
                    double doub = 0d;
                    double doub2 = 0d;
                    // Real and imaginary parts, sent as two 4-byte floats or two 8-byte doubles
                    // depending on nacsDataFormat.
                    if (nacsDataFormat == 1) {
                        doub = Float.intBitsToFloat((data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i++]));
                        doub2 = Float.intBitsToFloat((data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i]));
                    } else if (nacsDataFormat == 2) {
                        doub = Double.longBitsToDouble(((long) data[i++] << 56) + ((long) data[i++] << 48) +
                                ((long) data[i++] << 40) + ((long) data[i++] << 32) + ((long) data[i++] << 24) + ((long) data[i++] << 16) +
                                ((long) data[i++] << 8) + (data[i++]));
                        doub2 = Double.longBitsToDouble(((long) data[i++] << 56) + ((long) data[i++] << 48) +
                                ((long) data[i++] << 40) + ((long) data[i++] << 32) + ((long) data[i++] << 24) + ((long) data[i++] << 16) +
                                ((long) data[i++] << 8) + (data[i]));
                    } else {
                        System.err.println("Not supported nacs output data");
                    }
                    // Needs initMeasurement to have run: channelIndexMap turns the channel number
                    // into the row, and a channel the map lacks throws NullPointerException on
                    // unboxing.
                    measuredValues[channelIndexMap.get(channelByte)][index] = new Complex(doub, doub2);
                    if(nacsDataFormat==2) System.out.println(Arrays.toString(data));
                    // measuredCount counts received value frames, not distinct points, and this
                    // frame is the last one when the count has reached channelCount *
                    // totalFrequencies - 1. For example, 2 channels and 3 frequencies finish on
                    // the sixth frame, when measuredCount is 5.
                    if (((channelCount * totalFrequencies) - 1) == measuredCount) {
                        FrequencySpectrum[] spectrums = new FrequencySpectrum[channelCount];
                        // One template is filled per channel and then copied, so each spectrum
                        // gets its own values; its module is the channel number from
                        // measurementChannels.
                        final FrequencySpectrum template = new FrequencySpectrum(frequencies.length);
                        for (int chIndex = 0; chIndex < channelCount; chIndex++) {
                            for (int freqIndex = 0; freqIndex < frequencies.length; freqIndex++) {
                                template.setValue(freqIndex, measuredValues[chIndex][freqIndex], frequencies[freqIndex]);
                                template.setModule(measurementChannels[chIndex]);
                            }
                            spectrums[chIndex] = template.copy();
                            spectrums[chIndex].setModule(template.getModule());

                            if (measurementStartTime != -1)
                                    spectrums[chIndex].date.setTime(measurementStartTime);

                            // The name is measurementCounter padded to two digits, so 3 gives "03"
                            // and 12 gives "12"; the recording is set only once the counter has
                            // left -1.
                            String spectrumName = "";
                            int meascounter = measurementCounter;
                            if(meascounter < 10) spectrumName = spectrumName + "0";
                            spectrumName = spectrumName + meascounter;

                            spectrums[chIndex].setName(spectrumName);
                            if(measurementCounter != -1)
                                spectrums[chIndex].setRecording(spectrumName);
                        }
                        // Each spectrum is passed to addSpectra on its own.
                        for (FrequencySpectrum freq : spectrums) {
                            this.addSpectra(new FrequencySpectrum[]{freq});
                        }

                        measurementComplete = true;
                        measuredCount = 0;
                    } else {
                        measurementComplete = false;
                        measuredCount++;
                    }
                }
            }
        }
        else if(tag == 0xF0) {
            // Replies of this tag go to spectrumHandler unchanged.
            spectrumHandler.handleLutAnswer(data);
        }
        else if(cellZScopeHandler != null && tag==0xB4){
            cellZScopeHandler.setAnswer(data);
            return false;
        }
        else if (tag == 0xB3) {
            // A 5-byte reply starting with 4 goes to slot 0. Otherwise byte 1 must be 4 and byte 0
            // names the sensor, stored at index sensor - 1; for example, {3, 4, ...} fills
            // ampValues[2].
            if(data[0] == 0x04 && data.length == 5){
                int t = (data[1] << 24) + (data[2] << 16) + (data[3] << 8) + (data[4]);
                ampValues[0] = Float.intBitsToFloat(t);
            }
            else{
                if(data[1] == 0x04){
                    int t = (data[2] << 24) + (data[3] << 16) + (data[4] << 8) + (data[5]);
                    ampValues[data[0]-1] = Float.intBitsToFloat(t);
                }

            }
        }
        else if (tag == 0xB9) {
            int i = 0;
            // Five bytes with option 2 carry the row count in bytes 3 and 4; earlier rows are
            // dropped, so the row frames that follow start a fresh list.
            if(data.length == 5){
                if(data[0] == 0x02) {
                    rowCount = (data[3] << 8) + data[4];
                    rowIndices.clear();
                    rowFrequencies.clear();
                }
                else MathDspUtils.printTimestamped("implement parse row count data for this optionbyte - data: " + Arrays.toString(data));
            }
            else if(data.length == 7){
                // Seven bytes with option 2 carry a 16-bit row index and a float frequency. The
                // setup is built when the last announced row arrives, so the row-count frame must
                // come first, and the port channels must arrive before the last row.
                if(data[i++] == 0x02) {
                    rowIndices.add((data[i++] << 8) + data[i++]);
                    rowFrequencies.add(Float.intBitsToFloat((data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i++])));
                }
                else MathDspUtils.printTimestamped("implement parse row and frequency data for this optionbyte - data: "+ Arrays.toString(data));
                if(rowFrequencies.size() == rowCount){
                    createMeasurementSetup();
                }
            }
            else {
                // For other lengths, option 1 lists the external port channels, one per byte.
                // Option 0x40 carries three 32-bit accelerometer settings and builds the setup at
                // once when rowCount is 0.
                int tmp = data[i++];
                if (tmp == 0x01) {
                    int[] tmpInts = new int[data.length - 1];
                    for (int j = 0; j < tmpInts.length; j++) {
                        tmpInts[j] = data[i++];
                    }
                    this.extPortChannels = tmpInts.clone();
                }
                else if(tmp == 0x40){
                    int value1 = (data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i++]);
                    int value2 = (data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i++]);
                    int value3 = (data[i++] << 24) + (data[i++] << 16) + (data[i++] << 8) + (data[i++]);
                    accSettings = new int[]{value1,value2,value3};
                    System.out.println("acc settings: "+ Arrays.toString(data));
                    if(rowCount == 0) createMeasurementSetup();
                }
                else MathDspUtils.printTimestamped("implement parse data for this optionbyte - data: " + Arrays.toString(data));
            }
        }
        else if(super.handleFrame(tag, data))
        {
            return true;
        }
        else
        {
            System.out.println("parse data should be implemented for " + Arrays.toString(data) +" tag " + tag);
        }

        return false;
    }

    /**
     * Takes the first entry of each port setting as a channel number, keeping the order of the
     * settings.
     */
    public final static int[] channelsOf(MeasurementSetup2 setup){
        int[] channels;
        final Vector<Integer[]> portSettings = setup.getPortSettings();
        channels = new int[portSettings.size()];
        for(int i = 0; i<channels.length ; i++){
            channels[i] = portSettings.get(i)[0];
        }
        return channels;
    }
    /**
     * The mode code is derived from the copy: mode 11 gives 3, mode 10 gives 2, and every other
     * mode gives 1. A null setup only releases the copy.
     */
    public final void setSetup(final MeasurementSetup2 setup){
        if(setup == null) {
            setupCopy = null;
            return;
        }
        else{
            // The copy decides the mode, while initMeasurement below reads the caller's setup.
            setupCopy = new MeasurementSetup2(setup);

        }

        if(setupCopy.getMeasurementMode() == 11)
            measurementMode = 3;
        else if(setupCopy.getMeasurementMode() == 10)
            measurementMode = 2;
        else
            measurementMode = 1;


        //When setting Setup: Clean Vector with old data

        accelerometerData = new Vector<double[]>();
        // Blocks and accelerometer samples queued from the previous setup are dropped before the
        // new measurement.
        dataBuffers.clear();


        initMeasurement(
                  setup.getStartFrequencies()
                        , setup.getStopFrequencies()
                        , setup.getStepCounts()
                        , setup.getScaleTypes()
                        , channelsOf(setup)
        );
    }
    /**
     * Stores the setup as given, without copying it and without touching the measurement state,
     * unlike setSetup.
     */
    public final void setSetupCopy(MeasurementSetup2 setup){
        this.setupCopy = setup;
    }
    /**
     * Prepares a run. fMin, fMax and scale need at least fCount.length entries, one per block.
     * Scale 0 gives linear spacing and any other value gives log spacing, and the blocks are
     * joined in order into frequencies. Each channel's position in channels becomes its row, so
     * channels {5, 9} map 5 to row 0 and 9 to row 1.
     */
    public final void initMeasurement(double[] fMin, double[] fMax, int[] fCount, int[] scale, int[] channels){
        super.prepareMeasurement();
        createSelectionPanel();

        // totalFrequencies is the sum of the requested counts; the completion check in handleFrame
        // uses it.
        int sumFCount = 0;
        for(int i = 0; i<fCount.length; i++){
            sumFCount += fCount[i];
        }
        totalFrequencies = sumFCount;
        frequencies = null; //because this vector should be recreated from scratch.
        for(int i = 0; i<fCount.length; i++){
            double[] frequPointsPart;
            if(scale[i] == 0){
                frequPointsPart =  MathUtil.linspace(fMin[i], fMax[i], fCount[i]);
            } else{
                frequPointsPart = MathUtil.logspace(fMin[i], fMax[i], fCount[i]);
            }
            if(frequencies != null) {
                frequencies = MathUtil.concat(frequencies, frequPointsPart);
            }else{
                frequencies = frequPointsPart.clone();
            }
        }
        channelCount = channels.length;
        channelIndexMap = new HashMap<Integer, Integer>();
        measurementChannels = channels.clone();

        System.out.println("channelsMeasurement in initMeasurement "+Arrays.toString(measurementChannels));
        for (int i = 0; i < channels.length; i++) {
            channelIndexMap.put(channels[i], i);
        }
        // With no blocks, frequencies stays null and the previous measuredValues array is kept.
        if(frequencies!=null)
            measuredValues = new Complex[channelCount][frequencies.length];
        measuredCount = 0;
    }

    /**
     * Builds a setup from the data gathered by 0xB9 replies. The external port channels form the
     * only group, and each row becomes a single-frequency block at the accelerometer helper's
     * maximum amplitude.
     */
    private void createMeasurementSetup() {
        int[][] channels = new int[1][];
        channels[0] = extPortChannels.clone();

        MeasurementSetup2 setup;
        try {
            setup = new MeasurementSetup2(this, 0, getDefaultMode()[0], "PIA", channels, 0, 1, 0);
        } catch (Exception e) {
            // If the setup cannot be created, the queued rows stay in place and nothing else
            // changes.
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < rowCount; i++) {
            // Rows are consumed in arrival order; when called from the row branch, rowFrequencies
            // holds exactly rowCount entries.
            float freq = takeRowFrequency();
            setup.addBlock(freq, freq, 1, 0, 0, accelerometerHandler.getMaxAmplitude(), 20, 0, 0, 0);
        }
        // Taking the settings resets them to -1, so a later setup does not reuse them.
        int[] accSettings = takeAccSettings().clone();
        if(accSettings[0] != -1) {
            setup.setAccelerationEnabled(true);
            setup.setAccelerometer(accSettings[0], accSettings[1], accSettings[2]);
        }
        if(rowCount == 0) setup.setImpedanceEnabled(false);
        setup.setName("Setup");
        // setSetup copies the setup and runs initMeasurement. A further copy is kept for
        // getMeasurementSetup, and the counter moves from -1 to 0 on the first setup.
        setSetup(setup);
        measurementSetup = setup.copy();
        measurementCounter++;
    }
    
    public final void setDemoMode(boolean value){
        demoMode = value;
    }


    /**
     * Reads the status code in the first byte. Restart and data-holdup codes set their flag and
     * throw; ack and nack set their flags; code 17 is accepted without effect. Empty data counts
     * as handled, and any other code returns false.
     */
    @Override
    protected final boolean parseGenericFrame(int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException {
        
        boolean statusFound = false;
        if(data.length == 0)
            statusFound = true;
        else {
            switch (data[0]) {
                case 4:   //fpga restart
                    fpgaRestarted = true;
                    throw new MessageException("FPGA Restarted");
                    
                case 17:
                    break;
                case 0x82:
                    nackReceived = true;
                    System.out.println("Received Nack");
                    break;
                case 0x83:
                    ackReceived = true;
                    break;
                case 0x84:   //arm restart
                    armRestarted = true;
                    // The restart time comes from the local clock at the moment the frame is
                    // parsed.
                    armRestartTime = System.currentTimeMillis();
                    throw new MessageException("Arm Restarted");
                case 0x92:
                    dataHoldup = true;
                    System.out.println("parsed Data holdup detected");
                    MathDspUtils.printTimestamped("Data holdup detected");
                    throw new DeviceException();
                default:
                    return statusFound;
            }
        }
        return true;
    }


    public final long getTimestamp1(){return this.timestamp1;}
    public final long getTimestamp2(){return  this.timestamp2;}
    public final long getTimestamp3(){return this.timestamp3;}
    public final int getCounter1(){return this.counter1;}
    public final int getCounter2(){return this.counter2;}

    public final void setTimestamp1(long time){this.timestamp1 = time;}
    public final void setTimestamp2(long time){this.timestamp2 = time;}
    public final void setTimestamp3(long time){this.timestamp3 = time;}
    public final void setCounter1(int counter){this.counter1 = counter;}
    public final void setCounter2(int counter){this.counter2 = counter;}

    /**
     * Returns a fixed label for board code 0x40, another for 0x04, and a third for every other
     * code.
     */
    @Override
    public final String toString(){
        if(getTypeContactBoard() == 0x40)
            return "PIA1708";
        if(getTypeContactBoard() == 0x04)
            return "Cell-Z-scope 2";
        else
            return "Mimetas1607";
    }

    public static int[] getDefaultMode(){
        return new int[]{2};
    }

    /**
     * @return the frames of the default configuration: the default measure mode
     */
    public static byte[][] getDefaultSettings(){
        return new byte[][]{MathUtil.intsToBytes(buildMeasureModeCommand(getDefaultMode()[0]))};
    }

    public final boolean hasData(){
        if(!dataBuffers.isEmpty())
            return true;

        return false;
    }
    /**
     * Blocks come out in arrival order; null means nothing is queued.
     */
    public final double[] pollData(){
        if(dataBuffers.size() == 0) return null;
        return dataBuffers.remove(0);
    }
    public final boolean isRunningFlag(){
        return running;
    }
    /**
     * Returns the oldest {timestamp, x, y, z} array, or null when none is queued.
     */
    public final double[] pollAccelerometerData(){
        if(accelerometerData.size() == 0) return null;
        else
            return accelerometerData.remove(0);
    }

    // returns the received accelerometer settings and resets them
    private int[] takeAccSettings(){
        int[] value = accSettings.clone();
        accSettings = new int[] {-1,-1,-1};
        return value;
    }

    /**
     * Vector.remove(0) throws when no frequency is queued; createMeasurementSetup calls this
     * exactly rowCount times.
     */
    private Float takeRowFrequency(){
        return rowFrequencies.remove(0);
    }

    public final void clearData(){
        dataBuffers.clear();
    }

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
     * Upper limits reported to callers: 128 frequencies here and 1024 repeats below.
     */
    @Override
    public final int getMaxFrequencyCount() {
        return 128;
    }

    @Override
    public final int getMaxRepeatCount() {
        return 1024;
    }

    /**
     * The clone shares the typeContactBoard object, the panel and the identity with this device,
     * so a board change on one shows on the other. The hardware info is copied, and the
     * measurement state starts fresh.
     */
    @Override
    public final Device copy() {
        OrganoPlateDevice clone = new OrganoPlateDevice(0, getFirmwareInfo());
        clone.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        clone.typeContactBoard = typeContactBoard;
        clone.selectionPanel = selectionPanel;
        clone.deviceIdentity = deviceIdentity;
        return clone;
    }

    @Override
    public final byte[] getSyncBytes(double syncTime) {
        return null;
    }

    @Override
    public final double getSyncValue(double syncTime) {
        return 0.0;
    }

    /**
     * Clamps the delay to the range 0 to 200: values above 200 become 200, and values below
     * 2.88e-07 become 0. So 250 gives 200, 1e-7 gives 0, and 0.5 stays 0.5.
     */
    @Override
    public final double getPointDelay(double pointDelay) {
        double ret;
        if (pointDelay > 200.0) {
            ret = 200.0;
        } else if (pointDelay < 2.88e-07) {
            ret = 0.0;
        } else {
            ret = pointDelay;
        }
        return ret;
    }

    @Override
    public final void setPll(int pll) {}

    @Override
    public final byte[][] getRawFrames() {
        return null;
    }

    /**
     * Before any initMeasurement, frequencies is null and the progress is 0.
     */
    public final double getProgress() {
        if(frequencies == null)
            return 0.0;
        else if (measurementComplete == true) {
            return 1.0 * ((channelCount * totalFrequencies) - 1) / (frequencies.length);
        } else
            return 1.0 * measuredCount / (frequencies.length);
    }


    /**
     * Layout after option byte 1: a 32-bit timestamp as an integer, then x, y and z as floats, 17
     * bytes in all; shorter frames are logged and dropped.
     */
    private boolean parseAccelerometerData(int[] data){
        if(data[0] != 1) {
            MathDspUtils.printTimestamped("parseAccelerometerData - optionbyte is unknown: " + data[0]);
            return false;
        }
        if(data.length < 17) {
            MathDspUtils.printTimestamped("parseAccelerometerData - not enough data: " + Arrays.toString(data));
            return false;
        }

        int i=1;
        double timestamp = (data[i++]<<24) + (data[i++]<<16) + (data[i++]<<8) + data[i++];
        double xdata = Float.intBitsToFloat((data[i++]<<24) + (data[i++]<<16) + (data[i++]<<8) + data[i++]);
        double ydata = Float.intBitsToFloat((data[i++]<<24) + (data[i++]<<16) + (data[i++]<<8) + data[i++]);
        double zdata = Float.intBitsToFloat((data[i++]<<24) + (data[i++]<<16) + (data[i++]<<8) + data[i++]);
        accelerometerData.add(new double[]{timestamp, xdata, ydata, zdata});
        System.out.println("acc data: "+ Arrays.toString(new double[]{timestamp, xdata, ydata, zdata}));
        return false;
    }

    /**
     * measurementSetup is assigned only in createMeasurementSetup, so this call needs that method
     * to have run.
     */
    public final MeasurementSetup2 getMeasurementSetup(){
        return measurementSetup.copy();
    }


    /**
     * Only board 4 has a sample rate; -1 means none.
     */
    public final double getSampleRate(){
        if(typeContactBoard.get2() == 0x04) return 0.01;
        return -1;
    }

    /**
     * Returns the stored array itself; it is null until a 0x2E reply arrives.
     */
    public final double[] getLastSample(){
        return lastSample;
    }
    public final void clearLastSample(){
        this.lastSample = null
        ;
    }
    public static int[] buildSettingCommand(int setting){
        int[] ret = MathDspUtils.newFrame(0xDF, 2);
        ret[2] = 45;
        ret[3] = (byte)(setting);
        return ret;
    }

    public static int[] buildStreamStopCommand(){
        int[] ret = MathDspUtils.newFrame(0xDF, 1);
        ret[2] = 46;
        return ret;
    }

    public static int[] buildStreamEnableCommand(){
        int[] ret = MathDspUtils.newFrame(0xDF, 2);
        ret[2] = 20;
        ret[3] = 1;
        return ret;
    }
    /**
     * Clears the progress state only; the stored values and the channel map are kept.
     */
    public final void resetMeasurement(){
        this.measurementComplete = false;
        this.measuredCount = 0;
    }
    public final String getBoardName(){
        return boardName(typeContactBoard.get2());
    }
    /**
     * Reverse of setTypeContactBoardByName for most codes. Codes 0 and 99 return the same name, so
     * the name for code 0 maps back to 99. Unknown codes give null.
     */
    public static String boardName(int type){
        if(type == 0x01)
            return "ORGANO PLATE 2LANE";
        else if(type == 0x12)
            return "ORGANO PLATE 2LANE 9603";
        else if(type == 0x02)
            return "ORGANO PLATE 3LANE";
        else if(type == 99 || type==0)
            return "ORGANO PLATE 3LANE 4003";
        else if(type == 214)
            return "ORGANO PLATE ALIEB 2212";
        else if (type == 0x94)
            return "ORGANO PLATE 3LANE 6405";
        else if (type == 0x05)      //3laneHD
            return "ORGANO PLATE 3LANE HD";
        else if (type == 0x7F)
            return "ORGANO PLATE 640X";
        else if (type == 0x81)
            return "ORGANO PLATE 640I";
        else if (type == 0xEB)
            return "ORGANO PLATE UNIFLOW1 2307";
        else if (type == 0x115)
            return "ORGANO PLATE UNIFLOW1 2307 GRAFT";
        else if (type == 0xEC)
            return "ORGANO PLATE UNIFLOW2 2307";
        else if (type == 239)
            return "ORGANO PLATE UNIFLOW3PO 2405";
        else if (type == 0x116)
            return "ORGANO PLATE UNIFLOW3PO 2405 DOUBLE";
        else if (type == 0x114)
            return "ORGANO PLATE UNIFLOW32 2508";
        else if (type == 0x11E)
            return "ORGANO PLATE UNIFLOW3LANE32COMBINED";
        else if (type == 4)
            return "Cell-Z-scope 2";
        else if (type == 64)
            return "PIA";
        else if (type == 100)
            return "ORGANO PLATE TESTADAPTER";
        else if (type == 3)
            return "ORGANO PLATE TRANSWELL 1711";
        else if (type == 80) return "ibidi1";
        else if (type == 81) return "ibidi2";
        return null;
    }
    /**
     * Returns the first known name that contains the given text, so partial names match and the
     * order of checks decides: "2307" matches the shorter 2307 name before its longer variants. A
     * null argument throws NullPointerException.
     */
    public static String matchBoardName(final String name){
        if ("ORGANO PLATE 2LANE".contains(name))
            return "ORGANO PLATE 2LANE";
        if ("ORGANO PLATE 2LANE 9603".contains(name))
            return "ORGANO PLATE 2LANE 9603";
        if ("ORGANO PLATE 3LANE".contains(name))
            return "ORGANO PLATE 3LANE";
        if ("ORGANO PLATE 3LANE 4003".contains(name))
            return "ORGANO PLATE 3LANE 4003";
        if ("ORGANO PLATE 3LANE 6405".contains(name))
            return "ORGANO PLATE 3LANE 6405";
        if ("ORGANO PLATE UNIFLOW1 2307".contains(name))
            return "ORGANO PLATE UNIFLOW1 2307";
        if ("ORGANO PLATE UNIFLOW1 2307 GRAFT".contains(name))
            return "ORGANO PLATE UNIFLOW1 2307 GRAFT";
        if ("ORGANO PLATE UNIFLOW2 2307".contains(name))
            return "ORGANO PLATE UNIFLOW2 2307";
        if ("ORGANO PLATE UNIFLOW32 2508".contains(name))
            return "ORGANO PLATE UNIFLOW32 2508";
        if ("ORGANO PLATE UNIFLOW3LANE32COMBINED".contains(name))
            return "ORGANO PLATE UNIFLOW3LANE32COMBINED";
        if ("ORGANO PLATE UNIFLOW3PO 2405".contains(name))
            return "ORGANO PLATE UNIFLOW3PO 2405";
        if ("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE".contains(name))
            return "ORGANO PLATE UNIFLOW3PO 2405 DOUBLE";
        if ("ORGANO PLATE UNIFLOW3PO 2405 DOUBLe".contains(name))
            return "ORGANO PLATE UNIFLOW3PO 2405 DOUBLe";
        if ("ORGANO PLATE ALIEB 2212".contains(name))
            return "ORGANO PLATE ALIEB 2212";
        if ("ORGANO PLATE 3LANE HD".contains(name))
            return "ORGANO PLATE 3LANE HD";
        if ("ORGANO PLATE 640X".contains(name))
            return "ORGANO PLATE 640X";
        if ("ORGANO PLATE 640I".contains(name))
            return "ORGANO PLATE 640I";
        if ("ORGANO PLATE TESTADAPTER".contains(name)) return "ORGANO PLATE TESTADAPTER";
        if ("ORGANO PLATE TRANSWELL 1711".contains(name)) return "ORGANO PLATE TRANSWELL 1711";

        return null;
    }
    /**
     * Codes 0x40, 0x04, 0x50 and 0x51 get no selection panel in setTypeContactBoardByData.
     */
    public final boolean needsInit(){
        int type = getTypeContactBoard();
        if(type == 0x40 || type == 0x04 || type == 0x50 || type == 0x51) return false;
        else return true;
    }
    
    /**
     * Device id pane used for board 4; it offers two fixed id strings and builds no board pane.
     */
    final class BoardTestPanel extends DeviceIdPane{
        public BoardTestPanel(TesterBase tester, Device device) {
            super(tester, device);
        }
        @Override
        protected final VBox buildBoardPane() {
            return null;
        }
        @Override
        protected final Object[] getDeviceInfo() {
            return new Object[]{
                     new String("0x004D")
                    ,new String("0x004E")
            };
        }
        @Override
        protected final String getDeviceAddress() {
            return null;
        }
    }
    /**
     * Device id pane that chooses between the whole device and an electrode board. The combo boxes
     * hold the ids for each part, and every change of a combo value calls refreshIdText.
     */
    final class OrganoTeerTestPanel extends DeviceIdPane{

        private RadioButton rbElectrodeBoard;
        private ComboBox<String> cbElectrodeBoardId;
        private RadioButton rbOrganoTeer;
        private ComboBox<String> cbMotsctlPcbId;
        private String[] motsctlIds;
        private ComboBox<String> cbMotsfePcbId;
        private String[] motsfeIds;
        private String[] motsebIds;
        private ComboBox<String> cbMotsebPcbId;
        public OrganoTeerTestPanel(TesterBase tester, Device device) {
            super(tester, device);
        }
        @Override
        protected final VBox buildBoardPane() {
            VBox box = new VBox(3);
            ToggleGroup tgDeviceOrBoard = new ToggleGroup();
            // The toggle listener is attached before rbOrganoTeer is selected, so it already sees
            // the initial selection.
            tgDeviceOrBoard.selectedToggleProperty().addListener(new DeviceOrBoardToggleListener(this));
            rbOrganoTeer = new RadioButton("OrganoTeer");
            rbOrganoTeer.setToggleGroup(tgDeviceOrBoard);
            rbOrganoTeer.setSelected(true);
            rbElectrodeBoard = new RadioButton("Electrode Board");
            rbElectrodeBoard.setToggleGroup(tgDeviceOrBoard);
            cbElectrodeBoardId = new ComboBox<>();
            // Ids are shown as "0x00" followed by the hex project id, so a two-digit id reads as
            // four hex digits.
            cbElectrodeBoardId.getItems().add("0x00"+Integer.toHexString(DeviceType.MOTS_EB_4003.getProjectId()));
            cbElectrodeBoardId.getItems().add("0x00"+Integer.toHexString(DeviceType.MOTS_EB_6405.getProjectId()));
            cbElectrodeBoardId.getItems().add("0x00"+Integer.toHexString(DeviceType.MOTS_EB_UNIFLOW.getProjectId()));
            cbElectrodeBoardId.valueProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observableValue, Object oldV, Object newV) {
                    refreshIdText();
                }
            });
            cbElectrodeBoardId.getSelectionModel().select(0);
            HBox hbDeviceOrBoard = new HBox(3);
            hbDeviceOrBoard.getChildren().add(rbOrganoTeer);
            hbDeviceOrBoard.getChildren().add(rbElectrodeBoard);
            hbDeviceOrBoard.getChildren().add(cbElectrodeBoardId);
            box.getChildren().add(hbDeviceOrBoard);
            GridPane gpEntries = new GridPane();
            box.getChildren().add(gpEntries);
            //motsctlPcb
            motsctlIds = new String[]{
                "0x005F"
            };
            cbMotsctlPcbId = new ComboBox<>();
            for (int i = 0; i < motsctlIds.length; i++) {
                cbMotsctlPcbId.getItems().add(motsctlIds[i]);
            }
            cbMotsctlPcbId.valueProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observableValue, String oldV, String newV) {
                    refreshIdText();
                }
            });
            cbMotsctlPcbId.getSelectionModel().select(0);
            gpEntries.add(new Label("PCB ID MOTSctl"), 0, 0);
            gpEntries.add(cbMotsctlPcbId, 0,1);
            
            //motsfePcb
            motsfeIds = new String[]{
                "0x0060", "0x0062"
            };
            cbMotsfePcbId = new ComboBox<>();
            for (int i = 0; i < motsfeIds.length; i++) {
                cbMotsfePcbId.getItems().add(motsfeIds[i]);
            }
            cbMotsfePcbId.valueProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observableValue, String oldV, String newV) {
                    refreshIdText();
                }
            });
            cbMotsfePcbId.getSelectionModel().select(0);
            gpEntries.add(new Label("PCB ID MOTSfe"), 1, 0);
            gpEntries.add(cbMotsfePcbId, 1,1);
            //motsebPcb
            motsebIds = new String[]{
                "0x0064", "0x0063", "0x0094", "0x0012", "0x007F", "0x0081", "0x00D6", "0x00C0", "0x00AF", "0x00EB", "0x00EC", "0x00EF", "0x0114", "0x0115", "0x0116", "0x011E", 
            };
            cbMotsebPcbId = new ComboBox<>();            
            for (int i = 0; i < motsebIds.length; i++) {
                cbMotsebPcbId.getItems().add(motsebIds[i]);
            }
            cbMotsebPcbId.valueProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observableValue, String oldV, String newV) {
                    refreshIdText();
                }
            });
            cbMotsebPcbId.getSelectionModel().select(0);
            // Editable, so an id outside the list can be typed in.
            cbMotsebPcbId.setEditable(true);
            gpEntries.add(new Label("PCB ID MOTSeb"), 2, 0);
            gpEntries.add(cbMotsebPcbId, 2,1);
            updateEnabledState();
            return box;
            
        }
        /**
         * Device mode enables the ctl and fe combos and disables the eb and electrode board
         * combos; electrode board mode swaps this. The null checks let it run before all controls
         * exist.
         */
        final void updateEnabledState(){
            if(     cbMotsctlPcbId!=null
                &&  rbOrganoTeer!=null
                &&  cbMotsfePcbId!=null
                &&  cbMotsebPcbId!=null
                ) {
                cbMotsctlPcbId.setDisable(!rbOrganoTeer.isSelected());
                cbMotsfePcbId.setDisable(!rbOrganoTeer.isSelected());
                cbMotsebPcbId.setDisable(rbOrganoTeer.isSelected());
            }
            
            if(cbElectrodeBoardId==null || rbOrganoTeer==null) return;
            cbElectrodeBoardId.setDisable(rbOrganoTeer.isSelected());
        }
        @Override
        protected final Object[] getDeviceInfo() {
            // Passes the controls themselves, in a fixed order, rather than their values.
            return new Object[]{
                     rbOrganoTeer
                    ,cbMotsctlPcbId
                    ,cbMotsfePcbId
                    ,cbMotsebPcbId
                    ,cbElectrodeBoardId
            };
        }
        @Override
        protected final String getDeviceAddress() {
            return null;
        }
    }
    /**
     * Board 4 gets the simple pane; every other code gets the pane with the device/board choice.
     */
    @Override
    public final void openSetDeviceIdDialog(TesterBase tester) {
        if(typeContactBoard.get2()==4)
            new BoardTestPanel(tester, this);
        else
            new OrganoTeerTestPanel(tester, this);
    }
    /**
     * @return the isRunning
     */
    public final boolean isRunningState() {
        return isRunning;
    }

    /**
     * @param isRunning the isRunning to set
     */
    public final void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
        // Starting a run always restores acknowledged sending; stopping leaves withAck as it was.
        if(isRunning){
            //set with ack default
            setWithAck(true);
        }
    }

    /**
     * @param withAck the withAck to set
     */
    public final void setWithAck(boolean withAck) {
        this.withAck = withAck;
    }
    /**
     * @return the withAck
     */   
    public final boolean isWithAck() {
        return withAck;
    }

    public final boolean isCompensationAvailable() {
        return compensationAvailable;
    }

    public final void setCompensationAvailable(boolean compensationIsAvailable) {
        this.compensationAvailable = compensationIsAvailable;
    }

    @Override
    public final boolean isPowerRequired() {
        return true;
    }

    /**
     * Synchronized; a pending power command reports busy even when the superclass does not.
     */
    @Override
    public final synchronized boolean isBusy() {
        return super.isBusy() || powerCommandActive;
    }

    /**
     * While true, isBusy reports busy, and per its comment the temperature polling pauses.
     */
    public final void setPowerCommandActive(boolean active) {
        this.powerCommandActive = active;
    }

    /**
     * @return true when no temperature read is under way, so a power command may go out
     */
    public final boolean canSendPowerCommand() {
        // False only while polling runs and a sensor read is under way, that is pollingActive true
        // and sensorPolling false.
        return !pollingActive || sensorPolling;
    }

    public final void setPollingActive(boolean active) {
        this.pollingActive = active;
    }

    /**
     * @param polling false while the temperature thread reads the sensors, true between two reads
     */
    public final void setSensorPolling(boolean polling) {
        this.sensorPolling = polling;
    }

    public final void setLastCommandAck(boolean ack) {
        this.lastCommandAck = ack;
    }

    /**
     * Codes 0, 0x50 and 0x51 count as no board, while -1 (not yet known) does not.
     */
    public final boolean isNoBoard(){
        if(    typeContactBoard.get2() == 0
            || typeContactBoard.get2() == 0x50
            || typeContactBoard.get2() == 0x51) return true;
        else return false;
    }

    /**
     * Hands out the observable itself, so callers can watch or change the board code directly.
     */
    public final Observable2<Integer> getTypeHolder() {

        return typeContactBoard;
    }

    /**
     * Delegates to copy(), so a clone shares the board holder, the panel and the identity as
     * described there.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
