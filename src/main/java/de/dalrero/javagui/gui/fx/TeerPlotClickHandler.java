/*
 * Reacts only when the handler's channel is selected. It reads the clicked spectrum column for
 * every row listed in specIndices, compensates each spectrum, and opens a window with seven
 * plotters. Plotter 0 overlays measured magnitudes with magnitudes of the ElectrodeModel fit,
 * built from the stored fit parameters. Plotters 1 to 6 plot, against spectrum number, the
 * estimated error, the Rteer ratio, Rteer, qSeries, rSeries and qParallel of this channel's row.
 * Each of these captions shows the mean and standard deviation. All parameter arrays are indexed
 * [row][specNo], where row is the channel's position in channelIndices.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.Plotter;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

/**
 * EventHandler for clicks on a spectrum label; opens the TEER fit plot of
 * the clicked spectrum.
 */
final class TeerPlotClickHandler implements EventHandler
{
	/**
	 * Indexed by the channel's position in channelIndices, not by the channel number.
	 */
	private boolean[] selected;
	private Vector channelIndices;
	private int channelIndex;
	/**
	 * Length of the specs array; it must be at least specIndices.size(), or the loading loop runs
	 * past its end.
	 */
	private int specCount;
	/**
	 * Row indices into owner.fileNames; unboxed to int, so each entry must be an Integer.
	 */
	private List specIndices;
	private boolean compensate;
	private boolean useExtendedCompensation;
	/**
	 * Passed to every compensation call, and used as the upper end of the fit frequency grid.
	 */
	private double startFrequency;
	private double compensationParam1;
	private double compensationParam2;
	/**
	 * This and the next five arrays hold per-row, per-spectrum results as [row][specNo]. Each row
	 * needs at least specIndices.size() entries.
	 */
	private double[][] rSeriesValues;
	private double[][] qParallelValues;
	private double[][] rTeerValues;
	private double[][] qSeriesValues;
	private double[][] estimatedErrValues;
	private double[][] rTeerRatioValues;
	/**
	 * Package-visible because DataLoadErrorDialog reads owner.dataDir through it.
	 */
	final Analyzer owner;

	TeerPlotClickHandler(
			final Analyzer caller, final boolean[] selected,
			final Vector channelIndices, final int channelIndex,
			final int specCount, final List specIndices,
			final boolean compensate,
			final boolean useExtendedCompensation,
			final double startFrequency,
			final double compensationParam1,
			final double compensationParam2,
			final double[][] rSeriesValues,
			final double[][] qParallelValues,
			final double[][] rTeerValues,
			final double[][] qSeriesValues,
			final double[][] estimatedErrValues,
			final double[][] rTeerRatioValues)
	{
		this.owner = caller;
		this.selected = selected;
		this.channelIndices = channelIndices;
		this.channelIndex = channelIndex;
		this.specCount = specCount;
		this.specIndices = specIndices;
		this.compensate = compensate;
		this.useExtendedCompensation = useExtendedCompensation;
		this.startFrequency = startFrequency;
		this.compensationParam1 = compensationParam1;
		this.compensationParam2 = compensationParam2;
		this.rSeriesValues = rSeriesValues;
		this.qParallelValues = qParallelValues;
		this.rTeerValues = rTeerValues;
		this.qSeriesValues = qSeriesValues;
		this.estimatedErrValues = estimatedErrValues;
		this.rTeerRatioValues = rTeerRatioValues;
	}

	@Override
	public final void handle(final Event _event)
	{
		final MouseEvent event = (MouseEvent) _event;
		// If the channel is missing from channelIndices, indexOf gives -1 and this access throws.
		// If the channel is deselected, the click is ignored.
		if (this.selected[this.channelIndices.indexOf(this.channelIndex)])
		{
			// The event source must be a Label that has a tooltip; otherwise the cast or getText
			// fails.
			final Label source = (Label) event.getSource();
			final Tooltip tt = source.getTooltip();
			final String sindex = tt.getText();
			// The label's tooltip holds a 1-based spectrum number; the decrement makes it the
			// 0-based column into fileNames. The parse throws if the tooltip text is not
			// an integer.
			int index = Integer.parseInt(sindex);
			index--;
			final FrequencySpectrum[] specs = new FrequencySpectrum[this.specCount];
			for (int specNo = 0; specNo < this.specIndices.size(); specNo++)
			{
				final int si = (int) this.specIndices.get(specNo);
				String file;
				// A missing file for any listed row stops handling before a window opens, and the
				// dialog runs later through FxGui.runLater.
				if ((file = this.owner.fileNames[si][index]) == null)
				{
					FxGui.runLater(new DataLoadErrorDialog(this, file));
					return;
				}
				// Only the first spectrum in the file is used.
				specs[specNo] = FrequencySpectrum.readSpectra(
						this.owner.dataDir + File.separator + file)[0];
				if (specs[specNo] == null)
				{
					FxGui.runLater(new DataLoadFailedDialog(this));
					return;
				}
				// There are three paths. Extended compensation uses boards[0] and both parameters.
				// Plain compensation uses boards[0]. With compensation off, compensateSpectrum
				// still runs, but with a null transfer function.
				if (this.compensate)
				{
					if (this.useExtendedCompensation)
					{
						specs[specNo] = this.owner.compensateSpectrumParasitic(
								specs[specNo], this.startFrequency,
								this.owner.boards[0],
								this.compensationParam1,
								this.compensationParam2);
					}
					else
					{
						specs[specNo] = this.owner.compensateSpectrum(specs[specNo],
								this.startFrequency,
								this.owner.boards[0]);
					}
				}
				else
				{
					specs[specNo] = this.owner.compensateSpectrum(specs[specNo],
							this.startFrequency,
							(RationalTransferFunction) null);
				}
			}
			final PlotWindow wind;
			// Title uses the first sub-channel of the first loaded spectrum, so specs[0] must have
			// been set by the loop.
			wind = MathDspUtils.createPlotterWindow(7,
					"TEER Plot : Ch" + specs[0].getSubChannels()[0]);
			wind.setDebug(Analyzer.debugEnabled);
			wind.setIconImage(Analyzer.windowIcon.getImage());
			wind.showWindow();
			final double[] freqs = specs[0].getFrequencies();
			// The fit is evaluated on 501 log-spaced points from the lowest measured frequency up
			// to startFrequency. For example, 10 Hz to 100 kHz spans 4 decades in 500 steps, which
			// is 125 steps per decade.
			final double[] logFreqs = MathUtil.logspace(
					MathUtil.min(freqs), this.startFrequency,
					501);
			// X values for the trend plots, one per spectrum: with 4 spectra this gives 1, 2, 3,
			// 4.
			final double[] specNums = MathUtil.linspace(1.0,
					this.specIndices.size(), this.specIndices.size());
			final int row = this.channelIndices.indexOf(this.channelIndex);
			for (int specNo = 0; specNo < this.specIndices.size(); specNo++)
			{
				final Signal plotSpec0 = new Signal(
						specs[specNo].getFrequencies(),
						specs[specNo].getAbsoluteValues(), "spec" + (specNo + 1));
				wind.updateSignal(0, plotSpec0);
				// Reads the colour assigned to the measured curve so its fit is drawn in the same
				// colour.
				final Color color0 = ((Plotter) wind.getPlotters()
						.get(0))
						.getSignalColor(plotSpec0);
				// Each parameter vector ends in a fixed 1.0; the row and spectrum select the
				// stored Rser, Qpar, Rteer and Qser values.
				final double[] p0 = new double[] {
						this.rSeriesValues[row][specNo],
						this.qParallelValues[row][specNo], 1.0 };
				final double[] p1 = new double[] {
						this.rTeerValues[row][specNo],
						this.qSeriesValues[row][specNo], 1.0 };
				final Signal plotFit0 = new Signal(logFreqs,
						Complex.magnitudes(
								ElectrodeModel.computeImpedances(logFreqs,
										p0, p1)),
						"spec" + (specNo + 1) + "_Fit");
				// The fit is shown as a line only, with its signal hidden, so it can be told apart
				// from the measured points in the same colour.
				wind.updateSignalColor(0, plotFit0, color0);
				((Plotter) wind.getPlotters()
						.get(0))
						.setLineVisible(plotFit0, true);
				wind.getPlotters()
						.get(0)
						.setSignalVisible(plotFit0, false);
			}
			// The caption reports the compensate flag as true or false.
			wind.getPlotters()
					.get(0)
					.setCaption("Abs Compensation by Transfer function : "
							+ this.compensate);
			wind.getPlotters()
					.get(0)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(0)
					.setYAxisLabel("Z[\u2126]");
			wind.getPlotters()
					.get(0)
					.setCoordinateSystem(CoordinateSystem.xLog);
			// Mean and standard deviation are taken over the whole row, so every stored entry in
			// that row counts, not only the first specIndices.size().
			final double avgEst = Statistics
					.mean(this.estimatedErrValues[row]);
			final double devEst = Statistics
					.stdDev(this.estimatedErrValues[row]);
			final Signal plotErr1 = new Signal(specNums,
					this.estimatedErrValues[row], "EstimatedErr");
			wind.updateSignal(1, plotErr1);
			((Plotter) wind.getPlotters()
					.get(1))
					.setLineVisible(plotErr1, true);
			wind.getPlotters()
					.get(1)
					.setCaption("Estimated Err., avg : "
							+ MathDspUtils.formatSiPrefix(avgEst, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devEst, 3));
			wind.getPlotters()
					.get(1)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(1)
					.setYAxisLabel("[\u2126]");
			final double avgRteerEst = Statistics
					.mean(this.rTeerRatioValues[row]);
			final double devRteerEst = Statistics
					.stdDev(this.rTeerRatioValues[row]);
			final Signal plotErr2 = new Signal(specNums,
					this.rTeerRatioValues[row],
					"(Rteer)/(Estimated Err)");
			wind.updateSignal(2, plotErr2);
			((Plotter) wind.getPlotters()
					.get(2))
					.setLineVisible(plotErr2, true);
			wind.getPlotters()
					.get(2)
					.setCaption("(Rteer)/(Estimated Err), avg : "
							+ MathDspUtils.formatSiPrefix(avgRteerEst, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devRteerEst, 3));
			wind.getPlotters()
					.get(2)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(2)
					.setYAxisLabel("[\u2126]");
			final double avgRteer = Statistics
					.mean(this.rTeerValues[row]);
			final double devRteer = Statistics
					.stdDev(this.rTeerValues[row]);
			final Signal plotErr3 = new Signal(specNums,
					this.rTeerValues[row], "Rteer");
			wind.updateSignal(3, plotErr3);
			((Plotter) wind.getPlotters()
					.get(3))
					.setLineVisible(plotErr3, true);
			wind.getPlotters()
					.get(3)
					.setCaption("RTeer, avg : "
							+ MathDspUtils.formatSiPrefix(avgRteer, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devRteer, 3));
			wind.getPlotters()
					.get(3)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(3)
					.setYAxisLabel("[\u2126]");
			final double avgQser = Statistics
					.mean(this.qSeriesValues[row]);
			final double devQser = Statistics
					.stdDev(this.qSeriesValues[row]);
			final Signal plotErr4 = new Signal(specNums,
					this.qSeriesValues[row], "QL");
			wind.updateSignal(4, plotErr4);
			((Plotter) wind.getPlotters()
					.get(4))
					.setLineVisible(plotErr4, true);
			wind.getPlotters()
					.get(4)
					.setCaption("QL, avg : "
							+ MathDspUtils.formatSiPrefix(avgQser, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devQser, 3));
			wind.getPlotters()
					.get(4)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(4)
					.setYAxisLabel("[F]");
			final double avgRser = Statistics
					.mean(this.rSeriesValues[row]);
			final double devRser = Statistics
					.stdDev(this.rSeriesValues[row]);
			final Signal plotErr5 = new Signal(specNums,
					this.rSeriesValues[row], "Rser");
			wind.updateSignal(5, plotErr5);
			((Plotter) wind.getPlotters()
					.get(5))
					.setLineVisible(plotErr5, true);
			wind.getPlotters()
					.get(5)
					.setCaption("RSer, avg : "
							+ MathDspUtils.formatSiPrefix(avgRser, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devRser, 3));
			wind.getPlotters()
					.get(5)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(5)
					.setYAxisLabel("[\u2126]");
			final double avgQpar = Statistics
					.mean(this.qParallelValues[row]);
			final double devQpar = Statistics
					.stdDev(this.qParallelValues[row]);
			final Signal plotErr6 = new Signal(specNums,
					this.qParallelValues[row], "QPar");
			wind.updateSignal(6, plotErr6);
			((Plotter) wind.getPlotters()
					.get(6))
					.setLineVisible(plotErr6, true);
			wind.getPlotters()
					.get(6)
					.setCaption("QPar, avg : "
							+ MathDspUtils.formatSiPrefix(avgQpar, 3)
							+ ", std  : "
							+ MathDspUtils.formatSiPrefix(devQpar, 3));
			wind.getPlotters()
					.get(6)
					.setXAxisLabel("f[Hz]");
			wind.getPlotters()
					.get(6)
					.setYAxisLabel("[F]");
		}
	}
}
