/*
 * Forwards any event to the controller's readSpiSettings, passing the tab fixed at construction,
 * so each instance serves exactly one tab.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

final class SpiSettingsReadHandler implements EventHandler
{
	private Tab tab;
	private IsoIOPortSelectionPanelController controller;

	SpiSettingsReadHandler( final IsoIOPortSelectionPanelController controller, final Tab tab )
	{
		this.controller = controller;
		this.tab = tab;
	}

	@Override
	public final void handle( final Event event )
	{
		this.controller.readSpiSettings( this.tab );
	}
}
