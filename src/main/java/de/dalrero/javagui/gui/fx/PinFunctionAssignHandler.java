package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.hardware.battery.PinLayout;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Label;

/**
 * Context menu entry of a pin: assigns the chosen function to the pin. The former function is
 * cleared, the set-function command is entered in the command line, the pin label gets the
 * function's style and the settings tab of the function is opened.
 */
final class PinFunctionAssignHandler implements EventHandler
{
	private IsoIOPortSelectionPanelController controller;
	private int pin;
	private Label label;
	private PinLayout.PinFunction function;

	PinFunctionAssignHandler( final IsoIOPortSelectionPanelController controller, final int pin, final Label label, final PinLayout.PinFunction function )
	{
		this.controller = controller;
		this.pin = pin;
		this.label = label;
		this.function = function;
	}

	@Override
	public final void handle( final Event event )
	{
		if ( this.controller.pinFunctions.containsKey( this.pin ) )
		{
			this.controller.clearPinFunction( this.pin );
		}
		final String name = this.controller.formatPinFunction( this.label, this.function );
		// Bank and IO are taken from pinMap for this pin.
		final int[] cmd = this.controller.hardwareCommands.buildSetFunctionCommand( this.controller.pinMap.getPinBank( this.pin ), this.controller.pinMap.getPinIo( this.pin ), this.function );
		this.controller.pinFunctions.put( this.pin, name );
		this.controller.updateCmdLine( this.pin, name, MathDspUtils.intsToHex( cmd ) );
		this.controller.setPinStyleClass( this.label, this.controller.pinMap.getStyleClass( this.function ) );
		// NotUsed still gets a command, a map entry and a style, but no settings tab.
		if ( this.function == PinLayout.PinFunction.NotUsed )
		{
			return;
		}
		try
		{
			this.controller.updateTabSettings( this.controller.getOrCreateTab( name, this.label ) );
		}
		catch ( IOException e )
		{
			// Only printed. The assignment, command line and style set above stay in place.
			MathDspUtils.printTimestamped( "Iso I/O: could not open the settings of " + name + ": " + e );
		}
	}
}
