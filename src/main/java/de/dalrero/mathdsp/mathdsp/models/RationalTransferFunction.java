/*
 * Holds a rational transfer function as numerator and denominator coefficients in ascending powers
 * of s and evaluates it at a single frequency. simulateSpectrum hands the function itself to
 * FrequencySpectrum. Inductance and capacitance are plain stored values that start at zero.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

public final class RationalTransferFunction {

    private double[] numerator;
    private double[] denominator;
    private double inductance;
    private double capacitance;
    private FrequencySpectrum sourceSpec;
    
    public RationalTransferFunction(double[] numerator, double[] denominator) {
        this.inductance = 0;
        this.capacitance = 0;
        this.sourceSpec = null;
        // transferAt walks both arrays with a single index, so their lengths must match; on a
        // mismatch both stay null.
        if (numerator.length != denominator.length) {
            System.out.println("Length of a and b should be the same!");
            return;
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * s is j·f with f used as given, not 2πf; numerator {1, 0} over denominator {1, 1} at f = 1
     * gives 1/(1 + j) = 0.5 − 0.5j.
     */
    public final Complex transferAt(double f) {
        Complex nomi, denomi, s;
        s = new Complex(0.0, f);
        nomi = new Complex(0.0, 0.0);
        denomi = new Complex(0.0, 0.0);
        for (int i = 0; i < numerator.length; i++) {
            nomi = nomi.add(s.pow(i).scale(numerator[i]));
            denomi = denomi.add(s.pow(i).scale(denominator[i]));
        }
        return nomi.divide(denomi);
    }

    public final FrequencySpectrum simulateSpectrum(double[] f) {
        
        return new FrequencySpectrum(this, f);    
    }
    
    public final FrequencySpectrum getSpectrum() {
        return this.sourceSpec;
    }

    public final double getInductance() {
        return this.inductance;
    }

    public final double getCapacitance() {
        return this.capacitance;
    }
    
    public final void setInductance(double L) {
        this.inductance = L;
    }
    
    public final void setCapacitance(double C) {
        this.capacitance = C;
    }
}
