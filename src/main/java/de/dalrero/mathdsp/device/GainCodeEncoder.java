package de.dalrero.mathdsp.device;

/**
 * Builds gain selection packets.
 *
 */
public final class GainCodeEncoder  {

    private int headerByte = 6;

    /**
     * The argument is ignored.
     */
    public GainCodeEncoder(int debug){ }

    /**
     * Builds the packet that changes the gain factor.
     *
     * @param gain 1, 2, 5 or 10
     * @return the packet, or null for any other gain
     */
    public final byte[] buildGainCommand(int gain) {
        // Packets use 6 as both the first and the last byte.
        byte[] out = new byte[]{(byte) headerByte,0x01,0x00,(byte) headerByte};
        // Maps gains 1, 2, 5 and 10 to codes 0 to 3.
        switch (gain) {
            case 1: out[2] = (byte) 0x00; break;
            case 2: out[2] = (byte) 0x01; break;
            case 5: out[2] = (byte) 0x02; break;
            case 10: out[2] = (byte) 0x03; break;
            default:return null;
        }
        return out;
    }
}
