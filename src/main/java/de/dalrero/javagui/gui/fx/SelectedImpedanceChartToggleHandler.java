/*
 * Toggles the selected impedance chart from its check menu item. The item's state after the event
 * decides whether the chart is added to displayedCharts and selected in the chart choice box, or
 * removed from that list.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Shows Selected Impedance spectrum
	 */
	final class SelectedImpedanceChartToggleHandler implements EventHandler {
		
		private CheckMenuItem selectedImpedanceItem;
        private Analyzer analyzer;
		
		SelectedImpedanceChartToggleHandler(Analyzer analyzer, CheckMenuItem selectedImpedanceItem) {
			this.analyzer = analyzer;
			this.selectedImpedanceItem = selectedImpedanceItem;
		}
		@Override
		public final void handle(Event event) {
			
			if (selectedImpedanceItem.isSelected() == true) {
				analyzer.displayedCharts.add(analyzer.impedanceSelectedChart);
				analyzer.chartChoiceBox.getSelectionModel().select(analyzer.impedanceSelectedChart);
			} else {
				analyzer.displayedCharts.remove(analyzer.impedanceSelectedChart);
			}

		}
	}
