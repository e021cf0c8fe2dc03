/*
 * Toggles the cell frequency chart. When the menu item ends up selected, the chart is appended to
 * displayedCharts and made the choice box selection; when it is cleared, the chart is removed.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Shows Cell Frequency Diagram
	 */
	final class CellFrequencyChartToggleHandler implements EventHandler {
		
		private CheckMenuItem cellFrequencyItem;
        private Analyzer analyzer;
		
		CellFrequencyChartToggleHandler(Analyzer analyzer, CheckMenuItem cellFrequencyItem) {
			this.analyzer = analyzer;
			this.cellFrequencyItem = cellFrequencyItem;
		}
		@Override
		public final void handle(Event event) {

			if (cellFrequencyItem.isSelected() == true) {
				analyzer.displayedCharts.add(analyzer.cellFrequencyChart);
				analyzer.chartChoiceBox.getSelectionModel().select(analyzer.cellFrequencyChart);
			} else {
				analyzer.displayedCharts.remove(analyzer.cellFrequencyChart);
			}

		}
	}
