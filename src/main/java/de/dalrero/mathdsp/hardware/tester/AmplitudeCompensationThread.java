/*
 * Runs an amplitude compensation sweep: for each frequency and set amplitude it configures the
 * device, streams samples into per-channel signals and takes each channel's sine fit amplitude.
 * Parameters are parsed from the listener's dialog fields and written back into the listener as
 * the run proceeds. Per frequency, a linear fit of measured against set amplitude is plotted with
 * its relative residuals, and an inverse fit gives gain and offset stored in one matrix row. At
 * the end these are plotted against frequency and the last frequency's values are shown in a small
 * window.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * Thread that runs the amplitude compensation measurement and plots the results.
 */
final class AmplitudeCompensationThread extends Thread {
	/**
	 * Listener holding the sweep parameters and input fields.
	 */
	private AmplitudeCompensationListener listener;

	AmplitudeCompensationThread(AmplitudeCompensationListener settingImportListener, String threadName) {
		super(threadName);
		this.listener = settingImportListener;
	}

	@Override
	public final void run() {
		/* frequncy data measureSignals */
		double[] frequency;
		double[] sampleFrequency;
		int[] fsampleCount;

		/* regression values */
		Matrix regressionMatrixLin;
		double[] tmpLin;
		// Holds the inverse fit of the latest frequency; after the loop it supplies the values
		// shown in the compensation window.
		double[] ddsCalValues = null;

		/* plotter settings */
		PlotWindow timeDataPlotter = new PlotWindow();
		timeDataPlotter.setDebug(true);
		PlotWindow fitResultsPlotter = new PlotWindow();
		fitResultsPlotter.setDebug(true);
		fitResultsPlotter.addEmptyPlotter(); /* create 2 different plotter */
		fitResultsPlotter.addEmptyPlotter();
		PlotWindow fitParameterPlotter = new PlotWindow();
		fitParameterPlotter.setDebug(true);
		fitParameterPlotter.addEmptyPlotter();
		fitParameterPlotter.addEmptyPlotter();
		PlotWindow DifferencePlotter = new PlotWindow();
		DifferencePlotter.setDebug(true);
		DifferencePlotter.addEmptyPlotter();
		DifferencePlotter.addEmptyPlotter();
		DifferencePlotter.addEmptyPlotter();

		// A non-numeric entry throws NumberFormatException here and ends the thread after the plot
		// windows exist but before any device command is sent.
		this.listener.vSetIncrement = Double.parseDouble(this.listener.vSetIncrementField.getText());
		this.listener.sampleFrequencyField.getText();
		this.listener.excitationFrequencySteps = Integer.parseInt(this.listener.excitationFrequencyStepsField.getText());
		this.listener.excitationFrequencyMin = Double.parseDouble(this.listener.excitationFrequencyMinField.getText());
		this.listener.excitationFrequencyMax = Double.parseDouble(this.listener.excitationFrequencyMaxField.getText());

		/* compute vSet parameters */
		double[] signalAmps;

		/* Create measurement frequencies */
		frequency = MathUtil.logspace(this.listener.excitationFrequencyMin,
				this.listener.excitationFrequencyMax, this.listener.excitationFrequencySteps);
		sampleFrequency = new double[frequency.length];
		fsampleCount = new int[frequency.length];
		// One row per frequency: frequency, inverse-fit gain, and inverse-fit offset times 100.
		regressionMatrixLin = new Matrix(frequency.length, 3);
		/* fixed sampling parameters for every frequency */
		for (int i = 0; i < frequency.length; i++) {
			// Fixed 500000 Hz and 50000 samples, i.e. 0.1 s of data per acquisition, independent
			// of the excitation frequency.
			sampleFrequency[i] = 500000;
			fsampleCount[i] = 50000;
		}

		// Set amplitudes from 0 to 0.01 in vSetIncrement steps; its length sets the inner loop
		// count and the second progress bar's range.
		signalAmps = MathUtil.rangeByIncrement(0, 0.01, this.listener.vSetIncrement);

		/* Set up progress bar panel */
		JFrame JFrameProgressbar = new JFrame();
		JFrameProgressbar.setSize(500, 150);
		JFrameProgressbar.setTitle("Files done");

		JPanel JPanelProgressbar = new JPanel(new GridBagLayout());

		/* create Progress panels */
		JProgressBar jPBSteps = new JProgressBar(0, this.listener.excitationFrequencySteps);
		JProgressBar jPBdac = new JProgressBar(0, signalAmps.length);

		jPBSteps.setValue(0);
		jPBSteps.setStringPainted(true);
		jPBdac.setValue(0);
		jPBdac.setStringPainted(true);
		/* add progress bar panels to gui */
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel("<html>frequency</html>"), 0, 0);
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel(Double.toString((this.listener.excitationFrequencyMin / 1000.0)) + "kHz <"), 1, 0);
		MathDspUtils.addToGridBag(JPanelProgressbar, jPBSteps, 2, 0);
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel("< " + Double.toString((this.listener.excitationFrequencyMax / 1000.0)) + "kHz"), 3, 0);
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel("<html>Amp<sub>Set</sub></html>"), 0, 1);
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel("0A <"), 1, 1);
		MathDspUtils.addToGridBag(JPanelProgressbar, jPBdac, 2, 1);
		MathDspUtils.addToGridBag(JPanelProgressbar, new JLabel("< 0.01A"), 3, 1);
		JFrameProgressbar.add(JPanelProgressbar);
		JFrameProgressbar.setVisible(true);

		/* collect active channels */
		int channelCount = 0;
		// Rebuilt from zero so unchecked boxes clear their bits; with boxes 0 and 4 checked the
		// mask becomes 1 | 16 = 17 and channelCount 2.
		this.listener.channelMask = 0;
		for (int i = 0; i < this.listener.channelBoxes.length; i++) {
			if (this.listener.channelBoxes[i].isSelected()) {
				this.listener.channelMask |= (1) << i;
				channelCount++;
			}
		}

		/* add time data plotter component */
		timeDataPlotter.showWindow();

		// The first index is the position among selected channels, not the box index: with mask
		// 17, box 4 is stored at index 1.
		Signal[][][] signals = new Signal[channelCount][frequency.length][signalAmps.length];

		for (int f = 0; f < frequency.length; f++) {
			for (int ampIndex = 0; ampIndex < signalAmps.length; ampIndex++) {
				int j1 = 0;
				/* Prepare empty signals */
				for (int i = 0; i < this.listener.channelBoxes.length; i++) {
					if (((this.listener.channelMask >> i) & 1) != 0) {
						// Capacity is samples per acquisition times the number of register values,
						// 50000 × 1 with the listener's single register.
						signals[j1][f][ampIndex] = new Signal(fsampleCount[f] * this.listener.registerValues.length);
						signals[j1][f][ampIndex].setBufferSize(1000);
						// Named by set amplitude so traces in the time plot can be told apart.
						signals[j1][f][ampIndex].setName(Double.toString(signalAmps[ampIndex]));
						j1++;
					}
				}
			}
		}

		for (int f = 0; f < frequency.length; f++) {
			/* collects the fitted amplitudes for this frequency */
			Signal sineFitSignal = new Signal();
			{
				jPBSteps.setString(Double.toString(frequency[f] / 1000.0) + "kHz");

				for (int ampIndex = 0; ampIndex < signalAmps.length; ampIndex++) {
					/* set targetSampleCount */
					this.listener.running = true;
					// Listener fields are reloaded on every amplitude step because the command
					// builders below read them.
					this.listener.sampleFrequency = sampleFrequency[f];
					this.listener.sampleCount = fsampleCount[f];
					// Replaces the requested rate with the one computed back from its divider; the
					// sine fit command, the time axis and the SineFit then use this value.
					this.listener.sampleFrequency = EitDevice.computeSampleFrequencyFromDivider(EitDevice.computeDividerFromSampleFrequency(this.listener.sampleFrequency));

					jPBdac.setString(Double.toString(signalAmps[ampIndex]) + "A");

					/* temporary storage for data acquisition */
					int[] currentSignalPos = new int[(channelCount)];
					{
						int j1 = 0;
						for (int i = 0; i < this.listener.channelBoxes.length; i++) {
							if (((this.listener.channelMask >> i) & 1) != 0) {
								currentSignalPos[j1] = 0;
								// Registers each preallocated signal with the time plot before it
								// fills, so the repaint after acquisition shows the new data.
								timeDataPlotter.updateSignal(0, signals[j1][f][ampIndex]);
								j1++;
							}
						}
					}

					// Commands go out in a fixed order: reset, burst mode, streaming, channel
					// mask, sine parameters, switch, output source, then the multiplexer
					// registers; the start trigger is sent only after the buffers are set up and
					// drained.
					this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildResetCommand());

					this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildBurstCommand(this.listener.mode));

					this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildStreamCommand(this.listener.running));
					this.listener.owner.owner.send(EitDevice.buildActiveChannelMaskCommand(this.listener.channelMask));
					this.listener.owner.owner.send(EitDevice.buildSineFitCommand(frequency[f], this.listener.sampleFrequency, signalAmps[ampIndex], this.listener.sampleCount));
					this.listener.owner.owner.send(EitDevice.buildSwitchEnableCommand(true));
					this.listener.owner.owner.send(EitDevice.buildOutputOptionCommand(EitDevice.SOURCE_ONE));

					/* program multiplexer */
					for (int i = 0; i < this.listener.registerAddresses.length; i++) {
						this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildChannelCommand(this.listener.registerAddresses[i], this.listener.registerValues[i]));
					}

					// Sets up one stack buffer per register value; the loop that follows discards
					// any amplitude data left over so it cannot mix into this step.
					this.listener.owner.owner.eitDevice.initStackBuffers(this.listener.registerValues.length, 1);
					/* clear Buffer */
					while (this.listener.owner.owner.eitDevice.pollAmplitudeData() != null) {

					}

					/* trigger signal generator */
					this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildMeasureStartCommand(true));

					/* start data acquisition */
					double time = 1 / this.listener.sampleFrequency;

					// Sample period for the time axis is 1 / sampleFrequency, about 2 µs at 500000
					// Hz. Acquisition continues only while the tester's amplitude compensation
					// button stays selected; deselecting it ends early and the fit then sees a
					// partly filled signal. Empty polls wait 10 ms.
					while (this.listener.owner.owner.amplitudeCompensationButton.isSelected()) {
						double[] timeData;

						if ((timeData = this.listener.owner.owner.eitDevice.pollAmplitudeData()) == null) {
							MathDspUtils.sleepMillis(10);
							continue;
						}
						// Each polled array carries one value per selected channel in compact
						// order, so element i goes to signals[i] and all positions advance
						// together.
						for (int i = 0; i < channelCount; i++) {
							/* scale hardware adc values */
							double currentTime = currentSignalPos[i] * time;

							signals[i][f][ampIndex].setXAt(currentSignalPos[i], currentTime);
							// Raw ADC counts are multiplied by a fixed scale factor before
							// storage.
							signals[i][f][ampIndex].setYAt(currentSignalPos[i], timeData[i] * 3.054784657053483e-05);

							currentSignalPos[i]++;
						}
						// Checking channel 0 is enough because every channel's position is
						// incremented in the same pass.
						if (currentSignalPos[0] == this.listener.sampleCount) {
							break;
						}
					}
					timeDataPlotter.repaint();

					double[] y;

					{
						new Signal();
						/*
						 * compute amplitude using the sinefit
						 * algorithm
						 */
						SineFit sineFit = new SineFit();

						// One SineFit per amplitude step, set to the excitation frequency, the
						// adjusted sample rate and the sample count.
						sineFit.setSampling(frequency[f], this.listener.sampleFrequency, this.listener.sampleCount);

						for (int i = 0; i < channelCount; i++) {

							y = signals[i][f][ampIndex].getY();

							sineFit.accumulateSums(y);
							double sineFitAbs = sineFit.getComplexAmplitude().getAbs();
							// Adds one point (set amplitude, fitted magnitude) per channel, so
							// with two channels each x value appears twice in sineFitSignal.
							sineFitSignal.addSample(signalAmps[ampIndex], sineFitAbs);
						}
					}
					/* reset trigger */
					this.listener.owner.owner.send(this.listener.owner.owner.eitDevice.buildMeasureStartCommand(false));

					/* update progress bars */
					jPBdac.setValue(ampIndex + 1);
					// Waits 750 ms after the trigger is reset before the next amplitude is
					// configured.
					MathDspUtils.sleepMillis(750);
				}

				/* MEASUREMENT DATA */

				/* sine fit data */
				String sName = "measData_" + Double.toString(frequency[f] / 1000.0) + "kHz";
				{
					// Named with the frequency in kHz, e.g. measData_1.0kHz for 1000 Hz.
					sineFitSignal.setLabels("vSet [V]", "DDSvout [V]");
					sineFitSignal.setDescription("Sinefit of TimeData vs DAC setValue with f=" + Double.toString((frequency[f])));
					sineFitSignal.setName(sName);

				}
				jPBSteps.setValue(f + 1);

			}

			/* linear regression */
			double gain;
			double offset;

			// Measured magnitudes in the order they were added, one per channel per set amplitude.
			double[] measAmps = sineFitSignal.getY();
			{
				double[] x;
				double[] y;
				double[] xDDSCalValues;
				double[] yDDSCalValues;

				{
					// Whole-length sub-arrays; the second pair swaps roles so one fit maps set to
					// measured amplitude and the other maps measured back to set.
					x = MathUtil.subArray(sineFitSignal.getX(), sineFitSignal.getLength(), 0);
					y = MathUtil.subArray(measAmps, measAmps.length, 0);
					xDDSCalValues = MathUtil.subArray(measAmps, measAmps.length, 0);
					yDDSCalValues = MathUtil.subArray(x, x.length, 0);
				}

				// Forward fit: stats[0] is used as gain and stats[1] as offset of measured versus
				// set amplitude.
				double[] stats = LinearFit.linearRegression(x, y);
				{
					/* linear fit values */
					{

						// Inverse fit of set versus measured amplitude; these are the compensation
						// values, and index 2 is shown as R² at the end.
						ddsCalValues = LinearFit.linearRegression(xDDSCalValues, yDDSCalValues);
						{
							// Row f stores frequency, gain and offset × 100; e.g. an offset of
							// 0.0002 is stored as 0.02.
							tmpLin = new double[] { frequency[f], ddsCalValues[0], (ddsCalValues[1]) * 100.0 };
							regressionMatrixLin.setRow(f, tmpLin);
						}

						{
							gain = stats[0];
							offset = stats[1];
							// Regression line at each set amplitude: reg[k] = gain · x[k] +
							// offset.
							double[] reg = MathUtil.addScalar(MathUtil.scale(x, gain), offset);

							{
								double[] ddsSetValueDifference = Statistics.relativeDifference(measAmps, reg);
								// Relative difference divided by the measured amplitude; plotted
								// against set amplitude in slot 1 and against measured amplitude
								// in slot 2, both with a log y axis.
								double[] ddsSetValueDifferencePercent = MathUtil.divide(ddsSetValueDifference, measAmps);

								{
									((Plotter) fitResultsPlotter.getPlotters().get(0)).setXAxisLabel("vSet [V]");
									((Plotter) fitResultsPlotter.getPlotters().get(1)).setXAxisLabel("vSet [V]");
									((Plotter) fitResultsPlotter.getPlotters().get(2)).setXAxisLabel("DDSvoutAmplitude [V]");
									((Plotter) fitResultsPlotter.getPlotters().get(0)).setYAxisLabel("DDSvoutAmplitude [V]");
									((Plotter) fitResultsPlotter.getPlotters().get(1)).setYAxisLabel("rel.Difference Fit-Measurement [%]");
									((Plotter) fitResultsPlotter.getPlotters().get(2)).setYAxisLabel("rel.Difference Fit-Measurement [%]");
									((Plotter) fitResultsPlotter.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
									((Plotter) fitResultsPlotter.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
									/* update plots */
									/* Plotresiduals */

									fitResultsPlotter.updateSignal(0, sineFitSignal); // update measured data points of sinefit-data
									// Slot 0 receives both the measured points and the fitted line
									// for this frequency.
									fitResultsPlotter.updateSignal(0, new Signal(x, reg, "reg_" + Double.toString(frequency[f] / 1000.0) + "kHz")); // update regression line

									fitResultsPlotter.updateSignal(1, new Signal(x, ddsSetValueDifferencePercent, "Diff_" + Double.toString(frequency[f] / 1000.0) + "kHz"));

									fitResultsPlotter.updateSignal(2, new Signal(measAmps, ddsSetValueDifferencePercent, "Diff_" + Double.toString(frequency[f] / 1000.0) + "kHz"));
								}
							}
						}
					}
				}
			}
		}
		// Shown only after every frequency has been processed; the progress frame is hidden at the
		// same point.
		fitResultsPlotter.showWindow();
		JFrameProgressbar.setVisible(false);

		{
			((Plotter) fitParameterPlotter.getPlotters().get(0)).setXAxisLabel("frequency [Hz]");
			((Plotter) fitParameterPlotter.getPlotters().get(1)).setXAxisLabel("frequency [Hz]");
			((Plotter) fitParameterPlotter.getPlotters().get(2)).setXAxisLabel("Gain [A]");
			((Plotter) fitParameterPlotter.getPlotters().get(0)).setYAxisLabel("Offset [A]");
			((Plotter) fitResultsPlotter.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
			((Plotter) fitResultsPlotter.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
			// Column 0 (frequency) against gain in slot 0 and against offset × 100 in slot 1.
			fitParameterPlotter.addSignal(0, regressionMatrixLin.getColumn(0), regressionMatrixLin.getColumn(1));
			fitParameterPlotter.addSignal(1, regressionMatrixLin.getColumn(0), regressionMatrixLin.getColumn(2));
		}

		fitParameterPlotter.showWindow();

		JFrame JFrameCalValues = new JFrame();
		JFrameCalValues.setSize(350, 150);
		JFrameCalValues.setTitle("DDS Compensation Values");

		JPanel panelCalValue = new JPanel(new GridBagLayout());

		MathDspUtils.addToGridBag(panelCalValue, new JLabel("<html>Gain</html>"), 0, 0);
		// Values of the last frequency in the sweep, since ddsCalValues is overwritten on each
		// pass.
		MathDspUtils.addToGridBag(panelCalValue, new JTextField("" + ddsCalValues[0], 7), 1, 0);
		MathDspUtils.addToGridBag(panelCalValue, new JLabel("<html>Offset</html>"), 0, 1);
		MathDspUtils.addToGridBag(panelCalValue, new JTextField("" + ddsCalValues[1] * 100.0, 7), 1, 1);
		MathDspUtils.addToGridBag(panelCalValue, new JLabel("<html>R\u00b2</html>"), 0, 2);
		MathDspUtils.addToGridBag(panelCalValue, new JTextField("" + ddsCalValues[2], 7), 1, 2);
		JFrameCalValues.add(panelCalValue);

		JFrameCalValues.setVisible(true);
	}

}
