package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.javagui.menu.DataTreeActions;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeOpenInWindowAction implements ActionListener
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
	TreeOpenInWindowAction(MeasurementPanel2 panel, Object[] items)
	{
		super();
		this.panel = panel;
		// The items are fixed at construction and handed over unchecked. Their types, and an empty
		// array, are left to DataTreeActions.openInNewWindow.
		this.items = items;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Passes the event on as it is, so the called method can read its modifiers.
		DataTreeActions.openInNewWindow(panel.controller, items, arg0);
	}

}
