package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class GClosure74
  implements Runnable
{
  private int availableDataCount;
  
  GClosure74(Analyzer analyzer, int availableDataCount)
  {
    this.availableDataCount = availableDataCount;
  }
  
  @Override
  public final void run()
  {
    // Reports how many data sets are available when the request asks for more.
    JOptionPane.showMessageDialog(null, "Exceed number of available data (" + availableDataCount + ")", "Information", 1);
  }
}
