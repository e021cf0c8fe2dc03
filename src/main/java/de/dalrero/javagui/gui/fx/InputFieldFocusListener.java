/*
 * When the input field loses focus, refreshes the data analyzer of the current measurement panel,
 * which is reached by casting the panel to MeasurementPanel6. Nothing happens while the field is
 * still focused or when no panel is set.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.MeasurementPanel6;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

	/**
	 * Listener for inputField
	 */
	final class InputFieldFocusListener implements ChangeListener {
		
        private Analyzer analyzer;
		
		InputFieldFocusListener(Analyzer analyzer) {
			this.analyzer = analyzer;
		}
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			AbstractMeasurePanel currentPanel = analyzer.measurementPanel;
			if (!(boolean) newValue && !analyzer.inputField.isFocused() && analyzer.measurementPanel != null) {
				((MeasurementPanel6)currentPanel).getMeasurementWindow().getDataAnalyzer().refresh();
			}
		}
	}
