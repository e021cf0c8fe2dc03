/*
 * Runnable that redraws the Mince analyzed chart and refills the summary peak table from a peak
 * matrix and the window's peak analyzer. The table is refilled first; the raw curve, baseline
 * markers, fitted line, peak points and range markers are drawn only when an analyzer exists, all
 * onto the ZoomableLineChart that must be the first child of apCCDDataAnalyzedChart.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.javagui.data.Peak;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.plotter.fx.ZoomableLineChart;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;

final class PeakAnalysisViewUpdater implements Runnable {

	private Matrix peakData;

	private MainWindowMinceController controller;

	PeakAnalysisViewUpdater(MainWindowMinceController controller, Matrix peakData) {
		this.controller = controller;
		this.peakData = peakData;
	}

	@Override
	public void run() {
		// update chart and peak table
		controller.updateAnalyzedChart();

		// update summaryTab
		controller.tvPeaks.getItems().clear();
		for(int i = 0; i < peakData.getRowCount(); i++)
		{
			double[] rowData = peakData.getRow(i);
			// Rows need at least five columns; columns 0 (as int), 1, 3 and 4 become a Peak,
			// column 2 is not used, and shorter rows are only logged.
			if(rowData.length > 4)
			{
				controller.tvPeaks.getItems().add(new Peak((int) rowData[0], rowData[1], rowData[3], rowData[4]));
			}
			else
			{
				MathDspUtils.printTimestamped("not enough data for update summaryTab");
			}
		}

		if(controller.mainWindow.getPeakAnalyzer() == null)
			return;

		// detected baseline
		// 1. rawVoltageData
		final ArrayList<Double> rawXData = controller.mainWindow.getPeakAnalyzer().getXValues();
		final ArrayList<Double> rawYData = controller.mainWindow.getPeakAnalyzer().getYValues();
		// Raw points go to series 0 only when the x and y lists have equal length; otherwise the
		// curve is skipped without a message.
		if(rawXData.size() == rawYData.size())
			for(int i = 0; i < rawXData.size(); i++)
				((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addPointToSeries(rawXData.get(i), rawYData.get(i), 0, false);
		// 3. baseline markers
		final double baselineStart = Double.parseDouble(controller.tfBaselineStart.getText());
		final double baselineEnd = Double.parseDouble(controller.tfBaselineEnd.getText());
		controller.baselineStartMarker = ((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addDraggableLine(baselineStart, 0, MainWindowMinceController.darkBlue, controller.tfBaselineStart);
		controller.baselineEndMarker = ((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addDraggableLine(baselineEnd, 0, MainWindowMinceController.darkBlue, controller.tfBaselineEnd);
		// 4. peakMarker
		final double[] linearFitCoeffs = controller.mainWindow.getPeakAnalyzer().getBaseline();
		if(linearFitCoeffs != null && linearFitCoeffs.length > 1)
		{
			// Evaluates the fit y = c0 + c1*x at both baseline ends; for example c0 = 1, c1 = 0.5
			// and a start of 10 give 1 + 0.5*10 = 6.
			final double yStartPoint = linearFitCoeffs[0]+linearFitCoeffs[1]*baselineStart;
			final double yEndPoint = linearFitCoeffs[0]+linearFitCoeffs[1]*baselineEnd;
			controller.peakMarker = ((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addLineMarker(baselineStart, yStartPoint, baselineEnd, yEndPoint, MainWindowMinceController.teal);
		}

		// 5. detected peaks
		final ArrayList<double[]> peaks = controller.mainWindow.getPeakAnalyzer().getPeaks();
		final int neighbor = Integer.parseInt(controller.tfMeasurementPoints.getText());
		for(int i = 0; i < peaks.size(); i++)
		{
			// Each peak array gives its point from entries 0 and 1 and its index for the neighbor
			// search from entry 2; a range marker is kept only when both borders exceed -1.
			if(peaks.get(i).length > 1)
			{
				((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addPointToSeries(peaks.get(i)[0], peaks.get(i)[1], 1);
				// add Range
				final double leftBorder = controller.mainWindow.getPeakAnalyzer().getNeighborValue(neighbor, (int) peaks.get(i)[2], true);
				final double rightBorder = controller.mainWindow.getPeakAnalyzer().getNeighborValue(neighbor, (int) peaks.get(i)[2], false);
				if(rightBorder > -1 && leftBorder > -1)
					controller.peakMarkers.add(((ZoomableLineChart) controller.apCCDDataAnalyzedChart.getChildren().get(0)).addRangeMarker(leftBorder, rightBorder));
			}
		}

	}

}
