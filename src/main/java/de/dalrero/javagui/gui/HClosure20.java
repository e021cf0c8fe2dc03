package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for DataTreePanel
 */
final class HClosure20 implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private DataTreePanel panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	HClosure20(DataTreePanel panel)
	{
		super();
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Goes through the panel's refresher, not the controller, so it refreshes only what the
		// refresher covers.
		panel.refresher.refresh();
	}

}
