/*
 * Shows a modal Swing information dialog saying the inductance value is invalid; the Analyzer
 * argument is not stored.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class InductanceInvalidMessage
  implements Runnable
{
  InductanceInvalidMessage(Analyzer analyzer) {}
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Invalid value for Inductance", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
