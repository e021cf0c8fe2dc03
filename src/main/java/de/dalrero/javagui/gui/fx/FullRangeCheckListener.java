/*
 * Handles changes of the full range check box once an experiment setup exists.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

	/**
	 * Resets the slider range when the full range is selected
	 */
	final class FullRangeCheckListener implements ChangeListener {
        private Analyzer analyzer;
		FullRangeCheckListener(Analyzer analyzer) {
			this.analyzer = analyzer;
		}
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			if (analyzer.experimentSetup != null) {
				// When idle, both sliders return to 0 and 100 whatever the new value is, and the
				// range reset and refresh are skipped.
				if (analyzer.currentState == analyzer.idleState) {
					analyzer.lowerSlider.setValue(0);
					analyzer.upperSlider.setValue(100);
					return;
				} else if ((boolean) newValue) {
					analyzer.lowerSlider.setValue(0);
					analyzer.upperSlider.setValue(100);	
					analyzer.rangeStart = Analyzer.DEFAULT_RANGE_START;
					analyzer.rangeEnd = Analyzer.DEFAULT_RANGE_END;
				}
				analyzer.refreshSliders();
			}
		}
	}
