package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

import de.dalrero.mathdsp.mathdsp.Distributions;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

import java.util.ArrayList;

/**
 *<h1>Multiple Linear Regression Fit.</h1>
 * Fits the observed y data as a weighted linear combination of one or more
 * x variables by least squares.
 * 
<pre>{@code 
	double[][] x = new double[1][3];

	double[] y = new double[3];
	x[0][0] = 330;			y[0] = 1.2875; 
	x[0][1] = 417.353;		y[1] = 2.0599 ;
	x[0][2] = 68.127;		y[2] = 2.6435; 
	
	LinearFit fit = new LinearFit(x, y);
	fit.fit();
	
	double[] coef = fit.getCoefficients();
	System.out.println(print(coef));
}</pre>
 * 
 */
public final class LinearFit {

	/**
	 * numParameters always equals numVariables. The model is sum(c_j * x_j) with no intercept
	 * added, so a constant term needs a row of ones in xData.
	 */
	private int
	numPoints = 0,
	numVariables = 1,
	numOutputs = 1,
	numParameters = 0;
	private int degreesOfFreedom = 0;
	// Data Variables
	private double[][] 
			inputData = null;
	
	private double[]
			observations = null,
			fittedValues = null,
			weights = null,
			residuals,     
			weightedResiduals; 
	private boolean
	isWeighted = false;
	
	//Statistics Variables
	private double[]
			coefficients = null,
			coefficientStdDevs = null,
			predictedValues = null,
			tValues = null,
			pValues = null;
	
	private double
			totalSumOfSquares = Double.NaN,         
			residualSumOfSquares = Double.NaN;
	
	private double[][]
			covariance = null,                      
			correlation = null;
	
	private double
			multipleR = Double.NaN,                 
			rSquared = Double.NaN,                  
			adjustedRSquared = Double.NaN;                 
	
	// Workload Variables
	private final String[] prefixes = {"", "Weighted "};
	private final ArrayList<Object[]> globalAnova = new ArrayList<>();
	private final ArrayList<double[]> globalPredictions = new ArrayList<>();
	private final ArrayList<Double> globalRSquared = new ArrayList<>();
	private boolean
	hasFit = false,
	hasStatistics = false,
	hasCovariace = false,
	isComputed = false
	;

	public LinearFit() {
		
	}

	/**
	 * Creates a fit for the observed y data and the corresponding x data,
	 * a two-dimensional array of nVariables rows and nObservations columns.
	 * This signature will assume that all points have a weight equal to 1.
	 *
	 * @param xData double[][] predictor data
	 * @param yData double[] observed y data
	 */
	public LinearFit( double[][] xData, double[] yData) {
		// Weights of 1 make every later division by weight or weight squared a no-op.
		double[] weight = new double[yData.length];
		isWeighted = false;
		for(int i = 0; i < weight.length; i++) weight[i] = 1.0;
		setData(xData, yData, weight);
	}


	
	/**
	 * Inputs are copied, so later changes to the caller's arrays do not affect the fit. Any row of
	 * xData whose length differs from yData throws.
	 */
	private void setData(double[][] xData, double[] yData, double[] weight){
		numPoints = yData.length;
		numVariables = xData.length;
		numParameters = numVariables;
		
		this.observations = new double[numPoints];
		this.fittedValues = new double[numPoints];
		this.weights = new double[numPoints];
		this.residuals = new double[numPoints];
		this.weightedResiduals = new double[numPoints];
		
		this.inputData = new double[numVariables][numPoints];
		if(weight.length != numPoints)throw new IllegalArgumentException("The weight and the y data lengths do not agree");
		for(int i = 0; i < numPoints; i++){
			this.observations[i] = yData[i];
			this.weights[i] = weight[i];
		}
		for(int j = 0; j < numVariables; j++) {
			// xData is variable-major: xData[j][i] is variable j at point i.
			int len = (xData[j]).length;
			if(len != numPoints)throw new IllegalArgumentException("An x [" + j + "] length " + len + " and the y data length, " + numPoints + ", do not agree");
			for(int i = 0; i < numPoints; i++){
				inputData[j][i] = xData[j][i];
			}
		}
		
	}
    


	/**
	 * @param x		X-Axis Values
	 * @param y		Y-Axis Values
	 * @return		0 : Linear Regression
	 * @return		1 : Linear Regression Offset
	 * @return		2 : R²
	 */
    public static double[] linearRegression(double[] x, double[] y) {
        // Slope is Sxy / Sxx. For x = {0,1,2} and y = {1,3,5}: Sxx = 2 and Sxy = 4, so slope = 2,
        // offset = 3 - 2 * 1 = 1, and R² = 1. All-equal x makes Sxx zero, and the slope becomes
        // NaN or infinite.
        double averageX = Statistics.mean(x);
        double averageY = Statistics.mean(y);
        double tmp1 = 0.0;
        double tmp2 = 0.0;

        for (int i = 0; i < x.length; i++) {
            tmp1 += Math.pow(x[i] - averageX, 2.0);
            tmp2 += (y[i] - averageY) * (x[i] - averageX);
        }

        double linReg = tmp2 / tmp1;
        double linRegOffset = averageY - linReg * averageX;

        tmp1 = 0.0;
        tmp2 = 0.0;

        for (int i = 0; i < x.length; i++) {
            tmp1 += Math.pow(y[i] - (linRegOffset + linReg * x[i]), 2.0);
            tmp2 += Math.pow(y[i] - averageY, 2.0);
        }

        double rSquared = 1.0 - tmp1 / tmp2;

		double[] result = new double[] { linReg, linRegOffset, rSquared };
        return result;
    }

	
	public final void fit(){
		numParameters = numVariables;
		// Must stay positive. The class example with 3 points and 1 variable gives 2.
		degreesOfFreedom = numPoints - numParameters;
		
        if(degreesOfFreedom <= 0)throw new IllegalArgumentException("Degrees of freedom must be greater than 0");
		
		coefficients = new double[numParameters];
		coefficientStdDevs = new double[numParameters];
		tValues = new double[numParameters];
		pValues = new double[numParameters];
		
        solveCoefficients(inputData);
        computeStatistics(inputData);
	}

	
    private void solveCoefficients(double[][] xd){
        int i, j, k;
        
    	if(numPoints <= numParameters)throw new IllegalArgumentException("Number of unknown parameters is greater than or equal to the number of data points");         
         
        double coeff [];         
        double b [];
        double sum;
        double[][] a = new double [numParameters][numParameters];
        double[][] aq = new double [numParameters][numParameters];         
        b = new double[numParameters];
        // b = Xt*y (with weights)
        for (i = 0; i < numParameters; i++) {
            sum = 0.0;
            for (j = 0; j < numPoints; j++) {
                // Weights act as standard deviations: each point contributes with factor 1 / w²,
                // giving the normal equations XᵀWX c = XᵀWy.
                sum += (observations[j]*xd[i][j])/MathFunctions.square(weights[j]);
            }
            b[i] = sum;
        }         
        
        // a = Xt*X (with weights)
        for (i = 0; i < numParameters; i++) {
            for (j = 0; j < numParameters; j++) {
                sum = 0.0;
                for (k = 0; k < numPoints; k++) {
                    sum += (xd[i][k]*xd[j][k])/MathFunctions.square(weights[k]);
                }
                // XᵀX is symmetric, so filling a[j][i] instead of a[i][j] gives the same matrix.
                a[j][i] = sum;
            }
        }
        
        // Linear least squares solution
        Matrix m = new Matrix(a);
        coeff = m.solve(b);
        for(i=0; i<numParameters; i++){
        	coefficients[i] = coeff[i];
        }
    }
    
    private void computeStatistics(double[][] xd){
        int i, j, k;

        double[] coeff;         // array of regression model parameters
        double stat[][];        // array used to hold statistical parameters for
        // regression model, dimension numParameters x numParameters

        double diff;            // difference between y and the predicted value of y
        double yCalctemp;

        double sde;             // standard deviation of error in input data

        double [][] a = new double [numParameters][numParameters];
        double xtwx[][] = new double [numParameters][numParameters];       // matrix used to hold X'WX, dimension
        // numParameters x numParameters
        double aq[][] = new double [numParameters][numParameters];
        stat = new double [numParameters][numParameters];       // array used to hold the covariance matrix; dimension
        // numParameters x numParameters
        covariance = new double [numParameters][numParameters];
        correlation = new double [numParameters][numParameters];
        double sd[] = new double [numParameters];               // array used to hold the standard deviation of the regression coefficients
        coeff = new double[numParameters];

        // Save parameters in local variables for ease of notation
        
        for (i = 0; i < numParameters; i++)coeff[i] = coefficients[i];


        // Calculate fitted values, residuals and the residual sum of squares

        residualSumOfSquares = 0.0;
        yCalctemp = 0.0;

        for (i = 0; i < numPoints; i++) {
            yCalctemp = 0.0;

            for (j = 0; j < numParameters; j++) {
                yCalctemp += (coeff[j]*xd[j][i]);
            }

            fittedValues[i] = yCalctemp;

            // Sign here is fitted minus observed. The R² branch below uses observed minus fitted.
            // The residual sum of squares is unweighted.
            diff = yCalctemp - observations[i];   // y_calculated - y
            residuals[i] = diff;
            weightedResiduals[i] = diff / weights[i];
            residualSumOfSquares += MathFunctions.square(diff);
        }

        // Covariance matrix

        sde = Math.sqrt(residualSumOfSquares / degreesOfFreedom);

        // An exact fit would make sde zero and divide by zero below. This branch instead reports
        // zero spread and identity correlation.
        if (residualSumOfSquares == 0.0) {
            for (i = 0; i < numParameters; i++) {
                sd[i] = 0.0;

                for (j = 0; j < numParameters; j++) {
                    covariance[i][j] = 0.0;

                    if (i == j) {
                        correlation[i][j] = 1.0;
                    } else {
                        correlation[i][j] = 0.0;
                    }
                }
            }
        } else {
            for (i = 0; i < numParameters; i++) {
                for (j = 0; j < numParameters; j++) {
                    double sum = 0.0;

                    for (k = 0; k < numPoints; k++) {
                        // Dividing by sde² makes the inverse equal sde² · (XᵀX)⁻¹, the coefficient
                        // covariance.
                        sum += (xd[i][k]*xd[j][k])/MathFunctions.square(sde);
                    }

                    xtwx[j][i] = sum;
                }
            }

        	Matrix m = new Matrix(xtwx);
        	
            m = m.inverse();

            stat = m.toArray();

            // Standard deviation of regression coefficients

            for (j = 0; j < numParameters; j++) {
                sd[j] = Math.sqrt(stat[j][j]);
            }

            // Covariance matrix
            for (i = 0; i < numParameters; i++) {
                for (j = 0; j < numParameters; j++) {
                    covariance[i][j] = stat[i][j];
                }
            }

            // Correlation matrix
            for (i = 0; i < numParameters; i++) {
                for (j = 0; j < numParameters; j++) {
                    if (i == j) {
                        correlation[i][j] = 1.0;
                    } else {
                        correlation[i][j] = covariance[i][j]
                                / (sd[i] * sd[j]);
                    }
                }
            }
        }
        for(i=0; i<numParameters; i++){
        	coefficientStdDevs[i] = sd[i];
        	// When the fit is exact, sd is 0 and t becomes infinite or NaN.
        	this.tValues[i] = this.coefficients[i]/this.coefficientStdDevs[i];
            double atv = Math.abs(tValues[i]);
            this.pValues[i] = 1.-Distributions.studentTProbability(-atv, atv, degreesOfFreedom);
        }
        
        // RSquared
        
        if(numVariables == 1 && numOutputs == 1){
        	//special case for a simple linear regression
        	this.multipleR = Distributions.correlationCoefficient(inputData[0], observations, weights);
        	this.rSquared = this.multipleR*this.multipleR;
        	this.adjustedRSquared = this.rSquared;
        }else{
 		   // Weighted mean with weights 1/w². With all weights 1 it is the plain mean.
 		   double wtSum = 0;
 		   for(i=0; i<numPoints; i++){
 		   	   double wtsqr = MathFunctions.square(weights[i]);
 		       wtSum += 1.0/wtsqr;
 		   }
        	
 		   double ySum = 0;
 		   for(i=0; i<numPoints; i++){
 		   	   double wtsqr = MathFunctions.square(weights[i]);
 		       ySum += observations[i]/wtsqr;
 		   }
 		   double ymean = ySum/wtSum;
 		   
 		   double residualSum = 0.0;
 		   // A local array that shadows the field. It holds observed minus fitted.
 		   double[] residuals = new double[numPoints];
 		   for(i=0; i<numPoints; i++){
 		   	   residuals[i] = observations[i] - fittedValues[i];
 		   	   double wtsqr = MathFunctions.square(weights[i]);
 		       residualSum += residuals[i]/wtsqr;
 		   }
 		   double residualMean = residualSum/wtSum;
 		   
 		   
 		   double totalSS = 0.0D;
 		   for(i=0; i<numPoints; i++){
 		       totalSS += MathFunctions.square((observations[i] - ymean)/weights[i]);
 		   }
 		   double residualSS = 0.0D;
 		   for(i=0; i<numPoints; i++){
 		       residualSS += MathFunctions.square((residuals[i] - residualMean)/weights[i]);
 		   }
 		   
 		   // Compares the spread of the residuals around their own weighted mean with the spread
 		   // of y around its weighted mean.
 		   this.rSquared = 1.0 - residualSS/totalSS;
 		   
 		   this.multipleR = Math.sqrt(rSquared);  
 		   // Equivalent to 1 - (1 - R²)(n - 1) / (n - k - 1). With n = 10, k = 2 and R² = 0.9 this
 		   // is 0.871. n = k + 1 passes the degrees-of-freedom check but makes the denominator
 		   // zero.
 		   this.adjustedRSquared = ((this.numPoints - 1) * this.rSquared - this.numVariables)/(this.numPoints - this.numVariables - 1);
        }
    }
    
    public final double[] getCoefficients(){
    	// coefficients is null until fit() has run.
    	return coefficients.clone();
    }
}
