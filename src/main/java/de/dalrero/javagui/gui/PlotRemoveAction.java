/*
 * Passes only the first selected item to the controller's showStatistics as a Signal: measurements
 * through toSignal, spectra as magnitude over frequency, and signals directly. Any other type does
 * nothing.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class PlotRemoveAction implements ActionListener {

	private Object[] items;
	private MeasurementPanel6 owner;

	PlotRemoveAction(MeasurementPanel6 c, Object[] elements)
	{
		owner = c;
		items = elements;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		if (items[0] instanceof BioImpMeasurement)
		{

			owner.controller.showStatistics(((BioImpMeasurement)items[0]).toSignal() );
		}

		else if (items[0] instanceof FrequencySpectrum) {

			// Only magnitudes are used here, whatever modifier keys were held.
			Signal sig3 = new Signal(((FrequencySpectrum)items[0]).getFrequencies(), ((FrequencySpectrum)items[0]).getMagnitudes());
			owner.controller.showStatistics(sig3); 
		}


		else if (items[0] instanceof Signal) 
		{
			owner.controller.showStatistics((Signal)items[0]);
		}
	}
}
