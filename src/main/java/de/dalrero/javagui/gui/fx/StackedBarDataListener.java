package de.dalrero.javagui.gui.fx;

import javafx.collections.ListChangeListener;
import javafx.scene.chart.XYChart;

/**
 * Bars added to a series of the stacked chart: each bar gets its style classes, and the bar count sets the
 * chart width (see BarGraphPanel.seriesCount).
 */
final class StackedBarDataListener implements ListChangeListener<XYChart.Data<String, Number>> {
	private final StackedSeriesListener outer;
	private final XYChart.Series<String, Number> series;

	StackedBarDataListener(final StackedSeriesListener outer, final XYChart.Series<String, Number> series) {
		this.outer = outer;
		this.series = series;
	}

	@Override
	public final void onChanged(final ListChangeListener.Change<? extends XYChart.Data<String, Number>> change) {
		final BarGraphPanel panel = this.outer.panel;
		while (change.next()) {
			for (final XYChart.Data<String, Number> data : change.getAddedSubList()) {
				// The index is the bar's place in the whole series, not in the change, so bars
				// added later still get distinct style classes.
				final int index = this.series.getData().indexOf(data);
				// A bar whose node does not exist yet gets no style classes from this listener.
				if (data.getNode() != null) {
					data.getNode().getStyleClass().addAll(panel.barStyleClasses(index, 2));
				}
			}
		}
		// Runs once per change batch, after all added bars. The count only grows, so removing bars
		// never narrows the chart.
		panel.seriesCount.set(Math.max(panel.seriesCount.get(), this.series.getData().size()));
	}
}
