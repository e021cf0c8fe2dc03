/*
 * Calls the owner controller's stopMeasurement directly, without looking at any selection or state
 * first.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetupPanel2StopMeasurementAction implements ActionListener {
   private SetupPanel2 owner;

   SetupPanel2StopMeasurementAction(SetupPanel2 owner) {
      this.owner = owner;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      this.owner.controller.stopMeasurement();
   }
}
