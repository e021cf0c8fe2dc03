/*
 * Hands a selection of frequency spectra to the owner controller's compareSpectra with the
 * arguments false and 2. It first checks that there are at least two entries and that each one is
 * a FrequencySpectrum. If either check fails, it shows an error dialog over the main window
 * instead.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

final class SetupPanel2AbsoluteDiffPhaseAction implements ActionListener {
   private Object[] args;
   private SetupPanel2 owner;

   SetupPanel2AbsoluteDiffPhaseAction(SetupPanel2 owner, Object[] args) {
      this.owner = owner;
      this.args = args;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // Fewer than two entries, including an empty selection, only show the error dialog.
      if (this.args.length < 2) {
         JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
      } else {
         FrequencySpectrum[] spec = new FrequencySpectrum[this.args.length];

         for(int i = 0; i < this.args.length; ++i) {
            // A single entry that is not a FrequencySpectrum aborts the whole action, so
            // compareSpectra sees either every selected item or none.
            if (!(this.args[i] instanceof FrequencySpectrum)) {
               JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
               return;
            }

            spec[i] = (FrequencySpectrum)this.args[i];
         }

         // The spectra keep the order in which they appear in args.
         this.owner.controller.compareSpectra(spec, false, 2);
      }

   }

}
