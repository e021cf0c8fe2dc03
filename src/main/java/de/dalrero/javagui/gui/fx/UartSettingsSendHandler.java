package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * "Set settings" of a UART tab: sends the settings of the tab to the ioPort device when its values
 * are valid.
 */
final class UartSettingsSendHandler implements EventHandler
{
	private IsoIOPortSelectionPanelController controller;
	private IsoIOPortSelectionPanel_UartSettingController ctrl;

	UartSettingsSendHandler( final IsoIOPortSelectionPanelController controller, final IsoIOPortSelectionPanel_UartSettingController ctrl )
	{
		this.controller = controller;
		this.ctrl = ctrl;
	}

	@Override
	public final void handle( final Event event )
	{
		// Only the baud rate is checked. With an invalid rate the event does nothing and shows
		// nothing.
		if ( this.ctrl.isBaudRateValid() )
		{
			// The settings come from ctrl alone. The first argument is passed as null.
			this.controller.sendInterfaceSettings( null, this.ctrl );
		}
	}
}
