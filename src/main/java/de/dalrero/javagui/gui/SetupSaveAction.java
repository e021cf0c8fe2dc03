/*
 * Action that asks the panel's controller to save the setup whenever it fires; the event is
 * ignored.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetupSaveAction
  implements ActionListener
{
  private SetupPanel panel;

  SetupSaveAction(SetupPanel panel)
  {
    this.panel = panel;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    this.panel.controller.saveSetup();
  }
}
