/*
 * Models an electrode's impedance as a circuit with these parts: Rteer in parallel with a
 * constant-phase element (Ql, alphaL), that pair in series with Rser, and a second constant-phase
 * element (Qpar, alphaPar) in parallel with the whole chain. Six scaled parameters feed
 * buildElement, which produces the Impedance; the object keeps a cached copy of it in element, and
 * each setter refreshes that copy. fitTo hands this object to the optimizer as its objective,
 * comparing log10|Z| at log frequencies with the measured magnitudes. It then prunes a Rteer/Ql
 * branch that is not resolvable and rebuilds the element. The static helpers compute a network
 * impedance, a parallel capacitance and rough starting values.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.ObjectiveFunction;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.Optimizer;
import de.dalrero.mathdsp.mux.Impedance;


public final class ElectrodeModel implements ObjectiveFunction {
    private Impedance element;

    /**
     * The six fields are fit parameters in scaled units: resistances are stored divided by 1e3, Ql
     * is multiplied by 1e9 and Qpar by 1e12, and buildElement undoes these factors; so the default
     * qPar of 23.45 reads back as 2.345e-11 from getQpar.
     */
    private double rTeer = 10.475;
    private double qL = 35.396;
    private double alphaL = 0.86626;
    private double rSer = 61.512;
    private double qPar = 23.45;
    private double alphaPar = 0.90139;
    
    /**
     * Stays NaN until fitTo completes a fit or setRSquared is called.
     */
    private double rSquared = Double.NaN;
    
    
    
    public ElectrodeModel() {
        this.updateElement();
    }
    
    /**
     * Arguments are in base units and are scaled the same way as the individual setters before
     * being stored.
     */
    public ElectrodeModel(double Rteer, double Ql, double alphaL, double Rser, double Qpar, double alphaPar) {
        this.setParameters(new double[] {
            Rteer*1e-3, Ql*1e9, 1, Rser*1e-3, Qpar*1e12, alphaPar
        });
    }
    
    /**
     * x is a decimal log frequency: 10^x is passed to a freshly built impedance for the given
     * parameters, so trial parameters never alter the cached element; for x = 3 the model is
     * evaluated at 1000 and log10 of its magnitude is returned.
     */
    private double logMagnitudeAt(double[] param, double x) {
        return Math.log10((buildElement(param).evaluate(Math.pow(10, x))).getAbs());
    }
    
    public final double[] evaluate(double[] x) {
        return this.evaluate(new double[] {
            this.rTeer, this.qL, this.alphaL, 
            this.rSer, this.qPar, this.alphaPar
        }, x);
    }
    
    /**
     * Maps each log frequency in x, in order, to log10|Z|; fitTo fits this function to the
     * log-scaled measured magnitudes.
     */
    @Override
    public final double[] evaluate(double[] param, double[] x) {
        double[] ret = new double[x.length];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = this.logMagnitudeAt(param, x[i]);
        }
        return ret;
    }
    
    /**
     * Expects at least six values in field order and rebuilds the cached element so that
     * getElement reflects them.
     */
    @Override
    public final void setParameters(double[] param) {
        this.rTeer = param[0];
        this.qL = param[1];
        this.alphaL = param[2];
        this.rSer = param[3];
        this.qPar = param[4];
        this.alphaPar = param[5];
        this.updateElement();
    }

    /**
     * Getters report magnitudes, so a negative value stored by a setter or by setParameters reads
     * back as positive.
     */
    public final double getRteer() {
        return Math.abs(this.rTeer) * 1e3;
    }

    public final void setRteer(double rteer) {
        this.rTeer = rteer * 1e-3;
        this.updateElement();
    }

    public final double getQl() {
        return Math.abs(this.qL) * 1e-9;
    }

    public final void setQl(double ql) {
        this.qL = ql * 1e9;
        this.updateElement();
    }

    public final double getAlphaL() {
        return Math.abs(this.alphaL);
    }

    public final void setAlphaL(double alphaL) {
        this.alphaL = alphaL;
        this.updateElement();
    }


    public final double getRser() {
        return Math.abs(this.rSer * 1e3);
    }

    public final void setRser(double rser) {
        this.rSer = rser * 1e-3;
        this.updateElement();
    }

    public final double getQpar() {
        return Math.abs(this.qPar * 1e-12);
    }

    public final void setQpar(double qpar) {
        this.qPar = qpar * 1e12;
        this.updateElement();
    }

    public final double getAlphaPar() {
        return Math.abs(this.alphaPar);
    }

    public final void setAlphaPar(double alphaPar) {
        this.alphaPar = alphaPar;
        this.updateElement();
    }
    
    public final Impedance getElement() {
        return this.element;
    }
    
    public final void fitTo(FrequencySpectrum spec) {
        // A null spectrum zeroes all parameters and returns before updateElement, so the cached
        // element still describes the previous circuit.
        if (spec == null) {
            this.rTeer = 0;
            this.qL = 0;
            this.alphaL = 0;
            this.rSer = 0;
            this.qPar = 0;
            this.alphaPar = 0;
            return;
        } else {
            // The current parameters seed the fit, and both frequencies and magnitudes are
            // log-scaled to match what evaluate returns.
            Object[] ret = Optimizer.fitWithFunction(this, 
                MathUtil.log10(spec.getFrequencies(), 10), 
                MathUtil.log10(spec.getAbsoluteValues(), 10),
                new double[] {
                    this.rTeer, this.qL, this.alphaL,
                    this.rSer, this.qPar, this.alphaPar
                }, true);
            // Element 6 of the optimizer's result array is read as the coefficient of
            // determination.
            this.rSquared = (Double)ret[6];
            this.rTeer = Math.abs(this.rTeer);
            this.qL = Math.abs(this.qL);
            this.alphaL = Math.abs(this.alphaL);
            this.rSer = Math.abs(this.rSer);
            this.qPar = Math.abs(this.qPar);
            this.alphaPar = Math.abs(this.alphaPar); 
            // With no Ql, the Rteer branch is a plain resistor in series with Rser, so Rteer is
            // folded into Rser. Rteer is then zeroed.
            if (this.qL == 0) {
                this.rSer += this.rTeer;
                this.rTeer = 0;
            }
            // Corner frequency 1/(Rteer·Ql·1e-6)^(1/alphaL) from the scaled values: with the
            // defaults, 10.475·35.396·1e-6 ≈ 3.71e-4, which raised to 1/0.86626 gives ≈ 1.094e-4,
            // so fCharacter ≈ 9.1e3; after the fold above, the product is 0, fCharacter becomes
            // infinite and the test never fires.
            double fCharacter = 1/Math.pow(
                this.rTeer * this.qL*1e-6, 1/this.alphaL
            );
            // characteristic frequency of the Rteer/Ql branch lies outside the measured range
            if(fCharacter < MathUtil.min(spec.getFrequencies())) {
                // Prints only the first sub-channel label, so the spectrum needs at least one.
                System.err.println(
                    spec.getSubChannels()[0] + ": fCharacter = " + fCharacter
                );
                this.rTeer = 0;
                this.qL = 0;
                this.alphaL = 0;
            }
        }
        // Because qL may now be 0, buildElement leaves out the Ql element and Rteer acts as a
        // plain resistor.
        this.updateElement();
    }
    
    
    private void updateElement() {
        this.element = buildElement(new double[] {
            this.rTeer, this.qL, this.alphaL, 
            this.rSer, this.qPar, this.alphaPar
        });
    }
    
    /**
     * param uses the field order and scaled units; the Ql element is added only for a nonzero
     * param[1], while the Qpar element is always placed across the whole chain.
     */
    private static Impedance buildElement(double[] param) {
        Impedance tmp = Impedance.ohmic(param[0] * 1e3);
        if(param[1] != 0) {
            tmp.parallel(Impedance.cpe(param[1] * 1e-9, param[2]));
        }
        tmp.series(Impedance.ohmic(param[3] * 1e3));
        tmp.parallel(Impedance.cpe(param[4] * 1e-12, param[5]));
        return tmp;
    }
    
    public final double getRSquared() {
        return this.rSquared;
    }
    
    public final double setRSquared(double rsquared) {
        this.rSquared = rsquared;
        return rsquared;
    }
    
    
    /**
     * Estimates the parallel capacitance that is left after removing the admittance of Rteer, with
     * an ideal capacitor qL, in series with rSer; Zm needs at least as many entries as Frequency.
     */
    public static double fitError(
        double[] Frequency, double rTeer, double qL, 
        double rSer, Complex[] Zm
    ) {
        int N = Frequency.length;
        Complex[] qPariw = new Complex[N];
        for (int i = 0; i < N; i++) {
            double w = 2 * Math.PI * Frequency[i];

            // Admittance of Rt parallel to qL in series with Rs: (1 + jωRtQ)/(Rt + Rs + jωRsRtQ).
            Complex tmp = (new Complex(1, rTeer * qL * w))
                .divide(new Complex(rTeer + rSer, rSer * rTeer * qL * w));
            // The leftover measured admittance is treated as jω·Qpar.
            qPariw[i] = Zm[i].reciprocal().subtract(tmp);
        }

        Complex sumComp = new Complex(0, 0);
        double sumWsq = 0;
        for (int i = 0; i < N; i++) {
            sumComp = sumComp
                .add(qPariw[i].multiply(new Complex(0, -2 * Math.PI * Frequency[i])));
            sumWsq += 2 * Math.PI * Frequency[i] * 2 * Math.PI * Frequency[i];
        }

        // Least squares of residual ≈ jωQ: multiplying by −jω gives ω²Q, so Re(Σ)/Σω² recovers Q;
        // a single point with ω = 2 and residual 6j gives 12/4 = 3.
        double d = sumComp.getReal() / sumWsq; 
        return Math.abs( d );
    }

    /**
     * Ser and Teer are each read as {R, Q, alpha}, and only Ser's length is checked, which returns
     * null when it is not 3; the result holds the impedance of Teer's R parallel to its CPE, in
     * series with Ser's R, all shunted by Ser's CPE.
     */
    public static Complex[] computeImpedances(
        double[] Frequency, double[] Ser, double[] Teer
    ) {
        if (Ser.length != 3) {
            System.err.println("Length of 'Ser' is not three!");
            return null;
        }
        int N = Frequency.length;
        Complex[] Zm = new Complex[N];

        double Rs = Ser[0];
        double Qs = Ser[1];
        double As = Ser[2];
        double Rt = Teer[0];
        double Qt = Teer[1];
        double At = Teer[2];
        for (int i = 0; i < N; i++) {
            Complex Ft = new Complex(Math.pow(2 * Math.PI * Frequency[i], At), 0);
            Complex Fs = new Complex(Math.pow(2 * Math.PI * Frequency[i], As), 0);
            // ω^At times the unit phasor at At·90 degrees equals (jω)^At, so tmp = Rt·Qt·(jω)^At.
            Complex tmp = Ft.multiply(new Complex(1, At * 90.0, (byte) 0)).scale(Qt).scale(Rt);
            // Admittance of Rt parallel to the Qt CPE, in series with Rs: (1 + tmp)/(Rs·(1 + tmp)
            // + Rt).
            Zm[i] = tmp.add(1.0).divide(tmp.scale(Rs).add(Rs + Rt));
            // Adding the Qs CPE admittance and inverting the sum gives the network impedance.
            Zm[i] = new Complex(1, 0).divide(
                (Fs.multiply(new Complex(1, As * 90, (byte) 0)).scale(Qs)).add(Zm[i])
            );
        }
        return Zm;
    }

    /**
     * Reads spec.phasors as Y and fits 1/Y ≈ 1/Rser + jω·QP.
     */
    public static double[] estimateParameters(FrequencySpectrum spec) {
        
        double[] f = spec.getFrequencies();
        int n = f.length;
        Complex[] Y = spec.phasors;
        
        // least squares fit of 1/Y against a + b*jw via the normal equations
        Complex[] b = new Complex[n];
        Complex[][] A = new Complex[n][2];
        Complex F;
        for(int i = 0; i < n; i++) {
            A[i][0] = new Complex(1.0);
            F = new Complex(0.0, 2.0*Math.PI*f[i]);
            A[i][1] = F;
            b[i] = (new Complex(1.0)).divide(Y[i]);
        }
        Complex sum;
        Complex[][] AA = new Complex[2][2];
        for(int i = 0; i < AA.length; i++) {
            for(int j = 0; j < AA[i].length; j++) {
                sum = new Complex(0.0);
                for(int k = 0; k < n; k++) {
                    sum = sum.add(A[k][i].conjugate().multiply(A[k][j]));
                }
                AA[i][j] = sum;
            }
        }
        Complex[] Amulb = new Complex[2];
        for(int i = 0; i < 2; i++) {
            sum = new Complex(0.0);
            for(int k = 0; k < n; k++) {
                sum = sum.add(A[k][i].conjugate().multiply(b[k]));
            }
            Amulb[i] = sum;
        }
        // Cramer's rule on the 2×2 normal equations; Det = nΣω² − (Σω)², which is zero when all
        // frequencies are equal or there is only one point.
        Complex Det = ((AA[0][0].multiply(AA[1][1])).subtract(AA[0][1].multiply(AA[1][0])));
        Complex[] sol = new Complex[2];
        sol[0] = ((Amulb[0].multiply(AA[1][1])).subtract(AA[0][1].multiply(Amulb[1]))).divide(Det);
        sol[1] = ((AA[0][0].multiply(Amulb[1])).subtract(Amulb[0].multiply(AA[1][0]))).divide(Det);
        double rSer = 1/sol[0].getAbs(), 
                QP = sol[1].getAbs();
        
        rSer = Math.abs(rSer);
        QP = Math.abs(QP);
        // Only Rser and Qpar come from the data; the other four slots get fixed starting values in
        // setParameters order.
        return new double[]{
            10, 1, 1, rSer, QP, 1
        };
        
    }
    
}
