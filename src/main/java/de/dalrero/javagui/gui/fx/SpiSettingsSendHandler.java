package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * "Set settings" of a SPI tab: sends the settings of the tab to the ioPort device when its values
 * are valid.
 */
final class SpiSettingsSendHandler implements EventHandler
{
	private IsoIOPortSelectionPanelController controller;
	private IsoIOPortSelectionPanel_SpiSettingController ctrl;

	SpiSettingsSendHandler( final IsoIOPortSelectionPanelController controller, final IsoIOPortSelectionPanel_SpiSettingController ctrl )
	{
		this.controller = controller;
		this.ctrl = ctrl;
	}

	@Override
	public final void handle( final Event event )
	{
		// When the SCLK value is not valid the event is dropped silently: nothing is sent and no
		// message is shown.
		if ( this.ctrl.isSclkValid() )
		{
			this.controller.sendInterfaceSettings( this.ctrl, null );
		}
	}
}
