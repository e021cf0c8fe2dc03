package de.dalrero.mathdsp.fpga;

import java.math.BigInteger;

/**
 * Fixed-point recurrence for ne03, ne13 and ne23 with a cosine/sine oscillator.
 */
public class SineRecurrence {

    /**
     * Compute ne0,ne1,ne2 as done in FPGA code.
     * @param adcVal raw static ADC value
     * @param cosIncr raw increment of the cosine signal
     * @param sinIncr raw increment of the sine signal
     * @param sampleCount total number of samples
     * @return 7 FixedPoint values {ne03, ne13, ne23, c1, s1, cn, sn}
     */
    static public FixedPoint[] computeHarmonics(BigInteger adcVal,
                                                BigInteger cosIncr, BigInteger sinIncr,
                                                int sampleCount)
    {
        // The static ADC value is fixed at 13 fractional bits and 14 bits total, which matches the
        // signed range -8192..8191 produced by the caller.
        FixedPoint adcStaticVal = (new FixedPoint(adcVal, 13, 14, "")).copyWithReference();
        // The increments are the first oscillator sample, cos and sin of one step, with 30
        // fractional bits; they serve both as the rotation coefficients and as sample 1.
        FixedPoint cosStep = (new FixedPoint(cosIncr, 30, 32, "c1")).copyWithReference();
        FixedPoint sinStep = (new FixedPoint(sinIncr, 30, 32, "s1")).copyWithReference();

        FixedPoint cosPrev = cosStep;
        FixedPoint sinPrev = sinStep;

        // Sample 0 contributes adc*1 to ne03, adc*cos(0)=adc*1 to ne13 and adc*sin(0)=0 to ne23.
        // The add2 calls that follow then add sample 1, so the loop starts at index 2.
        FixedPoint ne03 = adcStaticVal.copy();
        FixedPoint ne13 = (new FixedPoint(1.0d, 13, 14, "")).multiply2(adcStaticVal);
        FixedPoint ne23 = (new FixedPoint(0.0d, 13, 14, "")).multiply2(adcStaticVal);
        ne03 = ne03.add2(adcStaticVal);
        // Before each product the oscillator value is shifted down to 20 bits total, so every
        // accumulated term has the same width no matter how wide the oscillator value is.
        ne13 = ne13.add2(adcStaticVal.multiply2(cosStep.alignTo20Bits(20)));
        ne23 = ne23.add2(adcStaticVal.multiply2(sinStep.alignTo20Bits(20)));

        // With sampleCount of 2 or less the loop never runs and the sums cover exactly samples 0
        // and 1, even when sampleCount is 0 or 1.
        for(int i = 2; i < sampleCount; i++){

            // rotate the oscillator: cos(n) = cos(n-1)c1 - sin(n-1)s1, sin(n) = sin(n-1)c1 + cos(n-1)s1
            FixedPoint cosTmp = cosPrev.multiply2(cosStep);
            FixedPoint sinTmpTmp = sinPrev.multiply2(sinStep);
            cosTmp = cosTmp.subtract(sinTmpTmp);
            // The product carries 60 fractional bits; dropping 30 restores the oscillator's 30-bit
            // fraction, and the bit length is then reset to 32, which throws if the magnitude no
            // longer fits.
            FixedPoint cosCur = cosTmp.shift(-30);
            cosCur = cosCur.withBitLength(32);
            cosCur.setLabel("");
            cosTmp = sinPrev.multiply2(cosStep);
            sinTmpTmp = cosPrev.multiply2(sinStep);
            FixedPoint sinCur = cosTmp.add2(sinTmpTmp);
            sinCur = sinCur.shift(-30);
            sinCur = sinCur.withBitLength(32);
            sinCur.setLabel("");

            ne03 = ne03.add2(adcStaticVal);
            // The sums are capped at 96 bits, the width of the result words, so any growth beyond
            // that width throws instead of passing silently.
            ne03 = ne03.withBitLength(96);
            ne03.setLabel("");
            ne13 = ne13.add2(adcStaticVal.multiply2(cosCur.alignTo20Bits(20)));
            ne13 = ne13.withBitLength(96);
            ne13.setLabel("");
            ne23 = ne23.add2(adcStaticVal.multiply2(sinCur.alignTo20Bits(20)));
            ne23 = ne23.withBitLength(96);
            ne23.setLabel("");

            cosPrev = cosCur;
            sinPrev = sinCur;
        }
        // One more rotation past the last accumulated sample yields cn and sn, which are returned
        // for comparison only and are not added to the sums.
        FixedPoint tmp = cosPrev.multiply2(cosStep);
        FixedPoint tmp2 = sinPrev.multiply2(sinStep);
        tmp = tmp.subtract(tmp2);
        FixedPoint cn = tmp.shift(-30);
        cn = cn.withBitLength(32);
        tmp = sinPrev.multiply2(cosStep);
        tmp2 = cosPrev.multiply2(sinStep);
        tmp = tmp.add2(tmp2);
        FixedPoint sn = tmp.shift(-30);
        sn = sn.withBitLength(32);

        FixedPoint[] ret = new FixedPoint[7];
        ret[0] = ne03.copyWithReference();
        ret[0].setLabel("ne03");
        ret[1] = ne13.copyWithReference();
        ret[1].setLabel("ne13");
        ret[2] = ne23.copyWithReference();
        ret[2].setLabel("ne23");
        // c1 and s1 are returned as the same objects used in the loop, so relabelling them here
        // also changes the labels on cosStep and sinStep.
        ret[3] = cosStep;
        ret[3].setLabel("c1");
        ret[4] = sinStep;
        ret[4].setLabel("s1");
        ret[5] = cn;
        ret[5].setLabel("cn");
        ret[6] = sn;
        ret[6].setLabel("sn");

        return ret;
    }

    private final byte identifier;

    /**
     * Both parameters are ignored; the identifier is always 0x1B.
     * @param identifier ignored
     * @param vRef ignored
     */
    public SineRecurrence(byte identifier, double vRef){
        // The constructor arguments never reach the field.
        this.identifier = 0x1B;
    }

    public byte getIdentifier() {
        return this.identifier;
    }
}
