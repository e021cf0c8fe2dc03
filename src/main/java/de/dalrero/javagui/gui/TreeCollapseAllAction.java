package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeCollapseAllAction implements ActionListener
{
	/**
	 * reference to parent panel
	 */
	private MeasurementPanel2 panel;

	/**
	 * Constructor for instance
	 * @param panel
	 */
	TreeCollapseAllAction(MeasurementPanel2 panel)
	{
		super();
		this.panel = panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Acts on panel.data as a whole. The event and any selection are ignored, so every trigger
		// has the same effect.
		panel.data.collapseAll();
	}

}
