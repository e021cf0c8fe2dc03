/*
 * Swaps which chart sits in the analyzer's chart container when the chart selection changes, then
 * sets the title label to match the new chart. Charts held by the bar graph panel are added and
 * removed through their scroll pane wrapper rather than directly. The new node gets ALWAYS
 * vertical growth so it fills the VBox. The label text is chosen by comparing against the
 * analyzer's chart fields, and a chart that matches none of them leaves the label unchanged.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

	/**
	 * Swaps the displayed chart and updates the title label
	 */
	final class ChartSwapListener implements ChangeListener {
		
		private Label label;
        private Analyzer analyzer;
		
		ChartSwapListener(Analyzer analyzer, Label label) {
			this.analyzer = analyzer;
			this.label = label;
		}
		@Override
		@SuppressWarnings({"rawtypes", "unchecked", "unlikely-arg-type"})
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			XYChart old = (XYChart) oldValue;
			XYChart cur = (XYChart) newValue;
			// Removes exactly the node that was added for the old chart: its scroll pane if the
			// bar graph panel holds it, otherwise the chart itself.
			if (!analyzer.barGraphPanel.containsChart(old)) {
				analyzer.chartContainer.getChildren().remove(old);
			} else {
				analyzer.chartContainer.getChildren().remove(analyzer.barGraphPanel.getScrollPane(old));
			}
			if (!analyzer.barGraphPanel.containsChart(cur)) {
				analyzer.chartContainer.getChildren().add(cur);
				VBox.setVgrow(cur, Priority.ALWAYS);
			} else {
				analyzer.chartContainer.getChildren().add(analyzer.barGraphPanel.getScrollPane(cur));
				VBox.setVgrow(analyzer.barGraphPanel.getScrollPane(cur), Priority.ALWAYS);
			}
			
			// The comparisons use ==, so only the very chart instances stored in the analyzer or
			// its bar graph panel match.
			if (cur == analyzer.barGraphPanel.getBarChart()) {
				label.setText("TEER (Selected)");
			} else if (cur == analyzer.impedanceSelectedChart) {
				label.setText("Impedance Spectrum (Selected)");
			} else if (cur == analyzer.impedanceChart) {
				label.setText("Impedance Spectrum");
			} else if (cur == analyzer.teerTimeChart) {
				label.setText("Time Curve of TEER");
            } else if (cur == analyzer.teerSelectedTimeChart) {
				label.setText("Time Curve of TEER (Selected)");
            } else if (cur == analyzer.teerAveragedTimeChart) {
				label.setText("Time Curve of Averaged TEER");
			} else if (cur == analyzer.cellCapacitanceChart) {
				label.setText("Time curve of Cell Capacitance");
			} else if (cur == analyzer.cellFrequencyChart) {
				label.setText("Time curve of Cell Characteristic frequency");
			} else if(cur == analyzer.barGraphPanel.getStackedBarChart()) {
				label.setText("Averaged TEER");
            } else if (cur == analyzer.barGraphPanel.getBarChart()) {
				label.setText("Bar Chart");
			}
		}
	}
