/*
 * Redraws one polyline error bar per data point of a series in the TEER averaged time chart each
 * time the observed number changes to a new object. Each bar is converted from data values to
 * scene coordinates: the axes supply display positions relative to the plot area, and the plot
 * background's scene bounds add the offset. The series, x values, centre values, spreads and
 * polylines are fixed at construction and read on every change. The markers array must hold one
 * polyline per x value, each already carrying at least twelve coordinates, because the points are
 * replaced in place and never added.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polyline;

/*
 * [Description]
 * Repositions the markers (error bars) of the chart according to the current axis display positions
 * whenever the observed value changes.
 */

final class ChartMarkerUpdater implements ChangeListener
{

	/**
	 * Data-space x positions, one per marker; the array length sets how many markers are updated.
	 */
	private double[] xValues;
	private XYChart.Series series;
	/**
	 * Polylines drawn as error bars, indexed like xValues.
	 */
	private Polyline[] markers;
	/**
	 * Centre values; together with y2Values each bar spans yValues[i] - y2Values[i] to yValues[i]
	 * + y2Values[i].
	 */
	private double[] yValues;
	private double[] y2Values;
	private Analyzer analyzer;

	ChartMarkerUpdater(Analyzer analyzer, double[] xValues, XYChart.Series series, Polyline[] markers, double[] yValues, double[] y2Values) {
		this.analyzer = analyzer;
		this.xValues = xValues;
		this.series = series;
		this.markers = markers;
		this.yValues = yValues;
		this.y2Values = y2Values;
	}

	public final void changed(ObservableValue observable, Object oldNumberObject, Object newNumberObject) {
		Number oldNumber = (Number) oldNumberObject;
		Number newNumber = (Number) newNumberObject;
		
		// Reacts only when the new value is non-null and a different object from the old one.
		if(newNewNumberCheck(newNumber, oldNumber))
		{
			// Animation is switched off while the points are moved and switched on again
			// afterwards, so it ends set to true whatever it was before.
			analyzer.teerAveragedTimeChart.setAnimated(false);
			
			final Node chartBackground = analyzer.teerAveragedTimeChart.lookup(".chart-plot-background");
			Bounds chartBgBB = chartBackground.localToScene(chartBackground.getBoundsInLocal());
			// Horizontal space per data point is the plot width divided by the point count. With
			// an 800 px wide plot and 8 points this is 100 px, so each cap is 25 px wide and
			// reaches 12.5 px to each side of the bar.
			final double positionXUnit =(chartBgBB.getMaxX() - chartBgBB.getMinX()) / (1.0 * xValues.length);
			final double gapWidthFraction  = 0.25;
			final double chartBgMinX = chartBgBB.getMinX();
			final double chartBgMinY = chartBgBB.getMinY();

			// The casts require the series node to be a Path whose stroke is a Color; the markers
			// take that color.
			Node seriesNode = (Path)series.getNode();
			final Color color = (Color)((Path)seriesNode).getStroke();
			
          	for(int i=0; i<xValues.length; ++i)
          	{
          		Polyline polyline = markers[i];
          			
          		// Six points in order: lower cap left and right, bar bottom and top at the centre
          		// x, upper cap left and right; the polyline joins them into one connected line.
          		polyline.getPoints().set(0, chartBgMinX + analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]) - positionXUnit * gapWidthFraction * 0.5);
          		polyline.getPoints().set(1, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] - y2Values[i]));
          		polyline.getPoints().set(2, chartBgMinX + analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]) + positionXUnit * gapWidthFraction * 0.5);// box width: positionXUnit * gapWidthFraction
          		polyline.getPoints().set(3, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] - y2Values[i]));
          			
          		polyline.getPoints().set(4, chartBgMinX + analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]));
          		polyline.getPoints().set(5, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] - y2Values[i]));
          		polyline.getPoints().set(6, chartBgMinX + analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]));
          		polyline.getPoints().set(7, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] + y2Values[i]));
          			
          		polyline.getPoints().set(8, chartBgMinX+ analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]) - positionXUnit * gapWidthFraction * 0.5);
          		polyline.getPoints().set(9, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] + y2Values[i]));
          		polyline.getPoints().set(10, chartBgMinX + analyzer.teerAveragedTimeChart.getXAxis().getDisplayPosition(xValues[i]) + positionXUnit * gapWidthFraction * 0.5);// box width: positionXUnit * gapWidthFraction
          		polyline.getPoints().set(11, chartBgMinY + analyzer.teerAveragedTimeChart.getYAxis().getDisplayPosition(yValues[i] + y2Values[i]));
				
				polyline.setStroke(color);
          	}
          	
          	analyzer.teerAveragedTimeChart.setAnimated(true);
		}
	}

	/**
	 * Compares by reference, so an equal but distinct Number object still counts as new.
	 */
	private static boolean newNewNumberCheck(Number newNumber, Number oldNumber)
	{
		if(newNumber != null && newNumber != oldNumber) return true;
		
		return false;
	}

}
