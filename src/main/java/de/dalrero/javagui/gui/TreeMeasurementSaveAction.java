package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeMeasurementSaveAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeMeasurementSaveAction(MeasurementPanel2 panel)
	{
		super();
		// Same call as the matrix and setup-data save listeners. The device view found through the
		// main window does the saving.
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Ignores the event; the panel saves the selected data.
		panel.controller.getMainWindow().getDeviceView().saveData();
	}

}
