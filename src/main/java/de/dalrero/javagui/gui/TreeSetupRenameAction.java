package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeSetupRenameAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeSetupRenameAction(MeasurementPanel2 panel)
	{
		super();
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Prints to standard output. The tree is updated after processing, so it shows the result
		// of the processing.
		System.out.println("from Item");
		panel.controller.getMainWindow().getDeviceView().getData().renameSelected();
		// The node comes from panel.data's selection at this moment, while the rename went through
		// the device view's data. The new name shows only if both refer to the same item.
		panel.data.refreshNode(panel.data.selectedNode());
	}

}
