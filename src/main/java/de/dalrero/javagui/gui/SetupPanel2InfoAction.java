package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * All three accepted types call the same showInfo with no argument, so args only gates whether it
 * runs.
 */
final class SetupPanel2InfoAction implements ActionListener {
   private Object[] args;
   private SetupPanel2 owner;

   SetupPanel2InfoAction(SetupPanel2 owner, Object[] args) {
      this.owner = owner;
      this.args = args;
   }

   /**
    * An empty args array throws at the first index, before anything is shown.
    */
   @Override
   public final void actionPerformed(ActionEvent e) {
      // Only a spectrum, signal or matrix as the first argument shows the info of the selected
      // item; an unmatched type does nothing.
      if (this.args[0] instanceof FrequencySpectrum) {
         this.owner.controller.showInfo();
      } else if (this.args[0] instanceof Signal) {
         this.owner.controller.showInfo();
      } else if (this.args[0] instanceof Matrix) {
         this.owner.controller.showInfo();
      }

   }
}
