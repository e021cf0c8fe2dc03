/*
 * Attaches a BarDataListener to every series added to the list it watches, which BarGraphPanel
 * registers on the plain BarChart's data. Removed series get no handling, and a series added twice
 * gets a second listener.
 */
package de.dalrero.javagui.gui.fx;

import javafx.collections.ListChangeListener;
import javafx.scene.chart.XYChart;

/**
 * Same as StackedSeriesListener for the plain BarChart, using BarDataListener for each added series.
 */
final class BarSeriesListener implements ListChangeListener<XYChart.Series<String, Number>> {
	final BarGraphPanel panel;

	BarSeriesListener(final BarGraphPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onChanged(final ListChangeListener.Change<? extends XYChart.Series<String, Number>> c) {
		while (c.next()) {
			for (final XYChart.Series<String, Number> series : c.getAddedSubList()) {
				series.getData().addListener(new BarDataListener(this, series));
			}
		}
	}
}
