package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class GClosure81
  implements Runnable
{
  GClosure81(Analyzer analyzer) {}
  
  @Override
  public final void run()
  {
    // Shown when the inductance input is rejected.
    JOptionPane.showMessageDialog(null, "Invalid value for Inductance", "Information", 1);
  }
}
