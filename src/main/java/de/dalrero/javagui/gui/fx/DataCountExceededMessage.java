/*
 * Shows a Swing information dialog saying the request exceeds the available data. The stored count
 * appears in parentheses; for example, 12 gives "Exceed number of available data (12)".
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class DataCountExceededMessage
  implements Runnable
{
  private int availableDataCount;
  
  DataCountExceededMessage(Analyzer analyzer, int availableDataCount)
  {
    this.availableDataCount = availableDataCount;
  }
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Exceed number of available data (" + availableDataCount + ")", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
