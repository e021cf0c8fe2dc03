package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener on the stimulator checkbox state that enables or disables the pulse controls of the
 * controller.
 */
final class StimulatorCheckBoxListener
	implements ChangeListener
{
	private MeasurementSettingsPanel_nEITController controller;

	StimulatorCheckBoxListener(MeasurementSettingsPanel_nEITController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void changed(ObservableValue observable, Object oldVal, Object newVal)
	{
		// Unboxing assumes a non-null Boolean; a null new value throws NullPointerException.
		Boolean newValue = (Boolean)newVal;

		// The pulse controls follow the stimulator checkbox: usable only while it is selected.
		controller.setPulseControlsDisabled(!newValue.booleanValue());
	}
}
