/*
 * Shows one selected tree item as a signal through the controller. A BioImpMeasurement is
 * converted with toSignal, a FrequencySpectrum becomes an unnamed Signal of magnitudes over
 * frequencies, and a Signal is shown directly.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeShowSignalAction implements ActionListener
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
	TreeShowSignalAction(MeasurementPanel2 panel, Object[] items)
	{
		super();
		this.panel = panel;
		this.items = items;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Only items[0] is read, so any further selected items are ignored. An item of any other
		// type leaves the action without effect.
		if (items[0] instanceof BioImpMeasurement) {
			panel.controller.showSignal(((BioImpMeasurement)items[0]).
					toSignal());
		} else if (items[0] instanceof FrequencySpectrum) {
			// Unlike the plotter actions, no name is set and the phase is never used, whatever
			// modifier keys are held.
			Signal op = new Signal(((FrequencySpectrum)items[0]).getFrequencies(),
					((FrequencySpectrum)items[0]).getMagnitudes());
			panel.controller.showSignal(op);
		} else if (items[0] instanceof Signal) {
			panel.controller.showSignal((Signal)items[0]);
		}
	}

}
