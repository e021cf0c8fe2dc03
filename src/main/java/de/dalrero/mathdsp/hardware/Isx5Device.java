/*
 * Models a composite device holding eight SineFitDevice sub-devices with tags 0x2A to 0x31, all
 * sharing one hardware info, and builds byte command frames in a tag, length, payload, tag layout.
 * buildChannelSelect both encodes the channel-mapping command and records the selected sub-device,
 * so the selection follows the commands built, not the commands sent. handleFrame routes a frame
 * to the sub-device whose getId() equals the frame tag, and otherwise to the selected sub-device.
 * getRawFrames assembles a full sequence that visits every sub-device to switch its leds on and
 * back off, and sets the board leds in between and at the end.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.hardware.tester.TesterBase;

import java.util.Vector;

public class Isx5Device extends Device implements CompositeDevice {

    /**
     * Names one of four board leds; each led owns a two-bit field of the led command byte, see the
     * on and off builders.
     */
    public static enum LedState {

        RDY, MEAS, CAL, STAT
    };
    
    private static final int systemType = DeviceType.ISX5V2.getProjectId();

    /**
     * Sub-devices in channel order; a device's index here is the channel number buildChannelSelect
     * uses.
     */
    protected Vector<Device> devices = new Vector<>();
    /**
     * Set only by buildChannelSelect; null means no channel is mapped.
     */
    private Device selectedDevice = null;
    
    /**
     * Returned by getMaxRepeatCount as the repeat limit 65535.
     */
    private final int tagMask = 0xFFFF;

    /**
     * addDevices runs inside the constructor, so an overriding subclass version runs before that
     * subclass's own field initializers.
     */
    public Isx5Device(int tag, DeviceHardwareInfo deviceID) {
        super(tag, deviceID, Isx5Device.systemType);
        this.addDevices();
    }
    
    public Isx5Device(int tag, DeviceFirmwareInfo deviceID) {
        super(tag, deviceID, Isx5Device.systemType);
        this.addDevices();
    }
    
    protected void addDevices() {
        // The same DeviceHardwareInfo instance is passed to all eight sub-devices.
        DeviceHardwareInfo id = new DeviceHardwareInfo(3, 1, 9, 5, 112, 4,
                3, 1,
                "1", "3-1-09-0000-0042-04-20-014 ");

        this.devices.addElement(new SineFitDevice(0x2A, id));
        this.devices.addElement(new SineFitDevice(0x2B, id));
        this.devices.addElement(new SineFitDevice(0x2C, id));
        this.devices.addElement(new SineFitDevice(0x2D, id));
        this.devices.addElement(new SineFitDevice(0x2E, id));
        this.devices.addElement(new SineFitDevice(0x2F, id));
        this.devices.addElement(new SineFitDevice(0x30, id));
        this.devices.addElement(new SineFitDevice(0x31, id));
    }

    /**
     * Builds the command that maps the given channel as a virtual port and
     * selects the device.
     *
     * Use channel = -1 to select no device.
     *
     * @param answerFromMaster if false, the channel is also written to the
     * answer slot
     */
    public final byte[][] buildChannelSelect(int channel,
            boolean answerFromMaster, boolean formelFPGA) {
        // Byte 2 is a one-hot channel mask; e.g. channel 3 gives 2^3 = 8, and -1 writes 0xFF. When
        // the answer is not taken from the master, byte 3 gets (channel + 1) << 4, e.g. 0x30 for
        // channel 2.
        final int channelIndex = 2, answerSlot = 3;
        byte[] out = new byte[]{0x22, 0x03, 0x00, 0x00, 0x00, 0x22};
        if (channel == -1) {
            out[channelIndex] = (byte) 0xFF;
        } else {
            out[channelIndex] = (byte) Math.pow(2, channel);
            if (!answerFromMaster) {
                out[answerSlot] = (byte) ((channel + 1) << 4);
            }
        }

        if (channel == -1) {
            this.selectedDevice = null;
        } else {
            // The channel must be -1 or a valid index into devices, otherwise Vector.get throws
            // and nothing is returned.
            this.selectedDevice = this.devices.get(channel);
        }
        

        return new byte[][]{out};
    }

    public final Device getSelectedDevice() {
        return this.selectedDevice;
    }

    public final int indexOfDevice(Device dev) {
        return this.devices.indexOf(dev);
    }

    /**
     * Builds the channel info command (0x81) for the first of the given
     * channels.
     */
    public static int[] buildChannelInfoCommand(int[] channels) {
        // Only channels[0] is used and the loop runs exactly once; out[2] gets that channel plus
        // one, e.g. 1 for channel 0. An empty array throws.
        int[] out = MathDspUtils.newFrame(0x81, 1);
        for (int i = 0; i <= 0; i++) {
            out[2] = channels[0]+1;
        }
        
        return out;
    }

    /**
     * Builds the command that maps the given channels as one virtual port.
     *
     * @param formelFPGA if true, the channel mask is additionally written to
     * bytes 3 and 4
     */
    public static byte[][] buildFpgaChannelCommand(int[] channels, boolean formelFPGA) {
        byte[] out = new byte[]{0x22, 0x03, 0x00, 0x00, 0x00, 0x22};
        
        final int index2 = 2, index3 = 3;
        
        // Byte 2 ORs in one bit per channel, so duplicates do no harm; e.g. channels {0, 2} give
        // 0b101 = 5.
        for (int i = 0; i < channels.length; i++) {
            out[index2] |= (1 << channels[i]);
        }
        
        out[index3] = 0;
        // Bytes 3 and 4 carry the same mask split into nibbles: the high nibble goes to the low
        // bits of byte 3 and the low nibble to the high bits of byte 4. E.g. channels {1, 6} give
        // mask 0x42, byte 3 = 0x04 and byte 4 = 0x20.
        if (formelFPGA) {
            byte o = 0;
            for (int i = 0; i < channels.length; i++) {
                o |= 1 << channels[i];
            }
            // The mask is a signed byte, so channel 7 makes it negative; it is read unsigned
            // before the shift right.
            out[index3] = (byte) ((o & 0xFF) >> 4);
            out[4] = (byte) (o << 4);
        }
        
        return new byte[][]{out};
    }

    /**
     * Turns the given led on.
     */
    public static byte[][] buildLedOnCommand(LedState led) {
        byte[] out = new byte[]{0x1C, 0x01, 0x00, 0x1C};
        
        final int byteIndex2 = 2;
        
        
        // Within each led's two-bit field, "on" sets both bits; the off builder sets only the
        // lower bit, e.g. RDY 0xC0 for on and 0x40 for off.
        final int rdy = 0xC0, meas = 0x30, cal = 0x0C, stat = 0x03;
        
        if (led == LedState.RDY) {
            out[byteIndex2] = (byte) rdy;
        } else if (led == LedState.MEAS) {
            out[byteIndex2] = (byte) meas;
        } else if (led == LedState.CAL) {
            out[byteIndex2] = (byte) cal;
        } else if (led == LedState.STAT) {
            out[byteIndex2] = (byte) stat;
        }

        return new byte[][]{out};
    }

    /**
     * Turns the given led off.
     */
    public static byte[][] buildLedOffCommand(LedState led) {
        byte[] out = new byte[]{0x1C, 0x01, 0x00, 0x1C};
        
        final int byteIndex2 = 2;

        // Off values set the lower bit of each led's field, so OR-ing all four off values gives
        // 0x55, the pattern getRawFrames sends to reset the board leds.
        final int rdy = 0x40, meas = 0x10, cal = 0x04, stat = 0x01;
        
        if (led == LedState.RDY) {
            out[byteIndex2] = (byte) rdy;
        } else if (led == LedState.MEAS) {
            out[byteIndex2] = (byte) meas;
        } else if (led == LedState.CAL) {
            out[byteIndex2] = (byte) cal;
        } else if (led == LedState.STAT) {
            out[byteIndex2] = (byte) stat;
        }
        
        return new byte[][]{out};
    }

    public final byte[][] buildSyncCommand(double waitTime) {
        // Converts waitTime to counts at 20,000,000 per unit, clamped to 0..16383, and stores them
        // big-endian in bytes 2 and 3 of a 0x29 frame. E.g. 0.0005 gives 10000 = 0x2710, i.e.
        // bytes 0x27 and 0x10.
        final double count = 20000000;
        final int wtlength = 2, maxAllowedWaitTime = 16383, waitTimeBitMask = 0x3FFF, 
                aM = 0, bM = 0, cM = 0x29, dM = 0x29, byteIndex = 2, byteIndex2 = 3;
        byte[] sync = new byte[]{cM, wtlength, aM, bM, dM};

        int value = (int) Math.round(waitTime * count);
        if (value > maxAllowedWaitTime) {
            value = maxAllowedWaitTime;
        }
        if (value < 0) {
            value = 0;

        }
        sync[byteIndex] = (byte) (value >> 8);
        sync[byteIndex]
                &= waitTimeBitMask;
        sync[byteIndex2] = (byte) value;

        // The result is a deselect frame followed by the sync frame; building the deselect frame
        // also clears selectedDevice.
        byte[][] channelSettings = this.buildChannelSelect(-1, true, false);

        byte[][] out = new byte[2][];
        for (int i = 0; i <= 0; i++) {
            out[i] = channelSettings[i];
        }

        out[1] = sync;

        return out;
    }

    @Override
    public final byte[][] getRawFrames() {
        // Each step's frames are queued with count tracking the total number of frames, so the
        // final array can be sized once and then filled in order.
        Vector<byte[][]> outputs = new Vector<>();
        int count = 0;

        for (int i = 0; i < this.devices.size(); i++) {
            // select device
            outputs.addElement(this.buildChannelSelect(i, true, false));
            count += outputs.lastElement().length;

            outputs.addElement(new byte[][]{((Isx3Device) this.devices.get(i)).getLedOnCommand(Isx3Device.LedType.BNC_IN)});
            count += outputs.lastElement().length;

            outputs.addElement(new byte[][]{
                ((Isx3Device) this.devices.get(i)).getLedOnCommand(Isx3Device.LedType.BNC_OUT)});
            count += outputs.lastElement().length;

            outputs.addElement(new byte[][]{((Isx3Device) this.devices.get(i)).getLedOnCommand(Isx3Device.LedType.EXT)});
            count += outputs.lastElement().length;

            outputs.addElement(new byte[][]{((Isx3Device) this.devices.get(i)).getLedOnCommand(Isx3Device.LedType.MEAS)});
            count += outputs.lastElement().length;

            outputs.addElement(((Isx3Device) this.devices.get(i)).getRawFrames());
            count += outputs.lastElement().length;
        }
        // reset mapping
        outputs.add(this.buildChannelSelect(-1, true, false));
        count += outputs.lastElement().length;

        // This step adds exactly one frame, so the count is incremented directly.
        outputs.addElement(new byte[][]{(new byte[]{0x29, 0x01, (byte) 0xC0, 0x29})});
        ++count;

        outputs.addElement(Isx5Device.buildLedOnCommand(Isx5Device.LedState.RDY));
        count += outputs.lastElement().length;
        outputs.addElement(Isx5Device.buildLedOnCommand(Isx5Device.LedState.MEAS));
        count += outputs.lastElement().length;
        outputs.addElement(Isx5Device.buildLedOnCommand(Isx5Device.LedState.CAL));
        count += outputs.lastElement().length;
        outputs.addElement(Isx5Device.buildLedOnCommand(Isx5Device.LedState.STAT));
        count += outputs.lastElement().length;
        // reset leds
        for (int i = this.devices.size() - 1; i >= 0; i--) {
            outputs.addElement(this.buildChannelSelect(i, true, false));
            count += outputs.lastElement().length;

            outputs.addElement(((Isx3Device) this.devices.get(i)).getLedResetCommands());
            count += outputs.lastElement().length;
        }

        // 0x55 sets the "off" pattern for all four board leds at once; RDY is then switched back
        // on.
        outputs.addElement(new byte[][]{new byte[]{0x1C, 0x01, 0x55, 0x1C}});
        count += outputs.lastElement().length;
        outputs.addElement(Isx5Device.buildLedOnCommand(Isx5Device.LedState.RDY));
        count += outputs.lastElement().length;

        byte[][] out = new byte[count][];
        count = 0;

        for (int i = 0; i < outputs.size(); i++) {
            for (int j = 0; j < outputs.get(i).length; j++) {
                out[count++] = outputs.get(i)[j];
            }
        }

        return out;
    }

    @Override
    public final AdcCommands getAdcCommands() {
        return null;
    }

    @Override
    public final MuxConfig getMuxConfig() {
        return null;
    }

    @Override
    public final AdcController getAdcController() {
        return null;
    }

    @Override
    public final ChannelMap getChannelMapper() {
        return null;
    }

    @Override
    public final int getMaxFrequencyCount() {

        return 0;
    }

    public final int getDeviceCount() {
        return this.devices.size();
    }

    public final Device getDevice(int number) {
        // Indexes past the end yield null, but negative numbers reach Vector.get and throw.
        if (number >= this.devices.size()) {
            return null;
        }
        return this.devices.get(number);
    }

    public final int findDeviceIndex(Device dev) {
        return this.devices.indexOf(dev);
    }

    @Override
    public boolean handleFrame(int tag, int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
        // A tag match takes priority over the selection. Frames that match neither still return
        // true after a message is printed.
        for (int i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).getId() == tag) {
                this.devices.get(i).handleFrame(tag, data);
                return true;
            }
        }

        if (this.selectedDevice != null) {
            return this.selectedDevice.handleFrame(tag, data);
        } else {
            System.out.println("could not process incoming data");
            return true;
        }
    }


    @Override
    public final int getMaxRepeatCount() {
        return tagMask;
    }

    @Override
    public final Device copy() {
        // The new instance builds fresh sub-devices and starts with no selection.
        return new Isx5Device(this.tag, this.hardwareInfo);
    }

    @Override
    public final void setPll(int pll) {
    }

    @Override
    public final double getPointDelay(double pointDelay) {
        // Delegates to the sub-device at index 0, so it relies on at least one sub-device being
        // present.
        return this.devices.get(0).getPointDelay(pointDelay);
    }


    @Override
    public final void openSetDeviceIdDialog(TesterBase tester) {
        System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the isx5 devices.");
    }

    public final Vector<Device> getDevices() {
        return this.devices;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

}
