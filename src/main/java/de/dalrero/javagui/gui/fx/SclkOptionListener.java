package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener of the options ComboBox: the first option edits the SCLK rate, the others the ComboBox
 * beside it.
 */
final class SclkOptionListener implements ChangeListener
{
	private IsoIOPortSelectionPanel_SpiSettingController controller;

	SclkOptionListener( final IsoIOPortSelectionPanel_SpiSettingController controller )
	{
		this.controller = controller;
	}

	@Override
	public final void changed( final ObservableValue observable, final Object oldValue, final Object newValue )
	{
		// SCLK is enabled only while optionNames[0] is the new value; a null new value disables
		// it.
		this.controller.setSclkEnabled( this.controller.optionNames[0].equals( newValue ) );
	}
}
