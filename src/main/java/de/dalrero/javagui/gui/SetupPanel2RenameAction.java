/*
 * Renames the selected node of the device view's data tree, which it reaches through the owner's
 * controller, after printing one line to standard output.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetupPanel2RenameAction implements ActionListener {
   private SetupPanel2 owner;

   SetupPanel2RenameAction(SetupPanel2 owner) {
      this.owner = owner;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      System.out.println("from Item");
      this.owner.controller.getMainWindow().getDeviceView().getData().renameSelected();
   }
}
