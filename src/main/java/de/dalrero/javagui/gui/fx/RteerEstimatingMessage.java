/*
 * Shows a modal Swing information dialog telling the user that Rteer values are being estimated;
 * the Analyzer argument is not stored.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class RteerEstimatingMessage
  implements Runnable
{
  RteerEstimatingMessage(Analyzer analyzer) {}
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Estimating Rteer values. Please wait.", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
