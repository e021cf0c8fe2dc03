/*
 * Checks that at least two items are selected and that every one is a FrequencySpectrum. If not,
 * it shows an error dialog over the main window and stops. Otherwise it passes the spectra to
 * compareSpectra with true and mode 1.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

final class SpectraComputeAction implements ActionListener {

	private Object[] items;
	private MeasurementPanel6 owner;

	SpectraComputeAction(MeasurementPanel6 c, Object[] elements)
	{
		owner = c;
		items = elements;
	}

	@Override
	public final void actionPerformed(ActionEvent ev) 
	{
		// Check Data-Type: FrequencySpectrum
				if ( items.length<2) {
					JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
					return;

				}
				// Spectra keep their selection order, and the first item that is not a spectrum
				// aborts before compareSpectra is called.
				FrequencySpectrum[] spec = new FrequencySpectrum[items.length];
				for (int i=0; i<items.length; i++) {

					if ( items[i] instanceof FrequencySpectrum) {
						spec[i] = ((FrequencySpectrum)items[i]);

					}
					else {

						JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				// Only these last two arguments differ among the four spectra comparison actions.
				owner.controller.compareSpectra(spec, true, 1);
	}
}
