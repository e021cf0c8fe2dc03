/*
 * Shows the first selected object as a signal through the owner's controller. It takes the signal
 * held by a SignalHolder, builds a new Signal from a spectrum, or passes a Signal through
 * unchanged; any other type does nothing.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalHolder;

final class SetupPanel2ShowSignalAction implements ActionListener {
   private Object[] args;
   private SetupPanel2 owner;

   SetupPanel2ShowSignalAction(SetupPanel2 owner, Object[] args) {
      this.owner = owner;
      this.args = args;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // SignalHolder is checked first, so an object that matches more than one of these types is
      // shown through the signal it holds.
      if (this.args[0] instanceof SignalHolder) {
         this.owner.controller.showSignal(((SignalHolder)this.args[0]).getSignal());
      } else if (this.args[0] instanceof FrequencySpectrum) {
         // The new Signal is built from the spectrum's frequency array and its absolute-value
         // array.
         Signal signal = new Signal(((FrequencySpectrum)this.args[0]).getFrequencies(), ((FrequencySpectrum)this.args[0]).getAbsoluteValues());
         this.owner.controller.showSignal(signal);
      } else if (this.args[0] instanceof Signal) {
         this.owner.controller.showSignal((Signal)this.args[0]);
      }

   }
}
