package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;

public final class CalibrationDialog extends JDialog implements ActionListener {

    PGStatDevice measurementDevice;

    DataStore dataStore = new DataStore();
    private JButton actionButton;
    ProgressDialog controller;

    private ConfigState configState = new ConfigState();
    String closeMessage = "close Multimeter connection / open Mux";

    final class ResultEvaluator {

        private static double[][] computeVoltageError(Matrix m, int mode, final double[] params) {
            double[] time = null;
            double[] steps = null;
            double[] voltage = null;
            double[][] dataSnip = new double[2][];
            double[] vExp;
            double[] diff;
            double[] absRelDiff;
                
            String[] labels = m.getLabels();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals("Time [ms]")) {
                    time = m.getColumn(i);
                }
                if (labels[i].equals("Step")) {
                    steps = m.getColumn(i);
                }
                if (labels[i].equals("Voltage [V]")) {
                    voltage = m.getColumn(i);
                }
            }
            
            int dataLength = m.getDataLength();
            
            // Both the steps column and the time column must be present. If any label is missing,
            // the matching array stays null and the method fails here or at time[0].
            int stepNumber = (int)MathUtil.max(steps);
            int stepCounter = 1;
            int n0 = 0;

            double tmpTime = time[0];
            double tmpV = params[0];

            vExp = new double[dataLength];
            diff = new double[dataLength];
            absRelDiff = new double[dataLength];
            
            //step
            if(mode == 3) {
                boolean stepOver = false;
                boolean pulseOver = false;
                // Widths come in seconds and are scaled by 1000 to match the "Time [ms]" column.
                // For example, params[2]=0.5 and params[4]=0.1 give 500 ms and 600 ms.
                double stepWidth = params[2]*1000;
                double stepPulseWidth=  (params[2]+params[4])*1000;
                
                for (int i = 0; i < dataLength; i++) {
                    // Both remainders are taken from the time of the last pulse end (tmpTime), not
                    // from the start. A step boundary only counts when the remainder is exactly
                    // 0.0, so time stamps must fall exactly on multiples of the widths.
                    double tmpStepTime = (time[i]-tmpTime)%stepWidth;
                    double tmpStepPulseTime = (time[i]-tmpTime)%stepPulseWidth;

                    // The step check comes before the pulse check. When both remainders are zero
                    // at the same sample, only the step branch runs and tmpTime is not reset.
                    if( tmpStepTime == 0 && (i != 0) ) {
                        stepOver = true;
                    } else if( tmpStepPulseTime == 0 && (i != 0) ) {
                        pulseOver = true;
                        tmpTime = time[i];
                    }
                    if(stepOver == true) {
                        // Starting a new step adds the step increment params[3] plus the pulse
                        // height params[5]. A later pulse end takes params[5] away again, leaving
                        // a net gain of params[3] per step.
                        tmpV = tmpV + params[3]+params[5];
                        stepOver = false;
                    }
                    if( pulseOver == true) {
                        tmpV = tmpV - params[5];
                        pulseOver = false;
                    }
                    vExp[i]=tmpV;
                }
            }
            //push pull
            if(mode == 4) {
                boolean up = true;
                boolean stepDone = false;
                double pulsewidth = params[3]*1000;
                double d1;
                int counter = 1;
                
                for (int i = 0; i < dataLength; i++) {
                    // A direction flip needs an exact match of elapsed time against
                    // counter*pulsewidth. With pulsewidth 200 ms, flips happen at 200, 400, 600 ms
                    // and so on after time[0].
                    if(( d1 = ((time[i]-tmpTime)-(counter*pulsewidth))) == 0.0 && ( i != 0)) {    
                        up = !up;
                        stepDone = false;
                        counter = counter + 1;
                    }
                    // Runs once per half period, because stepDone stops it until the next flip. On
                    // i==0 it also adds params[4] to the start value params[0].
                    if( up && !stepDone) {
                        tmpV = tmpV + params[4];
                        // This is checked only at the start of an up half period. From the second
                        // up phase on, the voltage is lifted further by params[2]+params[4].
                        if((time[i]-tmpTime)-(pulsewidth*2) >= 0) { // generate additional step up once two pulse widths have passed
                            tmpV = tmpV+(params[2]+params[4]);
                        }
                        stepDone=true;
                    }
                    if( !up && !stepDone) {
                        // Going down subtracts twice the pulse amplitude, so the level swings from
                        // +params[4] to -params[4] around the running base.
                        tmpV = tmpV - 2*params[4];
                        stepDone = true;
                    }
                    vExp[i] = tmpV;
                }
            }            
            for( int i = 0; i < dataLength; i++) {
                // Rows are only cut per step when there is more than one step. With a single step,
                // diff and absRelDiff are computed once, on the last index. With several steps
                // they stay all zero; dataSnip is filled but overwritten each time and never
                // returned.
                if(stepNumber >1 ) {
                // more than one step: cut the data at each step change
                    if( ((int)steps[i]) == stepCounter+1 || (i == dataLength-1)) {
                            // Passes the length i-n0 and then the start n0 to subArray, so each
                            // piece spans from the previous cut to just before the current step
                            // change.
                            dataSnip[0] = MathUtil.subArray(time, i-n0,  n0);
                            dataSnip[1] = MathUtil.subArray(voltage, (i-n0),  n0);
                            n0=i;
                            stepCounter ++;
                    }
                }  else if (i == (time.length -1) && stepNumber == 1 ) {
                   diff = MathUtil.subtract(voltage, vExp);
                   absRelDiff = Statistics.absRelativeDifference(voltage,vExp);  
                }
            }
            double[][] ret = new double[3][];
            ret[0] = vExp;
            ret[1] = diff;
            ret[2] = absRelDiff;
            return ret;
        }
              
        private static double[][][] computePgStatExpectations(PgStatSetup setup,  double rDut) {
            double[][][] pgStatBlock;
            int rowCount;
            rowCount = setup.getTotalBlockCount();
            pgStatBlock = new double[rowCount][][];
            for (int i = 0; i < rowCount; i++) {
                pgStatBlock[i] = setup.getBlockAt(i);
            }
            
            double[][] vExp = new double[rowCount][];
            double[][] cExp = new double[rowCount][];
            double[] mode = new double[rowCount];
            for (int i = 0; i < rowCount; i++) {
                // Column [0][0] of each block holds the mode. Modes 0 and 2 set a voltage, so the
                // expected current is V/rDut. For example, 1 V over 1000 Ω gives 1 mA. Mode 1 sets
                // a current, so the expected voltage is I*rDut. Other modes leave both entries
                // null.
                if (pgStatBlock[i][0][0] == 0 || pgStatBlock[i][0][0] == 2 ) {
                    vExp[i] = pgStatBlock[i][3];
                    cExp[i] = MathUtil.divide(pgStatBlock[i][3],rDut);
                    
                } else if (pgStatBlock[i][0][0] == 1) {
                    vExp[i] = MathUtil.multiply(pgStatBlock[i][3],rDut); //Voltage
                    cExp[i] = pgStatBlock[i][3];                        //current
                    
                 }
                mode[i] = pgStatBlock[i][0][0];
            }
            // The third slot wraps the mode array as a single row, so callers read the modes from
            // result[2][0].
            return new double[][][]{vExp, cExp, {mode}};
        }

        private static double[] computeLimits(double[] setValues, double[] thresholds, double thresholdSplit) {
            double ampVal;

            // thresholds is [relative % low, relative % high, absolute floor] when it has three
            // entries. With only two entries, [1] becomes the floor and only [0] is used as a
            // percentage.
            if (thresholds.length > 2) {
                ampVal = thresholds[2];
            } else {
                ampVal = thresholds[1];
            }

            double[] limit = new double[setValues.length];
            for (int i = 0; i < limit.length; i++) {
                double rel_Limit;
                if (thresholds.length > 2 && Math.abs(setValues[i]) >= thresholdSplit) {
                    rel_Limit = Math.abs(setValues[i] * thresholds[1] / 100);
                } else {
                    rel_Limit = Math.abs(setValues[i] * thresholds[0] / 100);
                }
                // Each limit never falls below the absolute floor. For example, setValue 2,
                // threshold 1 % and floor 0.05 give max(0.02, 0.05) = 0.05.
                limit[i] = rel_Limit < ampVal ? ampVal : rel_Limit;
            }
            return limit;
        }

        /**
         *
         * compares the measured values in inputArrays[1], taken at the times
         * in inputArrays[0], to a computed ideal ramp described by the
         * parameters in rampParameterVoltage
         *
         * [0] = min; [1] = max; [2] = scanRate; [3] = start; [5] = up/down;
         *
         * @return the ideal ramp and its difference to the measured values
         */
        private static double[][] computeIdealRamp(final double[][] inputArrays, double[] rampParameterVoltage) {
            double[] idealCV;
            double[] diffCV;
            double deltaT;
            double tmpValue;
            boolean invert;
            invert = false;
            // Times and measured values must have the same length. Otherwise the method returns
            // null, and callers must handle that.
            if (inputArrays[0].length != inputArrays[1].length) {
                System.out.println("Ramp InputArrays don't match in size. Break!");
                return null;
            }
            idealCV = new double[inputArrays[0].length];
           
            double min = rampParameterVoltage[0];
            double max = rampParameterVoltage[1];
            double scanRate = rampParameterVoltage[2];
            double start = rampParameterVoltage[3];
            double direction = rampParameterVoltage[5];

            tmpValue = start;

            for (int i = 0; i < idealCV.length; i++) { //for each data point if i is equal 0 nothing is changed
                if (i != 0) {
                    // The times are in milliseconds. Dividing by 1000 lets scanRate work in units
                    // per second.
                    deltaT = (inputArrays[0][i] - inputArrays[0][i - 1]) / 1000;		//the amount of time elapsed since last point
                    if (invert == false) {
                        tmpValue = tmpValue + (scanRate * deltaT * direction); //set next target
                    } else {
                        tmpValue = tmpValue - (scanRate * deltaT * direction); //set prev target
                    }

                    // The 0.1 % margin stops the peak turning too early because of rounding. On
                    // overshoot the value steps back by two increments to mirror the slope. This
                    // assumes |direction| is 1.
                    if (tmpValue > (max + max * 0.001)) { 				//When we hit the peak
                        tmpValue = tmpValue - (scanRate * 2 * deltaT);
                        if (direction < 0) {
                            invert = false;
                        } else {
                            invert = true;
                        }
                    }
                    // Note that for negative min, min - min*0.001 lies above min. The margin then
                    // narrows instead of widening.
                    if (tmpValue < (min - min * 0.001)) {
                        tmpValue = tmpValue + (scanRate * 2 * deltaT);
                        if (direction < 0) {
                            invert = true;
                        } else {
                            invert = false;
                        }
                    }
                }
                idealCV[i] = tmpValue;
            }
            diffCV = MathUtil.subtract(idealCV, inputArrays[1]);

            return new double[][]{idealCV, diffCV};
        }

        /**
         *
         * splits the measurement data into cycles
         *
         * @return per cycle the ten data columns of that cycle
         */
        private double[][][] splitCycles(Matrix mat, int steps2cycle) {
            double[][] data = mapColumns(mat);
            //data[0] step; data[1] time; data[6] cumulative charge

            int dataLength = data[0].length;
            // The number of cycles is taken from the last step value. This assumes steps start at
            // 1 and rise by one per cycle, so every cycle can get its slot in ret.
            int cycleCount = ((int) data[0][dataLength - 1]);
            int stepIndex = (int) (data[0][0]);
            int cycleIndex = 0;
            int n0 = 0;

            double[][][] ret = new double[cycleCount][10][];

            // A cycle is cut whenever the step moves one above stepIndex, or at the final sample.
            // The cycleIndex guard stops writing past ret when extra steps appear.
            for (int i = 1; i < dataLength; i++) {
                if (cycleIndex < cycleCount
                        && (data[0][i] == (stepIndex + 1) || i == (dataLength - 1))) {
                    double[] tmpStep = MathUtil.subArray(data[0], i - n0, n0);
                    double[] tmpTime = MathUtil.subArray(data[1], i - n0, n0);
                    double[] tmpCharge = MathUtil.subArray(data[6], i - n0, n0);

                    // Each cycle's step numbers are renumbered to start at 1. Time and cumulative
                    // charge are rebased to 0 at the start of the cycle.
                    ret[cycleIndex][0] = MathUtil.subtractValue(tmpStep, tmpStep[0] - 1);
                    ret[cycleIndex][1] = MathUtil.subtractValue(tmpTime, tmpTime[0]);
                    ret[cycleIndex][2] = MathUtil.subArray(data[2], i - n0, n0);
                    ret[cycleIndex][3] = MathUtil.subArray(data[3], i - n0, n0);
                    ret[cycleIndex][6] = MathUtil.subtractValue(tmpCharge, tmpCharge[0]);
                    ret[cycleIndex][7] = MathUtil.subArray(data[7], i - n0, n0);
                    // Columns 4/5 and 8/9 may be missing from the matrix, and are copied only when
                    // both of a pair exist.
                    if (data[4] != null && data[5] != null) {
                        ret[cycleIndex][4] = MathUtil.subArray(data[4], i - n0, n0);
                        ret[cycleIndex][5] = MathUtil.subArray(data[5], i - n0, n0);
                    }
                    if (data[8] != null && data[9] != null) {
                        ret[cycleIndex][8] = MathUtil.subArray(data[8], i - n0, n0);
                        ret[cycleIndex][9] = MathUtil.subArray(data[9], i - n0, n0);
                    }
                    stepIndex = stepIndex + 1;
                    cycleIndex = cycleIndex + 1;
                    n0 = i;
                }
            }
            return ret;
        }
        
        private boolean runComplianceTest( 
                final PGStatDevice measurementDevice, final String[] connectDUT, 
                final int mode, final String rootSavePath, final String id) {
            // A Vector holds the pass flag, so the anonymous thread can change a result that the
            // final local can still read. Entry 0 starts true, and any failed check sets it to
            // false.
            final Vector pass;
            
            pass = new Vector();
            pass.add((boolean)true);

            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    Signal[] sCompliance ={ new Signal("compliance")};
                    String stringResults = "";
                    String stringResultsStdDev = "";
                    
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    double[][][] avgValues = new double[setupsSize][][];
                    double[][][] stdDevValues = new double[setupsSize][][];
                    
                    for (int i = 0; i < setupsSize; i++) {
                        double currentCompliance; 
                        String dutString = "";
                        PgStatSetup setup;
                        Matrix m = (Matrix) mats.get(i);
                        String setupName;
                        int rowCount;
                        int arrayIndex_1 = 0;
                        int arrayIndex_2 = 0;
                        
                        setup = (PgStatSetup) setups.get(i);
                        setupName = setup.getSetupName();
                        rowCount = setup.getTotalBlockCount();
                        
                        
                        String s;
                        // If a matrix and a setup do not match, the thread returns early. The pass
                        // flag and the files written so far are left as they are.
                        if( (s = extractMatSetup(m, setup)) == null)
                            return;
                        
                        // take the first part of the setup name that matches a connected DUT
                        String[] tmpName = setupName.split("_");
                        int k = tmpName.length;
                        // k >= tmpName.length means no match yet. After a break, k stays below
                        // that bound, so the outer loop stops at the first matching DUT.
                        for (int j = 0; j < connectDUT.length && k >= tmpName.length; j++) {
                            for (k = 0; k < tmpName.length; k++) {
                                if (tmpName[k].equals(connectDUT[j])) {
                                    dutString = tmpName[k];
                                    break;
                                }
                            }
                        }
                        
                        if(  mode== 0){                                 //complianceTest
                            currentCompliance = measurementDevice.getCurrentRangeValue(i+1);
                            
                            // A 10R DUT uses averages without the 20-sample skip. It keeps only
                            // two device-specific columns (indices depend on the device type) and
                            // limits the table to 2 rows.
                            if(!dutString.equals("10R") ) {
                                avgValues[i] = averageSteps(m, 20);
                                stdDevValues[i] = stdDevSteps(m, 20);
                            } else {
                                
                                if ((measurementDevice instanceof SpgStatBase) 
                                        || (measurementDevice instanceof SpgStat2301)) {
                                    arrayIndex_1 = 3;
                                    arrayIndex_2 = 9;
                                } else if (measurementDevice instanceof AdvancedFrontEnd) {
                                    arrayIndex_1 = 2;
                                    arrayIndex_2 = 6;
                                }
                                rowCount = 2;
                            
                                avgValues[i] = averageSteps(m, 0 );
                                stdDevValues[i] = stdDevSteps(m, 0 );
                                
                                double[][] tmp = new double[avgValues[i].length][];
                                double[][] tmp2 = new double[avgValues[i].length][];
                                for (int j = 0 ; j < avgValues[i].length; j++) {
                                    tmp[j] = new double[]{avgValues[i][j][arrayIndex_1],avgValues[i][j][arrayIndex_2]};
                                    tmp2[j] = new double[]{stdDevValues[i][j][arrayIndex_1],stdDevValues[i][j][arrayIndex_2]};
                                }
                                
                                avgValues[i] = tmp; 
                                stdDevValues[i] = tmp2;
                            }
                            
                            double[] avgCurrent = MathUtil.absValues(avgValues[i][2]);
                            for(double c: avgCurrent) {
                                // Each averaged current must stay within 10 % of the compliance
                                // range value for that setup. A range of 0 would divide by zero.
                                if ( (Math.abs(currentCompliance-c)*100/currentCompliance )>10) {
                                    pass.set(0, (boolean)false);
                                }
                            }
                            sCompliance[0].appendData(new double[]{currentCompliance,currentCompliance}, avgCurrent);
                            
                        }
                            
                        if(mode== 1) {                  //currentTest
                            avgValues[i] = averageSteps(m, 20);
                            stdDevValues[i] = stdDevSteps(m, 20);
                            
                            double[] voltageAtC =MathUtil.absValues(avgValues[i][1]);
                            for(double v: voltageAtC) {
                                // In current mode, every voltage must lie within 10 mV of 10 V.
                                if (Math.abs(10-v)>0.01) {
                                    pass.set(0, (boolean)false);       
                                }
                            }
                            sCompliance[0].appendData(MathUtil.absValues(avgValues[i][2]), voltageAtC);
                        }
                        
                        // String Builder for table
                        for (int j = 0; j < rowCount; j++) {
                            stringResults = stringResults + dutString + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][1][j], 3) + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][0][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][2][j], 2) + "\n";
                            
                            stringResultsStdDev = stringResultsStdDev + dutString + "\t" 
                                    + MathDspUtils.formatScientific(stdDevValues[i][1][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(stdDevValues[i][0][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(stdDevValues[i][2][j], 2) + "\n";
                            
                        }
                    }

                    String headerPanel = "DUT\tvoltCompl.\tvoltage\tcurrent";

                    DataStore.writeTextFile(rootSavePath,"ComplianceTestData" + "_" + id,"avgValues",headerPanel+"\n"+stringResults);
                    DataStore.writeTextFile(rootSavePath,"ComplianceTestData" + "_" + id,"stdDev",headerPanel+"\n"+stringResultsStdDev);
                    DataStore.saveSignalArray(rootSavePath, "ComplianceTestData" + "_" + id+"\\"+"ComplianceSignal", sCompliance);
                }
            };
            auswertung.start();
            try {
                // The test runs on its own thread but is joined at once, so the call blocks and
                // pass is final on return. If interrupted, the flag as it stands then is returned.
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }
        
        private boolean runFrontendRelaisTest(final String rootSavePath, final String id, final boolean showInfo) {
            final Vector pass;
            
            pass = new Vector();
            pass.add((boolean)true);
            
            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    String stringResults = "";
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    for (int i= 0 ; i < setupsSize; i++) {
                        int conf;
                        double[][] avgValues;
                        double[][][] expectedValues; //[U,I, MODE]
                        double absRelDiff_c;
                        double absRelDiff_ina;
                        double absRelDiff_tia;
                        PgStatSetup setup;
                        Matrix m = (Matrix) mats.get(i);
                        String measConfigString;
                        String s;
                        
                        setup = (PgStatSetup) setups.get(i);
                        
                        if( (s = extractMatSetup(m, setup))== null )
                            return;
                        
                        // Config codes map as 1→2pt, 2→4pt, 3→3pt, 4→3ptSE. Any other code fails
                        // the whole test and stops evaluation.
                        if((conf = setup.getMeasureConfig() )== 1)
                            measConfigString = "2pt";
                        else if(conf == 3)
                            measConfigString = "3pt";
                        else if(conf == 2)
                            measConfigString = "4pt";
                        else if(conf == 4)
                            measConfigString = "3ptSE";
                        else {
                            MathDspUtils.printTimestamped("Invalid measurement config");
                            pass.set(0,(boolean)false);
                            return;
                        }
                        
                        
                        avgValues = averageSteps(m, 10);
                        // A 1000 Ω DUT is assumed, which matches the expected 1 V and 1 mA in the
                        // panel label.
                        expectedValues = computePgStatExpectations(setup,1*1000);     //U, I; 
                        
                        //MeasConf Volt at C Volt I(INA) Current                        
                        stringResults = stringResults+ 
                                measConfigString+"\t"
                                +MathDspUtils.formatScientific(avgValues[1][0], 3)+"\t"
                                +MathDspUtils.formatScientific(avgValues[0][0],3)+"\t"     //volt
                                +MathDspUtils.formatScientific(avgValues[2][0],3)+"\t"; //volt current measure (TIA)
                        
                        absRelDiff_c = Statistics.absRelativeDifference(avgValues[1],expectedValues[0][0])[0];
                        absRelDiff_ina = Statistics.absRelativeDifference(avgValues[0],expectedValues[0][0])[0];
                        absRelDiff_tia = Statistics.absRelativeDifference(avgValues[2],expectedValues[1][0])[0];
                        
                        // Each path fails when it differs from its expectation by more than 25 %.
                        // An X marks the failing column, and the tabs keep the columns aligned.
                        if(absRelDiff_c > 25.00) {                          //compliance voltage defect
                            stringResults = stringResults+ "X";
                            pass.set(0, (boolean)false);
                        }
                        stringResults = stringResults+ "\t";
                        if(absRelDiff_ina > 25.00) {                        //INA defect
                            stringResults = stringResults+ "X";
                            pass.set(0, (boolean)false);
                        }
                        stringResults = stringResults+ "\t";
                        if(absRelDiff_tia > 25.00) {                       //TIA defect
                            stringResults = stringResults+ "X";
                            pass.set(0, (boolean)false);
                        }
                        stringResults = stringResults+ "\n";
                    }

                    String frameTitle = "Frontend Relais";
                    String panelLabel1 = "<html>Measurement Values | Expected: 1V, 1mA</html>";

                    String headerPanel1 = "MeasConf\tVolt.At C\tVoltage\tCurrent\tFail C\tFail INA\tFail TIA";
                    
                    if(showInfo)
                        DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, null, headerPanel1, null, stringResults, null);

                    DataStore.writeTextFile(rootSavePath, "Frontend_Relais" + "_" + id,"avgValues",headerPanel1+"\n"+stringResults);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }
        
        private boolean runInputBiasTest(final String rootSavePath,
                final double[] measValues, final double threshold,
                final boolean showInfo) {
            
            final Vector pass;
            
            pass = new Vector();
            pass.add((boolean)true);
            
            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    String stringResults;
                
                    stringResults = 
                                MathDspUtils.formatScientific(measValues[0]/1E7, 3)+"\t"
                                +MathDspUtils.formatScientific(measValues[1]/1E7 ,3) +"\t"; 
                    
                    double refInputBias;
                    
                    // Subtracting the base value from the bias value and dividing by 1E7 gives a
                    // current. For example, a difference of 1.5E-4 gives 15 pA. The test fails
                    // when the magnitude is above threshold.
                    refInputBias = (measValues[1]-measValues[0])/1E7;
                    stringResults = stringResults + 
                                MathDspUtils.formatScientific((refInputBias),3)+"\t";
                    
                    if(Math.abs(refInputBias)> threshold ) {
                        stringResults = stringResults+ "X";
                        pass.set(0, (boolean)false);
                    }

                    String frameTitle = "Reference inputBiasCurrents";
                    String panelLabel1 = "<html>Reference inputBiasCurrent. Expected ~15pA</html>";
                    String headerPanel1 = "Base Measurent [A]\tBias Measurement [A]"
                            + "\tbase corrected Bias [A]\tFail";
                    
                    // The constant false means showInfo is never used here, and the window is
                    // never shown.
                    if(false)
                        DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, null, headerPanel1, null, stringResults, null);

                    DataStore.writeTextFile(rootSavePath, "Ref_InputBias","values",headerPanel1+"\n"+stringResults);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }
    }
}
