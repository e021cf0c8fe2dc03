/*
 * Validates a tree selection and passes it to the controller's compareSpectra with the arguments
 * true and 1. At least two items are required, each must be a FrequencySpectrum, and they are
 * copied into a typed array in selection order.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeRelativeDiffAbsAction implements ActionListener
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
	TreeRelativeDiffAbsAction(MeasurementPanel2 panel, Object[] items)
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
		FrequencySpectrum[] spec;
		// Zero or one selected item shows an error dialog and returns before any array is built.
		if (items.length < 2) {
			JOptionPane.showMessageDialog(
					panel.controller.getMainWindow(),
					"Function needs at least two Frequencyspectra",
					"Data-Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		spec = new FrequencySpectrum[items.length];
		for (int i = 0; i < items.length; i++) {
			// A null entry also fails instanceof. For example, a spectrum followed by a
			// measurement stops here at index 1, and compareSpectra is never called.
			if (!(items[i] instanceof FrequencySpectrum)) {
				JOptionPane.showMessageDialog(panel.controller.getMainWindow(),
						"Function is only applicable for Frequencyspectra",
						"Data-Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			spec[i] = (FrequencySpectrum)items[i];
		}
		panel.controller.compareSpectra(spec, true, 1);
	}

}
