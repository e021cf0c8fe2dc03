/*
 * Maps the fit mode switch's boolean onto the analyzer's quickFitActive flag. A true value means
 * fine fit, so the flag becomes false. It bolds the active mode's label, greys the other and then
 * refreshes the fit.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

	/**
	 * Listener for the fit mode switch: on selects fine fit, off quick fit.
	 */
	final class FitModeSwitchListener implements ChangeListener {
		
		private Label quickFitLabel;
		private Label fineFitLabel;
        private Analyzer analyzer;
		
		FitModeSwitchListener(Analyzer analyzer, Label quickFitLabel, Label fineFitLabel) {
			this.analyzer = analyzer;
			this.quickFitLabel = quickFitLabel;
			this.fineFitLabel = fineFitLabel;
		}
		
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			Boolean newVal = (Boolean) newValue;
			if (newVal) {
				System.out.println("switch on");
				analyzer.quickFitActive = false;
				quickFitLabel.setStyle("-fx-text-fill: #gray; -fx-font-weight: normal;");
				fineFitLabel.setStyle("-fx-text-fill: black; -fx-font-weight: bold;");
			} else {
				analyzer.quickFitActive = true;
				System.out.println("switch off");
				quickFitLabel.setStyle("-fx-text-fill: black; -fx-font-weight: bold;");
				fineFitLabel.setStyle("-fx-text-fill: #gray; -fx-font-weight: normal;");
			}
			// This is called after the flag is updated, so refreshFit sees the new quickFitActive
			// value.
			analyzer.refreshFit();
		}
	}
