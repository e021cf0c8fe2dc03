package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class MeasurementSettingsPanelNEITControllerClosure6
	implements EventHandler
{
	private MeasurementSettingsPanel_nEITController controller;

	MeasurementSettingsPanelNEITControllerClosure6(MeasurementSettingsPanel_nEITController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void handle(Event event)
	{
		// Notifies the main controller with 0, then shows the first entry it returns as the
		// autosave directory.
		controller.mainController.notifyMeasurement(0);
		controller.tfAutosaveDirectory.setText(controller.mainController.getQuickTeerView()[0]);
	}
}
