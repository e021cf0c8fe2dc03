/*
 * Toggles the bar graph panel's stacked bar chart, which is fetched anew from the panel on each
 * call. A checked menu item adds it to displayedCharts and selects it in the chart choice box, and
 * an unchecked one removes it.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Shows StackedBarChart
	 */
	final class StackedBarChartToggleHandler implements EventHandler {
		
		private CheckMenuItem stackedBarChartItem;
        private Analyzer analyzer;
		
		StackedBarChartToggleHandler(Analyzer analyzer, CheckMenuItem stackedBarChartItem) {
			this.analyzer = analyzer;
			this.stackedBarChartItem = stackedBarChartItem;
		}
		@Override
		public final void handle(Event event) {

			if (stackedBarChartItem.isSelected() == true) {
				analyzer.displayedCharts.add(analyzer.barGraphPanel.getStackedBarChart());
				analyzer.chartChoiceBox.getSelectionModel().select(analyzer.barGraphPanel.getStackedBarChart());
			} else {
				analyzer.displayedCharts.remove(analyzer.barGraphPanel.getStackedBarChart());
			}

		}
	}
