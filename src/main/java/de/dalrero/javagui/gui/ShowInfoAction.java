/*
 * Calls the controller's showInfo when the first item is a FrequencySpectrum, Signal or Matrix.
 * All three branches make the same call, and any other type does nothing.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class ShowInfoAction
  implements ActionListener
{
  private Object[] items;
  private SetupPanel panel;

  ShowInfoAction(SetupPanel panel, Object[] items)
  {
    this.panel = panel;
    this.items = items;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    // Only the first item's type is checked, and no item is passed to showInfo.
    if ((this.items[0] instanceof FrequencySpectrum)) {
      this.panel.controller.showInfo();
    } else if ((this.items[0] instanceof Signal)) {
      this.panel.controller.showInfo();
    } else if ((this.items[0] instanceof Matrix)) {
      this.panel.controller.showInfo();
    }
  }
}
