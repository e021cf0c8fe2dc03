/*
 * Shows a modal Swing information dialog saying the capacitance value is invalid; the Analyzer
 * argument is accepted but not stored.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class CapacitanceInvalidMessageCopy
  implements Runnable
{
  CapacitanceInvalidMessageCopy(Analyzer analyzer) {}
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Invalid value for Capacitance", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
