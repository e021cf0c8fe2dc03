package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import javax.swing.JDialog;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.models.PolynomialFit;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener
{
	PGStatDevice measurementDevice;
	
	private String currentLabelPrefix = "Current [A] Ch ";
	
	ProgressDialog controller;
	
	String closeMessage = "close Multimeter connection / open Mux";
	
	//-------------------------------------------------------------------------
	
	// Helpers that evaluate calibration results from matrices of measured data.
	final class ResultEvaluator
	{
		/**
		 * Returns the mean of one voltage column after dropping its first samples. With gainOffset
		 * false it reads "Work voltage [V] Ch 2" and drops 5 samples. Otherwise it reads "Voltage
		 * [V]" and drops 30. If the label is absent, w2Voltage stays null and the length read
		 * throws NullPointerException.
		 */
		private static double meanWorkVoltage(Matrix m, boolean gainOffset)
		{
			double[] w2Voltage = null;
			String[] labels = m.getLabels();
			for(int i = 0; i < labels.length; ++i)
			{
				if(gainOffset == false)
				{
					if(labels[i].equals("Work voltage [V] Ch 2"))
					{
						w2Voltage = m.getColumn(i);
						break;
					}
				}
				else
				{
					if(labels[i].equals("Voltage [V]"))
					{
						w2Voltage = m.getColumn(i);
						break;
					}
				}
				
			}
			
			int dataLength = w2Voltage.length;
			
			int discardStart;
			
			if(gainOffset == false)
			{
				discardStart = 5;
			}
			else
			{
				discardStart = 30;
			}
			// subArray takes (array, count, start) here, so this keeps every sample from index
			// discardStart to the end. For example, 100 samples with 30 dropped leaves 70 samples
			// starting at index 30.
			double[] trimmed = MathUtil.subArray(w2Voltage, dataLength - discardStart, discardStart);
			double mean = Statistics.mean(trimmed);
			return mean;
		}
		
		/**
		 * Returns {expected voltages, expected currents, averaged voltages, averaged currents}.
		 * There is one expected entry per block, taken from column 0 of each expectation row.
		 * Averages drop the first 200 samples of every step.
		 */
		private double[][] buildExpectedValues(PgStatSetup setup, Matrix m, double rDut, boolean w2)
		{
			double[][] expectedValuesVoltage = computePgStatExpectations(setup, rDut)[0];
			double[][] expectedValuesCurrent = computePgStatExpectations(setup, rDut)[1];
			int stepNumber = setup.getTotalBlockCount();
			
			
			
			double[] vExp = new double[stepNumber];
			double[] cExp = new double[stepNumber];
			
			double[][] averages = averageSteps(m, 200);
			double[] avgVoltage = averages[0];
			double[] avgCurrent;
			
			// w2 selects the averaged second current channel instead of the first.
			if(w2 == false)
			{
				avgCurrent = averages[2];
			}
			else
			{
				avgCurrent = averages[3];
			}
			for(int i = 0; i < stepNumber; ++i)
			{
				// The tiny offsets keep expected values nonzero, so that later divisions by them
				// stay finite when a step expects exactly zero.
				vExp[i] = expectedValuesVoltage[i][0] - 1e-12;
				cExp[i] = expectedValuesCurrent[i][0] - 1e-15;
			}
			double[][] result = new double[][]{vExp, cExp, avgVoltage, avgCurrent};
			return result;
		}
		
		private static double fitAmplitude(Matrix m, double frequency, double fSample, int sampleCount)
		{
			double[] voltage = null;
			String[] labels;
			if((labels = m.getLabels()) != null)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].equals("Voltage [V]"))
					{
						voltage = m.getColumn(i);
						break;
					}
				}
			}
			// discard the first 50 samples:
			voltage = MathUtil.subArray(voltage, voltage.length-50, 50);
			SineFit sineFit = new SineFit();
			sineFit.setSampling(frequency, fSample, sampleCount);
			sineFit.accumulateSums(voltage);
			double amplitude = sineFit.getComplexAmplitude().abs();
			return amplitude;
		}
		
		/**
		 * For each candidate gain, scales y and subtracts it from x. It then fits a first-order
		 * polynomial to the difference, taken from slices around the middle of the data. The gain
		 * whose coefficient 0 has the smallest magnitude wins. Returns {index of that gain, that
		 * gain, its abs-relative-difference array, its difference array}. The index is stored as a
		 * double. setGains must not be empty.
		 */
		private static double[][] findBestGain(double[] x, double[] y, double[] setGains, int neglectEdge)
		{
			double[][] absRelDiff = new double[setGains.length][];// containts RFE of [x] and [y] multiplied with setGain for every setGain value
			double[][] diff = new double[setGains.length][];// containts difference between [x] and [y] multiplied with setGain for every setGain value
			
			double[] diffGain = new double[setGains.length];
			
			// neglect first and last sets
			
			double[] trimmedX;
			
			double[] tmpX = MathUtil.concat(
					(trimmedX = MathUtil.subArray(x, (x.length / 2) - neglectEdge, neglectEdge)),
					MathUtil.subArray(x, (x.length / 2) - neglectEdge, (x.length / 2) + 1 - neglectEdge));
			
			for(int j = 0; j < setGains.length; ++j)
			{
				double[] gainCorrected = MathUtil.multiply(y, setGains[j]);
				absRelDiff[j] = Statistics.absoluteRelativeDifference(x, gainCorrected);
				
				diff[j] = MathUtil.subtract(x, gainCorrected);
				
				double[] trimmedDiff;
				
				double[] tmpDiff = MathUtil.concat(
						(trimmedDiff = MathUtil.subArray(diff[j], (diff[j].length / 2) - neglectEdge, neglectEdge)),
						MathUtil.subArray(diff[j], (diff[j].length / 2) - neglectEdge, (diff[j].length / 2) + 1 - neglectEdge));
				
				PolynomialFit pol = new PolynomialFit(1, tmpX, tmpDiff);
				diffGain[j] = pol.getCoefficient(0);
			}
			
			int posBestGain = MathUtil.indexOfMinimum(MathUtil.absolute(diffGain));
			double bestGain = setGains[posBestGain];
			
			double[][] ret = new double[4][];
			
			ret[0] = new double[]{posBestGain};
			ret[1] = new double[]{bestGain};
			ret[2] = absRelDiff[posBestGain];
			ret[3] = diff[posBestGain];
			
			return ret;
		}
		
		/**
		 * Maps columns into a fixed 10-slot layout, keyed by the number of labels: 8, 10 or 7. Any
		 * other count, or an unmatched label, leaves the slot null. Slots 8 and 9 are only filled
		 * in the 10-column layout, and slot 5 is never filled in the 7-column layout.
		 */
		private double[][] mapColumns(Matrix mat)
		{
			double[][] ret = new double[10][];
			String[] labels;
			if((labels = mat.getLabels()).length == 8)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].startsWith("Current"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Counter"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].startsWith("Work"))
						ret[5] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
				}
			}
			else if(labels.length == 10)
			{
				// 0=step, 1=time, 2=voltage, 3=current, 4=counter-volt, 5=work-volt, 6=charge, 7=energy, 8=current-ch2, 9=w-volt-ch2
				for(int i = 0; i < labels.length; ++i)
				{
					// Branch order matters. The exact "Ch 1" current match must come before the
					// generic "Current ... Ch 2" test. "Work voltage [V] Ch 2" fails the exact
					// "Work voltage [V]" match and falls through to slot 9.
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].equals(currentLabelPrefix + "1"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Counter"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].equals("Work voltage [V]"))
						ret[5] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
					else if(labels[i].startsWith("Current") && labels[i].endsWith("Ch 2"))
						ret[8] = mat.getColumn(i);
					else if(labels[i].startsWith("Work") && labels[i].endsWith("Ch 2"))
						ret[9] = mat.getColumn(i);
				}
			}
			else if(labels.length == 7)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].equals(currentLabelPrefix +  "1"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Cell"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
				}
			}
			return ret;
		}
		
		/**
		 * Averages each step's samples. Step numbers are expected to start at 1 and rise by one;
		 * the number of steps is the largest step value. Returns {voltage, counter or cell
		 * voltage, current ch1, current ch2}. The ch2 array stays all zero when there is no ch2
		 * column. Only a missing Step column is checked; missing voltage or current columns are
		 * not.
		 */
		private double[][] averageSteps(Matrix m, int discardStart)
		{
			double[] steps = null;
			double[] voltage = null;
			double[] current = null;
			double[] current2 = null;
			double[] voltageAtC = null;
			double[][] dataSnip = new double[4][];
			String[] labels = m.getLabels();
			
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
				{
					current2 = m.getColumn(i);
				}
				else if(labels[i].equals("Step"))
				{
					steps = m.getColumn(i);
				}
				else if(labels[i].equals("Voltage [V]"))
				{
					voltage = m.getColumn(i);
				}
				else if(labels[i].equals(currentLabelPrefix +  "1"))
				{
					current = m.getColumn(i);
				}
				else if(labels[i].equals("Counter voltage [V]") || labels[i].equals("Cell voltage [V]"))
				{
					voltageAtC = m.getColumn(i);
				}
			}
			
			if(steps == null)
			{
				MathDspUtils.printTimestamped("No steps found in matrix in get_Avg_OfSteps.");
				return new double[0][];
			}
			
			int dataLength = m.getRowCount();
			
			int stepNumber = (int)MathUtil.max(steps);
			double[] avgVoltage = new double[stepNumber];
			double[] avgCurrent = new double[stepNumber];
			double[] avgCurrent2 = new double[stepNumber];
			
			double[] avgVoltageAtC = new double[stepNumber];
			int stepCounter = 1;
			int n0 = 0;
			for(int i = 0; i < dataLength; ++i)
			{
				// A step ends where the next step number first appears, or at the last row. The
				// slice covers the rows from n0 + discardStart up to i - 1. For example, a step
				// spanning rows 0..999 with discardStart 200 is averaged over rows 200..999. The
				// first discardStart rows after each boundary are discarded so settling is left
				// out.
				if(((int)steps[i] == stepCounter + 1) || i == (dataLength - 1))
				{
					// apply statistics function
					dataSnip[0] = MathUtil.subArray(voltage, i-n0 - discardStart, n0 + discardStart);
					
					dataSnip[1] = MathUtil.subArray(voltageAtC, i-n0 - discardStart, n0 + discardStart);
					dataSnip[2] = MathUtil.subArray(current, i-n0 - discardStart, n0 + discardStart);
					
					avgVoltage[stepCounter - 1] = Statistics.mean(dataSnip[0]);
					avgVoltageAtC[stepCounter - 1] = Statistics.mean(dataSnip[1]);
					avgCurrent[stepCounter - 1] = Statistics.mean(dataSnip[2]);
					
					if(current2 != null)
					{
						dataSnip[3] = MathUtil.subArray(current2, i-n0 - discardStart, n0 + discardStart);
						avgCurrent2[stepCounter - 1] = Statistics.mean(dataSnip[3]);
					}
					
					n0 = i;
					++stepCounter;
				}
			}
			double[][] ret = new double[4][];
			ret[0] = avgVoltage;
			ret[1] = avgVoltageAtC;
			ret[2] = avgCurrent;
			ret[3] = avgCurrent2;
			return ret;
		}
		/**
		 * Same slicing as averageSteps, but it yields standard deviations. It only recognises
		 * "Counter voltage [V]" for slot 1, and it does no check for a missing Step column.
		 */
		private double[][] stdDevSteps(Matrix m, int discardStart)
		{
			double[] steps = null;
			double[] voltage = null;
			double[] current = null;
			double[] current2 = null;
			double[] voltageAtC = null;
			double[][] dataSnip = new double[4][];
			String[] labels = m.getLabels();
			
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
					current2 = m.getColumn(i);
				if(labels[i].equals("Step"))
					steps = m.getColumn(i);
				if(labels[i].equals("Voltage [V]"))
					voltage = m.getColumn(i);
				if(labels[i].equals(currentLabelPrefix + "1"))
					current = m.getColumn(i);
				if(labels[i].equals("Counter voltage [V]"))
					voltageAtC = m.getColumn(i);
			}
			int dataLength = m.getRowCount();
			
			int stepNumber = (int)MathUtil.max(steps);
			
			int stepCounter = 1;
			int n0 = 0;
			double[] stdDevVoltage = new double[stepNumber];
			double[] stdDevCurrent = new double[stepNumber];
			double[] stdDevCurrent2 = new double[stepNumber];
			
			double[] stdDevVoltageAtC = new double[stepNumber];
			for(int i = 0; i < dataLength; ++i)
			{
				if(((int)steps[i] == stepCounter + 1) || i == (dataLength - 1))
				{
					// apply statistics function
					dataSnip[0] = MathUtil.subArray(voltage, i-n0 - discardStart, n0 + discardStart);
					
					dataSnip[1] = MathUtil.subArray(voltageAtC, i-n0 - discardStart, n0 + discardStart);
					dataSnip[2] = MathUtil.subArray(current, i-n0 - discardStart, n0 + discardStart);
					
					stdDevVoltage[stepCounter - 1] = Statistics.standardDeviation(dataSnip[0]);
					stdDevVoltageAtC[stepCounter - 1] = Statistics.standardDeviation(dataSnip[1]);
					stdDevCurrent[stepCounter - 1] = Statistics.standardDeviation(dataSnip[2]);
					
					if(current2 != null)
					{
						dataSnip[3] = MathUtil.subArray(current2, i-n0 - discardStart, n0 + discardStart);
						stdDevCurrent2[stepCounter - 1] = Statistics.standardDeviation(dataSnip[3]);
					}
					
					n0 = i;
					++stepCounter;
				}
			}
			double[][] ret = new double[4][];
			ret[0] = stdDevVoltage;
			ret[1] = stdDevVoltageAtC;
			ret[2] = stdDevCurrent;
			ret[3] = stdDevCurrent2;
			return ret;
		}
		
		/**
		 * Cuts input into dataLength / intervall consecutive slices of intervall samples. For
		 * example, 1000 samples at 100 give 10 slices starting at 0, 100, ..., 900. The last slice
		 * ends before the final sample.
		 */
		private static double[][] splitCycles(double[] input, int intervall)
		{
			int dataLength = input.length;
			int cycleCount = dataLength / intervall;
			int cycleIndex = 0;
			int n0 = 0;
			double[][] ret = new double[cycleCount][];
			for(int i = 1; i < dataLength; ++i)
			{
				
				if(((i % intervall) == 0 && i != 0) || i == (dataLength - 1))
				{
					ret[cycleIndex] = (MathUtil.subArray(input, i - n0, n0));
					
					++cycleIndex;
					n0 = i;
				}
			}
			return ret;
		}
		
		/**
		 * Derives per-step offset and gain from averaged step values against expected values
		 * (index 0 = voltage, 1 = current). Returns 14 arrays: {vExp, cExp}, then offset, gain and
		 * offset-corrected averages for voltage, counter voltage, current ch1 and current ch2. The
		 * ch2 entries are 0, null, null when no ch2 column exists.
		 */
		private double[][] offsetAndGainCorrect(Matrix m, double[][][] expectedValues, int discardValue)
		{
			double[] steps = null;
			double[] current2 = null;
			String[] labels = m.getLabels();
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
					current2 = m.getColumn(i);
				if(labels[i].equals("Step"))
					steps = m.getColumn(i);
			}
			int stepNumber = (int)MathUtil.max(steps);
			double[][] avgValues = averageSteps(m, discardValue);
			double[] avgVoltage = avgValues[0];
			double[] avgVoltageAtC = avgValues[1];
			double[] avgCurrent = avgValues[2];
			double[] avgCurrent2 = avgValues[3];
			
			
			double[] vExp = new double[stepNumber];
			double[] cExp = new double[stepNumber];
			for(int i = 0; i < stepNumber; ++i)
			{
				vExp[i] = expectedValues[0][i][0] - 1e-12;
				cExp[i] = expectedValues[1][i][0] - 1e-15;
			}
			// The offset is the average of the middle step. For example, 7 steps use index 3. The
			// epsilon keeps the offset-corrected value of that step from being exactly zero.
			double offset_Voltage = avgVoltage[(stepNumber - 1) / 2]  + 1e-12;
			double offset_VoltageAtC = avgVoltageAtC[(stepNumber - 1) / 2] + 1e-12;
			double offset_Current = avgCurrent[(stepNumber - 1) / 2] + 1e-15;
			double offset_Current2 = 0;
			
			double[] avgVoltage_OffsetCorrected = MathUtil.subtractScalar(avgVoltage, offset_Voltage);
			double[] avgVoltageAtC_OffsetCorrected = MathUtil.subtractScalar(avgVoltageAtC, offset_VoltageAtC);
			double[] avgCurrent_OffsetCorrected = MathUtil.subtractScalar(avgCurrent, offset_Current);
			double[] avgCurrent2_OffsetCorrected = null;
			
			// Gain is the offset-corrected average divided by the expected value, step by step.
			// vExp and cExp were shifted by epsilons so that no divisor is zero.
			double[] gain_Voltage = MathUtil.divide(avgVoltage_OffsetCorrected, vExp);
			double[] gain_VoltageAtC = MathUtil.divide(avgVoltageAtC_OffsetCorrected, vExp);
			double[] gain_Current = MathUtil.divide(avgCurrent_OffsetCorrected, cExp);
			double[] gain_Current2 = null;
			if(current2 != null)
			{
				offset_Current2 = avgCurrent2[(stepNumber - 1) / 2] + 1e-15;
				avgCurrent2_OffsetCorrected = MathUtil.subtractScalar(avgCurrent2, offset_Current2);
				gain_Current2 = MathUtil.divide(avgCurrent2_OffsetCorrected, cExp);
			}
			
			
			double[][] ret = new double[14][];
			ret[0] = vExp;
			ret[1] = cExp;
			ret[2] = new double[]{offset_Voltage};
			ret[3] = gain_Voltage;
			ret[4] = avgVoltage_OffsetCorrected;
			ret[5] = new double[]{offset_VoltageAtC};
			ret[6] = gain_VoltageAtC;
			ret[7] = avgVoltageAtC_OffsetCorrected;
			ret[8] = new double[]{offset_Current};
			ret[9] = gain_Current;
			ret[10] = avgCurrent_OffsetCorrected;
			ret[11] = new double[]{offset_Current2};
			ret[12] = gain_Current2;
			ret[13] = avgCurrent2_OffsetCorrected;
			
			return ret;
		}
	}
	
	//-----------------------------------------------------------------------------------
	
	
	enum TestType
	{
		DEVICE_ID,
		MAC_ADRESS,
		LOG_LUT,
		RE_INPUT_BIAS,
		VOLTAGE_GAINSTAGE_TEST,
		CTRLAMP_BW_TEST,
		CTRLAMP_INTEGRATOR_TEST,
		COMPLIANCE_TEST,
		TIA_CAPLOAD_CH1,
		TIA_CAPLOAD_CH2,
		DC_TEST,
		DC_TEST_CH2,
		AMPLITUDE_TEST,
		TIA_BW_TEST,
		PULSE_TEST,
		W2_BIAS_TEST,
		NTC_TEST,
		FRONTEND_RELAIS_TEST
	}
}
