package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener of the options ComboBox: the first option edits the baud rate, the others the ComboBox
 * beside it.
 */
final class BaudRateOptionListener implements ChangeListener
{
	private IsoIOPortSelectionPanel_UartSettingController controller;

	BaudRateOptionListener( final IsoIOPortSelectionPanel_UartSettingController controller )
	{
		this.controller = controller;
	}

	@Override
	public final void changed( final ObservableValue observable, final Object oldValue, final Object newValue )
	{
		// Enabled only while the first option name is selected; a null selection fails the equals
		// test and disables the field.
		this.controller.setBaudRateEnabled( this.controller.optionNames[0].equals( newValue ) );
	}
}
