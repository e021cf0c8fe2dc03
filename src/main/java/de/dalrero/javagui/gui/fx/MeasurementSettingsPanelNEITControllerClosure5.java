package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class MeasurementSettingsPanelNEITControllerClosure5
	implements ChangeListener
{
	private MeasurementSettingsPanel_nEITController controller;

	MeasurementSettingsPanelNEITControllerClosure5(MeasurementSettingsPanel_nEITController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void changed(ObservableValue observable, Object oldVal, Object newVal)
	{
		Boolean newValue = (Boolean)newVal;

		// While the observed flag is true, the inputs are disabled, and they are enabled again
		// when it turns false.
		controller.setInputsEnabled(!newValue.booleanValue());
	}
}
