package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeAddCustomGridAction implements ActionListener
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
	TreeAddCustomGridAction(MeasurementPanel2 panel, Object[] items)
	{
		// The superclass constructor is Object's, so this call has no effect of its own.
		super();
		this.panel = panel;
		// The items are fixed when the listener is made. The tree's selection at trigger time
		// plays no part.
		this.items = items;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// An empty array throws an index error here. A first item of any other type does nothing.
		if (items[0] instanceof MeasurementSetup5) {
			// Shows only the first setup, even when more are selected.
			panel.controller.addCustomGrid((Object)(MeasurementSetup5)items[0]);
		}
	}

}
