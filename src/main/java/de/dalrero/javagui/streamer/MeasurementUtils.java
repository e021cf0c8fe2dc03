package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.triangulation.Delaunay;
import de.dalrero.mathdsp.mathdsp.triangulation.DelaunayException;
import de.dalrero.mathdsp.mathdsp.triangulation.Point;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineWave;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class MeasurementUtils
{
	public MeasurementUtils()
	{
		new Semaphore(1);
	}

	public static boolean startMeasurement(MeasurementSetup2 setup, Device device, MainController controller, MeasurementThread streamer)
	{
		int cmd[] = null;
		int timeOut = 1000;
		((Isx3Device2) device).clearBuffers();
		new CommandFactory();
		cmd = CommandFactory.startMeasurement();
		boolean checkSendCommand = false;
		if(!(checkSendCommand = controller.getCommLink().sendCommand(cmd)))
		{
			if(streamer != null)
			{
				streamer.setErrorCode(46);
				streamer.setCommand(cmd);
			}
			return false;
		}
		// Waits in 10 ms steps for at most about 1000 rounds, roughly 10 s, until the buffer holds
		// one sample per step of all sweeps together.
		while((((Isx3Device2) device).getFrequencies() == null || ((Isx3Device2) device).getFrequencies().length < MathUtil.sum(setup.getStepCounts()))
				&& timeOut-- > 0) MathDspUtils.sleepMillis(10);
		if(timeOut <= 0)
		{
			if(!checkSendCommand) streamer.setErrorCode(46);
			return false;
		}
		return true;
	}
	
	public static boolean sendMeasureSetup(MeasurementSetup2 setup, Device device, MainController controller, MeasurementThread streamer)
	{
		int cmd[] = null;
		double[] fMin = setup.getStartFrequencies(), fMax = setup.getStopFrequencies();
		int[] fSteps = setup.getStepCounts();
		int[] fScale = setup.getScaleTypes();
		double[] fPrec = setup.getPrecisions();
		double[] ampSetting = null;
		double[] ampUnitSetting = null;
		double[] pointDelay = setup.getPointDelays();
		double[] phaseSync = setup.getPhaseSyncs();
		boolean checkSetMeasurementSetup = true, checkSetParasiticParameters = true;
		
		new CommandFactory();
		
		ampSetting = setup.getAmplitudes();
		// Amplitudes are divided by 1000 in place, e.g. 500 becomes 0.5, and every command below
		// uses the scaled value.
		for(int currentAmp = 0; currentAmp < ampSetting.length; currentAmp++) ampSetting[currentAmp] = ampSetting[currentAmp] / 1000d;
		ampUnitSetting = setup.getAmplitudeUnits();
		
		
		
		int armFirmware = 20;	// fallback if the ARM version is unknown
		if(device.getFirmwareInfo() != null)
			armFirmware = device.getFirmwareInfo().getArmFirmware();
		
		// from firmware 43 on, a matching setup only needs its amplitudes updated
		if(armFirmware >= 43 && ((Isx3Device2) device).getSetup() != null && ((Isx3Device2) device).getSetup().isSameWithoutAmp(setup))
		{
			MeasurementSetup2 current_setup = ((Isx3Device2) device).getSetup();
			MeasurementSetup2 new_setup = setup;
			if(!MeasurementSetup2.isSameMeasurement(current_setup, new_setup))
			{
				int i=0;
				int idx=0;
				boolean sameSettings = true;
				
				/* check if all amplitudes in this measurement are the same
				 */
				for (i = 0; i < ampSetting.length; i++) {
					// Each entry is compared with its successor; the last index has none and is
					// skipped.
					if (i + 1 != ampSetting.length) {
						if (ampSetting[i] != ampSetting[i + 1] || ampUnitSetting[i] != ampUnitSetting[i + 1]) {
							// found 2 different amplitude, send different settings per step
							sameSettings = false;
							break;
						}
					}
				}
				if (sameSettings) {
					// A single row 0 command with sameSettings true sets one amplitude for the
					// whole setup.
					cmd = CommandFactory.setRowAmplitude(0, ampSetting[0], ampUnitSetting[0], sameSettings);
					//Send Measurement Parameters
					checkSetMeasurementSetup = controller.getCommLink().sendCommand(cmd);
					if(!checkSetMeasurementSetup)
					{
						if(streamer != null)
						{
							streamer.setErrorCode(34);
							streamer.setCommand(cmd);
						}
						return false;
					}
					return true;
				} else {
					// send separate amplitude per step
					for (i = 0; i < ampSetting.length; ++i) {
						int steps = setup.getStepCounts()[i];
						int j;
						for (j = 0; j < steps; ++j) {
							cmd = CommandFactory.setRowAmplitude(idx, ampSetting[i], ampUnitSetting[i], sameSettings);
							//Send Measurement Parameters
							checkSetMeasurementSetup = controller.getCommLink().sendCommand(cmd);
							if(!checkSetMeasurementSetup)
							{
								if(streamer != null)
								{
									streamer.setErrorCode(34);
									streamer.setCommand(cmd);
								}
								return false;
							}
							++idx;
						}
					}
					return true;
				}
			}
		}
		// Output is enabled before any sweep or scan is sent; on failure nothing else is sent.
		cmd = CommandFactory.enableOutput();
		checkSetMeasurementSetup = controller.getCommLink().sendCommand(cmd);
		if(!checkSetMeasurementSetup)
		{
			if(streamer != null)
			{
				streamer.setErrorCode(1);
				streamer.setCommand(cmd);
			}
			return false;
		}
		
		if(!setup.rawMode)
		{
			for (int i = 0; i < fPrec.length; i++) 
			{
				// Phase sync is on only when the setting is exactly 1.0.
				boolean  usePhaseSync = (phaseSync[i] == 1.0) ? true : false;
				// A single step with both frequency limits at zero is sent as fixed signal
				// parameters instead of a sweep.
				if((fMin[i] == 0) && (fMax[i] == 0) && (fSteps[i] == 1))
				{
					cmd = CommandFactory.setSignalParameters(fMin[i], fPrec[i], ampSetting[i]);
				} else {
					// devices with second version byte 'Y' take the amplitude unit in the sweep command
					if (takesAmplitudeUnit(controller)) {
						// The point delay is scaled by 1e6 and truncated, e.g. 0.0015 becomes
						// 1500.
						cmd = CommandFactory.buildFrequencyScanWithAmpUnit(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], ampSetting[i], (int) (pointDelay[i] * 1000000), usePhaseSync, ampUnitSetting[i]);
					} else {
						cmd = CommandFactory.buildFrequencyScanWithPhase(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], ampSetting[i], (int) (pointDelay[i] * 1000000), usePhaseSync);
					}
				}
				checkSetMeasurementSetup = controller.getCommLink().sendCommand(cmd);
				if(!checkSetMeasurementSetup)
				{
					if(streamer != null)
					{
						streamer.setErrorCode(2);
						streamer.setCommand(cmd);
					}
					return false;
				}
			}
		} else {
			for (int i = 0; i < setup.getRowCount(); i++) 
			{
				double[] row = setup.getRow(i);
				double FrequenciesDDS = row[0];
				double FrequenciesADC = row[1];
				// Raw rows are read by fixed column positions; columns 3, 4, 8 and 10 are not used
				// here.
				int SamplingCounts = (int)row[2];
				int FreqRepeatCount = (int)row[5];
				double FrequenciesDDS_est = row[6];
				double inAmplitude = row[7];
				int PLLFactorR = (int)row[9];
				double PointDelayY = row[11];
				
				System.out.println("=================================================");
			
				if(ampUnitSetting[i] == 1) {
					System.out.println("Amplitude[" + i + "]    = " + inAmplitude + " milli Ampere");	
				} else {
					System.out.println("Amplitude[" + i + "]    = " + inAmplitude + " milli Volt");
				}
				System.out.println("FrequenciesDDS[" + i + "]    = " + FrequenciesDDS);
				System.out.println("FrequenciesDDSest[" + i + "] = " + FrequenciesDDS_est);
				System.out.println("FrequenciesADC[" + i + "] = " + FrequenciesADC);
				System.out.println("FreqRepeatCount[" + i + "] = " + FreqRepeatCount);
				System.out.println("SamplingCounts[" + i + "] = " + SamplingCounts);
				// Samples divided by ADC frequency, e.g. 1000 samples at 10000 give 0.1.
				System.out.println("Measuring time [" + i + "] = " + SamplingCounts/FrequenciesADC);
				// Fewer than one signal period in the measuring window is printed with a
				// timestamp.
				if(1.0*SamplingCounts/FrequenciesADC*FrequenciesDDS<1.0)
				{
					MathDspUtils.printTimestamped("Period of Measuring [" + i + "] = " + 1.0*SamplingCounts/FrequenciesADC*FrequenciesDDS);
				} else 
				{
					System.out.println("Period of Measuring [" + i + "] = " + 1.0*SamplingCounts/FrequenciesADC*FrequenciesDDS);
				}
				
				// The PLL divider of this row is set on the device before its scan command is
				// sent.
				device.setPll(PLLFactorR);				
					// devices with second version byte 'Y' take the amplitude unit in the frequency scan command
					if (takesAmplitudeUnit(controller)) {
						cmd = CommandFactory.buildSweepCommandWithAmpUnit(FrequenciesDDS, inAmplitude/1000, SamplingCounts, FrequenciesADC, FreqRepeatCount, 0, PointDelayY, false, ampUnitSetting[i]);
					} else {
						cmd = CommandFactory.buildSweepCommand(FrequenciesDDS, inAmplitude/1000, SamplingCounts, FrequenciesADC, FreqRepeatCount, 0, PointDelayY, false);
					}
				checkSetMeasurementSetup = controller.getCommLink().sendCommand(cmd);
				if(!checkSetMeasurementSetup)
				{
					if(streamer != null)
					{
						streamer.setErrorCode(2);
						streamer.setCommand(cmd);
					}
					return false;
				}
			}
			
			if(controller.advancedMode)
			{
				cmd = CommandFactory.setParameterValue(1, setup.getTimeOffset());
				checkSetParasiticParameters = controller.getCommLink().sendCommand(cmd);
				// Parameter 2 is sent only if parameter 1 succeeded, so cmd on failure is always
				// the command that failed.
				if(checkSetParasiticParameters)
				{
					cmd = CommandFactory.setParameterValue(2, setup.getPhaseOffset());
					checkSetParasiticParameters = controller.getCommLink().sendCommand(cmd);
				}
				if(!checkSetParasiticParameters)
				{
					if(streamer != null)
					{
						streamer.setErrorCode(3);
						streamer.setCommand(cmd);
					}
					return false;
				}
			}
			System.out.println("==================================================================================================");
		}
		return true;
	}
	
	
	public static void addToGrid(Container cont, GridBagLayout gbl, Component c1, int x, int y, int width, int height, double weightx, double weighty)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
    	gbc.gridheight = height;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(c1, gbc);
		cont.add(c1);
	}
	
	
	public static void addToGridWithFill(Container cont, GridBagLayout gbl, Component c1, int x, int y, int width, int height, double weightx, double weighty, int fill, int anchor)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
    	gbc.gridheight = 1;
		gbc.weightx = weightx;
		gbc.weighty = 0d;
		gbc.fill = fill;
		gbc.anchor = anchor;
		gbl.setConstraints(c1, gbc);
		cont.add(c1);
	}
	
	public static double rawToVoltage(int raw)
	{
		// The low four bits are masked off; e.g. raw 0x8000 gives -6 + 32768 * 125 / 65536 = 56.5.
		return ((-6d) + (double) (raw & 0xFFF0) * (125d / 65536d));
	}
	
	public static double rawToTemperature(int raw)
	{
		// The low two bits are masked off; e.g. raw 0x8000 gives -46.85 + 87.86 = 41.01.
		return ((-46.85) + (double) (raw & 0xFFFC) * (175.72 / 65536d));
	}
	
	public static int putFloat(int cmd[], int startPoint, double doubleValue)
	{
		final int value = Float.floatToIntBits((float) doubleValue);
		return putInt(cmd, startPoint, value);
	}
	
	public static int putFloat(int cmd[], int startPoint, int intValue)
	{
		// The int is converted to a float first, so the float's bit pattern is written, not the
		// integer itself.
		final int value = Float.floatToIntBits(intValue);
		return putInt(cmd, startPoint, value);
	}
	
	/**
	 * Writes four bytes big-endian and returns the index after the last byte written, so calls can
	 * be chained.
	 */
	public static int putInt(final int cmd[], int startPoint, final int valueAsIntBits)
	{
		// The unsigned shift already leaves only the top byte, so no mask is needed.
		cmd[startPoint++] = valueAsIntBits >>> 24;
		cmd[startPoint++] = (valueAsIntBits >> 16) & 0xFF;
		cmd[startPoint++] = (valueAsIntBits >> 8) & 0xFF;
		cmd[startPoint++] = valueAsIntBits & 0xFF;
		return startPoint;
	}
	
	// writes the eight bytes of the double big-endian, always starting at index 3
	public static int putDouble(int cmd[], int startPoint, final double doubleValue)
	{
		final long bits = Double.doubleToLongBits(doubleValue);
		int index = 3;
		cmd[index++] = (int) ((bits >> 56) & 0xFF);
		cmd[index++] = (int) ((bits >> 48) & 0xFF);
		cmd[index++] = (int) ((bits >> 40) & 0xFF);
		cmd[index++] = (int) ((bits >> 32) & 0xFF);
		cmd[index++] = (int) ((bits >> 24) & 0xFF);
		cmd[index++] = (int) ((bits >> 16) & 0xFF);
		cmd[index++] = (int) ((bits >> 8) & 0xFF);
		cmd[index++] = (int) (bits & 0xFF);
		return index;
	}

	public static double[] interpolateLinear(double[] samples, double[] values, double query[])
	{
		double eval[] = new double[query.length];
		for(int i=0; i<query.length; i++)
		{
			boolean isExistInterval = false;
			// With one sample only an exact match yields a value; every other query is out of
			// range.
			if(samples.length == 1)
			{
				if(query[i] == samples[0]) 
				{
					isExistInterval = true;
					eval[i] = values[0];
				}
			}
			for(int j=0; j < samples.length-1; j++)
			{
				double ll = 0, rr = 0;
				ll = samples[j] - query[i];		// Interval Left Side
				rr = samples[j+1] - query[i];	// Interval Right Side
				// An exact hit on a sample takes that sample's value; an inner sample matches two
				// intervals with the same result.
				if(ll == 0)
				{
					isExistInterval = true;
					eval[i] = values[j];
					continue;
				}
				if(rr == 0)
				{
					isExistInterval = true;
					eval[i] = values[j+1];
					continue;
				}
				if(ll < 0 & rr > 0)
				{
					isExistInterval = true;
					// Fraction of the way across the interval, e.g. samples 10 and 20 with query
					// 15 give ll -5, rr 5, ratio 0.5.
					double ratio = (0 - ll)/(-ll + rr);
					eval[i] = (1-ratio) * values[j] + ratio * values[j+1];
				}
			}
			// The first query outside all intervals stops the loop; it and all later entries stay
			// 0.
			if(!isExistInterval)
			{
				System.out.println("Out of Frequency Range!");
				return eval;
			}
		}
		return eval;
	}

	public static double[] interpolateLogLinear(double[] samples, double[] values, double query[])
	{
		double eval[] = new double[query.length];
		for(int i=0; i<query.length; i++)
		{
			boolean isExistInterval = false;
			if(samples.length == 1)
			{
				if(query[i] == samples[0]) 
				{
					isExistInterval = true;
					eval[i] = values[0];
				}
			}
			for(int j=0; j < samples.length-1; j++)
			{
				double ll = 0, rr = 0;
				ll = samples[j] - query[i];		// Interval Left Side
				rr = samples[j+1] - query[i];	// Interval Right Side
				if(ll == 0)
				{
					isExistInterval = true;
					eval[i] = values[j];
					continue;
				}
				if(rr == 0)
				{
					isExistInterval = true;
					eval[i] = values[j+1];
					continue;
				}
				// values[j] must be nonzero because its logarithm is taken; samples and query must
				// be positive for the same reason.
				if(ll < 0 & rr > 0 & values[j] != 0)
				{
					isExistInterval = true;
					
					//using natural log
					ll = Math.log(samples[j]) - Math.log(query[i]);		// Interval Left Side
					rr = Math.log(samples[j+1]) - Math.log(query[i]);	// Interval Right Side
					
					double ratio = (0 - ll)/(-ll + rr);
					// Interpolates linearly in log space, e.g. values 1 and 100 at the log
					// midpoint give 10.
					eval[i] = Math.exp((1-ratio) * Math.log(values[j]) + ratio * Math.log(values[j+1]));
				}
			}
			if(!isExistInterval)
			{
				System.out.println("Out of Frequency Range!");
				return eval;
			}
		}
		return eval;
	}
	
	/**
	 * 
	 * @param X x-coordinates[n]
	 * @param Y y-coordinates[n]
	 * @param interpolant z-coordinates[n]
	 * @param Xnew interpolated x-coordinates[m]
	 * @param Ynew interpolated y-coordinates[m]
	 * @return z-coordinates[m]
	 */
	public static double[] interpolateDelaunay(double[] X, double[] Y, double[] interpolant, double[] Xnew, double[] Ynew)
	{
		List pointSetGrid = new ArrayList();
		List pointSet = new ArrayList();
		
		/*  Delaunay Interpolation to Arb. timesamples  */
		for(int i=0; i< interpolant.length; i++) pointSet.add(new Point(X[i], Y[i]));
		// A failed triangulation is only printed, and interpolation still runs on the
		// untriangulated object.
		Delaunay d = new Delaunay(pointSet);
		try {
			d.triangulate(); 
		} catch (DelaunayException e) { 
			e.printStackTrace();
		} 
		for(int i=0; i< Xnew.length; i++) pointSetGrid.add(new Point(Xnew[i], Ynew[i]));
		return d.interpolate(interpolant, pointSetGrid);
	}
	
	/**
	 * Estimates an Rs and Cs equivalent circuit of the data using ordinary least squares
	 * @param spec the measurement frequency spectrum
	 * @return Rs and Cs
	 */
	public static double[] estimateSeriesRc(FrequencySpectrum spec)
	{
		double[] f = spec.getFrequencies();
		int n = f.length;
		Complex[] Y = spec.phasors;
		Matrix b = new Matrix(2*n, 1);
		// The first n rows fit Re(1/Y) to x0 and the last n rows fit Im(1/Y) to x1 * 2 * pi * f,
		// solved through the normal equations.
		Matrix A = new Matrix(2*n, 2);
		Complex ones = new Complex(1.0, 0.0);
		for(int i = 0; i < n; ++i)
		{
			A.set(i, 0, 1.0);
			A.set(n+i, 0, 0.0);
			A.set(i, 1, 0.0);
			A.set(n+i, 1, 2*Math.PI*f[i]);
			Complex tmp = ones.divide(Y[i]);
			b.set(i, 0, tmp.getReal());
			b.set(n+i, 0, tmp.getImag());
		}
		Matrix AT = A.transpose();
		Matrix AA = AT.times(A);
		double x[] = null;
		try
		{
			x = AA.solve(AT.times(b).getColumn(0));
		} catch (Exception e)
		{
			e.printStackTrace();
			return new double[]{ Double.NaN, Double.NaN };
		}
		double qPar = x[1];
		double rSer = Math.abs(1.0/x[0]);
		double cPar = Math.abs(qPar);
		return new double[]{ rSer, cPar };
	}
	
	/**
	 * Runs common spectrum processing steps
	 * @param values
	 * @param fs
	 * @return Magnitude and phase-spectrum
	 */
	public static Matrix computeSpectrum(double[] values, double fs)
	{
		int n = values.length;
		// Bin spacing, e.g. fs 1000 and 500 values give 2 Hz; only the first n/2 bins are
		// returned.
		double dF = fs/n;
		Complex[] data = new Complex[n];
		Matrix result = new Matrix(n/2, 3);
		
		for(int i=0; i<n; i++) data[i] = new Complex(values[i], (double) 0);
		
		// Lengths that are a power of two use radix-2; all others go through Bluestein.
		if(n == MathFunctions.previousPowerOfTwo(n)) fftRadix2(+1, data, n);
		else fftBluestein(+1, data);
		
		for(int i = 0; i < n/2; i++)
		{
			result.set(i, 0, i*dF);
			// Scaling by 2/n turns a bin into the one-sided amplitude of its sine.
			result.set(i, 1, data[i].getAbs()*2/n);
			result.set(i, 2, data[i].phase());
		}
		
		result.setColumnName(0, "frequency");
		result.setColumnName(1, "abs");
		result.setColumnName(2, "phi(?");
		
		return result;
	}
	
	/**
	 * Runs common spectrum processing steps and pads zeros if necessary
	 * @param values_
	 * @param fs
	 * @return Magnitude and phase-spectrum
	 */
	public static Matrix computeSpectrumPadded(double[] values_, double fs, int numFrequencyPoints)
	{
		double[] values = values_;
		
		if(numFrequencyPoints <= values.length)
			return computeSpectrum(values, fs);
				
		int nOriginal = values.length;
		
		// pad data with zeros to reach number of desired frequency points
		int repeats = (int)Math.ceil((double)numFrequencyPoints/values.length);
		double[] tmp =new double[repeats*values.length];
		for(int k=0; k<tmp.length; k++) if(k<values.length) tmp[k]=values[k]; else tmp[k]=0.0;
		values = tmp;
		int n = tmp.length;
		
		double dF = fs/n;
		Complex[] data = new Complex[n];
		Matrix result = new Matrix(n/2, 3);
		
		for(int k=0; k<n; k++) data[k] = new Complex(values[k], (double) 0);
		if(n == MathFunctions.previousPowerOfTwo(n)) fftRadix2(+1, data, n);
		else fftBluestein(+1, data);
		for(int k = 0; k < n/2; k++)
		{
			result.set(k, 0, k*dF);
			// Normalised by the original length, so the added zeros do not lower the amplitudes.
			result.set(k, 1, data[k].getAbs()*2/nOriginal);
			result.set(k, 2, data[k].phase());
		}
		
		result.setColumnName(0, "frequency");
		result.setColumnName(1, "abs");
		result.setColumnName(2, "phi(?");
		
		return result;
	}
	
	/**
     * Compute the FFT of x[], assuming its length is a power of 2
     * @param sign "+1" for forward FFT, "-1" for inverse FFT
     * @param x the discrete data values
     */
	private static void fftRadix2(final int sign, Complex[] x, final int length)
	{
		int m = length;

		// bit reversal permutation
		bitReversePermute(x, m);

		// butterfly fft
		fftButterflies(sign, x, m, 0);

		// adjust normalization if performing inverse FFT
		if (sign == -1) for (int i = 0; i < m; i++) x[i] = x[i].divide(m);
	}

    /**
     * Reorders the first length entries of x into bit-reversed index order.
     * @param x the data
     * @param length number of entries to reorder
     */
	private static void bitReversePermute(Complex[] x, int length)
	{
		int n = length;
		int halfn = n / 2;
		// j runs through i in bit-reversed order; pairs where j equals i are swapped with
		// themselves.
		for (int i = 0, j = 0; i < n; i++)
		{
			if (j >= i)
			{
				Complex tmp = x[j];
				x[j] = x[i];
				x[i] = tmp;
			}

			// create (j + 1) in bit-reversed order
			int m = halfn;
			while (m > 0 && j >= m)
			{
				j -= m;
				m /= 2;
			}
			j += m;
		}
	}

    /**
     * Perform the butterfly calculations in fft
     * @param sign
     * @param x the data
     * @param length length of data, must be power of two
     */
	private static void fftButterflies(final int sign, Complex[] x, int length, int mstart)
	{
		int n = length;
		// initialize constants
		Complex w = new Complex();
		float theta = -(float) (sign * Math.PI);
		Complex temp = new Complex();
		// q is the half-width of the butterflies and doubles each pass: 1, 2, 4 while p = 2q.
		for (int q = 1, p = 2; q < n; q = p, p += q)
		{
			float omegas = theta / q;
			float omega = 0.0f;
			for (int k = 0; k < q; k++)
			{
				w.set((float) Math.cos(omega), (float) Math.sin(omega));
				for (int a = k, b = k + q; a < n; a += p, b += p)
				{
					temp = x[b].multiply(w);
					x[b] = x[a].subtract(temp);
					x[a] = x[a].add(temp);
				}
				omega += omegas;
			}
		}
	}

	/**
	 * Computes magnitude and phase of y against the time template x at the query frequencies
	 * @param x time template (n)
	 * @param y any other signal (n)
	 * @param query (m)
	 * @return the frequency, abs and phase (m)
	 */
	public static Matrix computeAtFrequencies(double[] x, double[] y, double[] query)
	{
		Matrix res = new Matrix(query.length, 3);
		
		for(int row = 0; row < query.length; row++)
		{
			SineWave s = new SineWave(x, y, query[row]);
			res.set(row, 0, query[row]);
			res.set(row, 1, s.getAmplitude());
			res.set(row, 2, s.getPhaseDegrees());
		}
		
		return res;
	}
	
	/*
     * compute the FFT of x[], assuming its length is arbitrary
     */
	private static void fftBluestein(final int sign, Complex[] x)
	{
		int n = x.length;

		Complex w = new Complex(Math.cos(-2 * Math.PI / n), Math.sin(-2 * Math.PI / n)); // w = exp(-2*pi*i/n);

		// chirp b[k] = w^(k^2/2) for k = -(n-1) .. n-1
		Complex[] b = new Complex[2 * n - 1];
		for (int i = 0; i < b.length; i++)
			b[i] = w.pow((-n + 1 + i) * (-n + 1 + i) * 0.5);

		// zero-padded input times chirp, and reciprocal chirp
		Complex[] xp = new Complex[(int) (Math.pow(2, Math.ceil(Math.log(2 * n - 1) / Math.log(2))))];
		Complex[] ichirpp = new Complex[(int) (Math.pow(2, Math.ceil(Math.log(2 * n - 1) / Math.log(2))))];

		for (int i = 0; i < ichirpp.length; i++)
		{
			if (i < n) xp[i] = x[i].multiply(b[n - 1 + i]); else xp[i] = new Complex(0, 0);
			if (i < 2 * n - 1) ichirpp[i] = new Complex(1, 0).divide(b[i]); else ichirpp[i] = new Complex(0, 0);
		}
		fftRadix2(1, xp, xp.length);
		fftRadix2(1, ichirpp, ichirpp.length);
		Complex[] r = new Complex[xp.length];

		for (int i = 0; i < r.length; i++)
		{
			r[i] = xp[i].multiply(ichirpp[i]);
		}

		fftRadix2(-1, r, r.length);

		for (int i = 0; i < n; i++)
		{
			// The outputs sit at offset n - 1 of the convolution and are multiplied by the chirp
			// once more.
			x[i] = r[n - 1 + i].multiply(b[n - 1 + i]);
		}
	}
	
	public static double foldFrequency(double frequency, double samplingFrequency)
	{
		double ret = frequency;
		
		while(ret > samplingFrequency/2.0) ret = Math.abs(ret - samplingFrequency);
		
		return ret;
	}
	
	/**
	 * 
	 * @param dirPath
	 * @return the File object to latest modified file, null if no file exists
	 */
	public static File findLatestFile(String dirPath)
	{
		 File dir = new File(dirPath);
		 File[] files = dir.listFiles();
		 // listFiles gives null when the path is not a readable directory, so this returns null
		 // for that and for an empty directory.
		 if (files == null || files.length == 0)
			 return null;
		 
		 File lastModifiedFile = files[0];
		 // On equal modification times the file found first is kept.
		 for (int i = 1; i < files.length; i++)
			 if (lastModifiedFile.lastModified() < files[i].lastModified())
				 lastModifiedFile = files[i];
		 
		 return lastModifiedFile;
	}
	
	/**
	 * Converts a string measure mode to its integer code
	 * @param measureModeName
	 * @return an integer code representing this mode, -1 if bad input
	 */
	public static int measureModeToCode(String measureModeName)
	{
		// Matching is exact and case-sensitive; a null name throws NullPointerException.
		if(measureModeName.equals("Impedance")) 				return 2;
		if(measureModeName.equals("Kinetic")) 					return 3;
		if(measureModeName.equals("Conductivity")) 				return 4;
		if(measureModeName.equals("Impedance Tomography"))		return 5;
		if(measureModeName.equals("EFP"))						return 6;
		if(measureModeName.equals("EFP + Stim"))				return 7;
		if(measureModeName.equals("EIS"))						return 8;
		if(measureModeName.equals("Timedata"))					return 9;
		
		return -1;
	}

	/**
	 * Converts a measure mode code to a corresponding string
	 * @param measureMode
	 * @return the string representation of the code, "Unknown" if bad input
	 */
	public static String codeToMeasureMode(int measureMode)
	{
		if(measureMode == 2) 				return "Impedance";
		if(measureMode == 3) 				return "Kinetic";
		if(measureMode == 4) 				return "Conductivity";
		if(measureMode == 5)				return "Impedance Tomography";
		if(measureMode == 6)				return "EFP";
		if(measureMode == 7)				return "EFP + Stim";
		if(measureMode == 8)				return "EIS";
		if(measureMode == 9)				return "Timedata";
		
		return "Unknown";
	}

	/**
	 * Converts a string TEER level to its integer code
	 * @param measureModeName
	 * @return an integer code representing this level, -2 if bad input
	 */
	public static int teerLevelToCode(String measureModeName)
	{
		if(measureModeName.equals("Low TEER")) 				return 0;
		if(measureModeName.equals("Medium TEER")) 			return 1;
		if(measureModeName.equals("High TEER")) 			return 2;
		if(measureModeName.equals("Combined"))				return 3;
		// Advanced uses -1, which is why bad input returns -2.
		if(measureModeName.equals("Advanced"))				return -1;
		
		return -2;
	}

	/**
	 * Converts a TEER level code to a corresponding string
	 * @param measureMode
	 * @return the string representation of the code, "Unknown TEER" if bad input
	 */
	public static String codeToTeerLevel(int measureMode)
	{
		if(measureMode == 0) 				return "Low TEER";
		if(measureMode == 1) 				return "Medium TEER";
		if(measureMode == 2)				return "High TEER";
		if(measureMode == 3)				return "Combined";
		if(measureMode == -1)				return "Advanced";
		
		return "Unknown TEER";
	}
	

	/**
	 * Devices whose firmware version carries the letter 'Y' (0x59) in its low byte take the amplitude
	 * unit in the sweep and frequency scan commands. The version is the ARM firmware word of the
	 * connected device id; without a device id the command without amplitude unit is used.
	 */
	static boolean takesAmplitudeUnit(final MainController controller)
	{
		if (controller.getConnection() == null || controller.getConnection().getDeviceId() == null)
		{
			return false;
		}
		return (controller.getConnection().getDeviceId().getArmFirmware() & 0xFF) == 'Y';
	}
}
