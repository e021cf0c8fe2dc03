package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class KClosure9 implements ActionListener {
   private SetupPanel2 owner;

   KClosure9(SetupPanel2 owner) {
      this.owner = owner;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // It takes no arguments and always forwards straight to the controller's stop routine.
      this.owner.controller.stopMeasurement();
   }
}
