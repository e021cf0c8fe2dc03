/*
 * Adds the selected tree items to a given plotter in a plotter window, choosing the path by the
 * type of the first item. Measurements go to the window's active plot, frequency spectra are first
 * turned into named Signals of magnitude or phase over frequency, and Signals are added unchanged.
 * Items of any other type are ignored.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeAddGraphAction implements ActionListener
{
	/**
	 * passed by constructor
	 */
	private Object[] items;
	/**
	 * passed by constructor
	 */
	private PlotterWindow plotterWindow;
	/**
	 * passed by constructor
	 */
	private Plotter plotter;

	/**
	 * Constructor for instance
	 * @param panel
	 * @param items
	 * @param plotterWindow
	 * @param plotter
	 */
	TreeAddGraphAction(MeasurementPanel2 panel, Object[] items, PlotterWindow plotterWindow, Plotter plotter)
	{
		super();
		this.items = items;
		this.plotterWindow = plotterWindow;
		this.plotter = plotter;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Assumes a non-empty selection of a single type: only items[0] is tested, and every later
		// item is cast to that same type.
		if (items[0] instanceof BioImpMeasurement) {
			for (int i = 0; i < items.length; i++)
				plotterWindow.addMeasurementToActive((BioImpMeasurement)items[i]);
		} else if (items[0] instanceof FrequencySpectrum) {
			Signal op;
			for (int i = 0; i < items.length; i++) {
				// ctrl + button 1 selects the phase instead of the amplitude
				if (arg0.getModifiers() == 18) {
					// Only this exact modifier value enters the phase branch, so holding another
					// key such as shift as well falls through to the magnitude branch.
					op = new Signal(
							((FrequencySpectrum)
									items[i])
									.getFrequencies(),
							((FrequencySpectrum)
									items[i])
									.getPhaseDegrees());
					// The suffix tells apart the phase and amplitude signals built from the same
					// spectrum, whose toString supplies the base name.
					op.setName(
							((FrequencySpectrum)items[i]).toString()
							+ "-Phase");
				} else {
					op = new Signal(
							((FrequencySpectrum)
									items[i])
									.getFrequencies(),
							((FrequencySpectrum)
									items[i])
									.getMagnitudes());
					op.setName(
							((FrequencySpectrum)items[i]).toString()
							+ "-Amplitude");
				}
				// Each spectrum yields exactly one signal, so n selected spectra add n curves to
				// the plotter.
				plotterWindow.addSignalToPlotter(plotter, op);
			}
		} else if (items[0] instanceof Signal) {
			for (int i = 0; i < items.length; i++)
				plotterWindow.addSignalToPlotter(plotter, (Signal)items[i]);
		}

	}

}
