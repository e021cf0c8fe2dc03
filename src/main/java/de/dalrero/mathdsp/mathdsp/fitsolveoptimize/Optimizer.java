package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 *<h1>Optimize multi-dimensional parameter space for a function.</h1>
 *The {@code Optimizer} class can be used to calculate the parameters for a
 *given model using levenberg marquardt method.
 */
public final class Optimizer {
	/**
	 * Starting damping factor. It is divided by 10 after each accepted trial step and multiplied
	 * by 10 after each rejected one.
	 */
	private double initialLambda = 1.0;
    private ObjectiveFunction function;

    private double[] parameters;
    private double cost, finalCost;
    private double[] modelValues, derivatives, residuals;
    private double[] gradient;
    private Matrix jacobian, hessian, dampedHessian;
    private double[] step, trialParameters;

    /**
     * Creates a new Levenberg Marquardt parameter solver using <tt>funcCost</tt>.
     *
     * @param funcCost function to model and solve
     */
    public Optimizer(ObjectiveFunction funcCost) {
        // Work buffers start with length 1. fit() resizes them to the actual parameter and point
        // counts before they are used.
        this.function = funcCost;
        parameters = new double[1];
        gradient = new double[1];
        hessian = new Matrix(1,1);
        step = new double[1];
        trialParameters = new double[1];
        dampedHessian = new Matrix(1,1);
        modelValues = new double[1];
        derivatives = new double[1];
        residuals = new  double[1];
        
        jacobian = new Matrix(1,1);
    }

    public final double getFinalCost() {
        return finalCost;
    }

    public final double[] getParameters() {
        return parameters;
    }


    /**
     * Models the function to the data and determines the parameters that minimize the cost.
     *
     * @param initParam  initial parameters passed to the function (not null)
     * @param X  independent variables passed to the function  (not null)
     * @param Y  dependent variables compared to the function  (not null)
     * @param changeParametersInFunction  if true then function.setParameters will be called
     * @return  always true
     */
    public final boolean fit(
            double[] initParam,
            double[] X,
            double[] Y,
            boolean changeParametersInFunction) {
    	
        if (Y.length != X.length) throw new IllegalArgumentException("Different vector lengths");
        int numParameters = initParam.length;
        int numPoints = Y.length;

        if (parameters.length != initParam.length) {
            parameters = new double[numParameters];
            gradient = new double[numParameters];
            hessian = new Matrix(numParameters,numParameters);
            step = new double[numParameters];
            trialParameters = new double[numParameters];
            dampedHessian = new Matrix(numParameters,numParameters);
        }
        // The optimizer works on a copy, so the finite-difference nudges and accepted steps never
        // change the caller's initParam array.
        parameters = initParam.clone();
        
        modelValues = new double[numPoints];
        derivatives = new double[numPoints];
        residuals = new  double[numPoints];
        
        // Layout is one row per parameter and one column per data point. Row j holds
        // d(model)/d(parameter j) at every x.
        jacobian = new Matrix(numParameters,numPoints);
        
        cost = computeCost(parameters, X, Y);

        // optimize() always returns true, so the function receives the parameters whenever
        // changeParametersInFunction is set.
        if (optimize(X, Y, cost)) {
            if (changeParametersInFunction) {
                function.setParameters(parameters);
            }
        } 
        return true;
    }
    

    private boolean optimize(double[] X, double[] Y, double prevCost) {

        // lambda lives outside the outer loop, so the damping reached in one iteration carries
        // into the next.
        double lambda = initialLambda;
        int numPoints = X.length;
        int numParameters = parameters.length;
        for (int i = 0; i < 200; ++i) {
        	// Residuals are model minus observed. The step is therefore subtracted from the
        	// parameters further down.
        	residuals = function.evaluate(parameters, X);
        	residuals = MathUtil.subtract(residuals, Y);
        	Matrix jacobianTmp = jacobian;
        	// Reevaluated here because computeCost() overwrites modelValues as a side effect.
        	modelValues = function.evaluate(parameters, X);
        	// finite-difference jacobian, one row per parameter
        	for (int j = 0; j < numParameters; ++j) {
                // Forward difference with h = 1e-8. Scaling by 1e8 divides by h: a model change of
                // 3e-8 gives a derivative of 3.
                parameters[j] += 1e-8;
                derivatives = function.evaluate(parameters, X);
                derivatives = MathUtil.add(MathUtil.scale(derivatives, 1.0e8) , MathUtil.scale(modelValues, -1.0e8));
                double[] Jtmp = jacobianTmp.getPackedCopy();
                // Row j starts at offset j * numPoints in the packed array.
                System.arraycopy(derivatives, 0, Jtmp, j*X.length, X.length);
                jacobianTmp = new Matrix(Jtmp,numParameters);
                parameters[j] -= 1.e-8;                
            }
        	jacobian = jacobianTmp;
        	
            for (int j = 0; j < numParameters; ++j) {
                double x = 0.0;
                for (int k = 0; k < numPoints; ++k) {
                    x += residuals[k] * jacobian.getValue(j,k);
                }
                // Both the gradient and the Hessian use 1/n instead of the 2/n in the derivative
                // of the mean-squared cost. The factor cancels in the step, but lambda acts on
                // this halved scale.
                gradient[j] = x / numPoints;
            }
            
            hessian = jacobian.times(jacobian.transpose()); 
            hessian = hessian.scale(1.0/numPoints);

            boolean stepAccepted = false;

            // Up to five damped trials reuse the same gradient and Hessian. An accepted trial
            // moves the parameters, but the derivatives are only rebuilt in the next outer
            // iteration.
            for (int j = 0; j < 5; ++j) {

                // hessian' = hessian + lambda * I
                Matrix hessianTmp = hessian;    
                double lamda = lambda;
                int n = parameters.length;
                // Copy so that adding lambda to the diagonal leaves hessian intact for the
                // remaining trials.
                dampedHessian = hessianTmp.copy();
                for (int index = 0; index < n; index ++) {
                	dampedHessian.set(index, index, dampedHessian.getValue(index, index) + lamda);
                }
                
                // solve hessian' * step = gradient
                step = dampedHessian.solve(gradient);

                // compute the trial parameters
                trialParameters = MathUtil.subtract(parameters,step);
                
                // compute the new cost
                double trialCost = computeCost(trialParameters, X, Y);

                // Only a strict decrease counts. An equal cost is treated as a rejection.
                if (trialCost < prevCost) {
                    // step was accepted
                    stepAccepted = true;
                    parameters = trialParameters.clone();
                    prevCost = trialCost;
                    lambda /= 10.0;
                } else {
                    // step was rejected
                    lambda *= 10.0;
                }
            }

            // Stop once all five trials fail. By then lambda has grown by up to 1e5.
            if (!stepAccepted) {
                break;
            }
        }

        // Lowest accepted cost, or the starting cost if no step was ever accepted.
        finalCost = prevCost;
        return true;
    }
    
    /**
     * Mean squared error. Residuals 1 and 3 over two points give (1 + 9) / 2 = 5. This also
     * overwrites modelValues.
     */
    private double computeCost(double[] param, double[] X, double[] Y) {
    	modelValues = function.evaluate(param, X);
        double euclid = MathFunctions.euclideanDistance(modelValues, Y);
    	double cost = euclid*euclid/X.length;
                
        return cost;
    }
    

    /**
     * Models the function using the Levenberg Marquardt parameter solver.
     * <p>
     * The returned array holds the solved parameters, followed by
     * 1 - cost / Statistics.variance(yData), followed by the jacobian.
     *
     * @param function  function to model and solve (not null)
     * @param xData             independent variables passed to the function (not null)
     * @param yData             dependent variables compared to the function (not null)
     * @param startParameters     initial values for the parameters
     * @param updateFunction      not used, the function's parameters are always updated
     *
     * @return the parameters, 1 - cost / variance and the jacobian
     */
    public static Object[] fitWithFunction( ObjectiveFunction function,
            double[] xData, double[] yData,
            double[] startParameters, boolean updateFunction) {
    	
        Optimizer lm = new Optimizer(function);
        // Always passes true, so updateFunction has no effect.
        lm.fit(startParameters,xData,yData,true);

        // Layout: the parameters, then the fit quality, then the Jacobian from the last outer
        // iteration.
        Object[] result = new Object[lm.parameters.length + 2];
        int arrayIndex = 0;
        for( ; arrayIndex < result.length-2; arrayIndex++ ) 
        	result[arrayIndex] = lm.parameters[arrayIndex];
        	
        // Cost 0.5 against a variance of 2 gives 1 - 0.5 / 2 = 0.75.
        result[arrayIndex++] = 1.0 - lm.finalCost / Statistics.variance(yData);
        result[arrayIndex] = lm.jacobian;

        return result;
    }
}
