/*
 * Keeps the analyzer's displayed chart list in step with the cell capacitance check menu item:
 * checking it adds the chart and selects it in the chart choice box, and unchecking it removes the
 * chart from the list.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Shows Cell Capacitance Diagram
	 */
	final class CellCapacitanceChartToggleHandler implements EventHandler {
		
		private CheckMenuItem cellCapacitanceItem;
        private Analyzer analyzer;
		
		CellCapacitanceChartToggleHandler(Analyzer analyzer, CheckMenuItem cellCapacitanceItem) {
			this.analyzer = analyzer;
			this.cellCapacitanceItem = cellCapacitanceItem;
		}
		@Override
		public final void handle(Event event) {

			if (cellCapacitanceItem.isSelected() == true) {
				analyzer.displayedCharts.add(analyzer.cellCapacitanceChart);
				analyzer.chartChoiceBox.getSelectionModel().select(analyzer.cellCapacitanceChart);
			} else {
				analyzer.displayedCharts.remove(analyzer.cellCapacitanceChart);
			}

		}
	}
