package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeSaveCompensationAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeSaveCompensationAction(MeasurementPanel2 panel)
	{
		super();
		// Keeps only the panel. The controller is looked up through it when triggered, so no setup
		// is captured here.
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// The compensation data of the PgStatSetup selected in the tree is saved.
		panel.controller.saveCompensationData();
	}

}
