package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeMeasurementRenameAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeMeasurementRenameAction(MeasurementPanel2 panel)
	{
		super();
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Prints to standard output on every trigger, before the selection is processed.
		System.out.println("from Item");
		// Like the matrix rename, this leaves panel.data unrefreshed. Only the setup rename calls
		// refreshNode afterwards.
		panel.controller.getMainWindow().getDeviceView().getData().renameSelected();
	}

}
