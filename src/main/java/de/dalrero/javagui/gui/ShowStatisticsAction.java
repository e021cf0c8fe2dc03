/*
 * Shows statistics for the first item only, after turning it into a Signal. A BioImpMeasurement is
 * converted through toSignal, and a FrequencySpectrum by pairing its frequencies with its
 * magnitudes. Other selected items are ignored.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class ShowStatisticsAction
  implements ActionListener
{
  private Object[] items;
  private SetupPanel panel;

  ShowStatisticsAction(SetupPanel panel, Object[] items)
  {
    this.panel = panel;
    this.items = items;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    if ((this.items[0] instanceof BioImpMeasurement)) {
      this.panel.controller.showStatistics(((BioImpMeasurement)this.items[0]).toSignal());
    } else if ((this.items[0] instanceof FrequencySpectrum))
    {
      // Magnitudes, not phases, become the y values against the frequencies. This matches the
      // default amplitude signal built in AddGraphAction.
      Signal signal = new Signal(((FrequencySpectrum)this.items[0]).getFrequencies(), ((FrequencySpectrum)this.items[0]).getMagnitudes());
      this.panel.controller.showStatistics(signal);
    }
    else if ((this.items[0] instanceof Signal)) {
      this.panel.controller.showStatistics((Signal)this.items[0]);
    }
  }
}
