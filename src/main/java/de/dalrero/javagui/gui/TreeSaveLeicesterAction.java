package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeSaveLeicesterAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeSaveLeicesterAction(MeasurementPanel2 panel)
	{
		super();
		// No items are kept, so this listener passes nothing about the selection to the
		// controller.
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Runs on each trigger and reads the controller through the panel at that moment, so a
		// controller replaced on the panel later is the one used.
		panel.controller.saveLeicesterFile();
	}
}
