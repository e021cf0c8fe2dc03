/*
 * Runs one fixed-point harmonic computation on the PC and prints it in a three-column table. The
 * other two columns hold values read from a captured result string and a double-precision normal
 * matrix. Sample count, signal frequency and ADC sampling rate come from fixed hex-digit positions
 * in a parameter string. The same constant ADC sample feeds both SineFit and
 * SineRecurrence.computeHarmonics.
 */
package de.dalrero.mathdsp.fpga;

import de.dalrero.mathdsp.device.GridAdc;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.models.SineFit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

public class FpgaTester {
    static public void main(String[] args){
        String stack = "27 16 00 00 21 69 00 0C 80 D3 32 00 01 86 AB 00 3F DF E3 41 04 01 4A C8 27";
        String result = "82 26 00 04 7F FF FF FF FF FF FF FF FE 70 0C 80 80 00 00 00 00 00 00 04 F5 A2 F1 AB 7F FF FF FF FF FF FF FE 12 AA AB 26 82 82 00 82";
        String adcVal = "00000000000001";
        // Subtracting 2^13 turns the unsigned 14-bit word into a signed value: v maps to v - 8192,
        // so 0 gives -8192 and 8192 gives 0.
        BigInteger adcValue = new BigInteger(adcVal, 2).add(BigInteger.ONE.shiftLeft(13).negate());
        // Spaces and brackets are removed so that the substring offsets below count hex digits
        // only.
        stack = stack.replace(" ","").replace("[", "").replace("]", "");
        result = result.replace(" ","").replace("[", "").replace("]", "");

        // Each parameter spans 24 hex digits, that is 96 bits, and parses as non-negative because
        // the strings carry no minus sign.
        BigDecimal param1 = new BigDecimal(new BigInteger(result.substring(8, 32), 16));
        BigDecimal param2 = new BigDecimal(new BigInteger(result.substring(32, 56), 16));
        BigDecimal param3 = new BigDecimal(new BigInteger(result.substring(56, 80), 16));

        // Each increment spans 8 hex digits, matching the 32-bit layout with 30 fractional bits
        // that computeHarmonics builds.
        BigInteger cosIncr = new BigInteger(stack.substring(32, 40), 16);
        BigInteger sinIncr = new BigInteger(stack.substring(40, 48), 16);

        int sampleCount = Integer.parseInt(stack.substring(14, 18), 16);

        // The 32-bit word is scaled by 25000000 / 2^32, and the result is then multiplied by 20.
        double freq = ((double) Long.parseLong(stack.substring(22, 30), 16) * 25000000.0d) / Math.pow(2, 32);
        freq *= 20d;

        double multiplier = (double) (Integer.parseInt(stack.substring(10, 12), 16) & 0x7F);
        int decSel = Integer.parseInt(stack.substring(13, 14), 16);
        // decSel is one hex digit, so decSel >> 3 is 0 or 1: a digit of 8 or more gives adcSel 1
        // and enables the selector, and lower digits give 2 and disable it.
        int adcSel = 2     - (decSel >> 3);
        boolean adcEnabled = adcSel == 1;
        if(adcEnabled)
            adcSel = Integer.parseInt(stack.substring(12, 13), 16);
        else
            adcSel = -1;
        // With the selector disabled, adcSel is -1, so the last divisor is 1 << 0 = 1.
        double adcFreq = 250000000.0d / (4.0d + 2.0d * multiplier) / ((double) (1 << (adcSel + 1)));

        GridAdc adc = new GridAdc(2, 0);
        SineFit sineFit = new SineFit();
        sineFit.setSampling(freq, adcFreq, sampleCount);
        double[] data = new double[sampleCount];
        // Every sample holds the same converted reading, matching the constant adcValue given to
        // computeHarmonics.
        Arrays.fill(data, adc.convertRaw(Long.parseLong(adcVal, 2)));
        sineFit.accumulateSums(data);
        Matrix ne = sineFit.getNormalMatrix();

        FixedPoint[] test = SineRecurrence.computeHarmonics(adcValue, cosIncr, sinIncr, sampleCount);
        System.out.println("     | PC\t\t\t| FPGA\t\t\t| SineFit");
        System.out.println("_____|__________________________|_______________________|_______________________");
        // The PC sums are halved before printing so they line up with the other two columns.
        System.out.println("ne03 | " + (test[0].doubleValue() * 0.5d) + "\t\t| " + adc.scaleValue(true, param1) + "\t\t| " + ne.getValue(0,3));
        System.out.println("ne13 | " + (test[1].doubleValue() * 0.5d) + "\t| " + adc.scaleValue(false, param2) + "\t| " + ne.getValue(1,3));
        System.out.println("ne23 | " + (test[2].doubleValue() * 0.5d) + "\t| " + adc.scaleValue(false, param3) + "\t| " + ne.getValue(2,3));
    }
}
