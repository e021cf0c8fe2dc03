/*
 * Turns a pair of port numbers into two register frames for the multiplexer. routeChannels first
 * resolves each port to a channel name, using fixed special codes or the inherited channelName
 * lookup. It then chooses one register value for each side, adds per-port control codes from
 * mux1ControlCode and mux2ControlCode, and encodes both pairs with the inherited fitSolver. The
 * two static code tables are pure lookups, and the only object state used is that inherited
 * solver.
 */
package de.dalrero.mathdsp.mux;

/**
 * Simple driver class for the Mux. Encapsulates the Mux states and generation of controlCode and address
 */
public class MuxSwitcher extends ChannelMap {

    public MuxSwitcher() {
        String[] channels = new String[]{ch1, ch2, ref, load1, load2, load3, openChannel, shortChannel, disable};
    }

    /**
     * Here the connections to be made are calculated from the out-port and the in-port.
     * @param outPort The out-port on the mux to be set
     * @param inPort The in-port to be assigned to the outPort
     * @param calibrate Not used by this mapping
     * @return Two encoded register writes (MUX and MUX control), or null if a port cannot be mapped
     */
    @Override
    public byte[][] routeChannels(int outPort, int inPort, boolean calibrate) {
        // Codes 200 to 206 select the named special inputs, while -1 and 100 both select CH1 on
        // this out side. Any other value goes through channelName, which gives CH1 for 1 to 60,
        // REF for -4, EXT for 301 to 308 and null otherwise.
        String outChannel = null;
        switch (outPort) {
            case 201:
                outChannel = load1;
                break;
            case 202:
                outChannel = load2;
                break;
            case 203:
                outChannel = load3;
                break;
            case 204:
                outChannel = openChannel;
                break;
            case 205:
                outChannel = shortChannel;
                break;
            case 206:
                outChannel = disable;
                break;
            case 200:
                outChannel = ref;
                break;
            case -1:
                outChannel = ch1;
                break;
            case 100:
                outChannel = ch1;
                break;
            default:
                outChannel = channelName(outPort);
        }

        /* Check for special modes*/
        String inChannel = null;
        // On the in side, -1 and 100 select CH2 rather than CH1, so the same code routes the two
        // sides to different channels. Ordinary ports 1 to 60 still resolve to CH1 through
        // channelName.
        switch (inPort) {
            case -1:
                inChannel = ch2;
                break;
            case 100:
                inChannel = ch2;
                break;
            case 200:
                inChannel = ref;
                break;
            case 201:
                inChannel = load1;
                break;
            case 202:
                inChannel = load2;
                break;
            case 203:
                inChannel = load3;
                break;
            case 204:
                inChannel = openChannel;
                break;
            case 205:
                inChannel = shortChannel;
                break;
            case 206:
                inChannel = disable;
                break;
            default:
                inChannel = channelName(inPort);
        }

        // Any port that channelName cannot place, such as 0 or 61, yields null here, and the
        // method then returns null instead of frames.
        if (outChannel == null) return null;
        if (inChannel == null) return null;

        /* Default values */
        int mux1set = 0;
        int mux2set = 0;
        int muxC1set = 0;
        int muxC2set = 0;

        /* Generic portion (MUX registers at 64)*/
        if (outChannel.equals(ch1)) {
            // Out-side register values in decimal: CH1 8, CH2 24, REF 40, LOAD1 56, LOAD2 12,
            // LOAD3 28, OPEN 44, SHORT 60, DISABLE 0. A channel with no branch, such as EXT from
            // ports 301 to 308, keeps the default 0.
            mux1set = (0x1 << 3);
        } else if (outChannel.equals(ch2)) {
            mux1set = (0x3 << 3);
        } else if (outChannel.equals(ref)) {
            mux1set = (0x5 << 3);
        } else if (outChannel.equals(load1)) {
            mux1set = (0x7 << 3);
        } else if (outChannel.equals(load2)) {
            mux1set = (0xC);
        } else if (outChannel.equals(load3)) {
            mux1set = (0x7 << 2);
        } else if (outChannel.equals(openChannel)) {
            mux1set = (0xB << 2);
        } else if (outChannel.equals(shortChannel)) {
            mux1set = (0xF << 2);
        } else if (outChannel.equals(disable)) {
            mux1set = 0x0;
        }

        if (inChannel.equals(ch1)) {
            // In-side register values in decimal: CH1 32, CH2 96, REF 40, LOAD1 104, LOAD2 33,
            // LOAD3 97, OPEN 41, SHORT 105, DISABLE 0. As on the out side, EXT keeps the default
            // 0.
            mux2set = 4 << 3;
        } else if (inChannel.equals(ch2)) {
            mux2set = 6 << 4;
        } else if (inChannel.equals(ref)) {
            mux2set = 5 << 3;
        } else if (inChannel.equals(load1)) {
            mux2set = 13 << 3;
        } else if (inChannel.equals(load2)) {
            mux2set = 33;
        } else if (inChannel.equals(load3)) {
            mux2set = 97;
        } else if (inChannel.equals(openChannel)) {
            mux2set = 41;
        } else if (inChannel.equals(shortChannel)) {
            mux2set = 105;
        } else if (inChannel.equals(disable)) {
            mux2set = 0;
        }

        // Only CH1 and CH2 take a per-port control code, looked up with the original port number.
        // For example, out port 100 becomes CH1 and 100 equals 0x64, so muxC1set becomes
        // 0b00010000.
        if (outChannel.equals(ch1)) {
            muxC1set = mux1ControlCode(outPort);
        } else if (outChannel.equals(ch2)) {
            muxC2set = mux2ControlCode(outPort);
        } else if (outChannel.equals(disable)) {
            muxC1set = 0xFF;
        }

        // This block runs after the out-side block, so the in side wins when both write the same
        // variable. With out port 5 and in port 7, both resolve to CH1, and muxC1set ends as the
        // code for 7 (0b00001000), not for 5. Likewise an in-side DISABLE sets muxC2set to 0xFF
        // even if the out side had chosen a CH2 code.
        if (inChannel.equals(ch1)) {
            muxC1set = mux1ControlCode(inPort);
        } else if (inChannel.equals(ch2)) {
            muxC2set = mux2ControlCode(inPort);
        } else if (inChannel.equals(disable)) {
            muxC2set = 0xFF;
        }

        // The result always holds two frames, the register pair first and the control pair second.
        // Both are built with the inherited fitSolver from the number pairs {64, 20} and {78, 20},
        // each with the matching two values.
        byte[][] finalCodes = new byte[2][];
        finalCodes[0] = this.fitSolver.buildSpiFrame(new int[]{64, 20}, new int[]{mux1set, mux2set});
        finalCodes[1] = this.fitSolver.buildSpiFrame(new int[]{78, 20}, new int[]{muxC1set, muxC2set});
        return finalCodes;
    }

    /**
     * Maps a port number to a 5-bit control code through an exact-match chain. The hex literals
     * are compared with ordinary port numbers, so 0x34 matches port 52 and 0x0a matches port 10.
     * Any value not listed returns 0, which is also the code for 0x34, so a 0 result cannot tell
     * an unlisted port from port 52. The largest code is 0b00011111 (31), so the value always fits
     * in a byte.
     */
    protected static byte mux1ControlCode(int mea1) {
        byte muxC1set = 0;
        if (mea1 == 0x64) {
            muxC1set = 0b00010000;
        } else if (mea1 == -1) {
            muxC1set = 0b00001100;
        } else if (mea1 == 0x34) {
            muxC1set = 0b00000000;
        } else if (mea1 == 0x01) {
            muxC1set = 0b00000010;
        } else if (mea1 == 0x03) {
            muxC1set = 0b00000100;
        } else if (mea1 == 0x02) {
            muxC1set = 0b00000011;
        } else if (mea1 == 0x00) {
            muxC1set = 0b00000001;
        } else if (mea1 == 0x2d) {
            muxC1set = 0b00010001;
        } else if (mea1 == 0x2b) {
            muxC1set = 0b00010010;
        } else if (mea1 == 0x06) {
            muxC1set = 0b00000111;
        } else if (mea1 == 0x07) {
            muxC1set = 0b00001000;
        } else if (mea1 == 0x05) {
            muxC1set = 0b00000110;
        } else if (mea1 == 0x04) {
            muxC1set = 0b00000101;
        } else if (mea1 == 0x29) {
            muxC1set = 0b00010011;
        } else if (mea1 == 0x27) {
            muxC1set = 0b00010100;
        } else if (mea1 == 0x09) {
            muxC1set = 0b00001001;
        } else if (mea1 == 0x0a) {
            muxC1set = 0b00001010;
        } else if (mea1 == 0x0b) {
            muxC1set = 0b00001011;
        } else if (mea1 == 0x23) {
            muxC1set = 0b00010110;
        } else if (mea1 == 0x25) {
            muxC1set = 0b00010101;
        } else if (mea1 == 0x0c) {
            muxC1set = 0b00001101;
        } else if (mea1 == 0x0d) {
            muxC1set = 0b00001110;
        } else if (mea1 == 0x0f) {
            muxC1set = 0b00011111;
        } else if (mea1 == 0x14) {
            muxC1set = 0b00011100;
        } else if (mea1 == 0x21) {
            muxC1set = 0b00010111;
        } else if (mea1 == 0x0e) {
            muxC1set = 0b00001111;
        } else if (mea1 == 0x10) {
            muxC1set = 0b00011110;
        } else if (mea1 == 0x12) {
            muxC1set = 0b00011101;
        } else if (mea1 == 0x18) {
            muxC1set = 0b00011010;
        } else if (mea1 == 0x16) {
            muxC1set = 0b00011011;
        } else if (mea1 == 0x1a) {
            muxC1set = 0b00011001;
        } else if (mea1 == 0x1c) {
            muxC1set = 0b00011000;
        }
        return muxC1set;
    }

    /**
     * Works like mux1ControlCode but with its own set of port numbers. Both -1 and any unlisted
     * port return 0. For example, 0x3a (port 58) gives 0b00000011, and 0x64 (100) gives
     * 0b00011011.
     */
    protected static byte mux2ControlCode(int mea2) {
        byte muxC2set = 0;
        if (mea2 == 0x64) {
            muxC2set = 0b00011011;
        } else if (mea2 == -1) {
            muxC2set = 0b00000000;
        } else if (mea2 == 0x3a) {
            muxC2set = 0b00000011;
        } else if (mea2 == 0x38) {
            muxC2set = 0b00000101;
        } else if (mea2 == 0x35) {
            muxC2set = 0b00001000;
        } else if (mea2 == 0x31) {
            muxC2set = 0b00001011;
        } else if (mea2 == 0x2f) {
            muxC2set = 0b00001101;
        } else if (mea2 == 0x3b) {
            muxC2set = 0b00000010;
        } else if (mea2 == 0x39) {
            muxC2set = 0b00000100;
        } else if (mea2 == 0x36) {
            muxC2set = 0b00000111;
        } else if (mea2 == 0x33) {
            muxC2set = 0b00001001;
        } else if (mea2 == 0x30) {
            muxC2set = 0b00001100;
        } else if (mea2 == 0x2e) {
            muxC2set = 0b00001110;
        } else if (mea2 == 0x37) {
            muxC2set = 0b00000110;
        } else if (mea2 == 0x32) {
            muxC2set = 0b00001010;
        } else if (mea2 == 0x2a) {
            muxC2set = 0b00011111;
        } else if (mea2 == 0x28) {
            muxC2set = 0b00011110;
        } else if (mea2 == 0x26) {
            muxC2set = 0b00011101;
        } else if (mea2 == 0x8) {
            muxC2set = 0b00000001;
        } else if (mea2 == 0x22) {
            muxC2set = 0b00011010;
        } else if (mea2 == 0x24) {
            muxC2set = 0b00011100;
        } else if (mea2 == 0x19) {
            muxC2set = 0b00010100;
        } else if (mea2 == 0x1e) {
            muxC2set = 0b00010111;
        } else if (mea2 == 0x20) {
            muxC2set = 0b00011001;
        } else if (mea2 == 0x15) {
            muxC2set = 0b00010010;
        } else if (mea2 == 0x1b) {
            muxC2set = 0b00010101;
        } else if (mea2 == 0x1d) {
            muxC2set = 0b00010110;
        } else if (mea2 == 0x1f) {
            muxC2set = 0b00011000;
        } else if (mea2 == 0x11) {
            muxC2set = 0b00010000;
        } else if (mea2 == 0x13) {
            muxC2set = 0b00010001;
        } else if (mea2 == 0x17) {
            muxC2set = 0b00010011;
        } else if (mea2 == 0x2c) {
            muxC2set = 0b00001111;
        }
        return muxC2set;
    }
}
