/*
 * Calls the controller's showInfo when the first selected item is a Signal or a FrequencySpectrum;
 * for any other type the event does nothing.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class ToggleDisplayAction implements ActionListener {

	private Object[] items;
	private MeasurementPanel6 owner;

	ToggleDisplayAction(MeasurementPanel6 c, Object[] elements)
	{
		owner = c;
		items = elements;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// Both branches make the same call, and only items[0] is inspected, so the selection must
		// not be empty.
		if (items[0] instanceof Signal)
		{
			owner.controller.showInfo();
		}

		else if (items[0] instanceof FrequencySpectrum) 
		{
			owner.controller.showInfo();
		}
	}
}
