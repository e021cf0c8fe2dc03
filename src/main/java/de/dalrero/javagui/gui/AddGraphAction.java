/*
 * Puts the selected items onto a plotter, converting them to Signals where needed. The type of the
 * first item picks the branch. BioImpMeasurement items go through addMeasurementToActive. Spectra,
 * signals and matrices become Signals that are passed with the plotter to addSignalToPlotter.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;

final class AddGraphAction
  implements ActionListener
{
  private Object[] items;
  private PlotterWindow manager;
  private Plotter plotter;

  AddGraphAction(SetupPanel panel, Object[] items, PlotterWindow plotterWindow, Plotter plotter)
  {
    this.items = items;
    this.manager = plotterWindow;
    this.plotter = plotter;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    // Only items[0] is tested, and every later item is cast to that same type, so the selection
    // must be uniform. An empty array throws ArrayIndexOutOfBoundsException here.
    if ((this.items[0] instanceof BioImpMeasurement)) {
      for (int i = 0; i < this.items.length; i++) {
        this.manager.addMeasurementToActive((BioImpMeasurement)this.items[i]);
      }
    }
    else if ((this.items[0] instanceof FrequencySpectrum)) {
      for (int i = 0; i < this.items.length; i++)
      {
        Signal signal;
        // Ctrl + left button (modifiers 18) plots the phase instead of the amplitude
        if (e.getModifiers() == 18)
        {
          signal = new Signal(((FrequencySpectrum)this.items[i]).getFrequencies(), ((FrequencySpectrum)this.items[i]).getPhaseDegrees());
          // The suffix keeps the phase and amplitude signals of one spectrum apart by name.
          signal.setName(this.items[i].toString() + "-Phase");
        }
        else
        {
          signal = new Signal(((FrequencySpectrum)this.items[i]).getFrequencies(), ((FrequencySpectrum)this.items[i]).getMagnitudes());
          signal.setName(this.items[i].toString() + "-Amplitude");
        }
        this.manager.addSignalToPlotter(this.plotter, signal);
      }
    } else if ((this.items[0] instanceof Signal)) {
      for (int i = 0; i < this.items.length; i++) {
        this.manager.addSignalToPlotter(this.plotter, (Signal)this.items[i]);
      }
    } else if ((this.items[0] instanceof Matrix)) {
      for (int i = 0; i < this.items.length; i++)
      {
        Matrix matrix = (Matrix)this.items[i];
        // Column 2 supplies the y values and column 1 the x values, so each matrix is plotted as
        // column 2 against column 1.
        Signal signal = new Signal(matrix.getColumn(2));
        signal.setXData(matrix.getColumn(1));
        signal.setLabels(matrix.getLabels()[1], matrix.getLabels()[2]);
        signal.setLabels("U[V]", "I[A]");
        this.manager.addSignalToPlotter(this.plotter, signal);
      }
    }
  }
}
