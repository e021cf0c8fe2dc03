package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * Action listener for MeasurementPanel2
 */
final class TreeOpenInPlotterAction implements ActionListener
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
	 * index of the plotter window, passed by constructor
	 */
	private int windowIndex;

	/**
	 * Constructor for instance
	 * @param panel
	 * @param items
	 * @param windowIndex
	 */
	TreeOpenInPlotterAction(MeasurementPanel2 panel, Object[] items, int windowIndex)
	{
		super();
		this.panel = panel;
		// The items are fixed when the listener is made. The tree's selection at trigger time
		// plays no part.
		this.items = items;
		this.windowIndex = windowIndex;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// The window index is looked up on every trigger. If the window list has shrunk since this
		// listener was made, the lookup fails with an index error.
		if (items[0] instanceof BioImpMeasurement) {
			// Each measurement in turn is set as the active one, so the last item in the selection
			// ends up active.
			for (int i = 0; i < items.length; i++)
				(panel.controller.getPlotterWindows().get(
						windowIndex)).addMeasurementToActive((BioImpMeasurement)items[i]);
		} else if (items[0] instanceof FrequencySpectrum) {
			// Unlike TreeAddGraphAction, plain Signal items fall through both branches here and
			// nothing is shown.
			Signal op;
			// Each spectrum is shown as its own signal. The modifiers must equal 18 exactly
			// (CTRL_MASK 2 plus BUTTON1_MASK 16) to get the phase.
			for (int i = 0; i < items.length; i++) {
				// ctrl + button 1 selects the phase instead of the amplitude
				if (arg0.getModifiers() == 18) {
					op = new Signal(
							((FrequencySpectrum)
									items[i])
									.getFrequencies(),
							((FrequencySpectrum)
									items[i])
									.getPhaseDegrees());
					// The name is the spectrum's plus a suffix, so the phase and amplitude curves
					// of one spectrum stay apart.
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
				(panel.controller.
						getPlotterWindows().get(windowIndex)).showSignal(op);
			}
		}
	}

}
