package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

	/**
	 * Listener for the selected index of measurementComboBox
	 */
	final class SequenceIndexListener implements ChangeListener {
		
        private Analyzer analyzer;
		
		SequenceIndexListener(Analyzer analyzer) {
			this.analyzer = analyzer;
		}
		
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			try {
				// make sure we only give setSetupIndex a valid value
				if (analyzer.setupIndex == -1) {
					analyzer.setupIndex = 0;
				}
				// The new value from the combo box is not used; the analyzer's current setupIndex
				// is applied again.
				analyzer.setSetupIndex(analyzer.setupIndex);
			} catch (Exception e) {
				// Any failure is logged, not rethrown, so the listener stays attached.
				MathDspUtils.printTimestamped("Exception for comboBoxSetupIndex listener " + e.toString());
			}
		}
	}
