/*
 * Prints a line to standard output, then reaches the device view's data through the panel's
 * controller and main window and calls renameSelected on it.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameDataAction
  implements ActionListener
{
  private SetupPanel panel;

  RenameDataAction(SetupPanel panel)
  {
    this.panel = panel;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    System.out.println("from Item");
    this.panel.controller.getMainWindow().getDeviceView().getData().renameSelected();
  }
}
