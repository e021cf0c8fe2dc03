/*
 * Builds command frames for this device as int arrays and decodes its answer frames, keeping the
 * decoded values in fields for later reads. A caller first builds a request with one of the set,
 * get or create methods and sends it. The answer comes back through handleFrame, which routes it
 * by frame ID to a parse method that fills the GPIO, PWM, PDIO or buffer fields; frame 240 goes to
 * the LogLutTester instead. The caller then reads the result with the getters, and uses the reset,
 * isSet and clear methods to tell a fresh answer from an old one. Most Device capability methods
 * here return null, fixed limits or nothing.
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
import de.dalrero.mathdsp.gui.fx.DeviceIdPane;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class Com1806Device extends Device
{
    private static final Logger logger = LoggerFactory.getLogger(Com1806Device.class);
    private static final int deviceType = DeviceType.MCOM.getProjectId();

    public static int maxChannels = 6;

    /**
     * Hold 24-bit values decoded by parseGpioSlowConfig: option 128 goes to A, 129 to B, and any
     * other valid option to C. They start at 0, not at the reset marker, so isGpioSlowASet reports
     * true until resetGpioSlowA runs.
     */
    private int gpioSlowA;
    private int gpioSlowB;
    private int gpioSlowC;
    /**
     * Indexed by bank 0 or 1. The reset markers are 2 for flags, 256 for scale and 4096 for
     * limits. pwmLimits is [bank][output 0..15][first or second limit]. All of them start at zero,
     * not at the markers.
     */
    private byte[] pwmFlagsA = new byte[2];
    private byte[] pwmFlagsB = new byte[2];
    private int[] pwmScale = new int[2];
    private int[][][] pwmLimits = new int[2][16][2];

    // handles the LUT answer frames, it has to be set in the constructor
    private LogLutTester commandHandler;

    /**
     * Each field stays null until a matching answer frame is parsed, and again after its clear
     * method runs. The buffers hold copies of the whole answer payload.
     */
    private int[] pdioConfig = null;
    private int[] buffer195 = null;
    private int[] buffer198 = null;
    private int[] buffer199 = null;
    private int[] buffer200 = null;
    private int[] buffer201 = null;

    /**
     * Both locals are dropped when the constructor ends. The handler gets this device so that
     * handleFrame can forward frame 240 answers to it.
     */
    public Com1806Device(int transferBytes, DeviceHardwareInfo deviceID)
    {
        super(0, deviceID, deviceType);
        int[][] limitWords;

        limitWords = new int[6][2];
        limitWords = new int[6][2];
        boolean[][] f1 = new boolean[6][2];

        commandHandler = new LogLutTester(this);
    }

    /**
     * Same setup as the hardware-info constructor. copy() uses the other constructor.
     */
    public Com1806Device(int transferBytes, DeviceFirmwareInfo deviceID)
    {
        super(0, deviceID, deviceType);
        int[][] limitWords;

        limitWords = new int[6][2];
        limitWords = new int[6][2];
        boolean[][] f1 = new boolean[6][2];

        commandHandler = new LogLutTester(this);
    }

    public final LogLutTester getCommandHandler()
    {
        return commandHandler;
    }

    /**
     * Lists the option bytes accepted for each frame ID; any other frame ID gives false. For
     * example, 196 accepts 0 to 3 and 128 to 131, while 198 accepts 0 to 3, 128, 129 and 131 to
     * 134 but not 130.
     */
    private static boolean isValidOptionByte(int frameID, int optionByte)
    {
        if (frameID == 192)
        {
            if (optionByte == 0 || optionByte == 1 || optionByte == 128 || optionByte == 129
                    || optionByte == 130)
            {
                return true;
            }
            return false;
        }
        else if (frameID == 196)
        {
            if (optionByte == 0 || optionByte == 128 || //
                    optionByte == 1 || optionByte == 129 || //
                    optionByte == 2 || optionByte == 130 || //
                    optionByte == 3 || optionByte == 131)
            {
                return true;
            }
            return false;
        }
        else if (frameID == 198)
        {
            if (optionByte == 0 || optionByte == 1 || optionByte == 2 || optionByte == 3 || //
                    optionByte == 128 || optionByte == 129 || optionByte == 131 || //
                    optionByte == 132 || optionByte == 133 || optionByte == 134)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Wraps the payload into a frame: frame ID, length, payload, frame ID.
     *
     * @param frameID byte
     * @param data int[]
     * @return int[] *
     */
    private static int[] buildFrame(int frameID, int[] data)
    {
        int[] tmp;
        tmp = new int[data.length + 3]; // frame ID, length byte, payload, frame ID
        tmp[0] = frameID;
        tmp[tmp.length - 1] = frameID;
        // The length counts only the payload. For example, buildFrame(192, {128}) gives {192, 1,
        // 128, 192}.
        tmp[1] = data.length;
        for (int i = 0; i < data.length; i++)
        {
            tmp[i + 2] = data[i];
        }
        return tmp;
    }

    // method for parsing
    @Override
    public final boolean handleFrame(int frameID, int[] send) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
    {
        // For notify frame 24, if the base class does not handle it, the override below asks the
        // base a second time and logs a warning if that also fails.
        if (frameID == 24)
        {
            if (!super.parseGenericFrame(send))
            {
                parseGenericFrame(send);
            }
        }
        else if (frameID == 208)
        {
            parseVersion(send);
        }
        else if (frameID == 210)
        {
            parseVersionE(send);
        }
        else if (frameID == 192)
        {
            parseGpioSlowConfig(send);
        }
        else if (frameID == 196)
        {
            parsePwmConfig(send);
        }
        else if (frameID == 194)
        {
            parsePDIOConfig(send);
        }
        else if (frameID == 195)
        {
            parseAnswerBuffer195(send);
        }
        else if (frameID == 198)
        {
            parseAnswerBuffer198(send);
        }
        else if (frameID == 199)
        {
            parseAnswerBuffer199(send);
        }
        else if (frameID == 200)
        {
            parseAnswerBuffer200(send);
        }
        else if (frameID == 201)
        {
            parseAnswerBuffer201(send);
        }
        else if (frameID == 240)
        {
            // LUT answer frame
            commandHandler.handleLutAnswer(send);
        }
        else
        {
            // Unknown frame IDs are only printed to stdout; no state changes.
            System.out.println("parse data should be implemented for " + Arrays.toString(send));
        }
        // Returns false on every path, whichever frame was handled.
        return false;
    }

    /**
     * data[0] is not read. Example: {x, 2, 0x01, 0x02, 0x00, 0x05} gives variant 2, major 258 and
     * minor 5. Fewer than 6 values throws ArrayIndexOutOfBoundsException.
     */
    private void parseVersion(int[] data)
    {
        int variant = data[1];
        int major = (data[2] << 8) + data[3];
        int minor = (data[4] << 8) + data[5];
        if (firmwareInfo != null)
        {
            firmwareInfo.setArmFirmware(major, minor, variant);
        }
    }

    /**
     * Fewer than 9 values makes arraycopy throw. The 9 header values are wrapped as {23, 9,
     * header, 23}, the same layout buildFrame gives for ID 23, so DeviceHardwareInfo.parse can
     * decode them. Its fields then set the FPGA firmware.
     */
    private void parseVersionE(int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
    {
        int[] header = new int[9];
        System.arraycopy(data, 0, header, 0, 9);
        hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[]{23, 9}, header),
                new int[]{23}));
        // Unlike the other calls, this one has no null check on firmwareInfo.
        firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(),
                hardwareInfo.getProject());

        // optional firmware version appended after the hardware info
        if (data.length > 9)
        {
            // data[9] equal to 1 marks an ARM version block in data[10..14], decoded as in
            // parseVersion. Any other marker is only printed.
            if (data[9] != 1)
            {
                MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
            }
            else
            {
                int variant = data[10];
                int major = (data[11] << 8) + data[12];
                int minor = (data[13] << 8) + data[14];
                if (firmwareInfo != null)
                {
                    firmwareInfo.setArmFirmware(major, minor, variant);
                }
            }
        }
    }

    /**
     * Returns false whatever the base class returns. When the base does not handle the frame, the
     * frame's values are logged in hex at WARN level.
     */
    @Override
    protected final boolean parseGenericFrame(int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
    {
        // let the base class handle the common notify data first
        if (!super.parseGenericFrame(data))
        {
            String message = "Parse device specific data should "
                    + "be implemented (Notify frame "
                    + Integer.toHexString(24)
                    + " ): "
                    + MathDspUtils.intsToHex(data);
            MathDspUtils.logMessage(message, logger, Level.WARN);
        }
        return false;
    }

    public static byte[] getStartFrame()
    {
        // As unsigned bytes, -48 is 208 and -46 is 210. These are empty frames in the buildFrame
        // layout with the same IDs that handleFrame sends to the version parsers.
        return new byte[]{-48, 0, -48};
    }

    public static byte[] getStopFrame()
    {
        return new byte[]{-46, 0, -46};
    }

    /**
     * An invalid option returns null without a message. The low 24 bits of ledInt are packed most
     * significant byte first, and higher bits are dropped. Example: 0x123456 gives the payload
     * {option, 0x12, 0x34, 0x56}.
     */
    public final int[] setGpioSlowConfig(int optionByte, int ledInt)
    {
        if (!isValidOptionByte(192, optionByte))
        {
            return null;
        }

        int[] tmp = new int[4];
        tmp[0] = optionByte;

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                tmp[3 - i] += (ledInt & (1 << ((i << 3) + j))) >> (i << 3);
            }
        }

        return buildFrame(192, tmp);
    }

    /**
     * The request payload is just the option byte. The answer arrives as frame 192 and is decoded
     * by parseGpioSlowConfig.
     */
    public final int[] getGpioSlowConfig(int optionByte)
    {
        if (!isValidOptionByte(192, optionByte))
        {
            System.err.println("not valid option in getGpioSlowConfig");
            return null;
        }

        int[] tmp = new int[1];
        tmp[0] = optionByte;

        return buildFrame(192, tmp);
    }

    /**
     * Expects {option, high, mid, low} and reverses the packing of setGpioSlowConfig. data[3] is
     * shifted by 0, data[2] by 8 and data[1] by 16, so {128, 0x12, 0x34, 0x56} stores 0x123456 in
     * gpioSlowA. Options 0, 1 and 130 fall to the else branch and store into gpioSlowC.
     */
    private void parseGpioSlowConfig(int[] data)
    {
        if (data.length != 4)
        {
            System.err.println("not expected data lenght in parseGpioSlowConfig: " + data.length);
            return;
        }

        if (!isValidOptionByte(192, data[0]))
        {
            System.err.println("invalid option byte in parseGpioSlowConfig");
            return;
        }

        int tmp = 0;
        for (int i = 0; i < data.length - 1; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                tmp += (data[data.length - (i + 1)] & (1 << j)) << (i << 3);
            }
        }

        if (data[0] == 128)
        {
            gpioSlowA = tmp;
        }
        else if (data[0] == 129)
        {
            gpioSlowB = tmp;
        }
        else
        {
            gpioSlowC = tmp;
        }
    }

    // PWM methods
    public final int[] setPwmConfig(int optionByte, int bank, int[] pwmX)
    {
        // The payload is option, bank, then every pwmX value unchanged. The values are not
        // range-checked, and a null pwmX throws NullPointerException.
        if (!isValidOptionByte(196, optionByte))
        {
            System.err.println("not valid option byte in setPwmConfig");
            return null;
        }
        if (bank != 0 && bank != 1)
        {
            System.err.println("not valid bank in setPwmConfig");
            return null;
        }

        int[] framePayload = new int[2 + pwmX.length];
        framePayload[0] = optionByte;
        framePayload[1] = bank;

        for (int i = 0; i < pwmX.length; i++)
        {
            framePayload[i + 2] = pwmX[i];
        }

        return buildFrame(196, framePayload);
    }

    public final int[] getPwmConfig(int optionByte, int bank, int pwmXID)
    {
        if (!isValidOptionByte(196, optionByte))
        {
            System.err.println("not valid option byte in getPwmConfig");
            return null;
        }
        if (bank != 0 && bank != 1)
        {
            System.err.println("not valid bank in getPwmConfig");
            return null;
        }

        int[] send;

        // the limits request also carries the PWM output
        if (optionByte == 131)
        {
            send = new int[3];
            send[2] = pwmXID;
        }
        else
        {
            send = new int[2];
        }

        send[0] = optionByte;
        send[1] = bank;

        return buildFrame(196, send);
    }

    // GPIO methods
    public final void resetGpioSlowA()
    {
        // 0xffffff + 1 is one above the largest value parseGpioSlowConfig can build from three
        // masked bytes. A real answer therefore cannot equal this marker.
        gpioSlowA = 0xffffff + 1;
    }

    public final void resetGpioSlowB()
    {
        gpioSlowB = 0xffffff + 1;
    }

    public final void resetGpioSlowC()
    {
        gpioSlowC = 0xffffff + 1;
    }

    /**
     * Compares against the marker set by resetGpioSlowA. Any parsed answer, including 0, counts as
     * set.
     */
    public final boolean isGpioSlowASet()
    {
        if (gpioSlowA == 0xffffff + 1)
        {
            return false;
        }
        return true;
    }

    public final boolean isGpioSlowBSet()
    {
        if (gpioSlowB == 0xffffff + 1)
        {
            return false;
        }
        return true;
    }

    public final boolean isGpioSlowCSet()
    {
        if (gpioSlowC == 0xffffff + 1)
        {
            return false;
        }
        return true;
    }

    public final int getGpioSlowA()
    {
        return gpioSlowA;
    }

    public final int getGpioSlowB()
    {
        return gpioSlowB;
    }

    public final int getGpioSlowC()
    {
        return gpioSlowC;
    }

    // PWM methods
    public final void resetPwmFlagsA(int bank)
    {
        // Neither bank nor pwmXID is checked in these PWM accessors. A bank outside 0 and 1, or an
        // output outside 0 to 15, throws ArrayIndexOutOfBoundsException.
        pwmFlagsA[bank] = 2;
    }

    public final void resetPwmFlagsB(int bank)
    {
        pwmFlagsB[bank] = 2;
    }

    public final void resetPwmScale(int bank)
    {
        pwmScale[bank] = 256;
    }

    public final void resetPwmLimits(int bank, int
            pwmXID)
    {
        // Both limits get the 4096 marker, but isPwmLimitSet checks only element 0.
        pwmLimits[bank][pwmXID] [0] = 0xfff + 1;
        pwmLimits[bank][pwmXID] [1] = 0xfff + 1;

    }

    public final boolean isPwmFlagsASet(int bank)
    {
        if (pwmFlagsA[bank] == 2)
        {
            return false;
        }
        return true;
    }

    public final boolean isPwmFlagsBSet(int bank)
    {
        if (pwmFlagsB[bank] == 2)
        {
            return false;
        }
        return true;
    }

    public final boolean isPwmScaleSet(int bank)
    {
        if (pwmScale[bank] == 256)
        {
            return false;
        }
        return true;
    }

    public final boolean isPwmLimitSet(int bank, int
            pwmXID)
    {
        if (pwmLimits[bank][pwmXID][0] == 0xfff + 1)
        {
            return false;
        }
        return true;
    }

    public final byte getPwmFlagsA(int bank)
    {
        return pwmFlagsA[bank];
    }

    public final byte getPwmFlagsB(int bank)
    {
        return pwmFlagsB[bank];
    }

    public final int getPwmScale(int bank)
    {
        return pwmScale[bank];
    }

    public final int[] getPwmLimits(int bank, int
            pwmXID)
    {
        // Returns the stored array itself, so any change a caller makes alters the cached limits.
        return pwmLimits[bank][pwmXID] ;
    }

    private void parsePwmConfig(int[] data)
    {
        // check length
        if ((data.length != 3) && (data.length != 7))
        {
            System.err.println(" not expected length in parsePwmConfig: " + data.length);
            return;
        }

        if (!isValidOptionByte(196, data[0]))
        {
            System.err.println(" not expected option byte in parsePwmConfig: " + data[0]);
            return;
        }

        int o = data[0];
        int b = data[1];
        if (o == 128)
        {
            pwmFlagsA[b] = (byte) data[2];
        }
        else if (o == 129)
        {
            pwmFlagsB[b] = (byte) data[2];
        }
        else if (o == 130)
        {
            pwmScale[b] = data[2];
        }
        else if (o == 131)
        {
            // Stored under the output ID, as the limit getters read it. Example: data[2]=1 with
            // data[3..4]={0x0F,0xFF} stores 4095 in pwmLimits[b][1][0].
            pwmLimits[b][data[2]][0] = (data[3] << 8) + data[4];
            pwmLimits[b][data[2]][1] = (data[5] << 8) + data[6];
        }

        return;
    }

    // PDIO config methods ... 
    public static String getBankName(int bank)
    {
        // Maps bank 0 to "A" and bank 1 to "B"; any other bank gives null.
        switch (bank)
        {
            case 0:
                return "A";
            case 1:
                return "B";
            default:
                return null;
        }
    }

    // create Frames PDIO Config
    public static int[] createIoFunctionCommand(int bank, int pin, int function)
    {
        // Option 0 selects the function setting. Indices 2 to 5 get option, bank, pin and
        // function.
        int o = 0;

        int[] frame = MathDspUtils.newFrame(194, 4);
        frame[2] = o;
        frame[3] = bank;
        frame[4] = pin;
        frame[5] = function;

        return frame;
    }

    public static int[] createIoSinkCommand(int bank, int pin, int value)
    {
        // the pin argument is not sent, the pin byte is always 4
        int o = 1;
        int p = 0x0004;

        int[] frame = MathDspUtils.newFrame(194, 4);
        frame[2] = o;
        frame[3] = bank;
        frame[4] = p;
        frame[5] = value;

        return frame;
    }

    /**
     * Option 2. Without par, the frame carries bank, i and o. With par, o is not sent, and par
     * follows i instead: par {7, 8} gives the payload 2, bank, i, 7, 8, with length 3 + 2.
     */
    public static int[] createIoCommand(int bank, int i, int o, int[] par)
    {
        int[] frame;
        if (par == null)
        {
            frame = MathDspUtils.newFrame(194, 4);
        }
        else
        {
            frame = MathDspUtils.newFrame(194, 1 + (1 * 2) + par.length);
        }
        int index = 2;

        frame[index++] = 2;
        frame[index++] = bank;
        frame[index++] = i;

        if (par != null)
        {
            for (int ii = 0; ii < par.length; ii++)
            {
                frame[index++] = par[ii];
            }
        }
        else
        {
            frame[index++] = o;
        }
        return frame;
    }

    /**
     * Option 130 request carrying bank and i, three payload values.
     */
    public static int[] createInterfaceDataRequest(int bank, int i)
    {
        int[] frame = MathDspUtils.newFrame(194, 1 + 1 * 2);

        frame[2] = 130;
        frame[3] = bank;
        frame[4] = i;

        return frame;
    }

    /**
     * Option 128 request, the read form of option 0 in createIoFunctionCommand.
     */
    public static int[] createIoFunctionRequest(int bank, int pin)
    {
        int[] frame = MathDspUtils.newFrame(194, 1 + 1 * 2);

        frame[2] = 128;
        frame[3] = bank;
        frame[4] = pin;

        return frame;
    }

    /**
     * Option 129 request. Like createIoSinkCommand, it sends the fixed pin byte 4, and
     * interfaceType is not sent.
     */
    public static int[] createIoSinkRequest(int bank, int interfaceType)
    {
        int[] frame = MathDspUtils.newFrame(194, 1 + 1 * 2);

        frame[2] = 129;
        frame[3] = bank;
        frame[4] = 4;

        return frame;
    }

    // parse PDIO FRAME_CONFIG
    private void parsePDIOConfig(int[] data)
    {

        // The empty check must come first, because the option check reads data[0]. Only answer
        // options 128 to 130 with at least 4 values are kept.
        if (data.length == 0)
        {
            System.err.println("no data in parsePDIOConfig");
            return;
        }
        if (!(data[0] == 128) && !(data[0] == 129)
                && !(data[0] == 130))
        {
            System.err.println("option byte is not implemented in parsePDIOConfig" + data[0]);
            return;
        }
        if (data.length < 4)
        {
            System.err.println("not enough data in parsePDIOConfig" + Arrays.toString(data));
            return;
        }
        // Stores the payload without the option byte, so getPdioConfig starts at the bank value.
        pdioConfig = Arrays.copyOfRange(data, 1, data.length);
    }

    public final void clearPdioConfig()
    {
        pdioConfig = null;
    }

    public final int[] getPdioConfig()
    {
        return pdioConfig;
    }

    // create Frame Buffer Stuff
    public static int[] createCommand195(int[] data)
    {
        // Copies data after the ID and length positions, from index 2 on. The other createCommand
        // methods follow the same pattern for their frame IDs.
        int[] frame = MathDspUtils.newFrame(195, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    public final void clearBuffer195()
    {
        buffer195 = null;
    }

    private void parseAnswerBuffer195(int[] data)
    {
        // Keeps a copy of the whole payload, so later changes to the incoming array do not reach
        // buffer195.
        buffer195 = Arrays.copyOfRange(data, 0, data.length);
    }

    public static int[] createCommand202(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(202, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    public static int[] createCommand198(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(198, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    public final void clearBuffer200()
    {
        buffer200 = null;
    }

    public final void clearBuffer201()
    {
        buffer201 = null;
    }

    public final void clearBuffer198()
    {
        buffer198 = null;
    }

    public final void clearBuffer199()
    {
        buffer199 = null;
    }

    private void parseAnswerBuffer198(int[] data)
    {
        buffer198 = Arrays.copyOfRange(data, 0, data.length);
    }

    private void parseAnswerBuffer199(int[] data)
    {
        buffer199 = Arrays.copyOfRange(data, 0, data.length);
    }

    private void parseAnswerBuffer200(int[] data)
    {
        buffer200 = Arrays.copyOfRange(data, 0, data.length);
    }

    private void parseAnswerBuffer201(int[] data)
    {
        buffer201 = Arrays.copyOfRange(data, 0, data.length);
    }

    public final int[] getBuffer195()
    {
        return buffer195;
    }

    public final int[] getBuffer198()
    {
        return buffer198;
    }

    public final int[] getBuffer199()
    {
        return buffer199;
    }

    public final int[] getBuffer200()
    {
        return buffer200;
    }

    public final int[] getBuffer201()
    {
        return buffer201;
    }

    public static int[] createCommand197(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(197, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;

    }

    public static int[] createCommand199(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(199, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;

    }

    public static int[] createCommand194(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(194, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    public static int[] createCommand200(int[] data)
    {
        // only the first two values are sent
        int[] frame = MathDspUtils.newFrame(200, 2);
        // Fewer than two values in data throws ArrayIndexOutOfBoundsException.
        int ii = 2;
        for (int i = 0; i < 2; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    public static int[] createCommand201(int[] data)
    {
        int[] frame = MathDspUtils.newFrame(201, data.length);
        int ii = 2;
        for (int i = 0; i < data.length; i++)
        {
            frame[ii++] = data[i];
        }
        return frame;
    }

    @Override
    public final double getPointDelay(double pd)
    {
        // Clamps the delay: anything above 200.0 becomes 200.0, and anything below 2.88e-07
        // becomes 0. For example, 250 gives 200.0, 1e-7 gives 0, and 5 gives 5.
        if (pd > 200.0)
        {
            return 200.0;
        }
        else if (pd < 2.88e-07)
        {
            return 0;
        }
        return pd;
    }

    @Override
    public final int getMaxFrequencyCount()
    {
        return 128;
    }

    @Override
    public final int getMaxRepeatCount()
    {
        // 64 * 16 = 1024 repeats.
        return 64 * 16;
    }

    @Override
    public final ChannelMap getChannelMapper()
    {
        // This and the other overrides returning null give Device callers no mapper, mux config,
        // raw frames, ADC controller or ADC commands for this device. Callers must handle null.
        return null;
    }

    @Override
    public final MuxConfig getMuxConfig()
    {
        return null;
    }

    @Override
    public final byte[][] getRawFrames()
    {
        return null;

    }

    /**
     * The PLL value is ignored.
     */
    @Override
    public final void setPll(int pll)
    {
    }

    @Override
    public final AdcController getAdcController()
    {
        return null;
    }

    @Override
    public final Device copy()
    {
        // The copy is a new device with empty GPIO, PWM, PDIO and buffer state and its own LUT
        // handler. Its hardwareInfo is then replaced with a new DeviceHardwareInfo built from this
        // one.
        Com1806Device device = new Com1806Device(0, this.
                hardwareInfo);
        device.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        return device;
    }

    @Override
    public final AdcCommands getAdcCommands()
    {
        return null;
    }

    @Override
    public final void openSetDeviceIdDialog(TesterBase t)
    {
        // Prints to stderr, then still builds the dialog with the tester and this device.
        System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx"
                + " tester) is not implemented for the com1806 devices.");
        new DeviceIdDialog(t, this);
    }

    @Override
    public String toString()
    {
        return "CoM1806";
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy() rather than Object.clone, so the field reset described in copy()
        // applies here too.
        return this.copy();
    }

    /**
     * An inner class, so each dialog keeps a reference to the device that built it. It supplies
     * one fixed info string and null for the address and board pane.
     */
    final class DeviceIdDialog extends DeviceIdPane
    {

        public DeviceIdDialog(TesterBase tester, Device device)
        {
            super(tester, device);
        }

        @Override
        protected final Object[] getDeviceInfo()
        {
            Object[] deviceProperties = new Object[1];
            deviceProperties[0] = new String("0x0057");
            return deviceProperties;
        }

        @Override
        protected final String getDeviceAddress()
        {
            return null;
        }

        @Override
        protected final VBox buildBoardPane()
        {
            return null;
        }
    }
}
