package de.dalrero.mathdsp.device;

import java.math.BigDecimal;

/**
 * Builds command packets for a DDS synthesizer.
 */
public class DdsSynthesizer implements AdcController {

    /**
     * Input clock in hertz; together with pllFactor it sets the system clock that the frequency
     * word is scaled against.
     */
    private double clockFrequency = 25E6;
    private int pllFactor = 20;

    /**
     * The factor 2^32/(clockFrequency*pllFactor) used to calculate the 32-bit
     * frequency word has to be recomputed each time the clockFrequency or
     * pllFactor are changed.
     */
    private double tuningFactor = new BigDecimal("2").pow(32).divide(
            new BigDecimal(clockFrequency).multiply(new BigDecimal(pllFactor)), 20, 4).doubleValue();

    /**
     * Address byte that starts and ends every command packet.
     */
    protected int header;

    /**
     * Maximum amplitude.
     */
    protected double maxAmplitude = 100;

    /**
     * Minimum amplitude.
     */
    private double minAmplitude = 0.1;

    public DdsSynthesizer() {

        // Recomputes the tuning factor from the current clock and PLL values, so any change to
        // them made before this line is picked up.
        updateTuningFactor();
        header = 0x01;

    }

    /**
     * Returns maxAmplitude, not a frequency; subclasses that raise maxAmplitude change this value
     * too.
     */
    @Override
    public final double getFrequency() {
        return maxAmplitude;
    }

    /**
     * Returns minAmplitude, not a sample rate.
     */
    @Override
    public final double getPrecision() {
        return minAmplitude; 
    }

    /**
     * Generate the Channel Control packet for a channel selection.
     *
     * @param channel 1, 2 or any other value for both channels
     * @return the five byte packet
     */
    private byte[] channelCommand(int channel) {
        byte[] out = new byte[5];
        out[0] = (byte) header;
        out[1] = 0x02;
        out[2] = 0x00;
        // Channel 1 sets bit 6, channel 2 sets bit 7, and any other value sets both bits so both
        // channels are addressed.
        if (channel == 1) {
            out[3] = (byte) 0x40;
        } else if (channel == 2) {
            out[3] = (byte) 0x80;
        } else {
            out[3] = (byte) 0xC0;
        }
        out[4] = (byte) header;
        return out;
    }

    /**
     * Builds the channel select, amplitude and control register packets.
     *
     * @param channel
     * @param amp The amplitude, limited to the maximum amplitude. It is encoded
     * as a range selection and a ten bit code within that range.
     * @return the byte sequences, or null if the amplitude was negative
     */
    @Override
    public byte[][] buildCommandSequence(int channel, double amp) {
        int code, cfr;
        byte[][] out;

        double maxamp = maxAmplitude;


        // Amplitudes above the maximum are clamped rather than rejected.
        if (amp > maxamp) {
            amp = maxamp;
        }
        // Picks the smallest of four ranges (full, half, quarter, eighth) that still holds amp,
        // and shrinks maxamp to that range so the ten bit code keeps full resolution. Example with
        // maxAmplitude 100: amp 30 falls in the half range, so cfr is 0x01 and maxamp becomes 50.
        if (amp > maxamp / 2) {
            cfr = 0x03;
        } else if (amp > maxamp / 4) {
            cfr = 0x01;
            maxamp = maxamp / 2;
        } else if (amp > maxamp / 8) {
            cfr = 0x02;
            maxamp = maxamp / 4;
        } else if (amp >= 0) {
            cfr = 0x00;
            maxamp = maxamp / 8;
        } else {
            return null;
        }

        byte[] cfrRes = new byte[7];
        cfrRes[0] = (byte) header;
        cfrRes[1] = 0x04;
        cfrRes[2] = 0x03;
        cfrRes[3] = (byte) 0x02;
        cfrRes[4] = (byte) cfr;
        cfrRes[5] = 0x21;
        cfrRes[6] = (byte) header;

        // Scales amp within the chosen range to 0..1023. Example: 30 of 50 gives round(0.6 * 1023)
        // = 614.
        code = (int) Math.round(amp / maxamp * 1023);
        String acrString = Integer.toBinaryString(code);
        while (acrString.length() < 10) {
            acrString = "0" + acrString;
        }
        // Pads the code to ten bits and prefixes six fixed bits, giving a 16-bit string that is
        // split into two bytes, high byte first.
        acrString = "000100" + acrString;
        byte[] acrRes = new byte[7];
        acrRes[0] = (byte) header;
        acrRes[1] = 0x04;
        acrRes[2] = 0x06;
        acrRes[3] = (byte) 0x00;
        acrRes[4] = (byte) Integer.parseInt(acrString.substring(0, 8), 2);
        acrRes[5] = (byte) Integer.parseInt(acrString.substring(8, 16), 2);
        acrRes[6] = (byte) header;

        byte[] channelSelect = this.channelCommand(channel);
        // The packets are returned in the order channel select, amplitude, control register.
        out = new byte[][]{channelSelect, acrRes, cfrRes};
        return out;
    }

    @Override
    public final byte[] buildCommand(int channel, double frequ) {
        byte[] out = new byte[13];
        byte[] tmp = this.channelCommand(channel); // 5 bytes
        out[0] = tmp[0];
        out[1] = tmp[1];
        out[2] = tmp[2];
        out[3] = tmp[3];
        out[4] = tmp[4];
        tmp = this.getFrequencyByteSequence(frequ); // 4 bytes
        out[5] = (byte) header;
        out[6] = 0x05;
        out[7] = 0x04;
        out[8] = tmp[0];
        out[9] = tmp[1];
        out[10] = tmp[2];
        out[11] = tmp[3];
        out[12] = (byte) header;
        return out;
    }

    /**
     * Splits the 32-bit frequency word of a frequency into four bytes, most
     * significant first.
     */
    private byte[] getFrequencyByteSequence(double frequ) {
        // The frequency word is frequ * 2^32 / (clock * pll). With 25 MHz and factor 20 the system
        // clock is 500 MHz, so 1 MHz gives round(8589.93...) = 8590. Words of 2^31 or more do not
        // fit an int after the cast.
        String s = Integer.toBinaryString((int) Math.round(frequ * tuningFactor));
        // Left-pads the word to 32 bits so the four substrings always exist; a negative int
        // already has 32 bits.
        while (s.length() < 32) {
            s = "0" + s;
        }
        byte[] bs = new byte[4];
        bs[0] = (byte) Integer.parseInt(s.substring(0, 8), 2);
        bs[1] = (byte) Integer.parseInt(s.substring(8, 16), 2);
        bs[2] = (byte) Integer.parseInt(s.substring(16, 24), 2);
        bs[3] = (byte) Integer.parseInt(s.substring(24, 32), 2);
        return bs;
    }

    /**
     * Builds the power-up, PLL multiplier and phase autoclear packets. The PLL
     * factor is always reset to 20; the argument is not used.
     *
     * @param pllFactor
     * @return the byte sequences
     */
    @Override
    public byte[][] buildCommands(int pllFactor) {
        byte[] pllMult;
        byte[] powerUp = new byte[]{(byte) header,
            (byte) 0x01,
            (byte) 0x1a,
            (byte) header};
        // Resets pllFactor to 20 and recomputes the tuning factor before the PLL byte below is
        // built from it.
        this.setChannel(20);
        pllMult = new byte[]{(byte) header,
            0x04, (byte) 0x01,
            0x00, (byte) 0x00,
            0x40, (byte) header};
        // A factor of 4 to 6 is written as factor << 2. A factor above 10 is written as factor <<
        // 2 with bit 7 set, so 20 gives 0xD0. For any other factor byte 3 stays 0x00.
        if (this.pllFactor > 3 && this.pllFactor < 7) {
            pllMult[3] = (byte) Integer.parseInt(Integer.toBinaryString(this.pllFactor) + "00", 2);
        } else if (this.pllFactor > 10) {
            String mstring = Integer.toBinaryString(this.pllFactor);
            while (mstring.length() < 5) {
                mstring = "0" + mstring;
            }
            pllMult[3] = (byte) Integer.parseInt("1" + mstring + "00", 2);
        }
        byte[] autoclearPhase = new byte[]{(byte) header,
            0x03, (byte) 0x02,
            0x20, (byte) 0x80,
            (byte) header};
        byte[][] out = new byte[][]{powerUp, pllMult, autoclearPhase};
        return out;
    }

    @Override
    public final byte[] getDefaultCommand() {
        byte[] out;
        out = new byte[]{(byte) header,
            0x01, (byte) 0x1b,
            (byte) header};
        return out;
    }

    private void updateTuningFactor() {
        tuningFactor = new BigDecimal("2").pow(32).divide(
                new BigDecimal(clockFrequency).multiply(new BigDecimal(pllFactor)), 20, 4).doubleValue();
    }

    /**
     * Rounds a frequency to the nearest value the frequency word can represent.
     *
     * @param frequency
     * @return the representable frequency
     */
    @Override
    public final double computeCode(double frequency) {
        BigDecimal bigrequency = this.computeFrequencyWord(frequency);
        return bigrequency.doubleValue();
    }

    /**
     * Rounds the product to a whole frequency word with HALF_UP, then divides by the factor again,
     * so the result is the frequency that word actually produces.
     */
    private BigDecimal computeFrequencyWord(double frequency) {
        BigDecimal fac = new BigDecimal(tuningFactor);
        BigDecimal fBD = new BigDecimal(frequency);

        BigDecimal decimal = fac.multiply(fBD);
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP.
        decimal = decimal.divide(BigDecimal.ONE, 0, 4);
        return decimal.divide(fac, 50, 4);
    }

    /**
     * Resets the clock frequency to 25 MHz; the argument is not used.
     */
    @Override
    public final void setFrequency(double frequency) {
        clockFrequency = 25E6;
        updateTuningFactor();
    }

    @Override
    public final void setChannel(int pll) {
        // Despite the method name, the argument is stored as the PLL factor.
        this.pllFactor = pll;
        this.updateTuningFactor();
    }
}
