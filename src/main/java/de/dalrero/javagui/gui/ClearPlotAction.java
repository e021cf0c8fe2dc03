/*
 * Action listener that ignores the event details and calls showSurfacePlot on the controller of
 * the given MeasurementPanel6.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearPlotAction implements ActionListener {

	private MeasurementPanel6 owner;

	ClearPlotAction(MeasurementPanel6 c)
	{
		owner = c;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		owner.controller.showSurfacePlot();
	}
}
