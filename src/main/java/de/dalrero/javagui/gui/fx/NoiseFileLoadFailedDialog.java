/*
 * Shows a Swing information dialog naming the file that failed to load. The path is built from the
 * task's analyzer.dataDir, the platform separator and the file name; for example, data and
 * ch1.spec give data/ch1.spec on Unix-like systems.
 */
package de.dalrero.javagui.gui.fx;

import java.io.File;

import javax.swing.JOptionPane;

final class NoiseFileLoadFailedDialog
  implements Runnable
{
  private String fileName;
  private NoiseAnalysisTask task;
  
  NoiseFileLoadFailedDialog(NoiseAnalysisTask task, String fileName)
  {
    this.task = task;
    this.fileName = fileName;
  }
  
  @Override
  public final void run()
  {
    JOptionPane.showMessageDialog(null, "Data Loading failed\n " + task.analyzer.dataDir + File.separator + fileName, "Information", JOptionPane.INFORMATION_MESSAGE);
  }
}
