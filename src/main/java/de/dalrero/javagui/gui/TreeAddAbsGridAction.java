package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeAddAbsGridAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;
	/**
	 * passed by constructor
	 */
	private Object[] items;

	/**
	 * Constructor for instance
	 * @param panel
	 * @param items
	 */
	TreeAddAbsGridAction(MeasurementPanel2 panel, Object[] items)
	{
		super();
		// items is held by reference and read only when the event fires.
		this.panel = panel;
		this.items = items;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Only the first item is checked. If it is a setup, every item is cast, so a mixed
		// selection fails at the first item that is not a setup, and an empty array throws.
		if (items[0] instanceof MeasurementSetup5) {
			// Each setup gets its own addAbsGrid call, in the order they appear in items.
			for (int i = 0; i < items.length; i++)
				panel.controller.addAbsGrid(
						(MeasurementSetup5)items[i]);
		}
	}

}
