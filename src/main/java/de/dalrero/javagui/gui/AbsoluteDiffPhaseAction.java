/*
 * Runs the same checks as AbsoluteDiffAbsAction: at least two items, all of them FrequencySpectrum
 * objects. It then passes the selection to the controller's compareSpectra. The only difference is
 * the last argument, which is 2 here instead of 1.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

final class AbsoluteDiffPhaseAction
  implements ActionListener
{
  private Object[] items;
  private SetupPanel panel;

  AbsoluteDiffPhaseAction(SetupPanel panel, Object[] items)
  {
    this.panel = panel;
    this.items = items;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    // An empty selection also ends here with the error dialog.
    if (this.items.length < 2)
    {
      JOptionPane.showMessageDialog(this.panel.controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    FrequencySpectrum[] spectra = new FrequencySpectrum[this.items.length];
    // Any non-spectrum item aborts the whole action before compareSpectra runs.
    for (int i = 0; i < this.items.length; i++)
      if (!(this.items[i] instanceof FrequencySpectrum))
      {
        JOptionPane.showMessageDialog(this.panel.controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      else
      {
        spectra[i] = ((FrequencySpectrum)this.items[i]);
      }
    this.panel.controller.compareSpectra(spectra, false, 2);
  }
}
