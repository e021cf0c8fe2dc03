/*
 * Encodes the mux channel, measuring range and gain into one register word and wraps its low four
 * bytes in an 8-byte command frame. channelRegisters rewrites bits 0 to 15 and gainRegisters
 * rewrites bits 16 and 17 of the shared registerState. Each therefore keeps what the other set
 * last, and the two can be called in either order. The class also holds a small table read by
 * tiaGain, plus the channel, range and mode lists that subclasses replace.
 */
package de.dalrero.mathdsp.mux;

public class MuxConfig2
        extends AbstractMuxConfig {
    private final String[] refValues = {"100", "10k", "100k", "1M"};

    /**
     * The constructor fills rows 0 to 4 as {index, value}; rows 5 to 15 stay {0, 0}.
     */
    private double[][] tiaTable = new double[16][2];

    private final String[] channelNames = {"OPEN", "SHORT", "LOAD1", "LOAD2",
            "MEA", "EXTMUX32", "ORGANO PLATE", "EXT2", "MAIN PORT", "DISABLE"};

    private final int[] gainFactors = {1, 2};

    /**
     * Shared by channelRegisters and gainRegisters. Only bits 0 to 17 are ever set in this class,
     * so the first data byte is always 0.
     */
    private long registerState = 0L;

    public MuxConfig2() {
        this.tiaTable[0] = new double[]{0.0d, Double.POSITIVE_INFINITY};
        this.tiaTable[1] = new double[]{1.0d, 135.0d};
        this.tiaTable[2] = new double[]{2.0d, 10136.0d};
        this.tiaTable[3] = new double[]{3.0d, 100136.0d};
        this.tiaTable[4] = new double[]{4.0d, Double.POSITIVE_INFINITY};
    }

    /**
     * Returns column 1 of the row, e.g. tiaGain(2) is 10136.0. Rows 5 to 15 give 0.0, and any i
     * outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public final double tiaGain(int i) {
        if (this.tiaTable != null) {
            return this.tiaTable[i][1];
        }
        return Double.NaN;
    }

    /**
     * source2Enabled must be 1 or 2; any other value prints a warning and leaves chb and chc at 0.
     * Example: "MEA", 2, "10k" gives cha 1, chb 5, chc 7 and the low word 0x7D9D, sent as 0x00,
     * the gain byte, 0x7D, 0x9D.
     */
    public final byte[][] channelRegisters(int source2Enabled, String channel, String range) {
        boolean use4PtMux = false;
        boolean useChMux = true;
        int cha = 0;
        int chb = 0;
        int chc = 0;

        if (channel.equals("OPEN")) {
            cha = 3;
        } else if (channel.equals("LOAD1")) {
            cha = 4;
            use4PtMux = true;
        } else if (channel.equals("LOAD2")) {
            cha = 5;
            use4PtMux = true;
        } else if (channel.equals("MAIN PORT")) {
            cha = 0;
            use4PtMux = true;
        } else if (channel.equals("MEA")) {
            cha = 1;
            use4PtMux = true;
        } else if (channel.equals("EXTMUX32")) {
            cha = 1;
            use4PtMux = true;
        } else if (channel.equals("DISABLE")) {
            useChMux = false;
            use4PtMux = false;
        } else {
            // Names not handled above, among them "SHORT", "ORGANO PLATE" and "EXT2", print this
            // and go on with cha 0 and the channel mux bit still set.
            System.err.println("Invalide ChannelSetting");
        }

        if (source2Enabled == 1) {
            if (channel.equals("MAIN PORT")) {
                chb = 0;
                chc = 0;
            } else if (channel.equals("MEA")) {
                chb = 1;
                chc = 0;
            } else if (channel.equals("EXTMUX32")) {
                chb = 1;
                chc = 0;
            } else if (channel.equals("LOAD1")) {
                chb = 6;
                chc = 0;
            } else if (channel.equals("LOAD2")) {
                chb = 7;
                chc = 0;
            }
        } else if (source2Enabled == 2) {
            if (channel.equals("MAIN PORT")) {
                chb = 3;
                chc = 5;
            } else if (channel.equals("MEA")) {
                chb = 5;
                chc = 7;
            } else if (channel.equals("EXTMUX32")) {
                chb = 5;
                chc = 7;
            } else if (channel.equals("LOAD1")) {
                chb = 6;
                chc = 0;
            } else if (channel.equals("LOAD2")) {
                chb = 7;
                chc = 0;
            }
        } else {
            System.err.println("Invalide MeasureConfig");
        }

        // Clears only the channel and range bits and keeps the gain bits from gainRegisters.
        this.registerState &= 0xFFFFFFFFFFFF0000L;

        if (useChMux) {
            this.registerState |= 128L;
        }

        if (use4PtMux) {
            this.registerState |= 2048L;
        }

        // Each known range clears one of the four low bits, and 10M clears none; any other name,
        // such as "auto", leaves all four at 0.
        if (range.equals("10M")) {
            this.registerState |= 0xFL;
        } else if (range.equals("100")) {
            this.registerState |= 0xEL;
        } else if (range.equals("10k")) {
            this.registerState |= 0xDL;
        } else if (range.equals("100k")) {
            this.registerState |= 0xBL;
        } else if (range.equals("1M")) {
            this.registerState |= 0x7L;
        }


        // cha goes to bits 4 to 6, chb to bits 8 to 10 and chc to bits 12 to 14.
        if ((cha & 0x1) == 1) {
            this.registerState |= 0x10L;
        }
        if ((cha & 0x2) == 2) {
            this.registerState |= 0x20L;
        }
        if ((cha & 0x4) == 4) {
            this.registerState |= 0x40L;
        }
        if ((chb & 0x1) != 0) {
            this.registerState |= 0x100L;
        }
        if ((chb & 0x2) != 0) {
            this.registerState |= 0x200L;
        }
        if ((chb & 0x4) != 0) {
            this.registerState |= 0x400L;
        }
        if ((chc & 0x1) != 0) {
            this.registerState |= 0x1000L;
        }
        if ((chc & 0x2) != 0) {
            this.registerState |= 0x2000L;
        }
        if ((chc & 0x4) != 0) {
            this.registerState |= 0x4000L;
        }

        int[] message = {
                (int) (this.registerState >> 24L & 0xFFL),
                (int) (this.registerState >> 16L & 0xFFL),
                (int) (this.registerState >> 8L & 0xFFL),
                (int) (this.registerState & 0xFFL)
        };

        return new byte[][]{buildCommand(19, 4, message)};
    }


    /**
     * Gain 1, or any value other than 10, 100 and 1000, leaves both gain bits clear; 1000 sets
     * both. Example: gain 100 sets 0x20000, so the second data byte is 0x02.
     */
    public final byte[] gainRegisters(int gain) {

        this.registerState &= 0xFFFFFFFFFFFCFFFFL;  // clear gainbits


        switch (gain) {
            case 1:
                break;
            case 10:
                this.registerState |= 65536L;
                break;
            case 100:
                this.registerState |= 131072L;
                break;
            case 1000:
                this.registerState |= 65536L;
                this.registerState |= 131072L;
                break;
        }


        int[] message = {
                (int) (this.registerState >> 24L & 0xFFL),
                (int) (this.registerState >> 16L & 0xFFL),
                (int) (this.registerState >> 8L & 0xFFL),
                (int) (this.registerState & 0xFFL)
        };

        // Returns the single frame itself.
        return new byte[][]{buildCommand(19, 4, message)}[0];
    }

    /**
     * Returns null, so callers must check for it.
     */
    @Override
    public byte[] encodeMux(String channel, String range) {
        return null;
    }

    @Override
    public String[] channelNames() {
        return channelNames;
    }

    @Override
    public String[] rangeNames() {
        return refValues;
    }

    @Override
    public int[] modes() {
        return gainFactors;
    }

    // Register address and length are not encoded; the frame carries the four data bytes.
    private static byte[] buildCommand(int registeraddress, int registerlen, int[] registervalues) {
        // The frame is 6, 5, 38, the four values, then a copy of byte 0. Values above 127 become
        // negative in the cast, e.g. 0x9D becomes -99, and registervalues needs at least four
        // entries.
        byte[] command = new byte[8];
        command[0] = 6;
        command[1] = 5;
        command[7] = command[0];
        command[2] = 38;
        for (int i = 0; i < 4; i++) {
            command[i + 3] = (byte) registervalues[i];
        }
        return command;
    }
}
