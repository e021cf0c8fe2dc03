/*
 * Fits a sine of known frequency plus a constant offset to sampled data by least squares, and also
 * offers an iterative fit in which the frequency is estimated too. Each SineFit instance holds a
 * 3x4 augmented normal-equation matrix. setSampling fills the left 3x3 part in closed form and
 * records frequency and sample rate. accumulateSums then fills the right-hand column from the
 * data, and getComplexAmplitude or solveWithOffset solves the system by Cramer's rule. The static
 * helpers run this sequence on Signal objects, adjust phases to a time origin, drop clipped
 * samples, or loop the fit over block sizes.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;

/**
 * complex sine fit algorithm to estimate the complex amplitude of a signal of
 * known frequency, based on a least squares solution.
 *
 * <p>
 *
 * Title: Four-Parameter (three-parameter) sine-fitting </p>
 *
 * <p>
 *
 * Description: Sine-fitting based on a least squares algorithm </p>
 */
public final class SineFit {

  /**
   * Rows and columns 0..2 hold sums over the sample index k of products of the basis [1, cos(wk),
   * sin(wk)]. Column 3 holds the matching sums with the data, so the unknowns are offset, cosine
   * coefficient and sine coefficient, in that order.
   */
  private Matrix normalMatrix;
  /**
   * Together with sampleFrequency this sets the per-sample angle w =
   * 2*pi*frequency/sampleFrequency, which accumulateSums and accumulateCosineSums read.
   * setSampling must therefore run before them.
   */
  private double frequency;
  private double sampleFrequency;
  private int sampleCount;
  /**
   * Set once fitClipped has removed the clipped samples' contributions, so the same subtraction is
   * not applied to this matrix twice.
   */
  private boolean corrected = false;

  /**
   * Starts with three equation rows plus the augmented right-hand-side column.
   */
  public SineFit() {
    this.normalMatrix = new Matrix(3, 4);
  }

  /**
   * Returns the field itself, not a copy, so changes made by the caller alter the system that the
   * solve methods read.
   */
  public final Matrix getNormalMatrix() {
    return this.normalMatrix;
  }

  public final double getFrequency() {
    return this.frequency;
  }

  /**
   * Fills every left-hand entry from closed-form sums over k = 0..sampleCount-1, so the cost does
   * not grow with the sample count. Column 3 is left unchanged.
   */
  public final void setSampling(double frequency, double sampleFrequency,
          int sampleCount) {
    this.sampleCount = sampleCount;
    this.frequency = frequency;
    this.sampleFrequency = sampleFrequency;

    // Example: frequency 50 and sampleFrequency 1000 give w = 0.1*pi rad per sample.
    double w = 2 * Math.PI * frequency / sampleFrequency;

    // These formulas use the cotangent and cosecant of w/2 and w, which have no finite value where
    // the sine is zero, for example at frequency 0. With sampleCount 1, entry (0,1) reduces to
    // 0.5*(1 - cos w + 1 + cos w) = 1 = cos(0), as a direct sum gives.
    this.normalMatrix.set(0, 0, sampleCount);
    this.normalMatrix.set(0, 1, 0.5 * (1 - Math.cos(sampleCount * w) + MathFunctions.cotangent(w * 0.5) * Math.sin(
            sampleCount * w)));
    this.normalMatrix.set(0, 2, -MathFunctions.cosecant(w * 0.5) * Math.sin(0.5 * sampleCount * w) * Math.sin(w * 0.5 *
            (
            1 - sampleCount)));
    // The matrix is symmetric, so the lower triangle is copied from the entries already set above.
    this.normalMatrix.set(1, 0, this.normalMatrix.getValue(0, 1));
    this.normalMatrix.set(1, 1, 0.25 * (1 + 2.0 * sampleCount - MathFunctions.cosecant(w) * Math.sin(w * (1 - 2.0 *
            sampleCount))));
    this.normalMatrix.set(1, 2, -0.5 * MathFunctions.cosecant(w) * Math.sin(sampleCount * w) * Math.sin(w * (1 -
            sampleCount)));
    this.normalMatrix.set(2, 0, this.normalMatrix.getValue(0, 2));
    this.normalMatrix.set(2, 1, this.normalMatrix.getValue(1, 2));
    this.normalMatrix.set(2, 2, 0.25 * (-1 + 2.0 * sampleCount + MathFunctions.cosecant(w) * Math.sin(w * (1 - 2.0 *
            sampleCount))));
  }

  /**
   * Sets the right-hand side directly, for sums that were computed outside this class.
   */
  public final void setRightHandSide(double ne03, double ne13, double ne23) {
    this.normalMatrix.set(0, 3, ne03);
    this.normalMatrix.set(1, 3, ne13);
    this.normalMatrix.set(2, 3, ne23);
  }

  /**
   * Sample i is paired with angle w*i, so the data must start at index 0 and should hold
   * sampleCount values to match the left-hand sums from setSampling.
   */
  public final void accumulateSums(double[] y) {
    double w = 2 * Math.PI * frequency / sampleFrequency;
    double ne03 = 0;
    double ne13 = 0;
    double ne23 = 0;
    // Column 3 receives sum y, sum y*cos(wi) and sum y*sin(wi), the projections of the data onto
    // the three basis functions.
    for (int i = 0; i < y.length; i++) {
      ne03 += y[i];
      ne13 += y[i] * Math.cos(w * (double) i);
      ne23 += y[i] * Math.sin(w * (double) i);
    }
    this.normalMatrix.set(0, 3, ne03);
    this.normalMatrix.set(1, 3, ne13);
    this.normalMatrix.set(2, 3, ne23);
  }

  /**
   * Builds the right-hand side as if the data were cos(wk) itself. The exact solution of that
   * system is offset 0, cosine coefficient 1 and sine coefficient 0.
   */
  public final void accumulateCosineSums() {
    double w = 2 * Math.PI * frequency / sampleFrequency;
    double ne03 = 0;
    double ne13 = 0;
    double ne23 = 0;
    for (int i = 0; i < this.sampleCount; i++) {
      double cos = Math.cos(w * (double) i);
      ne03 += cos;
      ne13 += cos * cos;
      ne23 += cos * Math.sin(w * (double) i);
    }
    this.normalMatrix.set(0, 3, ne03);
    this.normalMatrix.set(1, 3, ne13);
    this.normalMatrix.set(2, 3, ne23);
  }

  /**
   * Solves the three equations by Cramer's rule but returns only the two sinusoid unknowns. The
   * real part is the sine coefficient b and the imaginary part is the cosine coefficient a, so
   * that a*cos + b*sin equals |z|*sin(wk + arg z).
   */
  public final Complex getComplexAmplitude() {
    double ne00 = this.normalMatrix.getValue(0, 0);
    double ne01 = this.normalMatrix.getValue(0, 1);
    double ne02 = this.normalMatrix.getValue(0, 2);
    double ne03 = this.normalMatrix.getValue(0, 3);
    double ne11 = this.normalMatrix.getValue(1, 1);
    double ne12 = this.normalMatrix.getValue(1, 2);
    double ne13 = this.normalMatrix.getValue(1, 3);
    double ne22 = this.normalMatrix.getValue(2, 2);
    double ne23 = this.normalMatrix.getValue(2, 3);

    Complex ret;
    // Each numerator is the negated determinant of the matrix with one column replaced by column
    // 3. The denominator is the negated determinant too, so the signs cancel.
    double imagNumerator = ne02 * ne02 * ne13 - ne02 * ne03 * ne12 + ne01 * ne03 * ne22 - ne00 * ne13 * ne22 - ne01
            *
            ne02 * ne23 + ne00 * ne12 * ne23;
    double realNumerator = ne02 * ne03 * ne11 - ne01 * ne03 * ne12 - ne01 * ne02 * ne13 + ne00 * ne12 * ne13 + ne01 *
            ne01 * ne23 - ne00 * ne11 * ne23;
    // This is zero when the three basis columns are linearly dependent, for example at frequency 0
    // where cos(wk) is constant. The divisions below then yield infinity or NaN.
    double denominator = ne02 * ne02 * ne11 - ne01 * 2 * ne02 * ne12 + ne00 * ne12 * ne12 + ne01 * ne01 * ne22 -
            ne00 * ne11 * ne22;
    return ret = new Complex(realNumerator / denominator, imagNumerator / denominator);
  }

  /**
   * solveWithOffset function requires the first element of the matrix to be 'n'
   * i.e. the number of samples in the signal
   *
   * @return r[0]: complex amplitude; r[1]: offset (Double)
   */
  public final Object[] solveWithOffset() {
    double ne00 = this.normalMatrix.getValue(0, 0);
    double ne01 = this.normalMatrix.getValue(0, 1);
    double ne02 = this.normalMatrix.getValue(0, 2);
    double ne03 = this.normalMatrix.getValue(0, 3);

    double ne11 = this.normalMatrix.getValue(1, 1);
    double ne12 = this.normalMatrix.getValue(1, 2);
    double ne13 = this.normalMatrix.getValue(1, 3);

    double ne22 = this.normalMatrix.getValue(2, 2);
    double ne23 = this.normalMatrix.getValue(2, 3);

    double imagNumerator = ne02 * ne02 * ne13 - ne02 * ne03 * ne12 + ne01 * ne03 * ne22 - ne00 * ne13 * ne22 - ne01
            *
            ne02 * ne23 + ne00 * ne12 * ne23;
    double realNumerator = ne02 * ne03 * ne11 - ne01 * ne03 * ne12 - ne01 * ne02 * ne13 + ne00 * ne12 * ne13 + ne01 *
            ne01 * ne23 - ne00 * ne11 * ne23;
    // Cramer's rule for unknown 0, the constant offset, using column 3 in place of column 0.
    double offsetNumerator = ne03 * ne12 * ne12 - ne02 * ne12 * ne13 - ne03 * ne11 * ne22 + ne01 * ne13 * ne22 + ne02
            *
            ne11 * ne23 - ne01 * ne12 * ne23;
    double denominator = ne02 * ne02 * ne11 - ne01 * 2 * ne02 * ne12 + ne00 * ne12 * ne12 + ne01 * ne01 * ne22 -
            ne00 * ne11 * ne22;

    Complex ret = new Complex(realNumerator / denominator, imagNumerator / denominator);
    // Boxed so that it can share the Object[] result with the Complex amplitude.
    Double offset = offsetNumerator / denominator;

    return new Object[] {
            ret, offset};
  }

  /**
   * Returns the same expression that the solve methods divide by, which is the negative of the
   * conventional 3x3 determinant.
   */
  public final double getDeterminant() {
    double ne00 = this.normalMatrix.getValue(0, 0);
    double ne01 = this.normalMatrix.getValue(0, 1);
    double ne02 = this.normalMatrix.getValue(0, 2);

    double ne11 = this.normalMatrix.getValue(1, 1);
    double ne12 = this.normalMatrix.getValue(1, 2);

    double ne22 = this.normalMatrix.getValue(2, 2);
    double determinant = ne02 * ne02 * ne11 - ne01 * 2 * ne02 * ne12 + ne00 * ne12 * ne12 + ne01 * ne01 * ne22 -
            ne00 * ne11 * ne22;
    return determinant;
  }

  /**
   * performs the sine fit on the signal
   *
   */
  public static Object[] fitSignal(Signal signal, double frequency) {
    // A fresh instance is configured and solved in the required order: setSampling, then
    // accumulateSums, then solveWithOffset.
    SineFit sineFit = new SineFit();

    // The sample rate is taken from the first two x values only, so the x values are assumed to be
    // evenly spaced and at least two.
    double sampleFrequency = 1 / (signal.getX()[1] - signal.getX()[0]);

    // call the configuration function
    sineFit.setSampling(frequency, sampleFrequency, signal.getLength());
    sineFit.accumulateSums(signal.getY());
    // The fit's phase refers to sample index 0. The following statement subtracts the fraction of
    // a cycle elapsed at the first x value times 360. Example: x0 = 2.25, frequency 1 gives
    // 0.25*360 = 90 subtracted.
    Object[] ret = sineFit.solveWithOffset();
    // shift the phase to the start time of the signal
    ret[0] = new Complex(((Complex) ret[0]).getAbs(),
            ((Complex) ret[0]).getPhase() - signal.getX()[0] * frequency % 1.0 * 360, (byte) 0);

    return ret;
  }

  /**
   * Calculate Sine fit with offset. Calculates all parameters at once
   *
   * @param signal Input signal
   * @param frequency0 Initial frequency guess (-1 for the FFT peak)
   * @param phase0 Initial phase guess in radians
   * @param clip Samples at or beyond +-clip are left out of the fit (if clip &gt; 0)
   * @param MAX_iteration not used, the iteration is limited to 1000 steps
   * @param isShowResult not used
   * @return r[0]: amplitude and phase (Complex); r[1]: offset; r[2]: freq;
   * r[3]: iterations; r[4]: cost per sample; r[5]: mean error
   */
  public static Object[] fitSineIterative(Signal signal, double frequency0, double phase0, double clip,
          int MAX_iteration, boolean isShowResult) {
    // There are four unknowns (frequency, amplitude, phase, offset), so fewer than four samples
    // cannot determine them. An empty array is returned in that case.
    if (signal.getLength() < 4) {
      return new Object[] {};
    }

    double[] X = signal.getX();
    double[] Y = signal.getY();

    //--------------------- Get initial values
    Matrix matrix = MeasurementUtils.computeSpectrum(Y, 1 / (X[1] - X[0]));
    // The spectrum row with the largest column-1 value supplies both the frequency guess (column
    // 0) and the amplitude guess.
    int indx = MathUtil.indexOfMax(matrix.getColumn(1));
    if (frequency0 == -1) {
      frequency0 = matrix.getColumn(0)[indx];
    }
    // A guess of exactly 0 moves to the next spectrum row, so the fit does not start on a
    // constant.
    if (frequency0 == 0) {
      frequency0 = matrix.getColumn(0)[indx + 1];
    }
    double amp0 = matrix.getColumn(1)[indx];
    // The offset guess is the mean of all samples, taken before clipping.
    double offset0 = Statistics.mean(Y);

    //--------------------- Clip data
    if (clip > 0) {
      // Two passes are made: the first counts the samples strictly inside (-clip, clip) to size
      // the arrays, and the second copies their x and y values in order.
      int NotClipCount = 0;
      for (int i = 0; i < Y.length; i++) {
        if ((Y[i] < clip) && (Y[i] > -clip)) {
          NotClipCount++;
        }
      }
      double[] XX = new double[NotClipCount];
      double[] YY = new double[NotClipCount];
      NotClipCount = 0;
      for (int i = 0; i < Y.length; i++) {
        if ((Y[i] < clip) && (Y[i] > -clip)) {
          XX[NotClipCount] = X[i];
          YY[NotClipCount] = Y[i];
          NotClipCount++;
        }
      }
      X = XX;
      Y = YY;
    }

    //--------------------- Iterative fit
    double freq = frequency0;
    double phase = phase0;
    double amp = amp0;
    double offset = offset0;
    double stepWidth = 1;
    // The starting cost is the sum of squared residuals of the initial guess. It becomes the
    // reference for the first line search.
    double[] dataFit = MathUtil.addScalar(new SineWave(amp0, frequency0, phase0).sample(X), offset0);
    double[] dataDiff = MathUtil.subtract(Y, dataFit);
    double cost = MathUtil.sumOfSquares(dataDiff);
    // This is the Jacobian of the model at the current parameters, with one row per kept sample.
    // The column order freq, amp, phase, offset matches the indices of Correction.
    Matrix A = new Matrix(Y.length, 4);

    // At most 1000 Gauss-Newton steps are taken. The MAX_iteration argument has no effect on this
    // limit.
    int iter = 1;
    while (iter <= 1000) {
      //------------------- Calculate derivatives
      dataFit = MathUtil.addScalar(new SineWave(amp, freq, phase).sample(X), offset);
      dataDiff = MathUtil.subtract(Y, dataFit);
      // d/dfreq of amp*sin(2*pi*f*x + phase) is x*amp*2*pi*cos(...). The cosine is formed as a
      // sine shifted by pi/2, and the phase column uses the same shift.
      double[] colFreq = MathUtil.multiplyElementwise(X, new SineWave(amp * 2 * Math.PI, freq, phase + Math.PI / 2).sample(X));
      double[] colAmp = new SineWave(1, freq, phase).sample(X);
      double[] colPhase = new SineWave(amp, freq, phase + Math.PI / 2).sample(X);
      double[] colOffset = MathUtil.fill(1, Y.length);

      A.setColumn(0, colFreq);
      A.setColumn(1, colAmp);
      A.setColumn(2, colPhase);
      A.setColumn(3, colOffset);

      //------------------ Calculate next correction
      double[] Correction = A.solve(dataDiff);

      //------------------ Reset steplength
      stepWidth = 1;

      // Evaluates the model with the full step applied (stepWidth 1) to obtain the trial cost.
      for (int i = 0; i < dataFit.length; i++) {
        dataFit[i] = (amp + stepWidth * Correction[1]) * Math.sin(
                2 * Math.PI * (freq + stepWidth * Correction[0]) * X[i]
                + phase + stepWidth * Correction[2]) + offset + stepWidth * Correction[3];
      }
      double costNext = MathUtil.sumOfSquares(dataDiff = MathUtil.subtract(Y, dataFit));
      double sqnorm = MathUtil.dotProduct(MathUtil.matrixVectorProduct(A.toArray(), dataDiff, false),
              Correction) * 2; // directional derivative term used by the line search

      //------------------ Decrease stepWidth until cost is reduced enough
      while (costNext >= cost + stepWidth * 0.1 * sqnorm) {
        // Backtracking: each halving re-evaluates the model until the cost drops by enough
        // relative to the derivative term. dataDiff holds fit minus data here, which gives the
        // same sum of squares.
        stepWidth *= 0.5;
        for (int i = 0; i < dataDiff.length; i++) {
          dataDiff[i] = (amp + stepWidth * Correction[1]) * Math.sin(
                  2 * Math.PI * (freq + stepWidth * Correction[0]) * X[i]
                  + phase + stepWidth * Correction[2]) + offset + stepWidth * Correction[3] - Y[i];
        }
        costNext = MathUtil.sumOfSquares(dataDiff);
        // Once the required decrease is below 1e-16, the step is abandoned and costNext is set to
        // cost. That equality makes the convergence test below return.
        if (Math.abs(stepWidth * 0.1 * sqnorm) < 1.0e-16) {
          if (costNext == cost) {
            stepWidth = 0;
            break;
          } else {
            costNext = cost;
            stepWidth = 0;
            break;
          }
        }
      }
      // The parameters change only by the accepted fraction of the correction. A step width of 0
      // leaves them unchanged.
      freq += stepWidth * Correction[0];
      amp += stepWidth * Correction[1];
      phase += stepWidth * Correction[2];
      offset += stepWidth * Correction[3];

      //------------------ Ensure amplitude is positive
      if (amp < 0) {
        // amp*sin(x) equals (-amp)*sin(x + pi), so the flip keeps the curve but reports a
        // non-negative amplitude.
        amp = -amp;
        phase += Math.PI;
      }

      //------------------- Normalize Phase
      if (phase > Math.PI) {
        // Only one 2*pi wrap is applied per iteration. A larger phase jump is brought into range
        // over later iterations.
        phase -= 2 * Math.PI;
      } else if (phase < -Math.PI) {
        phase += 2 * Math.PI;
      }

      //------------------- Check end of iteration
      if (costNext == cost) {
        // Convergence means an exact equality of costs, which the abandoned-step branch
        // guarantees. The returned phase is converted to degrees and the cost is divided by the
        // number of kept samples.
        for (int i = 0; i < dataFit.length; i++) {
          dataFit[i] = amp * Math.sin(freq * 2 * Math.PI * X[i] + phase) + offset;
        }
        dataDiff = MathUtil.subtract(Y, dataFit);
        double errAVG = Statistics.mean(dataDiff);
        double errRMS = Statistics.rms(dataDiff);

        return new Object[] {
                new Complex(amp, Math.toDegrees(phase), (byte) 0), offset, freq, iter, cost / X.length, errAVG};
      } else {
        cost = costNext;
      }

      iter++;
    }

    // Reached only after all 1000 iterations. The result has the same layout as the converged
    // return, and iter is then 1001.
    for (int i = 0; i < dataFit.length; i++) {
      dataFit[i] = amp * Math.sin(freq * 2 * Math.PI * X[i] + phase) + offset;
    }

    dataDiff = MathUtil.subtract(Y, dataFit);

    // The reported cost is the one accepted in the last iteration, not recomputed from the final
    // parameters.
    return new Object[] {
            new Complex(amp, Math.toDegrees(phase), (byte) 0), offset, freq, iter, cost / X.length,
            Statistics.mean(dataDiff)};
  }

  /**
   * Sine fit that leaves out the samples at or beyond +-clip.
   *
   * @param signal
   * @param frequency
   * @param clip
   * @return
   */
  public static Object[] fitClipped(Signal signal, double frequency, double clip) {
    // The unclipped normal equations are built first. The samples with |y| >= clip are then
    // subtracted out, which leaves the same system as summing over the kept samples only.
    SineFit sineFit = new SineFit();

    double sampleFrequency = 1 / (signal.getX()[1] - signal.getX()[0]);

    // call the configuration function
    sineFit.setSampling(frequency, sampleFrequency, signal.getLength());
    sineFit.accumulateSums(signal.getY());

    // correct the sums
    double threshold = clip;
    // Kept samples are those strictly inside (-clip, clip), the same rule that fitSineIterative
    // uses.
    double[] valuesCopy = signal.getY();
    int i;

    // correction: remove values from the normal matrix
    // which lie beyond the clipping threshold
    // modify the normal matrix
    SineFit fit = sineFit;
    // A new instance starts with corrected false, so the subtraction runs here.
    if (!sineFit.corrected) {
      double omega = 2 * Math.PI * fit.frequency / fit.sampleFrequency;
      double ne03 = 0;
      double ne13 = 0;
      double ne23 = 0;
      int samples = 0;
      for (int k = 0; k < valuesCopy.length; k++) {
        // Each removed sample takes away its own y, y*cos(omega*k) and y*sin(omega*k) from the
        // right-hand side. It keeps its original index k, so the remaining angles stay aligned.
        if (valuesCopy[k] >= threshold || valuesCopy[k] <= -threshold) {
          ne03 += valuesCopy[k];
          ne13 += valuesCopy[k] * Math.cos(omega * (double) k);
          ne23 += valuesCopy[k] * Math.sin(omega * (double) k);
          samples++;
        }
      }

      // Example: with threshold 1 and y = [0.5, 1.2, -1.0], samples 1 and 2 are removed. Entry
      // (0,0) then drops from 3 to 1.
      fit.normalMatrix.set(0, 3, fit.normalMatrix.getValue(0, 3) - ne03);
      fit.normalMatrix.set(1, 3, fit.normalMatrix.getValue(1, 3) - ne13);
      fit.normalMatrix.set(2, 3, fit.normalMatrix.getValue(2, 3) - ne23);

      //now get sin(x) and cos(x) at the clipped points
      double w = 2 * Math.PI * fit.frequency;
      int n = 0;
      double[] engleSinKs = new double[samples];
      double[] engleCosKs = new double[samples];

      for (i = 0; i < valuesCopy.length; i++) {
        if (valuesCopy[i] >= threshold || valuesCopy[i] <= -threshold) {
          engleSinKs[n] = Math.sin(w * (i / fit.sampleFrequency));
          engleCosKs[n] = Math.cos(w * (i / fit.sampleFrequency));
          n++;
        }

      }
      // w*(i/sampleFrequency) equals omega*i, so these subtractions use the same angles as the
      // right-hand-side correction above.
      fit.normalMatrix.set(0, 0, fit.normalMatrix.getValue(0, 0) - n);
      fit.normalMatrix.set(0, 1, fit.normalMatrix.getValue(0, 1) - MathUtil.sum(engleCosKs));
      fit.normalMatrix.set(0, 2, fit.normalMatrix.getValue(0, 2) - MathUtil.sum(engleSinKs));

      // The mirrored entries are copied only after (0,1), (0,2) and (1,2) have been updated, so
      // the symmetry holds for the corrected values.
      fit.normalMatrix.set(1, 0, fit.normalMatrix.getValue(0, 1));
      fit.normalMatrix.set(1, 1, fit.normalMatrix.getValue(
              1, 1) - MathUtil.sum(MathUtil.square(engleCosKs)));
      fit.normalMatrix.set(1, 2, fit.normalMatrix.getValue(1, 2) - MathUtil.sum(
              MathUtil.multiplyElementwise(engleCosKs, engleSinKs)));

      fit.normalMatrix.set(2, 0, fit.normalMatrix.getValue(0, 2));
      fit.normalMatrix.set(2, 1, fit.normalMatrix.getValue(1, 2));
      fit.normalMatrix.set(2, 2, fit.normalMatrix.getValue(
              2, 2) - MathUtil.sum(MathUtil.square(engleSinKs)));

      // Marks that the clipped samples' contributions have been removed from this matrix.
      fit.corrected = true;
    } else {
      System.err.println("Already corrected");
    }

    // solve and shift the phase to the start time of the signal
    Object[] ret = sineFit.solveWithOffset();
    // Applies the same start-time phase shift as fitSignal.
    ret[0] = new Complex(((Complex) ret[0]).getAbs(),
            ((Complex) ret[0]).getPhase() - signal.getX()[0] * frequency % 1.0 * 360, (byte) 0);

    return ret;
  }

  /**
   * Holds the reduced matrix from the most recent linearFit call. Being static, it is shared by
   * every caller and overwritten on each call.
   */
  private static Matrix lastSolution;

  /**
   * Linear sine fit at a fixed frequency of 1.00023 Hz; the frequency argument
   * is not used.
   *
   * @return amplitude, phase, offset and the right hand side of the normal
   * equations
   */
  public static double[] linearFit(double[] t, double[] y, double frequency) {
    // If the lengths differ, a zero array of length 3 is returned, unlike the length-6 result on
    // success.
    if (y.length != t.length) {
      System.err.println("sineFit: X and Y vectors must be of equal length!");
      return new double[3];
    }
    // The arrays are cloned only to obtain length-t arrays; every element is overwritten with cos
    // and sin of 2*pi*1.00023*t[k].
    double[] f1 = t.clone();
    double[] f2 = t.clone();
    double w;
    for (int k = 0; k < t.length; k++) {
      w = 6.284630439800237 * t[k]; // 2 * pi * 1.00023 Hz
      f1[k] = Math.cos(w);
      f2[k] = Math.sin(w);
    }

    // The layout matches normalMatrix, but the angles come from the actual times t. The phase
    // therefore refers to t = 0 and needs no start-time shift.
    Matrix mat = new Matrix(3, 4);
    mat.set(0, 0, t.length);
    mat.set(0, 1, MathUtil.sum(f1));
    mat.set(0, 2, MathUtil.sum(f2));
    mat.set(0, 3, MathUtil.sum(y));

    mat.set(1, 0, MathUtil.sum(f1));
    mat.set(1, 1, MathUtil.sum(MathUtil.square(f1)));
    mat.set(1, 2, MathUtil.sum(MathUtil.multiplyElementwise(f1, f2)));
    mat.set(1, 3, MathUtil.sum(MathUtil.multiplyElementwise(f1, y)));

    mat.set(2, 0, MathUtil.sum(f2));
    mat.set(2, 1, MathUtil.sum(MathUtil.multiplyElementwise(f1, f2)));
    mat.set(2, 2, MathUtil.sum(MathUtil.square(f2)));
    mat.set(2, 3, MathUtil.sum(MathUtil.multiplyElementwise(f2, y)));

    // Row-reduces the augmented matrix, after which column 3 holds offset, cosine coefficient beta
    // and sine coefficient gamma.
    lastSolution = Matrix.gaussJordan(mat);

    double offset = lastSolution.getValue(0, 3);
    double beta = lastSolution.getValue(1, 3);
    double gamma = lastSolution.getValue(2, 3);
    double amp = Math.sqrt(beta * beta + gamma * gamma);

    double phi;
    // get the phase
    double arctang = Math.atan(Math.abs(gamma / beta));
    double sign1 = Math.signum(beta);
    double sign2 = Math.signum(gamma);

    // Example: beta = gamma = 1 gives arctang = pi/4 and quadrant I, so phi = -pi/4 + pi/2 = pi/4
    // and amp = sqrt(2). When both coefficients are 0, phi ends as pi/2.
    if ((sign1 == +1 || sign1 == 0) && sign2 == +1) {
      phi = -arctang;
    } // quadrant I
    else if (sign1 == -1 && (sign2 == +1 || sign2 == 0)) {
      phi = -Math.PI + arctang;
    } // quadrant II
    else if ((sign1 == -1 || sign1 == 0) && sign2 == -1) {
      phi = -Math.PI - arctang;
    } // quadrant III
    else if (sign1 == +1 && (sign2 == -1 || sign2 == 0)) {
      phi = -2 * Math.PI + arctang;
    } // quadrant IV
    else {
      phi = 0;
    }

    phi += Math.PI / 2;

    // Returns amplitude, phase in radians and offset, followed by the three right-hand-side sums
    // of the unreduced matrix.
    return new double[] {
            amp, phi, offset, mat.getValue(0, 3), mat.getValue(1, 3), mat.getValue(2, 3)
    };
  }

  /**
   * Fits consecutive sub-signals at 1.00023 Hz for ten sample counts, starting
   * at 500 and growing by 500, and plots the mean amplitude and phase per
   * sample count. Only the signal argument is used.
   *
   * @return the mean amplitudes per sample count, or null if a sample count
   * exceeds the signal length
   */
  public static Signal sweepSampleCounts(int iterations, int startSampleCount, Signal signal, double frequency,
          boolean plotResults, boolean averageResults, boolean showPhase, boolean showAllSubSignals) {
    // Block sizes are 500, 1000, and so on up to 5000. The start count and fit frequency are fixed
    // here rather than taken from the arguments.
    int sampleCount = 500;
    double fest = 1.00023;
    Signal res = new Signal();
    res.setName("sineFit abs values at varying sampleCounts for fest=" + fest + " Hz in " + signal.getName());
    Signal resPhase = new Signal();
    resPhase.setName("sineFit phase(°) values at varying sampleCounts for fest=" + fest + " Hz in " + signal.getName());

    Signal tmpSig = new Signal();
    PlotWindow tmpPW = new PlotWindow(res);
    tmpPW.showWindow();
    tmpPW.setDebug(true);
    Signal fix = new Signal();
    PlotWindow fixPW = new PlotWindow(resPhase);
    fixPW.showWindow();
    fixPW.setDebug(true);
    PlotWindow subsigPW = new PlotWindow();
    subsigPW.showWindow();
    subsigPW.setDebug(true);

    for (int k = 0; k < 10; k++) {
      // Returns null when a block size exceeds the signal length, after the plot windows have
      // already been opened. Values added to res so far are then not returned.
      if (sampleCount > signal.getLength()) {
        System.err.println("sample count > signal length!");
        return null;
      }
      double sumC = 0.0, sumPhase = 0;
      // Integer division drops the remainder. Example: length 2300 with blocks of 500 gives 4
      // blocks, and samples from index 2000 on are not fitted.
      int steps = signal.getLength() / sampleCount;
      int i;
      for (i = 0; i < steps; i++) {
        // Block i covers index bounds i*sampleCount to (i+1)*sampleCount-1, so the blocks do not
        // overlap.
        Signal s = signal.subSignal(i * sampleCount, (i + 1) * sampleCount - 1);
        SineFit fit = new SineFit();
        fit.setSampling(fest, 1 / (s.getX()[1] - s.getX()[0]), s.getLength());
        fit.accumulateSums(s.getY());
        // The phase from the fit refers to the block's first sample. The next statement shifts it
        // to t = 0 so that all blocks share a common origin.
        Complex sc = fit.getComplexAmplitude();
        // shift the phase to the start time of the sub-signal
        Complex amp = new Complex(sc.getAbs(), sc.getPhase() - s.getX()[0] * fest % 1.0 * 360, (byte) 0);
        subsigPW.updateSignal(k, s);
        double abs = amp.getAbs();
        double phase = amp.getPhase();
        tmpSig.addSample((double) i, abs);
        fix.addSample((double) i, phase);
        sumC += abs;
        sumPhase += phase;
      }
      // Because sampleCount never exceeds the length at this point, steps and thus i are at least
      // 1, so the averages never divide by zero.
      res.addSample((double) sampleCount, sumC / i);
      resPhase.addSample((double) sampleCount, sumPhase / i);
      tmpSig.setName("" + sampleCount);
      // Copies are plotted because tmpSig and fix are cleared and reused for the next block size.
      tmpPW.addSignalPlotter(tmpSig.copy());
      tmpSig.clear();
      fix.setName("" + sampleCount);
      fixPW.addSignalPlotter(fix.copy());
      fix.clear();
      sampleCount += 500;
      subsigPW.addEmptyPlotter();
    }
    return res;
  }

}
