/*
 * When the timelapse selection changes, rebuilds the setup and repeat choice lists for the
 * selected timelapse and resets both selections to the first entry. It then loads the matching
 * measurement into the analyzer and reapplies the current setup index.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

	/**
	 * Listener for timelapseComboBox
	 */
	final class TimelapseSelectionListener implements ChangeListener {
		
		private ArrayList setup;
		private ArrayList repeat;
		private ObservableList setupItems;
		private ObservableList repeatItems;
		private MeasurementSetupCollection measSetupCollection;
        private Analyzer analyzer;
		
		TimelapseSelectionListener(Analyzer analyzer, ArrayList setup, ArrayList repeat, ObservableList setupItems, ObservableList repeatItems, MeasurementSetupCollection measSetupCollection) {
			this.analyzer = analyzer;
			this.setup = setup;
			this.repeat= repeat;
			this.setupItems = setupItems;
			this.repeatItems = repeatItems;
			this.measSetupCollection = measSetupCollection;
		}
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			System.out.println(observable.getValue());
			String old = (String) oldValue, cur = (String) newValue;
			System.out.println("old : " + old + ", new : " + cur );
			System.out.println(analyzer.timelapseComboBox.getSelectionModel().getSelectedIndex());
            // The index is read from the combo box rather than from newValue. A cleared selection
            // gives -1, and get(-1) then throws IndexOutOfBoundsException.
            int index = analyzer.timelapseComboBox.getSelectionModel().getSelectedIndex();
            ArrayList setupList = new ArrayList();
            ArrayList repeatList = new ArrayList();
            // Adds one "Setup n" label per element of the selected entry, numbered from 1, so
            // three elements give Setup 1 to Setup 3.
            for (int i = 0; i < ((ArrayList) setup.get(index)).size(); i++) {
            	setupList.add("Setup " + (i+1));
            }
            // The repeat count is element 1 of the selected double array, truncated to int, so 2.0
            // gives Repeat 1 and Repeat 2.
            for (int i = 0; i <(int) ((double[]) repeat.get(index))[1]; i++) {
            	repeatList.add("Repeat " + (i+1));
            }
            // setAll replaces the whole contents in one change rather than appending to the
            // previous timelapse's labels.
            setupItems.setAll(setupList);
            repeatItems.setAll(repeatList);
            if (analyzer.repeatDisabled == false) analyzer.repeatComboBox.getSelectionModel().select(0);
            analyzer.measurementComboBox.getSelectionModel().select(0);
            // Looks up the measurement for setup 0 and repeat 0 of the selected timelapse, passing
            // the repeat flag along.
            analyzer.updateSetup(measSetupCollection.getMeasurementIndex(analyzer.timelapseComboBox.getSelectionModel().getSelectedIndex(), 0, 0, analyzer.repeatDisabled), false);
            analyzer.setSetupIndex(analyzer.setupIndex);
		}
	}
