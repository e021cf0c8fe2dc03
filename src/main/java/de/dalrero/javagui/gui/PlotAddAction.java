/*
 * Adds the selected items to a plot, choosing how by the type of the first item. BioImpMeasurement
 * items go to the active measurement view, and Signal items are added as they are.
 * FrequencySpectrum items become Signals of magnitude, or of phase in degrees when the event's
 * modifiers equal 18. Every item is cast to the first item's type, and the selection must hold at
 * least one item.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;

final class PlotAddAction implements ActionListener {

	private Object[] items;
	private PlotterWindow plotView;
	private Plotter plotter;

	PlotAddAction(MeasurementPanel6 c, Object[] elements, PlotterWindow pView, Plotter val)
	{
		items = elements;
		plotView=pView;
		plotter = val;
	}

	@Override
	public final void actionPerformed(ActionEvent ev) 
	{
		// Check Data-Type: BioImpMeasurement
		if (items[0] instanceof BioImpMeasurement) {
			for (int i=0; i<items.length;i++)
				plotView.addMeasurementToActive((BioImpMeasurement)items[i]);
		}

		// Check Data-Type: FrequencySpectrum
		else if (items[0] instanceof FrequencySpectrum) {

			// 1. Take Measured Values
			for (int i=0; i<items.length; i++) {

				// Each spectrum becomes one Signal over its frequencies.
				Signal sig3=null;
				// Strg-Taste gedrueckt (Modifier 18)? -> Phase plotten statt Amplitude
				if ( ev.getModifiers()==18) {

					// The -Phase and -Amplitude suffixes give the two curves of one spectrum
					// different names.
					sig3 = new Signal(((FrequencySpectrum)items[i]).getFrequencies(), ((FrequencySpectrum)items[i]).getPhaseDegrees());
					sig3.setName(((FrequencySpectrum)items[i]).toString()+"-Phase");

				}
				else {
					sig3 = new Signal(((FrequencySpectrum)items[i]).getFrequencies(), ((FrequencySpectrum)items[i]).getMagnitudes());
					sig3.setName(((FrequencySpectrum)items[i]).toString()+"-Amplitude");
				}
				// Every spectrum goes to the same plotter that was given to the constructor.
				plotView.addSignalToPlotter(plotter, sig3);

			}



		}

		// Works with Signals
		else if (items[0] instanceof Signal) {
			for (int i=0; i<items.length;i++)
				plotView.addSignalToPlotter(plotter, (Signal)items[i]);
		}
	}
}
