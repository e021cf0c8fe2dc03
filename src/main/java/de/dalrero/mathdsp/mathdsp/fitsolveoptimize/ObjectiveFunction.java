/*
 * Declares a function evaluated on two arrays, with a parameter setter.
 */
package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

public interface ObjectiveFunction {
    double[] evaluate(double[] x, double[] y);
    void setParameters(double[] params);
}
