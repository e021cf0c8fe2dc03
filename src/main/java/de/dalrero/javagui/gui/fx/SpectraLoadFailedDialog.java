/*
 * Runnable that shows a Swing information dialog saying data loading failed, with the owner task's
 * pathToSetup followed by the given path.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class SpectraLoadFailedDialog implements Runnable {
   private String path;
   private SpectraAnalysisTask owner;

   SpectraLoadFailedDialog(SpectraAnalysisTask owner, String path) {
      this.owner = owner;
      this.path = path;
   }

   @Override
   public final void run() {
      JOptionPane.showMessageDialog(null, "Data Loading failed\n " + this.owner.pathToSetup + this.path, "Information", JOptionPane.INFORMATION_MESSAGE);
   }
}
