/*
 * Forwards any event to the controller's readUartSettings, passing the tab fixed at construction,
 * so each instance serves exactly one tab.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

final class UartSettingsReadHandler implements EventHandler
{
	private Tab tab;
	private IsoIOPortSelectionPanelController controller;

	UartSettingsReadHandler( final IsoIOPortSelectionPanelController controller, final Tab tab )
	{
		this.controller = controller;
		this.tab = tab;
	}

	@Override
	public final void handle( final Event event )
	{
		this.controller.readUartSettings( this.tab );
	}
}
