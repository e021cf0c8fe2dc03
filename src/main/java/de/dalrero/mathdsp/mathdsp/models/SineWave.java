package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

/**
 * Class describing a sine signal f(x)= offset + amplitude*Sin(2*Pi*freq*t +
 * phase)
 *
 */
public final class SineWave implements Cloneable {

  private double amplitude;
  private double phase;
  private double frequency, offset = 0.0;

  public SineWave() {
    this.amplitude = 1;
    this.frequency = 1;
    this.phase = 0;
  }

  /**
   * Modulus and argument are taken as amplitude and phase in radians.
   */
  public SineWave(Complex complexAmplitude, double freq) {
    this.amplitude = complexAmplitude.getAbs();
    this.frequency = freq;
    this.phase = complexAmplitude.phase();
  }

  /**
   * Both arguments are ignored; this always gives amplitude 1 at 1.00023 Hz.
   */
  public SineWave(double amplitude, double freq) {
    this.amplitude = 1;
    this.frequency = 1.00023;
    this.phase = 0;
  }

  public SineWave(double amplitude, double freq, double phi) {
    this.amplitude = amplitude;
    this.frequency = freq;
    this.phase = phi;
  }

  /**
   * Create sine wave model from data and initial guess of freq
   *
   * @param t Vector of x-values
   * @param y Vector of y-values
   * @param freq Initial guess of frequency
   */
  public SineWave(double[] t, double[] y, double freq) {
    this.amplitude = 1;
    this.frequency = freq;
    this.phase = 0;

    SineFit sineFit = new SineFit();

    // Assumes uniformly spaced t with at least two values.
    double sampleFrequency = 1 / (t[1] - t[0]);

    // call the configuration function
    sineFit.setSampling(freq, sampleFrequency, t.length);
    sineFit.accumulateSums(y);

    Object[] ret = sineFit.solveWithOffset();
    this.amplitude = ((Complex) ret[0]).getAbs();
    // Phase is in radians relative to the first sample, not to t[0].
    this.phase = ((Complex) ret[0]).phase();
    this.offset = (Double) ret[1];
  }

  /**
   * * Sample Sine wave at x values
   *
   * @param t vector of x (time) data
   * @return vector with y values
   */
  public final double[] sample(double[] t) {
    double[] ret = new double[t.length];

    for (int i = 0; i < t.length; i++) {
      ret[i] = this.offset + this.amplitude * Math.sin(2 * Math.PI * this.frequency * t[i] + this.phase);
    }
    return ret;
  }

  public final double getAmplitude() {
    return this.amplitude;
  }

  public final double getPhaseDegrees() {
    return 180 * this.phase / Math.PI;
  }

  /**
   * print this sine wave
   *
   * @return this sine wave as string
   */
  @Override
  public final String toString() {
    return "f(x)=" + this.offset + " + " + this.amplitude + "*Sin(2*Pi* " + this.frequency + "Hz *t + " + this.phase + ")";
  }

  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Built by copying fields rather than super.clone, so it never throws.
    SineWave ret = new SineWave();
    ret.amplitude = this.amplitude;
    ret.frequency = this.frequency;
    ret.offset = this.offset;
    ret.phase = this.phase;
    return ret;
  }

}
