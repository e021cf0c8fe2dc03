/*
 * Shows a modal Swing information dialog saying the cut-off frequency is invalid; the Analyzer
 * argument is not stored.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class CutOffInvalidMessage
  implements Runnable
{
  CutOffInvalidMessage(Analyzer analyzer) {}
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Invalid value of CutOff-Frequency", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
