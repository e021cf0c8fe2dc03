package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Handler for the autosave directory button; it always works on the first entry of the save
 * directories.
 */
final class AutosaveDirectoryHandler
	implements EventHandler
{
	private MeasurementSettingsPanel_nEITController controller;

	AutosaveDirectoryHandler(MeasurementSettingsPanel_nEITController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void handle(Event event)
	{
		// Lets the user choose the first autosave directory, then shows it.
		controller.mainController.chooseDirectory(0);
		// The path is read back from the main controller after the chooser returns, so the field
		// shows whatever entry 0 then holds.
		controller.tfAutosaveDirectory.setText(controller.mainController.getSaveDirectories()[0]);
	}
}
