package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;

import java.util.concurrent.Callable;

/**
 * One task of a grid fit: for a single T taken from gridT at tIndex, tries every Q and returns the
 * best pair.
 */
final class RteerQlGridSearchTask implements Callable<double[]> {
   /**
    * minError, bestT and bestQ are fields, so a second call continues from the first result and
    * replaces it only on a strictly smaller error.
    */
   private double minError;
   private double bestT;
   private double bestQ;
   private double[] gridQ;
   private double[] gridT;
   private int tIndex;
   private double[] frequencies;
   private double[] seriesParams;
   private double fixedParam;
   private Complex[] data;

   /**
    * The param argument is ignored; the third model parameter is always 1.
    */
   RteerQlGridSearchTask(Analyzer owner, double[] gridQ, double[] gridT, int tIndex, double[] frequencies, double[] seriesParams, double param, Complex[] data) {
      this.gridQ = gridQ;
      this.gridT = gridT;
      this.tIndex = tIndex;
      this.frequencies = frequencies;
      this.seriesParams = seriesParams;
      this.fixedParam = 1.0D;
      this.data = data;
      // Starting at infinity makes the first finite error always accepted; if gridQ is empty the
      // result is infinity with T and Q at 0.
      this.minError = Double.POSITIVE_INFINITY;
      this.bestT = 0.0D;
      this.bestQ = 0.0D;
   }

   // grid search over Q for one T value, keeping the parameters with the smallest error
   @Override
   public final double[] call() throws Exception {

      for(int i = 0; i < this.gridQ.length; ++i) {
         // T is the same on every pass; each task covers one T of the grid against all Q.
         double t = this.gridT[this.tIndex];
         double q = this.gridQ[i];
         Complex[] model;
         // The error is the norm of model minus data, with the model built from T, Q and 1.
         double error = MathUtil.norm(MathUtil.subtractComplexes(model = ElectrodeModel.computeImpedances(this.frequencies, this.seriesParams, new double[]{t, q, this.fixedParam}), this.data));
         // The strict comparison keeps the first Q on ties, and a NaN error is never taken.
         if (this.minError > error) {
            this.minError = error;
            this.bestT = t;
            this.bestQ = q;
         }
      }

      // Result order is error, T, Q.
      return new double[]{this.minError, this.bestT, this.bestQ};
   }
}
