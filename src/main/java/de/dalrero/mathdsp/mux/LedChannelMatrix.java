/*
 * Builds the SPI frames that route two ports through the multiplexers and that drive status LEDs.
 * Ports use the numbers from parsePortNumber: 1A to 16A are 8 to 23, ASHORT to AOPEN are 24 to 28,
 * 1B to 16B are 29 to 44, BSHORT to BOPEN are 45 to 49, and REF is 2. routeChannels stores the mux
 * selection in baseRegister and updates the LED bits in ledRegister. setLed and clearLed reuse
 * baseRegister, so every LED frame also carries the last routing. Both registers are ORed into the
 * one word written to {64, 20}.
 */
package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.FitSolver;

public final class LedChannelMatrix extends FrameBuilderBase {

    /**
     * Routing bits from the last routeChannels call, 0 before the first one. They never overlap
     * the LED bits: routing uses 0x04, 0x08, 0x10 and 0x20 of the high byte and 0x01, 0x08, 0x20
     * and 0x40 of the low byte.
     */
    private int baseRegister = 0;

    /**
     * LED bits kept across calls; each LED number from 101 to 107 owns one bit.
     */
    private int ledRegister = 0;

    public LedChannelMatrix() {
        this.frameBuilder = new FitSolver();
    }

    /**
     * Only resets the state and builds no frame, so the change reaches the device with the next
     * frame from setLed, clearLed or routeChannels.
     */
    public final void clearLeds() {
        this.ledRegister = 0;
    }

    /**
     * Sets the bit for the LED number and returns the frame for the whole word; numbers outside
     * 101 to 107 change nothing but still yield the current word. Example: with baseRegister 0,
     * setLed(101) then setLed(105) gives 0x0102, sent as bytes 0x01 and 0x02.
     */
    public final byte[] setLed(int ledNr) {
        switch (ledNr) {
            case 101:
                this.ledRegister |= 256;
                break;
            case 102:
                this.ledRegister |= 512;
                break;
            case 103:
                this.ledRegister |= 16384;
                break;
            case 104:
                this.ledRegister |= 32768;
                break;
            case 105:
                this.ledRegister |= 2;
                break;
            case 106:
                this.ledRegister |= 4;
                break;
            case 107:
                this.ledRegister |= 16;
                break;
        }
        int tmp = this.baseRegister | this.ledRegister;
        return this.frameBuilder.buildSpiFrame(new int[]{64, 20}, new int[]{tmp >> 8 & 0xFF, tmp & 0xFF});
    }


    /**
     * Mirrors setLed: each mask is 0xFFFF without the bit that setLed sets, e.g. 65279 is 0xFEFF,
     * which drops 256 for LED 101.
     */
    private byte[] clearLed(int ledNr) {
        switch (ledNr) {
            case 101:
                this.ledRegister &= 65279;
                break;
            case 102:
                this.ledRegister &= 65023;
                break;
            case 103:
                this.ledRegister &= 49151;
                break;
            case 104:
                this.ledRegister &= 32767;
                break;
            case 105:
                this.ledRegister &= 65533;
                break;
            case 106:
                this.ledRegister &= 65531;
                break;
            case 107:
                this.ledRegister &= 65519;
                break;
        }
        int tmp = this.baseRegister | this.ledRegister;
        return this.frameBuilder.buildSpiFrame(new int[]{64, 20}, new int[]{tmp >> 8 & 0xFF, tmp & 0xFF});
    }


    /**
     * Returns four frames: the routing and LED word for {64, 20}, the side indices for {66, 20},
     * and one-hot side A and side B bits for {68, 20} and {70, 20}. As side effects it replaces
     * baseRegister and sets or clears LEDs 102, 103 and 105. The frames that setLed and clearLed
     * return during this call are dropped.
     */
    @Override
    public final byte[][] routeChannels(int port1, int port2, boolean addMeasureResistor) {
        byte[][] bitPattern = new byte[4][];

        int _piMux1Channel2 = -1;
        int _piMux2Channel2 = -1;

        int _piMux1Channel1;
        // Collapses the port to a first-stage input. Any side A port becomes 0 and any side B port
        // becomes 1; values up to 7, negatives included, pass through unchanged, and values above
        // 49 throw.
        if (port1 >= 8 && port1 <= 28) {
            _piMux1Channel1 = 0;
        } else if (port1 >= 29 && port1 <= 49) {
            _piMux1Channel1 = 1;
        } else if (port1 <= 7) {
            _piMux1Channel1 = port1;
        } else {
            throw new IllegalArgumentException("invalid channel-settings");
        }


        int _piMux2Channel1;
        if (port2 >= 8 && port2 <= 28) {
            _piMux2Channel1 = 0;
        } else if (port2 >= 29 && port2 <= 49) {
            _piMux2Channel1 = 1;
        } else if (port2 <= 7) {
            _piMux2Channel1 = port2;
        } else {
            throw new IllegalArgumentException("invalid channel-settings");
        }

        boolean enableLoadA = false;

        // Rejects two ports on the same input, such as 8 and 9 (both side A) or 2 and 2, unless
        // port2 is 4 to 7 or port1 is -1. So two ports on the same side always fail, and at most
        // one port per side reaches the steps below.
        if ((_piMux1Channel1 == _piMux2Channel1) && ((port2 < 4 || port2 > 7) && port1 != -1)) {
            throw new IllegalArgumentException("invalid channel-settings");
        }


        // _piMux2Channel1 is -1 only when port2 is -1, so LED 102 is lit for any other port2.
        if (_piMux2Channel1 != -1) {
            setLed(102);
        } else {
            clearLed(102);
        }


        boolean mainMuxChannel = addMeasureResistor;

        int s = _piMux1Channel1;
        int d = _piMux2Channel1;

        int sm = -1;
        int dm = -1;

        // Turns the first-stage input into the select code sm; inputs 2 and 3 also request LED
        // 105. Inputs below 0 leave sm at -1.
        switch (s) {
            case 0:
                sm = 0;
                break;
            case 1:
                sm = 1;
                break;
            case 2:
                sm = 2;
                enableLoadA = true;
                break;
            case 3:
                sm = 6;
                enableLoadA = true;
                break;
            case 4:
                sm = 3;
                break;
            case 5:
                sm = 4;
                break;
            case 6:
                sm = 5;
                break;
            case 7:
                sm = 7;
                break;
        }


        // Same table as for s, except that inputs 2 and 3 map to 6 and 2, the reverse of s.
        switch (d) {
            case 0:
                dm = 0;
                break;
            case 1:
                dm = 1;
                break;
            case 2:
                dm = 6;
                enableLoadA = true;
                break;
            case 3:
                dm = 2;
                enableLoadA = true;
                break;
            case 4:
                dm = 3;
                break;
            case 5:
                dm = 4;
                break;
            case 6:
                dm = 5;
                break;
            case 7:
                dm = 7;
                break;
        }


        // Spreads sm over the high byte: 0x08 for any selection, 0x10 for bit 0, 0x20 for bit 1
        // and 0x04 for bit 2. Example: sm 6 gives 8, then 8 ^ 0x20 = 40, then 40 ^ 0x04 = 44
        // (0x2C).
        int pattern = 0;
        if (sm == -1) {
            pattern = 0;
        } else {
            pattern = 8;
            if ((sm & 0x1) == 1) {
                pattern = 24;
            }
            if ((sm & 0x2) == 2) {
                pattern ^= 0x20;
            }
            if ((sm & 0x4) == 4) {
                pattern ^= 0x4;
            }
        }
        int tmp = pattern;


        // Same for dm on the low byte: 0x20 for any selection, 0x40 for bit 0, 0x08 for bit 1 and
        // 0x01 for bit 2; dm 2 gives 32 ^ 8 = 40.
        if (dm == -1) {
            pattern = 0;
        } else {
            pattern = 32;
            if ((dm & 0x1) == 1) {
                pattern = 96;
            }
            if ((dm & 0x2) == 2) {
                pattern ^= 0x8;
            }
            if ((dm & 0x4) == 4) {
                pattern ^= 0x1;
            }
        }

        // The two bytes never overlap, so + acts as OR. Example: port1 3 and port2 8 (1A) give sm
        // 6 and dm 0, so (0x2C << 8) + 0x20 = 0x2C20.
        this.baseRegister = (tmp << 8) + pattern;


        if (enableLoadA) {
            setLed(105);
        } else {
            clearLed(105);
        }


        if (mainMuxChannel) {
            setLed(103);
        } else {
            clearLed(103);
        }

        // The LED updates above must run before this line so that bitPattern[0] carries them.
        int register = this.baseRegister | this.ledRegister;

        bitPattern[0] = this.frameBuilder.buildSpiFrame(new int[]{64, 20}, new int[]{register >> 8 & 0xFF, register & 0xFF});

        // port indices for side A (8..28) and side B (29..49)
        if (port1 >= 8 && port1 <= 28) {
            _piMux1Channel2 = toPortIndex(port1);
        } else if (port1 >= 29 && port1 <= 49) {
            _piMux2Channel2 = toPortIndex(port1);
        }


        if (port2 >= 8 && port2 <= 28) {
            _piMux1Channel2 = toPortIndex(port2);
        } else if (port2 >= 29 && port2 <= 49) {
            _piMux2Channel2 = toPortIndex(port2);
        }

        // A side with no port gets toPortIndex(-1), which is 128.
        if (_piMux1Channel2 == -1) {
            _piMux1Channel2 = toPortIndex(-1);
        }
        if (_piMux2Channel2 == -1) {
            _piMux2Channel2 = toPortIndex(-1);
        }
        // The side A index comes first and side B second; e.g. ports 8 and 30 give {0, 1}.
        bitPattern[1] = this.frameBuilder.buildSpiFrame(new int[]{66, 20}, new int[]{_piMux1Channel2, _piMux2Channel2});


        // _reg2 ends up with the side A offset, _reg1 with the side B offset
        int _reg1 = port2;
        int _reg2 = port1;

        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;
        int byte4 = 0;

        // Only the regular ports 1A to 16A and 1B to 16B get a bit here. Special ports end at -1
        // or at an offset above 15, which no case below matches. The swaps bring a B port into
        // _reg1 whatever the argument order: port1 30 (2B) with port2 8 (1A) gives _reg1 30 and
        // _reg2 0 here, then _reg1 1 below.
        if (_reg2 >= 8 && _reg2 <= 23) {
            _reg2 -= 8;
        } else if (_reg2 >= 29 && _reg2 <= 44) {
            int tmp4 = _reg1;
            _reg1 = _reg2;
            _reg2 = tmp4 - 8;
            byte1 = 0;
        } else {
            _reg2 = -1;
        }


        if (_reg1 >= 29 && _reg1 <= 44) {
            _reg1 -= 29;
        } else if (_reg1 >= 8 && _reg1 <= 23) {
            int tmp4 = _reg1;
            _reg1 = _reg2;
            _reg2 = tmp4 - 8;
            byte1 = 0;
        } else {
            _reg1 = -1;
        }
        // An even offset sets bit offset/2 of byte1 and an odd offset sets bit (offset-1)/2 of
        // byte2, so at most one bit is set per side; offset 5 gives byte2 = 4.
        switch (_reg2) {
            case 0:
                byte1 = 1;
                break;
            case 1:
                byte2 = 1;
                break;
            case 2:
                byte1 = 2;
                break;
            case 3:
                byte2 = 2;
                break;
            case 4:
                byte1 = 4;
                break;
            case 5:
                byte2 = 4;
                break;
            case 6:
                byte1 = 8;
                break;
            case 7:
                byte2 = 8;
                break;
            case 8:
                byte1 = 16;
                break;
            case 9:
                byte2 = 16;
                break;
            case 10:
                byte1 = 32;
                break;
            case 11:
                byte2 = 32;
                break;
            case 12:
                byte1 = 64;
                break;
            case 13:
                byte2 = 64;
                break;
            case 14:
                byte1 = 128;
                break;
            case 15:
                byte2 = 128;
                break;
        }
        // Same layout for the side B offset, in byte3 and byte4.
        switch (_reg1) {
            case 0:
                byte3 = 1;
                break;
            case 1:
                byte4 = 1;
                break;
            case 2:
                byte3 = 2;
                break;
            case 3:
                byte4 = 2;
                break;
            case 4:
                byte3 = 4;
                break;
            case 5:
                byte4 = 4;
                break;
            case 6:
                byte3 = 8;
                break;
            case 7:
                byte4 = 8;
                break;
            case 8:
                byte3 = 16;
                break;
            case 9:
                byte4 = 16;
                break;
            case 10:
                byte3 = 32;
                break;
            case 11:
                byte4 = 32;
                break;
            case 12:
                byte3 = 64;
                break;
            case 13:
                byte4 = 64;
                break;
            case 14:
                byte3 = 128;
                break;
            case 15:
                byte4 = 128;
        }

        bitPattern[2] = this.frameBuilder.buildSpiFrame(new int[]{68, 20}, new int[]{byte1, byte2});
        bitPattern[3] = this.frameBuilder.buildSpiFrame(new int[]{70, 20}, new int[]{byte3, byte4});

        return bitPattern;
    }


    /**
     * Maps side A ports 8 to 28 to 0 to 20. Side B ports 29 to 49 are first shifted down by 21 and
     * then map to the same 0 to 20. Anything else becomes 128. Example: 45 (BSHORT) becomes 24,
     * then 16.
     */
    private static int toPortIndex(int channel) {
        if (channel >= 29 && channel <= 49) {
            channel -= 21;
        }
        switch (channel) {
            case 8:
                channel = 0;
                break;
            case 9:
                channel = 1;
                break;
            case 10:
                channel = 2;
                break;
            case 11:
                channel = 3;
                break;
            case 12:
                channel = 4;
                break;
            case 13:
                channel = 5;
                break;
            case 14:
                channel = 6;
                break;
            case 15:
                channel = 7;
                break;
            case 16:
                channel = 8;
                break;
            case 17:
                channel = 9;
                break;
            case 18:
                channel = 10;
                break;
            case 19:
                channel = 11;
                break;
            case 20:
                channel = 12;
                break;
            case 21:
                channel = 13;
                break;
            case 22:
                channel = 14;
                break;
            case 23:
                channel = 15;
                break;
            case 24:
                channel = 16;
                break;
            case 25:
                channel = 17;
                break;
            case 26:
                channel = 18;
                break;
            case 27:
                channel = 19;
                break;
            case 28:
                channel = 20;
                break;
            default:
                channel = 128;
                break;
        }


        return channel;
    }

    /**
     * "nA" gives n + 7 and "nB" gives n + 28, so "3B" is 31. The suffix checks run first, so
     * "ALOAD1" reaches the name table. A bare "A" or "BA" throws NumberFormatException, and
     * unknown names throw IllegalArgumentException.
     */
    public static int parsePortNumber(String portName) {
        int channel = -1;
        if (portName.endsWith("A")) {
            channel = Integer.parseInt(portName.substring(0, portName.length() - 1));

            channel--;

            channel += 8;
            return channel;
        }
        if (portName.endsWith("B")) {
            channel = Integer.parseInt(portName.substring(0, portName.length() - 1));

            channel--;

            channel += 29;
            return channel;
        }
        if (portName.startsWith("A")) {
            if (portName.equals("ASHORT")) return 24;
            if (portName.equals("ALOAD1")) return 25;
            if (portName.equals("ALOAD2")) return 26;
            if (portName.equals("ALOAD3")) return 27;
            if (portName.equals("AOPEN")) return 28;
            throw new IllegalArgumentException("Illegal Portname");
        }
        if (portName.startsWith("B")) {
            if (portName.equals("BSHORT")) return 45;
            if (portName.equals("BLOAD1")) return 46;
            if (portName.equals("BLOAD2")) return 47;
            if (portName.equals("BLOAD3")) return 48;
            if (portName.equals("BOPEN")) return 49;
            throw new IllegalArgumentException("Illegal Portname");
        }
        if (portName.equals("REF")) return 2;
        throw new IllegalArgumentException("Illegal Portname");
    }

    /**
     * Reverses parsePortNumber. 2 and 3 both give "REF", and any value other than 2, 3 and 8 to 49
     * gives null. Example: 31 gives 31 - 29 + 1 = 3, so "3B".
     */
    public static String formatPortName(int channel) {
        String portName = null;

        if (channel != 2 && channel != 3) {
            if (channel >= 8 && channel <= 23) {
                channel = channel - 8 + 1;
                portName = channel + "A";
            } else if (channel >= 29 && channel <= 44) {
                channel = channel - 29 + 1;
                portName = channel + "B";
            } else if (channel >= 24 && channel <= 28) {
                if (channel == 28) {
                    portName = "AOPEN";
                } else if (channel == 25) {
                    portName = "ALOAD1";
                } else if (channel == 26) {
                    portName = "ALOAD2";
                } else if (channel == 27) {
                    portName = "ALOAD3";
                } else if (channel == 24) {
                    portName = "ASHORT";
                }
            } else if (channel >= 45 && channel <= 49) {
                if (channel == 49) {
                    portName = "BOPEN";
                } else if (channel == 46) {
                    portName = "BLOAD1";
                } else if (channel == 47) {
                    portName = "BLOAD2";
                } else if (channel == 48) {
                    portName = "BLOAD3";
                } else if (channel == 45) {
                    portName = "BSHORT";
                }
            }
        } else {
            portName = "REF";
        }

        return portName;
    }
}
