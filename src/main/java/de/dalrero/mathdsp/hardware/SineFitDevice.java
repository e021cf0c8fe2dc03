/*
 * Turns raw sine-fit result frames into a FrequencySpectrum. applySetup creates one SineFit per
 * setup row and resets the row counter. handleSineFitData then accepts rows strictly in the order
 * 0, 1, 2 and onward, storing one complex value per row. When the last row arrives it builds a
 * spectrum from the stored values and passes it to addSpectra.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;

import java.math.BigInteger;

public class SineFitDevice extends Isx3Device {

    /**
     * One fitted value per setup row, indexed by row number; filled by handleSineFitData and
     * reallocated by applySetup.
     */
    private Complex[] sineFitValues;

    public SineFitDevice(int tag, DeviceHardwareInfo deviceID) {
        super(tag, deviceID);
    }

    /**
     * sets the MeasurementSetup, replacing the old one, and creates a new
     * SineFit for each row of the setup
     *
     * @param setup the MeasurementSetup2 to set, null clears the setup
     */
    @Override
    public final void applySetup(MeasurementSetup2 setup) {
        // support null setups
        if (setup == null) {
            this.setup = null;
            this.ready = false;
            return;
        }

        // An invalid setup only clears ready; it is still applied below.
        if (!this.isSetupValid(setup)) {
            this.ready = false;
        }
        int size = setup.getRowCount();

        this.setup = setup;
        this.sineFitStack = new SineFit[size];
        this.sineFitValues = new Complex[size];

        for (int i = 0; i < size; i++) {
            double[] row = this.setup.getRow(i);
            // Row layout: column 0 is REPETITIONS, column 1 DELAY and column 2 PPW, the last
            // truncated to int.
            final int I = 0, REPETITIONS = 0, DELAY = 1, PPW = 2;
            this.sineFitStack[i] = new SineFit();
            this.sineFitStack[i].setSampling(row[REPETITIONS + I], row[DELAY + I], (int) row[PPW + I]);
        }
        // -1 means the next expected row is 0.
        this.lastParameter = -1;
    }

    @Override
    protected final boolean handleSineFitData(int[] data) {
        if (data.length < 16) {
            System.out.println("Error while reading SineFitData...");
            return true;
        }

        final int endCount = 8;
        // Row number is a big-endian 16-bit value in data[0..1].
        int rowNumber = ((data[0] << 8) + data[1]);

        String tmp = "";
        // Bytes 2 to 15 are zero-padded to eight binary digits each, giving 14 × 8 = 112 bits that
        // split into two signed 56-bit values.
        for (int i = 2; i < 16; i++) {
            String tmp2 = Integer.toBinaryString(data[i]);
            while (tmp2.length() < endCount) {
                tmp2 = "0" + tmp2;
            }
            tmp += tmp2;
        }

        BigInteger bigIn = parseTwosComplement(tmp.substring(0, 56));
        BigInteger bigRn = parseTwosComplement(tmp.substring(56, 112));

        double in = bigIn.doubleValue();
        double rn = bigRn.doubleValue();

        // A row other than the expected one is dropped and the counter restored. E.g. if row 2 is
        // expected and row 3 arrives, rows 3 onward and the next sweep's rows 0 and 1 are dropped,
        // and row 2 of that next sweep is accepted.
        this.lastParameter++;
        if (this.lastParameter != rowNumber) {
            this.lastParameter--;
            return true;
        }

        final int pointCount = 128;

        // Both parts are divided by this row's SineFit determinant times column 5 of the setup row
        // times 128 points.
        double den = this.sineFitStack[this.lastParameter].getDeterminant()
                * this.setup.getRow(this.lastParameter)[5] * pointCount;
        this.sineFitValues[this.lastParameter] = new Complex(rn / den, in / den);

        // If the last row is reached, create the FrequencySpectrum and call newSpectrum
        if (this.lastParameter == this.sineFitValues.length - 1) {
            this.lastParameter = -1;
            this.addSpectra(new FrequencySpectrum[] {this.buildFitResults()});
        }
        return true;
    }

    private static BigInteger parseTwosComplement(String binString) {
        int n = binString.length() - 1;
        BigInteger value;

        // A leading 1 weighs -2^n; e.g. "101" gives -4 + 1 = -3, while "011" gives 3.
        if (binString.charAt(0) == '1') {
            value = BigInteger.ONE.shiftLeft(n).negate().add(new BigInteger(binString.substring(1), 2));
        } else {
            value = new BigInteger(binString.substring(1), 2);
        }
        return value;
    }

    @Override
    protected final FrequencySpectrum buildFitResults() {

        FrequencySpectrum ret = new FrequencySpectrum(this.sineFitValues.length);
        // The array is cloned so that later rows written into sineFitValues do not change a
        // spectrum already handed out.
        ret.setValues(this.sineFitValues.clone());
        ret.setFrequencies(this.setup.getDdsFrequencies());
        return ret;
    }

}
