package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class DataCountExceededMessageSecondCopy
  implements Runnable
{
  private int availableDataCount;
  
  DataCountExceededMessageSecondCopy(Analyzer analyzer, int availableDataCount)
  {
    this.availableDataCount = availableDataCount;
  }
  
  @Override
  public final void run()
  {
    // Reports the available data count when the request exceeds it.
    JOptionPane.showMessageDialog(null, "Exceed number of available data (" + availableDataCount + ")", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
