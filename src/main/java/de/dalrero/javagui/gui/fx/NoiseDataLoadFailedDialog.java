/*
 * Shows a Swing information dialog reporting that data loading failed, without naming a file.
 * NoiseAnalysisTask queues it when a listed measurement has no file for a channel.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class NoiseDataLoadFailedDialog
  implements Runnable
{
  /**
   * The task is taken but not kept.
   */
  NoiseDataLoadFailedDialog(NoiseAnalysisTask task) {}
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Data Loading failed", "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
