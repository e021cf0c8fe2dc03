/*
 * Menu action that sends the selected data-tree items to one existing plotter window, chosen by
 * its index in the controller's plotter window list. The type of the first item picks one
 * conversion for the whole selection. Measurements are added to the window's active plot, and
 * spectra become amplitude or phase signals. Signals are shown as they are, and matrices become
 * voltage-current signals.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class AddToPlotterAction implements ActionListener
{
    /**
     * Selection captured when the popup menu was built; it must hold at least one element, because
     * the type test reads items[0].
     */
    private Object[] items;
    /**
     * Index into controller.getPlotterWindows(); the window is looked up again on every action
     * rather than held here.
     */
    private int plotterIndex;
    private SetupPanel owner;

    AddToPlotterAction(SetupPanel setupPanel, Object[] selectedItems, int plotterWindowIndex)
    {
        owner = setupPanel;
        items = selectedItems;
        plotterIndex = plotterWindowIndex;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if(items[0] instanceof BioImpMeasurement)
        {
            for(int i=0; i<items.length; i++)
                owner.controller.getPlotterWindows().get(plotterIndex).addMeasurementToActive((BioImpMeasurement)items[i]);
        }else
            if(items[0] instanceof FrequencySpectrum)
            {
                for(int i=0; i<items.length; i++)
                {
                    Signal s;
                    // ctrl-click: phase, else amplitude
                    if(e.getModifiers() == (InputEvent.BUTTON1_MASK | ActionEvent.CTRL_MASK))
                    {
                        s = new Signal(((FrequencySpectrum)items[i]).getFrequencies(), ((FrequencySpectrum)items[i]).getPhaseDegrees());
                        // The suffix keeps the two derived signals of one spectrum apart, e.g. a
                        // spectrum whose toString is S1 yields S1-Phase or S1-Amplitude.
                        s.setName(((FrequencySpectrum)items[i]).toString()+"-Phase");
                    }else
                    {
                        s = new Signal(((FrequencySpectrum)items[i]).getFrequencies(), ((FrequencySpectrum)items[i]).getMagnitudes());
                        s.setName(((FrequencySpectrum)items[i]).toString()+"-Amplitude");
                    }
                    owner.controller.getPlotterWindows().get(plotterIndex).showSignal(s);
                }
            }else
                if(items[0] instanceof Signal)
                {
                    for(int i=0; i<items.length; i++)
                    {
                        owner.controller.getPlotterWindows().get(plotterIndex).showSignal((Signal)items[i]);
                    }

                }else
                    if(items[0] instanceof Matrix)
                    {
                        for(int i=0; i<items.length; i++)
                        {
                            Signal s;
                            s = new Signal(((Matrix)items[i]).getName());
                            s.setDescription(((Matrix)items[i]).getDescription());
                            // Column 1 against column 2 plots current over voltage, the same
                            // pairing a double-click on a matrix uses when no modifier key is
                            // held.
                            s.setColumns(((Matrix)items[i]).getColumn(1), ((Matrix)items[i]).getColumn(2));
                            s.setLabels("U[V]", "I[A]");

                            owner.controller.getPlotterWindows().get(plotterIndex).showSignal(s);
                        }
                    }
    }
}
