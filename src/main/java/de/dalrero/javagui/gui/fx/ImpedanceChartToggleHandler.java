/*
 * Reads the impedance menu item's state on each event. If it is selected, the impedance chart is
 * added to displayedCharts and selected in the chart choice box; otherwise the chart is removed.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Shows Impedance spectrum
	 */
	final class ImpedanceChartToggleHandler implements EventHandler {
		
		private CheckMenuItem impedanceItem;
        private Analyzer analyzer;
		
		ImpedanceChartToggleHandler(Analyzer analyzer, CheckMenuItem impedanceItem) {
			this.analyzer = analyzer;
			this.impedanceItem = impedanceItem;
		}
		@Override
		public final void handle(Event event) {

			if (impedanceItem.isSelected() == true) {
				analyzer.displayedCharts.add(analyzer.impedanceChart);
				analyzer.chartChoiceBox.getSelectionModel().select(analyzer.impedanceChart);
			} else {
				analyzer.displayedCharts.remove(analyzer.impedanceChart);
			}

		}
	}
