/*
 * Change listener that asks the Mince controller to recompute measurement points whenever the
 * watched text changes to anything but an empty string; clearing the field changes nothing.
 */
package de.dalrero.javagui.gui.fx.mince;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SeparationDurationListener implements ChangeListener<String> {

	private MainWindowMinceController controller;


	SeparationDurationListener(MainWindowMinceController controller) {
		this.controller = controller;
	}

	@Override
	public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		
		if(!newValue.equals(""))
			controller.updateMeasurementPoints();
		
	}

}
