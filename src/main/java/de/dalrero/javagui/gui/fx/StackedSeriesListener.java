/*
 * Attaches a StackedBarDataListener to each series added to the list it watches, which
 * BarGraphPanel registers on the StackedBarChart's data. Removed series and other kinds of change
 * get no handling.
 */
package de.dalrero.javagui.gui.fx;

import javafx.collections.ListChangeListener;
import javafx.scene.chart.XYChart;

final class StackedSeriesListener implements ListChangeListener<XYChart.Series<String, Number>> {
	final BarGraphPanel panel;

	StackedSeriesListener(final BarGraphPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onChanged(final ListChangeListener.Change<? extends XYChart.Series<String, Number>> change) {
		while (change.next()) {
			for (final XYChart.Series<String, Number> series : change.getAddedSubList()) {
				series.getData().addListener(new StackedBarDataListener(this, series));
			}
		}
	}
}
