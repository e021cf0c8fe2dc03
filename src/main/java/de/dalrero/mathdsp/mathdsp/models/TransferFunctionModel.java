/*
 * Fits a measured transfer spectrum once, in the constructor, to a closed form whose magnitude is
 * (1 + A·f + B·f²)^(−100) and whose phase is proportional to frequency. The points used are cut
 * out relative to the index of the frequency closest to 100000. Afterwards the coefficients stay
 * fixed: transferAt evaluates the form at one frequency, and simulateSpectrum passes the model to
 * FrequencySpectrum to evaluate it over an array.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

public final class TransferFunctionModel {

    private double coefA;
    private double coefB;
    private double exponent;
    private double phaseSlope;
    private FrequencySpectrum sourceSpec;
    private double inductance;
    private double capacitance;

    public TransferFunctionModel(FrequencySpectrum specTransferData, double L, double C) {
        this.coefA = 0;
        this.coefB = 0;
        this.exponent = 0;
        this.phaseSlope = 0;
        this.sourceSpec = null;
        this.inductance = -1;
        this.capacitance = -1;
        
        this.inductance = L;
        this.capacitance = C;

        double[] frequency = specTransferData.getFrequencies();
        int freqLowIndx = MathUtil.indexOfClosest(100000, frequency);

        double[] transfPhase = specTransferData.getPhases();
        // Frequency, phase and magnitude are cut with the same offset and length, so index i names
        // the same point in each window.
        double[] freqCut = MathUtil.subArray(frequency, frequency.length - freqLowIndx, freqLowIndx);
        double[] transfPhaseCut = MathUtil.subArray(
                transfPhase,
                transfPhase.length - freqLowIndx,
                freqLowIndx);
        // phase is fitted as a line through the origin
        double sum = 0, sum2 = 0;
        for (int i = 0; i < freqCut.length; i++) {
            sum += freqCut[i] * freqCut[i];
            sum2 += freqCut[i] * transfPhaseCut[i];
        }
        // Slope of a line through the origin is Σf·φ/Σf²; the points (1, 2) and (2, 4) give 10/5 =
        // 2.
        double mu = sum2 / sum;

        double[] transfAbsCut = MathUtil.subArray(specTransferData.getAbsoluteValues(),
                frequency.length - freqLowIndx, freqLowIndx);
        double[] fittedValues = new double[transfAbsCut.length];
        double a00 = 0, a01 = 0, a10 = 0, a11 = 0, b0 = 0, b1 = 0;
        for (int i = 0; i < fittedValues.length; i++) {
            a00 += freqCut[i] * freqCut[i];
            a01 += freqCut[i] * freqCut[i] * freqCut[i];
            a11 += freqCut[i] * freqCut[i] * freqCut[i] * freqCut[i];
            // Raising |H| to −1/100 and subtracting 1 makes the model linear in A and B, which are
            // then fit to A·f + B·f² through the 2×2 normal equations and Cramer's rule.
            double temp = Math.pow(transfAbsCut[i], -0.01) - 1;
            b0 += temp * freqCut[i];
            b1 += temp * freqCut[i] * freqCut[i];
        }
        a10 = a01;
        double dett = a00 * a11 - a01 * a10;
        double coefA = (b0 * a11 - b1 * a01) / dett,
            coefB = (a00 * b1 - b0 * a10) / dett;

        this.coefA = coefA;
        this.coefB = coefB;
        this.exponent = 100;
        this.phaseSlope = mu;
        this.sourceSpec = specTransferData;
    }

    /**
     * Uses exponent 100 from the constructor; the phase is phaseSlope·f, in the units of the input
     * phases.
     */
    public final Complex transferAt(double f) {
        double abs = Math.pow(
            1 + coefA * f + coefB * f * f, 
            -exponent
        );
        double phaseDegree = phaseSlope * f;
        return new Complex(abs, phaseDegree, (byte) 0);
    }
    
    public final FrequencySpectrum simulateSpectrum(double[] f) {
        return new FrequencySpectrum(this, f);
    }


    public final double getInductance() {
        return this.inductance;
    }

    public final double getCapacitance() {
        return this.capacitance;
    }
    
    public final FrequencySpectrum getSpectrum() {
        return this.sourceSpec;
    }
    
}
