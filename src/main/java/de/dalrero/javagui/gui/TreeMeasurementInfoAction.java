package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeMeasurementInfoAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeMeasurementInfoAction(MeasurementPanel2 panel)
	{
		super();
		// Makes the same call as TreeMatrixInfoAction, so both show the same thing for the same
		// controller state.
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Ignores the event and has no items, so it acts the same for any selection.
		panel.controller.showInfo();
	}

}
