/*
 * Fits a straight line to the voltage and current reached at the end of each step of a stepped
 * measurement. computeRegression reads time, step number, voltage and current from matrix columns
 * 0 to 3 and keeps the last row of each step. It then regresses current on voltage by least
 * squares and returns the reciprocal slope, the coefficient of determination and the selected
 * points in one array of rows.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

import java.util.ArrayList;
import java.util.List;

public class RegressionAnalyzer {


	
    /**
     * Row 0 holds one value, 1/slope (change in voltage per change in current), and row 1 holds
     * R². Rows 2 to 5 hold time, voltage, current and V/I for each selected point. Rows 6 to 17
     * stay zero-filled arrays as long as the number of points.
     */
    public static double[][] computeRegression(Matrix m, boolean meanRegression, boolean multiplePointPerStepRegression, int meanWindow){
		
    	double[] TheTime = m.getColumn(0);
    	double[] Steps = m.getColumn(1);
    	double[] VIMatrixV = m.getColumn(2);
    	double[] VIMatrixI = m.getColumn(3);

		// Use measurement limits as regression data/ last value of each step     
        List<Double> arrayTimeLin = new ArrayList<>();
        List<Double> arrayVoltageLin = new ArrayList<>();
        List<Double> arrayCurrentLin = new ArrayList<>();
        List<Double> arrayLinPol = new ArrayList<>();
        List<Double> arrayStepLin = new ArrayList<>();
        
        List<Double> arrayVoltageLinMulti = new ArrayList<>();
        List<Double> arrayCurrentLinMulti = new ArrayList<>();
        List<Double> arrayStepLinMulti = new ArrayList<>();
        List<Double> arrayLinPolMulti = new ArrayList<>();

        List<Double> arrayVoltageLinMean = new ArrayList<>();
        List<Double> arrayCurrentLinMean = new ArrayList<>();
        List<Double> arrayLinPolMean = new ArrayList<>();
        
        
        for (int i=0; i<Steps.length; i++) {
            // A row whose step number is above 1 and one higher than the previous row's marks a
            // step change, so the previous row is kept as the end of the old step. For steps
            // 1,1,2,2,3 this keeps rows 1 and 3.
            if (((int) Steps[i]) >1 && ((int) Steps[i]) == (((int) Steps[i-1])+1)) {
    			arrayTimeLin.add(TheTime[i-1]);
                arrayVoltageLin.add(VIMatrixV[i-1]);
                arrayCurrentLin.add(VIMatrixI[i-1]);
                // This per-point V/I ratio becomes infinite or NaN when the current is zero.
                arrayLinPol.add((VIMatrixV[i-1] / VIMatrixI[i-1]));
            }
            // The final row is added as well, closing the last step; in the 1,1,2,2,3 example this
            // adds row 4, giving three points.
            if (i==Steps.length-1) {
    			arrayTimeLin.add(TheTime[TheTime.length-1]);
                arrayVoltageLin.add(VIMatrixV[VIMatrixV.length-1]);
                arrayCurrentLin.add(VIMatrixI[VIMatrixI.length-1]);
                arrayLinPol.add((VIMatrixV[VIMatrixV.length-1] / VIMatrixI[VIMatrixI.length-1]));
        	}
        }	

        double[] voltageLin = new double[arrayVoltageLin.size()];
        double[] currentLin = new double[arrayCurrentLin.size()];
        double[] timeLin = new double[arrayVoltageLin.size()];
        double[] linPol = new double[arrayVoltageLin.size()];
        for ( int i=0; i < voltageLin.length; i++ ) {
            voltageLin[i] = arrayVoltageLin.get( i );
            currentLin[i] = arrayCurrentLin.get( i );
            timeLin[i] = arrayTimeLin.get( i );
            linPol[i] = arrayLinPol.get( i );
        }

    	// Linear regression of the voltage and current data
        double averageV = Statistics.mean( voltageLin );
        double averageC = Statistics.mean( currentLin );
        double SSxx = 0.0;
        double SSxy = 0.0;
        for ( int i=0; i < arrayVoltageLin.size(); i++ ) {
            SSxx += Math.pow(( arrayVoltageLin.get( i ) - averageV ), 2);
            SSxy += ( arrayCurrentLin.get( i ) - averageC ) * ( arrayVoltageLin.get( i ) - averageV );
        } 
        // The slope is dI/dV. With one point, or when all voltages are equal, SSxx and SSxy are
        // both 0 and the slope is NaN.
        double LinReg = SSxy/SSxx;

    	// Offset of the linear regression
        double LinRegOffset = averageC - LinReg*averageV;

        arrayVoltageLinMean.size();
        arrayCurrentLinMean.size();
        arrayVoltageLinMean.size();
        arrayVoltageLinMean.size();
        arrayVoltageLinMulti.size();
        arrayCurrentLinMulti.size();
        arrayVoltageLinMulti.size();
        arrayVoltageLinMulti.size();

		// coefficient of determination of the regression with step measurement limits
        double SSE = 0.0;
        for ( int i=0; i < arrayVoltageLin.size(); i++ ) {
        	SSE += Math.pow(( arrayCurrentLin.get( i ) - (LinRegOffset + LinReg * (arrayVoltageLin.get( i)))), 2);
        }
        double SST = 0.0;
        for ( int i=0; i < arrayVoltageLin.size(); i++ ) {
            SST += Math.pow(( arrayCurrentLin.get( i ) - averageC ), 2);
        }
        // R² is 1 for a perfect fit; if all currents are equal, SST is 0 and the result is not
        // finite.
        double rSquared = 1 - SSE/SST;
        
    	double[][] returnArray = new double[18][timeLin.length];
    	returnArray[0] = new double[]{(1/LinReg)};
    	returnArray[1] = new double[]{rSquared};
    	returnArray[2] = timeLin;
    	returnArray[3] = voltageLin;
    	returnArray[4] = currentLin;
    	returnArray[5] = linPol;
		return returnArray;
	}

    public RegressionAnalyzer(byte identifier, double vRef) {}
}
